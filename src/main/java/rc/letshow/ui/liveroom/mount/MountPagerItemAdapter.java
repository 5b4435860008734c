/*
 * Binds a list of mounts into item views for a small grid, in one of two modes chosen from the
 * list's first element. Owned mounts (MyMountInfo) show a use button and days left, while market
 * mounts show a monthly price. getView reuses a convert view through a Holder kept in its tag,
 * then putDataToView fills the name, type badge, description, chosen marker and icon. The chosen
 * mount is held in a static field, so every adapter instance and the static getMountInfo share one
 * selection; setChosenMountInfo changes it and redraws.
 */
package rc.letshow.ui.liveroom.mount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.List;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class MountPagerItemAdapter extends BaseAdapter {
    private List<MountInfo> mList;
    private DisplayImageOptions options;
    private LayoutInflater mInflater;
    private int mAdapterHeight;

    private String mMoneyPerMount;
    private String mLeftDays;
    private boolean mIsMyMount;

    /**
     * Static, so the selection is shared by every adapter instance and page. putDataToView
     * compares it by reference, so only the very same object shows as chosen, not an equal copy.
     */
    private static MountInfo mChosenInfo;

    /**
     * Type codes that setTypeIcon maps to badge drawables; any other type leaves the badge
     * ImageView as it was.
     */
    private final static int TYPE_A = 2;
    private final static int TYPE_B = 3;
    private final static int TYPE_C = 4;

    public MountPagerItemAdapter(Context context, List<MountInfo> list) {
        mMoneyPerMount = context.getString(R.string.mount_money_per_month);
        mLeftDays = context.getString(R.string.left_days);
        mInflater = LayoutInflater.from(context);
        // Icons are cached on disk but not in memory.
        options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build();
        mList = list;

        // An empty list, or one whose first element is a plain MountInfo, gives market mode. Once
        // the first element is a MyMountInfo, putDataToView casts every element to MyMountInfo.
        if (list.size() > 0 && list.get(0) instanceof MyMountInfo) {
            mIsMyMount = true;
        }
    }

    public void setChosenMountInfo(MountInfo info) {
        // Owned-mount adapters never change the shared selection.
        if (mIsMyMount) {
            return;
        }

        LogUtil.d("gridView", "setChosenMountInfo");
        mChosenInfo = info;
        // Observers such as SimpleGridView's rebind every item on this call, which moves the
        // chosen marker.
        notifyDataSetChanged();
    }

    /**
     * Returns the mount last chosen through any adapter instance, or null if none has been chosen.
     */
    public static MountInfo getMountInfo() {
        return mChosenInfo;
    }

    public void setHeight(int h) {
        mAdapterHeight = h;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.mount_market_item, viewGroup, false);
            holder = new Holder();
            initHolder(holder, view);

        } else {
            holder = (Holder) view.getTag();
        }
        // Binding runs for both new and reused views, so each value set in putDataToView
        // overwrites what the view showed for its previous item.
        putDataToView(i, holder);
        return view;
    }

    private void putDataToView(int i, Holder holder) {
        MountInfo info = mList.get(i);
        holder.name.setText(info.name);
        setTypeIcon(info.type, holder.type);
        if (mIsMyMount) {
            MyMountInfo info1 = (MyMountInfo)info;
            // The id is re-tagged on every bind because the click listener is attached only once
            // in initHolder; this way it posts the id of the item currently shown.
            holder.useBtn.setTag(info.id);
            // A status of 0 marks the mount in use, so its button reads using and is disabled; any
            // other status enables it.
            if (info1.status == 0) {
                holder.useBtn.setText(R.string.using);
                holder.useBtn.setEnabled(false);
            } else {
                holder.useBtn.setText(R.string.use);
                holder.useBtn.setEnabled(true);
            }
            holder.des.setText(String.format(mLeftDays, info1.leftDay));
        } else {
            CharSequence des = String.format(mMoneyPerMount, info.price);
            holder.des.setText(des);
        }

        // Only the chosen item shows its marker; all others are set to GONE so a reused view does
        // not keep an old marker.
        if (info == mChosenInfo) {
            holder.chosenView.setVisibility(View.VISIBLE);
            LogUtil.d("MountPager", "holder.chosenView:" + info.type);
        } else {
            holder.chosenView.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage("https://media.example/image/mount/" + info.icon, holder.icon, options);
    }

    private void initHolder(Holder holder, View view) {
        holder.name = (TextView)view.findViewById(R.id.mount_item_name);
        holder.des = (TextView)view.findViewById(R.id.mount_item_des);
        holder.icon = (ImageView)view.findViewById(R.id.mount_item_icon);
        holder.useBtn = (Button)view.findViewById(R.id.mount_item_use_btn);
        holder.chosenView = view.findViewById(R.id.mount_item_chosen_view);
        holder.type = (ImageView)view.findViewById(R.id.mount_type_image);

        // The listener is attached once per inflated view and only in owned-mount mode; in market
        // mode the button keeps the layout's own visibility.
        if (mIsMyMount) {
            holder.useBtn.setVisibility(View.VISIBLE);
            holder.useBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the button's tag holds the mount id
                    EventBus.getDefault().post(new ShowEvent(2064, v.getTag()));
                }
            });
        }
        view.setTag(holder);
    }

    private void setTypeIcon(int type, ImageView typeImg) {
        switch (type) {
            case TYPE_A:
                typeImg.setImageResource(R.drawable.mount_type_a_icon);
                break;
            case TYPE_B:
                typeImg.setImageResource(R.drawable.mount_type_b_icon);
                break;
            case TYPE_C:
                typeImg.setImageResource(R.drawable.mount_type_c_icon);
                break;
        }
    }

    /**
     * Views looked up once per inflated item and stored in its tag, so rebinding skips
     * findViewById.
     */
    class Holder {
        public TextView name;
        public TextView des;
        public ImageView icon;
        public Button useBtn;

        public View chosenView;

        public ImageView type;
    }
}
