package velvedor.example.com.demophi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

public class Privacidad extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacidad);
        ImageView ic_return = findViewById(R.id.ic_return);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The toolbar from the layout becomes the action bar, and the return icon sits in it.
        setSupportActionBar(toolbar);
        ic_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentReturn = new Intent(getBaseContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Limpia la pila de actividades y evita que se superpongan diferentes actividades. Mantiene solamente la última.
                startActivity(intentReturn); //Muestra actividad MainActivity
                // The finish() below still closes this screen if no MainActivity was in the stack
                // and a new one was started on top.
                finish(); //Termina la actividad actual.
            }
        });
    }
}
