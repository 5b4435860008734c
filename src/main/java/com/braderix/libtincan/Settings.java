/*
 * Holds process-wide stream settings in static fields with plain getters and setters. VideoUpload
 * reads the server host, port and protocol from here when it builds request URLs. Values stay
 * until changed and are shared by every caller in the process.
 */
package com.braderix.libtincan;

/**
 * 类名：Settings
 * 摘要：实现流的设置的功能
 */
public class Settings {
    private static String appIp_ = "192.168.50.32";
    private static int appPort_ = 1088;
    /**
     * Used by VideoUpload.play. VideoUpload.publish always requests rtmp, whatever this holds.
     */
    private static String protocol_ = "rtmp";
    private static String streamName_ = "braderix1";
    private static boolean haveAudio_ = true;

    public static String getStreamName() { return streamName_; }
    public static void setStreamName(String streamName) { streamName_ = streamName; }
    public static String getAppIp() { return appIp_; }
    public static void setAppIp(String appIp) { appIp_ = appIp; }
    public static int getAppPort() { return appPort_; }
    public static void setAppPort(int appPort) { appPort_ = appPort; }
    public static String getProtocol() { return protocol_; }
    public static void setProtocol(String protocol) { protocol_ = protocol; }
    public static boolean getAudio() { return haveAudio_; }
    public static void setAudio(boolean haveAudio) { haveAudio_ = haveAudio; }
}
