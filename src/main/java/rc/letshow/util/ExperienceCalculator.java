/*
 * Maps an experience total onto a fixed ascending table of 50 thresholds. getExperience returns
 * the band that holds the value, with its start and end thresholds and an icon resource for each,
 * and getIcon returns only the start band's icon. Both use Arrays.binarySearch, so the table must
 * stay sorted ascending. Icons are looked up by a name built from the band index.
 */
package rc.letshow.util;

import java.util.Arrays;

import rc.letshow.common.utils.Utils;
import rc.letshow.ui.R;

public class ExperienceCalculator {
	public static ExperienceCalculator instance;
	public class Experience {
		public long currentValue;
		public int startIndex;
		public long startValue;
		public int startIconres;
		public long endValue;
		public int endIconres;
	}

	public static ExperienceCalculator getInstance() {
		if (instance == null) {
			instance = new ExperienceCalculator();
		}
		return instance;
	}

	private ExperienceCalculator() {
		treasureValuesLength = treasureValues.length;
	}

	private long[] treasureValues = { 0L, 1000L, 5000L, 15000L, 30000L, 50000L, 100000L, 200000L, 400000L, 650000L,
			1000000L, 1500000L, 2500000L, 3500000L, 5000000L, 8000000L, 12000000L, 17000000L, 23000000L, 30000000L,
			38000000L, 47000000L, 57000000L, 68000000L, 128000000L, 243199922L, 368578322L, 503050022L, 647765174L,
			803632904L, 906945032L, 1010257160L, 1113569288L, 1216881416L, 1320193544L, 1459664876L, 1599136208L,
			1738607540L, 1878078872L, 2017550204L, 2205836492L, 2394122780L, 2582409068L, 2770695356L, 2958981644L,
			3213168194L, 3467354744L, 3721541294L, 3975727844L, 4229914394L };

	private int treasureValuesLength;

	public Experience getExperience(long val) {
		Experience ret = new Experience();
		ret.currentValue = val;
		// A miss returns -(insertionPoint)-1, so its absolute value is insertionPoint+1. For
		// example, 3000 gives -3, which becomes 3: the start index is 1, the range is 1000..5000,
		// and index 2 points to the 5000 threshold.
		int index = Arrays.binarySearch(treasureValues, val);
		// This starting value is always overwritten by one of the branches below.
		ret.startIndex = 1;
		if (index < 0) {
			index = Math.abs(index) - 1;
			ret.startIndex = index - 1;
		} else {
			// On an exact hit the value starts its own band. For example, 5000 gives startIndex 2,
			// and the end threshold is 15000 at index 3.
			ret.startIndex = index;
			index++;
		}

		// A negative value gives startIndex -1, so startValue and startIconres stay 0.
		if (ret.startIndex >= 0 && ret.startIndex < treasureValuesLength) {
			ret.startValue = treasureValues[ret.startIndex];
			ret.startIconres = getTreasureIcon(ret.startIndex);
		}

		if (index >= 0 && index < treasureValuesLength) {
			ret.endValue = treasureValues[index];
			ret.endIconres = getTreasureIcon(index);
		} else {
			// At or past the last threshold, 4229914394 at index 49, the index is 50. The end
			// value becomes twice the last threshold, and the icon name uses 50.
			ret.endValue = treasureValues[treasureValuesLength - 1] * 2;
			ret.endIconres = getTreasureIcon(index);
		}
		return ret;
	}

	private int getTreasureIcon(int i) {
		// Index 3, for example, looks up the name "treasure_icon3". R.drawable.treasure_icon50 is
		// passed as the fallback.
		return Utils.getStaticIntValue(R.drawable.class, String.format("treasure_icon%d", i), R.drawable.treasure_icon50);
	}

	public int getIcon(int val) {
		int index = Arrays.binarySearch(treasureValues, val);
		if (index < 0) {
			// Taking the absolute value and subtracting 2 gives insertionPoint - 1, the same start
			// index that getExperience computes. For example, 3000 gives -3, then 3, then 1. A
			// negative value gives -1, and the method returns -1.
			index = Math.abs(index);
			index -= 2;
		}
		if (index >= 0 && index < treasureValuesLength) {
			return getTreasureIcon(index);
		}
		return -1;
	}
}
