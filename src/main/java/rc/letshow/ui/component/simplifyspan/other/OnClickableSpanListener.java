/*
 * Delivers a click on a span together with its TextView and content string.
 */
package rc.letshow.ui.component.simplifyspan.other;

import android.widget.TextView;

public interface OnClickableSpanListener {

    void onClick(TextView tv, String content);

}
