/*
 * The adapter of the followed singers: each
 * row's front view (frontId: face, nick, live mark) covers its back view (backId: watch, profile and
 * unfollow buttons, tagged with the FollowInfo for the click listener). A swipe to the left on the
 * list, or a tap on the front, slides the front aside; at most `limit` rows stay open, the oldest
 * closing first.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.ui.R;
import rc.letshow.ui.model.FollowInfo;

/**
 * Lays out one followed singer per row and is also the list's touch listener, turning horizontal
 * swipes into opening or closing rows.
 */
public class MyFollowsAdapter extends BaseAdapter implements View.OnTouchListener {
    private final Context context;
    private final int layoutId;
    private final int frontId;
    private final int backId;
    /**
     * A private copy of the follows, so changes to the caller's list do not reach this one.
     */
    private final List<FollowInfo> follows = new ArrayList<>();
    /** uids of the open rows, the newest last. */
    private final LinkedList<Long> opened = new LinkedList<>();
    /**
     * With the default of 1, opening a row closes the one that was open.
     */
    private int limit = 1;
    private AbsListView listView;
    private View.OnClickListener listener;
    /**
     * The x of the last ACTION_DOWN; onTouch measures the swipe from here.
     */
    private float downX;

    public MyFollowsAdapter(Context context, int layoutId, int frontId, int backId) {
        this.context = context;
        this.layoutId = layoutId;
        this.frontId = frontId;
        this.backId = backId;
    }

    public void setFollows(ArrayList<FollowInfo> list) {
        follows.clear();
        // list must not be null. The rows are not redrawn here, so the caller must notify the
        // adapter.
        follows.addAll(list);
        opened.clear();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setAbsListView(AbsListView listView) {
        this.listView = listView;
        // onTouch reads listView, so swipes work only after this call.
        listView.setOnTouchListener(this);
    }

    public void deleteSinger(long uid) {
        // Walks backwards, so removing a row does not shift the next one out of the scan; every
        // row with this uid goes.
        for (int i = follows.size() - 1; i >= 0; i--) {
            if (follows.get(i).uid == uid) {
                follows.remove(i);
            }
        }
        // The long uid is boxed to Long, so this removes by value rather than by index.
        opened.remove(uid);
        notifyDataSetChanged();
    }

    public void gc() {
        if (listView != null) {
            // Unhooks the touch listener so the list no longer calls back into this adapter; the
            // list is not notified of the cleared rows.
            listView.setOnTouchListener(null);
            listView = null;
        }
        listener = null;
        follows.clear();
    }

    @Override
    public int getCount() {
        return follows.size();
    }

    @Override
    public FollowInfo getItem(int position) {
        return follows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by uid, not by position.
        return getItem(position).uid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        final FollowInfo info = getItem(position);
        ViewGroup back = (ViewGroup) row.findViewById(backId);
        // The watch button's visibility is set before measuring, so the width below counts it only
        // when the singer is live.
        back.findViewById(R.id.btn_forward_live).setVisibility(info.live == 1 ? View.VISIBLE : View.GONE);
        int width = 0;
        // Adds up the measured widths of the visible back buttons. With buttons of 60, 60 and 80
        // px, the front slides by -200 and uncovers exactly the back.
        for (int i = 0; i < back.getChildCount(); i++) {
            View button = back.getChildAt(i);
            // Every back button carries the row's FollowInfo, so the shared listener can tell
            // which singer was pressed.
            button.setTag(info);
            button.setOnClickListener(listener);
            if (button.getVisibility() == View.VISIBLE) {
                button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width += button.getMeasuredWidth();
            }
        }
        View front = row.findViewById(frontId);
        front.setTranslationX(opened.contains(info.uid) ? -width : 0);
        // A tap on the front opens a closed row or closes an open one.
        front.setOnClickListener(v -> toggle(info.uid, !opened.contains(info.uid)));
        ImageLoader.getInstance().displayImage(info.face, (ImageView) front.findViewById(R.id.iv_face));
        ((TextView) front.findViewById(R.id.tv_nick)).setText(info.nick);
        front.findViewById(R.id.tv_isliving).setVisibility(info.live == 1 ? View.VISIBLE : View.GONE);
        return row;
    }

    private void toggle(long uid, boolean open) {
        // Removing first means reopening a row moves it to the newest end of opened.
        opened.remove(uid);
        if (open) {
            opened.add(uid);
            while (opened.size() > limit) {
                // Closes the oldest rows beyond limit. With limit 1, opening A and then B leaves
                // only B open.
                opened.removeFirst();
            }
        }
        notifyDataSetChanged();
    }

    /** A horizontal swipe over a row opens it (to the left) or closes it (to the right). */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // The row is found from the down x and the up y.
            int position = listView.pointToPosition((int) downX, (int) event.getY());
            // Only a move of more than three times the touch slop counts as a swipe, and only over
            // a real row; a left swipe (dx < 0) opens it and a right swipe closes it.
            if (Math.abs(dx) > 3 * ViewConfiguration.get(context).getScaledTouchSlop()
                    && position >= 0 && position < follows.size()) {
                toggle(follows.get(position).uid, dx < 0);
                // Consumes the ACTION_UP that ended the swipe.
                return true;
            }
        }
        // Other touches are not consumed, so the list still scrolls and handles taps.
        return false;
    }
}
