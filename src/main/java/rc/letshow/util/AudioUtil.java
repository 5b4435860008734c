/*
 * Lazily creates one shared wrapper around the system AudioManager. The wrapper records the
 * speakerphone state and audio mode at creation, so reset can restore them after
 * setCommunicationMode changes them. Volume steps move the music stream by one and show the system
 * volume UI. release drops the instance, so the next ins call captures the state afresh.
 */
package rc.letshow.util;

import android.content.Context;
import android.media.AudioManager;

import rc.letshow.AppApplication;

public class AudioUtil {
	/**
	 * volatile so the double-checked locking in ins publishes a fully built instance.
	 */
	private static volatile AudioUtil ins;
	private boolean saveSpeakerOn = false;
	private int saveMode = -1;
	private AudioManager mAudioManager;
	
	private AudioUtil(){
		mAudioManager = (AudioManager)AppApplication
				.getContext().getSystemService(Context.AUDIO_SERVICE);
		saveSpeakerOn = mAudioManager.isSpeakerphoneOn();
		saveMode = mAudioManager.getMode();
	}
	
	public static AudioUtil ins(){
		if (ins == null) {
			synchronized (AudioUtil.class) {
				if (ins == null) {
					ins = new AudioUtil();
				}
			}
		}
		return ins;
	}

	public void setCommunicationMode(){
		// The speaker is turned on only when no wired headset is plugged in. The communication
		// mode is set in both cases.
		if (!isWiredHeadsetOn())
			setSpeakerphoneOn(true);
		setMode(AudioManager.MODE_IN_COMMUNICATION);
	}
	
	public void setMode(int mode){
		mAudioManager.setMode(mode);
	}
	
	public void setSpeakerphoneOn(boolean on){
		// Skips the system call when the speaker is already in the requested state.
		if (mAudioManager.isSpeakerphoneOn() == on) {
			return;
		}
		mAudioManager.setSpeakerphoneOn(on);
	}
	
	public void increaseVolume(){
		int current = mAudioManager.getStreamVolume(getStreamType());
		// Stops at the stream maximum. For example, with a maximum of 15 and a current level of
		// 15, nothing changes.
		if(current < mAudioManager.getStreamMaxVolume(getStreamType())){
			mAudioManager.setStreamVolume(getStreamType(), current+1, AudioManager.FLAG_SHOW_UI);
		}
	}
	
	public void decreaseVolume(){
		int current = mAudioManager.getStreamVolume(getStreamType());
		if(current > 0){
			mAudioManager.setStreamVolume(getStreamType(), current-1, AudioManager.FLAG_SHOW_UI);
		}
	}

	public int getStreamType(){
		return AudioManager.STREAM_MUSIC;
	}
	
	public void setMaxVolume(){
    	// Flags 0, so no volume UI appears, unlike the single-step methods.
    	mAudioManager.setStreamVolume(getStreamType(), mAudioManager.getStreamMaxVolume(
    			getStreamType()), 0);
    }
	
	public boolean isWiredHeadsetOn() {
		return mAudioManager.isWiredHeadsetOn();
	}
	
	public void reset() {
		setSpeakerphoneOn(saveSpeakerOn);
		setMode(saveMode);
	}
	
	public static void release(){
		ins.mAudioManager=null;
		ins=null;
	}
}
