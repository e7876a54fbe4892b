/*
 * JavaFX controller for the sale-details screen. initialize copies every injected control into a
 * static field with a static getter, so code without a controller reference, such as
 * DetalhesVendasEXE, can reach the controls of the screen loaded last. Once the copies are made,
 * it opens the order-number popup, whose Acessar button calls DetalhesVendasEXE.popularTela.
 * Search and delete run directly on the FX thread. Reversal (extornarPagamento) and reprint show
 * the loading indicator and then run on a new background thread.
 */
package br.com.garmero.pdv.views.gestao.ListarVendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.views.gestao.ListarVendasController.EXE.DetalhesVendasEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.json.JSONObject;

public class DetalhesVendasController implements Initializable {
    @FXML
    private Button idButtonPesquisarCliente;

    @FXML
    private Button idButtonDeletarClienteSelecionado;

    @FXML
    private TextField idTextFieldPesquisaCliente;

    @FXML
    private TextField idTexTFieldUsuario;

    @FXML
    private TextField idTextFieldData;

    @FXML
    private TextField idTextFieldUltimaAcao;

    /**
     * Rows are raw JSONObject values, so each column has to read its value from the JSON keys
     * instead of from bean properties.
     */
    @FXML
    private TableView<JSONObject> idTableViewVendas;

    @FXML
    private TableColumn<JSONObject, Integer> idC1Cod;

    @FXML
    private TableColumn<JSONObject, String> idC2CodRef;

    @FXML
    private TableColumn<JSONObject, String> idC3Marca;

    @FXML
    private TableColumn<JSONObject, String> idC4NomeProduto;

    @FXML
    private TableColumn<JSONObject, String> idC5Ncm;

    @FXML
    private TableColumn<JSONObject, String> idC6Cest;

    @FXML
    private TableColumn<JSONObject, String> idC7Quantidade;

    @FXML
    private TableColumn<JSONObject, String> idC8UnidMedida;

    @FXML
    private TableColumn<JSONObject, String> idC9ValorUnitario;

    @FXML
    private TableColumn<JSONObject, String> idC10ValorTotal;

    /**
     * The payments table. Its TEF and checkbox columns are typed Boolean, while the other columns
     * hold String values.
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
    private TableColumn<JSONObject, Boolean> idC0CheckBox;

    /**
     * These static mirrors stay null until initialize first runs. Each new load of this screen
     * overwrites them, so only the latest screen's controls can be reached.
     */
    private static Button buttonPesquisarCliente;
    private static Button buttonDeletarClienteSelecionado;

    private static TextField textFieldPesquisaCliente;
    private static TextField texTFieldUsuario;
    private static TextField textFieldData;
    private static TextField textFieldUltimaAcao;

    /**
     * Instance field, so each loaded screen has its own executor. The popup creates a separate
     * DetalhesVendasEXE when it populates the screen.
     */
    private DetalhesVendasEXE detalhesEXE;

    private static TableView<JSONObject> tableViewVendas;

    private static TableColumn<JSONObject, Integer> c1Cod;
    private static TableColumn<JSONObject, String> c2CodRef;
    private static TableColumn<JSONObject, String> c3Marca;
    private static TableColumn<JSONObject, String> c4NomeProduto;
    private static TableColumn<JSONObject, String> c5Ncm;
    private static TableColumn<JSONObject, String> c6Cest;
    private static TableColumn<JSONObject, String> c7Quantidade;
    private static TableColumn<JSONObject, String> c8UnidMedida;
    private static TableColumn<JSONObject, String> c9ValorUnitario;
    private static TableColumn<JSONObject, String> c10ValorTotal;

    private static TableView<JSONObject> tableViewPagamentos;

    private static TableColumn<JSONObject, String> c1FormaPagamento;
    private static TableColumn<JSONObject, String> c2Data;
    private static TableColumn<JSONObject, String> c3Valor;
    private static TableColumn<JSONObject, String> c4Bandeira;


    private static TableColumn<JSONObject, Boolean> c5Tef;
    private static TableColumn<JSONObject, Boolean> c0CheckBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Created at the start of initialize, so it exists before FXML can deliver any button
        // event to the handlers below.
        detalhesEXE = new DetalhesVendasEXE();

        // The static copies are made before abrirTela, so they already point at this screen's
        // controls when the popup opens.
        buttonPesquisarCliente = idButtonPesquisarCliente;
        buttonDeletarClienteSelecionado = idButtonDeletarClienteSelecionado;

        textFieldPesquisaCliente = idTextFieldPesquisaCliente;
        texTFieldUsuario = idTexTFieldUsuario;
        textFieldData = idTextFieldData;
        textFieldUltimaAcao = idTextFieldUltimaAcao;

