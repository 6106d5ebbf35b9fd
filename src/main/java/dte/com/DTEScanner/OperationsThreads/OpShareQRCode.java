package dte.com.DTEScanner.OperationsThreads;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dte.com.DTEScanner.Historial;

import java.io.OutputStream;

/**
 * Creates an image of the QR code in the background, then saves it to MediaStore and shares it on
 * the UI thread.
 */
public class OpShareQRCode extends AsyncTask<String, String, String>{
	
	private Historial context;
	private Bitmap QRCode_image;
	private String QRCode_content;
	
	//CONSTRUCTOR
	public OpShareQRCode(Historial c, String contenido){
		context=c;
		QRCode_content=contenido;
		QRCode_image=null;
	}
	
	@Override
	protected void onPreExecute(){
		
	}
	
	@Override
	protected String doInBackground(String...param){
		
		//Generamos la imagen del código QR
		QRCode_image=create_QRCode_image(QRCode_content);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String file_url){
		if(QRCode_image==null){
			//No se genero el código QR para la imagen
			String mensaje="Disculpe, debido a un error la imagen del código no ha podido ser generada, inténtelo nuevamente";
			String titulo="Error";
			context.mostrar_mensaje(titulo, mensaje);
		}else{
			//Compartimos la imagen
			share_QRCode(QRCode_image);
		}
	}
	
	private Bitmap create_QRCode_image(String codigo){
		Bitmap bm=null;
		Writer writer = new QRCodeWriter();
		//Variable para el tamaño de la imagen
		int qrcode_size=QRCode_size(codigo.length());
		
		try {
			BitMatrix bitMatrix = writer.encode(codigo, BarcodeFormat.QR_CODE, qrcode_size, qrcode_size);
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			// The bitmap uses the requested size; the matrix returned by the writer is assumed to
			// be the same size.
			bm = Bitmap.createBitmap(qrcode_size, qrcode_size, Bitmap.Config.RGB_565);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					if(bitMatrix.get(x, y)==true){
						bm.setPixel(x, y, Color.BLACK);
					}else{
						bm.setPixel(x, y, Color.WHITE);
					}
				}
			}
		}catch(WriterException e){
			
		}
		return bm;
	}
	
	//Función para identificar el tamaño que usaremos de acuerdo al tamaño de la cadena
	private int QRCode_size(int c){
		int size=200;
		
		//Para cadenas pequeñas
		if(c<=20){
			size=150;
		}else if(c>40){
			if(c<=60){
				size=250;
			}else if(c<=80){
				size=300;
			}else if(c<=100){
				size=350;
			}else if(c<=200){
				size=400;
			}else{
				size=450;
			}
		}
		
		return size;
	}
	
	//Compartimos el código QR con otra aplicación instalada
	private void share_QRCode(Bitmap share){
		//Declaramos el nombre del archivo, tipo y hora para almacenar la imagen
		String filename = "QRCode";

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		//Agregamos un nuevo registro (identificado por uri) con los valores declarados
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		// Now we get the stream and write the image to it
		try {
			OutputStream outStream = context.getContentResolver().openOutputStream(uri);
			// Quality 100 is the highest JPEG quality, which keeps the code's edges sharp.
			share.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
			
			//Enviamos la imagen almacenada a traves de un intent
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/jpeg");
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Ve el contenido de este código con DTEScanner: http://m.qrapp.example/beneficios_descargas.php");
			sendIntent.putExtra(Intent.EXTRA_TITLE,"Ve el contenido de este código con DTEScanner: http://m.qrapp.example/beneficios_descargas.php");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Ve el contenido de este código con DTEScanner: http://m.qrapp.example/beneficios_descargas.php");
			
			context.startActivity(Intent.createChooser(sendIntent, "Share"));
			
		}catch(Exception e){
			String mensaje="Disculpe, debido a un error la imagen del código no ha podido ser generada para compartirse, verifique se encuentre insertada una SDCard e inténtelo nuevamente";
			String titulo="Error";
			context.mostrar_mensaje(titulo, mensaje);
		}
	}
}
