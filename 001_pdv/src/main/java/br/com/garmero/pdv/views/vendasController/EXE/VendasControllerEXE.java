/*
 * Drives the sales screen of a point-of-sale client. It receives the JavaFX controls from the
 * screen controller, keeps the items being sold as a JSON array, shows them in a ten-column table
 * and keeps subtotal, freight, discount and total in step. The item list, money values, complement
 * and the two total labels are static, so every instance and the static helpers share one sale.
 * The current order is also copied into DadosPedidoEmAndamento, and products arrive through a
 * remote lookup by code or through the product search pop-up, after which populaTabelaVendas
 * rebuilds table and totals. Most control updates are queued with Platform.runLater so methods can
 * also run off the FX thread, as saving does on its own thread.
 */
package br.com.garmero.pdv.views.vendasController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.sitef.ActivateSitef;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.DadosVendas;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.DAO.SalvarDadosVenda;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.utils.UtilsTableView;
import br.com.garmero.pdv.views.vendasController.VendasPagamentoController;
import br.com.garmero.pdv.views.vendasController.VendasPesquisarProdutoController;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance made with the no-argument constructor holds no controls, so only static members and
 * the methods that touch no control, such as criarPedidoPDVIniciado and definindoDadosVenda, work
 * on it.
 */
public class VendasControllerEXE {

    /**
     * Separate search controller instance whose pesquisarProdutos is run by pesquisarProduto after
     * a non-numeric term has been written into the search pop-up's field.
     */
    private final VendasPesquisarProdutoController telaPesquisaController = new VendasPesquisarProdutoController();

    //PROPRIEDADES
    private JSONArray vendasProdutosAdicionados;
    /**
     * Filled only by dadosPedidoAtual, together with vendasProdutosAdicionados, from the locally
     * stored added-products data; neither feeds the table, which is built from the static
     * vendasProdAdicionados.
     */
    private JSONObject produtosAdicionados;

    //CLASSES
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Instance of the in-progress order store, used by clienteSeCadastrado and
     * resetarVendaEmAndamento to clear client data or the whole in-progress order.
     */
    private final DadosPedidoEmAndamento salvarVenda = new DadosPedidoEmAndamento();
    /**
     * Local file store used here for the added-payments list, the added-products list and the
     * saved configuration that holds ultima_transacao.
     */
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    private final FiltraDados filtrar = new FiltraDados();
    private final Utils util = new Utils();
    /**
     * Writes the current sale to local storage for salvandoVenda and reports whether saved sales
     * exist for the load button.
     */
    private final SalvarDadosVenda persistirVenda = new SalvarDadosVenda();
    private final UtilsTableView tableViewPadrao = new UtilsTableView();
    /**
     * Items of the current sale, newest first, because both insertion paths put the new item at
     * index 0. Each element carries at least cod_produto, vlr_venda, quantidade and vlr_total.
     * Insertions build a new JSONArray, while removerProdutoDaVenda removes from this array in
     * place.
     */
    private static JSONArray vendasProdAdicionados = new JSONArray();
    /**
     * Sum of vlr_venda times quantidade over all items, rounded to 2 places by
     * calculaValorSubTotalDoProdutoNaTabela; also set from the table text by atualizaValores and
     * from the store by popularVariaveis.
     */
    private static BigDecimal valorSubTotal = BigDecimal.ZERO;
    /**
     * Subtotal plus frete minus desconto; written by calculaValorTotalVenda without rounding and
     * by recalculaTotalVenda with 2-place rounding.
     */
    private static BigDecimal valorTotalDaVenda = BigDecimal.ZERO;

    /**
     * Supplies the permission checks used here: management rights, maximum discount and minimum
     * item price.
     */
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();
    
    private static String complemento = "";

    /**
     * Last accepted discount, always at scale 2 when set by validaDesconto, which restores the
     * previous value when a new one is rejected.
     */
    private static BigDecimal desconto = BigDecimal.ZERO;
    /**
     * Freight at scale 2, set by validaFrete and popularVariaveis and reset to zero by
     * zerarVariaveis.
     */
    private static BigDecimal frete = BigDecimal.ZERO;

    //ELEMENTOS DA TELA VENDAS
    Label idLabelVendasItens;
    /**
     * Static so the static recalculaTotalVenda can write to it; assigned only by the full
     * constructor, so static use before any such instance exists has no label to write.
     */
    private static Label idLabelVendasSubTotal;
    private static Label idLabelVendasValorTotal;
    Label idLabelAlertaFrete;
    Label idLabelAlertaDesconto;
    TextField idTextFieldVendasDesconto;
    TextField idTextFieldVendasValorFrete;
    TextField idTextFieldComplemento;
    TextField idTextFieldQuantidade;
    TextField idTextFieldIncluirProduto;
    TextField idTextFieldPesquisaCliente;
    Label idLabelAlertaVendas;
    Label idLabelAlertaCliente;

    Button idButtonExcluirSelecionado;
    Button idButtonCancelarVenda;
    Button idButtonCarregarVenda;
    Button idButtonSalvarVenda;
    Button idButtonAvancarEtapa;
    Button idButtonVendasPesquisar;
    Button idButtonPesquisarCliente;

    //TABELA DE PRODUTOS DA TELA DE VENDAS
    TableView<JSONObject> idTableViewVendas;
    TableColumn<JSONObject, Integer> idC1Cod;
    TableColumn<JSONObject, String> idC2CodRef;
    TableColumn<JSONObject, String> idC3Marca;
    TableColumn<JSONObject, String> idC4NomeProduto;
    TableColumn<JSONObject, String> idC5Ncm;
    TableColumn<JSONObject, String> idC6Cest;
    TableColumn<JSONObject, String> idC7Quantidade;
    TableColumn<JSONObject, String> idC8UnidMedida;
    TableColumn<JSONObject, String> idC9ValorUnitario;
    /**
     * After each rebuild this column sits at index 9, the index atualizaValores and
     * setarTamanhoTableView use for the line total.
     */
    TableColumn<JSONObject,String> idC10ValorTotal;
    
    // Referência estática do tipo desta Classe.  
    private static VendasControllerEXE VendasControllerEXE;

    // Acesso à variável complemento.
    public static String getComplemento() {
        return complemento;
    }

    public static void setComplemento(String complemento) {
        // The qualifier resolves to the static field named VendasControllerEXE, which Java prefers
        // over the class name; since complemento is static, the write still reaches the shared
        // class field.
        VendasControllerEXE.complemento = complemento;
    }
    

    /**
     * Returns the shared array itself, so a caller that adds or removes entries changes the
     * current sale directly.
     */
    public static JSONArray getVendasProdAdicionados() {
        return vendasProdAdicionados;
    }

    /**
     * Instanciando variaveis do fxml da tela de VENDAS
     *
     * @param idLabelVendasItens
     * @param idLabelVendasSubTotal
     * @param idLabelVendasValorTotal
     * @param idLabelAlertaFrete
     * @param idLabelAlertaDesconto
     * @param idTextFieldVendasDesconto
     * @param idTextFieldVendasValorFrete
     * @param idTextFieldComplementos
     * @param idTextFieldQuantidade
     * @param idTextFieldIncluirProduto
     * @param idTextFieldPesquisaCliente
     * @param ididLabelAlertaVendas
     * @param idLabelAlertaCliente
     * @param idButtonExcluirSelecionado
     * @param idButtonCancelarVenda
     * @param idButtonCarregarVenda
     * @param idButtonSalvarVenda
     * @param idButtonAvancarEtapa
     * @param idButtonVendasPesquisar
     * @param idButtonPesquisarCliente
     * @param idTableViewVendas
     * @param idC1Cod
     * @param idC2CodRef
     * @param idC3Marca
     * @param idC4NomeProduto
     * @param idC5Ncm
     * @param idC6Cest
     * @param idC7Quantidade
     * @param idC8UnidMedida
     * @param idC9ValorUnitario
     * @param idC10ValorTotal
     */
    public VendasControllerEXE(Label idLabelVendasItens, Label idLabelVendasSubTotal, Label idLabelVendasValorTotal, Label idLabelAlertaFrete, Label idLabelAlertaDesconto, TextField idTextFieldVendasDesconto, TextField idTextFieldVendasValorFrete, TextField idTextFieldComplementos, TextField idTextFieldQuantidade, TextField idTextFieldIncluirProduto, TextField idTextFieldPesquisaCliente, Label ididLabelAlertaVendas, Label idLabelAlertaCliente, Button idButtonExcluirSelecionado, Button idButtonCancelarVenda, Button idButtonCarregarVenda, Button idButtonSalvarVenda, Button idButtonAvancarEtapa, Button idButtonVendasPesquisar, Button idButtonPesquisarCliente, TableView<JSONObject> idTableViewVendas, TableColumn<JSONObject, Integer> idC1Cod, TableColumn<JSONObject, String> idC2CodRef, TableColumn<JSONObject, String> idC3Marca, TableColumn<JSONObject, String> idC4NomeProduto, TableColumn<JSONObject, String> idC5Ncm, TableColumn<JSONObject, String> idC6Cest, TableColumn<JSONObject, String> idC7Quantidade, TableColumn<JSONObject, String> idC8UnidMedida, TableColumn<JSONObject, String> idC9ValorUnitario, TableColumn<JSONObject, String> idC10ValorTotal) {

        // Stores each control handed over by the screen controller. The two total labels go into
        // static fields, so creating another full instance points every later total update at that
        // instance's labels.
        this.idLabelVendasItens = idLabelVendasItens;
        VendasControllerEXE.idLabelVendasSubTotal = idLabelVendasSubTotal;
        VendasControllerEXE.idLabelVendasValorTotal = idLabelVendasValorTotal;
        this.idLabelAlertaFrete = idLabelAlertaFrete;
        this.idLabelAlertaDesconto = idLabelAlertaDesconto;
        this.idTextFieldVendasDesconto = idTextFieldVendasDesconto;
        this.idTextFieldVendasValorFrete = idTextFieldVendasValorFrete;
        this.idTextFieldComplemento = idTextFieldComplementos;
        this.idTextFieldQuantidade = idTextFieldQuantidade;
        this.idTextFieldIncluirProduto = idTextFieldIncluirProduto;
        this.idTextFieldPesquisaCliente = idTextFieldPesquisaCliente;
        // The parameter ididLabelAlertaVendas becomes the sales alert label used by alertaVendas
        // and the edit-commit handlers.
        this.idLabelAlertaVendas = ididLabelAlertaVendas;
        this.idLabelAlertaCliente = idLabelAlertaCliente;

        this.idButtonExcluirSelecionado = idButtonExcluirSelecionado;
        this.idButtonCancelarVenda = idButtonCancelarVenda;
        this.idButtonCarregarVenda = idButtonCarregarVenda;
        this.idButtonSalvarVenda = idButtonSalvarVenda;
        this.idButtonAvancarEtapa = idButtonAvancarEtapa;
        this.idButtonVendasPesquisar = idButtonVendasPesquisar;
        this.idButtonPesquisarCliente = idButtonPesquisarCliente;

        this.idTableViewVendas = idTableViewVendas;
        this.idC1Cod = idC1Cod;
        this.idC2CodRef = idC2CodRef;
        this.idC3Marca = idC3Marca;
        this.idC4NomeProduto = idC4NomeProduto;
        this.idC5Ncm = idC5Ncm;
        this.idC6Cest = idC6Cest;
        this.idC7Quantidade = idC7Quantidade;
        this.idC8UnidMedida = idC8UnidMedida;
        this.idC9ValorUnitario = idC9ValorUnitario;
        this.idC10ValorTotal = idC10ValorTotal;
    }

