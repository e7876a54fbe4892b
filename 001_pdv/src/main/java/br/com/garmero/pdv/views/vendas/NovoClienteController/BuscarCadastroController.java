/*
 * Drives the search popup where a customer registration is looked up by CPF, CNPJ or state
 * registration on the Sefaz tabs, or by CNPJ on the Receita Federal tab. The FXML loader injects
 * the controls into instance fields, and initialize copies each one into a static field. The
 * static getters then hand those controls to the helper BuscarCadastroControllerEXE, which every
 * search handler delegates to. Document fields are reformatted through Utils, which strips
 * non-digits and then applies the CPF/CNPJ mask, both when a field loses focus and after a search.
 * Because the fields are static, every caller reaches the controls of the most recently
 * initialized instance.
 */
package br.com.garmero.pdv.views.vendas.NovoClienteController;

import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendas.NovoClienteController.EXE.BuscarCadastroControllerEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

/**
 * Extending CadastroEncontradoController brings in its close and use-data handlers, but this
 * initialize replaces the parent's and assigns none of the parent's static fields.
 */
public class BuscarCadastroController extends CadastroEncontradoController implements Initializable {

    @FXML
    private Button idButtonFecharPopUp;

    @FXML
    private Button idButtonFecharX;

    @FXML
    private Button idButtonPesquisarTabCPF;

    @FXML
    private Button idButtonPesquisarTabCnpj;

    @FXML
    private Button idButtonPesquisarTabIE;

    @FXML
    private Button idButtonPesquisarTabReceitaFederal;

    @FXML
    private ComboBox idComboBoxEstado;

    @FXML
    private Tab idTabCnpj;

    @FXML
    private Tab idTabCpf;

    @FXML
    private Tab idTabIE;

    @FXML
    private TabPane idTabPaneCpfCnpjIe;

    @FXML
    private TabPane idTabPaneSefazReceitaFederal;

    @FXML
    private Tab idTabReceitaFederal;

    @FXML
    private Tab idTabSefaz;

    @FXML
    private TextField idTextFieldCnpj;

    @FXML
    private TextField idTextFieldCnpjReceitaFederal;

    @FXML
    private TextField idTextFieldCpf;

    @FXML
    private TextField idTextFieldIE;

    @FXML
    private Label idLabelAlertaCpf;

    @FXML
    private Label idLabelAlertaCnpjSefaz;

    @FXML
    private Label idLabelAlertaIE;

    @FXML
    private Label idLabelAlertaReceitaFederal;

    /**
     * Static copies of the injected controls, shared by all instances and overwritten on each
     * initialize. They are null until the first instance has been initialized, so the static
     * getters return null before that.
     */
    private static Button buttonFecharPopUp;

    private static Button buttonFecharX;

    private static Button buttonPesquisarTabCPF;

    private static Button buttonPesquisarTabCnpj;

    private static Button buttonPesquisarTabIE;

    private static Button buttonPesquisarTabReceitaFederal;

    private static ComboBox comboBoxEstado;

    private static Tab tabCnpj;

    private static Tab tabCpf;

    private static Tab tabIE;

    private static TabPane tabPaneCpfCnpjIe;

    private static TabPane tabPaneSefazReceitaFederal;

    private static Tab tabReceitaFederal;

    private static Tab tabSefaz;

    private static TextField textFieldCnpj;

    private static TextField textFieldCnpjReceitaFederal;

    private static TextField textFieldCpf;

    private static TextField textFieldIE;

    private static Label labelAlertaCpf;

    private static Label labelAlertaCnpjSefaz;

    private static Label labelAlertaIE;

    private static Label labelAlertaReceitaFederal;

    /**
     * Created anew in every initialize, so the handlers of every instance use the helper made by
     * the latest load.
     */
    private static BuscarCadastroControllerEXE buscarEXE;

    private final CadastroEncontradoController cadastro = new CadastroEncontradoController();

    /**
     * Método responsável por inicializar componentes na tela
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        buscarEXE = new BuscarCadastroControllerEXE();

        buttonFecharPopUp = idButtonFecharPopUp;
        buttonFecharX = idButtonFecharX;
        buttonPesquisarTabCPF = idButtonPesquisarTabCPF;
        buttonPesquisarTabCnpj = idButtonPesquisarTabCnpj;
        buttonPesquisarTabIE = idButtonPesquisarTabIE;
        buttonPesquisarTabReceitaFederal = idButtonPesquisarTabReceitaFederal;
        comboBoxEstado = idComboBoxEstado;
        tabCnpj = idTabCnpj;
        tabCpf = idTabCpf;
        tabIE = idTabIE;
        tabPaneCpfCnpjIe = idTabPaneCpfCnpjIe;
        tabPaneSefazReceitaFederal = idTabPaneSefazReceitaFederal;
        tabReceitaFederal = idTabReceitaFederal;
        tabSefaz = idTabSefaz;
        textFieldCnpj = idTextFieldCnpj;
        textFieldCnpjReceitaFederal = idTextFieldCnpjReceitaFederal;
        textFieldCpf = idTextFieldCpf;
        textFieldIE = idTextFieldIE;
        labelAlertaCpf = idLabelAlertaCpf;
        labelAlertaCnpjSefaz = idLabelAlertaCnpjSefaz;
        labelAlertaIE = idLabelAlertaIE;
        labelAlertaReceitaFederal = idLabelAlertaReceitaFederal;

        // Runs only after every static field above has been set, so the static getters already
        // return this view's controls while setarUF runs.
        buscarEXE.setarUF(); // método para setar UF estadual

        // newV is false when the field loses focus, so the text is reformatted on leaving the
        // field and left alone while typing. Non-digits are stripped first, so input such as
        // 12.345/6 reaches the mask as 123456, and an already masked value is rebuilt from its
        // digits alone.
        textFieldCnpj.focusedProperty().addListener((ov, oldV, newV) -> { // aplica a máscara de CPF/CNPJ ao perder o foco
            if (!newV) {
                textFieldCnpj.setText(Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos(textFieldCnpj.getText())));
            }
        });

        // Same reformat-on-blur rule, applied to the Receita Federal CNPJ field.
        textFieldCnpjReceitaFederal.focusedProperty().addListener((ov, oldV, newV) -> { // aplica a máscara de CPF/CNPJ ao perder o foco
            if (!newV) {
                textFieldCnpjReceitaFederal.setText(Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos(textFieldCnpjReceitaFederal.getText())));
            }
        });

        // Same rule for the CPF field, which goes through the same combined CPF/CNPJ mask as the
        // CNPJ fields.
        textFieldCpf.focusedProperty().addListener((ov, oldV, newV) -> { // aplica a máscara de CPF/CNPJ ao perder o foco
            if (!newV) {
                textFieldCpf.setText(Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos(textFieldCpf.getText())));
            }
        });

    }

    /**
     * Métodos Get dos Componentes na Tela
     *
     * @return
     */
    public static Label getLabelAlertaCpf() {
        return labelAlertaCpf;
    }

