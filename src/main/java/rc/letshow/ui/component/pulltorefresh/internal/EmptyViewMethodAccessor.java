package rc.letshow.ui.component.pulltorefresh.internal;

import android.view.View;

/**
 * Gives access to a view's empty-view setters.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Internal setter, separate from the public setEmptyView below.
	 */
	public void setEmptyViewInternal(View emptyView);

	public void setEmptyView(View emptyView);

}
