/*
 * Handles the home screen after login or guest entry and routes each scanned code to its
 * destination. onCreate reads session and location extras, starts a location source and wires
 * buttons that hand those extras on to the next screen. A scanned text is classified, and URLs go
 * to a background task that posts the read to a redirect server and opens the returned address.
 * Each read is then stored in the signed-in user's history database, with a thumbnail taken from a
 * YouTube still or from a page rendered in a WebView. Results pass between the background task and
 * the UI thread through shared fields.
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
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dte.com.DTEScanner.OperationsThreads.OpSearchQRCodeOnImage;
import dte.com.DTEScanner.results.ResultDetectorType;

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
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Home extends Activity implements LocationListener
{	
	/**
	 * Menu item id that opens the picture chooser, matched again in onOptionsItemSelected.
	 */
	private static final int BUTTON_SEARCH_QR_ON_IMAGE=100;
	/**
	 * Request code that onActivityResult checks before it looks for a QR code in the chosen image.
	 */
	private static final int SELECT_PICTURE=1;
	/**
	 * Text of the current read; it is the history key for lookups, deletes, inserts and thumbnail
	 * updates.
	 */
	public String QRCodeURL;
	private String URL_mobile,codigo;
	private HistorialCell historial_new;
	public ProgressDialog progress_dialog;
	private String QRCodeURL_thumbnail,URL_mobile_thumbnail;
	private WebView w;
	private int width,height;
	public String progress_dialog_mensaje;
	/**
	 * generando_imagen lets only one WebView thumbnail capture run at a time; exito_respuesta is
	 * set by the background request and read after it ends.
	 */
	private boolean sesion,exito_respuesta,generando_imagen;
	private SesionUsuario sesion_usuario;
	/**
	 * Written by location callbacks and by the cell-ID background thread and read on the UI
	 * thread, hence volatile.
	 */
	private volatile double latitud,longitud,altitud;
	private LocationManager location_manager;
	/**
	 * 1 means GPS, 2 cell ID, 3 network provider; any other value starts no location source.
	 */
	private volatile int metodo_geoposicion;
	
	@Override
    protected void onSaveInstanceState(Bundle icicle)
	{
		// Saves the same values that onCreate expects as intent extras, so a restart can rebuild
		// the screen.
		icicle.putBoolean("sesion", sesion);
		icicle.putSerializable("sesion_usuario",sesion_usuario);
		icicle.putDouble("latitud", latitud);
		icicle.putDouble("longitud", longitud);
		icicle.putDouble("altitud", altitud);
		icicle.putInt("metodo_geoposicion", metodo_geoposicion);
		super.onSaveInstanceState(icicle);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Instead of restoring views, relaunches this activity with the saved state as extras and
		// finishes the current one, so onCreate always starts from a full extras bundle.
		Intent intent = new Intent(this, Home.class);
		intent.putExtra("sesion",savedInstanceState.getBoolean("sesion"));
		intent.putExtra("sesion_usuario",savedInstanceState.getSerializable("sesion_usuario"));
		intent.putExtra("latitud",savedInstanceState.getDouble("latitud"));
		intent.putExtra("longitud",savedInstanceState.getDouble("longitud"));
		intent.putExtra("altitud",savedInstanceState.getDouble("altitud"));
		intent.putExtra("metodo_geoposicion", savedInstanceState.getInt("metodo_geoposicion"));
		startActivity(intent);	
		finish();		
	}

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	Bundle parametros = this.getIntent().getExtras();
    	// Every extra read here is cast without a null check, so each launcher must supply
    	// latitud, longitud, altitud, metodo_geoposicion and sesion.
    	latitud=(Double)parametros.getSerializable("latitud");
    	longitud=(Double)parametros.getSerializable("longitud");
    	altitud=(Double)parametros.getSerializable("altitud");
    	metodo_geoposicion=(Integer)parametros.getSerializable("metodo_geoposicion");
		// Starts location before the layout is set; the first fix may arrive later through
		// onLocationChanged.
		leer_geoposicion();
        set_dimensiones_thumbs();
        generando_imagen=false;
        sesion=(Boolean)parametros.getSerializable("sesion");
    	if(sesion)
    	{
    		setContentView(R.layout.home);
        }
        else
        {
        	setContentView(R.layout.home_invitado);
        }
    	
    	if(sesion)
    	{
	    	sesion_usuario=(SesionUsuario)parametros.getSerializable("sesion_usuario");
	    	TextView textView_bienvenido=(TextView)findViewById(R.id.textView_bienvenido);
			String usuario=sesion_usuario.email.substring(0,sesion_usuario.email.indexOf("@"));
			textView_bienvenido.setText(usuario);
			Button button_logout=(Button)findViewById(R.id.button_logout);
			button_logout.setOnClickListener(new View.OnClickListener() 
			{
		    	public void onClick(View v) 
		    	{
		    		trimCache(Home.this);
		    		cerrar_sesion();
		    	}
		    });
			Button button_historial=(Button)findViewById(R.id.button_historial);
			button_historial.setEnabled(true);
    	}else{
    		// Guests get a session object whose userID is "Invitado", which is the U value sent to
    		// the redirect server.
    		sesion_usuario=new SesionUsuario();
    		sesion_usuario.userID="Invitado";
    		Button button_registrate=(Button)findViewById(R.id.button_registrate);
    		button_registrate.setEnabled(true);
    		button_registrate.setOnClickListener(new View.OnClickListener() 
    		{
    	    	public void onClick(View v) 
    	    	{
    	    		ir_registro();
    	    	}
    	    });
    		Button button_historial=(Button)findViewById(R.id.button_historial);
    		button_historial.setEnabled(false);
    	}
    	// A read handed over by the scanner arrives as the "scan" extra and is processed as soon
    	// as the screen is built.
    	if((String)parametros.getSerializable("scan")!=null)
    	{
    		QRCodeURL=(String)parametros.getSerializable("scan");
    	    procesar_resultado();
    	}
    	Button button_cerrar=(Button)findViewById(R.id.button_cerrar);
		button_cerrar.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) 
	    	{
	    		trimCache(Home.this);
	    		finish();
	    	}
	    });
		Button button_scan=(Button)findViewById(R.id.button_scan);
		button_scan.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) 
	    	{
	    		scan();
	    	}
	    });
		Button button_historial=(Button)findViewById(R.id.button_historial);
		button_historial.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) 
	    	{
	    		ir_historial();
	    	}
	    });
    }
    
    /**
     * Classifies QRCodeURL: a bare URI is sent to the server, or saved offline when there is no
     * network; a URI found inside text first asks the user; anything else is shown by the detector
     * itself.
     */
    public void procesar_resultado()
    {
    	ResultDetectorType detector_type=new ResultDetectorType(QRCodeURL , Home.this, sesion_usuario,sesion,latitud, longitud, altitud, metodo_geoposicion);
    	detector_type.detect_type();
    	if(detector_type.isURI())
    	{
    		if(verificar_conexion())
    		{
    			new ControlConexionQRCodeURL().execute();
    		}else{
    			guardar_lectura_sin_conexion();
    		}
    	}else if(detector_type.isURI_on_text())
    	{
    		// Replaces the full text with just the extracted URL, so the request and the history
    		// entry use the link and not the surrounding text.
    		QRCodeURL=detector_type.get_url();
    		show_result_popup_url(detector_type.get_content());
    	}else{
    		detector_type.show_result();
    	}
    }
    
    private void show_result_popup_url(String content)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content);
		builder.setCancelable(false);
		builder.setPositiveButton("Conectar", new DialogInterface.OnClickListener() 
		{
           public void onClick(DialogInterface dialog, int which) 
           {
           	if(verificar_conexion())
        	{
           		new ControlConexionQRCodeURL().execute();
        	}else{
        		guardar_lectura_sin_conexion();
        	}
           }
        });
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
		{
           public void onClick(DialogInterface dialog, int which) 
           {
        	   // Cancelling clears the current read, so nothing is sent or stored for it.
        	   QRCodeURL=null;
           }
        });
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    /**
     * Sends a read to the redirect server off the UI thread and reports back through Home's
     * fields, not through its return value, which is always null.
     */
    class ControlConexionQRCodeURL extends AsyncTask<String, String, String>
	{
		private String titulo,mensaje,dte_2;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The message must be set before showDialog(0) because onCreateDialog reads
			// progress_dialog_mensaje when it builds the spinner.
			progress_dialog_mensaje="Procesando...";
			Home.this.showDialog(0);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			// Resets the shared result fields so nothing from an earlier read leaks into this one.
			historial_new=new HistorialCell();
			URL_mobile=new String();
			codigo=new String();
			exito_respuesta=false;
			String url_qrcode;
			// Codes with the app's own short-link prefix send D=1 and only the text after the
			// first '=', so a code ending in "?C=ab12" sends T=ab12; all other codes send D=0 with
			// the whole text.
			if(QRCodeURL.startsWith("http://m.qrapp.example/index.php?C="))
			{
				dte_2="1";
				url_qrcode=QRCodeURL.substring(QRCodeURL.indexOf("=")+1 , QRCodeURL.length());
			}else{
				dte_2="0";
				url_qrcode=QRCodeURL;
			}
			// Body is form-encoded; only T is URI-encoded, and the position goes as
			// "lat,long,alt", for example lla=40.1,-3.7,650.0.
			String texto="U="+sesion_usuario.userID+"&lla="+latitud+","+longitud+","+altitud+"&D="+dte_2+"&T="+Uri.encode(url_qrcode)+"&N=1";
			URLConnection connection=null;
			try
			{
				URL url = new URL("http://m.qrlector.example/scannerv2/reqredirect.php");
				connection = url.openConnection();
				connection.setDoOutput(true);
				// Only the connect step is limited to 20 seconds; a slow reply can still keep the
				// task waiting.
				connection.setConnectTimeout(20000);
				((HttpURLConnection)connection).setRequestMethod("POST");
				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				wr.write(texto);
				wr.flush();
				// Reading the input stream is what sends the request and waits for the reply.
				InputStream myInputStream = connection.getInputStream();
				wr.close();
				BufferedReader rd = new BufferedReader(new InputStreamReader(myInputStream), 4096);
			    String line = null;
			    StringBuilder sb = new StringBuilder();
			    while ((line = rd.readLine()) != null)
			    {
			    	sb.append(line);
			    }
			    rd.close();
			    String respuesta=sb.toString();
				if(respuesta!=null)
				{
					// The reply must split into exactly two parts, "destination,campaign"; one
					// part or three or more parts count as a server error.
					String[] respuesta_array=TextUtils.split(respuesta, ",");
			        if(respuesta_array.length==2)
					{
			    	  exito_respuesta=true;
			    	  url_qrcode=respuesta_array[0];
			    	  // Removes every space from the returned destination before it is used as a
			    	  // URL.
			    	  url_qrcode=url_qrcode.replaceAll(" ", "");
			    	  historial_new.setCampaign(respuesta_array[1]);
			    	  if(url_qrcode.startsWith("http://www.youtube.com/watch?v="))
					  {
						  // 31 is the length of the desktop watch prefix, so the video id starts
						  // there; "…watch?v=abc&t=5" gives mobile URL
						  // "…m.youtube…/watch?v=abc&t=5".
						  URL_mobile="http://m.youtube.com/watch?v="+url_qrcode.substring(31 , url_qrcode.length());
				    	  codigo=url_qrcode.substring(31 , url_qrcode.length());
				    	  if(sesion)
				    	  {
				    		  // For the thumbnail, the id is cut at the first '&', so "abc&t=5"
				    		  // becomes "abc".
				    		  if(codigo.contains("&"))
				    		  {
				    			  codigo=codigo.substring(0, codigo.indexOf("&"));
				    		  }
				    		  String url_imagen= "http://img.youtube.com/vi/"+codigo+"/1.jpg";
				    		  Bitmap bm=getBitmapFromURL(url_imagen);
				    		  if(bm!=null)
				    		  {
				    			  // Scales the still to the density-based thumbnail size chosen in
				    			  // set_dimensiones_thumbs.
				    			  Bitmap bm_scale=Bitmap.createScaledBitmap(bm, width,height, true);
				    			  historial_new.setImagen(getBitmapAsByteArray(bm_scale));
				    		  }
				    	  }
					  }else{
			    		  URL_mobile=url_qrcode;
			    	  }
			      }else{
			    	  exito_respuesta=false;
			    	  titulo="Error del servidor";
			    	  if(sesion)
			    		  mensaje="Disculpe, no se ha obtenido respuesta del servidor, inténtelo más tarde. Esta lectura será guardada en su historial";
			    	  else
			    		  mensaje="Disculpe, no se ha obtenido respuesta del servidor, inténtelo más tarde";
			      }
				  
				}else{
					exito_respuesta=false;
					titulo="Error del servidor";
					if(sesion)
						mensaje="Disculpe, no se ha obtenido respuesta del servidor, inténtelo más tarde. Esta lectura será guardada en su historial";
					else
						mensaje="Disculpe, no se ha obtenido respuesta del servidor, inténtelo más tarde";
				}
			}catch(Exception e)
			{
				exito_respuesta=false;
				titulo="Error en la conexión";
				if(sesion)
					mensaje="Baja velocidad en la conexión a Internet, verifíquela o inténtelo más tarde. Esta lectura será guardada en su historial";
				else
					mensaje="Baja velocidad en la conexión a Internet, verifíquela o inténtelo más tarde.  Regístrese y los códigos que lea serán almacenados en su historial para ser consultados más tarde";		
			}finally
			{
				if(connection!=null)
					((HttpURLConnection)connection).disconnect();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String unused) 
		{
			// Closes the spinner first, then either opens the destination in a viewer app or shows
			// the error, and stores the read in history in both cases.
			if(progress_dialog.isShowing())
			{
				Home.this.dismissDialog(0);
			}
			if(exito_respuesta)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(URL_mobile));
				startActivity(intent);
			}else{
				mostrar_mensaje(titulo,mensaje);
			}
			guardar_historial(dte_2);
		}
	}
	
	/**
	 * Builds the spinner for showDialog(0); it cannot be cancelled, so it stays until
	 * onPostExecute dismisses it.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
	{
		progress_dialog = new ProgressDialog(this);
        progress_dialog.setMessage(progress_dialog_mensaje);
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress_dialog.setCancelable(false);
        progress_dialog.show();
        return progress_dialog;
	}
	
	/**
	 * Only mobile and Wi-Fi networks count; if neither is connected, the user is told and false is
	 * returned.
	 */
	private boolean verificar_conexion()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo movil=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(!(movil!=null && movil.isConnected()) && !(wifi!=null && wifi.isConnected()))
        {
        	String mensaje;
        	if(sesion)
        		mensaje="Sin una conexión no podrá ver el contenido. Esta lectura será guardada en su historial";
        	else
        		mensaje="Sin una conexión no podrá ver el contenido";
        	mostrar_mensaje("Sin conexión", mensaje);
        	return false;
        }else{
        	return true;
		}
	}
	
	/**
	 * Deletes the stored session row and then returns to the start screen with only the location
	 * extras, so the next screen starts without a session.
	 */
	private void cerrar_sesion()
    {
		cerrar_sesion_bd();
		Intent intent = new Intent(this,DTEScanner.class);
		intent.putExtra("latitud",latitud);
		intent.putExtra("longitud",longitud);
		intent.putExtra("altitud",altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
    }
    
    private void cerrar_sesion_bd()
    {
    	DBAdapter db = new DBAdapter(this);
    	if(db.open())
    	{
        	db.delete_Sesion(sesion_usuario.userID);
        	db.close();
    	}
    }
    
    private void ir_registro()
    {
    	Intent intent = new Intent(this, Registro.class);
    	intent.putExtra("latitud",latitud);
		intent.putExtra("longitud",longitud);
		intent.putExtra("altitud",altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
    }
    
    /**
     * Each navigation method passes the location extras on and finishes this screen, so the next
     * screen must bring the user back with a fresh set of extras.
     */
    private void scan()
    {
    	Intent intent = new Intent(this,CaptureActivity.class);
    	intent.putExtra("sesion",sesion);
		intent.putExtra("sesion_usuario",sesion_usuario);
		intent.putExtra("latitud",latitud);
		intent.putExtra("longitud",longitud);
		intent.putExtra("altitud",altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
    }
    
    private void ir_historial()
    {
    	Intent intent = new Intent(this, Historial.class);
    	intent.putExtra("sesion_usuario",sesion_usuario);
    	intent.putExtra("latitud",latitud);
		intent.putExtra("longitud",longitud);
		intent.putExtra("altitud",altitud);
		intent.putExtra("metodo_geoposicion", metodo_geoposicion);
		startActivity(intent);
		finish();
    }
    
    /**
     * Stores a read with no network: URL_mobile is empty and exito_respuesta false, so
     * guardar_historial writes an access count of -1.
     */
    private void guardar_lectura_sin_conexion()
	{
		historial_new=new HistorialCell();
		URL_mobile=new String();
		exito_respuesta=false;
		String dte_2;
		if(QRCodeURL.startsWith("http://m.qrapp.example/index.php?C="))
		{
			dte_2="1";
		}else{
			dte_2="0";
		}
		guardar_historial(dte_2);
	}
    
    public void mostrar_mensaje(String titulo, String mensaje)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mensaje).setCancelable(false).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
		{
           public void onClick(DialogInterface dialog, int id) 
           {
        	   dialog.cancel();
           }
        });
		AlertDialog alert = builder.create();
		alert.setTitle(titulo);
		alert.show();
    }
    
    /**
     * Only signed-in users have history, and a destination on the redirect server's not-found page
     * is never stored. The count stored is previous accesses plus one on success, so 3 earlier
     * reads give "4"; any failure stores "-1". The old row for the same user and code is deleted
     * and a new one inserted, keeping one row per code.
     */
    private void guardar_historial(String dte_2)
    { 
    	if(sesion)
    	{
    		if(!URL_mobile.contains("http://m.qrlector.example/notfound"))
        	{
    			String alias="QR Interno";
    			if(dte_2.equals("0"))
    				alias="QR Externo";
        		int n=-1;
        		if(exito_respuesta)
				{
			        n=0;
    		        if(URL_mobile.contains("http://m.youtube.com/watch?v="))
    		        {
						// YouTube reads already got their still in the background task; other
						// successful reads start a page capture unless one is already running.
						n++;
    				}else{
    					if(!generando_imagen)
    					{
    						generando_imagen=true;
    						generar_thumbnail();
    					}
    					n++;
    				}
    			}
    			DBAdapter db = new DBAdapter(Home.this);
        		if(db.open())
        		{
        			int historial_accesos=0;
        			Cursor cursor_datos=db.get_datos_historial(sesion_usuario.userID,QRCodeURL);
        			if(cursor_datos!=null)
    				{
            			if(cursor_datos.getCount()>0)
            			{
               			   // Column 0 holds the earlier access count and column 2 the favourite
               			   // flag; a flag is kept only if it contains "1" and becomes "0"
               			   // otherwise.
               			   historial_accesos=Integer.parseInt(cursor_datos.getString(0));
               			   historial_new.setFavorite(cursor_datos.getString(2));
            			   if(historial_new.getFavorite()==null)
            			   {
            				   historial_new.setFavorite("0");
            			   }else if(!historial_new.getFavorite().contains("1"))
            			   {
            				   historial_new.setFavorite("0");
            			   }
            			}else{
            				historial_new.setFavorite("0");
            			}
                    	cursor_datos.close();
    				}else{
    					historial_new.setFavorite("0");
    				}
        			n=historial_accesos+n;
        			if(!exito_respuesta)
    				{
        				n=-1;
    				}
        			String n_accesos=""+n;
        			db.delete_Historial_Repetido(sesion_usuario.userID, QRCodeURL);
    				boolean qrcode_almacenado=db.insert_historial(sesion_usuario.userID, QRCodeURL, alias, n_accesos,historial_new.getImagen(),historial_new.getFavorite(),historial_new.getCampaign());
    				db.close();
    				// Drops the thumbnail bytes once stored, so a later read does not reuse them.
    				historial_new.setImagen(null);
    				System.gc();
    				// A failed insert is reported as a full history.
    				if(!qrcode_almacenado)
            		{
            			Toast.makeText(this,"Memoria del historial llena: esta lectura no podrá ser guardada", Toast.LENGTH_SHORT).show();
            		}
        		}
        	}
    	}
    }
    
    /**
     * Sets thumbnail sizes by screen density: high 112×90, medium 75×60, low 56×45; any other
     * density keeps the 112×90 default.
     */
    private void set_dimensiones_thumbs()
    {
    	width=112;
		height=90;
    	DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	switch(metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_HIGH:
				width=112;
				height=90;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				width=75;
				height=60;
				break;
			case DisplayMetrics.DENSITY_LOW:
				width=56;
				height=45;
				break;
		}
    }
    
    public void generar_thumbnail()
    {
        // Copies the read and destination, because QRCodeURL may change before the page finishes
        // and the update must hit the row of this read.
        QRCodeURL_thumbnail=QRCodeURL;
        URL_mobile_thumbnail=URL_mobile;
		w=(WebView)findViewById(R.id.webView);
		w.getSettings().setJavaScriptEnabled(true);
    	w.getSettings().setPluginsEnabled(true);
		w.loadUrl(URL_mobile_thumbnail);
		w.setWebViewClient(new WebViewClient()
    	{
			@Override
            public void onPageFinished(WebView webview, String url)
    		{ 
				// onPageFinished can fire more than once per load; the flag makes only the first
				// finished render with a non-empty picture produce a thumbnail.
				if(generando_imagen)
				{     		
					Picture picture = webview.capturePicture(); 
					if((picture.getHeight()>0) && (picture.getWidth()>0))
					{
						Bitmap bm;
						Bitmap bm_scale;
						try
			    		{
							DisplayMetrics metrics = new DisplayMetrics();
							Home.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
								    		
							int w=picture.getWidth();
							int h=picture.getHeight();
							// Caps the captured height at half the screen height, so an 800-pixel
							// screen keeps at most the top 400 pixels of the page.
							int h_max=(metrics.heightPixels*5);
							h_max=h_max/10;
							if(picture.getHeight()>h_max)
								h=h_max;
								    		
							bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(); 
							canvas.setBitmap(bm); 
							picture.draw(canvas);
							bm_scale=Bitmap.createScaledBitmap(bm, width,height, true);
				    		// The full-size bitmap is released right after scaling; only the small
				    		// thumbnail is stored.
				    		bm.recycle();
				    		DBAdapter db = new DBAdapter(Home.this);
				    		if(db.open())
				    		{
				    			db.update_Historial_T(sesion_usuario.userID,QRCodeURL_thumbnail,getBitmapAsByteArray(bm_scale));
				    			db.close();
				    		}
				    		System.gc();
				    		generando_imagen=false;
			    		}catch(Exception e)
			    		{
			    			// A failed capture clears the flag so a later read can try again, and
			    			// this read keeps no thumbnail.
			    			generando_imagen=false;
			    		}
						w.stopLoading();
					}
				}	
    		}	
    	});
    }
    
    /**
     * Downloads and decodes an image; returns null on any I/O error, and the caller then skips the
     * thumbnail.
     */
    private static Bitmap getBitmapFromURL(String src)
    {
    	Bitmap bitmap;
        try 
        {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) 
       {
            e.printStackTrace();
            bitmap=null;
       }
       return bitmap;
    }
    
    private byte[] getBitmapAsByteArray(Bitmap bitmap)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 0 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
		return outputStream.toByteArray();
	}
    
    public void crear_menu(Menu menu)
	{
		menu.add(Menu.NONE, BUTTON_SEARCH_QR_ON_IMAGE, Menu.NONE, "Buscar en imagen");
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    crear_menu(menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clears and rebuilds the menu each time it opens, so it holds exactly one item.
		menu.clear();
		crear_menu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
	 		boolean r=false;
    		 // Handle item selection
    		 switch (item.getItemId()) 
    		 {
    		 	case BUTTON_SEARCH_QR_ON_IMAGE:
    		 		browser_image();
    		 		r=true;
    		 		break;
    		 }
    		 return r;
	}
	
	private void browser_image() 
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,
	                    "Select Picture"), SELECT_PICTURE);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode == RESULT_OK)
		{
			if (requestCode == SELECT_PICTURE)
			{
			    // The chosen image's file path may be null when the provider has no DATA column,
			    // and the search task gets it as is.
			    Uri selectedImageUri = data.getData();
			    String selectedImagePath = getPath(selectedImageUri);
			    new OpSearchQRCodeOnImage(Home.this,selectedImagePath).execute();
			}
		}   
	}
	
	/**
	 * Asks the media store for the file path behind a content URI; returns null when there is no
	 * cursor, no DATA column or no row.
	 */
	public String getPath(Uri uri) 
	{
		String[] projection = { MediaStore.Images.Media.DATA }; 
		Cursor cursor = managedQuery(uri, projection, null, null, null); 
		int column_index = cursor==null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA); 
		if(column_index<0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index); 
	} 
	
	private void leer_geoposicion()
	{
		switch(metodo_geoposicion)
		{
			case 1:
					location_manager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					// The first request uses 1 ms and 1 m so the first fix comes quickly;
					// onLocationChanged then switches to a slower rate.
					location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
				break;
			case 2:
				// Cell lookup does network I/O, so it runs in a background task instead of on the
				// UI thread.
				new CellIDinBackground().execute();
				break;
			case 3:
					location_manager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
				break;
		}
		
	}
	
	private void metodo_cellid()
	 {
	    //current cellID
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	          
        // Only GSM phones with an active data link are used, and a cell id or area code of zero is
        // treated as having no usable cell.
        if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
                && (tm.getDataState() == TelephonyManager.DATA_CONNECTED))
        {
        	GsmCellLocation location_gsm = (GsmCellLocation) tm.getCellLocation();
            
            if (location_gsm != null) 
            {
                int cellID = location_gsm.getCid();
                int lac = location_gsm.getLac();
                if ((cellID != 0) && (lac != 0)) 
                {
                	getGoogleCellID(lac,cellID);
                }
            }
         }
     }
	
	private void getGoogleCellID(int lac, int cid) 
	{
	  // The lookup sends only the low 16 bits of the cell id, so 0x12345678 becomes 0x5678.
	  int short_cid=cid & 0xffff;
	  String surl;
	
	  HttpClient http_client = new DefaultHttpClient();
	  try 
	  {
		  surl = "http://www.google.com/glm/mmap";
		  HttpPost http_post = new HttpPost(surl);
		  http_post.setEntity(new CellIDHttpEntity(short_cid, lac));
	      HttpResponse response = http_client.execute(http_post);
	      HttpEntity entity = response.getEntity();
	      DataInputStream data_is = new DataInputStream(entity.getContent());
	      // Skips a short and a byte of header before the int error code; only error code 0 is
	      // followed by the coordinates.
	      data_is.readShort();
	      data_is.readByte();
	      final int errorCode = data_is.readInt();
	      if (errorCode == 0)
	      {
	    	  metodo_geoposicion=2;
	          // Coordinates arrive as integers scaled by one million, so 40416775 becomes
	          // 40.416775; altitude is not updated.
	          latitud = data_is.readInt() / 1000000D;
	          longitud = data_is.readInt() / 1000000D;
	      }
	  }catch (Exception ex){
		  
	  }finally{
		  http_client.getConnectionManager().shutdown();
	  }
	}

	public void onLocationChanged(Location location)
	{
		if(location != null)
		{
			latitud=location.getLatitude();
			longitud=location.getLongitude();
			altitud=location.getAltitude();
			if(metodo_geoposicion==1)
			{
				// After the first fix, the listener is registered again with the same provider at
				// 9 seconds and 20 metres, which replaces the fast first request for this
				// listener.
				location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 9000, 20, this);
			}else{
				location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 9000, 20, this);
			}
		}
	}

	public void onProviderDisabled(String provider)
	{   
	}

	public void onProviderEnabled(String provider)
	{
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{		
	}
	
	class CellIDinBackground extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			metodo_cellid();
			return null;
		}
	}
	
	protected boolean isRouteDisplayed() 
	{
		return false;
	}

	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Clearing the flag stops a late page finish from starting a capture after the screen is
		// gone.
		generando_imagen=false;
		// Only GPS and network modes registered this listener; cell-ID mode has nothing to remove.
		if((metodo_geoposicion==1)||(metodo_geoposicion==3))
			location_manager.removeUpdates(this);
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Clears the app's cache directory before the screen closes; any error is ignored.
	 */
	public static void trimCache(Context context) 
	{
	      try 
	      {
	         File dir = context.getCacheDir();
	         if(dir != null && dir.isDirectory())
	         {
	            deleteDir(dir);
	         }
	      } catch (Exception e) 
	      {
	         
	      }
	}
	
	/**
	 * Deletes children depth-first and then the directory itself, stopping at the first entry that
	 * cannot be deleted; a plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir)
	{
	      if (dir != null && dir.isDirectory()) 
	      {
	         String[] children = dir.list();
	         for (int i = 0; i < children.length; i++) 
	         {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) 
	            {
	               return false;
	            }
	         }
	      }
	      return dir.delete();
	}
}
