/*
 * Contract for objects that take a raw reply string and report success.
 */
package rc.letshow.util;

public interface ResponseParser {

	public void setResponse(String resp);
	
	public boolean isSuccess();
	
}
