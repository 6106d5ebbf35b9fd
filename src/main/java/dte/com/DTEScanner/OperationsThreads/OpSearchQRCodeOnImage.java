package dte.com.DTEScanner.OperationsThreads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import dte.com.DTEScanner.Home;

import java.io.ByteArrayOutputStream;

/**
 * Decodes a QR code from an image file. The result is stored in resultado and read in
 * onPostExecute.
 */
public class OpSearchQRCodeOnImage extends AsyncTask<String, String, String>{
	
	private Home context;
	private String selectedImagePath;
	private String resultado;
	
	//CONSTRUCTOR
	public OpSearchQRCodeOnImage(Home c, String simagep){
		context=c;
		selectedImagePath=simagep;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		
		//Mensaje de cargando
		context.progress_dialog_mensaje="Procesando...";
		context.showDialog(0);
	}
	
	@Override
	protected String doInBackground(String...param){
		//Leemos el archivo seleccionado (la imagen del código) y buscamos el código QR
		resultado=search_qrcode();
		return null;
	}
	
	@Override
	protected void onPostExecute(String file_url){
		if(context.progress_dialog.isShowing()){
			context.dismissDialog(0);
		}
		
		if(resultado==null){
			//No se encontro codigo QR en la imagen
			String mensaje="No se encontró un código";
			String titulo="Resultado";
			context.mostrar_mensaje(titulo, mensaje);
		}else{
			if(resultado.trim().equals("")){
				//No se encontro codigo QR en la imagen
				String mensaje="No se encontró un código";
				String titulo="Resultado";
				context.mostrar_mensaje(titulo, mensaje);
			}else{
				// "big" is a value that search_qrcode returns itself, so a code whose text is
				// exactly "big" is reported as too large.
				if(resultado.equals("big")){
					//La imagen es demasiado grande para buscar el codigo QR
					String mensaje="No se buscó un código, la imagen seleccionada deberá ser de menor tamaño para poder se procesada";
					String titulo="Resultado";
					context.mostrar_mensaje(titulo, mensaje);
				}else{
					context.QRCodeURL=resultado;
					context.procesar_resultado();
				}
			}
		}
	}
	
	//Leemos el archivo seleccionado (la imagen del código) y buscamos el código QR
	public String search_qrcode(){
		String resultado=null;
		
		//Obtenemos la imagen de la ruta seleccionada
		BitmapFactory.Options optsDownSample = new BitmapFactory.Options();
		optsDownSample.inSampleSize = 1;
		//Primero solo se leen sus dimensiones, sin cargarla en memoria
		optsDownSample.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedImagePath, optsDownSample);
		
		//Si la imagen es mayor a 1000,000 pixeles la reducimos consecutivamente
		while ((optsDownSample.outWidth/optsDownSample.inSampleSize)*(optsDownSample.outHeight/optsDownSample.inSampleSize)>1000000) {
			optsDownSample.inSampleSize *= 2;
		}
		optsDownSample.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(selectedImagePath, optsDownSample);
		if(bm==null){
			//El archivo no es una imagen que se pueda leer
			return resultado;
		}
		
		// The loop above works on the reported dimensions, so this branch is reached only when the
		// decoded image comes out larger than they promised.
		if(bm.getWidth()*bm.getHeight()>1000000){
			resultado="big";
		}else{
			//Convertimos la imagen de bitmap a byte[]
			byte[] barray = getBitmapAsByteArray(bm);
			// The byte array is only tested for null; decoding reads bm directly.
			if(barray!=null){
				//instantiate reader
				int[] pixels = new int[bm.getWidth() * bm.getHeight()];
				bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
				LuminanceSource lumSource = new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels);
					
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(lumSource));
	
			    QRCodeReader reader = new QRCodeReader();
			    Result result=null;
			    try {
					// ReaderException means no code was found, and resultado stays null.
					result = reader.decode(bitmap);
				} catch (ReaderException e) {
					//No se encontro un código QR en la imagen seleccionada
				}finally{
					reader.reset();
				}
			    
			    if(result!=null){
			    	resultado=result.getText();
			    }
			}
		}
	    return resultado;
	}
	
	//Obtener un bitmap como byte array
	private byte[] getBitmapAsByteArray(Bitmap bitmap) {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
	    return outputStream.toByteArray();
	}
}
