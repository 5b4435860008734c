/*
 * Persists the current account's friend request list as JSON in the app's files directory. The
 * file name is the Base64 encoding of the user's uid plus ".freq_json", so each account has its
 * own file. cacheList writes it, getList reads it back, and removeCache deletes it.
 * askToServerReceived acknowledges new requests to the server and then saves the updated list.
 */
package rc.letshow.ui.im.utils;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;

public class FriendRequestManager {

    private static final String SUFFIX = ".freq_json";

    /**
     * Volatile so the double-checked lazy creation in ins() publishes a fully built instance to
     * other threads.
     */
    private static volatile FriendRequestManager ins = null;

    private File dir = AppApplication.getContext().getFilesDir();

    private FriendRequestManager(){

    }

    public static FriendRequestManager ins() {
        if (ins == null) {
            synchronized (FriendRequestManager.class) {
                if (ins == null) {
                    ins = new FriendRequestManager();
                }
            }
        }
        return ins;
    }

    /**
     * Empty lists are never written; on the main thread the write runs on a TaskManager worker,
     * otherwise on the calling thread.
     */
    public void cacheList(final List<FriendRequestInfo> datas){
        if(AppUtils.isEmpty(datas)){
            return;
        }
        if(Looper.myLooper() == Looper.getMainLooper()) {
            TaskManager.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    save(datas);
                }
            });
        } else {
            save(datas);
        }
    }

    /**
     * synchronized so writes from a worker and from a caller thread do not interleave in the file;
     * the path uses the uid current at write time.
     */
    private synchronized void  save(List<FriendRequestInfo> datas){
        long uid = UserInfoManager.getInstance().getMyUid();
        File file = new File(dir, Base64.encode(uid+SUFFIX));
        FileUtils.write(file, GsonTools.toJson(datas));
    }

    /**
     * Marks each unacknowledged request as asked and sends those uids in one ack; the list is
     * saved and ChatMsgManager's requests cleared only when at least one request was new.
     */
    public void askToServerReceived(List<FriendRequestInfo> datas){
        if(AppUtils.isEmpty(datas)){
            return;
        }
        List<Integer> uids = new ArrayList<>();
        for(FriendRequestInfo info: datas){
            if(!info.isAsk){
                uids.add(info.uid);
                info.isAsk = true;
            }
        }
        if(uids.size()>0){
            long[] newUids = new long[uids.size()];
            for(int i=0;i<uids.size();i++){
                newUids[i] = uids.get(i);
            }
            WidgetApp.getInstance().getApiCore().getImApi().askToBeFriendAck(newUids);
            cacheList(datas);
            ChatMsgManager.ins().clearFriendRequest();
        }
    }

    public void removeCache(){
        long uid = UserInfoManager.getInstance().getMyUid();
        File file = new File(dir, Base64.encode((uid+SUFFIX)));
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Gives an empty LinkedList when no file exists or its contents parse to nothing.
     */
    public List<FriendRequestInfo> getList(){
        List<FriendRequestInfo> list = new LinkedList<>();
        long uid = UserInfoManager.getInstance().getMyUid();
        File file = new File(dir, Base64.encode((uid+SUFFIX)));
        if(file.exists()){
            String backup = FileUtils.read(file);
            list = GsonTools.fromJson(backup, new TypeToken<LinkedList<FriendRequestInfo>>(){}.getType());
            if(!AppUtils.isNotEmpty(list)){
                list = new LinkedList<>();
            }
        }
        return list;
    }
}
