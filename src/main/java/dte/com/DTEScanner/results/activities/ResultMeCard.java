/*
 * Shows a scanned MECARD contact and offers actions on it. onCreate reads the session and location
 * extras, then parses content with ZXing's DoCoMo address-book parser into fields and a display
 * text. It adds buttons only for the data found: save always, call and SMS when phone numbers
 * exist, and email and browse when those are present. Button handlers go through ResultOperations
 * for the contact, call, SMS and email actions. The browse and back paths return to Home with the
 * same session and location extras.
 */
package dte.com.DTEScanner.results.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookDoCoMoResultParser;
import com.google.zxing.client.result.AddressBookParsedResult;

import dte.com.DTEScanner.Home;
import dte.com.DTEScanner.R;
import dte.com.DTEScanner.SesionUsuario;
import dte.com.DTEScanner.results.ResultOperations;

public class ResultMeCard extends Activity {

    private String content;
    private String resultado;
    private ResultOperations operations;

    /**
     * Holds the parsed card, which save_contact_MeCard reads for the pronunciation; it is null
     * when parsing fails.
     */
    private AddressBookParsedResult content_parsed;
    private String nombre_completo = null;
    private String org = null;
    private String dir = null;
    private String[] tels;
    private String[] emails;
    private String birth = null;
    private String note = null;
    private String url = null;

    /**
     * Running count of buttons added so far; it decides whether the email and browse buttons go in
     * the first or second row.
     */
    private int n_buttons;

