/*
 * Drives the JavaFX accounts-receivable screen, handing all of its real work to a
 * ContasAReceberEXE instance. When FXML loads the screen, initialize copies every injected control
 * into a static field and exposes it through static getters, so other code can reach the controls
 * without a reference to the controller. After the copies are made it creates the helper, lets it
 * prepare the screen, and wires focus highlighting, TAB routing and scene-wide F3/DELETE
 * shortcuts. The static state is shared and is overwritten on each load, so the getters return
 * null before the first initialize and the most recently loaded screen's controls afterwards. The
 * button handlers only forward to the helper.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAReceberEXE;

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
 * FXML controller for the screen; each time the view is loaded, a fresh instance rewrites the
 * shared static fields.
 */
public class ContasAReceberController implements Initializable {

    /**
     * The FXMLLoader injects these by matching each field name to an fx:id in the view. They exist
     * only on this instance and are null until injection, which happens before initialize runs.
     */
    @FXML
    private ComboBox idComboBoxBuscar, idComboBoxEntidade, idComboBoxClienteFornecedor, idComboBoxTipoReceita,
            idComboBoxFormasPagamento, idComboBoxStatus, idComboBoxCentroDeCusto;
    @FXML
    private Button idButtonPesquisarCliente, idButtonDeletarClienteSelecionado, idButtonPesquisarConta, idButtonLimparCampos, idButtonPagar, idButtonNovaMovimentacao;
    @FXML
    private TextField idTextFieldPesquisarCliente, idTextFieldDocumento, idTextFieldCodigoCarga;
    @FXML
    private Label idLabelTituloVencimentoInicial, idLabelTituloVencimentoFinal, idLabelTotalRestante, idLabelAlerta;
    @FXML
    private DatePicker idDatePickerVencimentoInicial, idDatePickerVencimentoFinal;
    /**
     * Each row of the table is a raw JSONObject. The columns below read their cell values from
     * that object.
     */
    @FXML
    private TableView<JSONObject> idTableViewContasAReceber;
    /**
     * The Boolean column backs the row checkbox. All other columns are String, so numeric and date
     * values are shown as text.
     */
    @FXML
    private TableColumn<JSONObject, Boolean> idC0CheckBox; //Primeira coluna sera o checkBox
    @FXML
    private TableColumn<JSONObject, String> idC1Entidade, idC2ClienteFornecedor,
            idC3TipoFornecedor, idC4Documento, idC5FormaPagamento,
            idC6DataVencimento, idC7DataRecebimento,
            idC8ValorConta, idC9ValorPago,
            idC10ValorRestante, idC11Status;

    /**
     * Static mirrors of the injected controls. Whatever initialize last copied here is what every
     * static getter and every other class sees.
     */
    private static ComboBox comboBoxBuscar,
            comboBoxEntidade, comboBoxClienteFornecedor, comboBoxTipoReceita,
            comboBoxFormasPagamento, comboBoxStatus, comboBoxCentroDeCusto;
    private static Button buttonPesquisarCliente, buttonDeletarClienteSelecionado, buttonPesquisarConta,
            buttonLimparCampos, buttonPagar, buttonNovaMovimentacao;
    private static TextField textFieldPesquisarCliente, textFieldDocumento, textFieldCodigoCarga;
    private static Label labelTituloVencimentoInicial, labelTituloVencimentoFinal, labelTotalRestante, labelAlerta;
    private static DatePicker datePickerVencimentoInicial, datePickerVencimentoFinal;
    private static TableView<JSONObject> tableViewContasAReceber;
    private static TableColumn<JSONObject, Boolean> c0CheckBox; //Primeira coluna sera o checkBox
    /**
     * Same columns as the injected ones, kept static so the helper can configure them through the
     * getters.
     */
    private static TableColumn<JSONObject, String> c1Entidade, c2ClienteFornecedor,
            c3TipoFornecedor, c4Documento, c5FormaPagamento,
            c6DataVencimento, c7DataRecebimento,
            c8ValorConta, c9ValorPago,
            c10ValorRestante, c11Status;


    /**
     * One helper shared by the instance handlers and by getContasEXE. A new one replaces it on
     * every initialize.
     */
    private static ContasAReceberEXE contasEXE;


    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Created first so it exists before abrindoTela and before any listener below can call
        // into it.
        contasEXE = new ContasAReceberEXE();

