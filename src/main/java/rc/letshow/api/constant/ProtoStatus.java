/*
 * Login result codes, kept as constants in a nested class.
 */
package rc.letshow.api.constant;

public class ProtoStatus
{
    public class LoginStatus
    {
        public final static int SUCCESS = 200;

        public final static int ERR_PERMISSION_DENY = 403;

        public final static int ERR_TIMEOUT = 408;

        public final static int ERR_CONNECT = 555;

    }

}
