/*
 * Displays a home-page list of singers and program categories, binding each item into one of two
 * card layouts chosen by the inherited enableMultiRow flag. dealData turns each JSON page from
 * data.list into SingerSummary items, skips ones already in the adapter when index is above zero,
 * and records whether another page is likely; hasMore reports that flag back to the base list.
 * onItemClick shows the host's loading dialog, asks SessionEntryManager to enter the room and
 * closes the dialog from the callback. onBindHolder sets every view it touches in both branches,
 * so a recycled holder carries nothing over from its previous item.
 */
package rc.letshow.ui.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.DebugManager;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.liveroom.fragments.ProgramInfoFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Response;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

public class SingerListFragment extends HomeListFragment<SingerSummary> {

    /**
     * Set by the last dealData call from the raw page size, before duplicates are removed, and
     * returned by hasMore().
     */
    private boolean hasMore = false;

    /**
     * typeId is stored under the key pageIndex rather than a key of its own name.
     */
    public static SingerListFragment createIns(String pageTitle, HomeActivity.LIST_TYPE listType, int typeId) {
        SingerListFragment fragment = new SingerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pageTitle", pageTitle);
        bundle.putSerializable("listType", listType);
        bundle.putInt("pageIndex", typeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onItemClick(View view, int position) {
        SingerSummary s = mSimpleDataAdapter.getItem(position);
        // In debug mode the chosen item's data is shown before entering.
        if (DebugManager.getInstance().isShowSingerDebugInfo()) {
            TipHelper.showSingerInfo("ItemToEnter", s);
        }

        // The dialog opens before the asynchronous entry request and is closed in both callbacks,
        // with the outcome passed as isSuccess.
        showLoading();
        SessionEntryManager.getInstance().enterShowRoom(s, new RcCallback<NResponse>() {
            @Override
            public void onSuccess(NResponse response) {
                LogUtil.e(TAG, "enterShowRoom onSuccess");
                dismissLoading(true);
            }

            @Override
            public void onError(RcException e) {
                LogUtil.e(TAG, "enterShowRoom onError");
                dismissLoading(false);
            }
        });

        // Both trackers fire right away, without waiting for the entry result, tagged with this
        // page's title.
        UserActionTracker.sendAction("進直播間", "首页_" + pageTitle);
        NewUserTracker.sendAction("進直播間", "首页_" + pageTitle);
    }

    private void showLoading() {
        FragmentActivity act = getActivity();
        // Only a HomeActivity host has the dialog; under any other activity, or once detached,
        // this does nothing.
        if (act != null && act instanceof HomeActivity) {
            ((HomeActivity) act).showLoadingDialog();
        }
    }

    private void dismissLoading(boolean isSuccess) {
        FragmentActivity act = getActivity();
        if (act != null && act instanceof HomeActivity) {
            ((HomeActivity) act).dismissLoadingDialog(isSuccess);
        }
    }

    @Override
    protected List<SingerSummary> dealData(int index, Response response) throws Exception {
        JSONArray ary = response.getJSONArrayFrom("data.list");
        List<SingerSummary> summaries = new ArrayList<>();

        // A page of 8 or more entries is taken to mean more may follow: 8 entries sets true, 7
        // sets false. The count is the raw array length, so a page of 8 that are all duplicates
        // still reports more while returning an empty list.
        hasMore = ary.length() >= 8;

        List<SingerSummary> oldDatas = mSimpleDataAdapter.getDatas();

        for (int k = 0, len = ary.length(); k < len; k++) {
            JSONObject summary = ary.getJSONObject(k);
            SingerSummary item = new SingerSummary();
            item.fromJson(summary);

            boolean isExist = false;
            // Duplicates are filtered only when index is above zero; at index 0 every parsed item
            // is kept. Matching uses SingerSummary.equals against each current adapter item, so an
            // adapter holding [A, B] and a page [B, C] with index 1 returns [C].
            if (index > 0) {
                for (SingerSummary model : oldDatas) {
                    if (item.equals(model)) {
                        isExist = true;
                        break;
                    }
                }
            }

            if (!isExist) {
                summaries.add(item);
            }
        }

        return summaries;
    }

    @Override
    protected boolean hasMore() {
        return hasMore;
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<SingerSummary>.Holder holder, SingerSummary model, int position) {
        ImageView singerImg = (ImageView) holder.getView(R.id.singer_img);
        ImageView livingFlag = (ImageView) holder.getView(R.id.living_flag);
        TextView livingLabel = (TextView) holder.getView(R.id.living_label);
        TextView peopleCount = (TextView) holder.getView(R.id.people_count);
        TextView tvLocal = (TextView) holder.getView(R.id.tv_local);
        ImageView ivAvatar = (ImageView) holder.getView(R.id.iv_avatar);

        View boxSingerInfo = holder.getView(R.id.box_singer_info);
        View boxSingerInfo2 = holder.getView(R.id.box_singer_info2);
        TextView singerName2 = (TextView) holder.getView(R.id.singerName2);
        TextView peopleCount2 = (TextView) holder.getView(R.id.people_count2);
        TextView tvLocal2 = (TextView) holder.getView(R.id.tv_local2);

        // 直播分類描述
        TextView singerName = (TextView) holder.getView(R.id.singerName);
        TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
        // A category shows its program title in both name views along with the label. The label's
        // left compound drawable is cast to AnimationDrawable, started here and stopped in the
        // other branch, because holders are reused.
        if (model.isCate) {
            tvTitle.setVisibility(View.GONE);
            tvLocal.setVisibility(View.GONE);

            singerName.setText(model.program_title);
            singerName2.setText(model.program_title);
            singerName.setVisibility(View.VISIBLE);
            singerName2.setVisibility(View.VISIBLE);

            livingLabel.setText(model.label);
            livingLabel.setVisibility(View.VISIBLE);
            Drawable[] ds = livingLabel.getCompoundDrawables();
            if (ds != null && ds[0] != null) {
                ((AnimationDrawable) ds[0]).start();
            }
        } else {
            tvLocal.setVisibility(View.VISIBLE);
            // Multi-row mode uses only the second name view, showing the title and falling back to
            // nick when the title is empty. Single-row mode shows nick, plus a separate title line
            // that is hidden when the title is empty.
            if (enableMultiRow) {
                singerName.setVisibility(View.GONE);

                singerName2.setText(TextUtils.isEmpty(model.title) ? model.nick : model.title);
                singerName2.setVisibility(View.VISIBLE);

                tvTitle.setVisibility(View.GONE);
            } else {
                singerName.setText(model.nick);
                singerName.setVisibility(View.VISIBLE);
                singerName2.setVisibility(View.GONE);

                if (TextUtils.isEmpty(model.title)) {
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setText(model.title);
                    tvTitle.setVisibility(View.VISIBLE);
                }
            }
            livingLabel.setVisibility(View.GONE);
            Drawable[] ds = livingLabel.getCompoundDrawables();
            if (ds != null && ds[0] != null) {
                ((AnimationDrawable) ds[0]).stop();
            }
        }

        // The single-row box shows the plain count; the multi-row box formats it through
        // _people_watch.
        peopleCount.setText(String.valueOf(model.people));
        peopleCount2.setText(getString(R.string._people_watch, model.people));

        // The live flag is only for non-category items that are living. device_type picks the
        // phone or PC icon, and enableMultiRow picks the small or big variant.
        if (!model.isCate && model.isLiving) {
            livingFlag.setVisibility(View.VISIBLE);
            if (model.device_type == SingerSummary.DEVICE_PHONE) {
                livingFlag.setImageResource(enableMultiRow ? R.drawable.ic_live_app : R.drawable.ic_live_app_big);
            } else {
                livingFlag.setImageResource(enableMultiRow ? R.drawable.ic_live_pc : R.drawable.ic_live_pc_big);
            }
        } else {
            livingFlag.setVisibility(View.GONE);
        }
        // Without an area name, or with area_type 0 or below, the placeholder text is shown and
        // the second location view is hidden.
        if (!AppUtils.isNotEmpty(model.area_name) || model.area_type <= 0) {
            tvLocal.setText(R.string.unset_location);
            tvLocal2.setVisibility(View.GONE);
        } else {
            tvLocal.setText(model.area_name);
            tvLocal2.setVisibility(View.VISIBLE);
            tvLocal2.setText(getString(R.string._region, model.area_name));
        }

        // Multi-row mode resets padding and top margin to 0; single-row mode sets them to 8 dp.
        // Both branches assign them because a recycled holder keeps whatever the previous item
        // set. The cover uses options2 here and options below, with the same imageSize.
        if (enableMultiRow) {
            livingFlag.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) livingLabel.getLayoutParams();
            params.topMargin = 0;
            livingLabel.setLayoutParams(params);

            imageLoader.displayImage(model.avatar, new ImageViewAware(singerImg), options2, imageSize, null, null);

            boxSingerInfo.setVisibility(View.GONE);
            boxSingerInfo2.setVisibility(View.VISIBLE);
        } else {
            int padding = Util.dip2px(getContext(), 8);
            livingFlag.setPadding(0, padding, padding, 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) livingLabel.getLayoutParams();
            params.topMargin = padding;
            livingLabel.setLayoutParams(params);

            imageLoader.displayImage(model.avatar, new ImageViewAware(singerImg), options, imageSize, null, null);

            boxSingerInfo2.setVisibility(View.GONE);
            boxSingerInfo.setVisibility(View.VISIBLE);
        }

        // The placeholder is set before the load so a recycled view doesn't show the previous
        // item's image in the meantime; categories load program_img, singers their avatar.
        ivAvatar.setImageResource(R.drawable.default_audience);
        String imgUrl = model.isCate ? model.program_img : model.avatar;
        imageLoader.displayImage(imgUrl, ivAvatar);

        // The model travels as the view's tag and is read back in the listener, so a click acts on
        // the item currently bound. A category opens its program info by sid, cid and program_id,
        // and a singer opens the user profile; any exception while opening is caught and dropped.
        boxSingerInfo.setTag(model);
        boxSingerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SingerSummary model = (SingerSummary) v.getTag();
                    if (model.isCate) {
                        ProgramInfoFragment.show(getActivity(), model.sid, model.cid, model.program_id);
                    } else {
                        IntentHelper.startUserInfoActivity(model.uid, model.nick);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    protected int getItemResId() {
        return R.layout.singer_item_big;
    }

}
