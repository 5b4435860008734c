/*
 * Runs a one-to-one chat screen for a single peer uid. It loads the newest 50 stored messages into
 * data and shows them in a RecyclerView. It pages older rows in when the list reaches the top, and
 * appends messages that are typed, picked as images or delivered through the event bus. Image
 * messages go to IMImageUploader, whose callbacks find the message by file path among the last 50
 * entries and update it. A ViewPager previews image messages full screen. The constructor
 * registers a date receiver, the bus, an uploader listener and a state listener, and gc must be
 * called to remove them.
 */
package rc.letshow.ui.im.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppCacheDir;
import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.SimpleAnimatorListener;
import rc.letshow.controller.BaseController;
import rc.letshow.http.OnUploadStateListener;
import rc.letshow.ui.R;
import rc.letshow.ui.album.LocalImageActivity;
import rc.letshow.ui.component.photoview.PhotoView;
import rc.letshow.ui.db.ChatInfoDao;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.dialog.ListDialogFragment;
import rc.letshow.ui.im.adapter.ChatAdapter;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IMImageUploader;
import rc.letshow.ui.model.LocalAlbumInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.JSONUtil;
import rc.letshow.util.PhotoUtil;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

public class ChatController extends BaseController implements View.OnClickListener, PhotoUtil.OnPhotoResult, OnUploadStateListener {
    private static final String TAG = "ChatController";
    /**
     * Maximum length of the input text; the text watcher in init cuts anything longer back to this
     * size.
     */
    public static final int LIMITE_WORDS = 2000;
    /** 默认50个 */
    public static final int MSG_LIMIT = 50;
    /** 表情多少列 */
    public static final int FACE_COLUMNS = 7;

