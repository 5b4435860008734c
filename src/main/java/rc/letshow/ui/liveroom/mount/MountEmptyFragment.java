/*
 * The empty mount page: the page that
 * MountViewAdapter shows for a mount list that has come and holds no mount.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;

public class MountEmptyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching here as well would add it twice.
        return inflater.inflate(R.layout.fragment_mount_empty, container, false);
    }
}
