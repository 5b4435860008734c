/*
 * Checks both ways of sending a picture in a one-to-one chat from uid 10001 to uid 10003: from the
 * album and from the camera. For each, the test clicks the picture button and picks an entry in
 * the dialog tagged pickPhoto. It then plays the other activity's part, preparing the image and
 * sending a result back to ChatActivity. Next it polls the server's message list until a new
 * picture address appears. The bytes served at that address must equal the bytes of the picture
 * handed over.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IMImageUploader;
import rc.letshow.ui.model.LocalAlbumInfo;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** A picture Alice sends Carol in chat: picked from the album or taken with the camera, uploaded and delivered at its address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ChatPictureTest {

    @Test
    public void aPictureIsUploadedAndDelivered() throws Exception {
        LiveRoomHost.login("alice@accounts.example", "alice-pass", 10001);
        // The chat screen takes its peer from the uid and name extras.
        Intent intent = new Intent().putExtra("uid", 10003).putExtra("name", "Carol");
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = screen.get();
        chat.findViewById(R.id.live_chat_send_img).performClick();
        // A condition that never holds makes waitFor a pause of about 300 ms, which lets the
        // dialog show; its result is ignored.
        AppHost.waitFor(() -> false, 300);
        // the picker's "album" choice opens the app's album screen
        ((android.support.v4.app.DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("pickPhoto"))
                .getDialog().findViewById(R.id.btn_2).performClick();
        AppHost.waitFor(() -> false, 300);
        // The album choice only starts an activity; its intent is kept so the result can answer it
        // below.
        Intent album = shadowOf(chat).getNextStartedActivity();

        // the album screen hands back the picture the user ticked
        File picture = new File(chat.getCacheDir(), "picture.png");
        // A 40 by 30 PNG in the cache directory is the picture the album screen hands back.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, Files.newOutputStream(picture.toPath()));
        LocalAlbumInfo.LocalImageInfo ticked = new LocalAlbumInfo.LocalImageInfo();
        ticked.path = picture.getAbsolutePath();
        // The choice travels through IMImageUploader's shared selected list, not the result
        // intent, which is null below.
        IMImageUploader.ins().selected.add(ticked);
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, null);

        String[] url = new String[1];
        // url is an array so the lambda can keep the address it found.
        assertTrue(AppHost.waitFor(() -> (url[0] = sentToCarol()) != null, 10000));
        byte[] sent = Files.readAllBytes(picture.toPath());
        byte[] served;
        // The address is fetched from the server, and its bytes must match the file exactly.
        try (InputStream in = new URL(url[0]).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            served = out.toByteArray();
        }
        assertArrayEquals(sent, served);

        // "Take a photo": the camera writes its picture where the app asks, and that picture is sent
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chat.findViewById(R.id.live_chat_send_img).performClick();
        AppHost.waitFor(() -> false, 300);
        ((android.support.v4.app.DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("pickPhoto"))
                .getDialog().findViewById(R.id.btn_1).performClick();
        AppHost.waitFor(() -> false, 300);
        // The camera is started for a result, so its intent comes from
        // getNextStartedActivityForResult.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT is the content Uri the app asks the camera to write to; its authority is
        // checked against the app's file provider.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.braderix.international.provider_f", output.getAuthority());
        // Writes a 30 by 40 JPEG through the content resolver, as a camera app would.
        try (OutputStream shot = chat.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The album picture's address is kept so the poll waits for a different, newer address
        // instead of matching the first one again.
        String first = url[0];
        assertTrue(AppHost.waitFor(() -> !first.equals(url[0] = sentToCarol()), 10000));
        // Reading back through the same Uri gives the bytes the app should have uploaded.
        try (InputStream shot = chat.getContentResolver().openInputStream(output); InputStream in = new URL(url[0]).openStream()) {
            sent = shot.readAllBytes();
            served = in.readAllBytes();
        }
        assertArrayEquals(sent, served);
        // Tears the chat activity down so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    /** The address of the newest picture message from Alice to Carol that the server holds. */
    private static String sentToCarol() throws Exception {
        // Scans from the end so the newest match wins; only messages from 10001 to 10003 whose
        // data contains a chat .jpg address count, and only the matched address is returned; null
        // keeps the poll going.
        JSONArray messages = HttpStandIn.data().getJSONArray("messages");
        Matcher m = Pattern.compile("http://127\\.0\\.0\\.1/chat/\\w+\\.jpg").matcher("");
        for (int i = messages.length() - 1; i >= 0; i--) {
            if (messages.getJSONObject(i).optLong("from") == 10001 && messages.getJSONObject(i).optLong("to") == 10003
                    && m.reset(messages.getJSONObject(i).optString("data")).find()) {
                return m.group();
            }
        }
        return null;
    }
}
