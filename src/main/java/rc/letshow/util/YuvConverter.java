/*
 * Wraps the native "yuv" library to convert frames between ABGR and I420 byte arrays. A native
 * context handle is created on construction and freed by release. While the handle is zero, both
 * conversions return -1 without calling native code.
 */
package rc.letshow.util;

public class YuvConverter {
	static {
		// The library loads once, when the class initializes, so a missing library makes the class
		// fail to load.
		System.loadLibrary("yuv");
	}
	
	private long mContext = 0;

	public YuvConverter()
	{
		mContext = init();
	}
	
	public int convertAbgrToI420(final byte[] abgr,
			final byte[] i420, final int width, final int height,
			final boolean abgr_has_stride, final boolean i420_has_stride) {
		if(mContext != 0)
		return convertAbgrToI420(mContext, abgr, i420, width, height, abgr_has_stride, i420_has_stride);
		
		return -1;
	}

	public int convertI420ToAbgr(final byte[] i420,
			final byte[] abgr, final int width, final int height,
			final boolean i420_has_stride, final boolean abgr_has_stride) {
		if(mContext != 0)
		return convertI420ToAbgr(mContext, i420, abgr, width, height, i420_has_stride, abgr_has_stride);
		
		return -1;
	}
	
	public void release()
	{
		release(mContext);
		// Zeroing the handle makes every later conversion return -1.
		mContext = 0;
	}

	private native long init();

	private native int release(long context);

	private native int convertAbgrToI420(long context,
			final byte[] abgr, final byte[] i420, final int width, final int height,
			boolean abgr_has_stride, boolean i420_has_stride);

	private native int convertI420ToAbgr(long context,
			final byte[] i420, final byte[] abgr, final int width, final int height,
			boolean i420_has_stride, boolean abgr_has_stride);
}
