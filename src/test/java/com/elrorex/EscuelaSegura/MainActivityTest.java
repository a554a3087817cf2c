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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MyIntentService.pagi = "";
    }

    private String query(String sql) {
        SQLiteDatabase db = new AdminSQLiteOpenHelper(app, "tes.db", null, 1).getReadableDatabase();
        String answer = DatabaseUtils.stringForQuery(db, sql, null);
        db.close();
        return answer;
    }

    @Test
    public void launchSeedsDbAsksPermissionStartsServiceAndLoadsPages() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("", query("select confi from usuario"));
        assertEquals("0", query("select nom from usu"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(launch.get()).getLastRequestedPermission().requestedPermissions);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("hola", started.getAction());
        assertTrue(shadowOf(MainActivity.webView).getLastLoadedUrl().matches("file:///android_res/raw/tes0\\.html\\?v=\\d+"));

        launch.pause();
        assertTrue(shadowOf(MainActivity.webView).getLastLoadedUrl().matches("file:///android_res/raw/tes02\\.html\\?v=\\d+"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1", query("select count(*) from usuario"));
        assertEquals("1", query("select count(*) from usu"));
    }
}
