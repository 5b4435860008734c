/*
 * Declares an empty public class with no fields or methods.
 */
package rc.letshow.manager;

public class GoogleAnalyticsManager {

}
