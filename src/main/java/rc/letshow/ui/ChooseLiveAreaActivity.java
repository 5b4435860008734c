/*
 * The live area screen: a singer picks the
 * area the live show is listed under, from the app's areas (the area table that SaveAreaInfoTask
 * fills), in a SimpleChooseAdapter list starting at the current one; saving sends the choice to
 * the server (PSetLiveArea) and, once taken, puts it in the user's info, which
 * SingerLiveSettingActivity shows.
 */
package rc.letshow.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.database.RcProvider;
import rc.letshow.database.model.Area;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.im.adapter.SimpleChooseAdapter;
import rc.letshow.util.Response;

public class ChooseLiveAreaActivity extends ParentActivity {

    private List<Area> mAreas = new ArrayList<>();
    private SimpleChooseAdapter<String> mAdapter;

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

        Cursor cursor = getContentResolver().query(RcProvider.AREA_CONTENT_URI, null, null, null, null);
        try {
            mAreas = Area.listFromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        List<String> names = new ArrayList<>();
        String current = UserInfoManager.getInstance().getMyInfo().area_name;
        mAdapter = new SimpleChooseAdapter<>();
        for (int i = 0; i < mAreas.size(); i++) {
            names.add(mAreas.get(i).getAreaName());
            if (mAreas.get(i).getAreaName().equals(current)) {
                mAdapter.setSelected(i);
            }
        }
        mAdapter.setData(names);
        RecyclerView list = findById(R.id.rv_live_area);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        showRight(!names.isEmpty());
        findById(R.id.tv_live_area_empty).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void save() {
        Area area = mAreas.get(mAdapter.getSelected());
        cmd("PSetLiveArea").addTokenInfo()
                .addParams("area_id", area.getAreaId())
                .addParams("area_name", area.getAreaName())
                .get(this);
    }

    /**
     * The server's name for the area is kept, the one chosen when it gives none.
     */
    @Override
    public void onSuccess(int command, Response res) {
        UserInfoManager.getInstance().getMyInfo().area_name =
                res.getString("data.area_name", mAdapter.getSelectedItem());
        finish();
    }
}
