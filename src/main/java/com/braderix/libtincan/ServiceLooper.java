/*
 * Declares static native entry points into the libtincan library, which is loaded once when the
 * class initialises: setup, teardown, a private run loop, and a pulse call that returns a flag.
 */
package com.braderix.libtincan;

public class ServiceLooper {
    static {
        System.loadLibrary("libtincan");
    }

    /**
     * 函数名：Init()
     * 摘要：初始化音视频
     */
    public static native void Init();

    /**
     * 函数名：Destroy()
     * 摘要：销毁资源
     */
    public static native void Destroy();

    /**
     * 函数：Run()
     */
    private static native void Run();

    /**
     * 函数：Pulse()
     */
    public static native boolean Pulse();
}
