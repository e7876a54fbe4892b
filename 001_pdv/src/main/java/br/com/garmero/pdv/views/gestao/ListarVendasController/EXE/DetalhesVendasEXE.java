/*
 * Drives a screen for reversing or reprinting a finished sale. popularTela fetches an order by the
 * code typed in a popup, fills the product and payment tables and the client fields, and keeps the
 * order, its products and its payments in static fields. extornarPagamento walks those payments
 * from last to first and asks PaySitef to cancel each TEF payment (PIX, credit, debit or voucher);
 * it drops cancelled or manual-refund entries and cancels the order on the server once none
 * remain. reimprimirComprovante walks a copy of the same list and requests receipt reprints
 * instead. Both end in imprimirComprovantes, which wraps each collected receipt text in an HTML
 * document and prints it on a background thread, while every screen change is posted through
 * Platform.runLater.
 */
package br.com.garmero.pdv.views.gestao.ListarVendasController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.sitef.PaySitef;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.DadosReimpressaoSITEF;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.GerarPDF;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestao.ListarVendasController.DetalhesVendasController;
import br.com.garmero.pdv.views.gestao.ListarVendasController.PopUpAdicionarNumPedidoController;
import br.com.garmero.pdv.views.vendasController.EXE.VendasControllerEXE;
import br.com.garmero.pdv.views.vendasController.EXE.VendasPagamentoControllerEXE;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widgets come from static getters of DetalhesVendasController, which is why static members such
 * as setarClienteFornecedorSelecionado can update the screen without an instance; order data lives
 * in static fields, so every instance sees and changes the same loaded sale.
 */
public class DetalhesVendasEXE extends DetalhesVendasController {

    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    /**
     * Used only to turn the card brand code stored in tef_cartao into the brand name shown in the
     * payments table.
     */
    private final FiltraDados filtrar = new FiltraDados();
    /**
     * Shared static holder that the reprint branches fill with date, payment type, value, brand,
     * masked card number, holder name and installments before each reprint request; the methods
     * here only write it.
     */
    private static DadosReimpressaoSITEF dadosReimpressao = new DadosReimpressaoSITEF();

    /**
     * Order loaded by popularTela; the cancel and reprint requests read its "usuario" field and
     * the server cancellation reads its "cod", so popularTela must have found an order first. When
     * the order is not found it is replaced by an empty JSONObject, and then getInt("cod") in
     * extornarPagamento throws JSONException, which that method's catch logs.
     */
    private static JSONObject objPedido;

    private static JSONObject objImpressão = new JSONObject();
    private static JSONObject objImpressãoEstorno = new JSONObject();
    /**
     * arrPagamentos is the live list that extornarPagamento shrinks as payments are cancelled and
     * then redisplays; reimprimirComprovante only reads it through a copy.
     */
    private static JSONArray arrProdutos, arrPagamentos;
    
    /**
     * Receipt texts collected through the static appenders below; imprimirComprovantes prints them
     * in insertion order, client copies first. The Estorno pair receives copies at the end of
     * extornarPagamento, so reimprimirComprovantesCancelamento can print the cancellation receipts
     * again after the main pair has been reset by a later run.
     */
    private static JSONArray arrImpressaoCliente = new JSONArray();
    private static JSONArray arrImpressaoEstabelecimento = new JSONArray();
    private static JSONArray arrImpressaoEstornoEstabelecimento = new JSONArray();
    private static JSONArray arrImpressaoEstornoCliente = new JSONArray();

    /**
     * Gate for the loading overlay: the first receipt built shows it and sets this to 1, so later
     * receipts do not show it again; each print thread sets it back to 0 when it finishes
     * printing.
     */
    private static int countLoad = 0;
    private Utils utils = new Utils();

    public static JSONObject getObjImpressão() {
        return objImpressão;
    }

    public static void setObjImpressão(JSONObject objImpressão) {
        DetalhesVendasEXE.objImpressão = objImpressão;
    }

    public static JSONArray getArrImpressaoCliente() {
        return arrImpressaoCliente;
    }

    /**
     * The no-argument overload replaces the array with a new empty one, while the String overload
     * below appends one receipt; texts keep piling up until a reset happens here or in
     * extornarPagamento or reimprimirComprovante.
     */
    public static void setArrImpressaoCliente() {
        arrImpressaoCliente = new JSONArray();
    }
    
    public static void setArrImpressaoCliente(String viaCliente) {
        arrImpressaoCliente.put(viaCliente);
    }

    public static JSONArray getArrImpressaoEstabelecimento() {
        return arrImpressaoEstabelecimento;
    }

    /**
     * Same reset-versus-append pair as for the client copy, applied to the establishment copy.
     */
    public static void setArrImpressaoEstabelecimento() {
        arrImpressaoEstabelecimento = new JSONArray();
    }
    
    public static void setArrImpressaoEstabelecimento(String viaEstabelecimento) {
        arrImpressaoEstabelecimento.put(viaEstabelecimento);
    }
    
    /**
     * Opens the client search popup on the FX thread, titles it for this screen, renames its first
     * column to "Cliente" and hides the new and edit buttons, so from here the popup can only pick
     * an existing client.
     */
    @Override
    public void pesquisarCliente() {
        // Created outside runLater because the background search thread below calls
        // pesquisarCliente on this same instance.
        PopUpTelaPesquisarClienteOuConveniadoController telaPesquisaCliente = new PopUpTelaPesquisarClienteOuConveniadoController();
        Platform.runLater(() -> {
            PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE();
            PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CR - Pesquisa Cliente");
            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            ((TableColumn<?, ?>) (PopUpTelaPesquisarClienteOuConveniadoController.getTableViewPesquisarCliente().getColumns()).get(0)).setText("Cliente");
            // A search starts only when the field holds text; a blank field just opens the popup.
            // The trimmed text is handed to the popup before the search thread starts, so the
            // search sees it.
            if (!getTextFieldPesquisaCliente().getText().isBlank()) {
                PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setIdTextFieldPesquisaCliente(getTextFieldPesquisaCliente().getText().trim());
                // The search runs on its own thread, off the FX thread; the screen id
                // "detalhesVendas" is stored in DadosContas_A_Receber in that same thread right
                // before the search call.
                new Thread(() -> {
                    DadosContas_A_Receber.setIdTelaAtual("detalhesVendas");
                    telaPesquisaCliente.pesquisarCliente();
                }).start();
            }
            // Esconde e desativa os botões de novo cliente e de edição no popup de pesquisa
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setVisible(false);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setVisible(false);
        });
    }

