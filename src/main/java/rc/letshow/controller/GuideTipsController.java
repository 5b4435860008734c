/*
 * Turns a guide overlay into a dismissible tip: a tap on the acknowledge button, or on the overlay
 * itself when it is a GuideLayout, notifies an optional listener and then removes the overlay from
 * its parent.
 */
package rc.letshow.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import rc.letshow.ui.R;
import rc.letshow.ui.component.GuideLayout;

public class GuideTipsController implements View.OnClickListener{
    private View.OnClickListener mOnClickListener;
    private ViewGroup mGuideLayout;

    public GuideTipsController(ViewGroup view) {
        mGuideLayout=view;
        // Clickable so taps on the overlay are consumed and do not reach the views beneath it.
        mGuideLayout.setClickable(true);
        View detailBtnICancel=mGuideLayout.findViewById(R.id.guide_btn_i_known);
        if(detailBtnICancel!=null)
            detailBtnICancel.setOnClickListener(this);
        if(view instanceof GuideLayout) {
            ((GuideLayout)view).setOnClickListener(this);
        }
    }

    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener=l;
    }

    @Override
    public void onClick(View v) {
        // The reference is nulled after removal, so later clicks do nothing.
        if(mGuideLayout!=null) {
            if(mOnClickListener!=null) {
                mOnClickListener.onClick(v);
            }
            ViewParent parent=mGuideLayout.getParent();
            // Without a ViewGroup parent the overlay stays and the reference is kept, so a later
            // tap tries again.
            if(parent!=null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(mGuideLayout);
                mGuideLayout=null;
            }
        }
    }
}
