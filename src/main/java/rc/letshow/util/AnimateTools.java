/*
 * Shows or hides a View with either a view Animation or a property Animator loaded by resource ID
 * through ResourceUtils. Show methods make the view VISIBLE before starting, so the animation
 * plays on a visible view. Hide methods without a listener set the view GONE when the animation
 * ends.
 */
package rc.letshow.util;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;

import rc.letshow.common.utils.SimpleAnimatorListener;

public class AnimateTools {
	
	/***
	 * 显示一个带动画的View 需要原始的android Animation 
	 */
	public static void showWithAnimation(View v,int viewAnimId , long animDuration){
		Animation a = ResourceUtils.getAnimation(viewAnimId);
		// The duration from the caller overrides the one in the resource.
		a.setDuration(animDuration);
        v.setVisibility(View.VISIBLE);
        v.startAnimation(a);
	}
	
	
	public static void showWithAnimation(View v,int viewAnimId  ){
		Animation a = ResourceUtils.getAnimation(viewAnimId);
        v.setVisibility(View.VISIBLE);
        v.startAnimation(a);
	}
	
	/**
	 * 播放动画，结束后隐藏View
	 */
	public static void hideWithAnimation(final View v,int viewAnimId ){
		Animation a = ResourceUtils.getAnimation(viewAnimId);
        // Setting the listener replaces any earlier one on this Animation. Hiding happens only on
        // end, so the view stays visible while it plays.
        a.setAnimationListener(new SimpleAnimatorListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		v.startAnimation(a);
	}
	
	/**
	 * The view is not hidden here; the given listener must do it if needed.
	 */
	public static void hideWithAnimation(View v,int viewAnimId,Animation.AnimationListener lisnester  ){
		Animation a = ResourceUtils.getAnimation(viewAnimId);
		a.setAnimationListener(lisnester);
		v.startAnimation(a);
	}
	
	/***
	 * 显示一个带动画的View 需要原始的android android.animation.Animator 
	 */
	public static void showWithAnimator(View v,int viewAnimatorId){
		Animator a = ResourceUtils.getAnimator(viewAnimatorId);
		v.setVisibility(View.VISIBLE);
        // Each call loads a new Animator, so setTarget binds only this instance to the view.
        a.setTarget(v);
        a.start();
	}
	
	/***
	 * 隐藏一个带动画的View 需要原始的android android.animation.Animator 
	 */
	public static void hideWithAnimator(final View v,int viewAnimatorId){
		Animator a = ResourceUtils.getAnimator(viewAnimatorId);
		a.setTarget(v);
		a.addListener(new SimpleAnimatorListener() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				v.setVisibility(View.GONE);
			}
		});
		a.start();
	}
	
	/**
	 * The listener is added, not set. Visibility is left for the listener to change.
	 */
	public static void hideWithAnimator(View v,int viewAnimatorId,Animator.AnimatorListener l){
		Animator a = ResourceUtils.getAnimator(viewAnimatorId);
		a.setTarget(v);
		a.addListener(l);
		a.start();
	}
}
