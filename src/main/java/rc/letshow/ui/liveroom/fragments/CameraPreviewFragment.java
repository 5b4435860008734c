/*
 * Shows a live camera preview before a user starts broadcasting. On it the user can toggle a
 * beauty filter, switch cameras, type a title and pick at most one share target, and then open
 * their own show room. A start click goes to JoinRoomHandler, which builds a SingerSummary from
 * the user's info, fetches the session ids through OpenShowLiveInfoFetcher, optionally shares a
 * link, and enters the room through SessionEntryManager. Success and close both end in
 * onCameraPreviewDone, which stops the preview, reports the camera direction and filter, and
 * finishes the activity. CameraPreviewSP keeps the last share choice and title between visits.
 */
package rc.letshow.ui.liveroom.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.obtalin.mopi.CameraGLSurfaceView;
import com.obtalin.mopi.CameraManager;
import com.obtalin.mopi.Size;

import java.util.Random;

import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.task.Task;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.share.ShareHelper;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.backEndApi.OpenShowLiveInfoFetcher;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.recruit.RecruitActivity;
import rc.letshow.util.AppUtils;
import rc.letshow.util.L;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;
import rc.share.RcShare;
import rc.share.RcShareCallback;

/**
 * Implements FragmentHolderEvent so the holder activity can forward key events, and onKeyDown
 * routes the back key to the close button.
 */
public class CameraPreviewFragment extends BaseFragment implements View.OnClickListener, FragmentHolderActivity.FragmentHolderEvent {
    private static final String TAG = CameraPreviewFragment.class.getSimpleName();
    public static final int REQUEST_CODE = 1314;
    /**
     * Extra keys for the result Intent that onCameraPreviewDone builds when no OnCameraPreviewDone
     * listener is available.
     */
    public static final String FLAG_CAMERA_BACKWARD = "FLAG_CAMERA_BACKWARD";
    public static final String FLAG_FILTER_ID = "FLAG_FILTER_ID";

    /**
     * Receives the preview outcome in place of an activity result. If none is set, the fragment
     * uses its context when that context implements this interface.
     */
    public interface OnCameraPreviewDone {
        void onCameraPreviewDone(boolean success, boolean isBackward, int filterId);
    }

    @ViewInject(id = R.id.cameraGLSurfaceView)
    private CameraGLSurfaceView mGLSurfaceView;
    @ViewInject(bindClick = true, id = R.id.btn_start_broadcast)
    private View btn_start_broadcast;
    @ViewInject(bindClick = true, id = R.id.btn_beauty)
    private CheckBox btn_beauty;
    @ViewInject(bindClick = true, id = R.id.btn_switch)
    private View btn_switch;
    @ViewInject(bindClick = true, id = R.id.btn_close)
    private View btn_close;
    @ViewInject(bindClick = true, id = R.id.iv_auth)
    private View iv_auth;
    @ViewInject(bindClick = true, id = R.id.live_terms_content)
    private View live_terms_content;
    @ViewInject(bindClick = true, id = R.id.rb_share_to_wx_timeline)
    private CheckBox rb_share_to_wx_timeline;
    @ViewInject(bindClick = true, id = R.id.rb_share_to_wx_session)
    private CheckBox rb_share_to_wx_session;
    @ViewInject(bindClick = true, id = R.id.rb_share_to_line)
    private CheckBox rb_share_to_line;
    @ViewInject(bindClick = true, id = R.id.rb_share_to_fb)
    private CheckBox rb_share_to_fb;
    @ViewInject(id = R.id.et_title)
    private EditText et_title;
    @ViewInject(id = R.id.mainframe_loading)
    private View mLoadingView;

