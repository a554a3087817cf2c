package com.elrorex.EscuelaSegura;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs the app in Robolectric, its host, as a phone would. It launches MainActivity,
 * hands every service intent to MyIntentService, prints the app's log, and hands each line typed
 * to the page's alert handler, printing the javascript: URL loaded in answer. End of input pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private ServiceController<MyIntentService> service;
    private int startId;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f2a9c81b07d4e65");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        startServices();
        WebView web = MainActivity.webView;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String loaded = shadowOf(web).getLastLoadedUrl();
            shadowOf(web).getWebChromeClient().onJsAlert(web, MyIntentService.pagi, line, new JsResult(done -> { }));
            if (shadowOf(web).getLastLoadedUrl() != loaded) { // each load is a new string
                System.out.println(shadowOf(web).getLastLoadedUrl());
            }
            startServices();
        }
        activity.pause();
    }

    /** Android creates the service once, then hands it each start. */
    private void startServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MyIntentService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }
}
