/*
 * Tagged row for the results list. The type picks how data is cast: a String for TYPE_TITLE,
 * SearchSingerInfo for match and session rows, and SearchProgramInfo for program rooms.
 */
package rc.letshow.ui.search;

public class SearchResult {
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_MATCH = 1;
    public static final int TYPE_SESSION = 2;
    //播出间
    public static final int TYPE_PROGRAM_ROOM = 3;
    public int type;
    public Object data;

}
