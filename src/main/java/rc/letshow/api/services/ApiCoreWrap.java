/*
 * Packs the three service objects into an Android Binder so they travel as one object; each getter
 * returns exactly what the constructor received, with no checks or copies.
 */
package rc.letshow.api.services;

import android.os.Binder;

public class ApiCoreWrap extends Binder implements ApiCore {
    LoginApi _login;
    RoomApi _room;
    ImApi _im;

    public ApiCoreWrap(LoginApi api, RoomApi rapi, ImApi im) {
        _login = api;
        _room = rapi;
        _im = im;
    }

    @Override
    public LoginApi getLoginApi() {
        return _login;
    }

    @Override
    public RoomApi getRoomApi() {
        return _room;
    }

    @Override
    public ImApi getImApi() {
        return _im;
    }

}
