/*
 * Checks the app's encoders from both ends: a password reset whose fields the server must open,
 * the authCrypto round trip with right and wrong keys, and the Base64 class against the JDK's
 * encoder. The reset test depends on call order: the verify code is fetched before the two resets
 * that use it.
 */
package rc.letshow.common.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.common.base64.Base64;
import rc.letshow.controller.ResetPasswordController;

/** The Base64 and "authcode" texts that the account and HTTP code send. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AuthcodeTest {

    @Test
    public void passwordResetSendsFieldsTheServerCanOpen() {
        AppHost.start();
        String[] code = {null};
        // Integer.MIN_VALUE marks that no result came yet, since 0 and 1054 are both real results.
        int[] result = {Integer.MIN_VALUE};
        ResetPasswordController reset = new ResetPasswordController(new ResetPasswordController.ResetPasswordCallback() {
            @Override
            public void onGetVerifyCode(int r, String validate) {
                // A nonzero result becomes "failed r", which fails the six-digit check below with
                // that text as its message.
                code[0] = r == 0 ? validate : "failed " + r;
            }

            @Override
            public void onResetPassword(int r) {
                result[0] = r;
            }
        });
        reset.getPasswordVerifyCode("912000004", "886");
        assertTrue(AppHost.waitFor(() -> code[0] != null, 5000));
        assertTrue(code[0], code[0].matches("\\d{6}"));

        // a code the server did not issue does not open its verifyCode field
        reset.resetPassword("912000004", "dave-pass", code[0].equals("000000") ? "111111" : "000000", "886");
        assertTrue(AppHost.waitFor(() -> result[0] != Integer.MIN_VALUE, 5000));
        assertEquals(1054, result[0]);
        // Reset so the next wait sees only the second reset's result.
        result[0] = Integer.MIN_VALUE;
        reset.resetPassword("912000004", "dave-pass", code[0], "886");
        assertTrue(AppHost.waitFor(() -> result[0] != Integer.MIN_VALUE, 5000));
        assertEquals(0, result[0]);
    }

    @Test
    public void authcodeOpensOnlyWithItsKey() {
        String text = "pässwörd-1";
        String once = Utils.authCrypto(text, true, "482913", 0);
        String twice = Utils.authCrypto(text, true, "482913", 0);
        // Two encryptions of the same text differ, yet both open with the same key, so each output
        // carries something that varies per call.
        assertNotEquals(once, twice);
        assertEquals(text, Utils.authCrypto(once, false, "482913", 0));
        assertEquals(text, Utils.authCrypto(twice, false, "482913", 0));
        // A wrong key, or a text with its last two characters cut, gives the empty string rather
        // than an exception.
        assertEquals("", Utils.authCrypto(once, false, "482914", 0));
        assertEquals("", Utils.authCrypto(once.substring(0, once.length() - 2), false, "482913", 0));
    }

    @Test
    public void base64IsTheStandardAlphabetBothWays() {
        for (String s : new String[] {"", "a", "ab", "abc", "cmd=PGetBaseInfo&nick=Zoë ♪&uid=10002"}) {
            // Lengths 0 to 3 cover every padding case, and the last input adds multibyte UTF-8
            // text.
            assertEquals(java.util.Base64.getEncoder().encodeToString(s.getBytes(UTF_8)), Base64.encode(s));
            assertEquals(s, Base64.decode(Base64.encode(s)));
        }
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        // All 256 byte values go through encode and back as bytes.
        assertArrayEquals(all, Base64.decode(Base64.encode(all).getBytes(UTF_8)));
        // wrapped lines and left-out padding, as other encoders send them
        assertEquals("abcd", Base64.decode("YWJj\r\nZA"));
    }
}
