/*
 * A JavaFX controller for a screen of movement records. It filters them by type, client or
 * supplier, payment method, cost centre, document and a date range, and shows them in a
 * twelve-column table of JSONObject rows. initialize copies every FXML-injected control into a
 * static field, so other code can reach the controls through the static getters without holding
 * the controller. It also adds a drop-shadow highlight on focus, custom Tab targets and
 * date-editor handling. Button actions and the initial screen setup go to one MovimentacoesEXE
 * instance. The static getters return null until initialize has run, and afterwards they return
 * the controls of the most recently initialized instance.
 */
package br.com.garmero.pdv.views.relatoriosController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.views.relatoriosControllerEXE.MovimentacoesEXE;

import java.net.URL;
import java.time.format.DateTimeParseException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.json.JSONObject;

public class MovimentacoesController implements Initializable {

    @FXML
    private ComboBox idComboBoxTipoMovimentacao;

    @FXML
    private ComboBox idComboBoxClienteFornecedor;

    @FXML
    private ComboBox idComboBoxFormaPagamento;

    @FXML
    private ComboBox idComboBoxCentroDeCusto;

    @FXML
    private Button idButtonPesquisarCliente;

    @FXML
    private Button idButtonRemoverCliente;

    @FXML
    private Button idButtonGerarRelatorio;

    @FXML
    private Button idButtonLimparCampos;

    @FXML
    private Button idButtonExportarExcel;

    @FXML
    private TextField idTextFieldPesquisarClienteFornecedor;

    @FXML
    private TextField idTextFieldDocumento;

    @FXML
    private DatePicker idDatePickerDataInicio;

    @FXML
    private DatePicker idDatePickerFataFim;

    @FXML
    private Label idLabelAlerta;

    @FXML
    private TableView<JSONObject> idTableViewMovimentacoes;

    @FXML
    private TableColumn<JSONObject, String> idC1Tipo;

    @FXML
    private TableColumn<JSONObject, String> idC2ClienteFornecedor;

    @FXML
    private TableColumn<JSONObject, String> idC3Documento;

    @FXML
    private TableColumn<JSONObject, String> idC4CentroDeCusto;

    @FXML
    private TableColumn<JSONObject, String> idC5DRE;

    @FXML
    private TableColumn<JSONObject, String> idC6FormaPagamento;

    @FXML
    private TableColumn<JSONObject, String> idC7Data;

    @FXML
    private TableColumn<JSONObject, String> idC8ValorOrigem;

    @FXML
    private TableColumn<JSONObject, String> idC9ValorDesconto;

    @FXML
    private TableColumn<JSONObject, String> idC10ValorJuros;

    @FXML
    private TableColumn<JSONObject, String> idC11ValorMulta;

    @FXML
    private TableColumn<JSONObject, String> idC12ValorTotal;

    private static ComboBox comboBoxTipoMovimentacao;
    private static ComboBox comboBoxClienteFornecedor;
    private static ComboBox comboBoxFormaPagamento;
    private static ComboBox comboBoxCentroDeCusto;
    private static Button buttonPesquisarCliente;
    private static Button buttonRemoverCliente;
    private static Button buttonGerarRelatorio;
    private static Button buttonLimparCampos;
    private static Button buttonExportarExcel;
    private static TextField textFieldPesquisarClienteFornecedor;
    private static TextField textFieldDocumento;
    private static DatePicker datePickerDataInicio;
    private static DatePicker datePickerFataFim;
    private static Label labelAlerta;
    private static TableView<JSONObject> tableViewMovimentacoes;
    private static TableColumn<JSONObject, String> c1Tipo;
    private static TableColumn<JSONObject, String> c2ClienteFornecedor;
    private static TableColumn<JSONObject, String> c3Documento;
    private static TableColumn<JSONObject, String> c4CentroDeCusto;
    private static TableColumn<JSONObject, String> c5DRE;
    private static TableColumn<JSONObject, String> c6FormaPagamento;
    private static TableColumn<JSONObject, String> c7Data;
    private static TableColumn<JSONObject, String> c8ValorOrigem;
    private static TableColumn<JSONObject, String> c9ValorDesconto;
    private static TableColumn<JSONObject, String> c10ValorJuros;
    private static TableColumn<JSONObject, String> c11ValorMulta;
    private static TableColumn<JSONObject, String> c12ValorTotal;

