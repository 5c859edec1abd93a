/*
 * Boots the app's launch path under Robolectric against a local backend and reports where it
 * lands. The launcher intent is followed through activities that forward and finish, and the last
 * one is driven to visible. The main looper is then drained so that posted callbacks have run
 * before the view tree is printed and drawn.
 */
package cl.torvono.smartime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, under Robolectric: the backend stand-in on 127.0.0.1 with the
 * app's smartime.api setting pointing at it, the Application, the launcher activity, and in place
 * of an activity that finishes in onCreate the one it started. It prints the texts of the screen
 * it lands on and saves it as target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, and url() reports the port it took, so the
        // property is set before any activity can read it.
        BackendStandIn backend = BackendStandIn.start(new File("stubs/backend/datos.json"), 0);
        System.setProperty("smartime.api", backend.url());
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller;
        // Each pass creates the activity named by the intent and follows the intent it started if
        // it finished itself. For example, a splash that forwards to a login screen takes two
        // passes.
        while (true) {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (!controller.get().isFinishing() || next == null) {
                break;
            }
            intent = next;
        }
        controller.start().postCreate(null).resume().visible();
        // Runs the tasks posted to the main looper, such as the stubs' onConnected and onMapReady
        // deliveries, so the screen already shows their effects.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("Pantalla: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: target/start.png");
        backend.stop();
    }

    /**
     * Walks the tree depth-first. A view that is not VISIBLE returns before its children, so a
     * hidden layout hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Example: empty text with the hint Correo prints [Correo], while empty text with no
            // hint gives an empty string, which is skipped.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        // Buttons and EditTexts are TextView subclasses, so their labels and contents print too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
