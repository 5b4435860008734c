/*
 * Drives the search screen by moving one content area between search history, typed suggestions, a
 * loading view and search results, and starts a room entry when a result row is tapped. Each text
 * edit runs checkSequenceEmpty. That either shows history, or switches to suggestions and
 * schedules a suggestion request 800 ms later. search() records the words, starts the query
 * through SearchDataMgr and shows the loading view. Every path shares the int mState: suggestion
 * and result callbacks apply their data only while the state still matches, so late answers are
 * dropped. handleBack lets the hosting activity cancel a running search or room entry.
 */
package rc.letshow.ui.search;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

/**
 * Implements the two listener interfaces so that SearchDataMgr can call back into this controller
 * with suggestion and search results.
 */
public class SearchController extends BaseController implements View.OnClickListener, LenovoWordsGetter.OnWordsListener, SearchWordsGetter.OnSearchResultListener {

    /**
     * 没有定义状态
     */
    private static final int UNKNOWN = -1;
    /**
     * 显示历史搜索
     */
    private static final int SHOW_HISTORY = 0;
    /**
     * 显示 联想词
     */
    private static final int LENOVO_WORD = 1;
    /**
     * 搜搜中..
     */
    private static final int SEARCHING = 2;
    /**
     * 已搜到结果..
     */
    private static final int SEARCHED = 3;

    /**
     * ScrollView that holds the history or result list; it is scrolled to the top on each switch
     * into history or results.
     */
    private ScrollView mContentLayout;
    private View mSearchView;
    private EditText mInputEdit;
    private ListView mListView;
    /**
     * Created on the first switch to suggestions and null before that, which is why every use
     * outside changeToLenovoState checks it.
     */
    private ArrayAdapter mLenovoAdapter;
    /**
     * Footer row that clears all history; it is reset to null when removed, so the next history
     * view inflates and attaches a fresh one.
     */
    private View mClearView;
    private ListView mLenoveListView;
    private View mSearchEmptyLayout;
    private HistoryRecorder mRecorder;
    /**
     * Stays null while history was empty when it was first built; once set, initHistoryView
     * returns at once.
     */
    private ArrayAdapter mHistoryAdapter;
    private SearchActivity mContext;
    private View mDelAll;
    /**
     * Title row above the history list; it is null whenever it is not attached to mListView.
     */
    private View mHeaderView;
    private List<String> mHistoryList;
    private SearchDataMgr mSearchDataMgr;
    private SearchResultAdapter mSearchAdapter;
    /**
     * Shared by typing, search and the callbacks; it decides which callback data is kept and
     * whether search() may run.
     */
    private int mState = UNKNOWN;
    private Handler mHandler;
    private View mLoadingView;
    /**
     * True from tapping a result until enterShowRoom calls back; handleBack reads it to leave the
     * room instead of cancelling a search.
     */
    private boolean mIsJoinChannel = false;
    private static final String TAG = "SearchController";
    /**
     * History and mHandler are set up before initViews, because initViews calls
     * checkSequenceEmpty, which may build the history adapter from mHistoryList or post to
     * mHandler.
     */
    public SearchController(SearchActivity context) {
        this.mContext = context;
        mHandler = new Handler();
        mRecorder = HistoryRecorder.getInstance();
        mHistoryList = mRecorder.getRecords();
        mSearchDataMgr = new SearchDataMgr();
        mSearchDataMgr.setOnWordsListener(this);
        mSearchDataMgr.setOnSearchResultListener(this);
        initViews();
        showInputPanel();
    }

