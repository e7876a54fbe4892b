/*
 * Looks up a customer's registration data by CPF, CNPJ or state registration in a Sefaz state
 * search, or by CNPJ in a Receita Federal search, and then copies the result into the new-customer
 * form. Each search button starts a background thread that checks the input and calls the remote
 * service through ComunicacaoGarmero. It parses the JSON reply, closes the search popup and opens
 * a result popup. The labels and the static fields are filled on the JavaFX thread.
 * utilizarDadosDaPesquisa later reads those static fields to fill the NovoClienteControllerEXE
 * form, so it depends on a search having run first.
 */
package br.com.garmero.pdv.views.vendas.NovoClienteController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendas.NovoClienteController.BuscarCadastroController;
import br.com.garmero.pdv.views.vendas.NovoClienteController.NovoClienteController;

import java.time.LocalDate;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Adds the search behaviour to the screen controls exposed by BuscarCadastroController's getters;
 * every UI change made from a worker thread goes through Platform.runLater.
 */
public class BuscarCadastroControllerEXE extends BuscarCadastroController {

    /**
     * Client for the remote search calls; one instance is used for both the Sefaz and the Receita
     * Federal lookups.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Used only to convert the founding date to the form LocalDate.parse accepts before it goes
     * into the date picker.
     */
    private final Utils util = new Utils();

    /**
     * The last search result, kept in static fields so that utilizarDadosDaPesquisa can read it
     * from any instance after the result popup is shown; the search methods write them inside
     * Platform.runLater, so they hold the new values only after the FX thread runs that block.
     */
    private static String
            razao_nome, nome_fantasia, cpf_cnpj, inscricao_estadual, data_fundacao_abertura, situacao, cep, uf, cidade, cod_cidade,
            bairro, endereco, numero, email, telefone, complemento;
    /**
     * 1 selects the CPF/"Nome" labels and "Física"; any other value is treated as a legal entity,
     * and the reset value 2 selects "Jurídica".
     */
    private static int tipo_pessoa;

    /**
     * Safe to call from worker threads because the label update is posted to the FX thread;
     * passing "" or whitespace clears the message and also hides the label so it takes no visual
     * space.
     */
    public void alerta(String alerta, Label campoAlerta) {
        Platform.runLater(() -> {
            campoAlerta.setText(alerta);
            campoAlerta.setVisible(!alerta.isBlank());
        });
    }

    /**
     * Called at the start of every search so that fields from an earlier result never leak into a
     * new one. A later null check is not needed because every String becomes "" here.
     */
    public void limparVariaveisBuscarCadastro() {
        razao_nome = "";
        nome_fantasia = "";
        cpf_cnpj = "";
        inscricao_estadual = "";
        data_fundacao_abertura = "";
        situacao = "";
        cep = "";
        uf = "";
        cidade = "";
        cod_cidade = "";
        bairro = "";
        endereco = "";
        numero = "";
        email = "";
        telefone = "";
        complemento = "";
        // The default of 2 matters for the Receita Federal path, which never sets tipo_pessoa, so
        // its results always map to "Jurídica".
        tipo_pessoa = 2;
    }

    /**
     * Returns true only when the digits pass Utils.validaCPFouCNPJ; ehCNPJ does not change the
     * check, it only picks the error wording. On every path it posts a message to campoAlerta,
     * either the empty-field prompt, the invalid-document text or the searching notice.
     */
    public boolean CPFouCNPJEhValido(TextField campoCPFouCNPJ, boolean ehCNPJ, Label campoAlerta) {
        // Punctuation is stripped before checking, e.g. "123.456.789-09" becomes "12345678909", so
        // masked and unmasked input are validated alike; the text field itself is left unchanged.
        String CPFouCNPJ = Utils.removerCaracteresNaoNumericos(campoCPFouCNPJ.getText().trim());
        if (CPFouCNPJ.isEmpty()) {
            alerta("Informe primeiro o campo de pesquisa e depois clique em pesquisar!", campoAlerta);
            return false;
        } else if (!Utils.validaCPFouCNPJ(CPFouCNPJ)) {
            if (ehCNPJ) {
                alerta("Informe um CNPJ válido", campoAlerta);
            } else {
                alerta("Informe um CPF válido", campoAlerta);
            }
            return false;
        } else {
            alerta("Pesquisando, aguarde...", campoAlerta);
            return true;
        }
    }

