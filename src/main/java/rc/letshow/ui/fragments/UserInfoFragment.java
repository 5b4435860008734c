/*
 * Shows a user profile inside a scroll view, using the full layout and UserInfoSetter for the
 * user's own profile and a lite layout and setter for anyone else, as chosen by the "isMine"
 * argument. The host must call setInfo before the view is created, because onViewCreated binds
 * that PersonInfo to the view through the setter and later update() calls only refresh through it.
 * setDragTopLayout optionally links an outer DragTopLayout whose touch interception follows
 * AttachUtil.isScrollViewAttach for the scroll view. A banner ad is requested each time the view
 * is created, and for the own profile the setter listens on the EventBus until the view is
 * destroyed.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import rc.letshow.controller.UserInfoLiteSetter;
import rc.letshow.controller.UserInfoSetter;
import rc.letshow.ui.R;
import rc.letshow.ui.component.DragTopLayout;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AttachUtil;

public class UserInfoFragment extends BaseFragment {
    private boolean isMine;
    private PersonInfo userInfo;
    private InputFragment inputFragment;
    private ScrollView scrollView;
    private DragTopLayout dragTopLayout;
    private AdView adView;
    private UserInfoLiteSetter infoSetter;

    /**
     * The flag goes into the arguments Bundle rather than a field so that onCreate can read it
     * again when the system recreates the fragment.
     */
    public static UserInfoFragment createIns(boolean isMine) {
        UserInfoFragment dialog = new UserInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine", isMine);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless createIns (or setArguments) was used, so constructing the
        // fragment directly would throw here.
        isMine = getArguments().getBoolean("isMine");
        if(isMine) {
            infoSetter = new UserInfoSetter(getActivity());
        } else {
            infoSetter = new UserInfoLiteSetter(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(isMine) {
            return inflater.inflate(R.layout.frag_user_info, container, false);
        }
        return inflater.inflate(R.layout.frag_user_info_lite, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        scrollView = $(R.id.sv_root);
        adView = $(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Each touch refreshes whether the outer layout may intercept, based on the scroll view's
        // current position; returning false leaves the touch unconsumed so the scroll view still
        // scrolls.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (dragTopLayout != null) {
                    dragTopLayout.setShouldIntercept(AttachUtil.isScrollViewAttach(scrollView));
                }
                return false;
            }
        });
        // Binds whatever PersonInfo setInfo stored before this point into the inflated view.
        this.infoSetter.setInfo(this.userInfo)
                .to(view)
                .update();
        if (isMine) {
            // Pairs with the unregister in onDestroyView; the lite setter is never registered.
            EventBus.getDefault().register(this.infoSetter);
        }

        // Only another user's profile (the lite layout) hides these rows; it may lack some of them,
        // so findViewById can return null; the catch stops at the first missing id.
        if (!isMine) try {
            scrollView.findViewById(R.id.tr_fans).setVisibility(View.GONE);
            scrollView.findViewById(R.id.box_fans_club).setVisibility(View.GONE);
            scrollView.findViewById(R.id.box_follow_nums).setVisibility(View.GONE);
            scrollView.findViewById(R.id.box_store).setVisibility(View.GONE);
            scrollView.findViewById(R.id.box_tick).setVisibility(View.GONE);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The null check covers calls that arrive before onCreate has built the setter.
     */
    public void update() {
        if (this.infoSetter != null) {
            this.infoSetter.update();
        }
    }

    public void setInfo(PersonInfo info) {
        this.userInfo = info;
    }

    @Override
    public void onShowed() {
        // Runs only once both views exist; it resets the scroll to the top and hands touch control
        // back to the outer layout, which matches the top-of-scroll state.
        if (dragTopLayout != null && scrollView != null) {
            scrollView.scrollTo(0, 0);
            dragTopLayout.setShouldIntercept(true);
        }
    }

    public void setDragTopLayout(DragTopLayout dragTopLayout) {
        this.dragTopLayout = dragTopLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onShowed runs first, so the scroll position is reset before the setter refreshes the
        // data.
        onShowed();
        update();
    }

    @Override
    public void onDestroyView() {
        if(this.infoSetter != null) {
            EventBus.getDefault().unregister(this.infoSetter);
        }
        super.onDestroyView();
    }
}
