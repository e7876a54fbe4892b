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

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void baixaOJarServidoEMostraOProgresso() throws Exception {
        byte[] jar = new byte[300_000];
        new Random(7).nextBytes(jar);
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/GarmeroPDV/GarmeroPDV.jar", troca -> {
            troca.sendResponseHeaders(200, jar.length);
            troca.getResponseBody().write(jar);
            troca.close();
        });
        servidor.start();
        System.setProperty("update.servidor", "http://127.0.0.1:" + servidor.getAddress().getPort());

        // destino fixo do código: <separador>GarmeroPDV<separador>GarmeroPDV.jar
        Path pasta = Path.of(System.getProperty("file.separator"), "GarmeroPDV");
        boolean criouPasta = Files.notExists(pasta);
        Files.createDirectories(pasta);
        Path destino = pasta.resolve("GarmeroPDV.jar");
        try {
            CompletableFuture<Object[]> telas = new CompletableFuture<>();
            Platform.startup(() -> telas.complete(new Object[]{new ProgressBar(), new Label(), new Stage()}));
            Object[] t = telas.get(10, TimeUnit.SECONDS);
            ProgressBar progresso = (ProgressBar) t[0];

            new App().updateGarmeroPDV(progresso, (Label) t[1], (Stage) t[2]);

            assertArrayEquals(jar, Files.readAllBytes(destino));
            CompletableFuture<Double> valor = new CompletableFuture<>();
            Platform.runLater(() -> valor.complete(progresso.getProgress()));
            assertEquals(1.0, valor.get(10, TimeUnit.SECONDS));
        } finally {
            servidor.stop(0);
            Files.deleteIfExists(destino);
            if (criouPasta) {
                Files.deleteIfExists(pasta);
            }
        }
    }

    @Test
    void foraDaPastaEsperadaMostraOErro() throws Exception {
        Path pasta = Files.createTempDirectory("fora");
        Process processo = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "br.com.garmero.update.Main")
                .directory(pasta.toFile()).start();
        try {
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
            assertTrue(linha.endsWith(pasta.toAbsolutePath().toString()), linha);
        } finally {
            processo.destroyForcibly();
        }
    }
}
