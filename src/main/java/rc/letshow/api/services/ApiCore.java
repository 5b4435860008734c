/*
 * Gives callers one handle to the login, room and IM service interfaces.
 */
package rc.letshow.api.services;

public interface ApiCore {
    LoginApi getLoginApi();

    RoomApi getRoomApi();

    ImApi getImApi();
}
