/*
 * The album page of the "me" screen: the
 * caller's photo wall (PGetPhotoWall) in a grid after an "add" cell, which picks local images
 * (LocalImageActivity with "forAlbumImg") for AlbumPhotoManager to upload; photos still uploading
 * are shown dimmed. Tapping a photo shows it large until a tap or Back; a long press offers to
 * delete it (PDelPhoto). On another user's screen it shows that user's wall, with no "add" cell
 * and no delete.
 */
package rc.letshow.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.AlbumPhotoManager;
import rc.letshow.http.OnUploadStateListener;
import rc.letshow.http.URL_API;
import rc.letshow.manager.LocalAlbumManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.model.LocalAlbumInfo.LocalImageInfo;
import rc.letshow.ui.model.PhotoInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;

public class UserAlbumFragment extends BaseFragment implements OnUploadStateListener {
    /**
     * Task ids for the two requests, kept so onDestroyView can remove any still pending.
     */
    private static final int TASK_PHOTO_WALL = 4140;
    private static final int TASK_DEL_PHOTO = 4146;
    private static final int COLUMNS = 3;

    /**
     * Shared upload manager; this fragment is registered as its upload listener from onCreateView
     * until onDestroyView.
     */
    private final AlbumPhotoManager manager = AlbumPhotoManager.ins();
    private BaseAdapter adapter;
    /**
     * Full-size viewer laid over the grid; hidden unless a photo is tapped.
     */
    private ImageView preview;
    private int uid;
    /** The caller's own album keeps the manager's list (uploads included) and the "add" cell. */
    private boolean mine;
    /**
     * For the own album this is the list returned by manager.getPhotos, otherwise a fresh list.
     * update refills it in place, so the adapter always reads the same object.
     */
    private List<PhotoInfo> photos;
    private AlertDialog deleteDialog;

    /**
     * The uid travels in the arguments, so it survives the fragment being recreated.
     */
    public static UserAlbumFragment createIns(int uid) {
        UserAlbumFragment fragment = new UserAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Square cell side, e.g. 1080 px / 3 = 360 px.
        final int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        uid = getArguments().getInt("uid");
        mine = uid == UserInfoManager.getInstance().getMyUid();
        photos = mine ? manager.getPhotos() : new ArrayList<PhotoInfo>();
        // Offset of the first photo: 1 when the add cell takes position 0, else 0.
        final int first = mine ? 1 : 0;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The add cell counts as one item: 5 photos give 6 cells in the own album.
                return photos.size() + first;
            }

