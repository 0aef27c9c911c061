package app.torvotra.tv;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Controla a janela nativa do aparelho: o modo cinema, o giro da tela e a janelinha
 * flutuante do Android.
 */
@CapacitorPlugin(name = "Tela")
public class TelaPlugin extends Plugin {

    /**
     * Liga/desliga o modo cinema. Ligado: some com barra de status e de navegação (só volta
     * arrastando) e a tela usa o entalhe/cutout da câmera também. Desligado: volta tudo.
     */
    @PluginMethod
    public void imersivo(PluginCall call) {
        // With no "ligar" argument, immersive mode is turned on.
        boolean ligar = call.getBoolean("ligar", true);
        Activity activity = getActivity();
        // Window and inset calls must run on the UI thread. The call is resolved there once they
        // are applied.
        activity.runOnUiThread(() -> {
            Window janela = activity.getWindow();
            View raiz = janela.getDecorView();
            WindowInsetsControllerCompat barras = new WindowInsetsControllerCompat(janela, raiz);
            // When immersive, content is drawn under the system bars instead of being inset by
            // them.
            WindowCompat.setDecorFitsSystemWindows(janela, !ligar);

            if (ligar) {
                barras.hide(WindowInsetsCompat.Type.systemBars());
                // as barras reaparecem por um instante ao arrastar a borda
                barras.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                // The cutout mode fields exist only from API 28. Older versions just hide the
                // bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    janela.getAttributes().layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
            } else {
                barras.show(WindowInsetsCompat.Type.systemBars());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    janela.getAttributes().layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                }
            }
            // getAttributes() was changed in place, and only setAttributes makes the window pick
            // up the new cutout mode.
            janela.setAttributes(janela.getAttributes());
            call.resolve();
        });
    }

    /**
     * Força a tela para o lado que o usuário escolheu: "livre" deixa a orientação por conta
     * do sistema, "deitada" vai para a paisagem, "em-pe" para o retrato.
     */
    @PluginMethod
    public void girar(PluginCall call) {
        String como = call.getString("como", "livre");
        final int orientacao;
        // Any unknown value unlocks the orientation, yet the value returned still echoes what was
        // sent.
        switch (como) {
            case "deitada": orientacao = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; break;
            case "em-pe":   orientacao = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            default:        orientacao = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; break;
        }
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            activity.setRequestedOrientation(orientacao);
            JSObject retorno = new JSObject();
            retorno.put("como", como);
            call.resolve(retorno);
        });
    }

    /**
     * Encolhe o app numa janelinha flutuante por cima de tudo (Picture-in-Picture), em
     * proporção 16:9.
     */
    @PluginMethod
    public void flutuar(PluginCall call) {
        Activity activity = getActivity();
        // PictureInPictureParams needs API 26, so older versions are rejected before touching the
        // UI thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Este Android nao tem janela flutuante");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                boolean entrou = activity.enterPictureInPictureMode(
                        new PictureInPictureParams.Builder()
                                .setAspectRatio(new Rational(16, 9))
                                .build());
                JSObject retorno = new JSObject();
                retorno.put("entrou", entrou);
                call.resolve(retorno);
            } catch (Exception e) {
                call.reject("Nao deu para abrir a janela flutuante: " + e.getMessage());
            }
        });
    }

    /** Diz se a tela está deitada (WebView mais larga que alta). */
    @PluginMethod
    public void estado(PluginCall call) {
        // This runs on the caller's thread. Before layout both sizes are 0, so the answer is
        // false.
        View v = getBridge().getWebView();
        JSObject retorno = new JSObject();
        retorno.put("deitada", v.getWidth() > v.getHeight());
        call.resolve(retorno);
    }
}
