/*
 * Drives an accounts-payable screen in JavaFX: it copies the FXML-injected nodes into static
 * fields so that other classes, ContasAPagarEXE included, can reach them through static getters.
 * It then wires the keyboard behaviour: a drop-shadow focus highlight on each control, Tab jumps
 * that form a loop, and F3/Delete shortcuts on the scene. The two due-date pickers commit their
 * typed text when they lose focus. Button handlers pass work to a ContasAPagarEXE instance or to
 * static helpers. The static getters return null until initialize has run, and later loads of the
 * screen overwrite them.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAPagarEXE;

import java.net.URL;
import java.time.format.DateTimeParseException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

import org.json.JSONObject;

/**
 * One instance is created per FXML load. Its initialize publishes its nodes to the shared static
 * fields, so the statics always point to the most recently initialized screen.
 */
public class ContasAPagarController implements Initializable {

    // ----- Componentes FXML -----
    @FXML private ComboBox idComboBoxEntidade;
    @FXML private ComboBox idComboBoxClienteFornecedor;
    @FXML private ComboBox idComboBoxTipoDespesa;
    @FXML private ComboBox idComboBoxFormaPagamento;
    @FXML private ComboBox idComboBoxStatus;
    @FXML private ComboBox idComboBoxCentroDeCusto;
    @FXML private Button idButtonPesquisarCliente;
    @FXML private Button idButtonDeletarCliente;
    @FXML private Button idButtonPesquisarContas;
    @FXML private Button idButtonLimparCampos;
    @FXML private Button idButtonNovaMovimentacao;
    @FXML private Button idButtonPagar;
    @FXML private Label idLabelAlerta;
    @FXML private Label idLabelTotalRestante;
    @FXML private TextField idTextFieldPesquisarCliente;
    @FXML private TextField idTextFieldDocumento;
    @FXML private DatePicker idDatePickerVencimentoInicial;
    @FXML private DatePicker idDatePickerVencimentoFinal;
    @FXML private TableView<JSONObject> idTableViewContasAPagar;
    @FXML private TableColumn<JSONObject, Boolean> idC0CheckBox;
    @FXML private TableColumn<JSONObject, String> idC1Entidade;
    @FXML private TableColumn<JSONObject, String> idC2ClienteFornecedor;
    @FXML private TableColumn<JSONObject, String> idC3TipoFornecedor;
    @FXML private TableColumn<JSONObject, String> idC4Documento;
    @FXML private TableColumn<JSONObject, String> idC5FormaPagamento;
    @FXML private TableColumn<JSONObject, String> idC6DataVencimento;
    @FXML private TableColumn<JSONObject, String> idC7DataRecebimento;
    @FXML private TableColumn<JSONObject, String> idC8ValorConta;
    @FXML private TableColumn<JSONObject, String> idC9ValorPago;
    @FXML private TableColumn<JSONObject, String> idC10ValorRestante;
    @FXML private TableColumn<JSONObject, String> idC11Status;

    private static ComboBox comboBoxEntidade;
    private static ComboBox comboBoxClienteFornecedor;
    private static ComboBox comboBoxTipoDespesa;
    private static ComboBox comboBoxFormaPagamento;
    private static ComboBox comboBoxStatus;
    private static ComboBox comboBoxCentroDeCusto;
    private static Label labelAlerta;
    private static Label labelTotalRestante;
    private static Button buttonPesquisarCliente;
    private static Button buttonDeletarCliente;
    private static Button buttonPesquisarContas;
    private static Button buttonLimparCampos;
    private static Button buttonNovaMovimentacao;
    private static Button buttonPagar;
    private static TextField textFieldPesquisarCliente;
    private static TextField textFieldDocumento;
    private static DatePicker datePickerVencimentoInicial;
    private static DatePicker datePickerVencimentoFinal;
    private static TableView<JSONObject> tableViewContasAPagar;
    private static TableColumn<JSONObject, Boolean> c0CheckBox;
    private static TableColumn<JSONObject, String> c1Entidade;
    private static TableColumn<JSONObject, String> c2ClienteFornecedor;
    private static TableColumn<JSONObject, String> c3TipoFornecedor;
    private static TableColumn<JSONObject, String> c4Documento;
    private static TableColumn<JSONObject, String> c5FormaPagamento;
    private static TableColumn<JSONObject, String> c6DataVencimento;
    private static TableColumn<JSONObject, String> c7DataRecebimento;
    private static TableColumn<JSONObject, String> c8ValorConta;
    private static TableColumn<JSONObject, String> c9ValorPago;
    private static TableColumn<JSONObject, String> c10ValorRestante;
    private static TableColumn<JSONObject, String> c11Status;

