/*
 * Registration screen: it creates an email and password account in FirebaseAuth. Both fields are
 * trimmed, and an empty one is refused with a toast before any network call. On success the screen
 * finishes and opens MainActivity with the new user signed in. On failure it shows an error dialog
 * and stays, as when the email already has an account. The sign-in link closes this screen and
 * opens LoginActivity.
 */
package cl.torvono.smartime.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cl.torvono.smartime.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Pantalla de registro: crea la cuenta con correo y contraseña en FirebaseAuth y sigue a
 * MainActivity con el usuario ya ingresado.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    //defining views
    private Button buttonSignup;
    /**
     * The email and password inputs that registerUser reads and trims.
     */
    private EditText editTextEmail;
    private EditText editTextPassword;
    private TextView textViewSignin;

    private ProgressDialog progressDialog;

    /**
     * FirebaseAuth instance that creates the account; after a successful creation the new user is
     * the current user.
     */
    private FirebaseAuth firebaseAuth;

    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before content is set, so this block comes before
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        firebaseAuth = FirebaseAuth.getInstance();

        // Created once per screen and shown while the account is being created; both outcomes in
        // onComplete close it.
        progressDialog = new ProgressDialog(this);

        buttonSignup = (Button) findViewById(R.id.buttonSignup);

        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        textViewSignin = (TextView) findViewById(R.id.textViewSignin);

        // The activity itself handles both clicks; onClick tells them apart by view identity.
        buttonSignup.setOnClickListener(this);
        textViewSignin.setOnClickListener(this);
    }

    //Metodo que crea la cuenta con correo y contraseña
    private void registerUser() {
        String email = editTextEmail.getText().toString().trim();
        // The password is trimmed as well, so " " counts as empty and spaces at either end are
        // never part of the stored password.
        String password = editTextPassword.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.enter_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();
            return;
        }
        //Muestra mensaje cargando...
        progressDialog.setMessage(getString(R.string.register_load));
        progressDialog.show();

        // The listener is registered with this activity, so Firebase drops it when the activity
        // stops and it cannot run on a stopped screen.
        firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Closed before the outcome is checked, so neither success nor failure
                        // leaves the spinner on screen.
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            // Finishing first keeps the registration screen off the back stack,
                            // and startActivity still runs after finish.
                            finish();
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        } else {
                            // The error is shown on this screen, and the typed email and password
                            // stay so the user can retry.
                            new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.oops))
                                    .setContentText(getString(R.string.register_Fail))
                                    .show();
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // The two checks are independent, but a view can match only one of them.
        if (view == buttonSignup) {
            registerUser();
        }
        if (view == textViewSignin) {
            finish();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
    }
}