    /**
     * When a client is selected, removal is handed to the popup's controller on a separate thread.
     * With no client selected, only the field is cleared and unlocked.
     */
    @Override
    public void deletarClienteSelecionado() {
        System.out.println("entrou no deletarClienteSelecionado");
        Platform.runLater(() -> {
            // A code above zero is how this class marks a client as selected;
            // setarClienteFornecedorSelecionado uses the same test.
            if (DadosContas_A_Receber.getCodClienteFornecedorSelecionado() > 0) {
                // This inner runLater is queued to run after the current runnable ends, while the
                // removal runs on its own thread, so the two are not ordered relative to each
                // other.
                Platform.runLater(() -> {
                    PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE();
                    PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CR - Pesquisa Cliente");
                });
                DadosContas_A_Receber.setIdTelaAtual("detalhesVendas");
                new Thread(() -> {
                    PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().removerClienteOuConveniadoInformadoNaVenda();
                }).start();
            } else {
                getTextFieldPesquisaCliente().setText("");
                getTextFieldPesquisaCliente().setDisable(false);
            }
        });
    }

    /**
     * Reflects the client selection held in DadosContas_A_Receber on screen. With a code above
     * zero, the name is shown, the field is locked, and the search and delete buttons are hidden.
     * Otherwise the field is cleared and unlocked and the buttons are restored. popularTela calls
     * it after storing the order's client, and the work is posted to the FX thread, so it reads
     * whatever values are stored when it runs.
     */
    public static void setarClienteFornecedorSelecionado() {
        Platform.runLater(() -> {
            if (DadosContas_A_Receber.getCodClienteFornecedorSelecionado() > 0) {
                // Alimentando a tela
                getTextFieldPesquisaCliente().setText(DadosContas_A_Receber.getNomeClienteFornecedorSelecionado());
                // travando a tela
                getTextFieldPesquisaCliente().setDisable(true);
                // removendo a lupa
                getButtonPesquisarCliente().setPrefWidth(0);
                getButtonPesquisarCliente().setVisible(false);
                getButtonDeletarClienteSelecionado().setVisible(false);
                getTableViewVendas().requestFocus();
            } else {
                getTextFieldPesquisaCliente().setText("");
                getTextFieldPesquisaCliente().setDisable(false);
                // Width 60 undoes the zero width set in the branch above, so the search button
                // shows again at its normal size.
                getButtonPesquisarCliente().setPrefWidth(60);
                getButtonPesquisarCliente().setVisible(true);
                getButtonDeletarClienteSelecionado().setVisible(true);
                getTextFieldPesquisaCliente().requestFocus();
            }
        });
    }

