package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import rc.letshow.common.utils.Utils;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.AppErrorInfo;

/**
 * Handles uncaught exceptions as a singleton. It writes the stack trace and all public Build
 * fields to a timestamped crash file and shows a toast from a background looper thread. After 2000
 * ms it gathers package and device details into an AppErrorInfo passed to uploadExceptionToServer.
 * The context stored by the first getInstance call is the one dumpPhoneInfo and restartApp use
 * later. Any exception raised while handling the crash is caught and printed, not propagated.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Crash traces go to external storage, and the folder is created when a trace is written.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/show/log/";
	private static final String FILE_NAME = "crash";
	private static final String FILE_NAME_SUFFIX = ".trace";

	private AlertDialog d;
	private static MyExceptionHandler mHandler;
	private static Context mContext;

	private MyExceptionHandler() {
	}

	/**
	 * Only the first call stores its context; contexts passed on later calls are ignored.
	 */
	public synchronized static MyExceptionHandler getInstance(Context context) {
		if (mHandler == null) {
			mHandler = new MyExceptionHandler();

			MyExceptionHandler.mContext = context;
		}
		return mHandler;
	}

	/**
	 * 收集设备参数信息*
	 * 
	 * @param errorInfo
	 */
	private void dumpPhoneInfo(AppErrorInfo errorInfo) {
		// 获取系统信息
		PackageManager mPackageManager = mContext.getPackageManager();
		// If the package lookup fails, the version name and code stay unset while the OS and
		// hardware fields are still filled in.
		try {
			PackageInfo mPackageInfo = null;
			mPackageInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			errorInfo.setVersionName(mPackageInfo.versionName);
			errorInfo.setVersionCode(mPackageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// OS is the release string and the SDK level joined by an underscore.
		errorInfo.setOs(Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
		errorInfo.setVendor(Build.MANUFACTURER);
		errorInfo.setModel(Build.MODEL);
		errorInfo.setCpu(Build.CPU_ABI);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// The message is computed before the try, so the delayed upload thread can capture it as a
		// final value.
		final String errorMsg = Utils.getError(ex);
		try {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			System.out.println("错误信息" + writer.toString());

			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// The file name is "crash" followed by the formatted date-time and ".trace", placed
			// under PATH.
			File mfile = new File(PATH + FILE_NAME + time + FILE_NAME_SUFFIX);
			mfile.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(mfile);
			fos.write(("time:" + System.currentTimeMillis() + "\n").getBytes());
			fos.flush();
			fos.write((writer.toString()).getBytes());
			fos.flush();

			// Each public field of Build is read statically with get(null) and written as one
			// "name=value" line.
			Field[] fields = Build.class.getFields();
			for (Field field : fields) {
				field.setAccessible(true);
				fos.write((field.getName() + "=" + field.get(null).toString() + "\n").getBytes());
				fos.flush();
			}

			// A Toast needs a Looper on the thread that shows it, so this thread prepares one.
			// Looper.loop does not return, so the thread stays alive.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					TipHelper.showShort("啾咪运行遇到了麻烦！");
					Looper.loop();
				}
			}.start();

			// Waits 2000 ms before collecting device info and the log time, then hands the record
			// to uploadExceptionToServer.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						AppErrorInfo mAppErrorInfo = new AppErrorInfo();
						dumpPhoneInfo(mAppErrorInfo);

						long timeMillis = System.currentTimeMillis();
						String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
						mAppErrorInfo.setLogTime(time);

						mAppErrorInfo.setLogContent(errorMsg);

						uploadExceptionToServer(mAppErrorInfo);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();

			fos.close();

			System.out.println("程序发生了异常,但是被哥捕获了");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a non-cancelable alert over the current activity, if there is one. Its button
	 * dismisses the dialog and clears the shared field d.
	 */
	private void showExceptionDialog() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();

				final Activity activity = ActivityManager.getInstance().currentActivity();
				if (activity != null) {
					System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<");
					d = Alert.show(activity, "警告", "啾咪出现错误，请重新开启", "确定",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									d.dismiss();
									d = null;
								}
							});
					d.setCancelable(false);
				}

				Looper.loop();

			}
		}).start();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an activity. The
	 * process is killed right after the start request.
	 */
	private void restartApp() {
		Intent intent = new Intent();
		intent.setClass(mContext, MainFrame.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Deprecated
	public void uploadExceptionToServer(AppErrorInfo mAppErrorInfo) {
	}
}
