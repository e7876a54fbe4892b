/*
 * Exercises accounts payable and transfers against the server's seed data. A one-time setup logs
 * in and opens today's cash register. Six ordered tests then list and filter bills, enter a
 * two-installment purchase, pay one supplier's bill, move cash to the safe, and check the
 * empty-value and clear-fields cases. Tests share state: test 2 adds documents that later lists
 * include, test 3 zeroes Copel's balance, and test 5 reuses the transfer screen test 4 left open.
 * Balances are read straight from the server by saldo and compared as BigDecimal at scale 2.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/** Contas a pagar (lista, nova movimentação, pagamento) e transferências, pelas telas, contra o stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContasAPagarTelaTest extends TelaTeste {

    /**
     * Full name the Distribuidora search is expected to fill in; lancarParcela asserts it.
     */
    private static final String FORNECEDOR = "Distribuidora Paraná de Utilidades Ltda";
    /**
     * Label of the PIX method, used both in the combos and as forma_pgto in the server balances.
     */
    private static final String PIX = "Pagamento Instantâneo (PIX)";

    /** Entra e abre o caixa de hoje pela tela Gestão PDV (pagamentos e transferências exigem o caixa aberto). */
    @BeforeAll
    static void entrarEAbrirOCaixa() throws Exception {
        entrarNoPainel();
        menu("Gestão PDV", "telaGestaoPDV");
        robo.clickOn("#idButtonAbrirPdv");
        // Waiting for the success text makes sure the register is open before any test records a
        // payment.
        esperar(() -> "PDV aberto com sucesso!".equals(texto("#idLabelAlertaPDV")));
    }

    @Test
    @Order(1)
    void listaAsContasDoSeedEFiltraPorFornecedor() throws Exception {
        menu("Contas a Pagar", "telaContasAPagar");
        pesquisarContas();
        // Exact list and order of the five seed documents before any filter.
        assertEquals(List.of("NF 4398", "Fatura energia", "NF 4521", "Aluguel loja", "NF 4533"), documentos());

        filtrarPorFornecedor("Distribuidora");
        assertEquals(List.of("NF 4398", "NF 4521", "NF 4533"), documentos());
        assertEquals("Total Restante: R$ 3.390,00", texto("#idLabelTotalRestante"));
    }

    @Test
    @Order(2)
    void novaMovimentacaoEmDuasParcelasComPesquisaDeFornecedor() throws Exception {
        robo.clickOn("#idButtonNovaMovimentacao");
        esperar(() -> "telaNovaMovimentacaoCP".equals(idDaTela()));
        // Salvar com o foco num campo de valor e os obrigatórios vazios: os avisos aparecem já no primeiro clique
        esperar(() -> robo.lookup("#idComboBoxTipoMovimentacao").queryAs(ComboBox.class).getItems().size() > 1);
        // Focus is put in a value field before Save; the pause and waitForFxEvents let focus and
        // validation handlers finish before the warning is checked.
        robo.clickOn("#idTextFieldValorMulta");
        robo.clickOn("#idButtonSalvarMovimentacao");
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(robo.lookup("#idLabelAlertaDocumento").queryLabeled().isVisible());
        assertEquals("Campo Obrigatório!", texto("#idLabelAlertaDocumento"));

        // The empty second argument makes saldo read the register's balances.
        BigDecimal caixa = saldo(PIX, "");
        // Origin 45 plus fine 2 gives a total of 47, shown negative as an outgoing amount, and the
        // register's PIX balance must drop by exactly 47.00.
        lancarParcela("NF 7001 1/2", "45", "2", "-R$ 47,00");
        assertEquals(caixa.subtract(new BigDecimal("47.00")), saldo(PIX, ""));
        // No fine here, so the total equals the origin of 50.
        lancarParcela("NF 7001 2/2", "50", "", "-R$ 50,00");

        menu("Contas a Pagar", "telaContasAPagar");
        filtrarPorFornecedor("Distribuidora");
        // The list is passed as the failure message so a missing document shows what was found.
        assertTrue(documentos().containsAll(List.of("NF 7001 1/2", "NF 7001 2/2")), documentos().toString());
    }

    @Test
    @Order(3)
    void pagaUmaContaEOTotalEmAbertoBaixa() throws Exception {
        menu("Contas a Pagar", "telaContasAPagar");
        filtrarPorFornecedor("Copel");
        // Copel's open total before paying, in the screen's R$ format with a comma for decimals.
        assertEquals("Total Restante: R$ 389,45", texto("#idLabelTotalRestante"));

        // Marks the first check box in the table, which after the filter belongs to a Copel bill.
        robo.clickOn(robo.lookup("#idTableViewContasAPagar .check-box").queryAs(CheckBox.class));
        robo.clickOn("#idButtonPagar");
        esperar(() -> "idTelaPedidoContasAPagarCompleto".equals(idDaTela()));
        // Waits for the payment screen to build its #valor nodes before advancing.
        esperar(() -> !robo.lookup("#valor").queryAll().isEmpty());
        robo.clickOn("#idButtonAvancar");
        esperar(() -> "telaPagamentoRealizado".equals(idDaTela()));
        robo.clickOn("Voltar para Contas a Pagar");
        esperar(() -> "telaContasAPagar".equals(idDaTela()));

        filtrarPorFornecedor("Copel");
        assertEquals("Total Restante: R$ 0,00", texto("#idLabelTotalRestante"));
        JSONObject contas = api("contas_pagar?eh_fornecedor=true&cod_fornecedor=2");
        // signum compares with zero whatever the scale, so 0 and 0.00 both pass.
        assertEquals(0, contas.getBigDecimal("total_restante").signum());
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void transfereDoCaixaParaOCofre() throws Exception {
        // ?cod_conta=2 reads the account this test expects to receive transfers to the store safe;
        // with no argument, the register.
        BigDecimal caixa = saldo("Dinheiro", ""), cofre = saldo("Dinheiro", "?cod_conta=2");
        menu("Transferências", "telaTransferencia");
        telaDeTransferenciaCarregada();
        escolher("#idComboBoxFormaPagamento", "Dinheiro");
        escolher("#idComboBoxContaDestino", "Cofre da loja");
        escrever("#idTextFieldValor", "40,00");
        robo.clickOn("#idButtonTransferir");

        assertEquals("Transferência realizada com sucesso!", textoDoAlerta());
        confirmarAlerta();
        // Also confirms the screen reloaded before balances are read again.
        esperar(() -> "0,00".equals(texto("#idTextFieldValor"))); // a tela se recarrega
        BigDecimal caixaDepois = saldo("Dinheiro", "");
        assertEquals(caixa.subtract(new BigDecimal("40.00")), caixaDepois);
        assertEquals(cofre.add(new BigDecimal("40.00")), saldo("Dinheiro", "?cod_conta=2"));
        // e a tela recarregada mostra o novo saldo do caixa
        TableView<JSONObject> saldos = robo.lookup("#idTableViewSaldosTotais").queryAs(TableView.class);
        // The table refills after the reload, so this waits for the Dinheiro row before reading
        // it.
        esperar(() -> saldos.getItems().stream().anyMatch(l -> "Dinheiro".equals(l.optString("forma_pgto"))));
        JSONObject dinheiro = saldos.getItems().stream().filter(l -> "Dinheiro".equals(l.optString("forma_pgto"))).findFirst().get();
        // The second column shows the amount with R$ and a comma for decimals, for example 160.00
        // as R$ 160,00. The scale-2 value from saldo keeps both decimals.
        assertEquals("R$ " + caixaDepois.toPlainString().replace('.', ','), saldos.getColumns().get(1).getCellData(dinheiro));
    }

    @Test
    @Order(5)
    void transferenciaSemValorMostraAMensagem() throws Exception {
        // Runs on the transfer screen test 4 left after its reload.
        telaDeTransferenciaCarregada();
        BigDecimal caixa = saldo("Dinheiro", "");
        escolher("#idComboBoxFormaPagamento", "Dinheiro");
        escolher("#idComboBoxContaDestino", "Cofre da loja");
        escrever("#idTextFieldValor", "");
        robo.clickOn("#idButtonTransferir");

        esperar(() -> robo.lookup("#idLabelAlertaValor").queryLabeled().isVisible());
        assertEquals("Valor inválido!", texto("#idLabelAlertaValor"));
        assertEquals("Informe todos os campos obrigatórios!", texto("#idLabelAlerta"));
        // An unchanged balance shows the empty value moved nothing.
        assertEquals(caixa, saldo("Dinheiro", ""));
    }

    @Test
    @Order(6)
    void limparCamposNaoPoeNoPagamentoUmaContaSemMarca() throws Exception {
        menu("Contas a Pagar", "telaContasAPagar");
        filtrarPorFornecedor("Distribuidora");
        // Filtering marks no rows, so the Pay button stays hidden.
        assertFalse(robo.lookup("#idButtonPagar").query().isVisible());

        // limpar os campos não esvazia a lista, e nenhuma conta foi marcada: o botão Pagar fica escondido
        robo.clickOn("#idButtonLimparCampos");
        esperar(() -> texto("#idTextFieldPesquisarCliente").isEmpty() && !robo.lookup("#idTextFieldPesquisarCliente").query().isDisable());
        assertFalse(tabela().getItems().isEmpty());
        assertFalse(robo.lookup("#idButtonPagar").query().isVisible());
    }

    // ---------- passos ----------

    private static void menu(String item, String tela) throws Exception {
        // o item do menu é acionado como num clique (o robô não acerta o pop-up do MenuButton no Xvfb)
        Object anterior = App.getScene().getRoot();
        robo.interact(() -> robo.lookup("#idMenuButtonGestao").queryAs(MenuButton.class).getItems().stream()
                .filter(i -> item.equals(i.getText())).findFirst().get().fire());
        // Requiring a new root as well as the id makes the wait hold even when the same screen is
        // chosen again.
        esperar(() -> App.getScene().getRoot() != anterior && tela.equals(idDaTela()));
    }

    /** Espera a tela preencher os combos (as contas de destino são preenchidas duas vezes, a segunda por uma thread). */
    private static void telaDeTransferenciaCarregada() throws Exception {
        esperar(() -> robo.lookup("#idComboBoxFormaPagamento").queryAs(ComboBox.class).getItems().contains("Dinheiro")
                && robo.lookup("#idComboBoxContaDestino").queryAs(ComboBox.class).getItems().contains("Cofre da loja"));
        // The pause lets the threaded second fill replace the items, so escolher works against the
        // final list.
        Thread.sleep(500);
        esperar(() -> robo.lookup("#idComboBoxContaDestino").queryAs(ComboBox.class).getItems().contains("Cofre da loja"));
    }

    private static void escolher(String seletor, String item) {
        // Selection goes through interact so it runs on the FX thread.
        robo.interact(() -> robo.lookup(seletor).queryAs(ComboBox.class).getSelectionModel().select(item));
    }

    private static void confirmarAlerta() {
        // The open alert's scene root is its DialogPane.
        DialogPane dialogo = (DialogPane) alertaAberto().getScene().getRoot();
        // Fires the first button type rather than matching by text.
        robo.interact(() -> ((Button) dialogo.lookupButton(dialogo.getButtonTypes().get(0))).fire());
    }

    @SuppressWarnings("unchecked")
    private static TableView<JSONObject> tabela() {
        return robo.lookup("#idTableViewContasAPagar").queryAs(TableView.class);
    }

    private static List<String> documentos() {
        // getString throws if a row has no documento key.
        return tabela().getItems().stream().map(c -> c.getString("documento")).collect(Collectors.toList());
    }

    private static void pesquisarContas() throws Exception {
        // Clearing first keeps the wait below from passing on old rows; a search that returns
        // nothing makes it time out.
        robo.interact(() -> tabela().getItems().clear());
        robo.clickOn("#idButtonPesquisarContas");
        esperar(() -> !tabela().getItems().isEmpty());
    }

    /** Pesquisa o fornecedor pelo pop-up da tela e usa o primeiro encontrado. */
    private static void escolherFornecedor(String campo, String botao, String nome) throws Exception {
        escrever(campo, nome);
        robo.clickOn(botao);
        esperar(() -> robo.lookup("#idTableViewPesquisarCliente").tryQuery().isPresent()
                && !robo.lookup("#idTableViewPesquisarCliente").queryAs(TableView.class).getItems().isEmpty());
        // Always takes the first match, so the search text must put the wanted supplier first.
        robo.clickOn(robo.lookup("#idTableViewPesquisarCliente .table-row-cell").nth(0).queryAs(javafx.scene.Node.class));
        robo.clickOn("#idButtonUtilizarSelecionado");
        // The field turns disabled once a supplier is applied, which serves as the done signal.
        esperar(() -> robo.lookup(campo).query().isDisable());
    }

    private static void filtrarPorFornecedor(String nome) throws Exception {
        escolherFornecedor("#idTextFieldPesquisarCliente", "#idButtonPesquisarCliente", nome);
        pesquisarContas();
    }

    /** Uma parcela: despesa em PIX para o fornecedor, com valor de origem e multa, salva pela tela. */
    private static void lancarParcela(String documento, String origem, String multa, String total) throws Exception {
        // The screen reloads after each save, so its options are awaited again.
        esperar(() -> robo.lookup("#idComboBoxTipoMovimentacao").queryAs(ComboBox.class).getItems().size() > 1);
        escolher("#idComboBoxTipoMovimentacao", "Compra de mercadorias");
        escolher("#idComboBoxClienteFornecedor", "Fornecedor");
        escolherFornecedor("#idTextFieldCliente", "#idButtonPesquisarCliente", "Distribuidora");
        assertEquals(FORNECEDOR, texto("#idTextFieldCliente"));
        escrever("#idTextFieldDocumento", documento);
        escolher("#idComboBoxFormaPagamento", PIX);
        escolher("#idComboBoxClassificacaoDRE", "Custo das mercadorias vendidas");
        // Each click moves focus on. Leaving the fine field for the interest field makes the
        // screen recompute the total checked below.
        robo.clickOn("#idTextFieldValorOrigem");
        escrever("#idTextFieldValorOrigem", origem);
        robo.clickOn("#idTextFieldValorMulta");
        escrever("#idTextFieldValorMulta", multa);
        robo.clickOn("#idTextFieldValorJuros");
        assertEquals(total, texto("#idTextFieldValorTotal"));
        robo.clickOn("#idButtonSalvarMovimentacao");
        assertEquals("Movimentação registrada com sucesso!", textoDoAlerta());
        confirmarAlerta();
        // depois de salvar, a tela se recarrega vazia para a próxima movimentação
        esperar(() -> texto("#idTextFieldDocumento").isEmpty());
    }

    // ---------- stand-in ----------

    /** Saldo da forma no stand-in: do caixa, ou da conta pedida (?cod_conta=N). */
    private static BigDecimal saldo(String forma, String conta) throws Exception {
        // Walks the dados array of saldos_tot and returns the first entry whose forma_pgto
        // matches.
        for (Object o : api("transferencias" + conta).getJSONObject("saldos_tot").getJSONArray("dados")) {
            if (forma.equals(((JSONObject) o).getString("forma_pgto"))) {
                // setScale(2) makes equals with values like 47.00 work, since BigDecimal equality
                // counts scale. It throws if the value has more than two decimals.
                return ((JSONObject) o).getBigDecimal("valor").setScale(2);
            }
        }
        // A method with no entry counts as 0.00.
        return BigDecimal.ZERO.setScale(2);
    }
}
