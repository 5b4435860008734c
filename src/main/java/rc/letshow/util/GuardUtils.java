/*
 * Maps a guard level to one of three icon resources, repeating every ten levels and capping at the
 * third icon.
 */
package rc.letshow.util;

import rc.letshow.ui.R;

public class GuardUtils {
    private static GuardUtils instance;

    public static GuardUtils getInstance() {
        if (instance == null) {
            instance = new GuardUtils();
        }
        return instance;
    }

    private int[] mGuardRes = new int[] {
            R.drawable.guard1,
            R.drawable.guard2,
            R.drawable.guard3
    };

    /**
     * Level 12 gives diff 1 and guard2; level 5 gives diff 4, capped to guard3; any level of 0 or
     * less returns -1.
     */
    public int getGuradIconRes(int level) {
        int res = -1;
        if (level > 0) {
            final int diff = (level - 1) % 10;
            int index = diff >= mGuardRes.length ?  mGuardRes.length - 1 : diff;
            res = mGuardRes[index];
        }
        return res;
    }
}
