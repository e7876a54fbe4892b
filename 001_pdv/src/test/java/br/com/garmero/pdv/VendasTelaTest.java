package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.garmero.pdv.commons.PopUpController;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/** A tela de vendas com o caixa aberto: produtos, quantidade, desconto, venda salva e carregada de volta. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VendasTelaTest extends TelaTeste {

    @BeforeAll
    static void caixaAbertoEVendas() throws Exception {
        // o caixa é aberto direto no stand-in: abrir pela tela é o caminho de GestaoPDVTelaTest
        assertEquals("PDV aberto com sucesso!", api("POST", "gestao", null).getString("mensagem"));
        entrarNoPainel();
        GestaoPDVTelaTest.clicarEmVendas();
        assertEquals("telaVendas", idDaTela());
    }

    /**
     * queryAs only takes the raw TableView class, so the generic type is unchecked.
     */
    @SuppressWarnings("unchecked")
    static TableView<JSONObject> tabela(String seletor) {
        return robo.lookup(seletor).queryAs(TableView.class);
    }

    /** Nome e quantidade de cada linha da tabela da venda. */
    static List<String> itens() {
        // stripTrailingZeros turns a quantity of 3.000 into 3, and toPlainString keeps 30 as "30"
        // instead of "3E+1".
        return tabela("#idTableViewVendas").getItems().stream()
                .map(p -> p.getString("nome") + " x" + p.getBigDecimal("quantidade").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    /** Edita uma célula da tabela como o usuário: clique, clique duplo, o valor, Enter. */
    static void editarCelula(String tabela, int linha, int coluna, String valor) throws Exception {
        TableView<JSONObject> t = tabela(tabela);
        // TableView only creates cells for visible rows, so the row is scrolled into view before
        // its cell is looked up.
        robo.interact(() -> t.scrollTo(linha));
        Node celula = robo.from(t).lookup(".table-row-cell").nth(linha).lookup(".table-cell").nth(coluna).query();
        robo.clickOn(celula); // a tabela da venda, ao ganhar o foco sem linha escolhida, seleciona a primeira
        // The double click starts the edit. The editor's TextField only exists after that, hence
        // the wait.
        robo.doubleClickOn(celula);
        esperar(() -> robo.lookup(tabela + " .text-field").tryQuery().isPresent());
        TextField campo = robo.lookup(tabela + " .text-field").queryAs(TextField.class);
        // The text is set on the FX thread. Enter then commits the edit.
        robo.interact(() -> campo.setText(valor));
        robo.type(KeyCode.ENTER);
    }

    /**
     * Sem gerenciador de janelas (Xvfb), o foco do teclado do X não volta sozinho à janela principal
     * quando um pop-up se fecha; um gerenciador faria isso.
     */
    static void voltarFocoAJanela() throws Exception {
        // Focus is requested only after the pop-up stage is gone; while it is showing, it could
        // keep the focus.
        esperar(() -> !PopUpController.getPopUpStage().isShowing());
        robo.interact(() -> App.getStage().requestFocus());
    }

    /** Fecha o Alert aberto pelo seu primeiro botão. */
    static void fecharAlerta() throws Exception {
        // The Alert's scene root is its DialogPane, and each ButtonType maps to one button node.
        DialogPane d = (DialogPane) alertaAberto().getScene().getRoot();
        robo.clickOn(d.lookupButton(d.getButtonTypes().get(0)));
        esperar(() -> alertaAberto() == null);
    }

    static void enter(String seletor) {
        robo.clickOn(seletor);
        robo.type(KeyCode.ENTER);
    }

    @Test
    @Order(1)
    void vendaComDoisProdutosQuantidadeEDesconto() throws Exception {
        // por código
        escrever("#idTextFieldIncluirProduto", "1");
        enter("#idTextFieldIncluirProduto");
        esperar(() -> itens().size() == 1);

        // pelo nome, no pop-up de pesquisa
        robo.clickOn("#idButtonVendasPesquisar");
        esperar(() -> robo.lookup("#idTextFieldMomeMarcaCod").tryQuery().isPresent());
        escrever("#idTextFieldMomeMarcaCod", "pano de prato");
        robo.clickOn("#idButtonPesquisarProdutos");
        esperar(() -> tabela("#idTableViewPesquisarProdutos").getItems().size() == 1);
        // Column 8 is the quantity, as the check on the next line shows.
        editarCelula("#idTableViewPesquisarProdutos", 0, 8, "2");
        esperar(() -> tabela("#idTableViewPesquisarProdutos").getItems().get(0).optInt("quantidade") == 2);
        robo.clickOn("#idButtonAdicionarProdutos");
        esperar(() -> itens().size() == 2);
        robo.clickOn("#idBotaoFecharAdicionarProdutos");
        voltarFocoAJanela();

        // a quantidade da caneca passa a 3, e o desconto de R$ 10,00
        editarCelula("#idTableViewVendas", 1, 6, "3");
        esperar(() -> itens().contains("Caneca de porcelana 300 ml x3"));
        escrever("#idTextFieldVendasDesconto", "10,00");
        enter("#idTextFieldVendasDesconto");

        // 3 x 29,90 + 2 x 12,90 = 115,50; menos 10,00 = 105,50
        esperar(() -> texto("#idLabelVendasValorTotal").contains("105,50"));
        // The caneca, added first by code, is in row 1 below the pano, so the newest item is at
        // the top. This is why the quantity edit above targets row 1.
        assertEquals(List.of("Pano de prato de algodão x2", "Caneca de porcelana 300 ml x3"), itens());
        assertEquals("R$ 115,50", texto("#idLabelVendasSubTotal"));
        // Counts lines, not units: 2 rows, not 5.
        assertEquals("2", texto("#idLabelVendasItens"));
    }

    @Test
    @Order(2)
    void descontoAcimaDoLimiteMostraAMensagem() throws Exception {
        // com a permissão de gestão (30) do usuário, o limite do desconto é o subtotal
        escrever("#idTextFieldVendasDesconto", "115,51");
        enter("#idTextFieldVendasDesconto");
        esperar(() -> "Desconto é muito alto".equals(texto("#idLabelAlertaDesconto")));
        // The rejected discount is not applied, so the total still reflects the earlier 10,00.
        assertEquals("R$ 105,50", texto("#idLabelVendasValorTotal"));

        // Restores 10,00 so that test 3 saves the same 105,50 sale.
        escrever("#idTextFieldVendasDesconto", "10,00");
        enter("#idTextFieldVendasDesconto");
        esperar(() -> texto("#idLabelAlertaDesconto").isEmpty());
    }

    @Test
    @Order(3)
    void salvaLimpaATelaECarregaAVendaDeVolta() throws Exception {
        robo.clickOn("#idButtonSalvarVenda");
        assertEquals("Venda salva com sucesso!", textoDoAlerta());
        fecharAlerta();
        esperar(() -> itens().isEmpty() && "R$ 0,00".equals(texto("#idLabelVendasValorTotal")));

        robo.clickOn("#idButtonCarregarVenda");
        esperar(() -> robo.lookup("#idTableViewVendasSalvar").tryQuery().isPresent()
                && tabela("#idTableViewVendasSalvar").getItems().size() == 1);
        robo.clickOn(robo.from(tabela("#idTableViewVendasSalvar")).lookup(".table-row-cell").nth(0).<Node>query());
        robo.clickOn("#idBotãoContinuarVendaSalva");

        esperar(() -> itens().size() == 2);
        assertEquals(List.of("Pano de prato de algodão x2", "Caneca de porcelana 300 ml x3"), itens());
        esperar(() -> texto("#idLabelVendasValorTotal").contains("105,50"));
        assertEquals("R$ 10,00", texto("#idTextFieldVendasDesconto"));
    }

    @Test
    @Order(4)
    void cliqueNumaLinhaComOFocoForaDaTabelaFicaNessaLinha() throws Exception {
        // Moving the focus outside the table first keeps the "select the first row on focus"
        // behaviour from taking over the click.
        robo.clickOn("#idTextFieldIncluirProduto");
        robo.clickOn(robo.from(tabela("#idTableViewVendas")).lookup(".table-row-cell").nth(1).<Node>query());
        // The selection is read only after the click's events have been processed on the FX
        // thread.
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(1, tabela("#idTableViewVendas").getSelectionModel().getSelectedIndex());
    }
}
