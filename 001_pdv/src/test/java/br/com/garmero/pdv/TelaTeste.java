package br.com.garmero.pdv;

import br.com.garmero.stubs.pdvapi.PdvApi;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Base dos testes de tela: sobe o stand-in da PdvAPI nesta máquina, aponta o PDV
 * para ele (pdv.servidor), usa uma pasta de dados própria e abre o App real
 * (tela de Login). Cada classe de teste roda numa JVM própria (surefire reuseForks=false).
 */
public abstract class TelaTeste {

    protected static final String EMAIL = "operador@garmero.test";
    protected static final String SENHA = "123456";

    protected static HttpServer servidor;
    protected static final FxRobot robo = new FxRobot();

    @BeforeAll
    static void abrirPdv() throws Exception {
        // Set before the App starts so its data folder, configuracoes.json included, lives in a
        // fresh temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("pdv-home").toString());
        // Port 0 lets the system choose a free port; the real port is read back below.
        servidor = PdvApi.iniciar(0, "201");
        // Set before setupApplication so the App connects to this server.
        System.setProperty("pdv.servidor", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/PdvAPI");
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(App.class);
        // setupApplication can return before the scene exists, so tests wait until App has one.
        esperar(() -> App.getScene() != null);
    }

    @AfterAll
    static void fecharServidor() {
        servidor.stop(0);
    }

    /** Chama o stand-in como o operador, na empresa de teste; a rota pode trazer seus parâmetros (rota?a=1&b=2). */
    protected static JSONObject api(String metodo, String rota, JSONObject corpo) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + servidor.getAddress().getPort() + "/PdvAPI/" + rota
                + (rota.contains("?") ? "&" : "?") + "grupo=1&entidade=12.345.678%2F0001-95");
        HttpRequest req = HttpRequest.newBuilder(uri)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + SENHA).getBytes(StandardCharsets.UTF_8)))
                .method(metodo, corpo == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(corpo.toString())).build();
        // The response body must be a JSON object, otherwise the constructor throws.
        return new JSONObject(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    protected static JSONObject api(String rota) throws Exception {
        return api("GET", rota, null);
    }

    /**
     * Abre o menu com um clique e aciona o item. Sem gerenciador de janelas (Xvfb) o foco segue o ponteiro:
     * levar o mouse até o pop-up do menu tira o foco da janela e o menu se fecha antes do clique; por isso o
     * item é acionado (fire) com o menu aberto.
     */
    protected static void escolherNoMenu(String menu, String item) {
        robo.clickOn(menu);
        MenuButton botao = robo.lookup(menu).queryAs(MenuButton.class);
        robo.interact(() -> {
            // orElseThrow fails the test when the menu has no item with exactly that text.
            botao.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
            // Closes the pop-up that clickOn opened.
            botao.hide();
        });
    }

    /** Id da raiz da tela atual. */
    protected static String idDaTela() {
        return App.getScene().getRoot().getId();
    }

    protected static void esperar(Callable<Boolean> condicao) throws Exception {
        // a tela pode estar a meio de trocar de nós: uma consulta que falha conta como "ainda não"
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
            try {
                return condicao.call();
            } catch (RuntimeException aindaNao) {
                return false;
            }
        });
        // Once the condition holds, pending FX events are drained so the next step sees a settled
        // screen.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Preenche um campo de texto pelo seletor (#fxid). */
    protected static void escrever(String seletor, String texto) {
        // setText runs on the FX thread and no key events are typed, so key handlers on the field
        // never run.
        robo.interact(() -> robo.lookup(seletor).queryAs(TextInputControl.class).setText(texto));
    }

    protected static String texto(String seletor) {
        Node no = robo.lookup(seletor).query();
        // Any node that is not Labeled is cast to TextInputControl, so other node types throw
        // ClassCastException.
        return no instanceof Labeled ? ((Labeled) no).getText() : ((TextInputControl) no).getText();
    }

    /** Faz login pela tela de Login e espera o Painel. */
    protected static void entrarNoPainel() throws Exception {
        escrever("#idTxtLogin", EMAIL);
        escrever("#idTxtSenha", SENHA);
        robo.clickOn("#idButtonEntrar");
        esperar(() -> "telaPainel".equals(idDaTela()));
    }

    /** Sem a janela de "carregando" aberta. */
    protected static boolean ocioso() {
        // A window counts as busy while its scene holds any .progress-indicator node.
        return robo.listTargetWindows().stream().noneMatch(j -> j.isShowing() && j.getScene() != null
                && !robo.from(j.getScene().getRoot()).lookup(".progress-indicator").queryAll().isEmpty());
    }

    /** Janela de diálogo (Alert) aberta, ou null. */
    protected static Window alertaAberto() {
        return robo.listTargetWindows().stream()
                .filter(j -> j.isShowing() && j.getScene() != null && j.getScene().getRoot() instanceof javafx.scene.control.DialogPane)
                .findFirst().orElse(null);
    }

    /** Texto do Alert aberto (espera até abrir). */
    protected static String textoDoAlerta() throws Exception {
        esperar(() -> alertaAberto() != null);
        return ((javafx.scene.control.DialogPane) alertaAberto().getScene().getRoot()).getContentText();
    }
}
