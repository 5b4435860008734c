/*
 * Gathers incoming byte chunks into one fixed-size frame and hands back that same array each time
 * it fills, carrying any leftover input over to the next fill call.
 */
package rc.letshow.util;

public class BufferBox {
	private int fillIndex = 0;
	private int dataIndex = 0;
	private int mBufferLength;
	private byte[] mBuffers;
	
	private byte[] mDataToFill;
	
	public BufferBox(int bufferLength){
		mBufferLength = bufferLength;
		mBuffers = new byte[mBufferLength];
	}
	
	public void setDataToFill(byte[] data){
		dataIndex = 0;
		mDataToFill = data;
	}
	
	/** Returns the full buffer once enough data is gathered, otherwise null. */
	public byte[] fill(){
		byte[] result = null;
		if(mDataToFill != null){
			// Example with length 10, fillIndex 6 and an 8-byte chunk: 14 > 10, so 4 bytes are
			// copied, the frame is returned and dataIndex becomes 4. The next call copies the
			// remaining 4 and returns null.
			int newFilledIndex = (fillIndex + (mDataToFill.length - dataIndex));
			if(newFilledIndex > mBufferLength){
				int copyLen = mBufferLength - fillIndex;
				System.arraycopy(mDataToFill, dataIndex, mBuffers, fillIndex, copyLen);
				fillIndex = 0;
				dataIndex += copyLen;
				// The returned array is reused, so the caller must consume it before the next fill
				// overwrites it.
				result = mBuffers;
			}else{
				System.arraycopy(mDataToFill, dataIndex, mBuffers, fillIndex, mDataToFill.length - dataIndex);
				fillIndex = newFilledIndex;
				if(fillIndex == mBufferLength){
					fillIndex = 0;
					dataIndex = 0;
					mDataToFill = null;
					result = mBuffers;
				}
			}
		}
		return result;
	}
	
	public void reset(){
		fillIndex = 0;
		dataIndex = 0;
	}
	
	public void clear() {
		mBuffers = null;
		mDataToFill = null;
	}
}