    private Boolean sesion;
    private SesionUsuario sesion_usuario;
    private double latitud;
    private double longitud;
    private double altitud;
    private int metodo_geoposicion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resultado);

        Bundle parametros = this.getIntent().getExtras();

        sesion = (Boolean) parametros.getSerializable("sesion");

        // Without a session, a new SesionUsuario with userID "Invitado" is built, so the extras
        // passed on to other screens always carry one.
        if (sesion) sesion_usuario = (SesionUsuario) parametros.getSerializable("sesion_usuario");
        else {
            sesion_usuario = new SesionUsuario();
            sesion_usuario.userID = "Invitado";
        }

        // The numeric extras come back as Serializable and are unboxed. The casts to Double and
        // Integer match the double and int values the sending screen put in.
        latitud = (Double) parametros.getSerializable("latitud");
        longitud = (Double) parametros.getSerializable("longitud");
        altitud = (Double) parametros.getSerializable("altitud");
        metodo_geoposicion = (Integer) parametros.getSerializable("metodo_geoposicion");

        content = parametros.getString("content");

        // Starts empty because obtener_datos appends each field to it as a new line.
        resultado = "";
        operations = new ResultOperations(this);

        // Must run before the views and buttons below, since it fills resultado, tels, emails and
        // url, which they read.
        obtener_datos();

        TextView textView_tipo_contenido = (TextView) this.findViewById(R.id.textView_tipo_contenido);
        textView_tipo_contenido.setText("MECARD");

        TextView textView_resultado = (TextView) this.findViewById(R.id.textView_resultado);
        textView_resultado.setText(resultado);

        LinearLayout linearLayout_br1 = (LinearLayout) this.findViewById(R.id.linearLayout_br1);
        LinearLayout linearLayout_br2 = (LinearLayout) this.findViewById(R.id.linearLayout_br2);

        Button button_guardar = new Button(this);
        button_guardar.setText("Guardar");
        button_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_contact_MeCard();
            }
        });
        // Match-parent width with weight 1 makes the buttons in a row share its width evenly.
        button_guardar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        linearLayout_br1.addView(button_guardar);
        n_buttons = 1;

        if (tels != null) {
            Button button_llamar = new Button(this);
            button_llamar.setText("Llamar");
            button_llamar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seleccionar_tel_llamar();
                }
            });
            button_llamar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            linearLayout_br1.addView(button_llamar);
            n_buttons += 1;

            Button button_sms = new Button(this);
            button_sms.setText("SMS");
            button_sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seleccionar_tel_mandar_sms();
                }
            });
            button_sms.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            linearLayout_br1.addView(button_sms);
            n_buttons += 1;
        }

        if (emails != null) {
            Button button_email = new Button(this);
            button_email.setText("Email");
            button_email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seleccionar_email();
                }
            });
            button_email.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The count is raised before placing the button. With phones present it is already 3,
            // so email becomes the 4th button and goes to the second row; without phones it
            // becomes 2 and email stays in the first row.
            n_buttons += 1;

            if (n_buttons < 3) {
                linearLayout_br1.addView(button_email);
            } else {
                linearLayout_br2.addView(button_email);
            }
        }

        if (url != null) {
            Button button_browser = new Button(this);
            button_browser.setText("Navegar");
            button_browser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abrir_browser(url);
                }
            });
            button_browser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The browse button follows the same rule. It joins the first row only when neither
            // phones nor email were found (count 2); otherwise it goes to the second row.
            n_buttons += 1;

            if (n_buttons < 3) {
                linearLayout_br1.addView(button_browser);
            } else {
                linearLayout_br2.addView(button_browser);
            }
        }
    }

    private void obtener_datos() {

        // The parser handles MECARD text and returns null otherwise. The Result is built from the
        // text and the QR format alone, with no raw bytes or points.
        content_parsed = new AddressBookDoCoMoResultParser().parse(new Result(content, null, null, BarcodeFormat.QR_CODE));

        if (content_parsed == null) {
            // Unparseable content sends the user back to Home and finishes; the fields stay null
            // and resultado stays empty.
            regresar();
            return;
        }

        if (content_parsed.getNames() != null) {
            String[] nombres = content_parsed.getNames();
            nombre_completo = nombres[0];
            // Joins all name parts with spaces, then commas become spaces and semicolons are
            // dropped; for example, {"A,B", "C;"} becomes "A B C".
            for (int i = 1; i < (nombres.length); i++) {
                nombre_completo = nombre_completo.concat(" " + nombres[i]);
            }

            nombre_completo = nombre_completo.replace(",", " ");
            nombre_completo = nombre_completo.replace(";", "");
            resultado = resultado.concat(nombre_completo + "\n");
        }

        if (content_parsed.getOrg() != null) {
            org = content_parsed.getOrg();
            org = org.replace(";", "");
            resultado = resultado.concat(org + "\n");
        }

        if (content_parsed.getAddresses() != null) {
            String[] dirs = content_parsed.getAddresses();
            dir = dirs[0];
            for (int i = 1; i < (dirs.length); i++) {
                dir = dir.concat(" " + dirs[i]);
            }

            dir = dir.replace(",", " ");
            dir = dir.replace(";", "");
            resultado = resultado.concat(dir + "\n");
        }

        if (content_parsed.getBirthday() != null) {
            birth = content_parsed.getBirthday();
            // An eight-character value is read as yyyyMMdd and reordered, so "19900125" becomes
            // "25/01/1990"; any other length is kept as is.
            if (birth.length() == 8) {
                birth = birth.substring(6, 8) + "/" + birth.substring(4, 6) + "/" + birth.substring(0, 4);
            }
            birth = birth.replace(",", " ");
            birth = birth.replace(";", "");
            resultado = resultado.concat(birth + "\n");
        }

        if (content_parsed.getEmails() != null) {
            emails = content_parsed.getEmails();
            resultado = resultado.concat(emails[0] + "\n");
            for (int i = 1; i < emails.length; i++) {
                resultado = resultado.concat(emails[i] + "\n");
            }

            // These replacements run over all of resultado built so far, not only the email lines,
            // so commas left in earlier lines such as the organization also become spaces.
            resultado = resultado.replace(",", " ");
            resultado = resultado.replace(";", "");
        }

        if (content_parsed.getPhoneNumbers() != null) {
            tels = content_parsed.getPhoneNumbers();
            resultado = resultado.concat(tels[0] + "\n");
            for (int i = 1; i < tels.length; i++) {
                resultado = resultado.concat(tels[i] + "\n");
            }
            // As with the emails, this applies to the whole display text, not just the phone
            // lines.
            resultado = resultado.replace(",", " ");
            resultado = resultado.replace(";", "");
        }

        if (content_parsed.getNote() != null) {
            note = content_parsed.getNote();
            note = note.replace(";", "");
            resultado = resultado.concat(note + "\n");
        }

        if (content_parsed.getURL() != null) {
            url = content_parsed.getURL();
            // Only semicolons are removed; this value is what the browse button hands to Home.
            url = url.replace(";", "");
            resultado = resultado.concat(url + "\n");
        }
    }

    public void save_contact_MeCard() {
        try {
            // The contact helper takes names as an array, so the joined display name is passed as
            // its only element. Any exception while adding the contact shows a short "Error" toast
            // instead of propagating.
            String[] nombre = new String[1];
            nombre[0] = nombre_completo;
            operations.addContact_MeCard(nombre, content_parsed.getPronunciation(), tels, emails,
                    note, dir, org);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }

    private void seleccionar_tel_llamar() {
        if (tels != null) {
            // A single number is used directly. Several numbers open a picker whose item index
            // maps into the same tels array.
            if (tels.length == 1) {
                operations.llamar(tels[0]);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Seleccione un número");
                builder.setItems(tels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        operations.llamar(tels[item]);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void seleccionar_tel_mandar_sms() {
        if (tels != null) {
            // Same choice as for calls; the SMS body is left empty.
            if (tels.length == 1) {
                operations.mandar_sms(tels[0], "");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Seleccione un número");
                builder.setItems(tels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        operations.mandar_sms(tels[item], "");
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void seleccionar_email() {
        if (emails != null) {
            // Same pattern for email, with an empty second argument.
            if (emails.length == 1) {
                operations.mandar_email(emails[0], "");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Seleccione un email");
                builder.setItems(emails, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        operations.mandar_email(emails[item], "");
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void abrir_browser(String dir_url) {
        // Hands the link to Home in the "scan" extra, together with the session and location
        // extras, and finishes so this screen leaves the back stack.
        Intent intent = new Intent(this, Home.class);

        intent.putExtra("scan", dir_url);

        intent.putExtra("sesion", sesion);
        intent.putExtra("sesion_usuario", sesion_usuario);

        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("altitud", altitud);
        intent.putExtra("metodo_geoposicion", metodo_geoposicion);

        startActivity(intent);

        this.finish();
    }

    private void regresar() {

        // Sends the same extras as abrir_browser but without "scan"; it is used both after a
        // failed parse and for the Back key.
        Intent intent = new Intent(this, Home.class);

        intent.putExtra("sesion", sesion);
        intent.putExtra("sesion_usuario", sesion_usuario);

        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("altitud", altitud);
        intent.putExtra("metodo_geoposicion", metodo_geoposicion);

        startActivity(intent);

        this.finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean respuesta = false;

        // Back is consumed here and routed to Home instead of taking the default behavior; other
        // keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            regresar();
            respuesta = true;
        } else {
            respuesta = super.onKeyDown(keyCode, event);
        }

        return respuesta;
    }

}
