/*
 * Static logging facade over android.util.Log. It drops messages below LOG_LEVEL, puts PREFIX
 * before every tag and formats text with String.format. A format failure is caught and logged as a
 * replacement message instead of throwing. On a separate path, attachLogFile opens a LogFile, and
 * l() writes to it only while one is attached, ignoring LOG_LEVEL. setNativeLogLevel converts
 * Android levels to the native library's scale.
 */
package rc.letshow.common.utils;

import android.util.Log;

import rc.letshow.protocol.RCNative;

//日志处理,log日志本地化，log等级化
public class LogUtil
{
	public static final String PREFIX = "_LogUtil_|";

	/**
	 * The default VERBOSE lets everything through; setting Log.WARN (5) makes d (DEBUG 3) and i
	 * (INFO 4) return early.
	 */
	public static int LOG_LEVEL = Log.VERBOSE;

	static LogFile _LogFile;

	public static void setLogLevel(int nLevel)
	{
		LOG_LEVEL = nLevel;
	}

	public static void setNativeLogLevel(int nLevel){
		RCNative.setLogLevel(getNativeLogLevel(nLevel));
	}

	public static void d(String strTag, String strFormat, Object... args) {
		// The level check comes before format, so suppressed calls do no formatting.
		if (LOG_LEVEL > Log.DEBUG){
			return;
		}

		String msg =format(strFormat, args);
		Log.d(PREFIX + strTag, msg);
	}

	public static void i(String strTag, String strFormat, Object... args) {
		if (LOG_LEVEL > Log.INFO){
			return;
		}

		String msg = format(strFormat, args);
		Log.i(PREFIX + strTag, msg);
	}

	public static void w(String strTag, String strFormat, Object... args) {
		if (LOG_LEVEL > Log.WARN){
			return;
		}

		String msg = format(strFormat, args);
		Log.w(PREFIX + strTag, msg);
	}

	public static void e(String strTag, String strFormat, Object... args) {
		if (LOG_LEVEL > Log.ERROR){
			return;
		}
		String msg = format(strFormat,args);
		Log.e(PREFIX + strTag, msg);
	}
	public static void d(String strTag, String strTxt) {
		if (LOG_LEVEL > Log.DEBUG){
			return;
		}

		Log.d(PREFIX + strTag, strTxt);
	}

	public static void i(String strTag, String strTxt) {
		if (LOG_LEVEL > Log.INFO){
			return;
		}

		Log.i(PREFIX + strTag, strTxt);
	}

	public static void e(String strTag, Throwable obj) {
		if (LOG_LEVEL > Log.ERROR){
			return;
		}
		// A null throwable is ignored rather than logged.
		if (obj == null){
			return;
		}

		Log.e(PREFIX + strTag, obj.getMessage(), obj);
	}
	public static void e(String strTag, String strTxt, Throwable obj) {
		if (LOG_LEVEL > Log.ERROR){
			return;
		}

		Log.e(PREFIX + strTag, strTxt, obj);
	}

	private static String format(String strFormat,Object...args){
		try {
			// A mismatch such as "%d" given a String throws; the catch returns text starting with
			// "String.format:" plus the exception message, so a logging call does not fail from
			// formatting.
			return String.format(strFormat, args);
		}catch(Throwable e){
			e.printStackTrace();
			cException(e);
			return "String.format:"+e.getMessage();
		}
	}

	public static void s(String strTag, String string_in_c) {
	}

	public static void cException(Throwable e)
	{
	}

	private static int getNativeLogLevel(int nLevel){
		int nNativeLevel=0;
		// DEBUG maps to 0, INFO to 1, WARN to 2, ERROR to 3 and ASSERT to 4; VERBOSE and any other
		// value fall to 0.
		switch(nLevel){
		case Log.DEBUG:
			nNativeLevel=0;
			break;
		case Log.INFO:
			nNativeLevel=1;
			break;
		case Log.WARN:
			nNativeLevel=2;
			break;
		case Log.ERROR:
			nNativeLevel=3;
			break;
		case Log.ASSERT:
			nNativeLevel=4;
			break;
		default:nNativeLevel=0;
		}
		return nNativeLevel;
	}

	public static void c(String tag,String strFormat,Object...args){
		format(strFormat,args);
	}
	//直接log到file,必须要有外城调用
	public static void attachLogFile(String strPath){
		// The current file is closed first, so if open fails afterwards no file is attached.
		deatchLogFile();
		LogFile logFile=new LogFile();
		boolean boolRet=logFile.open(strPath);
		if(boolRet){
			_LogFile=logFile;
		}
	}
	public static void deatchLogFile(){
		if(null!=_LogFile){
			_LogFile.close();
			_LogFile=null;
		}
	}

	public static boolean canLogToFile(){
		return _LogFile!=null;
	}
	public static void l(String tag,String strFormat,Object...args){
		// Writes only while a file is attached; LOG_LEVEL is not consulted here.
		if(null==_LogFile){
			return;
		}
		_LogFile.log(tag,strFormat,args);
	}
}
