/*
 * Declares the binding type for the act_family_applying layout: it holds the three views that have
 * ids, the bindable FamilyApplyingHandler, and static factories that inflate or bind that layout
 * through DataBindingUtil. ActFamilyApplyingBindingImpl fills in the view fields and implements
 * setHandler.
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
import rc.letshow.ui.viewmodles.FamilyApplyingHandler;

public abstract class ActFamilyApplyingBinding extends ViewDataBinding {
    @NonNull
    public final Button btnApplyOtherFamily;
    @NonNull
    public final ImageView ivFamily;
    @NonNull
    public final TextView textView4;
    /**
     * getHandler and the subclass's bind pass read this field, and setHandler is the only method
     * that sets it and notifies observers.
     */
    @Bindable
    protected FamilyApplyingHandler mHandler;

    /**
     * localFieldCount is how many objects the subclass observes, and the views arrive already
     * found in the inflated layout.
     */
    protected ActFamilyApplyingBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                       Button btnApplyOtherFamily, ImageView ivFamily, TextView textView4) {
        super(bindingComponent, root, localFieldCount);
        this.btnApplyOtherFamily = btnApplyOtherFamily;
        this.ivFamily = ivFamily;
        this.textView4 = textView4;
    }
    public abstract void setHandler(@Nullable FamilyApplyingHandler handler);
    @Nullable
    public FamilyApplyingHandler getHandler() {
        return mHandler;
    }

    @NonNull
    public static ActFamilyApplyingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Overloads without a component argument fall back to DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActFamilyApplyingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActFamilyApplyingBinding>inflate(inflater, R.layout.act_family_applying, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActFamilyApplyingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActFamilyApplyingBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, so the caller must add the root view
        // itself.
        return DataBindingUtil.<ActFamilyApplyingBinding>inflate(inflater, R.layout.act_family_applying, null, false, bindingComponent);
    }

    public static ActFamilyApplyingBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ActFamilyApplyingBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Binds a view that is already inflated, and the cast holds only if that view came from
        // act_family_applying.
        return (ActFamilyApplyingBinding)bind(bindingComponent, view, R.layout.act_family_applying);
    }
}
