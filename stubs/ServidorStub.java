/*
 * Stand-in for the servers that DTEScanner calls and that can't be had here: the app's server
 * (the DBServer pages under /appv2/ and the redirect pages /scannerv2/reqredirect.php and
 * /appv2/reqredirect.php), the terms page (/privacy/index.php) and the cell-location service
 * (/glm/mmap) and the video thumbnails (/vi/CODE/1.jpg). It listens on 127.0.0.1:80;
 * stubs/hosts points the code's host names at it.
 * State lives in memory, seeded from stubs/datos.txt. Run: java stubs/ServidorStub.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServidorStub {

    /** One entry of a user's history, in the server's order of last access. */
    static class Entrada {
        String codigo, campaign, favorite = "0";
        Entrada(String codigo, String campaign) { this.codigo = codigo; this.campaign = campaign; }
    }

    static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));
    static final Map<String, String> passwords = new HashMap<>();          // email -> md5
    static final Map<String, String> usuarios = new HashMap<>();           // id -> email
    static final Map<String, String[]> codigos = new HashMap<>();          // code or URL -> {url, campaign}
    static final Map<String, double[]> celdas = new HashMap<>();           // "cid,lac" -> {lat, lon}
    static final Map<String, List<Entrada>> historiales = new HashMap<>(); // id -> history
    static final Map<String, List<String>> borrados = new HashMap<>();     // id -> removed since last sync
    static final List<String> log_share = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String linea : Files.readAllLines(DIR.resolve("datos.txt"))) {
            String[] f = linea.split("\\|");
            if (f[0].equals("usuario")) alta(f[1], f[2]);
            else if (f[0].equals("codigo")) codigos.put(f[1], new String[]{f[2], f[3]});
            else if (f[0].equals("celda")) celdas.put(f[1] + "," + f[2], new double[]{Double.parseDouble(f[3]), Double.parseDouble(f[4])});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ServidorStub::atender);
        server.start();
        System.out.println("ServidorStub: listening on 127.0.0.1:80");
    }

    static String id_de(String email) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(email.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String alta(String email, String md5) throws Exception {
        String id = id_de(email);
        passwords.put(email, md5);
        usuarios.put(id, email);
        historiales.put(id, new ArrayList<>());
        borrados.put(id, new ArrayList<>());
        return id;
    }

    static synchronized void atender(HttpExchange ex) throws IOException {
        byte[] cuerpo = ex.getRequestBody().readAllBytes();
        String ruta = ex.getRequestURI().getPath();
        byte[] respuesta;
        try {
            if (ruta.equals("/glm/mmap")) respuesta = celda(cuerpo);
            else if (ruta.equals("/privacy/index.php")) respuesta = Files.readAllBytes(DIR.resolve("terminos.html"));
            else if (ruta.startsWith("/vi/")) respuesta = miniatura(ruta.split("/")[2]);
            else respuesta = pagina(ruta, campos(new String(cuerpo, StandardCharsets.UTF_8)), ex.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            respuesta = null;
        }
        if (respuesta == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, respuesta.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(respuesta); }
        }
        ex.close();
    }

    static Map<String, String> campos(String cuerpo) {
        Map<String, String> campos = new HashMap<>();
        for (String par : cuerpo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) campos.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return campos;
    }

    static byte[] pagina(String ruta, Map<String, String> c, String host) throws Exception {
        String r;
        String email = c.getOrDefault("E", ""), passwd = c.getOrDefault("P", "");
        List<Entrada> historial = historiales.get(c.getOrDefault("U", ""));
        switch (ruta) {
            case "/appv2/login.php":
                if (email.isEmpty() || passwd.isEmpty()) r = "incomplete";
                else r = passwd.equals(passwords.get(email)) ? id_de(email) : "0";
                break;
            case "/appv2/registro.php":
                if (email.isEmpty() || passwd.isEmpty() || c.getOrDefault("A", "").isEmpty() || c.getOrDefault("S", "").isEmpty()) r = "incomplete";
                else r = passwords.containsKey(email) ? "AR" : alta(email, passwd);
                break;
            case "/appv2/cambiar_passwd.php":
                r = passwords.containsKey(email) ? "1" : "0";
                break;
            case "/appv2/historial.php":
                r = historial == null ? "0" : sincronizar(c.get("U"), historial, c.get("H"));
                break;
            case "/appv2/borrar_historial.php":
                if (historial == null) { r = "0"; break; }
                for (Entrada e : new ArrayList<>(historial)) {
                    if (!e.favorite.equals("1")) { historial.remove(e); borrados.get(c.get("U")).add(e.codigo); }
                }
                r = "1";
                break;
            case "/appv2/favorito.php":
                Entrada e = historial == null ? null : buscar(historial, c.getOrDefault("C", ""));
                if (e == null) r = "0";
                else { e.favorite = c.getOrDefault("F", "0"); r = "1"; }
                break;
            case "/appv2/log_share.php":
                log_share.add(c.get("U") + "|" + c.get("C") + "|" + c.get("lla"));
                r = "1";
                break;
            case "/scannerv2/reqredirect.php":
            case "/appv2/reqredirect.php":
                r = redirigir(historial, c.getOrDefault("D", "0"), c.getOrDefault("T", ""), host);
                break;
            default:
                return null;
        }
        return r.getBytes(StandardCharsets.UTF_8);
    }

    static Entrada buscar(List<Entrada> historial, String codigo) {
        for (Entrada e : historial) if (e.codigo.equals(codigo)) return e;
        return null;
    }

    static String sincronizar(String id, List<Entrada> historial, String h) {
        if (h != null) {
            for (String codigo : h.split(",")) {
                if (!codigo.isEmpty() && buscar(historial, codigo) == null) {
                    String[] dato = codigos.get(codigo);
                    historial.add(new Entrada(codigo, dato == null ? "(null)" : dato[1]));
                }
            }
        }
        if (historial.isEmpty()) return "empty";
        StringBuilder sb = new StringBuilder();
        for (String codigo : borrados.get(id)) sb.append(codigo).append(';');
        borrados.get(id).clear();
        sb.append("::");
        for (Entrada e : historial) sb.append(e.codigo).append(',').append(e.campaign).append(',').append(e.favorite).append(';');
        return sb.toString();
    }

    static String redirigir(List<Entrada> historial, String d, String t, String host) {
        String[] dato = codigos.get(t);
        String url, campaign;
        if (d.equals("1")) {
            if (dato == null) return "http://" + host + "/notfound,(null)";
            url = dato[0];
            campaign = dato[1];
        } else {
            url = t;
            campaign = dato == null ? "(null)" : dato[1];
        }
        if (historial != null) {
            Entrada e = buscar(historial, t);
            if (e == null) e = new Entrada(t, campaign);
            else historial.remove(e);
            historial.add(e);
        }
        return url + "," + campaign;
    }

    /** A thumbnail for a video that one of the codes leads to: a plain image, its colour taken from the video's id. */
    static byte[] miniatura(String video) throws IOException {
        boolean conocido = false;
        for (String[] dato : codigos.values()) conocido |= dato[0].equals("http://www.youtube.com/watch?v=" + video);
        if (!conocido) return null;
        BufferedImage imagen = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagen.createGraphics();
        g.setColor(new Color(video.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 120, 90);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(imagen, "jpg", bytes);
        return bytes.toByteArray();
    }

    static byte[] celda(byte[] cuerpo) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(cuerpo));
        double[] pos = celdas.get(in.readInt() + "," + in.readInt());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeByte(27);
        out.writeInt(pos == null ? 1 : 0);
        if (pos != null) {
            out.writeInt((int) Math.round(pos[0] * 1000000));
            out.writeInt((int) Math.round(pos[1] * 1000000));
        }
        return bytes.toByteArray();
    }
}
