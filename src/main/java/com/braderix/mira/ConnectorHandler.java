/*
 * Callbacks registered with Connector.setHandler for connecting, closing and each incoming
 * command, audio or video message, each given the connector.
 */
package com.braderix.mira;

interface ConnectorHandler {

    void onConnected(Connector connector);

    void onClosed(Connector connector);

    void onCommand(Connector connector, String name, int streamId, int transactionId, Object info, Object... arguments);

    void onAudio(Connector connector, int streamId, int timestamp, byte[] data);

    void onVideo(Connector connector, int streamId, int timestamp, byte[] data);
}
