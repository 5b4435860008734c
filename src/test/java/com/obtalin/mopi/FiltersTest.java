/*
 * Runs one synthetic NV21 camera frame through Filters in the order the camera view uses:
 * configure input, render and output, then write, process, render, read. It then checks the I420
 * result pixel by pixel. The input is 48 wide but the output 36, the left half bright and the
 * right half dark. The checks pass only if the halves come out swapped and the chroma planes keep
 * their values.
 */
package com.obtalin.mopi;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A camera frame through the filters as the camera view sets them up: NV21 in, mirrored I420 out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FiltersTest {

    @Test
    public void aFrontCameraFrameComesOutMirrored() {
        int w = 36;
        int h = 64;
        // the camera's frame: the left half bright, the right half dark, all of it blue-ish
        byte[] nv21 = new byte[48 * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < 48; x++) {
                nv21[y * 48 + x] = (byte) (x < 24 ? 200 : 40);
            }
        }
        // NV21 stores each chroma pair V first, then U.
        for (int i = 48 * h; i < nv21.length; i += 2) {
            nv21[i] = (byte) 100; // V
            nv21[i + 1] = (byte) 180; // U
        }
        Filters filters = new Filters(w, h, new int[] {Filters.BEAUTIFYFIVE_FILTER});
        filters.setInputParams(48, h, Filters.NV21, new int[] {Filters.FLIP_UPSIDE_DOWN});
        filters.setRenderParams(w * 2, h * 2, Filters.ROTATE_90_CLOCKWISE);
        // With mirroring, the input's bright left half must end up on the right of the output, as
        // the loop below expects.
        filters.setOutputParams(w, h, Filters.I420, new int[] {Filters.FLIP_UPSIDE_DOWN, Filters.FLIP_MIRROR});
        byte[] i420 = new byte[w * h * 3 / 2];
        // Each stage returns 0 on success.
        assertEquals(0, filters.write(nv21));
        assertEquals(0, filters.process());
        assertEquals(0, filters.render());
        assertEquals(0, filters.read(i420));
        filters.dispose();

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                assertEquals(x < w / 2 ? 40 : 200, i420[y * w + x] & 0xff);
            }
        }
        // I420 keeps the whole U plane before the V plane, so U starts at 36 * 64 = 2304 and V at
        // 2304 + 576 = 2880.
        assertEquals(180, i420[w * h] & 0xff);
        assertEquals(100, i420[w * h + w * h / 4] & 0xff);
    }
}
