/*
 * The first-start guide: the pages of
 * R.array.guide_pages to swipe through; a tap on the last one ends the guide (Splash.guideEnd).
 */
package rc.letshow.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.ui.R;
import rc.letshow.ui.Splash;
import rc.letshow.ui.adapter.ViewPagerAdapter;

/**
 * Builds its pages in code from a string array, with no layout file.
 */
public class GuideFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String[] texts = getResources().getStringArray(R.array.guide_pages);
        List<View> pages = new ArrayList<>();
        // One full-screen TextView per string, in the array's order, white text centred on a dark
        // background.
        for (String text : texts) {
            TextView page = new TextView(getActivity());
            page.setGravity(Gravity.CENTER);
            page.setTextSize(22);
            page.setTextColor(Color.WHITE);
            page.setBackgroundColor(0xFF222233);
            page.setText(text);
            pages.add(page);
        }
        // Only the last page takes taps. guide_pages must hold at least one string, or
        // pages.get(-1) throws. The host activity must be Splash, or the cast fails on tap.
        pages.get(pages.size() - 1).setOnClickListener(v -> ((Splash) getActivity()).guideEnd());
        // The pager itself is the fragment's view; ViewPagerAdapter serves the prebuilt pages.
        ViewPager pager = new ViewPager(getActivity());
        pager.setAdapter(new ViewPagerAdapter(pages));
        return pager;
    }
}
