/*
 * Thin logging wrapper that sends debug, info and error output to LogUtil under one fixed tag.
 */
package rc.letshow.util;

import rc.letshow.common.utils.LogUtil;

/**
 * 封装Log的类
 */
public class L
{
    private static final String TAG = "MyTag";

    public static void d(String msg)
    {
        LogUtil.d(TAG, msg);
    }

    public static void i(String msg)
    {
        LogUtil.i(TAG, msg);
    }

    public static void e(Throwable throwable)
    {
        LogUtil.e(TAG, throwable);
    }
}
