/*
 * Shows a user's saved QR-code history from the local database in a list and lets the user open,
 * share or favourite an entry, or wipe or resync the whole history from the options menu. A tap
 * (with a network up) opens an options dialog. Its connect button runs ControlConexionQRCodeURL,
 * which posts the code, user id and position to a redirect server, updates or reinserts the local
 * record on the UI thread and then opens the returned address. After a first visit, or when a
 * record has no thumbnail, generar_imagen stores a preview taken from a downloaded video still or
 * from a page rendered in a WebView. The fields listview_position, QRCodeURL and generando_imagen
 * carry state from the tap through the background task to the thumbnail step, and the position
 * obtained per metodo_geoposicion is passed on to later screens.
 */
package dte.com.DTEScanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import dte.com.DTEScanner.OperationsThreads.OpActualizacionHistorial;
import dte.com.DTEScanner.OperationsThreads.OpBorrarHistorial;
import dte.com.DTEScanner.OperationsThreads.OpSendLogShareQRCode;
import dte.com.DTEScanner.OperationsThreads.OpSetFavorite;
import dte.com.DTEScanner.OperationsThreads.OpShareQRCode;
import dte.com.DTEScanner.OperationsThreads.OpUnsetFavorite;
import dte.com.DTEScanner.OperationsThreads.interfaces.InterfaceContextAsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements LocationListener so this activity itself receives GPS or network fixes when
 * metodo_geoposicion is 1 or 3.
 */
public class Historial extends Activity implements LocationListener{

	/**
	 * Menu item ids, shared by crear_menu when building the menu and onOptionsItemSelected when
	 * dispatching it.
	 */
	private static final int BUTTON_BORRAR = 100;
	private static final int BUTTON_SINCRONIZAR_HISTORIAL = 200;
	
	/**
	 * Entries in display order, newest first after the reverse in cargar_historial, so an index
	 * here equals a row position in listview.
	 */
	private List<HistorialCell> historial;
	private HistorialCellListAdapter adaptador_historial;
	private ListView listview;
	/**
	 * Row last tapped; read later by the background task and the callbacks to find the entry and
	 * to restore the scroll position after a reload.
	 */
	private int listview_position;
	
	/**
	 * Code text of the tapped entry; cleared on every tap, then set by show_op_options_popup and
	 * read by the dialog buttons, the task and the favourite callbacks.
	 */
	private String QRCodeURL;
	/**
	 * Allows one thumbnail job at a time: set true just before generar_imagen runs, and set false
	 * when an image is stored, on failure, on the video path, or in onDestroy.
	 */
	private boolean generando_imagen;
	
	private WebView w;
	/**
	 * Copy of the code taken when a page load starts, so the WebView callback stores the image
	 * against that code even if a later tap has changed QRCodeURL.
	 */
	private String QRCodeURL_thumbnail;
	private String URL_mobile;
	private String URL_mobile_thumbnail;
	/**
	 * Video id cut from the returned address; it is used only to build the still-image address.
	 */
	private String codigo;
	/**
	 * Still image downloaded in doInBackground and consumed by generar_imagen on the video path;
	 * null when not downloaded or when the download failed.
	 */
	private Bitmap miniatura;
	/**
	 * Thumbnail size in pixels, set by set_dimensiones_thumbs from screen density.
	 */
	private int width;
	private int height;
	
	/**
	 * Created in onCreateDialog for dialog id 0; progress_dialog_mensaje has to be set before
	 * showDialog(0) so the dialog picks it up.
	 */
	public ProgressDialog progress_dialog;
	public String progress_dialog_mensaje;
	
	public SesionUsuario sesion_usuario;
	
	/**
	 * Volatile because the cell-id background thread writes these while the UI thread reads them
	 * to build requests and Intents.
	 */
	private volatile int metodo_geoposicion;
	private volatile double latitud;
	private volatile double longitud;
	private volatile double altitud;
	private LocationManager location_manager;
	