    /**
     * Splits the table width, minus 20, among the eight product columns as 8, 8, 16, 20, 12, 12,
     * 12 and 12 percent, which adds up to 100. Example: a width of 1020 leaves 1000, giving 80,
     * 80, 160, 200 and four columns of 120. numColunas is not read.
     */
    public static void setarTamanhoTableViewVendas(TableView<JSONObject> tableViewDefault, int numColunas) {
        Platform.runLater(() -> {
            System.out.println("");
            // In JavaFX a fixed cell size of zero or less turns fixed sizing off, so rows take
            // their natural height.
            tableViewDefault.setFixedCellSize(-2);
            tableViewDefault.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            double larguraTable = (tableViewDefault.getWidth() - 20);
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(0)).setPrefWidth(larguraTable * 0.08);   // COD
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(1)).setPrefWidth(larguraTable * 0.08);  // COD REF
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(2)).setPrefWidth(larguraTable * 0.16);  // MARCA
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(3)).setPrefWidth(larguraTable * 0.20); // NOME
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(4)).setPrefWidth(larguraTable * 0.12); // QUANTIDADE
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(5)).setPrefWidth(larguraTable * 0.12);  // UNID MEDIDA
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(6)).setPrefWidth(larguraTable * 0.12); // VLR ITEM
            ((TableColumn<?, ?>) tableViewDefault.getColumns().get(7)).setPrefWidth(larguraTable * 0.12); // VLR TOTAL
        });
    }

    /**
     * Rebuilds the product table from scratch: one runLater clears it, installs the cell value
     * factories, fixes alignment and adds the columns, then each product row is posted in a
     * runLater of its own. The FX thread runs runnables in the order they were posted, so the rows
     * land after the clearing. It returns true whenever no exception is thrown; a non-object entry
     * in arrProdutos makes getJSONObject throw out of the method.
     */
    public boolean criaAlimentaTabelaVendas(JSONArray arrProdutos) throws Exception {
        Platform.runLater(() -> {
            getTableViewVendas().getItems().clear();
            getTableViewVendas().getColumns().clear();
            
            // The opt getters fall back to 0, an empty string or BigDecimal.ZERO, so a product
            // missing a key shows a blank or zero cell instead of failing.
            getC1Cod().setCellValueFactory(cellData -> new SimpleObjectProperty<>((cellData.getValue().optInt("cod_produto", 0))));
            getC2CodRef().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("cod_referencia", "").trim()));
            getC3Marca().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("marca", "").trim()));
            getC4NomeProduto().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("nome", "")));
            getC7Quantidade().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("quantidade", BigDecimal.ZERO))));
            getC8UnidMedida().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("unidade_medida", "")));
            // Prices are rounded to five decimals with HALF_UP before formatting; for example,
            // 12.3456789 becomes 12.34568.
            getC9ValorUnitario().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao((cellData.getValue().optBigDecimal("vlr_venda", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP)))));
            getC10ValorTotal().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao((cellData.getValue().optBigDecimal("vlr_total", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP)))));
            
            alinharColunasTableVendas();
            
            // The array order is the display order. Ncm and Cest are not in it, so the table shows
            // eight columns, matching the eight width shares in setarTamanhoTableViewVendas.
            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{
                     getC1Cod(),
                     getC2CodRef(),
                     getC3Marca(),
                     getC4NomeProduto(),
                     getC7Quantidade(),
                     getC8UnidMedida(),
                     getC9ValorUnitario(),
                     getC10ValorTotal()
            };

            getTableViewVendas().getColumns().addAll(colunas);
            // setarTamanhoTableViewVendas posts its own runLater, so the widths are applied after
            // this runnable finishes and the new columns are in place.
            setarTamanhoTableViewVendas(getTableViewVendas(), 10);
        });

        // This loop runs on the calling thread; each row object is captured in its own runnable.
        for (int i = 0; i < arrProdutos.length(); i++) {
            JSONObject prod = arrProdutos.getJSONObject(i);
            System.out.println("prod:" + prod);
            Platform.runLater(() -> {
                getTableViewVendas().getItems().add(prod);
            });
        }
        return true;
    }

    /**
     * Alignment is set on all ten column objects, including the Ncm and Cest columns, which
     * criaAlimentaTabelaVendas does not place in the table.
     */
    private void alinharColunasTableVendas() {
        getC1Cod().setStyle("-fx-alignment: CENTER-LEFT;");
        getC2CodRef().setStyle("-fx-alignment: CENTER-LEFT;");
        getC3Marca().setStyle("-fx-alignment: CENTER-LEFT;");
        getC4NomeProduto().setStyle("-fx-alignment: CENTER-LEFT;");
        getC5Ncm().setStyle("-fx-alignment: CENTER-LEFT;");
        getC6Cest().setStyle("-fx-alignment: CENTER-RIGHT;");
        getC7Quantidade().setStyle("-fx-alignment: CENTER-LEFT;");
        getC8UnidMedida().setStyle("-fx-alignment: CENTER-RIGHT;");
        getC9ValorUnitario().setStyle("-fx-alignment: CENTER-RIGHT;");
        getC10ValorTotal().setStyle("-fx-alignment: CENTER-RIGHT;");
    }

    /**
     * Redraws the payments table: one runLater rebuilds the five columns, and then each payment is
     * decorated with "bandeira" and "tef" keys and added in a runLater of its own. It returns true
     * once the rows are queued, before the FX thread has run them. It returns false when an
     * exception other than IllegalArgumentException escapes the loop, and rows queued before that
     * point stay queued.
     */
    public boolean adicionarPagamentosNaTabelaDePagamentosAdicionados(JSONArray arrPagamentos) {
        try {
            Platform.runLater(() -> {
                getTableViewPagamentos().getColumns().clear();
                getTableViewPagamentos().getItems().clear();
                // Adiciona os TableColumn ao TableView
                TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{
                    getC1FormaPagamento(),
                    getC2Data(),
                    getC3Valor(),
                    getC4Bandeira(),
                    getC5Tef()
                };
                getTableViewPagamentos().getColumns().addAll(colunas);

                // The width minus 10 is split 28, 20, 22, 22 and 8 percent, adding up to 100.
                // Example: a width of 510 gives 140, 100, 110, 110 and 40.
                double larguraTable = (getTableViewPagamentos().getWidth() - 10);
                System.out.println("larguraTable: " + larguraTable);
                ((TableColumn<?, ?>) getTableViewPagamentos().getColumns().get(0)).setPrefWidth(larguraTable * 0.28);
                ((TableColumn<?, ?>) getTableViewPagamentos().getColumns().get(1)).setPrefWidth(larguraTable * 0.20);
                ((TableColumn<?, ?>) getTableViewPagamentos().getColumns().get(2)).setPrefWidth(larguraTable * 0.22);
                ((TableColumn<?, ?>) getTableViewPagamentos().getColumns().get(3)).setPrefWidth(larguraTable * 0.22);
                ((TableColumn<?, ?>) getTableViewPagamentos().getColumns().get(4)).setPrefWidth(larguraTable * 0.08);

                // forma_pgto, data_vencimento_conta and valor_conta are read with strict getters,
                // so a row missing one of them throws while the cell is rendered on the FX thread,
                // not inside this method's try.
                getC1FormaPagamento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("forma_pgto")));
                getC2Data().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarData(cellData.getValue().getString("data_vencimento_conta"))));
                getC3Valor().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro((cellData.getValue().getBigDecimal("valor_conta")))));
                getC4Bandeira().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("bandeira", "")));
                getC5Tef().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optBoolean("tef", false)));
                // The TEF column is drawn through CheckBoxTableCellFactory, so the Boolean shows
                // as a disabled checkbox rather than as text.
                getC5Tef().setCellFactory(new CheckBoxTableCellFactory());
                getC1FormaPagamento().setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
                getC2Data().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                getC3Valor().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                getC4Bandeira().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                getC5Tef().setStyle("-fx-alignment: CENTER;-fx-padding:0 10 0 10 ;");

            });
            System.out.println("arrPagamentosAdicionados::" + arrPagamentos);
            // An empty list leaves the table with columns but no rows, and the method still
            // returns true.
            if (!arrPagamentos.isEmpty()) {
                try {
                    for (int i = 0; i < arrPagamentos.length(); i++) {
                        JSONObject pagtos = arrPagamentos.getJSONObject(i);
                        System.out.println("pagtos " + pagtos);
                        // tef_cartao is read strictly here, outside the runnable, so a payment
                        // without it throws JSONException. That exception is not an
                        // IllegalArgumentException, so it reaches the outer catch and the method
                        // returns false.
                        JSONObject objTefCartao = pagtos.getJSONObject("tef_cartao");
                        System.out.println("objTefCartao: " + objTefCartao);
                        // The runnable writes into the same JSONObject instances the caller
                        // passed. For popularTela and extornarPagamento these are the entries of
                        // arrPagamentos, so the "tef" flag set here is what their later
                        // optBoolean("tef") checks read.
                        Platform.runLater(() -> {
                            if (!objTefCartao.isEmpty()) {
                                String codBandeira = objTefCartao.optString("bandeira", "");
                                System.out.println("codBandeira: " + codBandeira);
                                // Brand code to name goes through FiltraDados; a payment with an
                                // empty tef_cartao gets an empty brand in the else branch.
                                String bandeira = filtrar.recuperaNomeDaBandeira(codBandeira);
                                pagtos.put("bandeira", bandeira);
                                System.out.println("pagtos depois do PUT: " + pagtos);
                            } else {
                                pagtos.put("bandeira", "");
                            }

                            // É TEF quando houver dados de PIX ou de cartão
                            boolean ehTef = (!pagtos.getJSONObject("tef_pix").isEmpty() || !pagtos.getJSONObject("tef_cartao").isEmpty());
                            System.out.println("ehTef: " + ehTef);
                            pagtos.put("tef", ehTef);

                            getTableViewPagamentos().getItems().add(pagtos);
                        });
                    }
                } catch (IllegalArgumentException ex) {
                    new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                            + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }

            }
            // A true result only means the work was posted; the table fills when the FX thread
            // runs the queued runnables.
            return true;
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * Loads the sale whose code is typed in the PopUpAdicionarNumPedidoController field and fills
     * the screen. On success it stores the order, products and payments in the static fields that
     * extornarPagamento and reimprimirComprovante use. A null "cod" resets those fields to empty
     * values, and an unsuccessful reply shows the server's message. Network failures of unknown
     * host, timeout or refused connection end the method with nothing logged or shown. JSON errors
     * are logged with the e-mail option, and anything else, including a non-numeric code, is
     * logged without it.
     */
    public void popularTela() {
        try {
            // Integer.parseInt throws NumberFormatException for text that is not a whole number;
            // that exception reaches the last catch.
            JSONObject objRetorno = new JSONObject(new ComunicacaoGarmero().getEstornarVenda(Integer.parseInt(PopUpAdicionarNumPedidoController.getTextFieldCodigoVenda().getText())));

            System.out.println("objRetorno: " + objRetorno);
            if (objRetorno.getBoolean("sucesso")) {
                objPedido = objRetorno.getJSONObject("pedido");
                // A reply marked successful but with a null "cod" means no order was found, so the
                // static state is cleared and the later walks see no payments.
                if (!objPedido.isNull("cod")) {
                    arrProdutos = objPedido.getJSONArray("produtos");
                    arrPagamentos = objPedido.getJSONArray("pagamentos");
                    // Both tables are filled before the text fields; their return values are not
                    // checked here.
                    criaAlimentaTabelaVendas(arrProdutos);
                    adicionarPagamentosNaTabelaDePagamentosAdicionados(arrPagamentos);

                    getTexTFieldUsuario().setText(objPedido.getString("usuario"));
                    getTexTFieldUsuario().setEditable(false);
                    getTextFieldData().setText(objPedido.getString("data"));
                    getTextFieldData().setEditable(false);
                    getTextFieldUltimaAcao().setText(objPedido.getString("data_hora_ultima_acao"));
                    getTextFieldUltimaAcao().setEditable(false);
                    // The name and code are stored first because setarClienteFornecedorSelecionado
                    // reads both from DadosContas_A_Receber when its runnable runs.
                    DadosContas_A_Receber.setNomeClienteFornecedorSelecionado(objPedido.getString("nome_cliente"));
                    DadosContas_A_Receber.setCodClienteFornecedorSelecionado(objPedido.getInt("cod_cliente"));
                    setarClienteFornecedorSelecionado();
                    System.out.println("arrProdutos" + arrProdutos);
                    System.out.println("arrPagamentos" + arrPagamentos);

                } else {
                    arrPagamentos = new JSONArray();
                    arrProdutos = new JSONArray();
                    objPedido = new JSONObject();
                }
            } else {
                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", objRetorno.getString("mensagem"));
            }

        } catch (UnknownHostException | SocketTimeoutException | ConnectException e) {

        } catch (JSONException je) {
            // Parse or missing-key errors from the reply go to the logger variant that offers to
            // e-mail the error.
            new RepositorioArquivos().gravaErroEEnviaEmail("Erro: " + je + "\nRastro do Erro: "
                    + Arrays.toString(je.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            // All other exceptions, including a non-numeric order code, go to the logger variant
            // without the e-mail option.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    public static void cancelaPagamentos() {

    }

    /**
     * Cell factory for the TEF column: each cell owns one CheckBox that mirrors the row's Boolean.
     */
    public class CheckBoxTableCellFactory implements Callback<TableColumn<JSONObject, Boolean>, TableCell<JSONObject, Boolean>> {

        @Override
        public TableCell<JSONObject, Boolean> call(TableColumn<JSONObject, Boolean> param) {
            return new TableCell<JSONObject, Boolean>() {
                private final CheckBox checkBox = new CheckBox();

                {
                    // The checkbox is disabled, so it only displays the flag and the user cannot
                    // toggle it.
                    checkBox.setDisable(true);
                    checkBox.setOnAction(event -> {
                        boolean selected = checkBox.isSelected();
                        new SimpleBooleanProperty(getItem()).set(selected);
                    });
                }

                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused while scrolling, so empty or null rows must drop the
                    // graphic or they would keep showing a stale checkbox.
                    if (empty || item == null) {
                        setGraphic(null);
                    } else {
                        checkBox.setSelected(item);
                        setGraphic(checkBox);
                    }
                }
            };
        }
    }

    /**
     * Reverses the loaded sale payment by payment, from last to first, reading the "tef" flag
     * written by adicionarPagamentosNaTabelaDePagamentosAdicionados. PIX, credit and debit or
     * voucher TEF payments are sent to PaySitef for cancellation, and each success removes its
     * entry. Every other payment triggers a manual-refund alert and is removed as well. When no
     * payments remain, the order is cancelled on the server. The receipts collected are then saved
     * for reprint, printed, and the table is redrawn from what is left.
     */
    @Override
    public void extornarPagamento() {
        // All four receipt arrays start empty, so receipts from an earlier run are neither printed
        // nor saved as cancellation copies again.
        arrImpressaoEstornoCliente = new JSONArray();
        arrImpressaoCliente = new JSONArray();
        arrImpressaoEstornoEstabelecimento = new JSONArray();
        arrImpressaoEstabelecimento = new JSONArray();
        System.out.println("arrPagamentos" + arrPagamentos);
        try {
            System.out.println("arrPagamentos.length(): " + arrPagamentos.length());
            // Walking backwards lets remove(i - 1) drop the current entry without shifting the
            // entries still to be visited, which all sit at lower indices.
            for (int i = arrPagamentos.length(); i > 0; i--) {
                System.out.println("i: " + i);
                System.out.println("arrPagamentos.length(): " + arrPagamentos.length());
                // Stops the walk as soon as the list is empty; the credit branch can shorten the
                // list by more than one entry per pass.
                if (arrPagamentos.length() > 0 && i > 0) {
                    JSONObject objPagamento = arrPagamentos.getJSONObject(i - 1);

                    // Branches are tried in order PIX, then "Crédito", then "Débito" or "Vale",
                    // each matched as a substring of forma_pgto and only when "tef" is true.
                    // Anything else, including all non-TEF payments, falls to the manual-refund
                    // branch.
                    if (objPagamento.optBoolean("tef") && objPagamento.getString("forma_pgto").contains("PIX")) {

                        JSONObject objTefPix = objPagamento.getJSONObject("tef_pix");

                        // Usa apenas os 9 últimos caracteres da chave da transação
                        VendasPagamentoControllerEXE.setAcquirerTransactionKey(objTefPix.getString("acquirerTransactionKey").substring(
                                objTefPix.getString("acquirerTransactionKey").length() - 9,
                                objTefPix.getString("acquirerTransactionKey").length()));

                        // The first ten characters of transactionDateTime are used as the date
                        // part, both here and in the request below.
                        VendasPagamentoControllerEXE.setDataFiscalCanc(objTefPix.getString("transactionDateTime").substring(0, 10).trim());
                        // A new PDV order is started for every request, and its code is passed to
                        // PaySitef as a string.
                        int novoCodPedido = new VendasControllerEXE().criarPedidoPDVIniciado();
                        PaySitef sitef = new PaySitef();

                        // Each payment type passes its own number as the second argument (122 for
                        // PIX, 3 for credit, 2 for debit or voucher). transactionDateTime is split
                        // at character 10 and reduced to digits, so a value shaped "yyyy-MM-dd
                        // HH:mm:ss" becomes "yyyyMMdd" and "HHmmss".
                        JSONObject retorno = sitef.iniciarOuCancelarPagamento(true, 122,
                                new Utils().formatarDuasCasasSimples(objTefPix.getBigDecimal("amount")),
                                ((novoCodPedido) + ""),
                                Utils.removerCaracteresNaoNumericos(objTefPix.getString("transactionDateTime").substring(0, 10).trim()),
                                Utils.removerCaracteresNaoNumericos(objTefPix.getString("transactionDateTime").substring(10, objTefPix.getString("transactionDateTime").length()).trim()),
                                objPedido.getString("usuario"), false, 0, 0);
                        System.out.println("retorno: " + retorno);

                        // A message containing "Sucesso" counts as success, and only success
                        // removes the payment. An exact "Negada pelo autorizador", ignoring case,
                        // gets its own alert, and any other message is shown as returned.
                        if (retorno.getString("mensagem").contains("Sucesso")) {

                            arrPagamentos.remove(i - 1);
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Pagamento cancelado com sucesso!");
                            });
                            System.out.println("arrPagamentos> " + arrPagamentos);
                            System.out.println("sucesso");
                        } else if (retorno.getString("mensagem").equalsIgnoreCase("Negada pelo autorizador")) {

                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Açao negada pelo autorizador");
                            });

                            System.out.println("arrPagamentos> " + arrPagamentos);
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", retorno.getString("mensagem"));
                            });
                        }

                    } else if (objPagamento.optBoolean("tef") && objPagamento.getString("forma_pgto").contains("Crédito")) {

                        // Credit payments may appear as several consecutive entries sharing one
                        // "autenticacao", and one request covers them all.
                        JSONObject objTefCartao = objPagamento.getJSONObject("tef_cartao");
                        VendasPagamentoControllerEXE.setAcquirerTransactionKey(objTefCartao.getString("acquirerTransactionKey"));

                        VendasPagamentoControllerEXE.setDataFiscalCanc(objTefCartao.getString("transactionDateTime").substring(0, 10).trim());
                        int novoCodPedido = new VendasControllerEXE().criarPedidoPDVIniciado();
                        PaySitef sitef = new PaySitef();

                        JSONObject retorno = sitef.iniciarOuCancelarPagamento(true, 3,
                                new Utils().formatarDuasCasasSimples(objTefCartao.getBigDecimal("amount")),
                                ((novoCodPedido) + ""),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(0, 10).trim()),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(10, objTefCartao.getString("transactionDateTime").length()).trim()),
                                objPedido.getString("usuario"), false, 0, 0);
                        System.out.println("retorno: " + retorno);

                        // Parcelas consecutivas de crédito com a mesma autenticação são tratadas juntas
                        if (retorno.getString("mensagem").contains("Sucesso")) {
                            // Example: [debit, C1, C2], where C1 and C2 are credit entries with
                            // the same authentication and i = 3. With j = 3, C2 is removed and i
                            // becomes 2. With j = 2, C1 is removed and i becomes 1. At j = 1 the
                            // debit entry breaks the loop.
                            for (int j = i; j > 0; j--) {
                                JSONObject objPagamentos = arrPagamentos.getJSONObject(j - 1);
                                System.out.println("objPagamentos: " + objPagamentos);
                                System.out.println("objTefCartao: " + objTefCartao);
                                if (!objPagamentos.getString("forma_pgto").contains("Crédito")
                                        || !objPagamentos.getJSONObject("tef_cartao").getString("autenticacao").equals(objTefCartao.getString("autenticacao"))) {
                                    break;
                                }
                                arrPagamentos.remove(j - 1);
                                i--;
                            }
                            // The inner loop already moved i past the removed group, so this
                            // cancels the outer loop's i--. In the example, i becomes 2, the outer
                            // step makes it 1, and the debit entry is visited next.
                            i++;
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Pagamento cancelado com sucesso!");
                            });
                            System.out.println("arrPagamentos> " + arrPagamentos);
                            System.out.println("sucesso");
                        } else if (retorno.getString("mensagem").equalsIgnoreCase("Negada pelo autorizador")) {

                            // On denial nothing is removed, but i still moves past the whole group
                            // of same-authentication credit entries, so one denied request is not
                            // repeated for each installment. Example: [debit, C1, C2] at i = 3
                            // leaves i = 1, then 2 after i++, then 1 after the outer step.
                            for (int j = i; j > 0; j--) {
                                JSONObject objPag = arrPagamentos.getJSONObject(j - 1);
                                if (!objPag.getString("forma_pgto").contains("Crédito")
                                        || !objPag.getJSONObject("tef_cartao").getString("autenticacao").equals(objTefCartao.getString("autenticacao"))) {
                                    break;
                                }
                                i--;
                            }
                            i++;
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Açao negada pelo autorizador");
                            });

                            System.out.println("arrPagamentos> " + arrPagamentos);
                        } else {

                            // Any other failure skips the group the same way, so the list keeps
                            // those entries and they appear again when the table is redrawn.
                            for (int j = i; j > 0; j--) {
                                JSONObject objPaga = arrPagamentos.getJSONObject(j - 1);
                                if (!objPaga.getString("forma_pgto").contains("Crédito")
                                        || !objPaga.getJSONObject("tef_cartao").getString("autenticacao").equals(objTefCartao.getString("autenticacao"))) {
                                    break;
                                }
                                i--;
                            }
                            i++;

                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", retorno.getString("mensagem"));
                            });
                        }

                    } else if (objPagamento.optBoolean("tef") && (objPagamento.getString("forma_pgto").contains("Débito")
                            || objPagamento.getString("forma_pgto").contains("Vale"))) {

                        // Debit and voucher entries are handled one at a time, with no grouping by
                        // authentication.
                        JSONObject objTefCartao = objPagamento.getJSONObject("tef_cartao");
                        VendasPagamentoControllerEXE.setAcquirerTransactionKey(objTefCartao.getString("acquirerTransactionKey"));
                        int novoCodPedido = new VendasControllerEXE().criarPedidoPDVIniciado();

                        VendasPagamentoControllerEXE.setDataFiscalCanc(objTefCartao.getString("transactionDateTime").substring(0, 10).trim());

                        PaySitef sitef = new PaySitef();

                        JSONObject retorno = sitef.iniciarOuCancelarPagamento(true, 2,
                                new Utils().formatarDuasCasasSimples(objTefCartao.getBigDecimal("amount")).toString(),
                                ((novoCodPedido) + ""),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(0, 10).trim()),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(10, objTefCartao.getString("transactionDateTime").length()).trim()),
                                objPedido.getString("usuario"), false, 0, 0);
                        System.out.println("retorno: " + retorno);

                        if (retorno.getString("mensagem").contains("Sucesso")) {
                            arrPagamentos.remove(i - 1);

                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Pagamento cancelado com sucesso!");
                            });
                            System.out.println("arrPagamentos> " + arrPagamentos);
                            System.out.println("sucesso");
                        } else if (retorno.getString("mensagem").equalsIgnoreCase("Negada pelo autorizador")) {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Açao negada pelo autorizador");
                            });
                            System.out.println("arrPagamentos> " + arrPagamentos);
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", retorno.getString("mensagem"));
                            });
                        }

                    } else {
                        // No automatic reversal exists for this payment, so the user is told its
                        // type and amount and must refund it by hand.
                        System.out.println("--422 objPagamento.getString(\"forma_pgto\") do ELSE: " + objPagamento.getString("forma_pgto"));
                        Platform.runLater(() -> {
                            App.showLoad(false);
                            App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Pagamento de " + objPagamento.getString("forma_pgto") + " no valor de " + Utils.formatarDinheiro(objPagamento.getBigDecimal("valor_conta")) + " reais.\n"
                                    + "Necessário realizar a devolução manualmente.");
                        });
                        // The entry is removed like a cancelled one, so a sale whose other
                        // payments were all cancelled still reaches the server cancellation below.
                        arrPagamentos.remove(i - 1);

                    }
                } else {
                    break;
                }

            }
            // Hides the loading overlay once the walk is over, whatever the individual results
            // were.
            Platform.runLater(() -> {
                App.showLoad(false);
            });
            if (arrPagamentos.isEmpty()) { // todos os pagamentos estornados: cancela a venda no servidor
                // Sent with an empty JSON body, the reason "Venda estornada" and the loaded
                // order's "cod"; only a reply without "sucesso" produces an alert.
                JSONObject cancelamento = new JSONObject(new ComunicacaoGarmero().putCancelarPedidoPDVIniciado(new JSONObject(), "Venda estornada", objPedido.getInt("cod")));
                if (!cancelamento.getBoolean("sucesso")) {
                    Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", cancelamento.getString("mensagem")));
                }
            }
            // The toString round trip builds new arrays, so later resets of the main arrays do not
            // clear these saved cancellation copies.
            arrImpressaoEstornoCliente = new JSONArray(arrImpressaoCliente.toString());
            arrImpressaoEstornoEstabelecimento = new JSONArray(arrImpressaoEstabelecimento.toString());
            imprimirComprovantes();
            // Redrawing from the shrunken list shows only the payments that were not cancelled and
            // sets their "tef" and "bandeira" keys again.
            adicionarPagamentosNaTabelaDePagamentosAdicionados(arrPagamentos);

        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }

    }

    /**
     * Requests a receipt reprint for each TEF payment of the loaded sale, filling dadosReimpressao
     * before each request, and then prints what was collected. It walks a copy of arrPagamentos,
     * so removals here only mark progress and the real list and table stay untouched. Every
     * payment type passes 113 as the second argument, where extornarPagamento passes a different
     * number for each type.
     */
    @Override
    public void reimprimirComprovante() {
        arrImpressaoCliente = new JSONArray();
        arrImpressaoEstabelecimento = new JSONArray();
        System.out.println("arrPagamentos: " + arrPagamentos);
        JSONArray auxArrPagamentos = new JSONArray(arrPagamentos.toString());
        System.out.println("auxArrPagamentos : " + auxArrPagamentos);
        try {
            // Same backwards walk as extornarPagamento, but an empty list does not stop the loop.
            // Non-TEF payments match no branch and are simply passed over.
            for (int i = auxArrPagamentos.length(); i > 0; i--) {
                System.out.println("auxArrPagamentos.length(): " + auxArrPagamentos.length());
                if (auxArrPagamentos.length() > 0) {
                    JSONObject objPagamento = auxArrPagamentos.getJSONObject(i - 1);

                    System.out.println("objPagamento.getString(\"forma_pgto\"): " + objPagamento.getString("forma_pgto"));

                    if (objPagamento.optBoolean("tef") && objPagamento.getString("forma_pgto").contains("PIX")) {

                        JSONObject objTefPix = objPagamento.getJSONObject("tef_pix");

                        // Dates are reformatted to dd/MM/yyyy for the reprint data, while the
                        // request itself gets the digits-only date and time split at character 10.
                        dadosReimpressao.setData(Utils.formatarData(objTefPix.getString("transactionDateTime").substring(0, 10).trim(), "dd/MM/yyyy"));
                        dadosReimpressao.setFormaPagamento(objPagamento.getString("forma_pgto"));
                        dadosReimpressao.setValor(new Utils().formatarDinheiro(objTefPix.getBigDecimal("amount")));

                        // Usa apenas os 9 últimos caracteres da chave da transação
                        VendasPagamentoControllerEXE.setAcquirerTransactionKey(objTefPix.getString("acquirerTransactionKey").substring(
                                objTefPix.getString("acquirerTransactionKey").length() - 9,
                                objTefPix.getString("acquirerTransactionKey").length()));

                        VendasPagamentoControllerEXE.setDataFiscalCanc(objTefPix.getString("transactionDateTime").substring(0, 10).trim());

                        int novoCodPedido = new VendasControllerEXE().criarPedidoPDVIniciado();
                        PaySitef sitef = new PaySitef();

                        JSONObject retorno = sitef.iniciarOuCancelarPagamento(true, 113,
                                new Utils().formatarDuasCasasSimples(objTefPix.getBigDecimal("amount")),
                                ((novoCodPedido) + ""),
                                Utils.removerCaracteresNaoNumericos(objTefPix.getString("transactionDateTime").substring(0, 10).trim()),
                                Utils.removerCaracteresNaoNumericos(objTefPix.getString("transactionDateTime").substring(10, objTefPix.getString("transactionDateTime").length()).trim()),
                                objPedido.getString("usuario"), false, 0, 0);
                        System.out.println("retorno: " + retorno);

                        if (retorno.getString("mensagem").contains("Sucesso")) {

                            auxArrPagamentos.remove(i - 1);
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Reimpressão realizada com sucesso!");
                            });
                            System.out.println("auxArrPagamentos> " + auxArrPagamentos);
                            System.out.println("sucesso");
                        } else if (retorno.getString("mensagem").equalsIgnoreCase("Negada pelo autorizador")) {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Açao negada pelo autorizador");
                            });
                            System.out.println("auxArrPagamentos> " + auxArrPagamentos);
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", retorno.getString("mensagem"));
                            });
                        }

                    } else if (objPagamento.optBoolean("tef") && objPagamento.getString("forma_pgto").contains("Crédito")) {

                        JSONObject objTefCartao = objPagamento.getJSONObject("tef_cartao");

                        dadosReimpressao.setData(Utils.formatarData(objTefCartao.getString("transactionDateTime").substring(0, 10).trim(), "dd/MM/yyyy"));
                        dadosReimpressao.setFormaPagamento(objPagamento.getString("forma_pgto"));
                        dadosReimpressao.setValor(new Utils().formatarDinheiro(objTefCartao.getBigDecimal("amount")));
                        dadosReimpressao.setBandeira(objTefCartao.getString("brandName"));
                        dadosReimpressao.setNumeroDoCartao(objTefCartao.getString("maskedPrimaryAccountNumber"));
                        dadosReimpressao.setNumeroParcelas(objTefCartao.getInt("totalNumberOfPayments") + "");
                        dadosReimpressao.setNome(objTefCartao.getString("cardholderName"));
                        BigDecimal valorParcelas = BigDecimal.ZERO;
                        // The installment value is the amount divided by totalNumberOfPayments,
                        // rounded to two decimals with HALF_UP; for example, 100.00 over 3 gives
                        // 33.33. A count of zero throws ArithmeticException, which the method's
                        // catch logs.
                        valorParcelas = valorParcelas.add(objTefCartao.getBigDecimal("amount").divide(new BigDecimal(objTefCartao.getInt("totalNumberOfPayments")), 2, RoundingMode.HALF_UP));
                        dadosReimpressao.setValorParcelas(Utils.formatarDinheiro(valorParcelas));

                        VendasPagamentoControllerEXE.setAcquirerTransactionKey(objTefCartao.getString("acquirerTransactionKey"));

                        VendasPagamentoControllerEXE.setDataFiscalCanc(objTefCartao.getString("transactionDateTime").substring(0, 10).trim());

                        int novoCodPedido = new VendasControllerEXE().criarPedidoPDVIniciado();
                        VendasPagamentoControllerEXE.setDataFiscalCanc(objTefCartao.getString("transactionDateTime").substring(0, 10).trim());
                        PaySitef sitef = new PaySitef();
                        JSONObject retorno = sitef.iniciarOuCancelarPagamento(true, 113,
                                new Utils().formatarDuasCasasSimples(objTefCartao.getBigDecimal("amount")),
                                ((novoCodPedido) + ""),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(0, 10).trim()),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(10, objTefCartao.getString("transactionDateTime").length()).trim()),
                                objPedido.getString("usuario"), false, 0, 0);
                        System.out.println("retorno: " + retorno);

                        if (retorno.getString("mensagem").contains("Sucesso")) {
                            // Same grouping as in extornarPagamento, written as nested ifs:
                            // consecutive credit entries with the same "autenticacao" are removed
                            // from the copy, and i++ then offsets the outer step so the next entry
                            // below the group is visited.
                            for (int j = i; j > 0; j--) {
                                JSONObject objPagamentos = auxArrPagamentos.getJSONObject(j - 1);
                                System.out.println("objPagamentos: " + objPagamentos);
                                System.out.println("objTefCartao: " + objTefCartao);
                                if (objPagamentos.getString("forma_pgto").contains("Crédito")) {

                                    if (objPagamentos.getJSONObject("tef_cartao").getString("autenticacao").equals(objTefCartao.getString("autenticacao"))) {
                                        System.out.println("auxArrPagamentos: " + auxArrPagamentos);
                                        auxArrPagamentos.remove(j - 1);
                                        System.out.println("auxArrPagamentosDEPOIS DO FOR: " + auxArrPagamentos);
                                        i--;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            i++;
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Reimpressão realizada com sucesso!");
                            });
                            System.out.println("objImpressao: " + getObjImpressão());

                        } else if (retorno.getString("mensagem").equalsIgnoreCase("Negada pelo autorizador")) {
                            // On denial the group of same-authentication credit entries is skipped
                            // without removal, so the request is not repeated for each
                            // installment.
                            for (int j = i; j > 0; j--) {
                                JSONObject objPagamentos = auxArrPagamentos.getJSONObject(j - 1);
                                System.out.println("objPagamentos: " + objPagamentos);
                                System.out.println("objTefCartao: " + objTefCartao);
                                if (objPagamentos.getString("forma_pgto").contains("Crédito")) {
                                    if (objPagamentos.getJSONObject("tef_cartao").getString("autenticacao").equals(objTefCartao.getString("autenticacao"))) {
                                        i--;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            i++;
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Açao negada pelo autorizador");
                            });
                            System.out.println("auxArrPagamentos> " + auxArrPagamentos);
                        } else {

                            // Any other failure skips the group the same way before showing the
                            // returned message.
                            for (int j = i; j > 0; j--) {
                                JSONObject objPagamentos = auxArrPagamentos.getJSONObject(j - 1);
                                System.out.println("objPagamentos: " + objPagamentos);
                                System.out.println("objTefCartao: " + objTefCartao);
                                if (objPagamentos.getString("forma_pgto").contains("Crédito")) {
                                    if (objPagamentos.getJSONObject("tef_cartao").getString("autenticacao").equals(objTefCartao.getString("autenticacao"))) {
                                        i--;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            i++;

                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", retorno.getString("mensagem"));
                            });
                        }

                        System.out.println("");
                    } else if (objPagamento.optBoolean("tef") && (objPagamento.getString("forma_pgto").contains("Débito")
                            || objPagamento.getString("forma_pgto").contains("Vale"))) {

                        // Debit and voucher reprints fill the same holder except for installments,
                        // and are handled one entry at a time.
                        JSONObject objTefCartao = objPagamento.getJSONObject("tef_cartao");

                        dadosReimpressao.setData(Utils.formatarData(objTefCartao.getString("transactionDateTime").substring(0, 10).trim(), "dd/MM/yyyy"));
                        dadosReimpressao.setFormaPagamento(objPagamento.getString("forma_pgto"));
                        dadosReimpressao.setValor(Utils.formatarDinheiro(objTefCartao.getBigDecimal("amount")));
                        dadosReimpressao.setBandeira(objTefCartao.getString("brandName"));
                        dadosReimpressao.setNumeroDoCartao(objTefCartao.getString("maskedPrimaryAccountNumber"));
                        dadosReimpressao.setNome(objTefCartao.getString("cardholderName"));

                        VendasPagamentoControllerEXE.setAcquirerTransactionKey(objTefCartao.getString("acquirerTransactionKey"));
                        int novoCodPedido = new VendasControllerEXE().criarPedidoPDVIniciado();

                        PaySitef sitef = new PaySitef();

                        JSONObject retorno = sitef.iniciarOuCancelarPagamento(true, 113,
                                Utils.formatarDuasCasasSimples(objTefCartao.getBigDecimal("amount")),
                                ((novoCodPedido) + ""),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(0, 10).trim()),
                                Utils.removerCaracteresNaoNumericos(objTefCartao.getString("transactionDateTime").substring(10, objTefCartao.getString("transactionDateTime").length())).trim(),
                                objPedido.getString("usuario"), false, 0, 0);
                        System.out.println("retorno: " + retorno);

                        if (retorno.getString("mensagem").contains("Sucesso")) {
                            auxArrPagamentos.remove(i - 1);

                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Reimpressão realizada com sucesso!");
                            });
                            System.out.println("objImpressao: " + getObjImpressão());

                        } else if (retorno.getString("mensagem").equalsIgnoreCase("Negada pelo autorizador")) {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Açao negada pelo autorizador");
                            });
                            System.out.println("auxArrPagamentos> " + auxArrPagamentos);
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", retorno.getString("mensagem"));
                            });
                        }
                    }
                }

            }
            // The overlay is hidden before printing; the first receipt built in
            // imprimirComprovantes may show it again through countLoad.
            Platform.runLater(() -> App.showLoad(false));
            imprimirComprovantes();

        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Prints every collected receipt as its own document, client copies first and then
     * establishment copies; each call passes an empty string for the other copy so only one
     * document is built. With both arrays empty, nothing happens.
     */
    public void imprimirComprovantes() {
        if (!arrImpressaoCliente.isEmpty() || !arrImpressaoEstabelecimento.isEmpty()) {
            if (!arrImpressaoCliente.isEmpty()) {
                for (int i = 0; i < arrImpressaoCliente.length(); i++) {
                    montarImpressaoDocumentoComprovantePagamentoSitef(arrImpressaoCliente.getString(i), "");
                }
            }

            if (!arrImpressaoEstabelecimento.isEmpty()) {
                for (int i = 0; i < arrImpressaoEstabelecimento.length(); i++) {
                    montarImpressaoDocumentoComprovantePagamentoSitef("", arrImpressaoEstabelecimento.getString(i));
                }
            }
        }
    }
    
    /**
     * Same printing as imprimirComprovantes, but over the cancellation copies saved at the end of
     * extornarPagamento, so the last reversal's receipts can be printed again.
     */
    public void reimprimirComprovantesCancelamento() {
        if (!arrImpressaoEstornoCliente.isEmpty() || !arrImpressaoEstornoEstabelecimento.isEmpty()) {
            if (!arrImpressaoEstornoCliente.isEmpty()) {
                for (int i = 0; i < arrImpressaoEstornoCliente.length(); i++) {
                    montarImpressaoDocumentoComprovantePagamentoSitef(arrImpressaoEstornoCliente.getString(i), "");
                }
            }

            if (!arrImpressaoEstornoEstabelecimento.isEmpty()) {
                for (int i = 0; i < arrImpressaoEstornoEstabelecimento.length(); i++) {
                    montarImpressaoDocumentoComprovantePagamentoSitef("", arrImpressaoEstornoEstabelecimento.getString(i));
                }
            }
        }
    }
    
    /**
     * Monta a documentação de impressão
     *
     * @param viaCliente retorno da impressão da via do cliente Sitef
     * @param viaEstabelecimento retorno da impressão da via do estabelecimento
     * Sitef
     * @return objeto com os documentos do cliente e do estabelecimento
     */
    private JSONObject montarImpressaoDocumentoComprovantePagamentoSitef(String viaCliente, String viaEstabelecimento) {

        // Only the first document after a reset shows the overlay; the print thread sets countLoad
        // back to 0.
        if (countLoad == 0) {
            Platform.runLater(() -> {
                App.showLoad(true);
            });
            countLoad++;
        }

        String documentoCliente = "";
        String documentoEstabelecimento = "";

        // Shared HTML shell: a monospace, bold, uppercase 9px container with 6mm page margins,
        // plus a hidden span carrying a configuration marker for the print path.
        final String inicioDoc = "<style> @page {margin: 6mm;}.container {width: 100%;font-size: 9px;text-transform: uppercase;font-weight: bold;text-align: justify;font-family: monospace;} .container p {margin: 0;}</style><span style=\"display: none;\">#GARMERO_CONFIG:72X420</span><div class=\"container\">";
        final String fimDoc = "</div>";
        final String abreP = "<p>";
        final String fechaP = "</p>";

        // Spaces become &nbsp; so the receipt's column alignment survives HTML, and each newline
        // closes and opens a paragraph. Example: "A B\nC" becomes "<p>A&nbsp;B</p><p>C</p>".
        if (!viaCliente.isBlank()) {
            documentoCliente = inicioDoc
                    + abreP + viaCliente.replaceAll(" ", "&nbsp;").replaceAll("\\n", (fechaP + abreP)) + fechaP
                    + fimDoc;
        }
        if (!viaEstabelecimento.isBlank()) {
            documentoEstabelecimento = inicioDoc
                    + abreP + viaEstabelecimento.replaceAll(" ", "&nbsp;").replaceAll("\\n", (fechaP + abreP)) + fechaP
                    + fimDoc;
        }

        // Both documents are returned, with an empty string for a blank copy; printing below
        // happens whether or not the caller uses the result.
        JSONObject objDocumento = new JSONObject();

        objDocumento.put("documentoCliente", documentoCliente);
        objDocumento.put("documentoEstabelecimento", documentoEstabelecimento);

        // Each non-blank copy is printed separately under its own title, "Via Cliente" or "Via
        // Estabelecimento".
        if (!viaCliente.isBlank()) {
            imprimirComprovanteAutomaticamente(documentoCliente, "Via Cliente");
        }

        if (!viaEstabelecimento.isBlank()) {
            imprimirComprovanteAutomaticamente(documentoEstabelecimento, "Via Estabelecimento");
        }

        return objDocumento;

    }
    
    /**
     * Prints one HTML receipt on a new thread so PDF generation and printing do not block the
     * caller. GerarPDF turns the document into bytes, and these are wrapped in a JSONArray, which
     * holds one number per byte, before imprimir80mm sends them with a title built from
     * nomeDocumento. On success the overlay is hidden and countLoad is reset; on failure the error
     * is logged without the e-mail option and the overlay is left as it was.
     */
    public void imprimirComprovanteAutomaticamente(String documento, String nomeDocumento) {
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] dados = new GerarPDF().imprimirComprovantePagamentoTEF(
                            documento
                    );
                    // The JSONArray constructor accepts a Java array and copies each element, so
                    // the byte array becomes a JSON list of numbers in the form imprimir80mm
                    // receives.
                    JSONArray fileDoc = new JSONArray(dados);
                    new Utilitarios().imprimir80mm(fileDoc, "Caixa PDV - Comprovante pagamento TEF - " + nomeDocumento);
                    Platform.runLater(() -> {
                        App.showLoad(false);
                    });
                    // Resetting here lets the next batch of receipts show the overlay again; with
                    // several documents, the first print thread to finish resets it.
                    countLoad = 0;
                } catch (Exception ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                            + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    interrupt(); // Interrompe a thread se houver uma exceção
                }
                interrupt();
            }
        }.start();
    }
}
