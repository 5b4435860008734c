/*
 * Holds the result of a stream push or pull request: a numeric result code plus the source, stream
 * name, token and playback URL. Both nested interfaces use 0 for success, and resultCode starts at
 * that value. Their other numbers overlap: 1 is MiracoreAllocateFailed for create but LiveNotOpen
 * for play, so the caller must know which request produced the code.
 */
package rc.letshow.api.model;

public class StreamInfo {

    public interface CreateStreamResultCode {
        // ResultCode
        final static int CreateStreamSuccess = 0;
        // Failed
        final static int MiracoreAllocateFailed = 1;
        final static int ChannelStreamOccupied = 2;
        final static int ChannelMicorderNull = 3;
        final static int ChannelLivePermissionError = 4;
        final static int UserNotOnMicorder = 5;
        final static int UserLiveRoleError = 6;
        final static int UserNotMember = 7;
        final static int UserLiveLock = 8;
    }

    public interface PlayStreamResultCode {
        // ResultCode
        final static int PlayStreamSuccess = 0;
        // Failed
        final static int LiveNotOpen = 1;
        final static int ProtocolsParamError = 2;
        final static int PlayStreamFailed = 3;
    }

    /**
     * Negative, so it differs from every code in both interfaces, which run from 0 to 8.
     */
    public final static int ERROR_UNKNOWN = -1;
    /**
     * 拉流/推流 返回错误码
     */
    public int resultCode = PlayStreamResultCode.PlayStreamSuccess;


    public String source;

    public String stream;

    public String token;

    /**
     * 播放地址
     */
    public String url;
}
