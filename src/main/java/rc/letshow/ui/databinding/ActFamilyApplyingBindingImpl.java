/*
 * Binds the family applying screen to a FamilyApplyingHandler: it shows the family's name, ID,
 * type, artist and member counts, plus an unbinding-request tip built from the status info, and it
 * routes three clicks to the handler. A new handler or a change notification from it sets bit 0x1
 * and requests a rebind, while invalidateAll sets bit 0x2, the only bit that attaches the click
 * listeners. executeBindings copies and clears the bits under the lock, reads each value behind
 * null checks, and then writes all six texts in one group.
 */
package rc.letshow.ui.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import rc.letshow.ui.R;
import rc.letshow.util.TimeUtil;

public class ActFamilyApplyingBindingImpl extends ActFamilyApplyingBinding implements rc.letshow.ui.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // iv_family has an id but no binding expression, so it takes slot 10, after the tagged
        // views 0 to 9.
        sViewsWithIds.put(R.id.iv_family, 10);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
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
    private final android.widget.TextView mboundView8;
    // listeners
    @Nullable
    private final View.OnClickListener mCallback2;
    /**
     * Source ids are mCallback1 1 (mboundView1, back), mCallback2 2 (mboundView8, contact) and
     * mCallback3 3 (btnApplyOtherFamily, bindOtherFamily).
     */
    @Nullable
    private final View.OnClickListener mCallback1;
    @Nullable
    private final View.OnClickListener mCallback3;
    // General
    private long mDirtyFlags = -1L;
    public ActFamilyApplyingBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps 11 slots from the root, the tagged views 0 to 9 and iv_family at 10.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActFamilyApplyingBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed local field, the handler in slot 0, and slots 9, 10 and 7 become
        // the base class's button, image and tip text.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.TextView) bindings[7]
            );
        // mapBindings has already found these views, so each tag is cleared before setRootTag
        // records this binding on the root.
        this.btnApplyOtherFamily.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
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
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.textView4.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new rc.letshow.ui.generated.callback.OnClickListener(this, 2);
        mCallback1 = new rc.letshow.ui.generated.callback.OnClickListener(this, 1);
        mCallback3 = new rc.letshow.ui.generated.callback.OnClickListener(this, 3);
        // This comes last so that the first bind pass finds every view and listener field
        // assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the full-rebind bit is set, but the 0x3 tests in executeBindings mean a
                // full rebind also rereads the handler.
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
        // Only variable id 2 is accepted, and other ids return false. A non-null value of another
        // type fails the cast.
        if (2 == variableId) {
            setHandler((rc.letshow.ui.viewmodles.FamilyApplyingHandler) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHandler(@Nullable rc.letshow.ui.viewmodles.FamilyApplyingHandler Handler) {
        // Registers the handler as local field 0 so its change notifications arrive in
        // onFieldChange.
        updateRegistration(0, Handler);
        this.mHandler = Handler;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHandler((rc.letshow.ui.viewmodles.FamilyApplyingHandler) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHandler(rc.letshow.ui.viewmodles.FamilyApplyingHandler Handler, int fieldId) {
        // Field id 0 marks the handler dirty and returns true to request a rebind, while other
        // field ids are ignored.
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
        // Copying and clearing in one locked step means a change arriving during the pass sets new
        // bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are kept when the handler, family info or status info is null: 0 for the
        // time and member count, null for each string.
        long handlerFamilyStatusInfoApply_time = 0;
        boolean handlerFamilyInfoAsidEmpty = false;
        java.lang.String handlerFamilyInfoGetAsid = null;
        java.lang.String handlerFamilyInfoSid = null;
        java.lang.String handlerFamilyInfoSingerAmount = null;
        java.lang.String handlerFamilyInfoGetFamilyTypeName = null;
        int handlerFamilyInfoAmount = 0;
        rc.letshow.ui.model.FamilyStatusInfo handlerFamilyStatusInfo = null;
        java.lang.String handlerFamilyInfoName = null;
        rc.letshow.ui.viewmodles.FamilyApplyingHandler handler = mHandler;
        rc.letshow.ui.model.FamilyInfo handlerFamilyInfo = null;
        java.lang.String mboundView5AndroidStringFamily_artist_countHandlerFamilyInfoSingerAmount = null;
        java.lang.String mboundView6AndroidStringFamily_members_countHandlerFamilyInfoAmount = null;
        java.lang.String textView4AndroidStringTip_unbinding_requestedHandlerFamilyStatusInfoApply_time = null;
        java.lang.String mboundView3IdText = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // Both sub-objects are read only through a non-null handler, and each of their
                // fields only through a non-null sub-object.
                if (handler != null) {
                    // read handler.familyStatusInfo
                    handlerFamilyStatusInfo = handler.getFamilyStatusInfo();
                    // read handler.FamilyInfo
                    handlerFamilyInfo = handler.getFamilyInfo();
                }
                if (handlerFamilyStatusInfo != null) {
                    // read handler.familyStatusInfo.apply_time
                    handlerFamilyStatusInfoApply_time = handlerFamilyStatusInfo.getApply_time();
                }
                if (handlerFamilyInfo != null) {
                    // read handler.FamilyInfo.familyTypeName
                    handlerFamilyInfoGetFamilyTypeName = handlerFamilyInfo.getFamilyTypeName();
                    // read handler.FamilyInfo.asid
                    handlerFamilyInfoGetAsid = handlerFamilyInfo.getAsid();
                    // read handler.FamilyInfo.name
                    handlerFamilyInfoName = handlerFamilyInfo.getName();
                    // read handler.FamilyInfo.amount
                    handlerFamilyInfoAmount = handlerFamilyInfo.getAmount();
                    // read handler.FamilyInfo.singerAmount
                    handlerFamilyInfoSingerAmount = handlerFamilyInfo.getSingerAmount();
                }


                // read TextUtils.isEmpty(handler.FamilyInfo.asid)
                handlerFamilyInfoAsidEmpty = TextUtils.isEmpty(handlerFamilyInfoGetAsid);
                // The member count is boxed as an Integer and the artist count is the String from
                // getSingerAmount, and each is formatted with its string resource.
                mboundView6AndroidStringFamily_members_countHandlerFamilyInfoAmount = java.lang.String.format(mboundView6.getResources().getString(R.string.family_members_count), java.lang.Integer.valueOf(handlerFamilyInfoAmount));
                mboundView5AndroidStringFamily_artist_countHandlerFamilyInfoSingerAmount = java.lang.String.format(mboundView5.getResources().getString(R.string.family_artist_count), handlerFamilyInfoSingerAmount);
            if((dirtyFlags & 0x3L) != 0) {
                // Bits 0x4 and 0x8 live only in the local copy and record which ID source applies,
                // so an empty or null asid sets 0x8 and sid is then read below.
                if(handlerFamilyInfoAsidEmpty) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }

                // apply_time is in seconds
                textView4AndroidStringTip_unbinding_requestedHandlerFamilyStatusInfoApply_time = java.lang.String.format(textView4.getResources().getString(R.string.tip_unbinding_requested), TimeUtil.getDateTimeFormated(handlerFamilyStatusInfoApply_time * 1000L, "yyyy-MM-dd HH:mm"));
        }
        // the sid is only needed when the asid is empty
        if ((dirtyFlags & 0x8L) != 0) {

                // This runs only when asid was empty, and sid stays null if family info is null.
                if (handlerFamilyInfo != null) {
                    // read handler.familyInfo.sid
                    handlerFamilyInfoSid = handlerFamilyInfo.getSid();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // For example, asid 4821 gives "ID:4821", while an empty asid with sid 77 gives
            // "ID:77".
            mboundView3IdText = java.lang.String.format("ID:%s", ((!handlerFamilyInfoAsidEmpty) ? (handlerFamilyInfoGetAsid) : (handlerFamilyInfoSid)));
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The click listeners depend on no handler value, so they are attached only on a full
            // rebind.
            this.btnApplyOtherFamily.setOnClickListener(mCallback3);
            this.mboundView1.setOnClickListener(mCallback1);
            this.mboundView8.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // All six texts are rewritten whenever bit 0x1 or 0x2 is set, even if only one value
            // changed.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, handlerFamilyInfoName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, mboundView3IdText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, handlerFamilyInfoGetFamilyTypeName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, mboundView5AndroidStringFamily_artist_countHandlerFamilyInfoSingerAmount);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, mboundView6AndroidStringFamily_members_countHandlerFamilyInfoAmount);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.textView4, textView4AndroidStringTip_unbinding_requestedHandlerFamilyStatusInfoApply_time);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Ids match the constructor: 1 calls onBackPress, 2 calls contact and 3 calls
        // bindOtherFamily. Nothing happens while no handler is set.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // handler
                rc.letshow.ui.viewmodles.FamilyApplyingHandler handler = mHandler;
                // handler.onBackPress()
                boolean handlerJavaLangObjectNull = false;
                // handler != null
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {



                    handler.onBackPress();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // handler
                rc.letshow.ui.viewmodles.FamilyApplyingHandler handler = mHandler;
                // handler.contact()
                boolean handlerJavaLangObjectNull = false;
                // handler != null
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {



                    handler.contact();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // handler
                rc.letshow.ui.viewmodles.FamilyApplyingHandler handler = mHandler;
                // handler.bindOtherFamily()
                boolean handlerJavaLangObjectNull = false;
                // handler != null
                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {



                    handler.bindOtherFamily();
                }
                break;
            }
        }
    }
}
