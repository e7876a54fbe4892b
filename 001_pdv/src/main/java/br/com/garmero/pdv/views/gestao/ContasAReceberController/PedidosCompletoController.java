/*
 * Builds and maintains a list of receivable accounts being settled. Each account in a JSON array
 * gets its own card, loaded from PedidoContasAReceber.fxml, filled with dates, names and money
 * values, and wired with listeners that write edits back into that same JSON object. Interest,
 * fine and discount are derived once from percentages and then stored in the object, so later
 * refreshes reuse the stored values instead of recomputing them. An edit flows from a text field
 * into the JSON object and the shared DadosContas_A_Receber state; recalcularValorTotal then
 * recomputes that account, and calculaValoresParaLateralValores re-sums every account for the side
 * panel. Most UI work is queued with Platform.runLater, and initialize must run first so the
 * static boxes exist.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.FiltrarDadosGestaoContas;
import br.com.garmero.pdv.commons.DetalhesPedidoController;
import br.com.garmero.pdv.commons.PopUpController;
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
import javafx.scene.control.Button;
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
 * The side-panel label getters used in calculaValoresParaLateralValores are not declared here, so
 * they come from the superclass.
 */
public class PedidosCompletoController extends PedidoContasAReceberController implements Initializable {

    /**
     * Injected by FXMLLoader before initialize runs; here they are only copied into the static
     * fields below.
     */
    @FXML
    private VBox idVboxPrincipal, idVboxDRE;

    /**
     * These are static, so they hold the boxes of whichever instance ran initialize or abrirTela
     * last. Cards from any instance are added to that shared auxiliary box.
     */
    private static VBox vboxPrincipal, auxVBoxPrincipal, vboxDRE;

    /**
     * Acts as scratch state shared by all cards: permissions and money values written while one
     * card is filled are read later when any text field is refreshed.
     */
    private final DadosContas_A_Receber dadosCR = new DadosContas_A_Receber();
    private final FiltrarDadosGestaoContas filtrarDados = new FiltrarDadosGestaoContas();

    private static int cont = 0;
    private static BigDecimal valorRestanteLabel = BigDecimal.ZERO;

    public static int getCont() {
        return cont;
    }

    public static void setCont(int cont) {
        PedidosCompletoController.cont = cont;
    }

    public static BigDecimal getValorRestanteLabel() {
        return valorRestanteLabel;
    }

    public static void setValorRestanteLabel(BigDecimal valorRestanteLabel) {
        PedidosCompletoController.valorRestanteLabel = valorRestanteLabel;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This must happen before abrirTela, which reaches the box through the static getter and
        // would find null otherwise.
        vboxPrincipal = idVboxPrincipal;
        vboxDRE = idVboxDRE;
        App.atalhosTopBar();
        abrirTela();

        System.out.println("INITIALIZE");
    }

    /**
     * Replaces everything in the main box with one new empty container with the id "vboxAux".
     * Cards are appended to that container rather than to the main box, so clearing the list is
     * one call.
     */
    public void abrirTela() {
        auxVBoxPrincipal = new VBox();
        auxVBoxPrincipal.setId("vboxAux");
        getVboxPrincipal().getChildren().clear();
        getVboxPrincipal().getChildren().add(auxVBoxPrincipal);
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
     * Rebuilds the container and then re-renders the stored account list. Both steps run together
     * on the FX thread, so the new container exists before cards are added to it.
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
     * The index of each cost-centre name equals its position in the centre array plus one, because
     * "Nenhum" always takes index 0. Each entry must have a "nome" string, or getString throws
     * JSONException.
     */
    private void pupularComboboxCentroDeCusto(ComboBox comboBox) {
        /*Preenche o combo com "Nenhum" seguido dos centros de custo*/
        comboBox.getItems().clear();
        comboBox.getItems().add("Nenhum");
        JSONArray arrDados = dadosCR.getArrCentros_custo();
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");
            comboBox.getItems().add(nome);
        }
        Object option = comboBox.getItems().get(0);
    }

    /**
     * Stores the given accounts first, because popularTelaAux reads the list back through the
     * class-level getter rather than taking it as an argument.
     */
    public void popularTela(JSONArray contas) {
        dadosCR.setArrContasRecebimentoEmAndamento(contas);
        popularTelaAux();
    }

