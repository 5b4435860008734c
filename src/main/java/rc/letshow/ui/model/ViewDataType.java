/*
 * Wraps an item for a list view with a row type such as TYPE_BEAN or TYPE_TITLE, the data itself
 * and an optional tag.
 */
package rc.letshow.ui.model;

public class ViewDataType {
    public static final int TYPE_BEAN = 0;
    public static final int TYPE_TITLE = 1;

    public int type;
    public Object data;
    public Object tag;

    public int getType() {
        return type;
    }

    public Object getTag() {
        return tag;
    }

    public Object getData() {
        return data;
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBean() {
        return (T) data;
    }

    /**
     * The two-argument form leaves tag null.
     */
    public static ViewDataType from(int type, Object data) {
        return from(type, data, null);
    }

    public static ViewDataType from(int type, Object data, Object tag) {
        ViewDataType viewDataType = new ViewDataType();
        viewDataType.type = type;
        viewDataType.data = data;
        viewDataType.tag = tag;
        return viewDataType;
    }


}