    /**
     * This helper is built when the controller is constructed, before initialize runs.
     * deletarClienteFornecedorSelecionado goes through a static method of the same class instead
     * of this instance.
     */
    private final ContasAPagarEXE contasEXE = new ContasAPagarEXE();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // These assignments must come before the listener setup below, because most listeners use
        // the static fields. Moving this block later would make those calls throw
        // NullPointerException, since the statics would still be null on first load.
        ContasAPagarController.comboBoxEntidade = idComboBoxEntidade;
        ContasAPagarController.comboBoxClienteFornecedor = idComboBoxClienteFornecedor;
        ContasAPagarController.comboBoxTipoDespesa = idComboBoxTipoDespesa;
        ContasAPagarController.comboBoxFormaPagamento = idComboBoxFormaPagamento;
        ContasAPagarController.comboBoxStatus = idComboBoxStatus;
        ContasAPagarController.comboBoxCentroDeCusto = idComboBoxCentroDeCusto;
        ContasAPagarController.buttonPesquisarCliente = idButtonPesquisarCliente;
        ContasAPagarController.buttonDeletarCliente = idButtonDeletarCliente;
        ContasAPagarController.buttonPesquisarContas = idButtonPesquisarContas;
        ContasAPagarController.buttonLimparCampos = idButtonLimparCampos;
        ContasAPagarController.buttonNovaMovimentacao = idButtonNovaMovimentacao;
        ContasAPagarController.buttonPagar = idButtonPagar;
        ContasAPagarController.labelAlerta = idLabelAlerta;
        ContasAPagarController.labelTotalRestante = idLabelTotalRestante;
        ContasAPagarController.textFieldPesquisarCliente = idTextFieldPesquisarCliente;
        ContasAPagarController.textFieldDocumento = idTextFieldDocumento;
        ContasAPagarController.datePickerVencimentoInicial = idDatePickerVencimentoInicial;
        ContasAPagarController.datePickerVencimentoFinal = idDatePickerVencimentoFinal;
        ContasAPagarController.tableViewContasAPagar = idTableViewContasAPagar;
        ContasAPagarController.c0CheckBox = idC0CheckBox;
        ContasAPagarController.c1Entidade = idC1Entidade;
        ContasAPagarController.c2ClienteFornecedor = idC2ClienteFornecedor;
        ContasAPagarController.c3TipoFornecedor = idC3TipoFornecedor;
        ContasAPagarController.c4Documento = idC4Documento;
        ContasAPagarController.c5FormaPagamento = idC5FormaPagamento;
        ContasAPagarController.c6DataVencimento = idC6DataVencimento;
        ContasAPagarController.c7DataRecebimento = idC7DataRecebimento;
        ContasAPagarController.c8ValorConta = idC8ValorConta;
        ContasAPagarController.c9ValorPago = idC9ValorPago;
        ContasAPagarController.c10ValorRestante = idC10ValorRestante;
        ContasAPagarController.c11Status = idC11Status;

