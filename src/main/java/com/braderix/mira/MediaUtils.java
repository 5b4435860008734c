/*
 * Turns stream header payloads into Android MediaCodec formats and decoders, and sizes AudioTrack
 * playback. readAudioFormat and readVideoFormat unpack a tag body and build a MediaFormat with
 * codec-specific data. The create*Decoder methods feed a format into a MediaCodec that is
 * configured and started, and return null instead of throwing when parsing or setup fails.
 * createAudioTrack, getChannelConfig, getBytesPerSample and calculateBufferTime work together to
 * open a 16-bit PCM streaming track and express its minimum buffer in microseconds.
 */
package com.braderix.mira;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

class MediaUtils {
	public final static String TAG = "MediaUtils";
	
	/**
	 * Unpacks an audio tag and uses its whole body as the AAC csd-0 configuration. The sample rate
	 * and channel count are fixed at 44100 and 1 instead of being read from the header. Returns
	 * null if unpacking throws.
	 */
	static public MediaFormat readAudioFormat(byte[] headerData) {
		IoBuffer buffer = IoBuffer.wrap(headerData);
		MediaFormat format = null;
		AudioTag headerPacket = new AudioTag();
		try {
			headerPacket.unpack(buffer);
			format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
			format.setByteBuffer("csd-0", ByteBuffer.wrap(headerPacket.getBody()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}

	/**
	 * Unpacks a video tag, parses its body as an AVC decoder configuration, and returns the format
	 * together with the NAL length-field size. When parsing fails, the pair holds a null format
	 * and a size of 0.
	 */
	static public  Pair<MediaFormat, Integer> readVideoFormat(byte[] headerData) {
		IoBuffer buffer = IoBuffer.wrap(headerData);
		MediaFormat format = null;
		VideoTag headerPacket = new VideoTag();
		byte nal_unit_length = 0;
		try {
			headerPacket.unpack(buffer);
			buffer = IoBuffer.wrap(headerPacket.getBody());
			AVCDecoderConfiguration avcc = new AVCDecoderConfiguration();
			avcc.unpack(buffer);

			final int VIDEO_WIDTH = 480, VIDEO_HEIGHT = 360;
			// TODO:: process video resize issue
			format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VIDEO_WIDTH, VIDEO_HEIGHT);
			// The AVCC length size is the number of bytes that prefix each NAL unit in later frame
			// data, so it is handed back to the caller.
			nal_unit_length = (byte) avcc.getLengthSize();
			// Each SPS gets the four-byte Annex B start code 00 00 00 01 in front, and all of them
			// are concatenated into csd-0. PPS entries go into csd-1 the same way.
			IoBuffer sps = IoBuffer.allocate(100);
			for (int i = 0; i < avcc.getSPS().length; i++)// SequenceParameterSet
			{
				sps.put((byte) 0);
				sps.put((byte) 0);
				sps.put((byte) 0);
				sps.put((byte) 1);
				sps.put(avcc.getSPS()[i]);
			}
			// flip sets the limit to the number of bytes written, so the wrapped view covers only
			// the filled part of the 100-byte backing array.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(sps.array(), 0, sps.flip().limit()));
			IoBuffer pps = IoBuffer.allocate(100);
			for (int i = 0; i < avcc.getPPS().length; i++)// PictureParameterSet
			{
				pps.put((byte) 0);
				pps.put((byte) 0);
				pps.put((byte) 0);
				pps.put((byte) 1);
				pps.put(avcc.getPPS()[i]);
			}
			format.setByteBuffer("csd-1", ByteBuffer.wrap(pps.array(), 0, pps.flip().limit()));
		} catch (Exception e) {

			e.printStackTrace();
		}
		return new Pair<MediaFormat, Integer>(format, (int) nal_unit_length);
	}

	// TODO:: check decoder type and support

	static public MediaCodec createAudioDecoder(byte[] headerData) {
		// A null format means the header could not be parsed, so no codec is created and null is
		// returned.
		MediaFormat format = readAudioFormat(headerData);
		MediaCodec audioDecoder = null;
		if (null != format) {
			try {
				// only hand out the decoder once it has started successfully
				MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				decoder.configure(format, null, null, 0);
				decoder.start();
				audioDecoder = decoder;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return audioDecoder;
	}
	
	/**
	 * The first element of the pair is null when the header fails to parse or the codec cannot be
	 * configured or started. The second element is the NAL length size from readVideoFormat in
	 * either case.
	 */
	static public Pair<MediaCodec, Integer> createVideoDecoder(Surface surface, byte[] headerData) {
		Pair<MediaFormat, Integer> formatInfo = MediaUtils.readVideoFormat(headerData);
		MediaCodec videoDecoder = null;
		if (null != formatInfo.first) {
			try {
				MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
				decoder.configure(formatInfo.first, surface, null, 0);
				decoder.start();
				videoDecoder = decoder;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new Pair<MediaCodec, Integer>(videoDecoder, formatInfo.second);
	}
	
	/**
	 * Variant for a prebuilt format. Both format and surface must be non-null, or no decoder is
	 * attempted and null is returned.
	 */
	static public MediaCodec createVideoDecoder(MediaFormat format, Surface surface) {
		MediaCodec videoDecoder = null;
		if (null != format && null != surface) {
			try {
				MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
				decoder.configure(format, surface, null, 0);
				decoder.start();
				videoDecoder = decoder;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return videoDecoder;
	}

	/**
	 * Maps a channel count to an output channel mask. Counts other than 1, 2, 4, 6 and 8,
	 * including 0, fall back to CHANNEL_OUT_DEFAULT.
	 */
	static public int getChannelConfig(int channelCount) {
		switch (channelCount) {
		case 1:
			return AudioFormat.CHANNEL_OUT_MONO;
		case 2:
			return AudioFormat.CHANNEL_OUT_STEREO;
		case 4:
			return AudioFormat.CHANNEL_OUT_QUAD;
		case 6:
			return AudioFormat.CHANNEL_OUT_5POINT1;
		case 8:
			return AudioFormat.CHANNEL_OUT_7POINT1;
		default:
			return AudioFormat.CHANNEL_OUT_DEFAULT;
		}
	}
	
	/**
	 * Reads sample rate and channel count from the format, so both keys must be present. The track
	 * is sized at the platform minimum buffer and runs in streaming mode.
	 */
	static public AudioTrack createAudioTrack(MediaFormat audioFormat) {
		int streamType = AudioManager.STREAM_MUSIC;
		int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channelConfig = getChannelConfig(audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
		int audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormatEncoding);
		int audioType = AudioTrack.MODE_STREAM;
		return new AudioTrack(streamType, sampleRate, channelConfig, audioFormatEncoding, bufferSizeInBytes, audioType);
	}

	/**
	 * Compressed encodings and unknown values are logged and treated as 2 bytes, the same as
	 * 16-bit PCM, so the sample size returned is never zero.
	 */
	static public int getBytesPerSample(int audioFormat) {
		switch (audioFormat) {
		case AudioFormat.ENCODING_PCM_16BIT:
		case AudioFormat.ENCODING_DEFAULT:
		case AudioFormat.ENCODING_IEC61937:
			return 2;
		case AudioFormat.ENCODING_PCM_8BIT:
			return 1;
		case AudioFormat.ENCODING_PCM_FLOAT:
			return 4;
		case AudioFormat.ENCODING_AC3:
		case AudioFormat.ENCODING_E_AC3:
		case AudioFormat.ENCODING_DTS:
		case AudioFormat.ENCODING_DTS_HD:
		case AudioFormat.ENCODING_MP3:
		default:
			Log.e(TAG, "getBytesPerSample error, audioFormat:" + audioFormat);
			return 2;
		}
	}

	static public long calculateBufferTime(AudioTrack audioTrack) {
		long bufferTimeUs = 0;
		int minCacheSize = AudioTrack.getMinBufferSize(audioTrack.getSampleRate(),
				audioTrack.getChannelConfiguration(), audioTrack.getAudioFormat());
		int bytesPerSecond = audioTrack.getSampleRate() * audioTrack.getChannelCount()
				* getBytesPerSample(audioTrack.getAudioFormat());
		// The cast to long before multiplying keeps 1000000 times the buffer size from overflowing
		// int. Example: 44100 Hz stereo 16-bit gives 176400 bytes per second, so a 17640-byte
		// minimum buffer yields 100000 microseconds.
		bufferTimeUs = 1000000 * (long) minCacheSize / (long) bytesPerSecond;
		return bufferTimeUs;
	}

}
