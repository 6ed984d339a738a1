/*
 * Drives a login screen with four other panels in one layout: account creation, password recovery,
 * entry of a recovery code and entry of a new password. Button handlers hide one panel, wait two
 * seconds on mHandler and then show the next panel or start a request. Each request is a GET built
 * with codificar and fetched by downloadUrl inside an AsyncTask. The reply is read as a JSON array
 * whose first element is a status word that picks the next panel or dialog. The shared fields
 * proceso, email_global, focusView and cancel carry state between handlers, validators and tasks.
 * The saved email, password and "olvidar" flag in the "datos_usuario" preferences decide whether
 * onCreate logs in automatically.
 */
package velvedor.example.com.demophi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A login screen that offers login via email/password.
 */
public class Login extends AppCompatActivity{

    private static final String[] DUMMY_CREDENTIALS = {"foo@example.com:hello", "bar@example.com:world"};

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Spinner view shown during the two-second gap while the code swaps one panel for another.
     */
    private View mProgressView;
    private TextView password_forget;
    /**
     * The five panel fields are toggled only through setVisibility, so which form is active
     * depends on the last handler or dialog button that ran.
     */
    private View mFormLogin;
    private View mFormForgetPassword;
    private View mFormCreateAccount;
    private EditText registroNombre;
    private EditText registroApellidos;
    private EditText registroTelefono;
    private EditText registroEmail;
    private EditText registroPassword;
    private EditText registroPassword2;
    private Button crear_cuenta;
    /**
     * Email carried across steps. The recovery-mail handler sets it, and the code check and
     * password change send it later, so those steps depend on it being set first. Registration and
     * login also overwrite it.
     */
    private String email_global;
    private Button ir_crear_cuenta;
    private EditText et_forget;
    private Button recuperar_password;
    private Button recuperar_cancelar;
    private View mFormIngresarCodigo;
    private Button ir_inicio_sesion;
    private View mFormIngresarPassword;
    /**
     * Shared progress dialog. Every request makes a new one and stores it here. Each task's
     * onPostExecute dismisses whatever instance the field holds when the task finishes.
     */
    private ProgressDialog proceso;
    private ProgressBar progressBar;
    /**
     * Runs the two-second delayed steps on the main thread. onDestroy clears it, so posted steps
     * that have not run yet are dropped.
     */
    private Handler mHandler;
    /**
     * Today as a "yyyy-MM-dd" string, used only for the activity-cutoff check in onCreate.
     */
    String strFecha;
    private SharedPreferences prefs;
    private String email;
    private String password;
    /**
     * "1" if the switch was on at the last successful login, "0" if it was off, and "" if nothing
     * has been saved yet.
     */
    private String olvidar_datos;
    /**
     * When checked at login, the password is saved and the next onCreate logs in without user
     * input.
     */
    private Switch sSwitch;
    private String simpleSwitch;
    Boolean switchState;
    private String recordar_pass;
    private String recordar_sesion;
    /**
     * Two formatters with the same pattern: one formats today and the other parses both dates, so
     * both values are midnight of a calendar day.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
    Date date1 = null;
    Date fechaExp = null;
    /**
     * Validation result shared by attemptLogin and validarFormulario. Each resets it to false
     * before checking.
     */
    boolean cancel = false;
    /**
     * Field that the last failed check pointed at. It receives focus when cancel is true.
     */
    View focusView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Created on the main thread, so every postDelayed Runnable below may touch views
        // directly.
        mHandler = new Handler();
        // Formatting today and parsing it back in the try block drops the time of day, so the
        // cutoff comparison is by whole days.
        strFecha = _sdfWatchTime.format(new Date());
        try {
            String fechaExpe = "2019-07-01";
            fechaExp = formatoDelTexto.parse(fechaExpe);
            date1 = formatoDelTexto.parse(strFecha);
        }catch (ParseException e){
            e.printStackTrace();
        }
        // compareTo is negative before the cutoff day, 0 on that day and positive after it.
        int compa = date1.compareTo(fechaExp);
        // On the cutoff day itself (compa == 0) the app already counts as inactive.
        if(compa > 0 || compa == 0){
            Toast.makeText(getApplicationContext(),"Aplicación Inactiva",Toast.LENGTH_LONG).show();
            // finish does not return from onCreate, so the setup below still runs. The pending
            // posts are cleared when onDestroy runs.
            finish();
        }

