/*
 * Tests the updater's download methods against a local HTTP server that serves a fixed random jar
 * and a short dev jar. Each download test writes a previous jar to the fixed destination and runs
 * an update. It then checks what is left there, removing any file or folder it created. JavaFX
 * controls are created on the FX thread, which starts once per JVM. A final test launches Main in
 * a separate JVM from a temporary folder and looks for the wrong-directory error on its stderr.
 */
package br.com.garmero.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppTest {

    /**
     * The 300,000 bytes are large enough that cutting the transfer in half leaves a clearly
     * partial file.
     */
    private static final byte[] JAR = new byte[300_000];
    private static final byte[] JAR_DEV = "jar de desenvolvimento".getBytes(StandardCharsets.UTF_8);
    /** Quantos bytes do jar o servidor manda antes de fechar a conexão. */
    private static volatile int enviados = JAR.length;
    private static HttpServer servidor;

    // o endereço do download é lido uma vez, quando a classe App carrega: um servidor para a classe toda
    @BeforeAll
    static void servidorDoJar() throws Exception {
        // The fixed seed 7 fills the jar with the same bytes on every run.
        new Random(7).nextBytes(JAR);
        // Port 0 lets the system pick a free port, and the chosen port is read back below to build
        // the server URLs.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/GarmeroPDV/GarmeroPDV.jar", troca -> {
            // The header declares the full length but only enviados bytes are written, so with
            // enviados at 150,000 the client sees the stream end 150,000 bytes short.
            troca.sendResponseHeaders(200, JAR.length);
            troca.getResponseBody().write(JAR, 0, enviados);
            troca.close();
        });
        servidor.createContext("/dev/GarmeroPDV/GarmeroPDV.jar", troca -> {
            troca.sendResponseHeaders(200, JAR_DEV.length);
            troca.getResponseBody().write(JAR_DEV);
            troca.close();
        });
        servidor.start();
        System.setProperty("update.servidor", "http://127.0.0.1:" + servidor.getAddress().getPort());
        // The dev URL is the same server under /dev, which maps to the second context and its
        // distinct content.
        System.setProperty("update.servidor_dev", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/dev");
    }

    @AfterAll
    static void pararServidor() {
        servidor.stop(0);
    }

    /** Barra, rótulo e janela do updater, criados no thread do JavaFX (iniciado uma vez nesta JVM). */
    private static Object[] telas() throws Exception {
        CompletableFuture<Object[]> telas = new CompletableFuture<>();
        Runnable criar = () -> telas.complete(new Object[]{new ProgressBar(), new Label(), new Stage()});
        // Platform.startup throws IllegalStateException when the toolkit is already running, so
        // later calls queue the same task with runLater instead.
        try {
            Platform.startup(criar);
        } catch (IllegalStateException jaIniciado) {
            Platform.runLater(criar);
        }
        // The controls are built inside the FX task, and the 10-second wait keeps a stuck FX
        // thread from hanging the test.
        return telas.get(10, TimeUnit.SECONDS);
    }

    /** Baixa o jar do PDV (sufixo "") ou do PDV dev ("_dev") para o destino fixo do código (<separador>GarmeroPDV<sufixo><separador>GarmeroPDV<sufixo>.jar), onde está {@code anterior}, e devolve o que fica lá. */
    private static byte[] baixar(String sufixo, byte[] anterior, Object[] t) throws Exception {
        Path pasta = Path.of(System.getProperty("file.separator"), "GarmeroPDV" + sufixo);
        // Only a folder that this call creates is removed afterwards, so an existing installation
        // folder is left in place.
        boolean criouPasta = Files.notExists(pasta);
        Files.createDirectories(pasta);
        Path destino = pasta.resolve("GarmeroPDV" + sufixo + ".jar");
        Files.write(destino, anterior);
        try {
            if (sufixo.isEmpty()) {
                new App().updateGarmeroPDV((ProgressBar) t[0], (Label) t[1], (Stage) t[2]);
            } else {
                new App().updateGarmeroPDV_dev((ProgressBar) t[0], (Label) t[1], (Stage) t[2]);
            }
            // The result is read before the finally block deletes the destination and the .jar.tmp
            // sibling.
            return Files.readAllBytes(destino);
        } finally {
            Files.deleteIfExists(destino);
            Files.deleteIfExists(pasta.resolve("GarmeroPDV" + sufixo + ".jar.tmp"));
            if (criouPasta) {
                Files.deleteIfExists(pasta);
            }
        }
    }

    @Test
    void baixaOJarServidoEMostraOProgresso() throws Exception {
        Object[] t = telas();
        ProgressBar progresso = (ProgressBar) t[0];

        assertArrayEquals(JAR, baixar("", new byte[0], t));
        CompletableFuture<Double> valor = new CompletableFuture<>();
        // The progress value is read on the FX thread and passed back through a future.
        Platform.runLater(() -> valor.complete(progresso.getProgress()));
        // A complete download should leave the bar at exactly 1.0.
        assertEquals(1.0, valor.get(10, TimeUnit.SECONDS));
    }

    @Test
    void downloadInterrompidoMantemOJarAnterior() throws Exception {
        // enviados is volatile so the server's handler thread sees the shorter length; the finally
        // block restores it for the other tests.
        enviados = JAR.length / 2; // a conexão cai na metade do arquivo
        try {
            byte[] anterior = "jar instalado".getBytes(StandardCharsets.UTF_8);
            // The half-sent download must leave the previously installed bytes unchanged.
            assertArrayEquals(anterior, baixar("", anterior, telas()));
        } finally {
            enviados = JAR.length;
        }
    }

    @Test
    void updaterDevBaixaDoServidorDev() throws Exception {
        // JAR_DEV differs from JAR, so matching it shows the dev method used the dev URL.
        assertArrayEquals(JAR_DEV, baixar("_dev", new byte[0], telas()));
    }

    @Test
    void foraDaPastaEsperadaMostraOErro() throws Exception {
        Path pasta = Files.createTempDirectory("fora");
        // A separate JVM with the same classpath runs Main with the temporary folder as its
        // working directory.
        Process processo = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "br.com.garmero.update.Main")
                .directory(pasta.toFile()).start();
        try {
            // Stderr is read on another thread so the wait below can time out; the task returns
            // the first matching line, the exception text, or "" when the stream ends.
            CompletableFuture<String> erro = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader leitor = new BufferedReader(new InputStreamReader(processo.getErrorStream(), StandardCharsets.UTF_8))) {
                    String linha;
                    while ((linha = leitor.readLine()) != null) {
                        if (linha.startsWith("Não esta no diretório correto")) {
                            return linha;
                        }
                    }
                } catch (Exception e) {
                    return e.toString();
                }
                return "";
            });
            String linha = erro.get(60, TimeUnit.SECONDS);
            // The expected message ends with the absolute working directory, and the line is shown
            // as the failure message.
            assertTrue(linha.endsWith(pasta.toAbsolutePath().toString()), linha);
        } finally {
            // The process is killed whether or not it has already exited.
            processo.destroyForcibly();
        }
    }
}