    /**
     * Switches the result popup between two layouts: true shows the fantasy name, founding date
     * and status rows plus the email, phone and complement labels and hides the state-registration
     * row; false does the opposite. Hidden rows get height 0 and bottom margin 0 so they collapse,
     * while shown rows get height 20 and margin 3.
     */
    public void exibirCamposPesquisaSefaz(boolean exibir) {
        Platform.runLater(() -> {
            Insets margem = new Insets(0,0,exibir?3:0,0);
            getLabelTituloNomeFantasia().setVisible(exibir);
            getLabelNomeFantasia().setVisible(exibir);
            getHboxNomeFantasia().setPrefHeight(exibir?20:0);
            getHboxNomeFantasia().setVisible(exibir);
            VBox.setMargin(getHboxNomeFantasia(), margem);

            getLabelTituloDataFundacao().setVisible(exibir);
            getLabelDataFundacao().setVisible(exibir);
            getHboxDataFundacao().setPrefHeight(exibir?20:0);
            getHboxDataFundacao().setVisible(exibir);
            VBox.setMargin(getHboxDataFundacao(), margem);

            getLabelTituloSituacao().setVisible(exibir);
            getLabelSituacao().setVisible(exibir);
            getHboxSituacao().setPrefHeight(exibir?20:0);
            getHboxSituacao().setVisible(exibir);
            VBox.setMargin(getHboxSituacao(), margem);

            getLabelTituloEmail().setVisible(exibir);
            getLabelEmail().setVisible(exibir);
            getLabelTituloTelefone().setVisible(exibir);
            getLabelTelefone().setVisible(exibir);
            getLabelTituloComplemento().setVisible(exibir);
            getLabelComplemento().setVisible(exibir);

            Insets margemInscricaoEstadual = new Insets(0,0,!exibir?3:0,0);
            getLabelTituloInscricaoEstadual().setVisible(!exibir);
            getLabelInscricaoEstadual().setVisible(!exibir);
            getHboxInscricaoEstadual().setPrefHeight(!exibir?20:0);
            getHboxInscricaoEstadual().setVisible(!exibir);
            VBox.setMargin(getHboxInscricaoEstadual(), margemInscricaoEstadual);
        });
    }

