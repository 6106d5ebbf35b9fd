/*
 * Builds the intents for the actions on a result screen and starts each one through the activity
 * given to the constructor. addContact fills the contacts app's insert extras, and the two shorter
 * forms call it with null for the fields they do not have. Null values are never put into an
 * intent. Phone and email arrays are spread over the primary, secondary and tertiary keys in
 * order.
 */
package dte.com.DTEScanner.results;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The intents behind the result screens' buttons: the contacts app's insert screen, the dialer,
 * SMS and email.
 */
public class ResultOperations {

    /**
     * The four key arrays line up by index: 0 is primary, 1 is secondary and 2 is tertiary.
     * putExtras pairs values[i] with keys[i].
     */
    private static final String[] PHONE_KEYS = {ContactsContract.Intents.Insert.PHONE,
            ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
    private static final String[] PHONE_TYPE_KEYS = {ContactsContract.Intents.Insert.PHONE_TYPE,
            ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE};
    private static final String[] EMAIL_KEYS = {ContactsContract.Intents.Insert.EMAIL,
            ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};
    private static final String[] EMAIL_TYPE_KEYS = {ContactsContract.Intents.Insert.EMAIL_TYPE,
            ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE};

    /**
     * Every intent is started from this activity, which is held for the life of this object.
     */
    private Activity activity;

    public ResultOperations(Activity a){
        activity = a;
    }

    public void addContact_tel(String tel){
        // Only the number is filled in, under the primary phone key, so the insert screen opens
        // with just that phone.
        addContact(null, null, new String[]{tel}, null, null, null, null, null, null, null, null, null);
    }

    public void addContact_MeCard(String[] names, String pronunciation, String[] phoneNumbers, String[] emails,
                                  String note, String address, String org){
        // A MeCard gives no phone or email types, instant messenger, address type or job title, so
        // those are passed as null.
        addContact(names, pronunciation, phoneNumbers, null, emails, null, note, null, address, null, org, null);
    }

    public void addContact(String[] names, String pronunciation, String[] phoneNumbers, String[] phoneTypes,
                           String[] emails, String[] emailTypes, String note, String instantMessenger,
                           String address, String addressType, String org, String title){
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // Only the first name is used. A null array leaves the name out, while an empty array
        // throws ArrayIndexOutOfBoundsException.
        putExtra(intent, ContactsContract.Intents.Insert.NAME, names != null ? names[0] : null);
        putExtra(intent, ContactsContract.Intents.Insert.PHONETIC_NAME, pronunciation);
        putExtras(intent, PHONE_KEYS, phoneNumbers);
        putExtras(intent, PHONE_TYPE_KEYS, phoneTypes);
        putExtras(intent, EMAIL_KEYS, emails);
        putExtras(intent, EMAIL_TYPE_KEYS, emailTypes);
        putExtra(intent, ContactsContract.Intents.Insert.NOTES, note);
        putExtra(intent, ContactsContract.Intents.Insert.IM_HANDLE, instantMessenger);
        putExtra(intent, ContactsContract.Intents.Insert.POSTAL, address);
        putExtra(intent, ContactsContract.Intents.Insert.POSTAL_TYPE, addressType);
        putExtra(intent, ContactsContract.Intents.Insert.COMPANY, org);
        putExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE, title);
        // This opens the contacts app's insert screen with the fields already filled. Nothing is
        // saved until the user confirms there.
        activity.startActivity(intent);
    }

    public void llamar(String tel){
        // ACTION_DIAL puts the number into the dialer without placing the call. The number is
        // added to the URI as given, without encoding.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
    }

    public void mandar_sms(String tel, String body){
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
        // "sms_body" is the extra that messaging apps read as the text to fill in.
        intent.putExtra("sms_body", body);
        activity.startActivity(intent);
    }

    public void mandar_email(String email, String body){
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        // The body goes in as EXTRA_TEXT, and the mailto URI carries only the address.
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    private static void putExtras(Intent intent, String[] keys, String[] values){
        if(values != null){
            // The loop stops at the shorter of the two arrays. For example, four phone numbers
            // fill the three keys and the fourth is dropped. Null entries are skipped by putExtra.
            for(int i = 0; i < values.length && i < keys.length; i++){
                putExtra(intent, keys[i], values[i]);
            }
        }
    }

    private static void putExtra(Intent intent, String key, String value){
        // Leaving out null values keeps the insert screen's fields blank where nothing is known.
        if(value != null){
            intent.putExtra(key, value);
        }
    }
}
