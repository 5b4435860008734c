/*
 * The SAX handler of the IM server's XML texts (not in the first
 * commit), such as the friend request "<result><item><nick>..</nick>..</item></result>": each
 * element named by setEndName becomes an object of the class given to setClassName, whose public
 * field of the same name takes each child element's text. Text fields come Base64-encoded
 * (IMMsgManager.ADD_FRIEND_XML) and are decoded; a text that is not Base64 (such as <type>0</type>)
 * is kept as it is.
 */
package rc.letshow.ui.im.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import rc.letshow.common.base64.Base64;

public class SAXParserHelper<T> extends DefaultHandler {
    /**
     * Must be set before parsing; it needs a public no-argument constructor because newInstance
     * creates each object.
     */
    private Class<T> clazz;
    /**
     * The element that opens and closes one object; text outside it is ignored.
     */
    private String endName;
    private List<T> list = new ArrayList<T>();
    /**
     * The object being filled; null between endName elements, which is what makes endElement skip
     * tags such as the enclosing result.
     */
    private T item;
    /**
     * SAX may deliver one text in several characters calls, so the pieces are appended here and
     * cleared at every start and end tag.
     */
    private final StringBuilder text = new StringBuilder();

    public void setClassName(Class<T> clazz) {
        this.clazz = clazz;
    }

    public void setEndName(String endName) {
        this.endName = endName;
    }

    /** The objects of the last document parsed. */
    public List<T> getParserList() {
        return list;
    }

    @Override
    public void startDocument() {
        // A new list for each document, so a list already returned to a caller is not changed by a
        // later parse.
        list = new ArrayList<T>();
        item = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at each start drops whitespace between tags, so only a leaf element's own text
        // is left when it ends.
        text.setLength(0);
        if (name(localName, qName).equals(endName)) {
            try {
                // A class that can't be created, such as one without a public no-argument
                // constructor, stops the parse with an unchecked exception.
                item = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        if (item == null) {
            return;
        }
        // Closing the endName element finishes the object; any other closing tag inside it is a
        // field.
        if (name.equals(endName)) {
            list.add(item);
            item = null;
        } else {
            set(name, text.toString().trim());
        }
        text.setLength(0);
    }

    private void set(String name, String value) {
        try {
            // getField sees only public fields, inherited ones included; an unknown element throws
            // NoSuchFieldException, which the catch turns into a skip.
            Field field = clazz.getField(name);
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(item, isBase64(value) ? Base64.decode(value) : value);
            } else if (type == int.class) {
                // A value that is not a number, such as an empty element, leaves the field at its
                // default through the catch below.
                field.setInt(item, Integer.parseInt(value));
            } else if (type == long.class) {
                field.setLong(item, Long.parseLong(value));
            } else if (type == boolean.class) {
                // "1" and "true" in any letter case give true; everything else, "0" included,
                // gives false. Fields of other types are left untouched.
                field.setBoolean(item, "1".equals(value) || Boolean.parseBoolean(value));
            }
        } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException e) {
            // an element the class does not hold, or a number that is not one
        }
    }

    private static boolean isBase64(String s) {
        // Requires a length that is a positive multiple of four, only Base64 alphabet characters,
        // and at most two '=' at the end: "0" fails on length, while "AB==" passes.
        return s.length() > 0 && s.length() % 4 == 0 && s.matches("[A-Za-z0-9+/]+={0,2}");
    }

    /** The parser is not namespace aware by default, so the name is in qName. */
    private static String name(String localName, String qName) {
        // A namespace-aware parser fills localName, and that name is then used.
        return localName == null || localName.isEmpty() ? qName : localName;
    }
}
