package rc.letshow.ui.voiceroom.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.api.model.RecommendInfo;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.RecommendVoiceGroupsAdapter;
import rc.letshow.ui.component.irecyclerview.IRecyclerView;
import rc.letshow.ui.component.irecyclerview.OnRefreshListener;
import rc.letshow.ui.component.simplifyspan.SimplifySpanBuilder;
import rc.letshow.ui.component.simplifyspan.unit.ImageUnit;
import rc.letshow.ui.component.simplifyspan.unit.TextUnit;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Response;
import rc.letshow.util.SoftKeyboardStateHelper;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

public class VoiceRoomEntryFragment extends BaseFragment
        implements View.OnClickListener,
        RecommendVoiceGroupsAdapter.OnRecommendClickListener,
        OnRefreshListener {
    private final String TAG = "VoiceRoomEntryFragment";
    private EditText mEtSessionId;
    private SpannableStringBuilder mHintBuilder;
    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;
    private RecommendVoiceGroupsAdapter recommendVoiceGroupsAdapter;
    private IRecyclerView irv_voice_groups;
    private View emptyView;
    private AdView adView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voice_room_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        //设置点击监听器
        $(R.id.icon_voice_room_mine, this);
        $(R.id.icon_voice_room_recent, this);
        $(R.id.icon_voice_room_favor, this);
        $(R.id.btn_enter_session, this);
        $(R.id.loading, this);

        //设置广告
        adView = $(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        //设置 session id
        mEtSessionId = $(R.id.et_session_id);
        hideCursor();

        //设置列表
        irv_voice_groups = $(R.id.irv_voice_groups);
        irv_voice_groups.setOnRefreshListener(this);
        irv_voice_groups.setLayoutManager(new LinearLayoutManager(getContext()));
        View headView = View.inflate(getContext(), R.layout.head_hot_recommend_voice_group, null);
        irv_voice_groups.addHeaderView(headView);
        View footView = new View(getContext());
        footView.setBackgroundColor(Color.WHITE);
        footView.setMinimumHeight(Util.dip2px(getContext(),12));
        irv_voice_groups.addFooterView(footView);
        // The adapter survives view recreation, so it is built and wired to this listener only
        // once; a rebuilt view reuses the data already loaded.
        if (recommendVoiceGroupsAdapter == null) {
            recommendVoiceGroupsAdapter = new RecommendVoiceGroupsAdapter();
            recommendVoiceGroupsAdapter.setOnRecommendClickListener(this);
        }
        irv_voice_groups.setIAdapter(recommendVoiceGroupsAdapter);
        // Loads only when the adapter has no rows, so returning to this view does not refetch
        // recommendations that are already shown.
        if (recommendVoiceGroupsAdapter.getItemCount()<1) {
            irv_voice_groups.setRefreshing(true);
            loadData();
        }

        mEtSessionId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    gotoSessionRoom();
                    return true;
                }
                return false;
            }
        });

        //监听键盘事件
        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(getActivity());
        mSoftKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                showCursor();
            }

            @Override
            public void onSoftKeyboardClosed() {
                hideCursor();
            }
        });
        // Starting the keyboard helper is deferred until the input has been laid out; the null
        // check covers a view destroyed before the posted task runs.
        mEtSessionId.post(new Runnable() {
            @Override
            public void run() {
                if (mSoftKeyboardStateHelper != null) {
                    mSoftKeyboardStateHelper.start();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mSoftKeyboardStateHelper != null) {
            mSoftKeyboardStateHelper.close();
        }
        emptyView = null;
        super.onDestroyView();
    }

    /**
     * 隐藏光标
     */
    private void hideCursor() {
        // A spannable hint (icon plus text) is used while the cursor is hidden; it is built once
        // and cached in mHintBuilder.
        mEtSessionId.setCursorVisible(false);
        //解决光标消失后输入框提示设置的方案
        if (mHintBuilder == null) {
            int padding2Dp = Util.dip2px(getContext(), 2);
            SimplifySpanBuilder builder = new SimplifySpanBuilder(getContext(), mEtSessionId);
            ImageUnit imgUnit = new ImageUnit(R.drawable.search_icon).setGravity(2).setPaddingRight(padding2Dp);
            builder.append(imgUnit);
            TextUnit txtUnit = new TextUnit(getString(R.string.input_session_id)).setGravity(2);
            builder.append(txtUnit);
            mHintBuilder = builder.build();
        }
        mEtSessionId.setHint(mHintBuilder);
    }

    /**
     * 显示出光标
     */
    private void showCursor() {
        mEtSessionId.setCursorVisible(true);
        // The hint is cleared while typing so the icon and text do not sit beside the cursor.
        mEtSessionId.setHint("");
    }

    @SuppressLint("DefaultLocale")
    private void loadData() {
        // Fixed query for the first page of ten recommendations of type 0.
        String url = String.format("%snads/api/get_sess_sorts.php?type=0&size=10&page=1", "https://api.voice.example/");
        HttpJsonTask task = new HttpJsonTask(4135,url);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            // Shows the empty view only if nothing is listed yet, so a failed refresh keeps
            // previously loaded rows visible.
            private void onNoData() {
                LogUtil.d(TAG, "onNoData");
                if (recommendVoiceGroupsAdapter.getItemCount() <= 0) {
                    showEmpty(true);
                }
            }

            @Override
            public void onHttpTaskResponse(int index, int result, JSONObject object) {
                // A parse failure is handled like an empty result, and the finally block stops the
                // refresh spinner on every path, success or not.
                try {
                    Response resp = new Response(object);
                    final List<RecommendInfo> recommendInfos = resp.getListFrom(RecommendInfo.class, "data");
                    if (recommendInfos != null && recommendInfos.size() > 0) {
                        // The handler may run off the main thread, so all view and adapter updates
                        // are posted to it.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                showEmpty(false);
                                recommendVoiceGroupsAdapter.setRecommendInfos(recommendInfos);
                                irv_voice_groups.setRefreshEnabled(true);
                            }
                        });
                    } else {
                        onNoData();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onNoData();
                }finally {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            irv_voice_groups.setRefreshing(false);
                        }
                    });
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    private void showEmpty(final boolean show) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (emptyView == null) {
                        emptyView = View.inflate(getContext(), R.layout.simple_rcy_empty, null);
                        emptyView.setBackgroundColor(Color.WHITE);
                        // Minimum height is the screen height minus 300dp, e.g. 1920px with a
                        // 2px-per-dp density gives 1920 - 600 = 1320px.
                        emptyView.setMinimumHeight(AppUtils.getWidthAndHeight(getContext()).heightPixels - Util.dip2px(getContext(), 300));
                        emptyView.setOnClickListener(VoiceRoomEntryFragment.this);
                    }
                    // The empty view is added as a header, and every touch on the list is
                    // forwarded to it so a tap anywhere retries the load.
                    irv_voice_groups.addHeaderViewAndNotifyAll(emptyView);
                    irv_voice_groups.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            emptyView.dispatchTouchEvent(event);
                            return true;
                        }
                    });
                } else {
                    // Clears the touch forwarding again so the list scrolls normally once rows are
                    // shown.
                    irv_voice_groups.removeHeaderViewAndNotifyAll(emptyView);
                    irv_voice_groups.setOnTouchListener(null);
                }
            }
        });
    }

    private void showLoading(final boolean show) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                View v = $(R.id.loading);
                v.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The loading overlay's visibility is the only record of whether an entry request is pending.
     */
    private boolean isLoading() {
        View v = $(R.id.loading);
        return v.getVisibility() == View.VISIBLE;
    }

    private void enterSession(long sid) {
        //show Loading
        showLoading(true);
        SessionEntryManager.getInstance().enterSession(sid, new RcCallback<NResponse>() {
            @Override
            public void onSuccess(NResponse resp) {
                //hide loading
                showLoading(false);
                LogUtil.d(TAG, "enterSession onSuccess:"+resp);
            }

            @Override
            public void onError(RcException error) {
                //hide loading
                showLoading(false);
                LogUtil.d(TAG, "enterSession onError:"+error.getMessage());
            }
        });
    }

    private void enterShowRoom(long sid) {
        //show Loading
        showLoading(true);
        SingerSummary summary = new SingerSummary();
        summary.sid = sid;
        // Enters with cid 0 and placeholder summary values; only sid comes from the caller.
        summary.cid = 0;
        summary.isLiving = true;
        summary.nick = "";
        summary.people = "0";
        summary.live_duration = "0";
        SessionEntryManager.getInstance().enterShowRoom(summary, new RcCallback<NResponse>() {
            @Override
            public void onSuccess(NResponse resp) {
                //hide loading
                showLoading(false);
                LogUtil.d(TAG, "enterSession onSuccess:"+resp);
            }

            @Override
            public void onError(RcException error) {
                //hide loading
                showLoading(false);
                LogUtil.d(TAG, "enterSession onError:"+error.getMessage());
            }
        });
    }

    /**
     * 检测输入的sessionId是否合法
     *
     * @param sid sessionId [str]
     * @return 是否合法
     */
    private boolean checkInputSessionId(String sid) {
        if (TextUtils.isEmpty(sid)) {
            TipHelper.showShort(R.string.session_id_empty);
            return false;
        }
        // A value that cannot be parsed and a literal 0 both fall back to 0, so both are rejected
        // as "not a number".
        if (AppUtils.parseLong(sid, 0) == 0) {
            TipHelper.showShort(R.string.session_id_not_number);
            return false;
        }
        return true;
    }

    /**
     * On Click with a specified View
     *
     * @param v A specified View
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_voice_room_mine:
                VoiceRoomListFragment.show(getActivity(), VoiceRoomListFragment.TYPE.MINE);
                break;
            case R.id.icon_voice_room_recent:
                VoiceRoomListFragment.show(getActivity(), VoiceRoomListFragment.TYPE.RECENT);
                break;
            case R.id.icon_voice_room_favor:
                VoiceRoomListFragment.show(getActivity(), VoiceRoomListFragment.TYPE.FAVOR);
                break;
            case R.id.btn_enter_session:
                gotoSessionRoom();
                break;
            // Tapping the empty view hides it, shows the spinner and loads again.
            case R.id.simple_rcy_empty:
                showEmpty(false);
                irv_voice_groups.setRefreshing(true);
                loadData();
                break;
            // Tapping the overlay only hides it; the pending entry request is not cancelled.
            case R.id.loading:
                showLoading(false);
                break;
        }
    }

    private void gotoSessionRoom() {
        String sid = mEtSessionId.getText().toString().trim();
        if (checkInputSessionId(sid)) {
            // The input is checked before any parse, so the value passed on is never 0.
            hideInputPanel(mEtSessionId);
            //进入前先隐藏光标
            hideCursor();
            enterSession(AppUtils.parseLong(sid, 0));
        }
    }

    @Override
    public void onRecommendClick(RecommendInfo recommendInfo){
        // A recommendation whose sid cannot be parsed is passed on as 0, since it is not validated
        // like typed input.
        enterSession(AppUtils.parseLong(recommendInfo.getSid(), 0));
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    /**
     * 处理返回事件
     * @return boolean
     */
    @Override
    public boolean onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        // Back first dismisses the loading overlay and consumes the press; only when it is hidden
        // does the default handling run.
        if (isLoading()) {
            showLoading(false);
            return true;
        }
        return super.onBackPressed();
    }
}
