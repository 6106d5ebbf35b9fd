/*
 * Serializable pair of public user ID and email strings, both null until set_datos assigns them
 * together.
 */
package dte.com.DTEScanner;

import java.io.Serializable;

public class SesionUsuario implements Serializable{

	private static final long serialVersionUID = 2L;
	public String userID = null;
	public String email = null;
	
	public void set_datos(String x, String y)
	{
		this.userID =x;
		this.email =y;
		
	}
}
