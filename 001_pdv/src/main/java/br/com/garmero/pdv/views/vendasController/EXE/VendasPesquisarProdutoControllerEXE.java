/*
 * Drives the product search panel of the sales screen: it reads the code field or the name field,
 * asks ComunicacaoGarmero for matching products, and shows the JSON results in a table whose price
 * and quantity cells can be edited. pesquisarProdutos chooses between the code search and the name
 * search. Each search clears the table and then calls criaAlimentaTabelaPesquisarProdutos, which
 * rebuilds the columns, adds one row per product and installs the edit handlers.
 * adicionaItemTabelaVendas copies the focused row into the sale through VendasControllerEXE and
 * reloads the sales table on a separate thread. Many UI changes are queued with Platform.runLater,
 * so the order they run in on the JavaFX thread matters more than the order of the calling lines.
 */
package br.com.garmero.pdv.views.vendasController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendasController.VendasController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the controls of the search panel, which the constructor receives, plus the state of the
 * current search; each instance keeps its own count of added products in contProdAdd.
 */
public final class VendasPesquisarProdutoControllerEXE {

    /**
     * The open order's products, read from the repository by dadosPedidoAtual; it stays null until
     * that method succeeds.
     */
    private JSONArray vendasProdutosAdicionados;
    private JSONObject produtosAdicionados;
    private JSONObject prodAdd;
    /**
     * Static, so every instance of this class shares one value.
     */
    public static String auxProdAdd = "";
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    private final FiltraDados filtrar = new FiltraDados();
    private final Utils util = new Utils();
    private TableRow<JSONObject> lastClickedRow; // armazenar a última linha clicada
    private JSONArray arrAuxPesquisarProd = new JSONArray();
    /**
     * Number of products this controller has added to the sale; adicionaItemTabelaVendas
     * pre-increments it to build the counter label.
     */
    private int contProdAdd = 0;

    public TextField getTextFieldNomeMarcaCod() {
        return textFieldNomeMarcaCod;
    }
    TableView<JSONObject> tableViewPesquisarProdutos;
    Label labelQuantidadeProdutosAdicionados;
    Label labelAlerta;
    TextField textFieldCodigoBarras, textFieldNomeMarcaCod;
    CheckBox checkBoxEstoquePosivito, checkBoxNomeIniciarCom;
    Button buttonAdicionarProdutos;
    TableColumn<JSONObject, Integer> c1Cod;
    TableColumn<JSONObject, String> c2CodRef;
    TableColumn<JSONObject, String> c3CodBarras;
    TableColumn<JSONObject, String> c4Marca;
    TableColumn<JSONObject, String> c5NomeProduto;
    TableColumn<JSONObject, String> c6EstoqueDisponivel;
    TableColumn<JSONObject, String> c7UnidadeMedida;
    TableColumn<JSONObject, String> c8ValorVenda;
    TableColumn<JSONObject, String> c9Quantidade;

    public VendasPesquisarProdutoControllerEXE(Label labelQuantidadeProdutosAdicionados, Label labelAlerta, TextField textFieldCodigoBarras,
            TextField textFieldNomeMarcaCod, CheckBox checkBoxEstoquePosivito,
            CheckBox checkBoxNomeIniciarCom, TableView<JSONObject> tableViewPesquisarProdutos,
            TableColumn<JSONObject, Integer> c1Cod, TableColumn<JSONObject, String> c2CodRef,
            TableColumn<JSONObject, String> c3CodBarras, TableColumn<JSONObject, String> c4Marca,
            TableColumn<JSONObject, String> c5NomeProduto, TableColumn<JSONObject, String> c6EstoqueDisponivel,
            TableColumn<JSONObject, String> c7UnidadeMedida, TableColumn<JSONObject, String> c8ValorVenda,
            TableColumn<JSONObject, String> c9Quantidade, Button buttonAdicionarProdutos) {
        this.labelQuantidadeProdutosAdicionados = labelQuantidadeProdutosAdicionados;
        this.labelAlerta = labelAlerta;
        this.textFieldCodigoBarras = textFieldCodigoBarras;
        this.textFieldNomeMarcaCod = textFieldNomeMarcaCod;
        this.checkBoxEstoquePosivito = checkBoxEstoquePosivito;
        this.checkBoxNomeIniciarCom = checkBoxNomeIniciarCom;
        this.tableViewPesquisarProdutos = tableViewPesquisarProdutos;
        this.c1Cod = c1Cod;
        this.c2CodRef = c2CodRef;
        this.c3CodBarras = c3CodBarras;
        this.c4Marca = c4Marca;
        this.c5NomeProduto = c5NomeProduto;
        this.c6EstoqueDisponivel = c6EstoqueDisponivel;
        this.c7UnidadeMedida = c7UnidadeMedida;
        this.c8ValorVenda = c8ValorVenda;
        this.c9Quantidade = c9Quantidade;
        this.buttonAdicionarProdutos = buttonAdicionarProdutos;
        // The hide is queued to the JavaFX thread. The table stays hidden until pesquisarProdutos
        // makes it visible, and adicionaItemTabelaVendas refuses to add anything while it is
        // hidden.
        Platform.runLater(() -> {
            tableViewPesquisarProdutos.setVisible(false); // Não exibir a tabela de PESQUISA DE PRODUTOS se nao possuir itens
        });
        this.contProdAdd = 0;
    }

