/*
 * The plain loading dialog: the loading
 * dialog the app already has, AlertLoadingDialog, with its default tip, cancelable, and no
 * listener.
 */
package rc.letshow.ui.dialog;

import android.os.Bundle;

public class LoadingDialog extends AlertLoadingDialog {

    /**
     * setArguments must be called before the fragment is added to a manager; doing it in the
     * constructor guarantees that order.
     */
    public LoadingDialog() {
        // AlertLoadingDialog reads its options from the arguments; empty ones give the defaults.
        setArguments(new Bundle());
    }
}
