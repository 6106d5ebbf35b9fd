package restcore.com.google.zxing.client.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;

/**
 * Hands a MECARD text to zxing's parser of the same name.
 */
public class AddressBookDoCoMoResultParser {

    public static AddressBookParsedResult parse(String text){
        return new com.google.zxing.client.result.AddressBookDoCoMoResultParser().parse(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }
}
