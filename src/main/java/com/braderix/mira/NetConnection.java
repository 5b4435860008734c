package com.braderix.mira;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;

/**
 * The NetConnection class creates a two-way connection between mira and a server
 */
public abstract class NetConnection {
	/**
	 * Applies to all connections; it can only be AMF0 or AMF3.
	 */
	private static int defaultObjectEncoding = ObjectEncoding.AMF3;
	
	/**
	 * Creates a NetConnection instance
	 * @return a NetConnection instance
	 */
	public static NetConnection create() {
		return new InternalNetConnection();
	}

	/**
	 * Gets the default object encoding for all network connections.
	 * @return the default object encoding
	 */
	public static int getDefaultObjectEncoding() {
		return defaultObjectEncoding;
	}
	/**
	 * Sets the default object encoding for all network connections.
	 * @param encoding ObjectEncoding.AMF0 or ObjectEncoding.AMF3
	 * @throws InvalidParameterException if encoding is neither AMF0 nor AMF3
	 */
	public static void setDefaultObjectEncoding(int encoding) throws InvalidParameterException {
		if(encoding != ObjectEncoding.AMF0 && encoding != ObjectEncoding.AMF3){
			throw new InvalidParameterException("ObjectEncoding should be AMF0 or AMF3");
		}
		defaultObjectEncoding = encoding;
	}
	
	/**
	 * Registers a listener to be called when an event of the given type occurs.
	 * @param eventType Type of the event
	 * @param eventListener A callback function with will be called when the event ocurrs
	 */
	public abstract void addEventListener(final Class<?> eventType, final EventListener eventListener);
	/**
	 * Calls a command or method on the server, passing zero or more arguments.
	 * @param command The name of the command
	 * @param responder An object to handle the result
	 * @param arguments Arguments appended after command and responder
	 */
	public abstract void call(final String command, final Responder responder, final Object... arguments);
	/**
	 * Closes the connection.
	 */
	public abstract void close();
	/**
	 * Returns whether the connection is connected.
	 * @return true if the connection is connected; false if the connection is not connected.
	 */
	public abstract boolean connected();
	/**
	 * Connects to a specified server using URI.
	 * @param url The URL to an server to connect to
	 * @param arguments optional extra arguments passed to the server
	 */
	public abstract void connect(final String url, final Object... arguments) throws InvalidParameterException, IOException, SecurityException;
	/**
	 * The object on which callback methods can be invoked on mira from the server.
	 * @param client The client object
	 */
	public abstract void getClient(Object client);
	/**
	 * Returns the object encoding of this connection.
	 */
	 public abstract int getObjectEncoding();
	/**
	 * Sets the object encoding of this connection.
	 */
	 public abstract void setObjectEncoding(int encoding) throws InvalidParameterException;
	/**
	 * Removes a listener from the NetConnection instance.
	 * @param eventType Type of the event.
	 * @param eventListener Listener to be removed.
	 */
	public abstract void removeEventListener(final Class<?> eventType, final EventListener eventListener);
	/**
	 * The protocol that was used in the connect method call.
	 * @return The protocol to connect to the server.
	 */
	public abstract String protocol() throws InvalidParameterException;
	/**
	 * Returns the URI passed to the connect( url, ...arguments ) method.
	 * @return URI passed to the connect method
	 */
	public abstract URI uri();
	/**
	 * The object on which callback methods can be invoked on the mira from the server
	 * @return The client object
	 */
	public abstract Object setClient();
		  
}
