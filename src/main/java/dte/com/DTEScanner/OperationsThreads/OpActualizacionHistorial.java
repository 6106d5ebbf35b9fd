package dte.com.DTEScanner.OperationsThreads;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import dte.com.DTEScanner.DBAdapter;
import dte.com.DTEScanner.DBServer;
import dte.com.DTEScanner.OperationsThreads.interfaces.InterfaceContextAsyncTask;

/**
 * Syncs the local history with the server: sends new local entries, then applies the server's
 * delete list and update list to the local table. The interface callbacks run before and after,
 * whatever the outcome.
 */
public class OpActualizacionHistorial extends AsyncTask<Object, Object, Object>{
	
	private Context context;
	private String userID;
	private InterfaceContextAsyncTask context_interface;
	private String []registros_delete;
	private String []registros_update;
	
	//CONSTRUCTOR
	public OpActualizacionHistorial(Context c, String uID, InterfaceContextAsyncTask ci){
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
		
		//Obtenemos los registros nuevos de historial para actualizar
		String cadena_historial_new=get_historial_new();
		
		//Actualizamos en la BD del servidor historial
		DBServer db_server=new DBServer();
		// An empty reply or exactly "error" leaves local history untouched, so the new entries
		// stay queued for the next sync.
		String cadena_historial=db_server.update_historial(userID, cadena_historial_new);
		
		//Analizamos la respuesta para saber si hubo error o fue procesada de manera válida
		if(cadena_historial.length()==0 || cadena_historial.contentEquals("error")){
			//Error en la conexión o error en el servidor, no se envían las operaciones de historial nuevo
		}else{
			// This call also fills registros_delete and registros_update, so both arrays are read
			// only inside this branch.
			if(historial_format_is_valid(cadena_historial)){
				//Recibimos un formato válido, procedemos a actualizar
				
				//La respuesta fue válida procedemos a eliminar todo el historial nuevo, dejando únicamente lo del servidor
				delete_historial_new();
				
				//Eliminamos los registros del historial que indica el servidor
				delete_historial_like_server();
				
				//Obtenemos la cantidad de registros en el historial local actual
				int historial_count=0;
				//Obtenemos el número de registros después de eliminarlos
				DBAdapter db=new DBAdapter(context);
				if(db.open()){
					historial_count=db.get_historial_count(userID);
					db.close();
				}
				
				//Obtenemos la cantidad de registros del servidor
				final int historial_new_count=registros_update.length-1;
				
				//Si fueron más los registros locales a los del servidor reiniciamos el historial local con los del servidor
				if(historial_new_count<historial_count){
					//La respuesta tuvo menos registros que el historial local, reiniciamos el historial local
					reset_all_historial(registros_update);
				}else{
					
					//Confirmamos que recibimos los valores esperados y son iguales a los que existen localmente
					//Primero comparamos los registros que se tenian localmente antes de que enviaramos el historial nuevo
					//Si se comprueba que hubo una igualdad total, entonces se omiten esas operaciones y se insertan solo las operaciones nuevas
					
					if(historial_new_and_local_equal(registros_update)){
						
						//Omitimos esos registros y solo insertamos las operaciones nuevas
						if(db.open()){
							// Starts at historial_count: the first historial_count server records
							// matched local rows in order, so only the tail is inserted.
							for(int i=historial_count;i<registros_update.length-1;i++){
								String []registro=TextUtils.split(registros_update[i], ",");
								String url="";
								String alias="";
								// Values that are not URIs are internal codes and are stored with
								// the internal prefix; get_historial_new strips that prefix before
								// sending.
								if(!isURI(registro[0])){//Se escaneo un QRCode interno
									url="http://m.qrapp.example/index.php?C="+registro[0];
									alias="QR Interno";
								}else{
									url=registro[0];
									alias="QR Externo"; 
								}
								String campaign=registro[1];
								String favorite=registro[2];
								// Inserted with "0", unlike reset_all_historial, which uses "1".
								db.insert_historial(userID, url, alias, "0", null, favorite, campaign);
							}
							db.close();
						}
					}else{
						reset_all_historial(registros_update);
					}
					
				}
				
			}else if(cadena_historial.contains("empty")){
				//El servidor respondió "empty", nos aseguramos que el historial local se encuentre vacío
				DBAdapter db=new DBAdapter(context);
				// Reached only when the reply failed the format check but contains "empty".
				if(db.open()){
					db.delete_all_historial(userID);
					db.close();
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		//Cargamos el historial sincronizado
		context_interface.context_onPostExecute();
	}
	
	//Funcion que obtiene todos los registros del histórial local para ser actualizados en el servidor
	private String get_historial_new(){
		// Stays null when the database does not open or has no new rows; the null is passed to
		// update_historial as it is.
		String cadena_historial=null;
		
		//Variables de BD para manejo de tabla
		DBAdapter db=new DBAdapter(context);
		if(db.open()){	
			//Obtenemos los registros a enviar del historial nuevo
			Cursor historial=db.get_historial_new(userID);
			// The database is closed before the cursor is read; the cursor is still iterated after
			// this point.
			db.close();
			
			//Creamos la cadena para enviar al servidor de acuerdo a los registros existentes del historial nuevo
			
			//Revisamos que había registros en la tabla historial
			if(historial!=null){
				if(historial.getCount()>0){
					//Obtenemos la URL de internet al que hace referencia el código QR
					cadena_historial=historial.getString(0);
					if(cadena_historial.startsWith("http://m.qrapp.example/index.php?C=")){
						// Keeps only what follows the first "=", so internal codes are sent
						// without the prefix.
						cadena_historial=cadena_historial.substring(cadena_historial.indexOf("=")+1,cadena_historial.length());
					}
					historial.moveToNext();
					
					//Obtenemos las URL de intenet al que hacen referencia los códigos QR (les quitamos el prefijo de la URL interna si lo tienen)
					for(int i=1;i<historial.getCount();i++){
						String cadena_registro=historial.getString(0);
						if(cadena_registro.startsWith("http://m.qrapp.example/index.php?C=")){
							cadena_registro=cadena_registro.substring(cadena_registro.indexOf("=")+1,cadena_registro.length());
						}
						cadena_historial=cadena_historial+","+cadena_registro;
						historial.moveToNext();
					}
				}
				historial.close();
			}
		}
		
		return cadena_historial;
	}
	
	//Eliminar todos los registros nuevos de historial
	private void delete_historial_new(){
		DBAdapter db=new DBAdapter(context);
		if(db.open()){
			//Eliminamos todos los registros nuevos
			db.delete_historial_new(userID);
			db.close();
		}	
	}
	
	//Eliminar los registros del historial indicados por el servidor
	private void delete_historial_like_server(){
		// Also stops at length-1, for the same trailing-element rule as registros_update. A
		// database connection is opened per record.
		for(int i=0;i<registros_delete.length-1;i++){//registros_delete es un arreglo de cadenas "url"
			DBAdapter db=new DBAdapter(context);
			if(db.open()){
				db.delete_historial_registro(userID, registros_delete[i]);
				db.close();
			}
		}
	}
	
	//Reinicializar el historial
	//Eliminar todos los registros del historial y los sincronizados del servidor
	private void reset_all_historial(String []registros){
		DBAdapter db=new DBAdapter(context);
		if(db.open()){
			//Eliminamos todos los registros existentes
			db.delete_all_historial(userID);
			
			//Insertamos los registros sincronizados del servidor
			for(int i=0;i<registros.length-1;i++){
				String []registro=TextUtils.split(registros[i], ",");
				String url="";
				String alias="";
				if(!isURI(registro[0])){
					url="http://m.qrapp.example/index.php?C="+registro[0];
					alias="QR Interno";
				}else{
					url=registro[0];
					alias="QR Externo"; 
				}
				String campaign=registro[1];
				String isFavorite=registro[2];
				db.insert_historial(userID, url, alias, "1", null, isFavorite, campaign);
			}
			db.close();
		}	
	}
	
	//Revisar si el los registros recibidos del servidor coinciden con los recibidos localmente antes de la sincronizacion
	private boolean historial_new_and_local_equal(String []registros){
		boolean respuesta=false;
		DBAdapter db=new DBAdapter(context);
		if(db.open()){
			//Obtenemos el historial existente local (sin las operaciones nuevas, pues sabemos que esas se actualizaron previamente)
			Cursor historial=db.get_Historial(userID);
			
			//Revisamos que existiera registros
			if(historial!=null){
				// Walks local rows and server records in the same order; assumes there are at
				// least as many server records as local rows, which the count check before the
				// call ensures.
				for(int i=0;i<historial.getCount();i++){
					String []registro_new=TextUtils.split(registros[i], ",");
					String url_new=registro_new[0];
					String isFavorite_new=registro_new[2];
					
					//Formateamos el valor para comparar en caso de almacenar solo el valor encriptado
					if(!isURI(url_new)){//Se escaneo un QRCode interno
						url_new="http://m.qrapp.example/index.php?C="+url_new;
					}
					
					// A row with a null favorite column counts as a mismatch, which forces a full
					// reset.
					if(historial.getString(4)!=null){//Revisamos que el valor de favorito no sea nulo
						if(historial.getString(1).contentEquals(url_new)){
							// Returns true only if every local row matched; with zero local rows
							// it returns false, which forces a reset.
							respuesta=true;//Ambos registros coinciden
							
							//Si el favorito local difiere del recibido, actualizamos el valor local
							if(!historial.getString(4).contentEquals(isFavorite_new)){
								//Cambiamos el valor local
								if(isFavorite_new.contains("1")){
									// The local favorite flag follows the server when the URLs
									// match but the flags differ.
									db.set_favorite_historial(userID, url_new);
								}else{
									db.unset_favorite_historial(userID, url_new);
								}
							}			
						}else{
							respuesta=false;//Los registros no coinciden
							break;
						}
					}else{
						//No encontramos una igualdad, salimos del ciclo y retornamos respuesta=false
						respuesta=false;
						break;
					}
					historial.moveToNext();
				}
				historial.close();
			}
			
			db.close();
		}
		
		return respuesta;
	}
	
	//Funcion para revisar que el formato recibido tenga una estructura valida
	private boolean historial_format_is_valid(String response){
		boolean respuesta=false;
		
		//Dividimos la respuesta en los registros simulados a eliminar de local y los que se deben de insertar en local
		String []parts=TextUtils.split(response, "::");
		// The reply must be exactly "deletes::updates"; any other number of "::" parts is invalid.
		if(parts.length==2){
			//Dividimos las partes en registros, el arreglo registros_delete
			//tendra todo lo que se debe elimnar, de acuerdo al servidor
			registros_delete=TextUtils.split(parts[0], ";");
			//El arreglo registros_update tendra todo lo que se debe eliminar y volver a insertar, de acuerdo al servidor
			registros_update=TextUtils.split(parts[1], ";");
			
			//Confirmamos que los registros de registros_update cumplan con el formato
			for(int i=0;i<registros_update.length-1;i++){
				String[]registro=TextUtils.split(registros_update[i], ",");
				//Identificamos si existe algun caracter basura en el registro
				if(is_trash(registros_update[i])==true || registro.length != 3){
					respuesta=false;
					break;
				}else{
					respuesta=true;
				}
			}
		}
		
		return respuesta;
	}
	
	//Funcion que se encarga de revisar que un registro no contenga caracteres basura
	private boolean is_trash(String registro){
		boolean respuesta=false;
		
		if(registro.contains("ª")){
			respuesta=true;
		}else if(registro.contains("º")){
			respuesta=true;
		}else if(registro.contains("ç")){
			respuesta=true;
		}
		
		return respuesta;
	}
	
	//Funcion que verifica si es una URI
	private boolean isURI(String qrcode){
		boolean respuesta=false;
		
		// Only http, https and market schemes, in all-lowercase or all-uppercase, count as URIs;
		// mixed case does not.
		if(qrcode.startsWith("http://") || qrcode.startsWith("https://") 
				|| qrcode.startsWith("HTTP://") || qrcode.startsWith("HTTPS://")
				|| qrcode.startsWith("market://") || qrcode.startsWith("MARKET://"))
		{
			respuesta=true;
		}
		
		return respuesta;
	}
}
