/*
 * Pairs a raw request string with the user id it concerns.
 */
package rc.letshow.ui.im.model;

public class RequestInfo {
	public String requestString;
	public int uid;

}
