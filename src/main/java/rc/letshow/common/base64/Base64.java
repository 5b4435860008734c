/*
 * Converts between text or bytes and Base64 using the alphabet and pad character held by Shared.
 * encode packs every 3 input bytes into 4 characters, padding a short last group. decode rebuilds
 * bytes by collecting 6 bits per recognised character and writing a byte whenever 8 are pending.
 * The String overloads wrap the byte forms with UTF-8 and turn null into "".
 */
package rc.letshow.common.base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Base64 over Strings (UTF-8), with Shared's alphabet and '=' padding. Used for the HTTP "param"
 * field, for protocol text fields and for cache file names.
 */
public class Base64 {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        return text == null ? "" : encode(text.getBytes(UTF8));
    }

    public static String encode(byte[] data) {
        // Every started 3-byte group yields 4 characters; for example, 4 bytes give (4 + 2) / 3 *
        // 4 = 8.
        StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = Math.min(3, data.length - i);
            int bits = (data[i] & 0xff) << 16;
            if (n > 1) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            if (n > 2) {
                bits |= data[i + 2] & 0xff;
            }
            for (int k = 0; k < 4; k++) {
                // A group of n bytes fills n + 1 characters from its 24 bits, top 6 bits first,
                // and the remaining places get the pad. For example, a single byte gives two
                // characters and two pads.
                out.append(k <= n ? Shared.chars.charAt((bits >> (18 - 6 * k)) & 0x3f) : Shared.pad);
            }
        }
        return out.toString();
    }

    /**
     * Decodes to a UTF-8 String; "" for null.
     */
    public static String decode(String text) {
        return text == null ? "" : new String(decode(text.getBytes(UTF8)), UTF8);
    }

    /**
     * Characters outside the alphabet (line breaks, a '+' that became a space) are skipped, and
     * decoding stops at the first pad.
     */
    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (byte b : data) {
            if (b == Shared.pad) {
                break;
            }
            int v = Shared.chars.indexOf(b);
            if (v < 0) {
                continue;
            }
            // Only the lowest count bits of bits are still pending, and write keeps just the low 8
            // bits of its argument, so older bits drop away without a mask. For example, after two
            // characters count is 12: one byte is written and 4 bits remain.
            bits = bits << 6 | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write(bits >> count);
            }
        }
        return out.toByteArray();
    }
}
