/*
 * Holds danmaku comments keyed by their show second and hands back the ones due at a given second.
 * The constructor picks one backing store for the object's life: a SparseArray of per-second lists
 * when the average is ten or more comments per second, otherwise one list searched by binary
 * search. Every public method just forwards to that store. With the list store, sort must run
 * after adds and before lookups.
 */
package rc.letshow.ui.video;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 弹幕容器，根据弹幕量的大小选择实现方式
 */

public class DanmakuBox implements IDanmakuContainer {

    private IDanmakuContainer mContainer;

    public DanmakuBox(int secondCount, int totalCount) {
        // Integer average per second: 900 comments over 60 seconds gives 15 and picks the
        // SparseArray. A secondCount of 0 skips the division and falls to the list.
        if (secondCount > 0 && totalCount / secondCount >= 10) {
            mContainer = new SADanmakuContainer(totalCount);
        } else {
            mContainer = new ListDanmakuContainer(totalCount);
        }
    }

    @Override
    public void addDm(DanmakuInfo info) {
        mContainer.addDm(info);
    }

    @Override
    public List<DanmakuInfo> getDmInfos(int showSecond) {
        return mContainer.getDmInfos(showSecond);
    }

    @Override
    public void resetSendState() {
        mContainer.resetSendState();
    }

    @Override
    public void clear() {
        mContainer.clear();
    }

    @Override
    public void sort() {
        mContainer.sort();
    }

    private class ListDanmakuContainer implements IDanmakuContainer {

        private List<DanmakuInfo> dmDatas;

        public ListDanmakuContainer(int totalCount) {
            if (totalCount > 10) {
                dmDatas = new ArrayList<>(totalCount);
            } else {
                dmDatas = new ArrayList<>();
            }
        }

        @Override
        public void addDm(DanmakuInfo info) {
            dmDatas.add(info);
        }

        @Override
        public List<DanmakuInfo> getDmInfos(int showTime) {
            // Binary search on show_time needs dmDatas ascending, as sort leaves it. It stops at
            // any index with a matching second and returns null when none matches.
            int low = 0;
            int high = dmDatas.size() - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                int midTime = dmDatas.get(mid).show_time;

                if (midTime < showTime)
                    low = mid + 1;
                else if (midTime > showTime)
                    high = mid - 1;
                else
                    return findInNear(mid, showTime);
            }
            return null;
        }

        /**
         * Collects the run of equal show_time around index, walking back from index itself and
         * then forward from index + 1. The result is therefore out of order, so it is sorted by
         * show_time then create_at when it holds more than one entry.
         */
        public List<DanmakuInfo> findInNear(int index, int showTime) {
            List<DanmakuInfo> list = new ArrayList<>();

            for (int i = index; i >= 0; i--) {
                DanmakuInfo info = dmDatas.get(i);
                if (info.show_time == showTime) {
                    list.add(info);
                } else {
                    break;
                }
            }

            int count = dmDatas.size();
            for (int i = index + 1; i < count; i++) {
                DanmakuInfo info = dmDatas.get(i);
                if (info.show_time == showTime) {
                    list.add(info);
                } else {
                    break;
                }
            }

            if (list.size() > 1) {
                Collections.sort(list);
            }

            return list;
        }

        @Override
        public void resetSendState() {
            // Clearing isSended lets each comment be shown again on its next pass.
            for (DanmakuInfo info : dmDatas) {
                info.isSended = false;
            }
        }

        @Override
        public void clear() {
            dmDatas.clear();
        }

        @Override
        public void sort() {
            Collections.sort(dmDatas);
        }
    }

    private class SADanmakuContainer implements IDanmakuContainer {

        private SparseArray<List<DanmakuInfo>> dmDatas = new SparseArray<>();

        public SADanmakuContainer(int totalCount) {

        }

        @Override
        public void addDm(DanmakuInfo info) {
            // Comments are grouped per second in the order they are added. Lookups go straight to
            // one second's list, so sort has nothing to do.
            List<DanmakuInfo> infos = dmDatas.get(info.show_time);
            if (infos == null) {
                infos = new ArrayList<>();
                infos.add(info);
                dmDatas.put(info.show_time, infos);
            } else {
                infos.add(info);
            }
        }

        @Override
        public List<DanmakuInfo> getDmInfos(int showTime) {
            // Returns the stored per-second list itself, or null for a second without comments.
            return dmDatas.get(showTime);
        }

        @Override
        public void resetSendState() {
            for (int j = 0, length = dmDatas.size(); j < length; j++) {
                for (DanmakuInfo info : dmDatas.valueAt(j)) {
                    info.isSended = false;
                }
            }
        }

        @Override
        public void clear() {
            dmDatas.clear();
        }

        @Override
        public void sort() {
        }
    }
}