        // Each focus listener follows the same pattern: on focus gain it sets an inline drop
        // shadow, and on loss it clears the whole inline style. Any other inline style put on the
        // control is therefore wiped on blur. The style change is posted with runLater, so it runs
        // after the focus event has been handled.
        tableViewContasAPagar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    tableViewContasAPagar.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    tableViewContasAPagar.setStyle("");
                }
            });
        });

        // The same highlight pattern applies to the entity combo. This is also the control that
        // receives initial focus and the end of the Tab loop from the new-movement button.
        comboBoxEntidade.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    comboBoxEntidade.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxEntidade.setStyle("");
                }
            });
        });

        comboBoxClienteFornecedor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    comboBoxClienteFornecedor.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxClienteFornecedor.setStyle("");
                }
            });
        });

        comboBoxTipoDespesa.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    comboBoxTipoDespesa.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxTipoDespesa.setStyle("");
                }
            });
        });

        comboBoxFormaPagamento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    comboBoxFormaPagamento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxFormaPagamento.setStyle("");
                }
            });
        });

        comboBoxStatus.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    comboBoxStatus.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxStatus.setStyle("");
                }
            });
        });

        comboBoxCentroDeCusto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    comboBoxCentroDeCusto.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxCentroDeCusto.setStyle("");
                }
            });
        });

        // This listener uses the injected field directly instead of the static mirror. After the
        // assignment above, both refer to the same button.
        idButtonNovaMovimentacao.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    idButtonNovaMovimentacao.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    idButtonNovaMovimentacao.setStyle("");
                }
            });
        });

        // This highlight is for the client-search button, which the F3 accelerator registered
        // below also fires.
        buttonPesquisarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    buttonPesquisarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    buttonPesquisarCliente.setStyle("");
                }
            });
        });

        // This highlight is for the delete-client button, which the Delete accelerator registered
        // below also fires.
        buttonDeletarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    buttonDeletarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    buttonDeletarCliente.setStyle("");
                }
            });
        });

        buttonPesquisarContas.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    buttonPesquisarContas.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    buttonPesquisarContas.setStyle("");
                }
            });
        });

        buttonLimparCampos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    buttonLimparCampos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    buttonLimparCampos.setStyle("");
                }
            });
        });

        buttonPagar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    buttonPagar.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    buttonPagar.setStyle("");
                }
            });
        });

        textFieldPesquisarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    textFieldPesquisarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    textFieldPesquisarCliente.setStyle("");
                }
            });
        });

        // This highlight is for the document text field. Unlike the date pickers, no commit step
        // runs here when focus is lost.
        textFieldDocumento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    textFieldDocumento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    textFieldDocumento.setStyle("");
                }
            });
        });

        // On blur, ajustaDataVazia adds a listener to this picker's editor text, and
        // confirmaTextoDasDatas schedules a commit of both pickers. Because that commit is posted
        // again with runLater, it runs after this block finishes.
        datePickerVencimentoFinal.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    datePickerVencimentoFinal.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    datePickerVencimentoFinal.setStyle("");
                    ajustaDataVazia(datePickerVencimentoFinal);
                    confirmaTextoDasDatas();
                }
            });
        });
        // The calls come in the opposite order to the final-date picker. The effect is the same,
        // because confirmaTextoDasDatas only posts its work, so the commit still runs after
        // ajustaDataVazia has added its listener.
        datePickerVencimentoInicial.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    datePickerVencimentoInicial.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    datePickerVencimentoInicial.setStyle("");
                    confirmaTextoDasDatas();
                    ajustaDataVazia(datePickerVencimentoInicial);
                }
            });
        });
        // Pressing Tab inside the table sends focus to the new-movement button. The request is
        // deferred with runLater so it runs after the current key event has been processed.
        idTableViewContasAPagar.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> idButtonNovaMovimentacao.requestFocus());
            }
        });

        // Pressing Tab on the new-movement button moves focus back to the entity combo. Together
        // with the table handler, this makes a loop: table, then button, then entity combo.
        idButtonNovaMovimentacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> comboBoxEntidade.requestFocus());
            }
        });

        // The accelerators are cleared first so that shortcuts registered by a screen shown
        // earlier on the same scene do not stay active here. F3 then fires the client-search
        // button and Delete fires the delete-client button.
        App.getScene().getAccelerators().clear();
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), buttonPesquisarCliente::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE), buttonDeletarCliente::fire);
        // This is called after the clear, so whatever it registers is not removed by it.
        App.atalhosTopBar();

        // The entity combo gets initial focus through runLater, which defers the request until
        // after initialize returns.
        Platform.runLater(() -> idComboBoxEntidade.requestFocus());
        // This is called last, once every static field has been assigned, so any static getter it
        // uses returns this screen's nodes rather than null or an earlier screen's.
        contasEXE.abrindoTela();

    }

    /**
     * This and the getters below return the shared static reference. It is null before the first
     * initialize and belongs to the most recently loaded screen afterwards.
     */
    public static ComboBox getComboBoxEntidade() {
        return comboBoxEntidade;
    }

    public static ComboBox getComboBoxClienteFornecedor() {
        return comboBoxClienteFornecedor;
    }

    public static ComboBox getComboBoxTipoDespesa() {
        return comboBoxTipoDespesa;
    }

    public static ComboBox getComboBoxFormaPagamento() {
        return comboBoxFormaPagamento;
    }

    public static ComboBox getComboBoxStatus() {
        return comboBoxStatus;
    }

    public static ComboBox getComboBoxCentroDeCusto() {
        return comboBoxCentroDeCusto;
    }

    public static Button getButtonPesquisarCliente() {
        return buttonPesquisarCliente;
    }

    public static Button getButtonDeletarCliente() {
        return buttonDeletarCliente;
    }

    public static Button getButtonPesquisarContas() {
        return buttonPesquisarContas;
    }

    public static Button getButtonLimparCampos() {
        return buttonLimparCampos;
    }

    public static Button getButtonPagar() {
        return buttonPagar;
    }

    public static Button getButtonNovaMovimentacao() {
        return buttonNovaMovimentacao;
    }

    public static TextField getTextFieldPesquisarCliente() {
        return textFieldPesquisarCliente;
    }

    public static TextField getTextFieldDocumento() {
        return textFieldDocumento;
    }

    public static DatePicker getDatePickerVencimentoInicial() {
        return datePickerVencimentoInicial;
    }

    public static Label getLabelAlerta() {
        return labelAlerta;
    }

    public static Label getLabelTotalRestante() {
        return labelTotalRestante;
    }

    public static DatePicker getDatePickerVencimentoFinal() {
        return datePickerVencimentoFinal;
    }

    /**
     * This returns the results table, whose rows are JSONObject values. The columns exposed by the
     * getters below are declared with JSONObject as the row type.
     */
    public static TableView<JSONObject> getTableViewContasAPagar() {
        return tableViewContasAPagar;
    }

    /**
     * This returns the only column typed as Boolean. The other eleven column getters return String
     * columns.
     */
    public static TableColumn<JSONObject, Boolean> getC0CheckBox() {
        return c0CheckBox;
    }

    public static TableColumn<JSONObject, String> getC1Entidade() {
        return c1Entidade;
    }

    public static TableColumn<JSONObject, String> getC2ClienteFornecedor() {
        return c2ClienteFornecedor;
    }

    public static TableColumn<JSONObject, String> getC3TipoFornecedor() {
        return c3TipoFornecedor;
    }

    public static TableColumn<JSONObject, String> getC4Documento() {
        return c4Documento;
    }

    public static TableColumn<JSONObject, String> getC5FormaPagamento() {
        return c5FormaPagamento;
    }

    public static TableColumn<JSONObject, String> getC6DataVencimento() {
        return c6DataVencimento;
    }

    public static TableColumn<JSONObject, String> getC7DataRecebimento() {
        return c7DataRecebimento;
    }

    public static TableColumn<JSONObject, String> getC8ValorConta() {
        return c8ValorConta;
    }

    public static TableColumn<JSONObject, String> getC9ValorPago() {
        return c9ValorPago;
    }

    public static TableColumn<JSONObject, String> getC10ValorRestante() {
        return c10ValorRestante;
    }

    public static TableColumn<JSONObject, String> getC11Status() {
        return c11Status;
    }

    /**
     * This is the FXML action for the new-movement button, and it delegates to the helper
     * instance. Any exception the helper throws propagates, since the method declares throws
     * Exception.
     */
    @FXML
    protected void acaoBotaoNovaMovimentacao(ActionEvent event) throws Exception {
        contasEXE.abrirCP_NovaMovimentacao();
    }

    /**
     * This opens a popup through a static PopUpController call and does not touch the helper
     * instance.
     */
    @FXML
    protected void acaoBotaoPesquisarCliente(ActionEvent event) throws Exception {
        PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
    }

    /**
     * This calls the static deletarClienteSelecionado, not a method on contasEXE. The Delete
     * accelerator also reaches it by firing the bound button.
     */
    @FXML
    public void deletarClienteFornecedorSelecionado() {
        ContasAPagarEXE.deletarClienteSelecionado();
    }

    @FXML
    public void pesquisarContasAPagar() {
        // This runs the account search through the helper. The filters it reads are whatever the
        // shared static controls hold at that moment.
        contasEXE.pesquisar();
    }

    @FXML
    public void pesquisarClienteFornecedor() {
        contasEXE.abrirPesquisaClienteFornecedor();
    }

    /**
     * Despite the method's name, this opens what the helper calls abrirCP_Pagamentos.
     */
    @FXML
    public void abrirTelaPedidos() {
        contasEXE.abrirCP_Pagamentos();
    }

    @FXML
    public void limparCampos() {
        // Resetting the fields is fully delegated to the helper. This controller keeps no state of
        // its own to clear.
        contasEXE.limparCampos();
    }

    /**
     * This logs the picker's current value, then adds a listener to the editor text. When the text
     * becomes empty, the listener sets the picker's value to null, so erasing the text also clears
     * the selected date; any other text is only logged. Each call adds one more listener, so after
     * three focus losses three listeners run on every edit. Setting null repeatedly has the same
     * effect as setting it once.
     */
    public void ajustaDataVazia(DatePicker datePicker) {
        System.out.println("datePicker: "+datePicker.getValue());
        // The listener watches the editor's text, not the picker's value, so it reacts to every
        // keystroke rather than only to committed dates.
        datePicker.getEditor().textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                datePicker.setValue(null);
                // This prints the DatePicker object itself, not its value.
                System.out.println("datePicker.getValue(): "+datePicker);
            } else {
                System.out.println("Texto digitado no DatePicker: " + newValue);
            }
        });
    }

    // Confirma o texto digitado nos DatePickers, como a tecla Enter faria
    private void confirmaTextoDasDatas() {
        // Both pickers are committed together, whichever one lost focus. The work is posted with
        // runLater, so it runs after the focus handler that scheduled it has finished.
        Platform.runLater(() -> {
            confirmaTextoData(datePickerVencimentoInicial);
            confirmaTextoData(datePickerVencimentoFinal);
        });
    }

    /**
     * This parses the editor text with the picker's own converter and stores the result as the
     * value, the same way pressing Enter commits typed text.
     */
    private static void confirmaTextoData(DatePicker datePicker) {
        try {
            // If the text cannot be parsed, the DateTimeParseException is swallowed and the picker
            // keeps its previous value, with no error shown.
            datePicker.setValue(datePicker.getConverter().fromString(datePicker.getEditor().getText()));
        } catch (DateTimeParseException ignored) {
        }
    }
}
