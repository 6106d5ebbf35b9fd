package dte.com.DTEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InicioSesionTest extends Base {

    static DTEScanner login() {
        // The plain intent carries no session extras, so the screen depends only on what is stored
        // locally.
        return abrir(DTEScanner.class, new Intent(RuntimeEnvironment.getApplication(), DTEScanner.class));
    }

    @Test
    public void inicio_sin_sesion_ofrece_los_emails_guardados_en_orden() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        db.insert_Usuario("2", "zoe@example.com");
        // zoe is inserted first, yet ana is expected at position 0.
        db.insert_Usuario("1", "ana@example.com");
        db.close();
        DTEScanner a = login();
        ListView emails = a.findViewById(R.id.listView_emails);
        assertEquals(2, emails.getAdapter().getCount());
        assertEquals("ana@example.com", emails.getAdapter().getItem(0));
        assertEquals("zoe@example.com", emails.getAdapter().getItem(1));
        // The saved emails list is shown once the email field has focus.
        a.findViewById(R.id.editText_email).requestFocus();
        assertTrue(visible(a, R.id.listView_emails));
    }

    /** Starts the app with the user's session stored; it syncs and opens Home. */
    static Home home_con_sesion_guardada(SesionUsuario s) throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // With a stored session, the start screen syncs the history and starts Home, and siguiente
        // then opens Home.
        db.insert_Sesion(s.userID, s.email);
        db.close();
        return (Home) siguiente(login());
    }

    @Test
    public void inicio_con_sesion_guardada_sincroniza_y_abre_home() throws Exception {
        SesionUsuario s = nuevo_usuario();
        new DBServer().update_historial(s.userID, HistorialTest.TIENDA);
        Home home = home_con_sesion_guardada(s);
        assertEquals(s.email.substring(0, s.email.indexOf("@")), ((TextView) home.findViewById(R.id.textView_bienvenido)).getText().toString());
        // The sync pulled TIENDA from the server into the local database with the campaign
        // "Tienda".
        assertEquals("Tienda", LecturaTest.fila(s, HistorialTest.TIENDA).getString(1));
    }

    @Test
    public void login_guarda_sesion_y_usuario_y_saluda() throws Exception {
        DTEScanner a = login();
        escribir(a, R.id.editText_email, "ana@example.com");
        escribir(a, R.id.editText_passwd, "secreta");
        click(a, R.id.button_login);
        Home home = (Home) siguiente(a);
        assertEquals("ana", ((TextView) home.findViewById(R.id.textView_bienvenido)).getText().toString());
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.get_Sesion();
        assertEquals("ana@example.com", c.getString(1));
        // The stored session keeps a user id 40 characters long, together with the email.
        assertEquals(40, c.getString(0).length());
        // The email is also saved as a known user, which is what feeds the list checked in the
        // first test.
        assertTrue(db.existe_usuario("ana@example.com"));
        db.close();
    }

    @Test
    public void login_con_datos_erroneos_o_incompletos_avisa_y_limpia() {
        DTEScanner a = login();
        escribir(a, R.id.editText_email, "ana@example.com");
        escribir(a, R.id.editText_passwd, "otra");
        // A wrong password shows "Datos incorrectos" and clears the email field. The second click,
        // with an empty email, shows "Error en el envío", and the screen stays open.
        click(a, R.id.button_login);
        assertEquals("Datos incorrectos", titulo());
        assertEquals("", ((TextView) a.findViewById(R.id.editText_email)).getText().toString());
        click(a, R.id.button_login);
        assertEquals("Error en el envío", titulo());
        assertFalse(a.isFinishing());
    }

    @Test
    public void cambio_de_contrasena() {
        DTEScanner a = login();
        escribir(a, R.id.editText_email, "ana@example.com");
        // The tests cover three cases: a registered email gets the mail notice, an unknown one is
        // refused, and an empty field asks for the email first.
        click(a, R.id.button_cambiar_passwd);
        assertEquals("Se ha mandado un correo a su cuenta de email para el cambio de su contraseña", mensaje());
        escribir(a, R.id.editText_email, "nadie@example.com");
        click(a, R.id.button_cambiar_passwd);
        assertEquals("Cuenta de email no registrada, no se puede solicitar el cambio de contraseña", mensaje());
        click(a, R.id.button_cambiar_passwd);
        assertEquals("Para cambiar su contraseña ingrese primero su cuenta de correo en el campo de email", mensaje());
    }

    static Registro registro() throws Exception {
        DTEScanner a = login();
        click(a, R.id.button_registro);
        return (Registro) siguiente(a);
    }

    static void aceptar_terminos(Registro r) {
        click(r, R.id.button_terminos);
        boton_dialogo(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void registro_crea_el_usuario_y_abre_home_con_sesion() throws Exception {
        Registro r = registro();
        String email = "nuevo" + System.nanoTime() + "@example.com";
        escribir(r, R.id.editText_email, email);
        escribir(r, R.id.editText_passwd, "clave");
        escribir(r, R.id.editText_passwd2, "clave");
        click(r, R.id.button_m);
        ListView edades = r.findViewById(R.id.listView_edades);
        // Position 25 of the age list selects the age "30".
        edades.performItemClick(edades.getAdapter().getView(25, null, edades), 25, 25);
        assertEquals("30", ((TextView) r.findViewById(R.id.textView_edad)).getText().toString());
        aceptar_terminos(r);
        click(r, R.id.button_registrar);
        Intent home = shadowOf(r).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        SesionUsuario s = (SesionUsuario) home.getSerializableExtra("sesion_usuario");
        assertEquals(email, s.email);
        // Logging in with that fixed password string returns the same user id as the session that
        // was passed to Home.
        assertEquals(s.userID, new DBServer().autentificar_usuario(email, "fbc71ce36cc20790f2eeed2197898e71"));
    }

    @Test
    public void registro_rechaza_campos_invalidos_y_email_registrado() throws Exception {
        Registro r = registro();
        // An email with no dot after "@" fails. Its hint becomes "Inválido" and the dialog reads
        // "Campos incompletos".
        escribir(r, R.id.editText_email, "ana@example");
        escribir(r, R.id.editText_passwd, "a");
        escribir(r, R.id.editText_passwd2, "a");
        aceptar_terminos(r);
        click(r, R.id.button_registrar);
        assertEquals("Campos incompletos", titulo());
        assertEquals("Inválido", ((TextView) r.findViewById(R.id.editText_email)).getHint().toString());
        escribir(r, R.id.editText_email, "ana@example.com");
        escribir(r, R.id.editText_passwd, "a");
        escribir(r, R.id.editText_passwd2, "b");
        click(r, R.id.button_registrar);
        // Passwords that do not match are flagged through the second field's hint.
        assertEquals("coincidir", ((TextView) r.findViewById(R.id.editText_passwd2)).getHint().toString());
        escribir(r, R.id.editText_passwd, "a");
        escribir(r, R.id.editText_passwd2, "a");
        // Tapping the terms button while the terms are accepted clears the acceptance, so the form
        // is incomplete again.
        click(r, R.id.button_terminos);
        click(r, R.id.button_registrar);
        assertEquals("Campos incompletos", titulo());
        aceptar_terminos(r);
        click(r, R.id.button_registrar);
        // With every field valid, the server refuses the email because it is already registered.
        assertEquals("Usuario con mismos datos ya registrado", mensaje());
    }

    @Test
    public void terminos_del_servidor_aceptar_y_no_aceptar() throws Exception {
        Registro r = registro();
        click(r, R.id.button_terminos);
        // The dialog's body comes from the server and must contain the terms text.
        TextView cuerpo = shadowOf(dialogo()).getView().findViewById(R.id.text_body);
        assertTrue(cuerpo.getText().toString().contains("El uso de DTEScanner implica la aceptación de estos términos"));
        boton_dialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(visible(r, R.id.image_check_terminos));
        click(r, R.id.button_terminos);
        // A second tap on the button clears the check without opening the dialog. The negative
        // button leaves it cleared.
        assertFalse(visible(r, R.id.image_check_terminos));
        click(r, R.id.button_terminos);
        boton_dialogo(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(visible(r, R.id.image_check_terminos));
    }

    @Test
    public void invitado_registrate_y_cancelar() throws Exception {
        Registro r = registro();
        click(r, R.id.button_invitado);
        Home home = (Home) siguiente(r);
        // A guest reaches Home with the history button disabled.
        assertFalse(home.findViewById(R.id.button_historial).isEnabled());
        click(home, R.id.button_registrate);
        r = (Registro) siguiente(home);
        click(r, R.id.button_cancelar);
        // Cancel returns to the start screen and finishes Registro.
        assertEquals(DTEScanner.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    @Test
    public void logout_borra_la_sesion_y_abre_login() throws Exception {
        Home home = home_con_sesion_guardada(nuevo_usuario());
        click(home, R.id.button_logout);
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // Logout deletes the stored session row before it opens the start screen.
        assertEquals(0, db.get_Sesion().getCount());
        db.close();
        assertTrue(siguiente(home) instanceof DTEScanner);
    }

    @Test
    public void cerrar_termina_cada_pantalla() throws Exception {
        DTEScanner a = login();
        click(a, R.id.button_cerrar);
        assertTrue(a.isFinishing());
        Registro r = registro();
        click(r, R.id.button_cerrar);
        assertTrue(r.isFinishing());
        // Home is opened without a session, so "sesion" is false.
        Home home = abrir(Home.class, extras(Home.class, null));
        click(home, R.id.button_cerrar);
        assertTrue(home.isFinishing());
    }
}
