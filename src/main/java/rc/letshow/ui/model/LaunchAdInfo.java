/*
 * Public fields only: img, url, startTime, endTime and needToken, with no parsing logic.
 */
package rc.letshow.ui.model;

/**
 * 开屏广告数据的Json解析model类
 */
public class LaunchAdInfo{


    public String img;
    public String url;

    public long startTime;
    public  long endTime;
    public int needToken; // 则链接带uid和token
}
