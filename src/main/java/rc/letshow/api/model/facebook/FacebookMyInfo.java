/*
 * Pair of name and gender strings for a Facebook profile, set by the constructor.
 */
package rc.letshow.api.model.facebook;

public class FacebookMyInfo {
	
	public String name = "";
	public String gender = "";
	public FacebookMyInfo(String name, String gender) {
		super();
		this.name = name;
		this.gender = gender;
	}
}
