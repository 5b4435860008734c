/*
 * Integer codes for chat row kinds; TYPE_COUNT is the number of kinds, three.
 */
package rc.letshow.ui.im.model;

public class ChatType {
	public final static int TYPE_OTHER_CHAT = 0;
	public final static int TYPE_ME_CHAT = 1;
	public final static int TYPE_SYS_CHAT = 2;
	public final static int TYPE_COUNT = 3;

}
