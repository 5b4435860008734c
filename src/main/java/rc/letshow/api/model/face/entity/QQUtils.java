/*
 * Splits chat text into Content pieces by finding [smile=...][/smile] tags. Each tag's text is
 * resolved to a face through the shared face list held by AppData. createMsgContent appends the
 * text and face pieces, in order, to the caller's list. That list must be non-null and is not
 * cleared first. Two private helpers handle segments delimited by [" and "].
 */
package rc.letshow.api.model.face.entity;

import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.util.Util;

public class QQUtils {

    public static final String PREFSTART = "[smile=";
    public static final String PREFEND = "[/smile]";

    public static final int PREFSTARTLEN = PREFSTART.length();
    public static final int PREFENDLEN = PREFEND.length();

    /**
     * Returns false without touching the list when Util.isEmptyStr reports data as empty.
     * Otherwise it returns true, even if parsing stops early.
     */
    public static boolean createMsgContent(final String data, List<Content> ltContents) {

        if (Util.isEmptyStr(data))
            return false;

        // Both markers must appear somewhere in the string; otherwise the whole string becomes one
        // TEXT piece.
        if (data.contains(PREFSTART) && data.contains(PREFEND)) {

            int curpos = 0;
            int strLen = data.length();
            int prestart;
            int preend;
            Content tempContent;
            while (curpos < strLen) {
                prestart = data.indexOf(PREFSTART, curpos);

                // 文字内容
                if (prestart > curpos) {
                    // Text between the previous tag and the next start marker becomes a TEXT
                    // piece. Nothing is added when a tag starts exactly at curpos.
                    tempContent = new Content();
                    tempContent.m_nType = ContentType.CONTENT_TYPE_TEXT;
                    tempContent.m_strText = data.substring(curpos, prestart);
                    ltContents.add(tempContent);
                }

                // 增加剩余文本
                if (prestart == -1) {
                    // A prestart of -1 also fails the check above, so the tail is added only once,
                    // here.
                    tempContent = new Content();
                    tempContent.m_nType = ContentType.CONTENT_TYPE_TEXT;
                    tempContent.m_strText = data.substring(curpos, strLen);
                    ltContents.add(tempContent);
                    curpos = strLen;
                    break;
                }

                // 获取end
                preend = data.indexOf(PREFEND, prestart);

                // get description
                int subStart = 0;

                // Index just past "[smile="; the marker was found whole, so this index stays
                // within the string.
                subStart = (prestart + PREFSTARTLEN <= strLen) ? prestart + PREFSTARTLEN
                        : strLen;

                if (preend == -1)// 没有找到描述结束符，终止去截取
                {
                    // Stopping here drops everything from prestart onward, and the method still
                    // returns true. The end marker is searched only from prestart, so an end
                    // marker that appears only earlier in the string also leads here.
                    break;
                }
                // Drops the one character before the end marker, so "[smile=abc][/smile]" gives
                // "abc". Math.max turns "[smile=[/smile]" into an empty info string instead of an
                // exception.
                String info = data.substring(subStart, Math.max(subStart, preend - 1));
                FaceInfo faceInfo = AppData.getInstance().getClientData()
                        .getFaceList().getFaceInfoByInfo(info);

                tempContent = new Content();

                // Both branches use the FACE type. A known tip sets m_nFaceId. An unknown tip
                // leaves m_nFaceId at 0 and keeps the tip in m_strText.
                if (faceInfo != null) {
                    tempContent.m_nType = ContentType.CONTENT_TYPE_FACE;
                    tempContent.m_nFaceId = faceInfo.m_nId;
                    ltContents.add(tempContent);
                } else {
                    tempContent.m_nType = ContentType.CONTENT_TYPE_FACE;
                    tempContent.m_strText = info;
                    ltContents.add(tempContent);
                }
                // Jumps past "[/smile]". In "hi[smile=abc][/smile]x" the end marker sits at 13, so
                // curpos becomes 21 and "x" is picked up as trailing text.
                curpos = preend + PREFENDLEN;
            }
        } else {
            // 单纯文本
            Content tempContent = new Content();
            tempContent.m_nType = ContentType.CONTENT_TYPE_TEXT;
            tempContent.m_strText = data;
            ltContents.add(tempContent);
        }

        return true;
    }

    /**
     * Needs the content that Util.getBetweenString extracts to split into exactly six comma
     * fields. It then adds a FONT_INFO piece carrying no text and returns the index of the ']' in
     * the closing marker, or -1.
     */
    private static int handleFontInfo(String data, final int beginPos, List<Content> ltContents) {

        final String flag = "[\"";
        int contentStart = beginPos + flag.length();
        final String crossflag = "\"]";
        int splitCount = 0;
        String content = Util.getBetweenString(data, contentStart, flag, crossflag);
        if (Util.isEmptyStr(content))
            return -1;

        String fontArgs[] = content.split(",");
        splitCount = fontArgs.length;
        if (splitCount != 6)
            return -1;

        Content tempContent = new Content();
        tempContent.m_nType = ContentType.CONTENT_TYPE_FONT_INFO;
        ltContents.add(tempContent);

        int endpos = data.indexOf(crossflag, contentStart);
        if (endpos != -1)
            return endpos + 1;
        else
            return -1;
    }

    /**
     * Adds a FACE piece when Util.getBetweenInt yields an id other than -1, and returns the index
     * of the ']' in the closing marker. The piece is added before that marker is searched for, so
     * it stays even when -1 is returned.
     */
    private static int handleSysFaceId(String data, final int beginPos, List<Content> ltContents) {
        final String flag = "[\"";
        final String crossflag = "\"]";

        int faceId = Util.getBetweenInt(data, beginPos, "[\"", "\"]",
                -1);
        if (faceId != -1) {
            Content tempContent = new Content();
            tempContent.m_nType = ContentType.CONTENT_TYPE_FACE;
            tempContent.m_nFaceId = faceId;
            ltContents.add(tempContent);

            int endpos = data.indexOf(crossflag, beginPos + flag.length());

            if (endpos != -1)
                return endpos + 1;
        }

        return -1;
    }
}