    /**
     * Shared by the CPF, CNPJ and IE Sefaz searches; exactly one of CPF, CNPJ or IE is non-empty
     * in each caller. Returns true only when the reply reports success with a non-empty "cliente"
     * object. The static fields and labels are then filled asynchronously, so a true result does
     * not mean they are already set.
     */
    public boolean pesquisarSefaz(String UF, String CPF, String CNPJ, String IE, Label campoAlerta) {
        try {
            alerta("Pesquisando, aguarde...", campoAlerta);
            String retorno = comNuv.getPesquisaCadastroClienteSefaz(UF, CPF, CNPJ, IE);
            System.out.println("retorno: " + retorno);
            // A reply that is not valid JSON, or that lacks "sucesso" or "mensagem", throws here
            // and ends in the catch block with false.
            JSONObject resposta = new JSONObject(retorno);
            boolean sucesso = resposta.getBoolean("sucesso");
            String mensagem = resposta.getString("mensagem");
            if (sucesso) {
                JSONObject cliente = resposta.getJSONObject("cliente");
                // A successful reply with an empty client object is treated as "not found" rather
                // than as an error.
                if (cliente.isEmpty()) {
                    Platform.runLater(() -> App.showLoad(false));
                    alerta("Nenhuma informação foi encontrada na Sefaz com os dados informados!", campoAlerta);
                    return false;
                } else {
                    alerta("", campoAlerta);
                    fecharBuscarCadastro();
                    // The Sefaz result popup is requested with height 403, compared with 463 for
                    // the Receita Federal result.
                    abrirBuscarCadastroResultado(403);
                    // false selects the layout that shows the state registration and hides the
                    // Receita-only rows.
                    exibirCamposPesquisaSefaz(false);
                    Platform.runLater(() -> {
                        // Reading cliente inside the runLater block is why the static fields are
                        // assigned on the FX thread; a missing key here throws on that thread,
                        // outside the surrounding try.
                        tipo_pessoa = cliente.getInt("tipo_pessoa");
                        if (tipo_pessoa == 1) {
                            getLabelTituloNomeRazaoSocial().setText("Nome:");
                            getLabelTituloCpfCnpj().setText("CPF:");
                        } else {
                            getLabelTituloNomeRazaoSocial().setText("Razão Social:");
                            getLabelTituloCpfCnpj().setText("CNPJ:");
                        }
                        cep = cliente.getString("cep");
                        getLabelCep().setText(cep);
                        bairro = cliente.getString("bairro");
                        getLabelBairro().setText(bairro);
                        // The Sefaz reply gives a city code in "cidade" and the display name in
                        // "cidade_nome"; the code is kept so that utilizarDadosDaPesquisa can
                        // resolve the name through FiltraDados.
                        cod_cidade = cliente.getString("cidade");
                        cidade = cliente.getString("cidade_nome");
                        getLabelCidade().setText(cidade);
                        cpf_cnpj = cliente.getString("cpf_cnpj");
                        getLabelCNPJ().setText(cpf_cnpj);
                        endereco = cliente.getString("endereco");
                        getLabelEndereco().setText(endereco);
                        inscricao_estadual = cliente.getString("inscricao_estadual");
                        getLabelInscricaoEstadual().setText(inscricao_estadual);
                        razao_nome = cliente.getString("nome");
                        getLabelRazaoSoCial().setText(razao_nome);
                        numero = cliente.getString("numero");
                        getLabelNumero().setText(numero);
                        uf = cliente.getString("uf");
                        getLabelUF().setText(uf);
                        // All four search inputs are cleared so that the next search starts empty
                        // on every tab.
                        getTextFieldCnpj().setText("");
                        getTextFieldCpf().setText("");
                        getTextFieldIE().setText("");
                        getTextFieldCnpjReceitaFederal().setText("");
                        App.showLoad(false);
                    });
                    return true;
                }
            } else {
                Platform.runLater(() -> App.showLoad(false));
                alerta(mensagem, campoAlerta);
                return false;
            }
        } catch (Exception ex) {
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * Disables the button before the thread starts so that repeated clicks cannot launch
     * overlapping searches; pesquisarSefazCPF2 re-enables it on every path.
     */
    public void pesquisarSefazCPF() {
        getButtonPesquisarTabCPF().setDisable(true);
        Platform.runLater(() -> App.showLoad(true));
        new Thread() {
            @Override
            public void run() {
                pesquisarSefazCPF2();
            }
        }.start();
    }

    /**
     * Runs on the worker thread started by pesquisarSefazCPF. The other tabs' inputs are cleared
     * so that only the CPF search is reflected in the form.
     */
    public void pesquisarSefazCPF2() {
        limparVariaveisBuscarCadastro();
        Platform.runLater(() -> {
            getTextFieldCnpj().setText("");
            getTextFieldIE().setText("");
            getTextFieldCnpjReceitaFederal().setText("");
        });
        // When validation fails the loading overlay must be hidden here, because pesquisarSefaz,
        // which would otherwise hide it, is never called.
        if (CPFouCNPJEhValido(getTextFieldCpf(), false, getLabelAlertaCpf())) {
            // The CPF is sent trimmed but with any punctuation the user typed; the digits-only
            // copy was made only inside the validation method.
            String CPF = getTextFieldCpf().getText().trim();
            // Needs a selected state; setarUF provides the default selection.
            String UF = getComboBoxEstado().getValue().toString();
            boolean ok = pesquisarSefaz(UF, CPF, "", "", getLabelAlertaCpf());
            if (ok) {
                Platform.runLater(() -> getButtonPesquisarTabCPF().setDisable(false));
            } else {
                Platform.runLater(() -> {
                    getTextFieldCpf().requestFocus();
                    getButtonPesquisarTabCPF().setDisable(false);
                });
            }
        } else {
            Platform.runLater(() -> {
                App.showLoad(false);
                getTextFieldCpf().requestFocus();
                getButtonPesquisarTabCPF().setDisable(false);
            });
        }
    }

    /**
     * Same pattern as the CPF search: the button is disabled, the overlay is shown, and
     * pesquisarSefazCNPJ2 runs on a new thread and re-enables the button.
     */
    public void pesquisarSefazCNPJ() {
        getButtonPesquisarTabCnpj().setDisable(true);
        Platform.runLater(() -> App.showLoad(true));
        new Thread() {
            @Override
            public void run() {
                pesquisarSefazCNPJ2();
            }
        }.start();
    }

    /**
     * Mirrors pesquisarSefazCPF2, with the CNPJ field and its own alert label; the CNPJ is
     * likewise sent trimmed but not reduced to digits.
     */
    public void pesquisarSefazCNPJ2() {
        limparVariaveisBuscarCadastro();
        Platform.runLater(() -> {
            getTextFieldCpf().setText("");
            getTextFieldIE().setText("");
            getTextFieldCnpjReceitaFederal().setText("");
        });
        if (CPFouCNPJEhValido(getTextFieldCnpj(), true, getLabelAlertaCnpjSefaz())) {
            String CNPJ = getTextFieldCnpj().getText().trim();
            String UF = getComboBoxEstado().getValue().toString();
            boolean ok = pesquisarSefaz(UF, "", CNPJ, "", getLabelAlertaCnpjSefaz());
            if (ok) {
                Platform.runLater(() -> getButtonPesquisarTabCnpj().setDisable(false));
            } else {
                Platform.runLater(() -> {
                    getTextFieldCnpj().requestFocus();
                    getButtonPesquisarTabCnpj().setDisable(false);
                });
            }
        } else {
            Platform.runLater(() -> {
                App.showLoad(false);
                getTextFieldCnpj().requestFocus();
                getButtonPesquisarTabCnpj().setDisable(false);
            });
        }
    }

    /**
     * Starts the state-registration search on a worker thread after disabling its button.
     */
    public void pesquisarSefazIE() {
        getButtonPesquisarTabIE().setDisable(true);
        Platform.runLater(() -> App.showLoad(true));
        new Thread() {
            @Override
            public void run() {
                pesquisarSefazIE2();
            }
        }.start();
    }

    /**
     * No format validation is done on the IE, only an emptiness check, unlike the CPF and CNPJ
     * searches.
     */
    public void pesquisarSefazIE2() {
        limparVariaveisBuscarCadastro();
        Platform.runLater(() -> {
            getTextFieldCnpj().setText("");
            getTextFieldCpf().setText("");
            getTextFieldCnpjReceitaFederal().setText("");
        });
        String IE = getTextFieldIE().getText().trim();

        if (IE.isEmpty()) {
            alerta("Informe primeiro o campo de pesquisa e depois clique em pesquisar!", getLabelAlertaIE());
            Platform.runLater(() -> App.showLoad(false));

        } else {
            String UF = getComboBoxEstado().getValue().toString();
            boolean ok = pesquisarSefaz(UF, "", "", IE, getLabelAlertaIE());
            if (ok) {
                Platform.runLater(() -> getButtonPesquisarTabIE().setDisable(false));
            } else {
                Platform.runLater(() -> {
                    getTextFieldIE().requestFocus();
                    getButtonPesquisarTabIE().setDisable(false);
                });
            }

        }
        // Runs after both branches, so the IE field receives focus and the button is re-enabled
        // even after a successful search.
        Platform.runLater(() -> {
            getTextFieldIE().requestFocus();
            getButtonPesquisarTabIE().setDisable(false);
        });
    }

    /**
     * Here the CNPJ text field, not a button, is disabled while the lookup runs;
     * pesquisarReceitaFederalCNPJ2 re-enables it.
     */
    public void pesquisarReceitaFederalCNPJ() {
        getTextFieldCnpjReceitaFederal().setDisable(true);
        Platform.runLater(() -> App.showLoad(true));
        new Thread() {
            @Override
            public void run() {
                pesquisarReceitaFederalCNPJ2();
            }
        }.start();
    }

    /**
     * Receita Federal counterpart of pesquisarSefaz, inlined in the worker method. It does not
     * return a status; it shows an alert or the result popup directly.
     */
    public void pesquisarReceitaFederalCNPJ2() {
        limparVariaveisBuscarCadastro();

        if (CPFouCNPJEhValido(getTextFieldCnpjReceitaFederal(), true, getLabelAlertaReceitaFederal())) {
            // Unlike the Sefaz searches, the CNPJ is reduced to digits before being sent, e.g.
            // "12.345.678/0001-90" becomes "12345678000190".
            String CNPJ = Utils.removerCaracteresNaoNumericos(getTextFieldCnpjReceitaFederal().getText().trim());
            try {
                String retorno = comNuv.getPesquisaCadastroClientesReceita(CNPJ);
                System.out.println("retorno: " + retorno);
                JSONObject resposta = new JSONObject(retorno);
                boolean sucesso = resposta.getBoolean("sucesso");
                String mensagem = resposta.getString("mensagem");
                if (sucesso) {
                    // The Receita reply nests the data under "empresa" and uses its own key names
                    // ("logradouro", "municipio", "fantasia", "abertura"), mapped below onto the
                    // same static fields as the Sefaz path.
                    JSONObject cliente = resposta.getJSONObject("empresa");
                    if (cliente.isEmpty()) {
                        Platform.runLater(() -> App.showLoad(false));
                        alerta("Nenhuma informação foi encontrada na Receita Federal com os dados informados!", getLabelAlertaReceitaFederal());
                    } else {
                        alerta("", getLabelAlertaReceitaFederal());
                        fecharBuscarCadastro();
                        abrirBuscarCadastroResultado(463);
                        // true shows the fantasy name, founding date, status and contact rows,
                        // which only this search fills.
                        exibirCamposPesquisaSefaz(true);
                        Platform.runLater(() -> {
                            getLabelTituloNomeRazaoSocial().setText("Razão Social:");
                            getLabelTituloCpfCnpj().setText("CNPJ:");
                            // cod_cidade is never set on this path, so utilizarDadosDaPesquisa
                            // matches the city by the municipality name alone.
                            data_fundacao_abertura = cliente.getString("abertura");
                            getLabelDataFundacao().setText(data_fundacao_abertura);
                            bairro = cliente.getString("bairro");
                            getLabelBairro().setText(bairro);
                            cep = cliente.getString("cep");
                            getLabelCep().setText(cep);
                            cpf_cnpj = cliente.getString("cnpj");
                            getLabelCNPJ().setText(cpf_cnpj);
                            complemento = cliente.getString("complemento");
                            getLabelComplemento().setText(complemento);
                            email = cliente.getString("email");
                            getLabelEmail().setText(email);
                            nome_fantasia = cliente.getString("fantasia");
                            getLabelNomeFantasia().setText(nome_fantasia);
                            endereco = cliente.getString("logradouro");
                            getLabelEndereco().setText(endereco);
                            cidade = cliente.getString("municipio");
                            getLabelCidade().setText(cidade);
                            razao_nome = cliente.getString("nome");
                            getLabelRazaoSoCial().setText(razao_nome);
                            numero = cliente.getString("numero");
                            getLabelNumero().setText(numero);
                            situacao = cliente.getString("situacao");
                            getLabelSituacao().setText(situacao);
                            telefone = cliente.getString("telefone");
                            getLabelTelefone().setText(telefone);
                            uf = cliente.getString("uf");
                            getLabelUF().setText(uf);
                            getTextFieldCnpj().setText("");
                            getTextFieldCpf().setText("");
                            getTextFieldIE().setText("");
                            getTextFieldCnpjReceitaFederal().setText("");
                            getTextFieldCnpjReceitaFederal().setDisable(false);
                            App.showLoad(false);
                        });
                    }
                } else {
                    // On a reported failure the field is re-enabled and focused so that the user
                    // can correct the CNPJ and retry.
                    Platform.runLater(() -> {
                        App.showLoad(false);
                        getTextFieldCnpjReceitaFederal().requestFocus();
                        getTextFieldCnpjReceitaFederal().setDisable(false);
                    });
                    alerta(mensagem, getLabelAlertaReceitaFederal());
                }
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    App.showLoad(false);
                    getTextFieldCnpjReceitaFederal().requestFocus();
                    getTextFieldCnpjReceitaFederal().setDisable(false);
                });
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }
        // Runs on every path, including success and a failed validation, so the overlay is always
        // hidden and the field always ends enabled.
        Platform.runLater(() -> {
            App.showLoad(false);
            getTextFieldCnpjReceitaFederal().requestFocus();
            getTextFieldCnpjReceitaFederal().setDisable(false);
        });
    }

    /**
     * Closes whichever popup PopUpController currently shows, either the search popup or the
     * result popup, depending on when it is called.
     */
    private void fecharBuscarCadastro() {
        PopUpController.fecharPopUp();
    }

    /**
     * The height is passed on to the popup so that the two result layouts can get different sizes.
     */
    private void abrirBuscarCadastroResultado(int height) {
        Platform.runLater(() -> PopUpController.showPopUpCadastroEncontrado(height));
    }

    /**
     * Fills the state list and selects a default. Clearing first lets repeated calls leave exactly
     * 27 entries.
     */
    public void setarUF() {
        getComboBoxEstado().getItems().clear();
        getComboBoxEstado().getItems().add("AC");
        getComboBoxEstado().getItems().add("AL");
        getComboBoxEstado().getItems().add("AM");
        getComboBoxEstado().getItems().add("AP");
        getComboBoxEstado().getItems().add("BA");
        getComboBoxEstado().getItems().add("CE");
        getComboBoxEstado().getItems().add("DF");
        getComboBoxEstado().getItems().add("ES");
        getComboBoxEstado().getItems().add("GO");
        getComboBoxEstado().getItems().add("MA");
        getComboBoxEstado().getItems().add("MG");
        getComboBoxEstado().getItems().add("MS");
        getComboBoxEstado().getItems().add("MT");
        getComboBoxEstado().getItems().add("PA");
        getComboBoxEstado().getItems().add("PB");
        getComboBoxEstado().getItems().add("PE");
        getComboBoxEstado().getItems().add("PI");
        getComboBoxEstado().getItems().add("PR");
        getComboBoxEstado().getItems().add("RJ");
        getComboBoxEstado().getItems().add("RN");
        getComboBoxEstado().getItems().add("RO");
        getComboBoxEstado().getItems().add("RR");
        getComboBoxEstado().getItems().add("RS");
        getComboBoxEstado().getItems().add("SC");
        getComboBoxEstado().getItems().add("SE");
        getComboBoxEstado().getItems().add("SP");
        getComboBoxEstado().getItems().add("TO");
        // The index is tied to the order above; inserting or reordering entries changes which
        // state is selected by default.
        getComboBoxEstado().setValue(getComboBoxEstado().getItems().get(22)); // RS

    }

    /**
     * Copies the last search result from the static fields into the new-customer form and closes
     * the result popup. It must follow a completed search, because the fields only hold data after
     * the FX-thread block of a search has run.
     */
    public void utilizarDadosDaPesquisa() {
        NovoClienteControllerEXE novoCliente = NovoClienteController.getNovoClienteEXE();

        // uf must appear among the form's state items: indexOf returns -1 for an unknown value and
        // get(-1) throws.
        novoCliente.idComboBoxUF.setValue(novoCliente.idComboBoxUF.getItems().get(novoCliente.idComboBoxUF.getItems().indexOf(uf)));
        // The city list is rebuilt for the new state before a city is selected below, since the
        // selection looks the city up in that list.
        novoCliente.setarCidades();

        // The CEP is set before pesquisaCEP is called, so that call sees the searched value; an
        // empty CEP skips both steps.
        if (!cep.isEmpty()) {
            novoCliente.idTextFieldCep.setText(cep);
            novoCliente.pesquisaCEP();
        }

        novoCliente.tipoDePessoa();
        // tipo_pessoa 2 selects "Jurídica" and any other value selects "Física"; both labels must
        // exist in the combo's items.
        if (tipo_pessoa == 2) {
            novoCliente.idComboBoxPessoaFisicaOuJuridica.setValue(novoCliente.idComboBoxPessoaFisicaOuJuridica.getItems().get(novoCliente.idComboBoxPessoaFisicaOuJuridica.getItems().indexOf("Jurídica")));
        } else {
            novoCliente.idComboBoxPessoaFisicaOuJuridica.setValue(novoCliente.idComboBoxPessoaFisicaOuJuridica.getItems().get(novoCliente.idComboBoxPessoaFisicaOuJuridica.getItems().indexOf("Física")));
        }

        // With a Sefaz result the city code is turned into a name through FiltraDados; with a
        // Receita result, where cod_cidade is "", the municipality name is used directly. Either
        // way the name must match a city item exactly.
        novoCliente.idComboBoxCidade.setValue(novoCliente.idComboBoxCidade.getItems().get(novoCliente.idComboBoxCidade.getItems().indexOf(cod_cidade.isEmpty() ? cidade : new FiltraDados().pesquisaNomeCidade(cod_cidade))));
        // Appends the fantasy name when present, e.g. "Empresa X Ltda" and "Loja X" give "Empresa
        // X Ltda - Loja X".
        novoCliente.idTextFieldNomeRazaoSocial.setText(razao_nome +(nome_fantasia.isEmpty()? "" : " - " + nome_fantasia));
        novoCliente.idTextFieldCpfCnpj.setText(Utils.removerCaracteresNaoNumericos(cpf_cnpj).trim());

        // The optional fields below are written only when non-empty, so values the user already
        // typed in the form are kept when the search did not return them.
        if (!inscricao_estadual.isEmpty()) {
            novoCliente.idTextFieldInscricaoEstadual.setText(inscricao_estadual);
        }
        if (!bairro.isEmpty()) {
            novoCliente.idTextFieldBairro.setText(bairro);
        }
        if (!endereco.isEmpty()) {
            novoCliente.idTextFieldEndereco.setText(endereco);
        }
        if (!numero.isEmpty()) {
            novoCliente.idTextFieldNumero.setText(numero);
        }
        if (!email.isEmpty()) {
            novoCliente.idTextFieldEmail.setText(email);
        }
        if (!telefone.isEmpty()) {
            novoCliente.idTextFieldTelefone1.setText(telefone);
        }
        if (!complemento.isEmpty()) {
            novoCliente.idTextFieldComplemento.setText(complemento);
        }

        // Only the Receita path fills the founding date; for Sefaz results it stays "" and the
        // date picker is cleared to null.
        novoCliente.idDatePickerDataNascimento.setValue(data_fundacao_abertura.equals("")  ? null : LocalDate.parse(util.formatarDataPadroAmericano(data_fundacao_abertura)));

        fecharBuscarCadastro();
        novoCliente.idTextFieldCpfCnpj.requestFocus();
        // Focus is requested on the CPF/CNPJ field and then on the person-type combo, so the combo
        // ends up focused.
        novoCliente.idComboBoxPessoaFisicaOuJuridica.requestFocus();
    }
}
