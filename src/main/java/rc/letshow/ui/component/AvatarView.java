/*
 * Shows a user's avatar in a circular image through Universal Image Loader. A uid-based load asks
 * UserInfoManager for the face URL and can be put off by a Runnable posted on the view, with
 * _state and _delayRunable keeping only the newest pending request. The default face path skips
 * the network and shows the bundled drawable. A reload clears the cached image and, for the
 * signed-in user, shows the local avatar file when one exists. A click opens the user's info
 * screen once a uid is set.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import rc.letshow.AppCacheDir;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.HttpFileDownloadTask;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;

public class AvatarView extends CircleImageView implements View.OnClickListener {
	
	public static final  String	TAG				= "AvatarView";
	
	private int 				_uid			= 0;
	private String 				url;
	
	private HttpFileDownloadTask _task;
	private DisplayImageOptions displayImageOptions;

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AvatarView(Context context) {
		super(context);
	}

	/**
	 * Built once and shared by later loads; it caches in memory and on disk and uses the default
	 * drawable for empty, failed and loading images.
	 */
	private void initDisplayImageOptions(){
		if(displayImageOptions == null)
			displayImageOptions = new DisplayImageOptions.Builder()
	        .cacheOnDisk(true)
	        .cacheInMemory(true)
			.showImageForEmptyUri(R.drawable.default_audience)
			.showImageOnFail(R.drawable.default_audience)
			.showImageOnLoading(R.drawable.default_audience)
			.build();
	}

	public DisplayImageOptions getDisplayImageOptions(){
		initDisplayImageOptions();
		return displayImageOptions;
	}

	/**
	 * Attaches itself only when no listener is set, so a listener set by the caller is kept.
	 */
	public void enableDefaultClick(){
		if (!hasOnClickListeners())
			setOnClickListener(this);
	}
	
	public int getUid(){
		return _uid;
	}
	
	public void setUid(int uid){
		this._uid = uid;
	}
	
	/**
	 * Ignores a uid that is not positive; otherwise it loads at once with no reload.
	 */
	public void loadAvatar(){
		if (_uid <= 0)
			return;
		
		loadAvatar(_uid, false, 0);
	}
	
	private static final int STATE_IDLE = 0;
	private static final int STATE_DELAYING = 1;
	private static final int STATE_DOWNLOADING = 2;
	private int _state = STATE_IDLE;
	private Runnable _delayRunable;
	private static SparseIntArray _uidCache = new SparseIntArray();
	
	/**
	 * Uses displayImageOptions as it stands; this overload does not build it.
	 */
	public void loadAvatar(String url){
		this.url = url;
		if ("/img/default_face.png".equals(url)) {
			this.setImageResource(R.drawable.default_audience);
		}
		else {
			ImageLoader.getInstance().displayImage(url, this, displayImageOptions);
		}
	}

	public void loadAvatarNonOption(String url){
		this.url = url;
		if ("/img/default_face.png".equals(url)) {
			this.setImageResource(R.drawable.default_audience);
		}
		else {
			ImageLoader.getInstance().displayImage(url, this);
		}
	}
	

	
    public void loadAvatarNow(int uid) {
    	loadAvatar(uid, false, 0);
    }
    
    /**
     * Uses an 800 ms delay; loadAvatar(int) comes here as well.
     */
    public void loadAvatar(int uid, boolean isReload) {
    	loadAvatar(uid, isReload, 800);
    }
    
    public void loadAvatar(int uid, boolean isReload, int delayMillSec) {
    	initDisplayImageOptions();
		_uid = uid;
		String face = UserInfoManager.getInstance().getBaseInfo(uid).getFace();
		url = face;
        // Cancels any pending delayed load so that it cannot later replace the default image.
        if ("/img/default_face.png".equals(face)) {
            if (_delayRunable != null)
                removeCallbacks(_delayRunable);
            _delayRunable = null;
            _state = STATE_IDLE;
            this.setImageResource(R.drawable.default_audience);
            return;
        }
		if(isReload){
			try {
				String urlRet = face;
				// Removes the face URL from both caches so that the next display fetches it again.
				Boolean ret = ImageLoader.getInstance().getDiskCache().remove(urlRet);
				ImageLoader.getInstance().getMemoryCache().remove(urlRet);
				LogUtil.d(TAG, "clear cache:%s,%b", urlRet,ret);
				PersonInfo me = UserInfoManager.getInstance().getMyInfo();
				if( me!=null && me.getUid() == uid ){
					String avatarPath  = AppCacheDir.getMyLocalAvatarPath(uid);
					File file = new File(avatarPath);
					if( file.exists()) {
						String imageUri = "file://" + avatarPath;
						ImageLoader.getInstance().getDiskCache().remove(imageUri);
						ImageLoader.getInstance().getMemoryCache().remove(imageUri);
						ImageLoader.getInstance().displayImage(imageUri, this, displayImageOptions);
						LogUtil.d(TAG, "reload my avatar:%s", imageUri);
						return ;
					}
				}
			} catch (Exception e) {
			}
		}

		
		// A newer request replaces a pending delayed one, so only the latest URL is shown.
		if (_state == STATE_DELAYING) {
			if (_delayRunable != null)
				removeCallbacks(_delayRunable);
			
			_delayRunable = null;
			_state = STATE_IDLE;
		}
		if (delayMillSec > 0) {
			_state = STATE_DELAYING;
			_delayRunable = new DelayDownload(face, this);
			postDelayed(_delayRunable, delayMillSec);
		}
		else {
			LogUtil.d(TAG, "displayImage uid: %d, url: %s", uid, face);
			ImageLoader.getInstance().displayImage(face, this,displayImageOptions);
		}
	}

	public void loadAvatar(int uid){
		loadAvatar(uid, false);
	}

	@Override
	public void onClick(View v) {
		if (_uid > 0)
			IntentHelper.startUserInfoActivity(_uid, "");
	}

	public String getImageUrl(){
		return url;
	}

	/**
	 * Keeps the URL from scheduling time; as an inner class it uses the outer options and resets
	 * the outer state to idle after it starts the load.
	 */
	class DelayDownload implements Runnable {
		String _url;
		AvatarView _view;
		public DelayDownload(String url, AvatarView view) {
			_url = url;
			_view = view;
		}
		
		@Override
		public void run() {
			ImageLoader.getInstance().displayImage(_url, _view,displayImageOptions);
			_state = STATE_IDLE;
		}
		
	}

}
