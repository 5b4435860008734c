/*
 * The one-to-one chat screen: ChatFragment for
 * the intent's "uid" and "name" (IntentHelper.startChatActivity) as the whole screen. The photo
 * picking that ChatController starts from this activity reports back here, so results and
 * permission answers are handed on to the fragment, and so is Back.
 */
package rc.letshow.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import rc.letshow.ui.BaseActivity;

/**
 * Hosts ChatFragment in android.R.id.content and passes results, permission answers and Back on to
 * it.
 */
public class ChatActivity extends BaseActivity {

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // After recreation the fragment manager restores the fragment, so a new one is added only
        // when none is found, and none is stacked over the restored one.
        if (chat() == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    ChatFragment.createInstance(intent.getIntExtra("uid", 0), intent.getStringExtra("name"))).commit();
        }
    }

    private ChatFragment chat() {
        // The fragment is looked up by its container rather than kept in a field, so after
        // recreation this is the restored instance.
        return (ChatFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, then the fragment gets the same request code, result code and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (chat() != null) {
            chat().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (chat() != null) {
            chat().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment's onBackPressed returns true when it consumed Back. Otherwise, or with no
        // fragment, the activity's default Back applies.
        if (chat() == null || !chat().onBackPressed()) {
            super.onBackPressed();
        }
    }
}
