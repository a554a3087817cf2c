/*
 * Runs as a foreground service that keeps a WebSocket open and turns incoming messages into stored
 * and posted notifications. onCreate and onStartCommand both call startServiceWithNotification,
 * and the isServiceRunning flag limits it to one foreground notification per service lifetime. The
 * first start command made while corre is 0 reads the confi setting from tes.db; when that setting
 * contains ":1", it connects to a port that calculaPuerto derives from the school name. Messages
 * of the form m_… are acknowledged, saved in the noti table and posted as notifications that open
 * MainActivity.
 */
package com.elrorex.EscuelaSegura;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MyIntentService extends Service {
    /**
     * Set when the foreground notification is posted and cleared in onDestroy, so repeated start
     * commands do not post it again.
     */
    public static boolean isServiceRunning;
    /**
     * Becomes 1 once a WebSocket client is created, so later start commands skip creating another.
     */
    static int corre=0;
    public String puerto= "8000";
    /**
     * The page URL shared with MainActivity; an empty value makes proceweb load its default page.
     */
    static String pagi="";
    /**
     * The second ";"-separated field of the confi setting, used for the port and for the Escuela
     * header.
     */
    static String escuela="";
    static String deviceId="";
    static String confit;
    static final int NOTIFICATION_ID =543;
    static String c2="0";
    static WebSocketClient webSocketClient;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {

        super.onCreate();
        Log.v("shellansc","oncreate");
        startServiceWithNotification();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("shellanss","onstart");
        Log.v("shellanss1","onstart1");
        startServiceWithNotification();
        if(corre==0) {
            Log.v("shellanHan2","creaso");
            createWebSocketClient();

        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        Log.v("shellansd","ondestroy");
        isServiceRunning=false;
        super.onDestroy();
    }



     void startServiceWithNotification() {
        if (isServiceRunning) return;
        isServiceRunning = true;

        // With ce set to 0, showNotification calls startForeground instead of posting a separate
        // notification.
        showNotification(
                this,
                "EscuelaSegura",
                "service",
                new Intent(getApplicationContext(), MainActivity.class),
                0,0
        );
    }
    public void createWebSocketClient() {
        confit="";

        try {
            AdminSQLiteOpenHelper admin1 = new AdminSQLiteOpenHelper(this, "tes.db", null, 1);
            SQLiteDatabase bbdd1 = admin1.getWritableDatabase();
            Cursor fila = bbdd1.rawQuery   ("select confi from usuario limit 1", null);
            if (fila.moveToFirst()) {
                confit=fila.getString(0);
                confit=confit.trim();
                Log.e("shellancf","c="+confit);
                if(!confit.equalsIgnoreCase("")) {
                    // For example, the setting "u;Colegio;s:1" gives escuela "Colegio".
                    String[] arrSplit = confit.split(";");
                    escuela=arrSplit[1];
                }
            }else{
                ContentValues i1 = new ContentValues();
                i1.put("confi", "");
                bbdd1.insert("usuario", null, i1);
            }
            fila.close();
            bbdd1.close();
        }catch(SQLiteException ex){
            Log.e("shellanmoe",ex.toString());
        }

        if(!confit.equalsIgnoreCase("")) {

            // indexOf must be above 0, so a ":1" at the very start does not enable the connection.
            if (confit.indexOf(":1") > 0) {
                Log.e("shellanCrea","creaso2");
                URI uri;
                try {
                    puerto=String.valueOf(calculaPuerto(escuela));
                    uri = new URI("ws://k.notify-server.example:"+puerto);
                } catch (URISyntaxException e) {
                    Log.v("sheellane",e.toString());
                    return;
                }
                // Set before connect, so a later start command does not build a second client even
                // if this connection fails.
                corre=1;
                webSocketClient = new WebSocketClient(uri) {
                    @Override
                    public void onOpen() {
                        Log.e("shellanOpen","open");

                    }

                    @Override
                    public void onTextReceived(String s) {
                        Log.e("shellanTre",s);
                            // Only messages with "_" after their first character are parsed, and
                            // only the first field "m" triggers handling.
                            if (s.indexOf("_") > 0) {

                                String[] token = s.split("_");
                                if(token[0].equalsIgnoreCase("m")) {
                                    // The reply is 0_<school>_<deviceId>; deviceId is filled in
                                    // before connect is called.
                                    String mess1="0_"+confit.split(";")[1]+"_"+deviceId;
                                    webSocketClient.send(mess1);corre=1;

                                int cue1=0;
                                AdminSQLiteOpenHelper admin1 = new AdminSQLiteOpenHelper(MyIntentService.this, "tes.db", null, 1);
                                SQLiteDatabase bbdd1 = admin1.getReadableDatabase();
                                try {
                                    Cursor fila = bbdd1.rawQuery("select count(fecha) from noti", null);
                                    if (fila.moveToFirst()) {
                                        cue1 = Integer.parseInt(fila.getString(0));
                                    }
                                    fila.close();
                                } catch (SQLiteException ex) {
                                    Log.e("shellane1", ex.toString());

                                }
                                // Above 34 rows, the rows sharing the earliest fecha are removed
                                // before the insert, which with one insert per message keeps the
                                // table near 35 rows.
                                if (cue1 > 34) {
                                    Log.e("shellanB1", "delete from noti where fecha IN (SELECT fecha from noti order by fecha limit 1)");
                                    try {
                                        bbdd1.execSQL("delete from noti where fecha IN (SELECT fecha from noti order by fecha limit 1)");
                                    } catch (SQLiteException ex) {
                                        Log.e("shellane2", ex.toString());
                                    }

                                }
                                String devolver1 = "";
                                String cade="";
                                    Locale current = Locale.getDefault();
                                    // This fixed-width year-first format sorts as text in time
                                    // order, which the "order by fecha" deletion relies on.
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", current);
                                    String fecha1 = formatter.format(new Date()).trim();
                                    // dato stores everything after the first "_", while the
                                    // notification shows the part before the first "<x>". For
                                    // example, "m_Exam tomorrow<x>extra" stores "Exam
                                    // tomorrow<x>extra" and shows "Exam tomorrow".
                                    cade=s.substring(s.indexOf("_") + 1);
                                    String[] partes = cade.split("<x>");
                                    devolver1=partes[0];
                                    Log.e("shellanI1","insert into noti (fecha,dato,visto) values ('" + fecha1 + "','" + cade + "','0')");
                                    try {
                                        ContentValues i1 = new ContentValues();
                                        i1.put("fecha", fecha1);
                                        i1.put("dato", cade);
                                        i1.put("visto", "0");
                                        bbdd1.insert("noti", null, i1);

                                    } catch (SQLiteException ex) {
                                        Log.e("shellane3", ex.toString());

                                    }


                                bbdd1.close();

                                    // ce set to 1 posts a normal notification under a random id,
                                    // so earlier message notifications stay visible.
                                    showNotification(
                                            MyIntentService.this,
                                            "EscuelaSegura",
                                            devolver1,
                                            new Intent(getApplicationContext(), MainActivity.class),
                                            1,1
                                    );

                                }
                            }

                    }


                    @Override
                    public void onBinaryReceived(byte[] data) {
                        Log.v("shellanBinre","binre");
                    }

                    @Override
                    public void onPingReceived(byte[] data) {
                        Log.v("shellanPire","ping");
                    }

                    @Override
                    public void onPongReceived(byte[] data) {
                        Log.v("shellanPore","reci");
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.v("shellanExep",e.toString());
                    }

                    @Override
                    public void onCloseReceived(int reason,String description) {
                        Log.v("shellanClose",description);
                    }
                };

                // The device id is also sent as the Origin header during the handshake.
                deviceId=ani().trim();
                webSocketClient.setConnectTimeout(10000);
                webSocketClient.setReadTimeout(60000);
                webSocketClient.addHeader("Origin", deviceId);
                webSocketClient.addHeader("Escuela", escuela);
                // Reconnects automatically 5000 ms after the connection drops.
                webSocketClient.enableAutomaticReconnection(5000);
                webSocketClient.connect();
            }
        }

    }

    /**
     * Builds a high-importance notification on channel com.elrorex.tes1 that opens the given
     * intent once. When ce is 1, it is posted under a random id from 1 to 1000, and the same id is
     * used as the PendingIntent request code, so each notification keeps its own intent. Otherwise
     * it becomes the service's foreground notification with id 1 and request code reqCode.
     */
    public void showNotification(Context context, String title, String message, Intent intent, int reqCode,int ce) {

        int id1 = new Random().nextInt(1000)+1;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,ce==1 ? id1 : reqCode, intent,
                PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.elrorex.tes1"
                )
                .setSmallIcon(R.mipmap.ic_launcher3)
                .setColor(Color.BLACK)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION)
                .setContentIntent(resultPendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and the channel must be created before a
        // notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.elrorex.tes1"
                    , "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        if(ce==1){
            notificationManager.notify(id1, notificationBuilder.build());
        }else {
            startForeground(1, notificationBuilder.build());
        }
        Log.d("shellannoti","noti "+id1);
    }
    public String ani() {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    /**
     * Maps a school name to a port: the name is uppercased and Ñ becomes N, then each character
     * adds its code minus 48, and whenever the running sum exceeds 100 it drops by 99. The last
     * value is added once more, then 8000 is added. For example, "AB" gives 17, then 35, then 53,
     * so the port is 8053.
     */
    public int calculaPuerto(String q1) {
        int resu=8000;
        int res=0;int i1=0;
        String q3=q1.toUpperCase().trim();
        q3=q3.replace("Ñ","N");
        q3=q3.replace("ñ","N");
        for (int i=0;i<q3.length();i++){
            char ww=q3.charAt(i);
            i1=ww-48;
            res=res+i1;
            // Wraps the running sum, so 101 becomes 2 and 150 becomes 51.
            if (res-100>0){
                res=res-100+1;
            }
        }
        // the last character's value is added once more
        res=res+i1;
        if (res-100>0){
            res=res-100+1;
        }
        res=res+resu;
        return res;
    }
}
