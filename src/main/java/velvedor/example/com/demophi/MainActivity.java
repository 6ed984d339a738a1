/*
 * Shows the main menu and links each of its four buttons to one screen: abrirAlPulsar ties a
 * button id to an activity class, so adding a menu entry needs only one more call with its id and
 * class.
 */
package velvedor.example.com.demophi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Menú principal: la pantalla tras iniciar sesión y a la que regresa cada ícono de regreso.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        abrirAlPulsar(R.id.btn_cotizador, Cotizador.class);
        abrirAlPulsar(R.id.btn_poliza, Poliza.class);
        abrirAlPulsar(R.id.btn_privacidad, Privacidad.class);
        abrirAlPulsar(R.id.btn_telefonos, Telefonos.class);
    }

    /**
     * actividad is final so the anonymous listener can capture it, and every click builds a fresh
     * Intent; if the id is not in activity_main, findViewById returns null and setOnClickListener
     * throws.
     */
    private void abrirAlPulsar(int boton, final Class<?> actividad) {
        findViewById(boton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, actividad)); //Muestra la actividad elegida
            }
        });
    }
}
