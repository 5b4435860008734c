/*
 * Pairs an error code with its message, and is Serializable so it can be passed where Java
 * serialization is used.
 */
package rc.letshow.api.model;

import java.io.Serializable;

/**
 * 错误信息
 */
public class ErrorInfo implements Serializable
{
    public int    errorCode;
    public String errorMsg;
}
