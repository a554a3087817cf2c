/*
 * Stand-in for the school's notification server, which is not to be had, on Java-WebSocket:
 * listens on this machine at the port given, prints each device that connects (its Escuela and
 * Origin headers) and each message it sends, and sends each line typed to every device as it is.
 */
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class NotifyServer extends WebSocketServer {

    NotifyServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws Exception {
        NotifyServer server = new NotifyServer(Integer.parseInt(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.broadcast(line);
        }
        server.stop();
    }

    @Override
    public void onStart() {
        System.out.println("listening on port " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(handshake.getFieldValue("Origin"));
        System.out.println("connected: Escuela=" + handshake.getFieldValue("Escuela") + " Origin=" + conn.getAttachment());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("from " + conn.getAttachment() + ": " + message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed: " + conn.getAttachment());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }
}
