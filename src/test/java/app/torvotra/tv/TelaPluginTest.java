/*
 * Tests each Tela plugin method through the bridge as the page would call it, then checks the
 * window or activity state it changed. Those are the system bars and cutout mode for imersivo, the
 * requested orientation for girar, picture-in-picture for flutuar, and the WebView's shape for
 * estado. Each test gets a fresh Aparelho.
 */
package app.torvotra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelaPluginTest {

    private Aparelho aparelho;

    @Before
    public void abre() throws Exception {
        aparelho = new Aparelho();
    }

    /**
     * Reads status bar visibility from the decor view's root insets, which reflect what the insets
     * controller last showed or hid.
     */
    private boolean barrasVisiveis() {
        View raiz = aparelho.activity.getWindow().getDecorView();
        return WindowInsetsCompat.toWindowInsetsCompat(raiz.getRootWindowInsets(), raiz)
                .isVisible(WindowInsetsCompat.Type.statusBars());
    }

    @Test
    public void imersivoEscondeEDevolveAsBarras() {
        Window janela = aparelho.activity.getWindow();
        assertTrue(barrasVisiveis());

        // Empty options turn immersive on, so a missing ligar counts as true.
        assertTrue(aparelho.chamar("imersivo", "{}").contains("\"success\":true"));
        assertFalse(barrasVisiveis());
        // Hidden bars must come back for a moment on a swipe rather than stay gone.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(janela, janela.getDecorView()).getSystemBarsBehavior());
        // Short-edges lets content draw into the display cutout while immersive; turning immersive
        // off restores the default mode.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                janela.getAttributes().layoutInDisplayCutoutMode);

        aparelho.chamar("imersivo", "{\"ligar\":false}");
        assertTrue(barrasVisiveis());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                janela.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void girarTravaOLadoPedidoEDevolveOPedido() {
        // Each answer echoes the como it was given, even a value girar does not know.
        assertTrue(aparelho.chamar("girar", "{\"como\":\"deitada\"}").contains("\"data\":{\"como\":\"deitada\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, aparelho.activity.getRequestedOrientation());
        aparelho.chamar("girar", "{\"como\":\"em-pe\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, aparelho.activity.getRequestedOrientation());
        // The unknown como torto clears the lock to unspecified instead of failing the call.
        assertTrue(aparelho.chamar("girar", "{\"como\":\"torto\"}").contains("\"data\":{\"como\":\"torto\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, aparelho.activity.getRequestedOrientation());
    }

    @Test
    public void flutuarEntraNaJanelinha() {
        // entrou true together with isInPictureInPictureMode shows the activity really entered the
        // mode, not just that the call returned.
        assertTrue(aparelho.chamar("flutuar", "{}").contains("\"data\":{\"entrou\":true}"));
        assertTrue(aparelho.activity.isInPictureInPictureMode());
    }

    @Test
    public void estadoDizSeAWebViewEstaDeitada() {
        // With left and top left at zero, width and height are 1280 and 720; the wider WebView
        // answers deitada true and the taller one below answers false.
        aparelho.webView.setRight(1280);
        aparelho.webView.setBottom(720);
        assertTrue(aparelho.chamar("estado", "{}").contains("\"data\":{\"deitada\":true}"));
        aparelho.webView.setRight(720);
        aparelho.webView.setBottom(1280);
        assertTrue(aparelho.chamar("estado", "{}").contains("\"data\":{\"deitada\":false}"));
    }
}
