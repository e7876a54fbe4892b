package br.com.garmero.pdv;

import br.com.garmero.stubs.pdvapi.PdvApi;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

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
        System.setProperty("user.home", Files.createTempDirectory("pdv-home").toString());
        servidor = PdvApi.iniciar(0, "201");
        System.setProperty("pdv.servidor", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/PdvAPI");
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(App.class);
        esperar(() -> App.getScene() != null);
    }

    @AfterAll
    static void fecharServidor() {
        servidor.stop(0);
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
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Preenche um campo de texto pelo seletor (#fxid). */
    protected static void escrever(String seletor, String texto) {
        robo.interact(() -> robo.lookup(seletor).queryAs(TextInputControl.class).setText(texto));
    }

    protected static String texto(String seletor) {
        Node no = robo.lookup(seletor).query();
        return no instanceof Labeled ? ((Labeled) no).getText() : ((TextInputControl) no).getText();
    }

    /** Faz login pela tela de Login e espera o Painel. */
    protected static void entrarNoPainel() throws Exception {
        escrever("#idTxtLogin", EMAIL);
        escrever("#idTxtSenha", SENHA);
        robo.clickOn("#idButtonEntrar");
        esperar(() -> "telaPainel".equals(idDaTela()));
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
