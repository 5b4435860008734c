/*
 * Runs the add-friend search screen over views looked up from the given activity. A search starts
 * from the keyboard's search action, the action-bar right button, or a non-empty keyword passed to
 * the constructor. doSearch checks the input, hides the keyboard, moves mState to SEARCHING and
 * asks the SearchFriendsGetter. The getter's callbacks then switch the screen to the result layout
 * or show an error tip. mState decides what back and return do: from SEARCHING or SEARCHED they
 * restore the input layout, and only from INIT does the activity finish. gc drops the getter, so
 * it belongs at the end of the screen's life.
 */
package rc.letshow.ui.im.controller;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.ApiCore;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.im.SearchFriendsGetter;
import rc.letshow.ui.im.adapter.FriendSearchAdapter;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.TipHelper;

public class SearchFriendsController extends BaseController implements View.OnClickListener, SearchFriendsGetter.OnSearchResultListener
{
	/**
	 * Screen states: doSearch sets SEARCHING, changeToSearched sets SEARCHED, and changeToInit
	 * returns to INIT.
	 */
	private static final int INIT     = 0;
	private static final int SEARCHING = 1;
	private static final int SEARCHED = 2;

	private ApiCore mApiCore;
	private Activity mContext;

	private TextView mTitleTv;
	private TextView mRightTv;
	private View mLoadView;
	private EditText mInputEdit;
	private ListView mResultLv;
	private FriendSearchAdapter mAdapter;
	private View mEmptyView;
	private View mSearchView;
	private View mDelAll;

	private SearchFriendsGetter mFriendsGetter;
	private int mState = INIT;

	/**
	 * The listener is attached before the optional first search, so its result comes back to this
	 * instance.
	 */
	public SearchFriendsController( Activity context,String keyWord )
	{
		mApiCore = WidgetApp.getInstance().getApiCore();
		initViews(context);
		mContext = context;

		mFriendsGetter = new SearchFriendsGetter();
		mFriendsGetter.setListener(this);

		if (!TextUtils.isEmpty(keyWord)) {
			mInputEdit.setText(keyWord);
			doSearch();
		}
	}

