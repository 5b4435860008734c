/*
 * The pending-application page: the family
 * the user applied to, shown by FamilyApplyingHandler through the act_family_applying binding, and
 * read again whenever the page comes back to the front.
 */
package rc.letshow.ui;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import rc.letshow.ui.databinding.ActFamilyApplyingBinding;
import rc.letshow.ui.viewmodles.FamilyApplyingHandler;

public class FamilyApplyingActivity extends BaseActivity {

    /**
     * Kept beyond create so the page can ask it to refresh when it returns.
     */
    private FamilyApplyingHandler handler;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        ActFamilyApplyingBinding binding = DataBindingUtil.setContentView(this, R.layout.act_family_applying);
        handler = new FamilyApplyingHandler(this);
        // The binding gets the handler, which supplies what the layout shows.
        binding.setHandler(handler);
    }

    @Override
    protected void onActivityRestart() {
        super.onActivityRestart();
        // Re-reading is left to the handler; this screen only says when, after the base class's
        // restart work.
        handler.refresh();
    }
}