    public static Label getLabelAlertaCnpjSefaz() {
        return labelAlertaCnpjSefaz;
    }

    public static Label getLabelAlertaIE() {
        return labelAlertaIE;
    }

    public static Label getLabelAlertaReceitaFederal() {
        return labelAlertaReceitaFederal;
    }

    /**
     * Returns this instance's own injected button rather than the static copy, so it answers for
     * this view even when another instance was initialized later.
     */
    public Button getIdButtonFecharPopUp() {
        return idButtonFecharPopUp;
    }

    /**
     * Like all the static getters, this returns whatever the latest initialize stored, and null if
     * none has run yet.
     */
    public static Button getButtonFecharPopUp() {
        return buttonFecharPopUp;
    }

    public static Button getButtonFecharX() {
        return buttonFecharX;
    }

    public static Button getButtonPesquisarTabCPF() {
        return buttonPesquisarTabCPF;
    }

    public static Button getButtonPesquisarTabCnpj() {
        return buttonPesquisarTabCnpj;
    }

    public static Button getButtonPesquisarTabIE() {
        return buttonPesquisarTabIE;
    }

    public static Button getButtonPesquisarTabReceitaFederal() {
        return buttonPesquisarTabReceitaFederal;
    }

    public static ComboBox getComboBoxEstado() {
        return comboBoxEstado;
    }

    public static Tab getTabCnpj() {
        return tabCnpj;
    }

    public static Tab getTabCpf() {
        return tabCpf;
    }

    public static Tab getTabIE() {
        return tabIE;
    }

    public static TabPane getTabPaneCpfCnpjIe() {
        return tabPaneCpfCnpjIe;
    }

    public static TabPane getTabPaneSefazReceitaFederal() {
        return tabPaneSefazReceitaFederal;
    }

    public static Tab getTabReceitaFederal() {
        return tabReceitaFederal;
    }

    public static Tab getTabSefaz() {
        return tabSefaz;
    }

    public static TextField getTextFieldCnpj() {
        return textFieldCnpj;
    }

    public static TextField getTextFieldCnpjReceitaFederal() {
        return textFieldCnpjReceitaFederal;
    }

    public static TextField getTextFieldCpf() {
        return textFieldCpf;
    }

    public static TextField getTextFieldIE() {
        return textFieldIE;
    }

    /**
     * Método responsável por fechar a pop-up ao clicar no X ou voltar
     */
    @FXML
    public void fecharPopUp() {
        // Closes through the static PopUpController, so no reference to this controller or its
        // window is passed along.
        PopUpController.fecharPopUp();
    }

    /**
     * Método responsável por pesquisar o CPF na Sefaz
     */
    @FXML
    public void pesquisarCPF() {
        // The search call comes first and the mask is reapplied only after it returns, so during
        // the call the field holds whatever text the focus listener last left in it.
        buscarEXE.pesquisarSefazCPF();
        textFieldCpf.setText(Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos(textFieldCpf.getText())));
    }

    /**
     * Método responsável por pesquisar o CNPJ na Sefaz
     */
    @FXML
    public void pesquisarCnpj() {
        buscarEXE.pesquisarSefazCNPJ();
        textFieldCnpj.setText(Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos(textFieldCnpj.getText())));
    }

    /**
     * Método responsável por pesquisar a Inscrição Estadual na Sefaz
     */
    @FXML
    public void pesquisarIE() {
        // Unlike the other three handlers, this one applies no mask after the search, and the IE
        // field has no focus listener, so its text stays exactly as typed.
        buscarEXE.pesquisarSefazIE();
    }

    /**
     * Método responsável por pesquisar o CNPJ na Receita Federal
     */
    @FXML
    public void pesquisarReceitaFederal() {
        // Reformats after the call, in the same order as pesquisarCPF and pesquisarCnpj.
        buscarEXE.pesquisarReceitaFederalCNPJ();
        textFieldCnpjReceitaFederal.setText(Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos(textFieldCnpjReceitaFederal.getText())));
    }
}
