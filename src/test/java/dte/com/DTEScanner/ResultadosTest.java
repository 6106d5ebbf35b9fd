/*
 * Robolectric tests of the result screens that Home opens for each kind of content. Each test
 * reads content as a guest through LecturaTest.leer and checks the screen class. It then compares
 * the type label and result text, presses row buttons by their label and compares the intents they
 * start. atras_vuelve_a_home checks that the back key returns to Home without a session and
 * finishes the screen. tipos_del_detector instead drives ResultDetectorType on a bare Activity and
 * checks which branch each content takes.
 */
package dte.com.DTEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dte.com.DTEScanner.results.ResultDetectorType;
import dte.com.DTEScanner.results.activities.ResultMeCard;
import dte.com.DTEScanner.results.activities.ResultSMS;
import dte.com.DTEScanner.results.activities.ResultTel;
import dte.com.DTEScanner.results.activities.ResultText;
import dte.com.DTEScanner.results.activities.ResultVCard;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResultadosTest extends Base {

    /** Reads the content in Home as a guest and opens the result screen that Home starts. */
    static Activity resultado(String contenido, Class<?> pantalla) throws Exception {
        // siguiente(home) is the activity Home started for this content, and its exact class must
        // match pantalla.
        Home home = LecturaTest.leer(null, contenido);
        Activity a = siguiente(home);
        assertEquals(pantalla, a.getClass());
        return a;
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the button with that text in the button rows and returns the intent it started. */
    static Intent pulsar(Activity a, String boton) {
        // Buttons are spread over two rows, which are searched in order, and the first one whose
        // text matches is clicked. Every child is cast to Button, so a child of another kind
        // throws ClassCastException. A label in neither row ends in the AssertionError below.
        for (int fila : new int[]{R.id.linearLayout_br1, R.id.linearLayout_br2}) {
            LinearLayout l = a.findViewById(fila);
            for (int i = 0; i < l.getChildCount(); i++) {
                if (((Button) l.getChildAt(i)).getText().toString().equals(boton)) {
                    l.getChildAt(i).performClick();
                    esperar();
                    // This is the intent the click started. For a button that opens a dialog it
                    // can be null, as with "Llamar" for a vCard with two numbers.
                    return shadowOf(a).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("sin botón " + boton);
    }

    static void atras_vuelve_a_home(Activity a) {
        // onKeyDown is called directly, so the screen's own key handling runs without dispatch
        // through the window.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // The default of true makes the assert fail when the "sesion" extra is missing, not only
        // when it is true.
        assertFalse(home.getBooleanExtra("sesion", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void texto_muestra_el_contenido_con_enlaces() throws Exception {
        Activity a = resultado("Hola, visita www.example.com", ResultText.class);
        assertEquals("TEXTO", texto(a, R.id.textView_tipo_contenido));
        assertEquals("Hola, visita www.example.com", texto(a, R.id.textView_resultado));
        assertTrue(((TextView) a.findViewById(R.id.textView_resultado)).getUrls().length > 0);
        atras_vuelve_a_home(a);
    }

    @Test
    public void telefono_guardar_llamar_y_sms() throws Exception {
        Activity a = resultado("TEL:5551234", ResultTel.class);
        // The screen prefixes "TEL: " to the number, while each intent carries the bare number.
        assertEquals("TEL: 5551234", texto(a, R.id.textView_resultado));
        // "Guardar" is expected to fill the contact-insert PHONE extra, and "Llamar" to dial
        // rather than call.
        assertEquals("5551234", pulsar(a, "Guardar").getStringExtra(ContactsContract.Intents.Insert.PHONE));
        Intent llamar = pulsar(a, "Llamar");
        assertEquals(Intent.ACTION_DIAL, llamar.getAction());
        assertEquals("tel:5551234", llamar.getDataString());
        assertEquals("smsto:5551234", pulsar(a, "SMS").getDataString());
        atras_vuelve_a_home(a);
    }

    @Test
    public void sms_numero_y_mensaje() throws Exception {
        Activity a = resultado("SMSTO:5551234:Hola amigo", ResultSMS.class);
        // The SMSTO content is split at its colons into the number and the message body. The body
        // is then passed on as "sms_body".
        assertEquals("TEL: 5551234\n\nMensaje: Hola amigo", texto(a, R.id.textView_resultado));
        Intent sms = pulsar(a, "SMS");
        assertEquals("smsto:5551234", sms.getDataString());
        assertEquals("Hola amigo", sms.getStringExtra("sms_body"));
        assertEquals("tel:5551234", pulsar(a, "Llamar").getDataString());
        atras_vuelve_a_home(a);
    }

    @Test
    public void vcard_campos_botones_y_eleccion_entre_varios_numeros() throws Exception {
        Activity a = resultado("BEGIN:VCARD\nVERSION:3.0\nN:Pérez;Juan\nORG:DTE\nTITLE:Ingeniero\nTEL:5551234\nTEL:5559876\n"
                + "EMAIL:juan@example.com\nURL:http://www.example.com/tienda\nEND:VCARD", ResultVCard.class);
        assertEquals("VCARD", texto(a, R.id.textView_tipo_contenido));
        String r = texto(a, R.id.textView_resultado);
        // The full text is passed as the assert message, so a failure shows what the screen
        // printed. The N field "Pérez;Juan" is shown with the given name first.
        assertTrue(r, r.contains("Juan Pérez\nDTE\nIngeniero\njuan@example.com\n5551234\n5559876\nhttp://www.example.com/tienda"));
        Intent guardar = pulsar(a, "Guardar");
        assertEquals("Juan Pérez", guardar.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // With two TEL lines, the second number goes into SECONDARY_PHONE.
        assertEquals("5559876", guardar.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        assertEquals("juan@example.com", guardar.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("DTE", guardar.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("Ingeniero", guardar.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        // With two numbers "Llamar" opens a chooser, so its return value is ignored. Item 1
        // selects the second number.
        pulsar(a, "Llamar");
        shadowOf(dialogo()).clickOnItem(1);
        assertEquals("tel:5559876", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("mailto:juan@example.com", pulsar(a, "Email").getDataString());
        Intent navegar = pulsar(a, "Navegar");
        assertEquals(Home.class.getName(), navegar.getComponent().getClassName());
        // "Navegar" sends the vCard's URL back to Home as a new "scan" instead of opening a
        // browser.
        assertEquals("http://www.example.com/tienda", navegar.getStringExtra("scan"));
    }

    @Test
    public void mecard_campos_y_botones() throws Exception {
        Activity a = resultado("MECARD:N:Perez,Juan;TEL:5551234;EMAIL:juan@example.com;NOTE:Cliente;;", ResultMeCard.class);
        assertEquals("MECARD", texto(a, R.id.textView_tipo_contenido));
        // "N:Perez,Juan" becomes "Juan Perez". The lines follow in the order name, email, phone,
        // note, each ending in a newline.
        assertEquals("Juan Perez\njuan@example.com\n5551234\nCliente\n", texto(a, R.id.textView_resultado));
        Intent guardar = pulsar(a, "Guardar");
        assertEquals("Juan Perez", guardar.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("5551234", guardar.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Cliente", guardar.getStringExtra(ContactsContract.Intents.Insert.NOTES));
        assertEquals("smsto:5551234", pulsar(a, "SMS").getDataString());
        assertEquals("mailto:juan@example.com", pulsar(a, "Email").getDataString());
        atras_vuelve_a_home(a);
    }

    @Test
    public void tipos_del_detector() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] casos = {
                {"http://www.example.com", "url"},
                {"Ver https://a.example y nada más", "url en texto"},
                {"http://a.example http://b.example", ResultText.class.getName()},
                {"Http://a.example", ResultText.class.getName()},
                {"begin:VCARD\nN:A\nEND:VCARD", ResultVCard.class.getName()},
                {"tel:1", ResultTel.class.getName()},
                {"smsto:1:hola", ResultSMS.class.getName()},
                {"mecard:N:A;;", ResultMeCard.class.getName()},
                {"MECARD:N:A;URL:http://a.example;;", ResultMeCard.class.getName()},
        };
        for (String[] caso : casos) {
            // A bare Activity stands in for the caller. The arguments after it are passed as null,
            // false and zeros.
            ResultDetectorType d = new ResultDetectorType(caso[0], a, null, false, 0, 0, 0, 0);
            d.detect_type();
            // caso[0] is the failure message, and the expected tag must match the branch that the
            // detector chose.
            if (d.isURI()) assertEquals(caso[0], "url", caso[1]);
            else if (d.isURI_on_text()) assertEquals(caso[0], "url en texto", caso[1]);
            else {
                // Only contents that are neither a URL nor a URL in text reach show_result.
                // show_result must then start exactly the class named in the case.
                d.show_result();
                assertEquals(caso[0], caso[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
