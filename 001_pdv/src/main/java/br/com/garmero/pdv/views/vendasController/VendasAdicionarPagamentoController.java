/*
 * Runs the popup form where one payment of a sale or receipt is entered. Each time the form loads,
 * `initialize` copies the injected controls into static fields, so other controllers can read and
 * change the form through the static getters; a later load overwrites the earlier references. It
 * then attaches focus highlighting, formatting of the amount field, keyboard handling and
 * ESC-to-close. Saving a payment and changing the payment method go to `RecebimentosController`
 * when the main scene's root id is "idTelaRecebimentos", and to `VendasPagamentoController`
 * otherwise. `initialize` must have run before any getter returns a control instead of null.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestao.ContasAReceberController.RecebimentosController;

import java.awt.AWTException;
import java.awt.Robot;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class VendasAdicionarPagamentoController implements Initializable {

    @FXML
    private Button idButtonFechar;
    @FXML
    private Button idButtonSalvarPagamento;
    @FXML
    private ComboBox<String> idComboBoxBanco;
    @FXML
    private ComboBox<String> idComboBoxBandeira;
    @FXML
    private ComboBox<String> idComboBoxFormaPagamento;
    /**
     * Static copy of the payment-method combo box, assigned in `initialize`.
     * `alterarFormaDePagamento` reads its value, and the save button's TAB handler sends focus
     * back to it.
     */
    private static ComboBox<String> comboBoxFormaPagamento;
    @FXML
    private DatePicker idDatePickerDataPrimeiraParcela;
    @FXML
    private Label idLabelTituloAgencia;
    @FXML
    private Label idLabelTituloAutenticacao;
    @FXML
    private Label idLabelTituloBanco;
    @FXML
    private Label idLabelTituloBandeira;
    @FXML
    private Label idLabelTituloContaIdentificador;
    @FXML
    private Label idLabelTituloFormaPagamento;
    @FXML
    private Label idLabelTituloParcelas;
    @FXML
    private Label idLabelTituloValor;
    @FXML
    private Label idLabelAlertaAgencia;
    @FXML
    private Label idLabelAlertaBandeira;
    @FXML
    private Label idLabelAlertaDataPrimeiraParcela;
    @FXML
    private Label idLabelAlertaFormaPagamento;
    @FXML
    private Label idLabelAlertaValor;
    @FXML
    private Label idLabelCreditoCliente;
    @FXML
    private Label idLabelAlertaParcelas;
    @FXML
    private TextField idTextFieldAgencia;
    @FXML
    private TextField idTextFieldAutenticacao;
    @FXML
    private TextField idTextFieldContaIdentificador;
    @FXML
    private Spinner<Integer> idSpinnerParcelas;
    @FXML
    private TextField idTextFieldValor;
    @FXML
    private Label idTituloDataPrimeiraParcela;
    @FXML
    private HBox idHboxAgenciaContaIdentificador;
    @FXML
    private VBox idVboxBanco;
    @FXML
    private VBox idVboxDataParcela;
    @FXML
    private HBox idHboxBandeiraAutenticacao;
    @FXML
    private HBox idHboxParcelas;
    @FXML
    private HBox idHboxFormaPagamentoValor;
    /**
     * Static copies of the injected controls, assigned in `initialize`. Until the first load they
     * are null, and every getter below returns null too.
     */
    private static Button buttonFechar;
    private static Button buttonSalvarPagamento;
    private static ComboBox<String> comboBoxBanco;
    private static ComboBox<String> comboBoxBandeira;
    private static DatePicker datePickerDataPrimeiraParcela;
    private static Label labelTituloAgencia;
    private static Label labelTituloAutenticacao;
    private static Label labelTituloBanco;
    private static Label labelTituloBandeira;
    private static Label labelTituloContaIdentificador;
    private static Label labelTituloFormaPagamento;
    private static Label labelTituloParcelas;
    private static Label labelTituloValor;
    private static Label labelAlertaAgencia;
    private static Label labelAlertaBandeira;
    private static Label labelAlertaDataPrimeiraParcela;
    private static Label labelAlertaFormaPagamento;
    private static Label labelAlertaValor;
    private static Label labelCreditoCliente;
    private static Label labelAlertaParcelas;
    private static TextField textFieldAgencia;
    private static TextField textFieldAutenticacao;
    private static TextField textFieldContaIdentificador;
    private static Spinner<Integer> spinnerParcelas;
    private static TextField textFieldValor;
    private static Label tituloDataPrimeiraParcela;
    private static HBox hboxAgenciaContaIdentificador;
    private static VBox VboxBanco;
    private static VBox vboxDataParcela;
    private static HBox hboxBandeiraAutenticacao;
    private static HBox hboxParcelas;
    private static HBox hboxFormaPagamentoValor;
    /**
     * Created once when the class loads and shared by every caller of `getVendasPagamento`. The
     * save and change-method paths instead use
     * `VendasPagamentoController.getVendasPagamentoExe()`.
     */
    private static final VendasPagamentoController vendasPagamento = new VendasPagamentoController(); 

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These copies must come before the listeners below, because the listeners and
        // `focoDinheiro` reach the controls through the static fields and getters.
        buttonFechar = idButtonFechar;
        buttonSalvarPagamento = idButtonSalvarPagamento;
        comboBoxBanco = idComboBoxBanco;
        comboBoxBandeira = idComboBoxBandeira;
        comboBoxFormaPagamento = idComboBoxFormaPagamento;
        datePickerDataPrimeiraParcela = idDatePickerDataPrimeiraParcela;
        labelTituloAgencia = idLabelTituloAgencia;
        labelTituloAutenticacao = idLabelTituloAutenticacao;
        labelTituloBanco = idLabelTituloBanco;
        labelTituloBandeira = idLabelTituloBandeira;
        labelTituloContaIdentificador = idLabelTituloContaIdentificador;
        labelTituloFormaPagamento = idLabelTituloFormaPagamento;
        labelTituloParcelas = idLabelTituloParcelas;
        labelTituloValor = idLabelTituloValor;
        labelAlertaAgencia = idLabelAlertaAgencia;
        labelAlertaBandeira = idLabelAlertaBandeira;
        labelAlertaDataPrimeiraParcela = idLabelAlertaDataPrimeiraParcela;
        labelAlertaFormaPagamento = idLabelAlertaFormaPagamento;
        labelAlertaValor = idLabelAlertaValor;
        labelCreditoCliente = idLabelCreditoCliente;
        labelAlertaParcelas = idLabelAlertaParcelas;
        textFieldAgencia = idTextFieldAgencia;
        textFieldAutenticacao = idTextFieldAutenticacao;
        textFieldContaIdentificador = idTextFieldContaIdentificador;
        spinnerParcelas = idSpinnerParcelas;
        textFieldValor = idTextFieldValor;
        tituloDataPrimeiraParcela = idTituloDataPrimeiraParcela;
        hboxAgenciaContaIdentificador = idHboxAgenciaContaIdentificador;
        VboxBanco = idVboxBanco;
        vboxDataParcela = idVboxDataParcela;
        hboxBandeiraAutenticacao = idHboxBandeiraAutenticacao;
        hboxParcelas = idHboxParcelas;
        hboxFormaPagamentoValor = idHboxFormaPagamentoValor;
        // On focus gain the amount field gets a drop-shadow. On focus loss its text is reformatted
        // as money: empty or blank text becomes "0", special characters are stripped, the rest is
        // parsed as a BigDecimal and passed to `Utils.formatarDinheiro`. The stripped text must be
        // parseable, or the BigDecimal constructor throws.
        textFieldValor.focusedProperty().addListener((ov, oldV, newV) -> {
            if(newV){
                textFieldValor.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Deferred with `runLater`, so the text is rewritten after the focus change has
                // been handled rather than inside the listener callback.
                Platform.runLater(() -> getTextFieldValor().setText(Utils.formatarDinheiro(new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(
                    getTextFieldValor().getText().trim().equals("") ? "0" : getTextFieldValor().getText().trim())))));        
                textFieldValor.setStyle("");
            }
        });
        // Puts the cursor in the amount field with its text selected as soon as the form loads.
        focoDinheiro();
        // The same drop-shadow highlight is added to each focusable control below. Apart from the
        // bank combo, each listener defers the style change with `runLater`.
        comboBoxBanco.focusedProperty().addListener((obs, oldVal, newVal)->{
            if(newVal){
                comboBoxBanco.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                comboBoxBanco.setStyle("");
            }
        });
        comboBoxBandeira.focusedProperty().addListener((obs, oldVal, newVal)-> {
            Platform.runLater(() -> {
                if(newVal){
                    comboBoxBandeira.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxBandeira.setStyle("");
                }
            });
        });
        comboBoxFormaPagamento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    comboBoxFormaPagamento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    comboBoxFormaPagamento.setStyle("");
                }
            });
        });
        datePickerDataPrimeiraParcela.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    datePickerDataPrimeiraParcela.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    datePickerDataPrimeiraParcela.setStyle("");
                }
            });
        });
        textFieldAgencia.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    textFieldAgencia.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    textFieldAgencia.setStyle("");
                }
            });
        });        
        textFieldContaIdentificador.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    textFieldContaIdentificador.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    textFieldContaIdentificador.setStyle("");
                }
            });
        });        
        textFieldAutenticacao.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    textFieldAutenticacao.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    textFieldAutenticacao.setStyle("");
                }
            });
        });
        buttonSalvarPagamento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    buttonSalvarPagamento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    buttonSalvarPagamento.setStyle("");
                }
            });
        });
        // TAB on the save button sends focus back to the payment-method combo, so tabbing wraps to
        // the first field. The request is deferred so it runs after the key event has been
        // processed and overrides where traversal left focus.
        buttonSalvarPagamento.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.TAB){
                Platform.runLater(() -> comboBoxFormaPagamento.requestFocus());
            }
        });
        buttonFechar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    buttonFechar.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    buttonFechar.setStyle("");
                }
            });
        });
        // Each focus change on the spinner creates a `Robot` and presses the Control key at OS
        // level. On focus gain it also sets the highlight and installs the arrow-key handler. On
        // focus loss it removes the highlight and releases Control. So a gain leaves Control held
        // until the next loss.
        spinnerParcelas.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                try {
                    Robot robot = new Robot();
                    robot.keyPress(java.awt.event.KeyEvent.VK_CONTROL);  // Simula o pressionamento da tecla Control
                    System.out.println("PRESSIONOU O CONTROL");
                    if(newVal){
                        spinnerParcelas.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                        // The key handler is reassigned on every focus gain, replacing the
                        // previous one rather than stacking. UP adds one to the current value and
                        // DOWN subtracts one (3 becomes 4 or 2). Any bounds are whatever the
                        // spinner's value factory applies.
                        spinnerParcelas.setOnKeyPressed(event -> {
                            if(event.getCode() == KeyCode.UP){
                                int currentValue = spinnerParcelas.getValue();
                                spinnerParcelas.getValueFactory().setValue(currentValue + 1);
                            } else if(event.getCode() == KeyCode.DOWN){
                                int currentValue = spinnerParcelas.getValue();
                                spinnerParcelas.getValueFactory().setValue(currentValue - 1);
                            }
                        });
                    } else {
                        spinnerParcelas.setStyle("");
                        robot.keyRelease(java.awt.event.KeyEvent.VK_CONTROL);  // Simula a liberação da tecla Control
                    }
                } catch (AWTException ex) {
                    // `Robot` creation throws `AWTException` when the platform cannot generate
                    // native input, for example in a headless environment. The error and its stack
                    // trace are written through `RepositorioArquivos`, with one stack frame per
                    // line by splitting at each ", ".
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " +  ex + "\nRastro do Erro: " + 
                            Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            });
        });
        // This is a second focus listener on the amount field, alongside the formatting one above.
        // It selects all the text on focus gain so that typing replaces the old amount. It is
        // deferred so the selection runs after the focus change has been handled.
        textFieldValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if(newVal){
                    textFieldValor.selectAll();
                }
            });
        });
        // Registers ESC as an accelerator on `App.getScenePop()` that fires the close button. It
        // runs on a separate thread after a one-second sleep, so it relies on the popup scene
        // being set by then. An interruption only skips the rest of the wait.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            App.getScenePop().getAccelerators().put(
                    new KeyCodeCombination(KeyCode.ESCAPE),
                    buttonFechar::fire
            );
        }).start();
        // Marking the close button as the cancel button also makes ESC fire it within its own
        // scene. This is independent of the accelerator registered above.
        Platform.runLater(() -> idButtonFechar.setCancelButton(true));
    }

    /**
     * Closing is delegated to `PopUpController`; nothing in this form is cleared here.
     */
    @FXML
    public void fecharPopUp() {
        PopUpController.fecharPopUp();
    }

    /**
     * Applies the same money normalisation as the amount field's blur listener, then starts the
     * payment on a worker thread. The formatting is queued on the FX thread while the worker
     * starts immediately, so the two are not ordered relative to each other.
     */
    @FXML
    public void adicionaPagamentosNaTabela(){
        Platform.runLater(() -> getTextFieldValor().setText(Utils.formatarDinheiro(new BigDecimal(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(
                    getTextFieldValor().getText().trim().equals("") ? "0" : getTextFieldValor().getText().trim())))));  
        new Thread(() -> {
            try {
                System.out.println("--317 App.getScene().getRoot().getId(): " + App.getScene().getRoot().getId());
                // The root id of the main scene decides the target. "idTelaRecebimentos", compared
                // ignoring case, goes to a new `RecebimentosController`; any other id goes to the
                // sales payment controller returned by `getVendasPagamentoExe`.
                if(App.getScene().getRoot().getId().equalsIgnoreCase("idTelaRecebimentos")) {
                    new RecebimentosController().iniciarPagamento();
                } else {
                    VendasPagamentoController.getVendasPagamentoExe().iniciarPagamento();
                }
            } catch (IOException ex) {
                // An `IOException` from either `iniciarPagamento` is logged with its stack trace
                // in the same format as the `Robot` error, and the worker thread ends.
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " +  ex + "\nRastro do Erro: " + 
                        Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }).start();
    }
    
    /**
     * Used at load time to start the user on the amount. It must run on the FX thread, after
     * `initialize` has set the static field.
     */
    public void focoDinheiro(){
        getTextFieldValor().requestFocus();
        getTextFieldValor().selectAll();
    }  
    
    /**
     * The getters below are static and return whichever control the most recent `initialize`
     * stored, or null before any load.
     */
    public static ComboBox<String> getComboBoxFormaPagamento() {
        return comboBoxFormaPagamento;
    }
    
    public static VBox getVboxDataParcela() {
        return vboxDataParcela;
    }

    public static Button getButtonFechar() {
        return buttonFechar;
    }

    public static Button getButtonSalvarPagamento() {
        return buttonSalvarPagamento;
    }

    public static ComboBox<String> getComboBoxBanco() {
        return comboBoxBanco;
    }

    public static ComboBox<String> getComboBoxBandeira() {
        return comboBoxBandeira;
    }

    public static DatePicker getDatePickerDataPrimeiraParcela() {
        return datePickerDataPrimeiraParcela;
    }

    public static Label getLabelTituloAgencia() {
        return labelTituloAgencia;
    }

    public static Label getLabelTituloAutenticacao() {
        return labelTituloAutenticacao;
    }

    public static Label getLabelTituloBanco() {
        return labelTituloBanco;
    }

    public static Label getLabelTituloBandeira() {
        return labelTituloBandeira;
    }

    public static Label getLabelTituloContaIdentificador() {
        return labelTituloContaIdentificador;
    }

    public static Label getLabelTituloFormaPagamento() {
        return labelTituloFormaPagamento;
    }

    public static Label getLabelTituloParcelas() {
        return labelTituloParcelas;
    }

    public static Label getLabelTituloValor() {
        return labelTituloValor;
    }

    public static Label getLabelAlertaAgencia() {
        return labelAlertaAgencia;
    }

    public static Label getLabelAlertaBandeira() {
        return labelAlertaBandeira;
    }
    
    public static Label getLabelAlertaDataPrimeiraParcela() {
        return labelAlertaDataPrimeiraParcela;
    }

    public static Label getLabelAlertaFormaPagamento() {
        return labelAlertaFormaPagamento;
    }

    public static Label getLabelAlertaValor() {
        return labelAlertaValor;
    }

    public static Label getLabelCreditoCliente() {
        return labelCreditoCliente;
    }

    public static Label getLabelAlertaParcelas() {
        return labelAlertaParcelas;
    }

    public static TextField getTextFieldAgencia() {
        return textFieldAgencia;
    }

    public static TextField getTextFieldAutenticacao() {
        return textFieldAutenticacao;
    }

    public static TextField getTextFieldContaIdentificador() {
        return textFieldContaIdentificador;
    }

    /**
     * Returned as a raw `Spinner`, so callers lose the `Integer` type that the field declares.
     */
    public static Spinner getSpinnerParcelas() {
        return spinnerParcelas;
    }

    public static TextField getTextFieldValor() {
        return textFieldValor;
    }

    public static Label getTituloDataPrimeiraParcela() {
        return tituloDataPrimeiraParcela;
    }

    public static HBox getHboxAgenciaContaIdentificador() {
        return hboxAgenciaContaIdentificador;
    }

    public static VBox getVboxBanco() {
        return VboxBanco;
    }

    public static HBox getHboxBandeiraAutenticacao() {
        return hboxBandeiraAutenticacao;
    }

    public static HBox getHboxParcelas() {
        return hboxParcelas;
    }

    /**
     * Returns the instance created at class load, not the one reached through
     * `getVendasPagamentoExe`.
     */
    public static VendasPagamentoController getVendasPagamento() {
        return vendasPagamento;
    }

    public static HBox getHboxFormaPagamentoValor() {
        return hboxFormaPagamentoValor;
    }

    /**
     * Wired to the payment-method combo. It passes the combo's current value, which is null when
     * nothing is selected, to the handler chosen by the same root-id rule as
     * `adicionaPagamentosNaTabela`. Unlike that method, it runs on the calling thread.
     */
    @FXML
    public void alterarFormaDePagamento() {
        System.out.println("--481 App.getScene().getRoot().getId(): " + App.getScene().getRoot().getId());
        if(App.getScene().getRoot().getId().equalsIgnoreCase("idTelaRecebimentos")) {
            new RecebimentosController().alterarFormaDePagamento(comboBoxFormaPagamento.getValue());
        } else {
            VendasPagamentoController.getVendasPagamentoExe().alterarFormaDePagamento(comboBoxFormaPagamento.getValue());
        }
    }
    
}
