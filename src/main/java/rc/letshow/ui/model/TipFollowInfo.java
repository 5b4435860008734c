/*
 * Records the day of the year at creation, 1 to 366 in the default time zone, together with an
 * empty set of ids.
 */
package rc.letshow.ui.model;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class TipFollowInfo {

    public int day;
    public Set<Integer> tipedIds;

    public TipFollowInfo(){
        day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        tipedIds = new HashSet<>();
    }
}
