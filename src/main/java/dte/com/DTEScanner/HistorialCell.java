/*
 * Holds one history entry for HistorialCellListAdapter: image bytes, scanned URL, timestamp text,
 * favorite flag, campaign label and access value, stored as given without checks. Any constructor
 * that omits a field leaves it null. The adapter handles that by showing an icon in place of the
 * image and "Nuevo" in place of the campaign.
 */
package dte.com.DTEScanner;

public class HistorialCell {
    /**
     * The adapter decodes these bytes with BitmapFactory. Null, empty or undecodable bytes make it
     * fall back to an icon.
     */
    private byte[] imagen;
    private String qrcodeurl;
    private String fecha;
    /**
     * The adapter treats any value containing "1" as a favorite. Null or other text shows no mark.
     */
    private String favorite;
    /**
     * The adapter shows "Nuevo" when this is null or contains "(null)".
     */
    private String campaign;
    private String accesos;


    public HistorialCell() {
        this.imagen = null;
        this.qrcodeurl = null;
        this.fecha=null;
        this.favorite=null;
        this.campaign=null;
        this.accesos=null;
    }

    public HistorialCell(byte[] imagen, String qrcodeurl, String fecha, String favorite, String campaign) {
        this.imagen = imagen;
        this.qrcodeurl = qrcodeurl;
        this.fecha=fecha;
        this.favorite=favorite;
        this.campaign=campaign;
        this.accesos=null;
    }

    public HistorialCell(byte[] imagen, String qrcodeurl, String fecha, String favorite, String campaign, String accesos) {
        this.imagen = imagen;
        this.qrcodeurl = qrcodeurl;
        this.fecha=fecha;
        this.favorite=favorite;
        this.campaign=campaign;
        this.accesos=accesos;
    }

    public HistorialCell(byte[] imagen, String qrcodeurl, String fecha) {
        this.imagen = imagen;
        this.qrcodeurl = qrcodeurl;
        this.fecha=fecha;
        this.favorite=null;
        this.campaign=null;
        this.accesos=null;
    }

    public void setImagen(byte[] imagen) {
        this.imagen = imagen;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it also change this cell.
     */
    public byte[] getImagen() {
        return imagen;
    }

    public void setQR(String qrcodeurl) {
        this.qrcodeurl = qrcodeurl;
    }

    public String getQR() {
        return this.qrcodeurl;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getFecha() {
        return this.fecha;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getFavorite() {
        return this.favorite;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public String getCampaign() {
        return this.campaign;
    }

    public void setAccesos(String accesos) {this.accesos = accesos; }

    public String getAccesos() {
        return this.accesos;
    }
}
