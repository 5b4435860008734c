/*
 * Holds one saved account's user, password, status, uid and remember/auto-login flags; toString
 * joins them with commas, writing flags as 1 or 0, and ends with a newline.
 */
package rc.letshow.api.model.login;

public class LoginAccountInfo {

    public String m_strUser = "";
    public String m_strPwd = "";
    public int m_nStatus = 0;

    public long m_uid = 0;
    public boolean m_bRememberPwd;
    public boolean m_bAutoLogin;

    public String toString() {
        return m_strUser + "," + m_strPwd + "," + m_nStatus + "," + m_uid + "," + (m_bRememberPwd ? 1 : 0) + "," + (m_bAutoLogin ? 1 : 0) + "\n";
    }

}
