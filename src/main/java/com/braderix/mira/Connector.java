/*
 * Abstract client connection that connects to a URI, sends commands, audio and video, and reports
 * back through a ConnectorHandler.
 */
package com.braderix.mira;

import java.net.URI;

abstract class Connector {

    /**
     * Creates a new RtmpConnector on each call.
     */
    public static Connector forProtocol(final String protocol) {
        return new RtmpConnector();
    }


    public abstract void connect(URI uri);

    public abstract void close();

    public abstract boolean connected();

    public abstract void setHandler(ConnectorHandler connectorHandler);

    public abstract void sendCommand(String name, int streamId, int transactionId, Object info, Object... arguments);

    public abstract void sendAudio(int channelId, int timestamp, byte[] data);

    public abstract void sendVideo(int channelId, int timestamp, byte[] data);
}
