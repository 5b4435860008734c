package com.braderix.mira;

import java.security.InvalidParameterException;

/**
 * The NetStream class opens a one-way streaming connection over a NetConnection.
 */
public abstract class NetStream {
	/**
	 * Create a NetStream instance
	 * @param connection An NetConnection instance which is used to parse the streaming protocol
	 * @return a NetStream instance
	 */
	public static NetStream create(NetConnection connection) {
		return new InternalNetStream(connection);
	}

	/**
	 * Registers a listener to be called when an event of the given type occurs.
	 * @param eventType Type of the event.
	 * @param eventListener The listener to be called.
	 */
	public abstract void addEventListener(final Class<?> eventType, final EventListener eventListener);

	/**
	 * Closes the stream.
	 */
	public abstract void close();

	/**
	 * Returns the amount of data currently in the buffer.
	 * @return Specifies how much data is in the buffer.
	 */
	public abstract int getBufferLength();

	/**
	 * Returns the time currently being allotted to buffering a mira stream.
	 * @return the time currently being allotted to buffering a mira stream.
	 */
	public abstract int getBufferTime();

	/**
	 * Returns the maximum value of the buffer time for a mira stream.
	 * @return the maximum value of the buffer time for a mira stream.
	 */
	public abstract int getBufferTimeMax();

	/**
	 * Returns the object on which callback methods are invoked.
	 * @return The object on which callback methods are invoked.
	 */
	public abstract Object getClient();

	/**
	 * Returns the number of frames per second being displayed.
	 * @return the number of frames per second being displayed.
	 */
	public abstract int getCurrentFPS();

	/**
	 * Enables or disables net speed calculation.
	 * @param debug true to calculate net speed.
	 */
	public abstract void setNetSpeedDebug(boolean debug);

	/**
	 * Plays a mira stream.
	 * @param arguments arguments pass to stream receiver. arguments[0] contain the mira stream uri
	 */
	public abstract void play(Object... arguments) throws InvalidParameterException;

	/**
	 * Removes a listener from the NetStream instance.
	 * @param eventType Type of the event.
	 * @param eventListener Listener to be removed.
	 */
	public abstract void removeEventListener(final Class<?> eventType, final EventListener eventListener);

	
	/**
	 * Send a command to stream resource.
	 * @param handler The name of the function to send command.
	 * @param arguments after handler, the parameters list want to pass to the function
	 */
	public abstract void send(final String handler, final Object... arguments);

	/**
	 * Specifies how long to buffer a mira stream.
	 * @param bufferTime The buffer time.
	 */
	public abstract void setBufferTime(int bufferTime);

	/**
	 * Specifies the maximum value of the buffer time for a mira stream.
	 * @param bufferTimeMax The maximum buffer time.
	 */
	public abstract void setBufferTimeMax(int bufferTimeMax);

	/**
	 * Specifies the object on which callback methods are invoked on mira.
	 * @param client The object on which callback methods are invoked on mira.
	 */
	public abstract void setClient(Object client);


}
