/*
 * Test helper that opens MainActivity under Robolectric and drives it from outside. chamar posts a
 * Capacitor bridge message as the page's JavaScript would, runs the plugin and main loopers until
 * idle, and returns the last JavaScript the WebView evaluated. caminho and buscar reach the
 * activity's ServidorLocal over a raw socket, as a player would. The constructor must finish
 * first, since all three use the activity, WebView and plugin looper it captures.
 */
package app.torvotra.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/** O MainActivity aberto sob Robolectric, chamado como a página e um player o chamariam. */
class Aparelho {

    final ActivityController<MainActivity> controle;
    final MainActivity activity;
    final WebView webView;
    private final Looper plugins;

    Aparelho() throws Exception {
        // um aparelho de verdade sempre tem o pacote do WebView
        PackageInfo pacote = new PackageInfo();
        pacote.packageName = "com.google.android.webview";
        pacote.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(pacote);
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controle.get();
        Bridge bridge = activity.getBridge();
        webView = bridge.getWebView();
        // Capacitor runs plugin calls on its private handlerThread, so that thread's looper is
        // read by reflection to be idled in chamar; if the field name does not match Bridge, this
        // throws NoSuchFieldException.
        Field fila = Bridge.class.getDeclaredField("handlerThread");
        fila.setAccessible(true);
        plugins = ((HandlerThread) fila.get(bridge)).getLooper();
    }

    /** Manda o que o JavaScript da página manda a Tela e devolve o que a página recebe. */
    String chamar(String metodo, String opcoes) {
        MessageHandler ponte = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // callbackId is always 1, so each call's answer is told apart only by being the most
        // recently evaluated script.
        ponte.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"Tela\",\"methodName\":\"" + metodo
                + "\",\"options\":" + opcoes + "}");
        // The plugin looper runs the call first, then the main looper, where the answer is handed
        // to the WebView.
        shadowOf(plugins).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** O caminho, com o token, que enderecoDe dá ao player. */
    String caminho(String relativo) {
        // getRawPath keeps the path percent-encoded and drops scheme, host and port, so it can go
        // straight into a request line.
        return URI.create(activity.servidor.enderecoDe(relativo)).getRawPath();
    }

    /** Pede ao ServidorLocal do app como um player faria e devolve a resposta crua. */
    String buscar(String pedido) throws IOException {
        try (Socket conexao = new Socket("127.0.0.1", activity.servidor.getPorta())) {
            // The blank line ends the header block; reading to end of stream relies on the server
            // closing the connection after answering.
            conexao.getOutputStream().write((pedido + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return new String(conexao.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
