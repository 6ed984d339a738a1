/*
 * STAND-IN, not the real server: a small replacement for the demoPHI sign-in API
 * (http://api.example/demoPHI/*.php) that Login calls. It keeps the accounts in memory and
 * answers each GET from its input with a JSON array whose first string is the answer.
 * "Mails" (the verification link, the recovery code) are written to standard output and kept
 * in ServidorApi.correos.
 *
 * Start: java stubs/ServidorApi.java [port]   (default 8080; 0 takes a free one)
 * The app's URLs stay as they are: run the app's JVM with -Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=<port>, and its requests reach this server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorApi {

    static class Cuenta {
        String password;
        boolean validada;
        String codigoRegistro;
        String codigoRecuperacion;
        boolean codigoValidado;
    }

    /** Every "mail" sent, oldest first: "Para: <email>\n<text>". */
    public static final List<String> correos = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, Cuenta> cuentas = new HashMap<>();
    private static final SecureRandom azar = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("demoPHI stand-in on port " + servidor.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer iniciar(int puerto) throws IOException {
        final HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", new HttpHandler() {
            public void handle(HttpExchange intercambio) throws IOException {
                String enlace = "http://localhost:" + servidor.getAddress().getPort();
                byte[] cuerpo = ("[\"" + responder(intercambio.getRequestURI(), enlace) + "\"]").getBytes(StandardCharsets.UTF_8);
                intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                intercambio.sendResponseHeaders(200, cuerpo.length);
                intercambio.getResponseBody().write(cuerpo);
                intercambio.close();
            }
        });
        servidor.start();
        return servidor;
    }

    private static synchronized String responder(URI uri, String enlace) {
        Map<String, String> p = parametros(uri.getRawQuery());
        String archivo = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
        String email = p.get("email");
        Cuenta cuenta = email == null ? null : cuentas.get(email);
        switch (archivo) {
            case "validar_usuario.php":
                if (cuenta == null || !cuenta.password.equals(p.get("password"))) {
                    return "false";
                }
                return cuenta.validada ? "true" : "validar";
            case "registrar_usuario.php":
                if (cuenta != null) {
                    return "x";
                }
                for (String nombre : new String[]{"nombre", "apellidos", "telefono", "email", "password"}) {
                    if (falta(p, nombre)) {
                        return "false";
                    }
                }
                cuenta = new Cuenta();
                cuenta.password = p.get("password");
                cuentas.put(email, cuenta);
                return "true";
            case "correo.php":
                if (cuenta == null) {
                    return "false";
                }
                if ("registro".equals(p.get("tipoCorreo"))) {
                    cuenta.codigoRegistro = codigo();
                    enviar(email, "Valide su cuenta: " + enlace + "/demoPHI/validarCuenta.php?email="
                            + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&codigo=" + cuenta.codigoRegistro);
                    return "true";
                }
                if ("recuperar".equals(p.get("tipoCorreo"))) {
                    cuenta.codigoRecuperacion = codigo();
                    cuenta.codigoValidado = false;
                    enviar(email, "Código de recuperación: " + cuenta.codigoRecuperacion);
                    return "true";
                }
                return "false";
            case "validarCuenta.php":
                if (cuenta == null || cuenta.codigoRegistro == null || !cuenta.codigoRegistro.equals(p.get("codigo"))) {
                    return "false";
                }
                cuenta.validada = true;
                return "true";
            case "validarCodigo.php":
                if (cuenta == null || cuenta.codigoRecuperacion == null) {
                    return "false";
                }
                cuenta.codigoValidado = cuenta.codigoRecuperacion.equals(p.get("codigo"));
                return String.valueOf(cuenta.codigoValidado);
            case "cambiarPassword.php":
                if (cuenta == null || !cuenta.codigoValidado || falta(p, "password")) {
                    return "false";
                }
                cuenta.password = p.get("password");
                cuenta.codigoValidado = false;
                cuenta.codigoRecuperacion = null;
                return "true";
            default:
                return "false";
        }
    }

    private static Map<String, String> parametros(String consulta) {
        Map<String, String> p = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    p.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private static boolean falta(Map<String, String> p, String nombre) {
        return p.get(nombre) == null || p.get(nombre).isEmpty();
    }

    private static String codigo() {
        return String.format("%06d", azar.nextInt(1000000));
    }

    private static void enviar(String email, String texto) {
        String correo = "Para: " + email + "\n" + texto;
        correos.add(correo);
        System.out.println(correo);
    }
}
