/*
 * Specializes the loading controller for a RecyclerView with id simple_rcy_list as the content
 * view, and forwards the adapter, layout manager, scroll listener and item decorations to it. The
 * divider and spacing helpers act only after a matching layout manager has been set.
 */
package rc.letshow.controller;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import rc.letshow.ui.R;
import rc.letshow.ui.component.DividerItemDecoration;
import rc.letshow.ui.component.GridItemDecoration;
import rc.letshow.util.Util;

/**
 * Description: 基于简单加载视图的自动加载和展示
 */
public class SimpleRecyclerViewController extends SimpleLoadingController {

    /**
     * Assigned lazily in getTargetView during the superclass constructor; it has no initializer,
     * so that assignment survives.
     */
    private RecyclerView rcyView;

    public SimpleRecyclerViewController(View view) {
        super(view);
    }

    @Override
    public View getTargetView() {
        if (rcyView == null) {
            rcyView = (RecyclerView) root.findViewById(R.id.simple_rcy_list);
        }
        return rcyView;
    }

    public RecyclerView getRecyclerView() {
        return rcyView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        rcyView.setAdapter(adapter);
    }

    public void setLinearDivider(int colorId, boolean hasTopEdge, boolean hasBottomEdge) {
        // Does nothing without a LinearLayoutManager; GridLayoutManager extends
        // LinearLayoutManager, so grids pass this check too. Each call adds one more decoration.
        if (rcyView.getLayoutManager() == null || !(rcyView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        rcyView.addItemDecoration(new DividerItemDecoration(context, colorId, hasTopEdge, hasBottomEdge));
    }

    public void setLinearDivider(Drawable drawable, float dpHeight, boolean hasTopEdge, boolean hasBottomEdge) {
        if (rcyView.getLayoutManager() == null || !(rcyView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        rcyView.addItemDecoration(new DividerItemDecoration(drawable, Util.dip2px(context, dpHeight), hasTopEdge, hasBottomEdge));
    }

    /**
     * Spacing is converted from dp to pixels, and the span count is read at call time, so changing
     * the spans later does not update this decoration.
     */
    public void setGridCloumnSpace(int dpSpacing, boolean hasEdge) {
        if (rcyView.getLayoutManager() == null || !(rcyView.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }
        rcyView.addItemDecoration(new GridItemDecoration(((GridLayoutManager) rcyView.getLayoutManager())
                .getSpanCount(), Util.dip2px(context, dpSpacing), hasEdge));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        rcyView.setLayoutManager(layoutManager);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return rcyView.getLayoutManager();
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        rcyView.addOnScrollListener(listener);
    }

    /**
     * Same as showTarget, so the switch is posted to the root.
     */
    public void showList() {
        showTarget();
    }
}
