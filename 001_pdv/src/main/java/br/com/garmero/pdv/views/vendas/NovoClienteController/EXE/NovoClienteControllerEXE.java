/*
 * Backs a JavaFX form for creating or editing a customer record from the sales flow. A view
 * controller hands every control to the long constructor, and this class fills the lists, switches
 * fields between individual and company, validates input and saves. When the screen opens,
 * rotinaAberturaDeTela loads the fixed lists and the cities for the selected UF, and
 * setarDadosNaTelaCPF or setarDadosNaTelaCNPJ can then preload an existing record. Saving
 * validates on the calling thread, then builds a JSON payload on a worker thread and sends it
 * through comNuv as an update or a new record, chosen by the title label text. The result is
 * copied into the static DadosPedidoEmAndamento state, and whichever sales screen is current is
 * refreshed.
 */
package br.com.garmero.pdv.views.vendas.NovoClienteController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.DadosVendas;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.utils.Enums;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.CapturaDados;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendas.NovoClienteController.BuscarCadastroController;
import br.com.garmero.pdv.views.vendasController.VendaFinalizadaController;
import br.com.garmero.pdv.views.vendasController.VendasController;
import br.com.garmero.pdv.views.vendasController.VendasPagamentoController;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.text.MaskFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds references to the form's controls rather than creating them. Methods read and write those
 * shared controls, so the full constructor must be used before calling anything that touches the
 * screen.
 */
public class NovoClienteControllerEXE {

    /**
     * Text inputs of the form. idTextFieldCodigo holds the customer code, which
     * salvarAlteracoesCliente parses as an int.
     */
    TextField idTextFieldTelefone2,
            idTextFieldTelefone1,
            idTextFieldRg,
            idTextFieldNumero,
            idTextFieldNomeRazaoSocial,
            idTextFieldInscricaoEstadual,
            idTextFieldInformacoesAdicionais,
            idTextFieldEndereco,
            idTextFieldEmail,
            idTextFieldCpfCnpj,
            idTextFieldComplemento,
            idTextFieldCep,
            idTextField,
            idTextFieldCodigo,
            idTextFieldBairro;

    /**
     * Selection lists filled by the setar methods. In carteira and cidade, index 0 is a
     * "Selecione" placeholder that validaCamposObrigatorios treats as no choice.
     */
    ComboBox<String> idComboBoxUF,
            idComboBoxTipoCadastro,
            idComboBoxPessoaFisicaOuJuridica,
            idComboBoxNacionalidade,
            idComboBoxGrupoFiscal,
            idComboBoxGenero,
            idComboBoxEstadoCivil,
            idComboBoxCidade,
            idComboBoxCarteira;

    /**
     * Field titles. A trailing asterisk marks a required field, and setarCamposObrigaórios and
     * tipoDeCadastro rewrite these titles as the required set changes. The text of
     * idLabelTituloEditarClienteOuNovoCliente also selects the save branch.
     */
    Label idLabelTituloTelefone1,
            idLabelTituloTipoPessoa,
            idLabelTituloTipoCadastro,
            idLabelTituloRazaoSocial,
            idLabelTituloRg,
            idLabelTituloNumero,
            idLabelTituloInformacoesAdicionais,
            idLabelTituloGenero,
            idLabelTituloEndereco,
            idLabelTituloDataNascimento,
            idLabelTituloCpfCnpj,
            idLabelTituloCidade,
            idLabelTituloCep,
            idLabelTituloCarteira,
            idLabelTituloBairro,
            idLabelTituloUF,
            idLabelEstadoCivil,
            idLabelTituloEditarClienteOuNovoCliente;

    /**
     * Per-field error labels, visible only while alerta has given them non-blank text.
     */
    Label idLabelAlertaBairro,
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
            idLabelAlertaCarteira;

    Button idButtonSalvarNovoCliente,
            idButtonBuscarCadastro,
            idButtonFechar;

    /**
     * Containers of the RG, gender and marital-status inputs. tipoDePessoa collapses them to zero
     * size for a company and restores them for an individual.
     */
    VBox idVboxRg, idVboxGenero, idVboxEstadoCivil;

    DatePicker idDatePickerDataNascimento;

    /**
     * Helpers created per instance: filtrar looks up cities, dadosVenda supplies the carteira and
     * fiscal-group arrays, comNuv performs the remote calls, and auxVendas loads the saved
     * customer into the sale.
     */
    private final Enums en = new Enums();
    private final FiltraDados filtrar = new FiltraDados();
    private final DadosVendas dadosVenda = new DadosVendas();
    private final Utils util = new Utils();
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    private final DadosPedidoEmAndamento salvarVenda = new DadosPedidoEmAndamento();
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();

    /**
     * Location received when an existing record is preloaded, sent back unchanged in the save
     * payload. It stays empty for a new customer unless a preload method ran on this instance.
     */
    private String localizacao = "";

    /**
     * Input masks for the CPF and CNPJ layouts, rebuilt each time tipoDePessoa runs.
     */
    MaskFormatter CPFMask, CNPJMask;

