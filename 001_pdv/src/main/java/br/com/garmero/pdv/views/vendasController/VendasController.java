/*
 * Runs the sales screen of the point of sale. It wraps every injected label, field, button and
 * table column in one VendasControllerEXE, which this controller calls for validation, totals,
 * product lookup and saving. Most of the code here wires the keyboard: a Tab chain through the
 * fields, scene-wide function-key and accelerator shortcuts, and focus-loss listeners that
 * validate a field and then call App.refresh(). The helper is kept in a static field that each new
 * controller replaces, so other screens reach the current sale through getVendasEXE(). Client
 * search goes through one shared static popup controller.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.vendasController.EXE.VendasControllerEXE;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class VendasController implements Initializable {



    @FXML private Label idLabelVendasItens;
    @FXML private Label idLabelVendasSubTotal;
    @FXML private Label idLabelVendasValorTotal;
    @FXML private Label idLabelAlertaFrete;
    @FXML private Label idLabelAlertaDesconto;
    @FXML private TextField idTextFieldVendasDesconto;
    @FXML private TextField idTextFieldVendasValorFrete;
    @FXML private TextField idTextFieldComplementos;
    @FXML private TextField idTextFieldQuantidade;
    @FXML private TextField idTextFieldIncluirProduto;
    @FXML private TextField idTextFieldPesquisaCliente;
    @FXML private TextField idTextFieldComplemento;
    @FXML private VBox idVBoxComplemento;
    @FXML private Label idLabelAlertaVendas;
    @FXML private Label idLabelAlertaCliente;
    @FXML private Button idButtonExcluirSelecionado;
    @FXML private Button idButtonCancelarVenda;
    @FXML private Button idButtonCarregarVenda;
    @FXML private Button idButtonSalvarVenda;
    @FXML private Button idButtonAvancarEtapa;
    @FXML private Button idButtonVendasPesquisar;
    @FXML private Button idButtonPesquisarCliente;
    @FXML private TableView<JSONObject> idTableViewVendas;

    @FXML private TableColumn<JSONObject, Integer> idC1Cod;
    @FXML private TableColumn<JSONObject, String> idC2CodRef;
    @FXML private TableColumn<JSONObject, String> idC3Marca;
    @FXML private TableColumn<JSONObject, String> idC4NomeProduto;
    @FXML private TableColumn<JSONObject, String> idC5Ncm;
    @FXML private TableColumn<JSONObject, String> idC6Cest;
    @FXML private TableColumn<JSONObject, String> idC7Quantidade;
    @FXML private TableColumn<JSONObject, String> idC8UnidMedida;
    @FXML private TableColumn<JSONObject, String> idC9ValorUnitario;
    @FXML private TableColumn<JSONObject, String> idC10ValorTotal;

    Button buttonFocoCliente;
    Button buttonCliqueTable;
    Button buttonFocoComplemento;

    /**
     * Created once when the class loads and shared by every VendasController instance, so the
     * popup's title and search text carry over between openings.
     */
    private static PopUpTelaPesquisarClienteOuConveniadoController telaPesquisarCliente = new PopUpTelaPesquisarClienteOuConveniadoController();

    /**
     * Replaced on each initialize, so it always refers to the helper bound to the most recently
     * loaded screen's controls.
     */
    private static VendasControllerEXE vendasEXE;

    public static  VendasControllerEXE getVendasEXE(){
        return vendasEXE;
    }

    public VendasController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Must run before the listeners below and inside initialize, not the constructor, because
        // the @FXML fields are only injected once FXMLLoader reaches initialize.
        inicializaçãoVendas();

        // These buttons are never added to the scene graph; they only exist so keyboard
        // accelerators, which fire buttons, can trigger focus changes and the table click logic.
        buttonFocoCliente = new Button();
        buttonCliqueTable = new Button();
        buttonFocoComplemento = new Button();

        buttonCliqueTable.setOnAction(eh -> cliqueTable());
        buttonFocoCliente.setOnAction(eh -> botaoRequestFocusCliente());
        buttonFocoComplemento.setOnAction(eh -> botaoRequestFocusComplemento());

        // On focus loss the typed quantity is reformatted by the helper; gaining focus does
        // nothing.
        idTextFieldQuantidade.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) -> {
            if (!newV) {
                vendasEXE.formatarQuantidade();
                App.refresh();
            }
        });

        // Tab from the client field goes to the complement field when it is shown, otherwise to
        // quantity, and always re-validates the CPF/CNPJ text afterwards.
        idTextFieldPesquisaCliente.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                if (idTextFieldComplemento.isVisible()) {
                    idTextFieldComplemento.requestFocus();
                } else {
                    idTextFieldQuantidade.requestFocus();
                }
                validaCpfCnpj();
            }
        });

        idTextFieldComplemento.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                idTextFieldQuantidade.requestFocus();
            }
        });


        idTextFieldQuantidade.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                idTextFieldIncluirProduto.requestFocus();
            }
        });

        idTextFieldIncluirProduto.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                idTableViewVendas.requestFocus();
            }
        });


        // Tab from the table closes the product section of the chain by moving on to discount,
        // then freight.
        idTableViewVendas.setOnKeyPressed(event -> {

            if (event.getCode() == KeyCode.TAB) {
                idTextFieldVendasDesconto.requestFocus();
            }
        });

        // Enter is consumed here so the table's own key handling never sees it.
        idTableViewVendas.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                System.out.println("PRESSIONOU ENTER");
                event.consume(); // Isso consome o evento, impedindo que a TableView o processe
            }
        });


        // F2 is consumed on the table, so the scene-wide F2 handler below does not run a second
        // time for the same key press.
        idTableViewVendas.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F2) {

                idTextFieldIncluirProduto.requestFocus();
                event.consume(); // Isso consome o evento, impedindo que a TableView o processe
            }
        });

        idTextFieldVendasDesconto.setOnKeyPressed(event -> {

            if (event.getCode() == KeyCode.TAB) {
                idTextFieldVendasValorFrete.requestFocus();
            }
        });

        // Freight closes the Tab loop: back to the client field when it is enabled, otherwise
        // straight to quantity.
        idTextFieldVendasValorFrete.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                if (!idTextFieldPesquisaCliente.isDisable()) {
                    idTextFieldPesquisaCliente.requestFocus();
                } else {
                    idTextFieldQuantidade.requestFocus();
                }
            }
        });


        // Clears shortcuts left by the previous screen before this screen registers its own on the
        // shared scene.
        App.getScene().getAccelerators().clear();

        App.setAtalhoComALT(idButtonCancelarVenda, KeyCode.Q);
        App.setAtalhoComALT(idButtonVendasPesquisar, KeyCode.S);
        // Alt+F3 focuses the client field, while plain F3, registered below, opens the client
        // search popup instead.
        App.setAtalhoComALT(buttonFocoCliente, KeyCode.F3);
        App.setAtalhoComALT(buttonFocoComplemento, KeyCode.I);
        App.setAtalhoComCTRL(idButtonSalvarVenda, KeyCode.S);
        App.setAtalhoComCTRL(idButtonCarregarVenda, KeyCode.O);

        App.atalhosTopBar();

        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F9), idButtonAvancarEtapa::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), idButtonPesquisarCliente::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE), idButtonExcluirSelecionado::fire);

        // Scene-level handler, so F6, F2, F4 and F5 jump to quantity, product, discount and
        // freight from any control that has not consumed the key.
        App.getScene().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (null != event.getCode()) {
                switch (event.getCode()) {
                    case F6:
                        idTextFieldQuantidade.requestFocus();
                        break;
                    case F2:
                        idTextFieldIncluirProduto.requestFocus();
                        break;
                    case F4:
                        idTextFieldVendasDesconto.requestFocus();
                        break;
                    case F5:
                        idTextFieldVendasValorFrete.requestFocus();
                        break;
                    default:
                        break;
                }
            }
        });

        // Discount and freight are validated whenever their fields lose focus, whether by Tab,
        // mouse or a shortcut.
        idTextFieldVendasDesconto.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) -> {
            if (!newV) {
                vendasEXE.validaDesconto();
                App.refresh();
            }
        });

        idTextFieldVendasValorFrete.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) -> {
            if (!newV) {
                vendasEXE.validaFrete();
                App.refresh();
            }
        });

        // While focused, the table gets a drop shadow and the hidden button selects the first row
        // if nothing is selected, so arrow keys and Delete act on a row at once.
        idTableViewVendas.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                idTableViewVendas.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                buttonCliqueTable.fire();
            } else {
                idTableViewVendas.setStyle("");
                System.out.println("PERDEU O FOCO ");
            }
        });

        // Records which screen is open in the shared order state.
        DadosPedidoEmAndamento.setIdTelaAtual("TelaVendas");

    }


    public void validaCpfCnpj(){
        vendasEXE.valida_Cpf_Cnpj();
    }

    public void botaoRequestFocusCliente(){
        idTextFieldPesquisaCliente.requestFocus();
    }

    /**
     * Order matters: the helper is built from the injected controls, then filled and configured
     * from the server before the load button and complement box are adjusted.
     */
    public void inicializaçãoVendas(){

        //Inicializa o controller com as opções necessárias para funcionar
        vendasEXE = new VendasControllerEXE(
                idLabelVendasItens,
                idLabelVendasSubTotal,
                idLabelVendasValorTotal,
                idLabelAlertaFrete,
                idLabelAlertaDesconto,
                idTextFieldVendasDesconto,
                idTextFieldVendasValorFrete,
                idTextFieldComplemento,
                idTextFieldQuantidade,
                idTextFieldIncluirProduto,
                idTextFieldPesquisaCliente,
                idLabelAlertaVendas,
                idLabelAlertaCliente,
                idButtonExcluirSelecionado,
                idButtonCancelarVenda,
                idButtonCarregarVenda,
                idButtonSalvarVenda,
                idButtonAvancarEtapa,
                idButtonVendasPesquisar,
                idButtonPesquisarCliente,
                idTableViewVendas,
                idC1Cod,
                idC2CodRef,
                idC3Marca,
                idC4NomeProduto,
                idC5Ncm,
                idC6Cest,
                idC7Quantidade,
                idC8UnidMedida,
                idC9ValorUnitario,
                idC10ValorTotal
        );



        // Must come right after construction, before configVendas hands server options to the same
        // helper.
        vendasEXE.popularVariaveis();

        //Carrega as opções da tela de vendas -- necessário conexão.
        configVendas();

        vendasEXE.exibeBotaoCarregarVenda();

        exibirComplemento();


        // Deferred so the request runs after the scene is laid out and shown; an immediate
        // requestFocus during initialize can be ignored.
        Platform.runLater(() -> idTextFieldIncluirProduto.requestFocus());

    }

    public void botaoRequestFocusComplemento(){
        // Deferred to the FX queue so the focus change happens after the accelerator event that
        // triggered it finishes.
        Platform.runLater(() -> idTextFieldComplemento.requestFocus());
    }

    // Metodo para exibir o complemento
    public void exibirComplemento(){
        // Reads the setting three times inside one runLater; when off, height 0, no bottom margin,
        // hidden and disabled together make the box take no space and never receive focus.
        Platform.runLater(() -> {
            idVBoxComplemento.setPrefHeight(DadosConfiguracoes.isExibirComplemento() ? 41 : 0);
            idVBoxComplemento.setVisible(DadosConfiguracoes.isExibirComplemento());
            idVBoxComplemento.setDisable(!DadosConfiguracoes.isExibirComplemento());

            // Ajusta a margem com base no valor de exibirComplemento
            VBox.setMargin(idVBoxComplemento, new Insets(0, 0, DadosConfiguracoes.isExibirComplemento() ? 10 : 0, 0));
        });

    }

    @FXML
    public void configVendas(){
        // Any failure, such as no connection, is written to the local error log instead of
        // stopping the screen from opening; if the server call throws, the usaTEF setting is not
        // refreshed either.
        try {
            vendasEXE.optionsTelaVendasIniciada(new ComunicacaoGarmero().optionsConsultarVendas());
            JSONObject objConfigs = new RepositorioArquivos().carregarConfiguracoes();
            // Missing key defaults to false, so TEF stays off unless the local configuration
            // enables it.
            DadosConfiguracoes.setUsaTEF(objConfigs.optBoolean("usaTEF", false));

        } catch (Exception ex) {
            // Formats the stack trace with one frame per line by breaking after each comma
            // separator.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " +  Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    @FXML
    public void salvarVenda(){
        vendasEXE.salvarVenda();
    }

    @FXML
    public void buscarProdutos(){
        // The product search runs off the FX thread so the screen stays responsive, and focus is
        // returned through runLater because controls may only be touched on the FX thread.
        new Thread(() -> {
            vendasEXE.pesquisarProduto();
            Platform.runLater(() -> idTextFieldIncluirProduto.requestFocus());
        }).start();
    }

    @FXML
    protected void acaoBotaoAvancarEtapa(ActionEvent event) throws Exception {
            vendasEXE.avancarEtapa();
    }

    @FXML
    public void cancelarVenda(){
        vendasEXE.cancelarVenda();
    }

    @FXML
    protected void acaoBotaoPesquisarCliente(ActionEvent event) throws Exception {

        // Code 0 means no client is attached to the order yet; only then is the typed text passed
        // to the popup and searched straight away.
        if (DadosPedidoEmAndamento.getCodCliente() == 0){

            if (!idTextFieldPesquisaCliente.getText().isBlank()) {
                // Title is set before the popup is shown, then the text and search run against the
                // already open popup.
                Platform.runLater(() -> {
                    telaPesquisarCliente.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Cliente");

                    PopUpController.showPopUpTelaPesquisarClienteOuConveniado();

                    telaPesquisarCliente.getPesquisarClienteOuConveniadoEXE().setIdTextFieldPesquisaCliente(idTextFieldPesquisaCliente.getText());

                    telaPesquisarCliente.pesquisarCliente();
                });
            }else {

                // With an empty field, or a client already chosen, the popup opens with no preset
                // search.
                Platform.runLater(() -> {
                    telaPesquisarCliente.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Cliente");
                    PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
                });
            }
        }else {
            Platform.runLater(() -> {
                telaPesquisarCliente.getPesquisarClienteOuConveniadoEXE().setTituloPop("Pesquisar Cliente");
                PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            });
        }




    }

    @FXML
    public void acaoPopupPesquisarProduto(){
        PopUpController.showPopUpVendasPesquisarProduto(vendasEXE);
    }

    @FXML
    public void acaoPopupCarregarVenda(){
        PopUpController.showPopUpVendasCarregarVenda();
    }

    @FXML
    public void acaoPopupLoading(){
        // Shows the loading overlay for a fixed ten seconds; an interrupt ends the wait early and
        // the overlay is hidden anyway.
        App.showLoad(true);
        new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ignored) {

            }
            App.showLoad(false);
        }).start();
    }

    public void zerarVariaveis(){
        vendasEXE.zerarVariaveis();
    }

    @FXML
    public void acaoTextFieldDesconto(){
        vendasEXE.validaDesconto();
        System.out.println("cheguei no acaoTextFieldDesconto");
    }

    @FXML
    public void acaoTextFieldFrete(){
        vendasEXE.validaFrete();
    }

    @FXML
    public void selecionaConteudoFrete(){
        idTextFieldVendasValorFrete.selectAll();
        // After selecting the text, an exact zero value "R$ 0,00" is cleared so the user types a
        // new amount instead of editing the placeholder.
        if(idTextFieldVendasValorFrete.getText().equals("R$ 0,00")){
            idTextFieldVendasValorFrete.setText("");
        }
    }

    @FXML
    public void selecionaConteudoComplemento(){
        // Works on idTextFieldComplementos, a different field from idTextFieldComplemento used by
        // the Tab chain and salvarComplemento.
        idTextFieldComplementos.selectAll();
    }

    @FXML
    public void selecionaConteudoDesconto(){
        idTextFieldVendasDesconto.selectAll();
        // Same zero-value clearing as freight, so an empty discount field is what the user sees on
        // entry.
        if(idTextFieldVendasDesconto.getText().equals("R$ 0,00")){
            idTextFieldVendasDesconto.setText("");
        }
    }

    @FXML
    public void devolveFocoIncluirProd(){
        // Focus is moved first, which also triggers the focus-loss validators, then both values
        // are validated explicitly again.
        idTextFieldIncluirProduto.requestFocus();
        acaoTextFieldDesconto();
        acaoTextFieldFrete();
    }

    @FXML
    public void selecionaConteudoQuantidade(){
        idTextFieldQuantidade.selectAll();
    }

    @FXML
    public void selecionaConteudoIncluirProduto(){
        idTextFieldIncluirProduto.selectAll();
    }

    @FXML
    public void acaoFormatarQuantidade(){
        vendasEXE.formatarQuantidade();
    }

    @FXML
    public void acaoButtonExcluirSelecionado(){
       vendasEXE.removerProdutoDaVenda();

    }

    @FXML
    public void complemento(){

        Platform.runLater(() -> {
            // Trimmed text from idTextFieldComplementos is stored in the helper, then focus
            // returns to product entry.
            vendasEXE.setComplemento(idTextFieldComplementos.getText().trim());
            System.out.println("complemento: " + vendasEXE.getComplemento());
            idTextFieldIncluirProduto.requestFocus();
                });

    }

    @FXML
    public void removerLinhaSelecionada(KeyEvent event) {

        // Only Delete removes a row; other keys pass through untouched.
        if (event.getCode() == KeyCode.DELETE) {
            vendasEXE.removerProdutoDaVenda();
        }
    }

    private void cliqueTable(){
        // Deferred so the check runs after the focus change completes; select(0) on an empty table
        // leaves nothing selected.
        Platform.runLater(() -> {
            if (idTableViewVendas.getSelectionModel().isEmpty()) {
                idTableViewVendas.getSelectionModel().select(0);
            }
        });
    }

    @FXML
    public void salvarComplemento(){
        // Sends the untrimmed text of idTextFieldComplemento, unlike complemento() which trims.
        vendasEXE.salvarComplemento(idTextFieldComplemento.getText());
    }






}
