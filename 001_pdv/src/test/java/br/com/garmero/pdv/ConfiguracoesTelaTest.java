/*
 * Drives the settings screen through a shared robot, in a fixed order where each test starts from
 * what the previous one left. Test 1 is left on the settings screen for test 2, and test 2's saved
 * values are what test 3 starts from. Screen state is read as one pipe-joined line: PIX type and
 * key, scale flag and model, the two printers, then each check box in CAIXAS order. That line is
 * compared with SALVO after saving, after reopening from the panel and after restarting the app
 * from login. The server copy is read through api and the local file through configuracoesLocais.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxToolkit;

/** Configurações: validação da chave PIX; o que é salvo volta ao reabrir a tela e depois de reiniciar o PDV. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfiguracoesTelaTest extends TefTelaTeste {

    /**
     * Check box selectors in the order estadoDaTela appends them. MARCADAS gives, index by index,
     * the state test 2 sets on each, so both arrays must keep the same length and order.
     */
    static final String[] CAIXAS = {"#idCheckBoxEmitirNFCe", "#idCheckBoxImprimirNFCe", "#idCheckBoxComprovanteTEFEstabelecimento",
        "#idCheckBoxComprovanteTEFCliente", "#idCheckBoxHabilitarTefOffline", "#idCheckBoxHabilitaFiltroPesquisaEstoque",
        "#idCheckBoxIniciarCom", "#idCheckBoxExibirComplemento", "#idCheckBoxExibirPesquisaConveniado"};
    static final boolean[] MARCADAS = {true, true, true, true, false, true, false, false, false};
    /**
     * Expected estadoDaTela line after test 2. The first six fields are PIX type, key, scale flag,
     * scale model, NFC-e printer and NF-e printer; the last nine are MARCADAS in order. The key
     * typed as 41987654321 is expected back with the phone mask applied.
     */
    static final String SALVO = "Telefone|(41) 98765-4321|true|Filizola|PDF|PDF|true|true|true|true|false|true|false|false|false";

    /** GET configs no stand-in, como o PDV chama (Basic, grupo e entidade na URL). */
    static JSONObject configuracaoNoServidor() throws Exception {
        return api("configs").getJSONObject("config");
    }

    static String valor(String seletor) {
        // Searches from the main scene root, so only nodes of the main window are found.
        // String.valueOf turns an empty selection into the text null instead of throwing.
        return String.valueOf(robo.from(App.getScene().getRoot()).lookup(seletor).queryComboBox().getValue());
    }

    /** PIX, balança, impressoras e as caixas de seleção da tela, numa linha. */
    static String estadoDaTela() {
        // Field order here must match SALVO field by field; a new field needs a matching entry in
        // SALVO.
        return Stream.concat(Stream.of(valor("#idCbbChavePix"), texto("#idTextFieldChavePix"),
                "" + robo.lookup("#idCheckBoxUsoDeBalanca").queryAs(CheckBox.class).isSelected(), valor("#idCbbPadraoBalanca"),
                valor("#idCbbNFCe"), valor("#idCbbNFe")),
                Stream.of(CAIXAS).map(c -> "" + robo.from(App.getScene().getRoot()).lookup(c).queryAs(CheckBox.class).isSelected()))
                .collect(Collectors.joining("|"));
    }

    static void telaMostraOQueFoiSalvo() throws Exception {
        // When the wait times out, assertEquals fails with both the expected and the actual line,
        // so the differing field can be seen.
        try {
            aguardar(() -> SALVO.equals(estadoDaTela()));
        } catch (TimeoutException e) {
            assertEquals(SALVO, estadoDaTela());
        }
    }

    @Test
    @Order(1)
    void chavePixInvalidaERecusadaComAMensagemDoCodigo() throws Exception {
        entrarNoPainel();
        abrirConfiguracoes();
        // Waits until the screen has loaded the saved type and a non-empty key, so the typed key
        // replaces the loaded value instead of being replaced by it.
        aguardar(() -> "CPF ou CNPJ".equals(valor("#idCbbChavePix")) && !texto("#idTextFieldChavePix").isEmpty());
        escrever("#idTextFieldChavePix", "123.456.789-00");
        acionar(botao("Salvar alterações"));

        aguardar(() -> robo.lookup("#idLabelAlertaPix").query().isVisible());
        assertEquals("Informe um CPF ou CNPJ válido!", texto("#idLabelAlertaPix"));
        // The rejection shows only inline: no dialog opens, and the server still holds the key
        // loaded before typing.
        assertNull(alertaAberto());
        assertEquals("12.345.678/0001-95", configuracaoNoServidor().getString("chave_pix"));
    }

    @Test
    @Order(2)
    void alteracoesSalvasVoltamAoReabrirEDepoisDeReiniciar() throws Exception {
        // Continues on the settings screen left open by test 1.
        robo.interact(() -> robo.lookup("#idCbbChavePix").queryComboBox().getSelectionModel().select("Telefone"));
        escrever("#idTextFieldChavePix", "41987654321");
        robo.clickOn("#idCheckBoxUsoDeBalanca");
        robo.interact(() -> {
            robo.lookup("#idCbbPadraoBalanca").queryComboBox().getSelectionModel().select("Filizola");
            robo.lookup("#idCbbNFCe").queryComboBox().getSelectionModel().select("PDF");
            robo.lookup("#idCbbNFe").queryComboBox().getSelectionModel().select("PDF");
        });
        for (int i = 0; i < CAIXAS.length; i++) {
            marcar(CAIXAS[i], MARCADAS[i]);
        }
        // The root before saving is passed to esperarConfiguracoes so the reloaded screen can be
        // told apart from the old one.
        javafx.scene.Parent anterior = App.getScene().getRoot();
        acionar(botao("Salvar alterações"));
        assertEquals("Configurações salvas com sucesso!", fecharAlerta());
        esperarConfiguracoes(anterior);
        telaMostraOQueFoiSalvo();

        JSONObject servidorConf = configuracaoNoServidor();
        // Choosing Telefone is expected to be stored as PIX type 1, and Filizola as scale code 2;
        // the key is stored with its mask.
        assertEquals(1, servidorConf.getInt("tipo_pix"));
        assertEquals("(41) 98765-4321", servidorConf.getString("chave_pix"));
        assertEquals(2, servidorConf.getInt("cod_balanca"));
        assertTrue(servidorConf.getBoolean("usar_balanca") && servidorConf.getBoolean("emitir_auto") && servidorConf.getBoolean("imprimir_auto"));
        // Printer names and two of the flags are checked in the local file rather than on the
        // server response.
        JSONObject local = configuracoesLocais();
        assertEquals("PDF", local.getString("nome_nfce"));
        assertEquals("PDF", local.getString("nome"));
        assertEquals(false, local.getBoolean("tef_offline"));
        assertEquals(true, local.getBoolean("filtra_estoque"));

        robo.clickOn("#idBotaoMenuBarPainel");
        aguardar(() -> "telaPainel".equals(idDaTela()));
        abrirConfiguracoes();
        telaMostraOQueFoiSalvo();

        // reinício: o App de novo, numa janela nova, pela tela de Login (os dados ficam no arquivo local e no servidor)
        FxToolkit.cleanupStages();
        // A fresh App in a new Stage has to rebuild the screen from the saved data alone, which is
        // what the next check proves.
        FxToolkit.registerStage(Stage::new);
        FxToolkit.setupApplication(App.class);
        aguardar(() -> robo.lookup("#idTxtLogin").tryQuery().isPresent());
        entrarNoPainel();
        abrirConfiguracoes();
        telaMostraOQueFoiSalvo();
    }

    @Test
    @Order(3)
    void impressoraSalvaQueNaoExisteMaisFicaEmSelecione() throws Exception {
        // Rewrites the local settings file with a printer name no list offers, keeping every other
        // key as saved.
        Files.writeString(Path.of(System.getProperty("user.home"), "GarmeroPDV", "dados", "configuracoes.json"),
                configuracoesLocais().put("nome_nfce", "Impressora Removida").toString());
        robo.clickOn("#idBotaoMenuBarPainel");
        aguardar(() -> "telaPainel".equals(idDaTela()));
        abrirConfiguracoes();

        aguardar(() -> "PDF".equals(valor("#idCbbNFe"))); // a NF-e é lida depois da NFC-e
        // The unknown name leaves the NFC-e combo on its Selecione placeholder instead of the
        // removed printer.
        assertEquals("Selecione", valor("#idCbbNFCe"));
    }
}
