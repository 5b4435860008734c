/*
 * Wraps a native image-filter library. A chain of filter ids is fixed at construction, and the
 * param methods set the input, render and output sizes, pixel types and transforms. Each frame
 * then goes through write, process, render and read, and dispose ends the object's use. The int
 * constants are the codes these methods take. Every method except the constructor is native.
 */
package com.obtalin.mopi;

public class Filters {
    /**
     * Filter ids for the array passed to create. CameraGLSurfaceView uses 0 and
     * BEAUTIFYFIVE_FILTER.
     */
    public static final int BILATERAL_FILTER =                   1;
    public static final int BLENDALPHA_FILTER =                  2;
    public static final int RETRO_FILTER =                       3;
    public static final int LORDKELVIN_FILTER =                  4;
    public static final int WALDEN_FILTER =                      5;
    public static final int INKWELL_FILTER =                     6;
    /**
     * GRAY has the same value as INKWELL_FILTER, so both select the same filter.
     */
    public static final int GRAY =                               6;
    public static final int NASHVILLE_FILTER =                   7;
    public static final int COLLAGE_FILTER =                     8;
    public static final int LUMINANCE_FILTER =                   9;
    public static final int BEAUTIFYONE_FILTER =                 10;
    public static final int BEAUTIFYTWO_FILTER =                 11;
    public static final int BEAUTIFYTHREE_FILTER =               12;
    public static final int BEAUTIFYFOUR_FILTER =                13;
    public static final int BEAUTIFYFIVE_FILTER =                14;
    public static final int I420TORGBA_FILTER =                  15;
    public static final int RGBATOYUV_FILTER =                   16;
    public static final int ARGBTORGBA_FILTER =                  17;
    public static final int BGRATORGBA_FILTER =                  18;
    public static final int YV12TORGBA_FILTER =                  19;

    //Transforms
    public static final int NO_FILTER =                     0;
    /**
     * Transform codes, passed as arrays to setInputParams and setOutputParams. ROTATE_90_CLOCKWISE
     * goes alone to setRenderParams and shares the value 0 with NO_FILTER.
     */
    public static final int FLIP_UPSIDE_DOWN =              1;
    public static final int FLIP_MIRROR =                   2;
    public static final int ROTATE_90_CLOCKWISE =           0;

    //input_type & output_type
    public static final int RGBA =            0;
    public static final int ARGB =            1;
    public static final int BGRA =            2;
    public static final int I420 =            3;
    public static final int NV21 =            4;
    public static final int YV12 =            5;
    
    private long context;

    static {
        // Loaded once when the class is first initialized, before any native method can run.
        System.loadLibrary("mopij");
    }

    public Filters(int width, int height, int filters[]) {
        // create gets the same arguments, and its int result is not kept.
        create(width, height, filters);
    }

    public static native int getVersion(byte[] version);

    public native int create(int width, int height, int[] filters);

    public native int setInputParams(int width, int height, int type, int transform[]);
 
    public native int setLuminanceBrightness(int id, float brightness);

    public native int setLuminanceContrast(int id, float contrast);    

    public native int setBilateralDistance(int id, float distance);

    public native int setBilateralHorizontal(int id);

    public native int setBilateralVertical(int id);

    public native int setBlendAlphaWatermark(int id, int width, int height, int leftpos, int toppos, byte[] watermark);

    public native int setBlendAlphaAlpha(int id, float alpha);

    public native int setCollagePlacement(int id, int index, int x, int y, int z);

    public native int setCollageCover(int id, int index, int z, byte[] cover);

    public native int setOutputParams(int width, int height, int type, int transform[]);

    public native int setRenderParams(int width, int height, int transform);

    /**
     * In CameraGLSurfaceView, write takes a whole camera frame and read fills a buffer sized for
     * the output, width*height*3/2 bytes for I420.
     */
    public native int write(byte[] data_in);

    public native int process();

    public native int switchFrameBuffer();

    public native int render();

    public native int read(byte[] data_out);

    /**
     * After dispose, CameraGLSurfaceView drops this object and builds a new one for any later use.
     */
    public native int dispose();

}
