/*
 * Debounces typing in the family search bar. Each edit cancels the pending search message; for
 * non-empty text it posts a new one, 500 ms later, to a background HandlerThread that calls the
 * listener with the text. Clearing the text hides the clear icon and calls the listener with null
 * at once. search() calls the listener straight away with the searchText field.
 */
package rc.letshow.ui.viewmodles;

import android.app.Activity;
import android.databinding.BaseObservable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import rc.letshow.ui.R;

public class FamilySearchBarHandler extends BaseObservable {

    /**
     * Debounce delay in ms, used both as the post delay and as the minimum gap between two
     * delivered searches.
     */
    private final int SEARCH_DELAYED = 500;
    /**
     * The what code of a search message; only messages with this code are removed and handled.
     */
    private final int SEARCH = 666;
    private Activity activity;
    private ImageView search_del_all;
    private String searchText;
    private OnSearchTextChangeListener onSearchTextChangeListener;
    private Handler searchHandler;
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null == onSearchTextChangeListener)
                return;

            //刚开始输入就取消延迟任务
            if (null != searchHandler && searchHandler.hasMessages(SEARCH)) {
                searchHandler.removeMessages(SEARCH);
            }

            // Typing "ab" quickly: "a" posts a search, then "b" removes it and posts "ab", so only
            // "ab" reaches the listener 500 ms after the last key.
            if (s.length() > 0) {
                search_del_all.setVisibility(View.VISIBLE);
                // The thread and its handler are created lazily on the first non-empty text and
                // reused afterwards.
                if (null == searchHandler)
                    initSearchHandler();
                Message msg = searchHandler.obtainMessage();
                msg.what = SEARCH;
                msg.obj = s.toString();
                searchHandler.sendMessageDelayed(msg, SEARCH_DELAYED);
            } else {
                search_del_all.setVisibility(View.GONE);
                onSearchTextChangeListener.onSearchTextChange(null);
            }
        }
    };

    public FamilySearchBarHandler(Activity activity) {
        this.activity = activity;
        search_del_all = ((ImageView) this.activity.findViewById(R.id.search_del_all));
    }

    public void onBackClick() {
        activity.finish();
    }

    public void clearSearchText() {
        // Empties the field and notifies data binding so bound views reread searchText.
        searchText = "";
        notifyChange();
    }

    private void initSearchHandler() {
        HandlerThread searchHandlerThread = new HandlerThread("searchHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        searchHandlerThread.start();

        searchHandler = new Handler(searchHandlerThread.getLooper(), new Handler.Callback() {
            // Time of the last delivered search, 0 at start; a message that arrives within 500 ms
            // of it is dropped, not delayed again.
            private long time;

            @Override
            public boolean handleMessage(Message msg) {
                if (null == onSearchTextChangeListener)
                    return false;
                if (SEARCH == msg.what) {
                    if (System.currentTimeMillis() - this.time > SEARCH_DELAYED) {
                        String key = (String) msg.obj;
                        // The listener runs on the background search thread, not on the UI thread.
                        onSearchTextChangeListener.onSearchTextChange(key);
                        this.time = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });
    }

    /** Ends the search thread; the screen calls it when it is destroyed. */
    public void release() {
        if (null != searchHandler) {
            searchHandler.getLooper().quit();
        }
    }

    public void setOnSearchTextChangeListener(OnSearchTextChangeListener onSearchTextChangeListener) {
        this.onSearchTextChangeListener = onSearchTextChangeListener;
    }

    /**
     * 立即触发监听器的事件处理函数，不用等待searchHandler的延迟消息。
     */
    public void search() {
        onSearchTextChangeListener.onSearchTextChange(searchText);
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchKey) {
        this.searchText = searchKey;
    }

    public static interface OnSearchTextChangeListener {
        void onSearchTextChange(String key);
    }
}
