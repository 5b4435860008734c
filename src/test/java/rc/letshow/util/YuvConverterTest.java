/*
 * Round-trips a 16x8 ABGR image through YuvConverter, to I420 and back, and then checks that a
 * released converter refuses work. Each 2x2 block is filled with one colour, so the quarter-size
 * chroma planes of I420 lose nothing, and every byte must come back within 3 of its original.
 */
package rc.letshow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Bitmap pixels to an encoder's I420 frame and back, as the broadcast's mask and snapshot do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YuvConverterTest {

    @Test
    public void aFrameGoesToI420AndBackUntilReleased() {
        int w = 16;
        int h = 8;
        byte[] abgr = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = (y * w + x) * 4;
                // one colour a 2x2 block, as 4:2:0 keeps it
                abgr[at] = (byte) (x / 2 * 36);
                // For example, the pixel at x=5, y=3 lies in block (2,1) and gets 72, 195, 40 and
                // 255.
                abgr[at + 1] = (byte) (255 - y / 2 * 60);
                // At the bottom-right block, 7*3*20 = 420 wraps to 164 in the byte cast. The value
                // is still uniform over the block.
                abgr[at + 2] = (byte) ((x / 2) * (y / 2) * 20);
                abgr[at + 3] = (byte) 255;
            }
        }
        YuvConverter converter = new YuvConverter();
        // I420 takes w*h bytes of Y plus two quarter planes: 128 + 32 + 32 = 192 bytes here.
        byte[] i420 = new byte[w * h * 3 / 2];
        assertEquals(0, converter.convertAbgrToI420(abgr, i420, w, h, false, false));
        byte[] back = new byte[w * h * 4];
        assertEquals(0, converter.convertI420ToAbgr(i420, back, w, h, false, true));
        for (int i = 0; i < abgr.length; i++) {
            assertTrue("byte " + i, Math.abs((abgr[i] & 0xff) - (back[i] & 0xff)) <= 3);
        }

        converter.release();
        // After release() the converter answers -1 instead of 0.
        assertEquals(-1, converter.convertAbgrToI420(abgr, i420, w, h, false, false));
    }
}
