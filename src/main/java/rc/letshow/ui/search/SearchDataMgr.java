/*
 * Bundles a suggestion getter and a search getter and forwards the controller's listeners to them.
 * Each request passes the current token info from AppData.
 */
package rc.letshow.ui.search;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.ApiCore;

public class SearchDataMgr {
    private LenovoWordsGetter mGetter;
    private SearchWordsGetter mSearchGetter;
    private ApiCore apiCore = WidgetApp.getInstance().getApiCore();

    public SearchDataMgr() {
        mGetter = new LenovoWordsGetter();
        mSearchGetter = new SearchWordsGetter();
    }

    /**
     * The token is read on each call, so a changed token is used by the next request.
     */
    public void requestWords(String words) {
        mGetter.request(words, AppData.getInstance().getClientData().getTokenInfo());
    }

    public void search(String words) {
        mSearchGetter.request(words, AppData.getInstance().getClientData().getTokenInfo(), true);
    }

    /**
     * Only the search request is cancelled; pending suggestion requests are left alone.
     */
    public void cancelSearch() {
        mSearchGetter.cancelTask();
    }

    public void setOnWordsListener(LenovoWordsGetter.OnWordsListener listener) {
        mGetter.setListener(listener);
    }

    public void setOnSearchResultListener(SearchWordsGetter.OnSearchResultListener listener) {
        mSearchGetter.setListener(listener);
    }
}