    /**
     * Shows the message in the alert label, or hides the label when the message is blank after
     * trimming, so alertaPesquisarProd("") or alertaPesquisarProd("  ") clears the alert.
     */
    public void alertaPesquisarProd(String mensagem) {
        labelAlerta.setText(mensagem);
        if (labelAlerta.getText().trim().equals("")) {
            labelAlerta.setVisible(false);
        } else {
            labelAlerta.setVisible(true);
        }
    }

    /**
     * Removes every row but keeps the columns, then clears the alert.
     */
    public void limparTabela() {
        tableViewPesquisarProdutos.getItems().clear();
        alertaPesquisarProd("");
    }

    /**
     * Clears both search fields and gives focus back to the barcode field, so the next code can be
     * typed at once.
     */
    public void limparCampos() {
        Platform.runLater(() -> {
            textFieldNomeMarcaCod.setText("");
            textFieldCodigoBarras.setText("");
            textFieldCodigoBarras.requestFocus();
        });
    }

    /**
     * Unlike limparCampos, this also empties the table rows and leaves the focus where it is.
     */
    public void limparTodosCampos() {
        Platform.runLater(() -> {
            textFieldNomeMarcaCod.setText("");
            textFieldCodigoBarras.setText("");
            tableViewPesquisarProdutos.getItems().clear();
        });
    }

    /**
     * Replaces both objects with new empty ones instead of clearing them, so a caller that still
     * holds the old objects keeps their contents.
     */
    public void resetarArrays() {
        produtosAdicionados = new JSONObject();
        prodAdd = new JSONObject();
    }

