/*
 * Lazily created singleton that owns one ClientApi and exposes it, its video and show plugins, and
 * the ApiCore handed to init. _ApiCore stays null until init runs. gc drops the instance, so the
 * next getInstance builds a fresh ClientApi that needs init again. exitApp keeps a timestamp on
 * the instance so that the back key must be pressed twice to leave.
 */
package rc.letshow.api;

import android.content.Intent;

import rc.letshow.AppApplication;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.api.widget.VideoPlugin;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class WidgetApp
{
    public static final String TAG = "WidgetApp";

    private static WidgetApp m_instance;

    private ApiCore _ApiCore;

    private ClientApi _clientApi;

    private WidgetApp()
    {
        LogUtil.d(TAG, "instance created..");
        _clientApi = new ClientApi();
    }

    public static WidgetApp getInstance()
    {
        if (null == m_instance)
        {
            m_instance = new WidgetApp();
        }
        return m_instance;
    }

    public void init(ApiCore core)
    {
        _ApiCore = core;
        _clientApi.initialize(core);
    }

    public void onApiCoreFree()
    {
        LogUtil.w(TAG, "onApiCoreFree");
    }

    public void gc()
    {
        m_instance = null;
    }

    public IClientApi getClientApi()
    {
        return _clientApi;
    }

    public VideoPlugin getVideoPlugin()
    {
        return _clientApi.getVideoPlugin();
    }

    public ShowPlugin getShowPlugin()
    {
        return _clientApi.getShowPlugin();
    }

    /**
     * 返回Apicore对象
     *
     * @return ApiCore
     */
    public ApiCore getApiCore()
    {
        return _ApiCore;
    }

    private long exitTime = 0;

    public void exitApp()
    {
        // Presses more than 2000 ms apart only show a tip and restart the window. For example, a
        // press at 11500 ms after exitTime 10000 gives 1500 and goes home. exitTime is not reset
        // there, so more presses inside the window also go home.
        if ((System.currentTimeMillis() - exitTime) > 2000)
        {
            TipHelper.showShort(R.string.back_press_twice);
            exitTime = System.currentTimeMillis();
        }
        else
        {
            try
            {
                // Goes to the home screen rather than closing activities; NEW_TASK is needed
                // because it starts from the application context, and stopApp is the fallback if
                // starting fails.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);

                AppApplication.getContext().startActivity(i);
                TipHelper.clear();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppApplication.getContext().stopApp();
            }
        }
    }
}
