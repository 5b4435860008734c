/*
 * AppApplication for tests: it clears two process-wide caches before the normal start and hands
 * back a disabled leak watcher.
 */
package rc.letshow;

import android.support.v4.content.FileProvider;

import com.squareup.leakcanary.RefWatcher;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as the tests start it: Robolectric creates the Application once per test in one JVM,
 * and LeakCanary installs once per process, so tests take the watcher hook that AppApplication
 * leaves for that (installLeakCanary) and run without it. Use with
 * {@code @Config(application = TestApp.class)}.
 */
public class TestApp extends AppApplication {
    /**
     * AppCacheDir and FileProvider keep the folders they find first in the process, and each
     * test's app has folders of its own: both find them again.
     */
    @Override
    public void onCreate() {
        // Nulling the cached home path makes AppCacheDir look it up again for this test's app.
        AppCacheDir._homePath = null;
        try {
            // sCache is FileProvider's private static map of path strategies; reflection clears
            // it, and a missing field surfaces as IllegalStateException when the app is created.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // super.onCreate runs only after both resets, so the app's own start finds them empty.
        super.onCreate();
    }

    @Override
    protected RefWatcher installLeakCanary() {
        return RefWatcher.DISABLED;
    }
}
