/*
 * The base of the grouped list fragments: a
 * RecyclerView in the simple_recyclerview layout driven by SimpleRecyclerViewController, over a
 * BaseGroupRecyclerAdapter whose layouts and binding come from the subclass.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseGroupRecyclerAdapter;

/**
 * G is the group type and C the child type. Both pass unchanged into the adapter and come back out
 * to the bind hooks below.
 */
public abstract class SimpleGroupListFragment<G, C> extends BaseFragment {

    /**
     * Assigned in onViewCreated and null before it, so subclasses should reach it from
     * onSimpleRecyclerViewControllerInit or later.
     */
    protected SimpleRecyclerViewController mSimpleRecyclerViewController;
    /**
     * Built per view in onViewCreated. A subclass fills it through the adapter's own API and never
     * supplies an adapter of its own.
     */
    protected BaseGroupRecyclerAdapter<G, C> mSimpleDataAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An anonymous adapter forwards every layout and bind call back to this fragment's
        // abstract hooks, so a subclass supplies only layouts and binding.
        mSimpleDataAdapter = new BaseGroupRecyclerAdapter<G, C>() {
            @Override
            public int getGroupResId() {
                // The group layout comes from geGroupResId, the spelling the subclass must
                // override.
                return geGroupResId();
            }

            @Override
            public int getChildResId() {
                return SimpleGroupListFragment.this.getChildResId();
            }

            @Override
            public void onBindGroupHolder(Holder holder, G group, int groupPosition) {
                SimpleGroupListFragment.this.onBindGroupHolder(holder, group, groupPosition);
            }

            @Override
            public void onBindChildHolder(Holder holder, C child, int groupPosition, int childPosition) {
                SimpleGroupListFragment.this.onBindChildHolder(holder, child, groupPosition, childPosition);
            }
        };
        // The controller wraps the inflated view before the layout manager and adapter go in. The
        // init hook runs last, so a subclass always sees a fully wired list.
        mSimpleRecyclerViewController = new SimpleRecyclerViewController(view);
        mSimpleRecyclerViewController.setLayoutManager(new LinearLayoutManager(getContext()));
        mSimpleRecyclerViewController.setAdapter(mSimpleDataAdapter);
        onSimpleRecyclerViewControllerInit(mSimpleRecyclerViewController);
    }

    /**
     * Runs once the controller, a linear layout manager and the adapter are in place.
     */
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
    }

    /**
     * Layout resource for every group row, returned to the adapter through getGroupResId.
     */
    protected abstract int geGroupResId();

    protected abstract int getChildResId();

    /**
     * Holder is the adapter's inner class, hence the qualified type. groupPosition is the group's
     * index among the groups.
     */
    protected abstract void onBindGroupHolder(BaseGroupRecyclerAdapter<G, C>.Holder holder, G group, int groupPosition);

    /**
     * groupPosition names the parent group, and childPosition is the child's index within that
     * group.
     */
    protected abstract void onBindChildHolder(BaseGroupRecyclerAdapter<G, C>.Holder holder, C child,
                                              int groupPosition, int childPosition);
}
