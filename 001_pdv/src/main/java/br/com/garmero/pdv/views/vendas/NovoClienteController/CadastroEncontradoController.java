/*
 * Controls the popup that shows a found registration. It holds value labels for name, CNPJ,
 * address, contact and status data, a matching title label for most of them, and HBox rows for
 * trade name, state registration, founding date and status. initialize copies every injected
 * control into a static field, and the static getters let other code reach these controls without
 * holding this controller. The close handler hands off to PopUpController, and the use-data
 * handler hands off to the helper's utilizarDadosDaPesquisa. The static fields point at the
 * controls of the most recently initialized instance.
 */
package br.com.garmero.pdv.views.vendas.NovoClienteController;

import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.views.vendas.NovoClienteController.EXE.BuscarCadastroControllerEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Subclassed by BuscarCadastroController, which inherits the two protected handlers but replaces
 * initialize. The static fields here are therefore set only when this class's own initialize runs.
 */
public class CadastroEncontradoController implements Initializable {

    /**
     * Filled by the FXML loader by matching fx:id. They stay null on an instance created with new,
     * because only the loader injects them.
     */
    @FXML
    private Button idButtonFecharPopCadastroEncontrado;

    @FXML
    private Button idButtonUtilizarCadastroEncontrado;

    @FXML
    private Label idLabelBairro;

    @FXML
    private Label idLabelCNPJ;

    @FXML
    private Label idLabelCep;

    @FXML
    private Label idLabelCidade;

    @FXML
    private Label idLabelComplemento;

    @FXML
    private Label idLabelDataFundacao;

    @FXML
    private Label idLabelEmail;

    @FXML
    private Label idLabelEndereco;

    @FXML
    private Label idLabelInscricaoEstadual;

    @FXML
    private Label idLabelNomeFantasia;

    @FXML
    private Label idLabelNumero;

    @FXML
    private Label idLabelRazaoSoCial;

    @FXML
    private Label idLabelSituacao;

    @FXML
    private Label idLabelTelefone;

    @FXML
    private Label idLabelUF;

    @FXML
    private Label idLabelTituloNomeRazaoSocial;

    @FXML
    private Label idLabelTituloCpfCnpj;

    @FXML
    private Label idLabelTituloNomeFantasia;

    @FXML
    private Label idLabelTituloDataFundacao;

    @FXML
    private Label idLabelTituloSituacao;

    @FXML
    private Label idLabelTituloEmail;

    @FXML
    private Label idLabelTituloTelefone;

    @FXML
    private Label idLabelTituloComplemento;

    @FXML
    private Label idLabelTituloInscricaoEstadual;

    /**
     * The four optional rows are exposed as whole HBox nodes as well as through their labels, so a
     * caller can work on an entire row as one node.
     */
    @FXML
    private HBox idHboxNomeFantasia;

    @FXML
    private HBox idHboxInscricaoEstadual;

    @FXML
    private HBox idHboxDataFundacao;

    @FXML
    private HBox idHboxSituacao;

    /**
     * Written by initialize and read through the static getters. Each initialize overwrites them,
     * and they stay null until one has run.
     */
    private static Button buttonFecharPopCadastroEncontrado;

    private static Button buttonUtilizarCadastroEncontrado;

    private static Label labelBairro;

    private static Label labelCNPJ;

    private static Label labelCep;

    private static Label labelCidade;

    private static Label labelComplemento;

    private static Label labelDataFundacao;

    private static Label labelEmail;

    private static Label labelEndereco;

    private static Label labelInscricaoEstadual;

    private static Label labelNomeFantasia;

    private static Label labelNumero;

    private static Label labelRazaoSoCial;

    private static Label labelSituacao;

    private static Label labelTelefone;

    private static Label labelUF;

    private static Label labelTituloNomeRazaoSocial;

    private static Label labelTituloCpfCnpj;

    private static Label labelTituloNomeFantasia;

    private static Label labelTituloDataFundacao;

    private static Label labelTituloSituacao;

    private static Label labelTituloEmail;

    private static Label labelTituloTelefone;

    private static Label labelTituloComplemento;

    private static Label labelTituloInscricaoEstadual;

    private static HBox hboxNomeFantasia;

    private static HBox hboxInscricaoEstadual;

    private static HBox hboxDataFundacao;

    private static HBox hboxSituacao;

    /**
     * Private to this class, so it is a separate field from the subclass's buscarEXE. Each
     * initialize here replaces it with a new helper, which the use-data handler of every instance
     * then shares.
     */
    private static BuscarCadastroControllerEXE buscarEXE;

