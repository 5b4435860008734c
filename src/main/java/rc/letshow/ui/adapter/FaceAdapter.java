/*
 * The adapter of one page of the emoji panel:
 * a face with a drawable (emoji, and the delete key) shows as its image, a text face (cmoji) as its
 * text; EmojiController sizes the cells with setChildSize once the panel height is known.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rc.letshow.api.model.face.FaceInfo;

public class FaceAdapter extends BaseAdapter {
    private final Context context;
    private final List<FaceInfo> faces;
    /**
     * These defaults apply until setChildSize is called, and every cell gets them in getView.
     */
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public FaceAdapter(Context context, List<FaceInfo> faces) {
        this.context = context;
        this.faces = faces;
    }

    public void setChildSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Notifying makes the list call getView again, so cells already on screen take the new
        // size too.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null face list counts as empty instead of throwing.
        return faces == null ? 0 : faces.size();
    }

    @Override
    public FaceInfo getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Keeping image cells and text cells in separate view types means a recycled convertView
        // is always of the kind built for this position, which is what the casts in getView rely
        // on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A nonzero resource id means a drawable face (type 0); otherwise the face is drawn from
        // its text (type 1).
        return getItem(position).m_nResId != 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaceInfo face = getItem(position);
        View view = convertView;
        if (face.m_nResId != 0) {
            ImageView image = view == null ? new ImageView(context) : (ImageView) view;
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(face.m_nResId);
            view = image;
        } else {
            TextView text = view == null ? new TextView(context) : (TextView) view;
            text.setGravity(Gravity.CENTER);
            // Text faces get an opaque white background, while image faces keep none.
            text.setBackgroundColor(0xFFFFFFFF);
            text.setText(face.m_strTip);
            view = text;
        }
        // New layout params are set on every call, so a recycled cell picks up the latest
        // setChildSize values.
        view.setLayoutParams(new AbsListView.LayoutParams(width, height));
        return view;
    }
}
