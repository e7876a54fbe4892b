/*
 * Drives the JavaFX form for creating or editing a client. FXML injects the widgets, and then
 * initialize hands all of them to a NovoClienteControllerEXE, which does the actual work. That
 * instance is kept in a static field and exposed through a static getter. Each @FXML handler and
 * focus listener here only forwards to that shared instance, adding little of its own besides CEP
 * formatting. Because of this, initialize must have run before any handler fires.
 */
package br.com.garmero.pdv.views.vendas.NovoClienteController;

import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendas.NovoClienteController.EXE.NovoClienteControllerEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Every handler below reads the static EXE field rather than a per-instance one, so all open
 * instances act on the EXE built by the most recent initialize.
 */
public class NovoClienteController implements Initializable {

    @FXML
    private ComboBox<String> idComboBoxCarteira;

    @FXML
    private ComboBox<String> idComboBoxCidade;

    @FXML
    private ComboBox<String> idComboBoxEstadoCivil;

    @FXML
    private ComboBox<String> idComboBoxGenero;

    @FXML
    private ComboBox<String> idComboBoxGrupoFiscal;

    @FXML
    private ComboBox<String> idComboBoxNacionalidade;

    @FXML
    private ComboBox<String> idComboBoxPessoaFisicaOuJuridica;

    @FXML
    private ComboBox<String> idComboBoxTipoCadastro;

    @FXML
    private ComboBox<String> idComboBoxUF;

    @FXML
    private DatePicker idDatePickerDataNascimento;

    @FXML
    private Label idLabelEstadoCivil;

    @FXML
    private Label idLabelTituloCpfCnpj;

    @FXML
    private Label idLabelTituloInformacoesAdicionais;

    @FXML
    private Label idLabelTituloDataNascimento;

    @FXML
    private Label idLabelTituloGenero;

    @FXML
    private Label idLabelTituloRg;

    @FXML
    private Label idLabelTituloEditarClienteOuNovoCliente;

    @FXML
    private Label idLabelAlertaBairro;

    @FXML
    private Label idLabelAlertaCPF;

    @FXML
    private Label idLabelAlertaCep;

    @FXML
    private Label idLabelAlertaCidade;

    @FXML
    private Label idLabelAlertaEmail;

    @FXML
    private Label idLabelAlertaEndereco;

    @FXML
    private Label idLabelAlertaInscricaoEstadual;

    @FXML
    private Label idLabelAlertaNomeRazaoSocial;

    @FXML
    private Label idLabelAlertaNumero;

    @FXML
    private Label idLabelAlertaRG;

    @FXML
    private Label idLabelAlertaTelefone1;

    @FXML
    private Label idLabelAlertaTelefone2;

    @FXML
    private Label idLabelAlertaTipoCadastro;

    @FXML
    private Label idLabelAlertaCarteira;

    @FXML
    private Label idLabelTituloBairro;

    @FXML
    private Label idLabelTituloCarteira;

    @FXML
    private Label idLabelTituloCep;

    @FXML
    private Label idLabelTituloCidade;

    @FXML
    private Label idLabelTituloEndereco;

    @FXML
    private Label idLabelTituloNumero;

    @FXML
    private Label idLabelTituloRazaoSocial;

    @FXML
    private Label idLabelTituloTelefone1;

    @FXML
    private Label idLabelTituloTipoCadastro;

    @FXML
    private Label idLabelTituloTipoPessoa;

    @FXML
    private Label idLabelTituloUF;

    @FXML
    private TextField idTextField;

    @FXML
    private TextField idTextFieldCep;

    @FXML
    private TextField idTextFieldComplemento;

    @FXML
    private TextField idTextFieldCpfCnpj;

    @FXML
    private TextField idTextFieldEmail;

    @FXML
    private TextField idTextFieldEndereco;

    @FXML
    private TextField idTextFieldInformacoesAdicionais;

    @FXML
    private TextField idTextFieldInscricaoEstadual;

    @FXML
    private TextField idTextFieldNomeRazaoSocial;

    @FXML
    private TextField idTextFieldNumero;

    @FXML
    private TextField idTextFieldRg;

    @FXML
    private TextField idTextFieldTelefone1;

    @FXML
    private TextField idTextFieldTelefone2;

    @FXML
    private TextField idTextFieldCodigo;

    @FXML
    private TextField idTextFieldBairro;

    @FXML
    private Button idButtonBuscarCadastro;

