/*
 * Holds a singer's entry for the live list and moves it between three forms: a SAX parse of a
 * small XML message, a JSON object read by fromJson, and an Android Parcel. fromXml builds a
 * namespace-aware parser and feeds the text to SingerSummaryHandler, which creates the object at
 * the msg tag and fills nick, uid, sid and cid from the text inside their tags. writeToParcel and
 * the Parcel constructor must keep the same field order. equals compares by program_id when both
 * sides are cate entries and by uid otherwise.
 */
package rc.letshow.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.LogUtil;

/**
 * 主播基本属性，主要用户直播列表展示
<msg>
    <uid>10000000</uid>
    <sid>90000000</sid>
    <cid>90000000</cid>
    <account><![CDATA[]]></account>
    <nick><![CDATA[]]></nick>
    <avatar><![CDATA[]]></avatar>
    <start_time><![CDATA[]]></start_time>
</msg>
 */
public class SingerSummary implements Parcelable {
    /**
     * Used as the log tag when fromJson catches an exception.
     */
    public static final String TAG = "SingerSummary";
    //注意:与protobuf 协议中类型一致
    //默认,取决于传入处
    public static int FROM_DEFAULT = 0;
    //呼叫为请求数据
    public static int FROM_CALL_FANS = 1;

    /**
     * These are the two values device_type takes, matching the note on that field.
     */
    public static int DEVICE_PC = 0;
    public static int DEVICE_PHONE = 1;

    /**
     * Starts as FROM_DEFAULT, and fromJson falls back to it when the key from_type is absent.
     */
    public int from_type = FROM_DEFAULT;

    public int             device_type ;   //0/1:  0-PC,1-Phone
    public int            uid;
    public long           sid;
    public long           cid;
    public String         account;
    public String         area_name;
    public int            area_type;
    public String         nick;
    public String         avatar;
    public String         start_time;
    /**
     * Kept as text; the XML path sets it to "0".
     */
    public String         people;
    public String         live_duration;
    public String         ip;
    /**
     * Set true for every parsed msg element, and from JSON only when the key live equals 1.
     */
    public boolean        isLiving;
    public int            singerLevel;
    public int            fansCount;

    //cate
    public boolean        isCate; // girl 为true
    public String         label; // girl
    public String         title; // girl
    public String         face; // girl
    public String         program_title; // girl
    public String         program_img; // girl
    public int            program_id; // girl

    //需要放入聊天组件中
    public boolean        isNeedFollow = true;

    //需要放入直播组件中
    public boolean        isBroadcast = false;
    //摄像头前后转换
    public boolean        isCameraBackForward = false;
    //选择第几种滤镜
    public int            cameraFilterId = 1;