    /**
     * Picks one of three width profiles from the window width, then splits the table width minus
     * 20 pixels among the nine columns; each profile's shares add up to 100%. For a 900 pixel
     * window with a 900 pixel table, larguraTable is 880 and the name column gets 0.20 × 880 =
     * 176. Columns are addressed by index, so all nine must already be in the table.
     */
    public void setarTamanhoTableView() {
        Platform.runLater(() -> {
            Stage tela = (Stage) tableViewPesquisarProdutos.getScene().getWindow();
            // A fixed cell size of zero or less turns off fixed-size rows, so each row takes its
            // own computed height.
            tableViewPesquisarProdutos.setFixedCellSize(-2);
            int largura = (int) tela.getWidth();
            tableViewPesquisarProdutos.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            // The Stage width chooses the branch, while the widths themselves come from the
            // table's own width.
            if (largura <= 800) {
                double larguraTable = tableViewPesquisarProdutos.getWidth() - 20;
                System.out.println("larguraTable: " + larguraTable);
                tableViewPesquisarProdutos.getColumns().get(0).setPrefWidth(larguraTable * 0.10);  // -> Cod. Produto
                tableViewPesquisarProdutos.getColumns().get(1).setPrefWidth(larguraTable * 0.08);  // -> Cod. Ref.
                tableViewPesquisarProdutos.getColumns().get(2).setPrefWidth(larguraTable * 0.10);  // -> Cod. Barras
                tableViewPesquisarProdutos.getColumns().get(3).setPrefWidth(larguraTable * 0.12);  // -> Marca
                tableViewPesquisarProdutos.getColumns().get(4).setPrefWidth(larguraTable * 0.20);  // -> Nome Produto
                tableViewPesquisarProdutos.getColumns().get(5).setPrefWidth(larguraTable * 0.12);  // -> Estoque Disp.
                tableViewPesquisarProdutos.getColumns().get(6).setPrefWidth(larguraTable * 0.07);  // -> Uni. Medida
                tableViewPesquisarProdutos.getColumns().get(7).setPrefWidth(larguraTable * 0.12);  // -> Vlr Venda
                tableViewPesquisarProdutos.getColumns().get(8).setPrefWidth(larguraTable * 0.09);  // -> Quantidade
            } else if (largura > 800 && largura <= 1024) {
                double larguraTable = tableViewPesquisarProdutos.getWidth() - 20;
                System.out.println("larguraTable: " + larguraTable);
                tableViewPesquisarProdutos.getColumns().get(0).setPrefWidth(larguraTable * 0.08);  // -> Cod. Produto
                tableViewPesquisarProdutos.getColumns().get(1).setPrefWidth(larguraTable * 0.07);  // -> Cod. Ref.
                tableViewPesquisarProdutos.getColumns().get(2).setPrefWidth(larguraTable * 0.10);  // -> Cod. Barras
                tableViewPesquisarProdutos.getColumns().get(3).setPrefWidth(larguraTable * 0.12);  // -> Marca
                tableViewPesquisarProdutos.getColumns().get(4).setPrefWidth(larguraTable * 0.20);  // -> Nome Produto
                tableViewPesquisarProdutos.getColumns().get(5).setPrefWidth(larguraTable * 0.12);  // -> Estoque Disp.
                tableViewPesquisarProdutos.getColumns().get(6).setPrefWidth(larguraTable * 0.07);  // -> Uni. Medida
                tableViewPesquisarProdutos.getColumns().get(7).setPrefWidth(larguraTable * 0.12);  // -> Vlr Venda
                tableViewPesquisarProdutos.getColumns().get(8).setPrefWidth(larguraTable * 0.12);  // -> Quantidade
            } else if (largura > 1024) {
                double larguraTable = tableViewPesquisarProdutos.getWidth() - 20;
                System.out.println("larguraTable: " + larguraTable);
                tableViewPesquisarProdutos.getColumns().get(0).setPrefWidth(larguraTable * 0.07);  // -> Cod. Produto
                tableViewPesquisarProdutos.getColumns().get(1).setPrefWidth(larguraTable * 0.07);  // -> Cod. Ref.
                tableViewPesquisarProdutos.getColumns().get(2).setPrefWidth(larguraTable * 0.10);  // -> Cod. Barras
                tableViewPesquisarProdutos.getColumns().get(3).setPrefWidth(larguraTable * 0.12);  // -> Marca
                tableViewPesquisarProdutos.getColumns().get(4).setPrefWidth(larguraTable * 0.20);  // -> Nome Produto
                tableViewPesquisarProdutos.getColumns().get(5).setPrefWidth(larguraTable * 0.12);  // -> Estoque Disp.
                tableViewPesquisarProdutos.getColumns().get(6).setPrefWidth(larguraTable * 0.07);  // -> Uni. Medida
                tableViewPesquisarProdutos.getColumns().get(7).setPrefWidth(larguraTable * 0.12);  // -> Vlr Venda
                tableViewPesquisarProdutos.getColumns().get(8).setPrefWidth(larguraTable * 0.13);  // -> Quantidade
            }
        });
    }