    private void initViews() {
        mInputEdit = (EditText) mContext.findViewById(R.id.search_content_et);
        // 显示历史搜索以及最终搜索结果
        mListView = (ListView) mContext.findViewById(R.id.search_listview);
        // listView的父节点
        mContentLayout = (ScrollView) mContext.findViewById(R.id.search_content_layout);
        // 空布局（未搜到任何结果）
        mSearchEmptyLayout = mContext.findViewById(R.id.search_id_empty);
        mLoadingView = mContext.findViewById(R.id.search_loading);
        mDelAll = mContext.findViewById(R.id.search_del_all);
        mDelAll.setOnClickListener(this);
        // 联想词列表
        mLenoveListView = (ListView) mContext.findViewById(R.id.lenovo_word_list);
        mSearchView = mContext.findViewById(R.id.search_go_btn);
        mSearchView.setOnClickListener(this);
        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_SEARCH) { // 软键盘回车键搜索，处理事件
                    search();
                    return true;
                }
                // Other editor actions return false so the editor keeps its default handling.
                return false;
            }
        });
        mInputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including the setText calls made by item clicks and the
                // clear button, so those edits switch state too.
                checkSequenceEmpty(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 初始化没有搜索内容的时候，是否显示清空按钮及更新history历史记录
        checkSequenceEmpty(mInputEdit.getText());
    }

    private void initHistoryView() {
        // 已经初始化就不在初始化了
        if (mHistoryAdapter != null) {
            return;
        }
        // history历史记录为空，隐藏列表
        if (mHistoryList.isEmpty()) {
            mListView.setVisibility(View.GONE);
        // 展示历史记录
        } else {
            ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.search_list_simple_item, R.id.search_item_text, mHistoryList);
            View clearView = initClearView();
            // Adds the footer only when it is not already attached to a parent.
            if (clearView.getParent() == null) {
                mListView.addFooterView(clearView);
            }
            mListView.setAdapter(adapter);
            mHistoryAdapter = adapter;
        }
    }

    // 全部删除历史记录
    private synchronized View initClearView() {
        // Inflated once and reused until removeFooterView sets mClearView back to null.
        if (mClearView == null) {
            View clearView = mContext.getLayoutInflater().inflate(R.layout.clear_history_layout, null);
            clearView.setOnClickListener(this);
            mClearView = clearView;
        }
        return mClearView;
    }

    // 添加title
    private View addHeaderView(String title, ListView listView) {
        // A new header is inflated on every call; the caller keeps the returned view so it can be
        // removed later.
        View headerView = mContext.getLayoutInflater().inflate(R.layout.search_listview_header, null);
        TextView titleView = (TextView) headerView.findViewById(R.id.title_name_tv);
        titleView.setText(title);
        listView.addHeaderView(headerView);
        return headerView;
    }

    // 非空状态处理
    private void checkSequenceEmpty(CharSequence s) {
        // Empty or null text hides the clear button, disables the search button, returns to
        // history and drops any stale suggestions.
        if (s == null || s.length() == 0) {
            mDelAll.setVisibility(View.GONE);
            if (mSearchView.isEnabled()) {
                mSearchView.setEnabled(false);
            }
            changeToHistoryState();
            if (mLenovoAdapter != null) {
                mLenovoAdapter.clear();
            }
        } else {
            mDelAll.setVisibility(View.VISIBLE);
            if (!mSearchView.isEnabled()) {
                mSearchView.setEnabled(true);
            }
            // Debounce: typing "a" and then "ab" within 800 ms cancels the first post. Only one
            // requestWords runs, and it reads the text current at that moment.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 800);
            changeToLenovoState();
        }
    }

    private void changeToLenovoState() {
        // The early return skips rebuilding. It also leaves visibility untouched when the state is
        // already LENOVO_WORD.
        if (mState == LENOVO_WORD) {
            return;
        }
        mState = LENOVO_WORD;
        mContentLayout.setVisibility(View.GONE);
        if (mLenovoAdapter == null) {
            mLenovoAdapter = new ArrayAdapter(mContext, R.layout.search_list_simple_item, R.id.search_item_text, new ArrayList<String>());
            mLenoveListView.setAdapter(mLenovoAdapter);
            mLenoveListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String words = (String) mLenovoAdapter.getItem(position);
                    // setText fires the text watcher, which sets LENOVO_WORD and reschedules
                    // suggestions; search() then sets SEARCHING.
                    mInputEdit.setText(words);
                    if (!TextUtils.isEmpty(words)) {
                        // Moves the cursor to the end of the inserted words.
                        mInputEdit.setSelection(words.length());
                    }
                    search();
                }
            });
        }
        mLenoveListView.setVisibility(View.VISIBLE);
    }

    /**
     * True only when the content area and history list are shown and the suggestion and empty
     * views are hidden; changeToHistoryState uses this to skip redundant work.
     */
    private boolean checkVisible() {
        if (mContentLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (mLenoveListView.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (mSearchEmptyLayout.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (mListView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void changeToHistoryState() {
        // Scrolls to the top even when the early return below skips everything else.
        mContentLayout.scrollTo(0, 0);
        if (mState == SHOW_HISTORY && checkVisible()) {
            return;
        }
        mState = SHOW_HISTORY;
        // 改变可见状态
        mContentLayout.setVisibility(View.VISIBLE);
        mLenoveListView.setVisibility(View.GONE);
        mSearchEmptyLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        if (mHistoryAdapter == null) {
            initHistoryView();
        }
        // mListView添加title历史
        if (mHistoryAdapter != null) {
            if (mHeaderView == null) {
                mHeaderView = addHeaderView(mContext.getResources().getString(R.string.search_history), mListView);
            } else {
                TextView titleView = (TextView) mHeaderView.findViewById(R.id.title_name_tv);
                titleView.setText(R.string.search_history);
            }
            mListView.setAdapter(mHistoryAdapter);
        }
        // mClearView is null here after the results view removed it, or when history was empty and
        // initHistoryView attached no footer.
        if (mClearView == null) {
            View clearView = initClearView();
            if (clearView.getParent() == null) {
                mListView.addFooterView(clearView);
            }
            LogUtil.d(TAG, "changeToHistoryState mClearView");
        }
        // 历史记录的点击事件，点击后，直接搜索该短语
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header sits at position 0. For example, with three records, positions 1 to 3
                // are items and the footer at 4 fails the check; position - 1 gives the adapter
                // index.
                if (position > 0 && position <= mHistoryAdapter.getCount()) {
                    LogUtil.d("History", "positionL" + position);
                    String words = (String) mHistoryAdapter.getItem(position - 1);
                    mInputEdit.setText(words);
                    if (!TextUtils.isEmpty(words)) {
                        mInputEdit.setSelection(words.length());
                    }
                    search();
                }
            }
        });
        LogUtil.d(TAG, "changeToHistoryState");
    }

    private void changeToSearchedState(List<SearchResult> results) {
        mContentLayout.scrollTo(0, 0);
        mContentLayout.setVisibility(View.VISIBLE);
        mLenoveListView.setVisibility(View.GONE);
        // Header and footer are removed so result rows start at position 0, and
        // parent.getItemAtPosition maps straight to results.
        removeHeaderView();
        removeFooterView();
        // 空状态展示
        if (results == null || results.size() == 0) {
            mListView.setVisibility(View.GONE);
            mSearchEmptyLayout.setVisibility(View.VISIBLE);
        // 展示结果
        } else {
            mListView.setVisibility(View.VISIBLE);
            mSearchEmptyLayout.setVisibility(View.GONE);
            // One results adapter is reused across searches; only its data list is replaced.
            if (mSearchAdapter == null) {
                mSearchAdapter = new SearchResultAdapter(mContext);
            }
            mSearchAdapter.setDataList(results);
            mListView.setAdapter(mSearchAdapter);
            mListView.setOnItemClickListener(mOnItemClickListener);
        }
    }

    private void removeHeaderView() {
        if (mHeaderView != null) {
            mListView.removeHeaderView(mHeaderView);
            mHeaderView = null;
        }
    }

    private void removeFooterView() {
        if (mClearView != null) {
            mListView.removeFooterView(mClearView);
            mClearView = null;
        }
    }

    private void showInputPanel() {
        mInputEdit.requestFocus();
        mInputEdit.setCursorVisible(true);
        InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
    }

    private void hideInputPanel() {
        InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the edit box's window token to close the soft keyboard.
        im.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search_go_btn) { // 搜索图标点击事件
            search();
        } else if (id == R.id.search_del_all) { // 清空键
            // Clearing the text triggers the watcher, which returns to the history view.
            mInputEdit.setText("");
        } else if (id == R.id.id_clear_history) { // 清空搜索历史记录
            mRecorder.clearHistory();
            if (mHistoryAdapter != null) {
                mHistoryAdapter.notifyDataSetChanged();
            }
            mListView.setVisibility(View.GONE);
        }
    }

    private synchronized void search() { // 搜索事件
        if (mState == SEARCHING) { // 正在搜索，直接返回
            return;
        }
        mState = SEARCHING;
        String words = mInputEdit.getText().toString();
        if (!TextUtils.isEmpty(words)) {
            mRecorder.record(words); // 记录搜索历史记录
            // Stale suggestions are cleared so they do not reappear under the results.
            if (mLenovoAdapter != null) {
                mLenovoAdapter.clear();
            }
            mSearchDataMgr.search(words); // 开始搜索
            hideInputPanel(); // 隐藏键盘
            // The loading view stays up until a search callback hides it or handleBack does.
            mLoadingView.setVisibility(View.VISIBLE);
            if (mHistoryAdapter != null) {
                mHistoryAdapter.notifyDataSetChanged();
            }
        } else {
            TipHelper.showShort(R.string.word_is_empty); // 搜索为空，直接返回
        }
    }

    /**
     * ArrayAdapter keeps the list it was given, so clearing the history adapter empties
     * mHistoryList itself.
     */
    public void gc() {
        if (mHistoryAdapter != null) {
            mHistoryAdapter.clear();
        }
        if (mSearchAdapter != null) {
            mSearchAdapter.clearAllDatas();
        }
    }

    /**
     * Reads the edit text when it runs, not when it was posted.
     */
    private Runnable mRunnable = new Runnable() { // 输入停止后延迟请求联想词

        @Override
        public void run() {
            mSearchDataMgr.requestWords(mInputEdit.getText().toString());
        }
    };

    @Override
    public void onWordsError() {
        // Only logs; the suggestion list keeps its current contents.
        LogUtil.d(TAG, "onWordsError");
    }

    @Override
    public void onWordsResponse(List<String> results) {
        // Suggestions are applied only in LENOVO_WORD. For example, the request fired 800 ms after
        // a history tap arrives once search() has set SEARCHING, so its list is cleared instead.
        if (mState == LENOVO_WORD) {
            mLenovoAdapter.clear();
            mLenovoAdapter.addAll(results);
        } else {
            results.clear();
        }
    }

    /**
     * Returns true when the back press was consumed by cancelling a room entry or a search.
     */
    public boolean handleBack() {
        // 加入频道cd的阻塞状态，如过在阻塞状态，当点击回退键，直接退出cd状态
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            // A room entry is pending, so back leaves the show room and hides the loading view.
            if (mIsJoinChannel) {
                mIsJoinChannel = false;
                mLoadingView.setVisibility(View.GONE);
                SessionEntryManager.getInstance().leaveShowRoom();
                return true;
            }
            mLoadingView.setVisibility(View.GONE);
            // LENOVO_WORD makes onSearchResultResponse drop the late answer and lets search() run
            // again. With non-empty text, changeToLenovoState then returns at once, so only the
            // suggestion request is rescheduled. Empty text goes back to history.
            mState = LENOVO_WORD;
            checkSequenceEmpty(mInputEdit.getText());
            mSearchDataMgr.cancelSearch();
            return true;
        }
        return false;
    }

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When not logged in, the tap only shows a tip, which depends on whether a login is in
            // progress; no room entry starts.
            if (!AppApplication.getContext().isLogined()) {
                if(LoginController.getInstance().isLogining()){
                    TipHelper.showShort(R.string.logining_tip);
                } else {
                    TipHelper.showShort(R.string.exception_tip);
                }
                return;
            }
            SearchResult result = (SearchResult) parent.getItemAtPosition(position);
            if (result != null && result.type != SearchResult.TYPE_TITLE) { // tip不需要处理事件
                SingerSummary summary = null;
                if (result.type == SearchResult.TYPE_PROGRAM_ROOM) {
                    summary = new SingerSummary();
                    SearchProgramInfo info = (SearchProgramInfo) result.data;
                    summary.isLiving = info.isLiving;
                    summary.sid = info.sid;
                    summary.cid = info.cid;
                    // Program rooms have no nick or viewer count, so fixed blank values are used.
                    summary.nick = "";
                    summary.people = "0";
                    summary.program_id = info.program_id;
                    // A cate value of 1 marks the summary as a category room.
                    summary.isCate = info.cate == 1;
                    summary.program_title = info.program_title;
                    summary.program_img = info.program_img;
                } else {
                    SearchSingerInfo info = (SearchSingerInfo) result.data;
                    summary = new SingerSummary();
                    summary.isLiving = info.isLiving;
                    summary.sid = info.sid;
                    summary.cid = info.cid;
                    summary.uid = info.uid;
                    summary.nick = info.nick;
                    summary.people = info.people;
                }
                // The flag is set before entering, so a back press during the wait leaves the
                // room.
                mIsJoinChannel = true;
                mLoadingView.setVisibility(View.VISIBLE);
                SessionEntryManager.getInstance().enterShowRoom(summary, new RcCallback<NResponse>() {
                    @Override
                    public void onSuccess(NResponse response) {
                        mIsJoinChannel = false;
                        mLoadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(RcException e) {
                        mIsJoinChannel = false;
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
                UserActionTracker.sendAction("進直播間", "搜索进入");
                NewUserTracker.sendAction("進直播間", "搜索进入");
            }
        }
    };

    @Override
    public void onSearchError() {
        // SEARCHED lets search() run again; the lists shown are left unchanged.
        TipHelper.showShort(R.string.exception_tip);
        mLoadingView.setVisibility(View.GONE);
        mState = SEARCHED;
    }

    @Override
    public void onSearchResultResponse(List<SearchResult> results) {
        mLoadingView.setVisibility(View.GONE);
        // Results are shown only while still SEARCHING. After handleBack has set LENOVO_WORD, the
        // list is cleared instead.
        if (mState == SEARCHING) {
            changeToSearchedState(results);
        } else {
            results.clear();
        }
        mState = SEARCHED;
    }
}
