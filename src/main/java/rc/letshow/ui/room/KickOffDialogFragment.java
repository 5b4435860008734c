/*
 * Shows a panel over android.R.id.content where the user picks a kick-off duration and reason,
 * then calls PKickOff for the user id given to newInstance. onViewCreated reads that id and wires
 * the clickable views. It then calls initManageView, which fills both pickers from resource
 * arrays, sets the defaults and slides the panel in after layout. Any wired click closes the
 * panel, and only the OK button sends first. finish slides the panel out, then pops the back stack
 * or removes the fragment. The isAnimating flag is shared, so a slide-in and a slide-out never
 * start while the other runs.
 */
package rc.letshow.ui.room;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.component.PickerView;
import rc.letshow.ui.fragments.BaseFragment;

public class KickOffDialogFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "KickOffDialogFragment";

    private static final String USER_ID = "USER_ID";

    /**
     * Picker labels; mKickoffTimeValue below is parallel to mKickoffTimeDesc, so index i of the
     * label maps to value i.
     */
    private List<String> mKickoffTimeDesc = new ArrayList<>();
    private List<String> mKickoffReasonDesc = new ArrayList<>();

    private int[] mKickoffTimeValue;

    /**
     * Current picker selections sent on OK; initManageView sets them to defaults before any
     * selection event.
     */
    private int mCurrentKickoffTimeValue = 0;
    private String mCurrentKickoffReason = null;

    private View room_kickoff_func_layout;
    private PickerView kickoff_picker_time;
    private PickerView kickoff_picker_reason;

    private long mUserId;


    public static KickOffDialogFragment newInstance(long userId) {
        KickOffDialogFragment fragment = new KickOffDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle so the id is restored if the fragment is recreated.
        args.putLong(USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_kick_off_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments mUserId stays 0 and that id is what OK would send.
        if(bundle != null){
            this.mUserId = bundle.getLong(USER_ID);
        }

        // The backdrop is wired to this listener, so tapping it closes the panel like cancel does.
        $(R.id.main_content_view, this);
        room_kickoff_func_layout = $(R.id.room_kickoff_func_layout);
        $(R.id.btn_kickoff_group_ok, this);
        $(R.id.btn_kickoff_group_cancel, this);

        kickoff_picker_time = (PickerView) $(R.id.kickoff_picker_time);
        kickoff_picker_reason = (PickerView) $(R.id.kickoff_picker_reason);

        this.initManageView();
    }

    private void initManageView() {
        Resources resources = getResources();
        fillList(mKickoffTimeDesc, resources.getStringArray(R.array.kickoff_time_desc));
        fillList(mKickoffReasonDesc, resources.getStringArray(R.array.kickoff_reason_desc));

        mKickoffTimeValue = resources.getIntArray(R.array.kickoff_time_value);

        kickoff_picker_time.setData(mKickoffTimeDesc);
        kickoff_picker_reason.setData(mKickoffReasonDesc);

        kickoff_picker_time.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int i, String text) {
                LogUtil.e(TAG, "kickoff_picker_time,text:%s", text);
                // Picker index i is looked up in the value array, so the time value and label
                // arrays must have the same length.
                mCurrentKickoffTimeValue = mKickoffTimeValue[i];
            }
        });

        kickoff_picker_reason.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int i, String text) {
                LogUtil.e(TAG, "kickoff_picker_reason:" + text);
                mCurrentKickoffReason = text;
            }
        });

        // Defaults are the first duration and the second reason, so the reason array needs at
        // least two entries and the time array at least one.
        mCurrentKickoffTimeValue = mKickoffTimeValue[0];
        mCurrentKickoffReason = mKickoffReasonDesc.get(1);
        kickoff_picker_time.setSelected(0);
        kickoff_picker_reason.setSelected(1);

        // Posted so the slide-in starts after the layout is in place.
        room_kickoff_func_layout.post(new Runnable() {
            @Override
            public void run() {
                showBottomView(room_kickoff_func_layout);
            }
        });
    }

    private void fillList(List<String> list, String[] strings) {
        Collections.addAll(list, strings);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only OK sends the kick-off with the current reason and duration; every other wired view
        // falls through to finish.
        if (id == R.id.btn_kickoff_group_ok) {
            ClientApi.getInstance().PKickOff(this.mUserId,this.mCurrentKickoffReason,this.mCurrentKickoffTimeValue);
        }
        finish();
    }

    public void show(final FragmentActivity activity, String tag) {
        // Added to the back stack so finish can pop it; state loss is allowed so the commit
        // doesn't throw after the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction().addToBackStack(null).add(android.R.id.content, this, tag).commitAllowingStateLoss();
    }

    public void finish() {
        hideBottomView(room_kickoff_func_layout, new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a fragment manager, or if nothing was popped, the fragment is
                    // removed directly; exceptions are printed and swallowed.
                    if (getFragmentManager() == null || !getFragmentManager().popBackStackImmediate()) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(KickOffDialogFragment.this).commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * While true, showBottomView and hideBottomView do nothing, so a finish during the slide-in
     * starts no slide-out and its runnable never runs.
     */
    private boolean isAnimating = false;

    private void showBottomView(View view) {
        if (!isAnimating) {
            isAnimating = true;

            view.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(AppApplication.getContext(),
                    R.anim.slide_bottom_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            view.startAnimation(animation);
        }
    }

    private void hideBottomView(final View view, final Runnable runWhenEnd) {
        if (!isAnimating) {
            isAnimating = true;

            Animation animation = AnimationUtils.loadAnimation(AppApplication.getContext(),
                    R.anim.slide_bottom_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden before the callback runs so the panel stays gone while the fragment
                    // is being removed.
                    view.setVisibility(View.GONE);
                    isAnimating = false;
                    if (runWhenEnd != null) {
                        runWhenEnd.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
    }

}
