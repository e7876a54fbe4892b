/*
 * Drives the pop-up that searches for a client or a conveniado, then applies, edits, removes or
 * creates one for the sale in progress. On load, initialize first builds the EXE helper from the
 * injected controls; the helper does the searching, the table work and the alerts. It then copies
 * every control into a static field, so other code can reach the open pop-up through the static
 * getters. Buttons, Tab, Enter, Delete, F2, F3 and Escape all route to the handlers below. The
 * search handlers check the pop-up title and the current order's codes before searching.
 */
package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

import org.json.JSONObject;

public class PopUpTelaPesquisarClienteOuConveniadoController implements Initializable 
{

    //labels
    @FXML
    private Label idLabelNomeRazaoSocial;
    @FXML
    private Label idLabelTituloPesquisarClienteOuConveniado;
    /**
     * Static so the title label can be read without an instance; like the fields below, it is set
     * by each initialize.
     */
    private static Label labelTituloPesquisarClienteOuConveniado;
    @FXML
    private Label idLabelAlerta;
    @FXML
    private Label idLabelNomeClienteSelecionado;
    @FXML
    private Label idLabelTextoClienteAtual;
    // fields
    @FXML
    private TextField idTextFieldPesquisaCliente;
    //buttons
    @FXML
    private Button idButtonPesquisarCliente;
    @FXML
    private Button idButtonNovoCliente;
    @FXML
    private Button idButtonDeletarClienteSelecionado;
    @FXML
    private Button idButtonEditarSelecionado;
    @FXML
    private Button idButtonUtilizarSelecionado;
    @FXML
    private Button idButtonFechar;
    //tableView
    @FXML
    private TableView<JSONObject> idTableViewPesquisarCliente;
    //tableColumn
    @FXML
    private TableColumn<JSONObject, String> idC1CpfCnpj;
    @FXML
    private TableColumn<JSONObject, String> idC2NomeRazao;
    @FXML
    private TableColumn<JSONObject, String> idC3CidadeUF;
    @FXML
    private TableColumn<JSONObject, String> idC4Email;
    @FXML
    private TableColumn<JSONObject, String> idC5Telefone;
    @FXML
    private TableColumn<JSONObject, Integer> idC6Cod;
    //variaveis===============================
    private static Label labelNomeRazaoSocial;
    private static Label labelAlerta;
    private static Label labelNomeClienteSelecionado;
    private static Label labelTextoClienteAtual;
    private static TextField textFieldPesquisaCliente;
    private static Button buttonPesquisarCliente;
    private static Button buttonNovoCliente;
    private static Button buttonDeletarClienteSelecionado;
    private static Button buttonEditarSelecionado;
    private static Button buttonUtilizarSelecionado;
    private static Button buttonFechar;
    private static TableView<JSONObject> tableViewPesquisarCliente;
    private static TableColumn<JSONObject, String> c1CpfCnpj;
    private static TableColumn<JSONObject, String> c2NomeRazao;
    private static TableColumn<JSONObject, String> c3CidadeUF;
    private static TableColumn<JSONObject, String> c4Email;
    private static TableColumn<JSONObject, String> c5Telefone;
    private static TableColumn<JSONObject, Integer> c6Cod;
    /**
     * Helper built from this instance's controls in iniciaTelaPesquisarClienteOuConveniadoEXE; all
     * search, select, edit and remove work goes through it.
     */
    private static PopUpTelaPesquisarClienteOuConveniadoControllerEXE pesquisarClienteOuConveniadoEXE;
    
    //button de foco
    Button buttonFoco;
    /**
     * Also off-scene; fired when the table gains focus so that a row gets selected.
     */
    Button buttonCliqueTable;
    