        // Set up the login form.
        mEmailView = findViewById(R.id.email);
        mFormLogin = findViewById(R.id.formSignin);
        mFormForgetPassword = findViewById(R.id.formForgetPassword);
        mFormCreateAccount = findViewById(R.id.formCreateAccount);
        mFormIngresarCodigo = findViewById(R.id.formIngresarCodigo);
        mFormIngresarPassword = findViewById(R.id.formIngresarPassword);
        mProgressView = findViewById(R.id.login_progress);
        progressBar = findViewById(R.id.progressBar);
        sSwitch = findViewById(R.id.sSwitch);
        registroNombre = findViewById(R.id.et_nombre);
        registroApellidos = findViewById(R.id.et_apellidos);
        registroTelefono = findViewById(R.id.et_telefono);
        registroEmail = findViewById(R.id.et_correo);
        registroPassword = findViewById(R.id.et_contrasena);
        registroPassword2 = findViewById(R.id.et_contrasena2);
        recuperar_password = findViewById(R.id.recuperarSiguiente);
        et_forget = findViewById(R.id.emailForgetPassword);
        final Button ingresa_codigo = findViewById(R.id.codigoSiguiente);
        final EditText codigoRecuperacion = findViewById(R.id.codigoRecuperacion);
        final EditText newPassword = findViewById(R.id.newPassword);
        final EditText newPassword2 = findViewById(R.id.newPassword2);
        Button newPasswordSiguiente = findViewById(R.id.newPasswordSiguiente);

        mPasswordView = findViewById(R.id.password);
        // IME_NULL is the action id sent for the Enter key on a hardware keyboard. Other actions
        // return false so the default handling still happens.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Shared Preferences
        prefs = getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
        // Missing keys read as "", which the checks below treat as "nothing saved".
        email = prefs.getString("email", "");
        password = prefs.getString("password", "");
        olvidar_datos = prefs.getString("olvidar","");
        // Pre-fills the form with the saved values. The password is "" unless it was saved with
        // the switch on.
        mEmailView.setText(email);
        mPasswordView.setText(password);

        // Restores the switch so a new login keeps the same remember choice.
        if(olvidar_datos.equals("1")){
            sSwitch.setChecked(true);
        }

