/*
 * The messages tab of MainFrame: the tab
 * activity MessageActivity is (Back leaves the app, no state is saved), showing one page under a
 * title instead of MessageActivity's own content, IMFragment with all IM tabs: here the
 * conversation list (IMMessageFragment); ImFriendsActivity shows the friends page the same way.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import rc.letshow.ui.R;

public class ImMessageActivity extends MessageActivity {

    /** Replaces MessageActivity's content, so its onActivityCreate is not called. */
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // The holder layout supplies the action bar and the fragment_holder container that the
        // page is added to.
        setContentView(R.layout.act_fragment_holder);
        // The return button is hidden because this screen is a main tab, not a page opened on top
        // of another.
        $(R.id.actionbar_return).setVisibility(View.GONE);
        ((TextView) $(R.id.actionbar_title)).setText(getPageTitle());
        // After re-creation the fragment manager puts the earlier page back into the holder, so a
        // page is added only when the holder is empty; without the check, two pages would stack.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_holder) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, createPage()).commit();
        }
    }

    /**
     * Read once in onActivityCreate as a string resource id; a subclass overrides it together with
     * createPage to show another page in the same frame.
     */
    protected int getPageTitle() {
        return R.string.message;
    }

    protected Fragment createPage() {
        return new IMMessageFragment();
    }
}
