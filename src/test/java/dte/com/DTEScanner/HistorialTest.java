/*
 * Tests of the history screen. Readings are written straight into the local database through
 * DBAdapter, and the screen is opened with the user's session extras. Rows are read back through
 * the list's adapter, the dialog buttons act on a row, and menu items 100 and 200 act on the whole
 * list. Server state is checked by sending update_historial with a null history and comparing the
 * reply text, whose entries look like "::CODE,campaign,flag;". Each test registers a new user, so
 * the tests' rows do not mix.
 */
package dte.com.DTEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HistorialTest extends Base {
    static final String TIENDA = "http://www.example.com/tienda";
    /**
     * The code in the query string, PROMO1, is the id under which the tests add this reading to
     * the server's history.
     */
    static final String PROMO = "http://m.qrapp.example/index.php?C=PROMO1";

    /**
     * An access count of "-1" marks a reading that has not been opened yet. As seen in the tests
     * below, such rows read "Nuevo" until they are connected.
     */
    static void guardar(SesionUsuario s, String codigo, String accesos, String favorite, String campaign) {
        DBAdapter db = new DBAdapter(LecturaTest.app());
        db.open();
        db.insert_historial(s.userID, codigo, "QR", accesos, null, favorite, campaign);
        db.close();
    }

    static Historial historial(SesionUsuario s) {
        // The screen is opened with the session extras from Base, so "sesion" is true.
        return abrir(Historial.class, extras(Historial.class, s));
    }

    static View fila(Historial h, int i) {
        ListView lv = h.findViewById(R.id.listView_historial);
        // getView with a null view builds a new row each time, so it reflects the adapter's
        // current data.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Each row as "campaign|favorite mark|date present". */
    static List<String> filas(Historial h) {
        ListView lv = h.findViewById(R.id.listView_historial);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = fila(h, i);
            filas.add(((TextView) v.findViewById(R.id.text_1)).getText() + "|"
                    + (((ImageView) v.findViewById(R.id.image_2)).getDrawable() != null ? "favorito" : "-"));
        }
        return filas;
    }

    static void opciones(Historial h, int i) {
        ((ListView) h.findViewById(R.id.listView_historial)).performItemClick(null, i, i);
        esperar();
    }

    static String accesos(SesionUsuario s, String codigo) {
        Cursor c = LecturaTest.fila(s, codigo);
        // Returns null when no row exists. Otherwise it returns column 0, which the tests treat as
        // the access count.
        return c.getCount() == 0 ? null : c.getString(0);
    }

    static String servidor(SesionUsuario s) {
        return new DBServer().update_historial(s.userID, null);
    }

    @Test
    public void lista_las_lecturas_mas_nuevas_primero() {
        SesionUsuario s = nuevo_usuario();
        guardar(s, "http://www.youtube.com/watch?v=abc123", "1", "1", "Video demo");
        guardar(s, TIENDA, "1", "0", "(null)");
        guardar(s, "http://www.example.com/nueva", "-1", "0", null);
        Historial h = historial(s);
        // The list shows the newest reading first. A null campaign and the text "(null)" both show
        // as "Nuevo".
        assertEquals(List.of("Nuevo|-", "Nuevo|-", "Video demo|favorito"), filas(h));
        assertNotNull(((TextView) fila(h, 0).findViewById(R.id.text_2)).getText());
        // The video reading gets iconocamara, and the plain web reading gets iconoweb.
        assertEquals(R.drawable.iconocamara, shadowOf(((ImageView) fila(h, 2).findViewById(R.id.image_1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.iconoweb, shadowOf(((ImageView) fila(h, 1).findViewById(R.id.image_1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void conectar_abre_la_redireccion_y_cuenta_el_acceso() {
        SesionUsuario s = nuevo_usuario();
        guardar(s, TIENDA, "-1", "0", null);
        Historial h = historial(s);
        opciones(h, 0);
        assertEquals("Nuevo", mensaje());
        // The positive button opens the stored address with ACTION_VIEW. It also raises the count
        // from -1 to 1, and the row then reads "Tienda". A second connect brings the count to 2.
        boton_dialogo(DialogInterface.BUTTON_POSITIVE);
        Intent navegador = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(TIENDA, navegador.getDataString());
        assertEquals("1", accesos(s, TIENDA));
        assertEquals(List.of("Tienda|-"), filas(h));
        opciones(h, 0);
        boton_dialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", accesos(s, TIENDA));
    }

    @Test
    public void conectar_un_video_nuevo_guarda_su_miniatura() {
        SesionUsuario s = nuevo_usuario();
        String video = "http://www.youtube.com/watch?v=abc123";
        guardar(s, video, "-1", "0", null);
        Historial h = historial(s);
        opciones(h, 0);
        boton_dialogo(DialogInterface.BUTTON_POSITIVE);
        // The video is opened at its mobile address. After the connect, column 3 of the stored row
        // holds image bytes.
        assertEquals("http://m.youtube.com/watch?v=abc123", shadowOf(h).getNextStartedActivity().getDataString());
        assertEquals("1", accesos(s, video));
        assertNotNull(LecturaTest.fila(s, video).getBlob(3));
    }

    @Test
    public void share_ofrece_la_imagen_del_codigo() {
        SesionUsuario s = nuevo_usuario();
        guardar(s, TIENDA, "1", "0", "Tienda");
        Historial h = historial(s);
        opciones(h, 0);
        // The neutral button shares the code as a JPEG. The intent is a chooser that wraps a send
        // intent, whose stream is a media store content URI.
        boton_dialogo(DialogInterface.BUTTON_NEUTRAL);
        Intent selector = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", enviar.getType());
        Uri imagen = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(imagen.toString().startsWith("content://media/"));
    }

    @Test
    public void marcar_y_desmarcar_favorito_en_el_servidor_y_en_la_lista() {
        SesionUsuario s = nuevo_usuario();
        new DBServer().update_historial(s.userID, "PROMO1");
        guardar(s, PROMO, "1", "0", "Promo verano");
        Historial h = historial(s);
        opciones(h, 0);
        boton_dialogo(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Promo verano|favorito"), filas(h));
        assertEquals("::PROMO1,Promo verano,1;", servidor(s));
        opciones(h, 0);
        // Once a row is a favorite, the same negative button reads "Unset Favorito" and clears the
        // mark.
        assertEquals("Unset Favorito", dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        boton_dialogo(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Promo verano|-"), filas(h));
        assertEquals("::PROMO1,Promo verano,0;", servidor(s));
        guardar(s, TIENDA, "1", "0", "Tienda");
        h = historial(s);
        opciones(h, 0);
        boton_dialogo(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Error en el servidor", titulo());
        assertEquals(List.of("Tienda|-", "Promo verano|-"), filas(h));
    }

    @Test
    public void borrar_historial_conserva_los_favoritos() {
        SesionUsuario s = nuevo_usuario();
        // Both codes are sent as one comma-joined history, and only PROMO1 is marked as a favorite
        // on the server.
        new DBServer().update_historial(s.userID, TIENDA + ",PROMO1");
        new DBServer().set_favorite_historial(s.userID, "PROMO1");
        guardar(s, TIENDA, "1", "0", "Tienda");
        guardar(s, PROMO, "1", "1", "Promo verano");
        Historial h = historial(s);
        // Menu item 100 clears the history. Only the favorite row is left, both locally and in the
        // server's reply.
        assertTrue(shadowOf(h).clickMenuItem(100));
        esperar();
        assertEquals(List.of("Promo verano|favorito"), filas(h));
        assertEquals(TIENDA + ";::PROMO1,Promo verano,1;", servidor(s));
    }

    @Test
    public void sincronizar_sube_las_lecturas_nuevas_y_aplica_la_lista_del_servidor() {
        SesionUsuario s = nuevo_usuario();
        guardar(s, TIENDA, "-1", "0", null);
        Historial h = historial(s);
        // Menu item 200 runs a sync. The new reading, with count -1, is uploaded, and it comes
        // back with the campaign "Tienda" and a count of 1.
        assertTrue(shadowOf(h).clickMenuItem(200));
        esperar();
        assertEquals(List.of("Tienda|-"), filas(h));
        assertEquals("1", accesos(s, TIENDA));
        assertEquals("::" + TIENDA + ",Tienda,0;", servidor(s));
    }

    static void sincronizar(SesionUsuario s) {
        // A fresh screen is opened each time, so the sync works on whatever is stored at that
        // moment.
        shadowOf(historial(s)).clickMenuItem(200);
        esperar();
    }

    @Test
    public void ramas_de_la_sincronizacion() {
        // the same rows plus new ones on the server: only the tail is inserted, favorites follow the server
        SesionUsuario s = nuevo_usuario();
        new DBServer().update_historial(s.userID, TIENDA + ",PROMO1");
        new DBServer().set_favorite_historial(s.userID, TIENDA);
        guardar(s, TIENDA, "5", "0", "Tienda");
        sincronizar(s);
        // The local count of 5 is kept because the row matched. Column 2 becomes "1", the favorite
        // flag from the server. PROMO is inserted with a count of 0 and its campaign filled in.
        assertEquals("5", accesos(s, TIENDA));
        assertEquals("1", LecturaTest.fila(s, TIENDA).getString(2));
        assertEquals("0", accesos(s, PROMO));
        assertEquals("Promo verano", LecturaTest.fila(s, PROMO).getString(1));
        // fewer rows on the server: the local list is replaced
        s = nuevo_usuario();
        new DBServer().update_historial(s.userID, TIENDA);
        guardar(s, TIENDA, "5", "0", "Tienda");
        guardar(s, "http://www.example.com/otra", "3", "0", "(null)");
        sincronizar(s);
        // Two local rows against one on the server means a replacement. TIENDA comes back with a
        // count of 1, and the other row is gone.
        assertEquals("1", accesos(s, TIENDA));
        assertNull(accesos(s, "http://www.example.com/otra"));
        // "empty": the local list is cleared
        s = nuevo_usuario();
        guardar(s, TIENDA, "5", "1", "Tienda");
        sincronizar(s);
        assertNull(accesos(s, TIENDA));
        // The local row was a favorite and still disappears. The server's reply has no "::"
        // entries.
        assertFalse(servidor(s).contains("::"));
    }
}