    /**
     * Leaves every control null; see the note on the class about which methods still work.
     */
    public VendasControllerEXE() {

    }

    /**
     * Exibe alerta, no local especifico da tela, conforme o texto informado.
     *
     * @param mensagem
     */
    public void alertaVendas(String mensagem) {
        // Writes the label directly, so it must run on the FX application thread; callers on other
        // threads wrap it in Platform.runLater.
        idLabelAlertaVendas.setText(mensagem);

        // A message that is empty after trimming hides the label instead of showing an empty alert
        // box.
        if (idLabelAlertaVendas.getText().trim().equals("")) {
            idLabelAlertaVendas.setVisible(false);
        } else {
            idLabelAlertaVendas.setVisible(true);
        }
    }

    /**
     * Exibe alerta, no local especifico da tela, conforme o texto informado.
     *
     * @param mensagem
     */
    public void alertaCliente(String mensagem) {

        // Three looks: blank text hides the label; with a registered client (code above zero) the
        // text is bold red on white, left aligned with no padding; otherwise it becomes a centred
        // white-on-red badge with 10 pixels of side padding, as used for an invalid CPF/CNPJ.
        idLabelAlertaCliente.setText(mensagem);
        System.out.println("entrou no alerta cliente");

        if (idLabelAlertaCliente.getText().trim().equals("")) {
            idLabelAlertaCliente.setVisible(false);
            System.out.println("idLabelAlertaCliente.setVisible(false);");
        } else if (DadosPedidoEmAndamento.getCodCliente() > 0) {

            idLabelAlertaCliente.setVisible(true);
            // Recomputes visibility with isBlank, which also treats whitespace characters that
            // trim leaves in place, such as non-ASCII spaces, as empty and hides the label for
            // them.
            idLabelAlertaCliente.setVisible(!(idLabelAlertaCliente.getText().trim().isBlank()));

            idLabelAlertaCliente.setStyle("-fx-background-color: white;-fx-background-radius : 0;-fx-text-fill: red;-fx-font-weight: bold;");

            idLabelAlertaCliente.setAlignment(Pos.CENTER_LEFT);

            idLabelAlertaCliente.setPadding(Insets.EMPTY);

        } else {
            idLabelAlertaCliente.setVisible(true);
            idLabelAlertaCliente.setStyle("-fx-background-color: red;-fx-background-radius : 5;-fx-text-fill: white;-fx-font-weight: bold;");

            // Only the badge style gets side padding; the registered-client style above resets
            // padding to zero, so switching between the two leaves no stale padding.
            Insets paddingAlertaCliente = new Insets(0, 10, 0, 10);
            idLabelAlertaCliente.setAlignment(Pos.CENTER);
            idLabelAlertaCliente.setPadding(paddingAlertaCliente);
        }
    }

    /**
     * Exibe alerta, no local especifico da tela, conforme o texto informado.
     *
     * @param mensagem
     */
    public void alertaFrete(String mensagem) {
        // Same rule as alertaVendas: blank after trimming hides the label, any other text shows
        // it; must be called on the FX thread.
        idLabelAlertaFrete.setText(mensagem);

        if (idLabelAlertaFrete.getText().trim().equals("")) {
            idLabelAlertaFrete.setVisible(false);
        } else {
            idLabelAlertaFrete.setVisible(true);
        }
    }

    /**
     * Exibe alerta, no local especifico da tela, conforme o texto informado.
     *
     * @param mensagem
     */
    public void alertaDesconto(String mensagem) {
        // Unlike the other alert helpers, this one queues its work itself, so it can be called
        // from any thread, but the label changes only after the call has returned.
        Platform.runLater(() -> {
            idLabelAlertaDesconto.setText(mensagem);

            if (idLabelAlertaDesconto.getText().trim().equals("")) {
                idLabelAlertaDesconto.setVisible(false);
            } else {
                idLabelAlertaDesconto.setVisible(true);
            }
        });
    }

    /**
     * Define o subtotal com o valor informado e recalcula o valor total da
     * venda (subtotal + frete - desconto).
     *
     * @param valorTotalProdutosAdicionados
     */
    public static void recalculaTotalVenda(BigDecimal valorTotalProdutosAdicionados) {

        // Rounds the total to 2 places HALF_UP, unlike calculaValorTotalVenda; for example a
        // subtotal of 12.34567 with freight 0.00 and discount 1.00 gives 11.34567, stored as
        // 11.35.
        valorSubTotal = valorTotalProdutosAdicionados;
        valorTotalDaVenda = valorSubTotal.add(frete).subtract(desconto).setScale(2, RoundingMode.HALF_UP);

        // The order store receives the new total only when this queued task runs, so a caller
        // reading DadosPedidoEmAndamento right after this call can still see the previous total.
        Platform.runLater(() -> {
            idLabelVendasSubTotal.setText(Utils.formatarDinheiro(valorSubTotal));
            idLabelVendasValorTotal.setText(Utils.formatarDinheiro(valorTotalDaVenda));

            DadosPedidoEmAndamento.setValorTotalComDesconto(valorTotalDaVenda);
        });
    }

    /**
     * Rebuilds the subtotal from what the table shows rather than from vendasProdAdicionados, by
     * summing the displayed line totals, then hands the sum to recalculaTotalVenda.
     */
    public void atualizaValores() {

        BigDecimal auxValorTotal = BigDecimal.ZERO;

        for (int i = 0; i < idTableViewVendas.getItems().size(); i++) {
            // getCellData returns the cell factory's output for row i, the vlr_total text rounded
            // to 5 places; a row without vlr_total shows zero and adds nothing.
            String vlrTotal = idTableViewVendas.getColumns().get(9).getCellData(i).toString();

            // The displayed text must come out of removerCaracteresEspeciaisParaDinheiroBigDecimal
            // as a plain decimal; text that BigDecimal cannot parse throws NumberFormatException,
            // which this method does not catch.
            BigDecimal novoValorTotal = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(vlrTotal));
            System.out.println("idTableViewVendas.getColumns().get(9): " + novoValorTotal);
            auxValorTotal = auxValorTotal.add(novoValorTotal);
            System.out.println("auxValorTotal: " + auxValorTotal);

        }
        
