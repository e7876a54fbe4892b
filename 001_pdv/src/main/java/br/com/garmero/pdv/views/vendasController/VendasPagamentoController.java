/*
 * Drives the payment step of a sale on a JavaFX screen, building a single
 * VendasPagamentoControllerEXE from the injected controls and handing it nearly every action.
 * initialize must create that object before anything uses it, then opens the payments, records the
 * current screen, and wires keyboard shortcuts, focus highlights and a custom TAB order. The order
 * fields keep that TAB order: client, conveniado, offline checkbox, complemento, the payment
 * buttons, the payments table, then the operator combo. State is shared through the static EXE
 * reference, the order data in DadosPedidoEmAndamento and the flags in DadosConfiguracoes, which
 * also decide whether the conveniado, complemento and offline-receipt controls are shown or
 * collapsed.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.vendasController.EXE.VendasPagamentoControllerEXE;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class VendasPagamentoController implements Initializable {

    /**
     * The FXMLLoader injects these fields by matching fx:id, and they stay null until just before
     * initialize runs; they are all passed on to the EXE constructor.
     */
    @FXML
    private TextField idTextFieldPesquisarCliente;
    @FXML
    private Button idButtonPesquisarCliente;
    @FXML
    private Label idLabelAlertaCliente;
    @FXML
    private Label idLabelTituloCreditoCliente;
    @FXML
    private Label idLabelCreditoClienteTituloDisponivel;
    @FXML
    private Label idLabelCreditoClienteValorDisponivel;
    @FXML
    private Label idLabelCreditoClienteTituloUtilizado;
    @FXML
    private Label idLabelCreditoClienteValorUtilizado;
    @FXML
    private Label idLabelValorAvista;
    @FXML
    private Label idLabelTituloValorCrediarioBoleto;
    @FXML
    private Label idLabelValorCrediarioBoleto;
    @FXML
    private TextField idTextFieldPesquisarConveniado;
    @FXML
    private Button idButtonPesquisarConveniado;
    @FXML
    private CheckBox idCheckBoxHabilitarRecebimentoOffline;
    @FXML
    private TextField idTextFieldComplemento;
    @FXML
    private Button idButtonCredito;
    @FXML
    private Button idButtonDinheiro;
    @FXML
    private Button idButtonDebito;
    @FXML
    private Button idButtonCrediario;
    @FXML
    private Button idButtonPix;
    @FXML
    private Button idButtonOutro;
    @FXML
    private Button idButtonExcluirTodosOsPagamentos;
    /**
     * Each row of the payments table is a JSONObject holding one payment; the table and its five
     * columns are passed to the EXE, which manages them.
     */
    @FXML
    private TableView<JSONObject> idTableViewPagamentos;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPagamento;
    @FXML
    private TableColumn<JSONObject, String> idC2Data;
    @FXML
    private TableColumn<JSONObject, String> idC3Valor;
    @FXML
    private TableColumn<JSONObject, String> idC4Bandeira;
    @FXML
    private TableColumn<JSONObject, Boolean> idC5Tef;
    @FXML
    private Label idLabelValorSubTotal;
    @FXML
    private Label idLabelValorRecebido;
    @FXML
    private Label idLabelTituloFaltaReceberOuTroco;
    @FXML
    private Label idLabelFaltaReceberOuTroco;
    @FXML
    private Label idLabelTituloPesquisarConveniado;
    /**
     * The ComboBox is declared without a type argument, so its items are not type-checked here.
     */
    @FXML
    private ComboBox idComboBoxSelecionarOperador;
    @FXML
    private Button idButtonCancelarVenda;
    @FXML
    private Button idButtonSalvarVenda;
    @FXML
    private Button idButtonVoltarEtapa;
    @FXML
    private Button idButtonFinalizarVenda;
    @FXML
    private VBox idVBoxComplemento;
    /**
     * These two VBoxes wrap the conveniado search field and its button, and exibirConveniado
     * collapses or restores their widths.
     */
    @FXML
    private VBox idVboxTextFieldPesquisarConveniado, idVboxButtonPesquisarConveniado;
    /**
     * This row holds both the conveniado search and the offline-receipt checkbox, and
     * exibirHabilitarRecebimentoOffline sets its height from which of the two are enabled.
     */
    @FXML
    private HBox idHBoxConveniadoERecebimentoOffline;

    /**
     * These helper buttons are created in initialize and not added to any layout here; they exist
     * so that App.setAtalhoComALT can bind a shortcut to them, and firing one runs the focus or
     * table action set in initialize.
     */
    Button buttonFocoCliente;
    Button buttonFocoConveniado;
    Button buttonFocoComplemento;
    Button buttonFocoUsuarioVendedor;
    Button buttonDelete;
    Button buttonCliqueTable;

    /**
     * Static so other classes can reach the payment logic through getVendasPagamentoExe; each
     * initialize replaces it, so it refers to the screen loaded most recently.
     */
    private static VendasPagamentoControllerEXE vendasPagamentoExe;

    // getter
    public static VendasPagamentoControllerEXE getVendasPagamentoExe() {
        return vendasPagamentoExe;
    }

    /**
     * One popup controller instance is reused for both client and conveniado searches, and the
     * title set before each show tells the two apart.
     */
    private final PopUpTelaPesquisarClienteOuConveniadoController popPesquisaClienteOuConv = new PopUpTelaPesquisarClienteOuConveniadoController();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Must run first, because abrirPagamentos and every handler dereference the static
        // vendasPagamentoExe; if the order were swapped, the first load would throw
        // NullPointerException and later loads would act on the previous screen's controls.
        inicializaVendasPagamentosControllerEXE();  // instanciando os objetos da classe EXE

        abrirPagamentos();  // abrindo a venda

        // Marks this screen as the current one in the shared order state.
        DadosPedidoEmAndamento.setIdTelaAtual("TelaVendasPagamentos");

        buttonFocoCliente = new Button();
        buttonFocoConveniado = new Button();
        buttonFocoComplemento = new Button();
        buttonFocoUsuarioVendedor = new Button();
        buttonDelete = new Button();
        buttonCliqueTable = new Button();

        // Each hidden button's action runs a focus or table method, so a shortcut that fires the
        // button moves the focus.
        buttonFocoCliente.setOnAction(eh -> this.botaoRequestFocusCliente());
        buttonFocoConveniado.setOnAction(eh -> this.botaoRequestFocusConveniado());
        buttonFocoComplemento.setOnAction(eh -> this.botaoRequestFocusComplemento());
        buttonFocoUsuarioVendedor.setOnAction(eh -> this.botaoRequestFocusUsuarioVendedor());
        buttonDelete.setOnAction(eh -> this.removerLinhaSelecionada());
        buttonCliqueTable.setOnAction(eh -> this.cliqueTable());

        //pressionar os botões com atalho 
        App.getScene().getAccelerators().clear();

        // ALT+1 to ALT+6 trigger the payment buttons in the order cash, PIX, debit, credit,
        // crediario, other; ALT+Q cancels and ALT+D removes all payments.
        App.setAtalhoComALT(idButtonDinheiro, KeyCode.DIGIT1);
        App.setAtalhoComALT(idButtonPix, KeyCode.DIGIT2);
        App.setAtalhoComALT(idButtonDebito, KeyCode.DIGIT3);
        App.setAtalhoComALT(idButtonCredito, KeyCode.DIGIT4);
        App.setAtalhoComALT(idButtonCrediario, KeyCode.DIGIT5);
        App.setAtalhoComALT(idButtonOutro, KeyCode.DIGIT6);
        App.setAtalhoComALT(idButtonCancelarVenda, KeyCode.Q);
        // ALT+F3 and ALT+F7 only move the focus, while plain F3 and F7, registered below, fire the
        // search buttons.
        App.setAtalhoComALT(buttonFocoCliente, KeyCode.F3);
        App.setAtalhoComALT(buttonFocoConveniado, KeyCode.F7);
        App.setAtalhoComALT(buttonFocoComplemento, KeyCode.I);
        App.setAtalhoComALT(buttonFocoUsuarioVendedor, KeyCode.U);
        App.setAtalhoComALT(idButtonExcluirTodosOsPagamentos, KeyCode.D);
        App.setAtalhoComCTRL(idButtonSalvarVenda, KeyCode.S);

        // Function keys without a modifier: F9 finishes the sale, F8 goes back a step, F3 and F7
        // search, and F2 toggles the offline checkbox.
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F9), idButtonFinalizarVenda::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F8), idButtonVoltarEtapa::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), idButtonPesquisarCliente::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F7), idButtonPesquisarConveniado::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F2), idCheckBoxHabilitarRecebimentoOffline::fire);

        // The same pattern is repeated for the table and each payment button: a drop shadow while
        // the control has focus, and the style is cleared when focus leaves.
        idComboBoxSelecionarOperador.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idComboBoxSelecionarOperador.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idComboBoxSelecionarOperador.setStyle("");
            }
        });

        idTableViewPagamentos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idTableViewPagamentos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                // Runs cliqueTable, which selects the first row only when nothing is selected, so
                // an existing selection is kept.
                buttonCliqueTable.fire();   // selecionando a primeira linha, por padrão.  Se não tiver linha tb tem que funcionar
                // Each time the table gains focus, this replaces the TAB-only key handler
                // installed further down with one that also handles DELETE, so that handler is
                // only in effect until the first focus.
                idTableViewPagamentos.setOnKeyPressed(event -> {

                    // DELETE removes the selected payment through the EXE, and TAB sends focus to
                    // the operator combo.
                    if (event.getCode() == KeyCode.DELETE) {
                        this.removerLinhaSelecionada();
                    } else if (event.getCode() == KeyCode.TAB) {
                        // The focus request is deferred with runLater so it runs after the current
                        // key event is processed, and the default TAB traversal does not override
                        // it.
                        Platform.runLater(() -> {
                            idComboBoxSelecionarOperador.requestFocus();
                        });
                    }

                });
            } else {
                idTableViewPagamentos.setStyle("");
            }
        });

        idButtonCredito.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idButtonCredito.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idButtonCredito.setStyle("");
            }
        });

        idButtonDinheiro.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idButtonDinheiro.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idButtonDinheiro.setStyle("");
            }
        });

        idButtonDebito.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idButtonDebito.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idButtonDebito.setStyle("");
            }
        });

        idButtonCrediario.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idButtonCrediario.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idButtonCrediario.setStyle("");
            }
        });

        idButtonPix.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idButtonPix.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idButtonPix.setStyle("");
            }
        });

        idButtonOutro.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idButtonOutro.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idButtonOutro.setStyle("");
            }
        });

        // programa o TAB do TextField de pesquisa de cliente
        idTextFieldPesquisarCliente.setOnKeyPressed((KeyEvent event) -> {
            // TAB moves to the next visible field among conveniado, complemento and the credit
            // button, then validates the typed CPF/CNPJ at once; the focus change itself happens
            // later.
            if (event.getCode() == KeyCode.TAB) {
                if (idTextFieldPesquisarConveniado.isVisible()) {
                    Platform.runLater(() -> idTextFieldPesquisarConveniado.requestFocus());
                } else if (idTextFieldComplemento.isVisible()) {
                    Platform.runLater(() -> idTextFieldComplemento.requestFocus());
                } else {
                    Platform.runLater(() -> idButtonCredito.requestFocus());
                }
                this.validaCpfCnpj();
            }
        });

        // programa o TAB do TextField de pesquisa de conveniado
        idTextFieldPesquisarConveniado.setOnKeyPressed((KeyEvent event) -> {
            // TAB goes to the offline checkbox if it is visible, otherwise to the complemento,
            // otherwise to the credit button.
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    if (idCheckBoxHabilitarRecebimentoOffline.isVisible()) {
                        idCheckBoxHabilitarRecebimentoOffline.requestFocus();
                    } else if (idTextFieldComplemento.isVisible()) {
                        idTextFieldComplemento.requestFocus();
                    } else {
                        Platform.runLater(() -> idButtonCredito.requestFocus());
                    }
                });
            }
        });

        // programa o TAB do CheckBOx recebimento offline
        idCheckBoxHabilitarRecebimentoOffline.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {
                // TAB always goes to the complemento, whether or not it is visible.
                Platform.runLater(() -> idTextFieldComplemento.requestFocus());
            }
        });

        // programa o TAB do TextField do complemento
        idTextFieldComplemento.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.TAB) {

                Platform.runLater(() -> {
                    idButtonCredito.requestFocus();
                });
            }
        });

        // FOCUS NO BOTÃO OUTROS
        idButtonOutro.setOnKeyPressed((KeyEvent event) -> {
            // The "other" button is the last payment button, so TAB continues to the payments
            // table.
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> {
                    idTableViewPagamentos.requestFocus();
                });
            }
        });

        // FOCUS NO IDTABLEVIEW
        idTableViewPagamentos.setOnKeyPressed((KeyEvent event) -> {
            // The initial TAB handler for the table; the focus listener above replaces it once the
            // table first gets focus.
            if (event.getCode() == KeyCode.TAB) {

                Platform.runLater(() -> {
                    idComboBoxSelecionarOperador.requestFocus();
                });
            }
        });

        // programa o TAB do combobox de operador
        idComboBoxSelecionarOperador.setOnKeyPressed((KeyEvent event) -> {

            // TAB wraps back to the customer area, choosing the field after whatever is already
            // filled in.
            if (event.getCode() == KeyCode.TAB) {

                Platform.runLater(() -> {

                    // A client counts as chosen when its code is above 0 or a CPF/CNPJ is stored;
                    // for example, code 0 and an empty CPF/CNPJ send focus back to the client
                    // field.
                    if (DadosPedidoEmAndamento.getCodCliente() > 0
                            || !DadosPedidoEmAndamento.getCpf_cnpj().equalsIgnoreCase("")) {

                        idTextFieldPesquisarConveniado.requestFocus();

                        if (DadosPedidoEmAndamento.getCodConveniado() > 0) {
                            // When a conveniado is also chosen, this second request overrides the
                            // first, so focus lands on the complemento.
                            idTextFieldComplemento.requestFocus();
                        }

                    } else {
                        idTextFieldPesquisarCliente.requestFocus();
                    }

                });
            }
        });

        idTableViewPagamentos.setOnMouseClicked((event -> {

            // Clique duplo do mouse executa ação
            if (event.getClickCount() == 2) {
                // A double click hands editing to the EXE; a single click only changes the
                // selection.
                vendasPagamentoExe.editarPagamentoDaVenda();
                System.out.println("clicou 2 vezes");
            }
        }));

        //pressionar os botões com atalho 
        App.getScene().getAccelerators().clear();

        App.setAtalhoComALT(idButtonDinheiro, KeyCode.DIGIT1);
        App.setAtalhoComALT(idButtonPix, KeyCode.DIGIT2);
        App.setAtalhoComALT(idButtonDebito, KeyCode.DIGIT3);
        App.setAtalhoComALT(idButtonCredito, KeyCode.DIGIT4);
        App.setAtalhoComALT(idButtonCrediario, KeyCode.DIGIT5);
        App.setAtalhoComALT(idButtonOutro, KeyCode.DIGIT6);
        App.setAtalhoComALT(idButtonCancelarVenda, KeyCode.Q);
        App.setAtalhoComALT(buttonFocoCliente, KeyCode.F3);
        App.setAtalhoComALT(buttonFocoConveniado, KeyCode.F7);
        App.setAtalhoComALT(buttonFocoComplemento, KeyCode.I);
        App.setAtalhoComALT(buttonFocoUsuarioVendedor, KeyCode.U);
        App.setAtalhoComALT(idButtonExcluirTodosOsPagamentos, KeyCode.D);
        App.setAtalhoComCTRL(idButtonSalvarVenda, KeyCode.S);

        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F9), idButtonFinalizarVenda::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F8), idButtonVoltarEtapa::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), idButtonPesquisarCliente::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F7), idButtonPesquisarConveniado::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F2), idCheckBoxHabilitarRecebimentoOffline::fire);
        App.atalhosTopBar();
    }

    public void inicializaVendasPagamentosControllerEXE() {

        // The arguments are matched by position, so this list must follow the EXE constructor's
        // parameter order exactly; a swap between two controls of the same type would still
        // compile.
        VendasPagamentoController.vendasPagamentoExe = new VendasPagamentoControllerEXE(idTextFieldPesquisarCliente,
                idButtonPesquisarCliente,
                idLabelAlertaCliente,
                idLabelTituloCreditoCliente,
                idLabelCreditoClienteTituloDisponivel,
                idLabelCreditoClienteValorDisponivel,
                idLabelCreditoClienteTituloUtilizado,
                idLabelCreditoClienteValorUtilizado,
                idLabelValorAvista,
                idLabelTituloValorCrediarioBoleto,
                idLabelValorCrediarioBoleto,
                idTextFieldPesquisarConveniado,
                idButtonPesquisarConveniado,
                idCheckBoxHabilitarRecebimentoOffline,
                idTextFieldComplemento,
                idButtonCredito,
                idButtonDinheiro,
                idButtonDebito,
                idButtonCrediario,
                idButtonPix,
                idButtonOutro,
                idButtonExcluirTodosOsPagamentos,
                idTableViewPagamentos,
                idC1FormaPagamento,
                idC2Data,
                idC3Valor,
                idC4Bandeira,
                idC5Tef,
                idLabelValorSubTotal,
                idLabelValorRecebido,
                idLabelTituloFaltaReceberOuTroco,
                idLabelFaltaReceberOuTroco,
                idComboBoxSelecionarOperador,
                idButtonCancelarVenda,
                idButtonSalvarVenda,
                idButtonVoltarEtapa,
                idButtonFinalizarVenda);
        // These three calls run after the EXE exists and apply the configuration flags to the
        // layout.
        exibirComplemento();    // exibe ou não o idTextFieldComplemento
        exibirConveniado();     // exibe ou não o idTextFieldPesquisarConveniado e seu botão de pesquisar
        exibirHabilitarRecebimentoOffline();    // exibe ou não o idCheckBoxHabilitarRecebimentoOffline

    }

    public void exibirComplemento() {
        // Deferred with runLater, so it takes effect only after initialize returns.
        Platform.runLater(() -> {
            // se exibirComplemento=TRUE então coloca 41 caso contrário 0
            idVBoxComplemento.setPrefHeight(DadosConfiguracoes.isExibirComplemento() ? 41 : 0);
            idVBoxComplemento.setVisible(DadosConfiguracoes.isExibirComplemento()); // se exibirComplemento=TRUE então fica visivel o idTextFieldComplemento
            idVBoxComplemento.setDisable(!DadosConfiguracoes.isExibirComplemento()); // se exibirComplemento=True então nao é disable, caso contrário é disable
        });
    }

    public void exibirConveniado() {

        // When the conveniado search is off, each related control is shrunk to 0, disabled and
        // hidden, so the row collapses instead of leaving a gap.
        idButtonPesquisarConveniado.setPrefWidth(DadosConfiguracoes.isExibirPesquisaConveniado() ? 62 : 0);
        idButtonPesquisarConveniado.setDisable(!DadosConfiguracoes.isExibirPesquisaConveniado());
        idButtonPesquisarConveniado.setVisible(DadosConfiguracoes.isExibirPesquisaConveniado());

        idVboxButtonPesquisarConveniado.setPrefWidth(DadosConfiguracoes.isExibirPesquisaConveniado() ? 62 : 0);
        idVboxButtonPesquisarConveniado.setDisable(!DadosConfiguracoes.isExibirPesquisaConveniado());
        idVboxButtonPesquisarConveniado.setVisible(DadosConfiguracoes.isExibirPesquisaConveniado());
        // The 10-pixel right margin separates the button from the next control only while it is
        // shown.
        HBox.setMargin(idVboxButtonPesquisarConveniado, new Insets(0, DadosConfiguracoes.isExibirPesquisaConveniado() ? 10 : 0, 0, 0));

        // -1 is Region.USE_COMPUTED_SIZE, so the field sizes itself from its content and container
        // when shown.
        idTextFieldPesquisarConveniado.setMaxWidth(DadosConfiguracoes.isExibirPesquisaConveniado() ? -1 : 0);     // setPrefWidth(-1) ou setMaxWidth(-1) para ele pegar o tamanho total e largura de todo o contexto
        idTextFieldPesquisarConveniado.setDisable(!DadosConfiguracoes.isExibirPesquisaConveniado());
        idTextFieldPesquisarConveniado.setVisible(DadosConfiguracoes.isExibirPesquisaConveniado());

        // When shown, the wrapper is capped at 500 wide and its min and pref widths return to the
        // computed size (-1).
        idVboxTextFieldPesquisarConveniado.setMaxWidth(DadosConfiguracoes.isExibirPesquisaConveniado() ? 500 : 0);
        idVboxTextFieldPesquisarConveniado.setMinWidth(DadosConfiguracoes.isExibirPesquisaConveniado() ? -1 : 0);
        idVboxTextFieldPesquisarConveniado.setPrefWidth(DadosConfiguracoes.isExibirPesquisaConveniado() ? -1 : 0);
        idVboxTextFieldPesquisarConveniado.setDisable(!DadosConfiguracoes.isExibirPesquisaConveniado());
        idVboxTextFieldPesquisarConveniado.setVisible(DadosConfiguracoes.isExibirPesquisaConveniado());

        // The title label goes between 17 and 0 high, matching the collapse of the field below it.
        idLabelTituloPesquisarConveniado.setPrefHeight(DadosConfiguracoes.isExibirPesquisaConveniado() ? 17 : 0);
        idLabelTituloPesquisarConveniado.setDisable(!DadosConfiguracoes.isExibirPesquisaConveniado());
        idLabelTituloPesquisarConveniado.setVisible(DadosConfiguracoes.isExibirPesquisaConveniado());

    }

    public void exibirHabilitarRecebimentoOffline() {
        try {
            JSONObject objConfig = new RepositorioArquivos().carregarConfiguracoes();
            // The checkbox is shown only when the configuration file has usaTEF true and
            // DadosConfiguracoes enables offline TEF; getBoolean throws if the key is missing or
            // is not a boolean, which is caught below.
            boolean mostrarTef = objConfig.getBoolean("usaTEF") && DadosConfiguracoes.isUsaTefOffline();
            System.out.println("DadosConfiguracoes.isUsaTefOffline(): " + DadosConfiguracoes.isUsaTefOffline());
            idCheckBoxHabilitarRecebimentoOffline.setVisible(mostrarTef);
            idCheckBoxHabilitarRecebimentoOffline.setDisable(!mostrarTef);

            // The row height comes from which of the two features are on: neither gives 0 and
            // hidden, TEF alone gives 15, and both give 45.
            if (!mostrarTef && !DadosConfiguracoes.isExibirPesquisaConveniado()) {
                idHBoxConveniadoERecebimentoOffline.setPrefHeight(0);
                idHBoxConveniadoERecebimentoOffline.setVisible(false);
                idHBoxConveniadoERecebimentoOffline.setDisable(true);

            } else if (mostrarTef && !DadosConfiguracoes.isExibirPesquisaConveniado()) {
                idHBoxConveniadoERecebimentoOffline.setPrefHeight(15);
                idHBoxConveniadoERecebimentoOffline.setVisible(true);
                idHBoxConveniadoERecebimentoOffline.setDisable(false);

            } else if (mostrarTef && DadosConfiguracoes.isExibirPesquisaConveniado()) {
                idHBoxConveniadoERecebimentoOffline.setPrefHeight(45);
                idHBoxConveniadoERecebimentoOffline.setVisible(true);
                idHBoxConveniadoERecebimentoOffline.setDisable(false);
            }
        } catch (Exception ex) {
            // The error is logged with its stack trace, one frame per line, and the checkbox and
            // row keep their previous state.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * The focus helpers defer with runLater so the focus change runs after the shortcut's key
     * event is processed.
     */
    public void botaoRequestFocusConveniado() {
        Platform.runLater(() -> {
            idTextFieldPesquisarConveniado.requestFocus();
        });
    }

    public void botaoRequestFocusCliente() {
        Platform.runLater(() -> {
            idTextFieldPesquisarCliente.requestFocus();
        });
    }

    public void botaoRequestFocusComplemento() {
        Platform.runLater(() -> {
            idTextFieldComplemento.requestFocus();
        });
    }

    public void botaoRequestFocusUsuarioVendedor() {
        Platform.runLater(() -> {
            idComboBoxSelecionarOperador.requestFocus();
        });
    }

    /**
     * Requires vendasPagamentoExe to already exist; initialize calls it straight after creating
     * the EXE.
     */
    @FXML
    public void abrirPagamentos() {
        vendasPagamentoExe.abrirTelaPagamentos();
    }

    @FXML
    public void alterarUsuario() {
        vendasPagamentoExe.alterarUsuario();
    }

    @FXML
    public void validaCpfCnpj() {
        vendasPagamentoExe.valida_Cpf_Cnpj();
    }

    @FXML
    protected void acaoBotaoCancelarVenda(ActionEvent event) throws Exception {
        vendasPagamentoExe.cancelarVenda();        
    }

    @FXML
    protected void acaoBotaoVoltarEtapa(ActionEvent event) throws Exception {
        vendasPagamentoExe.voltarEtapa();
    }

    @FXML
    protected void acaoBotaoFinalizarVenda(ActionEvent event) throws Exception {
        vendasPagamentoExe.finalizarVenda();
    }

    /**
     * Every branch sets the title and opens the search popup, but only when no client is chosen
     * yet (code 0) and the field has non-blank text is that text passed in and the search run at
     * once.
     */
    @FXML
    protected void acaoBotaoPesquisarCliente(ActionEvent event) throws Exception {
        Platform.runLater(() -> {

            if (DadosPedidoEmAndamento.getCodCliente() == 0) {

                if (!idTextFieldPesquisarCliente.getText().isBlank()) {
                    popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Cliente");
                    PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
                    // The text is set and the search run after the popup is shown.
                    popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setIdTextFieldPesquisaCliente(idTextFieldPesquisarCliente.getText());
                    popPesquisaClienteOuConv.pesquisarCliente();
                } else {
                    popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Cliente");
                    PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
                }

            } else {

                popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Cliente");
                PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            }
        });
    }

    /**
     * Same flow as the client search, but it sets the conveniado title and wraps the work in
     * App.showLoad(true) and showLoad(false); the search still goes through the same
     * setIdTextFieldPesquisaCliente and pesquisarCliente calls.
     */
    @FXML
    protected void acaoBotaoPesquisarConveniado(ActionEvent event) {
        Platform.runLater(() -> {

            App.showLoad(true);

            if (DadosPedidoEmAndamento.getCodConveniado() == 0) {

                if (!idTextFieldPesquisarConveniado.getText().isBlank()) {
                    popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Conveniado");
                    PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
                    popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setIdTextFieldPesquisaCliente(idTextFieldPesquisarConveniado.getText());
                    popPesquisaClienteOuConv.pesquisarCliente();

                    App.showLoad(false);

                } else {
                    popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Conveniado");
                    PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
                    // With an empty field, focus goes to the popup's own search field so the user
                    // can type immediately.
                    popPesquisaClienteOuConv.getTextFieldPesquisaCliente().requestFocus();
                    App.showLoad(false);

                }
            } else {
                popPesquisaClienteOuConv.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Conveniado");
                PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
                App.showLoad(false);

            }

        });
    }

    @FXML
    public void acaoPopupAdicionarPagamento() {
        // Opens the generic add-payment popup.
        PopUpController.showPopUpVendasAdicionarPagamento();
    }

    @FXML
    public void adicionarPagamentoOutro() {
        // Each payment-type method below hands the work to the matching EXE method, and the ALT+1
        // to ALT+6 shortcuts fire the buttons bound to them.
        vendasPagamentoExe.adicionarPagamentoOutro();
    }

    @FXML
    public void adicionarPagamentoCartaoCredito() {
        vendasPagamentoExe.adicionarPagamentoCartaoCredito();
    }

    @FXML
    public void adicionarPagamentoCartaoDebito() {
        vendasPagamentoExe.adicionarPagamentoCartaoDebito();
    }

    @FXML
    public void adicionarPagamentoCrediario() {
        vendasPagamentoExe.adicionarPagamentoCrediario();
    }

    @FXML
    public void adicionarPagamentoDinheiro() {
        vendasPagamentoExe.adicionarPagamentoDinheiro();

    }

    @FXML
    public void adicionarPagamentoPIX() {
        vendasPagamentoExe.adicionarPagamentoPIX();
    }

    @FXML
    public void removerPagamentoDaVenda() {
        // Calls excluirTodosPagamentos, so every payment is removed, not only the selected row;
        // removerLinhaSelecionada removes a single row.
        vendasPagamentoExe.excluirTodosPagamentos();
    }

    @FXML
    public void removerLinhaSelecionada() {
        // Removes the selected payment; called by the DELETE key on the table and by the hidden
        // buttonDelete.
        vendasPagamentoExe.removerPagamentoDaVenda();
    }

    @FXML
    public void salvarComplemento() {
        // Sends the complemento field's current text to the EXE.
        vendasPagamentoExe.salvarComplemento(idTextFieldComplemento.getText());
    }

    @FXML
    public void salvarVenda() {
        vendasPagamentoExe.salvarVenda();
    }

    @FXML
    public void habilitarRecebimentoOffline() {
        vendasPagamentoExe.habilitaRecebimentoOffline();
    }

    /**
     * Deferred so it runs after the focus change that triggered it, and it only selects row 0 when
     * nothing is selected, which keeps the user's choice.
     */
    private void cliqueTable() {
        Platform.runLater(() -> {
            if (idTableViewPagamentos.getSelectionModel().isEmpty()) {
                idTableViewPagamentos.getSelectionModel().select(0);
            }
        });
    }

}
