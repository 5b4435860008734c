/*
 * Plain data holder for one face: its id, image file name, tip text and drawable id.
 */
package rc.letshow.api.model.face;

public class FaceInfo {
	public int m_nId;
	public String m_strFileName;
	public String m_strTip;
	public int m_nResId;
}
