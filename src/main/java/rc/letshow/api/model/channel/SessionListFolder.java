/*
 * Holds fixed long ids for the collection, joined and recent session list folders as compile-time
 * constants.
 */
package rc.letshow.api.model.channel;

public class SessionListFolder {
    /**
     * 我的收藏
     */
    public static final long SLF_COLLECTION = 1000000000L;

    /**
     *  我加入的
     */
    public static final long SLF_JOINED     = 1000000004L;

    /**
     *  最近的
     */
    public static final long SLF_RECENT     = 1000000005L;
}
