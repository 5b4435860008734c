/*
 * Pairs one group value with a list of children for grouped lists. addChild creates the child list
 * lazily, and the count, lookup and removal methods treat a missing list as empty.
 */
package rc.letshow.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> 功能描述 <p>
 * <p> 父类列表中的没有子列表的<p>
 */

public class SimpleGroup<GROUP, CHILD> {

    private GROUP group;
    private List<CHILD> children; //一级目录

    public GROUP getGroup() {
        return group;
    }

    public List<CHILD> getChildren() {
        return children;
    }

    public void setGroup(GROUP group) {
        this.group = group;
    }

    public void setChildren(List<CHILD> children) {
        this.children = children;
    }

    public int getChildrenCount() {
        return children != null ? children.size() : 0;
    }

    public void addChild(CHILD child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * When a list exists, an out-of-range index throws IndexOutOfBoundsException. Null comes back
     * only when no list exists.
     */
    public CHILD getChildAt(int index) {
        return children != null ? children.get(index) : null;
    }

    /**
     * When CHILD is Integer, a call with an int picks this index overload, not removeChild(CHILD).
     */
    public CHILD removeChild(int index) {
        return children != null ? children.remove(index) : null;
    }
    public boolean removeChild(CHILD child) {
        return children != null ? children.remove(child) : false;
    }

    public int indexOfChildren(CHILD child){
        return children != null ? children.indexOf(child) : -1;
    }
}
