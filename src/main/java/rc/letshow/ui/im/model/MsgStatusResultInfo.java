/*
 * Pairs a message id with a user id for message status results.
 */
package rc.letshow.ui.im.model;

public class MsgStatusResultInfo
{
	public long id;
	public int user;
}
