/*
 * Checks the activity's lifecycle wiring end to end: after setup the Tela plugin is registered and
 * answers, a written file is served with 200, and after destroy the server's port refuses
 * connections.
 */
package app.torvotra.tv;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreComTelaEServidorEFechaOServidor() throws Exception {
        Aparelho aparelho = new Aparelho();
        assertTrue(aparelho.activity.getBridge().getPlugin("Tela").getInstance() instanceof TelaPlugin);
        assertTrue(aparelho.chamar("girar", "{}").contains("\"success\":true"));

        Files.write(new File(aparelho.activity.getFilesDir(), "a.mp4").toPath(), new byte[3]);
        String resposta = aparelho.buscar("GET " + aparelho.caminho("a.mp4") + " HTTP/1.1");
        assertTrue(resposta.startsWith("HTTP/1.1 200 OK\r\n"));

        aparelho.controle.destroy();
        // ConnectException shows that onDestroy closed the listening socket, while the port number
        // is still read from the activity's ServidorLocal.
        assertThrows(ConnectException.class, () -> aparelho.buscar("GET / HTTP/1.1"));
    }
}
