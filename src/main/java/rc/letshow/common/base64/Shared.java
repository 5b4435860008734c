/*
 * Holds the standard Base64 alphabet and its '=' padding character.
 */
package rc.letshow.common.base64;

class Shared {
    static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static char pad = '=';
}
