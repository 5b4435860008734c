/*
 * The base of the list fragments with titled groups in one list: the rows are ViewDataType entries, a group title (type 1, of type G) or a
 * bean (type 0, of type C), each type with its own layout and bind hook.
 */
package rc.letshow.ui.fragments;

import java.util.List;

import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.model.ViewDataType;

/**
 * Rows are ViewDataType entries. G is the bean type of a title and C the bean type of an item,
 * both read back through the generic getBean.
 */
public abstract class SimpleViewTypeListFragment<G, C> extends SimpleListFragment<ViewDataType> {

    @Override
    protected int getItemResId() {
        // The single-layout fallback maps to the bean layout.
        return getItemResId(ViewDataType.TYPE_BEAN);
    }

    /**
     * Declared abstract again, so subclasses must give a layout for each type, title and bean.
     */
    @Override
    protected abstract int getItemResId(int viewType);

    @Override
    protected int getViewType(int position) {
        // The view type is the row's own type field, so titles and beans get separate layouts.
        return mSimpleDataAdapter.getItem(position).type;
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<ViewDataType>.Holder holder, ViewDataType data, int position) {
        // Any type other than TYPE_TITLE is bound as a bean.
        if (data.type == ViewDataType.TYPE_TITLE) {
            // getBean is read as G here, so every title row must hold a G, as joinGroupToList
            // builds them.
            onBindGroupTitle(holder, data, data.<G>getBean(), position);
        } else {
            onBindGroupBean(holder, data, data.<C>getBean(), position);
        }
    }

    protected abstract void onBindGroupTitle(BaseRecyclerAdapter<ViewDataType>.Holder holder, ViewDataType data,
                                             G title, int position);

    protected abstract void onBindGroupBean(BaseRecyclerAdapter<ViewDataType>.Holder holder, ViewDataType data,
                                            C bean, int position);

    /**
     * Appends the beans to the rows, under a title row unless the title is null. An empty group adds
     * nothing, not even its title.
     */
    protected void joinGroupToList(List<ViewDataType> rows, List<C> beans, G title) {
        if (beans == null || beans.isEmpty()) {
            return;
        }
        if (title != null) {
            // A null title joins its beans under the previous group, with no title row of their
            // own.
            rows.add(ViewDataType.from(ViewDataType.TYPE_TITLE, title));
        }
        // Beans keep their list order after their title.
        for (C bean : beans) {
            rows.add(ViewDataType.from(ViewDataType.TYPE_BEAN, bean));
        }
    }
}
