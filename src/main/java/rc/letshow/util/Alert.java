/*
 * Shows dialog fragments on a FragmentActivity. Overloads turn resource IDs or strings into an
 * AlertDialog with one or two buttons, and loading variants build an AlertLoadingDialog. Every
 * path ends in showDialog, which casts the context to FragmentActivity and catches any exception.
 * On a failed cast the dialog is not shown but is still returned. Builder gathers the fields
 * first, fills in default title and button texts, and can wrap the listeners so a click dismisses
 * the dialog before calling them.
 */
package rc.letshow.util;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.AlertLoadingDialog;

public class Alert {
    
	/**
	 * Each resource ID is resolved through context.getString. The right button comes before the
	 * left, both in texts and in listeners.
	 */
	public static AlertDialog show(Context context,int title, int content, int rightBtnText, int leftBtnText, View.OnClickListener rl, View.OnClickListener ll,boolean cancelable){
	    String strTitle = context.getString(title);
	    String strContent = context.getString(content);
		String strRightBtn = context.getString(rightBtnText);
		String strLeftBtn = context.getString(leftBtnText);
		return  show(context,strTitle,strContent,strRightBtn,strLeftBtn,rl,ll,cancelable);
	}
	
	public static AlertDialog show(Context context,String title, CharSequence content, String rightBtnText, String leftBtnText, View.OnClickListener rl, View.OnClickListener ll){
		return show(context,title,content,rightBtnText,leftBtnText,rl,ll,true);
	}
	
	/**
	 * Every plain alert is added under the tag "update", whatever its content.
	 */
	public static AlertDialog show(Context context,String title, CharSequence content, String rightBtnText, String leftBtnText, View.OnClickListener rl, View.OnClickListener ll,boolean cancelable){
		AlertDialog dialog = AlertDialog.newInstance(title, content,rightBtnText,leftBtnText,cancelable);
		dialog.setLisenter(rl, ll);
		showDialog(context, dialog, "update");
		return dialog;
	}
	
	/**
	 * With a null left text and listener, the dialog has only a right button.
	 */
	public static AlertDialog show(Context context,String title, CharSequence content, String rightBtnText, View.OnClickListener rl){
		return show(context,title,content,rightBtnText,null,rl, null, true);
	}
	
	public static AlertDialog show(Context context,String title, CharSequence content, String rightBtnText,   View.OnClickListener rl,boolean cancelable){
		return show(context,title,content,rightBtnText,null,rl, null, cancelable);
	}
	
	/**
	 * A non-FragmentActivity context is only logged here. The cast in showDialog then throws, the
	 * exception is caught, and the dialog is not shown. A non-null listener makes the dialog
	 * cancelable and receives the cancel click.
	 */
	public static AlertLoadingDialog showLoading(Context context,String content,View.OnClickListener cancelLisenter) {
	    if ( !(context instanceof FragmentActivity) ) {
	        ExceptionLogUtil.log("showNoticeDialog: 当前Updatemanager中的mContext不是FragmentActivity的子类， 无法获取getSupportFragmentManager");
	    }
	    AlertLoadingDialog dlg;
	    if ( cancelLisenter!=null ) {
	        dlg = AlertLoadingDialog.newInstance(content, true);
	        dlg.setLisenter(cancelLisenter);
	    } else {
	        dlg = AlertLoadingDialog.newInstance(content, false);
	    }
	    
	    showDialog(context, dlg, "loading");
	    return dlg;
	}
	
	public static AlertLoadingDialog showLoading() {
		// Uses the current top activity, empty text and no cancel listener, so the dialog cannot
		// be cancelled.
		return showLoading(ActivityManager.getInstance().getActualTopActivity(), "", null);
	}
	
