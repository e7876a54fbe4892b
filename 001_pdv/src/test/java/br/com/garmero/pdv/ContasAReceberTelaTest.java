/*
 * Drives the accounts-receivable screens end to end as one ordered scenario. The JUnit
 * OrderAnnotation orderer runs the eight tests in sequence, and later tests start from the screen
 * and data an earlier one left behind, so they cannot run alone. Test 1 opens the cash register
 * through Gestão PDV. The middle tests list and filter accounts, add a movement, and receive two
 * of João's three installments with cash plus debit before printing the receipt. The last tests
 * print received accounts, apply a per-account discount and record a cheque. Screen values are
 * cross-checked against the server through api(...), and printing is detected by new files in the
 * cups-pdf output folder.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/** Contas a receber: lista e filtros, nova movimentação, detalhes do pedido, recebimento com duas formas e o comprovante. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContasAReceberTelaTest extends TelaTeste {

    @Test
    @Order(1)
    void abreOCaixaPelaGestaoPdv() throws Exception {
        entrarNoPainel();
        // a Gestão PDV lê as datas do caixa numa thread antes de preenchê-las (NPE assíncrono)
        WaitForAsyncUtils.autoCheckException = false;
        menu("Gestão PDV");
        // The condition combines the screen id, a visible open button and ocioso(), so the click
        // lands on a fully loaded Gestão PDV screen.
        esperar(() -> "telaGestaoPDV".equals(idDaTela()) && robo.lookup("#idButtonAbrirPdv").queryButton().isVisible() && ocioso());
        robo.clickOn("#idButtonAbrirPdv");
        // The button disappearing is taken as the sign that the register opened; the API check
        // below then expects conta.fechamento to be true on the server.
        esperar(() -> !robo.lookup("#idButtonAbrirPdv").queryButton().isVisible() && ocioso());
        // Exceptions gathered while the automatic check was off are discarded before it is turned
        // back on, so the next TestFX wait does not rethrow the asynchronous NPE.
        WaitForAsyncUtils.clearExceptions();
        WaitForAsyncUtils.autoCheckException = true;
        assertTrue(api("gestao").getJSONObject("conta").getBoolean("fechamento"));
    }

    @Test
    @Order(2)
    void listaAsContasEFiltraPorCliente() throws Exception {
        menu("Contas a Receber");
        esperar(() -> "telaContasAReceber".equals(idDaTela()) && ocioso());
        robo.clickOn("#idButtonPesquisarConta");
        // Before any filter, the list holds six accounts from the initial data.
        esperar(() -> tabela().getItems().size() == 6);

        // Filtering by João leaves his three installments of R$ 126,60 each, so the total is 3 ×
        // 126,60 = 379,80, both on screen and in the server's total_restante.
        pesquisarDoJoao(3);
        assertEquals("1003-1/3 1003-2/3 1003-3/3", documentos());
        assertEquals("Total Restante: R$ 379,80", texto("#idLabelTotalRestante"));
        assertEquals(379.80, api("contas_receber?nao_recebidas=true&eh_cliente=true&cod_cliente=2").getDouble("total_restante"));
    }

    @Test
    @Order(3)
    void novaMovimentacaoESalvaEListadaEntreAsRecebidas() throws Exception {
        // This test starts on the Contas a Receber screen left by test 2.
        robo.clickOn("#idButtonNovaMovimentacao");
        esperar(() -> "telaNovaMovimentacaoCR".equals(idDaTela()) && ocioso());
        robo.interact(() -> {
            // The combo values are set inside interact because controls may only be changed on the
            // JavaFX thread.
            robo.lookup("#idComboBoxTipoMovimentacao").queryComboBox().setValue("Outras receitas");
            robo.lookup("#idComboBoxFormaPagamento").queryComboBox().setValue("Dinheiro");
        });
        escrever("#idTextFieldDocumento", "AVULSO-1");
        escrever("#idTextFieldValorOrigem", "150,00");
        // Enter in the origin value recalculates the total field, which must show R$ 150,00.
        robo.clickOn("#idTextFieldValorOrigem").type(KeyCode.ENTER);
        assertEquals("R$ 150,00", texto("#idTextFieldValorTotal"));
        // The first save is expected to fail validation, because no DRE classification has been
        // chosen yet.
        robo.clickOn("#idButtonSalvarMovimentacao");
        // sem a classificação DRE escolhida, o campo é obrigatório
        esperar(() -> "Campo Obrigatório".equals(texto("#idLabelAlertaClassificacaoDRE")));
        robo.interact(() -> robo.lookup("#idComboBoxClassificacaoDRE").queryComboBox().setValue("Receita bruta de vendas"));
        robo.clickOn("#idButtonSalvarMovimentacao");
        assertEquals("Movimentação registrada com sucesso!", textoDoAlerta());
        responderAlerta("OK");
        // depois de salvar, a tela abre de novo, limpa
        esperar(() -> "Selecione".equals(robo.lookup("#idComboBoxTipoMovimentacao").queryComboBox().getValue()) && ocioso());

        menu("Contas a Receber");
        esperar(() -> "telaContasAReceber".equals(idDaTela()) && ocioso());
        // In "Recebidas" mode, the new movement is listed third, after the two CARNE documents,
        // with status Recebida and valor_pago 150, the JSON number without decimals.
        robo.interact(() -> robo.lookup("#idComboBoxBuscar").queryComboBox().setValue("Recebidas"));
        robo.clickOn("#idButtonPesquisarConta");
        esperar(() -> tabela().getItems().size() == 3);
        assertEquals("CARNE-0877 CARNE-0790 AVULSO-1", documentos());
        assertEquals("Recebida 150", tabela().getItems().get(2).getString("status") + " " + tabela().getItems().get(2).get("valor_pago"));
    }

    @Test
    @Order(4)
    void detalheDoPedidoESairComPagamentoAdicionadoPergunta() throws Exception {
        // The fields are cleared first so the filter by João shows his three open installments
        // again.
        robo.clickOn("#idButtonLimparCampos");
        pesquisarDoJoao(3);
        marcar("1003-1/3");
        marcar("1003-2/3");
        // Two of the three installments are marked, so the order screen must total 2 × 126,60 =
        // 253,20.
        robo.clickOn("#idButtonPagar");
        esperar(() -> "idTelaPedidoCompleto".equals(idDaTela()) && "R$ 253,20".equals(texto("#idLabelValorTotalLateralValores")));

        robo.clickOn(robo.lookup("Detalhes do pedido").queryButton());
        // The order popup shows order 1003 with its one product and all three receivable
        // installments, not only the two that were marked.
        esperar(() -> App.getScenePop().getWindow().isShowing() && "1003".equals(pop("#idTextFieldCodigo", TextField.class).getText()) && ocioso());
        assertEquals("João Pedro Lima", pop("#idTextFieldCliente", TextField.class).getText());
        assertEquals(1, pop("#idTableViewProdutos", TableView.class).getItems().size());
        assertEquals(3, pop("#idTableViewContasAReceber", TableView.class).getItems().size());
        robo.clickOn(pop("#idBotaoFechar", Button.class));

        robo.clickOn("#idButtonAvancar");
        esperar(() -> "idTelaRecebimentos".equals(idDaTela()) && "R$ 253,20".equals(texto("#idLabelFaltaReceber")));
        robo.clickOn("#idButtonDinheiro");
        esperar(() -> App.getScenePop().getWindow().isShowing());
        // A partial cash payment of 100,00 leaves 253,20 − 100,00 = 153,20 still to receive.
        robo.interact(() -> pop("#idTextFieldValor", TextField.class).setText("100,00"));
        salvarPagamento();
        esperar(() -> "R$ 153,20".equals(texto("#idLabelFaltaReceber")) && ocioso());
        // After a partial payment the popup stays open, so it is closed explicitly.
        robo.clickOn(pop("#idButtonFechar", Button.class));

        // Answering "Não" to the cancel question must keep the receipts screen and the one added
        // payment, which test 5 continues from.
        robo.clickOn("#idButtonCancelar");
        assertEquals("Deseja realmente cancelar o recebimento? Todos os pagamentos adicionados serão excluídos!", textoDoAlerta());
        responderAlerta("Não");
        assertEquals("idTelaRecebimentos", idDaTela());
        assertEquals(1, robo.lookup("#idTableViewRecebimentos").queryTableView().getItems().size());
    }

    @Test
    @Order(5)
    void recebeDuasParcelasComDuasFormasEImprimeOComprovante() throws Exception {
        robo.clickOn("#idButtonDebito");
        // The debit popup comes prefilled with the remaining 153,20, so saving it settles the
        // balance and the popup closes on its own.
        esperar(() -> App.getScenePop().getWindow().isShowing() && "R$ 153,20".equals(pop("#idTextFieldValor", TextField.class).getText()));
        robo.interact(() -> pop("#idComboBoxBandeira", ComboBox.class).setValue("Visa"));
        salvarPagamento();
        esperar(() -> "R$ 0,00".equals(texto("#idLabelFaltaReceber")) && !App.getScenePop().getWindow().isShowing() && ocioso());

        // The PDF names are taken before printing so that the new file can be isolated afterwards
        // by set difference.
        Set<String> antes = pdfs();
        robo.clickOn("#idButtonAvancar");
        esperar(() -> "telaRecebimentosPagamentoRealizado".equals(idDaTela()) && App.getScenePop().getWindow().isShowing());
        // The printer combo must default to "PDF" so the output lands in the folder that pdfs()
        // reads.
        esperar(() -> "PDF".equals(pop("#idComboBoxImpressoras", ComboBox.class).getValue()));
        robo.clickOn(pop("#idButtonImprimir", Button.class));
        assertEquals("Impressão finalizada!", textoDoAlerta());
        responderAlerta("OK");
        // Printing is asynchronous, so the test allows up to 60 seconds for a new file to appear.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> pdfs().size() > antes.size());
        Set<String> novos = pdfs();
        novos.removeAll(antes);
        assertTrue(novos.iterator().next().startsWith("Contas_A_Receber"), novos.toString());

        robo.clickOn("#idButtonVoltar");
        esperar(() -> "telaContasAReceber".equals(idDaTela()) && ocioso());
        // After paying two of three installments, only 1003-3/3 remains: 379,80 − 253,20 = 126,60.
        pesquisarDoJoao(1);
        assertEquals("1003-3/3", documentos());
        assertEquals("Total Restante: R$ 126,60", texto("#idLabelTotalRestante"));
        assertEquals(126.60, api("contas_receber?nao_recebidas=true&eh_cliente=true&cod_cliente=2").getDouble("total_restante"));
        // With nao_recebidas=false the server returns the received accounts; each paid installment
        // must report valor_restante 0, giving "1003-1/3 0 1003-2/3 0".
        JSONObject recebidas = api("contas_receber?nao_recebidas=false&eh_cliente=true&cod_cliente=2");
        assertEquals("1003-1/3 0 1003-2/3 0", String.join(" ", recebidas.getJSONArray("contas").toList().stream()
                .map(c -> ((java.util.Map<?, ?>) c).get("documento") + " " + ((java.util.Map<?, ?>) c).get("valor_restante")).toList()));
    }

    @Test
    @Order(6)
    void recebidasImprimeOComprovanteDasContasMarcadas() throws Exception {
        robo.clickOn("#idButtonLimparCampos");
        esperar(() -> texto("#idTextFieldPesquisarCliente").isEmpty() && ocioso());
        robo.interact(() -> robo.lookup("#idComboBoxBuscar").queryComboBox().setValue("Recebidas"));
        // Switching to "Recebidas" relabels the pay button to Imprimir and the date title to
        // Recebimento Inicial.
        assertEquals("Imprimir", texto("#idButtonPagar"));
        assertEquals("Recebimento Inicial", texto("#idLabelTituloVencimentoInicial"));
        robo.clickOn("#idButtonPesquisarConta");
        esperar(() -> documentos().contains("CARNE-0790") && documentos().contains("1003-1/3"));

        // a lista pesquisada de novo desmarca as contas: sem nenhuma marcada, o aviso do código
        marcar("CARNE-0790");
        robo.clickOn("#idButtonPesquisarConta");
        esperar(() -> documentos().contains("CARNE-0790") && ocioso());
        robo.clickOn("#idButtonPagar");
        esperar(() -> "Selecione primeiro uma conta para imprimir!".equals(texto("#idLabelAlerta")));

        // Two received accounts from different sources, a CARNE and an installment, are printed
        // together in one receipt.
        marcar("CARNE-0790");
        marcar("1003-1/3");
        Set<String> antes = pdfs();
        robo.clickOn("#idButtonPagar");
        esperar(() -> App.getScenePop().getWindow().isShowing() && "PDF".equals(pop("#idComboBoxImpressoras", ComboBox.class).getValue()));
        robo.clickOn(pop("#idButtonImprimir", Button.class));
        assertEquals("Impressão finalizada!", textoDoAlerta());
        responderAlerta("OK");
        // Only the arrival of a new PDF is checked here, not its name.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> pdfs().size() > antes.size());
    }

    @Test
    @Order(7)
    void descontoDeUmaContaValeContraOsValoresDelaMesma() throws Exception {
        robo.clickOn("#idButtonLimparCampos");
        // After clearing, the button reads "Receber" again, which means the list is back to open
        // accounts.
        esperar(() -> "Receber".equals(texto("#idButtonPagar")) && ocioso());
        robo.clickOn("#idButtonPesquisarConta");
        esperar(() -> documentos().contains("CARNE-0877") && documentos().contains("1004-1/1") && ocioso());
        // CARNE-0877: R$ 100,00 restantes, com juros e multa do atraso; 1004-1/1: R$ 350,00
        marcar("CARNE-0877");
        marcar("1004-1/1");
        robo.clickOn("#idButtonPagar");
        // Both accounts total 452,40, so CARNE-0877 weighs 452,40 − 350,00 = 102,40 once its late
        // charges are included.
        esperar(() -> "idTelaPedidoCompleto".equals(idDaTela()) && "R$ 452,40".equals(texto("#idLabelValorTotalLateralValores")) && ocioso());

        // R$ 200,00 de desconto cabem na conta de R$ 350,00 (passariam da outra, menor)
        TextField desconto = robo.lookup("#idVboxPedidoContasAReceber4 #idTextFieldValorDesconto").queryAs(TextField.class);
        robo.clickOn(desconto);
        robo.interact(() -> desconto.setText("200,00"));
        // The discount is only applied when focus leaves the field, so the test tabs out and waits
        // until the field has lost focus.
        robo.type(KeyCode.TAB);
        esperar(() -> !desconto.isFocused());
        // A fixed pause plus waitForFxEvents gives the recalculation time to reach the labels
        // before they are read.
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("R$ 200,00", texto("#idLabelDesconto"));
        assertEquals("R$ 150,00", texto("#idVboxPedidoContasAReceber4 #idLabelValorTotal"));
        // The side total falls by the discount: 452,40 − 200,00 = 252,40.
        assertEquals("R$ 252,40", texto("#idLabelValorTotalLateralValores"));

        // The test leaves without receiving, so 1004-1/1 stays open for test 8.
        robo.clickOn("#idButtonVoltar");
        esperar(() -> "telaContasAReceber".equals(idDaTela()) && ocioso());
    }

    @Test
    @Order(8)
    void chequeGuardaOCodigoDoBancoEscolhido() throws Exception {
        // The list is not cleared here, so it is still in open-accounts mode.
        robo.clickOn("#idButtonPesquisarConta");
        esperar(() -> documentos().contains("1004-1/1") && ocioso());
        marcar("1004-1/1");
        robo.clickOn("#idButtonPagar");
        esperar(() -> "idTelaPedidoCompleto".equals(idDaTela()) && "R$ 350,00".equals(texto("#idLabelValorTotalLateralValores")) && ocioso());
        robo.clickOn("#idButtonAvancar");
        esperar(() -> "idTelaRecebimentos".equals(idDaTela()) && "R$ 350,00".equals(texto("#idLabelFaltaReceber")));
        robo.clickOn("#idButtonOutro");
        esperar(() -> App.getScenePop().getWindow().isShowing() && ocioso());
        robo.interact(() -> pop("#idComboBoxFormaPagamento", ComboBox.class).setValue("Cheque"));
        // The bank combo only becomes visible after Cheque is chosen, so the test waits for it
        // before setting a value.
        esperar(() -> pop("#idComboBoxBanco", ComboBox.class).isVisible() && ocioso());
        robo.interact(() -> {
            pop("#idComboBoxBanco", ComboBox.class).setValue("Santander");
            pop("#idTextFieldValor", TextField.class).setText("50,00");
        });
        salvarPagamento();
        // A cheque of 50,00 leaves 350,00 − 50,00 = 300,00.
        esperar(() -> "R$ 300,00".equals(texto("#idLabelFaltaReceber")) && ocioso());
        // The payment is read back from the locally saved pending payments; the bank is stored as
        // the code "033", although the name was chosen in the combo.
        JSONObject cheque = new RepositorioArquivos().recuperandoPagamentosAdicionadosCR().getJSONArray("pagamentosAdicionados").getJSONObject(0);
        assertEquals("Cheque 033", cheque.getString("nome_forma_pgto") + " " + cheque.getString("banco"));
    }

    /** Escolhe o cliente João Pedro Lima pela pesquisa (F3) e pesquisa as contas dele. */
    static void pesquisarDoJoao(int linhas) throws Exception {
        // Opens the client search popup, expects exactly one match for "João", uses it, then waits
        // for `linhas` account rows and a filled total label.
        robo.clickOn("#idButtonPesquisarCliente");
        // getScenePop() is checked for null before its window is queried, since the popup scene
        // may not exist yet.
        esperar(() -> App.getScenePop() != null && App.getScenePop().getWindow().isShowing());
        robo.interact(() -> pop("#idTextFieldPesquisaCliente", TextField.class).setText("João"));
        robo.clickOn(pop("#idButtonPesquisarCliente", Button.class));
        esperar(() -> pop("#idTableViewPesquisarCliente", TableView.class).getItems().size() == 1);
        robo.clickOn(pop("#idButtonUtilizarSelecionado", Button.class));
        esperar(() -> "João Pedro Lima".equals(texto("#idTextFieldPesquisarCliente")));
        robo.clickOn("#idButtonPesquisarConta");
        esperar(() -> tabela().getItems().size() == linhas && !texto("#idLabelTotalRestante").isEmpty());
    }

    /** Escolhe um item do menu Gestão (o clique do robô num item de menu não dispara a ação sob o Xvfb). */
    static void menu(String item) {
        MenuButton gestao = robo.lookup("#idMenuButtonGestao").queryAs(MenuButton.class);
        // The MenuItem is fired on the JavaFX thread; findFirst().get() throws
        // NoSuchElementException when no item has that text.
        robo.interact(() -> gestao.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().get().fire());
    }

    /** Marca a caixa da conta com este documento na lista. */
    static void marcar(String documento) {
        // Only row cells that currently exist in the table are scanned, and only those whose item
        // is a JSONObject with the given documento; get() throws if none matches.
        TableRow<?> linha = robo.lookup(".table-row-cell").queryAllAs(TableRow.class).stream()
                .filter(r -> r.getItem() instanceof JSONObject && documento.equals(((JSONObject) r.getItem()).getString("documento")))
                .findFirst().get();
        // The click goes to the check box inside that row, not to the row itself.
        robo.clickOn(robo.from(linha).lookup(".check-box").queryAs(CheckBox.class));
    }

    /** Enter no valor aciona "Salvar pagamento", o botão padrão (a altura que o código dá ao pop-up deixa o botão fora da vista). */
    static void salvarPagamento() {
        // fire() runs the button's action on the JavaFX thread without any mouse click.
        robo.interact(() -> pop("#idButtonSalvarPagamento", Button.class).fire());
    }

    /** Clica no botão do Alert aberto que tem este texto. */
    static void responderAlerta(String botao) {
        DialogPane dp = (DialogPane) alertaAberto().getScene().getRoot();
        // Each ButtonType of the alert's DialogPane is mapped to its button, and the one whose
        // label equals `botao` is clicked; get() throws if no label matches.
        robo.clickOn(dp.getButtonTypes().stream().map(dp::lookupButton).filter(b -> botao.equals(((Button) b).getText())).findFirst().get());
    }

    /** Nó da janela de pop-up aberta. */
    static <T extends Node> T pop(String seletor, Class<T> tipo) {
        // The lookup starts at the popup scene root, so ids that also exist on the main screen,
        // such as idButtonPesquisarCliente, resolve to the popup's node.
        return robo.from(App.getScenePop().getRoot()).lookup(seletor).queryAs(tipo);
    }

    @SuppressWarnings("unchecked")
    static TableView<JSONObject> tabela() {
        // The table rows are JSONObjects, so the raw TableView is cast unchecked.
        return robo.lookup("#idTableViewContasAReceber").queryAs(TableView.class);
    }

    static String documentos() {
        // Joins the documento of every row, in table order, with single spaces; tests compare the
        // result as one string.
        return String.join(" ", tabela().getItems().stream().map(c -> c.getString("documento")).toList());
    }

    static Set<String> pdfs() {
        // File.list returns null when the folder is missing, which is treated here as no files;
        // the set is a mutable HashSet so callers can removeAll on it.
        String[] nomes = new File("/var/spool/cups-pdf/saida").list();
        return new HashSet<>(Arrays.asList(nomes == null ? new String[0] : nomes));
    }

}
