/*
 * Holds the nodes of a JavaFX form about a payable order, with document, type, due date, value,
 * discount, interest, fine, remaining balance, cost center and DRE classification, so that other
 * code can reach them. FXMLLoader injects each annotated field. Then initialize copies every one
 * into a matching static field, which the public static getters return. The static fields are
 * state shared by every instance. They stay null until a view built on this controller has been
 * loaded, and loading the view again replaces them with the new instance's nodes.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.views.gestao.ContasAReceberController.LateralValoresController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Implementing Initializable makes FXMLLoader call initialize after field injection. The class
 * also inherits from LateralValoresController, which is not a JavaFX type.
 */
public class PedidoContasAPagarController extends LateralValoresController implements Initializable {

    @FXML
    private Button idButtonDetalhesDoPedido;
    @FXML
    private ComboBox cod_centro_custo;

    @FXML
    private ComboBox cod_dre;

    @FXML
    private Label data_vencimento;

    @FXML
    private Label documento;

    @FXML
    private Label entidade;

    @FXML
    private Label cliente_fornecedor;

    @FXML
    private Label tipo;

    @FXML
    private Label idLabelTituloDocumento;

    @FXML
    private Label idLabelTituloTipo;

    @FXML
    private Label idLabelTituloValorConta;

    @FXML
    private Label idLabelTituloValorTotal;

    @FXML
    private Label idLabelValorConta;

    @FXML
    private Label idLabelValorTotal;

    @FXML
    private Label idTitulolabelcentrodecusto;

    @FXML
    private Label idLabelTituloClassificacaoDRE;

    @FXML
    private Label idLabelAlertaDRE;

    @FXML
    private TextArea complemento;

    @FXML
    private TextField idTextFieldValorDesconto;

    @FXML
    private TextField idTextFieldValorJuros;

    @FXML
    private TextField idTextFieldValorMulta;

    @FXML
    private TextField valor;

    @FXML
    private TextField valor_restante;

    /**
     * The field name has accented characters, so the fx:id in the FXML has to match it character
     * for character, accents included.
     */
    @FXML
    private VBox idVboxClassificaçãoDRE;

    /**
     * These static fields hold the nodes of whichever instance was initialized last. Every caller
     * of the getters shares that one set, so code that keeps a returned node after the view is
     * reloaded holds a node of the old scene.
     */
    private static Button buttonDetalhesDoPedido;
    private static ComboBox comboBoxCentroDeCusto;
    private static ComboBox comboBoxClassificacaoDRE;
    private static Label labelData;
    private static Label labelDocumento;
    private static Label labelEntidade;
    private static Label labelNomeUsuario;
    private static Label labelTipo;
    private static Label labelTituloDocumento;
    private static Label labelTituloTipo;
    private static Label labelTituloValorConta;
    private static Label labelTituloValorTotal;
    private static Label labelValorConta;
    private static Label labelValorTotal;
    private static Label titulolabelcentrodecusto;
    private static Label labelTituloClassificacaoDRE;
    private static Label labelAlertaDRE;
    private static TextArea textFieldComplemento;
    private static TextField textFieldValorDesconto;
    private static TextField textFieldValorJuros;
    private static TextField textFieldValorMulta;
    private static TextField textFieldValorPagamento;
    private static TextField textFieldValorRestante;
    private static VBox vboxClassificaçãoDRE;

