/*
 * Lays out the order detail view by taking the controls that FXMLLoader injects into instance
 * fields and copying them into static fields, so other classes can reach them through static
 * getters without a controller reference. Filling the view is handed to a DetalhesPedidoEXE
 * instance, and closing it is handed to PopUpController. The static fields are shared by every
 * instance, so they hold whatever the most recent initialize call stored. They stay null until a
 * view has been loaded.
 */
package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.commons.EXE.DetalhesPedidoEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class DetalhesPedidoController implements Initializable {

    @FXML
    private Button                          idBotaoFechar;
    /**
     * The C-number prefixes pair columns by position across the two tables, which is why two
     * columns can share a number, as c1Cod and c1FormaPagamento do. Each column renders a
     * JSONObject row.
     */
    @FXML
    private TableColumn<JSONObject, String> idC10ValorDesconto;
    @FXML
    private TableColumn<JSONObject, String> idC11ValorTotal;
    /**
     * Unlike the other columns, which hold String values, this column's cell values are typed as
     * Integer.
     */
    @FXML
    private TableColumn<JSONObject, Integer> idC1Cod;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPagamento;
    @FXML
    private TableColumn<JSONObject, String> idC2CodRef;
    @FXML
    private TableColumn<JSONObject, String> idC2Documento;
    @FXML
    private TableColumn<JSONObject, String> idC3CodBarras;
    @FXML
    private TableColumn<JSONObject, String> idC3DataVencimento;
    @FXML
    private TableColumn<JSONObject, String> idC4DataRecebimento;
    @FXML
    private TableColumn<JSONObject, String> idC4Marca;
    @FXML
    private TableColumn<JSONObject, String> idC5NomeProduto;
    @FXML
    private TableColumn<JSONObject, String> idC5ValorConta;
    @FXML
    private TableColumn<JSONObject, String> idC6Quantidade;
    @FXML
    private TableColumn<JSONObject, String> idC6ValorPago;
    @FXML
    private TableColumn<JSONObject, String> idC7UnidadeMedida;
    @FXML
    private TableColumn<JSONObject, String> idC7ValorRestante;
    @FXML
    private TableColumn<JSONObject, String> idC8Status;
    @FXML
    private TableColumn<JSONObject, String> idC8ValorUnitario;
    @FXML
    private TableColumn<JSONObject, String> idC9ValorProdutos;
    /**
     * Both tables take JSONObject rows, so the cell value factories on their columns decide which
     * key of each object is shown.
     */
    @FXML
    private TableView<JSONObject>             idTableViewContasAReceber;
    @FXML
    private TableView<JSONObject>             idTableViewProdutos;
    @FXML
    private TextField                       idTextFieldCliente;
    @FXML
    private TextField                       idTextFieldCodigo;
    @FXML
    private TextField                       idTextFieldData;
    @FXML
    private TextField                       idTextFieldUsuario;
    @FXML
    private TextField                       idTextFieldValorFrete;
    @FXML
    private TextField                       idTextFieldValorOutros;
    @FXML
    private TextField                       idTextFieldValorProdutos;
    @FXML
    private TextField                       idTextFieldValorSeguro;
    @FXML
    private TextField                       idTextFieldValorTotal;
    /**
     * These VBox containers wrap the value fields as groups, so outside code can act on a whole
     * group through the static getters.
     */
    @FXML
    private VBox                            idVboxValProdutos;
    @FXML
    private VBox                            idVBoxValFrete;
    @FXML
    private VBox                            idVBoxValSeguro;
    @FXML
    private VBox                            idVBoxValOutros;
    @FXML
    private  VBox                            idVboxTabelaProdutosServicos;
    @FXML
    private Label                           idLabelTituloTableProdutos;
    /**
     * The column's cell values are typed as Boolean, unlike the text columns above.
     */
    @FXML 
    private TableColumn<JSONObject, Boolean> idC0CheckBox;
    
    /**
     * Static mirrors of the injected controls. They are null before the first load, and a later
     * load of the same FXML replaces them, so the getters always return the controls of the newest
     * view.
     */
    private static Button                          botaoFechar;
    private static TableColumn<JSONObject, String> c10ValorDesconto;
    private static TableColumn<JSONObject, String> c11ValorTotal;
    private static TableColumn<JSONObject, Integer> c1Cod;
    private static TableColumn<JSONObject, String> c1FormaPagamento;
    private static TableColumn<JSONObject, String> c2CodRef;
    private static TableColumn<JSONObject, String> c2Documento;
    private static TableColumn<JSONObject, String> c3CodBarras;
    private static TableColumn<JSONObject, String> c3DataVencimento;
    private static TableColumn<JSONObject, String> c4DataRecebimento;
    private static TableColumn<JSONObject, String> c4Marca;
    private static TableColumn<JSONObject, String> c5NomeProduto;
    private static TableColumn<JSONObject, String> c5ValorConta;
    private static TableColumn<JSONObject, String> c6Quantidade;
    private static TableColumn<JSONObject, String> c6ValorPago;
    private static TableColumn<JSONObject, String> c7UnidadeMedida;
    private static TableColumn<JSONObject, String> c7ValorRestante;
    private static TableColumn<JSONObject, String> c8Status;
    private static TableColumn<JSONObject, String> c8ValorUnitario;
    private static TableColumn<JSONObject, String> c9ValorProdutos;
    private static TableColumn<JSONObject, Boolean> c0CheckBox;
    private static TableView<JSONObject>             tableViewContasAReceber;
    private static TableView<JSONObject>             tableViewProdutos;
    private static TextField                       textFieldCliente;
    private static TextField                       textFieldCodigo;
    private static TextField                       textFieldData;
    private static TextField                       textFieldUsuario;
    private static TextField                       textFieldValorFrete;
    private static TextField                       textFieldValorOutros;
    private static TextField                       textFieldValorProdutos;
    private static TextField                       textFieldValorSeguro;
    private static TextField                       textFieldValorTotal;
    private static VBox                            vboxValProdutos;
    private static VBox                            vBoxValFrete;
    private static VBox                            vBoxValSeguro;
    private static VBox                            vBoxValOutros;
    private static VBox                            vboxTabelaProdutosServicos;
    private static Label                           labelTituloTableProdutos;
    /**
     * The helper is static and shared. Each initialize call replaces it, so popularTela on any
     * instance uses the helper created by the latest load.
     */
    private static DetalhesPedidoEXE detalhesEXE;
    
    /**
     * The helper is created before the controls are copied. All of this runs after injection, so
     * no injected field read here is null unless its fx:id is missing from the FXML.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        detalhesEXE = new DetalhesPedidoEXE();
        
        // Copia os componentes injetados pelo FXML para os campos estáticos expostos pelos getters
        c10ValorDesconto = idC10ValorDesconto;
        c11ValorTotal = idC11ValorTotal;
        c1Cod = idC1Cod;
        c1FormaPagamento = idC1FormaPagamento;
        c2CodRef = idC2CodRef;
        c2Documento = idC2Documento;
        c3CodBarras = idC3CodBarras;
        c3DataVencimento = idC3DataVencimento;
        c4DataRecebimento = idC4DataRecebimento;
        c4Marca = idC4Marca;
        c5NomeProduto = idC5NomeProduto;
        c5ValorConta = idC5ValorConta;
        c6Quantidade = idC6Quantidade;
        c6ValorPago = idC6ValorPago;
        c7UnidadeMedida = idC7UnidadeMedida;
        c7ValorRestante = idC7ValorRestante;
        c8Status = idC8Status;
        c8ValorUnitario = idC8ValorUnitario;
        c9ValorProdutos = idC9ValorProdutos;
        // The checkbox column is copied with the text columns, so getC0CheckBox returns a column
        // only after this runs.
        c0CheckBox = idC0CheckBox;
        
        // The table views are published as statics so rows can be loaded from code that holds no
        // controller instance.
        tableViewContasAReceber = idTableViewContasAReceber;
        tableViewProdutos = idTableViewProdutos;
        
        // The header and value text fields are published the same way, so they can be written from
        // static context.
        textFieldCliente = idTextFieldCliente;
        textFieldCodigo = idTextFieldCodigo;
        textFieldData = idTextFieldData;
        textFieldUsuario = idTextFieldUsuario;
        textFieldValorFrete = idTextFieldValorFrete;
        textFieldValorOutros = idTextFieldValorOutros;
        textFieldValorProdutos = idTextFieldValorProdutos;
        textFieldValorSeguro = idTextFieldValorSeguro;
        textFieldValorTotal = idTextFieldValorTotal;
        
        // The VBox groups and the products table title label are copied last. The order has no
        // effect, because nothing reads these fields until initialize returns.
        vboxValProdutos = idVboxValProdutos;
        vBoxValFrete = idVBoxValFrete;
        vBoxValSeguro = idVBoxValSeguro;
        vBoxValOutros = idVBoxValOutros;
        vboxTabelaProdutosServicos = idVboxTabelaProdutosServicos;
        labelTituloTableProdutos = idLabelTituloTableProdutos;
    }

    /**
     * Returns the container around the products and services table, or null if no view has been
     * loaded yet.
     */
    public static VBox getVboxTabelaProdutosServicos() {
        return vboxTabelaProdutosServicos;
    }
    
    public static VBox getVboxValProdutos() {
        return vboxValProdutos;
    }

    public static VBox getvBoxValFrete() {
        return vBoxValFrete;
    }

    public static VBox getvBoxValSeguro() {
        return vBoxValSeguro;
    }

    public static VBox getvBoxValOutros() {
        return vBoxValOutros;
    }

    public static Label getLabelTituloTableProdutos() {
        return labelTituloTableProdutos;
    }

    /**
     * This instance getter reads the injected field directly, so it needs this controller object
     * and, unlike the static getters, depends on no initialize call.
     */
    public Button getIdBotaoFechar() {
        return idBotaoFechar;
    }
    
    
    
    public static Button getBotaoFechar() {
        return botaoFechar;
    }

    /**
     * Each static getter below returns the mirror stored by the latest initialize call, or null
     * before any load.
     */
    public static TableColumn<JSONObject, String> getC10ValorDesconto() {
        return c10ValorDesconto;
    }

    public static TableColumn<JSONObject, String> getC11ValorTotal() {
        return c11ValorTotal;
    }

    public static TableColumn<JSONObject, Integer> getC1Cod() {
        return c1Cod;
    }

    public static TableColumn<JSONObject, String> getC1FormaPagamento() {
        return c1FormaPagamento;
    }

    public static TableColumn<JSONObject, String> getC2CodRef() {
        return c2CodRef;
    }

    public static TableColumn<JSONObject, String> getC2Documento() {
        return c2Documento;
    }

    public static TableColumn<JSONObject, String> getC3CodBarras() {
        return c3CodBarras;
    }

    public static TableColumn<JSONObject, String> getC3DataVencimento() {
        return c3DataVencimento;
    }

    public static TableColumn<JSONObject, String> getC4DataRecebimento() {
        return c4DataRecebimento;
    }

    public static TableColumn<JSONObject, String> getC4Marca() {
        return c4Marca;
    }

    public static TableColumn<JSONObject, String> getC5NomeProduto() {
        return c5NomeProduto;
    }

    public static TableColumn<JSONObject, String> getC5ValorConta() {
        return c5ValorConta;
    }

    public static TableColumn<JSONObject, String> getC6Quantidade() {
        return c6Quantidade;
    }

    public static TableColumn<JSONObject, String> getC6ValorPago() {
        return c6ValorPago;
    }

    public static TableColumn<JSONObject, String> getC7UnidadeMedida() {
        return c7UnidadeMedida;
    }

    public static TableColumn<JSONObject, String> getC7ValorRestante() {
        return c7ValorRestante;
    }

    public static TableColumn<JSONObject, String> getC8Status() {
        return c8Status;
    }

    public static TableColumn<JSONObject, String> getC8ValorUnitario() {
        return c8ValorUnitario;
    }

    public static TableColumn<JSONObject, String> getC9ValorProdutos() {
        return c9ValorProdutos;
    }

    /**
     * Returns the table whose columns are the ones named for account fields, such as
     * FormaPagamento, DataVencimento and ValorRestante.
     */
    public static TableView<JSONObject> getTableViewContasAReceber() {
        return tableViewContasAReceber;
    }

    /**
     * Returns the table whose columns are the ones named for product fields, such as CodBarras,
     * Marca and UnidadeMedida.
     */
    public static TableView<JSONObject> getTableViewProdutos() {
        return tableViewProdutos;
    }

    /**
     * The text fields returned from here down are filled with values from the order detail object.
     */
    public static TextField getTextFieldCliente() {
        return textFieldCliente;
    }

    public static TextField getTextFieldCodigo() {
        return textFieldCodigo;
    }

    public static TextField getTextFieldData() {
        return textFieldData;
    }

    public static TextField getTextFieldUsuario() {
        return textFieldUsuario;
    }

    public static TextField getTextFieldValorFrete() {
        return textFieldValorFrete;
    }

    public static TextField getTextFieldValorOutros() {
        return textFieldValorOutros;
    }

    public static TextField getTextFieldValorProdutos() {
        return textFieldValorProdutos;
    }

    public static TextField getTextFieldValorSeguro() {
        return textFieldValorSeguro;
    }

    public static TextField getTextFieldValorTotal() {
        return textFieldValorTotal;
    }

    /**
     * Returns the leading Boolean column of the table that holds it, matched through the C0
     * prefix.
     */
    public static TableColumn<JSONObject, Boolean> getC0CheckBox() {
        return c0CheckBox;
    }
    
    
    
    /**
     * Passes the detail object to the shared helper. The helper is set only in initialize, so
     * calling this before the FXML has been loaded fails with a NullPointerException.
     */
    public void popularTela(JSONObject objDetalhes){
        detalhesEXE.PopularTela(objDetalhes);
    }
    
    /**
     * Bound from the FXML as an event handler. It closes the view through PopUpController's static
     * method and touches no state here.
     */
    @FXML
    public void fecharPopUp(){
        PopUpController.fecharPopUp();
    }

}
