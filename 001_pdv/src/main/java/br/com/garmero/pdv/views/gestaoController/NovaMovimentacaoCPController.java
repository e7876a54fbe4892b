/*
 * Runs a JavaFX form that records a new accounts-payable movement and posts it to a remote
 * service. initialize copies the injected controls into static fields. It then wires focus
 * highlighting, a fixed TAB order and the F3/DELETE shortcuts, fills the combo boxes from the
 * option arrays held in dadosMov and zeroes the value fields. When any value field loses focus it
 * is reformatted and the total is recomputed; origin, interest and fine are forced negative.
 * salvarMovimentacao validates the form, builds a JSON payload from it and sends it. The selected
 * client or supplier is class-level state in DadosContas_A_Pagar, and the static
 * setarClienteFornecedorSelecionado copies it back into the form.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Pagar;
import br.com.garmero.pdv.DAO.DadosMovimentacao;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAPagarEXE;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class NovaMovimentacaoCPController implements Initializable {

    /**
     * FXMLLoader injects these by field name, so they are null until injection and are only used
     * after initialize has copied them.
     */
    @FXML
    private ComboBox idComboBoxTipoMovimentacao, idComboBoxFormaPagamento, idComboBoxClassificacaoDRE, idComboBoxCentroDeCusto, idComboBoxClienteFornecedor;
    @FXML
    private TextField idTextFieldCliente, idTextFieldDesconto, idTextFieldValorOrigem, idTextFieldDocumento, idTextFieldValorJuros, idTextFieldValorMulta, idTextFieldValorTotal;
    @FXML
    private Button idButtonPesquisarCliente, idButtonRemoverCliente, idButtonSalvarMovimentacao;
    @FXML
    private Label idLabelAlertaTipoMovimentacao, idLabelAlertaCliente, idLabelAlertaDocumento, idLabelAlertaFormaPagamento, idLabelAlertaClassificacaoDRE, idLabelAlertaValorOrigem, idLabelAlertaValorTotal, idLabelInformacoesCreditoCliente, idLabelTituloClienteFornecedor;

    /**
     * Static copies of the injected controls, so the static setarClienteFornecedorSelecionado can
     * reach the form without an instance; they hold nothing until initialize has run once.
     */
    private static ComboBox comboBoxTipoMovimentacao, comboBoxFormaPagamento, comboBoxClassificacaoDRE, comboBoxCentroDeCusto, comboBoxClienteFornecedor;
    private static TextField textFieldCliente, textFieldDesconto, textFieldValorOrigem, textFieldDocumento, textFieldValorJuros, textFieldValorMulta, textFieldValorTotal;
    private static Button buttonPesquisarCliente, buttonRemoverCliente, buttonSalvarMovimentacao;
    private static Label labelAlertaTipoMovimentacao, labelAlertaCliente, labelAlertaDocumento, labelAlertaFormaPagamento, labelAlertaClassificacaoDRE, labelAlertaValorOrigem, labelAlertaValorTotal, labelInformacoesCreditoCliente, labelTituloClienteFornecedor;

    private ContasAPagarController cpc = new ContasAPagarController();
    /**
     * Holds the option arrays read when filling the combo boxes, and turns a chosen display name
     * back into its code when the payload is built.
     */
    private final DadosMovimentacao dadosMov = new DadosMovimentacao();
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();
    /**
     * getCodClienteFornecedorSelecionado is called both on this instance and statically on
     * DadosContas_A_Pagar, so the selected client or supplier is class-level state shared by every
     * instance.
     */
    private final DadosContas_A_Pagar dadosCP = new DadosContas_A_Pagar();
    private final Utils util = new Utils();
    /**
     * Sends the payload built by prepararDadosParaSalvar and returns the service's JSON reply as
     * text.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Holds the combo text, "Cliente" or "Fornecedor", captured when the search opens; it titles
     * the popup again on removal and is empty before the first search.
     */
    private static String pesquisaClienteOuFornecedor = "";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Copying into the statics has to happen first, because every listener and helper below
        // reads only the static fields.
        comboBoxTipoMovimentacao = idComboBoxTipoMovimentacao;
        comboBoxFormaPagamento = idComboBoxFormaPagamento;
        comboBoxClassificacaoDRE = idComboBoxClassificacaoDRE;
        comboBoxCentroDeCusto = idComboBoxCentroDeCusto;
        comboBoxClienteFornecedor = idComboBoxClienteFornecedor;

        textFieldCliente = idTextFieldCliente;
        textFieldDesconto = idTextFieldDesconto;
        textFieldValorOrigem = idTextFieldValorOrigem;
        textFieldDocumento = idTextFieldDocumento;
        textFieldValorJuros = idTextFieldValorJuros;
        textFieldValorMulta = idTextFieldValorMulta;
        textFieldValorTotal = idTextFieldValorTotal;

        buttonPesquisarCliente = idButtonPesquisarCliente;
        buttonRemoverCliente = idButtonRemoverCliente;
        buttonSalvarMovimentacao = idButtonSalvarMovimentacao;

        labelAlertaTipoMovimentacao = idLabelAlertaTipoMovimentacao;
        labelAlertaCliente = idLabelAlertaCliente;
        labelAlertaDocumento = idLabelAlertaDocumento;
        labelAlertaFormaPagamento = idLabelAlertaFormaPagamento;
        labelAlertaClassificacaoDRE = idLabelAlertaClassificacaoDRE;
        labelAlertaValorOrigem = idLabelAlertaValorOrigem;
        labelAlertaValorTotal = idLabelAlertaValorTotal;
        labelInformacoesCreditoCliente = idLabelInformacoesCreditoCliente;
        labelTituloClienteFornecedor = idLabelTituloClienteFornecedor;

        // Each focus listener sets a drop shadow while its control has focus and clears the inline
        // style when focus leaves; both style changes are posted with runLater.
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

        textFieldCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    textFieldCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
                // While the field has focus, DELETE clears the selected client or supplier through
                // deletarClienteSelecionado.
                textFieldCliente.setOnKeyPressed(event -> {
                    if (event.getCode() == KeyCode.DELETE) {
                        deletarClienteSelecionado();
                    }
                });
            } else {
                Platform.runLater(() -> {
                    textFieldCliente.setStyle("");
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

        comboBoxClassificacaoDRE.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    comboBoxClassificacaoDRE.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    comboBoxClassificacaoDRE.setStyle("");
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

        // On focus gain, the text is selected only when it still reads exactly "R$ 0,00", so
        // typing replaces the zero. On focus loss, formatting and the total update run directly in
        // the listener.
        textFieldValorOrigem.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    textFieldValorOrigem.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    if (textFieldValorOrigem.getText().equals("R$ 0,00")) {
                        textFieldValorOrigem.selectAll();
                    }
                });
            } else {
                    textFieldValorOrigem.setStyle("");
                    formatarValorDoCampo(textFieldValorOrigem);
                    calculaValorTotal();
            }
        });

        // Same pattern as the other value fields, except that formatarValorDoCampoDesconto keeps
        // the sign the user typed instead of forcing it negative.
        textFieldDesconto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    textFieldDesconto.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    if (textFieldDesconto.getText().equals("R$ 0,00")) {
                        textFieldDesconto.selectAll();
                    }
                });
            } else {
                    textFieldDesconto.setStyle("");
                    formatarValorDoCampoDesconto(textFieldDesconto);
                    calculaValorTotal();
            }
        });

        textFieldValorJuros.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    textFieldValorJuros.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    if (textFieldValorJuros.getText().equals("R$ 0,00")) {
                        textFieldValorJuros.selectAll();
                    }
                });
            } else {
                    textFieldValorJuros.setStyle("");
                    formatarValorDoCampo(textFieldValorJuros);
                    calculaValorTotal();
            }
        });

        textFieldValorMulta.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    textFieldValorMulta.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    if (textFieldValorMulta.getText().equals("R$ 0,00")) {
                        textFieldValorMulta.selectAll();
                    }
                });
            } else {
                    textFieldValorMulta.setStyle("");
                    formatarValorDoCampo(textFieldValorMulta);
                    calculaValorTotal();
            }
        });

        buttonSalvarMovimentacao.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                    buttonSalvarMovimentacao.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            } else {
                Platform.runLater(() -> {
                    buttonSalvarMovimentacao.setStyle("");
                });
            }
        });

        // These TAB handlers set a fixed cycle: movement type, client/supplier kind, search,
        // client name (only when enabled), remove, document, payment form, DRE, cost centre,
        // origin, discount, interest, fine, save, then back to movement type. Each focus request
        // is posted with runLater, so it runs after the key event has been handled.
        comboBoxTipoMovimentacao.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    comboBoxClienteFornecedor.requestFocus();
                });
            }
        });

        comboBoxClienteFornecedor.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    buttonPesquisarCliente.requestFocus();
                });
            }
        });

        buttonPesquisarCliente.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    // The name field is disabled whenever a client or supplier is selected, and a
                    // disabled node cannot take focus, so the cycle skips to the remove button.
                    if (!textFieldCliente.isDisable()) {
                        textFieldCliente.requestFocus();
                    } else {
                        buttonRemoverCliente.requestFocus();
                    }
                });
            }
        });

        textFieldCliente.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    buttonRemoverCliente.requestFocus();
                });
            }
        });

        buttonRemoverCliente.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    textFieldDocumento.requestFocus();
                });
            }
        });

        textFieldDocumento.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    comboBoxFormaPagamento.requestFocus();
                });
            }
        });

        comboBoxFormaPagamento.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    comboBoxClassificacaoDRE.requestFocus();
                });
            }
        });

        comboBoxClassificacaoDRE.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    comboBoxCentroDeCusto.requestFocus();
                });
            }
        });

        comboBoxCentroDeCusto.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    textFieldValorOrigem.requestFocus();
                });
            }
        });

        textFieldValorOrigem.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    textFieldDesconto.requestFocus();
                });
            }
        });

        textFieldDesconto.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    textFieldValorJuros.requestFocus();
                });
            }
        });

        textFieldValorJuros.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    textFieldValorMulta.requestFocus();
                });
            }
        });

        textFieldValorMulta.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    buttonSalvarMovimentacao.requestFocus();
                });
            }
        });

        buttonSalvarMovimentacao.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    comboBoxTipoMovimentacao.requestFocus();
                });
            }
        });

        // Clearing first drops shortcuts left by earlier screens. F3 then fires the search button,
        // and DELETE fires the remove button as a scene-wide accelerator.
        App.getScene().getAccelerators().clear();

        App.getScene().getAccelerators().put(
                new KeyCodeCombination(KeyCode.F3), buttonPesquisarCliente::fire);
        
        App.getScene().getAccelerators().put(
                new KeyCodeCombination(KeyCode.DELETE), buttonRemoverCliente::fire);
        
        // Runs after the clear, so whatever it registers is not wiped out.
        App.atalhosTopBar();

        // The combo boxes and zeroed fields are set up synchronously before ativandoTela posts its
        // client display and focus request.
        abrindoTela();
        ativandoTela();
    }

    /**
     * "R$ 0,00" is the exact text the value-field focus listeners look for when deciding to select
     * everything. It also gives prepararDadosParaSalvar a parseable amount in fields the user
     * never touches.
     */
    public void zerandoCamposValor() {
        textFieldDesconto.setText("R$ 0,00");
        textFieldValorJuros.setText("R$ 0,00");
        textFieldValorOrigem.setText("R$ 0,00");
        textFieldValorTotal.setText("R$ 0,00");
        textFieldValorMulta.setText("R$ 0,00");
    }

    /**
     * Passing an empty string hides each label, because visibility follows whether the text is
     * blank; the credit-information label is not changed here.
     */
    public void esconderAlertas() {
        alertaClassificacaoDRE("");
        alertaCliente("");
        alertaDocumento("");
        alertaFormaPagamento("");
        alertaTipoMovimentacao("");
        alertaValorOrigem("");
        alertaValorTotal("");
    }

    /**
     * The update is posted with runLater, so calls from any thread are applied on the JavaFX
     * thread in call order, and the last call for a label decides what it shows.
     */
    public void alertaTipoMovimentacao(String alerta) {
        Platform.runLater(() -> {
            labelAlertaTipoMovimentacao.setText(alerta);
            labelAlertaTipoMovimentacao.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Same runLater pattern as alertaTipoMovimentacao, applied to the DRE label.
     */
    public void alertaClassificacaoDRE(String alerta) {
        Platform.runLater(() -> {
            labelAlertaClassificacaoDRE.setText(alerta);
            labelAlertaClassificacaoDRE.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Same pattern, for the client/supplier label.
     */
    public void alertaCliente(String alerta) {
        Platform.runLater(() -> {
            labelAlertaCliente.setText(alerta);
            labelAlertaCliente.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Same pattern, for the document label.
     */
    public void alertaDocumento(String alerta) {
        Platform.runLater(() -> {
            labelAlertaDocumento.setText(alerta);
            labelAlertaDocumento.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Same pattern, for the payment-form label.
     */
    public void alertaFormaPagamento(String alerta) {
        Platform.runLater(() -> {
            labelAlertaFormaPagamento.setText(alerta);
            labelAlertaFormaPagamento.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Same pattern, for the total-value label.
     */
    public void alertaValorTotal(String alerta) {
        Platform.runLater(() -> {
            labelAlertaValorTotal.setText(alerta);
            labelAlertaValorTotal.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Same pattern, for the origin-value label.
     */
    public void alertaValorOrigem(String alerta) {
        Platform.runLater(() -> {
            labelAlertaValorOrigem.setText(alerta);
            labelAlertaValorOrigem.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Expects five keys, each holding a JSON array whose items carry a "nome" used by the populate
     * methods. org.json's getJSONArray throws JSONException when a key is missing or is not an
     * array, and the setters already called stay applied. The method ends by clearing the current
     * client or supplier and refreshing the name field.
     */
    public void dadosRetornoOptions(String retorno) {
        JSONObject resposta = new JSONObject(retorno);

        dadosMov.setArrCentros_custo(resposta.getJSONArray("centros_custo"));
        dadosMov.setArrDre_despesas(resposta.getJSONArray("dre_despesas"));
        dadosMov.setArrFormas_pgto(resposta.getJSONArray("formas_pgto"));
        dadosMov.setArrPermissoes(resposta.getJSONArray("permissoes"));
        dadosMov.setArrTipos_despesas(resposta.getJSONArray("tipos_despesas"));

        removerClienteFornecedorDaPesquisa();

    }

    /**
     * Fills the combo boxes from dadosMov, resets every value field to "R$ 0,00" and hides the
     * alerts. The populate result is always true, because each populate method returns true when
     * it does not throw.
     */
    public void abrindoTela() {

        if (popularOsCombobox()) {

        }

        zerandoCamposValor();
        esconderAlertas();
    }

    /**
     * A selected code above zero locks the name field, so the name can then change only through
     * search or removal. With no selection the field is editable, and its text becomes the search
     * term in abrirPesquisaClienteFornecedor.
     */
    public void ativandoTela() {
        Platform.runLater(() -> {

            if (dadosCP.getCodClienteFornecedorSelecionado() > 0) {
                textFieldCliente.setDisable(true);
            } else {
                textFieldCliente.setDisable(false);
            }
            textFieldCliente.setText(dadosCP.getNomeClienteFornecedorSelecionado());
            comboBoxTipoMovimentacao.requestFocus();
        });
    }

    public void selecionarConteudoDoCampo(TextField campo) {
        campo.selectAll();
    }

    /**
     * Used for origin, interest and fine when they lose focus. It also hides every alert, so
     * leaving any of these fields clears the messages left by the last validation.
     */
    public void formatarValorDoCampo(TextField campo) {

            esconderAlertas();
            try {

                // An empty stripped result counts as zero, so a cleared field becomes a formatted
                // zero instead of raising a parse error.
                String valor = Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(campo.getText());

                if (valor.isEmpty()) {
                    valor = "0";
                }

                BigDecimal auxValor = new BigDecimal(valor);
                System.out.println("auxValor: " + auxValor);

                // valores de contas a pagar são lançados como negativos
                if (auxValor.compareTo(BigDecimal.ZERO) == 1) {

                    // Example: stripped text "150.00" parses to 150.00, compares greater than zero
                    // and becomes -150.00 before formatting. Zero and negative values are
                    // formatted unchanged.
                    auxValor = auxValor.negate();
                    System.out.println("auxValor formatado: " + auxValor);

                    campo.setText(util.formatarDinheiro(auxValor));

                } else {
                    campo.setText(util.formatarDinheiro(auxValor));
                }

            } catch (NumberFormatException ex) {

                // Text that BigDecimal cannot parse produces an information alert and puts a
                // formatted zero back in the field, and calculaValorTotal still runs afterwards in
                // the listener.
                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Informe apenas valores numéricos nos campos de valor !");
                campo.setText(util.formatarDinheiro(BigDecimal.valueOf(0)));

            }

    }

    /**
     * Unlike formatarValorDoCampo, it strips with removerCaracteresEspeciaisParaDinheiroBigDecimal
     * and never negates. A discount typed as a positive amount therefore stays positive, and when
     * calculaValorTotal adds it, it offsets the negative amounts.
     */
    public void formatarValorDoCampoDesconto(TextField campo) {

            esconderAlertas();
            try {

                String valor = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(campo.getText());

                if (valor.isEmpty()) {
                    valor = "0";
                }

                campo.setText(util.formatarDinheiro(new BigDecimal(valor)));
            } catch (NumberFormatException ex) {

                App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Informe apenas valores numéricos nos campos de valor !");
                campo.setText(util.formatarDinheiro(BigDecimal.valueOf(0)));

            }

    }

    @FXML
    public void abrirPesquisaClienteFornecedor() {

        PopUpTelaPesquisarClienteOuConveniadoController telaPesquisaCliente = new PopUpTelaPesquisarClienteOuConveniadoController();

        Platform.runLater(() -> {
            pesquisaClienteOuFornecedor = comboBoxClienteFornecedor.getValue().toString();
            PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().setTituloPop("CP - Pesquisa " + pesquisaClienteOuFornecedor);
            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            ((TableColumn) PopUpTelaPesquisarClienteOuConveniadoController.getTableViewPesquisarCliente().getColumns().get(0)).setText("Cliente");

            // A typed name pre-fills the popup's search box. The search then runs on a background
            // thread, which first sets the current-screen id in dadosCP to this form's id.
            if (!textFieldCliente.getText().isBlank()) {
                PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().setIdTextFieldPesquisaCliente(textFieldCliente.getText().trim());
                new Thread(() -> {
                    dadosCP.setIdTelaAtual("telaNovaMovimentacaoCP");
                    telaPesquisaCliente.pesquisarCliente();
                }).start();

            }
            // The new and edit buttons are disabled and hidden, so from this form the popup can
            // only pick an existing record.
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setVisible(false);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setVisible(false);
        });
    }

    @FXML
    public void deletarClienteSelecionado() {
        System.out.println("entrou no deletarClienteSelecionado");
        Platform.runLater(() -> {

            if (dadosCP.getCodClienteFornecedorSelecionado() > 0) {

                Platform.runLater(() -> {

                    PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().setTituloPop("CP - Pesquisa " + pesquisaClienteOuFornecedor);

                });

                dadosCP.setIdTelaAtual("telaNovaMovimentacaoCP");
                new Thread(() -> {
                    PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().removerClienteOuConveniadoInformadoNaVenda();
                }).start();

            } else {

                textFieldCliente.setText("");
                textFieldCliente.setDisable(false);
            }

        });
    }

    /**
     * Static, so code outside this controller can call it with no instance. It works only through
     * the static control copies, so initialize must already have run. The selection check runs on
     * a new thread and the UI change is posted back with runLater; either branch returns focus to
     * the movement-type box.
     */
    public static void setarClienteFornecedorSelecionado() {
        System.out.println("DadosContas_A_Pagar.getCodClienteFornecedorSelecionado(): " + DadosContas_A_Pagar.getCodClienteFornecedorSelecionado());
        new Thread(() -> {

            if (DadosContas_A_Pagar.getCodClienteFornecedorSelecionado() > 0) {

                Platform.runLater(() -> {
                    textFieldCliente.setText(DadosContas_A_Pagar.getNomeClienteFornecedorSelecionado());
                    textFieldCliente.setDisable(true);
                    comboBoxTipoMovimentacao.requestFocus();
                });

            } else {
                System.out.println("ENTROU NO SEM CLIENTE SELECIONADO");
                Platform.runLater(() -> {
                    textFieldCliente.setText("");
                    textFieldCliente.setDisable(false);
                    comboBoxTipoMovimentacao.requestFocus();
                });
            }

        }).start();

    }

    /**
     * Delegates to removerClienteFornecedorDaPesquisa, so calling it clears the current selection
     * and refreshes the name field.
     */
    public void mudarPesquisaParaClienteOuFornecedor() {
        removerClienteFornecedorDaPesquisa();
    }

    /**
     * Resets the shared selection held through dadosCP, then lets ativandoTela set the name
     * field's enabled state and text from whatever remains after the reset.
     */
    public void removerClienteFornecedorDaPesquisa() {
        dadosCP.zerarDadosClienteFornecedorSelecionado();

        ativandoTela();
    }

    /**
     * The && chain would stop at the first false result, but each populate method here returns
     * true, so all five run and the result is true unless one of them throws.
     */
    public boolean popularOsCombobox() {
        if (popularComboboxTipoMovimentacao()
                && popularComboboxFormasPagamento()
                && popularComboboxClassificacaoDRE()
                && popularComboboxCentroDeCusto()
                && popularComboboxClienteForncedor()) {

            return true;
        }

        return false;
    }

    /**
     * Index 0 is the "Selecione" placeholder, which validaCamposObrigatorios treats as no choice;
     * the remaining items follow the order of tipos_despesas. Example: an array with two names
     * gives three items, with the placeholder selected.
     */
    public boolean popularComboboxTipoMovimentacao() {
        ComboBox comboBoxModel = comboBoxTipoMovimentacao;

        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Selecione");

        JSONArray arrDados = dadosMov.getArrTipos_despesas();
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");

            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));

        return true;
    }

    /**
     * Same layout as the movement-type box: the "Selecione" placeholder at index 0, then each
     * "nome" from formas_pgto, with the placeholder selected.
     */
    public boolean popularComboboxFormasPagamento() {
        ComboBox comboBoxModel = comboBoxFormaPagamento;

        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Selecione");

        JSONArray arrDados = dadosMov.getArrFormas_pgto();
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");

            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));

        return true;
    }

    /**
     * Same layout, filled from dre_despesas. Validation detects the placeholder here by its text
     * rather than by its index.
     */
    public boolean popularComboboxClassificacaoDRE() {

        ComboBox comboBoxModel = comboBoxClassificacaoDRE;

        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Selecione");

        JSONArray arrDados = dadosMov.getArrDre_despesas();
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");

            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));

        return true;
    }

    /**
     * The placeholder here is "Nenhum", and validation never checks this box. A movement can
     * therefore be saved with no cost centre, and its code then comes from
     * recuperaCodCentroDeCusto("Nenhum").
     */
    public boolean popularComboboxCentroDeCusto() {
        ComboBox comboBoxModel = comboBoxCentroDeCusto;

        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Nenhum");

        JSONArray arrDados = dadosMov.getArrCentros_custo();
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");

            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));

        return true;
    }

    /**
     * Two fixed entries with "Cliente" preselected. The chosen text sets the popup title in the
     * search and is mapped to eh_cliente through ehCliente when saving.
     */
    public boolean popularComboboxClienteForncedor() {
        ComboBox comboBoxModel = comboBoxClienteFornecedor;

        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Cliente");
        comboBoxModel.getItems().add("Fornecedor");

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));

        return true;
    }

    /**
     * A blank stripped text counts as zero, and each amount is rounded to two decimals HALF_UP
     * before summing. Origin, interest and fine are stored negative and the discount keeps its
     * typed sign, so the sum is the negative debt reduced by the discount. Example: fields read as
     * -100.00, -5.00, -2.00 and 10.00 give -97.00.
     */
    public void calculaValorTotal() {

        BigDecimal valor_origem = new BigDecimal((Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorOrigem.getText()).isBlank() ? "0" : Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorOrigem.getText()))).setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_desconto = new BigDecimal((Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(textFieldDesconto.getText()).isBlank() ? "0" : Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(textFieldDesconto.getText()))).setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_juros = new BigDecimal((Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorJuros.getText()).isBlank() ? "0" : Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorJuros.getText()))).setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_multa = new BigDecimal((Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorMulta.getText()).isBlank() ? "0" : Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorMulta.getText()))).setScale(2, RoundingMode.HALF_UP);

        BigDecimal valor_total = valor_origem.add(valor_juros).add(valor_multa).add(valor_desconto).setScale(2, RoundingMode.HALF_UP);

        // The total is written back as formatted text, which validaCamposObrigatorios and
        // prepararDadosParaSalvar parse again later.
        textFieldValorTotal.setText(util.formatarDinheiro(valor_total));
    }

    /**
     * Evaluates every rule and counts the failures instead of stopping at the first one, so every
     * failing field shows its alert at once; it returns true only when the count stays at zero.
     */
    public boolean validaCamposObrigatorios() {
        // The hides queued by esconderAlertas run before the per-field updates queued below,
        // because runLater preserves order, so each label ends in the state set here.
        esconderAlertas();
        int cont = 0;
        if (comboBoxTipoMovimentacao.getSelectionModel().getSelectedIndex() == 0) {
            alertaTipoMovimentacao("Campo Obrigatório!");
            cont++;
        } else {
            alertaTipoMovimentacao("");
        }

        if (textFieldDocumento.getText().trim().isEmpty()) {
            alertaDocumento("Campo Obrigatório!");
            cont++;
        } else {
            alertaDocumento("");
        }

        if (comboBoxFormaPagamento.getSelectionModel().getSelectedIndex() == 0) {
            alertaFormaPagamento("Campo Obrigatório!");
            cont++;
        } else {
            alertaFormaPagamento("");
        }

        // The DRE placeholder is found by comparing the displayed text with "Selecione"; the other
        // two boxes use index 0 for the same placeholder.
        if (comboBoxClassificacaoDRE.getValue().toString().equals("Selecione")) {
            alertaClassificacaoDRE("Campo Obrigatório!");
            cont++;
        } else {
            alertaClassificacaoDRE("");
        }

        // The manual cleanup turns "R$ 1.234,56" into "1234.56": it removes spaces and the
        // currency sign, removes the thousands dots, then swaps the decimal comma for a dot.
        // Origin passes only when the result is strictly below zero, which formatarValorDoCampo
        // produces for any positive entry.
        String valorOrigem = textFieldValorOrigem.getText().trim().replace(" ", "").replace("R$", "").replace(".", "").replace(",", ".");
        if (new BigDecimal(valorOrigem).compareTo(BigDecimal.ZERO) == -1 && !valorOrigem.isEmpty()) {
            alertaValorOrigem("");
        } else {
            alertaValorOrigem("Campo Obrigatório!");
            cont++;
        }

        // The total passes only when it is strictly below zero. Example: origin -10.00 with a
        // discount of 10.00 gives a total of 0.00, which raises this alert.
        String valorTotal = textFieldValorTotal.getText().trim().replace(" ", "").replace("R$", "").replace(".", "").replace(",", ".");
        if (new BigDecimal(valorTotal).compareTo(BigDecimal.ZERO) != -1) {
            alertaValorTotal("O valor total da movimentação precisa ser maior que ZERO !");
            cont++;
        } else {
            alertaValorTotal("");
        }

        if (cont == 0) {
            return true;
        }

        return false;
    }

    /**
     * tipo is always 2, and salvarMovimentacao reads it back to pass as a separate argument. Combo
     * texts are turned into codes through dadosMov lookups. The client code and name come from the
     * shared selection, not from the name field, so a name that was typed but never selected does
     * not reach the payload.
     */
    public JSONObject prepararDadosParaSalvar() {
        int tipo = 2;
        int tipo_mov = dadosMov.recuperaCodTiposDespesas(comboBoxTipoMovimentacao.getValue().toString());

        boolean eh_cliente = dadosMov.ehCliente(comboBoxClienteFornecedor.getValue().toString());

        int cod_cliente = dadosCP.getCodClienteFornecedorSelecionado();
        String cliente_fornecedor = dadosCP.getNomeClienteFornecedorSelecionado();
        String documento = textFieldDocumento.getText().trim();

        int forma_pgto = dadosMov.recuperaCodFormaPagamento(comboBoxFormaPagamento.getValue().toString());
        int cod_dre = dadosMov.recuperaCodDreDespesas(comboBoxClassificacaoDRE.getValue().toString());
        int cod_centro_custo = dadosMov.recuperaCodCentroDeCusto(comboBoxCentroDeCusto.getValue().toString());

        // These parse the field text with no blank-to-zero fallback, so they rely on each field
        // holding a formatted amount, as zerandoCamposValor and the focus-loss formatting ensure.
        // A parse failure throws NumberFormatException, which salvarMovimentacao catches when it
        // is the caller.
        BigDecimal valor_origem = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorOrigem.getText())).setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_desconto = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(textFieldDesconto.getText())).setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_juros = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorJuros.getText())).setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_multa = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorMulta.getText())).setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor = new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroPermiteBarra(textFieldValorTotal.getText())).setScale(2, RoundingMode.HALF_UP);

        // Amounts are stored as BigDecimal values with scale 2: origin, interest, fine and total
        // are negative after formatting, and the discount keeps its typed sign.
        JSONObject objEnviar = new JSONObject();
        objEnviar.put("tipo", tipo);
        objEnviar.put("tipo_mov", tipo_mov);
        objEnviar.put("eh_cliente", eh_cliente);
        objEnviar.put("cod_cliente", cod_cliente);
        objEnviar.put("cliente_fornecedor", cliente_fornecedor);
        objEnviar.put("documento", documento);
        objEnviar.put("forma_pgto", forma_pgto);
        objEnviar.put("cod_dre", cod_dre);
        objEnviar.put("cod_centro_custo", cod_centro_custo);
        objEnviar.put("valor_origem", valor_origem);
        objEnviar.put("valor_desconto", valor_desconto);
        objEnviar.put("valor_juros", valor_juros);
        objEnviar.put("valor_multa", valor_multa);
        objEnviar.put("valor", valor);

        return objEnviar;
    }

    /**
     * When validation fails, nothing is sent and the alerts it raised stay on screen.
     */
    public void salvarMovimentacao() {
        if (validaCamposObrigatorios()) {
            try {

                JSONObject objEnviar = prepararDadosParaSalvar();

                // The reply has to be JSON with a boolean "sucesso" and a string "mensagem"; a
                // missing key or a non-JSON reply throws and ends in the catch below.
                String resposta = comNuv.postGestaoNovaMovimentacaoPDV(objEnviar.getInt("tipo"), objEnviar);

                JSONObject retorno = new JSONObject(resposta);

                boolean sucesso = retorno.getBoolean("sucesso");
                String mensagem = retorno.getString("mensagem");

                // The service message is shown in either case; only a successful reply goes on to
                // call ContasAPagarEXE.abrirCP_NovaMovimentacao.
                if (sucesso) {

                    App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);

                    (new ContasAPagarEXE()).abrirCP_NovaMovimentacao();
                } else {
                    App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
                }

            } catch (Exception ex) {
                // Any failure from building the payload, sending it or reading the reply is logged
                // with one stack frame per line. A generic error alert is then shown, and the form
                // keeps what the user entered.
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                App.showAlert(Alert.AlertType.ERROR, "Atenção!", "Não foi possível salvar a movimentação. Tente novamente.");
            }

        }
    }
}
