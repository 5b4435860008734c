/*
 * The account name screen: a user whose
 * account name is a temporary one picks a lasting one (PResetAccount), once; the input is
 * InputFragment's. The server's refusals show as TipHelper.getResetAccountTip words them.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.fragments.InputFragment;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class EditAccountActivity extends BaseActivity {
    /**
     * The reset request's task id, by which onActivityDestroy removes it.
     */
    private static final int TASK_RESET_ACCOUNT = 4141;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // After a re-creation the fragment manager has brought back the InputFragment, so it is
        // reused rather than added a second time.
        InputFragment input = (InputFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (input == null) {
            input = InputFragment.createIns(R.string.title_edit_account);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, input).commit();
        }
        // The callback is set on every create, on the new fragment or the restored one.
        input.setCallBack(new InputFragment.CallBack() {
            @Override
            public void onInitView(EditText text, TextView title) {
                // The box starts with the current account and the cursor after its last character.
                text.setText(UserInfoManager.getInstance().getMyInfo().getAccount());
                text.setSelection(text.length());
            }

            /** Stays open until the server answers. */
            @Override
            public boolean doneInput(String text) {
                if (text.isEmpty()) {
                    // Empty input shows a tip and sends nothing.
                    TipHelper.showShort(TipHelper.getResetAccountTip(1045));
                } else {
                    reset(text);
                }
                // False keeps the screen; the response handler finishes it, and only on success.
                return false;
            }

            @Override
            public void finishMe() {
                finish();
            }

            @Override
            public void onDestroy() {
            }
        });
    }

    private void reset(String account) {
        // The query is cmd then account, with the token tail appended; the whole string is
        // base64-encoded and posted to URL_API.BASE.
        String params = HttpUtil.addParam("", "cmd", "PResetAccount");
        params = HttpUtil.addParam(params, "account", account);
        HttpJsonTask task = new HttpJsonTask(TASK_RESET_ACCOUNT, URL_API.BASE, "POST",
                HttpUtil.base64Encode(ClientApi.addUrlTokenTail(params)));
        task.setHandler((HttpJsonTask.HttpResponseHandler) (taskId, code, json) -> {
            // No JSON counts as result -1, so a failed request gets a tip just as a server refusal
            // does.
            int result = json == null ? -1 : json.optInt("result", -1);
            if (result != 0) {
                TipHelper.showShort(TipHelper.getResetAccountTip(result));
                return;
            }
            PersonInfo me = UserInfoManager.getInstance().getMyInfo();
            // The local info takes the server's account name, not the one typed, and is no longer
            // marked temporary.
            me.setAccount(json.optJSONObject("data").optString("account"));
            me.setAccountTemp(false);
            TipHelper.showShort(R.string.edit_user_info_success);
            finish();
        });
        TaskManager.getInstance().addTask(task);
    }

    @Override
    protected void onActivityDestroy() {
        // The request is removed by its id when the screen closes.
        TaskManager.getInstance().delTask(TASK_RESET_ACCOUNT);
        super.onActivityDestroy();
    }
}
