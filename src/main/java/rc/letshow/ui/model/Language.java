/*
 * Plain pair of a lang string and an int displayRes.
 */
package rc.letshow.ui.model;

public class Language {

    public String lang;
    public int displayRes;

    public Language(int displayRes, String lang) {
        this.displayRes = displayRes;
        this.lang = lang;
    }
}
