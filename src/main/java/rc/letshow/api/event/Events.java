/*
 * Holds two string event names, each equal to its own field name.
 */
package rc.letshow.api.event;

public class Events {

    public static final String event_test1 = "event_test1";
    public static final String event_test2 = "event_test2";
}
