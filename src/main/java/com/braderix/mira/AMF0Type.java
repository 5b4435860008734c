/*
 * Names the AMF0 type-marker bytes, numbered 0 through 17, that come before each encoded value.
 * AMF0ObjectEncoding keys its decoder table by these and has decoders only for NUMBER, BOOLEAN,
 * STRING, LONG_STRING, OBJECT and NULL.
 */
package com.braderix.mira;

/**
 * 类：AMF0Type
 * 摘要：Represents an AMF0 data type
 */
class AMF0Type
{
    public static final byte NUMBER = 0;
    public static final byte BOOLEAN = 1;
    public static final byte STRING = 2;
    public static final byte OBJECT = 3;
    public static final byte MOVIECLIP = 4;
    public static final byte NULL = 5;
    public static final byte UNDEFINED = 6;
    public static final byte REFERENCE = 7;
    public static final byte MIXED_ARRAY = 8;
    public static final byte OBJECT_END = 9;
    public static final byte STRICT_ARRAY = 10;
    public static final byte DATE = 11;
    public static final byte LONG_STRING = 12;
    public static final byte UNSUPPORTED = 13;
    public static final byte RECORDSET = 14;
    public static final byte XML_DOCUMENT = 15;
    public static final byte TYPED_OBJECT = 16;
    public static final byte AVM_PLUS_OBJECT = 17;
}