    private MovimentacoesEXE movEXE;

    private static int contEnter = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Created first because abrirMovimentacoes at the end of this method calls it.
        movEXE = new MovimentacoesEXE();

        // Publishes each injected control into its static field. Every listener below reads the
        // static field, so these assignments must come before the listeners are attached.
        comboBoxTipoMovimentacao = idComboBoxTipoMovimentacao;
        comboBoxClienteFornecedor = idComboBoxClienteFornecedor;
        comboBoxFormaPagamento = idComboBoxFormaPagamento;
        comboBoxCentroDeCusto = idComboBoxCentroDeCusto;
        buttonPesquisarCliente = idButtonPesquisarCliente;
        buttonRemoverCliente = idButtonRemoverCliente;
        buttonGerarRelatorio = idButtonGerarRelatorio;
        buttonLimparCampos = idButtonLimparCampos;
        buttonExportarExcel = idButtonExportarExcel;
        textFieldPesquisarClienteFornecedor = idTextFieldPesquisarClienteFornecedor;
        textFieldDocumento = idTextFieldDocumento;
        datePickerDataInicio = idDatePickerDataInicio;
        datePickerFataFim = idDatePickerFataFim;
        labelAlerta = idLabelAlerta;
        tableViewMovimentacoes = idTableViewMovimentacoes;
        c1Tipo = idC1Tipo;
        c2ClienteFornecedor = idC2ClienteFornecedor;
        c3Documento = idC3Documento;
        c4CentroDeCusto = idC4CentroDeCusto;
        c5DRE = idC5DRE;
        c6FormaPagamento = idC6FormaPagamento;
        c7Data = idC7Data;
        c8ValorOrigem = idC8ValorOrigem;
        c9ValorDesconto = idC9ValorDesconto;
        c10ValorJuros = idC10ValorJuros;
        c11ValorMulta = idC11ValorMulta;
        c12ValorTotal = idC12ValorTotal;

