/*
 * Hosts a set of fragments as swipeable tabs under a tab strip, launched inside
 * FragmentHolderActivity. The static helpers put fragment class names, titles and an optional
 * shared arguments Bundle into this fragment's arguments. onViewCreated recreates each fragment by
 * reflection, passes them with their titles to a PagerModelManager and a ModelPagerAdapter, and
 * attaches the SmartTabLayout. Selecting a page calls onShowed on the matching fragment.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.manager.PagerModelManager;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.ModelPagerAdapter;
import rc.letshow.ui.component.smartTabLayout.SmartTabLayout;

/**
 * Desc:通用的smartTabs
 */
public class SmartTabsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {


    public static void showSmartTabsFragment(Activity context, String[] titles, Class<? extends BaseFragment>... fragments) {
        showSmartTabsFragment(context, titles, null, fragments);
    }

    /**
     * The loop runs over titles, so fragments needs at least as many entries as titles, and any
     * extra entries are ignored. Classes are passed by name and re-created from that name in
     * onViewCreated.
     */
    public static void showSmartTabsFragment(Activity context, String[] titles, Bundle arguments, Class<? extends BaseFragment>... fragments) {
        Bundle b = new Bundle();
        String[] classNames = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            classNames[i] = fragments[i].getName();
        }
        b.putCharSequenceArray("FRAGMENTS", classNames);
        b.putCharSequenceArray("TITLES", titles);
        b.putBundle("ARGUMENTS", arguments);
        FragmentHolderActivity.showFragment(context, false, "", "", SmartTabsFragment.class, b);
    }

    public static void showSmartTabsFragment(Activity context, int[] titleId, Class<? extends BaseFragment>... fragments) {
        showSmartTabsFragment(context, titleId, null, fragments);
    }


    /**
     * Each resource id is resolved to a string through the activity before delegating, so tab
     * titles are fixed at launch.
     */
    public static void showSmartTabsFragment(Activity context, int[] titleId, Bundle arguments, Class<? extends BaseFragment>... fragments) {
        String[] titles = new String[titleId.length];
        for (int i = 0; i < titleId.length; i++) {
            titles[i] = context.getString(titleId[i]);
        }

        showSmartTabsFragment(context, titles, arguments, fragments);
    }

    /**
     * Built in onViewCreated and kept index-aligned with titleList; both stay null when no class
     * names were passed.
     */
    private List<BaseFragment> fragmentList;
    private List<String> titleList;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_tabs, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPager);

        // Back closes the whole host activity, not just this fragment.
        v.findViewById(R.id.btn_back).setOnClickListener(this);
        SmartTabLayout smartTabLayout = (SmartTabLayout) v.findViewById(R.id.smartTabLayout);
        PagerModelManager pagerModelManager = new PagerModelManager();

        Bundle arguments = getArguments();


        if (null != arguments) {
            CharSequence[] classNames = arguments.getCharSequenceArray("FRAGMENTS");
            CharSequence[] titles = arguments.getCharSequenceArray("TITLES");
            Bundle fragmentArgumnt = arguments.getBundle("ARGUMENTS");
            if (null != classNames) {
                fragmentList = new ArrayList<>();
                titleList = new ArrayList<>();

                for (int i = 0; i < classNames.length; i++) {
                    try {
                        // Each class needs a public no-argument constructor. Any failure is
                        // printed and that entry is skipped, title included, so the two lists stay
                        // aligned. Every created fragment receives the same fragmentArgumnt Bundle
                        // object, which is null for the overloads without arguments.
                        Class<?> aClass = Class.forName(classNames[i].toString());
                        if (null != aClass) {
                            BaseFragment baseFragment = (BaseFragment) aClass.newInstance();
                            //add Args
                            baseFragment.setArguments(fragmentArgumnt);
                            fragmentList.add(baseFragment);
                            String title = titles[i].toString();
                            titleList.add(title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        pagerModelManager.addCommonFragment(fragmentList, titleList);
        viewPager.setAdapter(new ModelPagerAdapter(getChildFragmentManager(), pagerModelManager));
        smartTabLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            Activity ac = getActivity();
            if (null != ac) {
                ac.finish();
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position indexes fragmentList directly, which relies on the pager keeping the order in
        // which the list was added. The null check covers the case where no fragments were built.
        if (null != fragmentList) {
            BaseFragment baseFragment = fragmentList.get(position);
            baseFragment.onShowed();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
