/*
 * Builds the activity named by the app's launcher intent through its full start lifecycle. It then
 * prints the activity's class and walks its content view tree, printing every view that has an id.
 * For a TextView it also prints the text and any hint, and it marks views that are not visible.
 * The test makes no assertions and passes unless startup throws.
 */
package dte.com.DTEScanner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: the launcher activity from the manifest, then prints what the
 * first screen shows. Run: mvn -q test -Dtest=Arranque (surefire's ordinary run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible, as a real launch does.
        Activity activity = Robolectric.buildActivity(clase, lanzador).setup().get();
        System.out.println("Pantalla: " + activity.getClass().getSimpleName());
        imprimir(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private void imprimir(View v) {
        // Views with no id, and the content frame itself, are not printed, but their children are
        // still visited below. The output is in depth-first order, with each parent printed before
        // its children.
        if (v.getId() != View.NO_ID && v.getId() != android.R.id.content) {
            String texto = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
                    + (((TextView) v).getHint() != null ? " (" + ((TextView) v).getHint() + ")" : "") : "";
            System.out.println("  " + v.getResources().getResourceEntryName(v.getId()) + " ["
                    + v.getClass().getSimpleName() + "]" + texto + (v.getVisibility() == View.VISIBLE ? "" : " (oculto)"));
        }
        if (v instanceof ViewGroup) {
            // The method recurses into every child of each group, so the whole tree under the
            // content frame is printed.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
