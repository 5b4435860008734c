/*
 * Lays out every item of a BaseAdapter in one row of equal-width children, without scrolling. It
 * registers a DataSetObserver on its adapter, so notifyDataSetChanged or notifyDataSetInvalidated
 * rebinds the children through invalidateChildren. Child i is passed back to getView as the
 * convert view, and new views are appended with zero width and weight 1. Click listeners go only
 * to children present when setOnItemClickListener runs, so it must be called after setAdapter has
 * created them.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import rc.letshow.common.utils.LogUtil;

public class SimpleGridView extends LinearLayout {
    private BaseAdapter mAdapter;
    private OnItemClickListener mItemClickListener;
    private int middlePadding;

    /**
     * Both callbacks rebind in place using the adapter stored in mAdapter.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateChildren(mAdapter);
            LogUtil.d("SimpleGridView", "onChanged" + this);
        }

        @Override
        public void onInvalidated() {
            invalidateChildren(mAdapter);
            LogUtil.d("SimpleGridView", "onInvalidated" + this);
        }
    };

    public SimpleGridView(Context context) {
        super(context);
    }

    public SimpleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(BaseAdapter adapter) {
        // The old adapter is unregistered first so its data changes stop rebinding this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        if (adapter != null) {
            mAdapter = adapter;
            adapter.registerDataSetObserver(mObserver);
        }


        invalidateChildren(adapter);
    }

    /**
     * The spacing takes effect at the next rebind, so it should be set before setAdapter or before
     * a data change.
     */
    public void setMiddlePadding(int padding) {
        middlePadding = padding;
    }

    private void invalidateChildren(BaseAdapter adapter) {
        int total = adapter.getCount();
        for (int i = 0; i < total; i++) {
            View child = null;
            // The existing child at the same index is handed to getView as the convert view, so an
            // adapter such as MountPagerItemAdapter only rebinds it.
            if (getChildCount() > i) {
                child = getChildAt(i);
            }

            child = adapter.getView(i, child, this);
            LayoutParams layoutParams;
            // A view with no parent is new and gets added; an existing child that comes back only
            // has its params reset. Width 0 with weight 1 splits the row evenly: three items in a
            // 300-pixel row get 100 each before margins.
            if (child.getParent() == null) {
                layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;

                addView(child, layoutParams);
            } else {
                layoutParams = (LayoutParams) child.getLayoutParams();
                layoutParams.width = 0;
                layoutParams.weight = 1;
            }

            // Margins go only between items: with 3 items and a padding of 8, items 0 and 1 get
            // rightMargin 8 and the last gets none.
            if (middlePadding > 0 && i < total - 1) {
                layoutParams.rightMargin = middlePadding;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
        if (listener != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View customView = getChildAt(i);
                // Captured per child so the click reports that child's index. The id passed on is
                // the view's own id, not the adapter's item id.
                final int pos = i;
                customView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onItemClick(SimpleGridView.this, v, pos, v.getId());
                    }
                });
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position, long id);
    }
}
