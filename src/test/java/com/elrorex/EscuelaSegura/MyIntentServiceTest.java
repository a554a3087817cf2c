/*
 * Robolectric tests for MyIntentService against a Java-WebSocket server on 127.0.0.1. listen
 * starts that server on a given port and pushes into heard a listening marker, each handshake's
 * Escuela and Origin headers, and each message. next waits up to ten seconds for the next entry.
 * The service connects and posts notifications on other threads, so the tests check it through
 * this queue and through shown, which polls the notification manager. sql reads or writes tes.db
 * directly to set the service's configuration and inspect stored notifications.
 */
package com.elrorex.EscuelaSegura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyIntentServiceTest {
    /**
     * Sent back as the Origin header and inside each reply.
     */
    private static final String DEVICE = "a1b2c3d4e5f60718";
    private Application app;
    private WebSocketServer server;
    /**
     * Filled on the server's threads and drained by the test thread; the blocking queue lets next
     * wait instead of racing.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The service's static state is reset so each test starts with it not running and with
        // corre at 0, which the first test asserts.
        MyIntentService.isServiceRunning = false;
        MyIntentService.corre = 0;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (server != null) {
            // Stopping frees the port, and setReuseAddr on 262 lets a later test bind it again
            // soon after.
            server.stop();
        }
    }

    /** The school's server, on this machine: it hears each connection's headers and each message. */
    private void listen(int port) throws InterruptedException {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                heard.add(handshake.getFieldValue("Escuela") + " " + handshake.getFieldValue("Origin"));
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                heard.add(message);
            }

            @Override
            public void onStart() {
                heard.add("listening");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }
        };
        server.setReuseAddr(true);
        server.start();
        // Waits for onStart so the service never tries to connect before the server is bound.
        assertEquals("listening", next());
    }

    private String next() throws InterruptedException {
        // Gives null on timeout, so a missing event fails an assertEquals instead of hanging.
        return heard.poll(10, TimeUnit.SECONDS);
    }

    private String sql(String statement, Object... args) {
        SQLiteDatabase db = new AdminSQLiteOpenHelper(app, "tes.db", null, 1).getWritableDatabase();
        String answer = null;
        // Statements starting with select answer the first column of the first row; any other
        // statement runs with bound args and answers null.
        if (statement.startsWith("select")) {
            answer = DatabaseUtils.stringForQuery(db, statement, null);
        } else {
            db.execSQL(statement, args);
        }
        db.close();
        return answer;
    }

    private String shown(String text) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 100 tries, 50 ms apart (about five seconds), because the notification is posted
        // from the socket's thread.
        for (int tries = 0; tries < 100; tries++) {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // String.valueOf turns a missing text into "null" rather than throwing.
                if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return text;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void goesForegroundAndConnectsToTheSchoolOnlyWithASetting() throws Exception {
        // Port 8073 is calculaPuerto of ABC: 8000 + 17 + 18 + 19 + 19, with the same letter values
        // the last test checks.
        listen(8073);
        ServiceController<MyIntentService> service =
                Robolectric.buildService(MyIntentService.class, new Intent("hola")).create();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("EscuelaSegura", String.valueOf(foreground.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("service", String.valueOf(foreground.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Without a school in usuario, a start command makes no connection and corre stays 0.
        service.startCommand(0, 1);
        assertEquals(0, MyIntentService.corre);

        // The second field of the setting, ABC, is the school code: it picks the port and comes
        // back as the Escuela header.
        sql("update usuario set confi = ?", "Ana;ABC;:1");
        service.startCommand(0, 2);
        assertEquals("ABC " + DEVICE, next());
    }

    @Test
    public void receivedNotificationIsAnsweredStoredCappedAndShown() throws Exception {
        listen(8066);
        // Thirty-four old, already-seen rows dated 00:00:10 to 00:00:43.
        sql("insert into usuario values (?)", "Ana;XYZ;:1");
        for (int i = 10; i < 44; i++) {
            sql("insert into noti values (?, 'viejo', '1')", "2026-01-01 00:00:" + i);
        }
        Robolectric.buildService(MyIntentService.class, new Intent("hola")).create().startCommand(0, 1);
        assertEquals("XYZ " + DEVICE, next());

        // An m_<text> message is answered with 0_<school>_<device>. The part before <x> is shown,
        // and the full text is stored with visto '0' and the current time.
        server.broadcast("m_Reunion<x>detalle");
        assertEquals("0_XYZ_" + DEVICE, next());
        assertEquals("Reunion", shown("Reunion"));
        // 34 + 1 = 35. After the next message the count stays 35 and min(fecha) moves from :10 to
        // :11, so the oldest row is dropped.
        assertEquals("35", sql("select count(*) from noti"));
        assertEquals("0", sql("select visto from noti where dato = 'Reunion<x>detalle'"));
        assertTrue(sql("select fecha from noti where dato = 'Reunion<x>detalle'").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        server.broadcast("m_Salida<x>");
        assertEquals("0_XYZ_" + DEVICE, next());
        assertEquals("Salida", shown("Salida"));
        assertEquals("35", sql("select count(*) from noti"));
        assertEquals("2026-01-01 00:00:11", sql("select min(fecha) from noti"));
    }

    @Test
    public void calculaPuertoCountsTheLastCharacterTwiceWrapsPast100AndTakesNForEnye() {
        MyIntentService service = new MyIntentService();
        // The surrounding spaces add nothing here. a, b and c count 17, 18 and 19, and the last
        // letter counts twice: 73, or port 8073.
        assertEquals(8000 + 17 + 18 + 19 + 19, service.calculaPuerto(" abc "));
        assertEquals(8000 + 27 + 42, service.calculaPuerto("ZZZ"));
        // Case is ignored and ñ counts as N.
        assertEquals(service.calculaPuerto("PENA"), service.calculaPuerto("peña"));
    }
}
