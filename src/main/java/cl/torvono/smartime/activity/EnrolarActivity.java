/*
 * Enrols the signed-in user. The button opens the camera, asking for camera permission first when
 * it is missing. The returned thumbnail is encoded as JPEG and uploaded to Firebase Storage at a
 * path built from the user's email. The upload's download URL is then posted to the server with
 * the name and surname from the "marcajes" preferences and the OneSignal id. A reply carrying
 * PHOTO stores enrolado = "1" and opens MainActivity. A failed upload or an unreadable reply
 * closes the progress dialog and shows an error, and the user can tap the button again.
 */
package cl.torvono.smartime.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import cl.torvono.smartime.HttpRequest;
import cl.torvono.smartime.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrolamiento: toma la foto del colaborador, la sube a Firebase Storage bajo su correo y la
 * registra en el servidor con nombre, apellido y app id. Luego marca "enrolado" y abre
 * MainActivity.
 */
public class EnrolarActivity extends AppCompatActivity {

    /**
     * Request code for the camera intent; onActivityResult acts only on results that carry it.
     */
    private static final int ACTIVITY_START_CAMERA_APP = 0;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2;
    /**
     * Static and filled asynchronously by the OneSignal callback in onCreate, so it holds "" until
     * that callback runs with a non-null registration id; an enrolment sent before then posts an
     * empty app_id.
     */
    private static String APP_ID = "";
    private Button buttonFoto;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    /**
     * The "marcajes" preferences: Nombre and Apellido are read from it for the request, and
     * enrolado is written to it on success.
     */
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrolar);
        // Firebase is initialised before FirebaseAuth.getInstance below and before any Storage
        // use.
        FirebaseApp.initializeApp(this);
        firebaseAuth = FirebaseAuth.getInstance();
        progressDialog = new ProgressDialog(this);
        sharedPref = getSharedPreferences("marcajes", Context.MODE_PRIVATE);

        // The handler may run after onCreate returns; it stores userId, but only when
        // registrationId is non-null.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (registrationId != null) {
                    APP_ID = userId;
                }
            }
        });

        buttonFoto = (Button) findViewById(R.id.buttonFoto);
        buttonFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
    }

    private void takePhoto() {
        // Sin permiso de cámara solo se pide; el usuario debe volver a tocar el botón.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            Intent callCameraApplicationIntent = new Intent();
            callCameraApplicationIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo comes back through onActivityResult with request code
            // ACTIVITY_START_CAMERA_APP.
            startActivityForResult(callCameraApplicationIntent, ACTIVITY_START_CAMERA_APP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or any other request code is ignored, so nothing is uploaded and the
        // button stays usable.
        if (requestCode == ACTIVITY_START_CAMERA_APP && resultCode == RESULT_OK) {
            // With no output URI in the intent, the camera app returns only a small Bitmap in the
            // "data" extra; EnrolmentTest supplies a 64x64 one.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting, and the resulting bytes are exactly what is
            // uploaded.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            subirFoto(baos.toByteArray());
        }
    }

    //Sube la foto a Firebase Storage bajo el correo del colaborador
    private void subirFoto(byte[] data) {
        // The dialog is closed only by mostrarError or by a successful server reply, so every path
        // after this must reach one of them.
        progressDialog.setMessage(getString(R.string.enrolando));
        progressDialog.show();
        final String correo = firebaseAuth.getCurrentUser().getEmail();
        StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_STORAGE_BUCKET.appspot.com");
        // Either the failure listener or the success listener runs, never both, so a single upload
        // ends in either an error or a registration request.
        storageRef.child(correo + "/" + correo + ".jpg").putBytes(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mostrarError();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // The object's download URL becomes the "foto" field sent to the server.
                        registrarFoto(correo, taskSnapshot.getMetadata().getDownloadUrl().toString());
                    }
                });
    }

    //Registra la foto en el servidor junto con nombre, apellido y app id
    private void registrarFoto(String correo, String urlFoto) {
        String url = "https://api.timeclock.example/smartimeApp/v1/enrolar";
        // JSONObject.quote escapes each value and wraps it in quotes, so a name that contains a
        // quote still yields valid JSON; a missing Nombre or Apellido is sent as "".
        String json_send = "{\"correo\":" + JSONObject.quote(correo)
                + ", \"nombre\":" + JSONObject.quote(sharedPref.getString("Nombre", ""))
                + ", \"apellido\":" + JSONObject.quote(sharedPref.getString("Apellido", ""))
                + ", \"app_id\":" + JSONObject.quote(APP_ID)
                + ", \"foto\":" + JSONObject.quote(urlFoto) + "}";
        HttpRequest.PostTask asyncTask = new HttpRequest.PostTask(new HttpRequest.PostTask.AsyncResponse() {
            @Override
            public void processFinish(String output) {
                try {
                    // El servidor responde con la foto registrada; sin ella no hay enrolamiento.
                    new JSONObject(output).getString("PHOTO");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // AccountTest reads this "1" after sign-in to tell enrolled users from new
                    // ones.
                    editor.putString("enrolado", "1");
                    editor.apply();
                    progressDialog.dismiss();
                    Intent toMain = new Intent(getApplicationContext(), MainActivity.class);
                    // If a MainActivity is already in the task, the activities above it are
                    // cleared.
                    toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toMain);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mostrarError();
                }
            }
        });
        asyncTask.execute(url, json_send);
    }

    /**
     * The shared end of both failure paths, the upload and the server reply; it closes the
     * progress dialog shown in subirFoto.
     */
    private void mostrarError() {
        progressDialog.dismiss();
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.oops))
                .setContentText(getString(R.string.enrolar_fail))
                .show();
    }
}
