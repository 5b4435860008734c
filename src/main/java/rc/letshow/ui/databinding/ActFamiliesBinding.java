/*
 * Binding base for the act_families layout. It exposes the list, its container, the search field,
 * the clear and go controls and an empty-state view as final fields, plus one bindable
 * FamilySearchBarHandler. The handler setter is abstract and left to a concrete subclass;
 * getSearchBarHandler only returns the stored field. Every inflate and bind overload reaches
 * DataBindingUtil with act_families, filling in the default component when none is given.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.ui.component.PtrWithLoadMoreListView;
import rc.letshow.ui.viewmodles.FamilySearchBarHandler;

public abstract class ActFamiliesBinding extends ViewDataBinding {

    @NonNull
    public final PtrWithLoadMoreListView lvData;

    @NonNull
    public final RelativeLayout rlFamilies;

    @NonNull
    public final EditText searchContentEt;

    @NonNull
    public final ImageView searchDelAll;

    @NonNull
    public final TextView searchGoBtn;

    /**
     * Held as a plain View, so any widget-specific call needs a cast.
     */
    @NonNull
    public final View searchIdEmpty;

    /**
     * Set through the abstract setSearchBarHandler; null until a handler is assigned.
     */
    @Bindable
    protected FamilySearchBarHandler mSearchBarHandler;

    /**
     * Receives the views already resolved by the subclass; none of the six is checked for null
     * here.
     */
    protected ActFamiliesBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, PtrWithLoadMoreListView lvData, RelativeLayout rlFamilies, EditText searchContentEt, ImageView searchDelAll, TextView searchGoBtn, View searchIdEmpty) {
        super(_bindingComponent, _root, _localFieldCount);
        this.lvData = lvData;
        this.rlFamilies = rlFamilies;
        this.searchContentEt = searchContentEt;
        this.searchDelAll = searchDelAll;
        this.searchGoBtn = searchGoBtn;
        this.searchIdEmpty = searchIdEmpty;
    }

    public abstract void setSearchBarHandler(@Nullable FamilySearchBarHandler searchBarHandler);

    @Nullable
    public FamilySearchBarHandler getSearchBarHandler() {
        return mSearchBarHandler;
    }

    @NonNull
    public static ActFamiliesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * root supplies layout params, and when attachToRoot is true it also becomes the parent of the
     * inflated view.
     */
    @NonNull
    public static ActFamiliesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActFamiliesBinding>inflate(inflater, R.layout.act_families, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActFamiliesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates detached with no parent; the caller must attach the root view of the returned
     * binding.
     */
    @NonNull
    public static ActFamiliesBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActFamiliesBinding>inflate(inflater, R.layout.act_families, null, false, bindingComponent);
    }

    public static ActFamiliesBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Wraps an existing view; the cast relies on that view having been inflated from act_families.
     */
    public static ActFamiliesBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return (ActFamiliesBinding)bind(bindingComponent, view, R.layout.act_families);
    }
}
