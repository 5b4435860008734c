/*
 * Event codes of RTMP user control messages, matched by UserControl and by RtmpConnector's ping
 * reply; no constant here uses code 5.
 */
package com.braderix.mira;

class UserControlEvents {

	public static final short STREAM_BEGIN = 0;
	public static final short STREAM_EOF = 1;
	public static final short STREAM_DRY = 2;
	public static final short SET_BUFFER_LENGTH = 3;
	public static final short STREAM_IS_RECORDED = 4;
	public static final short PING_REQUEST = 6;
	public static final short PING_RESPONSE = 7;  

}
