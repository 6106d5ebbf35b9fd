/*
 * Shows the result of a scanned vCard code. onCreate reads the session and location extras, then
 * obtener_datos parses the content with VCardResultParser into fields and builds the display text
 * in resultado. onCreate then adds buttons only for the data that was found: Guardar always,
 * Llamar and SMS when there are phone numbers, Email when there are addresses, and Navegar when
 * there is a URL, spread over two rows. When the card holds several numbers or emails, the action
 * handlers offer them in a dialog. They pass contact data to ResultOperations, while Navegar and
 * back return to Home with the session and location extras.
 */
package dte.com.DTEScanner.results.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;

import dte.com.DTEScanner.Home;
import dte.com.DTEScanner.R;
import dte.com.DTEScanner.SesionUsuario;
import dte.com.DTEScanner.results.ResultOperations;
import dte.com.DTEScanner.results.VCardResultParser;

public class ResultVCard extends Activity{
	
	// Variables de sesion del usuario
	private Boolean sesion;
	private SesionUsuario sesion_usuario;
	
	//Variables para operaciones de contactos
	private ResultOperations operations;

	private String content;
	/**
	 * Stays null when the card has no phone numbers; that null decides whether the Llamar and SMS
	 * buttons are created.
	 */
	private String[] tels;
	/**
	 * Phone types from the parser, passed alongside tels when the contact is saved.
	 */
	private String[] tels_type;
	/**
	 * Null when the card has no emails, which suppresses the Email button.
	 */
	private String[] emails;
	/**
	 * The parsed card is kept after obtener_datos so that save_contact_VCard can read the
	 * pronunciation and the email and address types later.
	 */
	private AddressBookParsedResult content_parsed;
	
	//Datos del VCARD
	private String nombre_completo = null;
	private String org = null;
	private String titulo = null;
	private String dir = null;
	private String birth = null;
	private String instant_messenger = null;
	private String note = null;
	private String url = null;
	//Resultado parseado
	private String resultado = null;

	/**
	 * Counts the buttons placed so far; once it reaches 3, later buttons go to the second row.
	 */
	private int n_buttons;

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
		// resultado must be an empty string before obtener_datos, because that method appends with
		// concat, which would throw on the null the field starts with.
		resultado = "";
		
		//Operaciones para guardar contactos
		operations = new ResultOperations(this);
		
		// Must run before the buttons are built, because their creation depends on tels, emails
		// and url, which this call fills.
		obtener_datos();
		
		//Tipo de contenido
		TextView textView_tipo_contenido = (TextView) findViewById(R.id.textView_tipo_contenido);			
		textView_tipo_contenido.setText("VCARD");
		
		//Resultado
		TextView textView_resultado = (TextView) findViewById(R.id.textView_resultado);			
		textView_resultado.setText(resultado);
		
		//Botones
		LinearLayout linearLayout_br1 = (LinearLayout) findViewById(R.id.linearLayout_br1);
		LinearLayout linearLayout_br2 = (LinearLayout) findViewById(R.id.linearLayout_br2);
		
