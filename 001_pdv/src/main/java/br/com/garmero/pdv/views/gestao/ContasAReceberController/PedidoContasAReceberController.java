/*
 * Extends the side panel controller with the order-detail form: due date, document, entity, type
 * and value labels, a cost-center combo box, a notes area, and fields for discount, interest,
 * fine, payment and remaining value. Like the parent, initialize copies each injected control into
 * a static field exposed by a static getter, so other classes can fill and read the form without a
 * controller reference. This override does not call super.initialize, so when a view uses this
 * class the parent's static buttons and labels and its focus listeners are set only by other
 * loads.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class PedidoContasAReceberController extends LateralValoresController implements Initializable {
    
    @FXML
    private Button 
            idButtonDetalhesDoPedido
    ;
    
    @FXML
    private ComboBox
            cod_centro_custo
    ;

    @FXML
    private Label
            data_vencimento,
            documento,
            entidade,
            cliente_fornecedor,
            tipo,
            idLabelTituloDocumento,
            idLabelTituloTipo,
            idLabelTituloValorConta,
            idLabelTituloValorTotal,
            idLabelValorConta,
            idLabelValorTotal,
            idTitulolabelcentrodecusto
    ;

    @FXML
    private TextArea
            complemento
    ;

    @FXML
    private TextField
            idTextFieldValorDesconto,
            idTextFieldValorJuros,
            idTextFieldValorMulta,
            valor,
            valor_restante
    ;
    
    /**
     * Several static names differ from their fx:id. labelData holds data_vencimento,
     * labelNomeUsuario holds cliente_fornecedor, textFieldValorPagamento holds valor,
     * textFieldValorRestante holds valor_restante, and textFieldComplemento, a TextArea, holds
     * complemento.
     */
    private static Button
            buttonDetalhesDoPedido
    ;
    
    /**
     * Raw ComboBox type, so callers of the getter receive items and values as Object and must cast
     * them.
     */
    private static ComboBox
            comboBoxCentroDeCusto
    ;
    
    private static Label
            labelData,
            labelDocumento,
            labelEntidade,
            labelNomeUsuario,
            labelTipo,
            labelTituloDocumento,
            labelTituloTipo,
            labelTituloValorConta,
            labelTituloValorTotal,
            labelValorConta,
            labelValorTotal,
            titulolabelcentrodecusto
    ;
    
    private static TextArea 
            textFieldComplemento
    ;
    
    private static TextField 
            textFieldValorDesconto,
            textFieldValorJuros,
            textFieldValorMulta,
            textFieldValorPagamento,
            textFieldValorRestante
    ;
            
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        buttonDetalhesDoPedido = idButtonDetalhesDoPedido;
        comboBoxCentroDeCusto = cod_centro_custo;
        
        labelData = data_vencimento;
        labelDocumento = documento;
        labelEntidade = entidade;
        labelNomeUsuario = cliente_fornecedor;
        labelTipo = tipo;
        labelTituloDocumento = idLabelTituloDocumento;
        labelTituloTipo = idLabelTituloTipo;
        labelTituloValorConta = idLabelTituloValorConta;
        labelTituloValorTotal = idLabelTituloValorTotal;
        labelValorConta = idLabelValorConta;
        labelValorTotal = idLabelValorTotal;
        titulolabelcentrodecusto = idTitulolabelcentrodecusto;
        
        textFieldComplemento = complemento;
        
        textFieldValorDesconto = idTextFieldValorDesconto;
        textFieldValorJuros = idTextFieldValorJuros;
        textFieldValorMulta = idTextFieldValorMulta;
        textFieldValorPagamento = valor;
        textFieldValorRestante = valor_restante;
    }

    /**
     * Each getter returns null until a view bound to this controller has been loaded.
     */
    public static Button getButtonDetalhesDoPedido() {
        return buttonDetalhesDoPedido;
    }

    public static ComboBox getComboBoxCentroDeCusto() {
        return comboBoxCentroDeCusto;
    }

    public static Label getLabelData() {
        return labelData;
    }

    public static Label getLabelDocumento() {
        return labelDocumento;
    }

    public static Label getLabelEntidade() {
        return labelEntidade;
    }

    public static Label getLabelNomeUsuario() {
        return labelNomeUsuario;
    }

    public static Label getLabelTipo() {
        return labelTipo;
    }

    public static Label getLabelTituloDocumento() {
        return labelTituloDocumento;
    }

    public static Label getLabelTituloTipo() {
        return labelTituloTipo;
    }

    public static Label getLabelTituloValorConta() {
        return labelTituloValorConta;
    }

    public static Label getLabelTituloValorTotal() {
        return labelTituloValorTotal;
    }

    public static Label getLabelValorConta() {
        return labelValorConta;
    }

    public static Label getLabelValorTotal() {
        return labelValorTotal;
    }

    public static TextArea getTextFieldComplemento() {
        return textFieldComplemento;
    }

    public static TextField getTextFieldValorDesconto() {
        return textFieldValorDesconto;
    }

    public static TextField getTextFieldValorJuros() {
        return textFieldValorJuros;
    }

    public static TextField getTextFieldValorMulta() {
        return textFieldValorMulta;
    }

    public static TextField getTextFieldValorPagamento() {
        return textFieldValorPagamento;
    }

    public static TextField getTextFieldValorRestante() {
        return textFieldValorRestante;
    }

    public static Label getTitulolabelcentrodecusto() {
        return titulolabelcentrodecusto;
    }
    
}