    /**
     * Rebuilds the table for a result set. On the JavaFX thread it binds each column to a JSON
     * key, styles the columns and adds them again; it then queues one add per product and installs
     * the price and quantity edit handlers. It returns true whenever it finishes without an
     * exception. Callers clear the old columns first, since every call adds all nine columns
     * again.
     */
    public boolean criaAlimentaTabelaPesquisarProdutos(JSONArray arrProdutos) throws Exception {
        Platform.runLater(() -> {
            // The opt getters fall back to defaults, so a product without cod_produto shows 0 and
            // missing text keys show empty cells.
            c1Cod.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optInt("cod_produto", 0)));
            c2CodRef.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("cod_referencia", "")));
            c3CodBarras.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("cod_barras", "")));
            c4Marca.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("marca", "")));
            c5NomeProduto.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("nome", "")));
            // Shows total stock with available stock in brackets, both at three decimals:
            // qtd_estoque 5 and qtd_estoque_disponivel 3.5 appear as "5.000 (3.500)".
            c6EstoqueDisponivel.setCellValueFactory(cellData
                    -> new SimpleObjectProperty<>(cellData.getValue().optBigDecimal("qtd_estoque", BigDecimal.ZERO).setScale(3, RoundingMode.HALF_UP)
                            + " (" + cellData.getValue().optBigDecimal("qtd_estoque_disponivel", BigDecimal.ZERO).setScale(3, RoundingMode.HALF_UP) + ")"));
            c7UnidadeMedida.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("unidade_medida", "")));
            // The price is rounded half up to five decimals before formatting, the same scale used
            // when it is edited.
            c8ValorVenda.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("vlr_venda", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
            c9Quantidade.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("quantidade", BigDecimal.ZERO))));
            alinharColunasPesquisarProdutos();
            // The order in this array is the on-screen column order and matches the indexes used
            // by setarTamanhoTableView.
            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{c1Cod, c2CodRef, c3CodBarras, c4Marca, c5NomeProduto, c6EstoqueDisponivel, c7UnidadeMedida, c8ValorVenda, c9Quantidade};
            // This is queued from inside the outer task, so it runs after that task ends but
            // before the width task that setarTamanhoTableView queues next. That order is what
            // lets the widths be set on columns that are already in the table.
            Platform.runLater(() -> {
                tableViewPesquisarProdutos.getColumns().addAll(colunas);
            });
            setarTamanhoTableView();
        });
        // Adiciona cada produto retornado como linha da tabela
        for (int i = 0; i < arrProdutos.length(); i++) {
            // Each product becomes a row in its own queued task, so rows appear in the order of
            // arrProdutos.
            JSONObject prod = arrProdutos.getJSONObject(i);
            Platform.runLater(() -> tableViewPesquisarProdutos.getItems().add(prod));
        }
        // Replaces any earlier commit handler on the column. On a numeric entry it stores the
        // quantity at three decimals and recomputes vlr_total as quantity × price, rounded half up
        // to two decimals: 2.5 × 3.99999 = 9.999975, stored as 10.00. A non-numeric entry leaves
        // the row untouched and shows an alert.
        c9Quantidade.setOnEditCommit(evt -> {
            JSONObject jsonObject = evt.getRowValue();
            String newValueQuantidade = evt.getNewValue();
            if (Utils.temNumero(newValueQuantidade)) {
                Platform.runLater(() -> {
                    labelAlerta.setVisible(false);
                    labelAlerta.setText("");
                });
                // The text goes through removerCaracteresEspeciaisParaDinheiroBigDecimal before
                // the BigDecimal constructor, which throws NumberFormatException on text it cannot
                // parse.
                BigDecimal auxQuantidade = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(newValueQuantidade)).setScale(3, RoundingMode.HALF_UP);
                System.out.println("auxQuantidade EDIT: " + auxQuantidade);
                jsonObject.put("quantidade", auxQuantidade);
                // The row must hold vlr_venda: getBigDecimal throws JSONException when the key is
                // absent, unlike the optBigDecimal used for display.
                BigDecimal valorVendaCalculo = jsonObject.getBigDecimal("vlr_venda").setScale(5, RoundingMode.HALF_UP);
                BigDecimal auxNovoVlrTotal = (auxQuantidade.multiply(valorVendaCalculo)).setScale(2, RoundingMode.HALF_UP);
                System.out.println("auxNovoVlrTotal: " + auxNovoVlrTotal);
                jsonObject.put("vlr_total", auxNovoVlrTotal);
                // The handler writes only to the JSONObject, so refresh makes the cell value
                // factories read it again and show the formatted value.
                tableViewPesquisarProdutos.refresh();
                tableViewPesquisarProdutos.requestFocus();
            } else {
                Platform.runLater(() -> {
                    labelAlerta.setVisible(true);
                    labelAlerta.setText("Quantidade informada inválida!");
                });
            }
        });
        // Same flow as the quantity handler, but for the price: it stores five decimals and
        // multiplies by the stored quantity. A price of 12.5 with quantidade 3 gives 37.50000000,
        // stored as vlr_total 37.50.
        c8ValorVenda.setOnEditCommit(evt -> {
            JSONObject jsonObject = evt.getRowValue();
            String auxNewValorVenda = evt.getNewValue();
            if (Utils.temNumero(auxNewValorVenda)) {
                Platform.runLater(() -> {
                    labelAlerta.setVisible(false);
                    labelAlerta.setText("");
                });
                BigDecimal auxVlrVenda = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(auxNewValorVenda)).setScale(5, RoundingMode.HALF_UP);
                System.out.println("auxVlrVenda EDIT: " + auxVlrVenda);
                jsonObject.put("vlr_venda", auxVlrVenda);
                // The row must hold quantidade, since getBigDecimal throws when it is absent; the
                // quantity column's display falls back to zero, but this calculation does not.
                BigDecimal quantidadeCalculo = jsonObject.getBigDecimal("quantidade").setScale(3, RoundingMode.HALF_UP);
                BigDecimal auxNovoVlrTotal = (auxVlrVenda.multiply(quantidadeCalculo)).setScale(2, RoundingMode.HALF_UP);
                System.out.println("auxNovoVlrTotal: " + auxNovoVlrTotal);
                jsonObject.put("vlr_total", auxNovoVlrTotal);
                tableViewPesquisarProdutos.refresh();
                tableViewPesquisarProdutos.requestFocus();
            } else {
                Platform.runLater(() -> {
                    labelAlerta.setVisible(true);
                    labelAlerta.setText("Valor de venda informado invalido!");
                });
            }
        });
        return true;
    }

    /**
     * Left-aligns text columns and right-aligns numeric ones. It also makes the price and quantity
     * columns editable text cells: price uses money formatting and quantity uses three decimals.
     */
    private void alinharColunasPesquisarProdutos() {
        c1Cod.setStyle("-fx-alignment: CENTER-LEFT;");
        c2CodRef.setStyle("-fx-alignment: CENTER-LEFT;");
        c3CodBarras.setStyle("-fx-alignment: CENTER-LEFT;");
        c4Marca.setStyle("-fx-alignment: CENTER-LEFT;");
        c5NomeProduto.setStyle("-fx-alignment: CENTER-LEFT;");
        c6EstoqueDisponivel.setStyle("-fx-alignment: CENTER-RIGHT;");
        c7UnidadeMedida.setStyle("-fx-alignment: CENTER-LEFT;");
        c8ValorVenda.setStyle("-fx-alignment: CENTER-RIGHT;");
        c9Quantidade.setStyle("-fx-alignment: CENTER-RIGHT;");

        habilitaEdicaoCelula(c8ValorVenda, false);
        habilitaEdicaoCelula(c9Quantidade, true);
    }

    /**
     * Installs a text-field cell factory on the column; casas set to true selects three-decimal
     * quantity formatting, and false selects money formatting. Each update paints the cell in the
     * editable style, shows numeric items through format and blanks empty cells. Editing only
     * works because the table itself is made editable at the end.
     */
    public void habilitaEdicaoCelula(TableColumn<JSONObject, String> celula, boolean casas) {

        celula.setCellFactory(column -> new TextFieldTableCell<JSONObject, String>(new DefaultStringConverter()) {

            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    // Text that temNumero rejects is not reformatted, so the cell keeps the text
                    // that super.updateItem set.
                    if (Utils.temNumero(item)) {
                        setText(format(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(item), casas));
                    }
                } else {
                    // Empty rows and null items get no text, so a reused cell does not keep
                    // showing an old value.
                    setText("");
                }
                setStyle("-fx-background-color:#a8e2f7; -fx-border-color: white; -fx-border-width: 2; -fx-alignment: CENTER-RIGHT; -fx-text-fill: black;");
                setCursor(Cursor.TEXT);
                updateSelected(true);
            }

        });
        tableViewPesquisarProdutos.refresh();
        // A TextFieldTableCell enters edit mode only when both the table and the column are
        // editable, and columns are editable by default.
        tableViewPesquisarProdutos.setEditable(true);
    }

    /**
     * item must already be a plain number, because new BigDecimal throws NumberFormatException
     * otherwise; updateItem passes it through removerCaracteresEspeciaisParaDinheiroBigDecimal
     * first.
     */
    public String format(String item, boolean formatar3Casas) {
        if (formatar3Casas) {
            item = Utils.formatarQuantidadeTresCasas(new BigDecimal(item));
        } else {
            item = Utils.formatarDinheiroDecimalMin2Max5SemSifrao(new BigDecimal(item));
        }
        return item;
    }

    // Metodo para verificar se existe pedidos em aberto, caso haja, carrega-los.
    public boolean dadosPedidoAtual() throws Exception {
        // Loads the stored list of added products into vendasProdutosAdicionados and returns true
        // only when it has at least one entry. A missing or malformed produtosAdicionados array is
        // logged and returns false.
        try {
            this.produtosAdicionados = new JSONObject();
            this.produtosAdicionados.put("produtosAdicionados", "");
            JSONObject jsonObjectProdutosAdicionados = repositorio.recuperandoProdutosAdicionados();
            vendasProdutosAdicionados = jsonObjectProdutosAdicionados.getJSONArray("produtosAdicionados");
            return vendasProdutosAdicionados.length() > 0;
        } catch (JSONException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return false;
    }

    /**
     * Entry point of a search. It validates the two fields and runs at most one search: code only
     * runs pesquisarProdutosCod, name only runs pesquisarProdutosPorNome, and empty or both-filled
     * fields show an alert and return false. For example, barcode "123" with an empty name field
     * goes to the code search. Each of these four branches turns off the loading indicator, though
     * in the two search branches that happens later on the JavaFX thread.
     */
    public boolean pesquisarProdutos() throws Exception {
        App.showLoad(true); // Caso esteja demorando mostra que está carregando!
        Platform.runLater(() -> {
            alertaPesquisarProd("");
        });
        // These cleaned values only decide which search runs; the search methods read the raw
        // field text again and trim it themselves.
        String pesquisaNomeMarcaCodRef = Utils.substituirCaracteresEspeciaisParaPesquisa(textFieldNomeMarcaCod.getText());
        String campoPesquisaCodProduto = Utils.substituirCaracteresEspeciaisParaPesquisa(textFieldCodigoBarras.getText());
        // Se os dois esteverem vazio mostra e retorna mensagem.
        if (campoPesquisaCodProduto.equals("") && pesquisaNomeMarcaCodRef.equals("")) {
            Platform.runLater(() -> {
                limparTabela();
                alertaPesquisarProd("Preencha pelo menos um campo para fazer a pesquisa!");
                textFieldNomeMarcaCod.requestFocus();
            });
            App.showLoad(false);
            return false;
        }

        // Se o campoPesquisaCodProduto estiver diferente de VAZIO ou NULO e o campo textFieldNomeMarcaCod estiver VAZIO ou NULO realizar o pesquisarProdutosCod();
        if (!campoPesquisaCodProduto.equals("") && pesquisaNomeMarcaCodRef.equals("")) {
            System.out.println("pesquisarProdutosCod");
            // Runs on the calling thread, so the search call blocks it; only the UI updates after
            // it are queued.
            boolean pesquisaProdCod = pesquisarProdutosCod();
            Platform.runLater(() -> {
                // The table is shown even when the search found nothing. Focus goes to the table
                // on success and to the name field otherwise.
                tableViewPesquisarProdutos.setVisible(true);
                if (pesquisaProdCod) {
                    tableViewPesquisarProdutos.requestFocus();
                } else {
                    textFieldNomeMarcaCod.requestFocus();
                }
                App.showLoad(false);
            });
            buttonAdicionarProdutos.isDefaultButton();
            return pesquisaProdCod;
        } // Se o campoPesquisaCodProduto estiver VAZIO ou NULO e o campo textFieldNomeMarcaCod estiver DIFERENTE de VAZIO ou NULO realizar o pesquisarProdutosPorNome();
        else if (campoPesquisaCodProduto.equals("") && !pesquisaNomeMarcaCodRef.equals("")) {
            System.out.println("pesquisarProdutosPorNome");
            boolean pesquisaProdNome = pesquisarProdutosPorNome();
            Platform.runLater(() -> {
                tableViewPesquisarProdutos.setVisible(true);
                if (pesquisaProdNome) {
                    tableViewPesquisarProdutos.requestFocus();
                } else {
                    textFieldNomeMarcaCod.requestFocus();
                }
                App.showLoad(false);
            });
            buttonAdicionarProdutos.isDefaultButton();
            return pesquisaProdNome;
        } else {
            // Both fields are filled, so the search is refused. limparCampos queues its own task,
            // which empties both fields and runs after this one, so the barcode field ends up with
            // the focus.
            Platform.runLater(() -> {
                alertaPesquisarProd("Preencha apenas um campo para fazer a pesquisa!");
                textFieldNomeMarcaCod.requestFocus();
                limparCampos();
            });
            App.showLoad(false);
        }
        return false;
    }

    /**
     * Searches by name, brand or reference text, with the two check boxes as filters, and fills
     * the table from the JSON reply. The reply must hold sucesso. On success the old rows and
     * columns are cleared and produtos is loaded; an empty list still rebuilds the columns and
     * shows an alert. On failure the reply's mensagem is shown. JSON errors are logged with the
     * search text, the stock flag and the raw reply, other errors with their stack trace, and both
     * cases return false.
     */
    public boolean pesquisarProdutosPorNome() {
        // Declared outside the try so the JSON error log below can include the raw reply and the
        // search text.
        String retorno = "";
        String pesquisaNomeMarcaCodRef = "";
        System.out.println("--COD DadosConfiguracoes.isEstoquePositivo: " + DadosConfiguracoes.isEstoquePositivo());
        try {
            Platform.runLater(() -> {
                alertaPesquisarProd("");
            });
            pesquisaNomeMarcaCodRef = textFieldNomeMarcaCod.getText().trim();
            System.out.println("DadosConfiguracoes.isEstoquePositivo(): " + DadosConfiguracoes.isEstoquePositivo());
            System.out.println("checkBoxEstoquePosivito.isSelected(): " + checkBoxEstoquePosivito.isSelected());
            retorno = comNuv.getPesquisaProdutos(pesquisaNomeMarcaCodRef, checkBoxEstoquePosivito.isSelected(), checkBoxNomeIniciarCom.isSelected());
            JSONObject produtos = new JSONObject(retorno);
            boolean sucesso = produtos.getBoolean("sucesso");
            if (sucesso) {
                Platform.runLater(() -> {
                    tableViewPesquisarProdutos.getItems().clear();
                    // The columns are cleared because criaAlimentaTabelaPesquisarProdutos adds all
                    // nine again. This task is queued before that method's own tasks, so the clear
                    // runs first.
                    tableViewPesquisarProdutos.getColumns().clear();
                });
                JSONArray arrProdutos = produtos.getJSONArray("produtos");
                // With no products the table is still rebuilt inside a queued task, so the header
                // stays in place with no rows, and the method returns false.
                if (arrProdutos.length() == 0) {
                    Platform.runLater(() -> {
                        alertaPesquisarProd("Nenhum produto encontrado na pesquisa!");
                        limparCampos();
                        try {
                            criaAlimentaTabelaPesquisarProdutos(arrProdutos);
                        } catch (Exception ex1) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\nRastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                        }
                        App.showLoad(false);
                        textFieldNomeMarcaCod.requestFocus();
                    });
                    return false; // Retorna false quando não encontrar nenhum produto
                } else {
                    limparCampos();
                    // The call returns true whenever it completes, so this path returns true and
                    // focuses the table.
                    if (criaAlimentaTabelaPesquisarProdutos(arrProdutos)) {
                        Platform.runLater(() -> {
                            tableViewPesquisarProdutos.requestFocus(); // Passa o foco para a tabela
                        });
                        return true;
                    }
                }
            } else {
                Platform.runLater(() -> {
                    // An unsuccessful reply leaves the previous rows in place and shows the
                    // reply's mensagem text.
                    alertaPesquisarProd(produtos.getString("mensagem"));
                });
            }
            return false;
        } catch (JSONException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n") + "\nTexto da Pesquisa: " + pesquisaNomeMarcaCodRef + "\nEstoque Positivo: " + DadosConfiguracoes.isEstoquePositivo() + "\nObjeto String RETORNO: \n" + retorno);
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return false;
    }

    /**
     * Quick search by numeric product code. The barcode field must parse as a long greater than
     * zero; otherwise an alert is shown, the fields are cleared and false is returned. The
     * positive-stock check box is passed as a filter, and the reply is handled like the name
     * search. Only JSONException is caught and logged here; other exceptions reach the caller.
     */
    public boolean pesquisarProdutosCod() throws Exception {
        System.out.println("--COD DadosConfiguracoes.isEstoquePositivo: " + DadosConfiguracoes.isEstoquePositivo());
        try {
            Platform.runLater(() -> {
                alertaPesquisarProd("");
            });
            String campoPesquisaCodProduto = textFieldCodigoBarras.getText().trim();
            long codProdutoPesquisa = 0;
            try {
                // Text such as "12a", or a value beyond the long range, throws
                // NumberFormatException and goes to the catch below; "0" or "-5" parse but fail
                // the check.
                codProdutoPesquisa = Long.parseLong(campoPesquisaCodProduto);
                if (codProdutoPesquisa <= 0) {
                    Platform.runLater(() -> {
                        alertaPesquisarProd("O código do produto precisa ser maior que \"0\"!");
                        textFieldCodigoBarras.setText("");
                        textFieldNomeMarcaCod.setText("");
                        textFieldCodigoBarras.requestFocus();
                        App.showLoad(false);
                    });
                    return false;
                }
            } catch (NumberFormatException ex) {
                // Se deu algum erro ao converter para NUMERO entrar nesta parte.
                Platform.runLater(() -> {
                    alertaPesquisarProd("Informe neste campo apenas números maiores que \"0\"!");
                    limparCampos();
                    textFieldCodigoBarras.requestFocus();
                    App.showLoad(false);
                });
                return false;
            }
            System.out.println("DadosConfiguracoes.isEstoquePositivo(): " + DadosConfiguracoes.isEstoquePositivo());
            System.out.println("checkBoxEstoquePosivito.isSelected(): " + checkBoxEstoquePosivito.isSelected());
            String retorno = comNuv.getPesquisaRapidaProdutos(codProdutoPesquisa, checkBoxEstoquePosivito.isSelected());
            System.out.println("retorno: " + retorno);
            JSONObject produtos = new JSONObject(retorno);
            // A reply without sucesso throws JSONException, which the catch below logs before
            // returning false.
            boolean sucesso = produtos.getBoolean("sucesso");
            if (sucesso) {
                Platform.runLater(() -> {
                    tableViewPesquisarProdutos.getItems().clear();
                    tableViewPesquisarProdutos.getColumns().clear();
                });
                JSONArray arrProdutos = produtos.getJSONArray("produtos");
                if (arrProdutos.length() == 0) {
                    Platform.runLater(() -> {
                        alertaPesquisarProd("Nenhum produto encontrado na pesquisa!");
                        App.showLoad(false);
                        textFieldCodigoBarras.requestFocus();
                    });
                    // Called on the calling thread here, unlike in the name search, but its tasks
                    // still queue after the clear above, so the empty table gets fresh columns.
                    criaAlimentaTabelaPesquisarProdutos(arrProdutos);
                    limparCampos();
                    return false;
                } else {
                    if (criaAlimentaTabelaPesquisarProdutos(arrProdutos)) {
                        limparCampos();
                        Platform.runLater(() -> {
                            tableViewPesquisarProdutos.requestFocus(); // Passa o foco para a tabela
                        });
                        return true;
                    }
                }
            } else {
                Platform.runLater(() -> {
                    alertaPesquisarProd(produtos.getString("mensagem"));
                });
            }
            return false;
        } catch (JSONException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return false;
    }

    /**
     * Adds the focused search row to the sale when its quantity is above zero. The row is copied
     * through its JSON text, the copy goes to the sale array, and the visible row's quantidade is
     * reset to 0, so adding the same row again is refused until a new quantity is typed. The
     * counter label and the sales table are then updated.
     */
    public void adicionaItemTabelaVendas() throws Exception {
        alertaPesquisarProd(""); // limpando mensagem de ALERTA
        System.out.println("this.tableViewPesquisarProdutos.getItems().size(): " + tableViewPesquisarProdutos.getItems().size());
        if (tableViewPesquisarProdutos.isVisible() && !tableViewPesquisarProdutos.getItems().isEmpty()) {
            // Uses the focused index rather than the selected item, so the row that has keyboard
            // focus is the one added.
            JSONObject row = tableViewPesquisarProdutos.getItems().get(tableViewPesquisarProdutos.getSelectionModel().getFocusedIndex());
            System.out.println("row pesquisar produtos: " + row);
            // Se Nenhum item for selecionado msg de alerta.
            if (!row.isEmpty()) {
                // Se a quantidade for maior que 0 entre no if.
                if (row.getBigDecimal("quantidade").compareTo(BigDecimal.ZERO) > 0) {
                    // The copy is made before quantidade is reset, so the sale keeps the typed
                    // quantity while the table row shows 0.
                    JSONObject objAuxRow = new JSONObject(row.toString());
                    incrementaArrProdutosVendas(objAuxRow);
                    row.put("quantidade", 0);
                    Platform.runLater(() -> {
                        // contProdAdd is pre-incremented inside the queued task, so the first add
                        // shows "1 produto adicionado" and the second "2 produtos adicionados".
                        labelQuantidadeProdutosAdicionados.setText(++contProdAdd + " produto" + ((contProdAdd > 1) ? "s" : "") + " adicionado" + ((contProdAdd > 1) ? "s" : ""));
                        labelQuantidadeProdutosAdicionados.setStyle("-fx-text-fill: green");
                        tableViewPesquisarProdutos.refresh();
                    });
                    // The sales table is reloaded on a new thread so the caller does not wait; any
                    // failure there is only logged.
                    new Thread(() -> {
                        try {
                            VendasController.getVendasEXE().populaTabelaVendas();
                        } catch (Exception ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                    }).start();
                } else {
                    alertaPesquisarProd("Informe uma quantidade maior que \"0\" para adicionar um produto!");
                }
            } else {
                alertaPesquisarProd("Selecione primeiro um produto!");
            }
        } else {
            alertaPesquisarProd("Selecione primeiro um produto!");
        }
    }

    public void finalizarAlteracao() {
    }

    /**
     * Loads the configuration, sets so_estoque_positivo to the given value and saves it back; a
     * JSON error is logged instead of being passed on.
     */
    public void alterarEstoqueNegativo(boolean selected) throws Exception {
        try {
            JSONObject conf = repositorio.carregarConfiguracoes();
            conf.put("so_estoque_positivo", selected);
            repositorio.salvarConfiguracoes(conf);
        } catch (JSONException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Applies two stored flags: so_estoque_positivo goes to DadosConfiguracoes, and filtra_estoque
     * sets the check box. If loading fails or either key is missing, getBoolean throws,
     * so_estoque_positivo is written as true and the error is logged; the check box then keeps its
     * current state.
     */
    public void filtrarEstoquePositivo() throws Exception {
        System.out.println("FUNÇÃO DE FILTRA ESTOQUE POSITIVO");
        try {
            JSONObject conf = repositorio.carregarConfiguracoes();
            DadosConfiguracoes.setEstoquePositivo(conf.getBoolean("so_estoque_positivo"));
            checkBoxEstoquePosivito.setSelected(conf.getBoolean("filtra_estoque"));
        } catch (Exception ex) {
            alterarEstoqueNegativo(true);
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Passes the copied row to the static VendasControllerEXE.incrementaArrProdutosVendas.
     */
    public void incrementaArrProdutosVendas(JSONObject objRowAdd) {
        VendasControllerEXE.incrementaArrProdutosVendas(objRowAdd);
        System.out.println("incrementaArrProdutosVendas");
    }
}