		//Boton Guardar
		Button button_guardar =  new Button(this);
		button_guardar.setText("Guardar");
		button_guardar.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				save_contact_VCard();
			}
		});
		button_guardar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		linearLayout_br1.addView(button_guardar);
		
		//Variable utilizada para asignar los botones en las dos menus
		n_buttons = 1;
		
		//Boton para Llamar
		if(tels != null){
			// Llamar and SMS are both added to the first row, so with phone numbers the count
			// reaches 3 here.
			Button button_llamar =  new Button(this);
			button_llamar.setText("Llamar");
			button_llamar.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					seleccionar_tel_llamar();
					
				}
			});
			button_llamar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			linearLayout_br1.addView(button_llamar);
			n_buttons++;
			
			//Boton para Mandar SMS
			Button button_sms =  new Button(this);
			button_sms.setText("SMS");
			button_sms.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					seleccionar_tel_mandar_sms();
				}
			});
			button_sms.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			linearLayout_br1.addView(button_sms);
			n_buttons++;
		}
		
		//Boton para Mandar Email
		if(emails != null){
			Button button_email =  new Button(this);
			button_email.setText("Email");
			button_email.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					seleccionar_email();
				}
			});
			button_email.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			// The count is raised before the check. Without phones, Guardar makes 1 and Email
			// makes 2, so Email goes in row 1; with phones the count becomes 4 and Email goes in
			// row 2.
			n_buttons++;
			if(n_buttons < 3)
				linearLayout_br1.addView(button_email);
			else
				linearLayout_br2.addView(button_email);
		}		
		
		//Boton para browsear
		if(url != null){
			Button button_browser =  new Button(this);
			button_browser.setText("Navegar");
			button_browser.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					abrir_browser(url);
				}
			});
			button_browser.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			n_buttons++;
			// Same rule as Email. For example, no phones and an email give a count of 3 here, so
			// Navegar goes to the second row.
			if(n_buttons < 3)
				linearLayout_br1.addView(button_browser);
			else
				linearLayout_br2.addView(button_browser);
		}
		
	}
	
	
	/**
	 * Each field that the parser returns as non-null is stored with its semicolons removed and
	 * appended to resultado as its own line. The order is name, organisation, title, address,
	 * birthday, emails, phones, messenger, note and URL.
	 */
	private void obtener_datos(){
		//Inicia el parseo de VCard
		content_parsed = VCardResultParser.parse(content);
		int i;
			
		if(content_parsed.getNames() != null){
			String[] nombres = content_parsed.getNames();
			// Name parts are joined with single spaces, e.g. {"Ana", "Ruiz"} gives "Ana Ruiz".
			nombre_completo = nombres[0];
			for(i=1;i<nombres.length;i++){
				nombre_completo = nombre_completo.concat(" " + nombres[i]);
			}
			nombre_completo = nombre_completo.replace(";", "");
			//Agregamos del nombre completo al resultado
			resultado = resultado.concat(nombre_completo + "\n");
		}
		
		if(content_parsed.getOrg() != null){
			org = content_parsed.getOrg();
			org = org.replace(";", "");
			//Agregamos de la organizcion al resultado
			resultado = resultado.concat(org + "\n");
		}
		if(content_parsed.getTitle() != null){
			titulo = content_parsed.getTitle();
			titulo = titulo.replace(";", "");
			//Agregamos del titulo al resultado
			resultado = resultado.concat(titulo + "\n");
		}
		if(content_parsed.getAddresses() != null){
			String[] dirs = content_parsed.getAddresses(); 
			// Multiple addresses are joined into one line with spaces, and that joined dir is what
			// gets saved.
			dir = dirs[0];
			for(i=1;i<dirs.length;i++){
				dir = dir.concat(" " + dirs[i]);
				}

			dir = dir.replace(";", "");
			//Agregamos de la direccion al resultado
			resultado = resultado.concat(dir + "\n");
		}
		if(content_parsed.getBirthday() != null){
			birth = content_parsed.getBirthday();
			// An eight-character birthday is read as year, month, day and reordered, e.g.
			// "19850317" becomes "17/03/1985"; any other length is kept as given.
			if(birth.length() == 8){
				birth = birth.substring(6, 8) + "/" + birth.substring(4, 6) + "/" + birth.substring(0, 4);
			}
			birth = birth.replace(";", "");
			//Agregamos del cumple al resultado
			resultado = resultado.concat(birth + "\n");
		}
		
		if(content_parsed.getEmails() != null){
			emails = content_parsed.getEmails();
			resultado = resultado.concat(emails[0] + "\n");
			for(i=1; i<emails.length;i++){
				resultado = resultado.concat(emails[i] + "\n");			
			}
			
			// This replace runs on the whole of resultado, not only on the emails, so it strips
			// semicolons from every line added so far.
			resultado = resultado.replace(";", "");
			
		}		
		
		if(content_parsed.getPhoneNumbers() != null){
			tels = content_parsed.getPhoneNumbers();
			// Types are kept alongside the numbers for saving; only the numbers are displayed.
			tels_type = content_parsed.getPhoneTypes();
			
			resultado = resultado.concat(tels[0] + "\n");
			for(i=1; i<tels.length;i++){
				resultado = resultado.concat(tels[i] + "\n");			
			}
			
			// Like the email step, this replace applies to the entire accumulated text.
			resultado = resultado.replace(";", "");
		}
		
		if(content_parsed.getInstantMessenger() != null){
			instant_messenger = content_parsed.getInstantMessenger();
			instant_messenger = instant_messenger.replace(";", "");
			//Agregamos del mensajero instantaneo al resultado
			resultado = resultado.concat(instant_messenger + "\n");
		}
		
		if(content_parsed.getNote() != null){
			note = content_parsed.getNote();
			note= note.replace(";", "");
			//Agregamos de la nota al resultado
			resultado = resultado.concat(note + "\n");
			}
		
		if(content_parsed.getURL() != null){
			url = content_parsed.getURL();
			url = url.replace(";", "");
			//Agregamos de la url al resultado
			resultado = resultado.concat(url + "\n");
			}
		
	}
	
	/**
	 * Saves the card's data as one contact through ResultOperations, passing the joined name as a
	 * one-element array. Any exception thrown during the save is caught and shown only as an
	 * "Error" toast.
	 */
	public void save_contact_VCard(){
		
			try{
				String[] nombre = {nombre_completo};
				// When address types are present, only the first is passed, to go with the single
				// joined address string.
				if(content_parsed.getAddressTypes() == null)
					operations.addContact(nombre,content_parsed.getPronunciation(),tels,tels_type,
							emails,content_parsed.getEmailTypes(),	
							note,
							instant_messenger,
							dir, null,
							org,titulo);
				else
					operations.addContact(nombre,content_parsed.getPronunciation(),tels,tels_type,
							emails,content_parsed.getEmailTypes(),	
							note,
							instant_messenger,
							dir, content_parsed.getAddressTypes()[0],
							org,titulo);
				
			}catch(Exception e){
				Toast toast = Toast.makeText(getApplicationContext(),"Error", Toast.LENGTH_SHORT);
				toast.show();
			}
	}
	
	/**
	 * A single number is called at once. With several numbers, a dialog lists them, and the tapped
	 * item index picks the matching entry in tels.
	 */
	private void seleccionar_tel_llamar(){
		if(tels != null){
			if(tels.length == 1){
				operations.llamar(tels[0]);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Seleccione un número");
				builder.setItems(tels, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {				        								
				    	operations.llamar(tels[item]);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private void seleccionar_tel_mandar_sms(){
		if(tels != null){
			if(tels.length == 1){
				// SMS is started with an empty body, because the card gives no message text.
				operations.mandar_sms(tels[0], "");
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Seleccione un número");
				builder.setItems(tels, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {				        								
				    	operations.mandar_sms(tels[item], "");
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Same choice pattern as the phone actions: one email is used directly, several are offered in
	 * a dialog, and each is sent with an empty second argument.
	 */
	private void seleccionar_email(){
		if(emails != null){
			if(emails.length == 1){
				operations.mandar_email(emails[0], "");
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Seleccione un email");
				builder.setItems(emails, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {				        								
				    	operations.mandar_email(emails[item], "");
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	private void abrir_browser(String dir_url){
		// Hands the URL to Home under the "scan" key, together with the same session and location
		// extras regresar sends, then finishes this screen.
		Intent intent = new Intent(this,Home.class);
		intent.putExtra("scan", dir_url);
		intent.putExtra("sesion", sesion);
		intent.putExtra("sesion_usuario", sesion_usuario);
		intent.putExtra("latitud", latitud);
		intent.putExtra("longitud", longitud);
		intent.putExtra("altitud", altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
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
	 * Back is consumed after regresar returns to Home; other keys get the default handling.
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
