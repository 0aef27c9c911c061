package app.torvotra.tv;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Servidor HTTP mínimo, embutido no app, que entrega os arquivos baixados aos players
 * da própria máquina. Fala HTTP/1.1, incluindo Range.
 *
 * Segurança: liga SOMENTE em 127.0.0.1 (conexão de outra máquina não chega) e cada
 * caminho exige o token de sessão. O que adivinhar a porta e tentar acesso cru recebe 404.
 *
 * Não escreve em lugar nenhum: o único acesso ao disco é leitura do arquivo pedido,
 * confirmado contra o diretório raiz para o token/caminho não virar travessia de pasta.
 */
public class ServidorLocal {

    /**
     * Log tag for the server; MainActivity also logs under it when the server fails to start.
     */
    static final String TAG = "TorvotraServidor";

    private final File raiz;
    private final String token;
    private final ExecutorService piscina = Executors.newCachedThreadPool();

    private ServerSocket socket;
    private int porta = -1;
    private volatile boolean ligado = false;

    public ServidorLocal(File raiz) {
        this.raiz = raiz;
        // 16 random bytes become 32 lowercase hex characters, since each byte is written with two
        // digits.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder montado = new StringBuilder();
        for (byte b : bytes) {
            montado.append(String.format("%02x", b));
        }
        this.token = montado.toString();
    }

    /**
     * Sobe o servidor. A porta é escolhida pelo sistema (0) e fica disponível em
     * {@link #getPorta()} depois que ligar.
     */
    public synchronized void ligar() throws IOException {
        // A second call while running is ignored, so the port and socket stay the same.
        if (ligado) {
            return;
        }
        // Port 0 lets the system pick a free port. The backlog is 8, and the bind is to loopback
        // only.
        socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        // The port is stored before ligado turns true, so it is already set once the accept loop
        // starts.
        porta = socket.getLocalPort();
        ligado = true;
        piscina.submit(this::aceitar);
        Log.i(TAG, "no ar em 127.0.0.1:" + porta);
    }

