/*
 * Turns server response and error codes into localized messages and shows them as toasts built
 * from the app's own toast layout. Every show overload funnels into one of two show methods, one
 * taking a string resource id and one taking text. Each of those cancels the toast held in the
 * single static field before creating and showing a new one, so a new message replaces the
 * previous one instead of queueing behind it. Calls from a background thread are posted to the UI
 * thread through the application context, so the field is replaced on that thread. The get...Tip
 * methods only map codes to text or resource ids and leave showing to the caller.
 */
package rc.letshow.util;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import rc.letshow.AppApplication;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.ui.R;

public class TipHelper {
    /**
     * The toast most recently shown through show. clear resets it to null, so a second cancel is
     * skipped. showSingerInfo does not use it.
     */
    private static Toast toast;

    /**
     * Maps a login response code to a message. 510 and 511 are formatted into the blacklist string
     * with the code as its argument. 404, 403, 408 and 555 pick a fixed string. Any other code
     * yields a literal such as "unknow(999)" for 999, without touching resources.
     */
    private static String getTxtByCode(int responseCode) {
        // The -1 is never looked up, because every case that leaves it unchanged returns early.
        int resId = -1;
        switch (responseCode) {
            case 510:
                return AppApplication.getContext().getString(R.string.login_black_list, responseCode);
            case 511:
                return AppApplication.getContext().getString(R.string.login_black_list, responseCode);
            case 404:
                resId = R.string.login_account_error;
                break;
            case 403:
                resId = R.string.login_pwd_error;
                break;
            case 408:
                resId = R.string.login_time_out;
                break;
            case 555:
                resId = R.string.login_other;
                break;
            default:
                return String.format("unknow(%d)", responseCode);
        }


        return AppApplication.getContext().getString(resId);
    }

    /**
     * Code 200 shows no toast. Every other code, including unknown ones, is turned into text by
     * getTxtByCode and shown through showShort.
     */
    public static void showLoginTip(int responseCode) {
        if (responseCode == 200) {
            AppApplication.getContext().getString(R.string.login_success);
        } else {
            showShort(getTxtByCode(responseCode));
        }
    }

    /**
     * The resource-id overloads default the gravity to Gravity.CENTER.
     */
    public static void showShort(int resId) {
        showShort(resId, Gravity.CENTER);
    }

    /**
     * Passes Toast.LENGTH_SHORT. The showLong counterpart differs only in passing
     * Toast.LENGTH_LONG.
     */
    public static void showShort(int resId, int gravity) {
        show(resId, gravity, Toast.LENGTH_SHORT);
    }

    public static void showShort(CharSequence message) {
        showShort(message, Gravity.CENTER);
    }


    public static void showShort(CharSequence message, int gravity) {
        show(message, gravity, Toast.LENGTH_LONG);
    }