    /**
     * Stores each control passed by the view controller and gives focus to the person-type list,
     * where the form starts.
     */
    public NovoClienteControllerEXE(ComboBox<String> idComboBoxCarteira, ComboBox<String> idComboBoxCidade, ComboBox<String> idComboBoxEstadoCivil, ComboBox<String> idComboBoxGenero, ComboBox<String> idComboBoxGrupoFiscal, ComboBox<String> idComboBoxNacionalidade, ComboBox<String> idComboBoxPessoaFisicaOuJuridica, ComboBox<String> idComboBoxTipoCadastro, ComboBox<String> idComboBoxUF, DatePicker idDatePickerDataNascimento, Label idLabelEstadoCivil, Label idLabelTituloCpfCnpj, Label idLabelTituloInformacoesAdicionais, Label idLabelTituloDataNascimento, Label idLabelTituloGenero, Label idLabelTituloRg, Label idLabelTituloEditarClienteOuNovoCliente, Label idLabelAlertaBairro, Label idLabelAlertaCPF, Label idLabelAlertaCep, Label idLabelAlertaCidade, Label idLabelAlertaEmail, Label idLabelAlertaEndereco, Label idLabelAlertaInscricaoEstadual, Label idLabelAlertaNomeRazaoSocial, Label idLabelAlertaNumero, Label idLabelAlertaRG, Label idLabelAlertaTelefone1, Label idLabelAlertaTelefone2, Label idLabelAlertaTipoCadastro, Label idLabelAlertaCarteira, Label idLabelTituloBairro, Label idLabelTituloCarteira, Label idLabelTituloCep, Label idLabelTituloCidade, Label idLabelTituloEndereco, Label idLabelTituloNumero, Label idLabelTituloRazaoSocial, Label idLabelTituloTelefone1, Label idLabelTituloTipoCadastro, Label idLabelTituloTipoPessoa, Label idLabelTituloUF, TextField idTextField, TextField idTextFieldCep, TextField idTextFieldComplemento, TextField idTextFieldCpfCnpj, TextField idTextFieldEmail, TextField idTextFieldEndereco, TextField idTextFieldInformacoesAdicionais, TextField idTextFieldInscricaoEstadual, TextField idTextFieldNomeRazaoSocial, TextField idTextFieldNumero, TextField idTextFieldRg, TextField idTextFieldTelefone1, TextField idTextFieldTelefone2, TextField idTextFieldCodigo, TextField idTextFieldBairro, Button idButtonBuscarCadastro, Button idButtonFechar, Button idButtonSalvarNovoCliente, VBox idVboxRg, VBox idVboxGenero, VBox idVboxEstadoCivil) {
        this.idComboBoxCarteira = idComboBoxCarteira;
        this.idComboBoxCidade = idComboBoxCidade;
        this.idComboBoxEstadoCivil = idComboBoxEstadoCivil;
        this.idComboBoxGenero = idComboBoxGenero;
        this.idComboBoxGrupoFiscal = idComboBoxGrupoFiscal;
        this.idComboBoxNacionalidade = idComboBoxNacionalidade;
        this.idComboBoxPessoaFisicaOuJuridica = idComboBoxPessoaFisicaOuJuridica;
        this.idComboBoxTipoCadastro = idComboBoxTipoCadastro;
        this.idComboBoxUF = idComboBoxUF;
        this.idDatePickerDataNascimento = idDatePickerDataNascimento;
        this.idLabelEstadoCivil = idLabelEstadoCivil;
        this.idLabelTituloCpfCnpj = idLabelTituloCpfCnpj;
        this.idLabelTituloInformacoesAdicionais = idLabelTituloInformacoesAdicionais;
        this.idLabelTituloDataNascimento = idLabelTituloDataNascimento;
        this.idLabelTituloGenero = idLabelTituloGenero;
        this.idLabelTituloRg = idLabelTituloRg;
        this.idLabelTituloEditarClienteOuNovoCliente = idLabelTituloEditarClienteOuNovoCliente;
        this.idLabelAlertaBairro = idLabelAlertaBairro;
        this.idLabelAlertaCPF = idLabelAlertaCPF;
        this.idLabelAlertaCep = idLabelAlertaCep;
        this.idLabelAlertaCidade = idLabelAlertaCidade;
        this.idLabelAlertaEmail = idLabelAlertaEmail;
        this.idLabelAlertaEndereco = idLabelAlertaEndereco;
        this.idLabelAlertaInscricaoEstadual = idLabelAlertaInscricaoEstadual;
        this.idLabelAlertaNomeRazaoSocial = idLabelAlertaNomeRazaoSocial;
        this.idLabelAlertaNumero = idLabelAlertaNumero;
        this.idLabelAlertaRG = idLabelAlertaRG;
        this.idLabelAlertaTelefone1 = idLabelAlertaTelefone1;
        this.idLabelAlertaTelefone2 = idLabelAlertaTelefone2;
        this.idLabelAlertaTipoCadastro = idLabelAlertaTipoCadastro;
        this.idLabelAlertaCarteira = idLabelAlertaCarteira;
        this.idLabelTituloBairro = idLabelTituloBairro;
        this.idLabelTituloCarteira = idLabelTituloCarteira;
        this.idLabelTituloCep = idLabelTituloCep;
        this.idLabelTituloCidade = idLabelTituloCidade;
        this.idLabelTituloEndereco = idLabelTituloEndereco;
        this.idLabelTituloNumero = idLabelTituloNumero;
        this.idLabelTituloRazaoSocial = idLabelTituloRazaoSocial;
        this.idLabelTituloTelefone1 = idLabelTituloTelefone1;
        this.idLabelTituloTipoCadastro = idLabelTituloTipoCadastro;
        this.idLabelTituloTipoPessoa = idLabelTituloTipoPessoa;
        this.idLabelTituloUF = idLabelTituloUF;
        this.idTextField = idTextField;
        this.idTextFieldCep = idTextFieldCep;
        this.idTextFieldComplemento = idTextFieldComplemento;
        this.idTextFieldCpfCnpj = idTextFieldCpfCnpj;
        this.idTextFieldEmail = idTextFieldEmail;
        this.idTextFieldEndereco = idTextFieldEndereco;
        this.idTextFieldInformacoesAdicionais = idTextFieldInformacoesAdicionais;
        this.idTextFieldInscricaoEstadual = idTextFieldInscricaoEstadual;
        this.idTextFieldNomeRazaoSocial = idTextFieldNomeRazaoSocial;
        this.idTextFieldNumero = idTextFieldNumero;
        this.idTextFieldRg = idTextFieldRg;
        this.idTextFieldTelefone1 = idTextFieldTelefone1;
        this.idTextFieldTelefone2 = idTextFieldTelefone2;
        this.idTextFieldCodigo = idTextFieldCodigo;
        this.idTextFieldBairro = idTextFieldBairro;
        this.idButtonBuscarCadastro = idButtonBuscarCadastro;
        this.idButtonFechar = idButtonFechar;
        this.idButtonSalvarNovoCliente = idButtonSalvarNovoCliente;
        this.idVboxRg = idVboxRg;
        this.idVboxGenero = idVboxGenero;
        this.idVboxEstadoCivil = idVboxEstadoCivil;
        this.idComboBoxPessoaFisicaOuJuridica.requestFocus();
    }

    /**
     * Closes the popup that hosts this form through PopUpController.
     */
    public void fechar() {
        PopUpController.fecharPopUp();
    }

    /**
     * Leaves every control null, so only members that touch no control, such as ehEmailValido or
     * verificaSeTemPermissaoDeBuscarCadastroNoSefaz, work on an instance built this way.
     */
    public NovoClienteControllerEXE() {
    }

    /**
     * Shows the label only when the message has non-whitespace text, so "" or "  " hides it; the
     * text is set either way. The message must not be null, because trim is called on it.
     */
    public void alerta(Label alerta, String mensagem) {
        alerta.setVisible(!mensagem.trim().isEmpty());
        alerta.setText(mensagem);
    }

    /**
     * Order matters here. setarUF must run before setarCidades because the city list is filtered
     * by the selected UF ("RS" by default), and the required titles are set after the lists so
     * they match the defaults. Each list is cleared before refilling, so calling this again resets
     * every list selection without touching the text fields.
     */
    public void rotinaAberturaDeTela() {
        ocultaAlertas();
        setarUF();
        setarCarteiras();
        setarGruposFiscais();
        setarEstadoCivil();
        setarGênero();
        setarTipoCadastro();
        setarNacionalidade();
        setarTipoPessoa();
        setarCidades();
        setarCamposObrigaórios();
        this.idComboBoxPessoaFisicaOuJuridica.requestFocus();
    }

    /**
     * Sets the titles for the full required set, which a "Cliente" individual needs.
     * tipoDeCadastro later rewrites the CPF/CNPJ, CEP and Bairro titles, with a leading space,
     * whenever the type or person changes.
     */
    public void setarCamposObrigaórios() {
        this.idLabelTituloCpfCnpj.setText("CPF*");
        this.idLabelTituloBairro.setText("Bairro*");
        this.idLabelTituloCarteira.setText("Carteira*");
        this.idLabelTituloCep.setText("CEP*");
        this.idLabelTituloCidade.setText("Cidade*");
        this.idLabelTituloEndereco.setText("Endereço*");
        this.idLabelTituloNumero.setText("Número*");
        this.idLabelTituloRazaoSocial.setText("Nome - Razão social*");
        this.idLabelTituloTelefone1.setText("Telefone 1*");
        this.idLabelTituloTipoCadastro.setText("Tipo Cadastro*");
        this.idLabelTituloTipoPessoa.setText("Tipo Pessoa*");
        this.idLabelTituloUF.setText("UF*");

    }

    /**
     * Hides all fourteen alert labels by giving each an empty message.
     */
    public void ocultaAlertas() {
        alerta(this.idLabelAlertaBairro, "");
        alerta(this.idLabelAlertaCPF, "");
        alerta(this.idLabelAlertaCep, "");
        alerta(this.idLabelAlertaCidade, "");
        alerta(this.idLabelAlertaEmail, "");
        alerta(this.idLabelAlertaEndereco, "");
        alerta(this.idLabelAlertaInscricaoEstadual, "");
        alerta(this.idLabelAlertaNomeRazaoSocial, "");
        alerta(this.idLabelAlertaNumero, "");
        alerta(this.idLabelAlertaRG, "");
        alerta(this.idLabelAlertaTelefone1, "");
        alerta(this.idLabelAlertaTelefone2, "");
        alerta(this.idLabelAlertaTipoCadastro, "");
        alerta(this.idLabelAlertaCarteira, "");
    }

