/*
 * Runs a JavaFX form for entering a new receivable movement. FXML injects the controls, and
 * initialize copies them into static fields, sets up focus styling, a fixed Tab cycle and the
 * F3/Delete shortcuts, then fills the combo boxes from the option arrays held in dadosMov and
 * zeroes the money fields. Leaving any of the four money fields recomputes the displayed total as
 * origin plus interest plus fine minus discount, then reformats that field. The chosen client or
 * supplier lives in DadosContas_A_Receber, which this class and the search pop-up both read, and
 * the static setarClienteFornecedorSelecionado writes it back into the form. Saving validates the
 * required fields, maps combo labels to codes, posts a JSON payload through comNuv and shows the
 * server's message. The combos are filled from dadosMov only inside abrindoTela, so option data
 * stored by dadosRetornoOptions appears only when abrindoTela runs after it.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.DadosMovimentacao;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestaoController.ContasAReceberController;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAReceberEXE;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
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

public class NovaMovimentacaoCRController implements Initializable {
    /**
     * Injected by the FXML loader before initialize runs; initialize copies each one into the
     * static field of the same role below.
     */
    @FXML private ComboBox              idComboBoxTipoMovimentacao, idComboBoxFormaPagamento, 
                                        idComboBoxClassificacaoDRE, idComboBoxCentroDeCusto,
                                        idComboBoxClienteFornecedor;
    @FXML private TextField             idTextFieldCliente, idTextFieldDesconto, idTextFieldValorOrigem, 
                                        idTextFieldDocumento, idTextFieldValorJuros, 
                                        idTextFieldValorMulta, idTextFieldValorTotal;
    @FXML private Button                idButtonPesquisarCliente, idButtonRemoverCliente, 
                                        idButtonSalvarMovimentacao;
    @FXML private Label                 idLabelAlertaTipoMovimentacao, idLabelAlertaCliente, 
                                        idLabelAlertaDocumento, idLabelAlertaFormaPagamento, 
                                        idLabelAlertaClassificacaoDRE, idLabelAlertaValorOrigem, 
                                        idLabelAlertaValorTotal, idLabelInformacoesCreditoCliente,
                                        idLabelTituloClienteFornecedor;
    /**
     * Static copies of the injected controls let the static setarClienteFornecedorSelecionado
     * reach the form. They hold the controls of the most recently initialized instance and stay
     * null until initialize has run at least once.
     */
    private static ComboBox             comboBoxTipoMovimentacao, comboBoxFormaPagamento, 
                                        comboBoxClassificacaoDRE, comboBoxCentroDeCusto,
                                        comboBoxClienteFornecedor;
    private static TextField            textFieldCliente, textFieldDesconto, textFieldValorOrigem, 
                                        textFieldDocumento, textFieldValorJuros, textFieldValorMulta, 
                                        textFieldValorTotal;
    private static Button               buttonPesquisarCliente, buttonRemoverCliente, 
                                        buttonSalvarMovimentacao;
    private static Label                labelAlertaTipoMovimentacao, labelAlertaCliente, 
                                        labelAlertaDocumento, labelAlertaFormaPagamento, 
                                        labelAlertaClassificacaoDRE, labelAlertaValorOrigem, 
                                        labelAlertaValorTotal, labelInformacoesCreditoCliente,
                                        labelTituloClienteFornecedor;
    private ContasAReceberController    crc = new ContasAReceberController();
    private final DadosMovimentacao     dadosMov = new DadosMovimentacao();
    private final AuxVendasEXE          auxVendas = new AuxVendasEXE();
    private final DadosContas_A_Receber dadosCR = new DadosContas_A_Receber();
    private final Utils                 util = new Utils();
    /**
     * Client used by salvarMovimentacao to post the payload; its reply is parsed as JSON there.
     */
    private final ComunicacaoGarmero     comNuv = new ComunicacaoGarmero();
    /**
     * Label chosen in the Cliente/Fornecedor combo the last time the search pop-up was opened. It
     * stays empty until abrirPesquisaClienteFornecedor runs, so until then the title set in
     * deletarClienteSelecionado ends with "Pesquisa " and nothing after it.
     */
    private static String               pesquisaClienteOuFornecedor = "";
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        /* ATRIBUINDO OS OBJETOS FXML A ESTA CLASSE */
        NovaMovimentacaoCRController.comboBoxTipoMovimentacao = idComboBoxTipoMovimentacao;
        NovaMovimentacaoCRController.comboBoxFormaPagamento = idComboBoxFormaPagamento;
        NovaMovimentacaoCRController.comboBoxClassificacaoDRE = idComboBoxClassificacaoDRE;
        NovaMovimentacaoCRController.comboBoxCentroDeCusto = idComboBoxCentroDeCusto;
        NovaMovimentacaoCRController.comboBoxClienteFornecedor = idComboBoxClienteFornecedor;
        NovaMovimentacaoCRController.textFieldCliente = idTextFieldCliente;
        NovaMovimentacaoCRController.textFieldDesconto = idTextFieldDesconto;
        NovaMovimentacaoCRController.textFieldValorOrigem = idTextFieldValorOrigem;
        NovaMovimentacaoCRController.textFieldDocumento = idTextFieldDocumento;
        NovaMovimentacaoCRController.textFieldValorJuros = idTextFieldValorJuros;
        NovaMovimentacaoCRController.textFieldValorMulta = idTextFieldValorMulta;
        NovaMovimentacaoCRController.textFieldValorTotal = idTextFieldValorTotal;
        NovaMovimentacaoCRController.buttonPesquisarCliente = idButtonPesquisarCliente;
        NovaMovimentacaoCRController.buttonRemoverCliente = idButtonRemoverCliente;
        NovaMovimentacaoCRController.buttonSalvarMovimentacao = idButtonSalvarMovimentacao;
        NovaMovimentacaoCRController.labelAlertaTipoMovimentacao = idLabelAlertaTipoMovimentacao;
        NovaMovimentacaoCRController.labelAlertaCliente = idLabelAlertaCliente;
        NovaMovimentacaoCRController.labelAlertaDocumento = idLabelAlertaDocumento;
        NovaMovimentacaoCRController.labelAlertaFormaPagamento = idLabelAlertaFormaPagamento;
        NovaMovimentacaoCRController.labelAlertaClassificacaoDRE = idLabelAlertaClassificacaoDRE;
        NovaMovimentacaoCRController.labelAlertaValorOrigem = idLabelAlertaValorOrigem;
        NovaMovimentacaoCRController.labelAlertaValorTotal = idLabelAlertaValorTotal;
        NovaMovimentacaoCRController.labelInformacoesCreditoCliente = idLabelInformacoesCreditoCliente;
        NovaMovimentacaoCRController.labelTituloClienteFornecedor = idLabelTituloClienteFornecedor;
              
        // Each focus listener below adds a drop shadow while its control has focus and clears the
        // inline style when focus leaves. The style change is queued with runLater, so it runs
        // after the focus change notification has finished.
        this.comboBoxTipoMovimentacao.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.comboBoxTipoMovimentacao.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.comboBoxTipoMovimentacao.setStyle("");
                });
            }
        });
        this.comboBoxClienteFornecedor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.comboBoxClienteFornecedor.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.comboBoxClienteFornecedor.setStyle("");
                });
            }
        });
        this.buttonPesquisarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){//Campo em foco
                Platform.runLater(() -> {
                    this.buttonPesquisarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.buttonPesquisarCliente.setStyle("");
                });
            }
        });        
        this.textFieldCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.textFieldCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
                // Pressing Delete while the client field has focus clears the current selection
                // through deletarClienteSelecionado. This handler is installed again each time the
                // field gains focus.
                this.textFieldCliente.setOnKeyPressed((event) -> {
                    if (event.getCode() == KeyCode.DELETE) {
                        deletarClienteSelecionado();
                    }
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.textFieldCliente.setStyle("");
                });
            }
        });      
        this.buttonRemoverCliente.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.buttonRemoverCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.buttonRemoverCliente.setStyle("");
                });
            }
        });
        this.textFieldDocumento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.textFieldDocumento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.textFieldDocumento.setStyle("");
                });
            }
        });
        this.comboBoxFormaPagamento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.comboBoxFormaPagamento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.comboBoxFormaPagamento.setStyle("");
                });
            }
        });
        this.comboBoxClassificacaoDRE.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.comboBoxClassificacaoDRE.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.comboBoxClassificacaoDRE.setStyle("");
                });
            }
        });
        this.comboBoxCentroDeCusto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){ //Campo em foco        
                Platform.runLater(() -> {
                    this.comboBoxCentroDeCusto.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.comboBoxCentroDeCusto.setStyle("");
                });
            }
        });
        // Money fields share one pattern. On entry the text is fully selected only if it still
        // holds the zeroed text, so typing replaces it. On exit the total is recomputed and only
        // then is this field reformatted.
        this.textFieldValorOrigem.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){//Campo em foco
                Platform.runLater(() -> {
                    this.textFieldValorOrigem.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    // Only the exact zeroed text triggers select-all, so an amount the user has
                    // already typed is left as it is when the field is re-entered.
                    if(this.textFieldValorOrigem.getText().equals("R$ 0,00")){
                        this.textFieldValorOrigem.selectAll();
                    }
                });
            }else{ //Campo fora de foco 
                Platform.runLater(() -> {
                    this.textFieldValorOrigem.setStyle("");
                    // calculaValorTotal reads every money field's current text, so the total
                    // reflects this field as the user typed it, before it is reformatted.
                    this.calculaValorTotal();
                    this.formatarValorDoCampo(this.textFieldValorOrigem);
                });
            }
        });
        // Same entry and exit handling as the origin field; on exit the total is recomputed with
        // the new discount subtracted.
        this.textFieldDesconto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){//Campo em foco
                Platform.runLater(() -> {
                    this.textFieldDesconto.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    if(this.textFieldDesconto.getText().equals("R$ 0,00")){
                        this.textFieldDesconto.selectAll();
                    }
                });
            }else{ //Campo fora de foco 
                Platform.runLater(() -> {
                    this.textFieldDesconto.setStyle("");
                    this.calculaValorTotal();
                    this.formatarValorDoCampo(this.textFieldDesconto);
                });
            }
        });
        // Same handling; on exit the interest entered here is added into the recomputed total.
        this.textFieldValorJuros.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){//Campo em foco
                Platform.runLater(() -> {
                    this.textFieldValorJuros.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    if(this.textFieldValorJuros.getText().equals("R$ 0,00")){
                        this.textFieldValorJuros.selectAll();
                    }
                });
            }else{ //Campo fora de foco 
                Platform.runLater(() -> {
                    this.textFieldValorJuros.setStyle("");
                    this.calculaValorTotal();
                    this.formatarValorDoCampo(this.textFieldValorJuros);
                });
            }
        });
        // Same handling; on exit the fine entered here is added into the recomputed total.
        this.textFieldValorMulta.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){//Campo em foco
                Platform.runLater(() -> {
                    this.textFieldValorMulta.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    if(this.textFieldValorMulta.getText().equals("R$ 0,00")){
                        this.textFieldValorMulta.selectAll();
                    }
                });
            }else{ //Campo fora de foco 
                Platform.runLater(() -> {
                    this.textFieldValorMulta.setStyle("");
                    this.calculaValorTotal();
                    this.formatarValorDoCampo(this.textFieldValorMulta);
                });
            }
        });
        this.buttonSalvarMovimentacao.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){//Campo em foco
                Platform.runLater(() -> {
                    this.buttonSalvarMovimentacao.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                });
            }else{ //Campo fora de foco
                Platform.runLater(() -> {
                    this.buttonSalvarMovimentacao.setStyle("");
                });
            }
        });
        
        
        // The Tab handlers chain the controls in a fixed cycle. Each focus request is deferred
        // with runLater so it runs after the current key event has been handled, which lets the
        // named target end up with focus.
        this.comboBoxTipoMovimentacao.setOnKeyPressed((EventHandler<KeyEvent>) (KeyEvent event) -> {
            if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    this.comboBoxClienteFornecedor.requestFocus();
                });
            }
        });
        this.comboBoxClienteFornecedor.setOnKeyPressed((EventHandler<KeyEvent>) (KeyEvent event) -> {
            if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    this.buttonPesquisarCliente.requestFocus();
                });
            }
        });
        // The client text field is skipped while it is disabled. ativandoTela and
        // setarClienteFornecedorSelecionado disable it whenever a client or supplier code above
        // zero is stored.
        this.buttonPesquisarCliente.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    if(!this.textFieldCliente.isDisable()){
                        this.textFieldCliente.requestFocus();
                    }else{
                       this.buttonRemoverCliente.requestFocus(); 
                    }
                });
            } 
        });
        this.textFieldCliente.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    this.buttonRemoverCliente.requestFocus(); 
                });
            } 
        });
        this.buttonRemoverCliente.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                   this.textFieldDocumento.requestFocus(); 
                });
            } 
        });
        this.textFieldDocumento.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                   this.comboBoxFormaPagamento.requestFocus(); 
                });
            } 
        });
        this.comboBoxFormaPagamento.setOnKeyPressed((EventHandler<KeyEvent>) (KeyEvent event) -> {
            if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    this.comboBoxClassificacaoDRE.requestFocus();
                });
            }
        });
        this.comboBoxClassificacaoDRE.setOnKeyPressed((EventHandler<KeyEvent>) (KeyEvent event) -> {
            if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    this.comboBoxCentroDeCusto.requestFocus();
                });
            }
        });
        // After the optional cost centre, Tab moves straight into the money fields in the order
        // origin, discount, interest, fine.
        this.comboBoxCentroDeCusto.setOnKeyPressed((EventHandler<KeyEvent>) (KeyEvent event) -> {
            if (KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    this.textFieldValorOrigem.requestFocus();
                });
            }
        });
        this.textFieldValorOrigem.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                    this.textFieldDesconto.requestFocus();
                });
            } 
        });
        this.textFieldDesconto.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                   this.textFieldValorJuros.requestFocus(); 
                });
            } 
        });
        this.textFieldValorJuros.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                   this.textFieldValorMulta.requestFocus(); 
                });
            } 
        });
        this.textFieldValorMulta.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                   this.buttonSalvarMovimentacao.requestFocus();
                });
            } 
        });
        // Tab from the save button wraps back to the movement type combo, which closes the cycle.
        this.buttonSalvarMovimentacao.setOnKeyPressed((event) -> {
            if(KeyCode.TAB == event.getCode()) {
                Platform.runLater(() -> {
                   this.comboBoxTipoMovimentacao.requestFocus();
                });
            } 
        });
         
        
        // The accelerator map belongs to the shared scene, so it is cleared before this screen's
        // keys are registered; without this, bindings left there by a previous screen would still
        // fire.
        App.getScene().getAccelerators().clear();
        /* F3 PESQUISAR CLIENTE */
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), buttonPesquisarCliente::fire);        
        /* DELETE REMOVER CLIENTE */
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE), buttonRemoverCliente::fire);
        
        // Called after the clear, so any accelerators it puts on the map are kept.
        App.atalhosTopBar();
        // abrindoTela fills and resets the form right away. ativandoTela then queues the client
        // display and the initial focus on the FX thread.
        this.abrindoTela();
        this.ativandoTela();
    }  
    /**
     * Expects a JSON object with the five arrays read below. getJSONArray throws JSONException if
     * a key is missing or not an array, and any arrays stored before that point remain set. The
     * combos are not rebuilt here; only the client selection is cleared and the client field
     * refreshed.
     */
    public void dadosRetornoOptions(String retorno) {
        JSONObject resposta = new JSONObject(retorno);
        
        this.dadosMov.setArrCentros_custo(resposta.getJSONArray("centros_custo"));
        this.dadosMov.setArrDre_receitas(resposta.getJSONArray("dre_receitas"));
        this.dadosMov.setArrFormas_pgto(resposta.getJSONArray("formas_pgto"));
        this.dadosMov.setArrPermissoes(resposta.getJSONArray("permissoes"));
        this.dadosMov.setArrTipos_receitas(resposta.getJSONArray("tipos_receitas"));
        
        this.removerClienteFornecedorDaPesquisa();
    }  
    /**
     * exibirCamposNecessarios runs only when popularOsCombobox returns true, because it reads the
     * movement type value that population sets. Right after population that value is the
     * placeholder, so the Cliente/Fornecedor combo ends up enabled with the generic title.
     */
    public void abrindoTela(){
        this.esconderAlertas();
        if(this.popularOsCombobox()){
            this.exibirCamposNecessarios();
        }
        this.zerandoCamposValor();
    } 
    /**
     * Writes the literal zeroed text that the focus listeners compare against when deciding
     * whether to select all on entry.
     */
    public void zerandoCamposValor(){
        this.textFieldDesconto.setText("R$ 0,00");
        this.textFieldValorJuros.setText("R$ 0,00");
        this.textFieldValorOrigem.setText("R$ 0,00");
        this.textFieldValorTotal.setText("R$ 0,00");
        this.textFieldValorMulta.setText("R$ 0,00");
    }
    /**
     * A stored code above zero means a client or supplier is selected. In that case the text field
     * is locked so the name cannot be edited; otherwise it is enabled for typing a search term.
     * All of this is deferred, so callers see the change only after the FX thread runs it.
     */
    public void ativandoTela() {
        Platform.runLater(() -> {
             if(this.dadosCR.getCodClienteFornecedorSelecionado() > 0){
                this.textFieldCliente.setDisable(true);
             } else{
                 this.textFieldCliente.setDisable(false);
             } 
               
             // The field always shows the stored name, so after the selection is cleared it shows
             // whatever name the cleared state holds.
             this.textFieldCliente.setText(this.dadosCR.getNomeClienteFornecedorSelecionado());                
             this.comboBoxTipoMovimentacao.requestFocus();
        });
    } 
    
    public void selecionarConteudoDoCampo(TextField campo){
        campo.selectAll();
    }
    
    /**
     * Passes an empty string to each alert setter, which hides its label. The updates are queued
     * on the FX thread, not applied at once.
     */
    public void esconderAlertas(){
        this.alertaClassificacaoDRE("");
        this.alertaCliente("");
        this.alertaDocumento("");
        this.alertaFormaPagamento("");
        this.alertaTipoMovimentacao("");
        this.alertaValorOrigem("");
        this.alertaValorTotal("");
    }
    /**
     * Normalizes one money field. The text is stripped to a string BigDecimal can parse, and the
     * parsed value is written back through formatarDinheiro.
     */
    public void formatarValorDoCampo(TextField campo){
        try {
            String valor = this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(campo.getText());

            // An empty stripped result, such as a field the user cleared, becomes 0, so the field
            // shows the formatted zero instead of failing to parse.
            if (valor.isEmpty()) {
                valor = "0";
            }

            campo.setText(this.util.formatarDinheiro(new BigDecimal(valor)));
        } catch (NumberFormatException ex) {
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Informe apenas valores numéricos nos campos de valor !");
            campo.setText(this.util.formatarDinheiro(BigDecimal.valueOf(0)));
        }
    }
    
    /**
     * Each alert setter shows its label only for non-blank text, so an empty or whitespace-only
     * string both clears and hides it. The change runs later on the FX thread, which also makes
     * these setters callable from background threads.
     */
    public void alertaTipoMovimentacao(String alerta){
        Platform.runLater(() -> {
            this.labelAlertaTipoMovimentacao.setText(alerta);
            this.labelAlertaTipoMovimentacao.setVisible(!alerta.isBlank());
        });  
    }
    public void alertaClassificacaoDRE(String alerta){
        Platform.runLater(() -> {
            this.labelAlertaClassificacaoDRE.setText(alerta);
            this.labelAlertaClassificacaoDRE.setVisible(!alerta.isBlank());
        });
    }
    public void alertaCliente(String alerta){
        Platform.runLater(() -> {
            this.labelAlertaCliente.setText(alerta);
            this.labelAlertaCliente.setVisible(!alerta.isBlank());
        });
    }
    public void alertaDocumento(String alerta){
        Platform.runLater(() -> {
            this.labelAlertaDocumento.setText(alerta);
            this.labelAlertaDocumento.setVisible(!alerta.isBlank());
        });
    }
    public void alertaFormaPagamento(String alerta){
        Platform.runLater(() -> {
            this.labelAlertaFormaPagamento.setText(alerta);
            this.labelAlertaFormaPagamento.setVisible(!alerta.isBlank());
        });
    }
    public void alertaValorTotal(String alerta){
        Platform.runLater(() -> {
            this.labelAlertaValorTotal.setText(alerta);
            this.labelAlertaValorTotal.setVisible(!alerta.isBlank());
        });
    }
    public void alertaValorOrigem(String alerta){
        Platform.runLater(() -> {
            this.labelAlertaValorOrigem.setText(alerta);
            this.labelAlertaValorOrigem.setVisible(!alerta.isBlank());
        });
    }
    
    /* ABRIR PESQUISA CLIENTE OU FORNECEDOR */
    @FXML
    public void abrirPesquisaClienteFornecedor(){
        // The current combo label is saved for the pop-up titles, and the screen id tells the
        // shared search code which screen opened it. The pop-up's title is set and the pop-up is
        // shown before its table and buttons are adjusted.
        PopUpTelaPesquisarClienteOuConveniadoController telaPesquisaCliente = new PopUpTelaPesquisarClienteOuConveniadoController();
        Platform.runLater(() -> {
            pesquisaClienteOuFornecedor = this.comboBoxClienteFornecedor.getValue().toString();
            
            dadosCR.setIdTelaAtual("telaNovaMovimentacaoCR");
            telaPesquisaCliente.getPesquisarClienteOuConveniadoEXE();
            PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CR - Pesquisa "+ pesquisaClienteOuFornecedor);
            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            ((TableColumn) telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().get(0)).setText("Cliente");
            // When the client field already holds text, that text is trimmed and used as the
            // search term. The search itself runs on a new thread, so the FX thread is not held up
            // by it.
            if (!this.textFieldCliente.getText().isBlank()) {
                PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setIdTextFieldPesquisaCliente(this.textFieldCliente.getText().trim());
                new Thread(() -> {
                    telaPesquisaCliente.pesquisarCliente();
                }).start();
            }
            // The new-client and edit buttons are disabled and hidden, so from this screen the
            // pop-up only offers picking an existing entry.
            telaPesquisaCliente.getButtonNovoCliente().setDisable(true);
            telaPesquisaCliente.getButtonNovoCliente().setVisible(false);
            telaPesquisaCliente.getButtonEditarSelecionado().setDisable(true);
            telaPesquisaCliente.getButtonEditarSelecionado().setVisible(false);
        });
    }   
    @FXML
    public void deletarClienteSelecionado(){
        System.out.println("entrou no deletarClienteSelecionado");
        Platform.runLater(() -> {
            if(this.dadosCR.getCodClienteFornecedorSelecionado() > 0){
                
                // This nested runLater queues the title change after the current FX task, so it
                // runs after the removal thread below has been started.
                Platform.runLater(() -> {
                    PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE();
                    PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CR - Pesquisa "+ pesquisaClienteOuFornecedor);
                });                   
                    this.dadosCR.setIdTelaAtual("telaNovaMovimentacaoCR");
                    new Thread(() -> {
                        PopUpTelaPesquisarClienteOuConveniadoController
                                .getPesquisarClienteOuConveniadoEXE()
                                .removerClienteOuConveniadoInformadoNaVenda();
                    }).start();
            }else{
                this.textFieldCliente.setText("");
                this.textFieldCliente.setDisable(false);
            }  
        });
    }    
    /**
     * Static, so code without a reference to this controller can refresh the form. It reads the
     * static DadosContas_A_Receber getters and writes through the static control copies, so
     * initialize must have run first. Both branches send focus back to the movement type combo.
     */
    public static void setarClienteFornecedorSelecionado(){        
        Platform.runLater(() -> {
            // The same static getter that the instance calls in ativandoTela, so both read the one
            // shared selection.
            if(DadosContas_A_Receber.getCodClienteFornecedorSelecionado() > 0){
                textFieldCliente.setText(DadosContas_A_Receber.getNomeClienteFornecedorSelecionado());
                textFieldCliente.setDisable(true);
                comboBoxTipoMovimentacao.requestFocus();
            }else{
                textFieldCliente.setText("");
                textFieldCliente.setDisable(false);
                comboBoxTipoMovimentacao.requestFocus();
            }
        });
    }    
    /**
     * Changing between Cliente and Fornecedor discards any selected entry, so an entry picked
     * under the previous kind is not carried over.
     */
    public void mudarPesquisaParaClienteOuFornecedor(){
        removerClienteFornecedorDaPesquisa();
    }    
    /**
     * Clears the stored selection, then refreshes the client field through ativandoTela, which
     * reads the cleared state.
     */
    public void removerClienteFornecedorDaPesquisa(){
        this.dadosCR.zerarDadosClienteFornecedorSelecionado();
        this.ativandoTela();
    }        
    @FXML
    public void exibirCamposNecessarios(){
        if(this.comboBoxTipoMovimentacao.getValue().equals("Crédito Clientes")){
            this.labelInformacoesCreditoCliente.setVisible(true);
            this.labelTituloClienteFornecedor.setText("Cliente*");
            /* Se havia um fornecedor selecionado, descarta-o antes de fixar "Cliente" */
            if(this.comboBoxClienteFornecedor.getSelectionModel().getSelectedIndex() == 1){
                this.removerClienteFornecedorDaPesquisa();
            }
            this.comboBoxClienteFornecedor.setValue(this.comboBoxClienteFornecedor.getItems().get(0));
            this.comboBoxClienteFornecedor.setDisable(true);
            
        }else{
            this.labelInformacoesCreditoCliente.setVisible(false);
            this.labelTituloClienteFornecedor.setText("Cliente / Fornecedor");
            this.comboBoxClienteFornecedor.setDisable(false);  
        }
    } 
    
    /**
     * The && chain stops at the first populator that returns false. Every populator shown here
     * returns true, so all five run in order and the result is true.
     */
    public boolean popularOsCombobox(){
        if(this.popularComboboxTipoMovimentacao() 
                && this.popularComboboxFormasPagamento()
                && this.popularComboboxClassificacaoDRE()
                && this.popularComboboxCentroDeCusto()
                && this.popularComboboxClienteForncedor()){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Rebuilds the list from scratch with a placeholder at index 0, which validaCamposObrigatorios
     * treats as nothing chosen. It then appends each entry's nome; getString throws if an entry
     * lacks that key.
     */
    public boolean popularComboboxTipoMovimentacao(){
        ComboBox comboBoxModel = comboBoxTipoMovimentacao;
        String nome;
        JSONArray arrDados;
        comboBoxModel.getItems().clear();
        comboBoxModel.getItems().add("Selecione");
        
        arrDados = this.dadosMov.getArrTipos_receitas();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            nome = dados.getString("nome");
            comboBoxModel.getItems().add(nome);
        }
        // The placeholder is selected last, so a newly opened form starts with no movement type
        // chosen.
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        
        return true;
    }
    /**
     * Same pattern as the type combo; validation rejects index 0, the Selecione placeholder.
     */
    public boolean popularComboboxFormasPagamento(){
        ComboBox comboBoxModel = comboBoxFormaPagamento;
        String nome;
        JSONArray arrDados;
        comboBoxModel.getItems().clear();
        comboBoxModel.getItems().add("Selecione");
        
        arrDados = this.dadosMov.getArrFormas_pgto();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            nome = dados.getString("nome");
            comboBoxModel.getItems().add(nome);
        }
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        
        return true;
    }    
    /**
     * Same pattern for the DRE combo. Validation rejects it by comparing the value text with
     * "Selecione", not by index.
     */
    public boolean popularComboboxClassificacaoDRE(){
        ComboBox comboBoxModel = comboBoxClassificacaoDRE;
        String nome;
        JSONArray arrDados;
        comboBoxModel.getItems().clear();
        comboBoxModel.getItems().add("Selecione");
        
        arrDados = this.dadosMov.getArrDre_receitas();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            nome = dados.getString("nome");
            comboBoxModel.getItems().add(nome);
        }
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        
        return true;
    }
    /**
     * The placeholder here is "Nenhum", and validation never checks this combo, so a cost centre
     * is optional. Its label is still passed to recuperaCodCentroDeCusto when the payload is
     * built.
     */
    public boolean popularComboboxCentroDeCusto(){
        ComboBox comboBoxModel = comboBoxCentroDeCusto;
        String nome;
        JSONArray arrDados;
        comboBoxModel.getItems().clear();
        comboBoxModel.getItems().add("Nenhum");
        
        arrDados = this.dadosMov.getArrCentros_custo();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            nome = dados.getString("nome");
            comboBoxModel.getItems().add(nome);
        }
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        
        return true;
    }
    /**
     * Two fixed items whose positions matter: exibirCamposNecessarios treats index 1 as Fornecedor
     * and forces index 0.
     */
    public boolean popularComboboxClienteForncedor(){
        ComboBox comboBoxModel = comboBoxClienteFornecedor;
        comboBoxModel.getItems().clear();
        comboBoxModel.getItems().add("Cliente");
        comboBoxModel.getItems().add("Fornecedor");
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        
        return true;
    }
     
    @FXML
    public void calculaValorTotal(){    
        BigDecimal valor_origem = new BigDecimal((this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorOrigem.getText()).isBlank() ? "0": this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorOrigem.getText())))
                                    .setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_desconto = new BigDecimal((this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldDesconto.getText()).isBlank() ? "0": this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldDesconto.getText())))
                                    .setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_juros = new BigDecimal((this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorJuros.getText()).isBlank() ? "0": this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorJuros.getText())))
                                    .setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_multa = new BigDecimal((this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorMulta.getText()).isBlank() ? "0": this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorMulta.getText())))
                                    .setScale(2, RoundingMode.HALF_UP);
        BigDecimal valor_total = valor_origem.add(valor_juros).add(valor_multa).subtract(valor_desconto)
                                    .setScale(2, RoundingMode.HALF_UP);
        
        this.textFieldValorTotal.setText(this.util.formatarDinheiro(valor_total));
    }
    
    /**
     * Hides all alerts first, then runs every check without stopping at the first failure, so the
     * user sees every missing field at once. cont counts the failures, and the form is valid only
     * when it stays 0.
     */
    public boolean validaCamposObrigatorios(){
        this.esconderAlertas();
        int cont =0;
        /* CAMPO OBRIGATORIO: TIPO DE MOVIMENTAÇÃO */
        if(this.comboBoxTipoMovimentacao.getSelectionModel().getSelectedIndex() == 0){
            this.alertaTipoMovimentacao("Campo Obrigatório");
            cont++;
        }else{
            this.alertaTipoMovimentacao("");
        }
        
        /* CAMPO OBRIGATORIO: CLIENTE */
        if(this.comboBoxTipoMovimentacao.getValue().equals("Crédito Clientes")){
            if(this.textFieldCliente.getText().isEmpty()){
                this.alertaCliente("Campo Obrigatório!");
                cont++; 
            }
        }else{
            this.alertaCliente("");
        }
        
        /* CAMPO OBRIGATORIO: DOCUMENTO */
        if(this.textFieldDocumento.getText().trim().isEmpty()){
            this.alertaDocumento("Campo Obrigatório");
            cont++; 
        }else{
            this.alertaDocumento("");
        }
        
        /* CAMPO OBRIGATORIO: FORMA DE PAGAMENTO */
        if(this.comboBoxFormaPagamento.getSelectionModel().getSelectedIndex() == 0){
            this.alertaFormaPagamento("Campo Obrigatório");
            cont++;
        }else{
            this.alertaFormaPagamento("");
        }
        
        /* CAMPO OBRIGATORIO: CLASSIFICAÇÃO DRE */
        if(this.comboBoxClassificacaoDRE.getValue().toString().equals("Selecione")){
            this.alertaClassificacaoDRE("Campo Obrigatório");
            cont++;
        }else{
            this.alertaClassificacaoDRE("");
        }
         
        /* CAMPO OBRIGATORIO: VALOR ORIGEM DEVE SER MAIOR QUE ZERO*/
        String valorOrigem;
        // A blank field counts as 0. compareTo returning 1 means strictly greater than zero, so an
        // origin of 0,00 raises the alert.
        valorOrigem = (this.textFieldValorOrigem.getText().isBlank() ? "0" 
                : this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorOrigem.getText()));
        if(new BigDecimal(valorOrigem).compareTo(BigDecimal.ZERO) == 1 && !valorOrigem.isEmpty()) {            
            this.alertaValorOrigem("");
        }else{
            this.alertaValorOrigem("Campo Obrigatório");
            cont++;
        }
        
        /* CAMPO OBRIGATORIO: VALOR TOTAL DEVE SER MAIOR QUE ZERO*/
        String valorTotal;
        // Reads the displayed total instead of recomputing it, so it reflects the last
        // calculaValorTotal run. With origin 50.00 and discount 60.00 the total is −10.00, and
        // this check fails even though the origin check passes.
        valorTotal = (this.textFieldValorTotal.getText().isBlank() ? "0" 
                : this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorTotal.getText()));
        if(new BigDecimal(valorTotal).compareTo(BigDecimal.ZERO) != 1){            
            this.alertaValorTotal("O valor total da movimentação precisa ser maior que ZERO !");
            cont++;
        }else{
            this.alertaValorTotal("");
        }
        
        return cont==0;
    }   
    /**
     * Assumes validation has passed. Combo labels are turned into codes by dadosMov lookups, the
     * client code and name come from the stored selection, and every amount is parsed from field
     * text at two decimals. Unparsable text throws NumberFormatException, which salvarMovimentacao
     * catches.
     */
    public JSONObject prepararDadosParaSalvar(){
            // tipo is always 1, and salvarMovimentacao reads it back from the payload to pass to
            // the post call.
            int tipo=1;
            int tipo_mov=this.dadosMov.recuperaCodTiposReceitas(this.comboBoxTipoMovimentacao.getValue().toString());
            // eh_cliente comes only from the Cliente/Fornecedor label, whatever code is stored in
            // cod_cliente.
            boolean eh_cliente=this.dadosMov.ehCliente(this.comboBoxClienteFornecedor.getValue().toString());
            int cod_cliente=this.dadosCR.getCodClienteFornecedorSelecionado();
            String cliente_fornecedor=this.dadosCR.getNomeClienteFornecedorSelecionado();
        System.out.println(" this.textFieldDocumento.: "+this.textFieldDocumento);
            String documento=this.textFieldDocumento.getText().trim();
            int forma_pgto=this.dadosMov.recuperaCodFormaPagamento(this.comboBoxFormaPagamento.getValue().toString());
            int cod_dre=this.dadosMov.recuperaCodDreReceitas(this.comboBoxClassificacaoDRE.getValue().toString());
            int cod_centro_custo=this.dadosMov.recuperaCodCentroDeCusto(this.comboBoxCentroDeCusto.getValue().toString());
            BigDecimal valor_origem = new BigDecimal(this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorOrigem.getText())).setScale(2, RoundingMode.HALF_UP);
            BigDecimal valor_desconto = new BigDecimal(this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldDesconto.getText())).setScale(2, RoundingMode.HALF_UP);
            BigDecimal valor_juros = new BigDecimal(this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorJuros.getText())).setScale(2, RoundingMode.HALF_UP);
            BigDecimal valor_multa = new BigDecimal(this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorMulta.getText())).setScale(2, RoundingMode.HALF_UP);
            // valor is parsed from the displayed total, not summed again here, so it matches what
            // validation checked.
            BigDecimal valor = new BigDecimal(this.util.removerCaracteresEspeciaisParaDinheiroBigDecimal(this.textFieldValorTotal.getText())).setScale(2, RoundingMode.HALF_UP);
         
            // These keys form the request body; the amounts are put in as BigDecimal values with
            // scale 2.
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
    @FXML
    public void salvarMovimentacao(){
        // When validation fails nothing is sent; the queued alerts show why.
        if(this.validaCamposObrigatorios()){
            
            try {
                
                JSONObject objEnviar = this.prepararDadosParaSalvar();
                // The reply must be JSON with a boolean sucesso and a string mensagem. A missing
                // key or a non-JSON reply throws and ends in the catch below.
                String resposta = this.comNuv.postGestaoNovaMovimentacaoPDV(objEnviar.getInt("tipo"), objEnviar);
                
                JSONObject retorno = new JSONObject(resposta);
                boolean sucesso = retorno.getBoolean("sucesso");
                String mensagem = retorno.getString("mensagem");
                
                // On success the message is shown, then abrirCR_NovaMovimentacao is called on a
                // new ContasAReceberEXE. On failure only the server's message is shown, and the
                // form keeps what was entered.
                if(sucesso){
                   App.showAlert(Alert.AlertType.INFORMATION, "", mensagem); 
                   ContasAReceberEXE crexe = new ContasAReceberEXE();
                   crexe.abrirCR_NovaMovimentacao();
                }else{
                    App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
                }
                
            } catch (Exception ex) {
                // Any exception from preparing, posting or parsing is logged with its stack trace
                // split one frame per line. The user then gets a generic retry message instead of
                // the raw error.
                RepositorioArquivos representaErro = new RepositorioArquivos();
                representaErro.gravaErro("Erro: " + ex + 
                                         "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));            
                App.showAlert(Alert.AlertType.ERROR, "Atenção!", "Não foi possível salvar a movimentação. Tente novamente.");
            }
            
        }
    }
}
