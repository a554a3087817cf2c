/*
 * Robolectric tests that drive MainActivity through its WebView. Each test launches the activity,
 * then hands a command string to the page's WebChromeClient.onJsAlert, as a page calling alert()
 * would. The activity answers by loading a javascript: URL that calls the callback named in the
 * command. The helpers read that answer back from the shadow's last loaded URL and check tes.db
 * directly through AdminSQLiteOpenHelper. MainActivity.webView and MyIntentService.pagi are
 * static, so setUp resets pagi and fixes ANDROID_ID before each test.
 */
package com.elrorex.EscuelaSegura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the mide answer predictable:
        // mideAnswersDeviceIdAndModi1CallsModi2 expects exactly this string back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // pagi is passed as the page URL of every alert, and outsidePagesGetNoAnswer overwrites
        // it, so it is cleared before each test.
        MyIntentService.pagi = "";
    }

    private String query(String sql) {
        // Uses the same file name and version as the app, so it sees the rows the activity wrote;
        // stringForQuery gives the first column of the first row and throws when there is no row.
        SQLiteDatabase db = new AdminSQLiteOpenHelper(app, "tes.db", null, 1).getReadableDatabase();
        String answer = DatabaseUtils.stringForQuery(db, sql, null);
        db.close();
        return answer;
    }

    @Test
    public void launchSeedsDbAsksPermissionStartsServiceAndLoadsPages() {
        // setup() runs the activity through create, start and resume, so seeding, the permission
        // request, the service start and the page load have all happened by the next line.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        // Launch seeds usuario with an empty setting and usu with "0".
        assertEquals("", query("select confi from usuario"));
        assertEquals("0", query("select nom from usu"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(launch.get()).getLastRequestedPermission().requestedPermissions);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("hola", started.getAction());
        assertTrue(shadowOf(MainActivity.webView).getLastLoadedUrl().matches("file:///android_res/raw/tes0\\.html\\?v=\\d+"));

        // Pausing swaps the page for tes02.
        launch.pause();
        assertTrue(shadowOf(MainActivity.webView).getLastLoadedUrl().matches("file:///android_res/raw/tes02\\.html\\?v=\\d+"));

        // A second launch still leaves one row in each table, so seeding does not add rows again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1", query("select count(*) from usuario"));
        assertEquals("1", query("select count(*) from usu"));
    }

    private String alert(String message) {
        WebView web = MainActivity.webView;
        // The no-op JsResult stands for the page's dialog. The returned URL is the answer when the
        // command replies, or still the previous page when it does not.
        shadowOf(web).getWebChromeClient().onJsAlert(web, MyIntentService.pagi, message, new JsResult(done -> { }));
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
    }

    /** The rows that a sql command answers, decoded. */
    private static String rows(String url) {
        // The +4 skips the four characters of cb(' . For javascript:(function f(){cb('MQ==')})()
        // this yields MQ==, and base64 never contains a quote that could end the match early.
        String answer = url.substring(url.indexOf("cb('") + 4, url.indexOf("')"));
        return new String(Base64.decode(answer, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void pagesShipAtTheIdsOfR() throws IOException {
        assertEquals(R.raw.tes0, app.getResources().getIdentifier("tes0", "raw", app.getPackageName()));
        assertEquals(R.raw.tes02, app.getResources().getIdentifier("tes02", "raw", app.getPackageName()));
        try (InputStream home = app.getResources().openRawResource(R.raw.tes0);
             InputStream paused = app.getResources().openRawResource(R.raw.tes02)) {
            // The home page carries the literal sqlin_tes.db_usuario_ command prefix, which checks
            // that the raw resource is the one the activity loads.
            assertTrue(new String(home.readAllBytes(), StandardCharsets.UTF_8).contains("\"sqlin_tes.db_usuario_\""));
            assertTrue(new String(paused.readAllBytes(), StandardCharsets.UTF_8).contains("En pausa."));
        }
    }

    @Test
    public void toastLogAndRestartCommands() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the service start made by launch, so that the check on 135 sees only the one
        // caused by the 0_0 command.
        shadowOf(app).clearStartedServices();
        // alert_<text>_<n> shows a toast: n of 0 gives a short duration and 1 gives a long one.
        alert("alert_Hola_0");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        alert("alert_Adios_1");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // log_<text> writes the text under the tag shellanlog.
        alert("log_hello");
        assertEquals("hello", ShadowLog.getLogsForTag("shellanlog").get(0).msg);
        alert("0_0");
        assertEquals("hola", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void mideAnswersDeviceIdAndModi1CallsModi2() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // mide answers the device id plainly, not base64-encoded.
        assertEquals("javascript:(function f(){cb('a1b2c3d4e5f60718')})()", alert("mide_cb"));
        activity.modi1();
        assertEquals("javascript:(function f(){modi2('jaja');})()", shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void sqlCommandsWriteReadAndCount() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // sqlex_<db>_<base64 statement>_<callback> runs the statement and answers '1'. Here it
        // runs on a separate file, otra.db.
        assertEquals("javascript:(function f(){cb('1')})()",
                alert("sqlex_otra.db_" + b64("insert into noti values ('2026-01-02', 'Reuni\u00f3n<x>a', '0')") + "_cb"));
        // sqlin_<db>_<table>_<base64 rows>: rows are split on <br>, fields on ",," and each field
        // is name::value, so two rows are inserted here.
        assertEquals("javascript:(function f(){cb('1')})()",
                alert("sqlin_otra.db_noti_" + b64("fecha::2026-01-01,,dato::Ana<br>fecha::2026-01-03,,dato::Luis") + "_cb"));
        assertEquals("2026-01-03,,Luis,,<br>2026-01-02,,Reuni\u00f3n<x>a,,<br>2026-01-01,,Ana,,<br>",
                rows(alert("sql_otra.db_" + b64("select fecha, dato from noti order by fecha desc") + "_cb")));
        // sqlnum_<db>_<table> answers the row count unencoded: 1 from sqlex plus 2 from sqlin
        // gives 3.
        assertEquals("javascript:(function f(){cb('3')})()", alert("sqlnum_otra.db_noti_cb"));
        // Table part x names no table, yet the answer comes from the encoded query: only the sqlex
        // row has visto '0', while the sqlin rows left it null, which gives 1.
        assertEquals("javascript:(function f(){cb('1')})()",
                alert("sqlnum1_otra.db_x_" + b64("select count(*) from noti where visto = '0'") + "_cb"));
        // dato:: stores an empty string, and visto with no :: stores null, as the quote() and is
        // null check on 160 shows.
        assertEquals("javascript:(function f(){cb('1')})()",
                alert("sqlin_otra.db_noti_" + b64("fecha::2026-01-04,,dato::,,visto") + "_cb"));
        assertEquals("'',,1,,<br>", rows(alert("sql_otra.db_"
                + b64("select quote(dato), visto is null from noti where fecha = '2026-01-04'") + "_cb")));
    }

    @Test
    public void outsidePagesGetNoAnswer() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String page = shadowOf(MainActivity.webView).getLastLoadedUrl();
        // A page URL outside the app's pages: the delete gets no answer (the last URL stays the
        // page) and usu keeps its row.
        MyIntentService.pagi = "https://example.com/";
        assertEquals(page, alert("sqlex_tes.db_" + b64("delete from usu") + "_cb"));
        assertEquals("1", query("select count(*) from usu"));
    }

    @Test
    public void badSqlAnswersTheFailure() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A failing query answers base64 of FaLLo, while a failing statement answers the exception
        // text unencoded.
        assertEquals("FaLLo", rows(alert("sql_tes.db_" + b64("select nada from nadie") + "_cb")));
        assertTrue(alert("sqlex_tes.db_" + b64("drop table nadie") + "_cb")
                .startsWith("javascript:(function f(){cb('android.database.sqlite.SQLiteException: no such table: nadie"));
    }
}
