/*
 * Gets a photo from the gallery or camera, optionally crops it, and reports the result to an
 * OnPhotoResult callback. Events from EventBus trigger the launch: type 5003 opens the gallery and
 * type 5004 opens the camera. Each launch starts an activity for result, and the host must forward
 * onActivityResult here for the result to be handled. The launch methods store imageUri, imagePath
 * and cropImagePath, which the result handler reads, so only one request is tracked at a time. The
 * constructor registers on EventBus, and gc() must be called to unregister.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import de.greenrobot.event.EventBus;

import java.io.File;

import rc.letshow.AppApplication;
import rc.letshow.AppCacheDir;
import rc.letshow.api.event.EventData;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.PhotoDialogFragment;

public class PhotoUtil {
    public static final int REQUEST_CAMERA = 9001;

    /**
     * onPhotoResult returns true when the callback handles the image itself, which stops
     * auto-crop. onCroped receives the file path of the cropped JPEG.
     */
    public static interface OnPhotoResult {
        public boolean onPhotoResult(Uri imageUri);

        public void onCroped(String path);
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * stay distinct.
     */
    public static final int CAMERA = 1003;
    public static final int PICK = 1001;
    public static final int PHOTO_PICKED_WITH_DATA = 1006;

    /**
     * Set only by the camera launch on Android N and above, so the media store entry can be looked
     * up once the photo is taken.
     */
    private String imagePath;
    private Uri imageUri;
    private String cropImagePath;
    private FragmentActivity context;
    private boolean autoCrop = false;
    /**
     * The crop defaults to a 1:1 aspect and 600x600 output. If either value of a pair is not
     * positive, that pair is left out of the crop intent.
     */
    private int aspectX = 1;
    private int aspectY = 1;
    private int outputX = 600;
    private int outputY = 600;
    private OnPhotoResult callback;

    public static final int CROP_SIZE = 600;

    /**
     * Registering on EventBus keeps a reference to this object and its activity until gc()
     * unregisters it.
     */
    public PhotoUtil(FragmentActivity context, OnPhotoResult callback) {
        this.context = context;
        this.callback = callback;
        EventBus.getDefault().register(this);
    }

    public void gc() {
        EventBus.getDefault().unregister(this);
    }

    // 是否在选择照片后自动裁图，默认不裁图
    public void setAutoCrop(boolean b) {
        autoCrop = b;
    }

    /**
     * Any exception while showing the dialog is ignored, so nothing appears and the caller gets no
     * error.
     */
    public void showGetPhotoDialog() {
        try {
            PhotoDialogFragment.newInstance(false).show(context.getSupportFragmentManager(), "pickPhoto");
        } catch (Exception e) {
        }
    }

    /**
     * EventBus delivers this handler on the main thread. Types other than 5003 and 5004 are
     * ignored.
     */
    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case 5003:
                getLibraryPhoto();
                break;
            case 5004:
                getCameraPhoto();
                break;
            default:
                break;
        }
    }

    // 用拍照机获得照片
    public void getCameraPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imagePath = AppCacheDir.getImageCacheDir(context) + System.currentTimeMillis();
            File file = new File(imagePath);
            // 通过fileprovider创建一个content类型的Uri，而不是file类型
            imageUri = FileProvider.getUriForFile(context, "com.braderix.international.provider_f", file);
        } else {
            // Below N the camera writes to a file URI named by the current time in milliseconds,
            // and imagePath is not updated.
            imageUri = Uri.parse("file://" + AppCacheDir.getImageCacheDir(AppApplication.getContext()) + System.currentTimeMillis());
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        context.startActivityForResult(intent, CAMERA);
    }

    // 选择图库
    public void getLibraryPhoto() {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The picked image is read from the result intent's data in onActivityResult; this stored
        // imageUri is not used on that path.
        imageUri = Uri.parse("file://" + AppCacheDir.getImageCacheDir(AppApplication.getContext()) + System.currentTimeMillis());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.choose_album)), PICK);
    }

    // 裁图
    public void doCropPhoto(Uri path) {
        Intent intent = getCropImageIntent(path);
        context.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
    }

    public Intent getCropImageIntent(Uri path) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(path, "image/*");
        intent.putExtra("crop", "true");
        if (aspectX > 0 && aspectY > 0) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
        }
        if (outputX > 0 && outputY > 0) {
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
        }
        // With return-data false, the cropped image comes back as a JPEG file at the new
        // cropImagePath, not as a bitmap in the result.
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        cropImagePath = AppCacheDir.getImageCacheDir(AppApplication.getContext()) + System.currentTimeMillis();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + cropImagePath));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        return intent;
    }

    public void setAspect(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    public void setOutput(int x, int y) {
        outputX = x;
        outputY = y;
    }

    public void onRequestPermissionsResult() {
        // Posts event 5004, which this same instance receives in onEventMainThread to launch the
        // camera. Call it once camera permission has been granted.
        EventBus.getDefault().post(new EventData(5004, null));
    }

    /**
     * Returns true for any of the three request codes whatever the result code, and false for
     * other codes or when context is null. The host can use this to tell whether the result was
     * consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (context == null) {
            return false;
        }
        switch (requestCode) {
            case PICK:
                if (resultCode == Activity.RESULT_OK) {
                    Uri path = data.getData();
                    if (path != null) {
                        boolean isHandle = false;
                        if (callback != null) {
                            isHandle = callback.onPhotoResult(path);
                        }
                        if (!isHandle && autoCrop) {
                            doCropPhoto(path);
                        }
                    }
                }
                return true;
            case CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // 7.0及以上拍照时使用的是content类型的Uri，需从媒体库取得对应的Uri
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && AppUtils.isNotEmpty(imagePath)) {
                        imageUri = getImageContentUri(imagePath);
                    }

                    boolean isHandle = false;
                    if (callback != null) {
                        isHandle = callback.onPhotoResult(imageUri);
                    }
                    if (!isHandle && autoCrop) {
                        doCropPhoto(imageUri);
                    }
                }
                return true;
            case PHOTO_PICKED_WITH_DATA:
                if (resultCode == Activity.RESULT_OK) {
                    if (callback != null) {
                        // Reports the path generated by the most recent getCropImageIntent call.
                        callback.onCroped(cropImagePath);
                    }
                }
                return true;
        }
        return false;
    }

    private Uri getImageContentUri(String filePath) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { filePath }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                // 如果圖片不在手機的共享圖片數據庫，就先把它插入。
                File imageFile = new File(filePath);
                // If the file is neither in the media store nor on disk, null is returned.
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // A file not yet in the media store is copied to a new entry's file (the media
                    // store names it; it takes no _data from apps), and the new entry's URI is
                    // returned.
                    Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    FileUtils.copyfile(imageFile, new File(FileUtils.getPath(context, uri)), true);
                    return uri;
                } else {
                    return null;
                }
            }
        } finally {
            // Runs on every return path, including the early ones, so the cursor is always closed.
            AppUtils.close(cursor);
        }

    }
}
