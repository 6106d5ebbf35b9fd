/*
 * Shows the result of a scanned text-message code. onCreate reads the session and location extras
 * from the launching intent, splits the content into a phone number and an optional message, and
 * displays them. It then adds Guardar, Llamar and SMS buttons that hand the number, and for SMS
 * the message, to ResultOperations. The session and location values are kept only so that regresar
 * can pass them back to Home when the back key is pressed.
 */
package dte.com.DTEScanner.results.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dte.com.DTEScanner.Home;
import dte.com.DTEScanner.R;
import dte.com.DTEScanner.SesionUsuario;
import dte.com.DTEScanner.results.ResultOperations;

public class ResultSMS extends Activity{
	
	// Variables de sesion del usuario
	private Boolean sesion;
	private SesionUsuario sesion_usuario;
	
	//Variables para operaciones de contactos
	private ResultOperations operations;
	
	private String content;
	/**
	 * tel and mensaje start empty so the button listeners always have a string to pass; mensaje
	 * stays empty when no text follows the number.
	 */
	private String tel="";
	private String mensaje = "";
	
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
		// Without a logged-in session, a new SesionUsuario with userID "Invitado" is built so that
		// regresar always has a session object to forward.
		if(sesion)
			sesion_usuario = (SesionUsuario) parametros.getSerializable("sesion_usuario");
		else{
			sesion_usuario = new SesionUsuario();
			sesion_usuario.userID = "Invitado";
		}
		// These extras are unboxed directly, so the launching intent must supply all four keys.
		latitud = (Double) parametros.getSerializable("latitud");
		longitud = (Double) parametros.getSerializable("longitud");
		altitud = (Double) parametros.getSerializable("altitud");
		metodo_geoposicion = (Integer) parametros.getSerializable("metodo_geoposicion");
		
		
		content = parametros.getString("content");
		// The number starts after the first six characters, and the search for the closing colon
		// also starts at index 6, so a colon inside that prefix is never taken as the end.
		// Example: "ABCDEF555123:hola" gives index 12, tel "555123" and mensaje "hola".
		int index_fintel = content.indexOf(":",6);
		// With no colon after the prefix, the number runs to the end of the content and no message
		// is shown.
		if(index_fintel < 0)
			index_fintel = content.length();
		tel = content.substring(6, index_fintel);
		
		String resultado = "TEL: " + tel;
		// A message is taken only when at least one character follows the colon; "ABCDEF555123:"
		// has length 13 and index 12, so mensaje stays empty.
		if(content.contains(":") && content.length() > index_fintel + 1){
			mensaje = content.substring(index_fintel + 1, content.length());
			resultado = resultado + "\n\nMensaje: " + mensaje;
		}
		
		//Operaciones para guardar contactos
		operations = new ResultOperations(this);
		
		//Tipo de contenido
		TextView textView_tipo_contenido = (TextView) findViewById(R.id.textView_tipo_contenido);			
		textView_tipo_contenido.setText("MENSAJE DE TEXTO");
		
		//Resultado
		TextView textView_resultado = (TextView) findViewById(R.id.textView_resultado);			
		textView_resultado.setText(resultado);
		
		//Botones
		LinearLayout linearLayout_br1 = (LinearLayout) findViewById(R.id.linearLayout_br1);
		
		//Boton Guardar
		Button button_guardar =  new Button(this);
		button_guardar.setText("Guardar");
		button_guardar.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				operations.addContact_tel(tel);
			}
		});										
		// Weight 1 on every button makes the buttons share the row's width equally.
		button_guardar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		linearLayout_br1.addView(button_guardar);
		
		//Boton Llamar
		Button button_llamar =  new Button(this);
		button_llamar.setText("Llamar");
		button_llamar.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				operations.llamar(tel);
			}
		});
		button_llamar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		linearLayout_br1.addView(button_llamar);
		
		//Boton SMS
		Button button_sms =  new Button(this);
		button_sms.setText("SMS");
		button_sms.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// Passes whatever mensaje holds after parsing, which is empty when the code
				// carried no message.
				operations.mandar_sms(tel, mensaje);
			}
		});
		button_sms.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		linearLayout_br1.addView(button_sms);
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
	 * The back key is consumed by returning true after regresar, so the default back handling does
	 * not also run; every other key goes to the Activity.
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
