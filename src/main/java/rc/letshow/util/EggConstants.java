/*
 * Holds one version value in two forms, a string and an int.
 */
package rc.letshow.util;

public class EggConstants {
	public static final String VERSION = "1";
	
	public static final int VERSION_INT = 1;
}
