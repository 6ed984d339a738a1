/*
 * Provides three stateless helpers for the Robolectric tests: reading every text in the newest
 * dialog, advancing the main looper's clock by two seconds, and polling a condition while draining
 * the main looper.
 */
package velvedor.example.com.demophi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests share: the latest dialog's texts, the app's 2 s delays, and waiting for a task. */
final class AyudaPruebas {

    /** Every text the latest dialog shows (title, message, buttons), one a line. */
    static String textoDelDialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // With no dialog shown yet this returns the empty string, so a later contains check fails
        // instead of throwing.
        return dialogo == null ? "" : textos(dialogo.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. A TextView, buttons included, yields its text and a newline
     * without visiting children, and a ViewGroup joins its children's texts in child order.
     */
    private static String textos(View vista) {
        if (vista instanceof TextView) {
            return ((TextView) vista).getText() + "\n";
        }
        StringBuilder texto = new StringBuilder();
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                texto.append(textos(((ViewGroup) vista).getChildAt(i)));
            }
        }
        return texto.toString();
    }

    /** Runs what the app posted for 2 s later. */
    static void pasarDosSegundos() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** An AsyncTask works on a pool thread and ends on the main looper: idle it until the condition holds. */
    static void esperar(Callable<Boolean> condicion) throws Exception {
        // The limit is wall-clock time because the pool thread runs in real time. Each pass sleeps
        // 20 ms, then runs what was posted to the main looper before checking again.
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.call()) {
            assertTrue("no answer within 10 s", System.currentTimeMillis() < limite);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
