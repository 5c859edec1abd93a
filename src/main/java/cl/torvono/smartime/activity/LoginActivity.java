/*
 * Sign-in screen that authenticates with Firebase by email and password, then pulls the user's
 * setup from the server before moving on. userLogin chains three asynchronous steps. First comes
 * the Firebase sign-in, then a POST of the email and push id to the colaboradores endpoint to
 * learn whether a photo is on record, then a second POST for company data, whose time zone and
 * Wi-Fi marking rules go into the "configuracion" preferences. Users without a photo go to
 * IntroductionActivity, while the others are marked enrolled in the "marcajes" preferences and go
 * to MainActivity. Server answers that can't be read end in mostrarErrorServidor.
 */
package cl.torvono.smartime.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cl.torvono.smartime.HttpRequest;
import cl.torvono.smartime.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * OneSignal user id, sent as app_id in both server requests. It is static, so it outlives this
     * activity instance, and it is set only when the idsAvailable callback gets a registration id.
     * If sign-in finishes before that callback, the requests carry whatever value it held then.
     */
    private static String APP_ID = "";
    private Button buttonSignIn;

    private EditText editTextEmail;

    private EditText editTextPassword;
    private FirebaseAuth firebaseAuth;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPref;
    /**
     * Both SweetAlert dialogs are built once in onCreate and reused, so every use sets the title,
     * text and confirm listener again before show.
     */
    private SweetAlertDialog sweetAlertDialogError;
    private SweetAlertDialog sweetAlertDialogSuccess;
    private TextView textViewForgotAccount;
    private TextView textViewSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, and Explode and content transitions need API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Explode());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        this.editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        this.buttonSignIn = (Button) findViewById(R.id.buttonSignin);
        this.textViewSignup = (TextView) findViewById(R.id.textViewSignup);
        this.textViewForgotAccount = (TextView) findViewById(R.id.textViewForgotAccount);
        this.sweetAlertDialogSuccess = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        this.sweetAlertDialogError = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        this.firebaseAuth = FirebaseAuth.getInstance();
        // A signed-in user skips this screen, and the OneSignal lookup is registered only when
        // nobody is signed in. finish only schedules the close, so the rest of onCreate still
        // runs.
        if (this.firebaseAuth.getCurrentUser() != null) {
            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        } else {
            // OneSignal calls back with the user id and the registration id. The user id is kept
            // only when a registration id is present, and either way the message only goes to
            // standard output.
            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                @Override
                public void idsAvailable(String userId, String registrationId) {
                    String message = "OneSignal UserID:\n" + userId + "\n\n";
                    if (registrationId != null) {
                        message = message + "Google Registration Id:\n" + registrationId;
                        APP_ID = userId;
                    } else {
                        message = message + "Google Registration Id:\nCould not subscribe for push";
                    }
                    System.out.println("ONESIGNAL" + message);
                }
            });
        }
        this.progressDialog = new ProgressDialog(this);
        this.buttonSignIn.setOnClickListener(this);
        this.textViewSignup.setOnClickListener(this);
        this.textViewForgotAccount.setOnClickListener(this);
    }

    private void userLogin() {
        String email = this.editTextEmail.getText().toString().trim();
        // Both fields are trimmed, so a password with leading or trailing spaces is sent without
        // them.
        String password = this.editTextPassword.getText().toString().trim();
        // Email is checked before password, so with both empty only the email prompt shows.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.enter_email, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();
        } else {
            this.progressDialog.setMessage(getString(R.string.login_load));
            this.progressDialog.show();
            // Passing the activity scopes the listener to this screen, so it is removed when the
            // activity stops.
            this.firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Reads the user from the shared FirebaseAuth instance, which after a
                        // successful sign-in holds the account just used.
                        FirebaseAuth user_firebase = FirebaseAuth.getInstance();
                        FirebaseUser user = user_firebase.getCurrentUser();
                        String correo = user.getEmail();
                        String url = "https://api.timeclock.example/timeclockApp/v1/colaboradores";
                        // JSONObject.quote escapes each value and wraps it in quotes, so the body
                        // stays valid JSON of the form {"correo":"...", "app_id":"..."} even for
                        // text with special characters.
                        String json_send = "{\"correo\":" + JSONObject.quote(correo) + ", \"app_id\":" + JSONObject.quote(APP_ID) + "}";
                        // The reply string arrives in processFinish. A reply that isn't a JSON
                        // object, or that lacks PHOTO, throws JSONException and ends in
                        // mostrarErrorServidor before the second request is sent.
                        HttpRequest.PostTask asyncTask = new HttpRequest.PostTask(new HttpRequest.PostTask.AsyncResponse() {
                            @Override
                            public void processFinish(String output) {
                                try {
                                    JSONObject json = new JSONObject(output);
                                    // getString turns a JSON null into the text "null", which the
                                    // photo check below depends on.
                                    final String photo = json.getString("PHOTO");
                                    // Final so the nested callback can use them. The editor
                                    // collects values and is applied only after the company reply
                                    // is parsed.
                                    final SharedPreferences sharedPrefConfig = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                                    final SharedPreferences.Editor editorConfig = sharedPrefConfig.edit();
                                    String correoActual = firebaseAuth.getCurrentUser().getEmail();
                                    String urlEmpresa = "https://api.timeclock.example/timeclockApp/v1/datosEmpresa";
                                    String json_send_empresa = "{\"correo\":" + JSONObject.quote(correoActual) + ", \"app_id\":" + JSONObject.quote(APP_ID) + "}";
                                    // Nested inside the first reply's handler, so the company
                                    // request starts only after the collaborator reply has been
                                    // parsed.
                                    HttpRequest.PostTask asyncTaskEmpresa = new HttpRequest.PostTask(new HttpRequest.PostTask.AsyncResponse() {
                                        @Override
                                        public void processFinish(String response) {
                                            try {
                                                JSONObject jsonEmpresa = new JSONObject(response);
                                                System.out.println(jsonEmpresa);
                                                // A missing key here, whether zona_horaria,
                                                // marca_wifi or marca_ssid when Wi-Fi marking is on,
                                                // throws before apply, so nothing from this reply is
                                                // saved.
                                                String zona_horaria = jsonEmpresa.getString("zona_horaria");
                                                editorConfig.putString("zona_horaria", zona_horaria);
                                                editorConfig.putInt("sincronizado", 1);
                                                // Zero turns Wi-Fi marking off. Any other number
                                                // stores 1 and keeps the marca_ssid object as JSON
                                                // text in json_ssid, so a value of 2 also stores 1.
                                                if (jsonEmpresa.getInt("marca_wifi") == 0) {
                                                    System.out.println("no marca con wifi");
                                                    editorConfig.putInt("marca_wifi", 0);
                                                } else {
                                                    String json_ssid = jsonEmpresa.getJSONObject("marca_ssid").toString();
                                                    System.out.println(json_ssid);
                                                    editorConfig.putInt("marca_wifi", 1);
                                                    editorConfig.putString("json_ssid", json_ssid);
                                                }
                                                // Applied before the photo branch, so the
                                                // configuration is kept whichever screen comes next.
                                                editorConfig.apply();
                                                // Sin foto registrada: el usuario aun debe enrolarse
                                                if (photo.trim().equals("null")) {
                                                    sweetAlertDialogSuccess.setTitleText(getString(R.string.verificacion_correcta));
                                                    sweetAlertDialogSuccess.setContentText(getString(R.string.success_login));
                                                    sweetAlertDialogSuccess.setConfirmText("Ok");
                                                    // The progress dialog stays up behind this one until
                                                    // Ok is pressed.
                                                    sweetAlertDialogSuccess.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                            progressDialog.dismiss();
                                                            Intent toIntroduction = new Intent(getApplicationContext(), IntroductionActivity.class);
                                                            // FLAG_ACTIVITY_CLEAR_TOP clears only activities
                                                            // above an existing IntroductionActivity in the
                                                            // task, and finish then removes this screen.
                                                            toIntroduction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(toIntroduction);
                                                            finish();
                                                        }
                                                    });
                                                    sweetAlertDialogSuccess.show();
                                                    return;
                                                }
                                                // Reached only by users with a photo on record.
                                                // enrolado is stored as the string "1", not as a
                                                // number.
                                                sharedPref = getSharedPreferences("marcajes", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("enrolado", "1");
                                                editor.apply();
                                                sweetAlertDialogSuccess.setTitleText(getString(R.string.verificacion_correcta));
                                                sweetAlertDialogSuccess.setContentText(getString(R.string.success_login));
                                                sweetAlertDialogSuccess.setConfirmText("Ok");
                                                sweetAlertDialogSuccess.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        progressDialog.dismiss();
                                                        Intent toMain = new Intent(getApplicationContext(), MainActivity.class);
                                                        toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(toMain);
                                                        finish();
                                                    }
                                                });
                                                sweetAlertDialogSuccess.show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                mostrarErrorServidor();
                                            }
                                        }
                                    });
                                    asyncTaskEmpresa.execute(urlEmpresa, json_send_empresa);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mostrarErrorServidor();
                                }
                            }
                        });
                        // execute takes the address first and the body second. The return skips
                        // the failure dialog below, since the success path ends in its own
                        // dialogs.
                        asyncTask.execute(url, json_send);
                        return;
                    }
                    // Reached only when the Firebase sign-in fails. Pressing Ok closes both the
                    // wait dialog and the error dialog, so the form can be sent again.
                    sweetAlertDialogError.setTitleText(getString(R.string.oops));
                    sweetAlertDialogError.setContentText(getString(R.string.login_Fail));
                    sweetAlertDialogError.setConfirmText("Ok");
                    sweetAlertDialogError.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            progressDialog.dismiss();
                            sDialog.dismissWithAnimation();
                        }
                    });
                    sweetAlertDialogError.show();
                }
            });
        }
    }

    // An answer of the server that can't be read ends the wait and says so; sign-in can be tried again.
    private void mostrarErrorServidor() {
        // The wait dialog is dismissed first so it doesn't stay open behind the error. A fresh
        // dialog is built on each call, leaving the reused success and error dialogs untouched.
        this.progressDialog.dismiss();
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.oops))
                .setContentText(getString(R.string.datos_Fail))
                .show();
    }

    @Override
    public void onClick(View view) {
        // Each view is checked in turn, and a tap matches at most one of them. The register and
        // recovery screens open with the scene transition set in onCreate.
        if (view == this.buttonSignIn) {
            userLogin();
        }
        if (view == this.textViewSignup) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this);
            Intent transitionIntent = new Intent(this, RegisterActivity.class);
            startActivity(transitionIntent, options.toBundle());
        }
        if (view == this.textViewForgotAccount) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this);
            Intent transitionIntent = new Intent(this, ForgotActivity.class);
            startActivity(transitionIntent, options.toBundle());
        }
    }
}
