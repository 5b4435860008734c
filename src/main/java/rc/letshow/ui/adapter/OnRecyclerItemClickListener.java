/*
 * The row click listener of BaseRecyclerAdapter (not in the first
 * commit).
 */
package rc.letshow.ui.adapter;

import android.view.View;

public interface OnRecyclerItemClickListener {
    /**
     * Receives a tap on a row, with the clicked view and that row's position.
     */
    void onClick(View view, int position);

    /**
     * Returning true consumes the long press.
     */
    boolean onLongClick(View view, int position);
}
