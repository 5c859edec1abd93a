package cl.torvono.smartime.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cl.torvono.smartime.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class GetRestTimeService extends Service {
    private String TAG = "SERVICIIO";
    private SharedPreferences sharedPref;
    private SharedPreferences sharedPrefConfig;
    private TimerTask timerTask;
    private Timer timer;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG,"Servicio creado...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("servicio colacion iniciado");
        // Each start replaces the Timer of the start before, so one Timer ticks at a time and
        // onDestroy stops it.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();



        //Logica para obtener la hora de inicio y fin de colacion
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Preferences are read on every tick, so a newly stored break time shows up within
                // a second.
                sharedPrefConfig = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                String zona_horaria = sharedPrefConfig.getString("zona_horaria", "");
                Calendar c = Calendar.getInstance();
                SimpleDateFormat horadf = new SimpleDateFormat("HH:mm");
                // An empty or unknown zone id makes TimeZone.getTimeZone return GMT. Parsing and
                // formatting share this zone, so they stay consistent.
                horadf.setTimeZone(TimeZone.getTimeZone(zona_horaria));
                //Obtenemos el time para ingresar la hora de salida
                sharedPref = getSharedPreferences("marcajes", Context.MODE_PRIVATE);
                String hora_entrada = sharedPref.getString("hora_colacion","");
                String hora_salida = sharedPref.getString("hora_colacion_fin","");

                System.out.println("hora colacion "+hora_entrada);
                System.out.println("hora fin colacion "+hora_salida);
                // While no end time is stored, the current time is the end, so the value counts up
                // during the break.
                if(hora_salida.trim().equals("")) {
                    hora_salida = horadf.format(c.getTime());
                }

                //Instanciamos dos variables de tipo Date para crear un objeto java.uti.Date y obetner el tiempo en milisegundos
                Date hora_entrada_d=null;
                try {
                    // "HH:mm" yields a time on 1970-01-01. An empty or malformed hora_colacion
                    // leaves this null, and that tick broadcasts nothing.
                    hora_entrada_d = horadf.parse(hora_entrada);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Date hora_salida_d = null;
                try {
                    hora_salida_d = horadf.parse(hora_salida);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (hora_entrada_d!=null) {
                    //Logica para obtener el tiempo de colacion
                    long tiempoEnMilisegundos = (hora_salida_d !=null ?hora_salida_d .getTime():0) - hora_entrada_d.getTime();
                    // An end before the start is on the next day, as in a rest that goes past midnight.
                    if (tiempoEnMilisegundos < 0)
                        tiempoEnMilisegundos += 24 * 60 * 60 * 1000;
                    // Example: 13:10 to 14:05 is 3,300,000 ms, which is 55 minutes and 0 hours, so
                    // it is sent as "00:55".
                    String diffMinutes = String.valueOf(tiempoEnMilisegundos / (60 * 1000) % 60);
                    String diffHours = String.valueOf(tiempoEnMilisegundos / (60 * 60 * 1000));

                    // Both parts are padded to two digits.
                    if (Math.abs(Integer.parseInt(diffMinutes))<10)
                        diffMinutes = "0"+Math.abs(Integer.parseInt(diffMinutes));
                    else
                        diffMinutes = String.valueOf(Math.abs(Integer.parseInt(diffMinutes)));

                    if (Math.abs(Integer.parseInt(diffHours))<10)
                        diffHours = "0"+Math.abs(Integer.parseInt(diffHours));
                    else
                        diffHours = String.valueOf(Math.abs(Integer.parseInt(diffHours)));

                    String tiempo = diffHours+":"+diffMinutes;
                    System.out.println(tiempo);
                    //Enviamos el tiempo calculado a quien escuche el broadcast
                    Intent localIntent = new Intent(Constants.ACTION_RUN_RTSERVICE).putExtra(Constants.REST_TIME, tiempo);
                    LocalBroadcastManager.getInstance(GetRestTimeService.this).sendBroadcast(localIntent);
                }
            }
        };

        // The first run is immediate and then repeats every 1000 ms on the Timer's background
        // thread.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
        // If the process is killed, the system does not restart this service until it is started
        // again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Stops further ticks; the exit broadcast tells listeners no more REST_TIME values will
        // follow.
        timerTask.cancel();
        timer.cancel();

        Intent localIntent = new Intent(Constants.ACTION_RTSERVICE_EXIT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        System.out.println("servicio colacion finalizadpo");
    }
}
