/*
 * The interface that the data-binding compiler generates for each app, next to its
 * DataBinderMapper (no artifact holds it); this app declares no binding adapters, so it has no
 * members.
 */
package android.databinding;

public interface DataBindingComponent {
}
