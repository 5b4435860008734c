/*
 * This runtime field annotation is read by ViewUtils.bindViewIds: id names the view to look up,
 * and bindClick asks for the shared click listener.
 */
package rc.letshow.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ViewInject {
    int id();
    boolean bindClick() default false;
}
