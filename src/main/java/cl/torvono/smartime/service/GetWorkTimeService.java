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

public class GetWorkTimeService extends Service {
    private String TAG = "SERVICIIO";
    private SharedPreferences sharedPref;
    private TimerTask timerTask;
    private Timer timer;
    private SharedPreferences sharedPrefConfig;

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
        // Each start replaces the Timer of the start before, so one Timer ticks at a time and
        // onDestroy stops it.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        //Logica para obtener la hora de entrada y salida
        timerTask = new TimerTask() {
            @Override
            public void run() {
                getWorkTime();
            }
        };

        timer.scheduleAtFixedRate(timerTask, 0, 1000);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        timerTask.cancel();
        timer.cancel();
        // One last computation runs after cancelling, so listeners get the final WORK_TIME before
        // the exit broadcast, in that order.
        getWorkTime();
        Intent localIntent = new Intent(Constants.ACTION_WTSERVICE_EXIT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Computes elapsed work time from the stored "HH:mm" times and broadcasts it. The end time is
     * taken as now while no hora_salida is stored.
     */
    public void getWorkTime(){
        sharedPrefConfig = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        String zona_horaria = sharedPrefConfig.getString("zona_horaria", "");

        sharedPref = getSharedPreferences("marcajes", Context.MODE_PRIVATE);
        String hora_entrada = sharedPref.getString("hora_entrada","");
        String hora_salida = sharedPref.getString("hora_salida","");

        Calendar c = Calendar.getInstance();
        SimpleDateFormat horadf = new SimpleDateFormat("HH:mm");
        // An empty or unknown zone id makes TimeZone.getTimeZone return GMT.
        horadf.setTimeZone(TimeZone.getTimeZone(zona_horaria));

        // While no exit time is stored, the current time is the end, so the value keeps counting.
        if(hora_salida.trim().equals("")) {
            hora_salida = horadf.format(c.getTime());
        }

        //Instanciamos dos variables de tipo Date para crear un objeto java.uti.Date y obetner el tiempo en milisegundos
        Date hora_entrada_d=null;
        try {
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

        //Logica para obtener el tiempo trabajado
        long tiempoEnMilisegundos = (hora_salida_d !=null ?hora_salida_d .getTime():0) - (hora_entrada_d !=null ?hora_entrada_d .getTime():0);
        // An end before the start is on the next day, as in a shift that goes past midnight.
        if (tiempoEnMilisegundos < 0)
            tiempoEnMilisegundos += 24 * 60 * 60 * 1000;

        // Example: 08:30 to 17:15 is 31,500,000 ms, which is 8 hours and 45 minutes, so it is sent
        // as "08:45".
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

        //Enviamos el tiempo calculado a quien escuche el broadcast
        Intent localIntent = new Intent(Constants.ACTION_RUN_SERVICE).putExtra(Constants.WORK_TIME, tiempo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