        tableViewVendas = idTableViewVendas;
        c1Cod = idC1Cod;
        c2CodRef = idC2CodRef;
        c3Marca = idC3Marca;
        c4NomeProduto = idC4NomeProduto;
        c5Ncm = idC5Ncm;
        c6Cest = idC6Cest;
        c7Quantidade = idC7Quantidade;
        c8UnidMedida = idC8UnidMedida;
        c9ValorUnitario = idC9ValorUnitario;
        c10ValorTotal = idC10ValorTotal;

        // The payments table and its columns are published the same way as the items table.
        tableViewPagamentos = idTableViewPagamentos;

        c1FormaPagamento = idC1FormaPagamento;
        c2Data = idC2Data;
        c3Valor = idC3Valor;
        c4Bandeira = idC4Bandeira;
        c5Tef = idC5Tef;
        c0CheckBox = idC0CheckBox;

        App.atalhosTopBar();
        // Called last, so the popup appears each time this screen is loaded, after all statics are
        // set.
        abrirTela();
    }

    /**
     * Each getter returns whatever the most recent initialize stored, or null if the screen has
     * never been loaded.
     */
    public static Button getButtonPesquisarCliente() {
        return buttonPesquisarCliente;
    }

    public static Button getButtonDeletarClienteSelecionado() {
        return buttonDeletarClienteSelecionado;
    }

    public static TextField getTextFieldPesquisaCliente() {
        return textFieldPesquisaCliente;
    }

    public static TextField getTexTFieldUsuario() {
        return texTFieldUsuario;
    }

    public static TextField getTextFieldData() {
        return textFieldData;
    }

    public static TextField getTextFieldUltimaAcao() {
        return textFieldUltimaAcao;
    }

    public static TableView<JSONObject> getTableViewVendas() {
        return tableViewVendas;
    }

    /**
     * Column getters let other code set cell factories and values from outside this controller.
     */
    public static TableColumn<JSONObject, Integer> getC1Cod() {
        return c1Cod;
    }

    public static TableColumn<JSONObject, String> getC2CodRef() {
        return c2CodRef;
    }

    public static TableColumn<JSONObject, String> getC3Marca() {
        return c3Marca;
    }

    public static TableColumn<JSONObject, String> getC4NomeProduto() {
        return c4NomeProduto;
    }

    public static TableColumn<JSONObject, String> getC5Ncm() {
        return c5Ncm;
    }

    public static TableColumn<JSONObject, String> getC6Cest() {
        return c6Cest;
    }

    public static TableColumn<JSONObject, String> getC7Quantidade() {
        return c7Quantidade;
    }

    public static TableColumn<JSONObject, String> getC8UnidMedida() {
        return c8UnidMedida;
    }

    public static TableColumn<JSONObject, String> getC9ValorUnitario() {
        return c9ValorUnitario;
    }

    public static TableColumn<JSONObject, String> getC10ValorTotal() {
        return c10ValorTotal;
    }

    public static TableView<JSONObject> getTableViewPagamentos() {
        return tableViewPagamentos;
    }

    public static TableColumn<JSONObject, String> getC1FormaPagamento() {
        return c1FormaPagamento;
    }

    public static TableColumn<JSONObject, String> getC2Data() {
        return c2Data;
    }

    public static TableColumn<JSONObject, String> getC3Valor() {
        return c3Valor;
    }

    public static TableColumn<JSONObject, String> getC4Bandeira() {
        return c4Bandeira;
    }

    public static TableColumn<JSONObject, Boolean> getC5Tef() {
        return c5Tef;
    }

    public static TableColumn<JSONObject, Boolean> getC0CheckBox() {
        return c0CheckBox;
    }

    /**
     * Only opens the popup that asks for the order number. It does not load sale data itself.
     */
    public void abrirTela(){
        PopUpController.showPopUpAdicionarNumPedido();
    }

    @FXML
    public void pesquisarCliente(){
        // Runs on the FX thread, because FXML calls event handlers there. The screen is blocked
        // until it returns.
        detalhesEXE.pesquisarCliente();
    }

    @FXML
    public void deletarClienteSelecionado(){
        detalhesEXE.deletarClienteSelecionado();
    }

    @FXML
    public void extornarPagamento(){
        // The indicator is only queued, and the thread starts right away, so the work may begin
        // before the indicator appears. This method does not hide the indicator again.
        Platform.runLater(() -> App.showLoad(true));
        // Each click starts a new thread, which keeps a slow reversal from freezing the UI.
        new Thread(()->{
            detalhesEXE.extornarPagamento();
        }).start();
    }

    @FXML
    public void reimprimirComprovante(){
        Platform.runLater(() -> App.showLoad(true));
        // Same pattern as extornarPagamento: the loading indicator is queued first, then
        // reprinting runs off the FX thread.
        new Thread(()->{
            detalhesEXE.reimprimirComprovante();
        }).start();
    }

}