    /**
     * Set through setOnCameraPreviewDone, or filled lazily from the context inside
     * onCameraPreviewDone.
     */
    private OnCameraPreviewDone mOnCameraPreviewDone;
    // 1: beauty filter on, 0: off
    private int mFilterIndex = 1;
    private JoinRoomHandler joinRoomHandler;
    private CameraPreviewSP cameraPreviewSP;
    /**
     * Becomes true once the preview has been stopped for good, after which onPause and onResume
     * stop disabling and enabling the surface view.
     */
    private boolean isPreviewDone = false;
    /**
     * Maps each share CheckBox's view id to the box. Keys are R.id values, so the id returned by
     * getTargetShareBtnId can be persisted and later handed back to checkShareButton.
     */
    private SparseArray<CheckBox> radioButtonSparseArray = new SparseArray<>(4);

    public static CameraPreviewFragment newInstance() {
        CameraPreviewFragment fragment = new CameraPreviewFragment();
        return fragment;
    }

    public void setOnCameraPreviewDone(OnCameraPreviewDone onCameraPreviewDone) {
        this.mOnCameraPreviewDone = onCameraPreviewDone;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        joinRoomHandler = new JoinRoomHandler();
        cameraPreviewSP = new CameraPreviewSP();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camera_preview, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Fills the annotated fields and attaches click listeners, so it must run before any field
        // below is touched.
        ViewUtils.bindViewIds(CameraPreviewFragment.this, view, CameraPreviewFragment.this);

        // Hides the switch button on devices that report only one camera.
        btn_switch.setVisibility(Camera.getNumberOfCameras() > 1? View.VISIBLE : View.GONE);
        // Sets the camera direction before the view is enabled in onResume.
        mGLSurfaceView.presetCameraForward(false);
        // With the surface kept out of the window's top layer but marked as a media overlay, it
        // sits above other surfaces and below the window that holds the buttons.
        mGLSurfaceView.setZOrderOnTop(false);
        mGLSurfaceView.setZOrderMediaOverlay(true);

        mGLSurfaceView.setFilterId(mFilterIndex);

        // width and height are passed swapped
        Size preferPreviewSize = CameraManager.getPreferPreviewSize();
        // For example, a preferred size of 1280x720 becomes setPreviewSize(720, 1280).
        mGLSurfaceView.setPreviewSize(preferPreviewSize.getHeight(), preferPreviewSize.getWidth());

        radioButtonSparseArray.put(R.id.rb_share_to_fb, rb_share_to_fb);
        radioButtonSparseArray.put(R.id.rb_share_to_line, rb_share_to_line);
        radioButtonSparseArray.put(R.id.rb_share_to_wx_session, rb_share_to_wx_session);
        radioButtonSparseArray.put(R.id.rb_share_to_wx_timeline, rb_share_to_wx_timeline);
        // The stored default is R.id.rb_share_to_fb when nothing has been saved. A saved -1,
        // meaning nothing was checked at the last onDestroy, fails the > 0 test, so no box is
        // checked here.
        int defaultShareId = cameraPreviewSP.getDefaultShareId();
        if (defaultShareId > 0) {
            checkShareButton(defaultShareId);
        }
        et_title.setText(cameraPreviewSP.getDefaultShareTitle());
        // The auth entry is shown only to users whose getIsSinger() is not 1.
        iv_auth.setVisibility(isBinded() ? View.GONE : View.VISIBLE);
    }

    private boolean isBinded() {
        return 1 == UserInfoManager.getInstance().getMyInfo().getIsSinger();
    }

    /**
     * Unchecks every box whose key differs from viewId and then checks the box for viewId if it is
     * in the map. An unknown id leaves every box unchecked, and a negative id changes nothing.
     */
    private void checkShareButton(final int viewId) {
        if (viewId < 0) {
            return;
        }
        for (int idx = 0; idx < radioButtonSparseArray.size(); idx++) {
            int key = radioButtonSparseArray.keyAt(idx);
            if (key != viewId) {
                radioButtonSparseArray.get(key).setChecked(false);
            }
        }

        CheckBox radioButton = radioButtonSparseArray.get(viewId);
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }

    /**
     * Leaves the clicked box as its own click left it, so clicking a checked box unchecks it and
     * leaves no target selected, which checkShare turns into 0.
     */
    private void unCheckAllExcept(final int viewId) {
        if (viewId < 0) {
            return;
        }
        for (int idx = 0; idx < radioButtonSparseArray.size(); idx++) {
            int key = radioButtonSparseArray.keyAt(idx);
            if (key != viewId) {
                radioButtonSparseArray.get(key).setChecked(false);
            }
        }
    }

    /**
     * Walks the SparseArray in ascending key order and returns the first checked key, or -1 when
     * no box is checked.
     */
    private int getTargetShareBtnId() {
        for (int idx = 0; idx < radioButtonSparseArray.size(); idx++) {
            int key = radioButtonSparseArray.keyAt(idx);
            if (radioButtonSparseArray.get(key).isChecked()) {
                return key;
            }
        }
        return -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Saves the title and the checked button id, or -1 when none is checked, so the next
        // onViewCreated can restore them.
        cameraPreviewSP.saveDefaultShareTitle(et_title.getText().toString());
        cameraPreviewSP.saveDefaultShareId(getTargetShareBtnId());
        super.onDestroy();
        LogUtil.e(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        // After onCameraPreviewDone the view is already disabled, so this runs only while the
        // preview is still live.
        if (!isPreviewDone) {
            mGLSurfaceView.disableView();
        }
        LogUtil.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the INVISIBLE set when the terms page was opened.
        mGLSurfaceView.setVisibility(View.VISIBLE);
        if (!isPreviewDone) {
            mGLSurfaceView.enableView();
        }
        LogUtil.e(TAG, "onResume");
    }

    /**
     * Disables the view at most once, guarded by isPreviewDone, and then pauses it. Next it
     * reports the result either to the listener or as an activity result, and it finishes the
     * activity on every path. Example: back camera, filter 1, isOK true gives
     * onCameraPreviewDone(true, true, 1), or RESULT_OK with the two extras.
     */
    private void onCameraPreviewDone(boolean isOK) {
        if (!isPreviewDone) {
            mGLSurfaceView.disableView();
            isPreviewDone = true;
        }
        mGLSurfaceView.onPause();
        if (mOnCameraPreviewDone == null) {
            if (getContext() instanceof CameraPreviewFragment.OnCameraPreviewDone) {
                mOnCameraPreviewDone = (CameraPreviewFragment.OnCameraPreviewDone)getContext();
            }
        }
        Activity activity = getActivity();
        if (mOnCameraPreviewDone != null) {
            mOnCameraPreviewDone.onCameraPreviewDone(isOK, mGLSurfaceView.isCameraBackForward(), mFilterIndex);
        } else {
            Intent data = new Intent();
            data.putExtra(FLAG_CAMERA_BACKWARD, mGLSurfaceView.isCameraBackForward());
            data.putExtra(FLAG_FILTER_ID, mFilterIndex);
            activity.setResult(isOK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_beauty:
                // Flips between 1 and 0. The same value later goes into the SingerSummary and the
                // result.
                mFilterIndex = (mFilterIndex == 1) ? 0 : 1;
                mGLSurfaceView.setFilterId(mFilterIndex);
                TipHelper.showShort(mFilterIndex == 1 ? R.string.beauty_enable : R.string.beauty_disable, Gravity.CENTER);
                break;
            case R.id.btn_close:
                // A visible loading view means a room join is in progress, so the room is left
                // before the preview closes.
                if (mLoadingView.isShown()) {
                    SessionEntryManager.getInstance().leaveShowRoom();
                    mLoadingView.setVisibility(View.GONE);
                }
                onCameraPreviewDone(false);
                break;
            case R.id.btn_switch:
                mGLSurfaceView.switchCamera();
                break;
            case R.id.btn_start_broadcast:
                btn_start_broadcast.setEnabled(false); // 防快速多次点击
                // Re-enables the button after 2000 ms.
                btn_start_broadcast.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_start_broadcast.setEnabled(true);
                    }
                }, 2000);
                // A shareType of 0 means no share target is checked.
                final int shareType = checkShare();
                joinRoomHandler.startJoinRoomProcess(shareType);
                break;
            case R.id.rb_share_to_wx_timeline:
            case R.id.rb_share_to_wx_session:
            case R.id.rb_share_to_line:
            case R.id.rb_share_to_fb:
                unCheckAllExcept(v.getId());
                break;
            case R.id.iv_auth:
                startActivity(new Intent(getContext(), RecruitActivity.class));
                break;
            case R.id.live_terms_content:
                // onResume sets the surface visible again when the user comes back.
                mGLSurfaceView.setVisibility(View.INVISIBLE);
                AppUtils.openWeb("https://liveapp.example/appNew/agreement.php?", getString(R.string.live_terms_title), false);
                break;
            default:
                break;
        }
    }

    // Maps the checked share button to the RcShare target code (0: no sharing)
    private int checkShare() {
        // Example: with the rb_share_to_fb box checked, this returns 6.
        int shareType = 0;
        switch (getTargetShareBtnId()) {
            case R.id.rb_share_to_wx_timeline:
                shareType = 1;
                break;
            case R.id.rb_share_to_wx_session:
                shareType = 2;
                break;
            case R.id.rb_share_to_line:
                shareType = 4;
                break;
            case R.id.rb_share_to_fb:
                shareType = 6;
                break;
            default:
                break;
        }
        return shareType;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes both the down and the up event of the back key, but only the down event clicks
        // close, so one press closes once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                btn_close.performClick();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onParentViewClick(View v) {

    }

    /**
     * singerPreparing is true while the session-id fetch is outstanding. goShared is true while a
     * share waits to run or finish, and shareThumb caches the loaded avatar so later shares reuse
     * it.
     */
    private class JoinRoomHandler implements OpenShowLiveInfoFetcher.OnShowLiveInfoListener {
        private boolean singerPreparing;
        private SingerSummary singerSummary;
        private boolean goShared;
        private int whereShare;
        private boolean noShare;
        private Bitmap shareThumb;

        /**
         * Each call builds a new SingerSummary and starts a fetch. Example: with whereShare 0,
         * noShare is true, and the join runs here only if the fetch already cleared
         * singerPreparing. Otherwise onShowLiveInfoGet makes the join.
         */
        public void startJoinRoomProcess(final int whereShare) {
            prepareSinger();
            noShare = whereShare == 0;
            if (noShare) {
                if (!singerPreparing) {
                    joinMyRoomWithSingerPrerpared();
                }
            } else {
                // This marks a share as pending: the share link needs the fetched sid and cid, so
                // the share starts once they are in, and onShareEnd makes the join.
                goShared = true;
                this.whereShare = whereShare;
                if (!singerPreparing) {
                    goShare(whereShare);
                }
            }
        }

        /**
         * For codes 1, 2 and 3 with no cached thumbnail, the avatar is loaded synchronously on a
         * TaskManager task, and executeShareNow is then called from that task. Any other code
         * shares at once, with whatever shareThumb holds.
         */
        private void goShare(final int whereShare) {
            if (shareThumb == null) {
                switch (whereShare) {
                    // targets that need a thumbnail loaded first
                    case 1:
                    case 2:
                    case 3:
                        TaskManager.getInstance().addTask(new Task() {
                            @Override
                            public void run() {
                                super.run();
                                // Loads a square thumbnail 45 dp on each side, converted to pixels
                                // for this device.
                                int size = Util.dip2px(CameraPreviewFragment.this.getContext(), 45.0F);
                                shareThumb = ImageLoader.getInstance().loadImageSync(UserInfoManager.getInstance().getMyInfo().getLargeFace(), new ImageSize(size, size));
                                executeShareNow(whereShare);
                            }
                        });
                        break;
                    default:
                        executeShareNow(whereShare);
                        break;
                }
            } else {
                executeShareNow(whereShare);
            }
        }

        /**
         * Builds the share link from singerSummary, so the link carries the sid and cid fetched
         * earlier. onShareEnd clears goShared and joins the room once the fetch has finished.
         */
        private void executeShareNow(final int whereShare) {
            RcShare.getInstance(getContext())
                    .setWhereShare(whereShare)
                    .setShareType(2)
                    .setLinkToShare(ShareHelper.buildShareLiveRoomUrl(singerSummary))
                    .setTitle(getShareTitle())
                    .setDescription(getShareDescription())
                    .setOnShareListener(new RcShareCallback() {
                        @Override
                        public void onShareEnd() {
                            goShared = false;
                            if (!singerPreparing) {
                                joinMyRoomWithSingerPrerpared();
                            }
                        }
                        @Override
                        public void onShareSuccess(String msg) {
                            super.onShareSuccess(msg);
                            goShared = false;
                            TipHelper.showShort(R.string.share_success);
                        }
                    })
                    .setThumb(shareThumb).share();
        }

        /**
         * Picks a random template from the string array and replaces SINGER_NAME with the user's
         * nick. For example, a template "SINGER_NAME is live" with nick "Ann" gives "Ann is live".
         */
        private String getShareTitle() {
            String[] shareStrArray = getResources().getStringArray(R.array.record_share_random_text);
            Random random = new Random();
            String str = shareStrArray[random.nextInt(shareStrArray.length)];
            str = str.replace("SINGER_NAME", singerSummary.nick);
            return str;
        }

        private String getShareDescription() {
            return getString(R.string.share_description_0);
        }

        @Override
        public void onShowLiveInfoGet(int errorCode, int sid, int cid) {
            switch (errorCode) {
                case 0:
                    if (sid == 0 || cid == 0) {
                        showError(getString(R.string.get_data_failed));
                    } else {
                        // Replaces the bound ids that prepareSinger copied from the user's info
                        // with the fetched ones.
                        singerSummary.sid = sid;
                        singerSummary.cid = cid;
                        singerPreparing = false;
                        // Join only when no share is pending or sharing was skipped. A pending
                        // share starts now with these ids, and onShareEnd makes the join.
                        if (!goShared || noShare) {
                            joinMyRoomWithSingerPrerpared();
                        } else {
                            goShare(whereShare);
                        }
                    }
                    break;

                case -1:
                    showError(getString(R.string.get_data_failed));
                    break;

                case 1002:
                    showError(getString(R.string.group_not_exist));
                    break;

                case 1003:
                    showError(getString(R.string.create_room_failed));
                    break;

                case 1004:
                    showError(getString(R.string.bind_failed));
                    break;

                case 1005:
                    showError(getString(R.string.get_permission_failed));
                    break;

                case 1006:
                    showError(getString(R.string.set_channel_manager_failed));
                    break;

                default:
                    showError(getString(R.string.get_data_failed));
                    break;
            }
        }

        /**
         * Retry dismisses the dialog and fetches again with this same handler. Cancel only
         * dismisses it, so the next start click begins again through prepareSinger. A failure to
         * show the dialog is logged rather than rethrown.
         */
        private void showError(String error) {
            final AlertDialog dialog = AlertDialog.newInstance("", error, getString(R.string.retry), getString(R.string.cancel), true);
            dialog.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismissAllowingStateLoss();
                    new OpenShowLiveInfoFetcher().getInfo(JoinRoomHandler.this);
                }
            });
            dialog.setNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismissAllowingStateLoss();
                }
            });
            try {
                dialog.show(getFragmentManager(), "OpenShowLiveInfoFetcher error");
            } catch (Exception e) {
                L.e(e);
                e.printStackTrace();
            }
        }

        /**
         * Fills the summary from the current user. It starts with people and live_duration set to
         * "0", records the current camera direction and filter, and trims the title, with an empty
         * title becoming "". singerPreparing is set before the fetch starts so that the callback
         * can clear it.
         */
        private void prepareSinger() {
            PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
            singerSummary = new SingerSummary();
            singerSummary.isLiving = true;
            singerSummary.sid = myInfo.getBindSid();
            singerSummary.cid = myInfo.getBindCid();
            singerSummary.uid = (int) myInfo.getUid();
            singerSummary.nick = myInfo.getNick();
            singerSummary.people = "0";
            singerSummary.live_duration = "0";
            singerSummary.isCameraBackForward = mGLSurfaceView.isCameraBackForward();
            singerSummary.cameraFilterId = mFilterIndex;
            singerSummary.isBroadcast = true;
            String title = et_title.getText().toString();
            singerSummary.title = TextUtils.isEmpty(title) ? "" : title.trim();
            singerPreparing = true;
            new OpenShowLiveInfoFetcher().getInfo(this);
        }

        /**
         * Synchronized on the handler. Shows the loading view on the main thread and then asks
         * SessionEntryManager to enter the room. Success hides the loading view and ends the
         * preview with true. An error hides it and shows a toast, and the preview stays open.
         */
        private synchronized void joinMyRoomWithSingerPrerpared() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.VISIBLE);
                }
            });
            SessionEntryManager.getInstance().enterShowRoom(singerSummary, new RcCallback<NResponse>() {
                @Override
                public void onSuccess(NResponse object) {
                    LogUtil.d(TAG, "SessionEntryManager, onSuccess");
                    CameraPreviewFragment.this.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.setVisibility(View.GONE);
                            onCameraPreviewDone(true);
                        }
                    });
                }

                @Override
                public void onError(RcException exception) {
                    LogUtil.d(TAG, "SessionEntryManager, onError");
                    CameraPreviewFragment.this.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.setVisibility(View.GONE);
                            TipHelper.showShort(R.string.enter_my_broadcast_room_failed);
                        }
                    });
                }
            });
            // Records the action with both trackers as soon as the enter request is sent, whatever
            // its outcome.
            UserActionTracker.sendAction("\u9032\u76f4\u64ad\u9593", "\u6211_\u4e3b\u64ad\u5f00\u64ad");
            NewUserTracker.sendAction("\u9032\u76f4\u64ad\u9593", "\u6211_\u4e3b\u64ad\u5f00\u64ad");
        }
    }

    /**
     * Persists the last share choice and title in private shared preferences named after the
     * app_name string.
     */
    private class CameraPreviewSP {
        private final String DEFAULT_SHARE_ID = "default_share_id";
        private final String DEFAULT_SHARE_TITLE = "default_share_title";
        private SharedPreferences sharedPreferences;

        /**
         * Created on first use. getContext is needed at that point, so this runs only while the
         * fragment is attached.
         */
        private SharedPreferences getSharedPreferences() {
            if (sharedPreferences == null) {
                sharedPreferences = getContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            }
            return sharedPreferences;
        }

        private void saveDefaultShareId(final int shareBtnViewId) {
            getSharedPreferences().edit().putInt(DEFAULT_SHARE_ID, shareBtnViewId).apply();
        }

        private int getDefaultShareId() {
            // With nothing saved, the rb_share_to_fb box is pre-checked.
            return getSharedPreferences().getInt(DEFAULT_SHARE_ID, R.id.rb_share_to_fb);
        }

        private void saveDefaultShareTitle(final String shareTitle) {
            getSharedPreferences().edit().putString(DEFAULT_SHARE_TITLE, shareTitle).apply();
        }

        private String getDefaultShareTitle() {
            // With nothing saved, the title field starts empty.
            return getSharedPreferences().getString(DEFAULT_SHARE_TITLE, "");
        }
    }
}