	/**
	 * Saves position and session so they survive the activity being recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
      icicle.putDouble("latitud", latitud);
      icicle.putDouble("longitud", longitud);
      icicle.putDouble("altitud", altitud);
      icicle.putInt("metodo_geoposicion", metodo_geoposicion);
      icicle.putSerializable("sesion_usuario", sesion_usuario);
      super.onSaveInstanceState(icicle);
	}
	
	/**
	 * Rather than restoring views, starts a fresh Historial with the saved values as extras and
	 * finishes this one, so onCreate reads them through getIntent as on a normal launch.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Intent intent = new Intent(this, Historial.class);
		intent.putExtra("sesion_usuario", savedInstanceState.getSerializable("sesion_usuario"));  
		intent.putExtra("latitud", savedInstanceState.getDouble("latitud"));
		intent.putExtra("longitud", savedInstanceState.getDouble("longitud"));
		intent.putExtra("altitud", savedInstanceState.getDouble("altitud"));
		intent.putExtra("metodo_geoposicion", savedInstanceState.getInt("metodo_geoposicion"));
		startActivity(intent);
		finish();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.historial);

	    //Recepcion de parametros
	    Bundle parametros = getIntent().getExtras();
	    // The extras must hold all these keys: a missing key yields null, and unboxing it to a
	    // primitive throws NullPointerException.
	    latitud = (Double) parametros.getSerializable("latitud");
	    longitud = (Double) parametros.getSerializable("longitud");
	    altitud = (Double) parametros.getSerializable("altitud");
	    metodo_geoposicion = (Integer) parametros.getSerializable("metodo_geoposicion");
	    // Starts location updates with the method received, before the list is built.
	    leer_geoposicion();
	    
	    // The session has to be in place before cargar_historial, which queries by its userID.
	    sesion_usuario = (SesionUsuario) parametros.getSerializable("sesion_usuario");
	    generando_imagen = false;
	    
	    // Sets width and height once here; the WebView path calls it again before scaling.
	    set_dimensiones_thumbs();
	    
	    //Listview con el historial de consultas del user
	    cargar_historial();
	    // cargar_historial has already created adaptador_historial, so it can be attached straight
	    // away.
	    listview = (ListView)findViewById(R.id.listView_historial);
	    listview.setAdapter(adaptador_historial);
	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    public void onItemClick(AdapterView<?> a, View arg1, int position, long id) {
		    	listview_position = position;
		    	// Cleared first so that when there is no connection and the dialog is not shown,
		    	// no older code stays selected.
		    	QRCodeURL = null;
		    	if(verificar_conexion()){
		    		//Control de consulta de codigo QR
		    		show_op_options_popup(historial.get(position).getQR().toString(), historial.get(position).getFecha().toString(), historial.get(position).getFavorite(), historial.get(position).getCampaign(), historial.get(position).getAccesos());
		    	}
		    }
		});
	    
	    //Botones de regresar y cerrar historial
	    Button button_regresar = (Button)findViewById(R.id.button_regresar);
	    button_regresar.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		//liberacion del cache por si hubo operaciones tras haber intentado generar imagenes
	    		trimCache(Historial.this);
	    		regresar_home();
	    	}
	    });
	    Button button_cerrar = (Button)findViewById(R.id.button_cerrar);
	    button_cerrar.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		//liberacion del cache por si hubo operaciones tras haber intentado generar imagenes
	    		trimCache(Historial.this);
	    		finish();
	    	}
	    });	    
	    
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored; every dialog built here is the spinner, non-cancelable, with the
		// current progress_dialog_mensaje.
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setMessage(progress_dialog_mensaje);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress_dialog.setCancelable(false);
        progress_dialog.show();
        return progress_dialog;
	}	
	
	/**
	 * Rebuilds historial and a new adapter from the local database. Every caller must therefore
	 * call setAdapter again before notifyDataSetChanged, or the list stays bound to the old
	 * adapter.
	 */
	private void cargar_historial(){
		
		DBAdapter db = new DBAdapter(this);
		if(db.open()){
			Cursor c_historial = db.get_Historial(sesion_usuario.userID);
			//Metodo para cerrar la conexion a la base de datos
			db.close();
			c_historial.moveToFirst();
			historial = new ArrayList<HistorialCell>();
			for(int i=0; i<c_historial.getCount(); i++){
				// Column 3 holds the image blob; columns 1, 2, 4, 5 and 6 are passed as strings to
				// HistorialCell in that order.
				historial.add(new HistorialCell(c_historial.getBlob(3), c_historial.getString(1), c_historial.getString(2), c_historial.getString(4), c_historial.getString(5), c_historial.getString(6)));
				c_historial.moveToNext();
			}
			c_historial.close();
			//Organizar datos cronologicamente
	    	Collections.reverse(historial);
		} else {
			// If the database cannot be opened the list is empty rather than null, so adapter and
			// clicks still work.
			historial = new ArrayList<HistorialCell>();
		}
		
	    //Cargar datos al adaptador del listview
	    adaptador_historial = new HistorialCellListAdapter(this, historial);
	    
	}
	
	/**
	 * Returns true when the mobile or wifi network reports connected. Otherwise it shows a message
	 * and returns false, and callers then skip their operation; other network types count as not
	 * connected.
	 */
	private boolean verificar_conexion(){
		boolean respuesta;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo movil = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((movil != null && movil.isConnected()) || (wifi != null && wifi.isConnected())) {
			respuesta = true;
		} else {
			String mensaje = "Sin una conexión no podrá ver el contenido, compartirlo o hacer alguna otra operación";
    		mostrar_mensaje("Sin conexión", mensaje);
    		respuesta = false;
		}
		return respuesta;
	}
	
