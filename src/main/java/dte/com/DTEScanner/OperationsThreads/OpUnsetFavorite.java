/*
 * Clears the favorite mark of one scan-history entry on the server off the UI thread and reports
 * the outcome to a Historial screen. The caller's pre-execute hook runs first. Then doInBackground
 * stores the server's reply in respuesta, and onPostExecute reads it to either call the
 * post-execute hook or show an error message. The context passed in must be a Historial, because
 * onPostExecute casts it to one.
 */
package dte.com.DTEScanner.OperationsThreads;

import android.content.Context;
import android.os.AsyncTask;

import dte.com.DTEScanner.DBServer;
import dte.com.DTEScanner.Historial;
import dte.com.DTEScanner.OperationsThreads.interfaces.InterfaceContextAsyncTask;

public class OpUnsetFavorite extends AsyncTask<Object, Object, Object> {

    private Context context;
    private String respuesta;

    private String userID;
    private String QRCodeURL;

    private InterfaceContextAsyncTask context_interface;

    public OpUnsetFavorite(Context c, String id, String url, InterfaceContextAsyncTask interfaceContext){
        context = c;
        userID = id;
        QRCodeURL = url;
        context_interface = interfaceContext;
    }

    @Override
    protected void onPreExecute() { super.onPreExecute(); context_interface.context_onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... arg0) {

        DBServer db_server = new DBServer();
        // This network call blocks the background thread. Its reply is kept in a field because
        // onPostExecute reads respuesta rather than the returned result, which is always null.
        respuesta = db_server.unset_favorite_historial(this.userID, this.QRCodeURL);

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        // Dismisses dialog id 0 only while the Historial progress dialog is showing.
        if ( ((Historial) context).progress_dialog.isShowing() ) ((Historial) context).dismissDialog(0);

        // The order of the branches matters. "errorconexion" is tested before plain "error"
        // because it contains it, and any "0" wins over "1", so a reply of "10" shows the server
        // error. Only the "1" branch calls the callback's post hook; every other branch just shows
        // a message.
        if (respuesta.trim().equals("")) {

            String titulo = "Error en la conexión";
            String mensaje = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
            ((Historial) context).mostrar_mensaje(titulo, mensaje);

        } else if( respuesta.contains("errorconexion") ) {

            String titulo = "Error en la conexión";
            String mensaje = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
            ((Historial) context).mostrar_mensaje(titulo, mensaje);

        } else if (respuesta.contains("error") || respuesta.contains("0")) {

            String titulo = "Error en el servidor";
            String mensaje = "Disculpe, ha ocurrido un error en el servidor, inténtelo más tarde";
            ((Historial) context).mostrar_mensaje(titulo, mensaje);

        } else if (respuesta.contains("incomplete")) {

            String titulo = "Error en el envío";
            String mensaje = "Su información no fue enviada completa, inténtelo nuevamente";
            ((Historial) context).mostrar_mensaje(titulo, mensaje);

        } else if(respuesta.equals("1") || respuesta.contains("1")) {

            context_interface.context_onPostExecute();

        } else {

            String titulo = "Error en la conexión";
            String mensaje = "Error en la conexión con el servidor, verifique su conexión o inténtelo más tarde";
            ((Historial) context).mostrar_mensaje(titulo, mensaje);

        }
    }

}
