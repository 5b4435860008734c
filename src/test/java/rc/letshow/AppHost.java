package rc.letshow;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import rc.letshow.api.services.RCShowService;
import stub.http.HttpStandIn;

/**
 * What the Android host does for the app, under Robolectric: the server stand-ins run on this
 * machine, the app's stored LBS list points at it, and RCShowService runs and is handed to the
 * app's binding as a device hands a bound service (Robolectric alone answers a bind with no
 * service). As a device, it also gives the app its AVC and AAC decoders and hands a screen's
 * TextureViews their surfaces.
 */
public final class AppHost {
    /** How many buffers each decoder (by MIME type) has been given since the start. */
    public static final Map<String, Integer> DECODED = new ConcurrentHashMap<String, Integer>();

    private AppHost() {
    }

    /** Starts the stand-ins and the app's service; returns the app once the service is bound. */
    public static AppApplication start() {
        HttpStandIn.start();
        // DECODED is static, so it is cleared here to start each run's counts from zero.
        DECODED.clear();
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(256 * 1024, 16 * 1024,
                    (in, out) -> DECODED.merge(mime, 1, Integer::sum)));
        }
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        // The address is set before the service is built and bound.
        Configure.ins().setLastLbsAddress(new String[] {"127.0.0.1"});
        Intent intent = new Intent(app, RCShowService.class);
        RCShowService service = Robolectric.buildService(RCShowService.class, intent).create().get();
        // The binder comes straight from the service's own onBind, as a bound service would return
        // it.
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RCShowService.class), binder);
        app.bindService(app);
        // Waits up to 5 seconds; start returns the app whether or not the service came up in time.
        waitFor(app::isServiceStart, 5000);
        return app;
    }

    /**
     * Hands each TextureView under view its SurfaceTexture through its listener, as it is drawn.
     * A Surface made from it is valid only in Robolectric's LEGACY graphics mode (the tests'): in
     * NATIVE mode (4.18.1) a Surface made from any SurfaceTexture has no native buffer, so the
     * video player drops every frame and only the sound plays (README, "Start").
     */
    public static void giveSurfaces(View view) {
        // Only TextureViews with a listener get a surface, sized to the view as it is at this
        // call.
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                    view.getWidth(), view.getHeight());
        }
        // Walks every child depth-first, so nested TextureViews are reached too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Runs the main looper until the condition holds or the time is up; the stand-ins answer from
     * their own threads, and the app posts their answers to the main thread.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                // The condition is checked before the deadline, so it is tried at least once even
                // with millis 0.
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition, or an interrupt during the sleep, surfaces as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
        return true;
    }
}
