/*
 * Reassembles text delivered in numbered segments. Once the last segment arrives, the subclass
 * converts the text to a JSONObject or JSONArray and the result goes to the listener.
 */
package rc.letshow.util;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SegmentedTypeParser<TYPE> {
    public interface ParserListener<T> {
        public void onParserDone(T ret);
    }

    private StringBuilder mStringBuilder;
    private ParserListener<TYPE> mParserListener;

    public SegmentedTypeParser(ParserListener<TYPE> listener) {
        mParserListener = listener;
    }

    public void supply(int totalSize, int curSize, String segmentedString) {
        // Created lazily and reused across messages; it is cleared only when a new index 0
        // arrives.
        if (mStringBuilder == null) {
            mStringBuilder = new StringBuilder();
        }
        // curSize is a zero-based segment index: 0 restarts the buffer, and with totalSize 3 the
        // text is converted at index 2. Segments must arrive in order, since each one is simply
        // appended.
        if (curSize == 0) {
            mStringBuilder.setLength(0);
        }
        mStringBuilder.append(segmentedString);
        //finish
        if(curSize >= totalSize - 1 && mParserListener != null){
            TYPE value = convertToType(mStringBuilder.toString());
            // A failed conversion returns null and is not reported, so the listener hears nothing
            // for text that does not parse.
            if (value != null) mParserListener.onParserDone(value);
        }
    }


    public static class SegmentedJsonObjectParser extends SegmentedTypeParser<JSONObject> {

        public SegmentedJsonObjectParser(ParserListener<JSONObject> parserListener) {
            super(parserListener);
        }

        @Override
        protected JSONObject convertToType(String source) {
            try{
                return new JSONObject(source);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }


    public static class SegmentedJsonArrayParser extends SegmentedTypeParser<JSONArray> {

        public SegmentedJsonArrayParser(ParserListener<JSONArray> parserListener) {
            super(parserListener);
        }

        @Override
        protected JSONArray convertToType(String source) {
            try{
                return new JSONArray(source);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    abstract protected TYPE convertToType(String source);
}
