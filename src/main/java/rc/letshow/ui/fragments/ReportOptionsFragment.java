/*
 * The report panel: a live room bottom panel
 * listing the reasons a user can be reported for; choosing one reports the user (ReportUi, which
 * adds a snapshot of the live video) and closes the panel.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.util.ReportUi;

/**
 * A bottom panel with one row per reason from R.array.report_reasons plus cancel. The user
 * reported is chosen when a row is tapped, from the params set for this showing if they carry a
 * uid, or else from the creation arguments.
 */
public class ReportOptionsFragment extends LiveBottomFloatFragment implements View.OnClickListener {

    /**
     * One key serves both the arguments bundle and the params bundle.
     */
    private static final String UID = "uid";

    /**
     * The only view getMonitorViews reports, so taps on it do not close the panel.
     */
    private View mMonitorView;

    /**
     * The panel that reports uid; params with a "uid" given when it is shown report that user
     * instead.
     */
    public static ReportOptionsFragment createInstance(long uid) {
        ReportOptionsFragment fragment = new ReportOptionsFragment();
        Bundle args = new Bundle();
        args.putLong(UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_options_bottom_float, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMonitorView = view.findViewById(R.id.monitorView);
        // One option row is inflated per reason string, and each is added to this container in
        // array order.
        ViewGroup options = (ViewGroup) view.findViewById(R.id.report_options);
        for (String reason : getResources().getStringArray(R.array.report_reasons)) {
            TextView option = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_bottom_option, options, false);
            option.setText(reason);
            // The reason text doubles as the tag; onClick treats a view with a String tag as a
            // reason and passes that text on.
            option.setTag(reason);
            option.setOnClickListener(this);
            options.addView(option);
        }
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof String) {
            Bundle params = getParams() != null && getParams().containsKey(UID) ? getParams() : getArguments();
            // With neither bundle available the uid is 0.
            long uid = params != null ? params.getLong(UID) : 0;
            // Runs only for views given a String tag in onViewCreated; any other click just closes
            // the panel below.
            new ReportUi().reportProcess((String) v.getTag(), uid);
        }
        // The panel closes after every click, whether or not a report was sent.
        hideFragment(true);
    }

    @Override
    public View[] getMonitorViews() {
        // Null until the view has been created.
        return mMonitorView == null ? null : new View[]{mMonitorView};
    }
}
