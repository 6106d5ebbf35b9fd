/*
 * Asks the server, on a background thread, to delete the whole history of one user, then reports
 * the outcome on the UI thread. onPreExecute hands the loading step to the callback interface, and
 * doInBackground stores the server reply in respuesta. onPostExecute dismisses the dialog and
 * checks that reply against a chain of keywords. The context must be a Historial activity, because
 * onPostExecute casts it to reach its progress dialog and mostrar_mensaje.
 */
package dte.com.DTEScanner.OperationsThreads;

import android.content.Context;
import android.os.AsyncTask;

import dte.com.DTEScanner.DBServer;
import dte.com.DTEScanner.Historial;
import dte.com.DTEScanner.OperationsThreads.interfaces.InterfaceContextAsyncTask;

public class OpBorrarHistorial extends AsyncTask<Object, Object, Object>{
	
	private Context context;
	private String userID;
	/**
	 * Written by doInBackground and read by onPostExecute; trim() is called on it with no null
	 * check, so a null reply would throw.
	 */
	private String respuesta;
	private InterfaceContextAsyncTask context_interface;
	
	//CONSTRUCTOR
	public OpBorrarHistorial(Context c, String uID, InterfaceContextAsyncTask ci){
		context=c;
		userID=uID;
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
		//Borramos todo el historial en el servidor
		DBServer db_server=new DBServer();
		respuesta=db_server.delete_historial(userID);
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if(((Historial) context).progress_dialog.isShowing()){
			((Historial) context).dismissDialog(0);
		}
		
		//Revisamos si ocurrió algún error al borrar
		if(respuesta.trim().equals("")){
			String mensaje="Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
			String titulo="Error en la conexión";
			((Historial) context).mostrar_mensaje(titulo,mensaje);
		}else{
			// This test has to come before the generic "error" test because "errorconexion" also
			// contains "error", and only this order gives it the connection message.
			if(respuesta.contains("errorconexion")){
				String mensaje="Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
				String titulo="Error en la conexión";
				((Historial) context).mostrar_mensaje(titulo,mensaje);
			}else{
				if(respuesta.contains("error")){
					String mensaje="Disculpe, ha ocurrido un error en el servidor, inténtelo más tarde";
					String titulo="Error en el servidor";
					((Historial) context).mostrar_mensaje(titulo,mensaje);
				}else{
					if(respuesta.contains("incomplete")){
						String mensaje="Su información no fue enviada completa, inténtelo nuevamente";
						String titulo="Error en el envío";
						((Historial) context).mostrar_mensaje(titulo,mensaje);
					}else{
						//Confirmamos que el servidor respondió con éxito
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
