/*
 * Static helpers for the room screen. One loads a session image into an ImageView from a URL built
 * with the session id. One sends the chat input after a permission check, doubling '/' outside
 * image spans. The third returns the input's image spans sorted by position.
 */
package rc.letshow.ui.room;

import android.text.Editable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelPermissions;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class RoomUtils {
    private static final String SESSION_IMAGE_URL = "https://img.showroom.example/server/getimg.php?sid=%d&type=100";
    /**
     * Shows the default session drawable while loading, on empty URL and on failure; images are
     * cached on disk only.
     */
    private static DisplayImageOptions sessionDisplayOption = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_session_avatar)
            .showImageOnFail(R.drawable.default_session_avatar).showImageOnLoading(R.drawable.default_session_avatar)
            .cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
            .build();

    public static void displaySessionImage(ImageView target, long sessionId){
        String url = String.format(Locale.getDefault(), SESSION_IMAGE_URL, sessionId);
        ImageLoader.getInstance().displayImage(url, target, sessionDisplayOption);
    }

    /**
     * Returns true only when the text was sent, and only then clears the input; empty input and a
     * denied permission each show a tip and return false.
     */
    public static boolean sendMessage(EditText editText) {
        IClientApi clientApi = ClientApi.getInstance();
        if (clientApi == null) {
            return false;
        }
        String message = editText.getText().toString();
        if (TextUtils.isEmpty(message)) {
            TipHelper.showShort(R.string.input_empty);
            return false;
        }
        ChannelDataInfo channelDataInfo = AppData.getInstance().getChannelData();
        ChannelPermissions.TextPerm textPerm = clientApi.checkTextPerm(channelDataInfo.cid);
        if (textPerm == ChannelPermissions.TextPerm.TP_OK) {
            String msg = "";
            try {
                // Text between image spans has each "/" doubled, while span text is kept as is.
                // For example, "a/b" followed by an emoji span becomes "a//b" plus the span text.
                // Spans are sorted into text order first.
                ImageSpan[] imageSpans = RoomUtils.imageSpansInTextOrder(editText.getText());
                if (imageSpans.length > 0) {
                    int lastEndIndex = 0;
                    for (ImageSpan span : imageSpans) {
                        int startIndex = editText.getText().getSpanStart(span);
                        int endIndex = editText.getText().getSpanEnd(span);
                        msg += message.substring(lastEndIndex, startIndex).replace("/", "//");
                        msg += message.substring(startIndex, endIndex);
                        lastEndIndex = endIndex;
                    }
                    // Appends the text after the last span, escaped like the text between spans.
                    if (lastEndIndex < message.length()) {
                        msg += message.substring(lastEndIndex, message.length()).replace("/", "//");
                    }
                } else {
                    msg = message.replace("/", "//");
                }
            } catch (Exception ex) {
                // Any failure while rebuilding leaves msg empty, so nothing is sent and false is
                // returned without a tip.
                msg = "";
            }
            // An empty result returns false silently and leaves the input unchanged.
            if (msg.length() > 0) {
                editText.setText("");
                ClientApi.getInstance().PSendText(msg);
                return true;
            }
        } else {
            TipHelper.showShort(textPerm.getTip());
        }
        return false;
    }

    /** The edit text's image spans in text order; getSpans gives them in the order they were added. */
    static ImageSpan[] imageSpansInTextOrder(final Editable text) {
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        // Subtracting start offsets can't overflow, since both are non-negative positions within
        // the text.
        Arrays.sort(spans, new Comparator<ImageSpan>() {
            @Override
            public int compare(ImageSpan a, ImageSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }
}