    public void popularTelaAux() {
        replicarTela(DadosContas_A_Receber.getArrContasRecebimentoEmAndamento());
    }

    /**
     * Runs on the FX thread. It clears old cards, then for each account loads a card, fills it,
     * wires its listeners and appends it to the auxiliary box.
     */
    public void replicarTela(JSONArray jsonArray) {
        Platform.runLater(() -> {
            // When old cards exist, the container is emptied and the main box is reset to hold
            // only that container, which leaves the list empty before the loop adds new cards.
            if (!getAuxVBoxPrincipal().getChildren().isEmpty()) {
                getAuxVBoxPrincipal().getChildren().clear();
                getVboxPrincipal().getChildren().clear();
                getVboxPrincipal().getChildren().add(getAuxVBoxPrincipal());

            }
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A fresh loader and node tree is built for every account, so each card has
                    // its own controls bound to its own JSON object.
                    FXMLLoader loader = new FXMLLoader(App.class.getResource("views/gestao/ContasAReceber/PedidoContasAReceber.fxml"));
                    VBox telaFXML = loader.load();
                    telaFXML.setPadding(new Insets(10, 10, 10, 10));
                    VBox.setMargin(telaFXML, new Insets(0, 0, 10, 0));

                    System.out.println("telaFXML: " + telaFXML.getId());

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The card id becomes the FXML root id followed by the account code. For
                    // example, root id "card" and cod 42 give "card42"; if the root has no id, the
                    // prefix is the text "null".
                    telaFXML.setId(telaFXML.getId() + jsonObject.getInt("cod"));

                    System.out.println("\npreencherComponentes objDados: \n" + jsonObject);
                    // Filling runs before the listeners are attached, so the initial setText calls
                    // do not fire the text listeners and write values back into the object.
                    preencherComponentes(telaFXML, jsonObject);
                    addListeners(telaFXML, jsonObject, jsonArray, jsonObject.getInt("cod"));
                    auxVBoxPrincipal.getChildren().add(telaFXML);

                    // One thread is started per account. Each sleeps length × 120 ms (5 accounts →
                    // 600 ms) and then queues a side-panel recalculation, so the totals are
                    // computed again once for each card.
                    new Thread(() -> {
                        try {
                            Thread.sleep(jsonArray.length() * 120);
                        } catch (InterruptedException ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do "
                                    + "Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                        calculaValoresParaLateralValores();
                    }).start();
                }

            } catch (IOException | JSONException e) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + e + "\nRastro do "
                        + "Erro: " + Arrays.toString(e.getStackTrace()).replace(", ", ", \n"));
            }
        });
    }

    /**
     * Descends only through HBox and VBox. Every other Parent, which includes every Control, goes
     * to preencherComponente with recalculation on. Nodes that are not Parents, such as shapes,
     * are skipped.
     */
    private void preencherComponentes(Node node, JSONObject objDados) {
        if (node instanceof Parent) {
            /**
             * se o nó é uma instância de HBox ou VBox, continua a processar seus filhos
             */
            if (node instanceof HBox || node instanceof VBox) {
                Parent parent = (Parent) node;
                for (Node child : parent.getChildrenUnmodifiable()) {
                    preencherComponentes(child, objDados);
                }
            } else {
                preencherComponente(node, objDados, true);
            }
        }
    }

    /**
     * When populaValores is true, it derives and stores the money values of the account before
     * setting the control. Because it runs once for each control in the card, only the first call
     * computes; later calls find the keys already set. With false, it only refreshes the control
     * from the current object and dadosCR values.
     */
    private void preencherComponente(Node node, JSONObject objDados, boolean populaValores) {

        if (populaValores) {
            // Precondition: "valor_restante", "valor" and the object "infos_juros_multa_desconto",
            // with three percentages and three booleans, must be present, or getBigDecimal and
            // getJSONObject throw JSONException.
            BigDecimal valor_restante = objDados.getBigDecimal("valor_restante"),
                    valor = objDados.getBigDecimal("valor");

            System.out.println("objDados: " + objDados);
            /*
             * Caso não tenha a chave valor_origem, guarda nela o valor atual para os
             * preenchimentos
             */
            if (objDados.isNull("valor_origem")) {
                // valor_origem keeps the original amount for idLabelValorConta, because "valor" is
                // overwritten with the recalculated total further down.
                objDados.put("valor_origem", valor);
            }
            if (!objDados.isNull("valor_restante")) {
                // valor_temp is reset to the server's remaining amount on every recalculating
                // call. It is the base from which recalcularValorTotal derives what stays open
                // after a payment.
                objDados.put("valor_temp", valor_restante);
            }
            JSONObject infos_juros_multa_desconto = objDados.getJSONObject("infos_juros_multa_desconto");
            BigDecimal porcentagem_juros = infos_juros_multa_desconto.getBigDecimal("porcentagem_juros"),
                    porcentagem_multa = infos_juros_multa_desconto.getBigDecimal("porcentagem_multa"),
                    porcentagem_desconto = infos_juros_multa_desconto.getBigDecimal("porcentagem_desconto");

            boolean pode_editar_desconto = infos_juros_multa_desconto.getBoolean("pode_editar_desconto"),
                    pode_editar_juros = infos_juros_multa_desconto.getBoolean("pode_editar_juros"),
                    pode_editar_multa = infos_juros_multa_desconto.getBoolean("pode_editar_multa");
            // These flags are written once for each account, so the values last stored belong to
            // the account filled most recently.
            dadosCR.setPode_editar_desconto(pode_editar_desconto);
            dadosCR.setPode_editar_juros(pode_editar_juros);
            dadosCR.setPode_editar_multa(pode_editar_multa);

            // Dividing by 100 always terminates exactly, so divide needs no rounding mode.
            // Example: remaining 200.00, interest 2%, fine 1%, discount 5% give 4.00, 2.00 and
            // 10.00, and the total is 200 + 4 + 2 − 10 = 196.00.
            BigDecimal valorJuros = objDados.isNull("valor_juros")
                    ? valor_restante.multiply(porcentagem_juros).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP)
                    : objDados.getBigDecimal("valor_juros");
            BigDecimal valorMulta = objDados.isNull("valor_multa")
                    ? valor_restante.multiply(porcentagem_multa).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP)
                    : objDados.getBigDecimal("valor_multa");

            BigDecimal valorDesconto = objDados.isNull("valor_desconto")
                    ? valor_restante.multiply(porcentagem_desconto).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP)
                    : objDados.getBigDecimal("valor_desconto");
            //USA O TOTAL JA RECALCULADO, SE EXISTIR; SENAO APLICA JUROS, MULTA E DESCONTO AO VALOR RESTANTE
            BigDecimal valor_total = objDados.isNull("valor_total_recalculado")
                    ? valor_restante.add(valorJuros).add(valorMulta).subtract(valorDesconto).setScale(2, RoundingMode.HALF_UP)
                    : objDados.getBigDecimal("valor_total_recalculado");

            // The payment defaults to the whole remaining amount, so a card that has not been
            // edited assumes full settlement.
            BigDecimal valorPagamento = objDados.isNull("vlr_pagamento") ? valor_restante : objDados.getBigDecimal("vlr_pagamento");
            dadosCR.setValorJuros(valorJuros);
            dadosCR.setValorMulta(valorMulta);
            dadosCR.setValorDesconto(valorDesconto);
            dadosCR.setValorTotal(valor_total);
            dadosCR.setValorPagamento(valorPagamento);

            // Each derived value is written back only when absent, so edits made through the
            // listeners survive later fills.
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

            // The open amount after this payment is never negative. Remaining 200 with payment 150
            // gives 50; with payment 250 it gives −50, which is stored as 0.
            BigDecimal auxVlarRestante = valor_restante.subtract(valorPagamento);
            objDados.put("valor_restante_calculado", (auxVlarRestante.compareTo(BigDecimal.ZERO) == -1) ? BigDecimal.ZERO : auxVlarRestante);
        }

        if (node instanceof VBox) {
            System.out.println("node VBOX: " + node);
        }

        // Only these control types are filled. A control without an id is left untouched.
        if ((node instanceof Label || node instanceof TextField || node instanceof TextArea || node instanceof ComboBox)) {
            String id = node.getId();
            if (id != null) {
                if (node instanceof Label) {
                    // Most labels show the object key that matches their id directly. The date is
                    // reformatted to dd/MM/yyyy, and the two money labels read valor_origem and
                    // valor_total_recalculado.
                    switch (id) {
                        case "data_vencimento":
                            ((Label) node).setText(Utils.formatarData(objDados.getString(id), "dd/MM/yyyy"));
                            break;
                        case "documento":
                            ((Label) node).setText(objDados.getString(id));
                            break;
                        case "tipo":
                            ((Label) node).setText(objDados.getString(id));
                            break;
                        case "entidade":
                            ((Label) node).setText(objDados.getString(id));
                            break;
                        case "idLabelValorConta":
                            ((Label) node).setText(Utils.formatarDinheiro(objDados.getBigDecimal("valor_origem")));
                            break;
                        case "idLabelValorTotal":
                            ((Label) node).setText(Utils.formatarDinheiro(objDados.getBigDecimal(("valor_total_recalculado"))));
                            // The live label is kept inside the JSON object, so
                            // recalcularValorTotal can refresh this card's total later without
                            // searching the scene.
                            objDados.put("node", node);
                            break;
                        case "cliente_fornecedor":
                            ((Label) node).setText(objDados.getString(id));
                            break;
                    }
                } else if (node instanceof TextField) {
                    // The payment, fine, interest and discount fields read dadosCR rather than the
                    // object. During a refresh they therefore show whatever dadosCR holds at that
                    // moment.
                    switch (id) {
                        case "valor_restante_label":
                            ((TextField) node).setText(Utils.formatarDinheiro(objDados.getBigDecimal("valor_temp")));
                            ((TextField) node).setDisable(true);
                            break;
                        case "valor":
                            ((TextField) node).setText(Utils.formatarDinheiro(dadosCR.getValorPagamento()));
                            break;
                        case "idTextFieldValorMulta":
                            TextField tfMulta = (TextField) node;
                            tfMulta.setText(Utils.formatarDinheiro(dadosCR.getValorMulta()));
                            // Fine, interest and discount fields are editable only when the
                            // permission flags allow it; the remaining-amount field is always
                            // disabled.
                            tfMulta.setDisable(!dadosCR.isPode_editar_multa());
                            break;
                        case "idTextFieldValorJuros":
                            TextField tfJuros = (TextField) node;
                            tfJuros.setText(Utils.formatarDinheiro(dadosCR.getValorJuros()));
                            tfJuros.setDisable(!dadosCR.isPode_editar_juros());
                            break;
                        case "idTextFieldValorDesconto":
                            ((TextField) node).setText(Utils.formatarDinheiro(dadosCR.getValorDesconto()));
                            ((TextField) node).setDisable(!dadosCR.isPode_editar_desconto());
                            break;

                    }
                } else if (node instanceof TextArea) {
                    ((TextArea) node).setText(objDados.getString(id));
                    ((TextArea) node).setDisable(true);
                } else if (node instanceof ComboBox) {
                    // Only the cost-centre combo is filled: it gets the list, then the item whose
                    // name matches the account's "cod_centro_custo" code.
                    ComboBox combo = ((ComboBox) node);
                    if (combo.getId().equals("cod_centro_custo")) {
                        pupularComboboxCentroDeCusto(combo);
                        // If that name is not among the items, indexOf gives −1 and get(−1) throws
                        // IndexOutOfBoundsException.
                        combo.setValue(combo.getItems().get(combo.getItems().indexOf(filtrarDados.recuperaNomeCentroDeCusto(objDados.getInt(id)))));
                    }
                } else if (node instanceof Button) {
                    System.out.println("Encontrou uma instancia de botao");
                    System.out.println("node.getID: " + node.getId());
                } else {
                    System.out.println("node é outro tipo de componente");
                }
            } else {
                System.out.println("id é nullo");
            }
        }

    }

    /**
     * Walks the card tree and attaches handlers. TextField, ComboBox and Button are tested before
     * Parent because they are Parents too; any other Parent is only descended into.
     */
    private void addListeners(Node node, JSONObject objDados, JSONArray jsonArray, int codConta) {
        if (node instanceof TextField) {
            TextField textField = (TextField) node;

            // Runs on every keystroke and stores the parsed value at once; the totals are
            // recomputed only on Enter, Tab or focus loss. A field without an id makes the string
            // switch throw NullPointerException.
            textField.textProperty().addListener((obs, oldVal, newVal) -> {
                String id = textField.getId();
                System.out.println("TextField ID: " + textField.getId());
                switch (id) {
                    case "valor":
                        // Editing the payment also overwrites "valor_restante" with the same
                        // amount.
                        objDados.put("vlr_pagamento", Utils.converterStringParaBigDecimal(newVal));
                        objDados.put("valor_restante", Utils.converterStringParaBigDecimal(newVal));

                        dadosCR.setValorPagamento(Utils.converterStringParaBigDecimal(newVal));
                        System.out.println("ENTROU NO CASE VALOR : " + newVal);

                        break;
                    case "idTextFieldValorJuros":
                        objDados.put("valor_juros", Utils.converterStringParaBigDecimal(newVal));
                        dadosCR.setValorJuros(Utils.converterStringParaBigDecimal(newVal));
                        break;
                    case "idTextFieldValorMulta":
                        objDados.put("valor_multa", Utils.converterStringParaBigDecimal(newVal));
                        dadosCR.setValorMulta(Utils.converterStringParaBigDecimal(newVal));
                        break;
                    case "idTextFieldValorDesconto":
                        // The discount goes through validaDesconto, which may store zero instead
                        // of the typed value.
                        validaDesconto(newVal, objDados);

                        break;
                }

            });

            // On focus loss: recompute this account, refresh this one field from dadosCR, which
            // also reformats it (a rejected discount then shows 0.00), and re-sum the side panel.
            textField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal) { // perdeu o foco
                    recalcularValorTotal(jsonArray, codConta);
                    preencherComponente(node, objDados, false);
                    calculaValoresParaLateralValores();
                    textField.setStyle(""); // Remove o efeito quando o TextField perde o foco
                    System.out.println("perdeu o foco");
                } else {
                    textField.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"); // Aplica um efeito quando o TextField obtém o foco
                }
            });
            // Enter and Tab run the same three steps without waiting for focus to leave.
            textField.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                    recalcularValorTotal(jsonArray, codConta);
                    preencherComponente(node, objDados, false);
                    calculaValoresParaLateralValores();
                    System.out.println("clicou enter");
                }

            });
            textField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal) {
                    textField.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    textField.setStyle("");
                }
            });
        } else if (node instanceof ComboBox) {
            ComboBox comboBox = (ComboBox) node;
            // A newly chosen cost centre is converted to its numeric code and stored. The object
            // is then put back into the array at the position of the matching account code.
            comboBox.setOnAction(event -> {
                String id = comboBox.getId();

                if ("cod_centro_custo".equals(id)) {
                    objDados.put("cod_centro_custo",
                            Integer.parseInt(filtrarDados.recuperaCodCentroDeCusto(comboBox.getValue().toString())));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj.getInt("cod") == objDados.getInt("cod")) {
                            jsonArray.put(i, objDados);
                            break;
                        }
                    }
                }

            });
            // These calls run once while the combo is being wired, not when it is used, so each
            // card with a combo triggers one recalculation during setup.
            recalcularValorTotal(jsonArray, codConta);
            calculaValoresParaLateralValores();
            comboBox.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal) {
                    comboBox.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBox.setStyle("");
                }
            });

        } else if (node instanceof Button) {
            System.out.println("ENCONTROU UM BOTAOOOOOOOO");
            Button botaoDetalhes = (Button) node;
            // The button id is replaced by the account code, and the click handler parses it back
            // to open that account's details.
            botaoDetalhes.setId(String.valueOf(objDados.getInt("cod")));
            botaoDetalhes.getId();
            System.out.println("node.getID botao: " + node.getId());
            botaoDetalhes.setOnAction((eh) -> {
                botaoDetalhes.getId();
                detalhesDoPedido(Integer.parseInt(botaoDetalhes.getId()));
                System.out.println("AÇÃO DO BOTÃO");
            });
            botaoDetalhes.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal) {
                    botaoDetalhes.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    botaoDetalhes.setStyle("");
                }
            });
        } else if (node instanceof Parent) {
            Parent parent = (Parent) node;
            for (Node child : parent.getChildrenUnmodifiable()) {
                addListeners(child, objDados, jsonArray, codConta);
            }
        }
    }

    /**
     * Queues, on the FX thread, a recomputation of the first account whose "cod" matches. It needs
     * "vlr_pagamento", "valor_desconto", "valor_juros", "valor_multa", "valor_temp" and the stored
     * "node" to be present, or getBigDecimal and get throw JSONException.
     */
    private void recalcularValorTotal(JSONArray jsonArray, int codConta) {
        System.out.println("\n\n\n");
        System.out.println("recalcularValorTotal jsonArray: " + jsonArray);
        Platform.runLater(() -> {
            BigDecimal total = BigDecimal.ZERO;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (codConta == obj.getInt("cod")) {
                    BigDecimal valor = obj.getBigDecimal("vlr_pagamento");
                    BigDecimal desconto = obj.getBigDecimal("valor_desconto");
                    BigDecimal juros = obj.getBigDecimal("valor_juros");
                    BigDecimal multa = obj.getBigDecimal("valor_multa");

                    // The total is payment − discount + interest + fine. For example, 150 − 10 + 4
                    // + 2 = 146.
                    total = total.add(valor).subtract(desconto).add(juros).add(multa);
                    //Atribuir recalculo
                    obj.put("valor_total_recalculado", total);

                    dadosCR.setValorTotal(total);

                    obj.put("valor", total);
                    // valor_temp 200 and payment 150 leave 50 open; a payment above valor_temp
                    // leaves 0.
                    BigDecimal auxVlarRestante = obj.getBigDecimal("valor_temp").subtract(valor);
                    obj.put("valor_restante_calculado", (auxVlarRestante.compareTo(BigDecimal.ZERO) == -1) ? BigDecimal.ZERO : auxVlarRestante);
                    Node label = (Node) obj.get("node");
                    System.out.println("LABEL NODE : " + label);
                    // The stored total label is refreshed with recalculation off, so it shows the
                    // new valor_total_recalculado.
                    preencherComponente(label, obj, false);
                    System.out.println("recalcularValorTotal: " + total);
                    System.out.println("total: " + total);

                    break;
                }

            }

        });
        // This runs right away, before the queued block above has executed, and stores this array
        // as the current account list.
        dadosCR.setArrContasRecebimentoEmAndamento(jsonArray);
        System.out.println("DadosContas_A_Receber.getArrContasRecebimentoEmAndamento(): " + dadosCR.getArrContasRecebimentoEmAndamento());
    }

    /**
     * Queues, on the FX thread, a sum over every stored account: "valor" gives the total and
     * "valor_desconto" the discounts. What is still owed is that total minus the payments already
     * received.
     */
    private void calculaValoresParaLateralValores() {
        Platform.runLater(() -> {
            try {
                BigDecimal valorTotal = BigDecimal.ZERO, valorDesconto = BigDecimal.ZERO, valorFaltaReceber = BigDecimal.ZERO;
                for (int i = 0; i < dadosCR.getArrContasRecebimentoEmAndamento().length(); i++) {
                    JSONObject contasRecebimento = dadosCR.getArrContasRecebimentoEmAndamento().getJSONObject(i);
                    valorTotal = valorTotal.add(contasRecebimento.getBigDecimal("valor"));
                    valorDesconto = valorDesconto.add(contasRecebimento.getBigDecimal("valor_desconto"));
                }
                // Example: total 196 with 150 received leaves 46 to receive; with 200 received the
                // result is −4.
                valorFaltaReceber = valorFaltaReceber.add(valorTotal).subtract(DadosContas_A_Receber.getTotalPagamentosRecebidos());
                dadosCR.setValorDescontoContasAReceberCalculado(valorDesconto);
                dadosCR.setValorTotalContasAReceberCalculado(valorTotal);
                dadosCR.setValorFaltaReceberContasAReceberCalculado(valorFaltaReceber);

                System.out.println("valorTotal: " + valorTotal);
                System.out.println("valorDesconto: " + valorDesconto);
                System.out.println("valorFaltaReceber: " + valorFaltaReceber);

                // A negative balance is shown as change: the title becomes "Troco" and the amount
                // is shown positive, so −4 displays as 4.00.
                if (dadosCR.getValorFaltaReceberContasAReceberCalculado().compareTo(BigDecimal.ZERO) == -1) {
                    getLabelTituloFaltaReceberOuTroco().setText("Troco");

                    BigDecimal auxFaltaReceber = dadosCR.getValorFaltaReceberContasAReceberCalculado();
                    auxFaltaReceber = auxFaltaReceber.negate();

                    getLabelFaltaReceber().setText(Utils.formatarDinheiro(auxFaltaReceber));

                } else {
                    getLabelTituloFaltaReceberOuTroco().setText("Falta Receber");
                    getLabelFaltaReceber().setText(Utils.formatarDinheiro(dadosCR.getValorFaltaReceberContasAReceberCalculado()));
                }
                getLabelValorTotalLateralValores().setText(Utils.formatarDinheiro(dadosCR.getValorTotalContasAReceberCalculado()));
                getLabelDesconto().setText(Utils.formatarDinheiro(dadosCR.getValorDescontoContasAReceberCalculado()));
                getLabelValorRecebido().setText(Utils.formatarDinheiro(dadosCR.getTotalPagamentosRecebidos()));
            } catch (JSONException ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do "
                        + "Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));

            }
        });
    }

    /**
     * Accepts a discount only up to payment + interest + fine, and stores zero when the typed
     * value is larger. Example: payment 100, interest 4, fine 2 give a limit of 106, so 106 is
     * kept and 110 becomes 0.
     */
    private void validaDesconto(String valorDesconto, JSONObject objDados) {

        BigDecimal valorPagamento = objDados.getBigDecimal("vlr_pagamento");
        BigDecimal valorJuros = objDados.getBigDecimal("valor_juros");
        BigDecimal valorMulta = objDados.getBigDecimal("valor_multa");
        BigDecimal valorTotal = BigDecimal.ZERO;
        valorTotal = valorTotal.add(valorMulta).add(valorJuros).add(valorPagamento);
        System.out.println("'valorTotal TEXT FIELD DESCONTO: " + valorTotal.negate());
        System.out.println("'VALOR DESCONTO TEXT FIELD DESCONTO: " + Utils.converterStringParaBigDecimal(valorDesconto));
        System.out.println("Utils.converterStringParaBigDecimal(newVal).compareTo(valorTotal):" + Utils.converterStringParaBigDecimal(valorDesconto).compareTo(valorTotal));

        if (Utils.converterStringParaBigDecimal(valorDesconto).compareTo(valorTotal) == 1) {
            objDados.put("valor_desconto", Utils.converterStringParaBigDecimal("0"));
            dadosCR.setValorDesconto(Utils.converterStringParaBigDecimal("0"));

        } else {
            objDados.put("valor_desconto", Utils.converterStringParaBigDecimal(valorDesconto));
            dadosCR.setValorDesconto(Utils.converterStringParaBigDecimal(valorDesconto));
        }
    }

    /**
     * Asks the service for the account's details and reacts to the JSON reply. If "sucesso" is
     * true and "detalhes" is not empty, it opens the details popup, shows the loading indicator
     * and fills the popup. An empty "detalhes" shows an information alert, and a failed reply
     * shows the server's "mensagem". Any exception, including a reply that cannot be parsed, is
     * only written to the error log.
     */
    public void detalhesDoPedido(int codPedido) {
        System.out.println("ENTROU NO DETALHES DO PEDIDO");

        System.out.println("codPedido: " + codPedido);

        try {
            String retorno = new ComunicacaoGarmero().getGestaoDetalhesContasReceberPDV(codPedido);
            System.out.println("retorno: " + retorno);
            System.out.println();
            JSONObject objDetalhes = new JSONObject(retorno);
            System.out.println("objDetalhes" + objDetalhes);
            if (objDetalhes.getBoolean("sucesso")) {
                if (!objDetalhes.getJSONObject("detalhes").isEmpty()) {
                    PopUpController.showPopUpDetalhesDoPedido();
                    App.showLoad(true);
                    new DetalhesPedidoController().popularTela(objDetalhes.getJSONObject("detalhes"));

                } else {
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Esta conta não possui detalhes!");
                }

            } else {
                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", objDetalhes.getString("mensagem"));

            }

        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do "
                    + "Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

}
