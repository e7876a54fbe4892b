package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.garmero.pdv.AutoTEF.sitef.ActivateSitef;
import br.com.garmero.pdv.services.conexao.EmProducao;

import java.util.Set;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TabPane;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** TEF SiTef: configurado e ativado na CliSiTef stand-in (stubs/clisitef), venda paga no crédito por ela. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TefSitefTelaTest extends TefTelaTeste {

    @Test
    @Order(1)
    void sitefConfiguradoEAtivadoNoStandIn() throws Exception {
        entrarNoPainel();
        abrirConfiguracoes();
        imprimirAViaDoClienteNoPDF();

        abrirConfiguracaoTef("SiTef");
        TabPane abas = robo.lookup("#idTabPane").queryAs(TabPane.class);
        robo.interact(() -> abas.getSelectionModel().select(abas.getTabs().get(0)));
        escrever("#idTextFieldNumeroTerminalPinPadSitef", "SE000001");
        escrever("#idTextFieldCodigoDaLojaSitef", "00000000");
        javafx.scene.Parent anterior = App.getScene().getRoot();
        acionar(robo.lookup("#idButtonSalvarSitef").queryButton());

        assertEquals("TEF configurado com sucesso!", fecharAlerta());
        esperarConfiguracoes(anterior);
        aguardar(() -> texto("#idLabelTEFConfigurado").equals("TEF CONFIGURADO E HABILITADO"));
        JSONObject conf = configuracoesLocais();
        assertEquals("Sitef", conf.getString("parceiro"));
        assertTrue(conf.getBoolean("statusTEF"));
        // a CliSiTef stand-in foi configurada e recebeu a mensagem do visor do pinpad
        assertEquals(EmProducao.getMENSAGEM_VISOR_PINPAD(), ActivateSitef.getClisitef().pinpad.getDisplayMessage());
    }

    @Test
    @Order(2)
    void vendaPagaNoCreditoPelaSitefImprimeOComprovante() throws Exception {
        venderUmaCaneca();
        Set<String> impressosAntes = impressos();
        pagarNoCredito("29,90");

        aguardar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 0,00"));
        JSONObject pagamento = (JSONObject) robo.lookup("#idTableViewPagamentos").queryTableView().getItems().get(0);
        assertEquals("Cartão de Crédito", pagamento.getString("nome_forma_pgto"));
        assertTrue(pagamento.getBoolean("tef"));
        assertTrue(robo.lookup("#idTableViewPagamentos .check-box").queryAs(CheckBox.class).isSelected()); // a coluna TEF
        // o comprovante que a CliSiTef devolveu (campo 121) traz o valor que ela recebeu
        String viaCliente = ActivateSitef.getFieldsReceived().get(121);
        assertTrue(viaCliente.contains("CREDITO A VISTA\nVALOR: R$ 29,90"), viaCliente);
        assertEquals(ActivateSitef.getFieldsReceived().get(134), pagamento.getString("acquirerTransactionKey"));
        esperarComprovanteImpresso(impressosAntes);
    }

    @Test
    @Order(3)
    void listarVendasReimprimeOComprovanteTefDaVenda() throws Exception {
        robo.clickOn("#idButtonFinalizarVenda");
        aguardar(() -> "telaVendaFinalizada".equals(idDaTela()));
        String venda = texto("#idLabelNumeroVendaFinalizada").replaceAll("\\D", "");

        escolherNoMenu("#idMenuButtonGestao", "Listar Vendas");
        aguardar(() -> !robo.lookup("#idButtonAcessar").tryQuery().isEmpty());
        escrever("#idTextFieldCodigoVenda", venda);
        robo.clickOn("#idButtonAcessar");
        aguardar(() -> !robo.lookup("#idTableViewPagamentos").queryTableView().getItems().isEmpty());
        Set<String> impressosAntes = impressos();
        acionar(botao("Reimprimir comprovante"));
        assertEquals("Reimpressão realizada com sucesso!", fecharAlerta());
        esperarComprovanteImpresso(impressosAntes);
    }
}
