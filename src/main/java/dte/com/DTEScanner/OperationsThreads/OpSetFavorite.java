/*
 * Asks the server, on a background thread, to mark one QR code URL as a favorite for a user, then
 * shows the outcome on the UI thread. onPreExecute calls the callback's pre-step, and
 * doInBackground keeps the reply in respuesta. onPostExecute dismisses the Historial dialog and
 * walks a chain of substring checks, calling context_onPostExecute only when the reply passes them
 * and contains "1". The context must be a Historial activity because of the casts.
 */
package dte.com.DTEScanner.OperationsThreads;

import android.content.Context;
import android.os.AsyncTask;

import dte.com.DTEScanner.DBServer;
import dte.com.DTEScanner.Historial;
import dte.com.DTEScanner.OperationsThreads.interfaces.InterfaceContextAsyncTask;

public class OpSetFavorite extends AsyncTask<Object, Object, Object>{
	
	private Context context;
	private String userID;
	private String QRCodeURL;
	private String respuesta;
	private InterfaceContextAsyncTask context_interface;
	
	//CONSTRUCTOR
	public OpSetFavorite(Context c, String uID, String qrcodeurl, InterfaceContextAsyncTask ci){
		context=c;
		userID=uID;
		QRCodeURL=qrcodeurl;
		context_interface=ci;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		
		//Mensaje de cargando
		context_interface.context_onPreExecute();
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		//Enviamos al servidor el favorito de este codigo
		DBServer db_server=new DBServer();
		respuesta=db_server.set_favorite_historial(userID,QRCodeURL);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if(((Historial) context).progress_dialog.isShowing()){
			((Historial) context).dismissDialog(0);
		}
		
		//Revisamos la respuesta del servidor
		if(respuesta.trim().equals("")){
			String mensaje="Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
			String titulo="Error en la conexión";
			((Historial) context).mostrar_mensaje(titulo,mensaje);
		}else{
			if(respuesta.contains("errorconexion")){
				String mensaje="Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				String titulo="Error en la conexión";
				((Historial) context).mostrar_mensaje(titulo,mensaje);
			}else{
				// Unlike the delete task, a reply containing "0" counts as a server error here,
				// and it is tested before success; for example, "0" or "error" both show the
				// server message.
				if(respuesta.contains("error") || respuesta.contains("0")){
					String mensaje="Disculpe, ha ocurrido un error en el servidor, inténtelo más tarde";
					String titulo="Error en el servidor";
					((Historial) context).mostrar_mensaje(titulo,mensaje);
				}else{
					// Only replies free of "error" and "0" reach this check.
					if(respuesta.contains("incomplete")){
						String mensaje="Su información no fue enviada completa, inténtelo nuevamente";
						String titulo="Error en el envío";
						((Historial) context).mostrar_mensaje(titulo,mensaje);
					}else{
						// Success needs a "1"; any other leftover reply, such as an unknown word,
						// falls back to the connection error message.
						if(respuesta.equals("1") || respuesta.contains("1")){
							//Cargamos el historial sincronizado
							context_interface.context_onPostExecute();
						}else{
							String mensaje="Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
							String titulo="Error en la conexión";
							((Historial) context).mostrar_mensaje(titulo,mensaje);
						}
					}
				}
			}
		}
	}
}
