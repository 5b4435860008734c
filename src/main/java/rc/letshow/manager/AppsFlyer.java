/*
 * Starts the attribution SDK on the first getInstance call, registering this object as its
 * conversion listener, and turns the install conversion data into an install source string. When
 * that source differs from the one stored in Configure, onFirstInstall saves it, updates the app
 * flavor through AppUtils, logs an install event to Firebase with a label from getFlavor, and
 * passes the flavor to ExceptionLogUtil.sendToServer. The singleton keeps no state of its own; the
 * stored source lives in Configure and a one-time flag lives in shared preferences.
 */
package rc.letshow.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ExceptionLogUtil;

public class AppsFlyer implements AppsFlyerConversionListener {
    private static final String TAG = AppsFlyer.class.getSimpleName();
    private static AppsFlyer INSTANCE;
    private static final String APPS_FLYER_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Lazy creation: initAppsFlyer runs right after construction, so the SDK is set up and
     * tracking started only on the first call.
     */
    public static AppsFlyer getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new AppsFlyer();
            INSTANCE.initAppsFlyer();

        }
        return INSTANCE;
    }

    /**
     * Automatic IMEI and Android ID collection is turned off, and the Android ID from AppUtils is
     * then handed in explicitly. The listener is registered before tracking starts.
     */
    private void initAppsFlyer() {
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().setAndroidIdData(AppUtils.getAndroidId());
        AppsFlyerLib.getInstance().registerConversionListener(AppApplication.getContext(), this);
        AppsFlyerLib.getInstance().startTracking(AppApplication.getContext(), APPS_FLYER_KEY);


    }

    private AppsFlyer() {}

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        for (String attrName : conversionData.keySet()) {
            Log.e("AppsFlyer_4.7.1", "attribute: " + attrName + " = " + (String)conversionData.get(attrName));
        }
        // Without af_status nothing is decided, so the stored source is left untouched.
        String status = conversionData.get("af_status");
        String utmSource = Configure.ins().getUtmSource();
        if (status == null) {
            return;
        }
        // Example: media_source "fb" and campaign "spring" give "fb/spring". Only media_source
        // gives "fb/", and only campaign gives "spring". An install is reported only when this
        // string differs, ignoring case, from the stored source, so a repeated callback with the
        // same data reports nothing.
        if ("Non-organic".equalsIgnoreCase(status)) {
            //Non-organic 用户：以 media_source/campaign 作为来源
            String media_source = conversionData.get("media_source");
            String campaign = conversionData.get("campaign");
            String data = "";
            if (!TextUtils.isEmpty(media_source)) {
                data += (media_source + "/");
            }
            if (!TextUtils.isEmpty(campaign)) {
                data += campaign;
            }
            if (!TextUtils.isEmpty(data)) {
                if(!data.equalsIgnoreCase(utmSource)) {
                    onFirstInstall(data);
                }
                Log.e(TAG, "onInstallConversionDataLoaded:utm_source:" + data);
            }
        }else {
            //Organic 用户
            if(TextUtils.isEmpty(utmSource)) {
                // An organic user with no stored source gets "organic" recorded as the first
                // install.
                onFirstInstall("organic");
            } else if(!"organic".equalsIgnoreCase(utmSource)) {
                // A stored source other than "organic" is reported only while the
                // referrer_install_flag preference is true. The flag is cleared with commit before
                // reporting, so the report happens once.
                Context context = AppApplication.getContext();
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                boolean need_report = prefs.getBoolean("referrer_install_flag",false);
                if(need_report) {
                    prefs.edit().putBoolean("referrer_install_flag",false).commit();
                    onFirstInstall(utmSource);
                }
            }
        }

    }

    /**
     * Builds the label "新用户__" plus the flavor with "/" replaced by "_", then shortens GooglePlay
     * to GP or, failing that, RcShow to RC. Example: flavor "GooglePlay/abc" gives "新用户__GP_abc".
     */
    private String getFlavor(){
        String flavor = "新用户__" + AppUtils.getFlavor().replaceAll("/","_");
        if (flavor.contains("GooglePlay")) {
            flavor = flavor.replace("GooglePlay", "GP");
        } else if (flavor.contains("RcShow")) {
            flavor = flavor.replace("RcShow", "RC");
        }
        return flavor;
    }



    /**
     * Order matters: the source is saved and the flavor set up before getFlavor and sendToServer
     * read AppUtils.getFlavor, so both the Firebase event and the server call carry the new
     * flavor.
     */
    private void onFirstInstall(String utmSource) {
        LogUtil.d(TAG, "first install,report it:%s", utmSource);
        Configure.ins().setUtmSource(utmSource);
        AppUtils.setupFlavor(utmSource);
        Bundle bundle = new Bundle();
        bundle.putString("flavor", getFlavor());
        FirebaseAnalyticsManager.getInstance().gaSendEvent(FirebaseAnalyticsManager.Category.APP_INSTALL, bundle);

        //发送新用户信息
        ExceptionLogUtil.sendToServer(4115, "install", AppUtils.getFlavor(), null);
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.e(TAG, "onInstallConversionFailure:" + errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
    }
}
