/*
 * Lists one user's medals. start puts the uid in the intent. onAfterSetContentView reads it back,
 * falling back to the current user's uid, picks the title and attaches MedalListAdapter. The
 * adapter reads the medal list from UserInfoManager when it is built and draws each medal's image,
 * title, end date and description. Tapping a row flips that medal's isOpen flag and redraws, which
 * shows or hides the description.
 */
package rc.letshow.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;

public class MyMedalsActivity extends CustomActionBarActivity {

    public static void start(Activity activity, long uid) {
        Bundle bundle = new Bundle();
        bundle.putLong("uid", uid);
        AppUtils.startActivity(activity, MyMedalsActivity.class, bundle);
    }

    private long uid;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_medals);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        // Without a uid extra, the current user's uid is used, which also selects the my-medal
        // title.
        uid = getIntent().getLongExtra("uid", UserInfoManager.getInstance().getMyUid());
        if (uid == UserInfoManager.getInstance().getMyUid()) {
            getCustomActionBarTitleView().setText(R.string.my_medal);
        } else {
            getCustomActionBarTitleView().setText(R.string.medal);
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        MedalListAdapter medalListAdapter = new MedalListAdapter(getLayoutInflater());
        listView.setAdapter(medalListAdapter);
    }


    class MedalListAdapter extends BaseAdapter{

        /**
         * Read once in the constructor and may be null; getCount then reports zero rows, so
         * getView is not reached.
         */
        private List<PersonInfo.Medal> _list;

        private LayoutInflater _inflater;
        /**
         * Images are cached in memory and on disk, so scrolling back reuses loaded medal images.
         */
        private DisplayImageOptions _imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        public MedalListAdapter(LayoutInflater inflater) {
            _list = UserInfoManager.getInstance().getBaseInfo(uid).getMedal();
            _inflater = inflater;
        }

        @Override
        public int getCount() {
            return _list == null ? 0 : _list.size();
        }

        @Override
        public PersonInfo.Medal getItem(int position) {
            return _list == null ? null : _list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each call, including
            // description visibility.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.medal_list_item, null);
            }

            PersonInfo.Medal item = _list.get(position);

            ImageView iv = (ImageView) convertView.findViewById(R.id.medal);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
            TextView tvTime = (TextView) convertView.findViewById(R.id.time);
            TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);

            ImageLoader.getInstance().displayImage(item.imgBig, iv, _imageOptions);
            tvTitle.setText(item.title);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd",
                    Locale.getDefault());

            // endTime is in seconds and Date takes milliseconds, so an endTime of 1500 becomes
            // 1,500,000 ms.
            Date date = new Date(item.endTime * 1000L);

            String timeStr = formatter.format(date);

            tvTime.setText(getResources().getString(R.string.show_until)+timeStr);
            ImageView iv_fold = (ImageView) convertView.findViewById(R.id.iv_fold);
            tvDesc.setText(item.desc);
            boolean isOpen=item.isOpen;
            // The open state lives on the medal, not on the view, so it survives row recycling.
            if (isOpen) {
                iv_fold.setImageResource(R.drawable.fold);
                tvDesc.setVisibility(android.view.View.VISIBLE);
            } else {
                iv_fold.setImageResource(R.drawable.unfold);
                tvDesc.setVisibility(android.view.View.GONE);
            }

            // The position is stored as a tag and read back on click, because the same view is
            // rebound to other positions. Setting it on every bind keeps it current.
            convertView.setTag(Integer.valueOf(position));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer)v.getTag();
                    PersonInfo.Medal medal = _list.get(pos);
                    // Flipping isOpen and notifying redraws the row with the fold icon and the
                    // description in the new state.
                    medal.isOpen = !medal.isOpen;
                    MedalListAdapter.this.notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

}