	private void initViews( Activity activity )
	{
		mTitleTv = (TextView)activity.findViewById(R.id.actionbar_title);
		mRightTv = (TextView)activity.findViewById(R.id.actionbar_right);
		mLoadView = activity.findViewById(R.id.im_search_loading);
		mResultLv = (ListView)activity.findViewById(R.id.im_search_results);
		mInputEdit = (EditText)activity.findViewById(R.id.im_search_friends_et);
		mEmptyView = activity.findViewById(R.id.im_search_empty);
		mSearchView = activity.findViewById(R.id.im_search_part);

		mTitleTv.setText(R.string.add_friends);
		mRightTv.setText(R.string.search);

		mDelAll = activity.findViewById(R.id.im_search_del_all);

		mDelAll.setOnClickListener(this);
		activity.findViewById(R.id.actionbar_return).setOnClickListener(this);
		mRightTv.setOnClickListener(this);

		mResultLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent,View view,int position,long id )
			{
				// Only rows whose isAccept is true open a chat; tapping any other row does
				// nothing.
				InviteInfo itemAtPosition = (InviteInfo)parent.getItemAtPosition(position);
				if (itemAtPosition.isAccept) {
					IntentHelper.startChatActivity(itemAtPosition.uid,itemAtPosition.nick);
				}

			}

		});

		mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v,int actionId,KeyEvent event )
			{
				// Returning true only for the search action consumes it; other editor actions keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					return true;
				}
				return false;
			}
		});

		mInputEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged( CharSequence s,int start,int count,int after )
			{

			}

			@Override
			public void onTextChanged( CharSequence s,int start,int before,int count )
			{
				// Every edit, including clearing the field through the delete button, re-evaluates
				// whether the clear button is shown.
				textChanged(s);
			}

			@Override
			public void afterTextChanged( Editable s )
			{

			}
		});
	}

	private void textChanged( CharSequence s )
	{
		// The clear button shows for any non-empty text and hides for null or empty text.
		if (s != null && s.length() != 0) {
			mDelAll.setVisibility(View.VISIBLE);
		}
		else {
			mDelAll.setVisibility(View.GONE);
		}
	}

	/**
	 * Only one of the empty view and the result list is visible after a search, because showResult
	 * returns before showing the list when there are no results. Hiding whichever one is visible
	 * is therefore enough to restore the input layout.
	 */
	public void changeToInit()
	{
		mState = INIT;
		mLoadView.setVisibility(View.GONE);
		mTitleTv.setText(R.string.add_friends);
		mRightTv.setVisibility(View.VISIBLE);
		if (mEmptyView.getVisibility() == View.VISIBLE) {
			mEmptyView.setVisibility(View.GONE);
		}
		else {
			mResultLv.setVisibility(View.GONE);
		}

		mSearchView.setVisibility(View.VISIBLE);
	}

	private void changeToSearched( List<InviteInfo> result )
	{
		mState = SEARCHED;
		mLoadView.setVisibility(View.GONE);
		mTitleTv.setText(R.string.search_result);
		mRightTv.setVisibility(View.GONE);
		mSearchView.setVisibility(View.GONE);
		showResult(result);
	}

	/**
	 * Treats null the same as an empty list, so a null result shows the empty view.
	 */
	private boolean isListEmpty( List<InviteInfo> result )
	{
		return result==null || result.isEmpty();
	}

	private void showResult( List<InviteInfo> result )
	{
		if (isListEmpty(result)) {
			mEmptyView.setVisibility(View.VISIBLE);
			return;
		}

		mResultLv.setVisibility(View.VISIBLE);
		// The adapter is built from the first non-empty result list; later non-empty results only
		// call notifyDataSetChanged on that adapter.
		if (mAdapter == null) {
			mAdapter = new FriendSearchAdapter(result);
			mResultLv.setAdapter(mAdapter);
		}
		else {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void doSearch()
	{
		CharSequence search = mInputEdit.getText();
		// Each early return here happens before mState changes, so an empty query or the user's
		// own account leaves the screen in its current state.
		if (search == null || search.length() == 0) {
			TipHelper.showShort(R.string.search_empty, Gravity.CENTER);
			return;
		}
		long uid = (int) UserInfoManager.getInstance().getMyUid();
		// The check is an exact string match between the query and the account in the cached base
		// info for the current uid.
		if (UserInfoManager.getInstance().getCacheBaseInfo(uid).getAccount().equals(search.toString())) { // 禁止搜索自己
			TipHelper.showShort(R.string.search_forbid_me, Gravity.CENTER);
			return;
		}

		hideInputPanel();

		// mState has to become SEARCHING before the request is sent, because onSearchSuccessed
		// ignores results in any other state.
		mState = SEARCHING;
		mLoadView.setVisibility(View.VISIBLE);

		mFriendsGetter.request(search.toString(), AppData.getInstance().getClientData().getTokenInfo());
	}

	private void hideInputPanel()
	{
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(),0);
	}

	@Override
	public void onClick( View v )
	{
		switch (v.getId()) {
			case R.id.actionbar_return :
				// Return backs out of SEARCHING or SEARCHED to the input layout first; only from
				// INIT does it finish the activity.
				if (mState != INIT) {
					changeToInit();
				}
				else {
					if (mContext != null) {
						mContext.finish();
					}
				}

				break;
			case R.id.actionbar_right :
				doSearch();
				break;
			case R.id.im_search_del_all :
				// Clearing the text triggers the watcher, which then hides this clear button.
				mInputEdit.setText("");
				break;
		}
	}

	@Override
	public void onSearchError()
	{
		// Only the loader is hidden here; mState is left as it is.
		mLoadView.setVisibility(View.GONE);
		TipHelper.showShort(R.string.exception_tip, Gravity.CENTER);
	}

	@Override
	public void onSearchSuccessed( List<InviteInfo> results )
	{
		mLoadView.setVisibility(View.GONE);
		// If back was pressed during the request, mState is already INIT and the late result is
		// dropped; the loader is still hidden.
		if (mState != SEARCHING) {
			return;
		}

		changeToSearched(results);
	}

	/**
	 * Returns true when the back press was consumed by leaving a search state, cancelling a
	 * pending request first. Returns false from INIT so the caller can apply the default back
	 * handling.
	 */
	public boolean onBackPressed()
	{
		if (mState != INIT) {
			if (mState == SEARCHING) {
				mFriendsGetter.cancelTask();
			}

			changeToInit();
			return true;
		}

		return false;
	}

	public void gc()
	{
		mApiCore = null;
		mFriendsGetter = null;
	}
}
