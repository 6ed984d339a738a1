/*
 * Drives Login end to end against the in-process HTTP server from ServidorApi, which the app's
 * unchanged URLs reach because the JVM's HTTP proxy properties point at it. Tests create accounts
 * directly through the server's GET API. They then type into Login's fields, press its buttons,
 * advance two seconds for the app's delays, and poll with esperar until an answer shows in a
 * dialog or starts MainActivity. Mails are read back from ServidorApi.correos to get links and
 * codes. Accounts live for the whole run, so each test uses its own email.
 */
package velvedor.example.com.demophi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvedor.example.com.demophi.AyudaPruebas.esperar;
import static velvedor.example.com.demophi.AyudaPruebas.pasarDosSegundos;
import static velvedor.example.com.demophi.AyudaPruebas.textoDelDialogo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.ServidorApi;

/** Sign-in, registration and password recovery through Login, against the API's stand-in, which the app's URLs reach through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static HttpServer servidor;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        // Port 0 lets the system pick a free port; the actual one is read back from the server's
        // address for the proxy setting.
        servidor = ServidorApi.iniciar(0);
        // Only the http.* proxy properties are set, so plain http URLs from the app and from api()
        // go to this server. It answers any host and looks only at the last path segment.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
    }

    @AfterClass
    public static void detenerServidor() {
        // stop(0) closes the server without waiting for open exchanges.
        servidor.stop(0);
    }

    /** A validated account opens the menu; datos_usuario keeps the password only with the switch on. */
    @Test
    public void iniciarSesionAbreElMenuYGuardaLosDatos() throws Exception {
        // true makes the account validated in advance, so sign-in reaches the menu instead of
        // asking for validation.
        crearCuenta("ana@demo.mx", "clave1234", true);
        Login login = abrir();
        iniciarSesion(login, "ana@demo.mx", "clave1234");
        esperarMenu(login);
        SharedPreferences datos = RuntimeEnvironment.getApplication().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
        assertEquals("ana@demo.mx", datos.getString("email", null));
        // With the switch off, the email is still stored but the password is stored as an empty
        // string.
        assertEquals("", datos.getString("password", null));

        login = abrir();
        ((Switch) login.findViewById(R.id.sSwitch)).setChecked(true);
        iniciarSesion(login, "ana@demo.mx", "clave1234");

        esperarMenu(login);
        assertEquals("ana@demo.mx", datos.getString("email", null));
        assertEquals("clave1234", datos.getString("password", null));
        // This stored "1" is what makes a later Login sign in by itself.
        assertEquals("1", datos.getString("olvidar", null));
    }

    /** An account not yet validated, and a wrong password sent with the keyboard's action. */
    @Test
    public void lasRespuestasDelServidorSeMuestran() throws Exception {
        // false leaves the account unvalidated, so the server answers "validar" for a correct
        // password.
        crearCuenta("beto@demo.mx", "clave1234", false);
        Login login = abrir();

        iniciarSesion(login, "beto@demo.mx", "clave1234");
        esperarDialogo("Valide su cuenta");

        escribir(login, R.id.password, "otraClave");
        ((TextView) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_NULL);
        pasarDosSegundos();
        esperarDialogo("Usuario y/o contraseña incorrectos");
        // peekNextStartedActivity is null only when nothing was started, so neither refused answer
        // opened the menu.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** An empty field or an email without "@" marks the field and sends nothing. */
    @Test
    public void unCampoInvalidoNoEnviaNada() {
        Login login = abrir();
        iniciarSesion(login, "", "clave1234");
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.email));
        iniciarSesion(login, "ana@demo.mx", "");
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));
        iniciarSesion(login, "ana.demo.mx", "clave1234");
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.email));
        // No dialog at all means none of the three cases started a request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Saved data with "olvidar" not "0" signs in by itself, unless Login closes first; with "0" it only fills the fields. */
    @Test
    public void losDatosGuardadosInicianSesionSolos() throws Exception {
        // The "+" checks that the saved email reaches the server intact when the app signs in with
        // it on its own.
        crearCuenta("carla+1@demo.mx", "clave1234", true);
        // With "0" the fields are only filled, so two seconds later there is still no dialog and
        // no sign-in has started.
        guardarDatos("carla+1@demo.mx", "clave1234", "0");
        Login login = abrir();
        assertEquals("carla+1@demo.mx", texto(login, R.id.email));
        pasarDosSegundos();
        assertNull(ShadowDialog.getLatestDialog());

        guardarDatos("carla+1@demo.mx", "clave1234", "1");
        // This Login is destroyed right after setup while its automatic sign-in is pending; after
        // the delay the dialog it opened must no longer show.
        Robolectric.buildActivity(Login.class).setup().destroy();
        pasarDosSegundos();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A new Login with the same data fills both fields and the switch, then reaches the menu
        // after the delay with no click.
        login = abrir();
        assertEquals("clave1234", texto(login, R.id.password));
        assertTrue(((Switch) login.findViewById(R.id.sSwitch)).isChecked());
        pasarDosSegundos();
        esperarMenu(login);
    }

    /** Names turn upper case; a new account is stored as typed, "&" and "+" too, and mailed its link; the same email again is refused. */
    @Test
    public void crearCuentaEnviaElCorreoDeVerificacion() throws Exception {
        Login login = abrir();
        // The form switches only after the app's two-second delay, hence the wait before checking
        // visibility.
        login.findViewById(R.id.btn_ir_crearCuenta).performClick();
        pasarDosSegundos();
        assertEquals(View.VISIBLE, login.findViewById(R.id.formCreateAccount).getVisibility());
        // The "+" in the email and "&" in the password would corrupt a query string unless
        // encoded. The validar_usuario check below proves the account was stored with exactly
        // these values.
        llenarRegistro(login, "dora", "perez", "5512345678", "dora+1@demo.mx", "clave&1234", "clave&1234");
        // The name fields turn their text upper case, and setText triggers this too.
        assertEquals("DORA", texto(login, R.id.et_nombre));
        assertEquals("PEREZ", texto(login, R.id.et_apellidos));

        login.findViewById(R.id.crear_cuenta).performClick();
        pasarDosSegundos();
        esperarDialogo("Registro exitoso");
        // The mail can be recorded after the dialog shows, so the test polls correos until it is
        // there.
        esperar(() -> correoPara("dora+1@demo.mx") != null);
        assertTrue(correoPara("dora+1@demo.mx").contains("validarCuenta.php"));
        // "validar" means the stored password matched and the account is not yet validated.
        assertEquals("[\"validar\"]", api("validar_usuario.php", "email", "dora+1@demo.mx", "password", "clave&1234"));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, login.findViewById(R.id.formCreateAccount).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.formSignin).getVisibility());

        // The form still holds the same data, so this repeats the registration, which the server
        // refuses with its "x" answer.
        login.findViewById(R.id.crear_cuenta).performClick();
        pasarDosSegundos();
        esperarDialogo("Ya existe una cuenta registrada");
    }

    /** Each missing or invalid field gets its error and nothing is sent; the back button shows sign-in. */
    @Test
    public void crearCuentaMarcaCadaCampo() {
        Login login = abrir();
        String requerido = login.getString(R.string.error_field_required);
        // Each row holds name, surnames, phone, email, password and confirmation, then the id of
        // the field that must carry the error, and the error text. Ids are kept as strings so one
        // array holds everything. Seven characters ("clave12") counts as too short.
        String[][] casos = {
                {"", "PEREZ", "55", "eva@demo.mx", "clave1234", "clave1234", "" + R.id.et_nombre, requerido},
                {"EVA", "", "55", "eva@demo.mx", "clave1234", "clave1234", "" + R.id.et_apellidos, requerido},
                {"EVA", "PEREZ", "", "eva@demo.mx", "clave1234", "clave1234", "" + R.id.et_telefono, requerido},
                {"EVA", "PEREZ", "55", "", "clave1234", "clave1234", "" + R.id.et_correo, requerido},
                {"EVA", "PEREZ", "55", "eva.demo.mx", "clave1234", "clave1234", "" + R.id.et_correo, login.getString(R.string.error_invalid_email)},
                {"EVA", "PEREZ", "55", "eva@demo.mx", "", "", "" + R.id.et_contrasena, requerido},
                {"EVA", "PEREZ", "55", "eva@demo.mx", "clave12", "clave12", "" + R.id.et_contrasena, login.getString(R.string.error_invalid_password)},
                {"EVA", "PEREZ", "55", "eva@demo.mx", "clave1234", "clave4321", "" + R.id.et_contrasena2, login.getString(R.string.error_diferent_password)},
        };
        for (String[] caso : casos) {
            llenarRegistro(login, caso[0], caso[1], caso[2], caso[3], caso[4], caso[5]);
            login.findViewById(R.id.crear_cuenta).performClick();
            // Each error is read right after the click with no delay, so the click itself must set
            // it.
            assertEquals(caso[7], error(login, Integer.parseInt(caso[6])));
        }
        // Delayed work runs only after all cases; still no dialog proves none of them sent a
        // request.
        pasarDosSegundos();
        assertNull(ShadowDialog.getLatestDialog());

        login.findViewById(R.id.btn_ir_inicioSesion).performClick();
        pasarDosSegundos();
        assertEquals(View.VISIBLE, login.findViewById(R.id.formSignin).getVisibility());
    }

    /** A known email is mailed a code and the code form shows. */
    @Test
    public void recuperarMuestraElFormularioDelCodigo() throws Exception {
        Login login = conCodigoPedido("fer@demo.mx");
        assertEquals(View.GONE, login.findViewById(R.id.formForgetPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.formIngresarCodigo).getVisibility());
        assertTrue(correoPara("fer@demo.mx").contains("Código de recuperación"));
    }

    /** An email without "@" is marked, an unknown one refused; cancel goes back to sign-in. */
    @Test
    public void recuperarRechazaCorreosInvalidos() throws Exception {
        Login login = abrir();
        // The invalid email only gets a field error.
        pedirCodigo(login, "gil.demo.mx");
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.emailForgetPassword));
        // The latest dialog, whichever it was, must be closed, so nothing is left waiting on the
        // server.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // For an email with no account, the server's correo.php answers "false", shown here as the
        // refusal.
        escribir(login, R.id.emailForgetPassword, "nadie@demo.mx");
        login.findViewById(R.id.recuperarSiguiente).performClick();
        pasarDosSegundos();
        esperarDialogo("Correo no válido");

        login.findViewById(R.id.recuperarCancelar).performClick();
        pasarDosSegundos();
        assertEquals(View.GONE, login.findViewById(R.id.formForgetPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.formSignin).getVisibility());
    }

    /** A wrong code is refused; the mailed one opens the new-password form. */
    @Test
    public void elCodigoCorreoAbreLaNuevaContrasena() throws Exception {
        Login login = conCodigoPedido("hugo+1@demo.mx");
        String codigo = codigoDe("hugo+1@demo.mx");

        // Changes only the first digit, "1" to "2" and anything else to "1", so the wrong code
        // keeps six digits: "482913" becomes "182913".
        enviarCodigo(login, (codigo.charAt(0) == '1' ? "2" : "1") + codigo.substring(1));
        esperarDialogo("Algo salió mal");

        // A wrong code only clears the validated flag on the server and keeps the mailed code, so
        // the right one still works.
        enviarCodigo(login, codigo);
        esperarDialogo("Código válidado");
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.formIngresarPassword).getVisibility());
    }

    /** Short or different passwords get their error; good ones change it, and the new one signs in. */
    @Test
    public void cambiarLaContrasena() throws Exception {
        Login login = conCodigoPedido("ines+1@demo.mx");
        enviarCodigo(login, codigoDe("ines+1@demo.mx"));
        esperarDialogo("Código válidado");
        pulsar(DialogInterface.BUTTON_POSITIVE);

        // "corta" has five characters. The loading dialog captured right after the click must be
        // closed once the length message shows.
        nuevaContrasena(login, "corta", "corta");
        Dialog cargando = ShadowDialog.getLatestDialog();
        pasarDosSegundos();
        assertTrue(textoDelDialogo().contains("La contraseña debe tener mas de 7 caracteres"));
        assertFalse(cargando.isShowing());
        // Equal lengths but different texts give the mismatch message instead.
        nuevaContrasena(login, "nuevaClave1", "nuevaClave2");
        pasarDosSegundos();
        assertTrue(textoDelDialogo().contains("Verifica las contraseña"));

        // The "&" must reach the server intact; the sign-in with the same text below proves it.
        nuevaContrasena(login, "nueva&Clave1", "nueva&Clave1");
        pasarDosSegundos();
        esperarDialogo("La contraseña se cambió correctamente");
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.formSignin).getVisibility());

        iniciarSesion(login, "ines+1@demo.mx", "nueva&Clave1");
        esperarMenu(login);
    }

    /** Pressing a password field's icon shows the text, releasing hides it; elsewhere nothing changes. */
    @Test
    public void elIconoMuestraLaContrasenaMientrasSePulsa() {
        Login login = abrir();
        // Hidden means plain text plus the password variation; shown drops the variation, leaving
        // TYPE_CLASS_TEXT alone.
        int oculta = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText password = (EditText) login.findViewById(R.id.password);
        // A touch at x 0, far from the icon at the right edge, must leave the field hidden.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 1, 0));
        assertEquals(oculta, password.getInputType());

        for (int id : new int[]{R.id.password, R.id.et_contrasena, R.id.et_contrasena2, R.id.newPassword, R.id.newPassword2}) {
            EditText campo = (EditText) login.findViewById(id);
            assertEquals(oculta, campo.getInputType());
            // x at getRight() - 1 falls at the field's right edge; down must show the text and up
            // hide it again.
            campo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, campo.getRight() - 1, 1, 0));
            assertEquals(InputType.TYPE_CLASS_TEXT, campo.getInputType());
            campo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, campo.getRight() - 1, 1, 0));
            assertEquals(oculta, campo.getInputType());
        }
    }

    /**
     * setup runs create, start and resume, so the app's startup work, including any automatic
     * sign-in from saved data, begins here.
     */
    private static Login abrir() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    private static void escribir(Login login, int id, String texto) {
        ((EditText) login.findViewById(id)).setText(texto);
    }

    private static String texto(Login login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    /**
     * Null means the field has no error, so assertEquals against the expected text fails showing
     * both values.
     */
    private static String error(Login login, int id) {
        CharSequence error = ((EditText) login.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Always waits two seconds after the click so the delayed request has started; the answer
     * itself still needs esperar.
     */
    private static void iniciarSesion(Login login, String email, String password) {
        escribir(login, R.id.email, email);
        escribir(login, R.id.password, password);
        login.findViewById(R.id.signin).performClick();
        pasarDosSegundos();
    }

    private static void esperarMenu(Login login) throws Exception {
        // Polls until any activity was started, then consumes that intent with
        // getNextStartedActivity and checks it targets MainActivity.
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private static void esperarDialogo(String texto) throws Exception {
        esperar(() -> textoDelDialogo().contains(texto));
    }

    /**
     * The newest dialog must be an AlertDialog. After the click, the two-second follow-up is run.
     */
    private static void pulsar(int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        pasarDosSegundos();
    }

    /**
     * valores needs at least six strings, matched in order to name, surnames, phone, email,
     * password and confirmation; fewer throws ArrayIndexOutOfBoundsException.
     */
    private static void llenarRegistro(Login login, String... valores) {
        int[] campos = {R.id.et_nombre, R.id.et_apellidos, R.id.et_telefono, R.id.et_correo, R.id.et_contrasena, R.id.et_contrasena2};
        for (int i = 0; i < campos.length; i++) {
            escribir(login, campos[i], valores[i]);
        }
    }

    private static void pedirCodigo(Login login, String email) {
        login.findViewById(R.id.password_forget).performClick();
        pasarDosSegundos();
        escribir(login, R.id.emailForgetPassword, email);
        login.findViewById(R.id.recuperarSiguiente).performClick();
        pasarDosSegundos();
    }

    /** A new validated account asks for a recovery code: Login is left at the code form. */
    private static Login conCodigoPedido(String email) throws Exception {
        crearCuenta(email, "clave1234", true);
        Login login = abrir();
        pedirCodigo(login, email);
        // The server stores the mail before it answers, so once this dialog shows, the code is
        // already in correos for callers.
        esperarDialogo("Ingresa el código de recuperación");
        return login;
    }

    private static void enviarCodigo(Login login, String codigo) {
        escribir(login, R.id.codigoRecuperacion, codigo);
        login.findViewById(R.id.codigoSiguiente).performClick();
        pasarDosSegundos();
    }

    private static void nuevaContrasena(Login login, String password, String password2) {
        escribir(login, R.id.newPassword, password);
        escribir(login, R.id.newPassword2, password2);
        // No wait after the click, so callers can capture the loading dialog before advancing time
        // themselves.
        login.findViewById(R.id.newPasswordSiguiente).performClick();
    }

    private static void guardarDatos(String email, String password, String olvidar) {
        // commit writes synchronously, so the next Login created reads these values at startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password).putString("olvidar", olvidar).commit();
    }

    /** Makes an account through the stand-in's own API; a validated one opens its mailed link. */
    private static void crearCuenta(String email, String password, boolean validada) throws Exception {
        // The placeholder name and phone only need to be non-empty for the server. A repeated
        // email answers "x", which is ignored here, and leaves the existing account unchanged.
        api("registrar_usuario.php", "tipo", "registrar", "nombre", "N", "apellidos", "A", "telefono", "1", "email", email, "password", password);
        if (validada) {
            api("correo.php", "tipoCorreo", "registro", "email", email);
            // The newest mail for this email is the registration one, and its first http URL
            // validates the account when opened directly.
            Matcher enlace = Pattern.compile("http://\\S+").matcher(correoPara(email));
            assertTrue(enlace.find());
            assertEquals("[\"true\"]", pedir(enlace.group()));
        }
    }

    /** Asks the stand-in for archivo with the given name, value pairs, each encoded. */
    private static String api(String archivo, String... pares) throws Exception {
        // The host is never contacted itself: the proxy properties send the request to the local
        // server. A trailing "&" is harmless since the server skips empty pairs.
        StringBuilder url = new StringBuilder("http://api.example/demoPHI/" + archivo + "?");
        // pares alternates name and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < pares.length; i += 2) {
            url.append(pares[i]).append('=').append(URLEncoder.encode(pares[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        return pedir(url.toString());
    }

    private static String pedir(String url) throws Exception {
        // openStream honours the http proxy properties. The whole body, such as ["true"], is read
        // as UTF-8, and try-with-resources closes the stream.
        try (InputStream respuesta = new URL(url).openStream()) {
            return new String(respuesta.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String correoPara(String email) {
        String ultimo = null;
        synchronized (ServidorApi.correos) {
            for (String correo : ServidorApi.correos) {
                if (correo.startsWith("Para: " + email + "\n")) {
                    ultimo = correo;
                }
            }
        }
        return ultimo;
    }

    private static String codigoDe(String email) {
        // The code is the six digits ending the newest mail: "Código de recuperación: 048213"
        // gives "048213". It is kept as a string so leading zeros survive.
        Matcher codigo = Pattern.compile("(\\d{6})$").matcher(correoPara(email));
        assertTrue(codigo.find());
        return codigo.group(1);
    }
}
