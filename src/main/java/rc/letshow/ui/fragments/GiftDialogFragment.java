/*
 * The reward dialog: tells the user what a
 * follow reward (RewardGift) brought, its title, subtitle, text and the gifts won, each with its
 * picture, name and count, until the user closes it.
 */
package rc.letshow.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import rc.letshow.api.model.RewardGift;
import rc.letshow.api.model.RewardGiftInfo;
import rc.letshow.ui.R;

/**
 * A DialogFragment that takes its content only from its arguments, so it must be built through
 * createGiftDialogFragment: with no arguments, getArguments in onCreateView returns null and the
 * first read from it throws.
 */
public class GiftDialogFragment extends DialogFragment {

    /**
     * Held in a field rather than in the arguments Bundle, so only the instance it was set on
     * passes the dismissal on.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Copies the reward's three texts and its gift list into the arguments under the keys
     * onCreateView reads back. The gifts travel as a parcelable list, which the Bundle can keep
     * with the fragment's state.
     */
    public static GiftDialogFragment createGiftDialogFragment(RewardGift rewardGift) {
        GiftDialogFragment fragment = new GiftDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", rewardGift.title);
        args.putString("subTitle", rewardGift.subTitle);
        args.putString("description", rewardGift.description);
        args.putParcelableArrayList("gifts", rewardGift.mInfos);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the platform dialog's own title bar, so only the layout's tv_title
        // shows a title.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dlg_reward_gift, container, false);
        Bundle args = getArguments();
        ((TextView) root.findViewById(R.id.tv_title)).setText(args.getString("title"));
        ((TextView) root.findViewById(R.id.tv_sub_title)).setText(args.getString("subTitle"));
        ((TextView) root.findViewById(R.id.tv_description)).setText(args.getString("description"));
        ViewGroup gifts = (ViewGroup) root.findViewById(R.id.ll_reward_gifts);
        ArrayList<RewardGiftInfo> infos = args.getParcelableArrayList("gifts");
        // The null check lets a reward with no gift list show just its texts. Each gift inflates
        // one row item into ll_reward_gifts.
        for (int i = 0; infos != null && i < infos.size(); i++) {
            RewardGiftInfo info = infos.get(i);
            View item = inflater.inflate(R.layout.item_sign_in_small, gifts, false);
            ImageLoader.getInstance().displayImage(info.url, (ImageView) item.findViewById(R.id.img));
            ((TextView) item.findViewById(R.id.tv_name)).setText(info.name);
            ((TextView) item.findViewById(R.id.tv_num)).setText(getString(R.string.gift_num_held, info.num));
            // The item layout's iv_get view is hidden, so a gift here shows only its picture, name
            // and count.
            item.findViewById(R.id.iv_get).setVisibility(View.GONE);
            // Width 0 with weight 1 splits the row evenly among the gifts; three gifts get a third
            // of the width each.
            gifts.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss closes the dialog even after the host has saved its
                // state, where a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional. The dialog's own dismissal runs first in any case.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
