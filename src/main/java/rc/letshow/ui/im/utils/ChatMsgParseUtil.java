/*
 * Converts chat message strings to and from ChatMsg objects by recognising voice and image markup.
 * textToMsg classifies a raw string as one of four kinds: plain text, a single voice clip, a
 * single image (either "[image]url[/image]" or "[image=url][/image]"), or a mix. In a mix, the
 * text and "[image]...[/image]" segments become an ordered child list. msgToText reverses this: it
 * either rebuilds the markup or replaces media with localized placeholder strings, and it recurses
 * through parseMixMsg for mixed messages.
 */
package rc.letshow.ui.im.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.ChatInfo.ChatMsg;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;

public class ChatMsgParseUtil {

    /**
     * Type codes stored in ChatMsg.type and switched on by msgToText; TYPE_MIX appears only on a
     * top-level message whose parts are held in mixMsg.
     */
    public static final int TYPE_IMG = 2;

    public static final int TYPE_TEXT = 1;

    public static final int TYPE_VOICE = 3;

    public static final int TYPE_MIX = 4;

    public static final String TAG = ChatMsgParseUtil.class.getSimpleName();

    public static final String VOICE_START = "[voice]";

    public static final String VOICE_END = "[/voice]";

    public static final String IMAGE_START = "[image]";

    public static final String IMAGE_END = "[/image]";
    
    public static final String IMAGE_START_PC_V7 = "[image=";

    public static final String IMAGE_END_PC_V7 = "][/image]";

    /**
     * Matches "[image]", then any run of characters other than '[', then "[/image]", so an image
     * URL that contains '[' is not recognised and stays inside the surrounding text.
     */
    public static final String IMAGE_REGEX = "\\[image\\][^\\[]*\\[/image\\]";

    public static ChatMsg textToMsg(String text){
        LogUtil.i(TAG,"textToMsg "+text);
        // URL-in-opening-tag form: for "[image=a.png][/image]" start is 7 and end is the index of
        // "][/image]", so the URL is "a.png".
        if( !TextUtils.isEmpty(text) && text.startsWith(IMAGE_START_PC_V7) &&
                text.endsWith(IMAGE_END_PC_V7)){
            int start = IMAGE_START_PC_V7.length();
            int end = text.lastIndexOf(IMAGE_END_PC_V7);
            String url = text.substring(start,end);
            return new ChatMsg(TYPE_IMG,url);
        }else if(text.contains(IMAGE_START) || text.contains(VOICE_START)) {
            if(text.startsWith(VOICE_START) && text.endsWith(VOICE_END)){
                int start = text.indexOf(VOICE_START)+VOICE_START.length();
                int end = text.lastIndexOf(VOICE_END);
                String url = text.substring(start,end);
                LogUtil.d(TAG,"voice url= "+url);
                return new ChatMsg(TYPE_VOICE,url);
            }else if(text.startsWith(IMAGE_START) && text.endsWith(IMAGE_END)){
                // Only a lone image tag is returned as TYPE_IMG; if "[image]" occurs again later
                // (lastIndex > 0) the text holds several images and falls through to the mix
                // parsing below.
                int lastIndex = text.lastIndexOf(IMAGE_START);
                if(lastIndex==0){
                    int start = text.indexOf(IMAGE_START)+IMAGE_START.length();
                    int end = text.lastIndexOf(IMAGE_END);
                    String url = text.substring(start,end);
                    LogUtil.d(TAG,"image url= "+url);
                    return new ChatMsg(TYPE_IMG,url);
                }
            }
            Pattern p = Pattern.compile(IMAGE_REGEX);
            // txt[i] is the text before the i-th image match; a match at index 0 leaves a leading
            // empty string and trailing empty strings are dropped, which is why every read below
            // checks both length and emptiness.
            String[] txt = p.split(text);

            // The mixed message keeps the whole original string as its text and the parsed parts,
            // in order, in mixMsg.
            ChatMsg msg = new ChatMsg(TYPE_MIX,text);
            msg.mixMsg =  new ArrayList<>();
            int tIndex = 0;
            Matcher matcher = p.matcher(text);
            while (matcher.find()) {
                try {
                    if(txt.length>tIndex && AppUtils.isNotEmpty(txt[tIndex])){
                        msg.mixMsg.add(new ChatMsg(TYPE_TEXT,txt[tIndex]));
                    }
                    tIndex+=1;
                    String url = matcher.group();
                    int start = IMAGE_START.length();
                    int end = IMAGE_END.length();
                    // Strips the fixed tag lengths from the match, e.g. "[image]a.png[/image]"
                    // becomes "a.png".
                    msg.mixMsg.add(new ChatMsg(TYPE_IMG,url.substring(start,url.length()-end)));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG,e);
                }
            }
            // Adds text after the last image: "hi[image]a[/image]yo" splits to ["hi","yo"], the
            // loop adds "hi" and image "a", and this adds "yo".
            if( txt.length>tIndex && AppUtils.isNotEmpty(txt[tIndex])){
                msg.mixMsg.add(new ChatMsg(TYPE_TEXT,txt[tIndex]));
            }
            LogUtil.d(TAG,"mixMsg text= "+msgToText(msg,true));
            return msg;
        }else{
            return new ChatMsg(TYPE_TEXT,text);
        }
    }

    /**
     * Msg 转回文本
     * @param msg Msg 消息
     * @param isAddFlag 是否添加图片/语音标记
     */
    public static String msgToText(ChatMsg msg,boolean isAddFlag){
        if(msg == null){
            return "";
        }
        switch (msg.type) {
            case TYPE_TEXT:
                return msg.text;
            case TYPE_IMG:
                // Both single-image input forms are written back as "[image]...[/image]".
                if(isAddFlag){
                    return IMAGE_START+msg.text+IMAGE_END;
                }else{
                    return ResourceUtils.getString(R.string.msg_cut_image);
                }

            case TYPE_VOICE:
                if(isAddFlag){
                    return VOICE_START+msg.text+VOICE_END;
                }else{
                    return ResourceUtils.getString(R.string.msg_cut_voice);
                }

            case TYPE_MIX:
                return parseMixMsg(msg.mixMsg,isAddFlag);
        }
        return "";
    }

    /**
     * Concatenates each part in order with the same flag, so a mix rebuilds its markup or its
     * placeholders; an empty list yields "".
     */
    private static String parseMixMsg(List<ChatMsg> list,boolean isAddFlag){
        if(AppUtils.isEmpty(list)){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (ChatMsg m : list){
            sb.append(msgToText(m,isAddFlag));
        }
        return sb.toString();
    }


}
