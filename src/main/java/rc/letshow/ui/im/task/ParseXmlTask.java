/*
 * Runs a SAX parse over each raw XML string in a list of request entries, collects the parsed
 * objects into one result list and hands that list to an optional listener. setClass must be
 * called before the first run. init builds the SAX handler once, with that class and the end
 * element name item, and reuses it with a single XMLReader on later runs. Subclasses decide per
 * entry, through parseOver, what is kept and whether the entry leaves the pending list.
 */
package rc.letshow.ui.im.task;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.utils.SAXParserHelper;

public class ParseXmlTask<T> extends Task {

    private List<OriReqInfo> mXmlList;

    private Class mClazz;
    private XMLReader mXMLReader;
    private SAXParserHelper<T> mHelperHandler;
    protected List<T> mData = new ArrayList<T>();

    private OnXmlParseListener<T> mListener;

    public ParseXmlTask(List<OriReqInfo> list, int type) {
        super(type);
        mXmlList = list;
    }

    public void setXmlList(List<OriReqInfo> list) {
        mXmlList = list;
    }

    public void setClass(Class clazz) {
        mClazz = clazz;
    }

    private void init() {
        if (mHelperHandler == null) {
            mHelperHandler = new SAXParserHelper<T>();
            mHelperHandler.setClassName(mClazz);
            mHelperHandler.setEndName("item");
        }
        SAXParserFactory factory;
        if (mXMLReader == null) {
            factory = SAXParserFactory.newInstance();
            try {
                mXMLReader = factory.newSAXParser().getXMLReader();
                mXMLReader.setContentHandler(mHelperHandler);
                try {
                    // External general and parameter entities are turned off so parsed documents
                    // do not pull in outside content; a reader that rejects these features keeps
                    // its defaults.
                    mXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    mXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // 解析器不支持这些特性时忽略
                }
            } catch (Exception e) {
            }
        }
    }

    protected void doTask() {
        init();
        // If creating the reader failed, the run ends here with no result and no listener call.
        if (mXMLReader == null) return;
        clear();

        for (int i = 0; i < mXmlList.size(); i++) {
            String xmlString = mXmlList.get(i).xmlString;
            try {
                mXMLReader.parse(new InputSource(new StringReader(xmlString)));
                // 返回true时将该条从待解析列表中移除
                if (parseOver(mHelperHandler.getParserList(), mXmlList.get(i))) {
                    // Decrementing i after the removal keeps the loop on the element that shifted
                    // into this slot. A parse exception only prints, and the entry stays in the
                    // list.
                    mXmlList.remove(i);
                    i--;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        OnXmlParseListener<T> listener = mListener;
        if (listener != null) {
            listener.onXmlParseFinish(mData);
        }

    }

    public boolean parseOver(List<T> dlist, OriReqInfo entry) {
        if (dlist != null) {
            mData.addAll(dlist);
        }
        return false;
    }

    public List<T> getParseList() {
        return mData;
    }

    public void clear() {
        mData.clear();
    }

    public void gc() {
        mXmlList.clear();
        mData.clear();
        mData = null;
        mXmlList = null;
    }

    public interface OnXmlParseListener<T> {

        void onXmlParseFinish(List<T> data);
    }

    public void setOnXmlParseListener(OnXmlParseListener<T> listener) {
        mListener = listener;
    }

}
