package cl.torvono.smartime.application;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cl.torvono.smartime.Constants;
import cl.torvono.smartime.helper.SmarTimeDbHelper;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Clase que instancia la aplicacion.
 * Inicializa la base de datos local y la recepcion de notificaciones de OneSignal.
 */

public class SmarTimeApplication extends Application {

    //Variables
    private SmarTimeDbHelper mSmarTimeDbHelper;


    /**
     * Este método lo usamos para inicializar objetos glogales, como por ejemplo, conexiones a
     * bases de datos, o servicios como OneSingal.
     */
    @Override
    public void onCreate() {
        // The database helper must exist before OneSignal starts, because the received handler
        // uses it.
        super.onCreate();

        // Building the helper does not open the file; the first getWritableDatabase call does, and
        // runs onCreate on a new install.
        mSmarTimeDbHelper = new SmarTimeDbHelper(this);


        // OneSignal Initialization
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new NotificationReceivedHandler())
                .setNotificationOpenedHandler(new NotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

    }

    /**
     * No necesitamos esto :)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Esto lo usamos nativamente para liveracion de memoria, actualmente no lo utilizaremos.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Esto lo usamos nativamente, se llama cuando la aplicacion es terminada
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }



    /*
    -----------------------------------------------
    ONE SIGNAL
    -----------------------------------------------
     */

    private class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {

            String notificationID = notification.payload.notificationID;
            JSONObject data = notification.payload.additionalData;

            // A notification without additional data is only logged and leaves the database
            // unchanged.
            if (data != null) {
                // A missing "estado" becomes 0, while a missing "fecha" or "hora" stays null.
                Integer estado = data.optInt("estado", 0);
                String fecha = data.optString("fecha", null);
                String hora = data.optString("hora", null);

                // The broadcast goes out only when at least one stored mark has exactly this fecha
                // and checktime text.
                if(mSmarTimeDbHelper.updateMarcaje(estado, fecha, hora)) {
                    System.out.println("SE UPDATEO LA MARCA");
                    // The estado travels as a String extra, so listeners must read it with
                    // getStringExtra.
                    Intent localIntent = new Intent(Constants.ACTION_ESTADO)
                            .putExtra(Constants.ESTADO_MARCA, estado.toString());
                    LocalBroadcastManager.getInstance(SmarTimeApplication.this)
                            .sendBroadcast(localIntent);
                }else{
                    System.out.println("error");
                }

            }
            Log.i("OneSignalExample", "NotificationID received: " + notificationID);
        }

    }

    /**
     * Registered with OneSignal; opening a notification runs no app logic.
     */
    private class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        /**
         * Se llama cuando el usuario abre una notificacion; actualmente no hace nada.
         *
         * @param result Resultado de la apertura de la notificacion
         */
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
        }
    }
}
