package cl.torvono.smartime.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.torvono.smartime.Constants;
import cl.torvono.smartime.HttpRequest;
import cl.torvono.smartime.Marcajes;
import cl.torvono.smartime.PermissionUtils;
import cl.torvono.smartime.R;
import cl.torvono.smartime.Turnos;
import cl.torvono.smartime.helper.SmarTimeDbHelper;
import cl.torvono.smartime.reciever.AfterRestReciever;
import cl.torvono.smartime.reciever.BeforeRestReciever;
import cl.torvono.smartime.service.GetRestTimeService;
import cl.torvono.smartime.service.GetWorkTimeService;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for view clicks, drawer items, map readiness, the My Location button and the
 * location client's connection callbacks. The HttpRequest response interface is implemented with
 * an empty processFinish, because the requests made here pass their own handlers.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback,
        HttpRequest.PostTask.AsyncResponse,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * franjaCalendario fills the date strip labels. ResponseReceiver fills the two chronometer
     * labels from the timer services' broadcasts. horaEntrada, horaSalida and horaColacion show
     * the recorded times next to their separators.
     */
    private TextView fechaActual,chronometer,diaActual,fechaAnterior2,fechaAnterior1,fechaDespues1,fechaDespues2,diaAnterior2,diaAnterior1,diaDespues1,diaDespues2,chronometerColacion,horaEntrada,horaSalida,horaColacion;
    /**
     * circuloColacion shows circulo_full while a rest runs and circulo_start once it ends;
     * circuloTrabajo gets circulo_full when entry is recorded. The entry and exit separators show
     * verificacion drawables chosen from each mark's stored state.
     */
    private ImageView circuloTrabajo,circuloColacion,separadorEntrada,separadorSalida,separadorColacion;
    /**
     * Request codes for the two alarms' PendingIntents. Each create method and its cancel method
     * must use the same code and receiver class; otherwise FLAG_NO_CREATE in the cancel method
     * finds no match and the repeating alarm keeps firing.
     */
    public static final int afterRestAlarmCode = 2;
    public static final int beforeRestAlarmCode = 1;
    /**
     * Request code for the camera intent; onActivityResult treats a result as the photo for a new
     * mark only when it carries this code.
     */
    private static final int ACTIVITY_START_CAMERA_APP = 0;
    private ProgressDialog progressDialog;
    private RelativeLayout Entrada,Salida,Colacion;
    private ImageView mPhotoCapturedImageView;
    private Button buttonEntrada,buttonSalida,buttonColacion;
    private NavigationView navigationView;
    private FirebaseAuth firebaseAuth;
    private FirebaseStorage storage;
    private DatabaseReference databaseMarcajes;
    private SweetAlertDialog pDialog;
    private Intent beforeRestIntent,afterRestIntent;
    private AlarmManager beforeRestAlarmManager,afterRestAlarmManager;
    private PendingIntent beforeRestPendingIntent,afterRestPendingIntent;
    /**
     * Filled asynchronously by the OneSignal callback in setOneSignalAPPID. Until that callback
     * runs, the JSON bodies sent to the server carry an empty app_id. Because the field is static,
     * it keeps its value across activity instances in the same process.
     */
    private static String APP_ID = "";
    /**
     * Copied from the enrolado preference in onCreate; a blank value sends the user to
     * IntroductionActivity instead of loading marks.
     */
    private static String ENROLADO = "";
    /**
     * Set on every onCreate from the stored zona_horaria, "GMT-04:00" when none is stored, and
     * replaced by the company configuration response. agregarMarca formats with this field,
     * while marcaColacion reads the stored preference instead.
     */
    private static String ZONA_HORARIA = "";
    /**
     * Kind of mark being taken: onClick sets 1 for entry or 2 for exit right before launching the
     * camera, and agregarMarca reads it once the photo comes back. It must be set before
     * takePhoto, because agregarMarca takes no arguments and has no other way to learn which
     * button was tapped.
     */
    private static int TIPO_MARCAJE = 0;
    private SmarTimeDbHelper mSmarTimeDbHelper;
    private SharedPreferences sharedPref,sharedPrefConfig;
    /**
     * The two request codes must differ, because onRequestPermissionsResult tells the location and
     * camera requests apart only by this value.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1,CAMERA_PERMISSION_REQUEST_CODE=2;
    private static final int DELAY = 1000;
    private GoogleMap mMap;
    /**
     * Set by onConnected and enableMyLocation. agregarMarca reads latitude and longitude from it;
     * if it is still null, the resulting NullPointerException is caught there and shown as the
     * no-GPS dialog.
     */
    protected Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationManager locationManager;
    /**
     * Set when the location permission is refused. onResumeFragments shows the missing-permission
     * dialog and then clears the flag, so the dialog appears once per refusal.
     */
    private boolean mPermissionDenied = false;
    /**
     * Stays null when onCreate takes the login or introduction path, which is why onDestroy checks
     * it before unregistering.
     */
    private ResponseReceiver receiver;

    /**
     * Views and services are bound first because every branch below, including the login and
     * introduction exits, falls through to the listener setup at the end, and that setup needs the
     * buttons and layouts already found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //firebase
        FirebaseApp.initializeApp(this);
        // FirebaseApp is initialized just above so that the auth, storage and database singletons
        // can be obtained here.
        firebaseAuth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();

        navigationView = (NavigationView) findViewById(R.id.navigation_view);


        // Reference to the "marcajes" node. agregarMarca takes push keys from it, and the upload
        // callbacks write records under those keys.
        databaseMarcajes = FirebaseDatabase.getInstance().getReference("marcajes");
        mSmarTimeDbHelper = new SmarTimeDbHelper(this);

        buttonEntrada = (Button) findViewById(R.id.buttonEntrada);
        buttonSalida = (Button) findViewById(R.id.buttonSalida);
        buttonColacion = (Button) findViewById(R.id.buttonColacion);

        //verificacion
        separadorEntrada = (ImageView) findViewById(R.id.trianguloEntrada);
        separadorSalida = (ImageView) findViewById(R.id.trianguloSalida);
        separadorColacion = (ImageView) findViewById(R.id.trianguloColacion);
        horaEntrada = (TextView)findViewById(R.id.horaEntrada);
        horaSalida = (TextView)findViewById(R.id.horaSalida);
        horaColacion = (TextView)findViewById(R.id.horaColacion);

        //fecha
        fechaAnterior2 = (TextView) findViewById(R.id.fecha_anterior_2);
        fechaAnterior1 = (TextView) findViewById(R.id.fecha_anterior_1);
        fechaActual = (TextView) findViewById(R.id.fecha_actual);
        fechaDespues1 = (TextView) findViewById(R.id.fecha_despues_1);
        fechaDespues2 = (TextView) findViewById(R.id.fecha_despues_2);
        //dia
        diaAnterior2 = (TextView) findViewById(R.id.dia_anterior_2);
        diaAnterior1 = (TextView) findViewById(R.id.dia_anterior_1);
        diaActual = (TextView) findViewById(R.id.dia_actual);
        diaDespues1 = (TextView) findViewById(R.id.dia_despues_1);
        diaDespues2 = (TextView) findViewById(R.id.dia_despues_2);

        chronometer = (TextView)findViewById(R.id.cronometroTrabajando);
        circuloTrabajo = (ImageView) findViewById(R.id.circuloTrabajo);
        chronometerColacion = (TextView)findViewById(R.id.cronometroDescanso);
        circuloColacion = (ImageView) findViewById(R.id.circuloColacion);
        Entrada = (RelativeLayout) findViewById(R.id.Entrada);
        Salida = (RelativeLayout) findViewById(R.id.Salida);
        Colacion = (RelativeLayout) findViewById(R.id.Colacion);

        mPhotoCapturedImageView = (ImageView) findViewById(R.id.capturePhotoImageView);
        //location
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Progress dialog shown only during the company configuration sync;
        // getCompanyConfigurationTask dismisses it on success, on a parse error and when offline.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog = new ProgressDialog(this);
        sharedPref = this.getSharedPreferences("marcajes", Context.MODE_PRIVATE);
        sharedPrefConfig = this.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        ENROLADO = sharedPref.getString("enrolado","");
        // sincronizado defaults to 0, so a device that never stored the company configuration
        // triggers the sync below. It becomes 1 only after a reply is parsed.
        Integer sincronizado = sharedPrefConfig.getInt("sincronizado",0);
        ZONA_HORARIA = sharedPrefConfig.getString("zona_horaria","GMT-04:00");
        // A signed-out user is sent to LoginActivity. finish() only marks the activity to close,
        // so the listener setup at the end of this method still runs.
        if (firebaseAuth.getCurrentUser() == null) {
            //closing this activity
            finish();
            //starting login activity
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        } else if (mGoogleApiClient == null) {
            // The location client is built here, connected in onStart and disconnected in onStop;
            // this activity receives its connection callbacks.
            setOneSignalAPPID();
            mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            //GMaps
            SupportMapFragment mapFragment= (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // getMapAsync returns at once and onMapReady stores the map later, so mMap stays null
            // until then; the location methods check for that.
            mapFragment.getMapAsync(this);
            // No enrolment stored: the introduction screen opens, this activity closes, and the
            // receiver is not registered.
            if (ENROLADO.trim().equals("")) {
                startActivity(new Intent(getApplicationContext(), IntroductionActivity.class));
                finish();
            }else {
                // Enrolled path: draws the date strip, rebuilds entry and exit from today's local
                // rows, and restores the rest state from preferences. It then loads today's turn
                // off the main thread to schedule the rest alarm.
                franjaCalendario();
                getDataToday();
                getTurnToday();
                new getTurnTodayTask().execute();
                System.out.println("sincronizado "+sincronizado);
                // First launch, or a sync that never succeeded: a non-cancelable dialog blocks the
                // screen until getCompanyConfigurationTask dismisses it.
                if (sincronizado == 0) {
                    System.out.println("no esta sincronizado");
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText("Sincronizando Configuración de Empresa");
                    pDialog.setCancelable(false);
                    pDialog.show();
                    new getCompanyConfigurationTask().execute();
                }
                //servicios
                IntentFilter statusIntentFilter = new IntentFilter(
                        Constants.ACTION_RUN_SERVICE);
                // The filter lists the timer, state and alarm actions. ResponseReceiver acts on
                // ACTION_BEFORE_REST, ACTION_AFTER_REST, ACTION_RUN_SERVICE, ACTION_RUN_RTSERVICE
                // and ACTION_ESTADO and ignores the rest.
                statusIntentFilter.addAction(Constants.ACTION_RUN_SERVICE);
                statusIntentFilter.addAction(Constants.ACTION_WTSERVICE_EXIT);
                statusIntentFilter.addAction(Constants.ACTION_RUN_RTSERVICE);
                statusIntentFilter.addAction(Constants.ACTION_RTSERVICE_EXIT);
                statusIntentFilter.addAction(Constants.ACTION_ESTADO);
                statusIntentFilter.addAction(Constants.ESTADO_MARCA);
                statusIntentFilter.addAction(Constants.ACTION_BEFORE_REST);
                statusIntentFilter.addAction(Constants.ACTION_AFTER_REST);

                // Registered with LocalBroadcastManager, so it receives only broadcasts sent
                // inside this app through that manager; onDestroy unregisters it.
                receiver = new ResponseReceiver();
                // Registers the ResponseReceiver and its intent filters
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        receiver, statusIntentFilter);

            }
        }
        // Each section is clickable both as a layout and as its button. onClick compares the view
        // to both, so either tap takes the same path.
        navigationView.setNavigationItemSelectedListener(this);
        Entrada.setOnClickListener(this);
        buttonEntrada.setOnClickListener(this);
        Salida.setOnClickListener(this);
        buttonSalida.setOnClickListener(this);
        Colacion.setOnClickListener(this);
        buttonColacion.setOnClickListener(this);

    }


    /**
     * Asks OneSignal for the device ids and stores userId in APP_ID once a registration id exists.
     * If registrationId is null, APP_ID keeps its previous value.
     */
    private void setOneSignalAPPID() {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (registrationId != null) {
                    APP_ID = userId;
                    System.out.println(userId);
                }
            }
        });
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            case R.id.nav_logout:
                FirebaseAuth.getInstance().signOut();
                Intent configure = new Intent(getApplicationContext(), LoginActivity.class);
                configure.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(configure);
                finish();
                result = true;
        }
        return result;
    }



    /**
     * Looks for a running service whose class name equals the given class. getTurnToday and
     * getDataToday use it to avoid starting a timer service twice and to call stopService only on
     * one that is running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the rest section from the hora_colacion and hora_colacion_fin preferences that
     * marcaColacion writes. With a start and no end, the rest shows as running. With an end, the
     * rest button is disabled and its timer stopped. With neither, the views are left unchanged.
     */
    public void getTurnToday(){
        sharedPref = this.getSharedPreferences("marcajes", Context.MODE_PRIVATE);
        Intent getRestTime = new Intent(getApplicationContext(),GetRestTimeService.class);
        final String hora_colacion = sharedPref.getString("hora_colacion", "");
        final String hora_colacion_fin = sharedPref.getString("hora_colacion_fin", "");
        //turnos
        if(!hora_colacion.trim().equals("")){
            // A recorded rest start means the rest timer should run, so it is started here even
            // when an end is also recorded; the end branch below then stops it.
            if(!isMyServiceRunning(GetRestTimeService.class)){
                startService(getRestTime);
            }
        }
        // Example: hora_colacion "13:00" with hora_colacion_fin "" takes this branch, showing
        // 13:00 with a full circle while the timer runs.
        if(hora_colacion_fin.trim().equals("") && !hora_colacion.trim().equals("")){
            horaColacion.setVisibility(View.VISIBLE);
            horaColacion.setText(hora_colacion);
            separadorColacion.setVisibility(View.VISIBLE);
            circuloColacion.setImageResource(R.drawable.circulo_full);
        }else if(!hora_colacion_fin.trim().equals("")) {
            // Rest finished: the start time stays visible, the section is disabled so a second
            // rest cannot begin, and the circle returns to circulo_start.
            System.out.println(hora_colacion_fin);
            horaColacion.setVisibility(View.VISIBLE);
            horaColacion.setText(hora_colacion);
            buttonColacion.setEnabled(false);
            Colacion.setEnabled(false);
            circuloColacion.setImageResource(R.drawable.circulo_start);
            if(isMyServiceRunning(GetRestTimeService.class)){
                stopService(getRestTime);
            }

        }
    }

    /**
     * Uploads the photos of the rows returned by getDataState0 and writes each mark to the
     * database. It runs through getMarcasEstadoPendientesTask because isOnlineNet blocks while its
     * ping runs. Uploads start one per row without waiting for each other, and their callbacks
     * fire later.
     */
    public void getMarcasEstadoPendientes(){
        if(isOnlineNet()){
            // Rows are read by position: 1 fecha, 2 hora, 3 tipo, 4 user id, 5 push key, 6 correo,
            // 7 and 8 latitude and longitude, 9 sn, 11 the JPEG bytes. Any change to the table's
            // column order must be matched here.
            Cursor res = mSmarTimeDbHelper.getDataState0();
            if(res.getCount() == 0){
                System.out.println("no hay nada");
            }else{
                while(res.moveToNext()){
                    final String fecha = res.getString(1);
                    final String hora = res.getString(2);
                    final Integer tipo = res.getInt(3);
                    final String idUser = res.getString(4);
                    final String idFireBase = res.getString(5);
                    final String correo = res.getString(6);
                    final String latitud = res.getString(7);
                    final String longitud = res.getString(8);
                    final String sn = res.getString(9);
                    final byte[] data = res.getBlob(11);
                    storage = FirebaseStorage.getInstance();
                    databaseMarcajes = FirebaseDatabase.getInstance().getReference("marcajes");
                    StorageReference storageRef = storage.getReferenceFromUrl("gs://YOUR_STORAGE_BUCKET.appspot.com");
                    // The photo path is <correo>/<correo>-<fecha> <hora>.jpg, so two marks by the
                    // same user in the same minute map to the same object.
                    StorageReference imageRef = storageRef.child(correo + "/"+correo +"-"+fecha+" "+hora+".jpg");
                    UploadTask uploadTask = imageRef.putBytes(data);
                    uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Percentage of bytes sent over the total; for example, 512 of 2048
                            // bytes gives 25.0.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                        }
                    }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                            System.out.println("Upload is paused");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        // A failed upload gets no handling here, so the local row's URL is not
                        // updated and no database record is written for it in this pass.
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // On success, the download URL is read from the upload's metadata and
                            // stored in the Marcajes record along with the row's fields and the
                            // same photo bytes.
                            Uri downloadUrl = taskSnapshot.getMetadata().getDownloadUrl();
                            Marcajes marcajes = new Marcajes(fecha,hora, tipo,idUser,idFireBase,latitud,longitud,correo,sn,downloadUrl.toString(),data,0);
                            // The local row is matched by fecha and hora. The remote record is
                            // written under the stored push key only when that local update
                            // succeeds.
                            if (mSmarTimeDbHelper.updateUrlMarcaje(downloadUrl.toString(),fecha,hora)) {
                                System.out.println("se updateo bien");
                                databaseMarcajes.child(idFireBase).setValue(marcajes);
                            } else {
                                System.out.println("no se updateo");
                            }

                        }
                    });
                }
            }
            // Closing the cursor after the loop does not affect the pending callbacks, since they
            // use the final copies taken from each row.
            res.close();
        }else{
            System.out.println("no hay internet");
        }

    }

    /**
     * Rebuilds the entry and exit sections from today's rows in the local database. The first row
     * counts as the entry and the second as the exit, and the result is true only when both exist.
     * The date here uses the device time zone, while agregarMarca stores fecha in ZONA_HORARIA.
     */
    public boolean getDataToday(){

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String fecha_hoy = df.format(c.getTime());
        Cursor res = mSmarTimeDbHelper.getDataOfTheDay(fecha_hoy);
        //trabajo
        sharedPref = this.getSharedPreferences("marcajes", Context.MODE_PRIVATE);
        final Intent getWorkTime = new Intent(getApplicationContext(),GetWorkTimeService.class);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // No rows today: all four day keys are cleared, and only the entry section stays enabled.
        if(res.getCount() == 0){
            editor.putString("hora_entrada","");
            editor.putString("hora_salida","");
            editor.putString("hora_colacion","");
            editor.putString("hora_colacion_fin","");
            editor.apply();
            Entrada.setEnabled(true);
            buttonEntrada.setEnabled(true);
            horaEntrada.setVisibility(View.GONE);
            separadorEntrada.setVisibility(View.GONE);
            buttonSalida.setEnabled(false);
            Salida.setEnabled(false);
            horaSalida.setVisibility(View.GONE);
            separadorSalida.setVisibility(View.GONE);
            buttonColacion.setEnabled(false);
            Colacion.setEnabled(false);
            horaColacion.setVisibility(View.GONE);
            separadorColacion.setVisibility(View.GONE);
            res.close();
            return false;
        }else{
            // Entry exists: column 2 holds its time and column 10 its state. The exit and rest
            // sections become available, and the work timer starts if it is not already running.
            res.moveToFirst();
            String hora_entrada = res.getString(2);
            editor.putString("hora_entrada",hora_entrada);
            Integer estado_entrada = res.getInt(10);
            buttonEntrada.setEnabled(false);
            Entrada.setEnabled(false);
            horaEntrada.setText(hora_entrada);
            circuloTrabajo.setImageResource(R.drawable.circulo_full);
            horaEntrada.setVisibility(View.VISIBLE);
            separadorEntrada.setVisibility(View.VISIBLE);
            buttonSalida.setEnabled(true);
            Salida.setEnabled(true);
            buttonColacion.setEnabled(true);
            Colacion.setEnabled(true);
            if(!isMyServiceRunning(GetWorkTimeService.class)){
                startService(getWorkTime);
            }
            // State to icon: 0 to 3 pick verificacion_0 to verificacion_3, 4 reuses
            // verificacion_3, and any other value falls back to verificacion_0. The exit switch
            // below uses the same mapping.
            switch (estado_entrada){
                case 0:
                    separadorEntrada.setImageResource(R.drawable.verificacion_0);
                    break;
                case 1:
                    separadorEntrada.setImageResource(R.drawable.verificacion_1);
                    break;
                case 2:
                    separadorEntrada.setImageResource(R.drawable.verificacion_2);
                    break;
                case 3:
                    separadorEntrada.setImageResource(R.drawable.verificacion_3);
                    break;
                case 4:
                    separadorEntrada.setImageResource(R.drawable.verificacion_3);
                    break;
                default:
                    separadorEntrada.setImageResource(R.drawable.verificacion_0);
                    break;
            }
            // A second row means the exit was recorded: both sections are locked, the exit time is
            // shown and the work timer is stopped.
            if(res.moveToNext()){
                String hora_salida = res.getString(2);
                editor.putString("hora_salida",hora_salida);
                Integer estado_salida = res.getInt(10);
                System.out.println(estado_salida);
                buttonEntrada.setEnabled(false);
                Entrada.setEnabled(false);
                horaEntrada.setText(hora_entrada);
                horaEntrada.setVisibility(View.VISIBLE);
                separadorEntrada.setVisibility(View.VISIBLE);
                buttonSalida.setEnabled(false);
                Salida.setEnabled(false);
                horaSalida.setText(hora_salida);
                horaSalida.setVisibility(View.VISIBLE);
                separadorSalida.setVisibility(View.VISIBLE);
                if(isMyServiceRunning(GetWorkTimeService.class)){
                    stopService(getWorkTime);
                }
                switch(estado_salida){
                    case 0:
                        separadorSalida.setImageResource(R.drawable.verificacion_0);
                        break;
                    case 1:
                        separadorSalida.setImageResource(R.drawable.verificacion_1);
                        break;
                    case 2:
                        separadorSalida.setImageResource(R.drawable.verificacion_2);
                        break;
                    case 3:
                        separadorSalida.setImageResource(R.drawable.verificacion_3);
                        break;
                    case 4:
                        separadorSalida.setImageResource(R.drawable.verificacion_3);
                        break;
                    default:
                        separadorSalida.setImageResource(R.drawable.verificacion_0);
                        break;
                }
                // Both stored times are written together before returning true.
                editor.apply();
                res.close();
                return true;
            }
            // Only the entry exists, so the method returns false and the work timer keeps running.
            res.close();
            return false;
        }

    }

    /**
     * Returns true only when Wi-Fi is on, the connection is established or obtaining an address,
     * and its SSID equals one of the names in the stored json_ssid object. Missing or malformed
     * JSON ends in false through the caught exception.
     */
    public boolean getWifiName(Context context) {
        boolean validate = false;
        sharedPrefConfig = this.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    // getCompanyConfigurationTask writes json_ssid when marca_wifi is 1.
                    String json_ssid = sharedPrefConfig.getString("json_ssid","");
                    try {
                        JSONObject jsonObject = new JSONObject(json_ssid);
                        // Keys are expected as SSID1 to SSIDn, where n is the number of keys.
                        // Example: {"SSID1":"Oficina","SSID2":"Bodega"} has length 2, so SSID1 and
                        // SSID2 are checked. With SSID1 and SSID3 instead, the lookup of SSID2
                        // throws and the method returns false, unless SSID1 already matched.
                        for(int i=1;i <= jsonObject.length();i++){
                            // getSSID reports a named network wrapped in double quotes, so the
                            // stored name is quoted before the comparison. trim runs after
                            // quoting, so spaces inside the stored name are kept.
                            if(("\""+jsonObject.getString("SSID"+i)+"\"").trim().equals(wifiInfo.getSSID())){
                                //se encontro el ssid
                                System.out.println("si esta dentro de la red");
                                return  true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return validate;
                }
            }
        }
        return validate;
    }

    /**
     * True when any active network is connected. It does not test whether the internet is
     * reachable; isOnlineNet checks that.
     */
    public boolean isNetDisponible() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();
        return (actNetInfo != null && actNetInfo.isConnected());
    }

    /**
     * Pings a public host once and waits for the process to end, so it blocks; every caller in
     * this class reaches it from an AsyncTask's doInBackground. Exit code 0 or 1 counts as online;
     * 2, any other code, or an exception counts as offline.
     */
    public Boolean isOnlineNet() {

        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 www.google.es");
            int val           = p.waitFor();
            System.out.println("isOnlineNet "+val);
            if(val == 0 || val == 1)
                return true;
            else if(val == 2)
                return false;
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Checks location settings in two steps. With GPS off, it shows a dialog leading to the
     * location settings. With GPS on but not in high-accuracy mode, it shows a similar dialog.
     * Otherwise it turns on the map location layer and returns true. Confirming either dialog
     * finishes the activity.
     */
    private boolean AlertNoGps() {
        boolean result = false;
        if (!locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops")
                    .setContentText("Para continuar active el sistema GPS.")
                    .setConfirmText("Activar GPS")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            finish();
                        }
                    })
                    .show();
        } else {
            try {
                // LOCATION_MODE is read from secure settings; if the setting is absent, the
                // exception is printed and the method returns false with no dialog.
                if (Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE)
                        != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    System.out.println("no esta activado el gps modo alto");
                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops")
                            .setContentText("Para un mejor uso de la aplicación se debe activar la opción: \"Método de localización: Alto\"")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    finish();
                                }
                            })
                            .show();
                }else{
                    enableMyLocation();
                    result = true;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends the user's email and APP_ID to the colaboradores endpoint and handles the reply in the
     * request's callback. A PHOTO value of the string "null" means the user is not enrolled and
     * opens IntroductionActivity. Otherwise, when the reply has INICIO_COLACION, today's turn is
     * saved locally for a later getTurnTodayTask run to read.
     */
    private void verificarEnrolamiento(){

        String correo = firebaseAuth.getCurrentUser().getEmail();
        String url = "https://api.timeclock.example/smartimeApp/v1/colaboradores";
        // JSONObject.quote escapes and quotes both values, so the body stays valid JSON even when
        // they contain quotes or backslashes.
        String json_send = "{\"correo\":"+JSONObject.quote(correo)+", \"app_id\":"+JSONObject.quote(APP_ID)+"}";
        HttpRequest.PostTask asyncTask = new HttpRequest.PostTask(new HttpRequest.PostTask.AsyncResponse() {
            @Override
            public void processFinish(String output) {
                try {
                    JSONObject jsonObj = new JSONObject(output);
                    String inicio_colacion = "";
                    String photo = jsonObj.getString("PHOTO");
                    System.out.println(jsonObj);
                    if(photo.trim().equals("null")){
                        finish();
                        startActivity(new Intent(getApplicationContext(), IntroductionActivity.class));
                    } else {
                        // Without INICIO_COLACION the user has no turn and nothing is stored.
                        if(!jsonObj.has("INICIO_COLACION")){
                            System.out.println("no tiene turno");

                        }else{
                            // A blank rest start is kept as "", which later tells getTurnTodayTask
                            // not to schedule the before-rest alarm.
                            if(!jsonObj.getString("INICIO_COLACION").trim().equals(""))
                                inicio_colacion = jsonObj.getString("INICIO_COLACION");
                            String hora_turno_entrada = jsonObj.getString("HORA_TURNO_ENTRADA");
                            String hora_turno_salida = jsonObj.getString("HORA_TURNO_SALIDA");
                            String fecha_turno = jsonObj.getString("FECHA_TURNO");
                            Integer totalRestTime = jsonObj.getInt("TIEMPO_ALMUERZO");
                            // A turn is stored only when TIEMPO_ALMUERZO is positive; a value of 0
                            // drops it.
                            if(totalRestTime > 0){
                                //turno válido
                                Turnos turnos = new Turnos(fecha_turno,hora_turno_entrada,hora_turno_salida,inicio_colacion,totalRestTime);
                                if (mSmarTimeDbHelper.saveTurnos(turnos)) {
                                    System.out.println("se inserto correctamente");
                                } else {
                                    System.out.println("no se inserto una mierda de turnos");
                                }
                            }else{
                                System.out.println("no tiene tiempo almuerzo");
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        asyncTask.execute(url,json_send);
    }

    /**
     * Schedules a repeating alarm for BeforeRestReciever ten minutes before a rest start given as
     * "HH:mm". It is set only while the current hour is not past the rest hour; otherwise any
     * existing alarm is cancelled.
     */
    private void createBeforeRestAlarm(String hora) {

        Calendar calendarBeforeRest = Calendar.getInstance();
        String[] horario_colacion = hora.split(":");
        // A time without a colon makes index 1 throw, and non-numeric parts make parseInt throw;
        // the caller passes the inicio_colacion stored for the turn.
        Integer restTimeHour = Integer.parseInt(horario_colacion[0]);
        Integer restTimeMinute = Integer.parseInt(horario_colacion[1]);
        System.out.println(restTimeHour+":"+restTimeMinute);
        if(calendarBeforeRest.get(Calendar.HOUR_OF_DAY) <= restTimeHour){
            System.out.println("SE CREA LA ALARMA ANTES DE COLACION");
            // Minutes under 10 borrow an hour: 13:05 becomes 12:55. From 10 up, the hour stays:
            // 13:30 becomes 13:20. For 00:05 the hour becomes -1, which the lenient Calendar rolls
            // back to 23:55 of the previous day.
            if(restTimeMinute < 10 && restTimeMinute >= 0){
                calendarBeforeRest.set(Calendar.HOUR_OF_DAY,restTimeHour-1);
                calendarBeforeRest.set(Calendar.MINUTE, restTimeMinute - 10 + 60);
            }else{
                calendarBeforeRest.set(Calendar.HOUR_OF_DAY,restTimeHour);
                calendarBeforeRest.set(Calendar.MINUTE, restTimeMinute - 10);
            }
            calendarBeforeRest.set(Calendar.SECOND, 0);
            System.out.println(calendarBeforeRest);
            beforeRestIntent = new Intent(getApplicationContext(), BeforeRestReciever.class);
            beforeRestPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), beforeRestAlarmCode, beforeRestIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            beforeRestAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at that wall-clock time. The alarm repeats every
            // 6,000,000 ms, or 100 minutes, until cancelled on ACTION_BEFORE_REST, by
            // marcaColacion, or by a later call that finds the rest hour passed.
            beforeRestAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendarBeforeRest.getTimeInMillis(), 6000000L,   beforeRestPendingIntent);

        }else{
            System.out.println("ya se termino el horario de colacion");
            cancelBeforeRestAlarm();
        }

    }
    public void cancelBeforeRestAlarm() {
        beforeRestIntent = new Intent(this, BeforeRestReciever.class);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this
        // cancels only an alarm created with beforeRestAlarmCode and the same receiver, and never
        // creates one.
        beforeRestPendingIntent = PendingIntent.getBroadcast(this, beforeRestAlarmCode, beforeRestIntent, PendingIntent.FLAG_NO_CREATE);
        beforeRestAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        System.out.println(beforeRestPendingIntent);
        if (beforeRestPendingIntent != null) {
            System.out.println("alarma cancelada 1");
            beforeRestAlarmManager.cancel(beforeRestPendingIntent);

        }
    }

    /**
     * Schedules AfterRestReciever ten minutes before the rest ends, using the rest start "HH:mm"
     * and the totalRestTime minutes stored in the marcajes preferences.
     */
    private void createAfterRestAlarm(String hora) {

        Calendar calendarAfterRest = Calendar.getInstance();
        String[] horario_colacion = hora.split(":");
        Integer restTimeHour = Integer.parseInt(horario_colacion[0]);
        Integer restTimeMinute = Integer.parseInt(horario_colacion[1]);
        sharedPref = this.getSharedPreferences("marcajes", Context.MODE_PRIVATE);
        // getTurnTodayTask writes totalRestTime from the stored turn. With the default of 0, no
        // alarm is set and any existing one is cancelled.
        Integer totalRestTime = sharedPref.getInt("totalRestTime",0);
        System.out.println("totalRssTime "+totalRestTime);
        if(calendarAfterRest.get(Calendar.HOUR_OF_DAY) <= restTimeHour && totalRestTime > 0){
            System.out.println("SE CREA LA ALARMA 10 ANTES DE COLACION");
            // Whole hours go to the hour and the minutes left to the minute. For example, a rest of
            // 90 minutes from 13:00 ends at 14:30, so it rings at 14:20.
            if(totalRestTime >= 60) {
                calendarAfterRest.set(Calendar.HOUR_OF_DAY, restTimeHour + totalRestTime/60);
                calendarAfterRest.set(Calendar.MINUTE, restTimeMinute + totalRestTime%60 - 10);
            }else{
                // Under an hour: a start of 13:50 with 30 minutes gives minute 70, which the
                // lenient Calendar turns into 14:10.
                calendarAfterRest.set(Calendar.HOUR_OF_DAY,restTimeHour);
                calendarAfterRest.set(Calendar.MINUTE, (restTimeMinute + totalRestTime) - 10);
            }
            calendarAfterRest.set(Calendar.SECOND, 0);
            System.out.println(calendarAfterRest);
            afterRestIntent = new Intent(getApplicationContext(), AfterRestReciever.class);
            afterRestPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), afterRestAlarmCode, afterRestIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            afterRestAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Repeats every 10 minutes until ACTION_AFTER_REST or the end of the rest cancels it.
            afterRestAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendarAfterRest.getTimeInMillis(), 10*60*1000,   afterRestPendingIntent);

        }else{
            System.out.println("se termino el horario de colacion");
            cancelAfterRestAlarm();
        }

    }

    public void cancelAfterRestAlarm() {
        afterRestIntent = new Intent(this, AfterRestReciever.class);
        // Same FLAG_NO_CREATE lookup as cancelBeforeRestAlarm, using afterRestAlarmCode and
        // AfterRestReciever.
        afterRestPendingIntent = PendingIntent.getBroadcast(this, afterRestAlarmCode, afterRestIntent, PendingIntent.FLAG_NO_CREATE);
        afterRestAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (afterRestPendingIntent != null) {
            System.out.println("alarma cancelAfterRestAlarm");
            afterRestAlarmManager.cancel(afterRestPendingIntent);

        }
    }

    /**
     * Fetches the company configuration off the main thread: the time zone, whether marks need
     * corporate Wi-Fi, and the allowed network names. The reply is stored in the configuracion
     * preferences and in ZONA_HORARIA, and the sync dialog from onCreate is dismissed afterwards.
     */
    private class getCompanyConfigurationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            sharedPrefConfig = MainActivity.this.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editorConfig = sharedPrefConfig.edit();
            if(isOnlineNet()){
                String correo = firebaseAuth.getCurrentUser().getEmail();
                String url = "https://api.timeclock.example/smartimeApp/v1/datosEmpresa";
                String json_send = "{\"correo\":"+JSONObject.quote(correo)+", \"app_id\":"+JSONObject.quote(APP_ID)+"}";
                HttpRequest.PostTask asyncTask = new HttpRequest.PostTask(new HttpRequest.PostTask.AsyncResponse() {
                    @Override
                    public void processFinish(String output) {
                        try {
                            JSONObject jsonObj = new JSONObject(output);
                            System.out.println(jsonObj);

                            // Reads zona_horaria, then marca_wifi, and reads marca_ssid only when
                            // marca_wifi is not 0. A missing key throws JSONException before
                            // apply() runs, so none of this reply's values are stored and
                            // sincronizado stays 0.
                            String zona_horaria = jsonObj.getString("zona_horaria");
                            editorConfig.putString("zona_horaria",zona_horaria);
                            ZONA_HORARIA = zona_horaria;
                            if(jsonObj.getInt("marca_wifi") == 0){
                                editorConfig.putInt("marca_wifi",0);
                            }else{
                                String json_ssid = jsonObj.getJSONObject("marca_ssid").toString();
                                editorConfig.putInt("marca_wifi",1);
                                editorConfig.putString("json_ssid",json_ssid);

                            }
                            // sincronizado is set to 1 last, so onCreate skips the sync on later
                            // launches only after a full reply was parsed.
                            editorConfig.putInt("sincronizado",1);
                            editorConfig.apply();
                            pDialog.dismissWithAnimation();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            pDialog.dismissWithAnimation();
                        }
                    }
                });
                asyncTask.execute(url,json_send);
            }else{

                // Offline defaults: no Wi-Fi check and the GMT-04:00 zone. sincronizado stays 0,
                // so the sync is tried again on the next onCreate.
                editorConfig.putInt("marca_wifi",0);
                editorConfig.putString("zona_horaria","GMT-04:00");
                editorConfig.apply();
                // The dialog belongs to the main thread, so this background method dismisses it
                // through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismissWithAnimation();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Fills the five-day strip with today in the middle, two days back and two ahead, each as an
     * upper-cased weekday name with the day of month. Calendar.add handles month ends: on the 1st
     * after a 31-day month, the earlier days read 31 and 30.
     */
    private void franjaCalendario() {

        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        String language="",country="";
        System.out.println("Idioma del dispositivo " + Locale.getDefault().getDisplayLanguage());
        // getDisplayLanguage names the language in the device's own language, so a Spanish device
        // gives "español" and an English one "English"; both are matched here after upper-casing.
        // Any other language leaves both codes empty, and the dates are formatted with Locale("",
        // "").
        String idioma = Locale.getDefault().getDisplayLanguage();
        switch (idioma.toUpperCase()) {
            case "ESPAÑOL":
                language = "es";
                country = "ES";
                break;
            case "ENGLISH":
                language = "en";
                country = "US";
                break;
        }
        Locale spanish = new Locale(language,country);
        String dayOfWeek = new SimpleDateFormat("EEEE",spanish).format(cal.getTime());
        Integer dia_actual = cal.get(Calendar.DATE);
        fechaActual.setText(dayOfWeek.toUpperCase());
        diaActual.setText(String.valueOf(dia_actual));

        // cal moves back one day at a time for the earlier slots while cal2 moves forward, so the
        // two directions never disturb each other.
        cal.add(Calendar.DAY_OF_MONTH,-1);
        String dayOfWeek2 = new SimpleDateFormat("EEEE",spanish).format(cal.getTime());
        Integer dia_anterior_1 = cal.get(Calendar.DATE);
        fechaAnterior1.setText(dayOfWeek2.toUpperCase());
        diaAnterior1.setText(String.valueOf(dia_anterior_1));

        cal.add(Calendar.DAY_OF_MONTH,-1);
        String dayOfWeek3 = new SimpleDateFormat("EEEE",spanish).format(cal.getTime());
        Integer dia_anterior_2 = cal.get(Calendar.DATE);
        fechaAnterior2.setText(dayOfWeek3.toUpperCase());
        diaAnterior2.setText(String.valueOf(dia_anterior_2));

        cal2.add(Calendar.DAY_OF_MONTH,+1);
        String dayOfWeek4 = new SimpleDateFormat("EEEE",spanish).format(cal2.getTime());
        Integer dia_despues_1 = cal2.get(Calendar.DATE);
        fechaDespues1.setText(dayOfWeek4.toUpperCase());
        diaDespues1.setText(String.valueOf(dia_despues_1));

        cal2.add(Calendar.DAY_OF_MONTH,+1);
        String dayOfWeek5 = new SimpleDateFormat("EEEE",spanish).format(cal2.getTime());
        Integer dia_despues_2 = cal2.get(Calendar.DATE);
        fechaDespues2.setText(dayOfWeek5.toUpperCase());
        diaDespues2.setText(String.valueOf(dia_despues_2));

    }

    /**
     * Saves a new mark from the photo now in mPhotoCapturedImageView, the current time in
     * ZONA_HORARIA, the last location and the signed-in user. On a successful local save, it
     * updates the entry or exit section for TIPO_MARCAJE and starts an upload pass for pending
     * marks.
     */
    private void agregarMarca(){
       try {
           sharedPref = this.getSharedPreferences("marcajes", Context.MODE_PRIVATE);
           SharedPreferences.Editor editor = sharedPref.edit();
           Calendar c = Calendar.getInstance();
           SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
           // Date and time are formatted in ZONA_HORARIA rather than the device zone. That is the
           // company's stored zona_horaria, or "GMT-04:00" when none is stored.
           df.setTimeZone(TimeZone.getTimeZone(ZONA_HORARIA));
           SimpleDateFormat horadf = new SimpleDateFormat("HH:mm");
           horadf.setTimeZone(TimeZone.getTimeZone(ZONA_HORARIA));
           // The photo is read back through the view's drawing cache and compressed to JPEG at
           // quality 100 before the view is cleared.
           mPhotoCapturedImageView.setDrawingCacheEnabled(true);
           mPhotoCapturedImageView.buildDrawingCache();
           Bitmap bitmap = mPhotoCapturedImageView.getDrawingCache();
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
           byte[] data = baos.toByteArray();
           mPhotoCapturedImageView.setImageResource(0);
           String fecha = df.format(c.getTime());
           String hora = horadf.format(c.getTime());
           Integer tipo = TIPO_MARCAJE;
           String idUser = firebaseAuth.getCurrentUser().getUid();
           // push().getKey() generates the database key locally; getMarcasEstadoPendientes later
           // writes the record under it.
           String idFireBase = databaseMarcajes.push().getKey();
           // If mLastLocation or the current user is null, this throws; the catch below turns that
           // into the no-GPS dialog, and no row is saved.
           String latitud = String.valueOf(mLastLocation.getLatitude());
           String longitud = String.valueOf(mLastLocation.getLongitude());
           String correo = firebaseAuth.getCurrentUser().getEmail();
           System.out.println(fecha + " " + hora);
           final Intent getWorkTime = new Intent(getApplicationContext(), GetWorkTimeService.class);

           // The URL field starts empty and the last argument is 0; getMarcasEstadoPendientes
           // fills in the URL after uploading.
           Marcajes marcajes = new Marcajes(fecha, hora, tipo, idUser, idFireBase, latitud, longitud, correo, "202020", "",data, 0);
           if (mSmarTimeDbHelper.saveMarcajes(marcajes)) {
               // Type 1 locks entry, opens exit and rest, and starts the work timer; type 2 locks
               // exit and stops the timer. Any other value saves the row without changing the
               // views.
               switch (TIPO_MARCAJE) {
                   case 1:
                       buttonEntrada.setEnabled(false);
                       Entrada.setEnabled(false);
                       horaEntrada.setText(hora);
                       horaEntrada.setVisibility(View.VISIBLE);
                       separadorEntrada.setImageResource(R.drawable.verificacion_0);
                       separadorEntrada.setVisibility(View.VISIBLE);
                       editor.putString("hora_entrada", hora);
                       buttonSalida.setEnabled(true);
                       Salida.setEnabled(true);
                       buttonColacion.setEnabled(true);
                       Colacion.setEnabled(true);
                       circuloTrabajo.setImageResource(R.drawable.circulo_full);
                       startService(getWorkTime);
                       break;
                   case 2:
                       buttonSalida.setEnabled(false);
                       Salida.setEnabled(false);
                       horaSalida.setText(hora);
                       editor.putString("hora_salida", hora);
                       horaSalida.setVisibility(View.VISIBLE);
                       separadorSalida.setImageResource(R.drawable.verificacion_0);
                       separadorSalida.setVisibility(View.VISIBLE);
                       stopService(getWorkTime);
                       break;
               }
               editor.apply();
               // Each successful save starts an upload pass. The pass does nothing without
               // internet, and another runs on the next onStart.
               new getMarcasEstadoPendientesTask().execute();
           } else {
               System.out.println("no se inserto una mierda");
           }
       }catch(NullPointerException n){
           // Any NullPointerException in the block ends here, including one from a missing photo
           // bitmap, and is reported with the no-GPS message.
           new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                               .setTitleText(getString(R.string.oops))
                               .setContentText(getString(R.string.no_gps))
                               .show();
           System.out.println(n.getMessage());
       }
   }

    /**
     * Starts or ends the rest after a confirmation dialog, depending on whether hora_colacion is
     * already stored. The time is captured when the dialog opens, not when it is confirmed: opened
     * at 13:00 and confirmed at 13:03, the recorded time is 13:00.
     */
    private void marcaColacion() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat horadf = new SimpleDateFormat("HH:mm");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        sharedPrefConfig = this.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        // With no stored zona_horaria the ID is "", which TimeZone.getTimeZone does not recognise,
        // so the time is formatted in GMT. The date format keeps the device zone.
        String zona_horaria = sharedPrefConfig.getString("zona_horaria","");
        horadf.setTimeZone(TimeZone.getTimeZone(zona_horaria));
        final Intent getRestTime = new Intent(getApplicationContext(), GetRestTimeService.class);
        final String fecha = df.format(c.getTime());
        final String hora = horadf.format(c.getTime());
        sharedPref = this.getSharedPreferences("marcajes", Context.MODE_PRIVATE);
        String hora_colacion = sharedPref.getString("hora_colacion", "");
        final SharedPreferences.Editor editor = sharedPref.edit();
        System.out.println("hora colacion "+hora_colacion);
        // No rest start yet: the dialog offers to begin the rest.
        if(hora_colacion.trim().equals("")){
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.sweetalert_rest_title))
                    .setContentText(getString(R.string.sweetalert_rest_text))
                    .setCancelText(getString(R.string.sweetalert_rest_cancelText))
                    .setConfirmText(getString(R.string.sweetalert_rest_confirmText))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Starting writes the start time, clears any end time and stores the
                            // date. It then starts the rest timer, drops the before-rest alarm and
                            // schedules the after-rest alarm from this start time.
                            editor.putString("hora_colacion", hora);
                            editor.putString("hora_colacion_fin", "");
                            editor.putString("fecha", fecha);
                            editor.apply();
                            startService(getRestTime);
                            horaColacion.setText(hora);
                            horaColacion.setVisibility(View.VISIBLE);
                            separadorColacion.setVisibility(View.VISIBLE);
                            circuloColacion.setImageResource(R.drawable.circulo_full);
                            cancelBeforeRestAlarm();
                            createAfterRestAlarm(hora);
                            sDialog.setTitleText(getString(R.string.sweetalert_restConfirm_title))
                                    .setContentText(getString(R.string.sweetalert_restConfirm_text))
                                    .setConfirmText("OK")
                                    .showCancelButton(false)
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        // Cancelling in either dialog only changes the dialog's text; no
                        // preference, service or alarm is touched.
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.setTitleText(getString(R.string.sweetalert_restCancel_title))
                                    .setContentText(getString(R.string.sweetalert_restCancel_text))
                                    .setConfirmText("OK")
                                    .showCancelButton(false)
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        }
                    })
                    .show();
        }else {
            // A rest start exists: the dialog offers to end it.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.sweetalert_restend_title))
                    .setContentText(getString(R.string.sweetalert_restend_text))
                    .setCancelText(getString(R.string.sweetalert_rest_cancelText))
                    .setConfirmText(getString(R.string.sweetalert_restend_confirmText))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Ending locks the rest section, stores the end time, stops the rest
                            // timer and cancels the after-rest alarm. getTurnToday reads the same
                            // end key to keep the section locked after a restart.
                            buttonColacion.setEnabled(false);
                            Colacion.setEnabled(false);
                            editor.putString("hora_colacion_fin", hora);
                            circuloColacion.setImageResource(R.drawable.circulo_start);
                            stopService(getRestTime);
                            cancelAfterRestAlarm();
                            editor.apply();
                            sDialog.setTitleText(getString(R.string.sweetalert_restendConfirm_title))
                                    .setContentText(getString(R.string.sweetalert_restendConfirm_text))
                                    .setConfirmText("OK")
                                    .showCancelButton(false)
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.setTitleText(getString(R.string.sweetalert_restCancel_title))
                                    .setContentText(getString(R.string.sweetalert_restendCancel_text))
                                    .setConfirmText("OK")
                                    .showCancelButton(false)
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        }
                    })
                    .show();
        }
    }

    /**
     * Routes taps. Rest goes to marcaColacion with no network check. Entry and exit need a
     * connected network and a listed SSID when marca_wifi is 1; otherwise they go straight to the
     * camera.
     */
    @Override
    public void onClick(View v) {
        Integer marca_wifi = sharedPrefConfig.getInt("marca_wifi",0);
        if( v == Colacion || v == buttonColacion){
            marcaColacion();
        }
        if( v == Entrada || v == buttonEntrada){
            // Example with marca_wifi 1: with no connected network, wifi_validation_0 is shown. On
            // a network whose SSID is not listed, wifi_validation_1 is shown. On a listed SSID,
            // TIPO_MARCAJE is set and the camera opens.
            if(marca_wifi == 1){
                if(isNetDisponible()){
                    if(getWifiName(this)){
                        TIPO_MARCAJE = 1;
                        takePhoto(v);
                    }else{
                        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.wifi_validation_1))
                                .show();
                        System.out.println("debe encontrarse en su red coorporativa para marcar");
                    }
                }else{
                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(getString(R.string.wifi_validation_0))
                            .show();
                    System.out.println("tiene que estar en una red para marcar");
                }
            }else{
                TIPO_MARCAJE = 1;
                takePhoto(v);
            }
        }
        // Same checks as for entry, reading marca_wifi again from preferences and setting
        // TIPO_MARCAJE to 2.
        if( v == Salida || v == buttonSalida){
            if(sharedPrefConfig.getInt("marca_wifi",0) == 1){
                if(isNetDisponible()){
                    if(getWifiName(this)){
                        TIPO_MARCAJE = 2;
                        takePhoto(v);

                    }else{
                        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.oops))
                                .setContentText(getString(R.string.wifi_validation_1))
                                .show();
                        System.out.println("debe encontrarse en su red coorporativa para marcar");
                    }
                }else{
                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.oops))
                            .setContentText(getString(R.string.wifi_validation_0))
                            .show();
                    System.out.println("tiene que estar en una red para marcar");
                }

            }else{
                TIPO_MARCAJE = 2;
                takePhoto(v);
            }

        }
    }

    //GMAPS
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for enableMyLocation and onConnected, and routes the My Location button
        // back to this activity.
        mMap = googleMap;
        mMap.setOnMyLocationButtonClickListener(this);
        enableMyLocation();
    }

    /**
     * Asks for fine location if it is missing. Otherwise it moves the map to the last known
     * position at zoom 14 and turns on the location layer. It does nothing before onMapReady sets
     * mMap. The last location is read only while the client is connected, so it can be null
     * before the client first connects.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            if (mGoogleApiClient.isConnected())
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 14.0f));
                System.out.println(mLastLocation.getLatitude());
            }else {
                System.out.println("mLastLocation null");
            }
            mMap.setMyLocationEnabled(true);
        }else{
            System.out.println("mMap null");
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        enableMyLocation();
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The dialog is shown here rather than from onRequestPermissionsResult, and the flag is
        // cleared so the dialog appears once.
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            mPermissionDenied = false;
        }
    }

    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    //GAPI
    @Override
    public void onConnected(Bundle connectionHint) {
        // Either fine or coarse permission allows reading the last location here, while
        // enableMyLocation checks only fine.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // the map may not be ready yet when the client connects
            if (mLastLocation != null && mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 14.0f));

            }

        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("LogError", "Connection suspended");
        // Asks the client to reconnect at once after a suspension.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("LogError", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Each start re-checks location settings, rebuilds the entry, exit and rest state, connects
     * the location client and starts an upload pass. connect() returns before the connection
     * exists, so enableMyLocation here may still use an older mLastLocation; onConnected refreshes
     * it.
     */
    @Override
    protected void onStart() {
        AlertNoGps();
        getDataToday();
        getTurnToday();
        mGoogleApiClient.connect();
        enableMyLocation();
        new getMarcasEstadoPendientesTask().execute();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Disconnecting in onStop pairs with the connect call in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate goes with the activity.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Receives local broadcasts from the timer services and alarm receivers. It is registered in
     * onCreate only for enrolled users, and unregistered in onDestroy.
     */
    private class ResponseReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter admits only its listed actions, so getAction() is non-null when
                    // switched on here.
                    switch(intent.getAction()){
                        // Cancelling on these broadcasts stops the matching repeating alarm after
                        // it has fired.
                        case Constants.ACTION_BEFORE_REST:
                            cancelBeforeRestAlarm();
                            break;
                        case Constants.ACTION_AFTER_REST:
                            cancelAfterRestAlarm();
                            break;
                        // Timer services send the formatted elapsed time as a string, which is
                        // shown as is.
                        case Constants.ACTION_RUN_SERVICE:
                            String worktime = intent.getStringExtra(Constants.WORK_TIME);
                            chronometer.setText(worktime);
                            break;
                        case Constants.ACTION_RUN_RTSERVICE:
                            String resttime = intent.getStringExtra(Constants.REST_TIME);
                            chronometerColacion.setText(resttime);
                            break;
                        // ESTADO_MARCA must hold a numeric string, since Integer.valueOf throws on
                        // anything else. The value is only printed; getDataToday reloads the rows
                        // so the verification icons show the new state.
                        case Constants.ACTION_ESTADO:
                            String extra = intent.getStringExtra(Constants.ESTADO_MARCA);
                            Integer estado = Integer.valueOf(extra);
                            System.out.println(estado);
                            getDataToday();
                            break;
                    }
                }
    }


    /**
     * The requests in this class pass their own anonymous handlers, so this callback does nothing.
     */
    @Override
    public void processFinish(String output){}

    // - Carga el turno del día y programa la alarma previa a la colación
    private class getTurnTodayTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reads today's turn by the device-local date. Without a turn, it asks the server through
         * verificarEnrolamiento when online. With one, it copies the rest start, date and rest
         * length into the marcajes preferences, and schedules the before-rest alarm when a rest
         * start exists.
         */
        @Override
        protected Void doInBackground(Void... params) {

            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String fecha_hoy = df.format(c.getTime());
            Cursor res = mSmarTimeDbHelper.getTurnOfTheDay(fecha_hoy);
            //trabajo
            sharedPref = MainActivity.this.getSharedPreferences("marcajes", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            if(res.getCount() == 0){
                editor.putString("hora_colacion","");
                editor.putString("hora_colacion_fin","");
                if(isOnlineNet()){
                    verificarEnrolamiento();
                }else
                    System.out.println("no hay internet");

            }else{
                //tiene turno
                if(res.moveToFirst()){
                    // Columns are read by position: 1 turn date, 4 rest start, 5 rest length in
                    // minutes.
                    String fecha_turno = res.getString(1);
                    String inicio_colacion = res.getString(4);
                    Integer totalRestTime = res.getInt(5);
                    editor.putString("restTime",inicio_colacion);
                    editor.putString("fecha_turno",fecha_turno);
                    editor.putInt("totalRestTime",totalRestTime);
                    editor.apply();
                    if(!inicio_colacion.trim().equals("")){
                        //TURNO TIENE HORA COLACION POR LO QUE SE CREA LA ALARMA PARA EL AVISO 10 MINUTOS ANTES DE LA COLACION
                        createBeforeRestAlarm(inicio_colacion);
                    }
                }
            }
            res.close();
            return null;
        }
    }

    // - Se manda ejecutar proceso para subir imagen al store de firebase
    private class getMarcasEstadoPendientesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Moves the ping and the pending-row query off the main thread; the uploads themselves
            // report through Firebase callbacks.
            getMarcasEstadoPendientes();
            return null;
        }
    }

    /**
     * Without camera permission it only requests the permission, and no mark is taken; the user
     * must tap again after granting it.
     */
    public void takePhoto(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }else{
            // ACTION_IMAGE_CAPTURE with no output URI returns a small bitmap in the result's
            // "data" extra, which onActivityResult reads.
            Intent callCameraApplicationIntent = new Intent();
            callCameraApplicationIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(callCameraApplicationIntent, ACTIVITY_START_CAMERA_APP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or a cancelled capture leaves TIPO_MARCAJE set but saves nothing.
        // The thumbnail is put into the image view because agregarMarca reads the photo from
        // there.
        if (requestCode == ACTIVITY_START_CAMERA_APP && resultCode == RESULT_OK) {
            Bitmap photoCapturedBitmap = (Bitmap) data.getExtras().get("data");
            mPhotoCapturedImageView.setImageBitmap(photoCapturedBitmap);
            agregarMarca();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Granting location turns on the map layer, and refusing it sets the flag that
        // onResumeFragments handles. The camera result is only logged.
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableMyLocation();
                } else {
                    System.out.println("no le dio permisos");
                    mPermissionDenied = true;
                }
                return;
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("si le dio permiso");
                } else {
                    System.out.println("no le dio permisos");
                }
                return;
        }
    }
}
