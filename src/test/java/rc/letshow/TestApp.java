package rc.letshow;

import com.squareup.leakcanary.RefWatcher;

/**
 * The app as the tests start it: Robolectric creates the Application once per test in one JVM,
 * and LeakCanary installs once per process, so tests take the watcher hook that AppApplication
 * leaves for that (installLeakCanary) and run without it. Use with
 * {@code @Config(application = TestApp.class)}.
 */
public class TestApp extends AppApplication {
    @Override
    protected RefWatcher installLeakCanary() {
        return RefWatcher.DISABLED;
    }
}
