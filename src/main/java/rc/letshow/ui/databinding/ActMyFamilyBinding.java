/*
 * Declares the binding type for the act_my_family layout: it holds the button, image and
 * period-tip views that have ids, the bindable MyFamilyPageHandler, and static factories that
 * inflate or bind that layout through DataBindingUtil.
 */
package rc.letshow.ui.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.ui.viewmodles.MyFamilyPageHandler;

public abstract class ActMyFamilyBinding extends ViewDataBinding {
    @NonNull
    public final Button btnApplyOtherFamily;
    @NonNull
    public final ImageView ivFamily;
    @NonNull
    public final TextView tvPeriodTip;
    /**
     * getHandler returns this field, and a concrete subclass sets it through setHandler.
     */
    @Bindable
    protected MyFamilyPageHandler mHandler;

    /**
     * localFieldCount is how many objects the subclass observes, and the three views arrive
     * already found in the layout.
     */
    protected ActMyFamilyBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                 Button btnApplyOtherFamily, ImageView ivFamily, TextView tvPeriodTip) {
        super(bindingComponent, root, localFieldCount);
        this.btnApplyOtherFamily = btnApplyOtherFamily;
        this.ivFamily = ivFamily;
        this.tvPeriodTip = tvPeriodTip;
    }
    public abstract void setHandler(@Nullable MyFamilyPageHandler handler);
    @Nullable
    public MyFamilyPageHandler getHandler() {
        return mHandler;
    }

    @NonNull
    public static ActMyFamilyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Overloads without a component argument use DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActMyFamilyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActMyFamilyBinding>inflate(inflater, R.layout.act_my_family, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActMyFamilyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActMyFamilyBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, leaving the caller to place the root
        // view.
        return DataBindingUtil.<ActMyFamilyBinding>inflate(inflater, R.layout.act_my_family, null, false, bindingComponent);
    }

    public static ActMyFamilyBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ActMyFamilyBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Binds a view that is already inflated, and the cast holds only for a view inflated from
        // act_my_family.
        return (ActMyFamilyBinding)bind(bindingComponent, view, R.layout.act_my_family);
    }
}