    @FXML
    private Button idButtonFechar;

    @FXML
    private Button idButtonSalvarNovoCliente;

    @FXML
    private VBox idVboxRg;

    @FXML
    private VBox idVboxGenero;

    @FXML
    private VBox idVboxEstadoCivil;

    /**
     * Assigned only in inicializaNovoClienteControllerEXE, and each new screen overwrites it. It
     * is null until the first initialize.
     */
    private static NovoClienteControllerEXE novoClienteEXE;

    /**
     * Retorna a classe EXE da tela de novo cliente aberta por último
     *
     * @return
     */
    public static NovoClienteControllerEXE getNovoClienteEXE() {
        // Returns null if no screen has been initialized yet; otherwise it returns the instance
        // from the latest initialize.
        return novoClienteEXE;
    }

    /**
     * Método responsável por inicializar componentes na tela
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Must come first, because the two calls below and every listener dereference the static
        // field. Skipping it would give a NullPointerException on the first screen, or would make
        // later screens drive a previous screen's widgets.
        inicializaNovoClienteControllerEXE(); // instanciando o objeto da classe EXE

        // Both opening calls run on the fresh EXE before any focus listener is attached, so focus
        // changes made while the screen opens trigger none of the handlers below.
        novoClienteEXE.rotinaAberturaDeTela();
        novoClienteEXE.abrirTela();

        // newV is the new focus state: true on entering the field and false on leaving it. oldV
        // and ov are not used.
        idTextFieldTelefone1.focusedProperty().addListener((ov, oldV, newV) -> { // sem máscara ao editar, com máscara ao sair
            if (newV) {
                novoClienteEXE.definirTamanhoMaxCampo(idTextFieldTelefone1);
            } else {
                novoClienteEXE.aplicarMascaraTelefone(idTextFieldTelefone1, idLabelAlertaTelefone1);
            }
        });

        // Unlike phone 1, a blank value (empty or whitespace-only, per isBlank) skips the mask
        // step when focus leaves. Instead, "" is passed to alerta for the phone 2 alert label.
        idTextFieldTelefone2.focusedProperty().addListener((ov, oldV, newV) -> { // telefone 2 é opcional
            if (newV) {
                novoClienteEXE.definirTamanhoMaxCampo(idTextFieldTelefone2);
            } else if (idTextFieldTelefone2.getText().isBlank()) {
                novoClienteEXE.alerta(idLabelAlertaTelefone2, "");
            } else {
                novoClienteEXE.aplicarMascaraTelefone(idTextFieldTelefone2, idLabelAlertaTelefone2);
            }
        });

        // The text is trimmed before validation, so surrounding spaces do not reach validaEmail. A
        // blank field is still passed, as an empty string.
        idTextFieldEmail.focusedProperty().addListener((ov, oldV, newV) -> { // valida o e-mail ao perder o foco
            if (!newV) {
                novoClienteEXE.validaEmail(idTextFieldEmail.getText().trim());
            }
        });

        // The lookup only fires when focus leaves and the field has non-whitespace text, so
        // tabbing through an empty CEP does nothing. The same pesquisaCEP method can also be
        // triggered from the FXML.
        idTextFieldCep.focusedProperty().addListener((ov, oldV, newV) -> { // pesquisa o endereço ao perder o foco
            if (!newV && !idTextFieldCep.getText().isBlank()) {
                pesquisaCEP();
            }
        });
    }

    /**
     * Instancia a classe EXE com os componentes da tela
     */
    public void inicializaNovoClienteControllerEXE() {

        // The arguments are positional and most share a type (many Labels and TextFields in a
        // row), so a swapped pair still compiles but binds the wrong widget. The order must match
        // the constructor's parameter order. It relies on FXML injection having already filled the
        // fields; called before loading, it would pass nulls.
        NovoClienteController.novoClienteEXE = new NovoClienteControllerEXE(idComboBoxCarteira,
                idComboBoxCidade,
                idComboBoxEstadoCivil,
                idComboBoxGenero,
                idComboBoxGrupoFiscal,
                idComboBoxNacionalidade,
                idComboBoxPessoaFisicaOuJuridica,
                idComboBoxTipoCadastro,
                idComboBoxUF,
                idDatePickerDataNascimento,
                idLabelEstadoCivil,
                idLabelTituloCpfCnpj,
                idLabelTituloInformacoesAdicionais,
                idLabelTituloDataNascimento,
                idLabelTituloGenero,
                idLabelTituloRg,
                idLabelTituloEditarClienteOuNovoCliente,
                idLabelAlertaBairro,
                idLabelAlertaCPF,
                idLabelAlertaCep,
                idLabelAlertaCidade,
                idLabelAlertaEmail,
                idLabelAlertaEndereco,
                idLabelAlertaInscricaoEstadual,
                idLabelAlertaNomeRazaoSocial,
                idLabelAlertaNumero,
                idLabelAlertaRG,
                idLabelAlertaTelefone1,
                idLabelAlertaTelefone2,
                idLabelAlertaTipoCadastro,
                idLabelAlertaCarteira,
                idLabelTituloBairro,
                idLabelTituloCarteira,
                idLabelTituloCep,
                idLabelTituloCidade,
                idLabelTituloEndereco,
                idLabelTituloNumero,
                idLabelTituloRazaoSocial,
                idLabelTituloTelefone1,
                idLabelTituloTipoCadastro,
                idLabelTituloTipoPessoa,
                idLabelTituloUF,
                idTextField,
                idTextFieldCep,
                idTextFieldComplemento,
                idTextFieldCpfCnpj,
                idTextFieldEmail,
                idTextFieldEndereco,
                idTextFieldInformacoesAdicionais,
                idTextFieldInscricaoEstadual,
                idTextFieldNomeRazaoSocial,
                idTextFieldNumero,
                idTextFieldRg,
                idTextFieldTelefone1,
                idTextFieldTelefone2,
                idTextFieldCodigo,
                idTextFieldBairro,
                idButtonBuscarCadastro,
                idButtonFechar,
                idButtonSalvarNovoCliente,
                idVboxRg,
                idVboxGenero,
                idVboxEstadoCivil);
    }

