/*
 * The egg rules screen: an overlay telling
 * how egg smashing works, taken away by a tap.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rc.letshow.ui.R;

public class EggRuleFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The rules go on top through EggsFragment's overlay helper, as their own back-stack entry, so
     * closing them leaves the eggs screen shown.
     */
    public static void show() {
        EggsFragment.showOverlay(new EggRuleFragment(), "EggRuleFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_egg_rule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the full-screen root and the close button are handed this fragment, and onClick
        // closes the overlay for either.
        $(R.id.root, this);
        $(R.id.iv_close, this);
    }

    @Override
    public void onClick(View v) {
        // Pops the top back-stack entry, which is this overlay when it was added through show().
        EggsFragment.finish(this);
    }
}
