/*
 * Checks navigation between the menu and its four screens under Robolectric. Each menu button must
 * start the right activity, and each screen's return icon must restart the menu with
 * FLAG_ACTIVITY_CLEAR_TOP and finish itself. Started intents are read from the shadow activity, so
 * nothing is really launched.
 */
package velvedor.example.com.demophi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Each menu button opens its screen, and the screen starts. */
    @Test
    public void elMenuAbreCadaPantalla() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] botones = {R.id.btn_cotizador, R.id.btn_poliza, R.id.btn_privacidad, R.id.btn_telefonos};
        Class<?>[] pantallas = {Cotizador.class, Poliza.class, Privacidad.class, Telefonos.class};
        for (int i = 0; i < botones.length; i++) {
            menu.findViewById(botones[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // button's intent.
            Intent abierta = shadowOf(menu).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), abierta.getComponent().getClassName());
            // Building the screen from the received intent proves it starts without throwing;
            // asSubclass fails at once if a screen stops extending AppCompatActivity.
            Robolectric.buildActivity(pantallas[i].asSubclass(AppCompatActivity.class), abierta).setup();
        }
    }

    /** Each screen shows its toolbar, and its return icon goes back to the menu and closes it. */
    @Test
    public void elIconoDeRegresoVuelveAlMenu() {
        Class<?>[] pantallas = {Poliza.class, Privacidad.class, Telefonos.class, Cotizador.class};
        for (Class<?> clase : pantallas) {
            AppCompatActivity pantalla = Robolectric.buildActivity(clase.asSubclass(AppCompatActivity.class)).setup().get();
            assertNotNull(pantalla.getSupportActionBar());

            pantalla.findViewById(R.id.ic_return).performClick();

            Intent regreso = shadowOf(pantalla).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), regreso.getComponent().getClassName());
            // The flag is tested by bit mask, so other flags on the intent don't affect the check.
            assertTrue((regreso.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(pantalla.isFinishing());
        }
    }
}