    public static PopUpTelaPesquisarClienteOuConveniadoControllerEXE getPesquisarClienteOuConveniadoEXE() {
        return pesquisarClienteOuConveniadoEXE;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        // Must come before the static fields are assigned, because the helper reads the instance
        // fields directly and sets up the screen through abrindoTela.
        this.iniciaTelaPesquisarClienteOuConveniadoEXE();
        labelTituloPesquisarClienteOuConveniado = idLabelTituloPesquisarClienteOuConveniado;
        labelNomeRazaoSocial = idLabelNomeRazaoSocial;
        labelAlerta = idLabelAlerta;
        labelNomeClienteSelecionado = idLabelNomeClienteSelecionado;
        labelTextoClienteAtual = idLabelTextoClienteAtual;
        textFieldPesquisaCliente = idTextFieldPesquisaCliente;
        buttonPesquisarCliente = idButtonPesquisarCliente;
        buttonNovoCliente = idButtonNovoCliente;
        buttonDeletarClienteSelecionado = idButtonDeletarClienteSelecionado;
        buttonEditarSelecionado = idButtonEditarSelecionado;
        buttonUtilizarSelecionado = idButtonUtilizarSelecionado;
        buttonFechar = idButtonFechar;
        tableViewPesquisarCliente = idTableViewPesquisarCliente;
        c1CpfCnpj = idC1CpfCnpj;
        c2NomeRazao = idC2NomeRazao;
        c3CidadeUF = idC3CidadeUF;
        c4Email = idC4Email;
        c5Telefone = idC5Telefone;
        c6Cod = idC6Cod;
        
        // These hidden buttons must exist before the accelerators are registered, since the
        // delayed thread below binds to their fire methods.
        buttonFoco = new Button();
        buttonCliqueTable = new Button();
        buttonFoco.setOnAction(eh -> setarFocoEnter());
        buttonCliqueTable.setOnAction(eh -> cliqueTable());
        
        // Escape also fires Fechar through the button's cancel flag, independent of the
        // accelerator registered below.
        this.idButtonFechar.setCancelButton(true);
        // Tab in the search field hands focus to the table, and Tab in the table hands it back.
        // The requestFocus is deferred so the default focus traversal of the key event runs first.
        this.idTextFieldPesquisaCliente.setOnKeyPressed(event -> 
        {
            if(event.getCode() == KeyCode.TAB)
            {
                Platform.runLater(() -> this.idTableViewPesquisarCliente.requestFocus());
            }
        });
        this.idTableViewPesquisarCliente.setOnKeyPressed(event -> 
        {
            if(event.getCode() == KeyCode.TAB)
            {
                Platform.runLater(() -> this.idTextFieldPesquisaCliente.requestFocus());
            }
        });
        // When the table gains focus it gets a shadow, has row 0 selected if nothing is, and makes
        // Utilizar the default button. Losing focus removes the shadow.
        this.idTableViewPesquisarCliente.focusedProperty().addListener((obs, oldVal, newVal) -> 
        {
            if(newVal)
            {
                Platform.runLater(() -> 
                {
                    this.idTableViewPesquisarCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    this.buttonCliqueTable.fire();
                    this.idButtonUtilizarSelecionado.setDefaultButton(true);
                    this.idButtonFechar.setCancelButton(true);
                    // Replaces the Tab handler set on the table above. After the table's first
                    // focus, its own key handler reacts to F2 only, firing Novo Cliente.
                    this.idTableViewPesquisarCliente.setOnKeyPressed(t -> 
                    {
                        if(t.getCode() == KeyCode.F2)
                        {
                            this.idButtonNovoCliente.fire();
                        }
                    });
                    Platform.requestNextPulse();
                });
            }
            else{
                Platform.runLater(() -> 
                {
                    this.idTableViewPesquisarCliente.setStyle("");
                });
            }
        });

        // atalhos de teclado da pop-up, registrados depois que a cena existe
        new Thread(() -> {
            try 
            {
                // Waits before touching the pop-up scene, then clears whatever accelerators it
                // still holds. Enter goes to buttonFoco, Delete to remove, F2 to new, F3 to edit
                // and Escape to close.
                Thread.sleep(500);
                App.getScenePop().getAccelerators().clear();
                App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER), this.buttonFoco::fire);
                App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE), this.idButtonDeletarClienteSelecionado::fire);
                App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.F2), this.idButtonNovoCliente::fire);
                App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), this.idButtonEditarSelecionado::fire);
                App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this.idButtonFechar::fire);
            } catch (InterruptedException ex) {
                // Only the interrupted sleep is caught. It is logged to file with the stack trace
                // split one frame per line, and the accelerators are then not registered.
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ex+"\nRastro do Erro: "+Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }).start();
        
        // Deferred so focus lands in the search field once the pop-up is laid out.
        Platform.runLater(() -> this.idTextFieldPesquisaCliente.requestFocus());
    }

    public static Label getLabelTituloPesquisarClienteOuConveniado() {
        return labelTituloPesquisarClienteOuConveniado;
    }

    public static TableView<JSONObject> getTableViewPesquisarCliente() {
        return tableViewPesquisarCliente;
    }

    public static Label getLabelNomeRazaoSocial() {
        return labelNomeRazaoSocial;
    }

    public static Label getLabelAlerta() {
        return labelAlerta;
    }

    public static Label getLabelNomeClienteSelecionado() {
        return labelNomeClienteSelecionado;
    }

    public static Label getLabelTextoClienteAtual() {
        return labelTextoClienteAtual;
    }

    public static TextField getTextFieldPesquisaCliente() {
        return textFieldPesquisaCliente;
    }

    public static Button getButtonPesquisarCliente() {
        return buttonPesquisarCliente;
    }

    public static Button getButtonNovoCliente() {
        return buttonNovoCliente;
    }

    public static Button getButtonDeletarClienteSelecionado() {
        return buttonDeletarClienteSelecionado;
    }

    public static Button getButtonEditarSelecionado() {
        return buttonEditarSelecionado;
    }

    public static Button getButtonUtilizarSelecionado() {
        return buttonUtilizarSelecionado;
    }

    public static Button getButtonFechar() {
        return buttonFechar;
    }

    public static TableColumn<JSONObject, String> getC1CpfCnpj() {
        return c1CpfCnpj;
    }

    public static TableColumn<JSONObject, String> getC2NomeRazao() {
        return c2NomeRazao;
    }

    public static TableColumn<JSONObject, String> getC3CidadeUF() {
        return c3CidadeUF;
    }

    public static TableColumn<JSONObject, String> getC4Email() {
        return c4Email;
    }

    public static TableColumn<JSONObject, String> getC5Telefone() {
        return c5Telefone;
    }

    public static TableColumn<JSONObject, Integer> getC6Cod() {
        return c6Cod;
    }

    public Button getButtonFoco() {
        return buttonFoco;
    }
    
    /**
     * Creates the helper, shows the title the helper holds statically and lets it prepare the
     * screen. The title is set before the pop-up opens and selects the search mode used in
     * pesquisarCliente.
     */
    public void iniciaTelaPesquisarClienteOuConveniadoEXE()
    {
        pesquisarClienteOuConveniadoEXE = new PopUpTelaPesquisarClienteOuConveniadoControllerEXE(
                this.idLabelNomeRazaoSocial, 
                this.idLabelTituloPesquisarClienteOuConveniado,
                this.idLabelAlerta,
                this.idLabelNomeClienteSelecionado,
                this.idLabelTextoClienteAtual,
                this.idTextFieldPesquisaCliente,
                this.idButtonDeletarClienteSelecionado,
                this.idButtonPesquisarCliente,
                this.idButtonNovoCliente,
                this.idButtonEditarSelecionado,
                this.idButtonUtilizarSelecionado,
                this.idTableViewPesquisarCliente,
                this.idC1CpfCnpj,
                this.idC2NomeRazao,
                this.idC3CidadeUF,
                this.idC4Email,
                this.idC5Telefone,
                this.idC6Cod
        );
        this.idLabelTituloPesquisarClienteOuConveniado.setText(PopUpTelaPesquisarClienteOuConveniadoControllerEXE.getTituloPop());
        pesquisarClienteOuConveniadoEXE.abrindoTela();
        // An empty alert clears any message left from an earlier use of the pop-up.
        pesquisarClienteOuConveniadoEXE.alerta("");
        // Reads the static field, which is assigned only after this method returns in initialize;
        // the runLater defers the read until then.
        Platform.runLater(() -> textFieldPesquisaCliente.requestFocus());
    }
    
    @FXML
    public void pesquisarCliente()
    {
        // Dispatches on the exact title text. For example, "Pesquisar Conveniado" goes to
        // pesquisarConveniadoPop and searches only if the order has no conveniado code. Any other
        // title searches with no check.
        if(PopUpTelaPesquisarClienteOuConveniadoControllerEXE.getTituloPop().equals("Pesquisar Cliente"))
        {
            this.pesquisarClientePop();
        }
        else if(PopUpTelaPesquisarClienteOuConveniadoControllerEXE.getTituloPop().equals("Pesquisar Conveniado"))
        {
            this.pesquisarConveniadoPop();
        }
        else{
            pesquisarClienteOuConveniadoEXE.pesquisarCliente();
        }
    }
    
    @FXML
    public void pesquisarClientePop()
    {
        // A code above zero means the order already has a client, so the search is refused with an
        // alert until that client is removed.
        if(DadosPedidoEmAndamento.getCodCliente() > 0)
        {
            pesquisarClienteOuConveniadoEXE.alerta("Já há um cliente selecionado, remova-o primeiro para pesquisar um cliente!");
        }
        else{
            pesquisarClienteOuConveniadoEXE.pesquisarCliente();
        }
    }
    
    @FXML
    public void pesquisarConveniadoPop()
    {
        if(DadosPedidoEmAndamento.getCodConveniado() > 0)
        {
            pesquisarClienteOuConveniadoEXE.alerta("Já há um conveniado selecionado, remova-o primeiro para pesquisar um cliente!");
        }
        else{
            pesquisarClienteOuConveniadoEXE.pesquisarCliente();
        }
    }
    
    @FXML
    public void deletarClienteSelecionadoNaVenda()
    {
        // The overlay is queued on the FX thread while the removal runs on its own thread, so the
        // pop-up stays responsive during it.
        Platform.runLater(() -> App.showLoad(true));
        new Thread(() -> {
            pesquisarClienteOuConveniadoEXE.removerClienteOuConveniadoInformadoNaVenda();
        }).start();
        
    }

    @FXML
    protected void acaoBotaoFechar() {
        PopUpController.fecharPopUp();
    }
    
    @FXML
    public void editarClienteSelecionado()
    {
        // Here the overlay is queued from the worker thread, and the edit itself runs off the FX
        // thread.
        new Thread(() -> {
            Platform.runLater(() -> App.showLoad(true));
            pesquisarClienteOuConveniadoEXE.editarClienteSelecionado();
        }).start();
    }
    
    @FXML
    public void acaoBotaoNovoCliente()
    {
        Platform.requestNextPulse();
        Platform.runLater(() -> App.showLoad(true));
        // With a client already on the order, the overlay is hidden again and an alert is shown
        // instead of opening the form.
        if(DadosPedidoEmAndamento.getCodCliente() > 0)
        {
            Platform.runLater(() -> App.showLoad(false));
            pesquisarClienteOuConveniadoEXE.alerta("Já há um cliente selecionado, remova-o primeiro para adicionar um novo cliente!");
        }
        else{
            // fecharPopUp queues its close task first. The task below is queued after it, so the
            // pop-up list is popped before showPopUpNovoCliente pushes the new stage.
            acaoBotaoFechar();
            Platform.runLater(() -> {
                PopUpController.showPopUpNovoCliente();
                App.showLoad(false);
            }); 
        }
    }
    
    @FXML
    public void acaoBotaoUtilizarSelecionado()
    {
        pesquisarClienteOuConveniadoEXE.setarClienteSelecionado();
    }

    /**
     * Enter target: with the table focused it uses the selected row; anywhere else in the pop-up
     * it runs the search for the current title.
     */
    private void setarFocoEnter() 
    {
        System.out.println("this.idTableViewPesquisarCliente.getFocusModel().isFocused(0): "+this.idTableViewPesquisarCliente.getFocusModel().isFocused(1));
        System.out.println("this.idTableViewPesquisarCliente.idFocused() "+this.idTableViewPesquisarCliente.isFocused());
        if(this.idTableViewPesquisarCliente.isFocused())
        {
            this.acaoBotaoUtilizarSelecionado();
        }
        else{
            this.pesquisarCliente();
        }
    }

    /**
     * Runs on the FX thread when the table gains focus and selects the first row only if nothing
     * is selected yet, keeping any selection the user made.
     */
    private void cliqueTable() {
        Platform.runLater(() -> {
            if (this.idTableViewPesquisarCliente.getSelectionModel().isEmpty()) {
                this.idTableViewPesquisarCliente.getSelectionModel().select(0);
            }
        });
    }
}
