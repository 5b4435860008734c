/*
 * Holds a command message as a name, a numeric transaction id, an info value and any number of
 * trailing arguments, all encoded with AMFObjectEncoding.get(0). pack writes the parts in that
 * order and unpack reads them back in the same order, so field order is wire order. unpack returns
 * false if the first value is not a String or the second not a Number, leaving any earlier field
 * already set.
 */
package com.braderix.mira;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.mina.core.buffer.IoBuffer;

class Command implements Packet {
    private String _name;
    private Number _transactionId;
    private Object _info;
    private Collection<Object> _arguments;


    /**
     * 名称
     * @return
     */
    public String getName() {
        return _name;
    }

    /**
     * 名称
     * @param name
     */
    public void setName(final String name) {
        _name = name;
    }


    /**
     * 交易ID
     * @return
     */
    public int getTransactionId() {
        // Throws NullPointerException until setTransactionId or a successful unpack sets the id; a
        // fractional Number from the wire is truncated, e.g. 2.7 becomes 2.
        return _transactionId.intValue();
    }

    /**
     * 交易ID
     * @param transactionId
     */
    public void setTransactionId(final int transactionId) {
        _transactionId = transactionId;
    }


    /**
     * 命令信息
     * @return
     */
    public Object getCommandInfo() {
        return _info;
    }

    /**
     * 命令信息
     * @param info
     */
    public void setCommandInfo(final Object info) {
        _info = info;
    }


    /**
     * 参数（amf集合）
     * @return
     */
    public Collection<Object> getArguments() {
        return _arguments;
    }

    /**
     * 参数（amf集合）
     * @param arguments
     */
    public void setArguments(final Collection<Object> arguments) {
        _arguments = arguments;
    }

    /**
     * 参数
     * @param arguments
     */
    public void setArguments(final Object[] arguments) {
        // Copies into a new list, whereas the Collection overload keeps the caller's collection
        // itself.
        _arguments = new ArrayList<Object>();

        for (int i = 0; i < arguments.length; i++) {
            _arguments.add(arguments[i]);
        }
    }


    /**
     * 封包
     * @param buf
     * @throws Exception
     */
    public boolean pack(final IoBuffer buf) throws Exception {
        AMFObjectEncoding encoding = AMFObjectEncoding.get(0);

        encoding.write(_name, buf);
        encoding.write(_transactionId, buf);
        encoding.write(_info, buf);

        // A null argument list writes nothing after the info value.
        if (_arguments != null) {
            for (Object argument : _arguments) {
                encoding.write(argument, buf);
            }
        }

        return true;
    }

    /**
     * 解包
     * @param buf
     * @throws Exception
     */
    public boolean unpack(final IoBuffer buf) throws Exception {
        AMFObjectEncoding encoding = AMFObjectEncoding.get(0);
        Object o;

        o = encoding.read(buf);

        if (o instanceof String) {
            _name = (String) o;
        }
        else {
            return false;
        }

        o = encoding.read(buf);

        if (o instanceof Number) {
            _transactionId = (Number) o;
        }
        else {
            return false;
        }

        _info = encoding.read(buf);

        _arguments = new ArrayList<Object>();

        // Every value left in the buffer becomes an argument, so the buffer must end where this
        // command ends.
        while (buf.hasRemaining()) {
            o = encoding.read(buf);

            _arguments.add(o);
        }

        return true;
    }
}
