/*
 * Fills an order-details screen from one JSON payload: the order header fields, an items table
 * showing either products or services depending on the "tipo" value, and an accounts-receivable
 * table. PopularTela passes the payload to popularArrEObj, which stores its parts in static fields
 * and starts a background thread. That thread grows the table area, pauses, then calls the header
 * and table fillers. Every widget change is posted through Platform.runLater, so it runs on the
 * JavaFX Application Thread in the order it was posted. Rows are added only after each table's
 * column setup.
 */
package br.com.garmero.pdv.commons.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.commons.DetalhesPedidoController;
import br.com.garmero.pdv.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the screen controller to reach its widget getters; every method here only writes to
 * those widgets and never reads user input back.
 */
public class DetalhesPedidoEXE extends DetalhesPedidoController {

    /**
     * Holds the "produtos" array when tipo is 1 or the "servicos" array when tipo is 2. It is
     * static, so every instance shares it, and each popularArrEObj call reassigns it only in those
     * two cases.
     */
    private static JSONArray arrProdutos = new JSONArray();

    /**
     * Receivable installments from "contas_receber", filled into the accounts table for either
     * tipo; static and shared like the other fields.
     */
    private static JSONArray arrContasReceber = new JSONArray();

    /**
     * The "pedido" object whose fields feed the header text fields.
     */
    private static JSONObject objPedido = new JSONObject();

    private static Map<Integer, Boolean> checkboxStates = new HashMap<>();

    /**
     * Returns as soon as the background thread is started. The loading indicator is therefore
     * hidden by a runnable that is queued before the fillers post their updates, not after the
     * tables are filled.
     */
    public void PopularTela(JSONObject objDetalhes) {
        System.out.println("ENTROU NO POPULAR TELA");

        popularArrEObj(objDetalhes);

        Platform.runLater(() -> {
            App.showLoad(false);
        });
    }

    /**
     * getJSONArray and getJSONObject throw JSONException when "contas_receber" or "pedido" is
     * missing, so the payload must carry both. Every other path returns true.
     */
    private boolean popularArrEObj(JSONObject objDetalhes) {
        arrContasReceber = objDetalhes.getJSONArray("contas_receber");
        objPedido = objDetalhes.getJSONObject("pedido");

        // tipo 1 selects products and tipo 2 selects services. The same key drives the choice of
        // fillers below.
        if(objDetalhes.getInt("tipo") == 1) { arrProdutos = objDetalhes.getJSONArray("produtos");
        } else if (objDetalhes.getInt("tipo") == 2) { arrProdutos = objDetalhes.getJSONArray("servicos");
        }

        System.out.println("arrProdutos: " + arrProdutos);
        System.out.println("arrContasReceber: " + arrContasReceber);
        System.out.println("objPedido: " + objPedido);
        System.out.println("arrProdutos: " + arrProdutos.length());

        // The half-second pause runs here rather than on the FX thread, so the interface keeps
        // responding while it waits.
        new Thread(() -> {
            try {
                // Aumenta a altura da área da tabela conforme a quantidade de itens
                Platform.runLater(() -> {
                // Adds 35 px per item to whatever the preferred height is at that moment. For
                // example, 4 items on a 200 px box give 340 px. The growth builds on the current
                // value, so it adds up across repeated calls.
                for (int i = 0; i < arrProdutos.length(); i++) {
                    double prefHeight = getVboxTabelaProdutosServicos().getPrefHeight();
                    getVboxTabelaProdutosServicos().setPrefHeight(prefHeight + 35);
                }
                });

                // Delays the filler runnables by 500 ms after the height change is queued. An
                // interruption cuts the wait short but filling still goes ahead.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Interrupção ignorada; a tela é populada mesmo assim
            }

            // Products pair with popularPedido, which shows all five value fields. Services pair
            // with popularPedidoServicos, which shows only the total.
            if(objDetalhes.getInt("tipo") == 1) { popularTabelaProdutos(arrProdutos); popularPedido(objPedido);
            } else if (objDetalhes.getInt("tipo") == 2) { popularTabelaServicos(arrProdutos); popularPedidoServicos(objPedido);
            }

            // Runs for any tipo, and even when the tipo branch above matched nothing.
            popularTabelaContas(arrContasReceber);
        }).start();

        return true;
    }

