/*
 * Pairs a user id with an XML request string; both constructors leave other fields untouched.
 */
package rc.letshow.ui.im.model;

public class OriReqInfo {
	public int uid;
	public String xmlString;
	public OriReqInfo(){

	}
	public OriReqInfo( int uid,String xmlString)
	{
		this.xmlString = xmlString;
		this.uid = uid;
	}
}
