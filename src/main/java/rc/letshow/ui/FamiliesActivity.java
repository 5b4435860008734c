/*
 * The family list page: the families a
 * streamer can apply to, page by page (PGetFamilyApplyList; pull to reload, scroll for more), or
 * those the search bar's key finds (PSearchFamily). Picking one opens its bind page; once the
 * application is filed this page closes too.
 */
package rc.letshow.ui;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.ui.adapter.AbstractListAdapter;
import rc.letshow.ui.databinding.ActFamiliesBinding;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.ui.viewmodles.FamilySearchBarHandler;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;
import rc.letshow.util.TipHelper;

public class FamiliesActivity extends BaseActivity implements FamilySearchBarHandler.OnSearchTextChangeListener,
        HttpJsonTask.HttpResponseHandler {

    private static final int PAGE_SIZE = 20;
    private static final int REQUEST_BIND = 1;

    private ActFamiliesBinding binding;
    private final List<FamilyInfo> families = new ArrayList<>();
    private FamilyAdapter adapter;
    /** The search key of the list shown or loading; null for the list to browse. */
    private String key;
    /** The page loaded last, and the one loading. */
    private int page;
    private int loadingPage;
    private HttpJsonTask task;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.act_families);
        FamilySearchBarHandler searchBarHandler = new FamilySearchBarHandler(this);
        searchBarHandler.setOnSearchTextChangeListener(this);
        binding.setSearchBarHandler(searchBarHandler);
        adapter = new FamilyAdapter(this);
        binding.lvData.getRefreshableView().setAdapter(adapter);
        binding.lvData.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list may hold header views before the families
                Object family = parent.getItemAtPosition(position);
                if (family instanceof FamilyInfo) {
                    startActivityForResult(new Intent(FamiliesActivity.this, BindFamilyActivity.class)
                            .putExtra(BindFamilyActivity.EXTRA_FAMILY, (FamilyInfo) family), REQUEST_BIND);
                }
            }
        });
        binding.lvData.setOnRefreshListener(refreshView -> load(key, 1));
        load(null, 1);
    }

    /** Comes on the search bar's thread after typing stops, or on the UI thread. */
    @Override
    public void onSearchTextChange(final String key) {
        runOnUiThread(() -> load(TextUtils.isEmpty(key) ? null : key.trim(), 1));
    }

    /** Loads page of the list that key finds (null: the list to browse), dropping a load underway. */
    private void load(String key, int page) {
        if (task != null) {
            task.cancelTask();
        }
        this.key = key;
        loadingPage = page;
        String param = HttpUtil.addParam("", "cmd", key == null ? URL_API.PGetFamilyApplyList : URL_API.PSearchFamily);
        param = key == null ? HttpUtil.addParam(HttpUtil.addParam(param, "page", page), "size", PAGE_SIZE)
                : HttpUtil.addParam(param, "key", key);
        task = new HttpJsonTask();
        task.loadUrl(URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
        task = null;
        binding.lvData.onRefreshComplete();
        binding.lvData.onLoadMoreComplete();
        Response response = new Response(json);
        List<FamilyInfo> list = response.isSuccess() ? response.getListFrom(FamilyInfo.class, "data.list") : null;
        if (list == null) {
            TipHelper.showShort(R.string.data_error);
            return;
        }
        if (loadingPage == 1) {
            families.clear();
        }
        families.addAll(list);
        page = loadingPage;
        adapter.setDataList(families);
        binding.searchIdEmpty.setVisibility(families.isEmpty() ? View.VISIBLE : View.GONE);
        // a search answers in one go; a short page is the last
        boolean more = key == null && list.size() == PAGE_SIZE;
        binding.lvData.setOnLoadMoreListener(more ? () -> load(null, page + 1) : null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BIND && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onActivityDestroy() {
        if (task != null) {
            task.cancelTask();
        }
        binding.getSearchBarHandler().release();
        super.onActivityDestroy();
    }

    /** A family a row: photo, name, ID (asid, or sid without one) and type with member count. */
    private static class FamilyAdapter extends AbstractListAdapter<FamilyInfo> {
        FamilyAdapter(Context context) {
            super(context);
        }

        @Override
        public View createItemView(Context context, int type) {
            return View.inflate(context, R.layout.item_family, null);
        }

        @Override
        protected ViewHolder createItemHolder(View itemView, int type) {
            return new ViewHolder();
        }

        @Override
        protected void bindData(FamilyInfo family, int position, View itemView, ViewGroup parent, ViewHolder holder) {
            ImageLoader.getInstance().displayImage(family.getPhoto(), (ImageView) itemView.findViewById(R.id.iv_photo));
            ((TextView) itemView.findViewById(R.id.tv_name)).setText(family.getName());
            ((TextView) itemView.findViewById(R.id.tv_id)).setText(String.format("ID:%s",
                    TextUtils.isEmpty(family.getAsid()) ? family.getSid() : family.getAsid()));
            ((TextView) itemView.findViewById(R.id.tv_members)).setText(family.getFamilyTypeName() + "  "
                    + mContext.getString(R.string.family_members_count, family.getAmount()));
        }
    }
}
