/*
 * Record of one pulled message: id, timestamp, sender, receiver, read flag and raw data.
 */
package rc.letshow.ui.im.model;

public class MsgPullResultInfo
{

	public long id;
	public long timestamp;
	public int from;
	public int to;
	public boolean read;
	public String data;

}
