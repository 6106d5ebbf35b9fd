/*
 * Shows the content of a plain-text code with links made clickable. onCreate reads the session and
 * location extras, which are held only for the return trip, and displays the content under the
 * heading "TEXTO". Pressing back calls regresar, which starts Home with those same extras and
 * finishes this screen.
 */
package dte.com.DTEScanner.results.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.widget.TextView;

import dte.com.DTEScanner.Home;
import dte.com.DTEScanner.R;
import dte.com.DTEScanner.SesionUsuario;

public class ResultText extends Activity{
	
	// Variables de sesion del usuario
	private Boolean sesion;
	private SesionUsuario sesion_usuario;
	
	private String content;
	
	//Geolocalizacion
	private double latitud;
	private double longitud;
	private double altitud;
	
	//metodo de obtencion de geo posicion
	private int metodo_geoposicion;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultado);
		
		Bundle parametros = this.getIntent().getExtras();
		//parametros para abrir home cuando se va atras
		sesion = (Boolean) parametros.getSerializable("sesion");
		// Guests get a new SesionUsuario with userID "Invitado", so Home always receives a session
		// object.
		if(sesion)
			sesion_usuario = (SesionUsuario) parametros.getSerializable("sesion_usuario");
		else{
			sesion_usuario = new SesionUsuario();
			sesion_usuario.userID = "Invitado";
		}		
		latitud = (Double) parametros.getSerializable("latitud");
		longitud = (Double) parametros.getSerializable("longitud");
		altitud = (Double) parametros.getSerializable("altitud");
		metodo_geoposicion = (Integer) parametros.getSerializable("metodo_geoposicion");
		
		
		content = parametros.getString("content");
		
		//Tipo de contenido
		TextView textView_tipo_contenido = (TextView) findViewById(R.id.textView_tipo_contenido);			
		textView_tipo_contenido.setText("TEXTO");
		
		//Resultado
		TextView textView_resultado = (TextView) findViewById(R.id.textView_resultado);			
		// The mask must be set before setText, because TextView applies auto-linking when the text
		// is set. Linkify.ALL links web addresses, email addresses, phone numbers and map
		// addresses.
		textView_resultado.setAutoLinkMask(Linkify.ALL);
		textView_resultado.setText(content);
	}
	
	private void regresar(){
		Intent intent = new Intent(this,Home.class);
		intent.putExtra("sesion", sesion);
		intent.putExtra("sesion_usuario", sesion_usuario);
		intent.putExtra("latitud", latitud);
		intent.putExtra("longitud", longitud);
		intent.putExtra("altitud", altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The back key is handled here and consumed; all other keys keep the default Activity
	 * behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    switch (keyCode) {

	        case KeyEvent.KEYCODE_BACK:	             
	        	// Accion para volver atras     
	        	regresar();
	        	return true;
	    } 
	     
		return super.onKeyDown(keyCode, event);
	 }
}