        // Auto-login needs both a saved email and a saved password, and "olvidar" must not be "0".
        // Example: email saved, password "" (switch was off), so no request is made and the user
        // logs in by hand.
        if (!email.equals("") && !password.equals("") && !olvidar_datos.equals("0")) {
            // Not cancelable, so the user cannot act on the form until ConsultarDatos dismisses
            // the dialog.
            proceso = new ProgressDialog(this);
            proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            proceso.setMessage("Cargando...");
            proceso.setCancelable(false);
            proceso.show();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // Sends the stored values, not the text fields, although the fields hold the
                    // same text at this point.
                    new ConsultarDatos().execute("http://api.example/demoPHI/validar_usuario.php?email=" + codificar(email) + "&password=" + codificar(password));
                }
            }, 2000);
        }
        Button mEmailSignInButton = findViewById(R.id.signin);
        mEmailSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


        // Opens the recovery panel. It uses the same pattern as the other panel switches: hide the
        // current panel, show the spinner, and swap after 2000 ms.
        password_forget = findViewById(R.id.password_forget);
        password_forget.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mFormLogin.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mProgressView.setVisibility(View.GONE);
                        mFormForgetPassword.setVisibility(View.VISIBLE);                    }
                }, 2000);
            }
        });
        // Returns from recovery to login with the same two-second spinner swap.
        recuperar_cancelar = findViewById(R.id.recuperarCancelar);
        recuperar_cancelar.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mFormForgetPassword.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mProgressView.setVisibility(View.GONE);
                        mFormLogin.setVisibility(View.VISIBLE);                    }
                }, 2000);
            }
        });
        // Asks the server to mail a recovery code. Only the "true" reply in
        // EnviaCorreoRecuperacion moves the flow on to the code panel.
        recuperar_password.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                proceso = new ProgressDialog(Login.this);
                proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                proceso.setMessage("Cargando...");
                proceso.setCancelable(false);
                proceso.show();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // The email is checked only after the delay, so the dialog is visible even
                        // when the address is rejected.
                        if (isEmailValid(et_forget.getText().toString())) {
                            Log.e("XXXXXX", "Correo valido");
                            // Stored for VerificaCodigo and CambiaPassword, which do not read this
                            // field again.
                            email_global = et_forget.getText().toString();
                            new EnviaCorreoRecuperacion().execute("http://api.example/demoPHI/correo.php?tipoCorreo=recuperar&email="+codificar(email_global));
                        } else {
                            // The dialog is dismissed here because no task will run to dismiss it.
                            proceso.dismiss();
                            mFormForgetPassword.setVisibility(View.VISIBLE);
                            Log.e("XXXXXX", "Correo NO valido");
                            et_forget.setError(getString(R.string.error_invalid_email));
                            focusView = et_forget;
                        }
                    }
                }, 2000);

            }
        });
        // Sends the recovery code together with email_global from the earlier recovery step.
        ingresa_codigo.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                proceso = new ProgressDialog(Login.this);
                proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                proceso.setMessage("Cargando...");
                proceso.setCancelable(false);
                proceso.show();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        new VerificaCodigo().execute("http://api.example/demoPHI/validarCodigo.php?email="+codificar(email_global)+"&codigo="+codificar(codigoRecuperacion.getText().toString()));
                    }
                }, 2000);
            }
        });
        // Both entries must pass isPasswordValid before they are compared. Example: "abc12345" and
        // "abc12346" both have 8 characters but differ, so the mismatch dialog shows.
        newPasswordSiguiente.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                proceso = new ProgressDialog(Login.this);
                proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                proceso.setMessage("Cargando...");
                proceso.setCancelable(false);
                proceso.show();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // A failure of either length check leads straight to the length dialog,
                        // even when the two entries are equal.
                        if(isPasswordValid(newPassword.getText().toString()) && isPasswordValid(newPassword2.getText().toString())){
                            if(newPassword.getText().toString().equals(newPassword2.getText().toString())){
                                // Only this branch starts a task. Both other branches dismiss
                                // proceso themselves.
                                new CambiaPassword().execute("http://api.example/demoPHI/cambiarPassword.php?email="+codificar(email_global)+"&password="+codificar(newPassword.getText().toString()));
                            }else{
                                proceso.dismiss();
                                new AlertDialog.Builder(Login.this)
                                        .setTitle("Error!!!")
                                        .setMessage("Verifica las contraseña")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            }
                        }else{
                            proceso.dismiss();
                            new AlertDialog.Builder(Login.this)
                                    .setTitle("Error!!!")
                                    .setMessage("La contraseña debe tener mas de 7 caracteres")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    }
                }, 2000);
            }
        });
        // Opens the account-creation panel after the spinner delay.
        ir_crear_cuenta = findViewById(R.id.btn_ir_crearCuenta);
        ir_crear_cuenta.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mFormLogin.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mProgressView.setVisibility(View.GONE);
                        mFormCreateAccount.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            }
        });
        // All checks and the request itself happen in validarFormulario.
        crear_cuenta = findViewById(R.id.crear_cuenta);
        crear_cuenta.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                validarFormulario();
            }
        });
        // Returns from account creation to login with the spinner swap.
        ir_inicio_sesion = findViewById(R.id.btn_ir_inicioSesion);
        ir_inicio_sesion.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mFormCreateAccount.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mProgressView.setVisibility(View.GONE);
                        mFormLogin.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            }
        });

        //Logica para mostrar contraseñas
        registroPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index of the right-hand drawable in getCompoundDrawables, which lists drawables
                // in the order left, top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                // Pressing on the right icon shows plain text and releasing hides it again, so the
                // password is visible only while held. Each branch moves the cursor to the end
                // because changing the input type resets it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A touch counts as on the icon when its x position is at or past getRight
                    // minus the icon width.
                    if (event.getRawX() >= (registroPassword.getRight() - registroPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        registroPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        registroPassword.setSelection(registroPassword.getText().length());
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= (registroPassword.getRight() - registroPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        registroPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        registroPassword.setSelection(registroPassword.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });
        // Same press-to-reveal handling for the confirmation field.
        registroPassword2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (registroPassword2.getRight() - registroPassword2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        registroPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        registroPassword2.setSelection(registroPassword2.getText().length());
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= (registroPassword2.getRight() - registroPassword2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        registroPassword2.setInputType(InputType.TYPE_CLASS_TEXT);
                        registroPassword2.setSelection(registroPassword2.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });
        // Same press-to-reveal handling for the login password.
        mPasswordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (mPasswordView.getRight() - mPasswordView.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mPasswordView.setSelection(mPasswordView.getText().length());
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= (mPasswordView.getRight() - mPasswordView.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
                        mPasswordView.setSelection(mPasswordView.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });
        // Same press-to-reveal handling for the first new-password field.
        newPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (newPassword.getRight() - newPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        newPassword.setSelection(newPassword.getText().length());
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= (newPassword.getRight() - newPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        newPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        newPassword.setSelection(newPassword.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });
        // Same press-to-reveal handling for the second new-password field.
        newPassword2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (newPassword2.getRight() - newPassword2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        newPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        newPassword2.setSelection(newPassword2.getText().length());
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= (newPassword2.getRight() - newPassword2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        newPassword2.setInputType(InputType.TYPE_CLASS_TEXT);
                        newPassword2.setSelection(newPassword2.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        //Mayusculas Nombres y Apellidos

        //registro
        registroNombre.addTextChangedListener(new TextWatcher() {
            public void  onTextChanged (CharSequence arg0, int arg1, int arg2, int arg3){

            }
            public void  beforeTextChanged (CharSequence arg0, int arg1, int arg2, int arg3){

            }

            // setText calls this watcher again, but on that second pass the text is already
            // uppercase, so the if is skipped and the recursion stops after one extra call.
            public void afterTextChanged (Editable et) {
                String s = et.toString();
                if(!s.equals(s.toUpperCase())) {
                    s = s.toUpperCase();
                    registroNombre.setText(s);


                }
                // setText puts the cursor at the start, so it is moved back to the end to keep
                // typing in place.
                registroNombre.setSelection(registroNombre.getText().length());

            }
        });
        // Same uppercase rule for the surname field.
        registroApellidos.addTextChangedListener(new TextWatcher() {
            public void  onTextChanged (CharSequence arg0, int arg1, int arg2, int arg3){

            }
            public void  beforeTextChanged (CharSequence arg0, int arg1, int arg2, int arg3){

            }

            public void afterTextChanged (Editable et) {
                String s = et.toString();
                if(!s.equals(s.toUpperCase())) {
                    s = s.toUpperCase();
                    registroApellidos.setText(s);


                }
                registroApellidos.setSelection(registroApellidos.getText().length());

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Drops delayed panel swaps and request starts so none of them runs against a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        // proceso is null until the first request. Dismissing it here keeps a dialog from
        // outliving its window.
        if (proceso != null) {
            proceso.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Checks the registration form in a fixed order and stops at the first failure. On success it
     * sends the registration request after the two-second delay.
     */
    private void validarFormulario(){
        cancel = false;
        // Reset errors.
        registroNombre.setError(null);
        registroTelefono.setError(null);
        registroEmail.setError(null);
        registroPassword.setError(null);
        // Store values at the time of the registration attempt.
        String nombre = registroNombre.getText().toString();
        String apellidos = registroApellidos.getText().toString();
        String telefono = registroTelefono.getText().toString();
        String email = registroEmail.getText().toString();
        String password = registroPassword.getText().toString();
        String password2 = registroPassword2.getText().toString();

        // The order is name, surname, phone, empty email, '@' in the email, empty password, length
        // over 7, then the confirmation match. Example: name filled and surname empty gives an
        // error on the surname only, and no later field is checked.
        if(TextUtils.isEmpty(nombre)){
            registroNombre.setError(getString(R.string.error_field_required));
            focusView = registroNombre;
            cancel = true;
        }else {
            if(TextUtils.isEmpty(apellidos)){
                registroApellidos.setError(getString(R.string.error_field_required));
                focusView = registroApellidos;
                cancel = true;
            }else{
                if(TextUtils.isEmpty(telefono)){
                    registroTelefono.setError(getString(R.string.error_field_required));
                    focusView = registroTelefono;
                    cancel = true;
                }else{
                    if(TextUtils.isEmpty(email)){
                        registroEmail.setError(getString(R.string.error_field_required));
                        focusView = registroEmail;
                        cancel = true;
                    }
                    else{
                        if(!isEmailValid(email)) {
                            registroEmail.setError(getString(R.string.error_invalid_email));
                            focusView = registroEmail;
                            cancel = true;
                        }else{
                            if(TextUtils.isEmpty(password)){
                                registroPassword.setError(getString(R.string.error_field_required));
                                focusView = registroPassword;
                                cancel = true;
                            }else {
                                // Needs at least 8 characters. "abcdefg" fails and "abcdefgh"
                                // passes.
                                if(!isPasswordValid(password)){
                                    registroPassword.setError(getString(R.string.error_invalid_password));
                                    focusView = registroPassword;
                                    cancel = true;
                                }else {
                                    if(!password.equals(password2)){
                                        registroPassword2.setError(getString(R.string.error_diferent_password));
                                        focusView = registroPassword2;
                                        cancel = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // cancel is true only after a branch above set focusView, so focusView is never null here.
        if(cancel)
        {
            focusView.requestFocus();
        }else
        {
            // Kept so that RegistrarUsuario can ask for the verification mail for this address.
            email_global = email;
            proceso = new ProgressDialog(Login.this);
            proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            proceso.setMessage("Cargando...");
            proceso.setCancelable(false);
            proceso.show();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // The fields are read again after the delay, so the request carries whatever
                    // they hold when it is sent.
                    String nombre = registroNombre.getText().toString();
                    String apellidos = registroApellidos.getText().toString();
                    String telefono = registroTelefono.getText().toString();
                    String email = registroEmail.getText().toString();
                    String password = registroPassword.getText().toString();
                    new RegistrarUsuario().execute("http://api.example/demoPHI/registrar_usuario.php?tipo=registrar&nombre="+codificar(nombre)+"&apellidos="+codificar(apellidos)+"&telefono="+codificar(telefono)+"&email="+codificar(email)+"&password="+codificar(password));

                }
            }, 2000);
        }

    }
    /**
     * Validates the login form and, if it passes, starts ConsultarDatos after two seconds.
     * Password length is not checked here, only that the field is not empty.
     */
    private void attemptLogin() {
        cancel = false;
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        // An empty password is flagged first. The chain below may then move focusView to the email
        // field. Example: both fields empty gives errors on both, with focus on the email.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }
        // Only one of these three branches runs, so an invalid email is reported only when both
        // fields are filled.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
        // focusView is the last field set above. With cancel true it was always set during this
        // call.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Set before the request, although ConsultarDatos reads the text fields instead.
            email_global = email;
            proceso = new ProgressDialog(Login.this);
            proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            proceso.setMessage("Cargando...");
            proceso.setCancelable(false);
            proceso.show();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // Reads the fields again after the delay and sends those values.
                    String email = mEmailView.getText().toString();
                    String password = mPasswordView.getText().toString();
                    new ConsultarDatos().execute("http://api.example/demoPHI/validar_usuario.php?email=" + codificar(email) + "&password=" + codificar(password));

                }
            }, 2000);
        }
    }
    /**
     * The only rule is that an '@' is present, so "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }
    /**
     * Strictly more than 7 characters, so 8 is the minimum length.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 7;
    }
    // Encodes a value for a URL's query string, so that "&", "#", "+" or accents reach the server as typed.
    private String codificar(String valor) {
        try {
            // UTF-8 is a charset that every Java platform must support, so the fallback below is
            // not expected to run.
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return valor;
        }
    }
    /**
     * Performs a blocking GET and returns the body. It must run off the main thread, which is why
     * only the AsyncTasks call it. IOExceptions reach the caller after the stream is closed.
     */
    private String downloadUrl(String myurl) throws IOException {
        // Only literal spaces are replaced. Values from codificar already have their spaces
        // encoded as '+'.
        String myurl2 = myurl.replace(" ", "%20");
        InputStream is = null;
        // Only read the first 500 characters of the retrieved
        // web page content.
        int len = 500;
        // Log without the query string, which carries credentials
        int query = myurl2.indexOf('?');
        // Logs only the part before '?', so the encoded email, password and code never reach the
        // log.
        Log.i("URL", "" + (query >= 0 ? myurl2.substring(0, query) : myurl2));
        try {
            URL url = new URL(myurl2);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read timeout 10 s, connect timeout 15 s. Either one surfaces as an IOException to
            // the calling task.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // The code is only logged. For error codes HttpURLConnection.getInputStream throws an
            // IOException, which sends the task to its fallback string.
            int response = conn.getResponseCode();
            Log.d("respuesta", "The response is: " + response);

            is = conn.getInputStream();
            // Convert the InputStream into a string
            String contentAsString = readIt(is, len);
            // The finally block still runs after this return and closes the stream.
            return contentAsString;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
    // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        // Decodes as UTF-8, so accented replies read correctly.
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        // Buffer of exactly len characters, which is 500 when called from downloadUrl.
        char[] buffer = new char[len];
        // A single read call stores at most len characters. The count it returns is not used.
        reader.read(buffer);
        // The String is built from the whole buffer, so it is always len characters long. Slots
        // the read did not fill stay as the char value 0.
        return new String(buffer);
    }
    /**
     * Fire-and-forget request for the registration verification mail. The reply does not change
     * the screen.
     */
    private class EnviarCorreoVerificacion extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Any IOException leaves this non-JSON text as the result. new JSONArray then throws,
            // and onPostExecute only prints the error after dismissing the dialog.
            String result = "Unable to retrieve web page. URL may be invalid.";
            try {
                result = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // By this time RegistrarUsuario has normally dismissed proceso already, so this call
            // usually acts on a dialog that is already closed.
            proceso.dismiss();

            JSONArray ja = null;
            try {
                ja = new JSONArray(result);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends the registration. Its reply picks between success, an existing account and failure.
     */
    private class RegistrarUsuario extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result = "Unable to retrieve web page. URL may be invalid.";
            try {
                result = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Dismissed before parsing, so the spinner closes even when the reply is not JSON and
            // no dialog follows.
            proceso.dismiss();

            JSONArray ja = null;
            try {
                ja = new JSONArray(result);
                // Status words: "true" means created, "x" means the email already has an account,
                // "false" means failed. Any other word shows nothing.
                if (ja.getString(0).equals("true")) {

                    // Started from onPostExecute on the main thread, as AsyncTask.execute
                    // requires. The success dialog appears without waiting for its reply.
                    new EnviarCorreoVerificacion().execute("http://api.example/demoPHI/correo.php?email=" + codificar(email_global)+"&tipoCorreo=registro");
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Registro exitoso")
                            .setMessage("Valide su cuenta desde su correo electrónico.\n\nNOTA: Recuerda revisar la bandeja de correo no deseado (Spam) es probable que los correos electrónicos que te enviamos se encuentren allí.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                // Only the OK button moves the user from account creation back to
                                // login.
                                public void onClick(DialogInterface dialog, int which) {
                                    mFormCreateAccount.setVisibility(View.GONE);
                                    mFormLogin.setVisibility(View.VISIBLE);

                                }
                            })
                            .show();

                } else if (ja.getString(0).equals("x")) {
                    // Duplicate email. The panel stays open so the user can change the address.
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Atención!!!")
                            .setMessage("Ya existe una cuenta registrada con el correo electrónico solicitado")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else if (ja.getString(0).equals("false")) {
                    // Generic failure. The form keeps its values for another attempt.
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Registro fallido")
                            .setMessage("Inténtelo nuevamente")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends the login check. Used both by the auto-login in onCreate and by attemptLogin.
     */
    private class ConsultarDatos extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result = "Unable to retrieve web page. URL may be invalid.";
            try {
                result = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            //mostra el mensaje dependiendo de lo que el usuario puso
            proceso.dismiss();
            JSONArray ja = null;
            try {
                ja = new JSONArray(result);
                // "true" logs in, "validar" means the account is not confirmed yet, and any other
                // word counts as wrong credentials. A reply that is not JSON shows no dialog at
                // all.
                if (ja.getString(0).equals("true")) {

                    // The same preferences file that onCreate read, so the next start sees what is
                    // written here.
                    prefs = Login.this.getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
                    // The switch state at the moment the reply arrives decides what is saved, not
                    // its state when the request was sent.
                    switchState = sSwitch.isChecked();
                    // This local variable shadows the field of the same name, so the field keeps
                    // its onCreate value.
                    String olvidar_datos;
                    if (switchState) {
                        olvidar_datos = "1";
                    } else {
                        olvidar_datos = "0";
                    }

                    String email = mEmailView.getText().toString();
                    String password = mPasswordView.getText().toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("email", email);
                    // The password is stored only with the switch on, and "" otherwise. Because ""
                    // fails the check in onCreate, auto-login is turned off.
                    editor.putString("password", switchState ? password : "");
                    // Also saved as "true" or "false". onCreate does not read this key.
                    editor.putString("sSwitch", switchState.toString());
                    editor.putString("olvidar", olvidar_datos);
                    // apply writes in the background, and the values are already in memory when
                    // the next activity starts.
                    editor.apply();

                    // Finishing after startActivity removes the login screen from the back stack.
                    Intent i = new Intent(Login.this, MainActivity.class);
                    startActivity(i);
                    finish();

                } else if (ja.getString(0).equals("validar")) {
                    // Credentials accepted but the account is not validated yet. The user stays on
                    // the login form.
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Valide su cuenta")
                            .setMessage("Recuerda revisar la bandeja de correo no deseado (Spam) es probable que los correos electrónicos que te enviamos se encuentren allí.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                } else {
                    // Every other status word, including "false", ends up here.
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Usuario y/o contraseña incorrectos")
                            .setMessage("Inténtelo nuevamente")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Checks the recovery code that was sent for email_global.
     */
    private class VerificaCodigo extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result = "Unable to retrieve web page. URL may be invalid.";
            try {
                result = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            proceso.dismiss();
            JSONArray ja = null;
            try {
                ja = new JSONArray(result);
                // Any reply other than "true" shows the same retry dialog and keeps the code panel
                // open.
                if (ja.getString(0).equals("true")) {

                    new AlertDialog.Builder(Login.this)
                            .setTitle("Código válidado")
                            .setMessage("Ingrese la nueva contraseña")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The panel switches only after OK is pressed, so the code
                                    // panel stays visible under the dialog until then.
                                    mFormIngresarCodigo.setVisibility(View.GONE);
                                    mFormIngresarPassword.setVisibility(View.VISIBLE);

                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Algo salió mal")
                            .setMessage("Inténtelo nuevamente")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends the new password for email_global, which is the last step of recovery.
     */
    private class CambiaPassword extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result = "Unable to retrieve web page. URL may be invalid.";
            try {
                result = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            proceso.dismiss();
            JSONArray ja = null;
            try {
                ja = new JSONArray(result);
                // Any status other than "true" keeps the new-password panel open with a retry
                // dialog.
                if (ja.getString(0).equals("true")) {

                    new AlertDialog.Builder(Login.this)
                            .setTitle("")
                            .setMessage("La contraseña se cambió correctamente")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK returns to login. The new password is not copied into the
                                    // login fields.
                                    mFormIngresarPassword.setVisibility(View.GONE);
                                    mFormLogin.setVisibility(View.VISIBLE);

                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Algo salió mal")
                            .setMessage("Inténtelo nuevamente")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Requests the recovery mail. On "true" it moves from the recovery panel to the code panel.
     */
    private class EnviaCorreoRecuperacion extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result = "Unable to retrieve web page. URL may be invalid.";
            try {
                result = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            proceso.dismiss();
            JSONArray ja = null;
            try {
                ja = new JSONArray(result);
                if (ja.getString(0).equals("true")) {
                    // Here the panels switch at once, before the dialog shows, unlike in
                    // VerificaCodigo and CambiaPassword.
                    mFormForgetPassword.setVisibility(View.GONE);
                    mFormIngresarCodigo.setVisibility(View.VISIBLE);

                    new AlertDialog.Builder(Login.this)
                            .setTitle("Ingresa el código de recuperación")
                            .setMessage("Recuerda revisar la bandeja de correo no deseado (Spam) es probable que los correos electrónicos que te enviamos se encuentren allí.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else if (ja.getString(0).equals("false")) {
                    // The server rejected the address. Any other word, or a reply that is not
                    // JSON, changes nothing on screen.
                    new AlertDialog.Builder(Login.this)
                            .setTitle("Correo no válido")
                            .setMessage("Verifique sus datos")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
