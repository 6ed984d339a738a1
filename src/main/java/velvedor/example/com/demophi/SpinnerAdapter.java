/*
 * Adapts a list of strings to a Spinner using the platform's stock layouts, one for the closed
 * item and one for the drop-down rows.
 */
package velvedor.example.com.demophi;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Muestra en un Spinner cada texto de la lista, uno por renglón.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
    public SpinnerAdapter(Context context, List<String> lista) {
        super(context, android.R.layout.simple_spinner_item, lista);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