        // Each focus listener in this group follows the same pattern. On gaining focus, the
        // control gets a dark drop-shadow style; on losing it, the inline style is cleared. Both
        // style changes are queued with Platform.runLater, so they are applied after the current
        // focus change event is processed.
        comboBoxTipoMovimentacao.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    comboBoxTipoMovimentacao.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    comboBoxTipoMovimentacao.setStyle("");
                });
            }
        });

        comboBoxClienteFornecedor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    comboBoxClienteFornecedor.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    comboBoxClienteFornecedor.setStyle("");
                });
            }
        });

        buttonPesquisarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    buttonPesquisarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    buttonPesquisarCliente.setStyle("");
                });
            }
        });

        // Same highlight for the client or supplier search text field, which the Tab handler on
        // the search button may skip when the field is disabled.
        textFieldPesquisarClienteFornecedor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    textFieldPesquisarClienteFornecedor.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    textFieldPesquisarClienteFornecedor.setStyle("");
                });
            }
        });

        buttonRemoverCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    buttonRemoverCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    buttonRemoverCliente.setStyle("");
                });
            }
        });

        comboBoxFormaPagamento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    comboBoxFormaPagamento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    comboBoxFormaPagamento.setStyle("");
                });
            }
        });

        textFieldDocumento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    textFieldDocumento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    textFieldDocumento.setStyle("");
                });
            }
        });

        comboBoxCentroDeCusto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    comboBoxCentroDeCusto.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    comboBoxCentroDeCusto.setStyle("");
                });
            }
        });

        // The start-date picker does extra work when focus leaves it. ajustaDataVazia runs at
        // once, and confirmaTextoData queues a parse of the typed text after the style reset. A
        // date typed without pressing Enter is then turned into the picker's value.
        datePickerDataInicio.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    datePickerDataInicio.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    datePickerDataInicio.setStyle("");
                });

                // Runs synchronously inside the listener, while the style reset is still queued.
                ajustaDataVazia(datePickerDataInicio);
                // Its runLater is queued after the style reset above, so the reset is applied
                // first and then the editor text is parsed.
                confirmaTextoData(datePickerDataInicio);
            }
        });

        // Unlike the start date, losing focus here calls only ajustaDataVazia and not
        // confirmaTextoData, and it does so before queueing the style reset.
        datePickerFataFim.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    datePickerFataFim.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                ajustaDataVazia(datePickerFataFim);
                Platform.runLater(() -> {
                    datePickerFataFim.setStyle("");
                });

            }
        });

        buttonGerarRelatorio.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    buttonGerarRelatorio.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    buttonGerarRelatorio.setStyle("");
                });
            }
        });

        buttonLimparCampos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    buttonLimparCampos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    buttonLimparCampos.setStyle("");
                });
            }
        });

        buttonExportarExcel.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    buttonExportarExcel.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    buttonExportarExcel.setStyle("");
                });
            }
        });

        // Custom Tab target for the search button. Normally focus moves to the search text field;
        // if that field is disabled, focus jumps to the remove button. The focus request is queued
        // with runLater, so it takes effect after the key event finishes and replaces wherever the
        // default Tab traversal put focus.
        buttonPesquisarCliente.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    if (textFieldPesquisarClienteFornecedor.isDisable()) {
                        buttonRemoverCliente.requestFocus();
                    } else {
                        textFieldPesquisarClienteFornecedor.requestFocus();
                    }
                });
            }
        });

        // Tab from the clear button moves to the Excel export button only while that button is
        // visible. Otherwise it wraps to the movement-type combo, so focus never stops on a hidden
        // button.
        buttonLimparCampos.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    if (buttonExportarExcel.isVisible()) {
                        buttonExportarExcel.requestFocus();
                    } else {
                        comboBoxTipoMovimentacao.requestFocus();
                    }
                });
            }
        });

        // The export button is the last stop; Tab here wraps focus back to the first filter, the
        // movement-type combo.
        buttonExportarExcel.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    comboBoxTipoMovimentacao.requestFocus();
                });
            }
        });

        App.atalhosTopBar();

        // Called last, once all static fields and listeners are in place, so anything that reaches
        // the controls through the static getters during the setup finds them assigned.
        abrirMovimentacoes();
    }

    /**
     * Each static getter in this group returns the control published by the latest initialize, or
     * null if no instance has been initialized yet.
     */
    public static ComboBox getComboBoxTipoMovimentacao() {
        return comboBoxTipoMovimentacao;
    }

    public static ComboBox getComboBoxClienteFornecedor() {
        return comboBoxClienteFornecedor;
    }

    public static ComboBox getComboBoxFormaPagamento() {
        return comboBoxFormaPagamento;
    }

    public static ComboBox getComboBoxCentroDeCusto() {
        return comboBoxCentroDeCusto;
    }

    public static Button getButtonPesquisarCliente() {
        return buttonPesquisarCliente;
    }

    public static Button getButtonRemoverCliente() {
        return buttonRemoverCliente;
    }

    public static Button getButtonGerarRelatorio() {
        return buttonGerarRelatorio;
    }

    public static Button getButtonLimparCampos() {
        return buttonLimparCampos;
    }

    public static Button getButtonExportarExcel() {
        return buttonExportarExcel;
    }

    public static TextField getTextFieldPesquisarClienteFornecedor() {
        return textFieldPesquisarClienteFornecedor;
    }

    public static TextField getTextFieldDocumento() {
        return textFieldDocumento;
    }

    public static DatePicker getDatePickerDataInicio() {
        return datePickerDataInicio;
    }

    public static DatePicker getDatePickerFataFim() {
        return datePickerFataFim;
    }

    public static Label getLabelAlerta() {
        return labelAlerta;
    }

    public static TableView<JSONObject> getTableViewMovimentacoes() {
        return tableViewMovimentacoes;
    }

    public static TableColumn<JSONObject, String> getC1Tipo() {
        return c1Tipo;
    }

    public static TableColumn<JSONObject, String> getC2ClienteFornecedor() {
        return c2ClienteFornecedor;
    }

    public static TableColumn<JSONObject, String> getC3Documento() {
        return c3Documento;
    }

    public static TableColumn<JSONObject, String> getC4CentroDeCusto() {
        return c4CentroDeCusto;
    }

    public static TableColumn<JSONObject, String> getC5DRE() {
        return c5DRE;
    }

    public static TableColumn<JSONObject, String> getC6FormaPagamento() {
        return c6FormaPagamento;
    }

    public static TableColumn<JSONObject, String> getC7Data() {
        return c7Data;
    }

    public static TableColumn<JSONObject, String> getC8ValorOrigem() {
        return c8ValorOrigem;
    }

    public static TableColumn<JSONObject, String> getC9ValorDesconto() {
        return c9ValorDesconto;
    }

    public static TableColumn<JSONObject, String> getC10ValorJuros() {
        return c10ValorJuros;
    }

    public static TableColumn<JSONObject, String> getC11ValorMulta() {
        return c11ValorMulta;
    }

    public static TableColumn<JSONObject, String> getC12ValorTotal() {
        return c12ValorTotal;
    }

    /**
     * Also bound as an FXML action; initialize calls it directly to set up the screen on load.
     */
    @FXML
    public void abrirMovimentacoes() {
        movEXE.abrirTela();
    }

    /**
     * Forwards to the helper; the Tab handler above on the same search button decides where focus
     * moves next.
     */
    @FXML
    public void acaoBotaoPesquisarCliente() {
        movEXE.abrirPesquisaClienteFornecedor();
    }

    /**
     * Removes the selected client or supplier through the helper; this controller keeps no
     * selection of its own.
     */
    @FXML
    public void deletarClienteSelecionado() {
        movEXE.deletarClienteSelecionado();
    }

    /**
     * All report logic lives in the helper; this handler only forwards the click.
     */
    @FXML
    public void gerarRelatorio() {
        movEXE.gerarRelatorio();
    }

    /**
     * Forwards the reset of the filter fields to the helper.
     */
    @FXML
    public void limparCampos() {
        movEXE.limparCampos();
    }

    /**
     * Forwards to the helper; the export button's visibility also decides the Tab target in the
     * clear button's handler.
     */
    @FXML
    public void exportarExcel() {
        movEXE.exportarExcel();
    }

    /**
     * Prints the picker's current value, then attaches a listener to the editor's text. When the
     * text becomes empty, the listener sets the picker's value to null, so clearing the field by
     * hand also clears the selected date and does not wait for a commit. Any non-empty text is
     * only printed; turning it into a date is left to confirmaTextoData or to the picker itself.
     */
    public void ajustaDataVazia(DatePicker datePicker) {
        System.out.println("datePicker: " + datePicker.getValue());
        // Listener para detectar o texto digitado
        datePicker.getEditor().textProperty().addListener((obs, oldValue, newValue) -> {
            // Runs on every text change, not just on focus loss; erasing the last character (for
            // example going from "1" to "") is enough to null the value.
            if (newValue.isEmpty()) {
                // O usuário esvaziou o campo de texto, então definimos o valor como vazio (null)
                datePicker.setValue(null);
                System.out.println("datePicker.getValue(): " + datePicker);
            } else {
                // O usuário digitou algo
                System.out.println("Texto digitado no DatePicker: " + newValue);
            }
        });
    }

    // Confirma a data digitada no DatePicker, como a tecla Enter faria
    private void confirmaTextoData(Node node) {
        // Deferred with runLater, so it runs after the current focus event. Nodes that are not a
        // DatePicker are ignored.
        Platform.runLater(() -> {
            try {
                if (node instanceof DatePicker) {
                    DatePicker datePicker = (DatePicker) node;
                    // Parses the editor text with the picker's own converter, so the accepted
                    // format is whatever that converter uses. If parsing throws
                    // DateTimeParseException, the catch below does nothing and the picker keeps
                    // its previous value.
                    datePicker.setValue(datePicker.getConverter().fromString(datePicker.getEditor().getText()));
                }
            } catch (DateTimeParseException e) {
            }
        });
    }

}
