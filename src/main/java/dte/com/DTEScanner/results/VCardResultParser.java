package dte.com.DTEScanner.results;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;

/**
 * Hands a vCard text to zxing's parser of the same name.
 */
public class VCardResultParser {

    /**
     * Wraps the text as a QR result with no raw bytes or points. zxing returns null when the text
     * is not a vCard.
     */
    public static AddressBookParsedResult parse(String text){
        return new com.google.zxing.client.result.VCardResultParser().parse(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }
}
