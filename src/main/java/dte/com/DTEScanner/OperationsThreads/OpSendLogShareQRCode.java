/*
 * Sends a share event for one QR code to the server on a background thread, with the user ID and
 * the latitude, longitude and altitude strings; the log_share reply is discarded and nothing is
 * shown to the user.
 */
package dte.com.DTEScanner.OperationsThreads;

import android.os.AsyncTask;

import dte.com.DTEScanner.DBServer;

public class OpSendLogShareQRCode extends AsyncTask<String, String, String>{
	
	private String QRCode;
	private String userID;
	private String lat;
	private String lon;
	private String alt;
	
	//CONSTRUCTOR
	public OpSendLogShareQRCode(String uID, String QR,String latt, String lont, String altitude){
		userID=uID;
		QRCode=QR;
		lat=latt;
		lon=lont;
		alt=altitude;
	}
	
	@Override
	protected void onPreExecute(){
		
	}
	
	@Override
	protected String doInBackground(String...param){
		//Enviamos el registro de share al servidor
		DBServer db_server=new DBServer();
		db_server.log_share(userID,QRCode,lat,lon,alt);
		return null;
	}
	
	@Override
	protected void onPostExecute(String file_url){

	}
}
