/*
 * Maps a singer level to one of six badge drawables, one per ten levels.
 */
package rc.letshow.util;

import rc.letshow.ui.R;

public class SingerLevelUtil {

    private static int[] icons = new int[]{
            R.drawable.ic_singer_level_1,
            R.drawable.ic_singer_level_2,
            R.drawable.ic_singer_level_3,
            R.drawable.ic_singer_level_4,
            R.drawable.ic_singer_level_5,
            R.drawable.ic_singer_level_6,
    };


    /**
     * Level 37 gives index 3, which is ic_singer_level_4. Level 75 gives 7, capped to 5, which is
     * ic_singer_level_6. Zero or negative gives ic_singer_level_1.
     */
    public static int getIcon(int level) {
        int index = 0;
        if (level > 0) {
            index = level / 10;
            if (index >= icons.length) {
                index = icons.length - 1;
            }
            index = icons[index];
        } else {
            index = R.drawable.ic_singer_level_1;
        }
        return index;
    }

    /**
     * Returns the same index getIcon uses, from 0 to 5, without the drawable lookup.
     */
    public static int getIconIndex(int level) {
        int index = 0;
        if (level > 0) {
            index = level / 10;
            if (index >= icons.length) {
                index = icons.length - 1;
            }
        }
        return index;
    }

}
