/*
 * Binding base for the act_bind_family layout. It holds six views taken from that layout and two
 * bindable variables, a BindFamilyPageHandler and a FamilyInfo. The setters for both variables are
 * abstract, so a concrete subclass decides how a change marks views for rebinding, while the
 * getters here only return the stored fields. Every static inflate and bind method ends in
 * DataBindingUtil with the act_bind_family layout, supplying the default component when none is
 * passed.
 */
package rc.letshow.ui.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.ui.viewmodles.BindFamilyPageHandler;

public abstract class ActBindFamilyBinding extends ViewDataBinding {

    @NonNull
    public final RelativeLayout boxUserName;

    @NonNull
    public final EditText etBindPeriod;

    @NonNull
    public final ImageView ivAccountRecord;

    @NonNull
    public final ImageView ivFamily;

    @NonNull
    public final TextView loginPhoneNoZeroTip;

    @NonNull
    public final RecyclerView rcvPeriod;

    /**
     * Written by the subclass setter; read by getBindFamilyHandler and by the subclass when it
     * binds views.
     */
    @Bindable
    protected BindFamilyPageHandler mBindFamilyHandler;

    @Bindable
    protected FamilyInfo mFamilyInfo;

    /**
     * Only subclasses construct it; _localFieldCount is the number of observed variables the
     * subclass tracks, and it is passed unchanged to ViewDataBinding.
     */
    protected ActBindFamilyBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, RelativeLayout boxUserName, EditText etBindPeriod, ImageView ivAccountRecord, ImageView ivFamily, TextView loginPhoneNoZeroTip, RecyclerView rcvPeriod) {
        super(_bindingComponent, _root, _localFieldCount);
        this.boxUserName = boxUserName;
        this.etBindPeriod = etBindPeriod;
        this.ivAccountRecord = ivAccountRecord;
        this.ivFamily = ivFamily;
        this.loginPhoneNoZeroTip = loginPhoneNoZeroTip;
        this.rcvPeriod = rcvPeriod;
    }

    public abstract void setBindFamilyHandler(@Nullable BindFamilyPageHandler bindFamilyHandler);

    @Nullable
    public BindFamilyPageHandler getBindFamilyHandler() {
        return mBindFamilyHandler;
    }

    public abstract void setFamilyInfo(@Nullable FamilyInfo familyInfo);

    @Nullable
    public FamilyInfo getFamilyInfo() {
        return mFamilyInfo;
    }

    @NonNull
    public static ActBindFamilyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * When root is non-null and attachToRoot is false, root only supplies layout params and the
     * view is not added to it.
     */
    @NonNull
    public static ActBindFamilyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActBindFamilyBinding>inflate(inflater, R.layout.act_bind_family, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActBindFamilyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates with no parent and without attaching, so the caller must add the returned root view
     * itself.
     */
    @NonNull
    public static ActBindFamilyBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActBindFamilyBinding>inflate(inflater, R.layout.act_bind_family, null, false, bindingComponent);
    }

    public static ActBindFamilyBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Binds a view that is already inflated; the cast assumes the view came from act_bind_family.
     */
    public static ActBindFamilyBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return (ActBindFamilyBinding)bind(bindingComponent, view, R.layout.act_bind_family);
    }
}
