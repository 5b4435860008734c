/*
 * The BR class that the data-binding compiler generates for each app: the ids of the
 * layouts' variables, as the binding classes use them.
 */
package rc.letshow.ui;

public class BR {
    /**
     * _all (0) stands for every variable at once. The other ids are fixed numbers that the binding
     * code compares, so they must not change apart from it.
     */
    public static final int _all = 0;
    public static final int bindFamilyHandler = 1;
    public static final int handler = 2;
    public static final int searchBarHandler = 3;
    public static final int familyInfo = 4;
}
