/*
 * Stores danmaku entries: add them, sort them, read from an offset, reset their send state, or
 * clear them.
 */
package rc.letshow.ui.video;

import java.util.List;

/**
 * 弹幕容器接口.
 */

public interface IDanmakuContainer {
    void addDm(DanmakuInfo danmakuInfo);

    void resetSendState();

    void sort();

    List<DanmakuInfo> getDmInfos(int start);

    void clear();
}
