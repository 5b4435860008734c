/*
 * Lists a singer's tasks and lets the user claim rewards. On create it reads singer_id, sets up
 * the adapter and asks the controller to fetch tasks. onGetSingerTaskList parses and sorts the
 * JSON and sends it to the handler as DATA_OK, which hides the spinner and either fills the list
 * or shows the empty tip. Reward claims arrive as bus events: type 2080 starts a claim, and 2081
 * reports its result code and refetches on success. Destroy unregisters from the bus and releases
 * the controller.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.controller.SingerTaskController;
import rc.letshow.ui.adapter.SingerTaskListViewAdapter;
import rc.letshow.ui.model.SingerTaskInfo;
import rc.letshow.util.TipHelper;

public class SingerTaskActivity extends BaseActivity implements View.OnClickListener,Handler.Callback{

    private int singerID;
    private SingerTaskListViewAdapter adapter;
    private SingerTaskController controller;
    private Handler mHandler;
    /**
     * Message code for a parsed task list; the handler ignores any other code.
     */
    public static final int DATA_OK = 1;

    private ProgressBar pb_loading;
    private View emptyDataTips;

    @Override
    public void onActivityCreate(Bundle bundle){
        super.onActivityCreate(bundle);
        setContentView(R.layout.singer_task_activity);
        // This handler runs on the creating thread's looper with this activity as its callback, so
        // list updates reach the views on the UI thread.
        mHandler = new Handler(this);
        EventBus.getDefault().register(this);
        // Defaults to 0 when the extra is missing; the same id goes to the adapter.
        singerID = getIntent().getIntExtra("singer_id",0);
        findViewById(R.id.btn_back).setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.lv_task);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        emptyDataTips = findViewById(R.id.emptyDataTips);
        adapter = new SingerTaskListViewAdapter(this,singerID);
        listView.setAdapter(adapter);
        controller = new SingerTaskController(this);
        controller.fetchTaskInfos();
    }

    public int getSingerID(){
        return singerID;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back :
                exit();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what){
          case DATA_OK :
              pb_loading.setVisibility(View.GONE);
              ArrayList<SingerTaskInfo> taskList = msg.getData().getParcelableArrayList("singer_task");
              // A null or empty list shows the empty tip and leaves the adapter's earlier data in
              // place. The spinner is hidden in either case.
              if (taskList == null || taskList.size() == 0) {
                  emptyDataTips.setVisibility(View.VISIBLE);
                  return true;
              } else {
                  adapter.setDataList(taskList);
              }

            break;
      }

        return true;
    }

    public void onGetSingerTaskList(JSONObject json) {
        // A null response is treated as a network error. Only a tip is shown and no message is
        // sent, so the list and spinner stay as they were.
        if (json == null) {// 网络错误
            TipHelper.showShort(R.string.network_bad_tip);
            return;
        }
        ArrayList<SingerTaskInfo> taskList = SingerTaskInfo.json2Array(json);
        // Sorts in place by SingerTaskInfo's natural order before bundling the list for the
        // handler.
        Collections.sort(taskList);
        Message msg = new Message();
        Bundle mBundle = new Bundle();
        mBundle.putParcelableArrayList("singer_task", taskList);
        msg.setData(mBundle);
        msg.what = DATA_OK;
        mHandler.sendMessage(msg);

    }

   public void onEventMainThread(ShowEvent event){
       switch (event.type){
           // event.data must be a SingerTaskInfo; its id and level go to the controller, and the
           // spinner shows until the result event arrives.
           case 2080:
               pb_loading.setVisibility(View.VISIBLE);
               SingerTaskInfo info = (SingerTaskInfo)event.data;
               controller.getTaskReward(info.id,info.level);
               break;
           case 2081:
               // event.data must be an Integer. Zero refetches the list, whose DATA_OK later hides
               // the spinner. 1057 to 1059 each get their own message, any other code shows the
               // network tip, and every non-zero code hides the spinner at once.
               int errorCode = (Integer)event.data;
               if(errorCode == 0){
                   TipHelper.showShort(R.string.singer_task_get_reward_success);
                   controller.fetchTaskInfos();
               } else if(errorCode == 1057){
               TipHelper.showShort(R.string.singer_task_get_reward_error_1057);
           } else if(errorCode == 1058){
               TipHelper.showShort(R.string.singer_task_get_reward_error_1058);
           } else if(errorCode == 1059){
               TipHelper.showShort(R.string.singer_task_get_reward_error_1059);
           }else{
               TipHelper.showShort(R.string.network_bad_tip);
           }
               if (errorCode != 0) {
                   pb_loading.setVisibility(View.GONE);
               }
               break;
       }
   }





    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        if(controller != null){
            controller.gc();
            // Setting it to null means a repeated destroy skips gc.
            controller = null;
        }
        super.onActivityDestroy();
    }

    private void exit(){
        finish();
    }
}
