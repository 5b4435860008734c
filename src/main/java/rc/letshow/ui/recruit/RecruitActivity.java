/*
 * Shows the user's progress through three recruiting steps: identity check, self-showcase video
 * and family binding. The state comes from one PCheckApplyForApp request whose fields are stored
 * in fields, after which updateStatus redraws the buttons, labels and the family row. Buttons open
 * the activity for each step. A RESULT_OK from RealityIdentityActivity marks identity as checking
 * locally without refetching. EventBus UI events either mark the video step done or trigger a
 * reload, which is postponed to onActivityResume when the screen is not in front.
 */
package rc.letshow.ui.recruit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.ui.FamiliesActivity;
import rc.letshow.ui.FamilyApplyingActivity;
import rc.letshow.ui.MyFamilyActivity;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.util.ActivityState;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;
import rc.letshow.util.TipHelper;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class RecruitActivity extends ParentActivity {

    /**
     * These status codes are shared by authStatus and mvStatus and match the values read from the
     * server response.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DONE = 1;
    public static final int STATUS_CHECKING = 2;

    @ViewInject(id = R.id.tv_identity_status)
    private TextView tv_identity_status;

    @ViewInject(id = R.id.tv_show_self_status)
    private TextView tv_show_self_status;

    @ViewInject(id = R.id.btn_bind_family)
    private Button btn_bind_family;

    @ViewInject(id = R.id.tv_bind_family_status)
    private TextView tv_bind_family_status;

    @ViewInject(id = R.id.tv_tip_bind_family)
    private TextView tv_tip_bind_family;

    @ViewInject(id = R.id.btn_apply_identity)
    private Button btn_apply_identity;

    @ViewInject(id = R.id.tv_why_bind)
    private TextView tv_why_bind;

    @ViewInject(id = R.id.btn_show_self)
    private Button btn_show_self;

    private int authStatus = STATUS_NONE;
    private int mvStatus = STATUS_NONE;
    /**
     * Raw family code: 0, 1 and 2 pick both the row's texts and the activity goFamily opens.
     */
    private int family_status = 0;

    /**
     * Recommended video value from the server, passed to ShowSelfActivity under the key
     * "URL_MV_DEMO"; it may be null.
     */
    private String mRecommendMv;
    /**
     * Set when a reload event arrives while the screen is not resumed, and consumed by
     * onActivityResume.
     */
    private boolean refreshDataWhenResumed;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_recruit);
        addLoginLoadingView();
        setTitle(R.string.singer_recruit);
        ViewUtils.bindViewIds(this, null);

        // Registered before the first request and unregistered in onActivityDestroy, so events can
        // arrive for the whole lifetime of the activity.
        EventBus.getDefault().register(this);

        showLoading(true);
        getData();
    }

    private void getData() {
        String url = HttpUtil.addParam("", "cmd", "PCheckApplyForApp");
        url = ClientApi.addUrlTokenTail(url);
        url = HttpUtil.base64Encode(url);
        url = URL_API.BASE + url;
        // Task ID 4111 lets onActivityDestroy remove a request that is still pending.
        HttpJsonTask httpJsonTask = new HttpJsonTask(4111, url);
        httpJsonTask.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskID, int respCode, JSONObject obj) {
                showLoading(false);
                Response resp = new Response(obj);
                LogUtil.d("RecruitActivity", "HttpResponse_PCheckApplyForApp: %s", resp.result);
                if (resp.isSuccess()) {
                    // Fields missing from the response default to STATUS_NONE for the two step
                    // statuses and 0 for the family status.
                    authStatus = resp.getInt("data.auth_status", STATUS_NONE);
                    mvStatus = resp.getInt("data.mv_status", STATUS_NONE);
                    family_status = resp.getInt("data.family_status", 0);
                    mRecommendMv = resp.getString("data.recommend_mv", null);
                    updateStatus();
                } else {
                    TipHelper.showDataErrorTip();
                    // Without valid data the screen cannot show any step, so it closes after the
                    // error tip.
                    finish();
                }
            }
        });

        TaskManager.getInstance().addTask(httpJsonTask);
    }

    private void updateStatus() {
        // Status values other than 0, 1 and 2 leave the identity and showcase views as the layout
        // defines them.
        switch (authStatus) {
            case STATUS_NONE:
                // The showcase step stays disabled until identity has at least been applied for.
                btn_show_self.setEnabled(false);
                break;
            case STATUS_DONE:
                btn_apply_identity.setVisibility(View.GONE);
                tv_identity_status.setVisibility(View.VISIBLE);
                tv_identity_status.setText(R.string.already_completed);
                // Both branches hide the showcase button; only the status text differs.
                if (mvStatus == STATUS_NONE) {
                    btn_show_self.setVisibility(View.GONE);
                    tv_show_self_status.setVisibility(View.VISIBLE);
                    tv_show_self_status.setText(R.string.already_success);
                } else {
                    btn_show_self.setVisibility(View.GONE);
                    tv_show_self_status.setVisibility(View.VISIBLE);
                    tv_show_self_status.setText(R.string.already_completed);
                }
                break;
            case STATUS_CHECKING:
                btn_apply_identity.setVisibility(View.GONE);
                tv_identity_status.setVisibility(View.VISIBLE);
                tv_identity_status.setText(R.string.checking);
                // While identity is being checked, a finished video shows as completed; otherwise
                // the showcase button becomes usable.
                if (mvStatus == STATUS_DONE) {
                    btn_show_self.setVisibility(View.GONE);
                    tv_show_self_status.setVisibility(View.VISIBLE);
                    tv_show_self_status.setText(R.string.already_completed);
                } else {
                    btn_show_self.setEnabled(true);
                }
                break;
        }

        updateFamilyStatusUi();
    }

    private void updateFamilyStatusUi() {
        // A family status outside 0 to 2 leaves this row unchanged.
        switch (family_status) {
            case 0:
                btn_bind_family.setVisibility(View.VISIBLE);
                tv_bind_family_status.setVisibility(View.GONE);
                tv_tip_bind_family.setText(R.string.bind_family);
                btn_bind_family.setText(R.string.apply);
                break;
            case 1:
                btn_bind_family.setVisibility(View.VISIBLE);
                btn_bind_family.setText(R.string.check);
                tv_bind_family_status.setVisibility(View.GONE);
                tv_tip_bind_family.setText(R.string.bind_family_with_state_applying);
                break;
            case 2:
                btn_bind_family.setVisibility(View.VISIBLE);
                btn_bind_family.setText(R.string.check);
                tv_bind_family_status.setVisibility(View.GONE);
                tv_tip_bind_family.setText(R.string.bind_family_with_state_binded);
                break;
        }
    }

    private void goFamily() {
        switch (family_status) {
            case 0:
                startActivity(new Intent(this, FamiliesActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, FamilyApplyingActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, MyFamilyActivity.class));
                break;
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_apply_identity:
                // Started with the default request code, which onActivityResult matches to mark
                // the identity step as checking.
                AppUtils.startActivityForResult(this, RealityIdentityActivity.class, null);
                break;
            case R.id.btn_bind_family:
                goFamily();
                break;
            case R.id.tv_why_bind:
                String url = "https://app.example/appNew/faq/familyBind/index.php";
                AppUtils.openWeb(url, getString(R.string.instruction), false);
                break;
            case R.id.btn_show_self:
                Bundle bundle = new Bundle();
                // The recommended video may be null if the server did not send it.
                bundle.putString("URL_MV_DEMO", mRecommendMv);
                AppUtils.startActivity(this, ShowSelfActivity.class, bundle);
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        // Removing the task before unregistering stops a late response from updating views of a
        // destroyed activity.
        TaskManager.getInstance().delTask(4111);
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }

    public void onEventMainThread(UIEvent event) {
        // Event type 5011 marks the video step done locally, with no request to the server.
        if (event.type == 5011) {
            mvStatus = STATUS_DONE;
            updateStatus();
        } else if (5014 == event.type) {
            // A reload runs immediately only while the screen is resumed; otherwise it waits for
            // onActivityResume.
            if (ActivityState.STATE_RESUMED == getActivityState()) {
                getData();
            } else {
                refreshDataWhenResumed = true;
            }
        }
    }

    @Override
    protected void onActivityResume() {
        super.onActivityResume();
        if (refreshDataWhenResumed) {
            refreshDataWhenResumed = false;
            getData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the default request code is handled here: RESULT_OK sets the identity status to
        // checking, and all other codes go to the parent class.
        if (requestCode == AppUtils.DEAULT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                authStatus = STATUS_CHECKING;
                updateStatus();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
