/*
 * Groups a reward's title, subtitle and description with the list of prizes won.
 */
package rc.letshow.api.model;

import java.util.ArrayList;

/**
 *  关注礼包中奖信息
 */
public class RewardGift {

 public String description;
 public String title ;
 public String subTitle ;
 public ArrayList<RewardGiftInfo> mInfos;

}
