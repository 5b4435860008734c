/*
 * Per-show state holder for the current singer, a running program room score, prop categories and
 * packet items, with flags for loaded data. setPacketData replaces the packet list.
 * isGetPacketData reports whether a parse has completed at least once.
 */
package rc.letshow.api.model.gift;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.model.Singer;
import rc.letshow.util.ExceptionLogUtil;

@SuppressLint("UseSparseArrays")
public class ShowDataInfo {

	private Boolean m_bGetGiftData = false;

	private Boolean m_bGetPacketData = false;

	public boolean isSingerInit = false;

	public Singer singer = new Singer();
	
	private long mProgramRoomScore = 0;

	private List<ClassifiedInfo> m_classified = new ArrayList<>();

	private final List<PropItemInfo> m_packetData = new ArrayList<>();

	@SuppressLint("UseSparseArrays")
	public ShowDataInfo() {
	}
	
	public void initProgramRoomScore(long score){
		mProgramRoomScore = score;
	}
	
	public long getProgramRoomScore(){
		return mProgramRoomScore;
	}
	
	/**
	 * Adds a delta to the running total set by initProgramRoomScore.
	 */
	public void addProgramRoomScore(int score){
		mProgramRoomScore += score;
	}

	public void setCurrentSinger(Singer singerInfo) {
		this.singer = singerInfo;
	}

	public Singer getCurrentSinger() {
		return singer;
	}
	
	public int getSingerUid() {
		return singer.uid;
	}

	/**
	 * Clears the list before parsing, so a failure leaves it empty or partly filled and the loaded
	 * flag unchanged. Items whose id is 0 are skipped, including those whose parse failed at
	 * canUse or id. The rest are marked as in the packet.
	 */
	public void setPacketData(JSONObject data) {
		try {
			m_packetData.clear();
			JSONArray array = data.getJSONArray("list");
			Log.i("test", array.length() + "");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				PropItemInfo temp = new PropItemInfo(json);
				if (temp.id != 0) {
					temp.isInPacket = true;
					m_packetData.add(temp);
				}
			}
			m_bGetPacketData = true;
		} catch (Exception e) {
			ExceptionLogUtil.logException(e);
		}
	}

	public Boolean isGetGiftData() {
		return m_bGetGiftData;
	}

	public Boolean isGetPacketData() {
		return m_bGetPacketData;
	}

	public List<ClassifiedInfo> getClassifiedList() {
		return m_classified;
	}

	/**
	 * Returns the live list, which the next setPacketData call clears and refills.
	 */
	public List<PropItemInfo> getPacketData() {
		return m_packetData;
	}

}
