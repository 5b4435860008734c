/*
 * The phone region picker: the regions of
 * R.array.region_shortcut / region_num / region_name as "+number name", the current one checked.
 * A pick goes to the listener set, or else to the activity when it is one.
 */
package rc.letshow.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.ui.R;
import rc.letshow.ui.model.PhoneRegion;
import rc.letshow.util.ResourceUtils;

/**
 * Regions and labels are built together from three string arrays, index by index, so row i of the
 * list is regions.get(i). The current region is kept across view recreation and can be changed
 * from outside through setCurRegion.
 */
public class PhoneRegionFragment extends BaseFragment {

    public interface OnPhoneRegionChangeListener {
        void onPhoneRegionChange(PhoneRegion region);
    }

    /**
     * Refilled on every onCreateView; its order matches the list rows.
     */
    private final List<PhoneRegion> regions = new ArrayList<>();
    /**
     * Starts as the value passed to newInstance, then follows each pick or setCurRegion call.
     */
    private PhoneRegion curRegion;
    private OnPhoneRegionChangeListener listener;
    private ListView list;

    /**
     * The region is stored as a Parcelable and read back only when no current region has been set
     * yet.
     */
    public static PhoneRegionFragment newInstance(PhoneRegion curRegion) {
        PhoneRegionFragment fragment = new PhoneRegionFragment();
        Bundle args = new Bundle();
        args.putParcelable("region", curRegion);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPhoneRegionChangeListener(OnPhoneRegionChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An explicitly set listener wins over the activity; the activity is used only when none
        // has been set and it implements the interface.
        if (listener == null && context instanceof OnPhoneRegionChangeListener) {
            listener = (OnPhoneRegionChangeListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String[] codes = ResourceUtils.getStringArray(R.array.region_shortcut);
        String[] numbers = ResourceUtils.getStringArray(R.array.region_num);
        String[] names = ResourceUtils.getStringArray(R.array.region_name);
        List<String> labels = new ArrayList<>();
        // Cleared first, so that recreating the view does not append a second copy of every
        // region.
        regions.clear();
        // The length of region_shortcut drives the loop, so the three arrays must have the same
        // length and order or the entries mix.
        for (int i = 0; i < codes.length; i++) {
            regions.add(new PhoneRegion(names[i], numbers[i], codes[i]));
            // A number "1" and name "A" would give the label "+1 A".
            labels.add("+" + numbers[i] + " " + names[i]);
        }
        list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The pick is stored before the listener is called, so it survives while the view is
            // rebuilt.
            curRegion = regions.get(position);
            if (listener != null) {
                listener.onPhoneRegionChange(curRegion);
            }
        });
        // An existing curRegion, either an earlier pick or a value from setCurRegion, wins over
        // the argument.
        if (curRegion == null && getArguments() != null) {
            curRegion = getArguments().getParcelable("region");
        }
        setCurRegion(curRegion);
        return list;
    }

    public void setCurRegion(PhoneRegion region) {
        curRegion = region;
        // Found with indexOf, that is by PhoneRegion.equals against the regions built from the
        // arrays; -1 when the region is null or not among them.
        int index = region == null ? -1 : regions.indexOf(region);
        // Before the list exists, or when there is no match, only curRegion is stored;
        // onCreateView applies it later.
        if (list != null && index >= 0) {
            list.setItemChecked(index, true);
            // Besides checking the row, the list scrolls to it so the current region is in sight.
            list.setSelection(index);
        }
    }
}
