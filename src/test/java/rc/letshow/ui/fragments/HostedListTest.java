/*
 * Tests list fragments as FragmentHolderActivity shows them. The hosted helper runs a call that
 * only starts an intent from a plain activity and builds the holder activity from it; the fragment
 * helper idles the main looper so the fragment transaction has run before it looks up the
 * container. One test checks that ContributionListFragment gets its ids as arguments and sets the
 * title. The other uses Pages, a SimpleListFragment fed from memory, to check row clicks, and that
 * reaching the footer loads the next page until a short page ends paging.
 */
package rc.letshow.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;

/** List fragments as FragmentHolderActivity hosts them: their arguments, rows, clicks and paging. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HostedListTest {

    /**
     * A list like the app's paged ones (AudienceListFragment's rules), whose pages of "size" rows
     * out of "total" come from memory, since the stand-in serves no paged list of that kind.
     */
    public static class Pages extends SimpleListFragment<String> {
        /**
         * Positions given to the item click listener, in click order; the test compares its string
         * form.
         */
        final List<Integer> clicked = new ArrayList<>();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The base class must run first, because it creates the mSimpleDataAdapter and
            // controller used below.
            super.onViewCreated(view, savedInstanceState);
            mSimpleDataAdapter.setOnItemClickListener(new BaseRecyclerAdapter.SimpleRecyclerItemClickListener() {
                @Override
                public void onClick(View v, int position) {
                    clicked.add(position);
                }
            });
            // With auto load-more on, a footer row is shown and onLoadMore runs when the footer is
            // reached; the first page is loaded here directly.
            setAutoLoadMoreEnable(true);
            load();
        }

        /**
         * Appends the next page, starting at the current row count and stopping at total: with
         * size 20 and total 45, successive calls add rows 0 to 19, 20 to 39 and 40 to 44.
         */
        private void load() {
            int start = mSimpleDataAdapter.getDataCount();
            int end = Math.min(start + getArguments().getInt("size"), getArguments().getInt("total"));
            for (int i = start; i < end; i++) {
                mSimpleDataAdapter.addItem("row " + i);
            }
            mSimpleDataAdapter.notifyDataSetChanged();
            mSimpleRecyclerViewController.showList();
            // end - start is 20, 20 and then 5; only a full page passes true, so the 5-row page
            // ends paging and the footer goes away.
            notifyLoadFinish(end - start == getArguments().getInt("size"));
        }

        @Override
        protected void onLoadMore(View loadMoreView) {
            // The base call runs first, then the next page is appended synchronously.
            super.onLoadMore(loadMoreView);
            load();
        }

        @Override
        protected View initLoadMoreView() {
            // The footer is shown as an extra last row while more pages may come.
            return View.inflate(getContext(), R.layout.load_more_footer, null);
        }

        @Override
        protected int getItemResId() {
            return R.layout.simple_text;
        }

        @Override
        protected void onBindHolder(BaseRecyclerAdapter<String>.Holder holder, String data, int position) {
            ((TextView) holder.getView(R.id.text)).setText(data);
        }
    }

    /**
     * getNextStartedActivity takes the next intent started from from, so show must start exactly
     * the activity wanted before this is called.
     */
    private static FragmentHolderActivity hosted(Runnable show, FragmentActivity from) {
        AppHost.start();
        show.run();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper so pending fragment transactions commit, then returns whatever sits in
     * the fragment_holder container, or null.
     */
    private static Fragment fragment(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    @Test
    public void contributionListOpensInTheHolderWithItsArguments() {
        FragmentActivity from = Robolectric.setupActivity(FragmentActivity.class);
        FragmentHolderActivity holder = hosted(
                () -> ContributionListFragment.showContributionListFragment(from, 20001, 30001, 77), from);
        Fragment shown = fragment(holder);
        assertTrue(shown instanceof ContributionListFragment);
        // The call above passes SID 20001, CID 30001 and program 77; the keys are PROGRAM_ID as an
        // int and CID and SID as longs.
        assertEquals(77, shown.getArguments().getInt("PROGRAM_ID"));
        assertEquals(30001, shown.getArguments().getLong("CID"));
        assertEquals(20001, shown.getArguments().getLong("SID"));
        assertEquals(from.getString(R.string.title_contribution_list), holder.getCustomActionBarTitleView().getText().toString());
    }

    @Test
    public void listLoadsTheNextPageWhenItsLastRowShows() {
        FragmentActivity from = Robolectric.setupActivity(FragmentActivity.class);
        Bundle args = new Bundle();
        args.putInt("size", 20);
        args.putInt("total", 45);
        Pages pages = (Pages) fragment(hosted(() -> FragmentHolderActivity.showFragment(from, "Pages", Pages.class, args), from));
        RecyclerView list = pages.mSimpleRecyclerViewController.getRecyclerView();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // 20 rows plus the footer.
        assertEquals(20 + 1, adapter.getItemCount());
        // Fewer than 20 children shows that only the visible rows are laid out, so the footer is
        // off screen and the count of 21 shows no second page has loaded.
        assertTrue(list.getChildCount() < 20);

        // With the list at the top, child 2 is also adapter position 2.
        list.getChildAt(2).performClick();
        assertEquals("[2]", pages.clicked.toString());

        // Position 20 is the footer; scrolling it on screen and idling runs onLoadMore, which adds
        // 20 rows and moves the footer to 40.
        list.scrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40 + 1, adapter.getItemCount());
        list.scrollToPosition(40);
        shadowOf(Looper.getMainLooper()).idle();
        // the short last page ends paging and takes the footer away
        assertEquals(45, adapter.getItemCount());
        // Row 44 is the last data row; its view holder exists only after scrolling and idling.
        list.scrollToPosition(44);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(44).itemView.performClick();
        assertEquals("[2, 44]", pages.clicked.toString());
    }
}
