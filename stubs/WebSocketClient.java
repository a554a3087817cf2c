/*
 * Stand-in for the Android WebSocket client library that MyIntentService was written against,
 * which is not served: only the members MyIntentService calls, handing on to
 * org.java-websocket:Java-WebSocket. Callbacks come on the connection's own thread.
 */
package com.elrorex.EscuelaSegura;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class WebSocketClient {
    private final URI uri;
    private final Map<String, String> headers = new HashMap<>();
    private int connectTimeout;
    private int readTimeout;
    private long reconnectInterval = -1;
    private org.java_websocket.client.WebSocketClient client;
    private final Timer reconnection = new Timer(true);

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived(int reason, String description);

    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    /** A connection that answers no ping within this time is closed. */
    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /** After a refused or dropped connection, connect again once this time has passed. */
    public void enableAutomaticReconnection(long milliseconds) {
        reconnectInterval = milliseconds;
    }

    public synchronized void connect() {
        client = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(), headers, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                onTextReceived(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                onBinaryReceived(bytesOf(bytes));
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                super.onWebsocketPing(conn, f);
                onPingReceived(bytesOf(f.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                super.onWebsocketPong(conn, f);
                onPongReceived(bytesOf(f.getPayloadData()));
            }

            @Override
            public void onError(Exception e) {
                onException(e);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                onCloseReceived(code, reason);
                if (reconnectInterval >= 0) {
                    reconnection.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, reconnectInterval);
                }
            }
        };
        // Java-WebSocket takes this timeout in whole seconds, so the millisecond value is cut
        // down: 2500 becomes 2, and anything under 1000 becomes 0, which turns Java-WebSocket's
        // lost-connection check off, so timeouts below one second do not apply here as
        // milliseconds.
        client.setConnectionLostTimeout(readTimeout / 1000);
        client.connect();
    }

    public synchronized void send(String message) {
        client.send(message);
    }

    private static byte[] bytesOf(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }
}
