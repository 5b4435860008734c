/*
 * Presents a list of options as a bottom sheet, using a plain fragment added over the activity's
 * content view rather than a dialog window. The factories store either literal strings or string
 * resource ids; onCreate resolves ids into texts, and onCreateView builds the list and starts the
 * slide-in once the container is laid out. Picking an option reports its position, resource id (0
 * for string options) and text. finish then slides the sheet out, and after the animation it pops
 * the back stack or removes the fragment and notifies the dismiss listener. The isAnimating flag
 * keeps the show and hide animations from overlapping.
 */
package rc.letshow.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import rc.letshow.AppApplication;
import rc.letshow.ui.R;
import rc.letshow.ui.component.FullFillListView;
import rc.letshow.ui.fragments.BaseFragment;

public class BottomOptionsDialog extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String OPTIONS_STRING = "OPTIONS_STRING";
    private static final String OPTIONS_INT = "OPTIONS_INT";
    private static final String HAS_CANCEL_BTN = "has_cancel_btn";
    /**
     * This panel slides in and out; taps on the surrounding root count as taps outside the sheet.
     */
    private View mViewContainer;
    private FullFillListView fflv_options;
    private TextView tv_cancel;

    private String[] options;
    /**
     * Non-null only when the sheet was built from resource ids; onItemClick uses this to decide
     * which resId to report.
     */
    private int[] optionsResIds;
    private boolean hasCancelBtn;

    private OnOptionsClickListener onOptionsClickListener;
    private DialogInterface.OnDismissListener mDismissListener;

    /**
     * Set while a slide runs, and a show or hide requested meanwhile is dropped, so a finish
     * during the slide-in has no effect.
     */
    private boolean isAnimating = false;

    public static BottomOptionsDialog newInstance(String[] options, boolean hasCancelBtn, OnOptionsClickListener listener) {
        BottomOptionsDialog dialog = new BottomOptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray(OPTIONS_STRING, options);
        bundle.putBoolean(HAS_CANCEL_BTN, hasCancelBtn);
        dialog.setArguments(bundle);
        // The listener is kept only in this instance's field, not in the bundle, so a fragment
        // recreated from its arguments has none.
        dialog.setOnOptionsClickListener(listener);
        return dialog;
    }

    public static BottomOptionsDialog newInstance(int[] optionIds, boolean hasCancelBtn, OnOptionsClickListener listener) {
        BottomOptionsDialog dialog = new BottomOptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putIntArray(OPTIONS_INT, optionIds);
        bundle.putBoolean(HAS_CANCEL_BTN, hasCancelBtn);
        dialog.setArguments(bundle);
        dialog.setOnOptionsClickListener(listener);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Resource ids take precedence when present; ids {a, b} become their two resolved
            // strings in the same order.
            if (bundle.containsKey(OPTIONS_INT)) {
                optionsResIds = bundle.getIntArray(OPTIONS_INT);
                options = new String[optionsResIds.length];
                for (int i = 0; i < optionsResIds.length; i++) {
                    options[i] = getString(optionsResIds[i]);
                }
            } else {
                options = bundle.getStringArray(OPTIONS_STRING);
            }
            hasCancelBtn = bundle.getBoolean(HAS_CANCEL_BTN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_bottom_options, container, false);
        mViewContainer = root.findViewById(R.id.view_container);
        root.findViewById(R.id.main_content_view).setOnClickListener(this);
        fflv_options = (FullFillListView) root.findViewById(R.id.fflv_options);
        fflv_options.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return options.length;
            }

            @Override
            public Object getItem(int position) {
                // Neither getItem nor getItemId is used here, because onItemClick reads options by
                // position.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast below requires the root of item_bottom_option to be a TextView.
                if(convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.item_bottom_option, null);
                }
                TextView tv_option = (TextView) convertView;
                tv_option.setText(options[position]);
                return convertView;
            }
        });
        fflv_options.setOnItemClickListener(this);
        tv_cancel = (TextView) root.findViewById(R.id.tv_cancel);
        if (hasCancelBtn) {
            tv_cancel.setVisibility(View.VISIBLE);
            tv_cancel.setOnClickListener(this);
        } else {
            tv_cancel.setVisibility(View.GONE);
        }

        // Posting defers the slide-in until the container is attached and laid out.
        mViewContainer.post(new Runnable() {
            @Override
            public void run() {
                showBottomView(mViewContainer);
            }
        });

        return root;
    }

    public void setOnOptionsClickListener(OnOptionsClickListener onOptionsClickListener) {
        this.onOptionsClickListener = onOptionsClickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cancel button and a tap outside the sheet both close it the same way.
            case R.id.tv_cancel:
            case R.id.main_content_view:
                finish();
                break;
        }
    }

    public void show(FragmentActivity activity,String tag){
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // The fragment is added to android.R.id.content with a back-stack entry, so Back pops it
        // and finish can pop it too.
        ft.addToBackStack(null).add(android.R.id.content, this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onOptionsClickListener != null) {
            // Options built from strings report resId 0.
            if (optionsResIds == null) {
                onOptionsClickListener.onOptionsClick(position, 0, options[position]);
            } else {
                onOptionsClickListener.onOptionsClick(position, optionsResIds[position], options[position]);
            }
        }
        finish();
    }

    public void finish() {
        hideBottomView(mViewContainer, new Runnable() {
            @Override
            public void run() {
                try {
                    // Pops the entry that show added; when there is no manager or nothing to pop,
                    // the fragment is removed directly. Exceptions here, such as popping after
                    // state save, are only printed.
                    if(getFragmentManager() == null || !getFragmentManager().popBackStackImmediate()) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(BottomOptionsDialog.this).commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns this for chaining; the listener gets a null DialogInterface after each hide
     * animation.
     */
    public BottomOptionsDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mDismissListener = onDismissListener;
        return this;
    }

    private void showBottomView(View bottomView) {
        if(!isAnimating) {
            isAnimating = true;
            bottomView.setVisibility(View.VISIBLE);
            // The application context lets the animation load without depending on the fragment's
            // attachment.
            Animation showAnim = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.slide_bottom_in);
            showAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomView.startAnimation(showAnim);
        }
    }

    private void hideBottomView(final View bottomView, final Runnable runWhenEnd) {
        if(!isAnimating) {
            isAnimating = true;
            Animation hideAnim = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.slide_bottom_out);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The order is fixed: hide the panel, clear the flag, run the removal
                    // callback, then notify the dismiss listener.
                    bottomView.setVisibility(View.GONE);
                    isAnimating = false;
                    if (runWhenEnd != null) {
                        runWhenEnd.run();
                    }
                    if(mDismissListener != null) {
                        mDismissListener.onDismiss(null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomView.startAnimation(hideAnim);
        }
    }

    /**
     * resId is 0 for options that were given as strings.
     */
    public interface OnOptionsClickListener {
        void onOptionsClick(int position, int resId, String option);
    }
}