    /**
     * Método responsável por inicializar componentes na tela
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        buscarEXE = new BuscarCadastroControllerEXE();

        // The assignments are one-to-one and need no particular order. A control added to the FXML
        // needs an injected field, a static field, a line here and a getter; without the line
        // here, its static getter returns null.
        buttonFecharPopCadastroEncontrado = idButtonFecharPopCadastroEncontrado;
        buttonUtilizarCadastroEncontrado = idButtonUtilizarCadastroEncontrado;
        labelBairro = idLabelBairro;
        labelCNPJ = idLabelCNPJ;
        labelCep = idLabelCep;
        labelCidade = idLabelCidade;
        labelComplemento = idLabelComplemento;
        labelDataFundacao = idLabelDataFundacao;
        labelEmail = idLabelEmail;
        labelEndereco = idLabelEndereco;
        labelInscricaoEstadual = idLabelInscricaoEstadual;
        labelNomeFantasia = idLabelNomeFantasia;
        labelNumero = idLabelNumero;
        labelRazaoSoCial = idLabelRazaoSoCial;
        labelSituacao = idLabelSituacao;
        labelTelefone = idLabelTelefone;
        labelUF = idLabelUF;
        labelTituloNomeRazaoSocial = idLabelTituloNomeRazaoSocial;
        labelTituloCpfCnpj = idLabelTituloCpfCnpj;
        labelTituloNomeFantasia = idLabelTituloNomeFantasia;
        labelTituloDataFundacao = idLabelTituloDataFundacao;
        labelTituloSituacao = idLabelTituloSituacao;
        labelTituloEmail = idLabelTituloEmail;
        labelTituloTelefone = idLabelTituloTelefone;
        labelTituloComplemento = idLabelTituloComplemento;
        labelTituloInscricaoEstadual = idLabelTituloInscricaoEstadual;
        hboxNomeFantasia = idHboxNomeFantasia;
        hboxInscricaoEstadual = idHboxInscricaoEstadual;
        hboxDataFundacao = idHboxDataFundacao;
        hboxSituacao = idHboxSituacao;

    }

    /**
     * Métodos Get dos Componentes na Tela
     *
     * @return
     */
    public static HBox getHboxNomeFantasia() {
        return hboxNomeFantasia;
    }

    public static HBox getHboxInscricaoEstadual() {
        return hboxInscricaoEstadual;
    }

    public static HBox getHboxDataFundacao() {
        return hboxDataFundacao;
    }

    public static HBox getHboxSituacao() {
        return hboxSituacao;
    }

    public static Label getLabelTituloNomeFantasia() {
        return labelTituloNomeFantasia;
    }

    public static Label getLabelTituloDataFundacao() {
        return labelTituloDataFundacao;
    }

    public static Label getLabelTituloSituacao() {
        return labelTituloSituacao;
    }

    public static Label getLabelTituloEmail() {
        return labelTituloEmail;
    }

    public static Label getLabelTituloTelefone() {
        return labelTituloTelefone;
    }

    public static Label getLabelTituloComplemento() {
        return labelTituloComplemento;
    }

    public static Label getLabelTituloInscricaoEstadual() {
        return labelTituloInscricaoEstadual;
    }

    public static Label getLabelTituloNomeRazaoSocial() {
        return labelTituloNomeRazaoSocial;
    }

    public static Label getLabelTituloCpfCnpj() {
        return labelTituloCpfCnpj;
    }

    /**
     * Instance getter that returns this controller's injected UF label, unlike getLabelUF, which
     * returns the static copy from the latest initialize. The two differ when another instance was
     * initialized later, or when this one was made with new.
     */
    public Label getIdLabelUF() {
        return idLabelUF;
    }

    public static Button getButtonFecharPopCadastroEncontrado() {
        return buttonFecharPopCadastroEncontrado;
    }

    public static Button getButtonUtilizarCadastroEncontrado() {
        return buttonUtilizarCadastroEncontrado;
    }

    public static Label getLabelBairro() {
        return labelBairro;
    }

    public static Label getLabelCNPJ() {
        return labelCNPJ;
    }

    public static Label getLabelCep() {
        return labelCep;
    }

    public static Label getLabelCidade() {
        return labelCidade;
    }

    public static Label getLabelComplemento() {
        return labelComplemento;
    }

    public static Label getLabelDataFundacao() {
        return labelDataFundacao;
    }

    public static Label getLabelEmail() {
        return labelEmail;
    }

    public static Label getLabelEndereco() {
        return labelEndereco;
    }

    public static Label getLabelInscricaoEstadual() {
        return labelInscricaoEstadual;
    }

    public static Label getLabelNomeFantasia() {
        return labelNomeFantasia;
    }

    public static Label getLabelNumero() {
        return labelNumero;
    }

    public static Label getLabelRazaoSoCial() {
        return labelRazaoSoCial;
    }

    public static Label getLabelSituacao() {
        return labelSituacao;
    }

    public static Label getLabelTelefone() {
        return labelTelefone;
    }

    public static Label getLabelUF() {
        return labelUF;
    }

    /**
     * Método responsável por fechar a pop-up ao clicar no X ou voltar
     *
     * @throws java.lang.Exception
     */
    @FXML
    protected void acaoBotaoFecharPopUp() throws Exception {
        // Closes through the static PopUpController, so the handler needs nothing from this
        // instance; BuscarCadastroController inherits it unchanged.
        PopUpController.fecharPopUp();
    }

    /**
     * Método responsável por utilizar os dados do cadastro encontrado
     *
     * @throws java.lang.Exception
     */
    @FXML
    protected void acaboBotaUtilizar() throws Exception {
        // Delegates entirely to the helper created by the last initialize of this class. If no
        // CadastroEncontradoController view has been initialized yet, buscarEXE is null and this
        // call throws NullPointerException.
        buscarEXE.utilizarDadosDaPesquisa();
    }

}
