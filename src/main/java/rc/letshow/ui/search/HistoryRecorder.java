/*
 * Keeps the most recent search queries in memory, newest first, and stores them in a file in the
 * app's files directory, one per line with the oldest first. createInstance must run before
 * getInstance returns anything but null. The usual order is getRecords to load the list, record
 * for each new query, then commit to save. record tracks whether the file can simply be extended
 * with new lines (mNewCommandList) or must be rewritten because an entry moved or the oldest was
 * dropped (mIsChanged, mIsOverflow).
 */
package rc.letshow.ui.search;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;

/**
 * 查询记录，最多存储20条记录
 *
 */
public class HistoryRecorder {
    private static final String TAG = "HistoryRecorder";
    private static final String FILE_NAME = "history.dat";
    private static final int MAX_RECORDS = 20;  // 查询记录条数
    /**
     * Null until createInstance runs; each later call replaces the instance.
     */
    private static HistoryRecorder mInstance = null;

    /**
     * Newest query at index 0, the reverse of the order in the file.
     */
    private final List<String> mHistoryList = new ArrayList<>();
    /**
     * Queries added since the last load or commit that the file does not yet hold, each with a
     * trailing newline so commit can append them as they are.
     */
    private final List<String> mNewCommandList = new ArrayList<>();

    private Context mAppContext;
    /**
     * Either flag makes commit rewrite the whole file, since appending at the end can no longer
     * match the list order.
     */
    private boolean mIsChanged, mIsOverflow;    // 是否是被修改以及是否超过最大记录条数MAX_RECORDS

    private HistoryRecorder(Context context) {
        // The application context is kept instead of the one passed in, so the singleton does not
        // keep the caller alive.
        mAppContext = context.getApplicationContext();
    }

    public static void createInstance(Context context) {
        mInstance = new HistoryRecorder(context);
    }

    public static HistoryRecorder getInstance() {
        return mInstance;
    }

    /**
     * 清空历史记录
     */
    public void clearHistory() {
        // With the flags reset and the file deleted, the next commit starts from an empty file.
        mIsChanged = mIsOverflow = false;
        if (!mNewCommandList.isEmpty()) {
            mNewCommandList.clear();
        }
        if (!mHistoryList.isEmpty()) {
            mHistoryList.clear();
        }
        File file = new File(mAppContext.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 记录查询记录
     *
     * @param command 查询
     */
    public synchronized void record(String command) {
        // When the list is full, every call forces a rewrite. For example, with 20 entries a new
        // "abc" drops index 19 and goes in at 0, so the size stays 20.
        if (mHistoryList.size() >= MAX_RECORDS) {
            mIsOverflow = true;
            if (mHistoryList.contains(command)) {
                mHistoryList.remove(command);
                mHistoryList.add(0, command);
            } else {
                // remove last one and add new one
                mHistoryList.remove(mHistoryList.size() - 1);
                mHistoryList.add(0, command);
            }
        } else {
            if (mHistoryList.contains(command)) {
                // Pending appends are dropped because the full rewrite this reorder forces will
                // write them anyway.
                if (!mNewCommandList.isEmpty()) {
                    mNewCommandList.clear();
                }
                mHistoryList.remove(command);
                mHistoryList.add(0, command);
                mIsChanged = true;
            } else if (mIsChanged) {
                mHistoryList.add(0, command);
            } else {
                mHistoryList.add(0, command);
                // Only the queued copy gets the newline; the list keeps the bare query.
                command += "\n";
                mNewCommandList.add(command);
            }
        }
    }

    /**
     * 是否发生变化
     *
     * @return true 表示发生过改变
     */
    public boolean isChange() {
        // True when commit would write something, either a full rewrite or an append.
        return mIsOverflow || mIsChanged || !mNewCommandList.isEmpty();
    }

    /**
     * 提交查询记录信息
     */
    public void commit() {
        File file = new File(mAppContext.getFilesDir(), FILE_NAME);
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            LogUtil.d(TAG, "commit:"+mIsChanged+","+mIsOverflow);
            // 覆盖
            if (mIsOverflow || mIsChanged) {
                mIsChanged = mIsOverflow = false;
                mNewCommandList.clear();
                fw = new FileWriter(file, false);
                bw = new BufferedWriter(fw);
                // Walks from the last index to 0 so the file holds the oldest query first,
                // matching what getRecords expects to reverse.
                for (int i = mHistoryList.size() - 1; i >= 0; --i) {
                    bw.write(mHistoryList.get(i) + "\n");
                    bw.flush();
                }
            } else if (mNewCommandList.size() != 0) {
                // Append mode is enough here: new queries belong after the older lines, and the
                // oldest of them is written first.
                fw = new FileWriter(file, true);
                bw = new BufferedWriter(fw);
                for (String s : mNewCommandList) {
                    bw.write(s);
                    bw.flush();
                }
                // Cleared only after every line is written, so an IOException leaves the queue in
                // place.
                mNewCommandList.clear();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取查询记录
     *
     * @return 查询记录
     */
    public List<String> getRecords() {
        File file = new File(mAppContext.getFilesDir(), FILE_NAME);
        FileReader fr = null;
        BufferedReader br = null;
        // Reloading discards entries recorded but not yet committed; the change flags are not
        // reset.
        mHistoryList.clear();
        try {
            if (!file.exists()) {
                // A missing file is created empty and the empty list is returned.
                file.createNewFile();
                return mHistoryList;
            }
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line = br.readLine();
            while (line != null) {
                // Inserting at 0 reverses the file order, so lines a, b, c become the list c, b, a
                // with the newest first.
                mHistoryList.add(0, line);
                line = br.readLine();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Returns the internal list itself, so the caller sees later changes made by record.
        return mHistoryList;
    }
}