    private RecyclerView mChatListView;
    private EditText mInputEdit;
    private TextView tvUnread;
    private ChatAdapter mChatAdapter;
    private FragmentActivity mContext;
    private int mUid;
    private String mName;
    private PhotoUtil photoUtil;
    /**
     * Messages in chronological order, oldest at index 0; the adapter is notified by index into
     * this list, so inserts here and notify calls must stay paired.
     */
    private LinkedList<ChatInfo> data = new LinkedList<ChatInfo>();
    /**
     * Registered in the constructor for ACTION_DATE_CHANGED so the adapter can redraw when the day
     * changes, and unregistered in gc.
     */
    private BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mChatAdapter.notifyChange();
        }
    };

    /**
     * Last visible adapter position, refreshed on every scroll; newMsg compares it with the last
     * index of data to tell whether the user is reading older messages.
     */
    private int lastItemPosition = 0;
    /**
     * Set to false once a history query returns fewer than MSG_LIMIT rows, which stops further
     * paging on scroll.
     */
    private boolean hasPre = true;
    private ChatMsgHelper mMsgHelper;
    private LinearLayoutManager manager;
    /**
     * True when the peer is not a friend and uid is not 10000; it hides the image button and keeps
     * the send button shown.
     */
    private boolean onlySendText = false;

    private ViewPager vpImages;
    private Animation animHidePreview;
    private Animation animShowPreview;
    private ChatMsgStateController stateController;
    /**
     * Snapshot of the adapter's image messages, taken on each image click; it is the data behind
     * the preview pager.
     */
    private List<ChatInfo.ChatMsg> imgMsgs;

    private IMImageUploader imageUploader;

    /**
     * Posted through mChatListView so the refresh runs on the view's UI thread, whatever thread
     * calls this.
     */
    public void notifyDataSetChanged() {
        mChatListView.post(new Runnable() {

            @Override
            public void run() {
                mChatAdapter.notifyDataSetChanged();
            }
        });
    }

    public ChatController(FragmentActivity context, View rootView, int uid, String name) {
        mContext = context;
        mMsgHelper = ChatMsgHelper.getInstance();
        mUid = uid;
        mName = name;
        // Obtained before init because createAdapter asks the uploader whether an image upload is
        // still pending.
        imageUploader = IMImageUploader.ins();
        imageUploader.addListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        mContext.registerReceiver(mDateTimeReceiver, filter);
        bus.register(this);
        // Computed before init, which reads it to choose which send controls to show.
        onlySendText = !ContactListManager.ins().isMyFriend(mUid) && mUid != 10000;

        // Overrides library picking so that it opens LocalImageActivity with forAlbumImg set to
        // false.
        photoUtil = new PhotoUtil(context, this) {
            public void getLibraryPhoto() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("forAlbumImg", false);
                AppUtils.startActivityForResult(context, LocalImageActivity.class, bundle);
            }
        };
        photoUtil.setAspect(0, 0);
        photoUtil.setOutput(0, 0);
        photoUtil.setAutoCrop(true);
        init(rootView);
        // Created after init, so the state callbacks that refresh the adapter only start once the
        // adapter exists.
        stateController = new ChatMsgStateController(this);
        // register the state controller as a message state listener
        mMsgHelper.addStateListener(stateController);
    }

    private void init(View rootView) {
        mInputEdit = (EditText) rootView.findViewById(R.id.inputField);
        mChatListView = (RecyclerView) rootView.findViewById(R.id.im_chat_listview);
        // Both animations are cut to 200 ms; the hide animation sets the pager GONE only when it
        // ends, so the preview stays visible while it shrinks.
        animShowPreview = AnimationUtils.loadAnimation(mContext, R.anim.window_scale_enter);
        animShowPreview.setDuration(200);
        animHidePreview = AnimationUtils.loadAnimation(mContext, R.anim.window_scale_exit);
        animHidePreview.setDuration(200);
        animHidePreview.setAnimationListener(new SimpleAnimatorListener() {

            public void onAnimationEnd(Animation animation) {
                vpImages.setVisibility(View.GONE);
            }
        });
        // Assigns vpImages, which the hide animation's end listener above relies on.
        createAdapter(rootView);

        final Button mSendBtn = (Button) rootView.findViewById(R.id.live_chat_send_msg);
        final ImageButton mSendImg = (ImageButton) rootView.findViewById(R.id.live_chat_send_img);
        mSendBtn.setOnClickListener(this);
        mSendImg.setOnClickListener(this);

        // For non-friends the send button stays visible, and the watcher below only enables or
        // disables it.
        if (onlySendText) {
            mSendBtn.setEnabled(false);
            mSendBtn.setVisibility(View.VISIBLE);
            mSendImg.setVisibility(View.GONE);
        }

        mInputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Truncation re-enters this watcher with the shorter text, which then passes this
                // check.
                if (s.length() > LIMITE_WORDS) {
                    mInputEdit.setText(s.subSequence(0, LIMITE_WORDS));
                    // Keeps the cursor where the edit ended, capped at the limit; e.g. pasting 15
                    // characters at start 1995 gives 2010, which is not below 2000, so the cursor
                    // goes to 2000.
                    if (start + count < LIMITE_WORDS) {
                        mInputEdit.setSelection(start + count);
                    } else {
                        mInputEdit.setSelection(LIMITE_WORDS);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unless onlySendText is set, non-empty text shows the send button and empty text
                // shows the image button, so exactly one of the two is visible.
                if (s.length() > 0) {
                    mSendBtn.setEnabled(true);
                    if (!onlySendText) {
                        mSendBtn.setVisibility(View.VISIBLE);
                        mSendImg.setVisibility(View.GONE);
                    }
                } else {
                    mSendBtn.setEnabled(false);
                    if (!onlySendText) {
                        mSendBtn.setVisibility(View.GONE);
                        mSendImg.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed; other IME actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        tvUnread = (TextView) rootView.findViewById(R.id.tv_unread);
        tvUnread.setOnClickListener(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ShowEvent e) {
        // Only events of type 2071 that carry a ChatInfo for this screen's uid are handled;
        // anything else is ignored.
        if (e.type == 2071) {
            if (e.data == null) {
                return;
            }
            if (!(e.data instanceof ChatInfo)) {
                return;
            }
            ChatInfo msg = (ChatInfo) e.data;
            if (msg.uid != mUid) {
                return;
            }
            // Appended without a forced scroll, so a user reading older messages gets the unread
            // badge instead of being moved.
            newMsg(msg, false);
            // The message is marked read at once only while ChatMsgManager reports that this uid
            // is being read.
            if (ChatMsgManager.ins().readingWith(msg.uid)) {
                mMsgHelper.readMsg(msg.uid, msg.msgId, msg.timeMillis);
            }
        }
    }

    public void newMsg(ChatInfo msg, boolean scrollToBottom) {
        // Runs before the adapter check, so the message's time flag is set even when no adapter
        // exists yet.
        mMsgHelper.isShowTime(msg);
        if (mChatAdapter == null) {
            return;
        }
        // Scrolled up and not forced: the row is added, the badge is shown and unRead grows;
        // otherwise the row is added and the list scrolls down, which also clears the badge.
        if (!scrollToBottom && lastItemPosition < data.size() - 1) {
            tvUnread.setVisibility(View.VISIBLE);
            unRead++;
            data.add(msg);
            mChatAdapter.notifyItemInserted(data.size() - 1);
        } else {
            data.add(msg);
            mChatAdapter.notifyItemInserted(data.size() - 1);
            scrollToBottom();
        }
    }

    private void createAdapter(View rootView) {
        // Takes the MSG_LIMIT rows with the highest _id, newest first, and the reverse below turns
        // them into chronological order.
        List<ChatInfo> list = DaoManager.ins().getDaoSession().getChatInfoDao(mUid).queryBuilder().limit(MSG_LIMIT)
                .orderDesc(ChatInfoDao.Properties._id).list();
        Collections.reverse(list);
        data.addAll(list);
        long lastMsgId = 0;
        if (data.size() > 0) {
            // Gives the helper the time of the newest loaded message.
            mMsgHelper.setLastTime(mUid, data.getLast().timeMillis);
            for (ChatInfo msg : data) {
                // Tracks the largest msgId in the loaded page, used below to mark the conversation
                // read up to it.
                if (lastMsgId < msg.msgId) {
                    lastMsgId = msg.msgId;
                }

                // 更新消息的正确状态
                if (msg.status < 2) 
                    continue;
                
                // Only rows with status 2 or higher get here; their status is re-derived from live
                // state, because a send or upload recorded in the database may no longer be
                // running.
                switch (msg.getMsg().type) {
                // Type 1 is what sendMessage builds from typed text: it keeps status 2 while the
                // helper still reports it as sending, and otherwise becomes 3.
                case 1:
                    if (mMsgHelper.isSending(msg)) {
                        msg.status = 2;
                    } else {
                        msg.status = 3;
                    }
                    break;
                // Type 2 is what sendImg builds from a file path, so its text is restored as
                // sendFilePath; without a matching uploader task the status becomes 3.
                case 2:
                    msg.sendFilePath = msg.getMsg().text;
                    if (!imageUploader.hasTaks(msg.sendFilePath))
                        msg.status = 3;
                    break;
                }
            }
            // Marks read only when some message has a msgId and the manager reports unread
            // messages for this uid.
            if (lastMsgId != 0 && ChatMsgManager.ins().hasUnRead(mUid)) {
                mMsgHelper.readMsg(mUid, lastMsgId, 0);
            }
        }
        mChatAdapter = new ChatAdapter(mUid, mName, this);
        mChatAdapter.setData(data);
        mChatAdapter.setImgClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Views without a tag carry no ChatMsg and do not open the preview.
                if (v.getTag() == null) {
                    return;
                }
                // The list is re-fetched on each click so the pager includes images that arrived
                // since the last preview.
                imgMsgs = mChatAdapter.getImgMsgs();
                // Because getItemPosition returns POSITION_NONE, this notify makes the pager
                // rebuild every page from the new snapshot.
                vpImages.getAdapter().notifyDataSetChanged();
                final ChatInfo.ChatMsg msg = (ChatInfo.ChatMsg) v.getTag();
                final int size = imgMsgs.size();
                // Opens the preview at the index of the first image equal to the clicked one; if
                // none matches, the pager stays hidden.
                for (int i = 0; i < size; i++) {
                    if (msg.equals(imgMsgs.get(i))) {
                        vpImages.setVisibility(View.VISIBLE);
                        vpImages.setCurrentItem(i, false);
                        vpImages.startAnimation(animShowPreview);
                        break;
                    }
                }
            }
        });
        mChatListView.setAdapter(mChatAdapter);
        manager = new LinearLayoutManager(mChatListView.getContext());
        // Stacking from the end starts the list at its newest message.
        manager.setStackFromEnd(true);

        mChatListView.setLayoutManager(manager);

        vpImages = (ViewPager) rootView.findViewById(R.id.vp_images);
        vpImages.setOffscreenPageLimit(1);
        vpImages.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                // AppUtils.getSize is given imgMsgs, which stays null until the first image click.
                return AppUtils.getSize(imgMsgs);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView view = new PhotoView(mContext);
                String path = "";
                try {
                    path = imgMsgs.get(position).text;
                    if (path != null && !path.startsWith("http")) {
                        path = "file://" + path;
                    }
                } catch (Exception e) {

                }
                // The wrapper reports the screen size as the target size, so the image is decoded
                // for full-screen display and not for the new view's size.
                ImageLoader.getInstance().displayImage(path,
                        new ImageViewAware(view) {

                            @Override
                            public int getWidth() {
                                return Util.screenWidth;
                            }

                            @Override
                            public int getHeight() {
                                return Util.screenHeight;
                            }
                        }, AppApplication.getContext().getDefaultImageOptions());
                // The resolved URI is stored as the tag because the long-click handler uses it as
                // the disk-cache key.
                view.setTag(path);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        vpImages.startAnimation(animHidePreview);
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        LogUtil.d(TAG, "OnLongClickListener");
                        // Saving is offered only when the image is already in the disk cache with
                        // a non-empty file; otherwise the long click is not consumed.
                        final File file = ImageLoader.getInstance().getDiskCache().get((String) v.getTag());
                        if (file != null && file.length() > 0) {
                            ListDialogFragment.newFragment(new String[] { ResourceUtils.getString(R.string.save) }, 0, new ListDialogFragment.OnListItemListener() {

                                @Override
                                public void onClick(View clickedView, int id, int postion) {
                                    File saveDir = new File(AppCacheDir.getImageDir());
                                    // The copy is named after the cache file plus .jpg inside the
                                    // app image directory, and the toast shows that path only if
                                    // the copy succeeded.
                                    File nf = new File(saveDir, file.getName() + ".jpg");
                                    if (FileUtils.copyfile(file, nf, true)) {
                                        TipHelper.showLong(mContext.getString(R.string.file_save_to, nf.getAbsolutePath()));
                                    }
                                }
                            }).show(mContext.getSupportFragmentManager(), "savePic");
                            return true;
                        }
                        return false;
                    }
                });

                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Tells the pager that every existing page is stale, so notifyDataSetChanged
                // rebuilds all of them.
                return POSITION_NONE;
            }
        });

        mChatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reaching the last row counts as reading everything, so the unread count resets
                // and the badge is hidden.
                lastItemPosition = manager.findLastVisibleItemPosition();
                if (lastItemPosition >= data.size() - 1) {
                    unRead = 0;
                    if (tvUnread.getVisibility() == View.VISIBLE) {
                        tvUnread.setVisibility(View.GONE);
                    }
                }

                // Older history is loaded only when the first row is visible, the list holds at
                // least a full page and earlier pages may still exist.
                int offset = manager.findFirstVisibleItemPosition();
                if (hasPre && data.size() >= MSG_LIMIT && offset == 0) {
                    List<ChatInfo> list = DaoManager.ins().getDaoSession().getChatInfoDao(mUid).queryBuilder()
                            .limit(MSG_LIMIT).where(ChatInfoDao.Properties._id.lt(data.get(0)._id)).orderDesc(ChatInfoDao.Properties._id)
                            .list();
                    // A short page means the start of the history was reached, so hasPre stops
                    // later queries; any rows it returned are still inserted below.
                    if (list.size() < MSG_LIMIT) {
                        hasPre = false;
                    }
                    if (list.size() <= 0)
                        return;
                    Collections.reverse(list);
                    // Rows are prepended in chronological order and announced as a range at
                    // position 0, so existing indices shift by list.size().
                    data.addAll(0, list);
                    mChatAdapter.notifyItemRangeInserted(0, list.size());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Returns true when the back press only closed the image preview, which is hidden at once
     * without the animation.
     */
    public boolean onBackPress() {
        if (vpImages.getVisibility() == View.VISIBLE) {
            vpImages.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Builds an outgoing ChatInfo with type 1 and inner message type 1 holding the input text;
     * empty input only shows a tip.
     */
    public void sendMessage() {
        final CharSequence str = mInputEdit.getText();
        if (str == null || str.length() == 0) {
            TipHelper.showShort(R.string.input_empty);
            return;
        }
        ChatInfo msg = new ChatInfo();
        msg.type = 1;
        msg.uid = mUid;
        msg.name = mName;
        msg.timeMillis = System.currentTimeMillis();
        msg.setMsg(1, str.toString());
        sendMessage(msg);
        // Clearing the field runs afterTextChanged, which disables the send button and brings back
        // the image button.
        mInputEdit.setText("");
    }

    /**
     * The helper is called before the row is appended, and newMsg is forced to scroll so the
     * sender sees the new row.
     */
    public void sendMessage(ChatInfo msg) {
        mMsgHelper.sendMsg(msg);
        newMsg(msg, true);
    }

    /**
     * Undoes every registration made in the constructor; the helper is nulled only after its state
     * listener has been removed.
     */
    public void gc() {
        LogUtil.d("chatcontroller", "gc");
        mMsgHelper.removeStateListener(stateController);
        mMsgHelper = null;
        mContext.unregisterReceiver(mDateTimeReceiver);
        bus.unregister(this);
        imageUploader.removeListener(this);
        if (photoUtil != null) {
            photoUtil.gc();
        }
    }

    /**
     * The badge and counter are reset even when the list is empty and no scroll happens.
     */
    public void scrollToBottom() {
        if (mChatListView != null && mChatAdapter != null && mChatAdapter.getItemCount() > 0) {
            mChatListView.smoothScrollToPosition(mChatAdapter.getItemCount() - 1);
        }
        tvUnread.setVisibility(View.GONE);
        unRead = 0;
    }

    private int unRead;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.live_chat_send_msg:
            sendMessage();
            break;
        case R.id.live_chat_send_img:
            // Image sending needs a non-empty session key; the keyboard is hidden before the photo
            // dialog opens.
            if (AppUtils.isEmpty(AppData.getInstance().getSessKey())) {
                TipHelper.showShort(R.string.lose_sessKey);
                return;
            }
            InputMethodManager manager = ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
            photoUtil.showGetPhotoDialog();
            break;
        case R.id.tv_unread:
            scrollToBottom();
            break;
        }
    }

    /**
     * For request code 4660, each image in the uploader's selected list is sent, and the list is
     * then cleared so the same picks are not sent again; other codes go to photoUtil.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4660) {
            if (AppUtils.isNotEmpty(imageUploader.selected)) {
                for (LocalAlbumInfo.LocalImageInfo imf : imageUploader.selected) {
                    sendImg(imf.path);
                }
                imageUploader.selected.clear();
            }
        } else if (photoUtil != null) {
            photoUtil.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult() {
        if (photoUtil != null) {
            photoUtil.onRequestPermissionsResult();
        }
    }

    @Override
    public void onCroped(String path) {
    }

    @Override
    public boolean onPhotoResult(Uri uri) {
        // A null uri or a path that cannot be resolved is dropped; the method returns true in
        // every case.
        String path = uri == null ? null : FileUtils.getPath(mContext, uri);
        if (path == null) {
            return true;
        }
        sendImg(path);
        return true;
    }

    /**
     * Searches the last MSG_LIMIT entries, newest first, for an earlier message with the same file
     * path and status at most 1, and resends it with a fresh timestamp; otherwise it creates a new
     * image message.
     */
    public void sendImg(String path) {
        ChatInfo msg;
        final int lastIndex = data.size() - 1;
        final int maxOffset = loopOffset();
        for (int i = lastIndex; i >= maxOffset; i--) {
            msg = data.get(i);
            if (path.equals(msg.sendFilePath) && msg.status <= 1) {
                msg.type = 1;
                msg.uid = mUid;
                msg.name = mName;
                msg.timeMillis = System.currentTimeMillis();
                mMsgHelper.sendMsg(msg);
                newMsg(msg, true);
                return;
            }
        }
        msg = new ChatInfo();
        msg.setMsg(new ChatInfo.ChatMsg(2, path));
        msg.type = 1;
        msg.uid = mUid;
        msg.name = mName;
        msg.timeMillis = System.currentTimeMillis();
        msg.sendFilePath = path;
        // A new image message starts at status 2, the same status createAdapter checks against the
        // uploader's pending tasks.
        msg.status = 2;
        newMsg(msg, true);
        // The row is appended before the upload starts, so onSuccess and onFail can find it by
        // sendFilePath.
        imageUploader.send(msg);
        mMsgHelper.isShowTime(msg);
        mMsgHelper.addMsg(msg);
        mMsgHelper.saveInDb(msg);
    }

    @Override
    public void onProgress(String filePath, long progress, long max) {
    }

    /**
     * Matches the upload to the newest entry with the same sendFilePath among the last MSG_LIMIT
     * and changes its content from the local path to the uploaded URL.
     */
    @Override
    public void onSuccess(String path, String response) {
        LogUtil.d(TAG, "onUploadSuccess " + response);
        ChatInfo msg;
        final int lastIndex = data.size() - 1;
        final int maxOffset = loopOffset();
        for (int i = lastIndex; i >= maxOffset; i--) {
            msg = data.get(i);
            try {
                if (path.equals(msg.sendFilePath)) {
                    JSONObject obj = new JSONObject(response);
                    String url = JSONUtil.getString(obj, "data.url");
                    // progress is set to 101 for the uploaded message before the helper sends it
                    // with the URL.
                    msg.progress = 101;
                    msg.setMsg(new ChatInfo.ChatMsg(2, url));
                    // The inner message is replaced with type 2 holding the URL read from data.url
                    // in the response, and the helper is then asked to send it.
                    mMsgHelper.sendMsg(msg, false);
                    mChatAdapter.notifyItemChanged(i);
                    break;
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the newest matching entry to status 3, redraws that row and saves the change to the
     * database.
     */
    @Override
    public void onFail(String filePath, int httpCode, String response, Exception e) {
        LogUtil.d(TAG, "onUploadFail " + response);
        ChatInfo msg;
        final int lastIndex = data.size() - 1;
        final int maxOffset = loopOffset();
        for (int i = lastIndex; i >= maxOffset; i--) {
            msg = data.get(i);
            if (filePath.equals(msg.sendFilePath)) {
                msg.status = 3;
                mChatAdapter.notifyItemChanged(i);
                mMsgHelper.updateToDb(msg);
                break;
            }
        }
        // A missing local file also shows a file-not-found tip, whether or not a matching row was
        // found.
        if (e instanceof FileNotFoundException) {
            TipHelper.showShort(R.string.file_not_found);
        }
    }

    /**
     * Lower bound for the callback scans; e.g. 120 messages give 120 - 50 = 70, so indices 119
     * down to 70 are searched, and 30 messages give 0.
     */
    private int loopOffset() {
        final int offset = data.size() - MSG_LIMIT;
        return offset < 0 ? 0 : offset;
    }
}
