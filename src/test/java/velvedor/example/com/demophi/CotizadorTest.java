/*
 * Checks the quote screen Cotizador under Robolectric: the four spinners, the brand-to-model
 * cascade, and the quote and send flow with its two-second progress dialogs. Dialog texts are read
 * through AyudaPruebas, and the app's delayed work is released by advancing the main looper's
 * clock.
 */
package velvedor.example.com.demophi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvedor.example.com.demophi.AyudaPruebas.pasarDosSegundos;
import static velvedor.example.com.demophi.AyudaPruebas.textoDelDialogo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CotizadorTest {

    /** The spinners open on the prompt; a brand loads its models, "..." keeps the last ones. */
    @Test
    public void unaMarcaCargaSusModelos() {
        // setup() runs create, start and resume, so the spinners' adapters and listeners are in
        // place before they are checked.
        Cotizador cotizador = Robolectric.buildActivity(Cotizador.class).setup().get();
        for (int id : new int[]{R.id.spinnerAno, R.id.spinnerMarca, R.id.spinnerModelo, R.id.spinnerTipo}) {
            Spinner spinner = (Spinner) cotizador.findViewById(id);
            assertTrue(spinner.getAdapter() instanceof SpinnerAdapter);
            assertEquals("Selecciona una opción", spinner.getSelectedItem());
        }
        Spinner marca = (Spinner) cotizador.findViewById(R.id.spinnerMarca);
        Spinner modelo = (Spinner) cotizador.findViewById(R.id.spinnerModelo);

        elegir(marca, "Toyota");
        // The model adapter must have been rebuilt from the chosen brand's list, matching its size
        // exactly.
        assertEquals(cotizador.ModelosToyota.size(), modelo.getAdapter().getCount());
        assertEquals("Toyota Alphard", modelo.getAdapter().getItem(1));

        elegir(marca, "...");
        assertEquals("Toyota Alphard", modelo.getAdapter().getItem(1));

        elegir(marca, "Alfa Romeo");
        assertEquals("Alfa Romeo 4C", modelo.getAdapter().getItem(1));
    }

    /**
     * Picks the entry by its text, not a fixed index, so reordering the list doesn't break the
     * test. Idling the main looper runs any selection callback that was queued rather than
     * delivered at once. A text not in the list fails with that text as the message.
     */
    private static void elegir(Spinner spinner, String texto) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(texto)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(texto);
    }

    /** "Cotizar" shows the result after 2 s, unless the screen closes first; "Enviar" sends only once confirmed. */
    @Test
    public void cotizarYEnviar() {
        Cotizador cotizador = Robolectric.buildActivity(Cotizador.class).setup().get();
        View enviar = cotizador.findViewById(R.id.btn_enviar);

        cotizador.findViewById(R.id.btn_cotizar).performClick();
        assertTrue(textoDelDialogo().contains("Realizando cotización..."));
        pasarDosSegundos();
        // The first assert proved the progress dialog was open before the delay, and advancing two
        // seconds must be what closes it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, cotizador.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, cotizador.findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, enviar.getVisibility());

        enviar.performClick();
        Dialog confirmar = ShadowDialog.getLatestDialog();
        assertTrue(textoDelDialogo().contains("¿Desea enviar esta cotización?"));
        ((AlertDialog) confirmar).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pasarDosSegundos();
        assertSame(confirmar, ShadowDialog.getLatestDialog());

        enviar.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive click queued on the main looper, so the sending dialog is the
        // latest one when its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textoDelDialogo().contains("Enviando cotización..."));
        pasarDosSegundos();
        assertTrue(textoDelDialogo().contains("Cotización enviada"));

        // A second screen is destroyed while its quote is pending. After the delay its dialog must
        // be closed, but the result image must stay hidden.
        ActivityController<Cotizador> cerrado = Robolectric.buildActivity(Cotizador.class).setup();
        cerrado.get().findViewById(R.id.btn_cotizar).performClick();
        cerrado.destroy();
        pasarDosSegundos();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, cerrado.get().findViewById(R.id.image).getVisibility());
    }
}
