/*
 * The live area screen: a singer picks the
 * area the live show is listed under, from the server's areas (PGetAreaSelection), in a
 * SimpleChooseAdapter list starting at the current one; saving sends the choice to the server
 * (PSingerAreaSetting) and, once taken, puts it in the user's info, which
 * SingerLiveSettingActivity shows.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import rc.letshow.database.model.Area;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.im.adapter.SimpleChooseAdapter;
import rc.letshow.util.Response;

public class ChooseLiveAreaActivity extends ParentActivity {

    /**
     * Row i of the adapter names mAreas entry i, so the adapter's selected position picks the Area
     * that save sends; the list is filled by the one area load.
     */
    private List<Area> mAreas = new ArrayList<>();
    private SimpleChooseAdapter<String> mAdapter;
    /**
     * The id of the area request, which lets onSuccess tell its answer apart from the save's.
     */
    private int mLoadId;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_choose_live_area);
        setTitle(R.string.choose_live_area);
        setRightText(R.string.save);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mAdapter = new SimpleChooseAdapter<>();
        RecyclerView list = findById(R.id.rv_live_area);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        // Save stays hidden until areas arrive, and showAreas shows it only when there is at least
        // one.
        showRight(false);
        mLoadId = cmd(URL_API.PGetAreaSelection).addTokenInfo().get(this);
    }

    private void showAreas(JSONArray areas) {
        List<String> names = new ArrayList<>();
        // The starting row is matched by name, not id: if entry 2's name equals the user's
        // area_name, row 2 starts selected.
        String current = UserInfoManager.getInstance().getMyInfo().area_name;
        // A null array runs the loop zero times, leaving an empty list, no save button and the
        // empty notice.
        for (int i = 0; areas != null && i < areas.length(); i++) {
            Area area = new Area();
            area.setAreaId(areas.optJSONObject(i).optString("area_id"));
            area.setAreaName(areas.optJSONObject(i).optString("area_name"));
            mAreas.add(area);
            names.add(area.getAreaName());
            if (area.getAreaName().equals(current)) {
                mAdapter.setSelected(i);
            }
        }
        mAdapter.setData(names);
        showRight(!names.isEmpty());
        findById(R.id.tv_live_area_empty).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void save() {
        // The selected row indexes mAreas, so the area id sent is that of the name shown.
        Area area = mAreas.get(mAdapter.getSelected());
        cmd(URL_API.PSingerAreaSetting).addTokenInfo()
                .addParams("area_id", area.getAreaId())
                .get(this);
    }

    /**
     * The server's name for the area is kept, the one chosen when it gives none.
     */
    @Override
    public void onSuccess(int command, Response res) {
        // Any success that is not the load's answer is the save's.
        if (command == mLoadId) {
            showAreas(res.getJSONArrayFromData());
            return;
        }
        UserInfoManager.getInstance().getMyInfo().area_name =
                res.getString("data.area_name", mAdapter.getSelectedItem());
        // The screen closes only after the server takes the save, and no result is set for the
        // caller.
        finish();
    }
}