    /**
     * All reads happen inside the runnable on the FX thread. A missing key or a wrong type makes
     * getInt, getString or getBigDecimal throw there, and the fields after it stay unset.
     */
    private void popularPedido(JSONObject objPedido) {
        System.out.println("getTextFieldCodigo: " + getTextFieldCodigo());
        System.out.println("objPedido2: " + objPedido);
        Platform.runLater(() -> {

        // Concatenating with an empty string turns the int code into text.
        getTextFieldCodigo().setText(objPedido.getInt("cod") + "");
        getTextFieldCliente().setText(objPedido.getString("nome_cliente") );
        getTextFieldUsuario().setText(objPedido.getString("usuario") );
        getTextFieldData().setText(Utils.formatarData(objPedido.getString("data") ));

        getTextFieldValorProdutos().setText(Utils.formatarDinheiro(objPedido.getBigDecimal("valor_produtos") ));
        getTextFieldValorFrete().setText(Utils.formatarDinheiro(objPedido.getBigDecimal("valor_frete") ));
        getTextFieldValorSeguro().setText(Utils.formatarDinheiro(objPedido.getBigDecimal("valor_seguro") ));
        getTextFieldValorOutros().setText(Utils.formatarDinheiro(objPedido.getBigDecimal("valor_outros") ));
        getTextFieldValorTotal().setText(Utils.formatarDinheiro(objPedido.getBigDecimal("valor_total") ));
        });

    }

    /**
     * Shows only code, client, user, date and total, and relabels the items table title. It then
     * removes the four partial-value boxes from the layout.
     */
    private void popularPedidoServicos(JSONObject objPedido) {
        System.out.println("getTextFieldCodigo: " + getTextFieldCodigo());
        System.out.println("objPedido2: " + objPedido);

        Platform.runLater(() -> {
            getLabelTituloTableProdutos().setText("Serviços");
            getTextFieldCodigo().setText(objPedido.getInt("cod") + "");
            getTextFieldCliente().setText(objPedido.getString("nome_cliente") );
            getTextFieldUsuario().setText(objPedido.getString("usuario") );
            getTextFieldData().setText(Utils.formatarData(objPedido.getString("data") ));

            getTextFieldValorTotal().setText(Utils.formatarDinheiro(objPedido.getBigDecimal("valor_total") ));

            // Caps the total field at 200 px once the neighbouring value boxes are collapsed.
            getTextFieldValorTotal().setMaxWidth(200);

            // A single zero Insets instance is reused for the margins of all four boxes.
            Insets margenVboxZerada = new Insets(0, 0, 0, 0);

            // setVisible(false) alone would keep the box's space in the HBox. Clearing its
            // children, forcing all three widths to zero and zeroing its margin stop it from
            // taking any room, and setDisable blocks interaction.
            getVboxValProdutos().getChildren().clear();
            getVboxValProdutos().setPrefWidth(0);
            getVboxValProdutos().setMaxWidth(0);
            getVboxValProdutos().setMinWidth(0);
            getVboxValProdutos().setDisable(true);
            getVboxValProdutos().setVisible(false);
            HBox.setMargin(getVboxValProdutos(), margenVboxZerada);

            getvBoxValFrete().getChildren().clear();
            getvBoxValFrete().setPrefWidth(0);
            getvBoxValFrete().setMaxWidth(0);
            getvBoxValFrete().setMinWidth(0);
            getvBoxValFrete().setDisable(true);
            getvBoxValFrete().setVisible(false);
            HBox.setMargin(getvBoxValFrete(), margenVboxZerada);


            getvBoxValOutros().getChildren().clear();
            getvBoxValOutros().setPrefWidth(0);
            getvBoxValOutros().setMaxWidth(0);
            getvBoxValOutros().setMinWidth(0);
            getvBoxValOutros().setDisable(true);
            getvBoxValOutros().setVisible(false);
            HBox.setMargin(getvBoxValOutros(), margenVboxZerada);

            getvBoxValSeguro().getChildren().clear();
            getvBoxValSeguro().setPrefWidth(0);
            getvBoxValSeguro().setMaxWidth(0);
            getvBoxValSeguro().setMinWidth(0);
            getvBoxValSeguro().setDisable(true);
            getvBoxValSeguro().setVisible(false);
            HBox.setMargin(getvBoxValSeguro(), margenVboxZerada);
        });

    }

