/*
 * Poolable record of bytes, valid length, timestamp, sync flag and an opaque tag.
 */
package com.obtalin.video.broadcast;

public class MediaData {
    public byte[] data;
    public int length;
    public int presentTime;
    public boolean syncSample;
    public Object tag;
}
