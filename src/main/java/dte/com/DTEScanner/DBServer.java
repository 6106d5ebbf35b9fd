/*
 * Sends requests to the app's server, with one public method for each server page and a fixed set
 * of short field names. Every method goes through enviar, which opens a new HTTP POST connection
 * for each call. No state is shared between calls, and each call blocks until the reply has been
 * read or an exception is caught.
 */
package dte.com.DTEScanner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app's server: each method posts its fields, URL-encoded, to one page and returns
 * the reply as text, or "" when the request fails.
 */
public class DBServer {
	private static final String URL_SERVIDOR = "http://m.qrapp.example/appv2/";

	public String autentificar_usuario(String email, String passwd) {
		return enviar("login.php", "E", email, "P", passwd);
	}

	public String insert_usuario(String email, String passwd, String edad, String sexo) {
		return enviar("registro.php", "E", email, "P", passwd, "A", edad, "S", sexo);
	}

	public String cambiar_passwd(String email) {
		return enviar("cambiar_passwd.php", "E", email);
	}

	public String update_historial(String userID, String historial) {
		// With a null history, only the user id is sent. The tests use this form to read back the
		// server's stored list.
		if(historial == null) {
			return enviar("historial.php", "U", userID);
		}
		return enviar("historial.php", "U", userID, "H", historial);
	}

	public String delete_historial(String userID) {
		return enviar("borrar_historial.php", "U", userID);
	}

	public String set_favorite_historial(String userID, String qrcode) {
		// Setting and clearing a favorite both go to the same page. They differ only in the F
		// value, "1" here and "0" below.
		return enviar("favorito.php", "U", userID, "C", qrcode, "F", "1");
	}

	public String unset_favorite_historial(String userID, String qrcode) {
		return enviar("favorito.php", "U", userID, "C", qrcode, "F", "0");
	}

	public String log_share(String userID, String qrcode, String lat, String lon, String alt) {
		// The three coordinates are joined into one value such as "40.1,-3.7,650". The commas are
		// URL-encoded along with the rest of the value.
		return enviar("log_share.php", "U", userID, "C", qrcode, "lla", lat + "," + lon + "," + alt);
	}

	// campos: nombre, valor, nombre, valor...
	private String enviar(String pagina, String... campos) {
		try {
			StringBuilder datos = new StringBuilder();
			// The fields come in name and value pairs. An odd count makes campos[i+1] overflow,
			// and a null value makes URLEncoder throw. Both exceptions are caught below, and the
			// call returns "".
			for(int i=0; i<campos.length; i+=2) {
				if(i > 0) {
					datos.append("&");
				}
				datos.append(campos[i]).append("=").append(URLEncoder.encode(campos[i+1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(URL_SERVIDOR + pagina).openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("POST");
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(datos.toString());
			wr.flush();
			// getInputStream sends the request and waits for the reply. An error status makes it
			// throw, and that leads to the "" return.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 4096);
			wr.close();
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, so a reply of several lines comes back joined into one
			// string.
			while((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			return sb.toString();
		} catch(Exception e) {
			return "";
		}
	}
}
