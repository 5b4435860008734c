/*
 * Defines integer constants for network connection state, starting at 0 for the initial state.
 */
package rc.letshow.api.model;

/**
 * 网络连接状态
 */
public class NetState
{
    public static final int STATE_NET_INIT      = 0; //初始状态
    public static final int STATE_NET_CONNECTED = 1; // 连接成功
    public static final int STATE_NET_ERROR     = 2; // 连接错误
    public static final int STATE_NOT_CONNECT_SERVER= 3; //无法连接服务器
}
