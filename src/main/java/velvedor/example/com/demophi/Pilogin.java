/*
 * Acts as a splash screen with a built-in expiry. onCreate compares today's date with a fixed
 * expiry date and, on or after it, shows an inactive notice and finishes. Otherwise it hides the
 * action bar and runs a five-second countdown whose ticks fill the progress bar, then opens Login
 * and finishes. onDestroy cancels the countdown so it cannot launch Login after this screen is
 * gone.
 */
package velvedor.example.com.demophi;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Pilogin extends AppCompatActivity {

    private ProgressBar progreso;
    private CountDownTimer temporizador;
    public static final int milisegundos = 5000;
    public static final int segundos = 5;
    public static final int delay = 2;

    private final SimpleDateFormat _sdfWatchTime =new SimpleDateFormat("yyyy-MM-dd");
    String strFecha;
    Date date1 =null;


    BroadcastReceiver _broadcastReceiver;


    SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");

    Date fechaExp = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_pi);
        strFecha = _sdfWatchTime.format(new Date()); // Toma fecha del sistema

        try {


            String fechaExpe ="2019-07-01";
            fechaExp = formatoDelTexto.parse(fechaExpe); // Toma fecha asignada al sistema,
            // Formatting the current time and parsing it back with the same day-only pattern drops
            // the time of day. That leaves date1 at midnight today, so the comparison works in
            // whole days.
            date1 = formatoDelTexto.parse(strFecha);

        }catch (ParseException e) {
            e.printStackTrace();
        }

        // The result is negative only before the expiry day. On that day date1 equals fechaExp and
        // compareTo gives 0, so the app is already inactive on the expiry day itself.
        int compa = date1.compareTo(fechaExp);//comparo fecha actual

        if ((compa > 0 ) || (compa == 0 ) ){
            Toast.makeText(getApplicationContext(),"Aplicación Inactiva",Toast.LENGTH_LONG).show();
            finish();
        } else {
            ActionBar actionbar = getSupportActionBar(); // ocultar el action bar
            actionbar.hide();

            progreso = findViewById(R.id.progreso); //Barra de progreso

            // The max equals the highest value establecer_progreso returns, so the bar reaches
            // full on the last tick.
            progreso.setMax(max_progreso());

            empezaranimacion();
        }


    }

    public void empezaranimacion() {

        // Ticks every 1000 ms over 5000 ms, then onFinish replaces this screen with Login.
        temporizador = new CountDownTimer(milisegundos, 1000) {
            @Override
            public void onTick(long miliseconds) {
                progreso.setProgress(establecer_progreso(miliseconds));
            }

            @Override
            public void onFinish() {

                Intent nuevoForm = new Intent(Pilogin.this, Login.class);
                startActivity(nuevoForm);
                finish();
            }

        }.start();
    }



    public int establecer_progreso(long miliseconds) {
        // Returns elapsed whole seconds, truncated. With 4999 ms remaining it gives 0, and with
        // 2998 remaining it gives (5000-2998)/1000 = 2.
        return (int) ((milisegundos - miliseconds) / 1000 );
    }

    public int max_progreso() {
        // The last tick comes one second before the end, at segundos - 1.
        return segundos - 1;
    }

    @Override
    protected void onDestroy() {
        // temporizador stays null when onCreate took the expiry branch and finished early.
        if (temporizador != null) {
            temporizador.cancel();
        }
        super.onDestroy();
    }
}
