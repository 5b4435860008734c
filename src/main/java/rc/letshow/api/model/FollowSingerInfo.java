/*
 * Adds the follow state, the singer uid as text and the fan count to the shared broadcast fields.
 */
package rc.letshow.api.model;

public class FollowSingerInfo extends BroadcastBaseInfo
{
    public int        isFollow;   //0，未关注；1，已关注
    public String     singerUid;
    public int        fansNumber;
}
