/*
 * Stateless helpers: MD5 and SHA-256 hashing to hex, a symmetric authCrypto that encrypts or
 * decrypts with an RC4 keystream plus a hash check, reflective lookup of static int fields, and
 * stack-trace text. The hash methods all go through the private digest and hex helpers. authCrypto
 * builds its keys with md5hash and uses Base64 for the text form of the cipher bytes.
 */
package rc.letshow.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import rc.letshow.common.base64.Base64;

/**
 * Static helpers: hashes, the "authcode" cipher that the HTTP API takes for passwords, verify
 * codes and the device id, resource ids looked up by name, and error texts.
 */
public class Utils {
    private static final String TAG = "Utils";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    public static boolean isEmptyStr(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5hash(String text) {
        return hex(digest("MD5", text.getBytes(UTF8)));
    }

    /**
     * Upper-case hex MD5 of the text's UTF-8 bytes (md5hash gives the lower-case form).
     */
    public static String md5sum(String text) {
        return md5hash(text).toUpperCase(Locale.US);
    }

    /**
     * Upper-case hex MD5 of the file's content; "" when the file can't be read.
     */
    public static String md5sum(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // The file is streamed in 8 KiB chunks, so a large file is never held in memory whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
            }
            return hex(md.digest()).toUpperCase(Locale.US);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // read already
                }
            }
        }
    }

    /**
     * Lower-case hex SHA-256 of the text's UTF-8 bytes.
     */
    public static String sha256Crypto(String text) {
        return hex(digest("SHA-256", text.getBytes(UTF8)));
    }

    /**
     * The "authcode" cipher. Encoding gives 4 random key characters, then Base64 without padding
     * of an RC4-style stream over a 10-digit expiry time (0: none; else expiry seconds from now),
     * the first 16 hex of md5(text + keyb) and the text. Decoding gives back the text, or "" when
     * it is expired or does not check out.
     */
    public static String authCrypto(String text, boolean encode, String key, int expiry) {
        // keya and keyb come from the two 16-character halves of md5(key), each hashed again. keyb
        // is used as the bytes of its 32 hex characters in the check value.
        String k = md5hash(key);
        String keya = md5hash(k.substring(0, 16));
        byte[] keyb = md5hash(k.substring(16)).getBytes(LATIN1);
        // keyc is always 4 characters. When encoding, it is the last 4 hex digits of md5 of the
        // current nanoTime, so equal texts encrypt differently. When decoding, it is the 4
        // characters the encoder put in front, and a text shorter than 4 throws
        // StringIndexOutOfBoundsException.
        String keyc = encode ? md5hash(String.valueOf(System.nanoTime())).substring(28) : text.substring(0, 4);
        // The RC4 key is the 64 ASCII bytes of keya followed by md5(keya + keyc), so each keyc
        // gives a different keystream.
        byte[] cryptKey = (keya + md5hash(keya + keyc)).getBytes(LATIN1);
        long now = System.currentTimeMillis() / 1000L;
        if (encode) {
            byte[] body = text.getBytes(UTF8);
            // The head is 26 characters: 10 digits of absolute expiry seconds, then 16 hex of
            // md5(body + keyb). For example, expiry 3600 at now 1000 gives "0000004600", and
            // expiry 0 gives "0000000000".
            String head = String.format(Locale.US, "%010d", expiry > 0 ? now + expiry : 0)
                    + hex(digest("MD5", concat(body, keyb))).substring(0, 16);
            byte[] data = concat(head.getBytes(LATIN1), body);
            rc4(cryptKey, data);
            // Padding is dropped. Base64.decode stops at a pad and needs none, since it works from
            // the accumulated bits.
            return keyc + Base64.encode(data).replace("=", "");
        }
        byte[] data = Base64.decode(text.substring(4).getBytes(LATIN1));
        rc4(cryptKey, data);
        // Fewer than 26 bytes cannot hold the head, so the text is rejected.
        if (data.length < 26) {
            return "";
        }
        byte[] body = new byte[data.length - 26];
        System.arraycopy(data, 26, body, 0, body.length);
        String head = new String(data, 0, 26, LATIN1);
        long time;
        try {
            time = Long.parseLong(head.substring(0, 10));
        } catch (NumberFormatException e) {
            return "";
        }
        // The text is accepted only when the expiry is 0 or still in the future and the stored
        // check equals one recomputed from the decrypted body. A wrong key garbles both the time
        // and the check, so it fails here or in the parse above.
        if ((time == 0 || time > now) && head.substring(10).equals(hex(digest("MD5", concat(body, keyb))).substring(0, 16))) {
            return new String(body, UTF8);
        }
        return "";
    }

    /**
     * The value of the public static int field that name names in cls (an R class), or def when
     * there is none; a miss is logged.
     */
    public static int getStaticIntValue(Class<?> cls, String name, int def) {
        return getStaticIntValue(cls, name, def, true);
    }

    /**
     * As getStaticIntValue(cls, name, def), logging a miss only when logMiss is true.
     */
    public static int getStaticIntValue(Class<?> cls, String name, int def, boolean logMiss) {
        try {
            // getField finds public fields only, inherited ones included. A missing, non-static or
            // non-int field throws, and every such failure yields def.
            return cls.getField(name).getInt(null);
        } catch (Exception e) {
            if (logMiss) {
                LogUtil.w(TAG, "getStaticIntValue: no %s.%s", cls.getSimpleName(), name);
            }
            return def;
        }
    }

    /**
     * The throwable's stack trace, causes included, as text.
     */
    public static String getError(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace writes the causes and suppressed exceptions as well as the trace itself.
        e.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Runs RC4: key scheduling permutes a 256-entry box from the key, then each data byte is XORed
     * in place with the next keystream byte. Running it again with the same key restores the data,
     * which is how authCrypto both encrypts and decrypts.
     */
    private static void rc4(byte[] key, byte[] data) {
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // & 0xff turns a signed key byte into 0..255, so the sum and the box index stay
            // non-negative.
            j = (j + box[i] + (key[i % key.length] & 0xff)) % 256;
            int t = box[i];
            box[i] = box[j];
            box[j] = t;
        }
        for (int i = 0, a = 0, j = 0; i < data.length; i++) {
            a = (a + 1) % 256;
            j = (j + box[a]) % 256;
            int t = box[a];
            box[a] = box[j];
            box[j] = t;
            data[i] ^= box[(box[a] + box[j]) % 256];
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            // The checked exception becomes unchecked so callers need no try; every Java platform
            // is required to provide MD5 and SHA-256.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes two lower-case digits per byte, high nibble first; byte 0x0a gives "0a". The
            // masks drop the sign extension of negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