            @Override
            public PhotoInfo getItem(int position) {
                // Null marks the add cell; position 3 in the own album maps to photos[2].
                return position < first ? null : photos.get(position - first);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(getActivity());
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                PhotoInfo photo = getItem(position);
                // The recycled view may still have a pending load from a photo; cancelling it
                // keeps that image from landing on the add icon.
                if (photo == null) {
                    ImageLoader.getInstance().cancelDisplayTask(view);
                    view.setImageResource(R.drawable.ic_add_pic);
                    view.setAlpha(1f);
                } else {
                    ImageLoader.getInstance().displayImage(photo.getImg(), view);
                    // Any state but normal, such as uploading or upload error, is drawn at 40%
                    // opacity.
                    view.setAlpha(photo.state == PhotoInfo.STATE_NORMAL ? 1f : 0.4f);
                }
                return view;
            }
        };
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The add cell opens the picker with forAlbumImg so its picks go to LocalAlbumManager,
            // where onActivityResult collects them.
            if (position < first) {
                Bundle args = new Bundle();
                args.putBoolean("forAlbumImg", true);
                AppUtils.startActivityForResult(getActivity(), LocalImageActivity.class, args);
            } else {
                // A photo tap loads the same image into the overlay and shows it.
                ImageLoader.getInstance().displayImage(photos.get(position - first).getImg(), preview);
                preview.setVisibility(View.VISIBLE);
            }
        });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            final PhotoInfo photo = (PhotoInfo) adapter.getItem(position);
            // Deleting is offered only in the own album and only for photos in normal state, so
            // the add cell, uploads and failed uploads are skipped; returning false leaves the
            // press unconsumed.
            if (!mine || photo == null || photo.state != PhotoInfo.STATE_NORMAL) {
                return false;
            }
            deleteDialog = Alert.show(getActivity(), R.string.alert_title_text, R.string.album_delete_photo, R.string.confirm,
                    R.string.cancel, v -> {
                        deleteDialog.dismiss();
                        delete(photo);
                    }, v -> deleteDialog.dismiss(), true);
            // Consuming the long press keeps the grid from also treating it as a tap.
            return true;
        });
        preview = new ImageView(getActivity());
        preview.setBackgroundColor(Color.BLACK);
        preview.setVisibility(View.GONE);
        preview.setOnClickListener(v -> onBackPress());
        FrameLayout root = new FrameLayout(getActivity());
        root.addView(grid);
        // Added after the grid so it draws above it and takes its touches while visible.
        root.addView(preview);
        manager.addListener(this);
        // First wall request; until it returns, the own album shows whatever the manager's list
        // already holds.
        update();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregisters and drops both tasks before the views go away.
        manager.removeListener(this);
        TaskManager.getInstance().delTask(TASK_PHOTO_WALL);
        TaskManager.getInstance().delTask(TASK_DEL_PHOTO);
        super.onDestroyView();
    }

    /** Removes the photo from the wall; the wall is read again once the server confirms. */
    private void delete(PhotoInfo photo) {
        // The query holds cmd and id; the token tail is appended, then the whole is base64-encoded
        // and put after the base URL.
        String param = HttpUtil.addParam(HttpUtil.addParam("", "cmd", URL_API.PDelPhoto), "id", String.valueOf(photo.id));
        HttpJsonTask task = new HttpJsonTask(TASK_DEL_PHOTO, URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler((HttpJsonTask.HttpResponseHandler) (taskId, code, json) -> {
            Response response = new Response(json);
            if (response.isSuccess()) {
                update();
            } else {
                // On failure the wall is left as it is and the server's message is shown.
                response.showMessage();
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /** Reads the photo wall again; photos still uploading stay in front. */
    public void update() {
        String param = HttpUtil.addParam("", "cmd", URL_API.PGetPhotoWall);
        if (!mine) {
            // Only another user's wall names a singerUid; the own wall sends just the command.
            param = HttpUtil.addParam(param, "singerUid", String.valueOf(uid));
        }
        HttpJsonTask task = new HttpJsonTask(TASK_PHOTO_WALL, URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler((HttpJsonTask.HttpResponseHandler) (taskId, code, json) -> {
            Response response = new Response(json);
            // A reply that arrives while adapter is unset is ignored, and a failed read leaves the
            // grid unchanged.
            if (response.isSuccess() && adapter != null) {
                List<PhotoInfo> wall = response.getListFrom(PhotoInfo.class, "data.list");
                photos.clear();
                if (mine) {
                    // Uploads are put back first because clearing the list drops them too; e.g. 2
                    // uploading and 7 on the wall give 9 photos, with the uploads in cells 1 and 2
                    // after the add cell.
                    photos.addAll(manager.getUploadingPhotos());
                }
                // A reply without data.list empties the wall but keeps the uploads.
                photos.addAll(wall == null ? new ArrayList<PhotoInfo>() : wall);
                adapter.notifyDataSetChanged();
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /** Closes the large photo; false when none is open. */
    public boolean onBackPress() {
        if (preview != null && preview.getVisibility() == View.VISIBLE) {
            preview.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** The images picked in LocalImageActivity are uploaded. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picks are read from LocalAlbumManager, where LocalImageActivity left them for the
        // album path.
        List<LocalImageInfo> picked = LocalAlbumManager.ins().getSelected();
        // Any other request, a cancel, or no picks ends here, with the picks left in place.
        if (requestCode != AppUtils.DEAULT_REQUEST_CODE || resultCode != Activity.RESULT_OK || AppUtils.isEmpty(picked)) {
            return;
        }
        // Each pick becomes an uploading placeholder keyed by its file path, which onFail later
        // matches.
        List<PhotoInfo> photos = new ArrayList<>();
        for (LocalImageInfo image : picked) {
            PhotoInfo photo = new PhotoInfo();
            photo.filePath = image.path;
            photo.state = PhotoInfo.STATE_UPLOADING;
            photos.add(photo);
        }
        // Clearing the picks keeps a later result from uploading them again.
        LocalAlbumManager.ins().setSelected(null);
        manager.addNeedUpload(photos);
        manager.upload(picked);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgress(String filePath, long progress, long max) {
    }

    @Override
    public void onSuccess(String filePath, String result) {
        // Any finished upload rereads the whole wall; the file path is not used.
        update();
    }

    @Override
    public void onFail(String filePath, int httpCode, String result, Exception e) {
        // Every entry with the failed file's path is marked, so repeated picks of one file all
        // show the error state; such photos stay dimmed and get no delete dialog.
        for (PhotoInfo photo : manager.getPhotos()) {
            if (filePath.equals(photo.filePath)) {
                photo.state = PhotoInfo.STATE_UPLOAD_ERR;
            }
        }
        adapter.notifyDataSetChanged();
    }
}
