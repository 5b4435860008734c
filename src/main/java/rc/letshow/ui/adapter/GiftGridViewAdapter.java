/*
 * The gift grid adapter: the items of one
 * GiftPagerFragment, each drawn by a GridGiftItem (icon, name, price, the count held for a package
 * gift, and a mark while chosen). The flower entry is one view made once, whose pie and count the
 * page's FlowerCountHelper keeps up to date.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.gift.GiftManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.ProgressPieView;
import rc.letshow.ui.fragments.GiftPagerFragment;

public class GiftGridViewAdapter extends BaseAdapter {

    /**
     * View types for getItemViewType; keeping the flower apart means a gift cell is never recycled
     * into the flower slot, or the flower view into a gift slot.
     */
    private static final int TYPE_GIFT = 0;
    private static final int TYPE_FLOWER = 1;

    private final Context mContext;
    private final List<PropItemInfo> mItems;
    private final GiftPagerFragment mPage;
    /**
     * The single flower cell, made on first use and returned every time afterwards; it stays bound
     * to the first flower item it was shown with.
     */
    private GridGiftItem mFlowerView;

    public GiftGridViewAdapter(Context context, List<PropItemInfo> items, GiftPagerFragment page) {
        mContext = context;
        mItems = items;
        mPage = page;
    }

    @Override
    public int getCount() {
        // mItems is read on every call and must not be null.
        return mItems.size();
    }

    @Override
    public PropItemInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type == PropItemInfo.TYPE_FLOWERPOT ? TYPE_FLOWER : TYPE_GIFT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_FLOWER) {
            // bind and onFlowerViewCreated run only once, so the page gets the flower view a
            // single time; later calls just refresh its text and chosen mark.
            if (mFlowerView == null) {
                mFlowerView = new GridGiftItem(mContext, mPage);
                mFlowerView.bind(getItem(position));
                mPage.onFlowerViewCreated(mFlowerView);
            }
            mFlowerView.update();
            return mFlowerView;
        }
        // The instanceof test guards the cast, so a missing or foreign convertView gets a fresh
        // cell.
        GridGiftItem view = convertView instanceof GridGiftItem ? (GridGiftItem) convertView : new GridGiftItem(mContext, mPage);
        view.bind(getItem(position));
        return view;
    }

    /**
     * One cell of the gift grid.
     */
    public static class GridGiftItem extends FrameLayout {
        /**
         * The cell's background while its item is the one the page reports as chosen; other cells
         * get a transparent one.
         */
        private static final int CHOSEN_COLOR = 0x33FF8A00;

        private final GiftPagerFragment mPage;
        private final ImageView mIcon;
        private final TextView mName;
        private final TextView mPrice;
        private final TextView mNum;
        private final ProgressPieView mFlowerTips;
        private final TextView mFlowerCount;
        private PropItemInfo mItem;

        public GridGiftItem(Context context, GiftPagerFragment page) {
            super(context);
            mPage = page;
            // Inflates item_gift_grid into this FrameLayout itself, so the lookups below find the
            // layout's views as its children.
            LayoutInflater.from(context).inflate(R.layout.item_gift_grid, this);
            mIcon = (ImageView) findViewById(R.id.iv_gift_icon);
            mName = (TextView) findViewById(R.id.tv_gift_name);
            mPrice = (TextView) findViewById(R.id.tv_gift_price);
            mNum = (TextView) findViewById(R.id.tv_gift_num);
            mFlowerTips = (ProgressPieView) findViewById(R.id.pp_flower_tips);
            mFlowerCount = (TextView) findViewById(R.id.tv_flower_count);
        }

        public PropItemInfo getItem() {
            return mItem;
        }

        public ProgressPieView getFlowerTips() {
            return mFlowerTips;
        }

        public TextView getFlowerCount() {
            return mFlowerCount;
        }

        /**
         * Shows item, loading its icon only when the item changed.
         */
        public void bind(PropItemInfo item) {
            // The identity test lets a recycled cell shown again with the same item skip the icon
            // reload.
            if (item != mItem) {
                mItem = item;
                boolean flower = item.type == PropItemInfo.TYPE_FLOWERPOT;
                mIcon.setVisibility(flower ? GONE : VISIBLE);
                mFlowerTips.setVisibility(flower ? VISIBLE : GONE);
                if (!flower) {
                    // Clearing the image first keeps a recycled cell from showing the previous
                    // gift's icon while the new one loads.
                    mIcon.setImageDrawable(null);
                    // The icon address is the gift manager's image host followed directly by the
                    // item's imageUrl.
                    ImageLoader.getInstance().displayImage(GiftManager.getInstance().getImageHost() + item.imageUrl, mIcon);
                }
            }
            // update runs even when the item is unchanged, so the held count and chosen mark are
            // refreshed on every bind.
            update();
        }

        /**
         * Shows the item's current state again: a package gift's count changes in place as gifts
         * are sent or won.
         */
        public void update() {
            // Does nothing until bind has given the cell an item, since every line below reads
            // mItem.
            if (mItem == null) {
                return;
            }
            boolean flower = mItem.type == PropItemInfo.TYPE_FLOWERPOT;
            mName.setText(flower ? getContext().getString(R.string.gift_flower) : mItem.name);
            mPrice.setText(flower ? getContext().getString(R.string.gift_flower_free)
                    : getContext().getString(R.string.gift_price_coins, mItem.price));
            // The held count is shown only for package items, but its text is set regardless.
            mNum.setVisibility(mItem.isInPacket ? VISIBLE : GONE);
            mNum.setText(getContext().getString(R.string.gift_num_held, mItem.num));
            // The chosen state comes from the page on each update, so GiftViewAdapter.choose only
            // has to make the pages refresh.
            setBackgroundColor(mPage.isChosen(mItem) ? CHOSEN_COLOR : Color.TRANSPARENT);
        }
    }
}
