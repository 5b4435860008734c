/*
 * The grouped RecyclerView adapter: each
 * SimpleGroup shows as a title row followed by its children's rows, and child clicks are reported
 * with the group and child positions.
 */
package rc.letshow.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.ui.model.SimpleGroup;

public abstract class BaseGroupRecyclerAdapter<G, C> extends RecyclerView.Adapter<BaseGroupRecyclerAdapter<G, C>.Holder> {

    /**
     * View types: a group's title row, and the rows of its children.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;

    /**
     * Row positions are never stored but worked out from this list on each call, so changes to it
     * or to a group's children must be followed by one of the notify methods here.
     */
    private final List<SimpleGroup<G, C>> mGroups = new ArrayList<>();
    private OnChildClickListener mOnChildClickListener;

    public interface OnChildClickListener {
        void onChildClick(View v, int groupPosition, int childPosition);

        /**
         * Returning true consumes the long press.
         */
        boolean onChildLongClick(View v, int groupPosition, int childPosition);
    }

    public abstract int getGroupResId();

    public abstract int getChildResId();

    public abstract void onBindGroupHolder(Holder holder, G group, int groupPosition);

    public abstract void onBindChildHolder(Holder holder, C child, int groupPosition, int childPosition);

    @Override
    public int getItemCount() {
        int count = 0;
        for (SimpleGroup<G, C> group : mGroups) {
            // Each group adds its title row plus its children; groups with 2 and 0 children give 3
            // + 1 = 4 rows.
            count += 1 + group.getChildrenCount();
        }
        return count;
    }

    /**
     * The row of the group's title.
     */
    private int getGroupStart(int groupPosition) {
        // Sums the rows of the groups before this one. With children counts 2 and 0, group 2
        // starts at row 3 + 1 = 4.
        int start = 0;
        for (int i = 0; i < groupPosition; i++) {
            start += 1 + mGroups.get(i).getChildrenCount();
        }
        return start;
    }

    /**
     * {group, child} for a row; child is -1 for a title row; null for no row.
     */
    private int[] locate(int position) {
        if (position < 0) {
            return null;
        }
        // Subtracts each group's rows until the position falls inside one. With groups of 2 and 3
        // children, row 4 leaves 1 after group 0's 3 rows and gives {1, 0}; row 3 gives {1, -1},
        // group 1's title.
        for (int i = 0, size = mGroups.size(); i < size; i++) {
            int rows = 1 + mGroups.get(i).getChildrenCount();
            if (position < rows) {
                return new int[]{i, position - 1};
            }
            position -= rows;
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Expects a position inside the rows; locate returns null for any other.
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = viewType == TYPE_GROUP ? getGroupResId() : getChildResId();
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        final Holder holder = new Holder(view);
        // Only child rows get listeners; title rows take no clicks.
        if (viewType == TYPE_CHILD) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time; a holder that shows no row has
                    // position -1, which locate turns into null, and the click is ignored.
                    int[] pos = locate(holder.getAdapterPosition());
                    if (mOnChildClickListener != null && pos != null && pos[1] >= 0) {
                        mOnChildClickListener.onChildClick(v, pos[0], pos[1]);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int[] pos = locate(holder.getAdapterPosition());
                    // The long press is consumed only when a listener exists, the row is a child
                    // and the listener returns true.
                    return mOnChildClickListener != null && pos != null && pos[1] >= 0
                            && mOnChildClickListener.onChildLongClick(v, pos[0], pos[1]);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int[] pos = locate(position);
        SimpleGroup<G, C> group = mGroups.get(pos[0]);
        if (pos[1] < 0) {
            onBindGroupHolder(holder, group.getGroup(), pos[0]);
        } else {
            onBindChildHolder(holder, group.getChildAt(pos[1]), pos[0], pos[1]);
        }
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        mOnChildClickListener = listener;
    }

    public void addGroup(SimpleGroup<G, C> group) {
        addGroup(group, true);
    }

    /**
     * Adds the group at the end; without notify the caller notifies once it is done.
     */
    public void addGroup(SimpleGroup<G, C> group, boolean notify) {
        // The old row count is where the new group's title row lands.
        int start = getItemCount();
        mGroups.add(group);
        if (notify) {
            notifyItemRangeInserted(start, 1 + group.getChildrenCount());
        }
    }

    public void addGroupAtFront(SimpleGroup<G, C> group) {
        mGroups.add(0, group);
        // Every existing row moves down by the new group's row count.
        notifyItemRangeInserted(0, 1 + group.getChildrenCount());
    }

    public void removeGroup(int groupPosition) {
        int start = getGroupStart(groupPosition);
        SimpleGroup<G, C> group = mGroups.remove(groupPosition);
        // The removed range is the group's title row and all its children, starting where the
        // group began.
        notifyItemRangeRemoved(start, 1 + group.getChildrenCount());
    }

    public int indexOf(SimpleGroup<G, C> group) {
        return mGroups.indexOf(group);
    }

    /**
     * Null when there is no such group or child.
     */
    public C getChild(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= mGroups.size()) {
            return null;
        }
        SimpleGroup<G, C> group = mGroups.get(groupPosition);
        // A child position outside the group gives null as well.
        return childPosition >= 0 && childPosition < group.getChildrenCount() ? group.getChildAt(childPosition) : null;
    }

    public void clear() {
        mGroups.clear();
        notifyDataSetChanged();
    }

    /**
     * Redraws the title row, and with withChildren the group's child rows too.
     */
    public void notifyGroupChanged(int groupPosition, boolean withChildren) {
        // Without children only the title row is redrawn.
        int rows = withChildren ? 1 + mGroups.get(groupPosition).getChildrenCount() : 1;
        notifyItemRangeChanged(getGroupStart(groupPosition), rows);
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        // The added 1 skips the title row: child 2 of a group starting at row 4 is row 7.
        notifyItemChanged(getGroupStart(groupPosition) + 1 + childPosition);
    }

    /**
     * Call after the child was added to the group.
     */
    public void notifyChildInserted(int groupPosition, int childPosition) {
        notifyItemInserted(getGroupStart(groupPosition) + 1 + childPosition);
    }

    /**
     * Call after the child was removed from the group.
     */
    public void notifyChildRemoved(int groupPosition, int childPosition) {
        notifyItemRemoved(getGroupStart(groupPosition) + 1 + childPosition);
    }

    public class Holder extends RecyclerView.ViewHolder {
        /**
         * Views found by id are cached per holder, so each id is searched in the row at most once
         * while it is found.
         */
        private final SparseArray<View> mViews = new SparseArray<>();

        public Holder(View itemView) {
            super(itemView);
        }

        /**
         * Finds the view in the row once and keeps it for later binds.
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            return (V) view;
        }
    }
}
