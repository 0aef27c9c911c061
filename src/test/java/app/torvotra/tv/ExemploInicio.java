/*
 * Example run that opens the app and calls each Tela method with the WebView sized wider than
 * tall. It then writes a 1234-byte file and fetches it through the local server, printing the raw
 * answers instead of asserting anything.
 */
package app.torvotra.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Abre o app no Robolectric e usa como a página e um player usariam. Fica fora do
 * `mvn test` comum; roda com `mvn -B test -Dtest=ExemploInicio`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExemploInicio {

    @Test
    public void inicia() throws Exception {
        Aparelho aparelho = new Aparelho();
        // Setting right to 1280 and bottom to 720 makes the WebView wider than tall, so estado
        // should answer deitada true, as in TelaPluginTest.
        aparelho.webView.setRight(1280);
        aparelho.webView.setBottom(720);
        System.out.println("girar: " + aparelho.chamar("girar", "{\"como\":\"deitada\"}"));
        System.out.println("imersivo: " + aparelho.chamar("imersivo", "{\"ligar\":true}"));
        System.out.println("estado: " + aparelho.chamar("estado", "{}"));
        System.out.println("flutuar: " + aparelho.chamar("flutuar", "{}"));

        Files.write(new File(aparelho.activity.getFilesDir(), "filme.mp4").toPath(), new byte[1234]);
        String resposta = aparelho.buscar("GET " + aparelho.caminho("filme.mp4") + " HTTP/1.1");
        System.out.println(aparelho.activity.servidor.enderecoDe("filme.mp4"));
        System.out.println(resposta.substring(0, resposta.indexOf("\r\n")));
        // Body length is the whole answer minus the headers and the four-byte blank line, which
        // works because ISO-8859-1 maps one char to one byte; for the full file this prints 1234.
        System.out.println("tamanho: " + (resposta.length() - resposta.indexOf("\r\n\r\n") - 4));
    }
}