    /**
     * Preloads an individual's record. Each combo value is found by indexOf in the list already
     * filled, so every argument must match an item exactly, for example uf "SP" or estadoCivil
     * "Casado(a)". A value absent from the list gives index -1 and get throws, so
     * rotinaAberturaDeTela has to run first.
     */
    public void setarDadosNaTelaCPF(String titulo, String local, int codCliente, String carteira, String cidade, String estadoCivil, String genero, String grupoFiscal, String nacionalidade, String tipoCadastro, String uf, String bairro, String cep, String complemento, String cpf, String dataNascimento, String email, String endereco, String ie, String nomeRazao, String numero, String rg, String telefone1, String telefone2, String infoAdicionais) {
        System.out.println("entrou no setarDadosNaTelaCPF");

        System.out.println("titulo" + titulo + "local: " + local + "codCliente: " + codCliente + "carteira: " + carteira + "cidade: " + cidade + "estadoCivil: " + estadoCivil + "genero: " + genero + "grupoFiscal: " + grupoFiscal + "nacionalidade: " + nacionalidade + "tipoCadastro: " + tipoCadastro + "uf: " + uf + "bairro: " + bairro + "cep: " + cep + "complemento: " + complemento + "cpf: " + cpf + "dataNascimento: " + dataNascimento + "email: " + email + "endereco: " + endereco + "ie: " + ie + "nomeRazao: " + nomeRazao + "numero: " + numero + "rg: " + rg + "telefone1: " + telefone1 + "telefone2: " + telefone2);

        idComboBoxUF.setValue(idComboBoxUF.getItems().get(idComboBoxUF.getItems().indexOf(uf)));
        // Kept so that salvarAlteracoesCliente can send it back unchanged.
        localizacao = local;
        idComboBoxCarteira.setValue(idComboBoxCarteira.getItems().get(idComboBoxCarteira.getItems().indexOf(carteira)));
        // Rebuilds the cities for the UF set above. The city must be chosen afterwards, because
        // the rebuild resets the selection to "Selecione".
        setarCidades();
        idComboBoxCidade.setValue(idComboBoxCidade.getItems().get(idComboBoxCidade.getItems().indexOf(cidade)));
        idComboBoxEstadoCivil.setValue(idComboBoxEstadoCivil.getItems().get(idComboBoxEstadoCivil.getItems().indexOf(estadoCivil)));
        // Maps the stored one-letter code to a list label: "M" gives "Masculino", "F" gives
        // "Feminino" and "O" gives "Outro". Anything else, including "", gives "Não Informado".
        // The save path reverses this by sending the first letter of the label.
        switch (genero) {
            case "M":
                genero = "Masculino";
                break;
            case "F":
                genero = "Feminino";
                break;
            case "O":
                genero = "Outro";
                break;
            default:
                genero = "Não Informado";
                break;
        }
        idComboBoxGenero.setValue(idComboBoxGenero.getItems().get(idComboBoxGenero.getItems().indexOf(genero)));
        idComboBoxGrupoFiscal.setValue(idComboBoxGrupoFiscal.getItems().get(idComboBoxGrupoFiscal.getItems().indexOf(grupoFiscal)));
        idComboBoxNacionalidade.setValue(idComboBoxNacionalidade.getItems().get(idComboBoxNacionalidade.getItems().indexOf(nacionalidade)));
        idComboBoxTipoCadastro.setValue(idComboBoxTipoCadastro.getItems().get(idComboBoxTipoCadastro.getItems().indexOf(tipoCadastro)));
        // Always "Física" here; the CNPJ variant sets "Jurídica" instead.
        idComboBoxPessoaFisicaOuJuridica.setValue(idComboBoxPessoaFisicaOuJuridica.getItems().get(idComboBoxPessoaFisicaOuJuridica.getItems().indexOf("Física")));
        this.idLabelTituloCpfCnpj.setText("CPF*");
        this.idLabelTituloDataNascimento.setText("Data de Nascimento");
        this.idLabelTituloEditarClienteOuNovoCliente.setText(titulo);
        this.idTextFieldCodigo.setText("" + codCliente);
        this.idTextFieldBairro.setText(bairro);
        this.idTextFieldCep.setText(cep);
        this.idTextFieldComplemento.setText(complemento);
        // Strips dots and the hyphen so the mask helper gets digits only: "123.456.789-09" becomes
        // "12345678909" and is then masked again.
        this.idTextFieldCpfCnpj.setText(Utils.mascaraCpfCnpj(cpf.replace(".", "").replace("-", "")));
        // An empty date clears the picker. Otherwise the text must be an ISO date such as
        // "1990-05-17", which LocalDate.parse requires.
        this.idDatePickerDataNascimento.setValue(dataNascimento.equals("") ? null : LocalDate.parse(dataNascimento));
        this.idTextFieldEmail.setText(email);
        this.idTextFieldEndereco.setText(endereco);
        this.idTextFieldInscricaoEstadual.setText(ie);
        this.idTextFieldNomeRazaoSocial.setText(nomeRazao);
        this.idTextFieldNumero.setText(numero);
        this.idTextFieldRg.setText(rg);
        this.idTextFieldInformacoesAdicionais.setText(infoAdicionais);
        // Removes spaces, parentheses and hyphens before masking, so "(51) 3333-4444" reaches
        // mascaraTelefone as "5133334444".
        this.idTextFieldTelefone1.setText(Utils.mascaraTelefone(telefone1.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")));
        this.idTextFieldTelefone2.setText(Utils.mascaraTelefone(telefone2.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")));

        // Refreshes the required markers on CPF, CEP and Bairro for the tipoCadastro just loaded.
        tipoDeCadastro();
        this.idComboBoxPessoaFisicaOuJuridica.requestFocus();
    }

    /**
     * Preloads a company record. Unlike the CPF variant, it assigns combo values directly with
     * setValue, so a value missing from a list is shown without throwing; validaCamposObrigatorios
     * then reads index -1 for it and counts it as not chosen. Inputs that apply only to
     * individuals are hidden and disabled, and the date title becomes the founding date.
     */
    public void setarDadosNaTelaCNPJ(String titulo, String local, int codCliente, String carteira, String cidade, String grupoFiscal, String nacionalidade, String tipoCadastro, String uf, String bairro, String cep, String complemento, String cnpj, String dataFundacao, String email, String endereco, String ie, String nomeRazao, String numero, String telefone1, String telefone2, String infoAdicionais) {
        System.out.println("entrou no setarDadosNaTelaCNPJ");
        localizacao = local;
        this.idComboBoxCarteira.setValue(carteira);
        this.idComboBoxUF.setValue(uf);
        // Rebuilt after the UF is set and before the city is chosen, for the same reason as in the
        // CPF variant.
        setarCidades();
        this.idComboBoxCidade.setValue(cidade);

        // Only the controls and their labels are hidden here. The enclosing VBoxes keep their
        // size, unlike the collapse done by tipoDePessoa.
        this.idComboBoxEstadoCivil.setDisable(true);
        this.idComboBoxEstadoCivil.setVisible(false);
        this.idComboBoxGenero.setDisable(true);
        this.idComboBoxGenero.setVisible(false);
        this.idComboBoxGrupoFiscal.setValue(grupoFiscal);
        this.idComboBoxNacionalidade.setValue(nacionalidade);
        this.idComboBoxTipoCadastro.setValue(tipoCadastro);
        this.idComboBoxPessoaFisicaOuJuridica.setValue("Jurídica");
        this.idLabelTituloRg.setVisible(false);
        this.idLabelTituloGenero.setVisible(false);
        this.idLabelEstadoCivil.setVisible(false);
        this.idLabelTituloCpfCnpj.setText("CNPJ*");
        this.idLabelTituloDataNascimento.setText("Fundação");
        this.idLabelTituloEditarClienteOuNovoCliente.setText(titulo);
        this.idTextFieldCodigo.setText("" + codCliente);
        this.idTextFieldBairro.setText(bairro);
        this.idTextFieldCep.setText(cep);
        this.idTextFieldComplemento.setText(complemento);
        // Strips dots and the slash before passing the value to the mask helper.
        this.idTextFieldCpfCnpj.setText(util.mascaraCpfCnpj(cnpj.replace(".", "").replace("/", "")));
        this.idDatePickerDataNascimento.setValue(dataFundacao.equals("") ? null : LocalDate.parse(dataFundacao));
        this.idTextFieldEmail.setText(email);
        this.idTextFieldEndereco.setText(endereco);
        this.idTextFieldInscricaoEstadual.setText(ie);
        this.idTextFieldNomeRazaoSocial.setText(nomeRazao);
        this.idTextFieldNumero.setText(numero);
        this.idTextFieldInformacoesAdicionais.setText(infoAdicionais);
        this.idTextFieldRg.setDisable(true);
        this.idTextFieldRg.setVisible(false);
        this.idTextFieldTelefone1.setText(Utils.mascaraTelefone(telefone1.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")));
        this.idTextFieldTelefone2.setText(Utils.mascaraTelefone(telefone2.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")));

        tipoDeCadastro();
        this.idComboBoxPessoaFisicaOuJuridica.requestFocus();
    }

    /**
     * Rebuilds the city list from the full array returned by filtrar.listarCidades, keeping only
     * entries whose "uf" equals the selected UF, after a leading "Selecione" that becomes the
     * selection. With no UF selected, estado is null, no entry matches, and only the placeholder
     * remains.
     */
    public void setarCidades() {
        ComboBox comboBoxModel = this.idComboBoxCidade;
        comboBoxModel.getItems().clear();
        String estado = (String) this.idComboBoxUF.getValue();
        JSONArray arrCidades = filtrar.listarCidades();
        comboBoxModel.getItems().add("Selecione");
        for (int i = 0; i < arrCidades.length(); i++) {
            JSONObject cid = arrCidades.getJSONObject(i);
            String uf = cid.getString("uf");
            String municipio = cid.getString("municipio");
            if (uf.equals(estado)) {
                comboBoxModel.getItems().add(municipio);
            }
        }
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
    }

    /**
     * Fills fiscal groups from the "nome" of each entry in dadosVenda, after a "Nenhum" entry
     * selected by default. No validation rule makes a group required.
     */
    public void setarGruposFiscais() {
        ComboBox comboBoxModel = this.idComboBoxGrupoFiscal;
        comboBoxModel.getItems().clear();
        JSONArray arrGruposFiscais = dadosVenda.getArrGrupos_fiscais();
        comboBoxModel.getItems().add("Nenhum");
        for (int i = 0; i < arrGruposFiscais.length(); i++) {
            JSONObject gf = arrGruposFiscais.getJSONObject(i);
            String nome = gf.getString("nome");
            comboBoxModel.getItems().add(nome);
        }
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
    }

    /**
     * Same pattern with "Selecione" first. validaCamposObrigatorios requires a selected index
     * above 0, so the placeholder counts as missing.
     */
    public void setarCarteiras() {
        ComboBox comboBoxModel = this.idComboBoxCarteira;
        comboBoxModel.getItems().clear();
        JSONArray arrCarteiras = dadosVenda.getArrCarteiras();
        comboBoxModel.getItems().add("Selecione");
        for (int i = 0; i < arrCarteiras.length(); i++) {
            JSONObject cart = arrCarteiras.getJSONObject(i);
            String nome = cart.getString("nome");
            comboBoxModel.getItems().add(nome);
        }
        comboBoxModel.setValue(comboBoxModel.getItems().get(0));
    }

    /**
     * Index 0, "Física", is the default, so a new form starts as an individual.
     */
    public void setarTipoPessoa() {
        this.idComboBoxPessoaFisicaOuJuridica.getItems().clear();
        this.idComboBoxPessoaFisicaOuJuridica.getItems().add("Física");
        this.idComboBoxPessoaFisicaOuJuridica.getItems().add("Jurídica");
        this.idComboBoxPessoaFisicaOuJuridica.setValue(this.idComboBoxPessoaFisicaOuJuridica.getItems().get(0));
    }

    /**
     * Defaults to index 1, "Cliente", so the stricter required set applies unless the user picks
     * "Prospecto".
     */
    public void setarTipoCadastro() {
        this.idComboBoxTipoCadastro.getItems().clear();
        this.idComboBoxTipoCadastro.getItems().add("Prospecto");
        this.idComboBoxTipoCadastro.getItems().add("Cliente");
        this.idComboBoxTipoCadastro.setValue(this.idComboBoxTipoCadastro.getItems().get(1));
    }

    public void setarNacionalidade() {
        this.idComboBoxNacionalidade.getItems().clear();
        this.idComboBoxNacionalidade.getItems().add("Brasileira");
        this.idComboBoxNacionalidade.getItems().add("Estrangeira");
        this.idComboBoxNacionalidade.setValue(this.idComboBoxNacionalidade.getItems().get(0));
    }

    /**
     * Labels must stay aligned with the stored codes: saving sends the first letter (M, F or O) or
     * "" for "Não Informado", and setarDadosNaTelaCPF maps those letters back to these exact
     * texts.
     */
    public void setarGênero() {
        this.idComboBoxGenero.getItems().clear();
        this.idComboBoxGenero.getItems().add("Não Informado");
        this.idComboBoxGenero.getItems().add("Masculino");
        this.idComboBoxGenero.getItems().add("Feminino");
        this.idComboBoxGenero.getItems().add("Outro");
        this.idComboBoxGenero.setValue(this.idComboBoxGenero.getItems().get(0));
    }

    /**
     * These texts are what en.recuperarCodEstado_civil receives at save time and what
     * setarDadosNaTelaCPF looks up by indexOf, so the spelling must match both.
     */
    public void setarEstadoCivil() {
        this.idComboBoxEstadoCivil.getItems().clear();
        this.idComboBoxEstadoCivil.getItems().add("Não Informado");
        this.idComboBoxEstadoCivil.getItems().add("Solteiro(a)");
        this.idComboBoxEstadoCivil.getItems().add("Casado(a)");
        this.idComboBoxEstadoCivil.getItems().add("Viúvo(a)");
        this.idComboBoxEstadoCivil.getItems().add("Divorciado(a)");
        this.idComboBoxEstadoCivil.getItems().add("Outros");
        this.idComboBoxEstadoCivil.setValue(this.idComboBoxEstadoCivil.getItems().get(0));
    }

    /**
     * Lists the 27 UFs in alphabetical order. Index 22 is "RS", the default state, which the next
     * setarCidades call filters by.
     */
    public void setarUF() {
        this.idComboBoxUF.getItems().clear();
        this.idComboBoxUF.getItems().add("AC");
        this.idComboBoxUF.getItems().add("AL");
        this.idComboBoxUF.getItems().add("AM");
        this.idComboBoxUF.getItems().add("AP");
        this.idComboBoxUF.getItems().add("BA");
        this.idComboBoxUF.getItems().add("CE");
        this.idComboBoxUF.getItems().add("DF");
        this.idComboBoxUF.getItems().add("ES");
        this.idComboBoxUF.getItems().add("GO");
        this.idComboBoxUF.getItems().add("MA");
        this.idComboBoxUF.getItems().add("MG");
        this.idComboBoxUF.getItems().add("MS");
        this.idComboBoxUF.getItems().add("MT");
        this.idComboBoxUF.getItems().add("PA");
        this.idComboBoxUF.getItems().add("PB");
        this.idComboBoxUF.getItems().add("PE");
        this.idComboBoxUF.getItems().add("PI");
        this.idComboBoxUF.getItems().add("PR");
        this.idComboBoxUF.getItems().add("RJ");
        this.idComboBoxUF.getItems().add("RN");
        this.idComboBoxUF.getItems().add("RO");
        this.idComboBoxUF.getItems().add("RR");
        this.idComboBoxUF.getItems().add("RS");
        this.idComboBoxUF.getItems().add("SC");
        this.idComboBoxUF.getItems().add("SE");
        this.idComboBoxUF.getItems().add("SP");
        this.idComboBoxUF.getItems().add("TO");
        this.idComboBoxUF.setValue(this.idComboBoxUF.getItems().get(22));
    }

    /**
     * Adjusts only the CPF/CNPJ, CEP and Bairro titles. For "Prospecto" they lose the asterisk,
     * otherwise they get it, and the document title follows the person type ("Jurídica" gives
     * CNPJ). The updates are posted with Platform.runLater, so they land on the FX thread after
     * the current event. Both combos must have a value, because equals is called on each.
     */
    public void tipoDeCadastro() {
        System.out.println("this.idComboBoxTipoCadastro.getValue(): " + this.idComboBoxTipoCadastro.getValue());
        if (this.idComboBoxTipoCadastro.getValue().equals("Prospecto")) {
            if (this.idComboBoxPessoaFisicaOuJuridica.getValue().equals("Jurídica")) {
                Platform.runLater(() -> this.idLabelTituloCpfCnpj.setText(" CNPJ"));
            } else {
                Platform.runLater(() -> this.idLabelTituloCpfCnpj.setText(" CPF"));
            }
            Platform.runLater(() -> {
                this.idLabelTituloCep.setText(" CEP");
                this.idLabelTituloBairro.setText(" Bairro");
            });

        } else {
            if (this.idComboBoxPessoaFisicaOuJuridica.getValue().equals("Jurídica")) {
                Platform.runLater(() -> this.idLabelTituloCpfCnpj.setText(" CNPJ*"));
            } else {
                Platform.runLater(() -> this.idLabelTituloCpfCnpj.setText(" CPF*"));
            }

            Platform.runLater(() -> {
                this.idLabelTituloCep.setText(" CEP*");
                this.idLabelTituloBairro.setText(" Bairro*");
            });
        }
    }

    /**
     * Switches the form between individual and company. It first empties the CPF/CNPJ field so a
     * number typed for one type is not kept for the other, then rebuilds the masks and posts the
     * layout change to the FX thread. It ends with tipoDeCadastro so the required markers follow
     * the new type.
     */
    public void tipoDePessoa() {

        this.idTextFieldCpfCnpj.setText("");
        try {
            CPFMask = new MaskFormatter("###.###.###-##");
            CNPJMask = new MaskFormatter("##.###.###/####-##");
        } catch (ParseException ex) {
            // A failed mask pattern is only logged, and the method carries on with whatever masks
            // were assigned before.
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        System.out.println("this.idComboBoxPessoaFisicaOuJuridica.getValue(): " + this.idComboBoxPessoaFisicaOuJuridica.getValue());
        if (this.idComboBoxPessoaFisicaOuJuridica.getValue().equals("Jurídica")) {
            Platform.runLater(() -> {
                idComboBoxEstadoCivil.setDisable(true);
                idComboBoxEstadoCivil.setVisible(false);

                // Zero max and preferred sizes let the parent HBox reclaim the space of the hidden
                // box. Clearing the node properties drops the HBox margin and grow constraints,
                // because JavaFX stores those constraints in that map.
                idVboxEstadoCivil.setMaxWidth(0.0);
                idVboxEstadoCivil.setPrefWidth(0.0);
                idVboxEstadoCivil.setPrefHeight(0.0);
                idVboxEstadoCivil.getProperties().clear();

                idComboBoxGenero.setDisable(true);
                idComboBoxGenero.setVisible(false);
                
                idVboxGenero.setMaxWidth(0.0);
                idVboxGenero.setPrefWidth(0.0);
                idVboxGenero.setPrefHeight(0.0);
                idVboxGenero.getProperties().clear();
                                              
                
                idLabelTituloRg.setVisible(false);
                idLabelTituloGenero.setVisible(false);
                idLabelEstadoCivil.setVisible(false);

                idTextFieldRg.setDisable(true);
                idTextFieldRg.setVisible(false);
                
                idVboxRg.setVisible(false);
                idVboxRg.setMaxWidth(0.0);
                idVboxRg.setPrefWidth(0.0);
                idVboxRg.setPrefHeight(0.0);
                idVboxRg.getProperties().clear();                
                
                // Re-masks whatever the field holds when this runs, which is empty unless text was
                // entered after the reset at the start of the method.
                String auxCpfCnpj = this.idTextFieldCpfCnpj.getText();
                this.idTextFieldCpfCnpj.setText(Utils.mascaraCpfCnpj(auxCpfCnpj));
            });
        } else {
            Platform.runLater(() -> {
                idComboBoxEstadoCivil.setDisable(false);
                idComboBoxEstadoCivil.setVisible(true);
                idLabelEstadoCivil.setVisible(true);
                
                // Restores the sizes and re-adds the right margin of 10 and the ALWAYS grow that
                // the company branch removed by clearing the properties. The RG box gets a 100/200
                // width, against 125/250 for the other two.
                idVboxEstadoCivil.setMaxWidth(250.0); 
                idVboxEstadoCivil.setPrefWidth(125.0);
                idVboxEstadoCivil.setPrefHeight(50.0);
                Insets marginEstadoCivil = new Insets(0, 10, 0, 0);
                HBox.setMargin(idVboxEstadoCivil, marginEstadoCivil);                  
                HBox.setHgrow(idVboxEstadoCivil, Priority.ALWAYS);                
                

                idComboBoxGenero.setDisable(false);
                idComboBoxGenero.setVisible(true);
                idLabelTituloGenero.setVisible(true);
                
                
                idVboxGenero.setMaxWidth(250.0); 
                idVboxGenero.setPrefWidth(125.0);
                idVboxGenero.setPrefHeight(50.0);
                Insets marginGenero = new Insets(0, 10, 0,0);
                HBox.setMargin(idVboxGenero, marginGenero);                  
                HBox.setHgrow(idVboxGenero, Priority.ALWAYS);                
                

                idTextFieldRg.setDisable(false);
                idTextFieldRg.setVisible(true);
                idLabelTituloRg.setVisible(true);
                
                idVboxRg.setVisible(true);
                idVboxRg.setMaxWidth(200.0); 
                idVboxRg.setPrefWidth(100.0);
                idVboxRg.setPrefHeight(50.0);
                Insets marginRg = new Insets(0, 10, 0,0);
                HBox.setMargin(idVboxRg, marginRg);                  
                HBox.setHgrow(idVboxRg, Priority.ALWAYS);                                
                
                String auxCpfCnpj = this.idTextFieldCpfCnpj.getText();
                this.idTextFieldCpfCnpj.setText(Utils.mascaraCpfCnpj(auxCpfCnpj));
            });
        }

        tipoDeCadastro();
    }

    /**
     * Checks the document digits. A prospect with an empty field passes, since the document is
     * optional for prospects; otherwise Utils.validaCPFouCNPJ decides, for example on
     * "12345678909" taken from "123.456.789-09". On failure the alert asks for a CNPJ or a CPF
     * according to the person type.
     */
    public boolean validaCPFeCNPJ() {
        alerta(idLabelAlertaCPF, "");
        String CPFouCNPJ = Utils.removerCaracteresNaoNumericos(this.idTextFieldCpfCnpj.getText().trim());
        System.out.println("CPFouCNPJ::" + CPFouCNPJ);
        System.out.println("this.idComboBoxTipoCadastro.getValue().equals(\"Prospecto\"): " + this.idComboBoxTipoCadastro.getValue().equals("Prospecto"));
        boolean ehProspecto = this.idComboBoxTipoCadastro.getValue().equals("Prospecto");
        System.out.println("ehProspecto: " + ehProspecto);
        if (CPFouCNPJ.isEmpty() && ehProspecto) {
            return true;
        } else {
            if (Utils.validaCPFouCNPJ(CPFouCNPJ)) {
                alerta(idLabelAlertaCPF, "");
                return true;
            } else {
                if (this.idComboBoxPessoaFisicaOuJuridica.getValue().equals("Jurídica")) {
                    alerta(idLabelAlertaCPF, "Informe um CNPJ válido");
                } else {
                    alerta(idLabelAlertaCPF, "Informe um CPF válido");
                }
            }
        }
        return false;
    }

    /**
     * Collects lengths and indexes first, then checks the email before anything else. A non-empty
     * address that fails the pattern returns false at once, leaving the other alerts as they were.
     * Alerts are raised field by field on failure, and all of them are hidden only when every
     * check passes.
     */
    public boolean validaCamposObrigatorios() {
        int carteira = this.idComboBoxCarteira.getSelectionModel().getSelectedIndex();
        System.out.println("carteira: " + carteira);
        int nome = this.idTextFieldNomeRazaoSocial.getText().trim().length();
        // Only digits are counted, so an 11-digit CPF or a 14-digit CNPJ passes the check of 11 or
        // more below, whatever mask it carries.
        int cpf_cnpj = Utils.removerCaracteresNaoNumericos(this.idTextFieldCpfCnpj.getText().trim()).length();
        System.out.println("validaCamposObrigatorios cpf_cnpj :" + cpf_cnpj);
        int cep = Utils.removerCaracteresNaoNumericos(this.idTextFieldCep.getText().trim()).length();
        int endereco = this.idTextFieldEndereco.getText().trim().length();
        int numero = this.idTextFieldNumero.getText().trim().length();
        int bairro = this.idTextFieldBairro.getText().trim().length();
        // Index 0 is the "Selecione" placeholder, and -1 means the value is not one of the items,
        // so only 1 and above count as chosen.
        int cidade = this.idComboBoxCidade.getSelectionModel().getSelectedIndex();
        System.out.println("cidade index: " + cidade);
        // Counts the raw text, mask characters included: "(51) 3333-4444" counts 14 and passes the
        // minimum of 10.
        int telefone1 = this.idTextFieldTelefone1.getText().trim().length();
        if (!ehEmailValido(this.idTextFieldEmail.getText().trim())) {
            alerta(idLabelAlertaEmail, "Email Inválido!");
            return false;
        }
        alerta(idLabelAlertaEmail, "");
        // A Prospecto needs carteira, name, address, number, city and phone only. CPF/CNPJ, CEP
        // and bairro are not required, though a non-empty document is still checked by
        // validaCPFeCNPJ.
        if (this.idComboBoxTipoCadastro.getValue().equals("Prospecto")) {
            System.out.println("if Prospecto");
            if (carteira > 0 && nome > 0 && endereco > 0 && numero > 0 && cidade >= 1 && telefone1 >= 10) {
                ocultaAlertas();
                return true;
            } else {
                if (carteira <= 0) {
                    alerta(idLabelAlertaCarteira, "Campo obrigatório");
                }
                if (nome <= 0) {
                    alerta(idLabelAlertaNomeRazaoSocial, "Campo obrigatório");
                }
                if (endereco <= 0) {
                    alerta(idLabelAlertaEndereco, "Campo obrigatório");
                }
                if (numero <= 0) {
                    alerta(idLabelAlertaNumero, "Campo obrigatório");
                }
                if (cidade < 1) {
                    alerta(idLabelAlertaCidade, "Campo obrigatório");
                }
                if (telefone1 < 10) {
                    alerta(idLabelAlertaTelefone1, "Campo obrigatório");
                }
            }
        } else {
            System.out.println("else do if Prospecto");
            // A Cliente also needs at least 11 document digits, at least 8 CEP digits and a
            // bairro.
            if (carteira > 0 && nome > 0 && cpf_cnpj >= 11 && cep >= 8 && endereco > 0 && numero > 0 && bairro > 0 && cidade >= 1 && telefone1 >= 10) {
                ocultaAlertas();
                return true;
            } else {
                if (carteira <= 0) {
                    alerta(idLabelAlertaCarteira, "Campo obrigatório");
                }
                if (nome <= 0) {
                    alerta(idLabelAlertaNomeRazaoSocial, "Campo obrigatório");
                }
                // cpf_cnpj <= 10 is the exact complement of >= 11 above, so this alert shows
                // precisely when that condition failed.
                if (cpf_cnpj <= 10) {
                    alerta(idLabelAlertaCPF, "Campo obrigatório");
                }
                if (cep < 8) {
                    alerta(idLabelAlertaCep, "Campo obrigatório");
                }
                if (endereco <= 0) {
                    alerta(idLabelAlertaEndereco, "Campo obrigatório");
                }
                if (numero <= 0) {
                    alerta(idLabelAlertaNumero, "Campo obrigatório");
                }
                if (bairro <= 0) {
                    alerta(idLabelAlertaBairro, "Campo obrigatório");
                }
                if (cidade < 1) {
                    alerta(idLabelAlertaCidade, "Campo obrigatório");
                }
                if (telefone1 < 10) {
                    alerta(idLabelAlertaTelefone1, "Campo obrigatório");
                }
            }

        }
        return false;
    }

    /**
     * Looks up the address only for a 9-character CEP, the masked form such as "90000-000"; an
     * unmasked 8-digit entry gets "CEP inválido". On success with a non-empty "endereco" object it
     * fills UF, street, bairro and city, taking the city name from filtrar by municipality code;
     * an empty object shows "CEP não encontrado". A reply with sucesso false changes nothing, and
     * any exception, network or JSON, is only logged.
     */
    public void pesquisaCEP() {
        String cep = this.idTextFieldCep.getText().trim();
        if (cep.length() == 9) {
            try {
                String retornoCEP = this.comNuv.getPesquisaCEP(cep);
                JSONObject retorno = new JSONObject(retornoCEP);
                boolean sucesso = retorno.getBoolean("sucesso");
                if (sucesso) {
                    alerta(idLabelAlertaCep, "");
                    JSONObject endereco = retorno.getJSONObject("endereco");
                    if (endereco.length() > 0) {
                        String uf = endereco.getString("uf");
                        String cod_municipio = endereco.getString("cod_municipio");
                        String logradouro = endereco.getString("logradouro");
                        String bairro = endereco.getString("bairro");
                        String cidade = filtrar.pesquisaNomeCidade(cod_municipio);
                        // UF is set before the city, but this method does not call setarCidades.
                        // The city is selected from whatever list the combo already holds.
                        this.idComboBoxUF.setValue(uf);
                        this.idTextFieldEndereco.setText(logradouro);
                        this.idTextFieldBairro.setText(bairro);
                        this.idComboBoxCidade.setValue(cidade);
                    } else {
                        alerta(idLabelAlertaCep, "CEP não encontrado");
                    }
                }
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        } else {
            alerta(idLabelAlertaCep, "CEP inválido");
        }
    }

    /**
     * Hides old alerts and re-applies the required markers, without touching the lists or the
     * field values.
     */
    public void abrirTela() {
        ocultaAlertas();
        this.idComboBoxPessoaFisicaOuJuridica.requestFocus();
        tipoDeCadastro();
    }

    /**
     * Reloads cities, fiscal groups and carteiras. Each rebuild resets its selection to the first
     * entry, so the current choices in these three lists are lost.
     */
    public void ativarTela() {
        setarCidades();
        setarGruposFiscais();
        setarCarteiras();
    }

    /**
     * Validates on the calling thread, and because of && the document check runs only after the
     * required fields pass. The rest runs on a new thread behind the loading indicator, and every
     * dialog and the removal of the indicator are posted back with Platform.runLater.
     */
    public void salvarAlteracoesCliente() {
        if (validaCamposObrigatorios() && this.validaCPFeCNPJ()) {

            Platform.runLater(() -> {
                App.showLoad(true);
            });
            Thread thread = new Thread(() -> {

                // Dates are sent as text: the picker's LocalDate string (ISO, e.g. "1990-05-17"),
                // or "" when it is empty.
                String data_atualizacao = new CapturaDados().obterData().toString();
                String auxNascimento = this.idDatePickerDataNascimento.getValue() == null ? "" : idDatePickerDataNascimento.getValue().toString();
                String carteira = (String) this.idComboBoxCarteira.getValue();
                // Each list label becomes its numeric code through the matching recuperarCod call,
                // and the city becomes a code through filtrar, by UF and name.
                int codCarteira = en.recuperarCodCarteira(carteira);

                String uf = (String) this.idComboBoxUF.getValue();
                String cidade = (String) this.idComboBoxCidade.getValue();
                String codCidade = filtrar.pesquisaCodCidade(uf, cidade);

                String estadoCivil = (String) this.idComboBoxEstadoCivil.getValue();

                int codEstado_civil = en.recuperarCodEstado_civil(estadoCivil);

                String genero = this.idComboBoxGenero.getValue();

                // Sends "" for "Não Informado" and otherwise the first letter, so "Feminino"
                // becomes "F", matching the switch in setarDadosNaTelaCPF.
                if (genero.equals("Não Informado")) {
                    genero = "";

                } else {
                    genero = this.idComboBoxGenero.getValue().substring(0, 1);
                }

                String grupoFiscal = (String) this.idComboBoxGrupoFiscal.getValue();

                int codGrupo_fiscal = en.recuperarCodGrupo_fiscal(grupoFiscal);

                String nacionalidade = (String) this.idComboBoxNacionalidade.getValue();

                int codNacionalidade = en.recuperarCodNacionalidade(nacionalidade);

                String tipoCadastro = (String) this.idComboBoxTipoCadastro.getValue();

                int codTipoCadastro = en.recuperarCodTipo_cadastro(tipoCadastro);

                // The code field must hold an integer. For a new customer this value is replaced
                // by the cod_cliente the server returns.
                int codCliente = Integer.parseInt(this.idTextFieldCodigo.getText());

                String bairro = this.idTextFieldBairro.getText();

                String cep = this.idTextFieldCep.getText();

                String complemento = this.idTextFieldComplemento.getText();

                // Kept as digits only for the session state below. The payload gets the masked
                // form through mascaraCpfCnpj.
                String cpf_cnpj = Utils.removerCaracteresNaoNumericos(this.idTextFieldCpfCnpj.getText()).trim();
                System.out.println("cpf_cnpj:::"+cpf_cnpj);

                String nascimento = auxNascimento;

                String email = this.idTextFieldEmail.getText();

                String endereco = this.idTextFieldEndereco.getText();

                String inscricao_estadual = this.idTextFieldInscricaoEstadual.getText();

                String nome = this.idTextFieldNomeRazaoSocial.getText();

                String numero = this.idTextFieldNumero.getText();

                String rg = this.idTextFieldRg.getText();

                String telefone1 = this.idTextFieldTelefone1.getText();

                String telefone2 = this.idTextFieldTelefone2.getText();

                String tipoPessoa = (String) this.idComboBoxPessoaFisicaOuJuridica.getValue();

                String informacoesAdicionais = this.idTextFieldInformacoesAdicionais.getText();

                // Person type is coded 1 for "Física" and 2 for anything else.
                int codTipo_pessoa;
                if (tipoPessoa.equals("Física")) {
                    codTipo_pessoa = 1;
                } else {
                    codTipo_pessoa = 2;

                }

                // List values are sent as codes and free text as typed. The phone fields keep
                // their mask, and localizacao is passed through from the preload.
                JSONObject objEnviar = new JSONObject();
                objEnviar.put("nascimento", nascimento);

                objEnviar.put("cidade", codCidade);

                objEnviar.put("numero", numero);

                objEnviar.put("cod_grupo_fiscal", codGrupo_fiscal);

                objEnviar.put("estado_civil", codEstado_civil);

                objEnviar.put("cpf_cnpj", Utils.mascaraCpfCnpj(cpf_cnpj));

                objEnviar.put("cep", cep);

                objEnviar.put("data_atualizacao", data_atualizacao);

                objEnviar.put("uf", uf);

                objEnviar.put("complemento", complemento);

                objEnviar.put("carteira", codCarteira);

                objEnviar.put("email", email);

                objEnviar.put("telefone1", telefone1);

                objEnviar.put("localizacao", localizacao);

                objEnviar.put("endereco", endereco);

                objEnviar.put("bairro", bairro);

                objEnviar.put("nome", nome);

                objEnviar.put("telefone2", telefone2);

                objEnviar.put("tipo_cadastro", codTipoCadastro);

                objEnviar.put("tipo_pessoa", codTipo_pessoa);

                objEnviar.put("rg", rg);

                objEnviar.put("cod", codCliente);

                objEnviar.put("inscricao_estadual", inscricao_estadual);

                objEnviar.put("sexo", genero);

                objEnviar.put("nacionalidade", codNacionalidade);

                objEnviar.put("info_adicionais", informacoesAdicionais);

                try {
                    // The title label decides the branch. "Editar Cliente" updates the record and
                    // returns to the sales flow; "Editar Cadastro Cliente" updates it for a
                    // finished sale and closes only this popup; any other title creates a new
                    // customer. Changing those title strings changes which request is sent.
                    if (this.idLabelTituloEditarClienteOuNovoCliente.getText().equals("Editar Cliente")) {
                        String retorno = this.comNuv.putSalvarAlteraçãoCadastroClientePDV(objEnviar);
                        JSONObject atualizacao = new JSONObject(retorno);
                        System.out.println("CAIU NO EDITAR CLIENTE");
                        boolean sucesso = atualizacao.getBoolean("sucesso");
                        String mensagem = atualizacao.getString("mensagem");
                        if (sucesso) {

                            // On success the customer becomes the current order's customer in the
                            // static DadosPedidoEmAndamento, with digits-only document, name, city
                            // and UF.
                            DadosPedidoEmAndamento.setCodCliente(codCliente);
                            DadosPedidoEmAndamento.setCpf_cnpj(cpf_cnpj);
                            DadosPedidoEmAndamento.setNome(nome);
                            DadosPedidoEmAndamento.seteCadastrado("Sim");
                            DadosPedidoEmAndamento.setCidade_cliente(cidade);
                            DadosPedidoEmAndamento.setUf_cliente(uf);
                            // Only "TelaVendas" and "TelaVendasPagamentos" trigger a refresh; on
                            // any other current screen the shared state is updated without one.
                            if(DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendas")){
                                VendasController.getVendasEXE().atualizarClienteSelecionado();
                            }else if(DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendasPagamentos"))
                                VendasPagamentoController.getVendasPagamentoExe().atualizarClientePagamentos();
                            // Loads the customer into the sale through AuxVendasEXE. Only if that
                            // succeeds is success reported and the popups closed; otherwise an
                            // error dialog is shown and the form stays open.
                            boolean ok = definirDadosClienteParaVenda(codCliente);
                            if (ok) {
                                Platform.runLater(() -> {

                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.INFORMATION, "Sucesso", mensagem);
                                });
                                voltarParaVendas();
                            } else {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.ERROR, "Atenção", "Não foi possível carregar os dados do cliente para a venda.");
                                });
                            }

                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);

                                App.showAlert(Alert.AlertType.ERROR, "Atenção", "Não foi possível atualizar o cadastro, \n"
                                        + "verifique os dados e tente novamente! \n" + mensagem);

                            });
                        }
                    } else if (this.idLabelTituloEditarClienteOuNovoCliente.getText().equals("Editar Cadastro Cliente")) {

                        String retorno = this.comNuv.putSalvarAlteraçãoCadastroClientePDV(objEnviar);
                        JSONObject atualizacao = new JSONObject(retorno);
                        boolean sucesso = atualizacao.getBoolean("sucesso");
                        String mensagem = atualizacao.getString("mensagem");
                        if (sucesso) {

                            DadosPedidoEmAndamento.setCodCliente(codCliente);
                            DadosPedidoEmAndamento.setCpf_cnpj(cpf_cnpj);
                            DadosPedidoEmAndamento.setNome(nome);
                            DadosPedidoEmAndamento.seteCadastrado("Sim");
                            // Marks the sale as finished in the shared state, which only this
                            // branch does.
                            DadosPedidoEmAndamento.setVendaFinalizada(true);
                            DadosPedidoEmAndamento.setCidade_cliente(cidade);
                            DadosPedidoEmAndamento.setUf_cliente(uf);
                            // Refreshes the finished-sale screen only when it is the current one.
                            if(DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendaFinalizada")){
                                VendaFinalizadaController.getVendasFinalizada().atualizarClienteVendaFinalizada();
                            }
                            
                            boolean ok = definirDadosClienteParaVenda(codCliente);
                            if (ok) {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.INFORMATION, "Sucesso", mensagem);
                                });
                                // Closes only this popup, leaving the finished-sale screen
                                // underneath.
                                fechar();
                            } else {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.ERROR, "Atenção", "Não foi possível carregar os dados do cliente para a venda.");
                                });
                            }
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.ERROR, "Atenção", "Não foi possível atualizar o cadastro, \n"
                                        + "verifique os dados e tente novamente! \n" + mensagem);

                            });
                        }
                    } else {
                        // New customer: sent with postNovoCadastroClientePDV instead of the update
                        // call. On success the response must carry cod_cliente, which replaces the
                        // code read from the field before the session state is set.
                        String retorno = this.comNuv.postNovoCadastroClientePDV(objEnviar);
                        JSONObject novoCadastro = new JSONObject(retorno);
                        boolean sucesso = novoCadastro.getBoolean("sucesso");
                        String mensagem = novoCadastro.getString("mensagem");
                        if (sucesso) {
                            codCliente = novoCadastro.getInt("cod_cliente");                            
                            DadosPedidoEmAndamento.setCodCliente(codCliente);
                            DadosPedidoEmAndamento.setCpf_cnpj(cpf_cnpj);
                            DadosPedidoEmAndamento.setNome(nome);
                            DadosPedidoEmAndamento.seteCadastrado("Sim");
                            
                            // In this branch the sale data is loaded before the current screen is
                            // refreshed, the reverse of the "Editar Cliente" branch.
                            boolean ok = definirDadosClienteParaVenda(codCliente);
                            System.out.println("setNome: " + nome);
                            System.out.println("setCpf_cnpj: " + cpf_cnpj);
                            if(DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendas")){
                                VendasController.getVendasEXE().atualizarClienteSelecionado();
                            }else if(DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendasPagamentos")){
                                VendasPagamentoController.getVendasPagamentoExe().atualizarClientePagamentos();
                            }
                            
                            
                            if (ok) {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.INFORMATION, "Sucesso", mensagem);

                                });
                                voltarParaVendas();
                            } else {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.ERROR, "Atenção", "Não foi possível carregar os dados do cliente para a venda.");
                                });
                            }
                        } else {
                            Platform.runLater(() -> {

                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.ERROR, "Atenção", "Não foi possível atualizar o cadastro, \n"
                                        + "verifique os dados e tente novamente! \n" + mensagem);

                            });
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in the request or in reading the reply, such as a missing
                    // "sucesso", "mensagem" or "cod_cliente", is logged and answered with a
                    // generic error dialog, and the loading indicator is removed.
                    new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    Platform.runLater(() -> {
                        App.showLoad(false);
                        App.showAlert(Alert.AlertType.ERROR, "Atenção", "Não foi possível salvar o cadastro, \n"
                                + "tente novamente!");
                    });
                }
            });
            // The method returns right after starting the thread; results reach the user later
            // through the dialogs.
            thread.start();

        }
    }

    /**
     * Calls PopUpController.fecharPopUp twice, each posted to the FX thread, with 100 ms between
     * them. If the sleep is interrupted, the second call is skipped.
     */
    private void voltarParaVendas() {
        Thread thread = new Thread(() -> {
            try {
                Platform.runLater(() -> {
                    PopUpController.fecharPopUp();
                });
                Thread.sleep(100);
                Platform.runLater(() -> {
                    PopUpController.fecharPopUp();
                });
            } catch (InterruptedException ex) {

            }
        }
        );
        thread.start();
    }

    /**
     * Delegates to AuxVendasEXE. A true result is what lets salvarAlteracoesCliente report
     * success.
     */
    private boolean definirDadosClienteParaVenda(int codCliente) {
        return auxVendas.definirDadosClienteParaVenda(codCliente);
    }

    /**
     * Accepts 10 or 11 digits after stripping everything else: "(51) 98765-4321" gives 11 digits
     * and is re-masked. Any other count shows "Telefone inválido " and leaves the text as typed.
     */
    public void aplicarMascaraTelefone(TextField telefone, Label idTelefoneAlerta) {
        String auxTelefone = Utils.removerCaracteresNaoNumericos(telefone.getText());
        if (auxTelefone.length() != 10 && auxTelefone.length() != 11) {
            alerta(idTelefoneAlerta, "Telefone inválido ");
        } else {
            telefone.setText(Utils.mascaraTelefone(auxTelefone));
            alerta(idTelefoneAlerta, "");
        }
    }

    /**
     * Replaces the text with its digits, passed to Utils.maxlength with a limit of 11.
     */
    public void definirTamanhoMaxCampo(TextField campo) {
        campo.setText(Utils.maxlength(Utils.removerCaracteresNaoNumericos(campo.getText()), 11));
    }

    /**
     * Shows the search popup, then sets up its tabs through BuscarCadastroController's static
     * getters. With the permission the SEFAZ tab is enabled and tab 0 selected; without it the tab
     * is disabled and tab 1 selected. The permission check is a remote call made synchronously
     * here, and the search buttons are enabled in either case.
     */
    public void abrirBuscarCadastro() {
        PopUpController.showPopUpBuscarCadastro();
        if (verificaSeTemPermissaoDeBuscarCadastroNoSefaz()) {
            BuscarCadastroController.getTabSefaz().setDisable(false);
            BuscarCadastroController.getTabPaneSefazReceitaFederal().getSelectionModel().select(0);

        } else {
            BuscarCadastroController.getTabSefaz().setDisable(true);
            BuscarCadastroController.getTabPaneSefazReceitaFederal().getSelectionModel().select(1);
        }
        habilitarBotoesPesquisa();
    }

    /**
     * Fetches the options for the customer screen and returns true on the first "permissoes" entry
     * whose id_perm is 31. An empty array, a missing key or any failed call returns false, and the
     * failure is logged with the variant that offers no email.
     */
    public boolean verificaSeTemPermissaoDeBuscarCadastroNoSefaz() {
        try {
            String options = this.comNuv.optionsVendasCadastrosClientes();
            JSONObject retorno = new JSONObject(options);
            JSONArray permissoes = retorno.getJSONArray("permissoes");
            for (int i = 0; i < permissoes.length(); i++) {
                JSONObject permissao = permissoes.getJSONObject(i);
                int id_perm = permissao.getInt("id_perm");
                if (id_perm == 31) {
                    return true;
                }
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return false;
    }

    /**
     * Enables all four search buttons of the popup, whichever tab is active.
     */
    public void habilitarBotoesPesquisa() {
        BuscarCadastroController.getButtonPesquisarTabCPF().setDisable(false);
        BuscarCadastroController.getButtonPesquisarTabCnpj().setDisable(false);
        BuscarCadastroController.getButtonPesquisarTabIE().setDisable(false);
        BuscarCadastroController.getButtonPesquisarTabReceitaFederal().setDisable(false);
    }

    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final Pattern pattern = Pattern.compile(EMAIL_REGEX);

    /**
     * Shows or hides the email alert by itself, without trimming. salvarAlteracoesCliente runs the
     * same check again, on the trimmed text, before saving.
     */
    public void validaEmail(String email) {
        System.out.println("ehEmailValido(email): " + ehEmailValido(email));
        if (!ehEmailValido(email)) {
            alerta(idLabelAlertaEmail, "Email Inválido!");
        } else {
            alerta(idLabelAlertaEmail, "");
        }
    }

    /**
     * An empty string counts as valid, so email stays optional; otherwise the whole text must
     * match the pattern. The argument must not be null, because isEmpty is called on it.
     */
    public boolean ehEmailValido(String email) {
        if (!email.isEmpty()) {
            Matcher matcher = pattern.matcher(email);
            return matcher.matches();
        }
        return true;
    }
}
