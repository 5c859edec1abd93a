/*
 * Screen that sends a password reset email through Firebase Authentication to the address typed
 * in. A tap on the recover button runs recoverPassword, which checks the field, shows a progress
 * dialog and waits for the reset request. A sent email returns the user to LoginActivity, while a
 * failed one keeps them here to try again. The sign-in link goes back to LoginActivity without
 * sending anything, and a user who is already signed in is sent on to MainActivity.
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotActivity extends AppCompatActivity implements View.OnClickListener{
    //defining views
    private Button buttonRecover;
    private EditText editTexEmail;
    private TextView textViewSignin;

    private ProgressDialog progressDialog;

    private FirebaseAuth firebaseAuth;

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView. Content transitions exist only from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        // finish only schedules the close, so for a signed-in user the rest of onCreate still runs
        // after the redirect.
        firebaseAuth = FirebaseAuth.getInstance();

        //if getCurrentUser does not returns null
        if(firebaseAuth.getCurrentUser() != null){
            //that means user is already logged in
            //so close this activity
            finish();

            //and open main activity
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }

        progressDialog = new ProgressDialog(this);

        buttonRecover = (Button) findViewById(R.id.buttonRecovery);

        editTexEmail = (EditText) findViewById(R.id.editTextEmail);

        textViewSignin = (TextView) findViewById(R.id.textViewSignin);

        buttonRecover.setOnClickListener(this);
        textViewSignin.setOnClickListener(this);
    }

    //Metodo que envia el correo para recuperar la contraseña
    private void recoverPassword(){
        // Surrounding spaces are trimmed, so an entry of only spaces counts as empty and is
        // rejected before any request is made.
        String email = editTexEmail.getText().toString().trim();
        //checking if the email is empty
        if(TextUtils.isEmpty(email)){
            //if the value is empty
            //Seteando el mensaje
            Toast.makeText(this, R.string.enter_email, Toast.LENGTH_SHORT).show();
            return;
        }
        //Muestra mensaje cargando...
        progressDialog.setMessage(getString(R.string.sending_email));
        // The dialog stays up until the reset request completes, in either outcome.
        progressDialog.show();

        // Both branches dismiss the progress dialog; only a sent email moves on to LoginActivity.
        firebaseAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()){
                            progressDialog.dismiss();
                            Toast.makeText(ForgotActivity.this, R.string.email_sent, Toast.LENGTH_SHORT).show();
                            // Finishing before the start keeps this screen off the back stack, so
                            // pressing back from the login screen doesn't return here.
                            finish();
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(ForgotActivity.this, R.string.email_Fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Each view is checked in turn, and a tap matches at most one of them.
        if (view == buttonRecover) {
            recoverPassword();
        }
        if (view == textViewSignin) {
            finish();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
    }
}
