/*
 * Concrete binding for the act_bind_family screen. It fills five text views from a FamilyInfo,
 * keeps the period EditText in two-way sync with the BindFamilyPageHandler, and forwards five
 * clicks to that handler. Setters and observer callbacks record what changed as bits in
 * mDirtyFlags and request a rebind; executeBindings then takes and clears those bits under the
 * lock and updates only the views whose bits are set. The handler is observed as local field 0, so
 * its change notifications come back through onFieldChange. Each handler call first copies
 * mBindFamilyHandler into a local and is skipped when it is null.
 */
package rc.letshow.ui.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import rc.letshow.ui.R;

/**
 * Implements the callback Listener so that each OnClickListener built with a source id calls back
 * into _internalCallbackOnClick.
 */
public class ActBindFamilyBindingImpl extends ActBindFamilyBinding implements rc.letshow.ui.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to bindings-array slots 11 to 14, for views that are found by id rather
        // than through a binding expression.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.iv_family, 11);
        sViewsWithIds.put(R.id.box_user_name, 12);
        sViewsWithIds.put(R.id.login_phone_no_zero_tip, 13);
        sViewsWithIds.put(R.id.rcv_period, 14);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView10;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final android.widget.Button mboundView9;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback9;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback11;
    @Nullable
    private final android.view.View.OnClickListener mCallback10;
    // listeners
    private android.databinding.InverseBindingListener etBindPeriodandroidTextAttrChanged = new android.databinding.InverseBindingListener() {
        // Runs when the period EditText's text changes and pushes the new text into the handler,
        // so user edits flow back to bindPeriod; when no handler is set, the edit stays only in
        // the view.
        @Override
        public void onChange() {
            // Inverse of mBindFamilyHandler.bindPeriod
            //         is mBindFamilyHandler.setBindPeriod((java.lang.String) callbackArg_0)
            String callbackArg_0 = android.databinding.adapters.TextViewBindingAdapter.getTextString(etBindPeriod);
            // localize variables for thread safety
            // bindFamilyHandler != null
            boolean bindFamilyHandlerJavaLangObjectNull = false;
            // bindFamilyHandler
            rc.letshow.ui.viewmodles.BindFamilyPageHandler bindFamilyHandler = mBindFamilyHandler;

            bindFamilyHandlerJavaLangObjectNull = (bindFamilyHandler) != (null);
            if (bindFamilyHandlerJavaLangObjectNull) {




                bindFamilyHandler.setBindPeriod(((java.lang.String) callbackArg_0));
            }
        }
    };

    public ActBindFamilyBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Resolves all 15 view slots (0 to 14) of the layout into an array, which the private
        // constructor then hands out to the fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActBindFamilyBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields and matches the single registration slot 0
        // used for the handler; slots 12, 7, 8, 11, 13 and 14 become the public base-class views.
        super(bindingComponent, root, 1
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.EditText) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.TextView) bindings[13]
            , (android.support.v7.widget.RecyclerView) bindings[14]
            );
        this.etBindPeriod.setTag(null);
        this.ivAccountRecord.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (android.widget.TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView9 = (android.widget.Button) bindings[9];
        this.mboundView9.setTag(null);
        // Attaches this binding to the root view's tag so it can be found again from that view.
        setRootTag(root);
        // listeners
        mCallback9 = new rc.letshow.ui.generated.callback.OnClickListener(this, 3);
        // Together with mCallback9 above, these pair source ids 1 to 5 with handler calls in
        // _internalCallbackOnClick; the number in a field's name is not its id, e.g. mCallback7
        // carries id 1.
        mCallback8 = new rc.letshow.ui.generated.callback.OnClickListener(this, 2);
        mCallback7 = new rc.letshow.ui.generated.callback.OnClickListener(this, 1);
        mCallback11 = new rc.letshow.ui.generated.callback.OnClickListener(this, 5);
        mCallback10 = new rc.letshow.ui.generated.callback.OnClickListener(this, 4);
        // Sets only bit 0x4, which the next executeBindings treats as "everything changed"; that
        // pass also installs the click callbacks and the text watcher.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x4 alone means a full rebind: each view mask
                // tested in executeBindings (0x4, 0x5, 0x6) includes it.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any dirty bit is set, that is, from a setter or invalidateAll until the next
        // executeBindings clears the bits.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Variable ids 4 and 1 are the same ids the setters pass to notifyPropertyChanged; any other
     * id sets nothing and returns false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (4 == variableId) {
            setFamilyInfo((rc.letshow.ui.model.FamilyInfo) variable);
        }
        else if (1 == variableId) {
            setBindFamilyHandler((rc.letshow.ui.viewmodles.BindFamilyPageHandler) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setFamilyInfo(@Nullable rc.letshow.ui.model.FamilyInfo FamilyInfo) {
        this.mFamilyInfo = FamilyInfo;
        synchronized(this) {
            // Bit 0x2 marks the family info as changed; it triggers only the 0x6 text updates, not
            // the period text or the listeners.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public void setBindFamilyHandler(@Nullable rc.letshow.ui.viewmodles.BindFamilyPageHandler BindFamilyHandler) {
        // Moves observation slot 0 from the previous handler to this one, so onFieldChange hears
        // only from the new handler.
        updateRegistration(0, BindFamilyHandler);
        this.mBindFamilyHandler = BindFamilyHandler;
        synchronized(this) {
            // Bit 0x1 marks the handler as changed; it drives only the 0x5 period-text update.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 (the handler) is registered; any other slot id returns false and schedules
        // nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeBindFamilyHandler((rc.letshow.ui.viewmodles.BindFamilyPageHandler) object, fieldId);
        }
        return false;
    }
    private boolean onChangeBindFamilyHandler(rc.letshow.ui.viewmodles.BindFamilyPageHandler BindFamilyHandler, int fieldId) {
        // Only field id 0 marks the handler as dirty; notifications that carry any other field id
        // return false and leave the views unchanged.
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
        // Copies and zeroes the flags under the lock, so a setter that runs during this pass sets
        // fresh bits for the next pass and its change is not lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String familyInfoSingerAmount = null;
        java.lang.String familyInfoFamilyTypeName = null;
        java.lang.CharSequence bindPeriod = null;
        java.lang.String familyInfoSid = null;
        java.lang.String familyArtistCountFamilyInfoSingerAmount = null;
        java.lang.String familyInfoIdText = null;
        rc.letshow.ui.model.FamilyInfo familyInfo = mFamilyInfo;
        java.lang.String familyInfoName = null;
        int familyInfoAmount = 0;
        boolean familyInfoAsidEmpty = false;
        java.lang.String familyMembersCountJavaLangStringFamilyInfoAmount = null;
        java.lang.String familyInfoAsid = null;
        rc.letshow.ui.viewmodles.BindFamilyPageHandler bindFamilyHandler = mBindFamilyHandler;

        // Entered when the family info changed (0x2) or on a full rebind (0x4); with a null
        // FamilyInfo the locals keep null and 0, so the two counts are formatted from null and 0.
        if ((dirtyFlags & 0x6L) != 0) {



                if (familyInfo != null) {
                    // read familyInfo.singerAmount
                    familyInfoSingerAmount = familyInfo.getSingerAmount();
                    // read familyInfo.familyTypeName
                    familyInfoFamilyTypeName = familyInfo.getFamilyTypeName();
                    // read familyInfo.name
                    familyInfoName = familyInfo.getName();
                    // read familyInfo.amount
                    familyInfoAmount = familyInfo.getAmount();
                    // read familyInfo.asid
                    familyInfoAsid = familyInfo.getAsid();
                }


                // read @string/family_artist_count
                familyArtistCountFamilyInfoSingerAmount = mboundView5.getResources().getString(R.string.family_artist_count);
                // read @string/family_members_count
                familyMembersCountJavaLangStringFamilyInfoAmount = mboundView6.getResources().getString(R.string.family_members_count);
                // read TextUtils.isEmpty(familyInfo.asid)
                familyInfoAsidEmpty = android.text.TextUtils.isEmpty(familyInfoAsid);
            // Chooses which id to show: an empty or null asid sets 0x10 so the sid is read below;
            // otherwise 0x8 is set and the asid itself is used.
            if((dirtyFlags & 0x6L) != 0) {
                if(familyInfoAsidEmpty) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            // read String.format(@string/family_artist_count, familyInfo.singerAmount)
            familyArtistCountFamilyInfoSingerAmount = java.lang.String.format(familyArtistCountFamilyInfoSingerAmount, familyInfoSingerAmount);
            // read String.format(@string/family_members_count, familyInfo.amount)
            familyMembersCountJavaLangStringFamilyInfoAmount = java.lang.String.format(familyMembersCountJavaLangStringFamilyInfoAmount, familyInfoAmount);
        }
        // batch finished
        if ((dirtyFlags & 0x5L) != 0) {



                // Runs on a handler change (0x1) or a full rebind; a null handler leaves
                // bindPeriod null, and that null is then set as the EditText's text.
                if (bindFamilyHandler != null) {
                    // read bindFamilyHandler.bindPeriod
                    bindPeriod = bindFamilyHandler.getBindPeriod();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x10L) != 0) {



                // Reached only when the asid was empty. Example: asid "" and sid "123" give the
                // text ID:123; asid "77" skips this block and gives ID:77; a null FamilyInfo
                // leaves sid null and gives ID:null.
                if (familyInfo != null) {
                    // read familyInfo.sid
                    familyInfoSid = familyInfo.getSid();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x6L) != 0) {
                // show the sid when there is no asid
                familyInfoIdText = java.lang.String.format("ID:%s", familyInfoAsidEmpty ? familyInfoSid : familyInfoAsid);
        }
        // Listeners and the text watcher are set up only on a full rebind, normally once after
        // construction, not on each variable change.
        if ((dirtyFlags & 0x4L) != 0) {

            // mCallback8 (id 2) makes a tap on the period field open the period options, the same
            // action as the account-record icon (id 3).
            this.etBindPeriod.setOnClickListener(mCallback8);
            // The three nulls mean no extra before, on or after text callbacks; only the inverse
            // listener reports edits back to the handler.
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etBindPeriod, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etBindPeriodandroidTextAttrChanged);
            this.ivAccountRecord.setOnClickListener(mCallback9);
            this.mboundView1.setOnClickListener(mCallback7);
            this.mboundView10.setOnClickListener(mCallback11);
            this.mboundView9.setOnClickListener(mCallback10);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // setText leaves the view alone when its text already matches, so an edit that
            // round-trips through the handler does not fire the inverse listener again.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.etBindPeriod, bindPeriod);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // mboundView2 to mboundView6 show the name, the ID text, the family type name and the
            // two formatted counts, in that order.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, familyInfoName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, familyInfoIdText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, familyInfoFamilyTypeName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, familyArtistCountFamilyInfoSingerAmount);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, familyMembersCountJavaLangStringFamilyInfoAmount);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Dispatches on the source id given to each callback; an id outside 1 to 5 does nothing.
        switch(sourceId) {
            // Id 1, the first text view, triggers back navigation.
            case 1: {
                // localize variables for thread safety
                // bindFamilyHandler != null
                boolean bindFamilyHandlerJavaLangObjectNull = false;
                // bindFamilyHandler
                rc.letshow.ui.viewmodles.BindFamilyPageHandler bindFamilyHandler = mBindFamilyHandler;


                bindFamilyHandlerJavaLangObjectNull = (bindFamilyHandler) != (null);
                if (bindFamilyHandlerJavaLangObjectNull) {


                    bindFamilyHandler.onBackPress();
                }
                break;
            }
            // Ids 2 and 3 (the period field and the account-record icon) both open the period
            // options.
            case 2: {
                // localize variables for thread safety
                // bindFamilyHandler != null
                boolean bindFamilyHandlerJavaLangObjectNull = false;
                // bindFamilyHandler
                rc.letshow.ui.viewmodles.BindFamilyPageHandler bindFamilyHandler = mBindFamilyHandler;


                bindFamilyHandlerJavaLangObjectNull = (bindFamilyHandler) != (null);
                if (bindFamilyHandlerJavaLangObjectNull) {


                    bindFamilyHandler.showPeriodOptions();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // bindFamilyHandler != null
                boolean bindFamilyHandlerJavaLangObjectNull = false;
                // bindFamilyHandler
                rc.letshow.ui.viewmodles.BindFamilyPageHandler bindFamilyHandler = mBindFamilyHandler;


                bindFamilyHandlerJavaLangObjectNull = (bindFamilyHandler) != (null);
                if (bindFamilyHandlerJavaLangObjectNull) {


                    bindFamilyHandler.showPeriodOptions();
                }
                break;
            }
            // Id 4, the button, calls apply.
            case 4: {
                // localize variables for thread safety
                // bindFamilyHandler != null
                boolean bindFamilyHandlerJavaLangObjectNull = false;
                // bindFamilyHandler
                rc.letshow.ui.viewmodles.BindFamilyPageHandler bindFamilyHandler = mBindFamilyHandler;


                bindFamilyHandlerJavaLangObjectNull = (bindFamilyHandler) != (null);
                if (bindFamilyHandlerJavaLangObjectNull) {


                    bindFamilyHandler.apply();
                }
                break;
            }
            // Id 5, the last text view, calls contact.
            case 5: {
                // localize variables for thread safety
                // bindFamilyHandler != null
                boolean bindFamilyHandlerJavaLangObjectNull = false;
                // bindFamilyHandler
                rc.letshow.ui.viewmodles.BindFamilyPageHandler bindFamilyHandler = mBindFamilyHandler;


                bindFamilyHandlerJavaLangObjectNull = (bindFamilyHandler) != (null);
                if (bindFamilyHandlerJavaLangObjectNull) {


                    bindFamilyHandler.contact();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