	//Funcion para visualizar popup de opciones
	private void show_op_options_popup(final String qrcode, final String date, final String favorite, String campaign, final String accesos){
		
		// The buttons read QRCodeURL when pressed, so it is stored here rather than captured.
		QRCodeURL = qrcode;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(campaign != null){
			builder.setMessage(campaign);
		} else {
			builder.setMessage("Nuevo");
		}
		builder.setCancelable(true);
		//Botones de seleccion
		builder.setPositiveButton("Conectar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Visitar codigo
				new ControlConexionQRCodeURL().execute();
			}
		});
		builder.setNeutralButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Shared codigo
				OpShareQRCode control_share_QRCode= new OpShareQRCode(Historial.this, QRCodeURL);
				control_share_QRCode.execute();
				// Logs the share with the current coordinates turned into strings, separately from
				// the share itself.
				OpSendLogShareQRCode control_log_share_QRCode= new OpSendLogShareQRCode(sesion_usuario.userID, QRCodeURL, latitud+"", longitud+"", altitud+"");
				control_log_share_QRCode.execute();
			}
		});
		// The favourite button appears only when favorite is not null and accesos is not "-1", the
		// value that makes the connect task send N=1; any "1" in favorite offers unset, otherwise
		// set.
		if(favorite != null && !accesos.contentEquals("-1")){
			if(favorite.contains("1")){
				builder.setNegativeButton("Unset Favorito", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Desmarcar como favorito
						unset_favorite();
					}
				});
			} else {
				builder.setNegativeButton("Set Favorito", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Marcar como favorito
						set_favorite();
					}
				});
			}
		}
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}
	
	/**
	 * Returns to Home carrying the session, a sesion flag and the current position, then closes
	 * this screen.
	 */
	private void regresar_home(){
		Intent intent = new Intent(this, Home.class);
		intent.putExtra("sesion", true);
		intent.putExtra("sesion_usuario", sesion_usuario);
		intent.putExtra("latitud", latitud);
		intent.putExtra("longitud", longitud);
		intent.putExtra("altitud", altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
	}
	
	public void mostrar_mensaje(String titulo, String mensaje){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable dialog with a single button, so the user has to press it to dismiss.
        builder.setMessage(mensaje)
        .setCancelable(false)
        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        AlertDialog alert = builder.create();
        alert.setTitle(titulo);
        alert.show();
	}
	
	//Funcion para convertir un bitmap a array de bytes
	private byte[] getBitmapAsByteArray(Bitmap bitmap){
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
		return outputStream.toByteArray();
	}
	
	//Funcion para convertir un URL a bitmap en memoria
	private static Bitmap getBitmapFromURL(String src) {
        try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			return myBitmap;
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}      
    }
	
	//Metodo para detectar las dimensiones en PX de las imagenes thumbnails se LDPI, MDPI, HDPI
	private void set_dimensiones_thumbs(){
		width = 112;
		height = 90;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_HIGH:
				//HDPI
				width = 112;
				height = 90;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				//MDPI
				width = 75;
				height = 60;
				break;
			case DisplayMetrics.DENSITY_LOW:
				//LDPI
				width = 56;
				height = 45;
				break;
			default:
				break;
		}
	}
	
	// ********************************************************************************************************
	//		GENERACION DE VISTAS PREVIAS DEL CONTENIDO
	// --------------------------------------------------------------------------------------------------------
	
	private void generar_imagen(){
		// Video addresses were rewritten to this mobile form in doInBackground, where the still
		// image was fetched into miniatura.
		if(URL_mobile.contains("http://m.youtube.com/watch?v=")){
			//Si es un url de vídeo de YouTube el preview ya se descargó en segundo plano a partir de su código
			Bitmap bm = miniatura;
			// If no still was downloaded nothing is stored, but the flag below is still cleared so
			// later visits can try again.
			if(bm != null){
				Bitmap bm_scale = Bitmap.createScaledBitmap(bm, width, height, true);
				byte[] imagen = getBitmapAsByteArray(bm_scale);
				DBAdapter db = new DBAdapter(this);
				if(db.open()){
					// The thumbnail is keyed by user and code, so the matching record gets the
					// image.
					db.update_Historial_T(sesion_usuario.userID, QRCodeURL, imagen);
					db.close();
				}
				
				imagen = null;
				System.gc();
				
				cargar_historial();
			    listview.setAdapter(adaptador_historial);
			    adaptador_historial.notifyDataSetChanged();
			    // Reloading replaces the adapter, which would reset the scroll, so the tapped row
			    // is selected again.
			    listview.setSelection(listview_position);
			    
			    //liberacion del cache 
	    		trimCache(this);
			}
			
			generando_imagen = false;
		} else {
			//Se implementa el WebView
			QRCodeURL_thumbnail = QRCodeURL;
			URL_mobile_thumbnail = URL_mobile;
			//Inicializar WebView
			w = (WebView) findViewById(R.id.webView);
		    w.getSettings().setJavaScriptEnabled(true);
		    w.getSettings().setPluginsEnabled(true);
	        //Obtener el url mediante el WebView
	        w.loadUrl(URL_mobile_thumbnail);
	        w.setWebViewClient(new WebViewClient(){
	        	@Override
	        	public void onPageFinished(WebView webview, String url){
	        		// onPageFinished can fire more than once for a load. After an image is stored
	        		// the flag is false, so later calls do nothing.
	        		if(generando_imagen){
	        			Picture picture = webview.capturePicture();
	            		//Verificar que si se cargó el contenido, si algo falló salir del metodo
		        		if(picture.getHeight()>0 && picture.getWidth()>0){
	                        try{
	                        	//Obtener dimensiones del dispositivo
		                        DisplayMetrics metrics = new DisplayMetrics();
		            		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		            		    int w = picture.getWidth();
		           			    int h = picture.getHeight();
		           			    // Height is capped at half the screen height while the width is
		           			    // kept; on an 800-pixel-high screen a 2000-pixel page keeps only
		           			    // its top 400 rows.
		           			    int h_max =  metrics.heightPixels * 5 / 10; 
		           			    if(picture.getHeight() > h_max){
		           			         h = h_max; 
		           			    }
		            		    //Crear un bitmap con las dimensiones que se necesitan
		            		    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		            		    //Crear un canvas para crear la vista previa del sitio
		            		    Canvas canvas = new Canvas();
		            		    //Agregar el bitmap al canvas
		            		    canvas.setBitmap(bm);
		            		    //Dibujar el sitio en el canvas que contiene al bitmap
		            		    picture.draw(canvas);
		            		    //Redimensionar el bitmap a las dimensiones manejadas por la aplicación
		            		    set_dimensiones_thumbs();
		            		    Bitmap bm_scale = Bitmap.createScaledBitmap(bm, width, height, true);
		            		    // The full-size bitmap is no longer needed once the scaled copy
		            		    // exists, so its memory is released at once.
		            		    bm.recycle();
		            		    //Convertir el bitmap en un array de bytes
		            		    byte[] imagen = getBitmapAsByteArray(bm_scale);
		            		    //Almacenar el array de bytes en el registro al que pertenece el objeto actual
		            		    DBAdapter db = new DBAdapter(Historial.this);
		            		    if(db.open()){
		            		    	// Stored under the snapshot code, not QRCodeURL.
		            		    	db.update_Historial_T(sesion_usuario.userID, QRCodeURL_thumbnail, imagen);
		            		    	db.close();
		            		    }
		            		    imagen = null;
		            		    System.gc();
		            		    //Asignar nuevamente el adaptador del controlador de la interfaz de usuario para actualizar los cambios al listview
		            		    cargar_historial();
		            		    listview.setAdapter(adaptador_historial);
		            		    adaptador_historial.notifyDataSetChanged();
		            		    listview.setSelection(listview_position);
		            		    //liberacion del cache 
		            		    trimCache(Historial.this);
		            		    generando_imagen = false;
	                        } catch(Exception e) {
	                        	generando_imagen = false;
	                        	e.fillInStackTrace();
	                        }
	                        // Halts the page once it has been captured, so it loads no further
	                        // content.
	                        w.stopLoading();
		        		}        			
	        		} 
	        	}
	        });
		}

	}	
	
	
	//Metodo para detectar ubicación
	private void leer_geoposicion(){
		switch(metodo_geoposicion){
			case 1:
				location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
				location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
				break;
			case 2:
				new CellIDinBackground().execute();
				break;
			case 3:
				location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
				location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
				break;
			default:
				break;
		}
	}
	
	//Hilo de búsqueda del CellID en segundo plano
	class CellIDinBackground extends AsyncTask<String, String, String> {		
	   
		@Override
		protected String doInBackground(String... args) {
			metodo_cellid();
			return null;
		}
			
	}
	
	/**
	 * Only a GSM phone with mobile data connected and a nonzero cell id and area code triggers a
	 * lookup; CDMA and no-phone devices leave the position unchanged.
	 */
	private void metodo_cellid(){
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE );
		int phoneType = tm.getPhoneType();
		switch (phoneType) {
		    case (TelephonyManager.PHONE_TYPE_GSM):
		    	if(tm.getDataState() == TelephonyManager.DATA_CONNECTED){
		    		GsmCellLocation location_gsm = (GsmCellLocation)tm.getCellLocation();
		    		if(location_gsm != null){
			    		int cellID = location_gsm.getCid();
			    	    int lac = location_gsm.getLac();
			    	    if(cellID != 0 && lac != 0){
			    	    	getGoogleCellID(lac, cellID);
			    	    }
		    		}
		    	}
		    	break;
		    case (TelephonyManager.PHONE_TYPE_CDMA):
		        break;
		    case (TelephonyManager.PHONE_TYPE_NONE):
		    	break;
		}
	}
	
	/**
	 * Asks a remote cell-location service for coordinates and writes them into latitud and
	 * longitud. Any exception is swallowed, which leaves the previous values in place.
	 */
	private void getGoogleCellID (int lac, int cid) {

	    // Keeps only the low 16 bits of the cell id; 0x1A2B3C4D becomes 0x3C4D.
	    int shortcid = cid & 0xffff;

	    HttpClient httpclient = new DefaultHttpClient();
	    try {

	        //this code requests the cell location from google
	        String surl = "http://www.google.com/glm/mmap";
	        HttpPost httppost = new HttpPost(surl);
	        httppost.setEntity(new CellIDHttpEntity(shortcid,lac));
	        HttpResponse response = httpclient.execute(httppost);

	        HttpEntity resEntity = response.getEntity();

	        DataInputStream dis = new DataInputStream(resEntity.getContent());

	        // Version
	        dis.readShort();
	        // Operation code
	        dis.readByte();
	        // The reply is read in order as a short, a byte, then this int error code, so the read
	        // order must match the reply layout.
	        int errorCode = dis.readInt();

	        if(errorCode == 0){

	        	metodo_geoposicion = 2;

	            // Coordinates arrive as integer millionths of a degree; 19432608 becomes
	            // 19.432608. Altitude is not updated on this path.
	            latitud = (double)dis.readInt()/1000000D;
	            longitud = (double)dis.readInt()/1000000D;

	        }
	    } catch (Exception e) {
	    } finally {
	    	// Shuts down the client's connections whether or not the request succeeded.
	    	httpclient.getConnectionManager().shutdown();
	    }

	}
	
	/**
	 * Copies each non-null fix into the shared fields, then registers this listener again with the
	 * provider for its mode, using 9000 ms and 20 m thresholds instead of the initial 1 ms and 1
	 * m.
	 */
	public void onLocationChanged(Location location) {
		if(location != null){
			latitud = location.getLatitude();
			longitud = location.getLongitude();
			altitud = location.getAltitude();
			if(metodo_geoposicion == 1){
				location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 9000, 20, this);
			} else {
				location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 9000, 20, this);
			}
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) { }

	protected boolean isRouteDisplayed() { return false; }
	
	// ********************************************************************************************************
	//		METODOS DE OPTION MENU
	// --------------------------------------------------------------------------------------------------------	
	public void crear_menu(Menu menu){
		menu.add(Menu.NONE, BUTTON_BORRAR, Menu.NONE, "Borrar historial");
		menu.add(Menu.NONE, BUTTON_SINCRONIZAR_HISTORIAL, 1, "Sincronizar historial");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    crear_menu(menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt each time the menu is shown, so the items never appear twice.
        menu.clear();
        crear_menu(menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    boolean r = false;
	    switch (item.getItemId()) {
		    case BUTTON_BORRAR:
		    	borrar_historial();
		        r = true;
		        break;
		        case BUTTON_SINCRONIZAR_HISTORIAL:
		        sincronizar_historial();
		            r = true;
		        break;
	    }
	    // True only for the two items of this menu; other ids are reported as not handled.
	    return r;
	}
	
	// ********************************************************************************************************
	//		METODOS DE BOTON HISTORIAL
	// --------------------------------------------------------------------------------------------------------	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Needs a connection; the callback deletes the local rows once the server operation has run.
	 */
	private void borrar_historial(){
		if(verificar_conexion()){
			new OpBorrarHistorial(this, sesion_usuario.userID, new OpBorrarHistorialInterface()).execute();
		}
	}
	
	/**
	 * Needs a connection; the callback reloads the list from the local database when the sync
	 * finishes.
	 */
	private void sincronizar_historial(){
		if(verificar_conexion()){
			//Sincronizar historial con el servidor
			new OpActualizacionHistorial(this, sesion_usuario.userID, new OpActualizacionHistorialInterface()).execute();
		}
	}
	
	// ********************************************************************************************************
	//		OPERACIONES CORRESPONDIENTES AL POPUP DE OPCIONES
	// --------------------------------------------------------------------------------------------------------		
	private void set_favorite(){
		String qrcode = QRCodeURL;
		if(qrcode.startsWith("http://m.qrapp.example/index.php?C=")){
			qrcode = qrcode.substring(qrcode.indexOf("=")+1, qrcode.length());
		}
		new OpSetFavorite(this, sesion_usuario.userID, qrcode, new OpSetFavoriteInterface()).execute();
	}
	
	/**
	 * Same trimming as set_favorite, before the unset request.
	 */
	private void unset_favorite(){
		String qrcode = QRCodeURL;
		if(qrcode.startsWith("http://m.qrapp.example/index.php?C=")){
			qrcode = qrcode.substring(qrcode.indexOf("=")+1, qrcode.length());
		}
		new OpUnsetFavorite(this, sesion_usuario.userID, qrcode, new OpUnsetFavoriteInterface()).execute();
	}
	
	@Override
	protected void onPause(){
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		generando_imagen = false;
		if(metodo_geoposicion == 1 || metodo_geoposicion == 3){
			location_manager.removeUpdates(this);
		}
		System.gc();
	    super.onDestroy();
	}
	
	//liberacion de espacio en cache
	public static void trimCache(Context context) {
	    try {
	        File dir = context.getCacheDir();
	        if (dir!= null && dir.isDirectory()) {
	            deleteDir(dir);
	        }
	    } catch (Exception e) {
	    }
	}

	/**
	 * Deletes depth-first; on the first child that fails it returns false and leaves the remaining
	 * entries. A plain file is not a directory and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir!= null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	// ********************************************************************************************************
	//		HILOS DEL CONTROLADOR - CONSULTA DE CODIGO QR
	// --------------------------------------------------------------------------------------------------------	
	
	//Hilo que verifica si recibe respuesta la misma página, si es válido el contenido, si ya fue consultado o si es nuevo
	class ControlConexionQRCodeURL extends AsyncTask<String, String, String> {
		
		//Variables para envio de parametros
		private HistorialCell historial_new;
		/**
		 * "1" for codes with the app's own prefix and "0" for any other; it is sent as D and also
		 * picks the alias stored on insert.
		 */
		private String dte_2;
		//Buffers para control de excepciones
		private boolean exito;
		private String titulo;
		private String mensaje;		
	   
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_dialog_mensaje = "Procesando...";
            showDialog(0);
		}
		
		@Override
		protected String doInBackground(String... args) {
			
			// Reset on every run so values from an earlier tap do not leak into this one.
			historial_new = new HistorialCell();
			URL_mobile = new String();
			
			codigo = new String();
			miniatura = null;
			exito = false;
			String respuesta;
			String url_qrcode;
			//Localizador de codigos propios
			String qrcode;
			if(QRCodeURL.contains("http://m.qrapp.example/index.php?C=")){
				dte_2 = "1";
				qrcode = QRCodeURL.substring(QRCodeURL.indexOf("=") + 1 , QRCodeURL.length());
			} else {
				dte_2 = "0"; 
				qrcode = QRCodeURL;
			}
     		//Carga y consulta de URL
			StringBuilder sb = new StringBuilder();
			// Entries whose access count is "-1" have never been opened, and the extra N=1 marks
			// the request as a first access.
			if(historial.get(listview_position).getAccesos().equals("-1")){
				//Envio del parametro N=1 para indicar al servidor que es el primer acceso
				sb.append("U="+ sesion_usuario.userID +"&lla="+latitud+","+longitud+","+altitud+"&D="+dte_2+"&T="+ Uri.encode(qrcode) +"&N=1");
			} else {
				sb.append("U="+ sesion_usuario.userID +"&lla="+latitud+","+longitud+","+altitud+"&D="+dte_2+"&T="+ Uri.encode(qrcode));
			}
		    HttpURLConnection conn = null;
		    try{
			    URL url = new URL ("http://m.qrservice.example/appv2/reqredirect.php");
			    conn = (HttpURLConnection) url.openConnection();
			    conn.setDoOutput (true);
			    // 20-second connect timeout; no read timeout is set here.
			    conn.setConnectTimeout(20000);
			    conn.setRequestMethod ("POST");
		
			    OutputStreamWriter wr = new OutputStreamWriter (conn.getOutputStream ());
			    wr.write (sb.toString ());
			    wr.flush ();
			
			    // Get the response
			    InputStream myInputStream = conn.getInputStream();
			    wr.close();
			    			    
			    // Lines are joined with no separators, so a reply split over several lines is read
			    // as one string.
			    BufferedReader rd = new BufferedReader(new InputStreamReader(myInputStream), 4096);
			    String line;
		    	StringBuilder sb2 = new StringBuilder();
			    while ((line = rd.readLine()) != null) {
			    	sb2.append(line);
			    }
		    	rd.close();
		    	respuesta = sb2.toString();	        
		    	            
		    	//Validar respuesta
		    	if(respuesta != null){
		    	    String[] respuesta_array = TextUtils.split(respuesta, ",");
		    	    // The reply must split into exactly two comma-separated parts, address then
		    	    // campaign; "addr,Promo" is accepted, while an address containing a comma
		    	    // makes three parts and is reported as a server error.
		    	    if(respuesta_array.length == 2){
		    	    	exito = true;
		    	    	url_qrcode = respuesta_array[0];
		                //Ajuste de direccion
		    	    	url_qrcode = url_qrcode.replaceAll(" ", "");
		    	    	historial_new.setCampaign(respuesta_array[1]);
		    	    	//WORKAROUND - ajuste al formato de url de YouTube anterior
		    	        if(url_qrcode.startsWith("http://www.youtube.com/watch?v=")){
		    	        	// 31 is the length of the desktop watch prefix; the rest is kept after
		    	        	// the mobile prefix, so "…watch?v=abc&t=5" opens as the mobile address
		    	        	// with "abc&t=5".
		    	        	URL_mobile = "http://m.youtube.com/watch?v="+url_qrcode.substring(31, url_qrcode.length());
		    	        	codigo = url_qrcode.substring(31, url_qrcode.length());	    	        	
		    	        	//Si falta la miniatura se descarga aquí, fuera del hilo de la interfaz
		    	        	if(historial.get(listview_position).getImagen() == null){
		    	        		//Verificacion de nuevos caracteres en el codigo
		    	        		if(codigo.contains("&")){
		    	        			// The id is cut at the first '&' only for the image lookup, so
		    	        			// "abc&t=5" becomes "abc"; URL_mobile keeps the full query.
		    	        			codigo = codigo.substring(0, codigo.indexOf("&"));
		    	        		}
		    	        		String url_imagen = "http://img.youtube.com/vi/"+codigo+"/1.jpg";
		    	        		miniatura = getBitmapFromURL(url_imagen);
		    	        	}
		    	        } else {
		    	        	URL_mobile = url_qrcode;
		    	        }
		    	    } else {
		    	    	exito = false;
			    		titulo = "Error del servidor";
			    		mensaje = "Disculpe, no se ha obtenido respuesta del servidor, inténtelo más tarde";
		    	    }	    			    	
		    	} else {
		    		exito = false;
		    		titulo = "Error del servidor";
		    		mensaje = "Disculpe, no se ha obtenido respuesta del servidor, inténtelo más tarde";
		    	}	    			        	        
		    }
		    catch(Exception e1){
		    	//Mostrar mensaje de problemas de conexión
		    	exito = false;
	    		titulo = "Error en la conexión";
	    		mensaje = "Baja velocidad en la conexión a Internet, verifíquela o inténtelo más tarde";
		    }
		    finally{
		    	// Closes the connection on success and on failure.
		    	if(conn != null){
		    		conn.disconnect();
		    	}
		    }
		    return null;
		}
		
		@Override
		protected void onPostExecute(String url_redir) {
			// Hides the spinner before any message or new activity appears.
			if(progress_dialog.isShowing()){
				dismissDialog(0);
			}
			//Control de aceptación o negación
			if(exito){			
				// A first visit reinserts the record and scrolls to the top; a repeat visit only
				// raises its count. In both cases the returned address is then opened in an
				// external viewer.
				if(historial.get(listview_position).getAccesos().equals("-1")){
					insert_hasnew_historial(historial.get(listview_position).getFavorite().toString());
					cargar_historial();
					listview.setAdapter(adaptador_historial);
					adaptador_historial.notifyDataSetChanged();
					listview.setSelection(0);
				} else {
					//Ha sido visitado anteriormente por lo que se actualiza el número de accesos
					update_historial();
				}
				//Llamar mediante un intent al URL correspondiente
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(URL_mobile));
				startActivity(intent);
			} else {
				mostrar_mensaje(titulo, mensaje);
			}
		}
		
		//Metodo para insertar el último registro de URL consultado
		private void insert_hasnew_historial(String favorite){
			DBAdapter db = new DBAdapter(Historial.this);
			if(db.open()){
				db.delete_historial_registro(sesion_usuario.userID, QRCodeURL);
				String alias = "QR Interno";
				if(dte_2.equals("0")){
					alias = "QR Externo";
				}
				db.insert_historial(sesion_usuario.userID, QRCodeURL, alias, "1", historial_new.getImagen(), favorite, historial_new.getCampaign());
				db.close();
				if(!generando_imagen){
	    			generando_imagen = true;
	    			generar_imagen();
	    		}
			}
		}
	
		//Metodo para actualizar datos del registro de la URL consultada
		private void update_historial(){
			int sumar_n_accesos = 1;
			DBAdapter db = new DBAdapter(Historial.this);
			if(db.open()){
				String n_accesos = ""+sumar_n_accesos;
				String historial_accesos;
				int n;
				Cursor cursor_datos = db.get_datos_historial(sesion_usuario.userID, QRCodeURL);
				//Cerrar la base de datos
				db.close();
				if(cursor_datos != null){
					historial_accesos = "0";
					if(cursor_datos.getCount()>0){
						historial_accesos = cursor_datos.getString(0);
					}
					n = Integer.parseInt(historial_accesos) + sumar_n_accesos;
					n_accesos = String.valueOf(n);
					//Como se detecta que no existe miniatura, la genera
					if(cursor_datos.isNull(3)){
						if(!generando_imagen){
		        			generando_imagen = true;
		        			generar_imagen();
		        		}
					}
					cursor_datos.close();
				}
				
				if(db.open()){
					//Guardar modificaciones en la base de datos
					db.update_historial(sesion_usuario.userID, QRCodeURL, n_accesos, historial_new.getCampaign());
					db.close();
				}
			}
		}
	}
	
	// ********************************************************************************************************
	//		INTERFACE DEL CONTROLADOR - ACTUALIZACION DEL HISTORIAL 	[	OP_THREADS	] [	INTERFACES	]
	// --------------------------------------------------------------------------------------------------------
	public class OpActualizacionHistorialInterface implements InterfaceContextAsyncTask{

		@Override
		public void context_onPreExecute() {
			progress_dialog_mensaje = "Procesando...";
			showDialog(0);
		}

		@Override
		public void context_onPostExecute() {
			if(progress_dialog.isShowing()){
				dismissDialog(0);
			}
			cargar_historial();
		    listview.setAdapter(adaptador_historial);
		    adaptador_historial.notifyDataSetChanged();
		}
		
	}
	
	// ********************************************************************************************************
	//		INTERFACE DEL CONTROLADOR - ELIMINACION DE HISTORIAL 	[	OP_THREADS	] [	INTERFACES	]
	// --------------------------------------------------------------------------------------------------------
	public class OpBorrarHistorialInterface implements InterfaceContextAsyncTask{

		@Override
		public void context_onPreExecute() {
			progress_dialog_mensaje = "Procesando...";
			showDialog(0);
		}

		@Override
		public void context_onPostExecute() {
			DBAdapter db = new DBAdapter(Historial.this);
			if(db.open()){
				db.delete_historial_usuario(sesion_usuario.userID);
				db.close();
				cargar_historial();
				listview.setAdapter(adaptador_historial);
			    adaptador_historial.notifyDataSetChanged();
			    //liberacion del cache de las miniaturas
			    trimCache(Historial.this);
			} else {
				String titulo = "No se pudo borrar el historial";
	            String mensaje = "Ha ocurrido un error en la base de datos local de su dispositivo, verifique esté insertada correctamente su SDCard y reinicie la aplicación";
	            mostrar_mensaje(titulo, mensaje);
			}
		}
		
	}
	
	// ********************************************************************************************************
	//		INTERFACE DEL CONTROLADOR - MARCAR COMO FAVORITO 	[	OP_THREADS	] [	INTERFACES	]
	// --------------------------------------------------------------------------------------------------------
	public class OpSetFavoriteInterface implements InterfaceContextAsyncTask{

		@Override
		public void context_onPreExecute() {
			progress_dialog_mensaje = "Procesando...";
			showDialog(0);
		}

		@Override
		public void context_onPostExecute() {
			DBAdapter db = new DBAdapter(Historial.this);
			if(db.open()){
				db.set_favorite_historial(sesion_usuario.userID, QRCodeURL);
				db.close();
				cargar_historial();
				listview.setAdapter(adaptador_historial);
				adaptador_historial.notifyDataSetChanged();
				listview.setSelection(listview_position);
			} else {
				String titulo = "Error";
	            String mensaje = "El contenido de éste código no ha podido ser marcado como favorito debido a un error en la ejecución de su petición, verifique esté insertada correctamente su SDCard y reinicie la aplicación";
	            mostrar_mensaje(titulo, mensaje);
			}
		}
		
	}
	
	// ********************************************************************************************************
	//		INTERFACE DEL CONTROLADOR - DESMARCAR COMO FAVORITO 	[	OP_THREADS	] [	INTERFACES	]
	// --------------------------------------------------------------------------------------------------------
	public class OpUnsetFavoriteInterface implements InterfaceContextAsyncTask{

		@Override
		public void context_onPreExecute() {
			progress_dialog_mensaje = "Procesando...";
			showDialog(0);
		}

		@Override
		public void context_onPostExecute() {
			DBAdapter db = new DBAdapter(Historial.this);
			if(db.open()){
				db.unset_favorite_historial(sesion_usuario.userID, QRCodeURL);
				db.close();
				cargar_historial();
				listview.setAdapter(adaptador_historial);
				adaptador_historial.notifyDataSetChanged();
				listview.setSelection(listview_position);
			} else {
				String titulo = "Error";
	            String mensaje = "El contenido de éste código no ha podido ser desmarcado como favorito debido a un error en la ejecución de su petición, verifique esté insertada correctamente su SDCard y reinicie la aplicación";
	            mostrar_mensaje(titulo, mensaje);
			}
		}
		
	}
	
}
