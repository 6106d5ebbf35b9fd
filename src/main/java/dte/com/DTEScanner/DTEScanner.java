/*
 * Runs the login screen: it sets up the device position, then resumes a stored session or lets the
 * user sign in, register or ask for a password reset. Coordinates come from the launching intent,
 * or from GPS, the network provider or a background cell-ID lookup, and are kept in shared fields.
 * Login and reset requests run as AsyncTasks that show the progress dialog with id 0, call
 * DBServer off the main thread and read the reply on it. A successful login is stored through
 * DBAdapter and, like a stored session, leads to ir_home, which hands session and coordinates to
 * Home.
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dte.com.DTEScanner.OperationsThreads.OpActualizacionHistorial;
import dte.com.DTEScanner.OperationsThreads.interfaces.InterfaceContextAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class DTEScanner extends Activity implements LocationListener {
	/**
	 * Position source: 0 none found yet, 1 GPS, 2 cell-ID lookup, 3 network provider. It is
	 * volatile because the cell-ID task writes it from a background thread.
	 */
	private volatile int metodo_geoposicion;
	/**
	 * Written by the GPS and network reads, by onLocationChanged and by the background cell-ID
	 * lookup. All three are forwarded as extras to Registro and Home.
	 */
	private volatile double latitud, longitud, altitud;
	/**
	 * Always equals emails.length; the focus listener only shows the suggestion list when it is
	 * above zero.
	 */
	private int n_emails;
	private String[] emails;
	private LocationManager location_manager;
	/**
	 * Set by sesion_ya_abierta or by a successful login, and read by ir_home and
	 * resultado_autentificacion.
	 */
	private SesionUsuario sesion_usuario;
	/**
	 * Built in onCreateDialog and shared by every task that calls showDialog(0).
	 */
	private ProgressDialog progress_dialog;
	/**
	 * Must be set before showDialog(0), because onCreateDialog reads it when it builds the dialog.
	 */
	private String progress_dialog_mensaje;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Extras mean another screen launched this one and already worked out the position, so the
        // position is copied in and the connection check and provider search are skipped.
        Bundle parametros = this.getIntent().getExtras();
        if (parametros != null) {
        	latitud = (Double)parametros.getSerializable("latitud");
        	longitud = (Double)parametros.getSerializable("longitud");
        	altitud = (Double)parametros.getSerializable("altitud");
        	metodo_geoposicion = (Integer)parametros.getSerializable("metodo_geoposicion");
        }
        else {
        	// The warning is only shown; startup continues offline either way.
        	verificar_conexion("Para poder hacer uso de esta aplicación necesita de una conexión a Internet");
        	seleccionar_metodo_geoposicion();
        }
		
		// A stored session skips the login form entirely, and no listeners are attached in that
		// case.
		if(sesion_ya_abierta()) {
			ir_home();
		}
		else {
			obtener_emails();
			
			ListView lv_emails = (ListView)findViewById(R.id.listView_emails);
			// Saved emails populate the suggestion list under the email field. An empty array, as
			// when the database can't be opened, gives an empty list.
			lv_emails.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_e, emails));
			
			lv_emails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EditText editText_email = (EditText)findViewById(R.id.editText_email);
					editText_email.setText(((TextView)view).getText().toString());
					ListView lv_emails = (ListView)findViewById(R.id.listView_emails);
					lv_emails.setVisibility(View.INVISIBLE);
				}
			});
			
			EditText editText_email = (EditText)findViewById(R.id.editText_email); 
			editText_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            public void onFocusChange(View v, boolean hasFocus) {
	            	EditText editText_email = (EditText)findViewById(R.id.editText_email);
	                // The list appears only for a focused, blank field with at least one saved
	                // email; any other focus change hides it.
	                if(hasFocus && editText_email.getText().toString().trim().length() == 0 && n_emails > 0) {
	                	ListView lv_emails = (ListView)findViewById(R.id.listView_emails);
	                	lv_emails.setVisibility(View.VISIBLE);
	                }
	                else {
	                	ListView lv_emails = (ListView)findViewById(R.id.listView_emails);
	                	lv_emails.setVisibility(View.INVISIBLE);
	                }
	            }
	        });
			
			editText_email.setOnKeyListener(new View.OnKeyListener() {
			    public boolean onKey(View v, int keyCode, KeyEvent event)
			    {
			    	 EditText editText_email = (EditText)findViewById(R.id.editText_email);
			        // Once the field holds text the suggestions are hidden. Returning false in
			        // both cases lets the key go on to the field as normal.
			        if(editText_email.getText().toString().trim().length() > 0) {
			        	ListView lv_emails = (ListView)findViewById(R.id.listView_emails);
			        	lv_emails.setVisibility(View.INVISIBLE);
			        }else {return false;}
			        return false;
			    }
			});
			
			Button button_registro = (Button) findViewById(R.id.button_registro);
	        button_registro.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		ir_registro();
	        	}
	        });
	        
	        Button button_login = (Button) findViewById(R.id.button_login);
	        button_login.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		login();
	        	}
	        });
	        
	        Button button_cerrar = (Button) findViewById(R.id.button_cerrar);
	        button_cerrar.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		// The cache directory is deleted before the activity closes and its task moves
	        		// to the background.
	        		trimCache(DTEScanner.this);
		            finish();
		            moveTaskToBack(true);
	        	}
	        });
	        
	        Button button_cambiar_passwd = (Button) findViewById(R.id.button_cambiar_passwd);
	        button_cambiar_passwd.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		cambiar_passwd();
	        	}
	        });
		}
    }
	
	/**
	 * Every caller uses id 0. The dialog is not cancelable, so it stays up until a task's
	 * post-execute step dismisses it.
	 */
	protected Dialog onCreateDialog(int id) {
		progress_dialog = new ProgressDialog(this);
		progress_dialog.setMessage(progress_dialog_mensaje);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_dialog.setCancelable(false);
		progress_dialog.show();
		return progress_dialog;
	}
	
	/**
	 * Callbacks for OpActualizacionHistorial: a spinner while the history update runs, then the
	 * move to Home with the session and coordinates once it ends.
	 */
	public class OpActualizacionHistorialInterface implements InterfaceContextAsyncTask {

		public void context_onPreExecute() {
			progress_dialog_mensaje = "Procesando...";
			showDialog(0);			
		}
		
		public void context_onPostExecute() {			
			// The dialog is dismissed only if it is still up, before Home is started and this
			// activity finishes.
			if(progress_dialog.isShowing()) {
				dismissDialog(0);
			}
			Intent intent = new Intent(DTEScanner.this, Home.class);
			intent.putExtra("sesion", true);
			intent.putExtra("sesion_usuario", sesion_usuario);
			intent.putExtra("latitud", latitud);
			intent.putExtra("longitud", longitud);
			intent.putExtra("altitud", altitud);
			intent.putExtra("metodo_geoposicion", metodo_geoposicion);
			startActivity(intent);
			finish();
		}
		
	}
	
	/**
	 * Reads stored emails into emails and n_emails, sorted in natural String order. The sort is
	 * case-sensitive, so ["b@x", "A@y", "a@z"] becomes ["A@y", "a@z", "b@x"].
	 */
	private void obtener_emails() {
		Cursor c_emails;
		DBAdapter db = new DBAdapter(this);
	    if(db.open()) {
	    	c_emails = db.get_emails();
	    	db.close();
	    	n_emails = c_emails.getCount();
			emails = new String[n_emails];
			if(n_emails > 0) {
				int i;
				ArrayList<String> array_aux = new ArrayList<String>();
				c_emails.moveToFirst();
				// The cursor is walked exactly getCount() times, so one string is taken from
				// column 0 of each row.
				for(i=0; i<n_emails; i++) {
					array_aux.add(c_emails.getString(0));
					c_emails.moveToNext();
				}
				Collections.sort(array_aux);
				for(i=0; i<n_emails; i++) {
					emails[i] = array_aux.get(i);
				}
			}
			c_emails.close();
	    }
	    else {
	    	// A database that won't open leaves zero emails, so the list adapter and focus
	    	// listener still get valid values.
	    	n_emails = 0;
	    	emails = new String[n_emails];
	    }
	}
	
	/**
	 * True when either the mobile or the Wi-Fi network reports connected. A null NetworkInfo, as
	 * on a device without that radio, counts as not connected.
	 */
	private boolean verificar_conexion() {
		boolean respuesta = true;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo movil = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(!(movil != null && movil.isConnected()) && !(wifi != null && wifi.isConnected())) {
			respuesta = false;
		}
		return(respuesta);
	}
	
	/**
	 * Same check, but it also shows the caller's message under a fixed title when offline.
	 */
	private boolean verificar_conexion(String mensaje) {
		boolean respuesta = verificar_conexion();
		if(!respuesta) {
			String titulo = "Sin conexión";
			this.mostrar_mensaje(titulo, mensaje);
		}
		return(respuesta);
	}
	
	/**
	 * Looks for a stored session row. If one is found, sesion_usuario is filled from its first two
	 * columns, which hold the user id and the email.
	 */
	private boolean sesion_ya_abierta() {
		boolean sesion_abierta = false;
		DBAdapter db = new DBAdapter(this);
        if(db.open()) {
        	Cursor c = db.get_Sesion();
        	db.close();
        	if(c.getCount() > 0) {
        		sesion_abierta = true;
        		sesion_usuario = new SesionUsuario();
        		sesion_usuario.set_datos(c.getString(0), c.getString(1));
        	}
        	c.close();
        }
		return(sesion_abierta);
	}
	
	
	/**
	 * Modal notice with a single button that only closes it. show() returns at once, so callers
	 * carry on while it is displayed.
	 */
	private void mostrar_mensaje(String titulo, String aviso) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(aviso)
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
	
	/**
	 * Opens registration with the current coordinates and finishes this screen.
	 */
	private void ir_registro() {
		Intent i = new Intent(this, Registro.class);
		i.putExtra("latitud", latitud);
		i.putExtra("longitud", longitud);
		i.putExtra("altitud", altitud);
		i.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(i);
		finish();
	}
	
	/**
	 * Sends a password-reset request for an email. The server reply is kept in respuesta and read
	 * in onPostExecute.
	 */
	class ControlCambiarPassword extends AsyncTask<String, String, String> {
		private String respuesta;

		protected void onPreExecute() {
			super.onPreExecute();					
			progress_dialog_mensaje = "Procesando...";
			showDialog(0);			
		}

		protected String doInBackground(String... params) {
			String email = params[0];
			DBServer db_server = new DBServer();
			// The network call runs on the worker thread; the result is passed on through the
			// field, not the return value.
			respuesta = db_server.cambiar_passwd(email);
			return(null);
		}

		protected void onPostExecute(String nada) {
			if(progress_dialog.isShowing()) {
				dismissDialog(0);
			}
			// The tests run in order, so the first match decides. An empty reply or any reply
			// containing "error" or "incomplete" gets the matching notice.
			if(respuesta.trim().equals("")) {
				String titulo = "Error en la conexión";
				String aviso = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				mostrar_mensaje(titulo, aviso);
			}
			else if(respuesta.contains("error")) {
				String titulo = "Error en la conexión";
				String aviso = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				mostrar_mensaje(titulo, aviso);
			}
			else if(respuesta.contains("incomplete")) {
				String titulo = "Error en el envío";
				String aviso = "Su información no fue enviada completa, inténtelo nuevamente";
				mostrar_mensaje(titulo, aviso);
			}
			else if(respuesta.contains("0") && respuesta.contains("1")) {
				String titulo = "Error en la conexión con el servidor";
				String aviso = "Vuelva a intentarlo";
				mostrar_mensaje(titulo, aviso);
			}
			else if(respuesta.equals("0")) {
				String titulo = "Cambio de contraseña";
				String aviso = "Cuenta de email no registrada, no se puede solicitar el cambio de contraseña";
				mostrar_mensaje(titulo, aviso);
			}
			else if(respuesta.equals("1")) {
				String titulo = "Cambio de contraseña";
				String aviso = "Se ha mandado un correo a su cuenta de email para el cambio de su contraseña";
				mostrar_mensaje(titulo, aviso);
			}
			else {
				String titulo = "Error en la conexión";
				String aviso = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				mostrar_mensaje(titulo, aviso);
			}
			
			// Whatever the outcome, both fields are cleared and focus moves to a hidden layout, so
			// the suggestion list stays closed.
			EditText editText_email = (EditText)findViewById(R.id.editText_email);			
			editText_email.setText(null);
			EditText editText_passwd = (EditText)findViewById(R.id.editText_passwd);			
			editText_passwd.setText(null);
			LinearLayout esconder_focus;
			esconder_focus = (LinearLayout)findViewById(R.id.esconder_focus);
			esconder_focus.requestFocus();
		}
	}
	
	/**
	 * Starts a reset only when online and the email field holds text with an "@". Each failing
	 * case shows a notice and clears both fields.
	 */
	private void cambiar_passwd() {
		EditText editText_email = (EditText)findViewById(R.id.editText_email);
		EditText editText_passwd = (EditText)findViewById(R.id.editText_passwd);
		if(verificar_conexion("Sin una conexión a Internet no podrá cambiar su contraseña")) {
			if(editText_email.getText().toString().length() > 0) {
				if(editText_email.getText().toString().contains("@")) {
					String email = editText_email.getText().toString();
					// The same character substitution used for login is applied before the email
					// goes to the server.
					email = remplazar_caracteres(email);
					new ControlCambiarPassword().execute(email);
				}
				else {
					String titulo = "Cambio de contraseña";
					String aviso = "Para cambiar su contraseña ingrese primero su cuenta de correo completa en el campo de email";
					mostrar_mensaje(titulo, aviso);
					editText_email.setText(null);
					editText_passwd.setText(null);
					LinearLayout esconder_focus;
					esconder_focus = (LinearLayout)findViewById(R.id.esconder_focus);
					esconder_focus.requestFocus();
				}
			}
			else {
				String titulo = "Cambio de contraseña";
				String aviso = "Para cambiar su contraseña ingrese primero su cuenta de correo en el campo de email";
				mostrar_mensaje(titulo, aviso);
				editText_email.setText(null);
				editText_passwd.setText(null);
				LinearLayout esconder_focus;
				esconder_focus = (LinearLayout)findViewById(R.id.esconder_focus);
				esconder_focus.requestFocus();
			}
		}		
		else {
			editText_passwd.setText(null);
			editText_email.setText(null);
			LinearLayout esconder_focus;
			esconder_focus = (LinearLayout)findViewById(R.id.esconder_focus);
			esconder_focus.requestFocus();
		}		
	}
	
	/**
	 * Authentication starts only when a connection exists; the notice from verificar_conexion
	 * covers the other case.
	 */
	private void login() {
		if(verificar_conexion("Sin una conexión a Internet no podrá iniciar su sesión")) {
			new ControlAutentificacion().execute();
		}
	}
	
	/**
	 * Signs in with the typed email and password. onPostExecute turns the server's reply into a
	 * session or an error notice.
	 */
	class ControlAutentificacion extends AsyncTask<String, String, String> {
		private String userID;
		private boolean respuesta;
		private String email;

		protected void onPreExecute() {
			super.onPreExecute();					
			progress_dialog_mensaje = "Procesando...";
			showDialog(0);			
		}

		protected String doInBackground(String... params) {
			String passwd;
			respuesta = false;
			EditText editText_email = (EditText)findViewById(R.id.editText_email);			
			EditText editText_passwd = (EditText)findViewById(R.id.editText_passwd);			
			passwd = editText_passwd.getText().toString();
			email = editText_email.getText().toString();
			// Before the request, the email has its listed special characters replaced and the
			// password is sent as an MD5 hex digest.
			email = remplazar_caracteres(email);
			passwd = md5(passwd);
			DBServer db_server = new DBServer();
			userID = db_server.autentificar_usuario(email, passwd);
			return (null);
		}

		protected void onPostExecute(String nada) {
			if(progress_dialog.isShowing()) {
				dismissDialog(0);
			}
			String titulo;
			String mensaje;
			// Reply rules, checked in order: empty means a connection error. A reply under 40
			// characters containing "0" means wrong credentials, so a short "error0" gets that
			// notice because this test comes first.
			if(userID.trim().equals("")) {
				respuesta = false;
				titulo = "Error en la conexión";
				mensaje = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				mostrar_mensaje(titulo, mensaje);
			}
			else if((userID.contentEquals("0") || userID.contains("0")) && userID.length() < 40) {
				respuesta = false;
				titulo = "Datos incorrectos";
				mensaje = "No ha podido iniciarse su sesión";
				mostrar_mensaje(titulo, mensaje);
			}
			else if(userID.contains("incomplete") && userID.length() < 40) {
				respuesta = false;
				titulo = "Error en el envío";
				mensaje = "Su información no fue enviada completa, inténtelo nuevamente";
				mostrar_mensaje(titulo, mensaje);
			}
			else if(userID.contains("error") && userID.length() < 40) {
				respuesta = false;
				titulo = "Error en la conexión";
				mensaje = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				mostrar_mensaje(titulo, mensaje);
			}
			else if(userID.length() < 40) {
				respuesta = false;
				titulo = "Error en la conexión";
				mensaje = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				mostrar_mensaje(titulo, mensaje);
			}
			else {
				respuesta = true;
				// Longer replies are cut to their first 40 characters, so a 45-character reply
				// keeps characters 0 to 39 as the id.
				if(userID.length() > 40) {
					userID = userID.substring(0, 40);
				}
				sesion_usuario = new SesionUsuario();
				sesion_usuario.set_datos(userID, email);
			}
			resultado_autentificacion(respuesta);
		}
	}
	
	/**
	 * On success the session row is stored, and the user row too when the email is not known yet.
	 * Home is reached even if the database won't open. On failure both fields are cleared.
	 */
	private void resultado_autentificacion(boolean respuesta) {
		if(respuesta) {
			DBAdapter db;
			db = new DBAdapter(this);
	        if(db.open()){
	        	db.insert_Sesion(sesion_usuario.userID, sesion_usuario.email);
	        	if(!db.existe_usuario(sesion_usuario.email)) {
	        		db.insert_Usuario(sesion_usuario.userID, sesion_usuario.email);
	        	}
	        	db.close();
	        }
			ir_home();
		}
		else {
			EditText editText_email = (EditText)findViewById(R.id.editText_email);
			EditText editText_passwd = (EditText)findViewById(R.id.editText_passwd);
			editText_passwd.setText(null);
			editText_email.setText(null);
			LinearLayout esconder_focus;
			esconder_focus = (LinearLayout)findViewById(R.id.esconder_focus);
			esconder_focus.requestFocus();
		}
	}
	
	private void ir_home() {
		// Online, the history update runs first and its callback opens Home. Offline, Home opens
		// directly with the same extras.
		if(verificar_conexion()) {
			
			//se actualiza el historial
			new OpActualizacionHistorial(this, sesion_usuario.userID, new OpActualizacionHistorialInterface()).execute();
		}
		else {
			Intent i = new Intent(this, Home.class);
			i.putExtra("sesion", true);
			i.putExtra("sesion_usuario", sesion_usuario);
			i.putExtra("latitud", latitud);
			i.putExtra("longitud", longitud);
			i.putExtra("altitud", altitud);
			i.putExtra("metodo_geoposicion", metodo_geoposicion);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Swaps each listed character for "*", so "a+b=c@x" becomes "a*b*c@x". Letters, digits, "@"
	 * and "." pass through unchanged.
	 */
	private String remplazar_caracteres(String dato) {
		String dato_sin_caracteres = dato;
		dato_sin_caracteres = dato_sin_caracteres.replace("=","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("*","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("'","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("\"","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("\\","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("?","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("/","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("+","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("-","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("&","*");
		dato_sin_caracteres = dato_sin_caracteres.replace("|","*");
		return(dato_sin_caracteres);	
	}
	
	private String md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        // getBytes() uses the platform default charset, so the digest depends on it for
	        // non-ASCII passwords.
	        digest.update(in.getBytes());
	        byte[] digest_aux = digest.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<digest_aux.length; i++) {
	            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
	            // zero-pads each byte. Byte 0x0A gives 266, that is "10a", which becomes "0a".
	            hexString.append(Integer.toString((digest_aux[i]&0xff) + 0x100, 16).substring(1));
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return(in);
	}
	
	/**
	 * Runs the cell-ID lookup off the main thread, since it makes a blocking HTTP request.
	 */
	class CellIDinBackground extends AsyncTask<String, String, String> {
		
		protected String doInBackground(String... params) {
			metodo_cellid();
			return(null);
		}
	}
	
	/**
	 * Resets position and method to zero, then tries GPS. The network provider is tried only when
	 * the device has no GPS provider at all.
	 */
	private void seleccionar_metodo_geoposicion() {
		metodo_geoposicion = 0;
		latitud = 0;
		longitud = 0;
		altitud = 0;
		//se prueba primero el GPS y, si no existe, la localización por red
		location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(!metodo_gps()) {
			metodo_wifi();
		}
	}
	
	/**
	 * Returns true whenever a GPS provider exists, even if it is disabled. A last known fix, if
	 * any, is copied in right away.
	 */
	private boolean metodo_gps() {
		boolean encontro_gps = false;
		if(location_manager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			encontro_gps = true;
			Location loc = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(loc != null) {
				latitud = loc.getLatitude();
				longitud = loc.getLongitude();
				altitud = loc.getAltitude();
				
			}
			// With GPS disabled, the dialog offers settings or a cell-ID lookup instead. show()
			// does not block, so the check below still sees method 0 and registers no updates in
			// that case.
			if (!location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Para mejorar el servicio favor de activar el servicio de GPS en la sección de Settings del dispositivo")
				       .setCancelable(false)
				       .setPositiveButton("Ir a Settings", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           	metodo_geoposicion = 1;
				        	startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				           }
				       })
				       .setNegativeButton("Recordar después", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
			   					new CellIDinBackground().execute();
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.setTitle("GPS desactivado");
				alert.show();
			}
			else {
				metodo_geoposicion = 1;
			}			
		}
		
		//se activan las solicitudes de actualización de coordenadas con el LocationListener
		if(metodo_geoposicion == 1) {
			// A 1 ms, 1 m request asks for a fix as soon as possible. onLocationChanged then slows
			// the rate down.
			location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
		}
		return(encontro_gps);
	}
	
	/**
	 * Works only on GSM phones with an active data connection and a cell location whose cell id
	 * and area code are both nonzero.
	 */
	private void metodo_cellid() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			if(tm.getDataState() == TelephonyManager.DATA_CONNECTED){
				GsmCellLocation location_gsm;
				location_gsm = (GsmCellLocation) tm.getCellLocation();
				
				if (location_gsm != null)
				{
					int cellID = location_gsm.getCid();
					int lac = location_gsm.getLac();

					if ((cellID != 0) && (lac != 0))
					{
						getGoogleCellID(lac, cellID);
					}				
				}
			}
		}
	}
	
	private void getGoogleCellID(int lac, int cid) {
		// Only the low 16 bits of the cell id are sent; 0x12345 becomes 0x2345.
		int short_cid = (cid & 0xffff);
		HttpClient http_client = new DefaultHttpClient();
		try
		{
			String surl = "http://www.google.com/glm/mmap";
		    HttpPost http_post = new HttpPost(surl);
		    http_post.setEntity(new CellIDHttpEntity(short_cid, lac));
		    HttpResponse response = http_client.execute(http_post);
		    HttpEntity entity = response.getEntity();
		    DataInputStream data_is = new DataInputStream(entity.getContent());
			
			// The reply opens with a short and a byte that are skipped, then an error code. Only
			// code 0 is followed by coordinates, which are read as integers scaled by one million.
			data_is.readShort();
			data_is.readByte();
			int errorCode = data_is.readInt();

			if (errorCode == 0)
			{
				metodo_geoposicion = 2;
				// A raw value of 19432608 becomes 19.432608 degrees. No altitude comes back, so
				// altitud keeps its earlier value.
				latitud = ((double) data_is.readInt()) / 1000000;
				longitud = ((double) data_is.readInt()) / 1000000;
			}
		} catch (Exception e) {
		} finally {
			// The connection manager is shut down in every case, whether the request succeeded or
			// failed.
			http_client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same flow as metodo_gps, but for the network provider and method 3.
	 */
	private void metodo_wifi() {
			if(location_manager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
				Location loc = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
				if(loc != null) {
					latitud = loc.getLatitude();
					longitud = loc.getLongitude();
					altitud = loc.getAltitude();
					
				}
				if (!location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			builder.setMessage("Para mejorar el servicio favor de activar el servicio de localización WiFi en la sección de Settings del dispositivo")
	    			       .setCancelable(false)
	    			       .setPositiveButton("Ir a Settings", new DialogInterface.OnClickListener() {
		    			           public void onClick(DialogInterface dialog, int id) {
		    			           	metodo_geoposicion = 3;
		    			        	startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		    			           }
	    			       })
	    			       .setNegativeButton("Recordar después", new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    								new CellIDinBackground().execute();
	    			                dialog.cancel();
	    			           }
	    			       });
	    			AlertDialog alert = builder.create();
	    			alert.setTitle("GPS desactivado");
	    			alert.show();
	    		}
	    		else {
	    			metodo_geoposicion = 3;
	    		}
			}
			
			//se activan las solicitudes de actualización de coordenadas con el LocationListener
			if(metodo_geoposicion == 3) {
				location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
			}
	} 
	
	/**
	 * Each fix updates all three coordinates. Registering again with the same listener replaces
	 * the earlier request, so updates drop to at most every 9000 ms and 20 m.
	 */
	public void onLocationChanged(Location location) {
		if(location != null) {
			latitud = location.getLatitude();
            longitud = location.getLongitude();
            altitud = location.getAltitude();
            
            //se vuelven a solicitar las actualizaciones de coordenadas
            //con una precisión y frecuencia considerablemente menores
            if(metodo_geoposicion == 1) {
            	location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 9000, 20, this);
            }
            else if(metodo_geoposicion == 3) {
        	    location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 9000, 20, this);
            }
		}
	}
		
	public void onProviderDisabled(String provider) {} 
	
	public void onProviderEnabled(String provider) {}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * location_manager is only set when no extras were received, hence the null check before the
	 * updates are removed.
	 */
	protected void onDestroy() {
		if(location_manager != null) {
			location_manager.removeUpdates(this);
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Empties and removes the app's cache directory. Any exception is ignored, so closing the app
	 * still continues.
	 */
	public static void trimCache(Context context) {
	      try {
	         File dir = context.getCacheDir();
	         if (dir != null && dir.isDirectory()) {
	            deleteDir(dir);
	         }
	      } catch (Exception e) {
	      }
	   }

   /**
    * Deletes recursively, depth first, and stops at the first child that fails, returning false.
    * For a plain file, or when list() is null, it just deletes the entry.
    */
   public static boolean deleteDir(File dir) {
      if (dir != null && dir.isDirectory()) {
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
}
