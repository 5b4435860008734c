/*
 * The binding of act_my_family that the data-binding compiler generates: shows the
 * family of the MyFamilyPageHandler (name, ID, type, streamer and member counts) and sends the back
 * and unbind clicks to it. Bit 0x1 of mDirtyFlags marks the handler as changed, 0x2 a full rebind.
 */
package rc.letshow.ui.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import rc.letshow.ui.BR;
import rc.letshow.ui.R;
import rc.letshow.ui.generated.callback.OnClickListener;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.ui.viewmodles.MyFamilyPageHandler;

public class ActMyFamilyBindingImpl extends ActMyFamilyBinding implements OnClickListener.Listener {

    /** Views with an id and no expression take the slots after the tagged ones, 0 to 7. */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.iv_family, 8);
        sViewsWithIds.put(R.id.tv_period_tip, 9);
    }

    /** The text views tagged binding_1 (back) to binding_6, by tag number; 0 is the root. */
    private final TextView[] mboundViews = new TextView[7];
    /**
     * The ids 1 and 2 come back as sourceId in _internalCallbackOnClick, which uses them to choose
     * back or unbind.
     */
    private final View.OnClickListener mBackClick = new OnClickListener(this, 1);
    private final View.OnClickListener mUnbindClick = new OnClickListener(this, 2);
    /**
     * -1 sets every bit, so the binding counts as pending from construction; invalidateAll then
     * sets it to 0x2.
     */
    private long mDirtyFlags = -1L;

    public ActMyFamilyBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 10 is the size of the bindings array: tagged views 0 to 7 and the id-only views 8 and 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    private ActMyFamilyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed locals: only the handler, registered at local id 0 in
        // setHandler.
        super(bindingComponent, root, 1, (Button) bindings[7], (ImageView) bindings[8], (TextView) bindings[9]);
        ((View) bindings[0]).setTag(null);
        for (int i = 1; i <= 6; i++) {
            mboundViews[i] = (TextView) bindings[i];
            mboundViews[i].setTag(null);
        }
        btnApplyOtherFamily.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment drops a pending 0x1; nothing is lost because executeBindings tests
            // both bits with 0x3.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != BR.handler) {
            return false;
        }
        setHandler((MyFamilyPageHandler) variable);
        return true;
    }

    @Override
    public void setHandler(@Nullable MyFamilyPageHandler handler) {
        // Observing the handler at local id 0 makes its change notifications reach onFieldChange
        // with localFieldId 0.
        updateRegistration(0, handler);
        mHandler = handler;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }

    /** Only a change of the whole handler (notifyChange) marks it dirty. */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Notifications for a single property (any fieldId other than _all) are ignored, so the
        // handler must notify a change of itself for the texts to refresh.
        if (localFieldId != 0 || fieldId != BR._all) {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The flags are read and cleared under the lock, so a change made while binding sets a bit
        // again and is picked up on the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Listeners are set only on a full rebind because they do not depend on the handler; they
        // read mHandler when clicked.
        if ((dirtyFlags & 0x2L) != 0) {
            mboundViews[1].setOnClickListener(mBackClick);
            btnApplyOtherFamily.setOnClickListener(mUnbindClick);
        }
        // Either bit refreshes every text; e.g. setHandler leaves 0x1, and 0x1 & 0x3 is non-zero.
        if ((dirtyFlags & 0x3L) != 0) {
            MyFamilyPageHandler handler = mHandler;
            FamilyInfo info = handler == null ? null : handler.getFamilyInfo();
            String asid = info == null ? null : info.getAsid();
            String sid = info == null ? null : info.getSid();
            TextViewBindingAdapter.setText(mboundViews[2], info == null ? null : info.getName());
            // the sid is shown when there is no asid
            TextViewBindingAdapter.setText(mboundViews[3], "ID:" + (TextUtils.isEmpty(asid) ? sid : asid));
            TextViewBindingAdapter.setText(mboundViews[4], info == null ? null : info.getFamilyTypeName());
            TextViewBindingAdapter.setText(mboundViews[5], String.format(mboundViews[5].getResources().getString(
                    R.string.family_artist_count), info == null ? null : info.getSingerAmount()));
            TextViewBindingAdapter.setText(mboundViews[6], String.format(mboundViews[6].getResources().getString(
                    R.string.family_members_count), info == null ? 0 : info.getAmount()));
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callerView) {
        // The handler is read once into a local; with no handler the click is ignored.
        MyFamilyPageHandler handler = mHandler;
        if (handler == null) {
            return;
        }
        if (sourceId == 1) {
            handler.onBackPress();
        } else {
            handler.unbind();
        }
    }
}
