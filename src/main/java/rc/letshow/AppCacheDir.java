/*
 * Builds the app's storage paths from one home directory, which initAppHome chooses once.
 * initAppHome must run first: before then, every getter that concatenates _homePath yields a path
 * starting with "null". Most getters append a fixed subfolder name, create it with
 * FileUtils.makeDir and return it, and cleanCache deletes the avatar, user, download and old
 * folders.
 */
package rc.letshow;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.FileUtils;

public class AppCacheDir {
    public static final String
            LOG_FILE = "log.txt",
            USER_CACHE_HEADER = "user_",
            DOWNLOADS = "downloads",
            IMAGE_CACHE_HOME;

    private static final String USER_VIDEO = ".video";

    public static String HOME;

    public static final String
            AVATAR_CACHE_HOME,
            USER_CACHE_HOME,
            INSIST_CACHE_HOME;

    static String _homePath;

    static {
        // Below Android M the home is a named folder under the SD card, so IMAGE_CACHE_HOME
        // becomes "tv.rcshow/Cache". From M on HOME is empty and IMAGE_CACHE_HOME becomes
        // "/Cache".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            HOME = "tv.rcshow";
        } else {
            HOME = "";
        }
        IMAGE_CACHE_HOME = HOME + "/Cache";
        AVATAR_CACHE_HOME = ".avCache";
        USER_CACHE_HOME = ".user";
        INSIST_CACHE_HOME = ".account";
    }

    /**
     * Computes the home path on the first call only and returns the cached value afterwards. With
     * an SD card it uses the SD card below M, or the external cache dir on M and later. It falls
     * back to FileUtils.getAppCacheDir when that dir is null or there is no SD card.
     */
    public static String initAppHome(Context context) {
        if (null == _homePath) {
            if (FileUtils.hasSDCard()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    _homePath = FileUtils.getSDCardDir() + HOME + "/";
                } else {
                    File cacheDir = context.getExternalCacheDir();
                    if (cacheDir != null) {
                        _homePath = cacheDir.getAbsolutePath() + HOME + "/";
                    } else {
                        _homePath = FileUtils.getAppCacheDir(context);
                    }
                }
                File file = new File(_homePath);
                if (!file.exists()) {
                    // mkdir creates only the last folder level, and its result is not checked.
                    file.mkdir();
                }
            } else {
                _homePath = FileUtils.getAppCacheDir(context);
            }
        }

        Log.d(HOME, "initAppHome:" + _homePath);
        return _homePath;
    }

    public static String getAppHome() {
        return _homePath;
    }


    /**
     * Below M the image library resolves its own cache directory from IMAGE_CACHE_HOME; from M on
     * the path is built under _homePath and created here.
     */
    public static String getImageCacheDir(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            File fileDIr = StorageUtils.getOwnCacheDirectory(context, IMAGE_CACHE_HOME);
            return fileDIr.getPath()+"/";
        } else {
            String path = _homePath + IMAGE_CACHE_HOME + "/";
            FileUtils.makeDir(path);
            return path;
        }
    }


    public static String getImageDir() {
        String path = _homePath + "/image/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getDownloadsDir() {
        String path = _homePath + DOWNLOADS + "/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getAvatarCacheDir() {
        String path = _homePath + AVATAR_CACHE_HOME + "/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getUserCacheDir() {
        String path =  _homePath + USER_CACHE_HOME + "/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getInsistCacheDir() {
        String path = _homePath + INSIST_CACHE_HOME + "/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getLogFilePath() {
        return _homePath + LOG_FILE;
    }

    /**
     * "avCache" has no leading dot, unlike AVATAR_CACHE_HOME, so it names a separate folder.
     */
    public static String[] getUnUseDirs() {
        return new String[] {
            _homePath + "avCache"
        };
    }

    /**
     * For uid 42 this gives the avatar cache dir followed by "42_myavatar.png".
     */
    public static String getMyLocalAvatarPath(int nUID) {
        return new StringBuilder(getAvatarCacheDir())
                        .append(nUID).append("_myavatar.png")
                        .toString();
    }

    /**
     * The file name is the Base64 encoding of "user_" plus surl, placed directly in the user cache
     * dir.
     */
    public static String getPathFromUid(String surl) {
        String path_dir = getUserCacheDir();
        String sUidHex = Base64.encode(USER_CACHE_HEADER + surl);
        path_dir = new StringBuffer(path_dir).append(sUidHex).toString();

        return path_dir;
    }

    /**
     * Lives inside the user cache dir, so cleanCache removes it along with that dir.
     */
    public static String getVideoPath() {
        String path = getUserCacheDir() + USER_VIDEO + "/";
        FileUtils.makeDir(path);
        return path;
    }

    /**
     * Each getter called here first recreates its folder, then FileUtils.deleteFile removes it.
     */
    public static void cleanCache() {
        FileUtils.deleteFile(getAvatarCacheDir());
        FileUtils.deleteFile(getUserCacheDir());
        FileUtils.deleteFile(getDownloadsDir());
        for (String dirPath : getUnUseDirs()) {
            FileUtils.deleteFile(dirPath);
        }
    }

}; // AppCacheDir
