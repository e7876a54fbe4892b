/*
 * Exercises login and shutdown through the UI in a fixed order on one running app. A wrong
 * password shows the server's message, and a valid login reaches the panel with the chosen
 * entity's CNPJ and name. Closing from the title bar asks for confirmation and ends the process
 * with status 0. Finally, App.sair must stop the one active schedule, so the exit checks come only
 * after the panel has been reached.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.garmero.pdv.AutoTEF.AgendamentoTest;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTelaTest extends TelaTeste {

    @Test
    @Order(1)
    void senhaErradaMostraAMensagemDoServidor() throws Exception {
        escrever("#idTxtLogin", EMAIL);
        escrever("#idTxtSenha", "errada");
        robo.clickOn("#idButtonEntrar");

        esperar(() -> robo.lookup("#idLabelAlerta").queryLabeled().isVisible());
        assertEquals("E-mail ou senha inválidos!", texto("#idLabelAlerta"));
    }

    @Test
    @Order(2)
    void entraEscolheAEmpresaEChegaAoPainel() throws Exception {
        entrarNoPainel();

        // Strips every non-digit, so the check holds whether the stored CNPJ is kept formatted or
        // as bare digits.
        assertEquals("12345678000195", CredenciaisUsuario.getEntidade_cnpj().replaceAll("\\D", ""));
        assertEquals("Garmero Loja Centro", texto("#idLabelEntidade"));
        assertFalse(robo.lookup("#idButtonClose").tryQuery().isEmpty());
    }

    @Test
    @Order(3)
    @SuppressWarnings("removal")
    void fecharPelaBarraPerguntaEEncerra() throws Exception {
        // o programa encerra com System.exit: aqui a saída é registrada em vez de derrubar a JVM do teste
        AtomicInteger saida = new AtomicInteger(-1);
        // checkExit records the status and throws, so System.exit returns control to the test
        // instead of halting its JVM. checkPermission is overridden empty so that every other
        // check passes while this manager is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                saida.set(status);
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission permissao) {
            }
        });
        try {
            robo.clickOn("#idButtonClose");
            assertEquals("Deseja realmente sair?", textoDoAlerta());
            // "Sim" encerra o JavaFX (Platform.exit): clica sem esperar pelos eventos da tela
            javafx.scene.control.DialogPane dialogo = (javafx.scene.control.DialogPane) alertaAberto().getScene().getRoot();
            // The dialog's first button is fired on the FX thread without waiting, because it
            // starts the shutdown and a blocking interact would wait on events that never finish.
            Platform.runLater(() -> ((javafx.scene.control.Button) dialogo.lookupButton(dialogo.getButtonTypes().get(0))).fire());

            // Passes only once exit is called with status 0; no call, or any other status, lets
            // the wait time out after 30 seconds.
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> saida.get() == 0);
        } finally {
            // Runs even when an assertion fails, so tests that follow can exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    @Order(4)
    void sairDepoisDeIniciarOAtualizadorEncerraOAgendamento() throws Exception {
        // App.atualizar chama App.sair depois de iniciar o atualizador: o agendamento diário (App.start) não pode segurar a JVM
        assertEquals(1, AgendamentoTest.agendamentosAtivos());
        // Exactly one schedule must be active beforehand, and within 10 seconds of App.sair the
        // count must fall to zero.
        App.sair();
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> AgendamentoTest.agendamentosAtivos() == 0);
    }
}
