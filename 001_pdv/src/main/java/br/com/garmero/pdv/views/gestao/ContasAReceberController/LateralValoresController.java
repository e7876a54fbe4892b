/*
 * Backs a side panel of buttons and value labels used by the receivables screens and by the
 * payables order screen. initialize copies the FXML-injected controls into static fields, so other
 * classes reach them through the static getters without a controller reference, and each new load
 * replaces them. The three handlers read the id of the current scene root to decide which screen
 * is showing. They then finish the payment, step back to the previous view, or, after a
 * confirmation, clear the stored receivable or payable data and reset the static counter and
 * remaining value of the order controllers.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Pagar;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAPagarEXE;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAReceberEXE;
import br.com.garmero.pdv.views.gestaoController.PedidoCompletoContasAPagarController;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import org.json.JSONArray;
import org.json.JSONObject;

public class LateralValoresController implements Initializable {

    @FXML
    private Button idButtonAvancar, idButtonCancelar, idButtonVoltar;

    @FXML
    private Label idLabelDesconto,
            idLabelFaltaReceber,
            idLabelValorRecebido,
            idLabelValorTotalLateralValores,
            idLabelTituloFaltaReceberOuTroco,
            idTituloLabelValorRecebido,
            idTituloLabelValorTotal;

    /**
     * Static copies of the injected controls. They are null until initialize runs, and after that
     * they hold the controls of the most recently loaded panel.
     */
    private static Button buttonAvancar, buttonCancelar, buttonVoltar;

    private static Label labelDesconto,
            labelFaltaReceber,
            labelValorRecebido,
            labelValorTotalLateralValores,
            labelTituloFaltaReceberOuTroco,
            tituloLabelValorRecebido,
            tituloLabelValorTotal;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        buttonAvancar = idButtonAvancar;
        buttonCancelar = idButtonCancelar;
        buttonVoltar = idButtonVoltar;
        labelDesconto = idLabelDesconto;
        labelFaltaReceber = idLabelFaltaReceber;
        labelValorRecebido = idLabelValorRecebido;
        labelValorTotalLateralValores = idLabelValorTotalLateralValores;
        labelTituloFaltaReceberOuTroco = idLabelTituloFaltaReceberOuTroco;
        tituloLabelValorRecebido = idTituloLabelValorRecebido;
        tituloLabelValorTotal = idTituloLabelValorTotal;
        
        // Each of the three buttons gets the same listener: a drop shadow while it has focus, and
        // an empty inline style when focus leaves, which also drops any other inline style set on
        // that button.
        buttonAvancar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal) {
                // botão com foco
            buttonAvancar.setStyle(
                    "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"
            );
            } else {
            // botão sem foco
            buttonAvancar.setStyle("");
            }
        });
        
        buttonCancelar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal) {
                // botão com foco
            buttonCancelar.setStyle(
                    "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"
            );
            } else {
            // botão sem foco
            buttonCancelar.setStyle("");
            }
        });
        
        buttonVoltar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal) {
                // botão com foco
            buttonVoltar.setStyle(
                    "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"
            );
            } else {
            // botão sem foco
            buttonVoltar.setStyle("");
            }
        });
    }

    /**
     * These getters return the static copies, so they return null before any panel has been
     * loaded.
     */
    public static Button getButtonAvancar() {
        return buttonAvancar;
    }

    public static Button getButtonCancelar() {
        return buttonCancelar;
    }

    public static Button getButtonVoltar() {
        return buttonVoltar;
    }

    public static Label getLabelDesconto() {
        return labelDesconto;
    }

    public static Label getLabelFaltaReceber() {
        return labelFaltaReceber;
    }

    public static Label getLabelValorRecebido() {
        return labelValorRecebido;
    }

    public static Label getLabelValorTotalLateralValores() {
        return labelValorTotalLateralValores;
    }

    public static Label getLabelTituloFaltaReceberOuTroco() {
        return labelTituloFaltaReceberOuTroco;
    }

    public static Label getTituloLabelValorRecebido() {
        return tituloLabelValorRecebido;
    }

    public static Label getTituloLabelValorTotal() {
        return tituloLabelValorTotal;
    }

    @FXML
    public void abrirRecebimentos() {

        // Every root reached here must carry an id: a null id would make the comparisons below
        // throw a NullPointerException.
        System.out.println("App.getScene().getRoot().getId(): " + App.getScene().getRoot().getId());

        if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaPedidoContasAPagarCompleto")) {
            PedidoCompletoContasAPagarController objPedidoCompletoContasAPagar = new PedidoCompletoContasAPagarController();

            objPedidoCompletoContasAPagar.finalizarPagamento();
        } else if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaRecebimentos")) {
            RecebimentosController objRecebimentos = new RecebimentosController();
            objRecebimentos.finalizar();
        } else {
            try {
                App.setRoot("views/gestao/ContasAReceber/Recebimentos");
            } catch (IOException ex) {
                // The stack trace is split with a line break after each comma, so each frame sits
                // on its own line of the error record.
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }
    }

    @FXML
    public void voltar() {
                
        if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaRecebimentos")) {
            try {
                App.setRoot("views/gestao/ContasAReceber/PedidosCompleto");
                // atualizarTela runs after setRoot, so the orders view is already loaded when it
                // is refreshed.
                PedidosCompletoController objPedidosCompletoController = new PedidosCompletoController();
                objPedidosCompletoController.atualizarTela();
            } catch (IOException ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        } else if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaPedidoCompleto")) {
            try {
                App.setRoot("views/gestao/ContasAReceber");
                ContasAReceberEXE subControllerContas_A_Receber = new ContasAReceberEXE();
                subControllerContas_A_Receber.repopulaTelaParaPesquisa();

                // Counter and remaining value are static, so without this reset the values from
                // the order just left would still be there when the next one opens.
                PedidosCompletoController.setCont(0);
                PedidosCompletoController.setValorRestanteLabel(BigDecimal.ZERO);
            } catch (IOException ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        } else if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaPedidoContasAPagarCompleto")) {
            try {
                App.setRoot("views/gestao/ContasAPagar");
                ContasAPagarEXE subControllerContas_A_Pagar = new ContasAPagarEXE();
                subControllerContas_A_Pagar.repopulaTelaParaPesquisa();

                PedidoCompletoContasAPagarController.setCont(0);
                PedidoCompletoContasAPagarController.setValorRestanteLabel(BigDecimal.ZERO);
            } catch (IOException ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }
    }

    @FXML
    public void cancelar() {

        try {
            JSONObject objPagADD = new RepositorioArquivos().recuperandoPagamentosAdicionadosCR();

            System.out.println("objPagADD.isNull(\"pagamentosAdicionados\");: " + objPagADD.isNull("pagamentosAdicionados"));

            // isNull is true both for a missing key and for a JSON null, so getJSONArray is
            // reached only when the key holds a value. For example, a file with no such key gives
            // an empty array and the shorter message.
            JSONArray arrpagamentos = objPagADD.isNull("pagamentosAdicionados") ? new JSONArray() : objPagADD.getJSONArray("pagamentosAdicionados");

            if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaRecebimentos")) {
                if (arrpagamentos.length() == 0) {
                    ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção!", "Deseja realmente cancelar o recebimento?", "Sim", "Não", "");

                    ButtonBar.ButtonData data = showAlert.getButtonData();

                    // The choice is decided by the ButtonData of the returned button, not by its
                    // "Sim" label.
                    if (data == ButtonType.YES.getButtonData()) {
                        DadosContas_A_Receber.zerarDadosContasAReceber();

                        new RepositorioArquivos().resetarArquivoPagamentosAdicionadosCR();

                        PedidosCompletoController.setCont(0);
                        PedidosCompletoController.setValorRestanteLabel(BigDecimal.ZERO);

                        App.setRoot("views/gestao/ContasAReceber");
                    }
                } else {
                    ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção!", "Deseja realmente cancelar o recebimento? Todos os pagamentos adicionados serão excluídos!", "Sim", "Não", "");

                    ButtonBar.ButtonData data = showAlert.getButtonData();

                    if (data == ButtonType.YES.getButtonData()) {
                        DadosContas_A_Receber.zerarDadosContasAReceber();

                        new RepositorioArquivos().resetarArquivoPagamentosAdicionadosCR();

                        PedidosCompletoController.setCont(0);
                        PedidosCompletoController.setValorRestanteLabel(BigDecimal.ZERO);

                        App.setRoot("views/gestao/ContasAReceber");
                    }
                }
            } else if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaPedidoCompleto")) {
                if (arrpagamentos.length() == 0) {
                    ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção!", "Deseja realmente cancelar o recebimento?", "Sim", "Não", "");

                    ButtonBar.ButtonData data = showAlert.getButtonData();

                    if (data == ButtonType.YES.getButtonData()) {
                        DadosContas_A_Receber.zerarDadosContasAReceber();

                        new RepositorioArquivos().resetarArquivoPagamentosAdicionadosCR();

                        PedidosCompletoController.setCont(0);
                        PedidosCompletoController.setValorRestanteLabel(BigDecimal.ZERO);

                        App.setRoot("views/gestao/ContasAReceber");
                    }
                } else {
                    ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção!", "Deseja realmente cancelar o recebimento? Todos os pagamentos adicionados serão excluídos!", "Sim", "Não", "");

                    ButtonBar.ButtonData data = showAlert.getButtonData();

                    if (data == ButtonType.YES.getButtonData()) {
                        DadosContas_A_Receber.zerarDadosContasAReceber();

                        new RepositorioArquivos().resetarArquivoPagamentosAdicionadosCR();

                        PedidosCompletoController.setCont(0);
                        PedidosCompletoController.setValorRestanteLabel(BigDecimal.ZERO);

                        App.setRoot("views/gestao/ContasAReceber");                        
                    }
                }

            } else if (App.getScene().getRoot().getId().equalsIgnoreCase("idTelaPedidoContasAPagarCompleto")) {
                // For payables the added payments are not checked and the added-payments file is
                // left alone. The root switches before the counter and remaining value are zeroed.
                ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção!", "Deseja realmente cancelar o pagamento?", "Sim", "Não", "");

                ButtonBar.ButtonData data = showAlert.getButtonData();

                if (data == ButtonType.YES.getButtonData()) {
                    DadosContas_A_Pagar.zerarDadosContasAPagar();
                    
                    App.setRoot("views/gestao/ContasAPagar");

                    PedidoCompletoContasAPagarController.setCont(0);
                    PedidoCompletoContasAPagarController.setValorRestanteLabel(BigDecimal.ZERO);
                }
            }
        } catch (IOException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            // This broader catch also records runtime failures, such as a value under
            // pagamentosAdicionados that is not an array, in the same format.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }
}
