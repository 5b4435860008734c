/*
 * Fetches a list of recommended singers, shows them with checkboxes, and sends one batch follow
 * request for the checked ones when the title-bar right text is tapped. initList builds the list
 * controller and adapter, and getData fills them from the request handler. Every loaded singer
 * starts checked. Each row's checkbox flips its SingerSummary.isNeedFollow, and getNeedFollows
 * later reads those flags back for follow(). On success the local follow count is raised, the
 * first selected live singer's room is entered, an event is posted and the screen closes. On
 * destroy both request tasks are removed by id, and a registration flag set by RegisterActivity is
 * consumed.
 */
package rc.letshow.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.http.URL_API;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;

public class RecomFollowActivity extends ParentActivity implements View.OnClickListener {

    /**
     * Selection state lives only in each SingerSummary's isNeedFollow flag inside this adapter;
     * there is no separate selected set.
     */
    private RecomFollowAdapter adapter;
    /**
     * Switches the content area between its loading, empty, error and list states.
     */
    private SimpleRecyclerViewController listCtr;
    /**
     * Built on first use in showDialog and then reused, so repeated back presses show the same
     * dialog instance.
     */
    private AlertDialog dlg;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_recom_follow);
        setTitle(R.string.recom_follow);
        setRightText(R.string.ok);
        // onClick treats the tv_title_right id as the confirm action; every other id, including
        // the empty and error views registered in initList, reloads the data.
        tvRight.setOnClickListener(this);
        contentView.setPadding(0, 0, 0, 0);
        // Must run before getData, because getData calls listCtr.showLoading and its handler fills
        // adapter.
        initList();
        getData();
    }

    private void getData() {
        listCtr.showLoading();
        String params = "";
        // The query is built as plain parameters, base64-encoded, and appended to the base URL, so
        // this request carries everything in the URL.
        params = HttpUtil.addParam(params, "cmd", "PGetRegRecommendSinger");
        String base64 = HttpUtil.base64Encode(params);
        String strUrl = URL_API.BASE + base64;
        // The id 4106 is the same one onActivityDestroy passes to delTask to drop this request.
        HttpJsonTask task = new HttpJsonTask(4106, strUrl);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int errorCode, JSONObject json) {
                final Response response = new Response(json);
                LogUtil.d("HttpResponse", "PGetRegRecommendSinger: %s", response.result);
                if (response.isSuccess()) {
                    try {
                        JSONArray array = response.getJSONArrayFromData();
                        List<SingerSummary> results = new ArrayList<>();
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            // getJSONObject throws on a non-object element, which sends the whole
                            // load to the catch block and the error state, discarding any entries
                            // already parsed.
                            JSONObject obj = array.getJSONObject(i);
                            SingerSummary data = new SingerSummary();
                            data.fromJson(obj);
                            results.add(data);
                        }
                        if (AppUtils.isEmpty(results)) {
                            listCtr.showEmpty();//加载显示为空
                        } else {
                            // Every recommended singer starts checked, so confirming without
                            // touching any row follows all of them.
                            for (SingerSummary summary : results) {
                                summary.isNeedFollow = true;
                            }
                            adapter.setData(results);
                            adapter.notifyDataSetChanged();
                            listCtr.showList();//加载显示列表
                        }
                    } catch (Exception e) {
                        listCtr.showError();//加载显示错误
                        e.printStackTrace();
                    }
                } else {
                    // A non-success response also shows the error view; tapping it reaches
                    // onClick's default branch and retries.
                    listCtr.showError();//加载显示错误
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    private void initList() {
        listCtr = new SimpleRecyclerViewController(contentView);
        listCtr.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecomFollowAdapter();
        listCtr.setAdapter(adapter);
        listCtr.setEmptyClickListener(this);
        listCtr.setErrorClickListener(this);
        adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Tapping the row opens the user's page; toggling the selection happens only
                // through the checkbox's own listener in onBindHolder.
                SingerSummary summary = adapter.getItem(position);
                UserActivity.start(context, summary.uid, false, true);
            }

            @Override
            public boolean onLongClick(View view, int position) {
                return false;
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title_right:
                List<SingerSummary> chooseConcernPersons = adapter.getNeedFollows();
                // With nothing checked no request is sent; the dialog asks whether to leave or go
                // back and pick.
                if (chooseConcernPersons.size() > 0) {
                    follow(chooseConcernPersons);
                } else {
                    showDialog();
                }
                break;
            default:
                getData();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With no data loaded, back exits at once; once a list is shown, back asks through the
        // same dialog as an empty confirm.
        if (adapter == null || adapter.getDataCount() == 0) {
            finish();
        } else {
            showDialog();
        }
    }

    private void showDialog() {
        if (dlg == null) {
            // autoDismiss(false) means each button dismisses the dialog itself: the left one also
            // finishes the activity, the right one only closes the dialog and leaves the list on
            // screen.
            dlg = new Alert.Builder(this)
                .content(R.string.recom_follow_tip)
                .leftBtnText(R.string.cruel_deny)
                .rightBtnText(R.string.go_follow_recom)
                .leftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismissAllowingStateLoss();
                        finish();
                    }
                })
                .rightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismissAllowingStateLoss();
                    }
                })
                .autoDismiss(false)
                .buildDialog();
        }
        dlg.show(getSupportFragmentManager(), "prompt");
    }


    /**
     * 显示
     */
    protected void showLoadingView(String text) {
        // Both lookups are null-checked, so in a layout without the loading views this does
        // nothing.
        View view = $(R.id.loading_layout);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            TextView tvLoadingText = (TextView) $(R.id.loading_text_tips);
            if (tvLoadingText != null) {
                tvLoadingText.setText(text);
            }
        }
    }

    /**
     * 隐藏
     */
    protected void dismissLoadingView() {
        View view = $(R.id.loading_layout);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    //post follow
    private void follow(final List<SingerSummary> needFollows) {
        showLoadingView(getString(R.string.saveing));
        // Selected uids go into a JSON array string, e.g. uids 11 and 22 become [11,22], sent as
        // the singer_uids parameter.
        JSONArray singers = new JSONArray();
        for (SingerSummary summary : needFollows) {
            singers.put(summary.uid);
        }
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PFollowSingerBatch");
        //tail参数
        params = ClientApi.addUrlTokenTail(params);
        params = HttpUtil.addParam(params, "singer_uids", singers.toString());
        String base64 = HttpUtil.base64Encode(params);
        String strHttpMethod = "POST";
        String strUrl = URL_API.BASE;
        // Unlike getData, the encoded parameters are sent as the body of a POST to the bare base
        // URL; id 4107 is the one removed in onActivityDestroy.
        HttpJsonTask task = new HttpJsonTask(4107, strUrl, strHttpMethod, base64);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int errorCode, JSONObject json) {
                final Response response = new Response(json);
                LogUtil.d("HttpResponse", "PFollowSingerBatch: %s", response.result);
                // Hidden before the branch, so both success and failure clear the loading view.
                dismissLoadingView();
                if (response.isSuccess()) {
                    PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
                    // The local follow count is raised by the number submitted without refetching,
                    // e.g. 3 existing plus 2 selected gives 5.
                    myInfo.setFocus(myInfo.getFocus() + needFollows.size());
                    for (SingerSummary summary : needFollows) {
                        // Only the first selected singer who is live and has nonzero sid and cid
                        // is entered; the break keeps it to at most one room.
                        if (summary.isLiving && summary.sid != 0 && summary.cid != 0) {
                            SessionEntryManager.getInstance().enterShowRoom(summary, null);
                            break;
                        }
                    }
                    ShowEvent e = new ShowEvent(ShowEvent.R_FOLLOW_SINGER, 0L);
                    EventBus.getDefault().post(e);
                    finish();
                } else {
                    // On failure the screen stays open with the server's message, and the
                    // selections are kept so the user can confirm again.
                    response.showMessage();
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    @Override
    protected void onActivityDestroy() {
        // Both request tasks are removed by the ids they were created with.
        TaskManager.getInstance().delTask(4106);
        TaskManager.getInstance().delTask(4107);
        // RegisterActivity sets GET_RECOM after a successful registration; clearing it right after
        // posting event 1046 makes the event fire once per registration.
        if (MainFrame.GET_RECOM) {
            ClientEvent event = new ClientEvent(1046, null);
            EventBus.getDefault().post(event);
            MainFrame.GET_RECOM = false;
        }
    }

    public class RecomFollowAdapter extends BaseRecyclerAdapter<SingerSummary> {

        //下面这几个是ImageLoader加载图片需要的参数
        private DisplayImageOptions options;
        /**
         * Shared ImageLoader singleton; options applies only to the background image, while the
         * avatar uses the loader's defaults.
         */
        private ImageLoader imageLoader;

        {

            // One placeholder drawable covers both an empty URL and a failed load; RGB_565 stores
            // two bytes per pixel instead of four for ARGB_8888, which halves bitmap memory.
            options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_singer)  //url爲空會显示该图片
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//缩放效果
                .showImageOnFail(R.drawable.default_singer)  //加载失败显示的图片,其他错误都算
                .cacheInMemory(true)
                    //是否缓存到内存
                .cacheOnDisk(true)
                    //是否缓存到磁盘
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public void onBindHolder(
            BaseRecyclerAdapter<SingerSummary>.Holder holder, SingerSummary data, int position) {
            AvatarView avatar = (AvatarView) holder.getView(R.id.iv_avatar);
            ImageView bg = (ImageView) holder.getView(R.id.iv_img);
            TextView name = (TextView) holder.getView(R.id.tv_name);
            CheckBox cb_check = (CheckBox) holder.getView(R.id.cb_selected);
            ImageView iv_living = (ImageView) holder.getView(R.id.iv_living);
            // The live marker appears only for live singers, with a phone icon when device_type is
            // DEVICE_PHONE and the PC icon for any other device type.
            if (data.isLiving) {
                iv_living.setVisibility(View.VISIBLE);
                if (data.device_type == SingerSummary.DEVICE_PHONE) {
                    iv_living.setImageResource(R.drawable.ic_live_app_big);
                } else {
                    iv_living.setImageResource(R.drawable.ic_live_pc_big);
                }
            } else {
                iv_living.setVisibility(View.GONE);
            }
            imageLoader.displayImage(data.face, avatar);
            imageLoader.displayImage(data.avatar, bg, options);
            name.setText(data.nick);
            cb_check.setChecked(data.isNeedFollow);
            // Text color follows the flag: black when checked, middle gray when not.
            cb_check.setTextColor(
                getResources().getColor(data.isNeedFollow ? R.color.x_font_black : R.color.x_font_middle_gray));
            // The position is stored in the tag so the listener reads the index of the row as last
            // bound; flipping the flag and calling notifyItemChanged rebinds the row, refreshing
            // the checkbox and its color.
            cb_check.setTag(position);
            cb_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (int) view.getTag();
                    SingerSummary summary = getItem(pos);
                    summary.isNeedFollow = !summary.isNeedFollow;
                    notifyItemChanged(pos);
                }
            });
        }

        public List<SingerSummary> getNeedFollows() {
            List<SingerSummary> results = new ArrayList<>();
            // datas is the adapter's backing list from the base class; a fresh list is built on
            // every call.
            for (SingerSummary summary : datas) {
                if (summary.isNeedFollow) {
                    results.add(summary);
                }
            }
            return results;
        }

        @Override
        public int getItemResId(int viewType) {
            return R.layout.item_recom_follow;
        }
    }
}
