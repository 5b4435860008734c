/*
 * Runs a chat input box together with an emoji panel that takes the keyboard's place on screen.
 * The constructor finds the views, builds one GridView per face page inside a ViewPager with a dot
 * bar and two tabs, and starts a keyboard-state helper once the input field has been laid out.
 * Keyboard open and close callbacks, the emoji button and the back key move between states using
 * mSoftKeyboardOpened, mShouldShowEmojiView and the panel's visibility. The panel's height comes
 * from the last reported keyboard height. Tapping a face inserts an image span at the cursor or
 * sends a delete key, and gc() stops the helper.
 */
package rc.letshow.ui.im.controller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import rc.letshow.AppData;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.FaceAdapter;
import rc.letshow.ui.adapter.FaceViewPagerAdapter;
import rc.letshow.util.AppUtils;
import rc.letshow.util.SoftKeyboardStateHelper;
import rc.letshow.util.Util;

public class EmojiController implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "EmojiController";
    /**
     * Column counts are compared with each page's columns value: pages with EMOJI_COLUMNS get
     * emoji-sized cells, and any other count gets the cmoji cell size.
     */
    public static final int EMOJI_ROWS = 3;
    public static final int EMOJI_COLUMNS = 7;
    public static final int CMOJI_ROWS = 4;
    public static final int CMOJI_COLUMNS = 2;

    /**
     * inputEmojiSwitch sets this before it hides the keyboard, so the next onSoftKeyboardClosed
     * keeps the panel showing instead of hiding it. That callback then resets it to false.
     */
    public boolean mShouldShowEmojiView = false;
    private FragmentActivity mContext;
    private ImageView mEmojiBtn;
    private ViewPager mVpEmojiFace;
    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;
    private EditText mInputEdit;
    private boolean mSoftKeyboardOpened = false;
    /**
     * Last keyboard height reported by the helper, in pixels. It is 0 until the first report, and
     * updateEmojiPageSize replaces 0 with the default_keyboard_height dimension.
     */
    private int mKeyboardHeight;
    private LinearLayout mDotBar;

    private int mFaceX;
    private int mFaceY;
    /**
     * Set by the first sizing pass, so showEmojiPage measures only once. After that, only a
     * changed keyboard height triggers a resize.
     */
    private boolean mHasMeasure = false;
    private boolean isInLivingRoom=false;

    private ArrayList<View> m_arrFacePageView;
    private FaceList m_faceList; // 表情列表集合

    private ArrayList<ImageView> m_arrDotView; // 下方以显示页数的小点
    private View mRootView;
    private View mEmojiPageLayout;

    private RadioButton rbEmoji;
    private RadioButton rbCmoji;

    public EmojiController(FragmentActivity context, View rootView, View emojiPageLayout) {
        mContext = context;
        mRootView = rootView;
        mEmojiPageLayout = emojiPageLayout;
        init();
    }

    public void setInLivingRoom(boolean inLivingRoom) {
        isInLivingRoom = inLivingRoom;
    }

    private void init() {
        initEmojiLayou();
        mInputEdit = (EditText) mRootView.findViewById(R.id.inputField);
        // Uses the activity's requested orientation, not the current one, to allow 3 lines in
        // landscape and 5 otherwise.
        mInputEdit.setMaxLines(mContext.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 3 : 5);
        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(mContext);
        mEmojiBtn = (ImageView) mRootView.findViewById(R.id.emojiBtn);
        mEmojiBtn.setOnClickListener(this);

        mFaceX = (int) mContext.getResources().getDimension(R.dimen.cxFace);
        mFaceY = (int) mContext.getResources().getDimension(R.dimen.cyFace);

        m_faceList = AppData.getInstance().getClientData().getFaceList();

        initFaceBar();

        mInputEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Lifting a finger on the field opens the keyboard. Returning false lets the
                    // EditText still handle the touch itself, for example to place the cursor.
                    case MotionEvent.ACTION_UP:
                        showInputPanel();
                        break;
                }
                return false;
            }
        });
        // This view may be absent from the layout. When it exists, a touch-down closes both the
        // panel and the keyboard, and returning false lets the view still receive the gesture.
        View chatListOut = mRootView.findViewById(R.id.chat_list_out);
        if (chatListOut != null) {
            chatListOut.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            hideEmojiPage();
                            hideInputPanel();
                            break;
                    }
                    return false;
                }
            });
        }

        // The helper starts only after the field has been posted to its message queue. The null
        // check covers gc() having cleared the helper before the runnable runs.
        mInputEdit.post(new Runnable() {
            @Override
            public void run() {
                if (mSoftKeyboardStateHelper != null) {
                    mSoftKeyboardStateHelper.start();
                }
            }
        });
    }

    private void initEmojiLayou() {
        mVpEmojiFace = (ViewPager) mEmojiPageLayout.findViewById(R.id.chat_vpFace);
        mDotBar = (LinearLayout) mEmojiPageLayout.findViewById(R.id.chat_dotbar);

        rbEmoji = (RadioButton) mEmojiPageLayout.findViewById(R.id.rb_emoji);
        rbCmoji = (RadioButton) mEmojiPageLayout.findViewById(R.id.rb_cmoji);
        rbEmoji.setOnClickListener(this);
        rbCmoji.setOnClickListener(this);

        rbEmoji.setChecked(true);
    }

    private void initFaceBar() {
        m_arrFacePageView = new ArrayList<>();

        int gSpan = Util.dip2px(mContext, 1);
        int bgColor = Color.parseColor("#f9f9f9");

        // One LayoutParams instance is shared by every page grid.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < m_faceList.getPageCount(); i++) {
            GridView gvFace = new GridView(mContext);

            FaceList.FacePage page = m_faceList.getPage(i);
            // Pages with CMOJI_COLUMNS columns get a light background and 1dp gaps, so the gaps
            // show as grid lines between cells.
            if (page.columns == CMOJI_COLUMNS) {
                gvFace.setBackgroundColor(bgColor);
                gvFace.setHorizontalSpacing(gSpan);
                gvFace.setVerticalSpacing(gSpan);
                gvFace.setPadding(0, 0, 0, gSpan);
            }
            // 每页表情一个FaceAdapter，列数记在tag中
            FaceAdapter adapter = new FaceAdapter(mContext, page.faceInfos);
            // The tag holds the page's column count as an Integer, and updateEmojiPageSize casts
            // it back to int to choose the cell size.
            gvFace.setTag(page.columns);
            gvFace.setAdapter(adapter);
            gvFace.setOnItemClickListener(this);
            gvFace.setOnItemLongClickListener(this);
            gvFace.setNumColumns(page.columns);

            gvFace.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gvFace.setCacheColorHint(0);
            gvFace.setSelector(new ColorDrawable(Color.TRANSPARENT));

            gvFace.setLayoutParams(lp);
            gvFace.setGravity(Gravity.CENTER);

            m_arrFacePageView.add(gvFace);
        }

        FaceViewPagerAdapter faceVPAdapter = new FaceViewPagerAdapter(m_arrFacePageView);
        mVpEmojiFace.setAdapter(faceVPAdapter);
        mVpEmojiFace.addOnPageChangeListener(this);

        initDotBar();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        GridView gv = (GridView) av;
        FaceInfo face = (FaceInfo) gv.getItemAtPosition(position);
        // The delete cell is recognised by its drawable id. It sends a DEL key-down to the field,
        // so it deletes just as a hardware backspace would.
        if (face.m_nResId == R.drawable.delete_button_drawable) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL);
            mInputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, event);
        } else {
            mInputEdit.requestFocus();
            // The face is inserted at the selection start. If getSysFace returns null, nothing is
            // inserted.
            int index = mInputEdit.getSelectionStart();
            SpannableString span = Util.getSysFace(mContext, face, mFaceX, mFaceY);
            if (span != null) {
                Editable text = mInputEdit.getText();
                text.insert(index, span);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
        GridView gv = (GridView) av;
        FaceInfo item = (FaceInfo) gv.getItemAtPosition(position);
        // A long press on the delete cell clears all text, and returning true consumes the press.
        // Long presses on other cells return false.
        if (item.m_nResId == R.drawable.delete_button_drawable) {
            mInputEdit.setText("");
            return true;
        } else {
            return false;
        }
    }

    private void initDotBar() {
        m_arrDotView = new ArrayList<>();

        // One dot per two pages, using integer division: 7 pages give 3 dots, and 1 page gives
        // none.
        int faceGroupCount = m_faceList.getPageCount() / 2;

        mDotBar.removeAllViews();
        for (int i = 0; i < faceGroupCount; i++) {
            ImageView iv2 = new ImageView(mContext);

            iv2.setBackgroundResource(R.drawable.common_indicator_nor);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            lp.leftMargin = (int) mContext.getResources().getDimension(R.dimen.dotLeftMargin);
            lp.rightMargin = (int) mContext.getResources().getDimension(R.dimen.dotRightMargin);

            mDotBar.addView(iv2, lp);

            m_arrDotView.add(iv2);
        }

        // Marks the first dot as the current one. The size check covers a face list with fewer
        // than two pages, where no dots exist.
        if (m_arrDotView.size() > 0) {
            m_arrDotView.get(0).setBackgroundResource(R.drawable.common_indicator_checked);
        }
    }

    /**
     * Returns true, meaning the back press was handled, only when the panel was VISIBLE. A panel
     * that is only INVISIBLE under the keyboard is left alone, and false is returned.
     */
    public boolean onBackPress() {
        if (mSoftKeyboardOpened) {
            hideInputPanel();
        }
        if (mEmojiPageLayout.getVisibility() == View.VISIBLE) {
            hideEmojiPage();
            return true;
        }
        return false;
    }

    public void showInputPanel() {
        mInputEdit.requestFocus();
        mInputEdit.setCursorVisible(true);
        if (mSoftKeyboardStateHelper != null) {
            // The listener is added again on each show because onSoftKeyboardClosed removes it.
            // Without this, keyboard events after the first close would not reach this controller.
            mSoftKeyboardStateHelper.addSoftKeyboardStateListener(this);
        }
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
    }

    public void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    /**
     * Handles three cases. If the keyboard is open, it sets the flag, hides the keyboard and shows
     * the panel. If the keyboard is closed and the panel is not visible, it shows the panel and
     * changes the button to the keyboard icon. If the panel is already visible, it reopens the
     * keyboard.
     */
    public void inputEmojiSwitch() {
        if (mSoftKeyboardOpened) {
            mShouldShowEmojiView = true;
            hideInputPanel();
            showEmojiPage(false);
        } else {
            if (mEmojiPageLayout.getVisibility() != View.VISIBLE) {
                showEmojiPage(false);
                mEmojiBtn.setImageResource(R.drawable.ic_keybord);
            } else {
                showInputPanel();
            }
        }
    }

    /**
     * Hides the panel, then closes the helper and sets it to null. Calls that check for null, such
     * as the runnable posted in init, then skip the helper.
     */
    public void gc() {
        if (mEmojiPageLayout.getVisibility() != View.GONE) {
            hideEmojiPage();
        }
        if (mSoftKeyboardStateHelper != null) {
            mSoftKeyboardStateHelper.close();
            mSoftKeyboardStateHelper.removeSoftKeyboardStateListener(this);
            mSoftKeyboardStateHelper = null;
        }
    }

    public void hideEmojiPage() {
        if (mEmojiPageLayout.getVisibility() != View.GONE) {
            mEmojiPageLayout.setVisibility(View.GONE);
            mEmojiBtn.setImageResource(R.drawable.live_emoji2);
        }
    }

    /**
     * With useHieden set, the panel becomes INVISIBLE: it takes up space under the keyboard but
     * draws nothing. Visibility changes only when the panel is not already VISIBLE, so a visible
     * panel is never lowered to invisible.
     */
    public void showEmojiPage(boolean useHieden) {
        if (!mHasMeasure) {
            updateEmojiPageSize();
        }
        if (mEmojiPageLayout.getVisibility() != View.VISIBLE) {
            if (useHieden) {
                mEmojiPageLayout.setVisibility(View.INVISIBLE);
            } else {
                mEmojiPageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        mSoftKeyboardOpened = true;
        mInputEdit.setCursorVisible(true);
        // The panel is resized only when the keyboard height has changed since the last report.
        if (keyboardHeight != mKeyboardHeight) {
            mKeyboardHeight = keyboardHeight;
            updateEmojiPageSize();
        }
        // Reserves the keyboard's space with an invisible panel, so the layout keeps its size when
        // the keyboard is replaced by the panel.
        showEmojiPage(true);

        mEmojiBtn.setImageResource(R.drawable.live_emoji2);
    }

    @Override
    public void onSoftKeyboardClosed() {
        mSoftKeyboardOpened = false;
        if (mShouldShowEmojiView) {
            mShouldShowEmojiView = false;
        } else {
            hideEmojiPage();
        }
        mInputEdit.setCursorVisible(false);
        if (mSoftKeyboardStateHelper != null) {
            mSoftKeyboardStateHelper.removeSoftKeyboardStateListener(this);
        }

        // The button shows the keyboard icon while the panel is visible, because a tap there would
        // reopen the keyboard.
        if (mEmojiPageLayout.getVisibility() != View.VISIBLE) {
            mEmojiBtn.setImageResource(R.drawable.live_emoji2);
        } else {
            mEmojiBtn.setImageResource(R.drawable.ic_keybord);
        }
    }

    public void updateEmojiPageSize() {
        if (mKeyboardHeight == 0) {
            mKeyboardHeight = (int)mContext.getResources().getDimension(R.dimen.default_keyboard_height);
        }
        updateEmojiPageSize(mKeyboardHeight);
    }

    private void updateEmojiPageSize(int keyboardHeight) {
        ViewGroup.LayoutParams lp = mEmojiPageLayout.getLayoutParams();
        lp.height = keyboardHeight;
        mEmojiPageLayout.setLayoutParams(lp);

        int dotH = mContext.getResources().getDimensionPixelSize(R.dimen.emoji_dot_bar_height);
        mDotBar.getLayoutParams().height = dotH;

        DisplayMetrics dm = AppUtils.getWidthAndHeight(mContext);
        int screenW = dm.widthPixels;
        int gapSpace = Util.dip2px(mContext, 1);
        // Grid height is the keyboard height minus the dot bar, minus 36dp, minus 2px. For
        // example, with keyboard height 800, dot bar 20 and 36dp equal to 108px, the result is
        // 670.
        int emojiPanelH = keyboardHeight - dotH - Util.dip2px(mContext, 36) - 2;

        // Continuing the example on a 1080px-wide screen, emoji cells are 1080/7 = 154 by 670/3 =
        // 223.
        int cxEmoji = screenW / EMOJI_COLUMNS;
        int cyEmoji = emojiPanelH / EMOJI_ROWS;

        int cxCmoji = screenW / CMOJI_COLUMNS;
        // Subtracts one 1dp gap per row, and adds 0.5 before truncating to round to the nearest
        // pixel. With a 3px gap, 670/4 - 3 + 0.5 = 165, and cells are 540 wide.
        int cyCmoji = (int) (emojiPanelH * 1.f / CMOJI_ROWS - gapSpace + 0.5f);
        for (View view : m_arrFacePageView) {
            GridView faceGroup = (GridView) view;
            FaceAdapter faceAdapter = (FaceAdapter) faceGroup.getAdapter();
            int columns = (int) (faceGroup.getTag());
            if (columns == EMOJI_COLUMNS) {
                faceAdapter.setChildSize(cxEmoji, cyEmoji);
            } else {
                faceAdapter.setChildSize(cxCmoji, cyCmoji);
            }
        }
        mHasMeasure = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emojiBtn:
                inputEmojiSwitch();
                break;
            case R.id.rb_emoji:
                mVpEmojiFace.setCurrentItem(0);
                break;
            case R.id.rb_cmoji:
                // Jumps to the page index equal to the emoji page count, which relies on all emoji
                // pages coming before the cmoji pages.
                mVpEmojiFace.setCurrentItem(m_faceList.getEmojiPageCount());
                break;
            default:
                break;
        }
    }

    public EditText getInputEdit() {
        return mInputEdit;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The lit dot is position modulo 3. For example, page 4 lights dot 1, and a result at or
        // beyond the dot count lights no dot.
        int current = position % 3;
        for (int i = 0; i < m_arrDotView.size(); i++) {
            if (current == i) {
                m_arrDotView.get(i).setBackgroundResource(R.drawable.common_indicator_checked);
            } else {
                m_arrDotView.get(i).setBackgroundResource(R.drawable.common_indicator_nor);
            }
        }
        // Checks the tab that matches the page's group, so swiping also keeps the tabs in step.
        if (position < m_faceList.getEmojiPageCount())
            rbEmoji.setChecked(true);
        else
            rbCmoji.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
