/*
 * Runs the account sign-up screen. The user picks an email, offered from the device accounts,
 * enters a password twice, chooses sex and age, and accepts terms fetched over HTTP; the data is
 * then sent to a server through DBServer. Two AsyncTask subclasses do the network work off the UI
 * thread and share one progress dialog with id 0, whose text comes from progress_dialog_mensaje
 * and must be set before showDialog. The geoposition received from the login screen is refreshed
 * by a cell-ID lookup or a LocationManager provider, chosen by metodo_geoposicion, and is
 * forwarded to whichever screen comes next. On a valid server reply the session is saved locally
 * and the app moves to Home with the session attached.
 */
package dte.com.DTEScanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as its own LocationListener, so location updates write straight into the volatile position
 * fields that are later forwarded to the next screen.
 */
public class Registro extends Activity implements LocationListener {
	// datos usuario
	private Usuario datos_usuario;
	// sesión usuario
	private SesionUsuario sesion_usuario;
	// lista de emails de las cuentas del dispositivo
	private String [] emails;
	/**
	 * Number of entries in emails; the focus listener shows the suggestion list only when it is
	 * above zero.
	 */
	private int n_emails;
	// edades
	private String [] edades;
	// para asegurar que los datos son correctos
	private boolean email_validado, passwd_validado;
	// geolocalización
	private volatile double latitud, longitud, altitud;
	/**
	 * Selects the location source in leer_geoposicion: 0 and 2 use the cell lookup, 1 uses GPS and
	 * 3 the network provider. It is forwarded to the next screen and is set to 2 by a successful
	 * cell lookup.
	 */
	private volatile int metodo_geoposicion;
	// administrador de localización
	private LocationManager location_manager;
	// términos y condiciones
	private String terminos;
	/**
	 * terminos_cargados becomes true only after a non-empty download, so a failed fetch is tried
	 * again the next time the terms are requested; terminos_aceptados is one of the conditions
	 * registrar checks.
	 */
	private boolean terminos_cargados, terminos_aceptados;
	// dialog de procesos largos
	private ProgressDialog progress_dialog;
	/**
	 * Text for the shared progress dialog, assigned just before showDialog(0) and applied in
	 * onPrepareDialog.
	 */
	private String progress_dialog_mensaje;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro);
        
        // recibir geoposición del login
		Bundle parametros = getIntent().getExtras();
		// The launching intent must carry all four extras, because each cast value is unboxed into
		// a primitive field.
		latitud = (Double)parametros.getSerializable("latitud");
		longitud = (Double)parametros.getSerializable("longitud");
		altitud = (Double)parametros.getSerializable("altitud");
		metodo_geoposicion = (Integer)parametros.getSerializable("metodo_geoposicion");
		// leer posición una vez más para estar seguro de la ubicación
		leer_geoposicion();
		
		// AL ENTRAR SE CARGAN LOS TÉRMINOS Y CONDICIONES, PERO NO SE MUESTRAN
		terminos_cargados = false;
		terminos = new String();
		// The terms are fetched in the background without any dialog, so they are usually ready
		// when the user taps the terms button; with no network the fetch is skipped and
		// verificar_conexion shows its own warning.
		if (verificar_conexion()) {
	        ControlCargarTerminos control_terminos = new ControlCargarTerminos();
	        control_terminos.set_terminos_mostrar(false);  // no muestra dialog de progreso de carga y de terminos.
	        control_terminos.execute();
		}
		terminos_aceptados = false;
        
        // por el momento todos los datos son inválidos
        datos_usuario = new Usuario();
        // por defecto ser hombre
    	datos_usuario.sexo = "m";
    	
    	// por defecto tener 20 años
    	datos_usuario.edad = "20";
    	
		// -------------------   EDADES   --------------------
		
		edades	= new String[95];
		// Fills the ages "5" through "99": index i holds i+5, so index 0 gives "5" and index 94
		// gives "99".
		for (int i=0; i<95; i++)
			edades[i] = String.valueOf(i+5);
        ListView lv = (ListView) findViewById(R.id.listView_edades);
    	lv.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_e, edades));
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    			// The age is stored as the row's text, so edad is always one of the strings in
    			// edades or the default "20".
    			datos_usuario.edad = ((TextView) view).getText().toString();
    			TextView textView_edad = (TextView) findViewById(R.id.textView_edad);
    			textView_edad.setText(((TextView) view).getText().toString());
    			ListView lv_edades = (ListView) findViewById(R.id.listView_edades);
    			lv_edades.setVisibility(ListView.INVISIBLE);
    		}
    	});
    	
    	// -------------------   EMAILS   --------------------
    	
    	obtener_emails();
    	ListView lv_emails = (ListView) findViewById(R.id.listView_emails);
    	// When obtener_emails got no account list, emails is null here and n_emails is 0.
    	lv_emails.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_e, emails));
    	lv_emails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    			EditText editText_email = (EditText) findViewById(R.id.editText_email);
    			editText_email.setText(((TextView) view).getText().toString());
    			ListView lv_emails = (ListView) findViewById(R.id.listView_emails);
    			lv_emails.setVisibility(ListView.INVISIBLE);
    		}
    	});
    	EditText editText_email = (EditText) findViewById(R.id.editText_email);
    	editText_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		public void onFocusChange(View v, boolean hasFocus) {
    			EditText editText_email = (EditText) findViewById(R.id.editText_email);
                // The account list appears only when the field gains focus while blank after
                // trimming and at least one device email exists; every other focus change hides
                // it.
                if (hasFocus == true && editText_email.getText().toString().trim().length() == 0 && n_emails > 0 )
                	((ListView) findViewById(R.id.listView_emails)).setVisibility(ListView.VISIBLE);
                else {
                	((ListView) findViewById(R.id.listView_emails)).setVisibility(ListView.INVISIBLE);
                }
    		}
    	});
    	editText_email.setOnKeyListener(new View.OnKeyListener() {
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			EditText editText_email = (EditText) findViewById(R.id.editText_email);
    			if (editText_email.getText().toString().trim().length() > 0) {
    				((ListView) findViewById(R.id.listView_emails)).setVisibility(ListView.INVISIBLE);
    			}
				// Returning false leaves the key event unconsumed, so the EditText still receives
				// the typed character.
				return false;
			}
    	});
        
    	// -------------------   BOTONES   --------------------
    	
    	// botón de cerrar
        Button button_cerrar = (Button) findViewById(R.id.button_cerrar);
        button_cerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Closing clears the app's cache directory and ends this screen without going back
            	// to login.
            	trimCache(Registro.this);
				finish();
            }
        });
        
    	// botón de cancelar
        Button button_cancelar = (Button) findViewById(R.id.button_cancelar);
        button_cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	ir_login();
            }
        });
        
    	// botón de invitado
        Button button_invitado = (Button) findViewById(R.id.button_invitado);
        button_invitado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	ir_invitado();
            }
        });
        
    	// botón de registrar
        Button button_registrar = (Button) findViewById(R.id.button_registrar);
        button_registrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	registrar();
            }
        });
        
    	// botón de términos y condiciones
        Button button_terminos = (Button) findViewById(R.id.button_terminos);
        button_terminos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The terms button toggles. When the terms are not yet accepted it loads and shows
            	// them, but only with a connection; when they are accepted, a tap withdraws
            	// acceptance and hides the check mark.
            	if (!terminos_aceptados) {
            		if (verificar_conexion())
                		terminos_y_condiciones();	                		
            	} else {
            		terminos_aceptados = false;
                	ImageView check_terminos = (ImageView) findViewById(R.id.image_check_terminos);
                	check_terminos.setVisibility(ImageView.INVISIBLE);
            	}
            }
        });
        
        // botón de hombre
        Button button_h = (Button) findViewById(R.id.button_h);
        // Each sex button stores "m" or "f" and keeps exactly one of the two check marks visible;
        // "m" is the default set above.
        button_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// marcar sexo checkeado
        		datos_usuario.sexo = "m";
        		ImageView check_h = (ImageView) findViewById(R.id.image_check_h);
            	check_h.setVisibility(ImageView.VISIBLE);
            	ImageView check_m = (ImageView) findViewById(R.id.image_check_m);
            	check_m.setVisibility(ImageView.INVISIBLE);
            }
        });
        
        // botón de mujer
        Button button_m = (Button) findViewById(R.id.button_m);
        button_m.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// marcar sexo checkeado
        		datos_usuario.sexo = "f";
            	ImageView check_m = (ImageView) findViewById(R.id.image_check_m);
        		check_m.setVisibility(ImageView.VISIBLE);
            	ImageView check_h = (ImageView) findViewById(R.id.image_check_h);
            	check_h.setVisibility(ImageView.INVISIBLE);
            }
        });
        
        // botón de edad
        Button button_edad = (Button) findViewById(R.id.button_edad);
        // The age list stays hidden until this button is pressed; picking an age hides it again.
        button_edad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	ListView lv_edades = (ListView) findViewById(R.id.listView_edades);
            	lv_edades.setVisibility(ListView.VISIBLE);
            }
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Both tasks call showDialog(0); the activity builds this dialog only on first use and
    	// reuses it afterwards, which is why onPrepareDialog refreshes the message. It cannot be
    	// cancelled, so it stays up until a task dismisses it.
    	progress_dialog = new ProgressDialog(this);
    	progress_dialog.setMessage(progress_dialog_mensaje);
    	progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progress_dialog.setCancelable(false);
    	progress_dialog.show();
    	return progress_dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// el dialog se crea una sola vez: su mensaje se pone en cada uso
    	((ProgressDialog) dialog).setMessage(progress_dialog_mensaje);
    }
    
    private void obtener_emails() {
    	n_emails = 0;
		Account[] accounts = AccountManager.get(this).getAccounts();
		if (accounts != null) {
			ArrayList<String> aux = new ArrayList<String>();
		    for (Account ac : accounts) {
		        if(ac.name.contains("@")) {// guardar solo los que tengan el formato de un mail
		        	aux.add(ac.name.toLowerCase());
		        }
		    }
		    n_emails = aux.size();
		    Collections.sort(aux);	// ordenar de menor a mayor alfabéticamente
			emails = new String[n_emails];
			for (int i=0; i<n_emails; i++)
				emails[i] = aux.get(i);
		} else {
			emails = null;
		}
    }
    
	/**
	 * Returns to the login screen and hands back the current geoposition; finish removes this
	 * screen from the back stack.
	 */
	private void ir_login() {
		Intent intent;
		intent = new Intent(this, DTEScanner.class);
		intent.putExtra("latitud", latitud);
		intent.putExtra("longitud", longitud);
		intent.putExtra("altitud", altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Enters Home without a session, with "sesion" false, forwarding the geoposition.
	 */
	private void ir_invitado() {
		// pasar datos a home
		Intent intent;
		intent = new Intent(this, Home.class);
		intent.putExtra("sesion", false);
		intent.putExtra("latitud", latitud);
		intent.putExtra("longitud", longitud);
		intent.putExtra("altitud", altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
	}

	
	/**
	 * Unlike the prefetch in onCreate, this run shows the progress dialog and then the terms
	 * dialog; if the prefetch already succeeded, nothing is downloaded again.
	 */
	private void terminos_y_condiciones() {
		// cargar términos (mostrarlos)
        ControlCargarTerminos control_terminos = new ControlCargarTerminos();
        control_terminos.set_terminos_mostrar(true);  // muestra dialog de progreso de carga y de terminos.
        control_terminos.execute();
	}
	
    /**
     * Renders terminos as HTML inside the custom dialog layout. The dialog cannot be dismissed
     * without choosing, and each button sets terminos_aceptados and the check mark to match.
     */
    private void mostrar_dialog_terminos() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
		
		TextView contenido = (TextView) layout.findViewById(R.id.text_body);
		contenido.setText(Html.fromHtml(terminos));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton("Acepto", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	terminos_aceptados = true;
            	ImageView check_terminos = (ImageView) findViewById(R.id.image_check_terminos);
            	check_terminos.setVisibility(ImageView.VISIBLE);
            }
        });
        builder.setNegativeButton("No acepto", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	terminos_aceptados = false;
            	ImageView check_terminos = (ImageView) findViewById(R.id.image_check_terminos);
            	check_terminos.setVisibility(ImageView.INVISIBLE);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Downloads the terms page into terminos, joining its lines without separators, on the
     * background thread of ControlCargarTerminos. An empty body or any exception leaves the
     * fallback message in terminos and terminos_cargados false, so a later request tries again.
     */
    private void cargar_terminos() {
    	HttpURLConnection conn = null;
    	try {
    		// abrir conexión con la página de términos
    		URL url = new URL("http://m.termsportal.example/privacy/index.php");
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setDoOutput(true); 
    		conn.setConnectTimeout(20000);
    		// recibir RESPUESTA  
    		InputStream myInputStream = new BufferedInputStream(conn.getInputStream());
    		BufferedReader rd = new BufferedReader(new InputStreamReader(myInputStream), 4096);
    		StringBuilder sb2 = new StringBuilder();
    		String line = null;
    		// Leer contenido
    		while ((line = rd.readLine()) != null) {
    		    sb2.append(line);
    		}
    		rd.close();
    		terminos = sb2.toString();
    		if (terminos.length() == 0) {
    			terminos = "Disculpe, por el momento los Términos y "
    					+ "Condiciones no han podido ser cargados. "
    					+ "<br>Inténtelo más tarde o entre a la página "
    					+ "http://m.termsportal.example/privacy";
    		} else {
    			terminos_cargados = true;
    		}
    	} catch (Exception e) {
    		terminos = "Disculpe, por el momento los Términos y "
					+ "Condiciones no han podido ser cargados. "
					+ "<br>Inténtelo más tarde o entre a la página "
					+ "http://m.termsportal.example/privacy";
    	} finally {
    		// The connection is closed whether the download succeeded or failed.
    		if (conn != null)
    			conn.disconnect();
    	}
	}
    
    /**
     * Returns true when either the mobile or the Wi-Fi network is connected. Otherwise it shows
     * the "no connection" alert itself and returns false, so callers only need to skip their work.
     */
    private boolean verificar_conexion() {
    	boolean v = true;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo movil = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if ((movil != null && movil.isConnected()) || (wifi != null && wifi.isConnected())){
	    	v = true;
	    } 
	    else{
	    	v = false;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Sin una conexión a Internet no podrá registrarse su cuenta")
			       .setCancelable(false)
			       .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.setTitle("Sin conexión");
			alert.show();
	    }
		return v;
    }
    
    /**
     * Registration needs a connection, both fields valid and the terms accepted. Before
     * ControlRegistro sends the data, the email is rewritten by remplazar_caracteres and the
     * password is replaced by its MD5 hex.
     */
    private void registrar() {
    	if (verificar_conexion()) {
            EditText editText_email = (EditText) findViewById(R.id.editText_email);
            EditText editText_passwd = (EditText) findViewById(R.id.editText_passwd);

            // validar entradas del usuario
            validar_entradas();
            
            if (email_validado && passwd_validado && terminos_aceptados) {
            	datos_usuario.email = editText_email.getText().toString();
                datos_usuario.email = remplazar_caracteres(datos_usuario.email);
                datos_usuario.passwd = editText_passwd.getText().toString();
                datos_usuario.passwd = md5(datos_usuario.passwd);
                
                // registrar en servidor
                ControlRegistro control_registro = new ControlRegistro();
    			control_registro.execute();
            } else {
            	String titulo = "Campos incompletos";
                String mensaje = "Complete todos los campos correctamente";
                mostrar_mensaje(titulo, mensaje);
            	// esconder el focus del último editText
                LinearLayout esconder_focus = (LinearLayout) findViewById(R.id.esconder_focus);
                esconder_focus.requestFocus();
            }            
    	}
    }
    
    /**
     * Shows a modal alert with the given title and a single button that closes it.
     */
    private void mostrar_mensaje(String titulo, String mensaje) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
    
    /**
     * Clears the hashed password from datos_usuario and builds the SesionUsuario from userID and
     * email. Both the session and the user rows are written only when the local database opens; if
     * it does not, nothing is stored, but the in-memory session still goes to Home.
     */
    private void registrar_sesion_y_usuario() {
    	// borrar contraseña por seguridad
    	datos_usuario.passwd = null;
		// lo autenticado se guarda en SESION_USUARIO
		sesion_usuario = new SesionUsuario();
		sesion_usuario.set_datos(datos_usuario.userID, datos_usuario.email);
		
		// guardar la sesión
		DBAdapter db = new DBAdapter(this);
		if (db.open()) { 
			// guardar sesión con datos de usuario
			db.insert_Sesion(datos_usuario.userID, datos_usuario.email);
			// guardar datos del usuario
			db.insert_Usuario(datos_usuario.userID, datos_usuario.email);
			db.close();
		}
    }
    
    /**
     * Sends Home the flag "sesion" true and the SesionUsuario object, which putExtra accepts only
     * as a Serializable or Parcelable value, along with the geoposition.
     */
    private void ir_home() {
		// pasar datos y SESION a home
		Intent intent;
		intent = new Intent(this, Home.class);
		intent.putExtra("sesion", true);
		intent.putExtra("sesion_usuario", sesion_usuario);
		intent.putExtra("latitud", latitud);
		intent.putExtra("longitud", longitud);
		intent.putExtra("altitud", altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
    }
    
	private String remplazar_caracteres(String cadena) {
		cadena = cadena.replace("=", "*");
		cadena = cadena.replace("*", "*");
		cadena = cadena.replace("'", "*");
		cadena = cadena.replace("\"", "*");
		cadena = cadena.replace("\\", "*");
		cadena = cadena.replace("?", "*");
		cadena = cadena.replace("/", "*");
		cadena = cadena.replace("+", "*");
		cadena = cadena.replace("-", "*");
		cadena = cadena.replace("&", "*");
		cadena = cadena.replace("|", "*");
		return cadena;
	}
	
	/**
	 * Returns the MD5 digest of the password's bytes as 32 lowercase hex characters. Adding 0x100
	 * forces three hex digits and substring(1) drops the leading "1", so byte 0x0a gives 266, then
	 * "10a", then "0a". If MD5 is unavailable, the input is returned as it came.
	 */
	private String md5(String passwd) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(passwd.getBytes());
	         byte byteData[] = md.digest();
	         StringBuffer sb = new StringBuffer();
	         for (int i = 0; i < byteData.length; i++) {
	         	sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
	         }
	         passwd = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return passwd;
	}
	
    /**
     * Both checks always run, so every field's state and hint are refreshed on each attempt.
     */
    private void validar_entradas() {
    	validar_email();
    	validar_passwd();
    }
    
    private void validar_email() {
    	EditText editText_email = (EditText) findViewById(R.id.editText_email);
    	
    	if (editText_email.getText().toString().length() == 0) {
			email_validado = false;
			editText_email.setText(null);
			editText_email.setHint("Completar");
		} else {
			// comprobar que sea un email válido
			String emailRegex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			Pattern pattern = Pattern.compile(emailRegex);
			Matcher matcher = pattern.matcher(editText_email.getText().toString());
			if (matcher.matches() == false) {
				// correo inválido
				email_validado = false;
		    	// Clearing the text lets the hint show why the email was rejected.
		    	editText_email.setText(null);
		    	editText_email.setHint("Inválido");
			} else {
				email_validado = true;
			}
		}
    }
    
    /**
     * Both password fields must be non-empty and identical. Otherwise both are cleared and their
     * hints read "Completar", or together "Deben" and "coincidir" when the two differ.
     */
    private void validar_passwd() {
    	EditText editText_passwd = (EditText) findViewById(R.id.editText_passwd);
    	EditText editText_passwd2 = (EditText) findViewById(R.id.editText_passwd2);
    	
    	if (editText_passwd.getText().toString().length() == 0 || editText_passwd2.getText().toString().length() == 0) {
    		passwd_validado = false;
    		editText_passwd.setText(null);
    		editText_passwd.setHint("Completar");
    		editText_passwd2.setText(null);
    		editText_passwd2.setHint("Completar");
    	} else {
    		if (!editText_passwd.getText().toString().contentEquals(editText_passwd2.getText().toString())) {
        		passwd_validado = false;
        		editText_passwd.setText(null);
        		editText_passwd.setHint("Deben");
        		editText_passwd2.setText(null);
        		editText_passwd2.setHint("coincidir");
        	} else {
        		passwd_validado = true;
        	}
    	}
	}
    
    /**
     * Refreshes the geoposition with the method handed over from login; a value outside 0 to 3
     * starts nothing. For 1 and 3, the thresholds of 1 ms and 1 metre let the first update arrive
     * almost at once, and onLocationChanged later raises them.
     */
    private void leer_geoposicion() {
    	switch (metodo_geoposicion) {
		case 0:
			// cell id
			new CellIDinBackground().execute();
			break;
		case 1:
			// GPS
			location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1 , 1 , this);
			break;
		case 2:
			// cell id desactualizado
			new CellIDinBackground().execute();
			break;
		case 3:
			// network location
			location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1 , 1 , this);
			break;
		}
    }
    
    /**
     * Runs the blocking cell lookup off the UI thread; it has no post step, so its results land
     * directly in the volatile position fields.
     */
    class CellIDinBackground extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... e) {
			metodo_cellid();
			return null;
		}
    }
    
    /**
     * Only a GSM phone with an active data connection and a known cell, with cell ID and LAC both
     * non-zero, triggers the network lookup; otherwise the position received from login stays.
     */
    private void metodo_cellid() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
    		if (tm.getDataState() == TelephonyManager.DATA_CONNECTED) {
    			GsmCellLocation location_gsm = (GsmCellLocation) tm.getCellLocation();
    	        if (location_gsm != null) {
    	            int cellID = location_gsm.getCid();
    	            int lac = location_gsm.getLac();
    	            if (cellID != 0 && lac != 0) {
    	                getGoogleCellID(lac, cellID);
    	            }
    	        }
    		}
    	}
    }
    
    private void getGoogleCellID(int lac, int cid) {
    	// Keeps the low 16 bits of the cell ID, so 0x12345 becomes 0x2345.
    	int short_cid = cid&0xffff;
        //create a HttpPost request
        HttpClient http_client = new DefaultHttpClient();
        try {
            String surl = "http://www.google.com/glm/mmap";
            HttpPost http_post = new HttpPost(surl);
            // arguments
            http_post.setEntity(new CellIDHttpEntity(short_cid, lac));

            //initialize response
            HttpResponse response = http_client.execute(http_post);

            HttpEntity entity = response.getEntity();
            DataInputStream data_is = new DataInputStream(entity.getContent());

            // response
            data_is.readShort();
            // The reply starts with a short and a byte that are skipped; the next int is the error
            // code and, when it is zero, two ints follow with latitude and longitude.
            data_is.readByte();
            //read error code
            final int errorCode = data_is.readInt();

            //if error code equals zero execution went fine
            if (errorCode == 0) {
                // Marks the position as coming from the cell lookup, which the next screen
                // receives.
                metodo_geoposicion = 2;
                // interpreting values
                latitud = (double)data_is.readInt() / 1000000D;
                // Each coordinate arrives as an integer scaled by one million, so 40416775 becomes
                // 40.416775; this path leaves altitude unchanged.
                longitud = (double)data_is.readInt() / 1000000D;
            }

        } catch (Exception e) {
        } finally {
            // Any failure leaves latitude and longitude as they were, and the client is shut down
            // on every path.
            http_client.getConnectionManager().shutdown();
        }
    }
    
	/**
	 * Stores each fix, then registers this listener again on the same provider with 9-second and
	 * 20-metre thresholds, so later updates come less often than under the initial 1 ms and 1
	 * metre request.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {	
			latitud = location.getLatitude();
			longitud = location.getLongitude();
			altitud = location.getAltitude();
			
			if (metodo_geoposicion == 1) {
				location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 9000, 20, this);
			} else {
				location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 9000, 20, this);
			}
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * location_manager is assigned only for methods 1 and 3, so updates are removed only then; the
	 * other methods never registered a listener.
	 */
	@Override
	protected void onDestroy() {
		// Detener actualizaciones al salir
		if ( (metodo_geoposicion == 1) || (metodo_geoposicion == 3) ){
			location_manager.removeUpdates(this);
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Fetches the terms in the background unless they are already loaded. With terminos_mostrar
	 * true, it shows the progress dialog before the fetch and the terms dialog after it; with
	 * false it works silently, as in the prefetch from onCreate.
	 */
	class ControlCargarTerminos extends AsyncTask<String, String, String> {
		private boolean terminos_mostrar;
		
		public void set_terminos_mostrar(boolean tm) {
			terminos_mostrar = tm;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (terminos_mostrar) {
				// The message must be set before showDialog(0), because onPrepareDialog reads it.
				progress_dialog_mensaje = "Cargando Términos y Condiciones...";
				showDialog(0);
			}
		}

		@Override
		protected String doInBackground(String... e) {
			if (!terminos_cargados)
				cargar_terminos();
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			if (terminos_mostrar) {
				mostrar_dialog_terminos();
				// The spinner is closed after the terms dialog has been shown, and only if it is
				// still showing.
				if (progress_dialog.isShowing()) {
					dismissDialog(0);
				}
			}
		}
	}
	
    /**
     * Sends the registration on a background thread and interprets the server's reply on the UI
     * thread. A blank reply, or one shorter than 40 characters, is treated as a failure: "AR"
     * means the user already exists, "incomplete" means data were missing, and anything else is
     * reported as a connection error. A reply of 40 characters or more is taken as the user ID.
     */
    class ControlRegistro extends AsyncTask<String, String, String> {
		private String userID;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_dialog_mensaje = "Procesando registro...";
			showDialog(0);
		}

		@Override
		protected String doInBackground(String... e) {
			// Runs on the worker thread and reads the datos_usuario fields that registrar filled
			// before execute.
			DBServer db_server = new DBServer();
			// hacer registro y obtener userID
			userID = db_server.insert_usuario(datos_usuario.email, datos_usuario.passwd, datos_usuario.edad, datos_usuario.sexo);
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			if (progress_dialog.isShowing()) {
				dismissDialog(0);
			}
			// The checks run in order, so a short reply containing both "AR" and "incomplete" is
			// reported as a duplicate user.
			if (userID.trim().equals("")) {
    			String titulo = "No se pudo hacer el registro";
    			String mensaje = "Error en la conexión con el servidor, verifique "
    					+ "su conexión o inténtelo más tarde";
    			mostrar_mensaje(titulo, mensaje);
            	// esconder el focus del último editText
                LinearLayout esconder_focus = (LinearLayout) findViewById(R.id.esconder_focus);
                esconder_focus.requestFocus();
			} else if ((userID.contains("AR")) && (userID.length() < 40)) {
				// si ya existe
				String titulo = "No se pudo hacer el registro";
    			String mensaje = "Usuario con mismos datos ya registrado";
				mostrar_mensaje(titulo, mensaje);
            	// esconder el focus del último editText
                LinearLayout esconder_focus = (LinearLayout) findViewById(R.id.esconder_focus);
                esconder_focus.requestFocus();
			} else if (userID.length() < 40 && userID.contains("incomplete")) {
				//mensaje: datos incompletos
				String titulo = "No se pudo hacer el registro";
    			String mensaje = "No se envió su información completa, inténtelo nuevamente";
				mostrar_mensaje(titulo, mensaje);
            	// esconder el focus del último editText
                LinearLayout esconder_focus = (LinearLayout) findViewById(R.id.esconder_focus);
                esconder_focus.requestFocus();
			} else if (userID.length() < 40 && userID.contains("error")) {
				// error
				String titulo = "No se pudo hacer el registro";
    			String mensaje = ("Error en la conexión con el servidor,"
    					+ " verifique su conexión o inténtelo más tarde");
				mostrar_mensaje(titulo, mensaje);
            	// esconder el focus del último editText
                LinearLayout esconder_focus = (LinearLayout) findViewById(R.id.esconder_focus);
                esconder_focus.requestFocus();
			} else if (userID.length() < 40) {
				// si la respuesta del servidor contiene un texto menor a 40 caracteres si no es lo que se espera
				String titulo = "No se pudo hacer el registro";
    			String mensaje = ("Error en la conexión con el servidor,"
    					+ " verifique su conexión o inténtelo más tarde");
				mostrar_mensaje(titulo, mensaje);
            	// esconder el focus del último editText
                LinearLayout esconder_focus = (LinearLayout) findViewById(R.id.esconder_focus);
                esconder_focus.requestFocus();
			} else {
				// si la respuesta del servidor es válida
				if (userID.length() > 40) {
					// A 45-character reply keeps its first 40 characters; a reply of exactly 40 is
					// used as it is.
					userID = userID.substring(0, 40);
				}
				datos_usuario.userID = userID;
				
				// registrar sesión y usuario
				registrar_sesion_y_usuario();
				// ir a Home con sesión activa
				ir_home();
			}
		}
	}
    
	/**
	 * Deletes the app's cache directory with all its contents; any exception is ignored, so
	 * closing always goes on.
	 */
	public static void trimCache(Context context) {
	    try {
	       File dir = context.getCacheDir();
	       if (dir != null && dir.isDirectory()) {
	          deleteDir(dir);
	       }
	    }
	    catch (Exception e) {}
	}
	
	/**
	 * Deletes a file, or a directory after recursively deleting its children, since a directory
	 * can only be removed once it is empty. Returns false as soon as any child fails, which leaves
	 * the remaining entries in place.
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

	    return dir.delete();
	}
}
