/*
 * One parsed piece of a message: text or a face id, tagged by type.
 */
package rc.letshow.api.model.face.entity;

public class Content {
	public ContentType m_nType = ContentType.CONTENT_TYPE_UNKNOWN;

	public String m_strText;
	public int m_nFaceId;
}