    /**
     * Formats the resource string with the given arguments through ResourceUtils first, so the
     * text overload of show is used rather than the id one.
     */
    public static void showShorts(int resId, Object... objects) {
        show(ResourceUtils.getString(resId, objects), Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public static void showLong(int resId) {
        showLong(resId, Gravity.CENTER);
    }

    public static void showLong(int resId, int gravity) {
        show(resId, gravity, Toast.LENGTH_LONG);
    }

    public static void showLong(CharSequence message) {
        showLong(message, Gravity.CENTER);
    }

    public static void showLong(CharSequence message, int gravity) {
        show(message, gravity, Toast.LENGTH_LONG);
    }

    /**
     * Builds and shows a toast from a string resource. The body runs directly when the caller is
     * on the main looper and is otherwise posted through runOnUiThread, so this method creates the
     * toast and writes the shared field only on the UI thread. The parameters are final because
     * the posted Runnable captures them.
     */
    public static void show(final int resId, final int gravity, final int duration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppApplication.getContext().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Cancels first so the old toast is dismissed before the field is overwritten
                    // and its reference lost.
                    canclePre();
                    toast = makeText(AppApplication.getContext(), resId, duration);
                    // A gravity of 0 (Gravity.NO_GRAVITY) or less leaves the toast at its default
                    // position. Positive values are applied with zero x and y offsets.
                    if (gravity > 0) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    toast.show();
                }
            });
        } else {
            canclePre();
            toast = makeText(AppApplication.getContext(), resId, duration);
            if (gravity > 0) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        }
    }


    /**
     * Same flow as the resource-id overload, but the text is set as given, so callers pass text
     * that is already formatted or localized.
     */
    public static void show(final CharSequence message, final int gravity,
                            final int duration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppApplication.getContext().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    canclePre();
                    toast = makeText(AppApplication.getContext(), message,
                            duration);
                    if (gravity > 0) {
                        toast.setGravity(gravity, 0, 0);
                    }
                    toast.show();
                }
            });
        } else {
            canclePre();
            toast = makeText(AppApplication.getContext(), message, duration);
            if (gravity > 0) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        }
    }


    private static void canclePre() {
        clear();
    }


    /**
     * Cancels the current toast if there is one and drops the reference. Calling it again, or
     * before anything was shown, does nothing.
     */
    public static void clear() {

        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Shorthand for a common error message, shown centered through the resource-id showShort
     * overload.
     */
    public static void showAppErrorTip() {
        TipHelper.showShort(R.string.app_error_and_retry);
    }

    public static void showDataErrorTip() {
        TipHelper.showShort(R.string.get_data_error);
    }

    public static void showNetErrortip() {
        TipHelper.showShort(R.string.network_error_retry);
    }

    /**
     * Builds a custom-view toast: it inflates R.layout.toast without a parent, writes the text
     * into the view with id rc.share.R.id.message, and sets the duration. Gravity and showing are
     * left to the caller. The layout must contain that TextView, or setText throws.
     */
    private static Toast makeText(Context context, CharSequence text, int duration) {
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.toast, null);
        TextView tv = (TextView) v.findViewById(rc.share.R.id.message);
        tv.setText(text);
        result.setView(v);
        result.setDuration(duration);


        return result;

    }

    /**
     * Resource-id twin of the text makeText. TextView resolves the id to its string when it sets
     * the text.
     */
    private static Toast makeText(Context context, int resId, int duration) {
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.toast, null);
        TextView tv = (TextView) v.findViewById(rc.share.R.id.message);
        tv.setText(resId);

        result.setView(v);
        result.setDuration(duration);


        return result;
    }

    /**
     * Maps a reset-password error code to its message string. Codes 1047 to 1051 and 1054 each
     * pick a dedicated string. Any other code, including 1052 and 1053, returns the generic reset
     * error followed by the code, e.g. "<generic text> (1053)".
     */
    public static String getResetPasswordTip(int errorCode) {
        int resid = -1;
        switch (errorCode) {
            case 1047:
                resid = R.string.tips_reset_password_empty;
                break;
            case 1048:
                resid = R.string.captcha_is_empty;
                break;
            case 1049:
                resid = R.string.captcha_expired;
                break;
            case 1050:
                resid = R.string.tips_reset_password_format_error;
                break;
            case 1051:
                resid = R.string.phone_no_bind;
                break;
            case 1054:
                resid = R.string.captcha_is_error;
                break;
            default:
                return ResourceUtils.getString(R.string.tips_reset_password_error) + " (" + errorCode + ")";
        }

        return ResourceUtils.getString(resid);
    }


    /**
     * Same pattern for phone binding. 1018 and 1034 share the already-bound message. An unlisted
     * code such as 1099 appends " (1099)" to the bind-failure text.
     */
    public static String getBindPhoneTip(int errorCode) {
        int resid = -1;
        switch (errorCode) {
            case 1015:
                resid = R.string.phone_num_wrong;
                break;
            case 1016:

                resid = R.string.password_format_error;
                break;
            case 1017:
                resid = R.string.captcha_is_empty;
                break;
            case 1018:
            case 1034:
                resid = R.string.phone_had_binded;
                break;
            case 1028:
                resid = R.string.captcha_expired;
                break;
            default:
                return ResourceUtils.getString(R.string.bind_phone_fail) + " (" + errorCode + ")";
        }

        return ResourceUtils.getString(resid);
    }

    /**
     * Defaults the singer toast to the top of the screen.
     */
    public static void showSingerInfo(String title, SingerSummary summary) {
        showSingerInfo(title, summary, Gravity.TOP);
    }

    /**
     * Shows the title and summary.toString() in the singer-summary layout as a long toast, so
     * summary must be non-null. The Toast is local: it is not stored in the shared field, and
     * neither clear() nor the next show call cancels it.
     */
    public static void showSingerInfo(String title, SingerSummary summary, int gravity) {
        final View view = View.inflate(AppApplication.getContext(), R.layout.toast_singer_summary, null);
        TextView tv_title = (TextView) view.findViewById(R.id.toast_singer_summary_title);
        TextView tv_content = (TextView) view.findViewById(R.id.toast_singer_summary_content);
        tv_title.setText(title);
        tv_content.setText(summary.toString());
        Toast toast = new Toast(AppApplication.getContext());
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();


    }


    public static int getBindRcTip(int errorcode) {
        return R.string.bind_rc_error;
    }

    /**
     * Returns a string resource id rather than text. 1019 and 1020 have their own messages, and
     * every other code falls back to the generic verify-code failure.
     */
    public static int getPasswordVerifyCodeTip(int errorcode) {
        int resId = -1;
        switch (errorcode) {
            case 1019:
                resId = R.string.phone_invalid;
                break;
            case 1020:
                resId = R.string.get_verifycode_too_fast;
                break;
            default:
                resId = R.string.get_verify_code_fail;
        }
        return resId;
    }

    /**
     * 1007 and 1014 share the verify-error message. Any unlisted code maps to the generic
     * registration failure, so every path returns a real resource id.
     */
    public static int getRegisterTip(int errorcode) {
        int resId = -1;
        switch (errorcode) {
            case 1007:
            case 1014:
                resId = R.string.verify_error_or_timeout;
                break;
            case 1015:
                resId = R.string.phone_num_wrong;
                break;
            case 1016:
                resId = R.string.password_format_error;
                break;
            case 1017:
                resId = R.string.captcha_is_error;
                break;
            case 1018:
                resId = R.string.phone_invalid_or_be_register;
                break;
            case 1028:
                resId = R.string.captcha_expired;
                break;
            case 1021:
                resId = R.string.account_repeat;
                break;
            case 1073:
                resId = R.string.account_wrong_format;
                break;
            default:
                resId = R.string.register_fail;
        }
        return resId;
    }

    /**
     * 1023 is listed next to default, so it gets the same generic reset-account message as any
     * unknown code.
     */
    public static int getResetAccountTip(int errorcode) {
        int resId = -1;
        switch (errorcode) {
            case 1045:
                resId = R.string.tips_new_account_empty;
                break;
            case 1046:
                resId = R.string.tips_new_account_exists;
                break;

            case 1044:
                resId = R.string.tips_cant_reset_account;
                break;

            case 1023:
            default:
                resId = R.string.tips_reset_account_error;
                break;
        }
        return resId;
    }

    /**
     * Like getPasswordVerifyCodeTip, but with registration cases added. 1021 and 2051 both mean
     * the phone is already registered, and 1015 and 1018 map to phone format or availability
     * messages.
     */
    public static int getVerifyCodeTip(int errorcode) {
        int resId = -1;
        switch (errorcode) {
            case 1021:
            case 2051:
                resId = R.string.phone_be_register;
                break;
            case 1015:
                resId = R.string.phone_num_wrong;
                break;
            case 1018:
                resId = R.string.phone_invalid_or_be_register;
                break;
            case 1019:
                resId = R.string.phone_invalid;
                break;
            case 1020:
                resId = R.string.get_verifycode_too_fast;
                break;
            default:
                resId = R.string.get_verify_code_fail;
        }
        return resId;
    }
}
