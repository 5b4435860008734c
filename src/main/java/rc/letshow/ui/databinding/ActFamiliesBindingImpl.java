/*
 * Binds the families search screen to a FamilySearchBarHandler: it finds the layout's views, wires
 * three click listeners and two-way text on the search field, and pushes the handler's search text
 * and text watcher into the views. Setting the handler, or a change notification from it, sets bit
 * 0x1 and requests a rebind, while invalidateAll sets bit 0x2 for a full rebind. executeBindings
 * later copies and clears these bits under the lock and applies only the groups they select; the
 * click and inverse-text listeners are attached only in the 0x2 group. Clicks come back through
 * _internalCallbackOnClick by source id and reach the handler only when one is set.
 */
package rc.letshow.ui.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import rc.letshow.ui.R;

public class ActFamiliesBindingImpl extends ActFamiliesBinding implements rc.letshow.ui.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // These views have an id but no binding expression, and 6 and 7 are their slots in the
        // bindings array, after the tagged views 0 to 5.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.search_id_empty, 6);
        sViewsWithIds.put(R.id.lv_data, 7);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.ImageButton mboundView1;
    // listeners
    @Nullable
    private final View.OnClickListener mCallback6;
    @Nullable
    private final View.OnClickListener mCallback5;
    @Nullable
    private final View.OnClickListener mCallback4;
    /**
     * This is the inverse half of the two-way text binding: after an edit of searchContentEt it
     * reads the text as a String and passes it to setSearchText, and does nothing while no handler
     * is set. It is attached once, in the full-rebind branch of executeBindings.
     */
    private android.databinding.InverseBindingListener searchContentEtandroidTextAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of handler.searchText
            //         is handler.setSearchText((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = android.databinding.adapters.TextViewBindingAdapter.getTextString(searchContentEt);
            // localize variables for thread safety
            // handler != null
            boolean handlerJavaLangObjectNull = false;
            // handler
            rc.letshow.ui.viewmodles.FamilySearchBarHandler handler = mSearchBarHandler;



            handlerJavaLangObjectNull = (handler) != (null);
            if (handlerJavaLangObjectNull) {




                handler.setSearchText(((java.lang.String) callbackArg_0));
            }
        }
    };
    // General
    private long mDirtyFlags = -1L;
    /**
     * This holds the handler watcher now on searchContentEt, and it stays null until a bind pass
     * reads a handler that has one.
     */
    @Nullable
    private android.text.TextWatcher mBoundTextWatcher;
    /**
     * Maps 8 slots from the inflated root, the six tagged views plus the two in sViewsWithIds, and
     * passes them to the private constructor.
     */
    public ActFamiliesBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActFamiliesBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields, where slot 0 is the search bar handler;
        // the views passed after it become the base class's id fields.
        super(bindingComponent, root, 1
            , (rc.letshow.ui.component.PtrWithLoadMoreListView) bindings[7]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.EditText) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.view.View) bindings[6]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // mapBindings has already located these views, so their tags are cleared, and setRootTag
        // then records this binding on the root.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.ImageButton) bindings[1];
        this.mboundView1.setTag(null);
        this.rlFamilies.setTag(null);
        this.searchContentEt.setTag(null);
        this.searchDelAll.setTag(null);
        this.searchGoBtn.setTag(null);
        setRootTag(root);
        // listeners
        mCallback6 = new rc.letshow.ui.generated.callback.OnClickListener(this, 3);
        mCallback5 = new rc.letshow.ui.generated.callback.OnClickListener(this, 2);
        mCallback4 = new rc.letshow.ui.generated.callback.OnClickListener(this, 1);
        // This runs last so that the bind pass it requests finds every view and listener field
        // assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the full-rebind bit is set, but executeBindings tests 0x3 for the handler
                // values, so a full rebind also rereads the handler.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 3 is accepted, and any other id returns false without touching the
        // binding. A non-null value of another type throws ClassCastException at the cast.
        if (3 == variableId) {
            setSearchBarHandler((rc.letshow.ui.viewmodles.FamilySearchBarHandler) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSearchBarHandler(@Nullable rc.letshow.ui.viewmodles.FamilySearchBarHandler searchBarHandler) {
        // Registers the handler as local field 0 so that its change notifications reach
        // onFieldChange.
        updateRegistration(0, searchBarHandler);
        this.mSearchBarHandler = searchBarHandler;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers of this binding hear that property 3 changed, but the views are only updated
        // later, in executeBindings.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSearchBarHandler((rc.letshow.ui.viewmodles.FamilySearchBarHandler) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSearchBarHandler(rc.letshow.ui.viewmodles.FamilySearchBarHandler SearchBarHandler, int fieldId) {
        // Field id 0 marks the handler dirty, and the true result asks for a rebind. Any other
        // field id is ignored and returns false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and cleared in one locked step, so a change arriving while the views
        // are updated sets fresh bits and is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String searchBarHandlerSearchText = null;
        rc.letshow.ui.viewmodles.FamilySearchBarHandler searchBarHandler = mSearchBarHandler;
        android.text.TextWatcher searchBarHandlerTextWatcher = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With no handler, the text and watcher stay null, so the field's text is set to
                // null and no handler watcher is added.
                if (searchBarHandler != null) {
                    // read searchBarHandler.searchText
                    searchBarHandlerSearchText = searchBarHandler.getSearchText();
                    // read searchBarHandler.textWatcher
                    searchBarHandlerTextWatcher = searchBarHandler.textWatcher;
                }
        }
        // These listeners use no handler value, so they are attached on a full rebind only, not
        // each time the handler changes.
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView1.setOnClickListener(mCallback4);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.searchContentEt, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, searchContentEtandroidTextAttrChanged);
            this.searchDelAll.setOnClickListener(mCallback5);
            this.searchGoBtn.setOnClickListener(mCallback6);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The previously added watcher is removed before the current one is added, so only
            // one handler watcher is attached at a time.
            this.searchContentEt.removeTextChangedListener(mBoundTextWatcher);
            mBoundTextWatcher = searchBarHandlerTextWatcher;
            this.searchContentEt.addTextChangedListener(searchBarHandlerTextWatcher);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.searchContentEt, searchBarHandlerSearchText);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Ids match the constructor: 1 calls onBackClick, 2 calls clearSearchText and 3 calls
        // search.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // searchBarHandler
                rc.letshow.ui.viewmodles.FamilySearchBarHandler searchBarHandler = mSearchBarHandler;
                // searchBarHandler.onBackClick()
                boolean searchBarHandlerJavaLangObjectNull = false;
                // searchBarHandler != null
                searchBarHandlerJavaLangObjectNull = (searchBarHandler) != (null);
                if (searchBarHandlerJavaLangObjectNull) {



                    searchBarHandler.onBackClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // searchBarHandler
                rc.letshow.ui.viewmodles.FamilySearchBarHandler searchBarHandler = mSearchBarHandler;
                // searchBarHandler.clearSearchText()
                boolean searchBarHandlerJavaLangObjectNull = false;
                // searchBarHandler != null
                searchBarHandlerJavaLangObjectNull = (searchBarHandler) != (null);
                if (searchBarHandlerJavaLangObjectNull) {



                    searchBarHandler.clearSearchText();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // searchBarHandler
                rc.letshow.ui.viewmodles.FamilySearchBarHandler searchBarHandler = mSearchBarHandler;
                // searchBarHandler.search()
                boolean searchBarHandlerJavaLangObjectNull = false;
                // searchBarHandler != null
                searchBarHandlerJavaLangObjectNull = (searchBarHandler) != (null);
                if (searchBarHandlerJavaLangObjectNull) {



                    searchBarHandler.search();
                }
                break;
            }
        }
    }
}
