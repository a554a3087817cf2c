package com.elrorex.EscuelaSegura;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Static and assigned in onCreate; proceweb and modi1 dereference it, so they must not run
     * before onCreate has set it.
     */
    static  WebView webView ;
    private View mContentView;
    /**
     * Holds the confi value read from the usuario table in onPostCreate; it stays null when that
     * table had no row, because the seeding branch does not assign it.
     */
    static String confit;
    /**
     * The device's ANDROID_ID, set in onPostCreate and returned to pages by the "mide" alert
     * command.
     */
    static String mide;
    static int apro=13;
    /**
     * Registered in a field initializer so that registration happens before the activity is
     * started, which the activity result API requires; the callback is empty, so the user's choice
     * is not acted on here.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.lee1);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.v("shellanmocon","Main05");
        mide=ani();
        try {
            // Opens tes.db at version 1; each lookup below inserts one seed row when its table is
            // empty (confi "" in usuario, nom "0" in usu), so later "limit 1" reads find a row.
            AdminSQLiteOpenHelper admin1 = new AdminSQLiteOpenHelper(this, "tes.db", null, 1);
            SQLiteDatabase bbdd1 = admin1.getWritableDatabase();
            Cursor fila = bbdd1.rawQuery   ("select confi from usuario limit 1", null);
            if (fila.moveToFirst()) {
                confit=fila.getString(0);
            }else{
                ContentValues i1 = new ContentValues();
                i1.put("confi", "");
                bbdd1.insert("usuario", null, i1);
            }
            fila.close();
            Cursor fila1 = bbdd1.rawQuery   ("select nom from usu limit 1", null);
            if (!fila1.moveToFirst()) {
                ContentValues i1 = new ContentValues();
                i1.put("nom", "0");
                bbdd1.insert("usu", null, i1);
            }
            fila1.close();

            bbdd1.close();
        }catch(SQLiteException ex){
            Log.e("shellanmoe",ex.toString());
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            Log.e("shellanp1","ok");
        } else {
            requestPermissionLauncher .launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // start the service from here
        Intent intent = new Intent(getApplicationContext(), MyIntentService.class);
        intent.setAction("hola");
        // From Android O on, a service started this way must call startForeground soon after it
        // starts, which MyIntentService does through showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("shellansf","sta fore");
            startForegroundService(intent);
        } else {
            Log.e("shellanss","sta ser");
            startService(intent);
        }

    }

    public void onResume() {

        super.onResume();
        Log.v("shellanOR","resume");
        MyIntentService.pagi= "";
        proceweb("0");


    }
    public void onPause() {

        super.onPause();
        MyIntentService.pagi="";
        proceweb("02");


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v("shellanDes","Des");
    }

    /**
     * Reconfigures the WebView on every call, installing a fresh chrome client and view client,
     * then loads MyIntentService.pagi; pagi is filled with the bundled page tes<pagina>.html plus
     * a random query only when it is empty.
     */
    public void proceweb (String pagina){
        Log.e("shellanpro01",pagina);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Messages take the form command_arg1_arg2…; for example, alert_Saved_0 shows
                // "Saved" as a short toast and alert_Saved_1 shows it as a long one. Only messages
                // that contain "_" and come from pages under android_res are treated as commands.
                String[] separated = message.split("_");
                if (separated.length>1 && url.startsWith("file:///android_res/")){
                    if(separated[0].equalsIgnoreCase("alert")) {
                        if(separated[2].equalsIgnoreCase("0")) {
                            Toast.makeText(MainActivity.this, separated[1], Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(MainActivity.this, separated[1], Toast.LENGTH_LONG).show();
                        };
                    };
                    if(separated[0].equalsIgnoreCase("mide")) {
                        // Calls the function named in the second field with the device id; for
                        // example, mide_gotId runs gotId('<id>').
                        webView.loadUrl("javascript:(function f(){" +separated[1]+"('" + mide + "')})()");
                    };
                    // sql_<db>_<base64 query>_<callback>: the query is decoded as ISO-8859-1 text,
                    // run by ejesql, and the Base64 result is passed to the callback.
                    if(separated[0].equalsIgnoreCase("sql")) {
                        String bbdn=separated[1];
                        byte[] dataa = Base64.decode(separated[2], Base64.DEFAULT);
                        String a = "";
                        try {
                            a = new String(dataa, "ISO-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("shellanenco", e.toString());
                        }
                        String b=ejesql(bbdn,a);
                        webView.loadUrl("javascript:(function f(){" +separated[3]+"('" + b + "')})()");
                    };
                    // sqlin_<db>_<table>_<base64 rows>_<callback>: the decoded rows use the <br>,
                    // ",," and "::" layout that ejesqlin parses.
                    if(separated[0].equalsIgnoreCase("sqlin")) {
                        String bbdn=separated[1];
                        String ntabla=separated[2];
                        byte[] dataa = Base64.decode(separated[3], Base64.DEFAULT);
                        String a = "";
                        try {
                            a = new String(dataa, "ISO-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("shellanenco", e.toString());
                        }
                        String b=ejesqlin(bbdn,ntabla,a);
                        webView.loadUrl("javascript:(function f(){" +separated[4]+"('" + b + "')})()");
                    };
                    if(separated[0].equalsIgnoreCase("sqlex")) {
                        String bbdn=separated[1];

                        byte[] dataa = Base64.decode(separated[2], Base64.DEFAULT);
                        String a = "";
                        try {
                            a = new String(dataa, "ISO-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("shellanenco", e.toString());
                        }
                        // This result can be exception text, so backslashes and single quotes are
                        // escaped to keep the quoted JavaScript argument intact; the other
                        // commands return Base64 text, numbers or "1".
                        String b=ejesqlex(bbdn,a).replace("\\", "\\\\").replace("'", "\\'");
                        webView.loadUrl("javascript:(function f(){" +separated[3]+"('" + b + "')})()");
                    };
                    // sqlnum_<db>_<table>_<callback> returns the table's row count.
                    if(separated[0].equalsIgnoreCase("sqlnum")) {
                        String bbdn=separated[1];
                        String tab=separated[2];
                        AdminSQLiteOpenHelper admin1 = new AdminSQLiteOpenHelper(webView.getContext(), bbdn, null, 1);
                        SQLiteDatabase bbdd1 = admin1.getReadableDatabase();
                        long fila1 = DatabaseUtils.queryNumEntries(bbdd1, tab);
                        bbdd1.close();
                        webView.loadUrl("javascript:(function f(){" +separated[3]+"('" + fila1 + "')})()");
                    };
                    // sqlnum1 reads its Base64 query from the fourth field and its callback from
                    // the fifth; the third field is not read. The first column of the first result
                    // row is returned as a long.
                    if(separated[0].equalsIgnoreCase("sqlnum1")) {
                        String bbdn=separated[1];

                        AdminSQLiteOpenHelper admin1 = new AdminSQLiteOpenHelper(webView.getContext(), bbdn, null, 1);
                        SQLiteDatabase bbdd1 = admin1.getReadableDatabase();
                        byte[] dataa = Base64.decode(separated[3], Base64.DEFAULT);
                        String s = "";
                        try {
                            s = new String(dataa, "ISO-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("shellaneco1", e.toString());
                        }
                        long fila1 = DatabaseUtils.longForQuery(bbdd1, s,null);
                        bbdd1.close();
                        webView.loadUrl("javascript:(function f(){" +separated[4]+"('" + fila1 + "')})()");
                    };
                    if(separated[0].equalsIgnoreCase("log")) {
                        Log.e("shellanlog",separated[1]);
                    };
                    // The message 0_0 starts the service again, exactly as onPostCreate does.
                    if(separated[0].equalsIgnoreCase("0") &&separated[1].equalsIgnoreCase("0")) {
                        Intent intent = new Intent(getApplicationContext(), MyIntentService.class);
                        intent.setAction("hola");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Log.e("shellansf1","sta fore1");
                            startForegroundService(intent);
                        } else {
                            Log.e("shellanss1","sta ser1");
                            startService(intent);
                        }
                    };
                }
                // Confirming and returning true suppresses the native alert dialog, so every alert
                // reaching this handler is consumed, whether or not it was a command.
                result.confirm();
                return true;
            };
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("shellanurl",url);
                // Stores the followed URL in the shared pagi; returning the default result lets
                // the WebView load the URL itself.
                MyIntentService.pagi=url;
                return super.shouldOverrideUrlLoading(view, url);

            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("shellanwerr",description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e("shellanSSlerr",error.toString());
                // Cancelling stops the load on any certificate error instead of proceeding.
                handler.cancel();
            }
        });
        String cacheBuster = String.valueOf(new Random().nextInt(1000)); // genero un random para que no lea de cache.html
        String sURL ="file:///android_res/raw/tes";
            if (MyIntentService.pagi.equalsIgnoreCase("")){
                MyIntentService.pagi=sURL + pagina+".html?v=" + cacheBuster;
            }
        Log.e("shellanPagi",MyIntentService.pagi);
        webView.loadUrl(MyIntentService.pagi);
    }
    /**
     * Runs the page's modi2 function with a fixed argument.
     */
    public void modi1(){
        webView.loadUrl("javascript:(function f(){modi2('jaja');})()");

    }
    /**
     * Runs a query and flattens the rows into text: each column value (null becomes empty) is
     * followed by ",," and each row ends with "<br>". For example, rows (1,a) and (2,null) give
     * "1,,a,,<br>2,,,,<br>". An SQLite error makes the text "FaLLo". The text is returned
     * Base64-encoded from ISO-8859-1 bytes, matching how incoming queries are decoded.
     */
    public String ejesql(String bbd,String myQ) {
        String res4="";
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(MainActivity.this,bbd, null, 1);
        SQLiteDatabase bbdd = admin.getReadableDatabase();
        try {
            Cursor fila = bbdd.rawQuery(myQ, null);
            if (fila.moveToFirst()) {
                int colCount = fila.getColumnCount();
                do {
                    for (int i = 0; i < colCount; i++) {
                        String a =fila.getString(i);
                        if (a == null) {
                            a="";
                        }
                        res4=res4+a+",,";

                    }res4=res4+"<br>";
                } while (fila.moveToNext());
            }
            fila.close();
        } catch (SQLiteException ex) { Log.e("shellanbae",ex.toString());
            res4="FaLLo";
        }
        bbdd.close();
        byte[] data = new byte[0];
        try { data = res4.getBytes("ISO-8859-1");

        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return Base64.encodeToString(data, Base64.DEFAULT);

    }
    /**
     * Executes one statement that returns no rows; it returns "1" on success or the exception text
     * on failure.
     */
    public String ejesqlex(String bbd,String cad) {
        String c="";
        Log.e("shellanejex",bbd+",,"+cad);
        AdminSQLiteOpenHelper admin1 = new AdminSQLiteOpenHelper(this, bbd, null, 1);
        SQLiteDatabase bbdd = admin1.getReadableDatabase();
        try {
            bbdd.execSQL(  cad) ;
            c="1";
        } catch (SQLiteException ex) {
            c=ex.toString();
            Log.e("shellanexe",ex.toString());
        }

        bbdd.close();

        return  c;

    }
    /**
     * Splits cad into rows on "<br>", fields on ",," and each field into column::value; fields
     * without "::" are skipped. For example, "a::1,,b::2<br>a::3" inserts {a=1,b=2} and {a=3}. The
     * limit of -1 keeps an empty value after "::". It returns "1" whatever each insert's outcome.
     */
    public String ejesqlin(String bbd,String nom,String cad) {
        Log.e("sehllanin",bbd+","+nom+","+cad);
        AdminSQLiteOpenHelper admin1 = new AdminSQLiteOpenHelper(this, bbd, null, 1);
        SQLiteDatabase bbdd = admin1.getReadableDatabase();
        String[] tokens = cad.split("<br>");
        for (int u=0;u < tokens.length;u++){
            ContentValues i1 = new ContentValues();
            String[] tuplas = tokens[u].split(",,");
            for (int i=0;i < tuplas.length;i++){
                String[] dato = tuplas[i].split("::", -1);
                if (dato.length > 1) i1.put(dato[0],dato[1]);
            }
            bbdd.insert(nom, null, i1);

        }
        bbdd.close();

        return  "1";

    }
    /**
     * Reads Settings.Secure.ANDROID_ID through the application context.
     */
    public String ani() {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}
