/*
 * Provides the single AMF0 codec table. Values are encoded by looking up a codec by their exact
 * runtime class name, and decoded by looking up a codec by the type-marker byte in front of each
 * value. The private constructor fills both tables once, and instance() shares that one object.
 */
package com.braderix.mira;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 类：AMF0ObjectEncoding()
 * 摘要：AMF0 Codec的对象
 */
class AMF0ObjectEncoding extends AMFObjectEncoding {

    /**
     * Encoders are looked up by exact class name, so unregistered subclasses such as LinkedHashMap
     * find no codec.
     */
    private Map<String, Codec> _encoders = new TreeMap<String, Codec>();
    /**
     * Keys are AMF0 marker bytes. STRING and LONG_STRING both map to the string codec. Markers
     * with no entry, such as arrays or dates, make read throw.
     */
    private Map<Byte, Codec> _decoders = new TreeMap<Byte, Codec>();

    private AMF0ObjectEncoding() {
        _encoders.put(Number.class.getName(), NumberCodec.instance());
        _encoders.put(Integer.class.getName(), NumberCodec.instance());
        _encoders.put(Double.class.getName(), NumberCodec.instance());
        _encoders.put(Boolean.class.getName(), BooleanCodec.instance());
        _encoders.put(String.class.getName(), StringCodec.instance());
        _encoders.put(HashMap.class.getName(), ObjectCodec.instance());
        _encoders.put(TreeMap.class.getName(), ObjectCodec.instance());

        _decoders.put(AMF0Type.NUMBER, NumberCodec.instance());
        _decoders.put(AMF0Type.BOOLEAN, BooleanCodec.instance());
        _decoders.put(AMF0Type.STRING, StringCodec.instance());
        _decoders.put(AMF0Type.LONG_STRING, StringCodec.instance());
        _decoders.put(AMF0Type.OBJECT, ObjectCodec.instance());
        _decoders.put(AMF0Type.NULL, NullCodec.instance());
    }

    private static AMFObjectEncoding _instance = new AMF0ObjectEncoding();

    public static AMFObjectEncoding instance() {
        return _instance;
    }

    /**
     * 类成员函数：public void write(Object objectType, IoBuffer buffer)
     * 摘要：encoders - 主要处理对象类型
     */
    @Override
    public void write(Object objectType, IoBuffer buffer) throws Exception {

        // A null value skips the lookup and uses the null codec. A non-null value whose class is
        // not registered throws before anything is written.
        Codec encoder = NullCodec.instance();

        if (objectType != null) {
            encoder = _encoders.get(objectType.getClass().getName());
        }

        if ((encoder == null) && (objectType != null)) {
            throw new Exception("Codec not found for type " + objectType.getClass().getName());
        }

        encoder.write(objectType, buffer);
    }

    /**
     * 类成员函数：public Object read(IoBuffer buffer)
     * 摘要：读取IoBuffer数据
     * 实现细节：通过解码器读取数据
     */
    @Override
    public Object read(IoBuffer buffer) throws Exception {
        // Consumes one marker byte, then lets the matching codec read the rest, so the buffer must
        // be positioned at the start of a value.
        return read(buffer.get(), buffer);
    }

    /**
     * 类成员函数：public Object read(byte objectType, IoBuffer buffer)
     * 摘要：根据对象类型来读取对象数据
     */
    @Override
    public Object read(byte objectType, IoBuffer buffer) throws Exception {
        Codec decoder = _decoders.get(objectType);
        if (decoder == null) {
            throw new Exception("Codec not found");
        }

        // The marker byte has already been consumed here. The codec gets it as a parameter and
        // reads only the body that follows.
        return decoder.read(objectType, buffer);
    }
}
