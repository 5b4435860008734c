/*
 * Static text helpers: a Base64-plus-XOR encoding pair, digit grouping, truncation and masking of
 * nicknames, mobile numbers and URLs, removal of bracketed smile tags, parsing of friend-request
 * XML into a list, clipboard copy, and bracketed dumps of int, long and byte arrays. Each method
 * works on its own and keeps no state apart from the constant key bytes that encode and decode
 * share. Most string methods return an empty string for null or empty input instead of throwing,
 * while getUrls returns null in that case.
 */
package rc.letshow.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import rc.letshow.AppApplication;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.SAXParserHelper;

public class StringUtils {

    private static final String key = "STRING_XOR_KEY_PLACEHOLDER";
    private static final Charset charset = Charset.forName("UTF-8");
    /**
     * The key bytes are derived once in UTF-8. Both encode and decode XOR every data byte with
     * each of these bytes in turn, so the two methods stay inverses only while they share this
     * array.
     */
    private static byte[] keyBytes = key.getBytes(charset);

    /**
     * Base64-encodes the value, then XORs each byte of the Base64 text with every key byte in
     * sequence. That equals a single XOR with the combined XOR of all key bytes. decode undoes
     * these steps in the opposite order.
     */
    public static String encode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        byte[] data = Base64.encode(value).getBytes(charset);
        int len = data.length;
        for (int i = 0; i < len; i++) {
            for (byte keyByte : keyBytes) {
                data[i] = (byte) (data[i] ^ keyByte);
            }
        }
        return new String(data);
    }

    /**
     * Applies the same XOR pass as encode, which cancels itself because XOR is its own inverse,
     * and then Base64-decodes the restored text.
     */
    public static String decode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        byte[] data = value.getBytes(charset);
        int len = data.length;
        for (int i = 0; i < len; i++) {
            for (byte b : keyBytes) {
                data[i] = (byte) (data[i] ^ b);
            }
        }
        return new String(Base64.decode(data));
    }

    /**
     * Inserts a comma every three characters counted from the right, so "1234567" becomes
     * "1,234,567". The string is reversed to "7654321" and cut into "765", "432" and "1". These
     * are joined as "765,432,1" and reversed back, which leaves the short chunk on the left.
     */
    public static String joinBycomma(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        String reverse = new StringBuffer(str).reverse().toString();
        int length = str.length();
        int left = 0, right = 0;
        StringBuffer sb = new StringBuffer();
        while (left < length) {
            // left is advanced before it is used, so left - 3 is the start of the chunk. The last
            // chunk is clamped to length.
            if ((left += 3) >= length) {
                right = length;
            } else {
                right = left;
            }
            sb.append(reverse.substring(left - 3, right)).append(",");
        }
        // Drops the comma added after the final chunk. The loop runs at least once for non-empty
        // input, so sb always holds a comma here.
        String ret = sb.toString().substring(0, sb.length() - 1);
        return new StringBuffer(ret).reverse().toString();
    }

    public static String subNickName(String nickName, int existLen) {
        return subNickName(nickName, existLen, null);
    }

    /**
     * Cuts the name at the first '@', then truncates it to existLen characters and appends endSign
     * only when it cut something. The trim runs last. For example, ("alice@x", 3, "...") gives
     * "ali...".
     */
    public static String subNickName(String nickName, int existLen, String endSign) {
        if (TextUtils.isEmpty(nickName)) {
            return "";
        }

        if (nickName.contains("@")) {
            nickName = nickName.substring(0, nickName.indexOf("@"));
        }

        if (nickName.length() > existLen) {
            nickName = nickName.substring(0, existLen);
            if(!TextUtils.isEmpty(endSign)) {
                nickName += endSign;
            }
        }

        return nickName.trim();
    }

    /**
     * Returns at most the first existLen characters. existLen must not be negative, because
     * substring would then throw.
     */
    public static String subString(String str, int existLen) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        if(str.length() >= existLen) {
            return str.substring(0, existLen);
        }

        return str;
    }

    /**
     * Formats seconds as zero-padded mm:ss without wrapping minutes into hours, so 3725 gives
     * "62:05". Zero or negative input gives "00:00".
     */
    public static String formatTime(long progress_sec) {

        if(progress_sec <= 0) {
            return "00:00";
        }

        long min = progress_sec / 60;
        long sec = progress_sec % 60;

        String minStr = min >= 10 ? String.valueOf(min) : ("0" + min);
        String secStr = sec >= 10 ? String.valueOf(sec) : ("0" + sec);

        return minStr + ":" + secStr;
    }

    /**
     * Replaces every character except the last four with '*'. For example, "13812345678" (11
     * characters) becomes seven stars followed by "5678". Strings of four or fewer characters are
     * returned unchanged.
     */
    public static String formatMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return "";
        }
        int length = mobile.length();

        if (length > 4) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length - 4; i++) {
                builder.append("*");
            }
            builder.append(mobile.substring(length - 4, length));
            return builder.toString();
        } else {
            return mobile;
        }
    }

    /**
     * True only when the whole string is one result/item element with these six child tags in
     * exactly this order and nothing between the tags. matches() needs a full match, and '.' does
     * not match line breaks.
     */
    public static boolean isXmlResult(String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }

        String regex = "<result><item><nick>.*</nick><extra>.*</extra><type>.*</type><account>.*</account><nickto>.*</nickto><accountto>.*</accountto></item></result>";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(data);
        return m.matches();
    }

    /**
     * Deletes every [vsmile=/{...][/vsmile] tag. The body may not contain '[' or ']', so a tag
     * with nested brackets is left in place.
     */
    public static String filtrateVsmile(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return "";
        }

        String regex = "\\[vsmile=/\\{[^\\[\\]]*\\]\\[/vsmile\\]";
        return Pattern.compile(regex).matcher(msg).replaceAll("");
    }
    /**
     * Linear search by equals that returns the first matching position. It returns -1 when either
     * argument is null or nothing matches. Null entries in sKeys simply do not match, because
     * equals is called on data.
     */
    public static int indexOf(String[] sKeys, String data) {
        if (data == null || sKeys == null) {
            return -1;
        }

        for (int i = 0; i < sKeys.length; ++i) {
            if (data.equals(sKeys[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses reqInfo.xmlString with a SAX handler set up for FriendRequestInfo and the end tag
     * "item", then copies the uid onto each parsed entry. Each entry is prepended to list, so
     * later items end up before earlier ones. Any exception is printed and swallowed.
     */
    public static void parseXml(OriReqInfo reqInfo, List<FriendRequestInfo> list) {

        try {
            SAXParserHelper<FriendRequestInfo> saxParserHelper = new SAXParserHelper<FriendRequestInfo>();
            saxParserHelper.setClassName(FriendRequestInfo.class);
            saxParserHelper.setEndName("item");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Turning off external entities stops the parser from loading outside resources named
            // in the XML. A parser that rejects these feature names throws, and that is ignored so
            // parsing still goes ahead.
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // parser does not support these features
            }
            xr.setContentHandler(saxParserHelper);

            xr.parse(new InputSource(new StringReader(reqInfo.xmlString)));

            List<FriendRequestInfo> parserList = saxParserHelper.getParserList();

            if (AppUtils.isEmpty(parserList)) {
                return;
            }

            Map<String, FriendRequestInfo> temp = new HashMap<String, FriendRequestInfo>();
            for (FriendRequestInfo info : parserList) {
                String account = info.account;
                // An account already added in this parse is skipped through temp. The contact
                // check uses reqInfo.uid, which is the same for every item in this loop.
                if (temp.get(account) == null
                        && !ContactListManager.ins().hasContact(reqInfo.uid)) {
                    info.uid = reqInfo.uid;
                    list.add(0, info);
                    temp.put(account, info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<String> getUrls(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        List<String> ret = new ArrayList<String>();
        String regex = "(http://|ftp://|https://|www){0,1}[^\\u4e00-\\u9fa5\\s]+?\\.([a-zA-Z]{1,4})[^\\u4e00-\\u9fa5\\s]*";
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            ret.add(matcher.group());
        }
        return ret;
    }

    /**
     * Rebuilds the text with each URL from getUrls replaced by "***". Each search starts where the
     * previous replacement ended. If anything throws, text is not reassigned and the input comes
     * back unchanged.
     */
    public static String hideUrls(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        List<String> urls = getUrls(text);
        if (urls != null && urls.size() > 0) {
            try {
                StringBuilder builder = new StringBuilder();
                int lastIndex = 0;
                for (String url : urls) {
                    LogUtil.d("hideUrls", "url:%s", url);
                    // In this method, lastIndex marks the end of the text already copied or
                    // replaced.
                    if (lastIndex < text.length() - 1) {
                        int index = text.indexOf(url, lastIndex);
                        if (index != -1) {
                            if (index > lastIndex) {
                                String beforeStr = text.substring(lastIndex, index);
                                builder.append(beforeStr);
                            }
                            builder.append("***");
                            // Moving lastIndex past the match keeps the next indexOf from finding
                            // the same occurrence again, so repeated URLs are replaced in the
                            // order they appear.
                            lastIndex = index + url.length();
                        }
                    }
                }
                if (lastIndex < text.length() - 1) {
                    builder.append(text.substring(lastIndex));
                }
                text = builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Replaces each smile tag with a localized string resource.
     */
    public static String cutSmile(String text) {
        return replaceSmile(text, ResourceUtils.getString(R.string.msg_cut_vsmile));
    }

    /**
     * Uses the same tag rule as filtrateVsmile, but for [smile=/{...][/smile]. replace is a regex
     * replacement, so Matcher treats '$' and '\' in it specially.
     */
    public static String replaceSmile(String text, String replace) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String regex = "\\[smile=/\\{[^\\[\\]]*\\]\\[/smile\\]";
        return Pattern.compile(regex).matcher(text).replaceAll(replace);
    }

    public static int calculateLengthWithSmile(String text) {
        // Counts each smile tag as eight characters by putting an eight-character placeholder in
        // its place, so "hi" plus one tag measures 10.
        return replaceSmile(text, "12345678").length();
    }

    public static void copy(CharSequence content) {
        // Puts content on the system clipboard as plain text labelled "copy", then shows a short
        // centred tip.
        ClipboardManager cm = (ClipboardManager) AppApplication.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData instance = ClipData.newPlainText("copy", content);
        cm.setPrimaryClip(instance);
        TipHelper.showShort(R.string.copy_over, Gravity.CENTER);
    }

    /**
     * Formats the number with thousands separators.
     */
    public static String toDollorFormat(long price) {
        // The pattern groups digits by three, so 1234567 gives "1,234,567", using the default
        // locale's grouping separator.
        DecimalFormat decimalFormat = new DecimalFormat(",###,###");
        return decimalFormat.format(price);
    }

    /**
     * Writes the values as "[a,b,c]". The trailing comma is deleted only when at least one value
     * was appended, so an empty array gives "[]". A null array throws.
     */
    public static String from(int[] data) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (long value : data) {
            builder.append(value).append(',');
        }
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(']');
        return builder.toString();
    }


    public static String from(long[] data) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (long value : data) {
            builder.append(value).append(',');
        }
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Prints count bytes, starting at start, as lowercase hex without padding, so {10, -1} gives
     * "[a,ff]". The range from start to start + count must lie inside data.
     */
    public static String from(byte[] data, int start, int count) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = start; i < start + count; ++i) {
            builder.append(String.format("%x", data[i])).append(',');
        }
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(']');
        return builder.toString();
    }
}