    /**
     * Does nothing for an empty array, leaving the table as it was. Otherwise it clears items and
     * columns first, so repeated calls do not stack duplicate columns. Cell values use opt* reads,
     * so a missing key shows an empty string or zero instead of throwing.
     */
    private void popularTabelaProdutos(JSONArray arrProdutos){
        //Se teve produtos
        if(!arrProdutos.isEmpty()) {
            Platform.runLater(() -> {
                getTableViewProdutos().getItems().clear();
                getTableViewProdutos().getColumns().clear();

                //Iniciando as colunas que serão alocadas valores
                getC1Cod().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optInt("cod_produto",0)));
                getC2CodRef().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("cod_referencia", "").trim()));
                getC3CodBarras().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("cod_barras", "").trim()));
                getC4Marca().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("marca", "")));
                getC5NomeProduto().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("nome", "")));
                // Quantity goes through the three-decimal quantity formatter, not the money
                // formatter used by the value columns.
                getC6Quantidade().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("quantidade", BigDecimal.ZERO))));
                getC7UnidadeMedida().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("unidade_medida", "")));
                // Rounds to five decimals with HALF_UP before formatting. For example, 12.3456789
                // becomes 12.34568.
                getC8ValorUnitario().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("vlr_unidade", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
                getC9ValorProdutos().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("vlr_produto", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
                getC10ValorDesconto().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("desconto", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
                getC11ValorTotal().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("vlr_total", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));

                java.util.List<TableColumn<JSONObject, ?>> colunas = java.util.List.of(
                        getC1Cod(), getC2CodRef(), getC3CodBarras(), getC4Marca(),
                        getC5NomeProduto(), getC6Quantidade(), getC7UnidadeMedida(), getC8ValorUnitario(),
                        getC9ValorProdutos(), getC10ValorDesconto(), getC11ValorTotal()
                );

                // The order of this list fixes the column indices used for the widths below.
                getTableViewProdutos().getColumns().addAll(colunas);

                // Widths are fractions of the table's current width minus 10 px. A 1010 px table
                // gives 1000, so column 0 gets 100 px and column 1 gets 60 px. The eleven
                // fractions sum to 0.99.
                double larguraTable = getTableViewProdutos().getWidth() - 10;
                System.out.println("larguraTable: " + larguraTable);

                getTableViewProdutos().getColumns().get(0).setPrefWidth(larguraTable * 0.1);
                getTableViewProdutos().getColumns().get(1).setPrefWidth(larguraTable * 0.06);
                getTableViewProdutos().getColumns().get(2).setPrefWidth(larguraTable * 0.1);
                getTableViewProdutos().getColumns().get(3).setPrefWidth(larguraTable * 0.1);
                getTableViewProdutos().getColumns().get(4).setPrefWidth(larguraTable * 0.08);
                getTableViewProdutos().getColumns().get(5).setPrefWidth(larguraTable * 0.08);
                getTableViewProdutos().getColumns().get(6).setPrefWidth(larguraTable * 0.1);
                getTableViewProdutos().getColumns().get(7).setPrefWidth(larguraTable * 0.07);
                getTableViewProdutos().getColumns().get(8).setPrefWidth(larguraTable * 0.1);
                getTableViewProdutos().getColumns().get(9).setPrefWidth(larguraTable * 0.1);
                getTableViewProdutos().getColumns().get(10).setPrefWidth(larguraTable * 0.1);


            });

            // Each row is posted as its own runnable from the background thread. Each one is
            // queued after the setup runnable above, so the columns exist before any row is added.
            // prod is a fresh local per iteration, so each lambda captures its own object.
            for(int i = 0; i < arrProdutos.length(); i++){
                JSONObject prod = arrProdutos.getJSONObject(i);
                System.out.println("prod:" + prod);

                Platform.runLater(() -> {
                    getTableViewProdutos().getItems().add(prod);
                });
            }

        }
    }

    /**
     * Reuses the product table and seven of its column objects, leaving out C1, C7, C10 and C11.
     * The headers are renamed to fit service fields. An empty array leaves the table unchanged.
     */
    private void popularTabelaServicos(JSONArray arrServicos){
        //Se teve serviços
        if(!arrServicos.isEmpty()) {
            Platform.runLater(() -> {
                getTableViewProdutos().getItems().clear();
                getTableViewProdutos().getColumns().clear();

                // Column identity and header text no longer match here: C2 shows the service name,
                // C3 the quantity, C5 the unit value, and so on.
                getC2CodRef().setText("Nome Serviço");
                getC3CodBarras().setText("Qtd.");
                getC4Marca().setText("Unid. Medida");
                getC5NomeProduto().setText("Vlr. Unitário");
                getC6Quantidade().setText("Vlr. Serviço");
                getC8ValorUnitario().setText("Vlr. Desconto");
                getC9ValorProdutos().setText("Vlr. Total");

                //Iniciando as colunas que serão alocadas valores
                getC2CodRef().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("servico", "").trim()));
                // Quantity is read with optString, so a numeric JSON value is shown as its plain
                // string form, not through the quantity formatter.
                getC3CodBarras().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("quantidade", "").trim()));
                getC4Marca().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("unidade_medida", "")));
                getC5NomeProduto().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("valor_unidade", BigDecimal.ZERO))));
                getC6Quantidade().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("valor_servico", BigDecimal.ZERO))));
                getC8ValorUnitario().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("valor_desconto", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
                getC9ValorProdutos().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiroDecimalMin2Max5SemSifrao(cellData.getValue().optBigDecimal("valor_total", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));

                java.util.List<TableColumn<JSONObject, ?>> colunas = java.util.List.of(
                        getC2CodRef(), getC3CodBarras(), getC4Marca(),
                        getC5NomeProduto(), getC6Quantidade(), getC8ValorUnitario(),
                        getC9ValorProdutos()
                );

                getTableViewProdutos().getColumns().addAll(colunas);

                double larguraTable = getTableViewProdutos().getWidth() - 10;
                System.out.println("larguraTable: " + larguraTable);

                // The seven fractions sum to 1.0. A 1010 px table gives 160 px to each of the
                // first two columns and 200 px to the unit column.
                getTableViewProdutos().getColumns().get(0).setPrefWidth(larguraTable * 0.16);
                getTableViewProdutos().getColumns().get(1).setPrefWidth(larguraTable * 0.16);
                getTableViewProdutos().getColumns().get(2).setPrefWidth(larguraTable * 0.2);
                getTableViewProdutos().getColumns().get(3).setPrefWidth(larguraTable * 0.12);
                getTableViewProdutos().getColumns().get(4).setPrefWidth(larguraTable * 0.12);
                getTableViewProdutos().getColumns().get(5).setPrefWidth(larguraTable * 0.12);
                getTableViewProdutos().getColumns().get(6).setPrefWidth(larguraTable * 0.12);

            });

            // Same per-row posting as for products, so the rows follow the column setup in the FX
            // queue.
            for(int i = 0; i < arrServicos.length(); i++){
                JSONObject prod = arrServicos.getJSONObject(i);
                System.out.println("prod:" + prod);

                Platform.runLater(() -> {
                    getTableViewProdutos().getItems().add(prod);
                });
            }

        }
    }

    /**
     * An empty array leaves the accounts table unchanged. Otherwise its columns are rebuilt and
     * one row is posted per installment, with dates and amounts formatted through Utils.
     */
    private void popularTabelaContas(JSONArray arrContas){
        if(!arrContas.isEmpty()) {
            Platform.runLater(() -> {
                getTableViewContasAReceber().getItems().clear();
                getTableViewContasAReceber().getColumns().clear();

                //Iniciando as colunas que serão alocadas valores
                getC0CheckBox().setCellValueFactory(cellData -> new SimpleBooleanProperty(true));
                getC1FormaPagamento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("forma_pgto", "")));
                getC2Documento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("documento", "").trim()));
                // Both dates default to an empty string before formatting when the key is absent.
                getC3DataVencimento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarData(cellData.getValue().optString("data_vencimento", "").trim())));
                getC4DataRecebimento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarData(cellData.getValue().optString("data_recebimento", "").trim())));
                getC5ValorConta().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("valor", BigDecimal.ZERO))));
                getC6ValorPago().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("valor_pago", BigDecimal.ZERO))));
                getC7ValorRestante().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarQuantidadeTresCasas(cellData.getValue().optBigDecimal("valor_restante", BigDecimal.ZERO))));
                getC8Status().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("status", "")));

                // Swaps the default cell for one that shows a checkbox only on rows flagged
                // conta_alvo.
                getC0CheckBox().setCellFactory(new CheckBoxTableCellFactory());

                java.util.List<TableColumn<JSONObject, ?>> colunas = java.util.List.of(
                        getC0CheckBox(), getC1FormaPagamento(), getC2Documento(), getC3DataVencimento(),
                        getC4DataRecebimento(), getC5ValorConta(), getC6ValorPago(), getC7ValorRestante(),
                        getC8Status()
                );

                getTableViewContasAReceber().getColumns().addAll(colunas);

                // The nine fractions sum to 1.0. A 1010 px table gives the checkbox column 30 px
                // and the payment-method column 170 px.
                double larguraTable = getTableViewContasAReceber().getWidth() - 10;
                System.out.println("larguraTable: " + larguraTable);

                getTableViewContasAReceber().getColumns().get(0).setPrefWidth(larguraTable * 0.03);
                getTableViewContasAReceber().getColumns().get(1).setPrefWidth(larguraTable * 0.17);
                getTableViewContasAReceber().getColumns().get(2).setPrefWidth(larguraTable * 0.2);
                getTableViewContasAReceber().getColumns().get(3).setPrefWidth(larguraTable * 0.1);
                getTableViewContasAReceber().getColumns().get(4).setPrefWidth(larguraTable * 0.1);
                getTableViewContasAReceber().getColumns().get(5).setPrefWidth(larguraTable * 0.1);
                getTableViewContasAReceber().getColumns().get(6).setPrefWidth(larguraTable * 0.1);
                getTableViewContasAReceber().getColumns().get(7).setPrefWidth(larguraTable * 0.1);
                getTableViewContasAReceber().getColumns().get(8).setPrefWidth(larguraTable * 0.1);
            });

            // Rows are added one runnable at a time after the column setup, as in the item tables.
            for (int i = 0; i < arrContas.length(); i++) {
                JSONObject contas = arrContas.getJSONObject(i);
                System.out.println("prod:" + contas);

                Platform.runLater(() -> {
                    getTableViewContasAReceber().getItems().add(contas);
                });
            }
        }
    }


    // Renderizador customizado para o CheckBox
    public class CheckBoxTableCellFactory implements Callback<TableColumn<JSONObject, Boolean>, TableCell<JSONObject, Boolean>> {
        /**
         * JavaFX calls this once per cell it creates. Cells are reused across rows, so updateItem
         * must set or clear the graphic every time.
         */
        @Override
        public TableCell<JSONObject, Boolean> call(TableColumn<JSONObject, Boolean> param) {
            return new TableCell<JSONObject, Boolean>() {
                // Each cell owns one checkbox and reuses it for whichever row it currently shows.
                private final CheckBox checkBox = new CheckBox();
                private final SimpleBooleanProperty booleanProp = new SimpleBooleanProperty();

                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    // The superclass call keeps the cell's item and empty state current before the
                    // graphic is chosen.
                    super.updateItem(item, empty);
                    // Empty or padding rows must drop their graphic, or a reused cell would still
                    // show a checkbox from an earlier row.
                    if (empty || item == null) {
                        setGraphic(null);
                    } else {
                        // Looks the row up by index in the table's items. getBoolean throws if
                        // "conta_alvo" is absent or is not a boolean or boolean-like string.
                        JSONObject rowData = getTableView().getItems().get(getIndex());
                        boolean receber = rowData.getBoolean("conta_alvo");

                        // A target account shows a ticked, disabled checkbox, so it cannot be
                        // unticked. The table takes focus and the row is selected whenever the
                        // cell renders.
                        if(receber){
                            checkBox.setSelected(true);
                            checkBox.setDisable(true);
                            setGraphic(checkBox);
                            getTableView().requestFocus();
                            getTableView().getSelectionModel().select(getIndex());
                        } else {
                            // Non-target rows get no checkbox; the graphic is cleared because the
                            // cell may have shown a target row before.
                            setGraphic(null);
                        }
                    }
                }
            };
        }
    }
}
