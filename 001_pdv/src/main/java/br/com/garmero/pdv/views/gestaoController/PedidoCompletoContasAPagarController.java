/*
 * Builds the JavaFX screen for paying a batch of accounts payable. Each account in a JSON array
 * gets its own card, loaded from PedidoContasAPagar.fxml and stacked in a container VBox. The
 * account's JSON object is filled with derived amounts such as total, interest, fine and discount.
 * Edits to the card fields write back into that same object and into static fields of
 * DadosContas_A_Pagar. The per-account total is then recomputed, and the side panel totals are
 * summed over the shared array. Finishing posts that array to the server and, on success, clears
 * the shared state and switches to the confirmation view.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Pagar;
import br.com.garmero.pdv.DAO.FiltrarDadosGestaoContas;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PedidoContasAPagarController to reuse its side-panel labels and its advance button,
 * which abrirTela relabels for the payment flow.
 */
public class PedidoCompletoContasAPagarController extends PedidoContasAPagarController implements Initializable {

    /**
     * Root VBox injected from the FXML; initialize copies it into the static vboxPrincipal so
     * static code can reach it.
     */
    @FXML
    private VBox idVboxPrincipal;

    /**
     * Static, so every instance and the static getter share the last initialized root container.
     */
    private static VBox vboxPrincipal;
    /**
     * Holds the account cards; abrirTela replaces it on each rebuild and replicarTela adds one
     * card per account to it.
     */
    private static VBox auxVBoxPrincipal;

    private final DadosContas_A_Pagar dadosCP = new DadosContas_A_Pagar();
    /**
     * Maps cost-center and DRE codes to display names when filling combo boxes, and names back to
     * codes when the user picks a value.
     */
    private final FiltrarDadosGestaoContas filtrarDados = new FiltrarDadosGestaoContas();

    /**
     * Counter reset to zero after a successful payment; within the code shown it is only read and
     * written through its accessors.
     */
    private static int cont = 0;

    /**
     * Reset to zero together with cont once the server reports success in finalizar.
     */
    private static BigDecimal valorRestanteLabel = BigDecimal.ZERO;

    /**
     * Each replicarTela iteration overwrites this with the current account, so afterwards it holds
     * the last account built.
     */
    private static JSONObject objDadosTela = new JSONObject();

    /**
     * Likewise overwritten per account with the most recently loaded card.
     */
    private static VBox telaCompleta = new VBox();

    public static int getCont() {
        return cont;
    }

    public static void setCont(int cont) {
        PedidoCompletoContasAPagarController.cont = cont;
    }

    public static BigDecimal getValorRestanteLabel() {
        return valorRestanteLabel;
    }

    public static void setValorRestanteLabel(BigDecimal valorRestanteLabel) {
        PedidoCompletoContasAPagarController.valorRestanteLabel = valorRestanteLabel;
    }

    /**
     * FXML entry point: it publishes the injected root before abrirTela runs, because abrirTela
     * reaches the root through the static getter.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        vboxPrincipal = idVboxPrincipal;
        App.atalhosTopBar();
        abrirTela();

        System.out.println("INITIALIZE");
    }

    /**
     * Replaces the card container with a fresh empty VBox and mounts it as the only child of the
     * root. It also relabels the inherited button and titles, so the shared layout reads as a
     * payment screen.
     */
    public void abrirTela() {
        auxVBoxPrincipal = new VBox();
        auxVBoxPrincipal.setId("vboxAux");
        getVboxPrincipal().getChildren().clear();
        getVboxPrincipal().getChildren().add(auxVBoxPrincipal);
        getButtonAvancar().setText("Finalizar Pagamento");
        getTituloLabelValorTotal().setText("Valor Pagamentos");
        getTituloLabelValorRecebido().setText("Acréscimos");
    }

    public static VBox getVboxPrincipal() {
        return vboxPrincipal;
    }

    public VBox getIdVboxPrincipal() {
        return idVboxPrincipal;
    }

    public VBox getAuxVBoxPrincipal() {
        return auxVBoxPrincipal;
    }

    /**
     * Rebuilds the screen from the accounts already stored in DadosContas_A_Pagar, on the FX
     * thread, without fetching anything new.
     */
    public void atualizarTela() {

        System.out.println("Atualizando tela...........................");

        Platform.runLater(() -> {

            abrirTela();

            popularTelaAux();

            System.out.println("Atualização finalizada.......");

        });

    }

    /**
     * Fills a cost-center combo with a "Nenhum" placeholder at index 0, followed by each "nome"
     * from the cached cost-center array. It then selects the placeholder; callers then override
     * that selection with the account's own center.
     */
    private void pupularComboboxCentroDeCusto(ComboBox comboBox) {
        comboBox.getItems().clear();
        comboBox.getItems().add("Nenhum");

        JSONArray arrDados = DadosContas_A_Pagar.getArrCentros_custo();

        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);

