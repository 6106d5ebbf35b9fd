/*
 * Shared setup and helpers for the screen tests. Every subclass test runs with AsyncTasks made
 * synchronous in their background step, and their posted results wait on the paused main looper.
 * The helpers that open a screen, click a button or press a dialog button end with esperar, so by
 * the time a helper returns, each task that the action started has finished and updated the
 * screen.
 */
package dte.com.DTEScanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the real screens; the AsyncTasks' background part runs in place, so idling the main
 * looper runs the rest. Each test uses users of its own on the stand-in server that Maven starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    /**
     * The counter is shared by every test in the JVM. Joined with nanoTime, it keeps two emails
     * apart even if the clock returns the same value twice.
     */
    static int contador = 0;

    @Before
    public void preparar() {
        // Runs before every test. AsyncTask work now runs at once on the calling thread, and only
        // the results posted to the main looper are left for esperar.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void esperar() {
        // idle() runs every task that is due now on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // The activity is resumed and then the looper is idled, so the work its creation started
        // has finished before the caller looks at it.
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        esperar();
        return activity;
    }

    /** Starts the screen that the activity started last, with that intent. */
    static Activity siguiente(Activity a) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each call moves on to the
        // next intent. If no activity was started, the intent is null and this line throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return abrir(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static Intent extras(Class<?> clase, SesionUsuario sesion_usuario) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), clase);
        // "sesion" is true exactly when a session object is given. The location extras are all
        // zero, and the method is 0.
        intent.putExtra("sesion", sesion_usuario != null);
        intent.putExtra("sesion_usuario", sesion_usuario);
        intent.putExtra("latitud", 0.0);
        intent.putExtra("longitud", 0.0);
        intent.putExtra("altitud", 0.0);
        intent.putExtra("metodo_geoposicion", 0);
        return intent;
    }

    /** A user registered on the server for this test alone. */
    static SesionUsuario nuevo_usuario() {
        String email = "u" + System.nanoTime() + "x" + (contador++) + "@example.com";
        SesionUsuario s = new SesionUsuario();
        // The server's reply to the registration is stored in the session together with the email,
        // through set_datos.
        s.set_datos(new DBServer().insert_usuario(email, "md5", "20", "m"), email);
        return s;
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static void click(Activity a, int id) {
        ((Button) a.findViewById(id)).performClick();
        esperar();
    }

    static AlertDialog dialogo() {
        // This returns the latest dialog shown in the test. If no dialog was shown, it is null and
        // titulo() and mensaje() throw.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String titulo() {
        return shadowOf(dialogo()).getTitle().toString();
    }

    static String mensaje() {
        return shadowOf(dialogo()).getMessage().toString();
    }

    static void boton_dialogo(int cual) {
        dialogo().getButton(cual).performClick();
        esperar();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
