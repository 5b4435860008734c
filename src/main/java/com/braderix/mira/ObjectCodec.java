/*
 * Encodes a string-keyed map as an object: marker 3, then name and value pairs whose values go
 * through AMF0ObjectEncoding, closed by an empty name and end marker 9. read reverses this after
 * its caller has consumed marker 3. It collects the properties into a HashMap, so their order is
 * not kept.
 */
package com.braderix.mira;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

class ObjectCodec implements Codec
{
	
	public static Codec instance()
	{
		return INSTANCE;
	}
	
	public void write(Object obj, IoBuffer buffer) throws Exception
	{
		Map<String, Object> objectProperties = (Map<String, Object>)obj;
		
		buffer.put(VALUE_TYPE_OBJECT);
		
		for (Map.Entry<String, Object> entry : objectProperties.entrySet())
		{
			StringCodec.writeString(entry.getKey(), buffer);
			//Property values are always encoded as AMF0.
			AMF0ObjectEncoding.instance().write(entry.getValue(), buffer);
		}
		
		//Object end marker
		StringCodec.writeString("", buffer);
		buffer.put(VALUE_TYPE_OBJECTEND);
	}

	@Override
	public Object read(byte marker, IoBuffer buffer) throws Exception
	{
		Map<String, Object> objectProperties = new HashMap<String, Object>();
		while(true)
		{
			// The closing empty name is read like any other name before the type byte reveals the
			// end marker.
			final String name = StringCodec.readString(buffer);
			//Read the byte type of this property
			final byte type = buffer.get();
			//If this is the end of a node.
			if(type == VALUE_TYPE_OBJECTEND)
			{
				 break;
			}
			
			objectProperties.put(name, AMF0ObjectEncoding.instance().read(type, buffer));
		}
		
		return objectProperties;
	}

	private static Codec INSTANCE = new ObjectCodec();
	private static final byte VALUE_TYPE_OBJECT = 3;
	private static final byte VALUE_TYPE_OBJECTEND = 9;
}