    /**
     * Método responsável por fechar a pop-up
     */
    @FXML
    public void fechar() {
        // Closing goes through the static EXE, so it affects the screen whose EXE was built last.
        novoClienteEXE.fechar();
    }

    /**
     * Método responsável por salvar o novo cliente ou as alterações do cliente
     */
    @FXML
    public void salvarAlteracoesCliente() {
        // The same call both creates a new client and saves edits; this method does no checks of
        // its own.
        novoClienteEXE.salvarAlteracoesCliente();
    }

    /**
     * Método responsável por abrir a pop-up de buscar cadastro (Sefaz/Receita)
     */
    @FXML
    public void abrirBuscarCadastro() {
        // Opens the registry lookup through the EXE; no widget state is read here.
        novoClienteEXE.abrirBuscarCadastro();
    }

    /**
     * Método responsável por ajustar a tela ao tipo de cadastro escolhido
     */
    @FXML
    public void tipoDeCadastro() {
        // Called from the FXML when the registration type changes; the EXE reads the combo box
        // itself.
        novoClienteEXE.tipoDeCadastro();
    }

    /**
     * Método responsável por ajustar a tela ao tipo de pessoa escolhido
     */
    @FXML
    public void tipoDePessoa() {
        // Called from the FXML when the person type changes; the EXE adjusts the form from the
        // combo box.
        novoClienteEXE.tipoDePessoa();
    }

    /**
     * Método responsável por carregar as cidades da UF escolhida
     */
    @FXML
    public void setarCidades() {
        // Runs on a UF change; the EXE fills the city combo box from the chosen UF.
        novoClienteEXE.setarCidades();
    }

    /**
     * Método responsável por pesquisar o endereço pelo CEP (formato 00000-000)
     */
    @FXML
    public void pesquisaCEP() {
        // cep holds whatever the helper returns for the current field text; only its length
        // decides whether the field is rewritten.
        String cep = Utils.removerCaracteresNaoNumericos(idTextFieldCep.getText());
        // Only an exactly eight-character result is reformatted. Any other length, for example
        // seven, leaves the field exactly as the user typed it.
        if (cep.length() == 8) {
            // Splits at index 5: a helper result of 01310100 becomes 01310-100. This assignment
            // also replaces any separators the user typed, such as dots or spaces.
            idTextFieldCep.setText(cep.substring(0, 5) + "-" + cep.substring(5));
        }
        // Runs whether or not the text was reformatted, so the EXE also sees CEPs of the wrong
        // length and handles that case itself.
        novoClienteEXE.pesquisaCEP();
    }
}