        // Copying must finish before abrindoTela runs, so every static getter already returns a
        // live control when the helper starts.
        comboBoxBuscar = idComboBoxBuscar;
        comboBoxEntidade = idComboBoxEntidade;
        comboBoxClienteFornecedor = idComboBoxClienteFornecedor;
        comboBoxTipoReceita = idComboBoxTipoReceita;
        comboBoxFormasPagamento = idComboBoxFormasPagamento;
        comboBoxStatus = idComboBoxStatus;
        comboBoxCentroDeCusto = idComboBoxCentroDeCusto;
        buttonPesquisarCliente = idButtonPesquisarCliente;
        buttonDeletarClienteSelecionado = idButtonDeletarClienteSelecionado;
        buttonPesquisarConta = idButtonPesquisarConta;
        buttonLimparCampos = idButtonLimparCampos;
        buttonPagar = idButtonPagar;
        buttonNovaMovimentacao = idButtonNovaMovimentacao;
        textFieldPesquisarCliente = idTextFieldPesquisarCliente;
        textFieldDocumento = idTextFieldDocumento;
        textFieldCodigoCarga = idTextFieldCodigoCarga;
        labelTituloVencimentoInicial = idLabelTituloVencimentoInicial;
        labelTituloVencimentoFinal = idLabelTituloVencimentoFinal;
        labelTotalRestante = idLabelTotalRestante;
        labelAlerta = idLabelAlerta;
        datePickerVencimentoInicial = idDatePickerVencimentoInicial;
        datePickerVencimentoFinal = idDatePickerVencimentoFinal;
        tableViewContasAReceber = idTableViewContasAReceber;
        c0CheckBox = idC0CheckBox; //Primeira coluna sera o checkBox
        c1Entidade = idC1Entidade;
        c2ClienteFornecedor = idC2ClienteFornecedor;
        c3TipoFornecedor = idC3TipoFornecedor;
        c4Documento = idC4Documento;
        c5FormaPagamento = idC5FormaPagamento;
        c6DataVencimento = idC6DataVencimento;
        c7DataRecebimento = idC7DataRecebimento;
        c8ValorConta = idC8ValorConta;
        c9ValorPago = idC9ValorPago;
        c10ValorRestante = idC10ValorRestante;
        c11Status = idC11Status;

        // Runs only after all static fields are set, so the screen is prepared by the time the
        // listeners and shortcuts below are attached.
        contasEXE.abrindoTela();
        // The action also fires when the value is cleared to null. The guard means only a real
        // selection triggers the switch between received and not-received accounts.
        comboBoxBuscar.setOnAction(e -> { if (comboBoxBuscar.getValue() != null) contasEXE.mudarEntreRecebidasENaoRecebidas(); });

