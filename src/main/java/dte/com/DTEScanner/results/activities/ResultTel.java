/*
 * Shows the result of a scanned phone-number code. onCreate reads the session and location extras,
 * takes the number from the content string, displays it, and adds Guardar, Llamar and SMS buttons
 * that pass the number to ResultOperations. Pressing back calls regresar, which starts Home with
 * the same session and location extras and finishes this screen.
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

public class ResultTel extends Activity{
	
	// Variables de sesion del usuario
	private Boolean sesion;
	private SesionUsuario sesion_usuario;

	//Variables para operaciones de contactos
	private ResultOperations operations;
	
	private String content;
	private String tel = "";
	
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
		// A guest session with userID "Invitado" is created when no one is logged in, so regresar
		// always forwards a SesionUsuario.
		if(sesion)
			sesion_usuario = (SesionUsuario) parametros.getSerializable("sesion_usuario");
		else{
			sesion_usuario = new SesionUsuario();
			sesion_usuario.userID = "Invitado";
		}		
		// These values are cast and unboxed directly, so the launching intent must carry every one
		// of these keys.
		latitud = (Double) parametros.getSerializable("latitud");
		longitud = (Double) parametros.getSerializable("longitud");
		altitud = (Double) parametros.getSerializable("altitud");
		metodo_geoposicion = (Integer) parametros.getSerializable("metodo_geoposicion");
		
		
		content = parametros.getString("content");
		// Everything after the first four characters is the number. For example, "ABCD5551234"
		// gives "5551234"; content shorter than four characters makes substring throw.
		tel = content.substring(4, content.length());
		
		//Operaciones para guardar contactos
		operations = new ResultOperations(this);
		
		//Tipo de contenido
		TextView textView_tipo_contenido = (TextView) findViewById(R.id.textView_tipo_contenido);			
		textView_tipo_contenido.setText("TELÉFONO");
		
		//Resultado
		TextView textView_resultado = (TextView) findViewById(R.id.textView_resultado);		
		textView_resultado.setText("TEL: " + tel);
		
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
		// Equal weights split the button row evenly between the three buttons.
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
				// A phone code carries no message text, so the SMS is started with an empty body.
				operations.mandar_sms(tel, "");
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
	 * Returning true after regresar consumes the back key so the Activity's own back behaviour
	 * does not also run; other keys are passed to super.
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
