/*
 * Classifies scanned text by its prefix and opens the matching result screen, passing along
 * session and location data. A caller first calls detect_type, which stores a numeric kind in tipo
 * and, for text holding a single link, stores the link in url. The caller then either reads isURI,
 * isURI_on_text and get_url, or calls show_result, which starts the matching activity and finishes
 * the current one. The kinds are 0 plain text, 1 a lone link, 6 a link inside other text, 2 vCard,
 * 3 tel, 4 SMS and 5 MECARD.
 */
package dte.com.DTEScanner.results;

import android.app.Activity;
import android.content.Intent;

import dte.com.DTEScanner.SesionUsuario;
import dte.com.DTEScanner.results.activities.ResultMeCard;
import dte.com.DTEScanner.results.activities.ResultSMS;
import dte.com.DTEScanner.results.activities.ResultTel;
import dte.com.DTEScanner.results.activities.ResultText;
import dte.com.DTEScanner.results.activities.ResultVCard;

import java.util.ArrayList;

public class ResultDetectorType {

    private Activity context;
    private String content;
    private int tipo;

    private Boolean sesion;
    private SesionUsuario sesion_usuario;
    private double latitud;
    private double longitud;
    private double altitud;
    private int metodo_geoposicion;

    private String url;

    public ResultDetectorType(String c, Activity a, SesionUsuario s_u, Boolean s, double lati, double longi,
                              double alti, int metodo_geo){
        content = c;
        context = a;

        sesion_usuario = s_u;
        sesion = s;
        latitud = lati;
        longitud = longi;
        altitud = alti;
        metodo_geoposicion = metodo_geo;

        // Nothing is classified yet, so isURI() and get_url() report false and null until
        // detect_type runs.
        tipo = 0;
        url = null;
    }

    public void detect_type(){
        // Resets tipo so a second call does not keep a kind from an earlier call. The link check
        // runs first and the prefix checks after it override tipo, so a vCard holding one link
        // still ends as 2, although url stays set.
        tipo = 0;

        isURI(content);
        if( isVCard(content) ) tipo = 2;
        else if( isTel(content) ) tipo = 3;
        else if( isSMS(content) ) tipo = 4;
        else if( isMeCard(content) ) tipo = 5;
    }

    public boolean isURI(){
        boolean respuesta = false;

        if( tipo == 1 ) respuesta = true;

        return respuesta;
    }

    public boolean isURI_on_text(){
        boolean respuesta = false;

        if( tipo == 6 ) respuesta = true;

        return respuesta;
    }

    public String get_url(){
        return url;
    }

    public String get_content(){
        return content;
    }

    private boolean isURI(String inputText){
        boolean respuesta = false;

        // Splits on single whitespace characters, so consecutive spaces yield empty tokens, which
        // never match a scheme.
        String[] parts_text = inputText.split("\\s");
        ArrayList<String> urls = new ArrayList<String>();

        for( String item : parts_text ){
            if( is_part_URI(item) ) urls.add(item);
        }

        if( urls.size() == 1 ){
            respuesta = true;
            url = urls.get(0);

            if( url.length() < inputText.length() ) tipo = 6;
            else tipo = 1;
        }

        return respuesta;
    }

    private boolean is_part_URI(String rawtext){
        boolean respuesta = false;

        if( rawtext.startsWith("http://") || rawtext.startsWith("https://") || rawtext.startsWith("HTTP://") ||
                rawtext.startsWith("HTTPS://")|| rawtext.startsWith("market://") || rawtext.startsWith("MARKET://") ){
            respuesta = true;
        }

        return respuesta;
    }

    private boolean isVCard(String rawText){
        boolean respuesta = false;

        // Accepts only these four casings, and the marker must open the text, with no leading
        // whitespace before it.
        if( rawText.startsWith("begin:vcard") || rawText.startsWith("begin:VCARD") ||
                rawText.startsWith("BEGIN:vcard") || rawText.startsWith("BEGIN:VCARD") ){
            respuesta = true;
        }

        return respuesta;
    }

    private boolean isTel(String rawText){
        boolean respuesta = false;

        if( rawText.startsWith("TEL:") || rawText.startsWith("tel:") ) respuesta = true;

        return respuesta;
    }

    private boolean isSMS(String rawText){
        boolean respuesta = false;

        if( rawText.startsWith("SMSTO:") || rawText.startsWith("smsto:") ) respuesta = true;

        return respuesta;
    }

    private boolean isMeCard(String rawText){
        boolean respuesta = false;

        if( rawText.startsWith("MECARD:") || rawText.startsWith("mecard:") ) respuesta = true;

        return respuesta;
    }

    public void show_result(){
        // Kinds 1 and 6 have no case, so no activity starts here for links; callers handle them
        // through isURI, isURI_on_text and get_url.
        switch (tipo){
            case 0:
                show_text();
                break;

            case 2:
                show_vcard();
                break;

            case 3:
                show_tel();
                break;

            case 4:
                show_sms();
                break;

            case 5:
                show_mecard();
                break;
        }
    }

    /**
     * Each show_ method sends the same session, location and content extras to its screen, then
     * finishes the calling activity so that Back from the result screen does not return to it.
     */
    private void show_text(){
        Intent intent = new Intent(context, ResultText.class);

        intent.putExtra("sesion", sesion);
        intent.putExtra("sesion_usuario", sesion_usuario);

        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("altitud", altitud);
        intent.putExtra("metodo_geoposicion", metodo_geoposicion);

        intent.putExtra("content", content);
        context.startActivity(intent);
        context.finish();
    }

    private void show_vcard(){
        Intent intent = new Intent(context, ResultVCard.class);

        intent.putExtra("sesion", sesion);
        intent.putExtra("sesion_usuario", sesion_usuario);

        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("altitud", altitud);
        intent.putExtra("metodo_geoposicion", metodo_geoposicion);

        intent.putExtra("content", content);
        context.startActivity(intent);
        context.finish();
    }

    private void show_tel(){
        Intent intent = new Intent(context, ResultTel.class);

        intent.putExtra("sesion", sesion);
        intent.putExtra("sesion_usuario", sesion_usuario);

        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("altitud", altitud);
        intent.putExtra("metodo_geoposicion", metodo_geoposicion);

        intent.putExtra("content", content);
        context.startActivity(intent);
        context.finish();
    }

    private void show_sms(){
        Intent intent = new Intent(context, ResultSMS.class);

        intent.putExtra("sesion", sesion);
        intent.putExtra("sesion_usuario", sesion_usuario);

        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("altitud", altitud);
        intent.putExtra("metodo_geoposicion", metodo_geoposicion);

        intent.putExtra("content", content);
        context.startActivity(intent);
        context.finish();
    }

    private void show_mecard(){
        Intent intent = new Intent(context, ResultMeCard.class);

        intent.putExtra("sesion", sesion);
        intent.putExtra("sesion_usuario", sesion_usuario);

        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("altitud", altitud);
        intent.putExtra("metodo_geoposicion", metodo_geoposicion);

        intent.putExtra("content", content);
        context.startActivity(intent);
        context.finish();
    }

}
