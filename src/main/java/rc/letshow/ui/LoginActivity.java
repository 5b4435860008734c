/*
 * Runs the login screen for phone-number (type 2) or account-name (type 0) sign-in, plus a
 * Facebook button, and is reused in an add-account mode. onActivityCreate reads the intent and
 * picks the starting type, initView builds the saved-account dropdown, and
 * initLoginViewByLoginType lays out and fills the fields. The shared fields curLoginShowType,
 * isAddMode and updateAccount decide how updateViewByLoginType refills the inputs. Switching type
 * goes through changeLoginType, whose flip animation changes curLoginShowType halfway through.
 * Login clicks hand off to LoginController, and a ClientEvent of type 1045 closes the screen.
 */
package rc.letshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

import rc.letshow.AnimationHelper.ReversalAnimation;
import rc.letshow.Configure;
import rc.letshow.R;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.AccountChangeController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.AccountManager;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.fragments.PhoneRegionFragment;
import rc.letshow.ui.model.AccountInfo;
import rc.letshow.ui.model.PhoneRegion;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
        PhoneRegionFragment.OnPhoneRegionChangeListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Intent extra key for the starting login type; a missing extra falls back to 2 (phone) in
     * onActivityCreate.
     */
    public static final String LOGIN_TYPE = "LOGIN_TYPE";    //0=rc, 2=phone, -999 add account
    /**
     * Passed as the LOGIN_TYPE value to open add-account mode; it is replaced by 0 or 2 before any
     * layout uses curLoginShowType.
     */
    public static final int LOGIN_TYPE_ADD_ACCOUNT = -999;
    /**
     * Request code for GetPasswordActivity, so onActivityResult can tell that result apart from
     * the ones forwarded to LoginController.
     */
    public static final int REQUEST_FORGET_PASSWORD = 42;

    @ViewInject(id = R.id.user_name)
    private EditText mUserName;

    @ViewInject(id = R.id.password)
    private EditText mPassword;

    @ViewInject(id = R.id.region_layout, bindClick = true)
    private View mRegionContainer;

    @ViewInject(id = R.id.login_region)
    private TextView mLoginRegion;

    @ViewInject(id = R.id.actionbar_return, bindClick = true)
    private View mBtnBack;

    @ViewInject(id = R.id.actionbar_title)
    private TextView mTvTitle;

    @ViewInject(id = R.id.login_btn_fb, bindClick = true)
    private ImageButton mLoginFbBtn;

    @ViewInject(id = R.id.forget_password, bindClick = true)
    private View mBtnForgetPassword;

    @ViewInject(id = R.id.register, bindClick = true)
    private TextView mRegisterBtn;

    @ViewInject(id = R.id.login, bindClick = true)
    private Button mLoginBtn;

    @ViewInject(id = R.id.login_container)
    private View mLoginContainer;

    @ViewInject(id = R.id.login_phone_no_zero_tip)
    private TextView mLoginPhoneNoZeroTips;

    @ViewInject(id = R.id.login_btn_switch, bindClick = true)
    private ImageButton mLoginSwitchBtn;

    @ViewInject(id = R.id.iv_account_record, bindClick = true)
    private ImageView ivRecord;

    @ViewInject(id = R.id.rcv_account_record)
    private RecyclerView rcvRecord;

    private PhoneRegionFragment mPhoneRegionFragment;

    /**
     * Only 0 and 2 are used once onCreate finishes; the flip in changeLoginType toggles between
     * them.
     */
    private int curLoginShowType;  //0=rc, 2=phone

    private boolean isAddMode = false;

    /**
     * When false, updateViewByLoginType keeps the current field text instead of loading the last
     * saved credentials; a dropdown record click clears it so the record's own values survive the
     * type switch.
     */
    private boolean updateAccount = true;

    /**
     * Set by the slide listeners while the dropdown animates, so onUserAction doesn't start a
     * collapse on top of a running one.
     */
    private boolean isAnimating = false;

    /**
     * In add mode these hold the account-name and phone entries, so each type's text is restored
     * when the user flips back.
     */
    private String rcAccount = "";
    private String phone = "";

    private List<AccountInfo> records;

    private Animation rotateUp;
    private Animation rotateDown;
    private Animation slideDown;
    private Animation slideUp;

    public LoginActivity() {
        curLoginShowType = 2;
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ViewUtils.bindViewIds(this, null, this);

        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        // Default 2 means a plain launch opens in phone mode.
        curLoginShowType = intent.getIntExtra(LOGIN_TYPE, 2);
        isAddMode = curLoginShowType == LOGIN_TYPE_ADD_ACCOUNT;
        if (isAddMode) {
            rcAccount = intent.getStringExtra("account");
            phone = intent.getStringExtra("phone");
            if (AppUtils.isNotEmpty(phone)) {
                // A phone number in the extras wins, so an intent with both account and phone
                // opens in phone mode.
                curLoginShowType = 2;
            } else {
                curLoginShowType = 0;
            }
            // With a known account the user may only type the password, so the name field is
            // locked and the other sign-in options are hidden.
            if (AppUtils.isNotEmpty(rcAccount) || AppUtils.isNotEmpty(phone)) {
                mUserName.setFocusable(false);
                mUserName.setFocusableInTouchMode(false);
                mUserName.setEnabled(false);
                mPassword.requestFocus();
                $(R.id.box_other_way).setVisibility(View.GONE);
            }
        }
        // initView must run first: it loads the animations and the dropdown that
        // initLoginViewByLoginType's updateLoginBtn and the touch handling read.
        initView();
        initLoginViewByLoginType();
        findViewById(R.id.box_reg).setVisibility(View.VISIBLE);
        findViewById(R.id.box_other_way).setVisibility(View.GONE);
    }

    private void initView() {
        if (isAddMode) {
            mBtnForgetPassword.setVisibility(View.GONE);
            $(R.id.box_reg).setVisibility(View.GONE);
            TextView tvOther = $(R.id.tv_other);
            tvOther.setText(R.string.account_change_other);
            ivRecord.setVisibility(View.GONE);
            rcvRecord.setVisibility(View.GONE);
        } else {
            // The dropdown arrow, its animations and the adapter are set up only when saved
            // accounts exist; otherwise ivRecord keeps its layout visibility.
            records = AccountManager.ins().getAccountInfos();
            if (records.size() > 0) {
                ivRecord.setVisibility(View.VISIBLE);
                rotateUp = AnimationUtils.loadAnimation(this, R.anim.rotate_up);
                rotateDown = AnimationUtils.loadAnimation(this, R.anim.rotate_down);
                slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
                slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);

                slideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The list is hidden only when the slide-out ends, and the login button is
                        // re-checked then, because updateLoginBtn stays disabled while the list is
                        // visible.
                        rcvRecord.setVisibility(View.GONE);
                        isAnimating = false;
                        updateLoginBtn();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                AccountRecordAdapter adapter = new AccountRecordAdapter();
                adapter.setData(records);
                adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
                    @Override
                    public void onClick(View view, int pos) {
                        AccountInfo info = records.get(pos);
                        // A phone record carries its region, which is persisted first so the
                        // region label and the duplicate check use it.
                        if (info.type == 2) {
                            Configure.ins().saveLastPhoneRegion(info.region);
                            setupRegion();
                        }

                        // Record type 1 is shown in the type-0 form, so it only triggers a switch
                        // when the form is not already 0. For example, a type 2 record clicked
                        // while the form shows 0 flips to phone mode.
                        if (info.type == 1 ? curLoginShowType != 0
                                : curLoginShowType != info.type) {
                            // The fields below are filled right away, but the flip switches the
                            // type about 150 ms later; clearing updateAccount keeps that later
                            // refill from overwriting them.
                            updateAccount = false;
                            changeLoginType();
                        }
                        mUserName.setText(info.account);
                        mPassword.setText(info.getPassword());
                        mPassword.setSelection(mPassword.length());
                        mUserName.setSelection(mUserName.length());
                    }

                    @Override
                    public boolean onLongClick(View view, int pos) {
                        return false;
                    }
                });

                rcvRecord.setLayoutManager(new LinearLayoutManager(this));
                rcvRecord.setHasFixedSize(true);
                rcvRecord.setAdapter(adapter);
            }
        }
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name; it is
     * registered in onActivityCreate and unregistered in onActivityDestroy.
     */
    public void onEventMainThread(ClientEvent event) {
        if (event.type == 1045) {
            LoginController.getInstance().showLoading(false);
            finish();
        }
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }

    private void initLoginViewByLoginType() {
        // Updates the region label whatever the type, so it is already correct when phone mode is
        // shown later.
        setupRegion();
        if (curLoginShowType == 2) {
            mRegionContainer.setVisibility(View.VISIBLE);
            mLoginSwitchBtn.setImageResource(R.drawable.login_icon_rc);
        } else {
            mRegionContainer.setVisibility(View.INVISIBLE);
            // In account-name mode the region row is invisible, so the form is shifted up 57 dp to
            // close the gap; changeLoginType later animates this offset.
            ViewHelper.setTranslationY(mLoginContainer, -Util.dip2px(this, 57));
            mLoginSwitchBtn.setImageResource(R.drawable.login_icon_phone);
        }
        // Caps the user name at 100 characters in both modes.
        mUserName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        updateViewByLoginType();
        // The watchers are attached only after updateViewByLoginType has filled the fields, so
        // that initial fill doesn't trigger them; updateLoginBtn is called explicitly at the end
        // instead.
        mUserName.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);

        // deleting a remembered password clears it entirely
        mPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtil.e(TAG, event.toString());
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String curStr = mPassword.getText().toString();
                    if (!TextUtils.isEmpty(curStr)) {
                        String preStr = Configure.ins().getLastPassword();
                        // Applies only while the field still matches the saved password, compared
                        // ignoring case; once the user has edited it, DEL behaves normally.
                        if (!TextUtils.isEmpty(preStr) && preStr.equalsIgnoreCase(curStr)) {
                            Configure.ins().clear();
                            mPassword.setText("");
                        }
                    }
                }
                // Returning false lets the EditText still handle the key after this check.
                return false;
            }
        });

        updateLoginBtn();
    }

    /**
     * Sets the title, icon, hint and input type for the current type, then fills the fields. In
     * add mode it saves the text of the type being left into rcAccount or phone and restores the
     * other. Otherwise, when updateAccount is set, it loads the last saved credentials only if
     * they belong to this type, and clears both fields if not.
     */
    private void updateViewByLoginType() {
        if (curLoginShowType == 2) {
            setTitle(R.string.login_mobile);
            mUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_phone, 0, 0, 0);
            mUserName.setHint(R.string.mobile_input_hint);
            mUserName.setInputType(InputType.TYPE_CLASS_PHONE);
            mLoginPhoneNoZeroTips.setVisibility(View.VISIBLE);

            if(isAddMode){
                // The field still holds what was typed in account-name mode, so it is saved to
                // rcAccount before the phone value replaces it.
                rcAccount = mUserName.getText().toString();
                mUserName.setText(phone);
                mPassword.setText("");
            }else if (updateAccount){
                if (Configure.ins().getLastLoginType() == 2) {
                    mUserName.setText(Configure.ins().getLastAccount());
                    mPassword.setText(Configure.ins().getLastPassword());
                } else {
                    mUserName.setText("");
                    mPassword.setText("");
                }
            }
        } else {
            setTitle(R.string.login_rc);
            mUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_username, 0, 0, 0);
            mUserName.setHint(R.string.input_account);
            mUserName.setInputType(InputType.TYPE_CLASS_TEXT);
            mLoginPhoneNoZeroTips.setVisibility(View.GONE);

            if(isAddMode){
                phone = mUserName.getText().toString();
                mUserName.setText(rcAccount);
                mPassword.setText("");
            }else if (updateAccount){
                if (Configure.ins().getLastLoginType() == 0) {
                    mUserName.setText(Configure.ins().getLastAccount());
                    mPassword.setText(Configure.ins().getLastPassword());
                } else {
                    mUserName.setText("");
                    mPassword.setText("");
                }
            }
        }
        // Puts the cursor at the end of the text just set.
        mUserName.setSelection(mUserName.getText().length());
    }

    private void setupRegion() {
        // Posted through runOnUiThread so it may be called from any thread. The label reads
        // "+<areaNumber> <areaName>", for example "+44 UK".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhoneRegion region = Configure.ins().getLastPhoneRegion();
                mLoginRegion.setText(String.format("+%s %s", region.areaNumber, region.areaName));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FORGET_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                // After a password reset the form moves to phone mode with updateAccount set, so
                // the last saved phone credentials are loaded; a form already in phone mode is
                // left as is.
                if (curLoginShowType != 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupRegion();
                            updateAccount = true;
                            changeLoginType();

                        }
                    });
                }
            }
        } else {
            // Other results, such as those of login flows LoginController starts, are passed back
            // to it.
            LoginController.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.region_layout:
                showRegionFragment();
                break;
            case R.id.actionbar_return:
                if (!handleBackEvent()) {
                    finish();
                }
                break;
            case R.id.login:
                // In add mode an account that AccountManager already holds for this trimmed name,
                // type and region area number is rejected before any network check.
                if (isAddMode && AccountManager.ins().isExist(mUserName.getText().toString().trim(),
                        curLoginShowType, Configure.ins().getLastPhoneRegion().areaNumber)) {
                    TipHelper.showShort(R.string.already_add_account, Gravity.CENTER);
                    return;
                }
                if (!AppUtils.checkNetwork()) {
                    TipHelper.showShort(R.string.net_error);
                    return;
                }
                hideInputPanel(mPassword);
                // The current session is logged out and the account-change state reset before the
                // new login starts. The user name is trimmed but the password is sent as typed.
                LoginController.getInstance().logout();
                AccountChangeController.ins().reset();
                LoginController.getInstance().login(mUserName.getText().toString().trim(), mPassword.getText()
                        .toString(), curLoginShowType, !isAddMode);
                NewUserTracker.sendAction("登录", curLoginShowType == 2 ? "phone":"RC");
                UserActionTracker.sendAction("登录", curLoginShowType == 2 ? "phone":"RC");
                break;
            case R.id.login_btn_fb:
                if (!AppUtils.checkNetwork()) {
                    TipHelper.showShort(R.string.net_error);
                    return;
                }
                // Network is checked before the duplicate check here. If a Facebook account is
                // already added, a dialog asks first, and its confirm button runs a full Facebook
                // logout before a new Facebook login.
                if (isAddMode && AccountManager.ins().hasFbAccount()) {
                    new Alert.Builder(this).content(R.string.already_have_fbaccount).rightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoginController.getInstance().logout();
                            LoginController.getInstance().fbLogout();
                            LoginController.getInstance().newFBLogin();
                            NewUserTracker.sendAction("登录", "FB");
                            UserActionTracker.sendAction("登录", "FB");
                        }
                    }).showDialog();
                    return;
                }
                fbLogin();
                break;
            case R.id.login_btn_switch:
                updateAccount = true;
                changeLoginType();
                break;
            case R.id.register:
                LoginController.getInstance().showRegisterView();
                break;
            case R.id.forget_password:
                AppUtils.startActivityForResult(this, GetPasswordActivity.class, REQUEST_FORGET_PASSWORD, null);
                break;
            case R.id.iv_account_record:
                // Toggles the dropdown: it opens if the list is not visible and closes otherwise.
                showRecord(rcvRecord.getVisibility() != View.VISIBLE);
                break;
        }
    }

    private void fbLogin() {
        LoginController.getInstance().logout();
        LoginController.getInstance().fbLogin();
        NewUserTracker.sendAction("登录", "Facebook");
        UserActionTracker.sendAction("登录", "Facebook");
    }

    /**
     * Opening disables login at once and shows the list before sliding it in. Closing only starts
     * the slide-out, because slideUp's listener hides the list and re-enables login when it ends.
     */
    private void showRecord(boolean state) {
        if (state) {
            mLoginBtn.setEnabled(false);
            rcvRecord.setVisibility(View.VISIBLE);
            rcvRecord.startAnimation(slideDown);
            ivRecord.startAnimation(rotateDown);
        } else {
            rcvRecord.startAnimation(slideUp);
            ivRecord.startAnimation(rotateUp);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The dropdown closes only when no view used the touch, so taps on list items still reach
        // the adapter.
        boolean result = super.dispatchTouchEvent(ev);
        if (result == false) {
            onUserAction();
        }
        return result;
    }

    public void onUserAction() {
        // Does nothing while a slide runs, so a second tap can't interrupt the animation.
        if (rcvRecord.getVisibility() == View.VISIBLE && !isAnimating) showRecord(false);
    }

    private void showRegionFragment() {
        hideInputPanel(mUserName);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // The fragment is created once and added to R.id.content; later calls reuse it and only
        // update its selected region.
        if (mPhoneRegionFragment == null) {
            mPhoneRegionFragment = PhoneRegionFragment.newInstance(Configure.ins().getLastPhoneRegion());
            trans.add(R.id.content, mPhoneRegionFragment);
        } else {
            mPhoneRegionFragment.setCurRegion(Configure.ins().getLastPhoneRegion());
        }
        trans.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
        trans.show(mPhoneRegionFragment);
        // commitAllowingStateLoss lets the transaction go through even after the activity's state
        // has been saved.
        trans.commitAllowingStateLoss();
        setTitle(R.string.region_select);
    }

    private void hideRegionFragment() {
        if (mPhoneRegionFragment != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
            trans.hide(mPhoneRegionFragment);
            trans.commitAllowingStateLoss();
            // The title is reset to the phone title because the region row can only be tapped in
            // phone mode.
            setTitle(R.string.login_mobile);
        }
    }

    private void updateLoginBtn() {
        // Enables login only with a non-empty name, a password of at least 6 characters and the
        // dropdown closed. For example, "abc" with "12345" stays disabled, while "abc" with
        // "123456" enables it.
        mLoginBtn.setEnabled(mUserName.getText().length() > 0 && mPassword.getText()
                .length() >= 6 && rcvRecord.getVisibility() != View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (!handleBackEvent()) {
            // In add mode, back is ignored while the login_loading view is visible.
            if (isAddMode && $(R.id.login_loading).getVisibility() == View.VISIBLE){
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * Returns true when it consumed the back press: it first closes the region picker, then,
     * outside add mode, cancels a running login by logging out.
     */
    private boolean handleBackEvent() {
        if (mPhoneRegionFragment != null && mPhoneRegionFragment.isVisible()) {
            hideRegionFragment();
            return true;
        }
        if (!isAddMode && LoginController.getInstance().isLogining()) {
            LoginController.getInstance().logout();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit closes the dropdown; onTextChanged re-checks the login button on every change.
        onUserAction();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLoginBtn();
    }

    /**
     *  翻转动画
     *  View translationY animation
     */
    private void changeLoginType() {
        // The flip rotates around the centre of the switch button; the InterpolatedListener swaps
        // the type and icon when the animation passes its midpoint.
        final float centerX = mLoginSwitchBtn.getWidth() / 2f;
        final float centerY = mLoginSwitchBtn.getHeight() / 2f;
        ReversalAnimation animation = new ReversalAnimation(centerX, centerY, false);
        animation.setInterpolatedTimeListener(new InterpolatedListener());
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The switch button is disabled from the start until the flip ends, so taps during
                // the 300 ms flip can't start a second toggle.
                mLoginSwitchBtn.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(300);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRegionContainer.getLayoutParams();
        // The slide distance is the region row's height plus its bottom margin. For example, a 120
        // px row with a 24 px margin moves the form up 144 px when leaving phone mode.
        int translationY = mRegionContainer.getHeight() + lp.bottomMargin;
        // When going from account-name to phone, the region row is shown before the form slides
        // down, so it appears behind the moving form.
        if (curLoginShowType == 0) {
            mRegionContainer.setVisibility(View.VISIBLE);
        }

        // The target is read before the flip changes the type: when leaving phone mode the form
        // slides up by translationY, otherwise it slides back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mLoginContainer, "translationY", curLoginShowType ==
                2 ? -(float) translationY : 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // By the end both 300 ms animations have passed their midpoint, so the type has
                // already flipped; 0 here means account-name mode was just entered and the row is
                // hidden.
                if (curLoginShowType == 0) {
                    mRegionContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        animator.setDuration(300);
        mLoginSwitchBtn.setEnabled(false);
        animator.start();
        mLoginSwitchBtn.startAnimation(animation);
    }

    @Override
    public void onPhoneRegionChange(PhoneRegion newRegion) {
        // The new region is persisted, so the label, the duplicate check and a later picker open
        // all read it from Configure.
        Configure.ins().saveLastPhoneRegion(newRegion);
        setupRegion();
        hideRegionFragment();
    }

    /**
     * A new instance is made for each flip; the enable flag makes it swap the type only once,
     * since interpolatedTime keeps rising past 0.5 on every later frame.
     */
    private class InterpolatedListener implements ReversalAnimation.InterpolatedTimeListener {
        private boolean enable = true;

        @Override
        public void interpolatedTime(float interpolatedTime) {
            // switch the login type once, halfway through the flip
            if (this.enable && interpolatedTime > 0.5f) {
                curLoginShowType = curLoginShowType == 2 ? 0 : 2;
                mLoginSwitchBtn.setImageResource(curLoginShowType == 2 ? R.drawable.login_icon_rc : R
                        .drawable.login_icon_phone);
                updateViewByLoginType();
                this.enable = false;
            }
        }
    }

    public class AccountRecordAdapter extends BaseRecyclerAdapter<AccountInfo> {
        @Override
        public int getItemResId(int viewType) {
            return R.layout.item_account_record;
        }

        @Override
        public void onBindHolder(final Holder holder, AccountInfo data, int position) {
            TextView nameView = holder.getView(R.id.tv_account);
            ImageButton delectBtn = holder.getView(R.id.btn_delete);
            // Phone records that have a region show their area code before the number, for example
            // "+44 7700900123"; all others show the plain account.
            if (data.type == 2 && data.region != null) {
                nameView.setText(String.format(Locale.getDefault(), "+%s %s", data.region.areaNumber, data.account));
            } else {
                nameView.setText(data.account);
            }
            delectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time rather than using the
                    // bound position, which goes stale once earlier rows are deleted.
                    int pos = getPosition(holder);
                    AccountInfo info = getItem(pos);
                    if (info == null) return;
                    // The account is removed from AccountManager by uid and from the adapter's
                    // list, so the row disappears at once.
                    AccountManager.ins().remove(info.uid);
                    datas.remove(pos);
                    notifyDataSetChanged();
                    // When the last record is gone, the arrow and list are hidden and their
                    // animations cleared, so there is no empty dropdown left to open.
                    if (datas.size() == 0) {
                        ivRecord.clearAnimation();
                        ivRecord.setVisibility(View.GONE);
                        rcvRecord.clearAnimation();
                        rcvRecord.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