	public static AlertLoadingDialog showNoCancelableLoading(Context context, String content, View.OnClickListener cancelLisenter) {
	    if ( !(context instanceof FragmentActivity) ) {
	        ExceptionLogUtil.log("showNoticeDialog: 当前Updatemanager中的mContext不是FragmentActivity的子类， 无法获取getSupportFragmentManager");
	    }
	    // Built as non-cancelable even though a listener is set. It uses its own "loading_icon"
	    // tag.
	    AlertLoadingDialog dlg = AlertLoadingDialog.newInstance(content, false);
	    dlg.setLisenter(cancelLisenter);
	    showDialog(context, dlg, "loading_icon");
	    return dlg;
	}

	private static void showDialog(Context context, DialogFragment dialog, String tag){
		// Any failure to show is swallowed and only printed.
		try {
			dialog.show(((FragmentActivity)context).getSupportFragmentManager(), tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the dialog settings until buildDialog or showDialog. Cancelable and autoDismiss both
	 * default to true.
	 */
	public static class Builder {

		private FragmentActivity context;
		private String title;
		private String content;
		private String leftBtnText;
		private String rightBtnText;

		private boolean cancelable = true;
		/**
		 * When true, each button dismisses the dialog before calling the caller's listener.
		 */
		private boolean autoDismiss = true; 
		private View.OnClickListener leftListener;
		private View.OnClickListener rightListener;

		public Builder(FragmentActivity context) {
			this.context = context;
		}

		public Builder title(int titleId) {
			title = context.getString(titleId);
			return this;
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder content(int contentId) {
			content = context.getString(contentId);
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		
		/**
		 * 点击按钮后是否自动关闭对话框
		 */
		public Builder autoDismiss(boolean autoDismiss) {
			this.autoDismiss = autoDismiss;
			return this;
		}

		public Builder leftBtnText(int leftBtnTextId) {
			leftBtnText = context.getString(leftBtnTextId);
			return this;
		}

		public Builder rightBtnText(int rightBtnTextId) {
			rightBtnText = context.getString(rightBtnTextId);
			return this;
		}

		public Builder leftListener(View.OnClickListener leftListener) {
			this.leftListener = leftListener;
			return this;
		}

		public Builder rightListener(View.OnClickListener rightListener) {
			this.rightListener = rightListener;
			return this;
		}
		
		public AlertDialog buildDialog () {
			checkNotNull();
			final AlertDialog dlg = AlertDialog.newInstance(title, content, rightBtnText, leftBtnText, cancelable);
			// The wrappers dismiss with state loss allowed, so a click after the activity saved
			// its state does not throw. A null listener still dismisses.
			if (autoDismiss) {
				View.OnClickListener leftClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.dismissAllowingStateLoss();
						if ( leftListener!=null ) {
							leftListener.onClick(v);
						}
					}
				};
				View.OnClickListener rightClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.dismissAllowingStateLoss();
						if ( rightListener!=null ) {
							rightListener.onClick(v);
						}
					}
				};
				dlg.setLisenter(rightClickListener,leftClickListener);
			} else {
				// Without autoDismiss, the caller's listeners are passed through as given, and the
				// dialog stays open unless they close it.
				dlg.setLisenter(rightListener, leftListener);
			}
			return dlg;
		}

		public AlertDialog showDialog() {
			AlertDialog dialog = buildDialog();
			// The title doubles as the fragment tag. checkNotNull runs before this, so the tag is
			// never empty.
			Alert.showDialog(context, dialog, title);
			return dialog;
		}
		
		/**
		 * Replaces an empty title and empty button texts with the default title, cancel and
		 * confirm strings. A built dialog therefore always has both buttons.
		 */
		private void checkNotNull() {
			if ( AppUtils.isEmpty(title) ) {
				title = context.getString(R.string.alert_title_text);
			}
			if ( AppUtils.isEmpty(leftBtnText) ) {
				leftBtnText = context.getString(R.string.cancel);
			}
			if ( AppUtils.isEmpty(rightBtnText) ) {
				rightBtnText = context.getString(R.string.confirm);
			}
		}

	}
	
	
}
