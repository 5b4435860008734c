/*
 * Abstract video player API whose static create always returns a new InternalVideo.
 * Implementations bind a NetStream to an Android Surface, turn video and audio on or off, and
 * report the decoded width and height.
 */
package com.braderix.mira;

import android.view.Surface;

import com.example.miravideo.IMiraVoiceSupplier;

public abstract class Video {

	
	public Video(){
		
	}
	
	public static Video create(){
		return new InternalVideo();
	}
	
	public abstract void dispose();

	public abstract void setSurface(Surface surface);

	public abstract void attachNetStream(NetStream stream);
	
	public abstract int getVideoWidth();
	
	public abstract int getVideoHeight();

	public abstract void enableVideo(boolean flag);

	public abstract void enableAudio(boolean flag);
	
	public abstract void setMiraVoiceSupplier(IMiraVoiceSupplier supplier);
}
