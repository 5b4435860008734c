/*
 * The local friend search screen:
 * LocalSearchFriendsFragment as the whole screen, in the mode without a callback (a found friend's
 * chat opens as an activity and the search finishes this one).
 */
package rc.letshow.ui.im;

import android.os.Bundle;

import rc.letshow.ui.BaseActivity;

public class LocalSearchFriends extends BaseActivity {

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // android.R.id.content is the window's own root, so no layout is set; the check stops a
        // fragment restored after re-creation from being added a second time.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LocalSearchFriendsFragment()).commit();
        }
    }
}
