/*
 * Three int states for joining a channel: not joined, joining, joined.
 */
package rc.letshow.api.model.client;

public class JoinChnState
{
    public static final int STATE_NO_JOIN = 1;
    public static final int STATE_JOINING = 2;
    public static final int STATE_JOINED = 3;
}
