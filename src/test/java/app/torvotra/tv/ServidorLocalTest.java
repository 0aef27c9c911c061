/*
 * Tests ServidorLocal's HTTP handling through raw requests: full and header-only responses, byte
 * ranges, and refusals. Each test starts from a fresh Aparelho with a 10-byte filme.mkv in the
 * files folder, another file one folder above it, and an empty subfolder. The token-bearing path
 * to filme.mkv is known before any request is made.
 */
package app.torvotra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServidorLocalTest {

    private Aparelho aparelho;
    private String filme;

    @Before
    public void abre() throws Exception {
        aparelho = new Aparelho();
        File pasta = aparelho.activity.getFilesDir();
        Files.write(new File(pasta, "filme.mkv").toPath(), "0123456789".getBytes());
        Files.write(new File(pasta.getParentFile(), "segredo.mkv").toPath(), "fora".getBytes());
        new File(pasta, "baixados").mkdir();
        filme = aparelho.caminho("filme.mkv");
    }

    private String pedir(String metodo, String caminho, String cabecalho) throws Exception {
        // A Host header is always added; a non-empty cabecalho must start with CRLF to add more
        // header lines, and buscar appends the closing blank line.
        return aparelho.buscar(metodo + " " + caminho + " HTTP/1.1\r\nHost: 127.0.0.1" + cabecalho);
    }

    @Test
    public void getEntregaOArquivoEHeadSoOsCabecalhos() throws Exception {
        String get = pedir("GET", filme, "");
        assertTrue(get.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(get.contains("Content-Type: video/x-matroska\r\n"));
        assertTrue(get.endsWith("\r\n\r\n0123456789"));
        // HEAD must equal the GET answer minus its 10 body bytes, so the status and every header,
        // length included, are the same.
        assertEquals(get.substring(0, get.length() - 10), pedir("HEAD", filme, ""));
    }

    @Test
    public void rangeEntregaSoAFaixa() throws Exception {
        // Each case holds the requested range, the expected Content-Range and the body for
        // 0123456789: open-ended 7- runs to the last byte 9, and suffix -3 means the last three
        // bytes, 7 to 9.
        String[][] casos = {{"2-5", "2-5", "2345"}, {"7-", "7-9", "789"}, {"-3", "7-9", "789"}};
        for (String[] caso : casos) {
            String resposta = pedir("GET", filme, "\r\nRange: bytes=" + caso[0]);
            assertTrue(resposta.startsWith("HTTP/1.1 206 Partial Content\r\n"));
            assertTrue(resposta.contains("Content-Range: bytes " + caso[1] + "/10\r\n"));
            assertTrue(resposta.endsWith("\r\n\r\n" + caso[2]));
        }
        String alem = pedir("GET", filme, "\r\nRange: bytes=10-");
        assertTrue(alem.startsWith("HTTP/1.1 416 "));
        assertTrue(alem.contains("Content-Range: bytes */10\r\n"));
    }

    @Test
    public void recusaOQueNaoEArquivoDoAppComToken() throws Exception {
        // The token is everything in the path before the file name, as enderecoDe built it.
        String token = filme.substring(0, filme.indexOf("/filme.mkv"));
        // Each path must get 404: a token other than the app's, no token, an encoded .. reaching
        // the parent folder, a folder instead of a file, and a missing file.
        String[] fora = {"/00000000000000000000000000000000/filme.mkv", "/filme.mkv",
                token + "/..%2fsegredo.mkv", token + "/baixados", token + "/nada.mkv"};
        for (String caminho : fora) {
            assertTrue(caminho, pedir("GET", caminho, "").startsWith("HTTP/1.1 404 "));
        }
        // POST gets 405 even on a valid path, so the method is refused on its own.
        assertTrue(pedir("POST", filme, "").startsWith("HTTP/1.1 405 "));
    }
}