    /**
     * Leaves fields at their initializers: from_type FROM_DEFAULT, isNeedFollow true,
     * cameraFilterId 1, and others zero, false or null; the XML handler builds entries through it.
     */
    public SingerSummary(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with isLiving and isCate
     * carried as ints where 1 means true. isNeedFollow, isBroadcast, isCameraBackForward and
     * cameraFilterId are not in the parcel, so a rebuilt copy gets their field defaults.
     */
    public SingerSummary(Parcel in){

        uid = in.readInt();
        sid = in.readLong();
        cid = in.readLong();
        isLiving = (in.readInt() == 1);

        account = in.readString();
        nick = in.readString();
        avatar = in.readString();
        start_time = in.readString();
        people = in.readString();
        ip = in.readString();
        live_duration = in.readString();
        area_name = in.readString();
        area_type = in.readInt();
        device_type = in.readInt();
        from_type = in.readInt();
        singerLevel = in.readInt();
        fansCount = in.readInt();

        face = in.readString();
        isCate = (in.readInt() == 1);
        program_title = in.readString();
        label     = in.readString();
        program_img    = in.readString();
        program_id    = in.readInt();
        title     = in.readString();
    }

    /**
     * Returns null for null or empty input, for any parse failure (after printing the stack
     * trace), and when the XML has no msg element, because the handler creates the object only
     * there.
     */
    public static SingerSummary fromXml(String xml) {
        if(TextUtils.isEmpty(xml)) return null;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is turned on because the handler matches tags by localName,
            // which a SAX parser without it may leave empty.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            SingerSummaryHandler hander = new SingerSummaryHandler();
            parser.parse(new InputSource(new StringReader(xml)), hander);
            return  hander.getSingerSummary();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null json is ignored. Fields are assigned in order inside one try, so an exception at sid,
     * cid or start_time stops the remaining assignments, leaves earlier ones set, and is only
     * logged.
     */
    public void fromJson(JSONObject json){
        if(json == null) return;

        try {
            uid = json.optInt("uid");
            // sid and cid arrive as text and go through Integer.parseInt, so a missing key or a
            // value beyond int range throws NumberFormatException and ends the parse here.
            sid = Integer.parseInt(json.optString("sid"));
            cid = Integer.parseInt(json.optString("cid"));
            // Most strings fall back to an empty string when absent; area_name uses plain
            // optString, which also yields an empty string.
            people = json.optString("people", "");
            avatar = json.optString("img", "");
            face = json.optString("face", "");    // girl
            nick = json.optString("nick", "");
            ip = json.optString("ip", "");
            live_duration = json.optString("live_time", "");
            area_name = json.optString("area_name");
            area_type = json.optInt("area_type");
            device_type = json.optInt("device_type");
            // live and cate count as true only when their value is 1, and cate defaults to 0.
            isLiving = (json.optInt("live") == 1);
            isCate = (json.optInt("cate", 0) == 1); // girl
            program_title = json.optString("program_title","");
            label = json.optString("label","");
            program_img = json.optString("program_img","");
            program_id = json.optInt("program_id",0);
            title = json.optString("title","");

            //开播时间
            String intime = json.optString("start_time");

            // from_type is read before start_time is parsed, so a bad time value still leaves it
            // set.
            from_type = json.optInt("from_type", FROM_DEFAULT);

            // A missing start_time, or one of two characters or fewer, becomes an empty string.
            // Otherwise the result is formatted as HH:mm in the default locale and time zone, so
            // the same value can show different clock times on different devices.
            if(intime != null  && intime.length() > 2) {
                // Parsed as epoch seconds, e.g. 1445689648, and converted to milliseconds.
                long vc = Long.parseLong(intime) * 1000L;
                Date date = new Date(vc);
                SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());

                start_time = df.format(date);
            }else {
                start_time = "";
            }
        }catch (Exception e){
            LogUtil.e(TAG, "fromJson exception:%s", e.toString());
        }

    }

    /**
     * Writes ids and the live flag first, then strings and ints, then the cate fields; the Parcel
     * constructor must read in this exact order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(uid);
        parcel.writeLong(sid);
        parcel.writeLong(cid);
        parcel.writeInt(isLiving ? 1: 0);

        parcel.writeString(account);
        parcel.writeString(nick);
        parcel.writeString(avatar);
        parcel.writeString(start_time);
        parcel.writeString(people);
        parcel.writeString(ip);
        parcel.writeString(live_duration);
        parcel.writeString(area_name);
        parcel.writeInt(area_type);
        parcel.writeInt(device_type);
        parcel.writeInt(from_type);
        parcel.writeInt(singerLevel);
        parcel.writeInt(fansCount);

        parcel.writeString(face); //注意顺序
        parcel.writeInt(isCate ? 1: 0);
        parcel.writeString(program_title);
        parcel.writeString(label);
        parcel.writeString(program_img);
        parcel.writeInt(program_id);
        parcel.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<SingerSummary> CREATOR = new Creator<SingerSummary>() {

        @Override
        public SingerSummary createFromParcel(Parcel in)
        {
            return new SingerSummary(in);
        }

        @Override
        public SingerSummary[] newArray(int size)
        {
            return new SingerSummary[size];
        }

    };

    /**
     * Lists ids, the live flag and several strings for logging; nick and the cate fields are left
     * out.
     */
    @Override
    public String toString() {
        return "{\r\n"
                + "uid:"+uid+",\r\n"
                + "sid:"+sid+",\r\n"
                + "cid:"+cid+",\r\n"
                + "isLiving:"+isLiving+",\r\n"
                + "account:\"" +account +"\"\r\n"
                + "avatar:\""+avatar +"\"\r\n"
                + "start_time:\""+start_time +"\"\r\n"
                + "people:\""+people +"\"\r\n"
                + "ip:\""+ip +"\"\r\n"
                + "live_duration:\""+live_duration+"\r\n"
                + "}";
    }

    /**
     * Cate entries compare by program_id only when both sides are cate; otherwise uid decides. For
     * example, a cate entry with program_id 5 and uid 7 equals a plain entry with uid 7, but not a
     * cate entry with program_id 6 and uid 7.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        if(obj instanceof SingerSummary){
            SingerSummary singer = (SingerSummary)obj;

            if(this.isCate && singer.isCate){
                return this.program_id == singer.program_id;
            }else{
                return this.uid == singer.uid;
            }
        }

        return false;
    }

    /**
     * The SAX callbacks share two fields: curTag names the element whose text is being read, and
     * singerSummary is the object under construction.
     */
    private static class SingerSummaryHandler  extends  DefaultHandler {

        private String curTag;
        private SingerSummary singerSummary;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {

            // Text before any msg element, or outside an open tag, is dropped.
            if(singerSummary == null || curTag == null){
                return;
            }

            String val = String.valueOf(ch, start, length);


            if(curTag.equals("nick")){

                // nick text is passed through the project's Base64.decode, which returns a String
                // here; the other tags are parsed as numbers.
                String nick = Base64.decode(val);
                singerSummary.nick = nick;
                return;
            }

            // Only uid, sid, cid and nick are read, and avatar, account and start_time in the
            // message are ignored. A number that fails to parse throws out of parse, so fromXml
            // returns null. If SAX splits one element's text over several calls, each call
            // overwrites the field with its own chunk.
            if(curTag.equals("uid")){

                singerSummary.uid = Integer.parseInt(val);

            }else  if(curTag.equals("sid")){

                singerSummary.sid = Long.parseLong(val);

            }else  if(curTag.equals("cid")){

                singerSummary.cid = Long.parseLong(val);

            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // A msg element starts a fresh object marked live with people set to "0"; a second msg
            // element replaces the first.
            if ("msg".equals(localName)) {
                    singerSummary = new SingerSummary();
                    singerSummary.isLiving = true;
                    singerSummary.people = "0";
            }

            // curTag is cleared at endElement, so whitespace after a closing tag is ignored.
            curTag = localName;

        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            curTag = null;
        }

        // external entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        /**
         * Returns null until a msg element has been seen.
         */
        public SingerSummary getSingerSummary(){
            return  singerSummary;
        }

    }

}