    public synchronized void desligar() {
        // Clearing the flag before closing makes accept's IOException end the loop without a
        // warning.
        ligado = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignorado) {
            // encerrando mesmo
        }
    }

    public int getPorta() {
        return porta;
    }

    /**
     * Monta o endereço que o player vai abrir. {@code caminhoRelativo} é o caminho
     * dentro da raiz. Devolve SEMPRE com token, porque é assim que o acesso cru fica
     * de fora.
     */
    public String enderecoDe(String caminhoRelativo) {
        // The relative path is concatenated as is. resolver URL-decodes it, so any encoding must
        // be done by the caller.
        return "http://127.0.0.1:" + porta + "/" + token + "/" + caminhoRelativo;
    }

    private void aceitar() {
        while (ligado) {
            try {
                Socket cliente = socket.accept();
                // Each connection gets its own pool thread, so a slow player doesn't block accept.
                piscina.submit(() -> atender(cliente));
            } catch (IOException e) {
                if (ligado) {
                    Log.w(TAG, "accept falhou", e);
                }
            }
        }
    }

    private void atender(Socket cliente) {
        try (cliente;
             BufferedReader entrada = new BufferedReader(new InputStreamReader(cliente.getInputStream()));
             OutputStream saida = cliente.getOutputStream()) {

            String linha = entrada.readLine();
            if (linha == null) {
                return;
            }
            // Expects "METHOD path version". Anything other than GET or HEAD, or a line without a
            // path, gets a 405.
            String[] pedido = linha.split(" ");
            boolean head = pedido.length > 0 && "HEAD".equalsIgnoreCase(pedido[0]);
            if (pedido.length < 2 || (!head && !"GET".equalsIgnoreCase(pedido[0]))) {
                responderErro(saida, 405, "method not allowed");
                return;
            }

            String range = null;
            String cabecalho;
            // Headers are read up to the blank line. Only Range is kept, and if it repeats, the
            // last one wins.
            while ((cabecalho = entrada.readLine()) != null && !cabecalho.isEmpty()) {
                if (cabecalho.toLowerCase(Locale.ROOT).startsWith("range:")) {
                    range = cabecalho.substring("range:".length()).trim();
                }
            }

            File arquivo = resolver(pedido[1]);
            if (arquivo == null) {
                responderErro(saida, 404, "not found");
                return;
            }
            enviar(saida, arquivo, range, head);
        } catch (IOException e) {
            Log.d(TAG, "conexão encerrada: " + e.getMessage());
        }
    }

    private File resolver(String caminho) {
        try {
            // The query string is cut off before decoding, so an encoded %3F stays part of the
            // file name.
            String limpo = URLDecoder.decode(caminho.split("\\?")[0], "UTF-8");
            if (!limpo.startsWith("/" + token + "/")) {
                return null;
            }
            String relativo = limpo.substring(("/" + token + "/").length());
            if (relativo.isEmpty()) {
                return null;
            }
            File candidato = new File(raiz, relativo);
            // confirma que resolveu DENTRO da raiz (barra o "../" que chega URL-encoded)
            if (!candidato.getCanonicalPath().startsWith(raiz.getCanonicalPath() + File.separator)) {
                return null;
            }
            // Directories and missing paths give null, which becomes a 404. The same happens for
            // any exception above.
            return candidato.isFile() ? candidato : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void enviar(OutputStream saida, File arquivo, String range, boolean head) throws IOException {
        long tamanho = arquivo.length();
        long inicio = 0;
        long fim = tamanho - 1;
        boolean parcial = false;

        // Handles "bytes=a-b", "bytes=a-" and the suffix form "bytes=-n". With size 1000,
        // "bytes=-100" starts at 900 and ends at 999.
        if (range != null && range.startsWith("bytes=")) {
            String faixa = range.substring("bytes=".length());
            String[] partes = faixa.split("-", 2);
            try {
                if (!partes[0].isEmpty()) {
                    inicio = Long.parseLong(partes[0].trim());
                    if (partes.length > 1 && !partes[1].trim().isEmpty()) {
                        fim = Long.parseLong(partes[1].trim());
                    }
                } else if (partes.length > 1) {
                    inicio = Math.max(0, tamanho - Long.parseLong(partes[1].trim()));
                }
                parcial = true;
            } catch (NumberFormatException ignorado) {
                // A value that doesn't parse, such as a list "0-1,5-9", falls back to the whole
                // file with 200.
                parcial = false;
                inicio = 0;
                fim = tamanho - 1;
            }
        }
        if (inicio >= tamanho) {
            StringBuilder erro = new StringBuilder();
            erro.append("HTTP/1.1 416 Range Not Satisfiable\r\n");
            erro.append("Content-Range: bytes */").append(tamanho).append("\r\n\r\n");
            saida.write(erro.toString().getBytes());
            return;
        }
        // An end past the file is clamped. For example, "bytes=0-99999" on 1000 bytes serves
        // 0-999.
        fim = Math.min(fim, tamanho - 1);
        long restante = fim - inicio + 1;

        StringBuilder cabecalho = new StringBuilder();
        cabecalho.append(parcial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        cabecalho.append("Content-Type: ").append(tipoDe(arquivo.getName())).append("\r\n");
        // For HEAD this is still the length the GET would send.
        cabecalho.append("Content-Length: ").append(restante).append("\r\n");
        cabecalho.append("Accept-Ranges: bytes\r\n");
        if (parcial) {
            cabecalho.append("Content-Range: bytes ").append(inicio).append('-').append(fim)
                    .append('/').append(tamanho).append("\r\n");
        }
        cabecalho.append("Access-Control-Allow-Origin: *\r\n");
        cabecalho.append("Cache-Control: no-store\r\n");
        cabecalho.append("Connection: close\r\n\r\n");
        saida.write(cabecalho.toString().getBytes());
        if (head) {
            saida.flush();
            return;
        }

        // Lê e manda em blocos, sem carregar o arquivo inteiro na memória
        try (RandomAccessFile leitor = new RandomAccessFile(arquivo, "r")) {
            leitor.seek(inicio);
            byte[] bloco = new byte[65536];
            long falta = restante;
            while (falta > 0) {
                // The cast is within int because the value is never above the 64 KiB block.
                int lido = leitor.read(bloco, 0, (int) Math.min(bloco.length, falta));
                // If the file shrinks while being sent, the loop ends early and the body is
                // shorter than Content-Length.
                if (lido == -1) {
                    break;
                }
                saida.write(bloco, 0, lido);
                falta -= lido;
            }
        }
        saida.flush();
    }

    private void responderErro(OutputStream saida, int status, String motivo) throws IOException {
        String resposta = "HTTP/1.1 " + status + " " + motivo + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        saida.write(resposta.getBytes());
    }

    private String tipoDe(String nome) {
        String n = nome.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".avi")) return "video/x-msvideo";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        // Any other extension, or none, is served as MP4.
        return "video/mp4";
    }
}
