/*
 * Callbacks a swipe list sends to its owner for row open, move, close and dismiss, front and back
 * clicks, choice mode and list edges; onChangeSwipeMode alone returns a value, an int for each
 * position.
 */
package rc.letshow.ui.component.swipelistview;

public interface SwipeListViewListener {
	void onLastListItem();
	void onFirstListItem();
	void onStartOpen(int position, int action, boolean right);
	int onChangeSwipeMode(int position);
	void onStartClose(int position, boolean right);
	void onClickFrontView(int position);
	void onClickBackView(int position);
	void onOpened(int position, boolean toRight);
	void onClosed(int position, boolean fromRight);
	void onChoiceStarted();
	void onChoiceEnded();
	void onChoiceChanged(int position, boolean selected);
	void onListChanged();
	void onMove(int position, float x);
	void onDismiss(int[] reverseSortedPositions);
}
