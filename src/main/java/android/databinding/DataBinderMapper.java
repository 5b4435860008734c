/*
 * The binder mapper that the data-binding compiler generates for each app (data
 * binding 1.3.1's DataBindingUtil makes one `new DataBinderMapper()`): it makes the binding of a
 * layout that has one, after checking the root's layout tag, and names the BR ids.
 */
package android.databinding;

import android.view.View;

import rc.letshow.ui.R;
import rc.letshow.ui.databinding.ActBindFamilyBindingImpl;
import rc.letshow.ui.databinding.ActFamiliesBindingImpl;
import rc.letshow.ui.databinding.ActFamilyApplyingBindingImpl;
import rc.letshow.ui.databinding.ActMyFamilyBindingImpl;

class DataBinderMapper {
    /** The app's minSdkVersion, which ViewDataBinding reads. */
    static final int TARGET_MIN_SDK = 16;

    /** Indexed by the ids of rc.letshow.ui.BR. */
    private static final String[] BR_NAMES = {"_all", "bindFamilyHandler", "handler", "searchBarHandler", "familyInfo"};

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.act_bind_family:
                return new ActBindFamilyBindingImpl(component, checkTag(view, layoutId));
            case R.layout.act_families:
                return new ActFamiliesBindingImpl(component, checkTag(view, layoutId));
            case R.layout.act_family_applying:
                return new ActFamilyApplyingBindingImpl(component, checkTag(view, layoutId));
            case R.layout.act_my_family:
                return new ActMyFamilyBindingImpl(component, checkTag(view, layoutId));
            default:
                return null;
        }
    }

    /** No layout of this app binds merged roots. */
    ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /** The layout whose root carries tag, or 0. */
    int getLayoutId(String tag) {
        switch (tag == null ? "" : tag) {
            case "layout/act_bind_family_0":
                return R.layout.act_bind_family;
            case "layout/act_families_0":
                return R.layout.act_families;
            case "layout/act_family_applying_0":
                return R.layout.act_family_applying;
            case "layout/act_my_family_0":
                return R.layout.act_my_family;
            default:
                return 0;
        }
    }

    String convertBrIdToString(int id) {
        return id < 0 || id >= BR_NAMES.length ? null : BR_NAMES[id];
    }

    private View checkTag(View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (!(tag instanceof String) || getLayoutId((String) tag) != layoutId) {
            throw new IllegalArgumentException("The tag for " + view.getResources().getResourceEntryName(layoutId)
                    + " is invalid. Received: " + tag);
        }
        return view;
    }
}
