/*
 * Shows a titleless dialog listing an array of strings. Tapping a row gives the listener the row
 * view, the row index and a caller-chosen request position, then closes the dialog. newFragment
 * puts the array and the position into the arguments and sets the listener in a field. setPosition
 * can change that position later, and show discards any exception thrown while showing.
 */
package rc.letshow.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import rc.letshow.ui.R;

public class ListDialogFragment extends DialogFragment {
    private OnListItemListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ListView root = (ListView) inflater.inflate(R.layout.simple_listview, container, false);
        final Bundle bundle = getArguments();
        // With no array there is nothing to list, so the dialog closes and returns no view.
        String[] array = bundle.getStringArray("array");
        if (array == null) {
            dismiss();
            return null;
        }
        root.setAdapter(new ArrayAdapter(getActivity(), R.layout.simple_text, R.id.text, array));
        root.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // The request position is read when the row is clicked, so a later setPosition
                    // call still takes effect.
                    mListener.onClick(view, position, bundle.getInt("position"));
                }
                dismiss();
            }
        });
        return root;
    }

    public static ListDialogFragment newFragment(String[] array, int position, OnListItemListener listener) {
        ListDialogFragment dialog = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("array", array);
        bundle.putInt("position", position);
        dialog.setArguments(bundle);
        dialog.setOnListItemListener(listener);
        return dialog;
    }

    /**
     * Does nothing on a fragment that has no arguments.
     */
    public void setPosition(int position) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        bundle.putInt("position", position);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {}
    }

    public void setOnListItemListener(OnListItemListener listener) {
        mListener = listener;
    }

    public interface OnListItemListener {
        void onClick(View view, int position, int requestPosition);
    }
}
