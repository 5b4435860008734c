package rc.letshow.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import com.example.miravideo.MiraPlayer;
import com.example.miravideo.SimpleMiraVideo;
import com.obtalin.mopi.CameraGLSurfaceView;
import com.obtalin.video.broadcast.BroadcastHelper;
import com.obtalin.video.broadcast.IBroadcaster;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.ui.R;

/** A show's stream over RTMP: watched in its room, and published by its singer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LiveStreamTest {

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void aLiveShowPlaysInItsRoom() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        View status = room.findViewById(R.id.normal_status_layout);
        assertEquals(room.getString(R.string.loading), ((TextView) room.findViewById(R.id.normal_status_text)).getText());

        // The video area gets its surface as it is drawn; the stream plays and reaches the decoders.
        AppHost.giveSurfaces(room.findViewById(R.id.miraVideo));
        assertTrue(AppHost.waitFor(() -> status.getVisibility() == View.INVISIBLE
                && AppHost.DECODED.containsKey(MediaFormat.MIMETYPE_VIDEO_AVC)
                && AppHost.DECODED.containsKey(MediaFormat.MIMETYPE_AUDIO_AAC), 10000));
    }

    /** A stream address that is no URI (here with a space) ends in the player's error, not in silence. */
    @Test
    public void aStreamThePlayerCannotOpenIsAnError() {
        SimpleMiraVideo video = new SimpleMiraVideo(RuntimeEnvironment.getApplication());
        int[] what = new int[1];
        video.setOnErrorListener((player, w, extra) -> (what[0] = w) != 0);
        AppHost.giveSurfaces(video);
        video.setVideoPath("rtmp://127.0.0.1/live show", "10001", "token");
        assertTrue(AppHost.waitFor(() -> what[0] == MiraPlayer.MEDIA_ERROR_UNKNOWN, 3000));
    }

    private StreamInfo created;

    public void onEvent(LiveStreamEvent event) {
        created = created == null && event.type == 3005 ? (StreamInfo) event.data : created;
    }

    @Test
    public void alicesBroadcastReachesAPlayerOfHerStream() throws Exception {
        LiveRoomHost.login("alice@accounts.example", "alice-pass", 10001);
        // In her own room's channel (as entering her show to broadcast marks it), she asks for her
        // stream as her broadcast room does.
        AppData.getInstance().getChannelData().bIsMyRoom = true;
        WidgetApp.getInstance().getClientApi().PJoinChannel(20001, 30001, true);
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getChannelData().state == 3, 8000));
        EventBus.getDefault().register(this);
        WidgetApp.getInstance().getVideoPlugin().createStream("");
        assertTrue(AppHost.waitFor(() -> created != null, 8000));
        EventBus.getDefault().unregister(this);

        // She goes live as her broadcast room does; the camera and the microphone give frames.
        android.content.Context app = RuntimeEnvironment.getApplication();
        BroadcastHelper broadcast = new BroadcastHelper(new CameraGLSurfaceView(app));
        boolean[] live = new boolean[1];
        broadcast.startBroadcast(created.url, created.token, new IBroadcaster.BroadcastEventListener() {
            @Override public void onBroadcastStarted() { live[0] = true; }
            @Override public void onBroadcastClosed() { }
        });
        assertTrue(AppHost.waitFor(() -> live[0], 8000));

        SimpleMiraVideo player = new SimpleMiraVideo(app);
        AppHost.giveSurfaces(player);
        player.setVideoPath(created.url, created.stream, created.token);
        player.start();
        for (int i = 0; i < 80 && AppHost.DECODED.size() < 2; i++) {
            broadcast.onCaptureData(null, new byte[4096], 4096);
            broadcast.captureCallback(new byte[360 * 640 * 3 / 2]);
            Thread.sleep(60);
            AppHost.waitFor(() -> false, 40);
        }
        player.close(true);
        broadcast.release();
        assertEquals(2, AppHost.DECODED.size());
    }
}
