/*
 * First-run screen that asks for a first name and a surname, keeps them in the "marcajes" shared
 * preferences and then offers a way into EnrolarActivity. The save button passes the trimmed
 * fields to guardarDatos. It stores the name and, only when the surname is also filled in, stores
 * that too and swaps the data form for the intro layout. The start button opens EnrolarActivity
 * with a scene transition, which uses the Explode exit transition set in onCreate on API 21 and
 * later.
 */
package cl.torvono.smartime.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cl.torvono.smartime.R;

public class IntroductionActivity extends AppCompatActivity {

    private ImageView imageView;
    private ImageButton buttonComenzar;
    private LinearLayout linearLayout;
    private RelativeLayout relativeLayout;

    private EditText  editTextNombre, editTextApellido;
    private SharedPreferences sharedPref;
    private Button button;
    protected void onCreate(Bundle savedInstanceState) {
        // The feature request and the exit transition must come before setContentView. Explode and
        // content transitions are API 21 features, hence the version check.
        if (Build.VERSION.SDK_INT >= 21){
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Explode());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);


        imageView = (ImageView) findViewById(R.id.intro_enrolamiento);
        buttonComenzar = (ImageButton) findViewById(R.id.buttonEmpezar);
        button = (Button) findViewById(R.id.button2);
        linearLayout = (LinearLayout) findViewById(R.id.datosLayout);
        relativeLayout = (RelativeLayout) findViewById(R.id.introLayout);

        // Bloque para editar y guardar nombre y apellido ingresado por primera vez a través de las SharedPreferences
        editTextNombre = (EditText) findViewById(R.id.editTextNombre);
        editTextApellido = (EditText) findViewById(R.id.editTextApellido);

        // Both fields are trimmed here, so entries made only of spaces reach guardarDatos as
        // empty.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nombre = editTextNombre.getText().toString().trim();
                String apellido = editTextApellido.getText().toString().trim();
                guardarDatos(nombre,apellido);
            }
        });

        buttonComenzar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The scene transition plays the Explode exit set in onCreate, where the API level
                // allows it.
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(IntroductionActivity.this);
                Intent transitionIntent = new Intent(IntroductionActivity.this, EnrolarActivity.class);
                startActivity(transitionIntent, options.toBundle());

            }
        });

    }
    //Guarda el nombre y apellido ingresado por primera vez a través de las SharedPreferences
    private void guardarDatos(String nombre, String apellido) {

        // The checks run name first, then surname. For example, name "Ana" with an empty surname
        // stores Nombre, shows the surname warning and leaves the form visible. The next press
        // writes Nombre again before adding Apellido.
        if (TextUtils.isEmpty(nombre)) {
            //if value is empty
            //toasting a message
            Toast.makeText(this, "Debe ingresar un nombre", Toast.LENGTH_SHORT).show();
        } else {
            sharedPref = getSharedPreferences("marcajes", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("Nombre", nombre);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, so a later read in this process already sees the name.
            editor.apply();

            if (TextUtils.isEmpty(apellido)) {
                //if value is empty
                //toasting a message
                Toast.makeText(this, "Debe ingresar apellido", Toast.LENGTH_SHORT).show();
            } else {
                sharedPref = getSharedPreferences("marcajes", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("Apellido", apellido);
                editor.apply();
                // The form is hidden and the intro layout shown only once both values are saved.
                linearLayout.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
