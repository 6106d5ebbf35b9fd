/*
 * Serializable record of five public string fields for a user, each null until set_datos assigns
 * all of them at once in parameter order.
 */
package dte.com.DTEScanner;

import java.io.Serializable;

public class Usuario implements Serializable{

	private static final long serialVersionUID = 1L;
	public String userID = null;
	public String passwd = null;
	public String email = null;
	public String edad = null;
	public String sexo = null;
	
	public void set_datos(String u, String p, String e, String ed, String s)
	{
		this.userID =u;
		this.passwd =p;
		this.email =e;
		this.edad =ed;
		this.sexo =s;
		
	}
}
