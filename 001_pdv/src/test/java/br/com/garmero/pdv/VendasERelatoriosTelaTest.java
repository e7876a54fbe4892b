/*
 * Checks the sales list, the cash tape, the movements report and the product export through the
 * real screens, in a fixed order. @BeforeAll opens the register with POST gestao, creates two
 * finalized sales through the API and keeps their order numbers in static fields. The tests open
 * both sales, reject an unknown number, total and print the day's cash tape, export movements to
 * XLS and read the file back with jxl. They then refund the PIX sale and check that the day's PIX
 * total drops to zero while cash stays at 59,80. Helpers open menus on the JavaFX thread, read
 * table rows as text and find the Swing file chooser.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Listar vendas (DetalhesVendas), Fita de Caixa, Movimentações e Exportar Produtos, pelas telas reais.
 * As duas vendas finalizadas são criadas direto na API do stand-in: 2 canecas em dinheiro e 1 toalha em PIX.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VendasERelatoriosTelaTest extends TelaTeste {

    private static int vendaDinheiro, vendaPix;

    @BeforeAll
    static void duasVendasFinalizadas() throws Exception {
        // The register must open successfully before any sale is posted.
        assertTrue(api("POST", "gestao", new JSONObject()).getBoolean("sucesso"));
        // Product 1, quantity 2, payment form 1 for 59.80 = 2 × 29,90; the screens show form 1 as
        // Dinheiro and form 2 as PIX.
        vendaDinheiro = vender(1, 2, 1, "59.80");
        vendaPix = vender(6, 1, 2, "49.90");
        entrarNoPainel();
    }

    @Test
    @Order(1)
    void oNumeroDoPedidoAbreAVendaComItensEPagamentos() throws Exception {
        menu("#idMenuButtonGestao", "Listar Vendas");
        abrirVenda(vendaDinheiro, "Caneca de porcelana 300 ml");

        TableView<?> itens = robo.lookup("#idTableViewVendas").queryTableView();
        // Cells in column order: item, code, brand, description, quantity "2,000", unit, unit
        // price 29,90 and total 59,80.
        assertEquals(List.of("1", "CAN-300", "Garmero", "Caneca de porcelana 300 ml", "2,000", "UN", "29,90", "59,80"), linha(itens, 0));
        // The payment date is today in dd/MM/yyyy, followed by an empty column and "false".
        assertEquals(List.of("Dinheiro", LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), "R$ 59,80", "", "false"),
                linha(robo.lookup("#idTableViewPagamentos").queryTableView(), 0));
        assertEquals("Operador Garmero", texto("#idTexTFieldUsuario"));
        reimprimirSemTefLiberaATela();
    }

    @Test
    @Order(2)
    void buscarOutraVendaMostraASegundaComSeuTotal() throws Exception {
        robo.clickOn("Buscar outra venda");
        abrirVenda(vendaPix, "Toalha de banho 70x140");

        List<String> pagamento = linha(robo.lookup("#idTableViewPagamentos").queryTableView(), 0);
        // Only the name and the amount are compared; the date in column 1 is skipped.
        assertEquals(List.of("Pagamento Instantâneo (PIX)", "R$ 49,90"), List.of(pagamento.get(0), pagamento.get(2)));
        reimprimirSemTefLiberaATela();
    }

    @Test
    @Order(3)
    void numeroInexistenteMostraAMensagemDoServidor() throws Exception {
        robo.clickOn("Buscar outra venda");
        esperar(() -> !robo.lookup("#idButtonAcessar").tryQuery().isEmpty());
        escrever("#idTextFieldCodigoVenda", "999999");
        robo.clickOn("#idButtonAcessar");
        // The alert shows the server's message for an order that does not exist.
        assertEquals("Pedido 999999 não encontrado.", fecharAlerta());
    }

    @Test
    @Order(4)
    void fitaDeCaixaDoDiaSomaAsVendasPorForma() throws Exception {
        menu("#idMenuButtonRelatorios", "Fita de Caixa");
        esperar(() -> "telaFitaDeCaixa".equals(idDaTela()));
        robo.clickOn("Totalizador Diário");
        // Generating waits until the date picker has been filled with a date.
        esperar(() -> robo.lookup("#idDatePickerDataTotalizadorDiario").tryQuery().map(d -> ((DatePicker) d).getValue() != null).orElse(false));
        robo.clickOn("#idBotaoGerarResumoTotalizadorDiario");

        TableView<?> movs = robo.lookup("#idTableViewMovimentacoes").queryTableView();
        // One row per payment form used that day: cash and PIX.
        esperar(() -> movs.getItems().size() == 2);
        assertEquals(List.of("Tipo de movimentação", "Forma de pagamento", "Valor"), movs.getColumns().stream().map(TableColumn::getText).toList());
        assertEquals(List.of("Receita - Venda de produtos", "Dinheiro", "R$ 59,80"), linha(movs, 0));
        assertEquals(List.of("Receita - Venda de produtos", "Pagamento Instantâneo (PIX)", "R$ 49,90"), linha(movs, 1));
    }

    @Test
    @Order(5)
    void fitaDeCaixaDoDiaImprime() throws Exception {
        File saida = new File("/var/spool/cups-pdf/saida");
        // requireNonNull fails here if the output folder is missing; the names taken before
        // printing are used to tell the new file apart.
        List<String> antes = List.of(Objects.requireNonNull(saida.list()));
        robo.clickOn("Movimentações Diárias");
        robo.clickOn("#idBotaoImprimirFitaCaixaMovimentacoesDiarias");
        esperar(() -> !robo.lookup("#idButtonImprimir").tryQuery().isEmpty()
                && "PDF".equals(robo.lookup("#idComboBoxImpressoras").queryComboBox().getValue()));
        robo.clickOn("#idButtonImprimir");

        assertEquals("Impressão finalizada!", fecharAlerta());
        esperar(() -> Stream.of(saida.list()).anyMatch(f -> !antes.contains(f) && f.contains("Fita_de_Caixa")));
    }

    @Test
    @Order(6)
    void movimentacoesListaAsDoDiaEExportaParaXls() throws Exception {
        menu("#idMenuButtonRelatorios", "Movimentações");
        esperar(() -> "telaMovimentacoes".equals(idDaTela())
                && robo.lookup("#idDatePickerDataInicio").tryQuery().map(d -> ((DatePicker) d).getValue() != null).orElse(false));
        robo.clickOn("#idButtonGerarRelatorio");
        TableView<?> tabela = robo.lookup("#idTableViewMovimentacoes").queryTableView();
        esperar(() -> tabela.getItems().size() == 2);
        // The first three columns are type, client "Consumidor" and document "Pedido N".
        assertEquals(List.of("Receita - Venda de produtos", "Consumidor", "Pedido " + vendaDinheiro), linha(tabela, 0).subList(0, 3));
        assertEquals("Pedido " + vendaPix, linha(tabela, 1).get(2));

        // o botão abre um JFileChooser (Swing) e bloqueia a thread do JavaFX até escolher o arquivo
        File pasta = Files.createTempDirectory("xls").toFile();
        Button exportar = robo.lookup("#idButtonExportarExcel").queryButton();
        Platform.runLater(exportar::fire);
        // A one-element array lets the wait lambda keep the chooser it found.
        JFileChooser[] seletor = new JFileChooser[1];
        // The wait needs both the chooser found and the JavaFX thread parked inside
        // WaitDispatchSupport.enter.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> (seletor[0] = seletorAberto()) != null && fxEsperaODialogo()); // sem esperar a thread do JavaFX
        // Swing components are driven on the Swing event thread, and invokeAndWait blocks until
        // the approval has run.
        SwingUtilities.invokeAndWait(() -> {
            // The file name is given without an extension; the export writes movimentacoes.xls.
            seletor[0].setSelectedFile(new File(pasta, "movimentacoes"));
            seletor[0].approveSelection();
        });
        assertEquals("Os dados foram exportados com sucesso!", fecharAlerta());

        Sheet planilha = Workbook.getWorkbook(new File(pasta, "movimentacoes.xls")).getSheet(0);
        // Three rows: a header row plus one per movement; column 2 is the document, column 5 the
        // payment form, and column 11 the numeric value.
        assertEquals(3, planilha.getRows());
        assertEquals("Documento", planilha.getCell(2, 0).getContents());
        assertEquals("Pedido " + vendaDinheiro, planilha.getCell(2, 1).getContents());
        assertEquals("Pagamento Instantâneo (PIX)", planilha.getCell(5, 2).getContents());
        assertEquals(49.9, ((jxl.NumberCell) planilha.getCell(11, 2)).getValue(), 0.001);
    }

    @Test
    @Order(7)
    void estornarCancelaAVendaETiraDosTotais() throws Exception {
        menu("#idMenuButtonGestao", "Listar Vendas");
        abrirVenda(vendaPix, "Toalha de banho 70x140");
        robo.clickOn("Estornar / cancelar venda");

        // The PIX payment has no automatic refund, so the only alert asks for a manual refund.
        assertEquals("Pagamento de Pagamento Instantâneo (PIX) no valor de R$ 49,90 reais.\nNecessário realizar a devolução manualmente.", fecharAlerta());
        esperar(() -> robo.lookup("#idTableViewPagamentos").queryTableView().getItems().isEmpty());
        esperar(() -> "Cancelado".equals(api("pdv/estonar_vendas?cod_pedido=" + vendaPix).getJSONObject("pedido").getString("status")));
        // The type 3 cash-tape report for today; its array key is spelled "movimetacoes".
        JSONArray totais = api("fita_caixa_relatorio?tipo=3&data=" + LocalDate.now()).getJSONObject("totais").getJSONArray("movimetacoes");
        // signum() of 0 holds whether the PIX rows are gone or add up to zero.
        assertEquals(0, somaDaForma(totais, "Pagamento Instantâneo (PIX)").signum());
        // setScale(2) makes the comparison with "59.80" independent of the scale the server
        // returns.
        assertEquals("59.80", somaDaForma(totais, "Dinheiro").setScale(2).toPlainString());
    }

    @Test
    @Order(8)
    void exportarProdutosAvisaQueEstaEmDesenvolvimento() throws Exception {
        menu("#idMenuButtonRelatorios", "Exportar Produtos");
        assertEquals("Tela em desenvolvimento!", fecharAlerta());
    }

    // ---------- auxiliares ----------

    /** Inicia um pedido (POST pdv/vendas) e o finaliza (POST vendas) com um produto e um pagamento. */
    private static int vender(int produto, int quantidade, int forma, String valor) throws Exception {
        // Two calls: POST pdv/vendas creates an order and returns cod_venda, then POST vendas
        // closes it with one product and one payment, whose value is a BigDecimal so the decimal
        // is sent exactly.
        int cod = api("POST", "pdv/vendas", new JSONObject()).getInt("cod_venda");
        JSONObject r = api("POST", "vendas", new JSONObject().put("cod_pedido", cod)
                .put("produtos", new JSONArray().put(new JSONObject().put("cod_produto", produto).put("quantidade", quantidade)))
                .put("pagamentos", new JSONArray().put(new JSONObject().put("forma_pgto", forma).put("valor", new BigDecimal(valor)))));
        assertTrue(r.getBoolean("sucesso"), r.toString());
        return cod;
    }

    /** Abre um menu da barra e escolhe o item (o clique do robô no item não dispara a ação sob o Xvfb: o item é acionado). */
    private static void menu(String botao, String item) throws Exception {
        MenuButton menu = robo.lookup(botao).queryAs(MenuButton.class);
        // The menu is opened with a real click, and the test waits until it is showing before the
        // item is fired.
        robo.clickOn(botao);
        esperar(menu::isShowing);
        Platform.runLater(() -> { // sem esperar: a ação pode abrir um Alert modal
            menu.hide();
            // orElseThrow fails if no item has the given text.
            menu.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
        });
    }

    /** Informa o número no popup PopUpAdicionarNumPedido e espera a venda na tela. */
    private static void abrirVenda(int cod, String produto) throws Exception {
        // Waits for the popup's Acessar button, enters the number, then waits until the first item
        // row contains the product and payments are listed, so rows of a previously opened sale
        // are not read.
        esperar(() -> !robo.lookup("#idButtonAcessar").tryQuery().isEmpty());
        robo.clickOn("#idTextFieldCodigoVenda").write(String.valueOf(cod));
        robo.clickOn("#idButtonAcessar");
        TableView<?> itens = robo.lookup("#idTableViewVendas").queryTableView();
        esperar(() -> !itens.getItems().isEmpty() && linha(itens, 0).contains(produto)
                && !robo.lookup("#idTableViewPagamentos").queryTableView().getItems().isEmpty());
    }

    /** Reimprimir comprovante numa venda sem TEF: não há comprovante TEF, e a janela de "carregando" se fecha. */
    private static void reimprimirSemTefLiberaATela() throws Exception {
        robo.clickOn("Reimprimir comprovante");
        esperar(TelaTeste::ocioso);
    }

    /** Textos das células de uma linha, na ordem das colunas exibidas. */
    private static List<String> linha(TableView<?> tabela, int i) {
        List<String> l = new ArrayList<>();
        for (TableColumn<?, ?> c : tabela.getColumns()) {
            // getCellData reads the column's cell value factory, and String.valueOf turns a null
            // value into "null".
            l.add(String.valueOf(c.getCellData(i)));
        }
        return l;
    }

    /** Fecha o Alert aberto pelo primeiro botão e devolve o seu texto. */
    private static String fecharAlerta() throws Exception {
        // The text is read before the button is fired, because the alert is gone afterwards.
        String texto = textoDoAlerta();
        DialogPane d = (DialogPane) alertaAberto().getScene().getRoot();
        robo.interact(() -> ((Button) d.lookupButton(d.getButtonTypes().get(0))).fire());
        return texto;
    }

    private static JFileChooser seletorAberto() {
        // Scans every AWT window for a showing JDialog, searches its content pane, and returns the
        // first JFileChooser found, or null.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w.isShowing() && w instanceof javax.swing.JDialog) {
                JFileChooser c = achar(((javax.swing.JDialog) w).getContentPane());
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * A thread do JavaFX já espera o diálogo modal (Dialog.show → SecondaryLoop.enter). O diálogo aparece antes
     * disso; fechado nesse intervalo, o show não é avisado e a thread do JavaFX fica presa.
     */
    private static boolean fxEsperaODialogo() {
        // Looks at the live stack of the thread named "JavaFX Application Thread" for a frame of
        // java.awt.WaitDispatchSupport.enter.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> "JavaFX Application Thread".equals(t.getKey().getName()))
                .flatMap(t -> Stream.of(t.getValue()))
                .anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport") && f.getMethodName().equals("enter"));
    }

    private static JFileChooser achar(java.awt.Container c) {
        // Depth-first search through nested containers, returning the first JFileChooser reached,
        // or null.
        if (c instanceof JFileChooser) {
            return (JFileChooser) c;
        }
        for (java.awt.Component f : c.getComponents()) {
            JFileChooser r = f instanceof java.awt.Container ? achar((java.awt.Container) f) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static BigDecimal somaDaForma(JSONArray movs, String forma) {
        BigDecimal s = BigDecimal.ZERO;
        for (int i = 0; i < movs.length(); i++) {
            // Adds valor for each entry whose forma_pgto equals `forma`; with no match the sum
            // stays zero.
            s = forma.equals(movs.getJSONObject(i).getString("forma_pgto")) ? s.add(movs.getJSONObject(i).getBigDecimal("valor")) : s;
        }
        return s;
    }
}