            String nome = dados.getString("nome");

            comboBox.getItems().add(nome);
        }
        comboBox.setValue(comboBox.getItems().get(0));
    }

    /**
     * Same pattern for DRE entries, with "Selecione" as the index-0 placeholder.
     */
    private void pupularComboboxDRE(ComboBox comboBox) {
        comboBox.getItems().clear();
        comboBox.getItems().add("Selecione");

        JSONArray arrDados = DadosContas_A_Pagar.getArrDRE();

        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);

            String nome = dados.getString("nome");

            comboBox.getItems().add(nome);
        }
        comboBox.setValue(comboBox.getItems().get(0));
    }

    /**
     * Stores the given accounts as the shared in-progress array first, because the rebuild and
     * every later total calculation read from that shared array rather than from the argument.
     */
    public void popularTela(JSONArray contas) {

        DadosContas_A_Pagar.setArrContasRecebimentoEmAndamento(contas);

        popularTelaAux();

    }

    /**
     * Renders whatever array is currently held in DadosContas_A_Pagar.
     */
    public void popularTelaAux() {
        replicarTela(DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento());
    }

    /**
     * For each account, loads a fresh card, tags it, fills it, wires its listeners and appends it
     * to the container. Everything runs inside one FX-thread task, so the child runLater tasks it
     * queues run after it, in queue order.
     */
    public void replicarTela(JSONArray jsonArray) {

        System.out.println("jsonArray das contas: " + jsonArray);

        Platform.runLater(() -> {

            // Clears existing cards and remounts the container so that a repeated render does not
            // stack duplicates.
            if (!getAuxVBoxPrincipal().getChildren().isEmpty()) {

                getAuxVBoxPrincipal().getChildren().clear();
                getVboxPrincipal().getChildren().clear();
                getVboxPrincipal().getChildren().add(getAuxVBoxPrincipal());

            }

            try {

                for (int i = 0; i < jsonArray.length(); i++) {

                    // A new FXMLLoader per account is needed because each load builds an
                    // independent node tree.
                    FXMLLoader loader = new FXMLLoader(App.class.getResource("views/gestao/PedidoContasAPagar.fxml"));

                    telaCompleta = loader.load();
                    telaCompleta.setPadding(new Insets(10, 10, 10, 10));
                    VBox.setMargin(telaCompleta, new Insets(0, 0, 10, 0));

                    System.out.println("telaCompleta: " + telaCompleta.getId());

                    objDadosTela = jsonArray.getJSONObject(i);

                    // Appends the account's "cod" to the FXML id, e.g. id "card" and cod 42 become
                    // "card42", so cards stay distinguishable.
                    telaCompleta.setId(telaCompleta.getId() + objDadosTela.getInt("cod"));

                    System.out.println("\npreencherComponentes objDados: \n" + objDadosTela);

                    // Filling must precede addListeners. The fill tasks queued here set defaults
                    // such as vlr_pagamento and valor_juros and store the total label under
                    // "node". The recalculation that addListeners queues reads those keys, and it
                    // runs later because runLater keeps FIFO order.
                    preencherComponentes(telaCompleta, objDadosTela);

                    addListeners(telaCompleta, objDadosTela, jsonArray, objDadosTela.getInt("cod"));

                    auxVBoxPrincipal.getChildren().add(telaCompleta);

                    // Waits 120 ms per account before summing the side panel, e.g. 3 accounts wait
                    // 360 ms. The sum then runs after the queued fill tasks have written the keys
                    // it reads.
                    new Thread(() -> {
                        try {
                            Thread.sleep(jsonArray.length() * 120);
                        } catch (InterruptedException ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "
                                    + ex + "\n" + "Rastro do Erro: "
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }

                        calculaValoresParaLateralValores();

                    }).start();

                }

            } catch (IOException | JSONException e) {
                // IO or JSON failures are written to the local error log and the loop stops, so
                // later accounts get no card.
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "
                        + e + "\n" + "Rastro do Erro: "
                        + Arrays.toString(e.getStackTrace()).replace(", ", ", \n"));
            }

        });

    }

    /**
     * Walks HBox and VBox containers recursively and passes every other Parent, which includes
     * controls such as Label and TextField, to preencherComponente with value derivation on.
     * Non-Parent nodes are ignored.
     */
    private void preencherComponentes(Node node, JSONObject objDados) {
        if (node instanceof Parent) {
            if (node instanceof HBox || node instanceof VBox) {
                for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                    preencherComponentes(child, objDados);
                }
            } else {
                preencherComponente(node, objDados, true);
            }
        }
    }

    /**
     * Only a non-container node passed in directly is filled with populaValores false; children of
     * containers go through preencherComponentes and therefore do recompute the values.
     */
    private void preencheCampos(Node node, JSONObject objDados) {
        if (node instanceof Parent) {
            if (node instanceof HBox || node instanceof VBox) {
                for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                    preencherComponentes(child, objDados);
                }
            } else {
                preencherComponente(node, objDados, false);
            }
        }
    }

    /**
     * Queues one FX task per control. With populaValores true it first derives and stores the
     * account amounts, then writes the matching field into the control chosen by its fx:id.
     * TextFields read the DadosContas_A_Pagar statics, so they show whatever values the last
     * derivation or listener put there.
     */
    private void preencherComponente(Node node, JSONObject objDados, boolean populaValores) {

        Platform.runLater(() -> {

            System.out.println("node: " + node);

            if (populaValores) {

                BigDecimal valor_restante = objDados.getBigDecimal("valor_restante");
                BigDecimal valor = objDados.getBigDecimal("valor");

                System.out.println("objDados CONTAS A PAGAR: " + objDados);

                // Keeps the first seen "valor" as the original account value shown in
                // idLabelValorConta; later steps overwrite "valor" itself.
                if (objDados.isNull("valor_origem")) {
                    objDados.put("valor_origem", valor);
                }

                // Snapshots the outstanding amount into valor_temp, because the "valor" field
                // listener later overwrites valor_restante with the typed payment.
                if (!objDados.isNull("valor_restante")) {
                    objDados.put("valor_temp", valor_restante);
                }

                BigDecimal valorJuros = objDados.isNull("valor_juros") ? BigDecimal.ZERO
                        : objDados.getBigDecimal("valor_juros");
                BigDecimal valorMulta = objDados.isNull("valor_multa") ? BigDecimal.ZERO
                        : objDados.getBigDecimal("valor_multa");
                BigDecimal valorDesconto = objDados.isNull("valor_desconto") ? BigDecimal.ZERO
                        : objDados.getBigDecimal("valor_desconto");
                // Missing interest, fine and discount default to zero, and a total not yet
                // recalculated is restante + juros + multa − desconto, rounded half-up to 2
                // places. For example, 100 + 5 + 2 − 10 gives 97.00.
                BigDecimal valor_total = (objDados.isNull("valor_total_recalculado"))
                        ? valor_restante.add(valorJuros).add(valorMulta).subtract(valorDesconto).setScale(2,
                        RoundingMode.HALF_UP)
                        : objDados.getBigDecimal("valor_total_recalculado");
                BigDecimal valorPagamento = (objDados.isNull("vlr_pagamento")) ? valor_restante
                        : objDados.getBigDecimal("vlr_pagamento");

                // These statics are shared by all cards, so they hold the values of whichever
                // control's task ran last.
                DadosContas_A_Pagar.setValorJuros(valorJuros);
                DadosContas_A_Pagar.setValorMulta(valorMulta);
                DadosContas_A_Pagar.setValorDesconto(valorDesconto);
                DadosContas_A_Pagar.setValorPagamento(valorPagamento);
                DadosContas_A_Pagar.setValorTotal(valor_total);

                // Writes defaults back only when absent, so amounts edited by the user survive
                // later calls with populaValores true.
                if (objDados.isNull("vlr_pagamento")) {
                    objDados.put("vlr_pagamento", valorPagamento);
                }
                if (objDados.isNull("valor_juros")) {
                    objDados.put("valor_juros", valorJuros);
                }
                if (objDados.isNull("valor_multa")) {
                    objDados.put("valor_multa", valorMulta);
                }
                if (objDados.isNull("valor_desconto")) {
                    objDados.put("valor_desconto", valorDesconto);
                }
                if (objDados.isNull("valor_total_recalculado")) {
                    objDados.put("valor_total_recalculado", valor_total);
                }

                objDados.put("valor", valor_total);

                // The remainder after this payment is floored at zero; for example, restante 100
                // with payment 120 stores 0 rather than −20.
                BigDecimal auxVlarRestante = valor_restante.subtract(valorPagamento);

                objDados.put("valor_restante_calculado", (auxVlarRestante.compareTo(BigDecimal.ZERO) == -1)
                        ? BigDecimal.ZERO : auxVlarRestante);

            }

            // Only these four control types carry data; other node types just log.
            if (node instanceof Label || node instanceof TextField || node instanceof TextArea
                    || node instanceof ComboBox) {
                String id = node.getId();

                System.out.println("id: " + id);
                if (id != null) {
                    if (node instanceof Label) {
                        switch (id) {
                            case "data_vencimento":
                                ((Label) node).setText(Utils.formatarData(objDados.getString(id), "dd/MM/yyyy"));
                                break;
                            case "idLabelValorTotal":
                                System.out.println("node: " + node);
                                System.out.println("entrou no case do label valor total");
                                System.out.println(
                                        "DadosContas_A_Pagar.getValorTotal(): " + DadosContas_A_Pagar.getValorTotal());
                                System.out.println();
                                System.out.println();

                                // A positive recalculated total is displayed negated, e.g. 97
                                // shows as −97; zero or negative totals are shown as stored.
                                if (objDados.getBigDecimal("valor_total_recalculado").compareTo(BigDecimal.ZERO) == 1) {
                                    BigDecimal valor_total = objDados.getBigDecimal("valor_total_recalculado").negate();
                                    ((Label) node).setText(Utils.formatarDinheiro(valor_total));

                                    System.out.println("entrou no if do label");
                                } else {

                                    Platform.runLater(() -> ((Label) node).setText(
                                            Utils.formatarDinheiro(objDados.getBigDecimal("valor_total_recalculado"))));
                                    System.out.println("Utils.formatarDinheiro(objDados.getBigDecimal(\"valor_total_recalculado\")): "
                                            + Utils.formatarDinheiro(objDados.getBigDecimal("valor_total_recalculado")));

                                    System.out.println("entrou no else do label");
                                }
                                // Keeps a reference to this label in the account object so
                                // recalcularValorTotal can find it and refresh it after an edit.
                                objDados.put("node", node);
                                break;
                            case "idLabelValorConta":
                                ((Label) node).setText(Utils.formatarDinheiro(objDados.getBigDecimal("valor_origem")));
                                break;
                            case "documento":
                            case "tipo":
                            case "entidade":
                            case "cliente_fornecedor":
                                ((Label) node).setText(objDados.getString(id));
                                break;
                        }
                    } else if (node instanceof TextField) {

                        try {

                            switch (id) {
                                // Shows the outstanding snapshot from valor_temp and disables the
                                // field, so the user cannot edit it.
                                case "valor_restante":
                                    ((TextField) node).setText(Utils.formatarDinheiro(objDados.getBigDecimal("valor_temp")));
                                    ((TextField) node).setDisable(true);
                                    break;
                                case "valor":
                                    // The payment is displayed as a non-positive number: a
                                    // positive stored value is negated before formatting.
                                    if (DadosContas_A_Pagar.getValorPagamento().compareTo(BigDecimal.ZERO) == 1) {
                                        BigDecimal valorPagamento = DadosContas_A_Pagar.getValorPagamento().negate();

                                        ((TextField) node).setText(Utils.formatarDinheiro(valorPagamento));
                                    } else {
                                        ((TextField) node)
                                                .setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorPagamento()));
                                    }
                                    System.out.println("ENTROU NO VALOR --243");

                                    break;
                                case "idTextFieldValorDesconto":
                                    ((TextField) node)
                                            .setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorDesconto()));
                                    break;
                                case "idTextFieldValorJuros": {
                                    TextField tfJuros = (TextField) node;
                                    if (DadosContas_A_Pagar.getValorJuros().compareTo(BigDecimal.ZERO) == 1) {
                                        tfJuros.setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorJuros().negate()));

                                    } else {
                                        tfJuros.setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorJuros()));
                                    }
                                    break;
                                }
                                case "idTextFieldValorMulta": {
                                    TextField tfMulta = (TextField) node;
                                    if (DadosContas_A_Pagar.getValorMulta().compareTo(BigDecimal.ZERO) == 1) {
                                        tfMulta.setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorMulta().negate()));

                                    } else {
                                        tfMulta.setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorMulta()));
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "
                                    + e + "\n" + "Rastro do Erro: "
                                    + Arrays.toString(e.getStackTrace()).replace(", ", ", \n"));
                        }
                    } else if (node instanceof TextArea) {

                        ((TextArea) node).setText(objDados.getString(id));
                        ((TextArea) node).setDisable(true);

                    } else if (node instanceof ComboBox) {

                        ComboBox combo = (ComboBox) node;

                        switch (id) {
                            case "cod_centro_custo":

                                System.out.println(" combo.getItems(): " + combo.getItems());

                                // The stored code is turned into a name for display; the item list
                                // is filled only on first use so that repeated fills do not
                                // duplicate entries.
                                String nomeCentroDeCusto
                                        = filtrarDados.recuperaNomeCentroDeCustoCP(objDados.getInt(id));

                                if (combo.getItems().isEmpty()) {

                                    pupularComboboxCentroDeCusto(combo);

                                    combo.setValue(nomeCentroDeCusto);
                                } else {
                                    combo.setValue(nomeCentroDeCusto);
                                }
                                break;
                            case "cod_dre":

                                String nomeDRE = filtrarDados.recuperaNomeDRE("" + objDados.getInt(id));

                                if (combo.getItems().isEmpty()) {

                                    pupularComboboxDRE(combo);
                                    combo.setValue(nomeDRE);

                                } else {
                                    combo.setValue(nomeDRE);

                                }
                                break;
                        }
                    } else {
                        System.out.println("node é outro tipo de componente");
                    }
                } else {
                    System.out.println("id é nullo");
                }
            }
        });
    }

    /**
     * Walks the card tree and attaches handlers. TextFields write the typed amount into the
     * account object and the statics, and recompute when Enter, Tab or focus loss occurs.
     * ComboBoxes write the chosen code back and trigger a recalculation once at wiring time. Any
     * other Parent is recursed into.
     */
    private void addListeners(Node node, JSONObject objDados, JSONArray jsonArray, int codConta) {

        if (node instanceof TextField) {

            TextField textField = (TextField) node;
            // Runs on every keystroke and only stores the parsed value; totals are recomputed
            // later, on Enter, Tab or focus loss.
            textField.textProperty().addListener((obs, oldVal, newVal) -> {

                String id = textField.getId();
                System.out.println("TextField ID: " + textField.getId());

                try {
                    switch (id) {
                        case "valor":

                            System.out.println("VALOR newVal.compareTo(BigDecimal.ZERO + \"\")"
                                    + newVal.compareTo(BigDecimal.ZERO + ""));

                            // Payments are stored non-positive: a typed 50 is kept as −50 in
                            // vlr_pagamento, valor_restante and the static, and a typed −50 stays
                            // −50.
                            if (Utils.converterStringParaBigDecimal(newVal).compareTo(BigDecimal.ZERO) == 1) {
                                objDados.put("vlr_pagamento", Utils.converterStringParaBigDecimal(newVal).negate());
                                objDados.put("valor_restante", Utils.converterStringParaBigDecimal(newVal).negate());
                                DadosContas_A_Pagar.setValorPagamento(Utils.converterStringParaBigDecimal(newVal).negate());
                            } else {
                                objDados.put("vlr_pagamento", Utils.converterStringParaBigDecimal(newVal));
                                objDados.put("valor_restante", Utils.converterStringParaBigDecimal(newVal));
                                DadosContas_A_Pagar.setValorPagamento(Utils.converterStringParaBigDecimal(newVal));
                            }
                            break;
                        case "idTextFieldValorDesconto":
                            // The discount is capped against the account total rather than stored
                            // directly.
                            validaDesconto(newVal, objDados);
                            break;

                        case "idTextFieldValorJuros":

                            System.out.println("JUROS newVal.compareTo(BigDecimal.ZERO + \"\")"
                                    + newVal.compareTo(BigDecimal.ZERO + ""));

                            // Interest is stored non-negative: a typed −5 becomes 5, while a typed
                            // 5 stays 5. The fine below follows the same rule.
                            if (Utils.converterStringParaBigDecimal(newVal).compareTo(BigDecimal.ZERO) == -1) {

                                BigDecimal auxNewVal = Utils.converterStringParaBigDecimal(newVal);
                                auxNewVal = auxNewVal.negate();

                                objDados.put("valor_juros", auxNewVal);
                                DadosContas_A_Pagar.setValorJuros(auxNewVal);

                            } else {
                                objDados.put("valor_juros", Utils.converterStringParaBigDecimal(newVal));
                                DadosContas_A_Pagar.setValorJuros(Utils.converterStringParaBigDecimal(newVal));
                            }

                            break;
                        case "idTextFieldValorMulta":

                            System.out.println("MULTA newVal.compareTo(BigDecimal.ZERO + \"\")"
                                    + newVal.compareTo(BigDecimal.ZERO + ""));

                            if (Utils.converterStringParaBigDecimal(newVal).compareTo(BigDecimal.ZERO) == -1) {

                                BigDecimal auxNewVal = Utils.converterStringParaBigDecimal(newVal);
                                auxNewVal = auxNewVal.negate();

                                System.out.println("auxNewVal: " + auxNewVal);

                                objDados.put("valor_multa", auxNewVal);
                                DadosContas_A_Pagar.setValorMulta(auxNewVal);

                            } else {
                                objDados.put("valor_multa", Utils.converterStringParaBigDecimal(newVal));
                                DadosContas_A_Pagar.setValorMulta(Utils.converterStringParaBigDecimal(newVal));
                            }

                            break;
                    }

                    // Re-set on each text change; setOnKeyPressed keeps only the latest handler.
                    // On Enter or Tab it recomputes this account, refreshes the field and updates
                    // the side panel.
                    textField.setOnKeyPressed((event) -> {

                        if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {

                            recalcularValorTotal(jsonArray, codConta);

                            preencherComponente(node, objDados, false);

                            calculaValoresParaLateralValores();

                            System.out.println("clicou enter");
                        }

                    });

                } catch (Exception e) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "
                            + e + "\n" + "Rastro do Erro: "
                            + Arrays.toString(e.getStackTrace()).replace(", ", ", \n"));

                }
            });

            // Highlights the field while it is focused; losing focus runs the same recalculation
            // sequence as Enter.
            textField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal) {
                    textField.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    recalcularValorTotal(jsonArray, codConta);

                    preencherComponente(node, objDados, false);

                    calculaValoresParaLateralValores();
                    textField.setStyle("");
                    System.out.println("perdeu o foco");
                }
            });

        } else if (node instanceof ComboBox) {

            ComboBox comboBox = (ComboBox) node;
            // Translates the selected name back to its numeric code, which Integer.parseInt
            // requires to be numeric. It then writes the account object into its slot in the
            // array, found by matching "cod".
            comboBox.setOnAction(event -> {

                String id = comboBox.getId();

                System.out.println("id cbb: " + id);

                if ("cod_centro_custo".equals(id)) {
                    objDados.put("cod_centro_custo",
                            Integer.parseInt(filtrarDados.recuperaCodCentroDeCustoCP(comboBox.getValue().toString())));

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject obj = jsonArray.getJSONObject(i);

                        if (obj.getInt("cod") == objDados.getInt("cod")) {
                            jsonArray.put(i, objDados);
                            break;
                        }

                    }

                } else if ("cod_dre".equals(id)) {
                    objDados.put("cod_dre",
                            Integer.parseInt(filtrarDados.recuperaCodDRE(comboBox.getValue().toString())));

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject obj = jsonArray.getJSONObject(i);

                        if (obj.getInt("cod") == objDados.getInt("cod")) {
                            jsonArray.put(i, objDados);
                            break;
                        }

                    }

                }
            });

            comboBox.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal) {
                    comboBox.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBox.setStyle("");
                }
            });

            // Computes totals once at wiring time for each combo, so a card shows consistent
            // totals before any edit.
            recalcularValorTotal(jsonArray, codConta);

            calculaValoresParaLateralValores();

        } else if (node instanceof Parent) {

            Parent parent = (Parent) node;

            for (Node child : parent.getChildrenUnmodifiable()) {

                addListeners(child, objDados, jsonArray, codConta);
            }
        }
    }

    /**
     * Recomputes the total of the account whose "cod" matches and stores it as both
     * valor_total_recalculado and valor, in the shared statics. It then refreshes the total label
     * saved under "node". Only the first matching account is updated.
     */
    private void recalcularValorTotal(JSONArray jsonArray, int codConta) {
        System.out.println("ENTROU NO CALCULA VALOR TOTAL");

        System.out.println("jsonArray VALOR TOTAL: " + jsonArray);

        // The stored array is published below before this task runs, but both refer to the same
        // objects, so the published array reflects the update once it runs.
        Platform.runLater(() -> {

            BigDecimal total = BigDecimal.ZERO;

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject obj = jsonArray.getJSONObject(i);

                if (codConta == obj.getInt("cod")) {
                    BigDecimal valor = obj.getBigDecimal("vlr_pagamento");
                    BigDecimal desconto = obj.getBigDecimal("valor_desconto");
                    BigDecimal juros = obj.getBigDecimal("valor_juros");
                    BigDecimal multa = obj.getBigDecimal("valor_multa");
                    // Signs follow the listeners: payment −100, discount 10, interest 5, fine 2
                    // give −100 + 10 − 5 − 2 = −93.
                    total = total.add(valor).add(desconto).subtract(juros).subtract(multa);
                    System.out.println("total: " + total);

                    obj.put("valor_total_recalculado", total);

                    // A positive result is negated so the total is always stored zero or negative,
                    // e.g. 93 becomes −93.
                    if (total.compareTo(BigDecimal.ZERO) == 1) {

                        total = total.negate();
                        DadosContas_A_Pagar.setValorTotalContasAPagarCalculado(total);
                        DadosContas_A_Pagar.setValorTotal(total);

                        obj.put("valor_total_recalculado", total);

                    } else {
                        DadosContas_A_Pagar.setValorTotal(total);
                        DadosContas_A_Pagar.setValorTotalContasAPagarCalculado(total);
                        obj.put("valor_total_recalculado", total);
                    }

                    obj.put("valor", total);

                    // Compares the outstanding snapshot taken at fill time with this payment; in
                    // both branches the stored result is floored at zero.
                    BigDecimal auxVlarRestante = obj.getBigDecimal("valor_temp").subtract(valor);

                    if (auxVlarRestante.compareTo(BigDecimal.ZERO) == 1) {

                        System.out.println("Entrou no auxVlarRestante.compareTo(BigDecimal.ZERO)");

                        auxVlarRestante = auxVlarRestante.negate();

                        obj.put("valor_restante_calculado", (auxVlarRestante.compareTo(BigDecimal.ZERO) == -1)
                                ? BigDecimal.ZERO : auxVlarRestante);

                    } else {
                        obj.put("valor_restante_calculado", (auxVlarRestante.compareTo(BigDecimal.ZERO) == -1)
                                ? BigDecimal.ZERO : auxVlarRestante);
                    }

                    // The label stored by preencherComponente is refilled with populaValores
                    // false, so only its text changes and nothing is re-derived.
                    Node label = (Node) obj.get("node");

                    System.out.println("LABEL NODE : " + label);

                    preencherComponente(label, obj, false);
                    break;
                }
            }
            System.out.println("recalcularValorTotal: " + total);
        });

        // Runs immediately, not inside the FX task above.
        DadosContas_A_Pagar.setArrContasRecebimentoEmAndamento(jsonArray);

        System.out.println("DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento(): "
                + DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento());

    }

    /**
     * Sums valor, discount, interest, fine and payment over every account in the shared array,
     * then updates the side-panel labels and the calculated statics. A missing key raises
     * JSONException, which is logged and leaves the labels unchanged.
     */
    private void calculaValoresParaLateralValores() {

        Platform.runLater(() -> {

            try {
                BigDecimal valorTotal = BigDecimal.ZERO;
                BigDecimal valorPagamentos = BigDecimal.ZERO;
                BigDecimal valorDesconto = BigDecimal.ZERO;
                BigDecimal valorJuros = BigDecimal.ZERO;
                BigDecimal valorMulta = BigDecimal.ZERO;
                BigDecimal valorAcrescimos = BigDecimal.ZERO;
                BigDecimal valorFaltaReceber = BigDecimal.ZERO;

                for (int i = 0; i < DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento().length(); i++) {

                    JSONObject contasRecebimento = DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento()
                            .getJSONObject(i);

                    valorTotal = valorTotal.add(contasRecebimento.getBigDecimal("valor"));
                    valorDesconto = valorDesconto.add(contasRecebimento.getBigDecimal("valor_desconto"));
                    valorJuros = valorJuros.add(contasRecebimento.getBigDecimal("valor_juros"));
                    valorMulta = valorMulta.add(contasRecebimento.getBigDecimal("valor_multa"));
                    valorPagamentos = valorPagamentos.add(contasRecebimento.getBigDecimal("vlr_pagamento"));

                }

                // Outstanding amount is the summed totals minus payments already received, as kept
                // in DadosContas_A_Pagar.
                valorFaltaReceber = valorFaltaReceber.add(valorTotal)
                        .subtract(DadosContas_A_Pagar.getTotalPagamentosRecebidos());

                DadosContas_A_Pagar.setValorDescontoContasAPagarCalculado(valorDesconto);

                // The payments sum is displayed non-positive, e.g. 250 shows as −250.
                if (valorPagamentos.compareTo(BigDecimal.ZERO) == 1) {
                    valorPagamentos = valorPagamentos.negate();
                    getLabelValorTotalLateralValores().setText(Utils.formatarDinheiro(valorPagamentos));
                } else {
                    getLabelValorTotalLateralValores().setText(Utils.formatarDinheiro(valorPagamentos));
                }

                if (valorFaltaReceber.compareTo(BigDecimal.ZERO) == 1) {
                    valorFaltaReceber = valorFaltaReceber.negate();
                    DadosContas_A_Pagar.setValorFaltaReceberContasAPagarCalculado(valorFaltaReceber);
                } else {
                    DadosContas_A_Pagar.setValorFaltaReceberContasAPagarCalculado(valorFaltaReceber);
                }

                // Additions are stored as the negated sum of fines and interest, e.g. fine 2 plus
                // interest 5 gives −7; this is shown in the label titled "Acréscimos".
                valorAcrescimos = valorAcrescimos.subtract(valorMulta).subtract(valorJuros);

                DadosContas_A_Pagar.setValorAcrescimos(valorAcrescimos);

                getLabelTituloFaltaReceberOuTroco().setText("Valor Total");

                if (valorFaltaReceber.compareTo(BigDecimal.ZERO) == 1) {

                    BigDecimal auxFaltaReceber = valorFaltaReceber;
                    auxFaltaReceber = auxFaltaReceber.negate();

                    System.out.println("auxFaltaReceber: " + auxFaltaReceber);

                    getLabelFaltaReceber().setText(Utils.formatarDinheiro(auxFaltaReceber));

                } else {
                    getLabelFaltaReceber().setText(Utils.formatarDinheiro(valorFaltaReceber));
                }

                getLabelDesconto().setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorDescontoContasAPagarCalculado()));

                getLabelValorRecebido().setText(Utils.formatarDinheiro(DadosContas_A_Pagar.getValorAcrescimos()));

            } catch (JSONException ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do "
                        + "Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }

        });

    }

    /**
     * Hides the DRE warning, then sends the payment on a background thread only if every account
     * has a DRE chosen; otherwise it shows a required-fields alert.
     */
    public void finalizarPagamento() {

        getLabelAlertaDRE().setVisible(false);

        if (validaCampos()) {

            Platform.runLater(() -> App.showLoad(true));

            // The network call runs off the FX thread, so the loading overlay is queued first and
            // stays responsive.
            new Thread(() -> {
                finalizar();
            }).start();

        } else {
            Platform.runLater(() -> {
                App.showLoad(false);
                App.showAlert(Alert.AlertType.INFORMATION, "", "Informe todos os campos obrigatórios!");
            });
        }

    }

    /**
     * Posts all in-progress accounts under the "pagamentos" key and expects a JSON reply with
     * "mensagem" and "sucesso". Runs on a worker thread, so every UI change is wrapped in
     * Platform.runLater.
     */
    public void finalizar() {

        JSONObject objPagamentosEnviar = new JSONObject();

        objPagamentosEnviar.put("pagamentos", DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento());

        System.out.println("objPagamentosEnviar: " + objPagamentosEnviar);

        try {

            String retorno = new ComunicacaoGarmero().postGestaoPagarContasAPagarPDV(objPagamentosEnviar);

            System.out.println("retorno: " + retorno);

            JSONObject resposta = new JSONObject(retorno);
            String mensagem = resposta.getString("mensagem");
            boolean sucesso = resposta.getBoolean("sucesso");

            // On success the shared array and counters are reset before navigating, so the next
            // screen starts with no pending accounts.
            if (sucesso) {
                DadosContas_A_Pagar.setArrContasRecebimentoEmAndamento(new JSONArray());
                setCont(0);
                setValorRestanteLabel(BigDecimal.ZERO);

                Platform.runLater(() -> {
                    try {
                        App.setRoot("views/gestao/PagamentoRealizado");
                    } catch (IOException ex) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "
                                + ex + "\n" + "Rastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                    App.showLoad(false);
                });

            } else {
                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", mensagem);
                });
            }

        } catch (Exception ex) {
            // Any failure, including an unparsable reply, hides the loader and is logged through
            // gravaErro rather than shown to the user.
            Platform.runLater(() -> {
                App.showLoad(false);
            });
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\n" + "Rastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }

        // Hides the loader on every path, after whichever branch ran.
        Platform.runLater(() -> {
            App.showLoad(false);
        });

    }

    /**
     * Returns true only when no account has cod_dre 0; an empty array returns true, and an account
     * without cod_dre makes getInt throw JSONException.
     */
    public boolean validaCampos() {

        int selectedIndex = 0;

        for (int i = 0; i < DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento().length(); i++) {
            JSONObject objContas = DadosContas_A_Pagar.getArrContasRecebimentoEmAndamento().getJSONObject(i);

            System.out.println("objContas.getInt(\"cod_dre\"): " + objContas.getInt("cod_dre"));

            if (objContas.getInt("cod_dre") == 0) {
                selectedIndex++;
            }
        }

        System.out.println("selectedIndex: " + selectedIndex);
        return selectedIndex == 0;

    }

    /**
     * Caps the discount at the account's positive total. The payment is negative, and interest and
     * fine are non-negative, so for example −100 + 5 + 2 = −93, which negated gives 93. A discount
     * of 10 is kept, while 120 is over the cap and stored as 0.
     */
    private void validaDesconto(String valorDesconto, JSONObject objDados) {
        BigDecimal valorPagamento = objDados.getBigDecimal("vlr_pagamento");
        BigDecimal valorJuros = objDados.getBigDecimal("valor_juros");
        BigDecimal valorMulta = objDados.getBigDecimal("valor_multa");

        BigDecimal valorTotal = BigDecimal.ZERO;

        valorTotal = valorTotal.add(valorMulta).add(valorJuros).add(valorPagamento);

        System.out.println("'valorTotal TEXT FIELD DESCONTO: " + valorTotal.negate());
        System.out.println("'VALOR DESCONTO TEXT FIELD DESCONTO: " + Utils.converterStringParaBigDecimal(valorDesconto));
        System.out.println("Utils.converterStringParaBigDecimal(newVal).compareTo(valorTotal):"
                + Utils.converterStringParaBigDecimal(valorDesconto).compareTo(valorTotal));

        // Negated so the cap is positive and comparable with the positive discount the user types.
        valorTotal = valorTotal.negate();

        if (Utils.converterStringParaBigDecimal(valorDesconto).compareTo(valorTotal) == 1) {

            objDados.put("valor_desconto", Utils.converterStringParaBigDecimal("0"));
            DadosContas_A_Pagar.setValorDesconto(Utils.converterStringParaBigDecimal("0"));

        } else {
            objDados.put("valor_desconto", Utils.converterStringParaBigDecimal(valorDesconto));
            DadosContas_A_Pagar.setValorDesconto(Utils.converterStringParaBigDecimal(valorDesconto));
        }

    }

}
