/*
 * Runs a simulated vehicle quote screen with four spinners for year, brand, model and body type,
 * plus a quote button and a send button, all wired in onCreate. The brand spinner's listener swaps
 * the model spinner's list for that brand's models, so the model choices depend on the brand
 * picked. Both buttons show a modal spinner dialog held in proceso and post a 2-second delayed
 * task on mHandler that closes it. Quoting then shows the result image and the send button, and
 * sending ends in a confirmation dialog. onDestroy clears pending tasks and closes the dialog so
 * none runs against a finished activity.
 */
package velvedor.example.com.demophi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

public class Cotizador extends AppCompatActivity {
    private ProgressDialog proceso;
    /**
     * Created during construction on the main thread, so its delayed runnables run on the UI
     * thread, where the dialog and views may be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Every list starts with the same placeholder at position 0, so a freshly set adapter shows a
     * prompt rather than a real value.
     */
    List<String> listaAno = Arrays.asList("Selecciona una opción", "2019", "2018", "2017", "2016", "2015", "2014", "2013", "2012", "2011", "2010", "...", "...", "...", "1995", "1994", "1993", "1992", "1991", "1990");
    List<String> listaMarcas = Arrays.asList("Selecciona una opción", "Alfa Romeo", "Aston Martin", "...", "...", "...", "Toyota", "Volkswagen");
    /**
     * Holds only the placeholder, so the model spinner offers nothing until a brand with its own
     * list is chosen.
     */
    List<String> listaModelos = Arrays.asList("Selecciona una opción");
    /**
     * These lists are picked by exact brand text in the brand listener, so a new brand needs both
     * its list here and its own branch there.
     */
    List<String> ModelosAlfaRomeo = Arrays.asList("Selecciona una opción", "Alfa Romeo 4C", "Alfa Romeo 6C", "Alfa Romeo 33 Stradale", "Alfa Romeo Alfa 6", "Alfa Romeo Alfasud", "Alfa Romeo Alfetta", "Alfa Romeo Alfetta GT/GTV", "Alfa Romeo Arna");
    List<String> ModelosAstonMartin = Arrays.asList("Selecciona una opción", "Aston Martin 2-Litre Sports", "Aston Martin Cygnet", "Aston Martin DB2", "Aston Martin DB10", "Aston Martin Valkyrie", "Aston Martin Vulcan");
    List<String> ModelosToyota = Arrays.asList("Selecciona una opción", "Toyota Alphard", "Toyota Altezza", "Toyota Aygo", "Toyota C-HR", "Toyota Crown", "Toyota Innova", "Toyota Mirai");
    List<String> ModelosVolkswagen = Arrays.asList("Selecciona una opción", "Volkswagen Amarok", "Volkswagen Apollo", "Volkswagen Jetta", "Volkswagen Jetta I", "Volkswagen Karmann Ghia", "Volkswagen Kübelwagen", "Volkswagen Passat", "Volkswagen Passat B1", "Volkswagen Passat B2");
    List<String> listaTipo = Arrays.asList("Selecciona una opción", "Monovolumen", "Berlina o sedán", "Cupé", "Hatchback", "Descapotable, cabrio o cabriolet", "Roadster", "Familiar, ranchera, break o tourer", "Todoterreno", "Crossover", "SUV (Vehículo Deportivo Utilitario)", "Deportivos", "Pick-up");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cotizador);
        Spinner spinnerAno = findViewById(R.id.spinnerAno);
        Spinner spinnerMarca = findViewById(R.id.spinnerMarca);
        Spinner spinnerModelo = findViewById(R.id.spinnerModelo);
        Spinner spinnerTipo = findViewById(R.id.spinnerTipo);

        ImageView ic_return = findViewById(R.id.ic_return);

        Button btn_cotizar = findViewById(R.id.btn_cotizar);
        Button btn_enviar = findViewById(R.id.btn_enviar);

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final ImageView image = findViewById(R.id.image);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ic_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentReturn = new Intent(getBaseContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Limpia la pila de actividades y evita que se superpongan diferentes actividades. Mantiene solamente la última.
                startActivity(intentReturn); //Muestra actividad MainActivity
                finish(); //Termina la actividad actual.
            }
        });

        btn_cotizar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With setCancelable(false), the dismiss in the delayed runnable, or in onDestroy,
                // is the only thing that closes this dialog.
                proceso = new ProgressDialog(Cotizador.this);
                proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                proceso.setMessage("Realizando cotización...");
                proceso.setCancelable(false); //No se cancela con el botón "Atrás"; por defecto es "true".
                proceso.show();
                // After 2000 ms the runnable closes the dialog, hides the progress bar and makes
                // the result image and the send button visible.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        proceso.dismiss();
                        progressBar.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                        btn_enviar.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            }
        });

        btn_enviar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for confirmation first, and only the positive button starts sending.
                // Cancelar's empty handler works because an AlertDialog button closes the dialog
                // on its own.
                AlertDialog.Builder builder = new AlertDialog.Builder(Cotizador.this);
                builder.setMessage("¿Desea enviar esta cotización?");
                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reuses the proceso field so that onDestroy can dismiss whichever
                        // progress dialog was shown last.
                        proceso = new ProgressDialog(Cotizador.this);
                        proceso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        proceso.setMessage("Enviando cotización...");
                        proceso.setCancelable(false);
                        proceso.show();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                proceso.dismiss();
                                // This result dialog's Ok handler is empty for the same reason:
                                // tapping the button already closes it.
                                new AlertDialog.Builder(Cotizador.this)
                                        .setTitle("")
                                        .setMessage("Cotización enviada")
                                        .setPositiveButton("Ok",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();
                            }
                        }, 2000);
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Each spinner starts on position 0, the placeholder.
        spinnerAno.setAdapter(new SpinnerAdapter(this.getApplicationContext(), listaAno));
        spinnerMarca.setAdapter(new SpinnerAdapter(this.getApplicationContext(), listaMarcas));
        spinnerModelo.setAdapter(new SpinnerAdapter(this.getApplicationContext(), listaModelos));
        spinnerTipo.setAdapter(new SpinnerAdapter(this.getApplicationContext(), listaTipo));

        spinnerMarca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The match is on the item's text, so spelling and case must agree exactly with
                // the entries in listaMarcas.
                String marca = spinnerMarca.getItemAtPosition(position).toString();
                // A brand without a branch, including the placeholder, leaves the model spinner's
                // current adapter untouched. For example, choosing Toyota and then the placeholder
                // keeps the Toyota models listed.
                if (marca.equals("Volkswagen")) {
                    spinnerModelo.setAdapter(new SpinnerAdapter(Cotizador.this.getApplicationContext(), ModelosVolkswagen));
                } else if (marca.equals("Alfa Romeo")) {
                    spinnerModelo.setAdapter(new SpinnerAdapter(Cotizador.this.getApplicationContext(), ModelosAlfaRomeo));
                } else if (marca.equals("Aston Martin")) {
                    spinnerModelo.setAdapter(new SpinnerAdapter(Cotizador.this.getApplicationContext(), ModelosAstonMartin));
                } else if (marca.equals("Toyota")) {
                    spinnerModelo.setAdapter(new SpinnerAdapter(Cotizador.this.getApplicationContext(), ModelosToyota));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable and message. This runs before the dismiss so
        // no delayed task later shows or closes a dialog for a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        // proceso is still null if neither button was ever pressed.
        if (proceso != null) {
            proceso.dismiss();
        }
        super.onDestroy();
    }
}
