/*
 * The photo source menu: "take a photo" and
 * "choose a photo" over the bottom of the screen, handed to PhotoUtil as EventData 5004 (camera) and
 * 5003 (album). Without the camera permission it is asked for with PhotoUtil.REQUEST_CAMERA; the
 * screen's answer reaches PhotoUtil.onRequestPermissionsResult, which posts 5004 then.
 */
package rc.letshow.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.EventData;
import rc.letshow.ui.R;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.PhotoUtil;

/**
 * Two entries plus cancel in a full-screen translucent dialog. Every tap, including one on the
 * backdrop, dismisses it; a pick is passed on as an EventBus event rather than handled here.
 */
public class PhotoDialogFragment extends DialogFragment implements View.OnClickListener {

    /** albumOnly: no camera entry. */
    public static PhotoDialogFragment newInstance(boolean albumOnly) {
        PhotoDialogFragment fragment = new PhotoDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("albumOnly", albumOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The translucent, title-less full-screen theme lets popup_bottom_menu cover the screen
        // and show only its bottom menu.
        return new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.popup_bottom_menu, container, false);
        // The root's own clicks go to onClick with an id that matches neither button, so a tap
        // outside the buttons just dismisses.
        root.setOnClickListener(this);
        // The menu's title row is not used here.
        root.findViewById(R.id.tv_title).setVisibility(View.GONE);
        TextView camera = (TextView) root.findViewById(R.id.btn_1);
        camera.setText(R.string.take_photo);
        camera.setVisibility(getArguments().getBoolean("albumOnly") ? View.GONE : View.VISIBLE);
        camera.setOnClickListener(this);
        TextView album = (TextView) root.findViewById(R.id.btn_2);
        album.setText(R.string.choose_album);
        album.setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_1) {
            // With the permission granted the camera event is posted at once; otherwise the
            // request goes through the activity, so the answer comes back to its
            // onRequestPermissionsResult with the REQUEST_CAMERA code.
            if (PermissionUtils.hasSelfPermissions(getActivity(), Manifest.permission.CAMERA)) {
                EventBus.getDefault().post(new EventData(5004));
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PhotoUtil.REQUEST_CAMERA);
            }
        } else if (v.getId() == R.id.btn_2) {
            // The album needs no permission check here.
            EventBus.getDefault().post(new EventData(5003));
        }
        // Reached on every click, cancel and backdrop included, and also while a permission
        // request is still open.
        dismissAllowingStateLoss();
    }
}
