/*
 * Static shortcuts that read strings, string arrays, colors, dimensions and animations from the
 * app's resources through the application context kept by AppApplication, so callers need no
 * Context of their own.
 */
package rc.letshow.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import rc.letshow.AppApplication;
import rc.letshow.manager.ActivityManager;

public class ResourceUtils {

    public static Resources getResources() {
        return AppApplication.getContext().getResources();
    }

    public static String getString(int resId) {
        return AppApplication.getContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return AppApplication.getContext().getString(resId, formatArgs);
    }

    public static String[] getStringArray(int resId) {
        return AppApplication.getContext().getResources().getStringArray(resId);
    }

    public static int getColor(int resId) {
        return AppApplication.getContext().getResources().getColor(resId);
    }

    /**
     * Returns whole pixels from getDimensionPixelOffset, which truncates the scaled value, so 10.5
     * px becomes 10.
     */
    public static int getDimension(int resId) {
        return AppApplication.getContext().getResources().getDimensionPixelOffset(resId);
    }

    /**
     * Prefers the current activity as the Context so that theme attributes resolve against its
     * theme; when no activity is current, the application context is used instead.
     */
    public static Animation getAnimation(int id) {
        Context c = ActivityManager.getInstance().currentActivity();
        if (c == null) {
            c = AppApplication.getContext();
        }
        return AnimationUtils.loadAnimation(c, id);
    }

    /**
     * Uses the same activity-first fallback as getAnimation, here for property animators.
     */
    public static Animator getAnimator(int id)
    {
        Context c = ActivityManager.getInstance().currentActivity();
        if (c == null) {
            c = AppApplication.getContext();
        }
        return AnimatorInflater.loadAnimator(c, id);
    }
}
