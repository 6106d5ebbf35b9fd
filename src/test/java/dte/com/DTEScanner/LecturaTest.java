/*
 * Robolectric tests of reading a code. Most of them feed content to Home through the "scan" extra
 * of its start intent. They then check the next activity Home starts, the history row DBAdapter
 * holds for that user and code, or the dialog, title or toast shown. Other tests reach Home
 * through a preview frame pushed into CaptureActivity's camera, or through a picked image returned
 * to Home as an activity result. The last tests check the source of the coordinates: a simulated
 * GPS fix, or a GSM cell after the GPS prompt is declined, and that DTEScanner drops its location
 * listener on destroy. ResultadosTest reuses the static helper leer.
 */
package dte.com.DTEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dte.com.DTEScanner.results.activities.ResultTel;
import dte.com.DTEScanner.results.activities.ResultText;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LecturaTest extends Base {

    /**
     * The helpers below take every system service and the database from this application context
     * of the Robolectric run.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Home leer(SesionUsuario s, String contenido) {
        Intent intent = extras(Home.class, s);
        intent.putExtra("scan", contenido);
        return abrir(Home.class, intent);
    }

    /**
     * Queries the user's history row for one code and closes the adapter before handing back the
     * cursor. The tests read column 0 as an access value ("1" after one read, "2" after a second,
     * "-1" after an offline read), column 1 as the code's name and column 3 as a blob. A
     * getCount() of 0 means no row was stored.
     */
    static Cursor fila(SesionUsuario s, String codigo) {
        DBAdapter db = new DBAdapter(app());
        db.open();
        Cursor c = db.get_datos_historial(s.userID, codigo);
        db.close();
        return c;
    }

    /**
     * Marks both the mobile and the Wi-Fi network as DISCONNECTED, so a connectivity check that
     * looks at either type finds no network.
     */
    static void sin_conexion() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int tipo : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(tipo, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    tipo, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void tableta_solo_wifi_entra_lee_y_consulta_el_historial() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null mobile NetworkInfo with Wi-Fi connected imitates a tablet that has no mobile
        // radio.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DTEScanner a = abrir(DTEScanner.class, new Intent(app(), DTEScanner.class));
        click(a, R.id.button_registro);
        assertTrue(siguiente(a) instanceof Registro);
        SesionUsuario s = nuevo_usuario();
        Home home = leer(s, "http://www.example.com/tienda");
        assertEquals("http://www.example.com/tienda", shadowOf(home).getNextStartedActivity().getDataString());
        // Opens the options of entry 0 in this user's history. The dialog's message is expected to
        // be the name stored for the URL read just before.
        HistorialTest.opciones(HistorialTest.historial(s), 0);
        assertEquals("Tienda", mensaje());
    }

    /**
     * ZXing renders the text as a QR symbol scaled to ancho by alto pixels. A true bit in the
     * matrix is a dark pixel.
     */
    static BitMatrix qr(String texto, int ancho, int alto) throws Exception {
        return new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, ancho, alto);
    }

    @Test
    public void camara_decodifica_un_cuadro_y_home_lo_procesa() throws Exception {
        Home home = abrir(Home.class, extras(Home.class, null));
        click(home, R.id.button_scan);
        CaptureActivity captura = (CaptureActivity) siguiente(home);
        // The camera is read through reflection from the private field "camera", so that the test
        // can push preview frames through its shadow.
        Field campo = CaptureActivity.class.getDeclaredField("camera");
        campo.setAccessible(true);
        Camera camara = (Camera) campo.get(captura);
        Camera.Size size = camara.getParameters().getPreviewSize();
        // This is the byte size of a YUV 4:2:0 frame (NV21, Android's default preview format): a
        // full luminance plane followed by chroma at a quarter resolution. For example, 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] cuadro = new byte[size.width * size.height * 3 / 2];
        // An all-zero frame holds no code, so nothing may be started yet.
        shadowOf(camara).invokePreviewCallback(cuadro);
        assertNull(shadowOf(captura).peekNextStartedActivity());
        // The symbol is encoded at the frame's own size, so each luminance pixel maps to one cell
        // of the matrix.
        BitMatrix m = qr("TEL:5551234", size.width, size.height);
        // White fills the frame, and only the first width*height bytes (the luminance plane) get
        // dark modules at index y*width+x. The chroma bytes stay at 255.
        Arrays.fill(cuadro, (byte) 255);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) if (m.get(x, y)) cuadro[y * size.width + x] = 0;
        shadowOf(camara).invokePreviewCallback(cuadro);
        // Once a frame decodes, CaptureActivity finishes and hands the text to Home, which routes
        // "TEL:" content to ResultTel.
        assertTrue(captura.isFinishing());
        Home resultado = (Home) siguiente(captura);
        assertEquals(ResultTel.class.getName(), shadowOf(resultado).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void url_con_sesion_abre_el_navegador_y_se_guarda_en_el_historial() {
        // A signed-in read of a plain URL is expected to open it with ACTION_VIEW and store a row
        // with access value "1" and name "Tienda". A second read raises the value to "2". A query
        // string with '&' must reach the browser unchanged.
        SesionUsuario s = nuevo_usuario();
        Home home = leer(s, "http://www.example.com/tienda");
        Intent navegador = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("http://www.example.com/tienda", navegador.getDataString());
        Cursor c = fila(s, "http://www.example.com/tienda");
        assertEquals("1", c.getString(0));
        assertEquals("Tienda", c.getString(1));
        leer(s, "http://www.example.com/tienda");
        assertEquals("2", fila(s, "http://www.example.com/tienda").getString(0));
        home = leer(s, "http://www.example.com/buscar?q=qr&pagina=2");
        assertEquals("http://www.example.com/buscar?q=qr&pagina=2", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void codigo_interno_se_redirige_y_uno_desconocido_no_se_guarda() {
        SesionUsuario s = nuevo_usuario();
        // A URL with "index.php?C=" on this host is expected to send the browser to the code's
        // target rather than to itself, and to store the code's name under the scanned URL.
        Home home = leer(s, "http://m.qrapp.example/index.php?C=PROMO1");
        assertEquals("http://www.example.com/promo", shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals("Promo verano", fila(s, "http://m.qrapp.example/index.php?C=PROMO1").getString(1));
        leer(s, "http://m.qrapp.example/index.php?C=VIDEO1");
        // A code that leads to a video is expected to get a blob in column 3.
        assertNotNull(fila(s, "http://m.qrapp.example/index.php?C=VIDEO1").getBlob(3));
        // An unknown code is expected to open the notfound page and to store no row at all.
        home = leer(s, "http://m.qrapp.example/index.php?C=NOPE");
        assertEquals("http://m.qrlector.example/notfound", shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals(0, fila(s, "http://m.qrapp.example/index.php?C=NOPE").getCount());
    }

    @Test
    public void sin_conexion_la_lectura_se_guarda_como_nueva() {
        SesionUsuario s = nuevo_usuario();
        // Connectivity is cut after nuevo_usuario(), so only the read itself runs offline.
        sin_conexion();
        Home home = leer(s, "http://www.example.com/tienda");
        assertEquals("Sin conexión", titulo());
        assertNull(shadowOf(home).getNextStartedActivity());
        // An offline read starts nothing and is stored with access value "-1".
        assertEquals("-1", fila(s, "http://www.example.com/tienda").getString(0));
    }

    @Test
    public void url_dentro_de_texto_pregunta_antes_de_conectar() {
        // With a URL inside other text, the dialog shows the whole text and nothing opens until
        // the positive button is pressed. Then only the URL part is opened.
        Home home = leer(null, "Visita http://www.example.com/tienda hoy");
        assertEquals("Visita http://www.example.com/tienda hoy", mensaje());
        assertNull(shadowOf(home).getNextStartedActivity());
        boton_dialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://www.example.com/tienda", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void historial_lleno_de_favoritos_rechaza_la_lectura() {
        SesionUsuario s = nuevo_usuario();
        DBAdapter db = new DBAdapter(app());
        db.open();
        // Fifty rows are inserted directly through DBAdapter. The test treats a history of fifty
        // favourites as full, so the next read only gets the toast and adds no row.
        for (int i = 0; i < 50; i++) db.insert_historial(s.userID, "http://www.example.com/" + i, "QR Externo", "1", null, "1", "(null)");
        db.close();
        leer(s, "http://www.example.com/tienda");
        assertEquals("Memoria del historial llena: esta lectura no podrá ser guardada", ShadowToast.getTextOfLatestToast());
        assertEquals(0, fila(s, "http://www.example.com/tienda").getCount());
    }

    /** A PNG of the code, or of a blank square without m; with lado 0, a file that is no image. */
    static Uri imagen(BitMatrix m, int lado) throws Exception {
        // Math.max keeps the size at least 1, because BufferedImage rejects a zero width or
        // height. With lado 0 the loop does not run, and the image is never written.
        BufferedImage imagen = new BufferedImage(Math.max(lado, 1), Math.max(lado, 1), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < lado; y++)
            for (int x = 0; x < lado; x++) imagen.setRGB(x, y, m != null && m.get(x, y) ? 0 : 0xFFFFFF);
        ContentValues fila = new ContentValues();
        fila.put(MediaStore.Images.Media.DISPLAY_NAME, "codigo.png");
        fila.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // A MediaStore row gives a content Uri whose bytes are written through the same resolver
        // that Home reads from.
        Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fila);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            if (lado > 0) ImageIO.write(imagen, "png", out);
            else out.write("no es una imagen".getBytes());
        }
        return uri;
    }

    /**
     * Opens Home as a guest and chooses menu item 100, then returns the given Uri as RESULT_OK to
     * the intent Home started for a result. esperar() runs before the caller asserts.
     */
    static Home buscar_en_imagen(Uri uri) {
        Home home = abrir(Home.class, extras(Home.class, null));
        assertTrue(shadowOf(home).clickMenuItem(100));
        // Throws a NullPointerException if item 100 started no activity for a result.
        Intent selector = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(uri));
        esperar();
        return home;
    }

    @Test
    public void imagen_con_codigo_se_procesa_como_lectura() throws Exception {
        // The picked image holds a 300x300 code of plain text, so Home is expected to open
        // ResultText with that text as the "content" extra.
        Home home = buscar_en_imagen(imagen(qr("Hola desde una imagen", 300, 300), 300));
        Intent texto = shadowOf(home).getNextStartedActivity();
        assertEquals(ResultText.class.getName(), texto.getComponent().getClassName());
        assertEquals("Hola desde una imagen", texto.getStringExtra("content"));
    }

    @Test
    public void imagen_sin_codigo_ilegible_o_ajena_avisa() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a file that is no image decodes to null
        // The three inputs are a blank PNG that decodes but holds no code, a file that is not an
        // image, and a Uri of another authority with nothing inserted behind it. Each must end in
        // the same "No se encontró un código" dialog.
        for (Uri uri : new Uri[]{imagen(null, 100), imagen(null, 0), Uri.parse("content://dte.com.otra/imagenes/1")}) {
            buscar_en_imagen(uri);
            assertTrue(dialogo().isShowing());
            assertEquals("No se encontró un código", mensaje());
            // The dialog is dismissed each round, so the next dialogo() call sees the dialog
            // raised by the next Uri.
            dialogo().dismiss();
        }
    }

    @Test
    public void gps_da_las_coordenadas_de_la_siguiente_lectura() {
        Intent intent = extras(Home.class, null);
        intent.putExtra("metodo_geoposicion", 1);
        Home home = abrir(Home.class, intent);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAltitude(650);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        esperar();
        click(home, R.id.button_scan);
        Intent captura = shadowOf(home).getNextStartedActivity();
        // Doubles are compared within 1e-9, which is tight enough that the fix's coordinates must
        // pass through unchanged.
        assertEquals(40.4168, captura.getDoubleExtra("latitud", 0), 1e-9);
        assertEquals(-3.7038, captura.getDoubleExtra("longitud", 0), 1e-9);
    }

    @Test
    public void el_inicio_deja_de_pedir_la_ubicacion_al_cerrarse() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // setup() runs the whole create-start-resume sequence, after which exactly one location
        // listener is registered.
        ActivityController<DTEScanner> inicio = Robolectric.buildActivity(DTEScanner.class, new Intent(app(), DTEScanner.class)).setup();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        inicio.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void rechazar_el_gps_busca_la_celda_en_el_servicio() {
        // With GPS disabled, DTEScanner shows the "GPS desactivado" dialog. Declining it makes the
        // app fall back to the GSM cell set below, for which a data connection is reported.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        GsmCellLocation celda = new GsmCellLocation();
        // Android's setLacAndCid takes the location area code first, so LAC is 5678 and CID is
        // 1234.
        celda.setLacAndCid(5678, 1234);
        shadowOf(tm).setCellLocation(celda);
        DTEScanner a = abrir(DTEScanner.class, new Intent(app(), DTEScanner.class));
        assertEquals("GPS desactivado", titulo());
        boton_dialogo(DialogInterface.BUTTON_NEGATIVE);
        click(a, R.id.button_registro);
        Intent registro = shadowOf(a).getNextStartedActivity();
        assertEquals(19.432608, registro.getDoubleExtra("latitud", 0), 1e-9);
        assertEquals(-99.133209, registro.getDoubleExtra("longitud", 0), 1e-9);
        // After the fallback, the registration intent carries the cell's coordinates and
        // metodo_geoposicion 2.
        assertEquals(2, registro.getIntExtra("metodo_geoposicion", 0));
    }
}
