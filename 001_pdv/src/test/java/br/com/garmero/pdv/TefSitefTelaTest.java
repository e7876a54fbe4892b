/*
 * Exercises the TEF flow with SiTef as the partner, as ordered tests that build on each other.
 * Test 1 saves the SiTef terminal and store in settings, then checks the local configuration and
 * the pinpad message held by ActivateSitef.getClisitef(). Tests 2 and 3 sell a mug paid on credit,
 * then finalize it and reprint its TEF receipt from Listar Vendas. Test 4 refunds a
 * cash-plus-credit sale. Test 5 calls clisitefEvent directly with a menu command and answers
 * through the popup. The values ActivateSitef records from CliSiTef are compared with what the PDV
 * stored for each payment.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.garmero.pdv.AutoTEF.sitef.ActivateSitef;
import br.com.garmero.pdv.services.conexao.EmProducao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Window;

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
        // The first tab is selected so the SiTef fields are reachable before writing into them.
        robo.interact(() -> abas.getSelectionModel().select(abas.getTabs().get(0)));
        escrever("#idTextFieldNumeroTerminalPinPadSitef", "SE000001");
        escrever("#idTextFieldCodigoDaLojaSitef", "00000000");
        javafx.scene.Parent anterior = App.getScene().getRoot();
        acionar(robo.lookup("#idButtonSalvarSitef").queryButton());

        assertEquals("TEF configurado com sucesso!", fecharAlerta());
        esperarConfiguracoes(anterior);
        aguardar(() -> texto("#idLabelTEFConfigurado").equals("TEF CONFIGURADO E HABILITADO"));
        // The saved local configuration must name "Sitef" as the partner and have statusTEF set to
        // true.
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
        // The printed items are listed before paying so that esperarComprovanteImpresso can detect
        // the new receipt.
        Set<String> impressosAntes = impressos();
        pagarNoCredito("29,90");

        aguardar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 0,00"));
        // The first payment row is the credit payment, a JSONObject flagged tef.
        JSONObject pagamento = (JSONObject) robo.lookup("#idTableViewPagamentos").queryTableView().getItems().get(0);
        assertEquals("Cartão de Crédito", pagamento.getString("nome_forma_pgto"));
        assertTrue(pagamento.getBoolean("tef"));
        assertTrue(robo.lookup("#idTableViewPagamentos .check-box").queryAs(CheckBox.class).isSelected()); // a coluna TEF
        // o comprovante que a CliSiTef devolveu (campo 121) traz o valor que ela recebeu
        String viaCliente = ActivateSitef.getFieldsReceived().get(121);
        assertTrue(viaCliente.contains("CREDITO A VISTA\nVALOR: R$ 29,90"), viaCliente);
        // Field 134 returned by CliSiTef must match the acquirerTransactionKey stored on the
        // payment.
        assertEquals(ActivateSitef.getFieldsReceived().get(134), pagamento.getString("acquirerTransactionKey"));
        esperarComprovanteImpresso(impressosAntes);
    }

    @Test
    @Order(3)
    void listarVendasReimprimeOComprovanteTefDaVenda() throws Exception {
        // The sale paid in test 2 is finalized here, and its number is taken from the label with
        // every non-digit removed.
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

    @Test
    @Order(4)
    void estornarVendaEmDinheiroECreditoDevolveOsDoisECancelaAVenda() throws Exception {
        // uma caneca: R$ 10,00 em dinheiro e o resto no crédito pela CliSiTef (o caixa já está aberto)
        robo.clickOn("#idBotaoMenuBarVendas");
        aguardar(() -> "telaVendas".equals(idDaTela()));
        escrever("#idTextFieldIncluirProduto", "1");
        // Firing an ActionEvent on the product field adds product code 1, as Enter would.
        robo.interact(() -> robo.lookup("#idTextFieldIncluirProduto").queryTextInputControl().fireEvent(new ActionEvent()));
        aguardar(() -> robo.lookup("#idTableViewVendas").queryTableView().getItems().size() == 1);
        robo.clickOn("#idButtonAvancarEtapa");
        aguardar(() -> "telaVendasPagamentos".equals(idDaTela()) && texto("#idLabelFaltaReceberOuTroco").equals("R$ 29,90"));
        robo.clickOn("#idButtonDinheiro");
        aguardar(() -> "Dinheiro".equals(robo.lookup("#idComboBoxFormaPagamento").queryComboBox().getValue())); // valor em branco
        escrever("#idTextFieldValor", "10,00");
        acionar(robo.lookup("#idButtonSalvarPagamento").queryButton());
        // The cash payment leaves 29,90 − 10,00 = 19,90, and the missing save button shows that
        // the cash popup has closed.
        aguardar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 19,90") && robo.lookup("#idButtonSalvarPagamento").tryQuery().isEmpty());
        pagarNoCredito("19,90");
        aguardar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 0,00"));
        robo.clickOn("#idButtonFinalizarVenda");
        aguardar(() -> "telaVendaFinalizada".equals(idDaTela()));
        int venda = Integer.parseInt(texto("#idLabelNumeroVendaFinalizada").replaceAll("\\D", ""));

        escolherNoMenu("#idMenuButtonGestao", "Listar Vendas");
        aguardar(() -> !robo.lookup("#idButtonAcessar").tryQuery().isEmpty());
        escrever("#idTextFieldCodigoVenda", String.valueOf(venda));
        robo.clickOn("#idButtonAcessar");
        TableView<?> pagamentos = robo.lookup("#idTableViewPagamentos").queryTableView();
        aguardar(() -> pagamentos.getItems().size() == 2);

        // o estorno percorre os pagamentos do último ao primeiro: o crédito na CliSiTef, depois o dinheiro (devolução manual)
        acionar(botao("Estornar / cancelar venda"));
        // The refund raises several alerts in turn; each is read and closed with its first button,
        // and the loop waits for the window to close before looking for the next.
        aguardar(() -> pagamentos.getItems().size() < 2 && ocioso());
        List<String> alertas = new ArrayList<>();
        while (alertaAberto() != null) {
            Window janela = alertaAberto();
            DialogPane dialogo = (DialogPane) janela.getScene().getRoot();
            alertas.add(dialogo.getContentText());
            acionar((Button) dialogo.lookupButton(dialogo.getButtonTypes().get(0)));
            aguardar(() -> !janela.isShowing());
        }
        // Only the presence of both messages is checked, not the order in which they appear.
        assertTrue(alertas.contains("Pagamento cancelado com sucesso!"), alertas.toString());
        assertTrue(alertas.contains("Pagamento de Dinheiro no valor de R$ 10,00 reais.\nNecessário realizar a devolução manualmente."), alertas.toString());
        assertTrue(pagamentos.getItems().isEmpty(), pagamentos.getItems().toString());
        // The server must report the order itself as Cancelado.
        JSONObject pedido = api("pdv/estonar_vendas?cod_pedido=" + venda).getJSONObject("pedido");
        assertEquals("Cancelado", pedido.getString("status"));
    }

    @Test
    @Order(5)
    void menuDaSitefDevolveAOpcaoEscolhidaNoPopUp() throws Exception {
        // um menu (comando 21) que o PDV não responde sozinho: a resposta é a opção que o operador confirma
        ActivateSitef sitef = new ActivateSitef("localhost", "00000000", "SE000001", "");
        StringBuffer resposta = new StringBuffer();
        // clisitefEvent runs on another thread because it only returns after the operator confirms
        // a choice in the popup.
        CompletableFuture<Integer> evento = CompletableFuture.supplyAsync(
                () -> sitef.clisitefEvent(21, -1, 0, 0, "1:A Vista;2:Parcelado pela Loja;".getBytes(), resposta));
        aguardar(() -> robo.lookup((ComboBox<?> c) -> c.getItems().contains("2:Parcelado pela Loja")).tryQuery().isPresent());
        ComboBox<?> opcoes = robo.lookup((ComboBox<?> c) -> c.getItems().contains("2:Parcelado pela Loja")).query();
        // Index 1 is "2:Parcelado pela Loja", so the response buffer must receive "2" and the call
        // must return 0 within 10 seconds.
        robo.interact(() -> opcoes.getSelectionModel().select(1));
        acionar(robo.from(opcoes.getParent()).lookup((Button b) -> b.getText().contains("Confirmar")).query());
        assertEquals(0, evento.get(10, TimeUnit.SECONDS));
        assertEquals("2", resposta.toString());
    }
}