        // Each focus listener defers its style change with runLater so it is applied after the
        // focus change finishes. Clearing with setStyle("") replaces the whole inline style, so
        // any other inline style on that control is lost when it loses focus.
        tableViewContasAReceber.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    tableViewContasAReceber.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    tableViewContasAReceber.setStyle("");
                }
            });
        });

        // Same focus shadow as the table, for the document field.
        textFieldDocumento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    textFieldDocumento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    textFieldDocumento.setStyle("");
                }
            });
        });

        textFieldPesquisarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    textFieldPesquisarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    textFieldPesquisarCliente.setStyle("");
                }
            });
        });

        // Besides removing the shadow, losing focus on a date picker runs two steps. It first
        // registers the empty-text handling, then commits the editor text as the date value, so a
        // date typed without pressing Enter is still applied.
        datePickerVencimentoFinal.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    datePickerVencimentoFinal.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    datePickerVencimentoFinal.setStyle("");
                    // Added before the commit, so clearing the editor text afterwards also clears
                    // the picker's value.
                    ajustaDataVazia(datePickerVencimentoFinal);
                    // Parses whatever text is left in the editor into the picker's value.
                    // Unparseable text leaves the previous value in place.
                    confirmarData(datePickerVencimentoFinal);
                }
            });
        });

        // Same blur behaviour as the final due-date picker, applied to the initial one.
        datePickerVencimentoInicial.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    datePickerVencimentoInicial.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    datePickerVencimentoInicial.setStyle("");
                    // Same order as for the final picker: empty-text handling first, then the
                    // commit.
                    ajustaDataVazia(datePickerVencimentoInicial);
                    confirmarData(datePickerVencimentoInicial);
                }
            });
        });

        // The remaining focus listeners repeat the same shadow on/off pattern for each combo box
        // and button. None of them touches values.
        comboBoxBuscar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    comboBoxBuscar.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    comboBoxBuscar.setStyle("");
                }
            });
        });

        comboBoxEntidade.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    comboBoxEntidade.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    comboBoxEntidade.setStyle("");
                }
            });
        });

        comboBoxClienteFornecedor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    comboBoxClienteFornecedor.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    comboBoxClienteFornecedor.setStyle("");
                }
            });
        });

        comboBoxTipoReceita.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    comboBoxTipoReceita.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    comboBoxTipoReceita.setStyle("");
                }
            });
        });

        comboBoxFormasPagamento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    comboBoxFormasPagamento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    comboBoxFormasPagamento.setStyle("");
                }
            });
        });

        comboBoxStatus.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    comboBoxStatus.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    comboBoxStatus.setStyle("");
                }
            });
        });

        comboBoxCentroDeCusto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    comboBoxCentroDeCusto.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    comboBoxCentroDeCusto.setStyle("");
                }
            });
        });

        // Highlights the new-movement button, which is also where TAB from the table lands.
        buttonNovaMovimentacao.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    buttonNovaMovimentacao.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    buttonNovaMovimentacao.setStyle("");
                }
            });
        });

        buttonPesquisarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    buttonPesquisarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    buttonPesquisarCliente.setStyle("");
                }
            });
        });

        buttonDeletarClienteSelecionado.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    buttonDeletarClienteSelecionado.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    buttonDeletarClienteSelecionado.setStyle("");
                }
            });
        });

        buttonPesquisarConta.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    buttonPesquisarConta.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    buttonPesquisarConta.setStyle("");
                }
            });
        });

        buttonLimparCampos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    buttonLimparCampos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    buttonLimparCampos.setStyle("");
                }
            });
        });

        buttonPagar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal) {
                    // Aplica a borda preta e sombreada
                    buttonPagar.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    // Remove a borda preta e sombreada
                    buttonPagar.setStyle("");
                }
            });
        });

        // Adicionando o ouvinte para a tecla TAB diretamente
        idTableViewContasAReceber.setOnKeyPressed(event -> {
            // Sends TAB from the table straight to the new-movement button. The focus request is
            // deferred with runLater so it runs after the key event is handled and takes
            // precedence over the default traversal.
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    // Solicita o foco quando a tecla TAB for pressionada
                    idButtonNovaMovimentacao.requestFocus();
                });
            }
        });

        // TAB from the new-movement button returns to the search-mode combo box, so TAB cycles
        // from the table to the button and back to the start. The id-prefixed fields here are the
        // same objects as the static copies.
        idButtonNovaMovimentacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    // Solicita o foco quando a tecla TAB for pressionada
                    idComboBoxBuscar.requestFocus();
                });
            }
        });

        // The scene comes from App and is shared across screens, so the previous screen's
        // shortcuts are cleared before these are added. F3 and DELETE then fire the buttons
        // programmatically, running the same handlers as a click.
        App.getScene().getAccelerators().clear();
        //Atalho fundamental para a pesquisa de clientes/fornecedores
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), buttonPesquisarCliente::fire);
        //Atalho para deletar o cliente/fornecedor que estiver selecionado
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE), buttonDeletarClienteSelecionado::fire);
        // Called after the clear so the shortcuts it registers are not wiped out.
        App.atalhosTopBar();

        // Deferred because during initialize the controls may not yet be in a showing window, and
        // a focus request made then may have no effect.
        Platform.runLater(() -> idComboBoxBuscar.requestFocus());
    }

    /**
     * Static accessors for the shared controls. They return null before the first load, and after
     * a reload they return the newest screen's control rather than an earlier one.
     */
    public static ComboBox getComboBoxBuscar() {
        return comboBoxBuscar;
    }

    public static ComboBox getComboBoxEntidade() {
        return comboBoxEntidade;
    }

    public static ComboBox getComboBoxClienteFornecedor() {
        return comboBoxClienteFornecedor;
    }

    public static ComboBox getComboBoxTipoReceita() {
        return comboBoxTipoReceita;
    }

    public static ComboBox getComboBoxFormasPagamento() {
        return comboBoxFormasPagamento;
    }

    public static ComboBox getComboBoxStatus() {
        return comboBoxStatus;
    }

    public static ComboBox getComboBoxCentroDeCusto() {
        return comboBoxCentroDeCusto;
    }

    /**
     * The button getters return the same instances that the F3 and DELETE accelerators fire.
     */
    public static Button getButtonPesquisarCliente() {
        return buttonPesquisarCliente;
    }

    public static Button getButtonDeletarClienteSelecionado() {
        return buttonDeletarClienteSelecionado;
    }

    public static Button getButtonPesquisarConta() {
        return buttonPesquisarConta;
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

    public static TextField getTextFieldCodigoCarga() {
        return textFieldCodigoCarga;
    }

    public static Label getLabelTituloVencimentoInicial() {
        return labelTituloVencimentoInicial;
    }

    public static Label getLabelTituloVencimentoFinal() {
        return labelTituloVencimentoFinal;
    }

    public static Label getLabelTotalRestante() {
        return labelTotalRestante;
    }

    public static Label getLabelAlerta() {
        return labelAlerta;
    }

    /**
     * These pickers are the ones whose blur handling commits the typed text and clears the value
     * on empty text.
     */
    public static DatePicker getDatePickerVencimentoInicial() {
        return datePickerVencimentoInicial;
    }

    public static DatePicker getDatePickerVencimentoFinal() {
        return datePickerVencimentoFinal;
    }

    /**
     * The table's items are JSONObject rows, so callers fill it with JSON data rather than typed
     * model objects.
     */
    public static TableView<JSONObject> getTableViewContasAReceber() {
        return tableViewContasAReceber;
    }

    /**
     * The Boolean checkbox column, the only non-String column.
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
     * An instance method that returns the static helper, so every controller instance hands back
     * whichever helper the latest initialize created.
     */
    public ContasAReceberEXE getContasEXE() {
        return contasEXE;
    }

    //EVENTOS
    @FXML
    protected void acaoBotaoPesquisarCliente(ActionEvent event) {
        // Also reached through the F3 accelerator, which fires the matching button.
        contasEXE.abrirPesquisaClienteFornecedor();
    }

    @FXML
    protected void acaoBotaoPesquisarConta(ActionEvent event) throws Exception {
        // Any exception from the search is declared and passed up to JavaFX event dispatch instead
        // of being handled here.
        contasEXE.pesquisar();
    }

    @FXML
    public void deletarClienteFornecedorSelecionado() {
        // Called on the class, not on contasEXE, because deletarClienteSelecionado is static. The
        // DELETE accelerator also lands here by firing the button.
        ContasAReceberEXE.deletarClienteSelecionado();
    }

    @FXML
    public void receberConta() {
        // Forwards to the helper, which opens the receipt flow for the account.
        contasEXE.abrirCR_Recebimentos();
    }

    @FXML
    public void abrirNovaMovimentacao() {
        // Forwards to the helper, which opens the new-movement entry.
        contasEXE.abrirCR_NovaMovimentacao();
    }

    @FXML
    public void limparCampos() {
        // Resetting the filter fields is left entirely to the helper.
        contasEXE.limparCampos();
    }

    //Limpa o valor do DatePicker quando o texto do seu editor fica vazio
    public void ajustaDataVazia(DatePicker datePicker) {
        // Exibe o valor atual do DatePicker
        System.out.println("datePicker: " + datePicker.getValue());
        // Ouvinte para mudanças no campo de texto
        datePicker.getEditor().textProperty().addListener((obs, oldValue, newValue) -> {
            // Empty editor text sets the value to null, so erasing the text really removes the
            // date instead of keeping the last parsed one. Any other text is only logged here, and
            // committing it is left to confirmarData.
            if (newValue.isEmpty()) {
                System.out.println("O campo de texto do DatePicker está vazio");
                datePicker.setValue(null);
                System.out.println("datePicker.getValue(): " + datePicker);
            } else {
                System.out.println("Texto digitado no DatePicker: " + newValue);
            }
        });
    }

    //Confirma o texto digitado no editor como valor do DatePicker
    private void confirmarData(DatePicker datePicker) {
        try {
            // Uses the picker's own converter, so the accepted text format matches how the picker
            // displays dates. Only DateTimeParseException is caught, which leaves the current
            // value untouched; other exceptions from the converter still propagate to the focus
            // listener.
            datePicker.setValue(datePicker.getConverter().fromString(datePicker.getEditor().getText()));
        } catch (DateTimeParseException e) {
            // Texto inválido, mantém o valor atual
        }
    }
}
