/*
 * Callback given an audio sample format, then byte chunks with lengths.
 */
package com.example.miravideo;

public interface IMiraVoiceSupplier {
    void onVoiceConfigInit(final int sampleRate, final int channels, final int format);
    void supplyVoice(final byte[] data, final int length);
}
