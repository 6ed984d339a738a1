/*
 * Checks that the package's launcher intent targets Pilogin, and that starting Pilogin from it
 * shows the inactive-application toast and finishes the activity.
 */
package velvedor.example.com.demophi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PiloginTest {

    /** The launcher is Pilogin; past 2019-07-01 its expiry check says so and closes it. */
    @Test
    public void elLanzadorCierraLaAplicacionVencida() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher activity, so this fails if another
        // activity becomes the entry point.
        Intent lanzar = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        assertEquals(Pilogin.class.getName(), lanzar.getComponent().getClassName());

        // Passing the launcher intent itself starts Pilogin as it would start from the home
        // screen.
        Activity pilogin = Robolectric.buildActivity(Pilogin.class, lanzar).setup().get();

        assertEquals("Aplicación Inactiva", ShadowToast.getTextOfLatestToast());
        assertTrue(pilogin.isFinishing());
    }
}
