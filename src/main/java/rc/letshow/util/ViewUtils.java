/*
 * Binds views by reflection. Declared fields are gathered from the object's class upward, stopping
 * before the stop class. Each field that is still null and carries ViewInject gets the view with
 * its id from a root View or an Activity, plus an optional shared click listener. The shorter
 * overloads stop at the direct superclass, so only fields declared by the object's own class are
 * bound.
 */
package rc.letshow.util;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewUtils {

    /**
     * 通过@ViewInject注解绑定View的Id
     *
     * @param parentObject  容器对象，一般情况下是object=this
     * @param partentStopClass 容器的父类类型，查找字段到此类为止
     * @param parentView 查找View的根视图，为null时使用parentObject
     * @param commonListener View点击监听，可传入null
     */
    public static void bindViewIds(Object parentObject, Class<?> partentStopClass, View parentView,
                                   View.OnClickListener commonListener) {
        List<Field> fields = new ArrayList<>();
        Class clazz = parentObject.getClass();
        // The stop class is excluded; if it is not an ancestor, getSuperclass eventually returns
        // null and equals throws NullPointerException.
        while (!clazz.equals(partentStopClass)) {
            Field[] fds = clazz.getDeclaredFields();
            if(fds != null && fds.length > 0) {
                Collections.addAll(fields, fds);
            }
            clazz = clazz.getSuperclass();
        }
        Object container = parentView;
        if(parentView == null) {
            container = parentObject;
        }
        for (Field f : fields) {
            try {
                f.setAccessible(true);
                Object field = f.get(parentObject);
                // Fields that are already set are skipped, so a second call neither replaces views
                // nor adds listeners again.
                if(field != null) {
                    continue;
                }
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi == null) {
                    continue;
                }
                int viewId = vi.id();
                View view = null;
                // A container that is neither a View nor an Activity leaves view null, and null is
                // assigned.
                if(container instanceof View) {
                    view = ((View)container).findViewById(viewId);
                } else if(container instanceof Activity) {
                    view = ((Activity)container).findViewById(viewId);
                }
                f.set(parentObject, view);

                // The listener is set only when a non-null View was assigned; any reflection
                // failure is printed and the remaining fields still bind.
                if(commonListener != null && vi.bindClick()) {
                    field = f.get(parentObject);
                    if (field instanceof View) {
                        ((View) field).setOnClickListener(commonListener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void bindViewIds(Object object, View parentView, View.OnClickListener commonListener) {
        bindViewIds(object, object.getClass().getSuperclass(), parentView, commonListener);
    }

    public static void bindViewIds(Activity activity, View.OnClickListener commonListener) {
        bindViewIds(activity, activity.getClass().getSuperclass(), null, commonListener);
    }

    public static void bindViewIds(Activity activity) {
        bindViewIds(activity, activity.getClass().getSuperclass(), null, null);
    }
}