    /**
     * FXMLLoader runs this only once injection is complete, so every field whose fx:id exists in
     * the FXML is already set. The URL and ResourceBundle are not used. The assignments are
     * independent of each other, and their order has no effect.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Expose the injected nodes through the static getters
        PedidoContasAPagarController.buttonDetalhesDoPedido = this.idButtonDetalhesDoPedido;
        PedidoContasAPagarController.comboBoxCentroDeCusto = this.cod_centro_custo;
        PedidoContasAPagarController.comboBoxClassificacaoDRE = this.cod_dre;
        PedidoContasAPagarController.labelData = this.data_vencimento;
        PedidoContasAPagarController.labelDocumento = this.documento;
        PedidoContasAPagarController.labelEntidade = this.entidade;
        // The static name differs from the fx:id here: the node injected as cliente_fornecedor is
        // published as labelNomeUsuario.
        PedidoContasAPagarController.labelNomeUsuario = this.cliente_fornecedor;
        PedidoContasAPagarController.labelTipo = this.tipo;
        PedidoContasAPagarController.labelTituloDocumento = this.idLabelTituloDocumento;
        PedidoContasAPagarController.labelTituloTipo = this.idLabelTituloTipo;
        PedidoContasAPagarController.labelTituloValorConta = this.idLabelTituloValorConta;
        PedidoContasAPagarController.labelTituloValorTotal = this.idLabelTituloValorTotal;
        PedidoContasAPagarController.labelValorConta = this.idLabelValorConta;
        PedidoContasAPagarController.labelValorTotal = this.idLabelValorTotal;
        PedidoContasAPagarController.labelTituloClassificacaoDRE = this.idLabelTituloClassificacaoDRE;
        PedidoContasAPagarController.labelAlertaDRE = this.idLabelAlertaDRE;
        PedidoContasAPagarController.titulolabelcentrodecusto = this.idTitulolabelcentrodecusto;
        PedidoContasAPagarController.textFieldComplemento = this.complemento;
        PedidoContasAPagarController.textFieldValorDesconto = this.idTextFieldValorDesconto;
        PedidoContasAPagarController.textFieldValorJuros = this.idTextFieldValorJuros;
        PedidoContasAPagarController.textFieldValorMulta = this.idTextFieldValorMulta;
        // The field injected as valor is published as textFieldValorPagamento, and valor_restante
        // becomes textFieldValorRestante on the next line.
        PedidoContasAPagarController.textFieldValorPagamento = this.valor;
        PedidoContasAPagarController.textFieldValorRestante = this.valor_restante;
        PedidoContasAPagarController.vboxClassificaçãoDRE = this.idVboxClassificaçãoDRE;
    }
    
    /**
     * Each getter returns the stored node directly. Before the first initialize it returns null,
     * so a caller that runs before the view is loaded has to handle null.
     */
    public static Button getButtonDetalhesDoPedido() {
        return PedidoContasAPagarController.buttonDetalhesDoPedido;
    }

    public static ComboBox getComboBoxCentroDeCusto() {
        return PedidoContasAPagarController.comboBoxCentroDeCusto;
    }

    public static Label getLabelData() {
        return PedidoContasAPagarController.labelData;
    }

    public static Label getLabelDocumento() {
        return PedidoContasAPagarController.labelDocumento;
    }

    public static Label getLabelEntidade() {
        return PedidoContasAPagarController.labelEntidade;
    }

    /**
     * Returns the label that the FXML declares as cliente_fornecedor, not an element named for a
     * user.
     */
    public static Label getLabelNomeUsuario() {
        return PedidoContasAPagarController.labelNomeUsuario;
    }

    public static Label getLabelTipo() {
        return PedidoContasAPagarController.labelTipo;
    }

    public static Label getLabelTituloDocumento() {
        return PedidoContasAPagarController.labelTituloDocumento;
    }

    public static Label getLabelTituloTipo() {
        return PedidoContasAPagarController.labelTituloTipo;
    }

    public static Label getLabelTituloValorConta() {
        return PedidoContasAPagarController.labelTituloValorConta;
    }

    public static Label getLabelTituloValorTotal() {
        return PedidoContasAPagarController.labelTituloValorTotal;
    }

    public static Label getLabelValorConta() {
        return PedidoContasAPagarController.labelValorConta;
    }

    public static Label getLabelValorTotal() {
        return PedidoContasAPagarController.labelValorTotal;
    }
    
    /**
     * The return type is TextArea even though the getter name says TextField. Callers get the
     * multi-line complemento control.
     */
    public static TextArea getTextFieldComplemento() {
        return PedidoContasAPagarController.textFieldComplemento;
    }

    public static TextField getTextFieldValorDesconto() {
        return PedidoContasAPagarController.textFieldValorDesconto;
    }

    public static TextField getTextFieldValorJuros() {
        return PedidoContasAPagarController.textFieldValorJuros;
    }

    public static TextField getTextFieldValorMulta() {
        return PedidoContasAPagarController.textFieldValorMulta;
    }
    
    /**
     * Returns the control injected as valor, so text set here appears in that field of the loaded
     * view.
     */
    public static TextField getTextFieldValorPagamento() {
        return PedidoContasAPagarController.textFieldValorPagamento;
    }

    public static TextField getTextFieldValorRestante() {
        return PedidoContasAPagarController.textFieldValorRestante;
    }

    public static Label getTitulolabelcentrodecusto() {
        return PedidoContasAPagarController.titulolabelcentrodecusto;
    }

    public static ComboBox getComboBoxClassificacaoDRE() {
        return PedidoContasAPagarController.comboBoxClassificacaoDRE;
    }

    public static Label getLabelTituloClassificacaoDRE() {
        return PedidoContasAPagarController.labelTituloClassificacaoDRE;
    }

    /**
     * The method name contains the same accented characters as the field it returns, so callers
     * must spell it exactly that way.
     */
    public static VBox getVboxClassificaçãoDRE() {
        return PedidoContasAPagarController.vboxClassificaçãoDRE;
    }

    /**
     * Returns the label injected as idLabelAlertaDRE from the most recently initialized instance,
     * or null before any load.
     */
    public static Label getLabelAlertaDRE() {
        return PedidoContasAPagarController.labelAlertaDRE;
    }
}