        recalculaTotalVenda(auxValorTotal);
    }

    /**
     * Direciona o usuário para a tela de Pesquisa cliente. Obs: Usada para
     * realizar a pesquisa do cliente da venda.
     */
    public void abrirPesquisaCliente() {

        // Replaces the scene root with the client or partner search view; a load failure is only
        // written to the error log.
        try {
            App.setRoot("commons/TelaPesquisarClienteOuConveniado");

        } catch (IOException ex) {
            RepositorioArquivos reposip = new RepositorioArquivos();
            reposip.gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Coloca o focus na table view, caso ela tenha itens.
     */
    public void setarFocusNaTabela() {

        // Queued so the emptiness check and the focus request run on the FX thread; with no rows
        // the current focus stays where it is.
        Platform.runLater(() -> {
            if (!idTableViewVendas.getItems().isEmpty()) {
                idTableViewVendas.requestFocus();
            }
        });

    }

    /**
     * Utilizado na tela de vendas para definir o tamanho de cada célula da
     * tabela. Obs: Usada também para permitir apenas uma célula selecionada.
     *
     * @param tableViewDefault
     * @param numColunas
     */
    public void setarTamanhoTableView(TableView<JSONObject> tableViewDefault, int numColunas) {
        try {
            Platform.runLater(() -> {

                double percentualC1 = 0.0;
                double percentualC2 = 0.0;
                double percentualC3 = 0.0;
                double percentualC4 = 0.0;
                double percentualC5 = 0.0;
                double percentualC6 = 0.0;
                double percentualC7 = 0.0;
                double percentualC8 = 0.0;
                double percentualC9 = 0.0;
                double percentualC10 = 0.0;
                System.out.println("");

                // Requires the table to be in a scene shown in a Stage, since the window width
                // chooses the size branch.
                Stage tela = (Stage) tableViewDefault.getScene().getWindow();
                // A non-positive fixed cell size turns JavaFX's fixed row height off, so each row
                // takes its computed height.
                tableViewDefault.setFixedCellSize(-2.0);

                int largura = (int) tela.getWidth();
                // Single selection matters to removerProdutoDaVenda, which removes exactly the one
                // focused row.
                tableViewDefault.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

                // Window widths up to 800, from 801 to 1024 and above 1024 each have a branch. The
                // three branches set the same fractions, so changing one size class means editing
                // only that branch.
                if (largura <= 800) { //monitor pequeno

                    // Fractions are taken of the table width minus 20 pixels; a table 820 pixels
                    // wide gives 800, so the code column gets 80, the name column 160 and each
                    // value column 88.
                    double larguraTable = tableViewDefault.getWidth() - 20;

                    percentualC1 = 0.1;
                    percentualC2 = 0.06;
                    percentualC3 = 0.1;
                    percentualC4 = 0.2;
                    percentualC5 = 0.08;
                    percentualC6 = 0.08;
                    percentualC7 = 0.1;
                    percentualC8 = 0.07;
                    percentualC9 = 0.11;
                    percentualC10 = 0.11;

                    // Columns are addressed by index, so get(9) throws if the table holds fewer
                    // than ten columns; call this only after criaAlimentaTabelaVendas has added
                    // them.
                    tableViewDefault.getColumns().get(0).setPrefWidth(larguraTable * percentualC1);
                    tableViewDefault.getColumns().get(1).setPrefWidth(larguraTable * percentualC2);
                    tableViewDefault.getColumns().get(2).setPrefWidth(larguraTable * percentualC3);
                    tableViewDefault.getColumns().get(3).setPrefWidth(larguraTable * percentualC4);

                    tableViewDefault.getColumns().get(4).setPrefWidth(larguraTable * percentualC5);
                    tableViewDefault.getColumns().get(5).setPrefWidth(larguraTable * percentualC6);
                    tableViewDefault.getColumns().get(6).setPrefWidth(larguraTable * percentualC7);
                    tableViewDefault.getColumns().get(7).setPrefWidth(larguraTable * percentualC8);

                    tableViewDefault.getColumns().get(8).setPrefWidth(larguraTable * percentualC9);
                    tableViewDefault.getColumns().get(9).setPrefWidth(larguraTable * percentualC10);

                } else if (largura > 800 && largura <= 1024) { //monitor notebook

                    double larguraTable = tableViewDefault.getWidth() - 20;

                    percentualC1 = 0.1;
                    percentualC2 = 0.06;
                    percentualC3 = 0.1;
                    percentualC4 = 0.2;
                    percentualC5 = 0.08;
                    percentualC6 = 0.08;
                    percentualC7 = 0.1;
                    percentualC8 = 0.07;
                    percentualC9 = 0.11;
                    percentualC10 = 0.11;

                    tableViewDefault.getColumns().get(0).setPrefWidth(larguraTable * percentualC1);
                    tableViewDefault.getColumns().get(1).setPrefWidth(larguraTable * percentualC2);
                    tableViewDefault.getColumns().get(2).setPrefWidth(larguraTable * percentualC3);
                    tableViewDefault.getColumns().get(3).setPrefWidth(larguraTable * percentualC4);

                    tableViewDefault.getColumns().get(4).setPrefWidth(larguraTable * percentualC5);
                    tableViewDefault.getColumns().get(5).setPrefWidth(larguraTable * percentualC6);
                    tableViewDefault.getColumns().get(6).setPrefWidth(larguraTable * percentualC7);
                    tableViewDefault.getColumns().get(7).setPrefWidth(larguraTable * percentualC8);

                    tableViewDefault.getColumns().get(8).setPrefWidth(larguraTable * percentualC9);
                    tableViewDefault.getColumns().get(9).setPrefWidth(larguraTable * percentualC10);

                } else if (largura > 1024) { //monitor grande

                    double larguraTable = tableViewDefault.getWidth() - 20;

                    percentualC1 = 0.1;
                    percentualC2 = 0.06;
                    percentualC3 = 0.1;
                    percentualC4 = 0.2;
                    percentualC5 = 0.08;
                    percentualC6 = 0.08;
                    percentualC7 = 0.1;
                    percentualC8 = 0.07;
                    percentualC9 = 0.11;
                    percentualC10 = 0.11;

                    tableViewDefault.getColumns().get(0).setPrefWidth(larguraTable * percentualC1);
                    tableViewDefault.getColumns().get(1).setPrefWidth(larguraTable * percentualC2);
                    tableViewDefault.getColumns().get(2).setPrefWidth(larguraTable * percentualC3);
                    tableViewDefault.getColumns().get(3).setPrefWidth(larguraTable * percentualC4);

                    tableViewDefault.getColumns().get(4).setPrefWidth(larguraTable * percentualC5);
                    tableViewDefault.getColumns().get(5).setPrefWidth(larguraTable * percentualC6);
                    tableViewDefault.getColumns().get(6).setPrefWidth(larguraTable * percentualC7);
                    tableViewDefault.getColumns().get(7).setPrefWidth(larguraTable * percentualC8);

                    tableViewDefault.getColumns().get(8).setPrefWidth(larguraTable * percentualC9);
                    tableViewDefault.getColumns().get(9).setPrefWidth(larguraTable * percentualC10);
                }

                // Every resize ends by moving focus to the product entry field, so sizing the
                // table also takes focus away from it.
                idTextFieldIncluirProduto.requestFocus();
            });

        } catch (NullPointerException ex) {
            // Only exceptions raised while queueing the task reach this handler; the entry goes to
            // the log without the e-mail option.
            RepositorioArquivos repositorioc = new RepositorioArquivos();
            repositorioc.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Cria tabela conforme lista de produtos informada. Colunas da tabela:
     * código, código de referência, marca, nome, NCM, CEST, quantidade,
     * unidade de medida, valor unitário e valor total.
     *
     * @param arrProdutos
     * @return
     * @throws Exception
     */
    public boolean criaAlimentaTabelaVendas(JSONArray arrProdutos) throws Exception {

        // The first queued task clears rows and columns, binds each column to a JSON key and adds
        // the columns back. Row insertions are queued after it, and Platform.runLater runs tasks
        // in the order they were submitted, so rows always arrive in a table that already has its
        // columns.
        Platform.runLater(() -> {

            idTableViewVendas.getItems().clear();
            idTableViewVendas.getColumns().clear();

            // opt getters with defaults mean a product missing a key shows 0 or an empty string
            // instead of failing the whole table.
            idC1Cod.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, Integer> cellData)
                    -> new SimpleObjectProperty<>(cellData.getValue().optInt("cod_produto", 0)));

            // Reference code and brand are trimmed for display; name, NCM and CEST are shown
            // exactly as stored.
            idC2CodRef.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(cellData.getValue().optString("cod_referencia", "").trim()));

            idC3Marca.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(cellData.getValue().optString("marca", "").trim()));

            idC4NomeProduto.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(cellData.getValue().optString("nome", "")));
                    
            idC5Ncm.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(cellData.getValue().optString("ncm", "")));
                    
            idC6Cest.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(cellData.getValue().optString("cest", "")));

            // Quantity is shown through the three-decimal formatter, with a missing quantidade
            // shown as zero.
            idC7Quantidade.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("quantidade", BigDecimal.ZERO))));

            idC8UnidMedida.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(cellData.getValue().optString("unidade_medida", "")));

            // Unit price and line total are rounded to 5 places HALF_UP before formatting, so
            // 1.234567 reaches the formatter as 1.23457.
            idC9ValorUnitario.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("vlr_venda", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));

            idC10ValorTotal.setCellValueFactory((TableColumn.CellDataFeatures<JSONObject, String> cellData)
                    -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("vlr_total", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));

            // Besides alignment, this turns on editing for the quantity and unit price columns,
            // the two columns whose commit handlers are set below.
            alinharColunasTable();

            // This array order fixes the column indices 0 to 9 that setarTamanhoTableView and
            // atualizaValores rely on.
            final TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{idC1Cod, idC2CodRef, idC3Marca, idC4NomeProduto, idC5Ncm, idC6Cest, idC7Quantidade, idC8UnidMedida, idC9ValorUnitario, idC10ValorTotal};

            idTableViewVendas.getColumns().addAll(colunas);

            // setarTamanhoTableView queues its own task, so the widths are applied after this task
            // ends, when the columns are in place.
            setarTamanhoTableView(idTableViewVendas, 10);

            idTextFieldIncluirProduto.requestFocus();
        });

        // Each product is added by its own queued task. The row objects are the array's own
        // JSONObject instances, and every call in this class passes vendasProdAdicionados, so cell
        // edits write straight into the sale list.
        for (int i = 0; i < arrProdutos.length(); i++) {
            JSONObject prod = arrProdutos.getJSONObject(i);
            System.out.println("prod:" + prod);

            Platform.runLater(() -> {
                idTableViewVendas.getItems().add(prod);
            });
        }

        // setOnEditCommit holds one handler, so each rebuild replaces the previous handler rather
        // than adding another one.
        idC7Quantidade.setOnEditCommit(evt -> {

            JSONObject jsonObject = evt.getRowValue();
            String auxNewValueQuantidade = evt.getNewValue();

            // Input with no digit is refused with an alert and the row keeps its values, since
            // this handler replaces the default commit that would store the text.
            if (Utils.temNumero(auxNewValueQuantidade)) {
                Platform.runLater(() -> {
                    idLabelAlertaVendas.setVisible(false);
                    idLabelAlertaVendas.setText("");
                });

                // The cleaned text is rounded to 3 places HALF_UP before being stored as
                // quantidade.
                BigDecimal auxQuantidade = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(auxNewValueQuantidade)).setScale(3, RoundingMode.HALF_UP);
                System.out.println("auxQuantidade EDIT: " + auxQuantidade);
                jsonObject.put("quantidade", auxQuantidade);
                
                BigDecimal valorUnitario = jsonObject.getBigDecimal("vlr_venda").setScale(5, RoundingMode.HALF_UP);
                // Line total is rounded to 2 places; for example a quantity of 2.500 times a unit
                // price of 3.33333 gives 8.3333325, stored as 8.33.
                BigDecimal auxNovoVlrTotal = auxQuantidade.multiply(valorUnitario).setScale(2, RoundingMode.HALF_UP);   
                System.out.println("auxNovoVlrTotal: " + auxNovoVlrTotal);
                jsonObject.put("vlr_total", auxNovoVlrTotal);
                
                
                // refresh makes the cell factories run again, so the edited row shows its new
                // quantity and line total.
                idTableViewVendas.refresh();

                // Works because the edited row is the same object held in vendasProdAdicionados,
                // which the subtotal is summed from.
                calculaValorSubTotalDoProdutoNaTabela();

            } else {

                Platform.runLater(() -> {
                    idLabelAlertaVendas.setVisible(true);
                    idLabelAlertaVendas.setText("Quantidade informada inválida!");
                });

            }
        });

        // Users with management permission may set any unit price; others may only set a price at
        // or above the row's vlr_minimo. With a minimum of 10.00000, a typed 9.99 is refused and
        // the cell is opened for editing again.
        idC9ValorUnitario.setOnEditCommit(evt -> {

            JSONObject jsonObject = evt.getRowValue();
            String auxNewValue = evt.getNewValue();

            if (Utils.temNumero(auxNewValue)) {
                System.out.println("IF TEM NUMERO");

                Platform.runLater(() -> {
                    idLabelAlertaVendas.setVisible(false);
                    idLabelAlertaVendas.setText("");
                });

                BigDecimal auxVlrVenda = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(auxNewValue)).setScale(5, RoundingMode.HALF_UP);
                System.out.println("auxVlrVenda EDIT: " + auxVlrVenda);

                // Both sides are at scale 5 and compared with compareTo, so 10.0 and 10.00000
                // count as equal.
                BigDecimal auxValorMinimo = jsonObject.getBigDecimal("vlr_minimo").setScale(5, RoundingMode.HALF_UP);
                System.out.println("auxValorMinimo tabela: " + auxValorMinimo);

                if (auxVendas.temPermisaoDeGestaoNoVendas()) {
                    System.out.println("auxVendas.temPermisaoDeGestaoNoVendas() TABLE VIEW PADRAO");

                    jsonObject.put("vlr_venda", auxVlrVenda);

                    BigDecimal quantidade = jsonObject.getBigDecimal("quantidade").setScale(3, RoundingMode.HALF_UP);
                    // The new line total is price times the stored quantity rounded to 2 places,
                    // the same rule as the quantity handler.
                    BigDecimal auxNovoVlrTotal = auxVlrVenda.multiply(quantidade).setScale(2, RoundingMode.HALF_UP);
                    System.out.println("auxNovoVlrTotal: " + auxNovoVlrTotal);
                    jsonObject.put("vlr_total", auxNovoVlrTotal);

                    idTableViewVendas.refresh();

                    calculaValorSubTotalDoProdutoNaTabela();

                } else if (auxValorMinimo.compareTo(auxVlrVenda) <= 0) {
                    System.out.println("aauxValorMinimo.compareTo(auxVlrVenda) <= 0 TABLE VIEW PADRAO");

                    jsonObject.put("vlr_venda", auxVlrVenda);

                    BigDecimal quantidade = jsonObject.getBigDecimal("quantidade").setScale(3, RoundingMode.HALF_UP);
                    BigDecimal auxNovoVlrTotal = auxVlrVenda.multiply(quantidade).setScale(2, RoundingMode.HALF_UP);
                    System.out.println("auxNovoVlrTotal: " + auxNovoVlrTotal);
                    jsonObject.put("vlr_total", auxNovoVlrTotal);

                    idTableViewVendas.refresh();

                    calculaValorSubTotalDoProdutoNaTabela();

                } else {

                    Platform.runLater(() -> {
                        idLabelAlertaVendas.setVisible(true);
                        idLabelAlertaVendas.setText("Você não tem permissão para vender abaixo do valor mínimo!");

                        // Reopens the edited cell so the user can type another price straight
                        // away.
                        TablePosition<?, ?> position = evt.getTablePosition();
                        idTableViewVendas.edit(position.getRow(), (TableColumn<JSONObject, ?>) position.getTableColumn());
                    });

                }
            } else {

                // Text with no digit is refused the same way, keeping the old price and reopening
                // the cell.
                Platform.runLater(() -> {
                    idLabelAlertaVendas.setVisible(true);
                    idLabelAlertaVendas.setText("Valor unitário informado invalido!");
                    evt.consume();
                    TablePosition<?, ?> position = evt.getTablePosition();
                    idTableViewVendas.edit(position.getRow(), (TableColumn<JSONObject, ?>) position.getTableColumn());
                });
            }
        });

        // Queued after every task above, so the entry field gets focus once table building has
        // been queued.
        Platform.runLater(() -> {
            idTextFieldIncluirProduto.requestFocus();
        });

        // Always returns true. The table is filled later by the queued tasks, so rows may not be
        // on screen yet when the caller continues.
        return true;
    }

    /**
     * Alinhamento das colunas da table view.
     */
    private void alinharColunasTable() {
        // Code, reference, brand, name, NCM and quantity are left aligned; CEST, unit, unit price
        // and line total are right aligned.
        idC1Cod.setStyle("-fx-alignment: CENTER-LEFT;");
        idC2CodRef.setStyle("-fx-alignment: CENTER-LEFT;");
        idC3Marca.setStyle("-fx-alignment: CENTER-LEFT;");
        idC4NomeProduto.setStyle("-fx-alignment: CENTER-LEFT;");
        idC5Ncm.setStyle("-fx-alignment: CENTER-LEFT;");
        idC6Cest.setStyle("-fx-alignment: CENTER-RIGHT;");
        idC7Quantidade.setStyle("-fx-alignment: CENTER-LEFT;");
        idC8UnidMedida.setStyle("-fx-alignment: CENTER-RIGHT;");
        idC9ValorUnitario.setStyle("-fx-alignment: CENTER-RIGHT;");
        idC10ValorTotal.setStyle("-fx-alignment: CENTER-RIGHT;");
        // Quantity and unit price are the only columns given editing, matching the two commit
        // handlers in criaAlimentaTabelaVendas.
        UtilsTableView.habilitaEdicaoCelula(idC7Quantidade, true, idTableViewVendas);
        UtilsTableView.habilitaEdicaoCelula(idC9ValorUnitario, false, idTableViewVendas);
    }

    /**
     * Envia informações para a tela {@code views/vendas/VendasPagamento}.
     * Obs: Valida os itens, define os dados da venda e abre a tela Vendas-Pagamento.
     */
    public void avancarEtapa() {
        // An empty table stops here with a warning; nothing is checked or stored.
        if (idTableViewVendas.getItems().isEmpty()) {
            App.showAlert(Alert.AlertType.WARNING, "Alerta", "Você deve informar no mínimo um produto para vender!");
        } else {

            // The order matters: recalculaItensTabela checks the total and price permissions
            // first, then definindoDadosVenda copies the sale into the order store and creates the
            // remote order if there is none, and only after both does the payment view load.
            if (recalculaItensTabela()) {
                if (definindoDadosVenda()) {
                    try {
                        // Blocks the calling thread for 300 ms before switching view; any failure,
                        // interruption included, is only logged.
                        Thread.sleep(300);
                        App.setRoot("views/vendas/VendasPagamento");
                    } catch (Exception ex) {
                        RepositorioArquivos repositorioc = new RepositorioArquivos();
                        repositorioc.gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }

                }
            }

        }
    }

    /**
     * Salva a venda em andamento em arquivos locais.
     */
    public void salvarVenda() {

        // An empty table cannot be saved. Otherwise the save runs on a new thread while the
        // loading overlay is shown, and salvandoVenda hides it again.
        if (idTableViewVendas.getItems().isEmpty()) {
            App.showAlert(Alert.AlertType.WARNING, "Alerta", "Você deve informar no mínimo um produto para poder salvar a venda!");
        } else {
            System.out.println(" -- 335 DadosPedidoEmAndamento.getCodPedido() : " + DadosPedidoEmAndamento.getCodPedido());
            // An order that already exists remotely (code above zero) may be saved only when no
            // payment came in through TEF; a sale with no remote order is saved without that
            // check.
            if (DadosPedidoEmAndamento.getCodPedido() > 0) {

                if (VendasPagamentoController.getVendasPagamentoExe().semPagamentosRecebidosViaTEF()) {
                    App.showLoad(true);
                    new Thread(() -> {
                        salvandoVenda();
                    }).start();

                } else {
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Não é possível salvar vendas com pagamentos recebidos via TEF!");
                }
            } else {
                App.showLoad(true);
                new Thread(() -> {
                    salvandoVenda();
                }).start();
            }
        }
    }

    /**
     * Verifica se existem vendas salvas localmente.
     */
    public boolean verificaSeTemVendasSalvas() {

        // Delegates to the local sale store; exibeBotaoCarregarVenda calls it to decide the load
        // button's state.
        var existe = persistirVenda.vendasSalvasNoArquivo();

        return existe;
    }

    /**
     * Valida se deve ser exibido o botão de carregar venda.
     *
     */
    public void exibeBotaoCarregarVenda() {

        try {
            // Reads the added-payments list; a missing file entry or read error is logged and
            // leaves the button in its previous state.
            JSONObject objPagamentosAdicionados = repositorio.recuperandoPagamentosAdicionados();
            JSONArray pagamentos = objPagamentosAdicionados.getJSONArray("pagamentosAdicionados");
            System.out.println("pagamentos.length() : " + pagamentos.length());

            // The button is shown only when saved sales exist and the current sale has no
            // payments. Saved sales with zero payments gives a visible, enabled button; saved
            // sales with one payment hides it; no saved sales with payments disables and hides it.
            idButtonCarregarVenda.setDisable(!verificaSeTemVendasSalvas() && pagamentos.length() != 0);
            idButtonCarregarVenda.setVisible(verificaSeTemVendasSalvas() && pagamentos.length() == 0);

        } catch (Exception ex) {

            RepositorioArquivos repositorioArquivos = new RepositorioArquivos();
            repositorioArquivos.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));

        }
    }

    /**
     * As vendas são salvas localmente.
     *
     */
    public void salvandoVenda() {
        // Runs on the worker thread started by salvarVenda, so every screen step is queued. On
        // success the queued task also calls novaVenda, which clears the sale and reloads the
        // sales view.
        try {
            boolean ok = persistirVenda.persistirVenda();
            if (ok) {

                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "", "Venda salva com sucesso!");
                    novaVenda();
                });

            } else {
                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "", "Ocorreu algum erro ao salvar a venda, tente novamente!");
                });
            }

        } catch (Exception ex) {
            // An exception shows no message to the user; it is logged and the loading overlay is
            // hidden.
            RepositorioArquivos reposip = new RepositorioArquivos();
            reposip.gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            Platform.runLater(() -> {
                App.showLoad(false);
            });
        }
    }

    /**
     * Exibe a lista com todas as vendas salvas, independente de ser do mesmo
     * cliente.
     */
    public void abrirVendasSalvas() {

        // With items on screen the user must confirm first, and the pop-up opens only when the
        // chosen button carries YES button data; this method does not clear the current sale
        // itself.
        if (!idTableViewVendas.getItems().isEmpty()) {
            ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Você possui uma venda em andamento, deseja \n" + "cancelar a atual ao carregar uma venda salva?", "Sim", "Não", "");

            ButtonBar.ButtonData buttonData = showAlert.getButtonData();

            if (buttonData == ButtonType.YES.getButtonData()) {

                PopUpController.showPopUpVendasCarregarVenda();
            }
        } else {

            PopUpController.showPopUpVendasCarregarVenda();

        }
    }

    /**
     * Valida se foi informado um CPF/CNPJ para a venda válido.
     */
    public void valida_Cpf_Cnpj() {

        // Strips dots, slashes and dashes before validating, so 111.222.333-44 becomes
        // 11122233344.
        String cpf_cnpj = idTextFieldPesquisaCliente.getText().trim().replace(".", "").replace("/", "").replace("-", "");
        System.out.println("cpf_cnpj: " + cpf_cnpj);

        // An empty field clears the alert and stores an empty document in the order store.
        if (cpf_cnpj.equals("")) {

            alertaCliente("");
            DadosPedidoEmAndamento.setCpf_cnpj(cpf_cnpj);
            System.out.println(" --757 DadosPedidoEmAndamento.getCpf_cnpj: " + DadosPedidoEmAndamento.getCpf_cnpj());

        } else {

            boolean valido = Utils.validaCPFouCNPJ(cpf_cnpj);

            if (valido) {
                alertaCliente("");

                // A valid number is shown and stored in the masked form from mascaraCpfCnpj, so
                // the store never keeps the bare digits here.
                idTextFieldPesquisaCliente.setText(Utils.mascaraCpfCnpj(cpf_cnpj));

                DadosPedidoEmAndamento.setCpf_cnpj(Utils.mascaraCpfCnpj(cpf_cnpj));
                System.out.println(" --767 DadosPedidoEmAndamento.getCpf_cnpj: " + DadosPedidoEmAndamento.getCpf_cnpj());
            } else {

                // An invalid number only raises the alert; the order store keeps whatever document
                // it held before. Without a registered client, alertaCliente draws this as the red
                // badge.
                alertaCliente("CPF/CNPJ inválido!");
            }
        }
    }

    /**
     * Abre pop-up onde é possível pesquisar por marca, produto ou código de
     * referência.
     */
    public void abrirPesquisarProdutos() {

        PopUpController.showPopUpVendasPesquisarProduto(this);
    }

    /**
     * Zera as variáveis da venda em andamento.
     */
    public void fecharTelas() {
        // Only clears the in-progress order store; it closes no window.
        resetarVendaEmAndamento();
    }

    /**
     * Cancela a venda atual, após confirmação do usuário, e inicia uma nova.
     */
    public boolean cancelarVenda() {
        
        // Any answer other than the YES button returns false and changes nothing.
        ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Deseja realmente cancelar a venda atual e iniciar uma nova?", "Sim", "Não", "");

        ButtonBar.ButtonData buttonData = showAlert.getButtonData();

        if (buttonData == ButtonType.YES.getButtonData()) {

            try {
                Platform.runLater(() -> {
                    App.showLoad(true);
                });
                // Three paths: no remote order resets locally; a remote order with no added
                // payments is cancelled on the server; a remote order with payments depends on
                // whether any came through TEF and on the configured partner.
                if (DadosPedidoEmAndamento.getCodPedido() > 0) {

                    JSONObject jsonObjectPagamentosAdicionados = repositorio.recuperandoPagamentosAdicionados();
                    JSONArray arrPagamentos = jsonObjectPagamentosAdicionados.getJSONArray("pagamentosAdicionados");

                    System.out.println("rrPagamentos.length() : " + arrPagamentos.length());

                    if (arrPagamentos.length() == 0) {
                        // The server reply must be JSON with sucesso and mensagem; anything else
                        // throws and is handled by the catch at the end, which returns false.
                        String retorno = comNuv.putCancelarPedidoPDVIniciado(new JSONObject(), "Pedido Cancelado pelo usuário!", DadosPedidoEmAndamento.getCodPedido());

                        JSONObject objRetorno = new JSONObject(retorno);
                        System.out.println("objRetorno : " + objRetorno);
                        if (objRetorno.getBoolean("sucesso")) {

                            Platform.runLater(() -> {
                                App.showLoad(false);
                            });

                            // The sale is reset only after the server confirms the cancel; a
                            // refusal shows the server's message and keeps the sale.
                            App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", objRetorno.getString("mensagem"));
                            novaVenda();
                            return true;
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                            });
                            App.showAlert(Alert.AlertType.INFORMATION, "Atenção", objRetorno.getString("mensagem"));
                            return false;
                        }
                    } else {
                        // Payments that did not come through TEF need no server call: the sale is
                        // only reset locally.
                        if (VendasPagamentoController.getVendasPagamentoExe().semPagamentosRecebidosViaTEF()) {

                            Platform.runLater(() -> {
                                App.showLoad(false);
                            });

                            App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Venda cancelada com sucesso");
                            novaVenda();
                            return true;
                        } else {
                            // With TEF payments, one partner name requires those payments to be
                            // cancelled before the sale and returns false; the other offers to
                            // remove all of them at once.
                            if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Stone")) {

                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.WARNING, "Atenção", "Para poder cancelar a venda é necessário primeiro cancelar os pagamentos recebidos via TEF.");
                                });
                                return false;
                            } else if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Sitef")) {

                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                });

                                showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Não é possível excluir um único pagamento recebido via TEF."
                                        + "Deseja excluir todos os pagamentos recebidos?", "Excluir Todos", "Cancelar", "");

                                buttonData = showAlert.getButtonData();
                                if (buttonData == ButtonType.YES.getButtonData()) {

                                    Platform.runLater(() -> {
                                        App.showLoad(true);
                                    });

                                    // After the user agrees, the remote order is cancelled first;
                                    // the TEF transaction is finished and the configuration
                                    // updated only when the server reports success.
                                    String retorno = comNuv.putCancelarPedidoPDVIniciado(new JSONObject(), "Pedido Cancelado pelo usuário!", DadosPedidoEmAndamento.getCodPedido());

                                    JSONObject objRetorno = new JSONObject(retorno);
                                    System.out.println("objRetorno sitef: " + objRetorno);
                                    if (objRetorno.getBoolean("sucesso")) {
                                        // After finishTransaction(false) on the TEF client, the
                                        // stored ultima_transacao is marked finalizada and the
                                        // configuration saved, so the pending transaction is
                                        // recorded as closed.
                                        ActivateSitef.getClisitef().finishTransaction(false);
                                        JSONObject objConfig = repositorio.carregarConfiguracoes();
                                        JSONObject objTransacao = objConfig.getJSONObject("ultima_transacao");
                                        objTransacao.put("finalizada", true);
                                        objConfig.put("ultima_transacao", objTransacao);
                                        repositorio.salvarConfiguracoes(objConfig);

                                        Platform.runLater(() -> {
                                            App.showLoad(false);
                                        });

                                        App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", objRetorno.getString("mensagem"));
                                        novaVenda();
                                        return true;
                                    } else {

                                        Platform.runLater(() -> {
                                            App.showLoad(false);
                                        });

                                        App.showAlert(Alert.AlertType.INFORMATION, "Atenção", objRetorno.getString("mensagem"));

                                        return false;
                                    }
                                } else {
                                    // Choosing not to remove the TEF payments returns false with
                                    // the sale unchanged.
                                    return false;
                                }
                            }
                        }

                    }
                } else {
                    Platform.runLater(() -> {
                        App.showLoad(false);
                    });
                    App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Venda cancelada com sucesso");
                    novaVenda();
                    return true;

                }

            } catch (Exception ex) {
                // Any exception, such as a reply that is not JSON or a failed configuration save,
                // is logged, hides the overlay and returns false.
                RepositorioArquivos reposip = new RepositorioArquivos();
                reposip.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                Platform.runLater(() -> {
                    App.showLoad(false);
                });
                return false;
            }

            // Reached only when TEF payments exist and the configured partner matches neither
            // name: the overlay is hidden and true is returned, but novaVenda is not called, so
            // the sale stays on screen.
            Platform.runLater(() -> {
                App.showLoad(false);
            });

            return true;
        } else {

            return false;
        }

    }

    /**
     * Zera as variaveis da venda em andamento e os pagamentos adicionados e
     * recarrega a tela de vendas, iniciando uma nova venda.
     */
    private void novaVenda() { //quando salva ou cancela a venda

        // Order: clear the in-progress order data, empty the added-payments file, then load the
        // sales view again. If the view fails to load, the data has already been cleared and the
        // error is only logged.
        try {
            DadosPedidoEmAndamento.zerarVariaveisDaVendaEmAndamento();

            new RepositorioArquivos().resetarArquivoPagamentosAdicionados();

            App.setRoot("views/vendas/Vendas");
        } catch (IOException ex) {
            RepositorioArquivos repositorioc = new RepositorioArquivos();
            repositorioc.gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Define os dados da venda atual
     */
    public boolean definindoDadosVenda() {

        // Copies this screen's static list, freight, discount and total into the order store that
        // later screens read.
        DadosPedidoEmAndamento.setArrProdutosVenda(vendasProdAdicionados);
        System.out.println("frete: " + frete);
        DadosPedidoEmAndamento.setValorFrete(frete);
        DadosPedidoEmAndamento.setDesconto(desconto);
        System.out.println("valorTotalDaVenda: " + valorTotalDaVenda);
        DadosPedidoEmAndamento.setValorTotalComDesconto(valorTotalDaVenda);

        // The remote order is created only while the code is 0; a failed creation returns 0 again,
        // so the next call retries.
        if (DadosPedidoEmAndamento.getCodPedido() == 0) {

            int codPedido = criarPedidoPDVIniciado();
            DadosPedidoEmAndamento.setCodPedido(codPedido);
        }

        // Returns true even when the remote order could not be created.
        return true;
    }

    /**
     * Shows the values kept in the order store. Values are read on the calling thread and the
     * controls are written in one queued task.
     */
    public void recuperandoDadosVenda() {
        String eCadastrado = DadosPedidoEmAndamento.geteCadastrado();
        String nomeCliente = DadosPedidoEmAndamento.getNome();
        // Only the digits of the document are kept so that they can be masked again below.
        String cpf_CNPJ = Utils.removerCaracteresNaoNumericos(DadosPedidoEmAndamento.getCpf_cnpj());
        DadosPedidoEmAndamento.getCodCliente();
        // These locals hide the static desconto and frete, so this method only displays the stored
        // values and leaves the statics used by the total calculations unchanged.
        BigDecimal desconto = DadosPedidoEmAndamento.getDesconto();
        BigDecimal frete = DadosPedidoEmAndamento.getValorFrete();
        BigDecimal valorTotalComDesconto = DadosPedidoEmAndamento.getValorTotalComDesconto();
        BigDecimal subTotalSemDesconto = DadosPedidoEmAndamento.getSubTotalSemDesconto();
        int qtdItens = DadosPedidoEmAndamento.getQtdItens();
        DadosPedidoEmAndamento.getUsuarioVendedor();
        DadosPedidoEmAndamento.getNome_conveniado();
        DadosPedidoEmAndamento.getCodConveniado();

        Platform.runLater(() -> {

            // The R$ prefix is added by hand to the unsigned format.
            idTextFieldVendasDesconto.setText("R$ " + Utils.formatarDinheiroSemSifrao(desconto));

            idTextFieldVendasValorFrete.setText("R$ " + Utils.formatarDinheiroSemSifrao(frete));

            idLabelVendasSubTotal.setText("R$ " + Utils.formatarDinheiroSemSifrao(subTotalSemDesconto));

            idLabelVendasValorTotal.setText("R$ " + Utils.formatarDinheiroSemSifrao(valorTotalComDesconto));

            idLabelVendasItens.setText(qtdItens + "");

            // The complement field is filled only when the configuration enables it.
            if (DadosConfiguracoes.isExibirComplemento()) {

                idTextFieldComplemento.setText(DadosPedidoEmAndamento.getComplementoPedido());
            }

            // Only a client marked Sim as registered locks the field, showing the name, a dash and
            // the masked document.
            if (eCadastrado.equals("Sim")) {
                idTextFieldPesquisaCliente.setDisable(true);
                idTextFieldPesquisaCliente.setText(nomeCliente + " - " + Utils.mascaraCpfCnpj(cpf_CNPJ));
            }
        });

    }

    /**
     * Zera os dados do cliente da venda em andamento.
     */
    public void clienteSeCadastrado() {
        // Clears only the client part of the order in progress; items and values stay.
        salvarVenda.zerarDadosDoClienteDaVendaEmAndamento();
    }

    /**
     * Deixa no campo de pesquisa de cliente apenas os números digitados,
     * limitados a 14 caracteres.
     * Obs: Usado para clientes não cadastrados.
     */
    public void clienteSemCadastroComCPF() {

        // Keeps digits only and cuts to 14 characters, the digit count of a CNPJ, for clients
        // without a registration.
        String aux = idTextFieldPesquisaCliente.getText().trim();

        if (aux.equals("")) {

        } else {

        }

        //aparecer ao usuário apenas os números
        idTextFieldPesquisaCliente.setText(Utils.maxlength(Utils.removerCaracteresNaoNumericos(aux), 14));

    }

    /**
     * Define o tamanho de caracteres máximo que o campo aceita.
     * Obs: Usada para validar os textfield que tem restrições de tamanho e/ou 
     * tipos.
     * @param campo
     * @param tamanhoMax 
     */
    public void definirTamanhoMaxCampo(TextField campo, int tamanhoMax) {
        // Rewrites the field's text through Utils.maxlength with the given limit on every call.
        campo.setText(Utils.maxlength(campo.getText(), tamanhoMax));
    }

    /**
     * Zera as variavéis de venda em andamento. Obs: Não cancela a venda.
     */
    public void resetarVendaEmAndamento() {
        // The call goes through the instance but reaches the same method novaVenda calls on the
        // class. Unlike novaVenda, it neither resets the added-payments file nor reloads the view.
        salvarVenda.zerarVariaveisDaVendaEmAndamento();
    }

    /**
     * Realiza a validação do valor do frete, usado para alertar o usuário caso
     * seja um valor inválido e efetuar o recálculo quando o valor é válido.
     */
    public void validaFrete() {

        // Empty text counts as zero, and the value is rounded to 2 places HALF_UP, so 12.345
        // becomes 12.35.
        Platform.runLater(() -> {
            alertaFrete("");
        });

        String auxFrete = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(idTextFieldVendasValorFrete.getText());

        if (auxFrete.trim().equals("")) {
            auxFrete = "0";
        }

        try {

            // frete is replaced before the sign check, so a negative value stays in frete and is
            // stored in the order store below, although the total is not recalculated with it.
            frete = new BigDecimal(auxFrete).setScale(2, RoundingMode.HALF_UP);

            // compareTo above -1 means the freight is zero or more.
            if (frete.compareTo(BigDecimal.ZERO) > -1) {

                Platform.runLater(() -> {
                    alertaFrete("");
                });

                // Each accepted entry adds one more key handler, and every one of them moves focus
                // to the product field on ENTER.
                idTextFieldVendasValorFrete.addEventHandler(KeyEvent.KEY_PRESSED, event -> {

                    if (event.getCode() == KeyCode.ENTER) {

                        Platform.runLater(() -> {
                            idTextFieldIncluirProduto.requestFocus();
                        });
                    }

                });

                // The total uses the last computed subtotal, so the new freight applies without
                // summing the items again.
                calculaValorTotalVenda(valorSubTotal);

            } else {

                Platform.runLater(() -> {
                    alertaFrete("Frete é muito baixo");
                    idTextFieldVendasValorFrete.requestFocus();

                });
            }

            Platform.runLater(() -> {
                // The field is rewritten with the rounded value in both the accepted and the
                // negative case.
                idTextFieldVendasValorFrete.setText(Utils.formatarDinheiroDecimalMin2Max5(frete));

            });

            DadosPedidoEmAndamento.setValorFrete(frete);
            System.out.println("FRETE: " + frete);

        } catch (NumberFormatException e) {
            // Unparsable text leaves frete and the order store as they were and returns focus to
            // the field.
            Platform.runLater(() -> {
                alertaFrete("Frete inválido");
                idTextFieldVendasValorFrete.requestFocus();

            });
        }

    }

    /**
     * Realiza a validação do valor do desconto, usado para alertar o usuário
     * caso seja um valor inválido e efetuar o recálculo quando o valor é
     * válido.
     */
    public void validaDesconto() {

        // Flags a rejected value so that desconto is restored to its previous value at the end.
        boolean descontoInvalido = false;
        Platform.runLater(() -> {
            alertaDesconto("");
        });

        String auxDesconto = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(idTextFieldVendasDesconto.getText());

        if (auxDesconto.trim().equals("")) {
            auxDesconto = "0";
        }

        System.out.println("auxDesconto" + auxDesconto);
        try {

            BigDecimal subTotalVenda = valorSubTotal;

            // Saved so that a rejected entry can bring the last accepted discount back.
            BigDecimal descontoAnterior = desconto;
            desconto = new BigDecimal(auxDesconto).setScale(2, RoundingMode.HALF_UP);
            System.out.println("desconto: " + desconto);

            // The permission check comes first; a value above the user's allowed maximum is
            // refused before it is compared with the subtotal.
            if (auxVendas.validaValorMaximoDeDescontoDaVenda(desconto)) { //definindo desconto 
                // Accepts any discount from zero up to and including the subtotal. With a subtotal
                // of 50.00, 0.00 and 50.00 pass, 50.01 is too high and -1.00 is too low.
                if (desconto.compareTo(subTotalVenda) == 0 || (desconto.compareTo(subTotalVenda) == -1
                        && (desconto.compareTo(BigDecimal.ZERO) == 1 || desconto.compareTo(BigDecimal.ZERO) == 0))) {

                    Platform.runLater(() -> {
                        alertaDesconto("");
                    });
                    // Like validaFrete, each accepted entry adds one more ENTER handler that moves
                    // focus to the product field.
                    idTextFieldVendasDesconto.addEventHandler(KeyEvent.KEY_PRESSED, event -> {

                        if (event.getCode() == KeyCode.ENTER) {
                            Platform.runLater(() -> {
                                idTextFieldIncluirProduto.requestFocus();
                            });

                        }

                    });

                    DadosPedidoEmAndamento.setDesconto(desconto); // como o frete em validaFrete: a venda salva lê daqui
                    calculaValorTotalVenda(subTotalVenda);

                } else if (desconto.compareTo(BigDecimal.ZERO) == -1) {

                    descontoInvalido = true;

                    Platform.runLater(() -> {
                        alertaDesconto("Desconto é muito baixo");
                    });

                    idTextFieldVendasDesconto.requestFocus();

                    Platform.runLater(() -> {
                        idTextFieldVendasDesconto.selectAll();
                    });

                } else {

                    descontoInvalido = true;

                    Platform.runLater(() -> {
                        alertaDesconto("Desconto é muito alto");
                    });

                    idTextFieldVendasDesconto.requestFocus();

                    Platform.runLater(() -> {
                        idTextFieldVendasDesconto.selectAll();
                    });

                }
            } else {

                descontoInvalido = true;

                Platform.runLater(() -> {
                    alertaDesconto("Esta acima do permitido");
                });

                idTextFieldVendasDesconto.requestFocus();
                
                Platform.runLater(() -> {
                    idTextFieldVendasDesconto.selectAll();
                });

            }

            // The field always shows the typed value, even when it is rejected. With a previous
            // discount of 5.00 and 80.00 typed over a 50.00 subtotal, the field shows 80.00 while
            // the total keeps using 5.00.
            idTextFieldVendasDesconto.setText(Utils.formatarDinheiroDecimalMin2Max5(desconto));

            if (descontoInvalido) {
                desconto = descontoAnterior;
            }

        } catch (NumberFormatException e) {

            // NumberFormatException is thrown before desconto is reassigned, so the previous
            // discount is still in place.
            descontoInvalido = true;

            Platform.runLater(() -> {
                alertaDesconto("Desconto inválido");
            });

            idTextFieldVendasDesconto.requestFocus();

            Platform.runLater(() -> {
                idTextFieldVendasDesconto.selectAll();
            });

        }

    }

    /**
     * Reads the stored discount rather than the static field and rounds it to 2 places HALF_UP.
     */
    public BigDecimal recuperandoDesconto() {
        return DadosPedidoEmAndamento.getDesconto().setScale(2, RoundingMode.HALF_UP);

    }

    /**
     * Reads the stored freight rather than the static field and rounds it to 2 places HALF_UP.
     */
    public BigDecimal recuperandoFrete() {
        return DadosPedidoEmAndamento.getValorFrete().setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Reseta o arquivo de produtos adicionados e redefine o tamanho das
     * colunas da tabela.
     */
    public void resetarTabela() {

        // Clears only the stored added-products file and resizes the columns;
        // vendasProdAdicionados and the table rows stay as they are.
        repositorio.resetarArquivoProdutosAdicionados();
        setarTamanhoColunasTabelaPesquisaProdutos();
    }

    /**
     * Define o tamanho de cada célula da table view.
     */
    public void setarTamanhoColunasTabelaPesquisaProdutos() {

        setarTamanhoTableView(idTableViewVendas, 10);

    }

    /**
     * Utilizado para realizar a pesquisa de um produto ou marca ou cod.
     * referência digitado no campo de incluir produto. Caso exista apenas um
     * produto com essas características já é alimentado o campo da tabela.
     *
     * @return
     */
    public boolean pesquisarProduto() {

        // Numbers-only input goes to the lookup by code, any other text opens the product search
        // pop-up with the text filled in, and empty input shows an alert.
        App.showLoad(true);

        Platform.runLater(() -> {
            alertaVendas("");
        });

        String pesquisaIncluirProduto = Utils.substituirCaracteresEspeciaisParaPesquisa(idTextFieldIncluirProduto.getText().trim());

        if (!pesquisaIncluirProduto.equals("")) {

            try {

                // The positive-stock flag is cleared before either search path runs.
                DadosConfiguracoes.setEstoquePositivo(false);
                // Apenas números: tenta a pesquisa rápida pelo código
                Long.parseLong(pesquisaIncluirProduto);

                // Reached only when the text parsed as a long, so the lookup by code handles zero
                // and negative values itself.
                boolean pesquisaProdCod = adicionarProdutoPesquisaRapida();

                if (pesquisaProdCod) {

                    Platform.runLater(() -> {
                        idTableViewVendas.setVisible(true);
                    });

                    setarTamanhoTableView(idTableViewVendas, 9);

                    Platform.runLater(() -> {
                        idTextFieldIncluirProduto.requestFocus();
                    });

                    App.showLoad(false);

                }

                // Returns the lookup's own result; on failure that method has already shown its
                // alert.
                return pesquisaProdCod;

            } catch (NumberFormatException e) {

                // Text that Long.parseLong rejects, such as a name, a code with letters or a
                // number beyond the long range, lands here.
                Platform.runLater(() -> {
                    // The FX task starts a worker and then shows the pop-up; the worker waits 300
                    // ms before writing the term into the pop-up's field and running its search.
                    new Thread(() -> {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e1) {
                        }
                        VendasPesquisarProdutoController.getPesquisarVendasEXE().getTextFieldNomeMarcaCod().setText(pesquisaIncluirProduto);
                        telaPesquisaController.pesquisarProdutos();

                        App.showLoad(false);

                    }).start();
                    PopUpController.showPopUpVendasPesquisarProduto(this);
                }

                );

                App.showLoad(false);
            }

        } else {

            // The inner runLater puts the focus request after this task, so it runs after the
            // field has been cleared.
            Platform.runLater(() -> {
                alertaVendas("Preencha pelo menos um campo para fazer a pesquisa!");
                idTextFieldIncluirProduto.setText("");
                idTextFieldQuantidade.setText("1,000");

                Platform.runLater(() -> {
                    idTextFieldIncluirProduto.requestFocus();
                });

            });

            App.showLoad(false);

        }

        Platform.runLater(() -> {
            idTextFieldIncluirProduto.requestFocus();
        });
        App.showLoad(false);

        // Every path except a successful lookup by code ends here and returns false.
        return false;

    }

    /**
     * Verifica se o que foi digitado é no campo incluir produto corresponde a
     * uma pesquisa rápida, isto é caso seja digitado apenas números existe a
     * possibilidade ser o código do produto. Obs: Caso seja um código, o
     * primeiro produto retornado pela pesquisa é adicionado na tabela.
     *
     * @return
     */
    public boolean adicionarProdutoPesquisaRapida() {

        try {

            Platform.runLater(() -> {
                alertaVendas("");
            });

            // Reads the field directly, so a direct call is checked here too, not only through
            // pesquisarProduto.
            String campoPesquisaCodProduto = idTextFieldIncluirProduto.getText().trim();

            long codProdutoPesquisa = 0;

            try {

                codProdutoPesquisa = Long.parseLong(campoPesquisaCodProduto);

                // Zero and negative codes, such as 0 or -5, are refused with the field cleared and
                // quantity reset to 1,000.
                if (!(codProdutoPesquisa > 0)) {

                    Platform.runLater(() -> {
                        alertaVendas("O código do produto precisa ser maior que \"0\"!");
                        idTextFieldIncluirProduto.setText("");
                        idTextFieldQuantidade.setText("1,000");

                        Platform.runLater(() -> {
                            idTextFieldIncluirProduto.requestFocus();
                        });

                        App.showLoad(false);

                    });

                    return false;

                }

            } catch (NumberFormatException ex) {
                //limpar o texto do campo de pesquisa

                Platform.runLater(() -> {
                    // Text that is not a long is refused the same way: field cleared, quantity
                    // reset, overlay hidden.
                    alertaVendas("Informe neste campo apenas números maiores que \"0\"!");
                    idTextFieldIncluirProduto.setText("");
                    idTextFieldQuantidade.setText("1,000");

                    Platform.runLater(() -> {
                        idTextFieldIncluirProduto.requestFocus();
                    });

                    App.showLoad(false);

                });

                return false;
            }

            String retorno = comNuv.getPesquisaRapidaProdutos(codProdutoPesquisa, false);

            JSONObject produtos = new JSONObject(retorno);
            System.out.println("produtos: " + produtos);
            // A reply without sucesso throws JSONException, which the first catch below logs,
            // returning false.
            boolean sucesso = produtos.getBoolean("sucesso");

            if (sucesso) {

                JSONArray arrProdutos = produtos.getJSONArray("produtos");

                // With no match the table is rebuilt from the unchanged list, which also installs
                // fresh edit handlers.
                if (arrProdutos.length() == 0) {

                    Platform.runLater(() -> {
                        alertaVendas("Nenhum produto encontrado na pesquisa!");
                        idTextFieldIncluirProduto.setText("");
                        idTextFieldQuantidade.setText("1,000");
                    });

                    criaAlimentaTabelaVendas(vendasProdAdicionados);

                    Platform.runLater(() -> {
                        idTextFieldIncluirProduto.requestFocus();
                    });

                    App.showLoad(false);

                    return false;

                } else {

                    BigDecimal auxQuantidade = BigDecimal.ZERO;
                    
                    // Only the first product in the reply is used, even when the lookup returns
                    // several.
                    JSONObject objProd = arrProdutos.getJSONObject(0);

                    auxQuantidade = getQuantidadeProd();
                    // The line total is not rounded here, unlike in the edit handlers; a unit
                    // price of 3.50 times a quantity of 2.000 gives 7.00000.
                    BigDecimal novoValorTotal = objProd.getBigDecimal("vlr_venda").multiply(auxQuantidade);
                    
                    objProd.put("quantidade", auxQuantidade);
                    objProd.put("vlr_total", novoValorTotal);

                    // toList turns each item into a map and the new JSONArray wraps them again, so
                    // every item becomes a new JSONObject; the product goes in at index 0 and
                    // becomes the first row.
                    List<Object> lista = vendasProdAdicionados.toList();
                    lista.add(0, arrProdutos.getJSONObject(0));

                    vendasProdAdicionados = new JSONArray(lista);

                    return populaTabelaVendas();

                }

            } else {

                // A reply with sucesso false shows the server's mensagem and leaves the list
                // unchanged.
                Platform.runLater(() -> {

                    App.showLoad(false);
                    alertaVendas(produtos.getString("mensagem"));

                });

                Platform.runLater(() -> {
                    idTextFieldIncluirProduto.requestFocus();
                });

                return false;

            }
        } catch (JSONException ex) {

            // JSON errors are logged with gravaErro, while any other exception below goes to the
            // log without the e-mail option; both return false.
            RepositorioArquivos repositorioc = new RepositorioArquivos();
            repositorioc.gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;

        } catch (Exception ex) {

            RepositorioArquivos repositorioc = new RepositorioArquivos();
            repositorioc.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }

    }

    /**
     * Alimenta a table view do pdv Vendas, e recalcula o total da venda atual.
     *
     * @return
     * @throws Exception
     */
    public boolean populaTabelaVendas() throws Exception {

        // After queueing the rebuild, this clears the entry field, resets the quantity to 1,000,
        // hands the list to the order store and recalculates the subtotal and total.
        if (criaAlimentaTabelaVendas(vendasProdAdicionados)) {

            idTextFieldIncluirProduto.setText("");
            idTextFieldQuantidade.setText("1,000");

            DadosPedidoEmAndamento.setArrProdutosVenda(vendasProdAdicionados);
            calculaValorSubTotalDoProdutoNaTabela();
            // Reads the discount field again and checks it against the new subtotal, so removing
            // items can raise the too-high alert.
            validaDesconto();

            Platform.runLater(() -> {
                idTextFieldIncluirProduto.requestFocus();
            });

            return true;

        } else {
            Platform.runLater(() -> {
                idTextFieldIncluirProduto.requestFocus();
            });

            return false;
        }
    }

    /**
     * Loads the locally stored added-products list into vendasProdutosAdicionados and reports
     * whether it has any item; a missing key or a read error is logged and gives false.
     */
    public boolean dadosPedidoAtual() {

        try {

            produtosAdicionados = new JSONObject();
            produtosAdicionados.put("produtosAdicionados", "");

            JSONObject jsonObjectProdutosAdicionados = repositorio.recuperandoProdutosAdicionados();
            vendasProdutosAdicionados = jsonObjectProdutosAdicionados.getJSONArray("produtosAdicionados");

            return vendasProdutosAdicionados.length() > 0;

        } catch (Exception ex) {

            RepositorioArquivos repositorioc = new RepositorioArquivos();
            repositorioc.gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * Valida se o valor total ficou maior que zero e se existe permisões para
     * vendar abaixo do valor mínimo.
     *
     * @return
     */
    public boolean recalculaItensTabela() {

        // The total must be above zero: a subtotal of 10.00 with a discount of 10.00 gives 0 and
        // shows the warning.
        if (DadosPedidoEmAndamento.getValorTotalComDesconto().compareTo(BigDecimal.ZERO) > 0) {

            // Management permission passes without checking minimum prices; other users pass only
            // when validaValorMinimoDeVendaDoProduto accepts the current discount.
            if (auxVendas.temPermisaoDeGestaoNoVendas()) {

                return auxVendas.temPermisaoDeGestaoNoVendas();

            } else if (auxVendas.validaValorMinimoDeVendaDoProduto(desconto)) {

                alertaVendas("");

                return true;
            } else {
                alertaVendas("Você não tem permissão para vender abaixo do valor mínimo!");
                return false;
            }

        } else {

            App.showAlert(Alert.AlertType.WARNING,
                    "Atenção!",
                    "Valor total da venda precisa ser MAIOR que zero");

            return false;
        }

    }

    /**
     * Depois de alimentar a table view dos produtos, faz o cálculo do valor
     * total da venda.
     *
     * @return
     */
    public BigDecimal calculaValorSubTotalDoProdutoNaTabela() {

        // Sums vlr_venda times quantidade, not vlr_total, rounding the running sum to 2 places
        // after each item. Two lines of 3.33333 times 1 give 3.33 and then 6.66, where a single
        // rounding of 6.66666 would give 6.67.
        valorSubTotal = BigDecimal.ZERO;

        Platform.runLater(() -> {
            // The items label counts lines, not units, so one line with quantity 5 shows 1.
            idLabelVendasItens.setText(vendasProdAdicionados.length() + "");
        });

        if (vendasProdAdicionados.length() > 0) {

            for (int i = 0; i < vendasProdAdicionados.length(); ++i) {
                System.out.println("i:" + i);
                JSONObject objProd = vendasProdAdicionados.getJSONObject(i);
                BigDecimal vlrTotal = objProd.getBigDecimal("vlr_venda");
                BigDecimal quantidade = objProd.getBigDecimal("quantidade");
                BigDecimal auxSubTotal = vlrTotal.multiply(quantidade);

                valorSubTotal = valorSubTotal.add(auxSubTotal).setScale(2, RoundingMode.HALF_UP);

                Platform.runLater(() -> {
                    idLabelVendasSubTotal.setText(Utils.formatarDinheiro(valorSubTotal));
                });

                DadosPedidoEmAndamento.setSubTotalSemDesconto(valorSubTotal);
                System.out.println("objProd:" + objProd);
            }

        } else {

            valorSubTotal = BigDecimal.ZERO;
            Platform.runLater(() -> {
                idLabelVendasSubTotal.setText(Utils.formatarDinheiro(valorSubTotal));
            });
            DadosPedidoEmAndamento.setSubTotalSemDesconto(valorSubTotal);

            // An empty sale also resets the discount to zero, so the total becomes the freight
            // alone.
            desconto = BigDecimal.ZERO;
            Platform.runLater(() -> {
                idTextFieldVendasDesconto.setText(Utils.formatarDinheiroDecimalMin2Max5(desconto));
            });

        }

        calculaValorTotalVenda(valorSubTotal);

        return valorSubTotal;
    }

    /**
     * Recalcula o valor total da venda depois de se alterar o valor do desconto
     * ou frête.
     *
     * @param subTotalProd
     * @return
     */
    public boolean calculaValorTotalVenda(BigDecimal subTotalProd) {

        // No rounding here, so the total keeps the operands' scale: 6.66 plus 0.00 minus 1.00
        // gives 5.66.
        valorTotalDaVenda = subTotalProd.add(frete).subtract(desconto);

        Platform.runLater(() -> {
            idLabelVendasValorTotal.setText(Utils.formatarDinheiroDecimalMin2Max5(valorTotalDaVenda));
        });

        // The total is written to the order store at once, while the label is updated later by the
        // queued task.
        DadosPedidoEmAndamento.setValorTotalComDesconto(valorTotalDaVenda);
        return true;
    }

    /**
     * Remove um produto da tabela e recalcula o valor total da venda.
     */
    public void removerProdutoDaVenda() {

        // Takes the focused row, then removes the first list item with the same code, quantity and
        // unit price; of two identical lines only one is removed.
        if (vendasProdAdicionados.length() > 0) {

            try {

                // With no focused row the index is -1 and get throws; the exception is logged and
                // nothing is removed.
                final JSONObject row = idTableViewVendas.getItems().get(idTableViewVendas.getSelectionModel().getFocusedIndex());

                int auxCodProduto = row.getInt("cod_produto");
                BigDecimal auxQuantidadeProduto = row.getBigDecimal("quantidade");
                BigDecimal auxValorUnitario = row.getBigDecimal("vlr_venda");

                for (int i = 0; i < vendasProdAdicionados.length(); i++) {
                    JSONObject objAuxProd = vendasProdAdicionados.getJSONObject(i);

                    if (auxCodProduto == objAuxProd.getInt("cod_produto") && auxQuantidadeProduto.compareTo(objAuxProd.getBigDecimal("quantidade")) == 0
                            && auxValorUnitario.compareTo(objAuxProd.getBigDecimal("vlr_venda")) == 0) {
                        // Removes from the shared array in place, so any holder of the same array
                        // reference sees the removal.
                        vendasProdAdicionados.remove(i);
                        break;
                    }
                }

                populaTabelaVendas();
                calculaValorSubTotalDoProdutoNaTabela();

            } catch (Exception ex) {

                RepositorioArquivos repositorioc = new RepositorioArquivos();
                repositorioc.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }

        // The sales alert is cleared even when nothing was removed.
        alertaVendas("");
    }

    /**
     * Only prints a line and always returns true.
     */
    public boolean finalizarAlteracao() {

        try {

            System.out.println("FINALIZA ALTERAÇÃO");
        } catch (NullPointerException ex) {
            RepositorioArquivos repositorioc = new RepositorioArquivos();
            repositorioc.gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return true;
    }

    /**
     * Recupera caso já exista uma venda em aberto.
     */
    public void popularVariaveis() {

        // Restores an open sale from the order store. The whole body runs queued on the FX thread,
        // and the statics are reloaded before populaTabelaVendas so the rebuilt table and totals
        // use the stored list, discount and freight.
        Platform.runLater(() -> {

            alertaCliente("");
            alertaDesconto("");
            alertaFrete("");
            alertaVendas("");

            // Takes the store's array itself, so later removals also change the store's list.
            vendasProdAdicionados = DadosPedidoEmAndamento.getArrProdutosVenda();

            idLabelVendasItens.setText(vendasProdAdicionados.length() + "");
            idTextFieldVendasDesconto.setText(Utils.formatarDinheiro(DadosPedidoEmAndamento.getDesconto()));

            idLabelVendasSubTotal.setText(Utils.formatarDinheiro(DadosPedidoEmAndamento.getSubTotalSemDesconto()));

            idLabelVendasValorTotal.setText(Utils.formatarDinheiro(DadosPedidoEmAndamento.getValorTotalComDesconto()));

            idTextFieldVendasValorFrete.setText(Utils.formatarDinheiro(DadosPedidoEmAndamento.getValorFrete()));

            if (DadosConfiguracoes.isExibirComplemento()) {

                idTextFieldComplemento.setText(DadosPedidoEmAndamento.getComplementoPedido());
            }

            // A registered client shows the document, a dash and the name, locks the field and
            // gets the default or prejudice warning.
            if (DadosPedidoEmAndamento.getCodCliente() > 0) {

                idTextFieldPesquisaCliente.setText(DadosPedidoEmAndamento.getCpf_cnpj() + " - " + DadosPedidoEmAndamento.getNome());

                verificaAlertaInadimplenciaPrejuizo();

                idTextFieldPesquisaCliente.setDisable(true);
            } else if (!DadosPedidoEmAndamento.getCpf_cnpj().equalsIgnoreCase("")) {

                idTextFieldPesquisaCliente.setText(DadosPedidoEmAndamento.getCpf_cnpj());
                idTextFieldPesquisaCliente.setDisable(false);

            } else {

                idTextFieldPesquisaCliente.setText("");
                idTextFieldPesquisaCliente.setDisable(false);

            }

            idTextFieldIncluirProduto.setText("");

            valorSubTotal = DadosPedidoEmAndamento.getSubTotalSemDesconto();

            valorTotalDaVenda = DadosPedidoEmAndamento.getValorTotalComDesconto();

            complemento = DadosPedidoEmAndamento.getComplementoPedido();

            desconto = DadosPedidoEmAndamento.getDesconto();

            frete = DadosPedidoEmAndamento.getValorFrete();

            try {
                // Runs on the FX thread here, and its call to validaDesconto reads the discount
                // field filled above.
                populaTabelaVendas();

            } catch (Exception ex) {

                RepositorioArquivos repositorioArquivos = new RepositorioArquivos();
                repositorioArquivos.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        });
    }

    /**
     * Zera as variaveis de VENDAS. Inicia uma nova venda.
     */
    public void zerarVariaveis() {

        // Writes the controls directly, so it must run on the FX thread. The items label resets to
        // 000 and the money fields to R$ 0,00.
        idLabelVendasItens.setText("000");
        idTextFieldVendasDesconto.setText("R$ 0,00");
        idLabelVendasSubTotal.setText("R$ 0,00");
        idLabelVendasValorTotal.setText("R$ 0,00");
        idTextFieldVendasValorFrete.setText("R$ 0,00");
        idTextFieldPesquisaCliente.setText("");
        idTextFieldIncluirProduto.setText("");

        if (DadosConfiguracoes.isExibirComplemento()) {

            idTextFieldComplemento.setText("");
        }

        alertaCliente("");
        alertaDesconto("");
        alertaFrete("");
        alertaVendas("");

        // The fresh empty list is also handed to the order store, so both hold the same array.
        vendasProdAdicionados = new JSONArray();
        DadosPedidoEmAndamento.setArrProdutosVenda(vendasProdAdicionados);
        valorSubTotal = BigDecimal.ZERO;
        valorTotalDaVenda = BigDecimal.ZERO;
        complemento = "";

        desconto = BigDecimal.ZERO;

        frete = BigDecimal.ZERO;
    }

    public void atualizarVariaveis() {

    }

    /**
     * Metodo executado quando a tela VENDAS é carregada.
     */
    public void ativandoTela() {

        // For returning to the screen with the sale kept: shows the stored values, refreshes the
        // client alert and the load button and formats the quantity. It rebuilds neither the table
        // nor the statics; popularVariaveis does that.
        recuperandoDadosVenda();

        atualizarVariaveis();

        verificaAlertaInadimplenciaPrejuizo();

        exibeBotaoCarregarVenda();

        formatarQuantidade();

    }

    /**
     * Metodo executado ao entrar na tela de vendas.
     */
    public void abrindoTela() {

        // For a fresh screen. zerarVariaveis empties the client field first, so valida_Cpf_Cnpj
        // then stores an empty document. The added-payments file is reset before
        // exibeBotaoCarregarVenda, so the button depends only on saved sales.
        formatarQuantidade();
        zerarVariaveis();
        verificaAlertaInadimplenciaPrejuizo();
        
        repositorio.resetarArquivoPagamentosAdicionados();
        
        valida_Cpf_Cnpj();

        exibeBotaoCarregarVenda();

    }

    public void verificaAlertaInadimplenciaPrejuizo() throws NumberFormatException {

        int auxCodCliente = DadosPedidoEmAndamento.getCodCliente();
        // Cleared first so that a previous client's warning never remains visible.
        alertaCliente("");

        if (auxCodCliente == 0) {

            alertaCliente("");

        } else if (auxCodCliente > 0) {

            // Both flags give the combined message, one flag gives its own message, and no flag or
            // no client clears the alert.
            if (DadosPedidoEmAndamento.isInadimplencia() && DadosPedidoEmAndamento.isPrejuizo()) {

                alertaCliente("Verifique, cliente com inadimpl\u00eancia(s) e preju\u00EDzo(s)!");

            } else if (DadosPedidoEmAndamento.isInadimplencia()) {

                alertaCliente("Verifique, cliente com inadimpl\u00eancia(s)!");

            } else if (DadosPedidoEmAndamento.isPrejuizo()) {

                alertaCliente("Verifique, cliente com preju\u00EDzo(s)!");

            } else {

                alertaCliente("");
            }
        }
    }

    /**
     * Se já existe um cliente informado na tela PESQUISA CLIENTE.
     * Obs: É automaticamente adicionado no campo quando acessada a tela VENDAS.
     */
    public void atualizarClienteSelecionado() {

        // The stored document is reduced to digits and masked again, so it shows the same way
        // whether it was stored masked or bare.
        String nome = DadosPedidoEmAndamento.getNome();
        String Cpf_Cnpj = Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos
                (DadosPedidoEmAndamento.getCpf_cnpj()));

        // Only when both name and document are blank is the field emptied and unlocked; otherwise
        // it shows the document, a dash and the name, locked.
        if (nome.isBlank() && Cpf_Cnpj.isBlank()) {
            Platform.runLater(() -> {
                idTextFieldPesquisaCliente.setText("");
                idTextFieldPesquisaCliente.setDisable(false);
                alertaCliente("");

                idTextFieldIncluirProduto.requestFocus();

            });

        } else {

            Platform.runLater(() -> {
                
            	idTextFieldPesquisaCliente.setText(Cpf_Cnpj + " - " + nome);
                idTextFieldPesquisaCliente.setDisable(true);
                verificaAlertaInadimplenciaPrejuizo();
               
                idTextFieldIncluirProduto.requestFocus();

            });
        }
    }

    public void optionsTelaVendasIniciada(String vendas) {

        // Copies each startup list from the server reply into the static DadosVendas. A missing
        // key throws JSONException out of this method after the earlier keys have already been
        // stored.
        JSONObject optDadosVendas = new JSONObject(vendas);
        boolean sucesso = optDadosVendas.getBoolean("sucesso");
        System.out.println("optDadosVendas: " + optDadosVendas);

        // With sucesso false nothing is stored and no message is shown.
        if (sucesso) {

            JSONArray arrPermissoes = optDadosVendas.getJSONArray("permissoes");
            DadosVendas.setArrPermissoes(arrPermissoes);

            JSONArray arrCarteiras = optDadosVendas.getJSONArray("carteiras");
            DadosVendas.setArrCarteiras(arrCarteiras);

            JSONArray arrForma_pgto = optDadosVendas.getJSONArray("forma_pgto");
            DadosVendas.setArrForma_pgto(arrForma_pgto);

            JSONArray arrId_final = optDadosVendas.getJSONArray("id_final");
            DadosVendas.setArrId_final(arrId_final);

            JSONArray arrGrupos_fiscais = optDadosVendas.getJSONArray("grupos_fiscais");
            DadosVendas.setArrGrupos_fiscais(arrGrupos_fiscais);

            JSONArray arrUsuarios = optDadosVendas.getJSONArray("usuarios");
            DadosVendas.setArrUsuarios(arrUsuarios);

            JSONArray arrTipo_cadastro = optDadosVendas.getJSONArray("tipo_cadastro");
            DadosVendas.setArrTipo_cadastro(arrTipo_cadastro);

            JSONArray arrMod_frete = optDadosVendas.getJSONArray("mod_frete");
            DadosVendas.setArrMod_frete(arrMod_frete);

            JSONArray arrId_presenca = optDadosVendas.getJSONArray("id_presenca");
            DadosVendas.setArrId_presenca(arrId_presenca);

            JSONArray arrIntermediadores = optDadosVendas.getJSONArray("intermediadores");
            DadosVendas.setArrIntermediadores(arrIntermediadores);

            JSONArray arrTransportadores = optDadosVendas.getJSONArray("transportadores");
            DadosVendas.setArrTransportadores(arrTransportadores);

            JSONArray arrId_intermediador = optDadosVendas.getJSONArray("id_intermediador");
            DadosVendas.setArrId_intermediador(arrId_intermediador);

            JSONArray arrBandeiras = optDadosVendas.getJSONArray("bandeiras");
            DadosVendas.setArrBandeiras(arrBandeiras);

            JSONArray arrBancos = optDadosVendas.getJSONArray("bancos");
            DadosVendas.setArrBancos(arrBancos);

            boolean permite_grupo_fiscal = optDadosVendas.getBoolean("permite_grupo_fiscal");
            DadosVendas.setPermite_grupo_fiscal(permite_grupo_fiscal);

            boolean campos_obrigatorios = optDadosVendas.getBoolean("campos_obrigatorios");
            DadosVendas.setCampos_obrigatorios(campos_obrigatorios);

            filtrar.pegaNomeUsuario();

        }

    }

    /**
     * Exibe na tela campo dinheiro formatado.
     *
     * @param campo
     */
    public void colocarMascaraDinheiro(TextField campo) {

        try {
            // Parses the field's text and writes it back in money format; unparsable text is
            // logged and the field left unchanged.
            campo.setText(Utils.formatarDinheiro(new BigDecimal(util.prepararStringDinheiroParaConverterEmBigDecimal(campo.getText()))));

        } catch (NumberFormatException ex) {

            RepositorioArquivos repositorioArquivos = new RepositorioArquivos();
            repositorioArquivos.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Coloca no campo, texto com formatação de quantidade.
     */
    public void formatarQuantidade() {

        alertaVendas("");

        String qtd = idTextFieldQuantidade.getText();

        System.out.println("qtd.trim().isEmpty(): " + qtd.trim().isEmpty());
        System.out.println("qtd.trim().equals(\"\")): " + qtd.trim().equals(""));

        // Empty input becomes a quantity of 1, shown with three decimals.
        if (qtd.trim().isEmpty()) {

            qtd = "1";                      

            idTextFieldQuantidade.setText(Utils.formatarQuantidadeTresCasas(new BigDecimal(qtd)));

        } else if (Utils.temNumero(qtd)) {
            qtd = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(qtd);
            
            // A typed zero is turned into 1 so that an item is never added with quantity zero from
            // this field.
            if(new BigDecimal(qtd).compareTo(BigDecimal.ZERO) == 0){
                qtd = "1";
            }

            // Only a valid number moves focus on to the product field; invalid text keeps focus in
            // the quantity field.
            idTextFieldIncluirProduto.requestFocus();
            idTextFieldQuantidade.setText(Utils.formatarQuantidadeTresCasas(new BigDecimal(qtd)));

        } else {

            alertaVendas("Quantidade informada inválida!");
            idTextFieldQuantidade.requestFocus();
        }

    }

    /**
     * Retorna a quantidade do pdv Vendas.
     *
     * @return
     */
    public BigDecimal getQuantidadeProd() {

        // Follows formatarQuantidade's rules but does not rewrite the field and returns zero
        // unchanged; invalid text raises the alert and falls back to 1.
        String qtd = idTextFieldQuantidade.getText();

        if (qtd.trim().isEmpty()) {
            qtd = "1";

        } else if (Utils.temNumero(qtd)) {
            qtd = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(qtd);
        } else {

            alertaVendas("Quantidade informada inválida!");
            qtd = "1";
        }

        return new BigDecimal(qtd);
    }

    /**
     * Utilizado para adicionar um objeto a lista de produtos de uma venda.
     *
     * @param objRowAdd
     */
    public static void incrementaArrProdutosVendas(JSONObject objRowAdd) {

        // Only changes the list: the table and totals stay as they were until populaTabelaVendas
        // or another rebuild runs. The order store keeps the previous array until
        // setArrProdutosVenda is called again.
        List<Object> lista = vendasProdAdicionados.toList();

        lista.add(0, objRowAdd);

        vendasProdAdicionados = new JSONArray(lista);
    }

    /**
     * Envia solicitação para a criação do pedido PDV Iniciado e retorna o
     * código da venda criada (0 em caso de falha).
     *
     */
    public int criarPedidoPDVIniciado() {
        // Posts an empty JSON body and returns cod_venda from a successful reply; any failure,
        // including a reply that is not JSON or lacks the key, returns 0.
        int codPedido = 0;
        try {
            String retorno = comNuv.postCriarPedidoPDVIniciado(new JSONObject());
            System.out.println("retorno : " + retorno);
            JSONObject objRetorno = new JSONObject(retorno);
            if (objRetorno.getBoolean("sucesso")) {
                codPedido = objRetorno.getInt("cod_venda");

            }

        } catch (Exception ex) {
            RepositorioArquivos reposip = new RepositorioArquivos();
            reposip.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return codPedido;
    }

    // Salva o complemento do pedido em andamento.
    public void salvarComplemento(String text) {
        // Writes only to the order store; the static complemento of this class is not changed.
        System.out.println("text:" + text);
        DadosPedidoEmAndamento.setComplementoPedido(text);
    }

}
