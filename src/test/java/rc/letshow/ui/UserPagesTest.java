/*
 * Drives the album and video pages of MineActivity, and of another user's UserActivity, against
 * the records in HttpStandIn.data(). meTab logs in and waits until UserInfoManager holds uid
 * 10001. page selects a tab by its title and returns its fragment's view, and stored and photos
 * read back copies of the server-side records under that data's lock. The album run seeds two
 * JPEGs in the media store, picks both in LocalImageActivity, then checks the upload, the pictures
 * served and deletion by long press. The video run pins and deletes video 2, then checks that
 * another user's video 3 offers report only.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.album.LocalImageActivity;
import rc.letshow.ui.album.UserAlbumFragment;
import rc.letshow.ui.component.smartTabLayout.SmartTabLayout;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.PhotoInfo;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.ui.video.UserVideoFragment;
import rc.letshow.ui.video.VideoIndexInfo;
import stub.http.HttpStandIn;

/** The album and short-video pages of the Me tab and of another user's profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UserPagesTest {

    private static FragmentActivity meTab() throws Exception {
        LiveRoomHost.login("alice", "alice-pass", 10001);
        // Polls up to 5000 ms until the cached info is uid 10001, so the tab is not built against
        // an earlier or missing user.
        assertTrue(AppHost.waitFor(() -> UserInfoManager.getInstance().getMyInfo() != null
                && UserInfoManager.getInstance().getMyInfo().getUid() == 10001, 5000));
        return Robolectric.buildActivity(MineActivity.class).setup().get();
    }

    /** Shows the page of that tab title and returns its fragment's view. */
    private static View page(FragmentActivity a, int title, Class<?> type) {
        SmartTabLayout tabs = a.findViewById(R.id.viewpagertab);
        ViewPager pager = a.findViewById(R.id.vp_list);
        assertTrue(AppHost.waitFor(() -> pager.getAdapter() != null, 5000)); // once the user's info is in
        // Every tab whose text matches is clicked, with no break, so of two equal titles the later
        // one ends up shown.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (((TextView) tabs.getTabAt(i)).getText().toString().equals(a.getString(title))) {
                tabs.getTabAt(i).performClick();
            }
        }
        // A condition that is never true makes waitFor a fixed 300 ms wait for the pager to settle
        // on the clicked tab.
        AppHost.waitFor(() -> false, 300);
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(type.isInstance(page));
        return page.getView();
    }

    /** A copy of the stand-in's record of that list whose field has that value; null when none. */
    private static JSONObject stored(String list, String field, int value) throws Exception {
        // Holding the data's lock keeps the scan from seeing a list changed midway. The match is
        // copied through toString so callers can read it after the lock is released, and the first
        // match wins if several share the value.
        synchronized (HttpStandIn.data()) {
            JSONArray all = HttpStandIn.data().getJSONArray(list);
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optInt(field) == value) {
                    return new JSONObject(all.getJSONObject(i).toString());
                }
            }
        }
        // Because optInt gives 0 for a missing field, a value of 0 would also match records
        // lacking it.
        return null;
    }

    private static JSONArray photos() throws Exception {
        JSONArray photos = stored("users", "uid", 10001).optJSONArray("photos");
        return photos == null ? new JSONArray() : photos;
    }

    @Test
    public void aliceUploadsTwoPhotosToHerAlbumAndDeletesOne() throws Exception {
        // the device's pictures, in its media store
        for (int i = 0; i < 2; i++) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, "pic" + i + ".jpg");
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            ContentResolver store = RuntimeEnvironment.getApplication().getContentResolver();
            // The inserted row's DATA column gives the path where the picture file must be
            // written; its folders are made first.
            Cursor row = store.query(store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image), null, null, null, null);
            row.moveToFirst();
            File file = new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
            file.getParentFile().mkdirs();
            // Widths 8 and 9 keep the two files different; the 9-wide fill is clipped on the
            // 8-wide one, so both pictures are entirely one colour.
            BufferedImage picture = new BufferedImage(8 + i, 8, BufferedImage.TYPE_INT_RGB);
            Graphics paint = picture.getGraphics();
            paint.setColor(i == 0 ? Color.RED : Color.BLUE);
            paint.fillRect(0, 0, 9, 8);
            ImageIO.write(picture, "jpg", file);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        FragmentActivity me = meTab();
        GridView grid = (GridView) ((ViewGroup) page(me, R.string.user_page_album, UserAlbumFragment.class)).getChildAt(0);
        // Cell 0 is the extra cell: after two uploads the adapter counts 3, with the photos at 1
        // and 2. Clicking it starts the picker.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent pick = shadowOf(me).getNextStartedActivity();
        LocalImageActivity picker = Robolectric.buildActivity(LocalImageActivity.class, pick).setup().get();
        GridView local = (GridView) ((ViewGroup) picker.findViewById(R.id.fragment_holder)).getChildAt(0);
        // Positions 0 and 1 select both seeded pictures.
        local.performItemClick(null, 0, 0);
        local.performItemClick(null, 1, 1);
        picker.findViewById(R.id.actionbar_right).performClick();
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, null);

        // An id above 0 on the last cell's PhotoInfo waits until the new item carries its server
        // id, not only until it is listed.
        assertTrue(AppHost.waitFor(() -> photos().length() == 2 && grid.getAdapter().getCount() == 3
                && ((PhotoInfo) grid.getAdapter().getItem(2)).id > 0, 8000));
        // the two show as the pictures the stand-in serves at their addresses: one red, one blue
        assertTrue(AppHost.waitFor(() -> Arrays.asList(colour(grid, 1), colour(grid, 2)).containsAll(Arrays.asList(0xff800000, 0xff000080)), 8000));

        // a long press on a photo offers to delete it: Cancel keeps it, OK deletes it once; both
        // close the dialog (the last OK leaves the album as the seed has it)
        for (int button : new int[] {R.id.btn_cancel, R.id.btn_confirm, R.id.btn_confirm}) {
            // left is the photo count expected after this round: Cancel keeps it and each OK
            // removes one, so from two uploads the rounds expect 2, then 1, then 0.
            int left = photos().length() - (button == R.id.btn_confirm ? 1 : 0);
            // The listener is called directly on cell 1, the first photo, since cell 0 is the
            // extra cell.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog confirm = (AlertDialog) me.getSupportFragmentManager().findFragmentByTag("update");
            confirm.getView().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(me.getSupportFragmentManager().findFragmentByTag("update"));
            assertTrue(AppHost.waitFor(() -> photos().length() == left && grid.getAdapter().getCount() == left + 1, 5000));
        }
    }

    /** The colour at the corner of the picture that cell shows, each channel rounded down to 0 or 0x80. */
    private static int colour(GridView grid, int position) {
        Drawable picture = ((ImageView) grid.getChildAt(position)).getDrawable();
        // Masking with 0xff808080 keeps only each channel's top bit, which absorbs JPEG's small
        // colour errors: a red pixel read as 0xfffe0103 gives 0xff800000. Any drawable that is not
        // a BitmapDrawable yields 0 and matches neither colour.
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getPixel(0, 0) & 0xff808080 : 0;
    }

    /** The more button of the row of that video, once the list shows it. */
    private static View more(View page, int id) {
        RecyclerView list = page.findViewById(R.id.simple_rcy_list);
        // A one-slot array carries the found view out of the lambda, which cannot assign a local;
        // later matches overwrite earlier ones.
        View[] more = new View[1];
        assertTrue("row of video " + id, AppHost.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i).findViewById(R.id.iv_more);
                if (v != null && ((VideoIndexInfo) v.getTag()).id == id) {
                    more[0] = v;
                }
            }
            return more[0] != null;
        }, 5000));
        return more[0];
    }

    private static View menu(View more, int button) {
        more.performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return menu.getContentView().findViewById(button);
    }

    @Test
    public void alicePinsAndDeletesHerVideoAndCarolsVideosOfferOnlyReport() throws Exception {
        FragmentActivity me = meTab();
        View page = page(me, R.string.user_page_video, UserVideoFragment.class);
        menu(more(page, 2), R.id.btn_stick_top).performClick();
        assertTrue(AppHost.waitFor(() -> stored("smallVideos", "id", 2).getInt("is_top") == 1, 5000));
        // more is called afresh after pinning so it finds the row wherever the list now shows it.
        menu(more(page, 2), R.id.btn_delete).performClick();
        // stored returns null once no record has id 2, which is how the deletion on the server
        // side shows.
        assertTrue(AppHost.waitFor(() -> stored("smallVideos", "id", 2) == null, 5000));

        UserActivity.start(me, 10003, false, false);
        FragmentActivity carol = Robolectric.buildActivity(UserActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
        View report = menu(more(page(carol, R.string.user_page_video, UserVideoFragment.class), 3), R.id.btn_report);
        View menu = (View) report.getParent();
        assertEquals(View.VISIBLE, report.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_stick_top).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_delete).getVisibility());
    }
}
