/*
 * Debug registry in a static map from each object's hashCode to a description: Track adds an
 * entry, UnTrack removes it, and ListTrackObject logs every entry still present.
 */
package rc.letshow;

import java.util.HashMap;
import java.util.Map;

import rc.letshow.common.utils.LogUtil;

public class LifeCycle {
	public static final String TAG = "LifeCycle";
	private static HashMap<Integer,String> mObjectTrack = new HashMap<Integer,String>();
	
	public static void Track(String objDesc,Object obj){
		// Keyed by hash code, so objects sharing one overwrite each other's description and a
		// single UnTrack clears both.
		int hasCode = obj.hashCode();
		mObjectTrack.put(hasCode, objDesc);
	}
	
	public static void UnTrack(Object obj){
		int hasCode = obj.hashCode();
		mObjectTrack.remove(hasCode);
	}
	
	public static void ListTrackObject(){
		LogUtil.i(TAG, "-------------------ListTrackObject begin-------------------");
		for(Map.Entry<Integer, String> entry:mObjectTrack.entrySet()){
			Integer hasCode = entry.getKey();
			LogUtil.w(TAG,"----->obj: %s,hasCode:%d", entry.getValue(),hasCode );
		}
		LogUtil.i(TAG, "-------------------ListTrackObject end-------------------");
	}
}
