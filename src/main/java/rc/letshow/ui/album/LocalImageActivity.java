/*
 * The picker of local images: the device's
 * images (LocalAlbumManager, all albums) in a grid, up to MAX_SELECTED picked by tapping them. "Done"
 * hands the picked images on and ends with RESULT_OK: to the chat's uploader
 * (IMImageUploader.selected, ChatController sends them), or with "forAlbumImg" to the user's album
 * (LocalAlbumManager.setSelected, UserAlbumFragment uploads them).
 */
package rc.letshow.ui.album;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.manager.LocalAlbumManager;
import rc.letshow.ui.CustomActionBarActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IMImageUploader;
import rc.letshow.ui.model.LocalAlbumInfo.LocalImageInfo;
import rc.letshow.util.PermissionUtils;

public class LocalImageActivity extends CustomActionBarActivity {
    /**
     * Caps the picks: toggle refuses a tenth image, and the done label shows the count against
     * this.
     */
    public static final int MAX_SELECTED = 9;
    private static final int COLUMNS = 4;
    private static final int REQUEST_STORAGE = 1;

    /**
     * Every local image, filled by load; the grid shows this list in order.
     */
    private final List<LocalImageInfo> images = new ArrayList<>();
    /**
     * Picked images in tap order. Each image's isSelected flag mirrors this list, and toggle keeps
     * the two in step.
     */
    private final List<LocalImageInfo> selected = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView done;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.act_fragment_holder);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText(R.string.choose_album);
        done = $(R.id.actionbar_right, v -> done());
        done.setVisibility(View.VISIBLE);
        // Square cell side from the screen width, e.g. 1080 px / 4 = 270 px, so four cells fill
        // one row.
        final int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public LocalImageInfo getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells keep their size and scale type, so only new cells set them.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(LocalImageActivity.this);
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                LocalImageInfo image = getItem(position);
                // Picked images are drawn at 40% opacity; every bind resets the alpha because
                // cells are reused.
                view.setAlpha(image.isSelected ? 0.4f : 1f);
                // The loader is given a file URI built from the image's path.
                ImageLoader.getInstance().displayImage("file://" + image.path, view);
                return view;
            }
        };
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(images.get(position)));
        ((ViewGroup) $(R.id.fragment_holder)).addView(grid);
        // Runs before any image is loaded, so Done starts disabled with a zero count.
        showCount();
        if (PermissionUtils.hasSelfPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            load();
        } else {
            // Without the permission the grid stays empty until onRequestPermissionsResult reloads
            // it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    private void load() {
        // Clearing first keeps a repeated load from doubling the list.
        images.clear();
        images.addAll(LocalAlbumManager.ins().getImages(LocalAlbumManager.ALL));
        adapter.notifyDataSetChanged();
    }

    private void toggle(LocalImageInfo image) {
        // At the cap only unpicking works: with 9 picked, tapping a tenth image does nothing,
        // while tapping a picked one frees a slot.
        if (!image.isSelected && selected.size() >= MAX_SELECTED) {
            return;
        }
        image.isSelected = !image.isSelected;
        if (image.isSelected) {
            selected.add(image);
        } else {
            selected.remove(image);
        }
        showCount();
        // Redraws all cells so the tapped one shows its new opacity.
        adapter.notifyDataSetChanged();
    }

    private void showCount() {
        done.setText(getString(R.string.ok) + " (" + selected.size() + "/" + MAX_SELECTED + ")");
        // Done is enabled only while at least one image is picked.
        done.setEnabled(!selected.isEmpty());
    }

    private void done() {
        if (getIntent().getBooleanExtra("forAlbumImg", false)) {
            // The album path hands over a copy of the picks through setSelected.
            LocalAlbumManager.ins().setSelected(new ArrayList<>(selected));
        } else {
            // The chat path appends to the uploader's existing list rather than replacing it.
            IMImageUploader.ins().selected.addAll(selected);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied request loads nothing, leaving the grid empty.
        if (requestCode == REQUEST_STORAGE && PermissionUtils.verifyPermissions(grantResults)) {
            load();
        }
    }
}
