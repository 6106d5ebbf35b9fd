package dte.com.DTEScanner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.http.entity.ByteArrayEntity;

/**
 * Body of the cell-location request: the cell id and the location area code, each a big-endian
 * int.
 */
public class CellIDHttpEntity extends ByteArrayEntity {

	public CellIDHttpEntity(int cid, int lac) {
		super(cuerpo(cid, lac));
	}

	/**
	 * Always 8 bytes. For example, cid 1 and lac 2 give 00 00 00 01 00 00 00 02.
	 */
	private static byte[] cuerpo(int cid, int lac) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(cid);
			out.writeInt(lac);
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}
}
