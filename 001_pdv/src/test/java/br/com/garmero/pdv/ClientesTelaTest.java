/*
 * Drives the customer screens end to end through TestFX and checks the results against the server
 * API. The test methods run in @Order sequence and share one live UI: the sale opened and the
 * customer picked in one test are the starting point of the next, so a test can't run alone or be
 * reordered safely. Static helpers wrap the common steps: opening the customer search popup,
 * searching, choosing a row, filling or editing the customer form and confirming alerts. Saved
 * data is read back through `clienteNoServidor` or the client listing endpoint.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.garmero.pdv.commons.PopUpController;


import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Clientes pelas telas: pesquisa de cliente e de conveniado na venda e no pagamento,
 * novo cliente com o CEP pesquisado, edição do telefone, CPF inválido recusado.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientesTelaTest extends TelaTeste {

    /**
     * Loads one customer by its code from the server and returns only its "cliente" object, so
     * tests can check stored values rather than what the screen shows.
     */
    static JSONObject clienteNoServidor(int cod) throws Exception {
        return api("vendas_cadastro_cliente?cod_cliente=" + cod).getJSONObject("cliente");
    }

    /** Nó da pop-up aberta (a tela de baixo tem fx:ids iguais). */
    static Node naPopUp(String id) {
        return robo.from(PopUpController.getPopUpStage().getScene().getRoot()).lookup(id).query();
    }

    /**
     * Both checks are needed: the stage must be showing, and its scene must hold the search table.
     * tryQuery yields an empty Optional instead of throwing, so this is false while the popup
     * shows a scene without that table.
     */
    static boolean pesquisaAberta() {
        return PopUpController.getPopUpStage().isShowing()
                && !robo.from(PopUpController.getPopUpStage().getScene().getRoot()).lookup("#idTableViewPesquisarCliente").tryQuery().isEmpty();
    }

    static TableView<?> tabelaDaPesquisa() {
        return (TableView<?>) naPopUp("#idTableViewPesquisarCliente");
    }

    /** Abre a pesquisa pelo botão da tela; com um cliente/conveniado atual, remove-o antes. */
    static void abrirPesquisa(String botao, boolean comAtual) throws Exception {
        robo.clickOn(botao);
        // The delete button's visibility must equal `comAtual`, so callers must pass whether a
        // customer or conveniado is currently set. A wrong flag makes this wait never succeed.
        esperar(() -> pesquisaAberta() && naPopUp("#idButtonDeletarClienteSelecionado").isVisible() == comAtual);
        if (comAtual) {
            robo.clickOn(naPopUp("#idButtonDeletarClienteSelecionado"));
            esperar(() -> !naPopUp("#idButtonDeletarClienteSelecionado").isVisible());
        }
    }

    static void pesquisar(String texto, int linhas) throws Exception {
        robo.clickOn(naPopUp("#idTextFieldPesquisaCliente")).write(texto);
        robo.clickOn(naPopUp("#idButtonPesquisarCliente"));
        // Waits for the exact row count. For example "lima" must return exactly one row, and two
        // rows would keep it waiting.
        esperar(() -> tabelaDaPesquisa().getItems().size() == linhas);
    }

    static JSONObject linha(int i) {
        // Table rows are the JSON objects from the search, so fields such as "cod" and "cpf_cnpj"
        // are read straight from them.
        return (JSONObject) tabelaDaPesquisa().getItems().get(i);
    }

    static void clicarNaPopUpEEsperarFechar(String id) throws Exception {
        robo.clickOn(naPopUp(id));
        esperar(() -> !pesquisaAberta());
    }

    static void okNoAlerta() throws Exception {
        // An Alert's scene root is a DialogPane, and lookupButton finds its OK button.
        robo.clickOn(((DialogPane) alertaAberto().getScene().getRoot()).lookupButton(ButtonType.OK));
        esperar(() -> alertaAberto() == null);
    }

    /** Preenche o novo cliente (pessoa física); o CEP é pesquisado com Enter. */
    static void preencherNovoCliente(String cpf, String nome, String cep) throws Exception {
        // Waits for the form's save button before typing, since the form opens asynchronously
        // after "Novo cliente".
        esperar(() -> !robo.lookup("#idButtonSalvarNovoCliente").tryQuery().isEmpty());
        robo.clickOn("#idComboBoxCarteira").clickOn("Varejo");
        robo.clickOn("#idTextFieldCpfCnpj").write(cpf);
        robo.clickOn("#idTextFieldNomeRazaoSocial").write(nome);
        // Enter runs the CEP lookup that fills the address, neighbourhood and city fields checked
        // in test 3.
        robo.clickOn("#idTextFieldCep").write(cep).type(KeyCode.ENTER);
        robo.clickOn("#idTextFieldNumero").write("1000");
        // Typed as raw digits. The screen shows it formatted, so test 4 expects "(11) 98765-4321".
        robo.clickOn("#idTextFieldTelefone1").write("11987654321");
        robo.clickOn("#idTextFieldEmail").write("carla@exemplo.test");
    }

    /** Abre a edição do cliente selecionado, troca o telefone 1 e salva. */
    static void editarTelefone(String atual, String novo) throws Exception {
        robo.clickOn(naPopUp("#idButtonEditarSelecionado"));
        // Waits until the form is open and already shows the current phone, so the edit overwrites
        // loaded data rather than an empty field.
        esperar(() -> !robo.lookup("#idButtonSalvarNovoCliente").tryQuery().isEmpty() && texto("#idTextFieldTelefone1").equals(atual));
        // The double click selects text, and eraseText(20) presses backspace 20 times, more than
        // the 15 characters of a formatted mobile number, so the field ends empty before the new
        // digits.
        robo.doubleClickOn("#idTextFieldTelefone1").eraseText(20).write(novo);
        robo.clickOn("#idButtonSalvarNovoCliente");
        assertEquals("Cadastro do cliente atualizado com sucesso!", textoDoAlerta());
        okNoAlerta();
    }

    @Test
    @Order(1)
    void clienteDaBasePeloNomeNaVenda() throws Exception {
        entrarNoPainel();
        // Gestão > Gestão PDV pelo teclado: sob o Xvfb o menu fecha quando o mouse vai até o item.
        // Ao carregar, a Gestão PDV pode lançar um NPE numa thread (datas lidas antes de preenchidas).
        WaitForAsyncUtils.autoCheckException = false;
        // autoCheckException is off across this navigation, and clearExceptions below discards
        // what was collected, so an exception on the FX thread doesn't fail the test.
        robo.clickOn("#idMenuButtonGestao").type(KeyCode.DOWN, 2).type(KeyCode.ENTER);
        esperar(() -> "telaGestaoPDV".equals(idDaTela()) && robo.lookup("#idButtonAbrirPdv").query().isVisible());
        robo.clickOn("#idButtonAbrirPdv");
        esperar(() -> "PDV aberto com sucesso!".equals(texto("#idLabelAlertaPDV")));
        WaitForAsyncUtils.clearExceptions();
        WaitForAsyncUtils.autoCheckException = true;
        robo.clickOn("#idBotaoMenuBarVendas");
        esperar(() -> "telaVendas".equals(idDaTela()));
        // Adds product "1" to the sale. The payment screen reached in test 2 depends on this sale.
        robo.clickOn("#idTextFieldIncluirProduto").write("1").type(KeyCode.ENTER);
        esperar(() -> !robo.lookup("#idTableViewVendas").queryAs(TableView.class).getItems().isEmpty());

        abrirPesquisa("#idButtonPesquisarCliente", false);
        pesquisar("lima", 1);
        clicarNaPopUpEEsperarFechar("#idButtonUtilizarSelecionado");

        esperar(() -> texto("#idTextFieldPesquisaCliente").equals("987.654.321-00 - João Pedro Lima"));
    }

    @Test
    @Order(2)
    void clienteEConveniadoNaTelaDePagamento() throws Exception {
        robo.clickOn("#idButtonAvancarEtapa");
        esperar(() -> "telaVendasPagamentos".equals(idDaTela()));

        // `true` because test 1 left "João Pedro Lima" as the current customer.
        abrirPesquisa("#idButtonPesquisarCliente", true);
        pesquisar("aparecida", 1);
        clicarNaPopUpEEsperarFechar("#idButtonUtilizarSelecionado");
        esperar(() -> texto("#idTextFieldPesquisarCliente").equals("123.456.789-09 - Maria Aparecida Souza")
                && robo.lookup("#idLabelCreditoClienteValorDisponivel").query().isVisible());
        // Waits first for the credit label to be visible, then checks its value.
        assertEquals("R$ 35,00", texto("#idLabelCreditoClienteValorDisponivel"));
        esperar(() -> texto("#idLabelAlertaCliente").equals("Verifique, cliente com inadimplência(s)!"));

        abrirPesquisa("#idButtonPesquisarConveniado", false);
        pesquisar("costa", 1);
        clicarNaPopUpEEsperarFechar("#idButtonUtilizarSelecionado");
        // Conveniado text puts the name first and the CPF in brackets, unlike the customer field's
        // "CPF - name".
        esperar(() -> texto("#idTextFieldPesquisarConveniado").equals("Ana Beatriz Costa (321.654.987-91)"));
    }

    @Test
    @Order(3)
    void novoClienteComOCepEDepoisPesquisado() throws Exception {
        abrirPesquisa("#idButtonPesquisarCliente", true);
        robo.clickOn(naPopUp("#idButtonNovoCliente"));
        preencherNovoCliente("52998224725", "Carla Nogueira", "01310100");
        assertEquals("Avenida Paulista", texto("#idTextFieldEndereco"));
        assertEquals("Bela Vista", texto("#idTextFieldBairro"));
        // The combo shows the city name, while the server stores a code, as checked below.
        assertEquals("SAO PAULO", robo.lookup("#idComboBoxCidade").queryAs(ComboBox.class).getValue());
        robo.clickOn("#idButtonSalvarNovoCliente");
        assertEquals("Cliente cadastrado com sucesso!", textoDoAlerta());
        okNoAlerta();
        esperar(() -> texto("#idTextFieldPesquisarCliente").equals("529.982.247-25 - Carla Nogueira"));

        abrirPesquisa("#idButtonPesquisarCliente", true);
        pesquisar("nogueira", 1);
        // The CPF typed as "52998224725" comes back formatted in the search row.
        assertEquals("529.982.247-25", linha(0).getString("cpf_cnpj"));
        JSONObject salvo = clienteNoServidor(linha(0).getInt("cod"));
        assertEquals("Avenida Paulista", salvo.getString("endereco"));
        assertEquals("3550308", salvo.getString("cidade"));
    }

    @Test
    @Order(4)
    void telefoneEditadoESalvoELidoDeVolta() throws Exception {
        editarTelefone("(11) 98765-4321", "11912345678");

        abrirPesquisa("#idButtonPesquisarCliente", true);
        pesquisar("nogueira", 1);
        assertEquals("(11) 91234-5678", linha(0).getString("telefone1"));
        assertEquals("(11) 91234-5678", clienteNoServidor(linha(0).getInt("cod")).getString("telefone1"));
        clicarNaPopUpEEsperarFechar("#idButtonFechar");
    }

    @Test
    @Order(5)
    void cpfInvalidoERecusado() throws Exception {
        // Counts customers before the attempt, so the final assertion proves nothing was saved.
        int clientes = api("web/pesquisa_clientes").getJSONArray("clientes").length();
        abrirPesquisa("#idButtonPesquisarCliente", false);
        robo.clickOn(naPopUp("#idButtonNovoCliente"));
        preencherNovoCliente("12345678901", "Cliente Inválido", "80020310");
        robo.clickOn("#idButtonSalvarNovoCliente");

        esperar(() -> robo.lookup("#idLabelAlertaCPF").query().isVisible());
        assertEquals("Informe um CPF válido", texto("#idLabelAlertaCPF"));
        // An invalid CPF shows only the inline label. No dialog opens.
        assertNull(alertaAberto());
        assertEquals(clientes, api("web/pesquisa_clientes").getJSONArray("clientes").length());
        // Leaves the popup closing; the next test waits for the stage to hide before reopening the
        // search.
        robo.clickOn(naPopUp("#idButtonFechar"));
    }

    /** A edição de uma empresa preenche os combos (antes só os acrescentava e nada se salvava). */
    @Test
    @Order(6)
    void telefoneDeUmaEmpresaEditado() throws Exception {
        esperar(() -> !PopUpController.getPopUpStage().isShowing());
        abrirPesquisa("#idButtonPesquisarCliente", false);
        pesquisar("padaria", 1);
        editarTelefone("(41) 3322-4455", "4133224466");

        // Reads customer code 3 directly, so the "padaria" row edited above must have that code.
        JSONObject salvo = clienteNoServidor(3);
        assertEquals("(41) 3322-4466", salvo.getString("telefone1"));
        // These fields weren't touched by the edit and must be saved with their loaded values.
        assertEquals(2, salvo.getInt("tipo_pessoa"));
        assertEquals(2, salvo.getInt("carteira"));
        assertEquals("4106902", salvo.getString("cidade"));
    }

    /** Carlos é viúvo (estado_civil 3): a edição abre preenchida e salva o mesmo estado civil. */
    @Test
    @Order(7)
    void clienteViuvoEditadoESalvo() throws Exception {
        esperar(() -> !PopUpController.getPopUpStage().isShowing());
        abrirPesquisa("#idButtonPesquisarCliente", true);
        pesquisar("ramos", 1);
        editarTelefone("(41) 99111-2233", "41991112244");

        // Code 4 must be the "ramos" customer edited above; estado_civil 3 must survive the phone
        // edit.
        JSONObject salvo = clienteNoServidor(4);
        assertEquals("(41) 99111-2244", salvo.getString("telefone1"));
        assertEquals(3, salvo.getInt("estado_civil"));
    }

    /** CNPJ achado na Receita Federal: "Utilizar cadastro" preenche o novo cliente, que é salvo e achado na pesquisa. */
    @Test
    @Order(8)
    void cnpjDaReceitaFederalViraNovoCliente() throws Exception {
        esperar(() -> !PopUpController.getPopUpStage().isShowing());
        abrirPesquisa("#idButtonPesquisarCliente", true);
        robo.clickOn(naPopUp("#idButtonNovoCliente"));
        esperar(() -> !robo.lookup("#idButtonBuscarCadastro").tryQuery().isEmpty());
        robo.clickOn("#idButtonBuscarCadastro");
        esperar(() -> !robo.lookup("#idTextFieldCnpjReceitaFederal").tryQuery().isEmpty());
        // Switches to the tab by its visible label text.
        robo.clickOn("Receita Federal");
        robo.clickOn("#idTextFieldCnpjReceitaFederal").write("13579246000101");
        robo.clickOn("#idButtonPesquisarTabReceitaFederal");
        // Waits for both the button and the returned company name, so the click uses the lookup
        // result.
        esperar(() -> !robo.lookup("#idButtonUtilizarCadastroEncontrado").tryQuery().isEmpty() && "Mercado Vizinho Ltda".equals(texto("#idLabelRazaoSoCial")));
        robo.clickOn("#idButtonUtilizarCadastroEncontrado");

        // The name field joins the two names from the lookup with " - ".
        esperar(() -> !robo.lookup("#idButtonSalvarNovoCliente").tryQuery().isEmpty() && "Mercado Vizinho Ltda - Mercado Vizinho".equals(texto("#idTextFieldNomeRazaoSocial")));
        assertEquals("13.579.246/0001-01", texto("#idTextFieldCpfCnpj"));
        assertEquals("Praça Tiradentes", texto("#idTextFieldEndereco"));
        assertEquals("CURITIBA", robo.lookup("#idComboBoxCidade").queryAs(ComboBox.class).getValue());
        robo.clickOn("#idComboBoxCarteira").clickOn("Varejo");
        robo.clickOn("#idButtonSalvarNovoCliente");
        assertEquals("Cliente cadastrado com sucesso!", textoDoAlerta());
        okNoAlerta();

        abrirPesquisa("#idButtonPesquisarCliente", true);
        pesquisar("vizinho", 1);
        // Proves the saved city code matches the combo's "CURITIBA".
        assertEquals("4106902", clienteNoServidor(linha(0).getInt("cod")).getString("cidade"));
    }

    /** Um prospecto com e-mail é salvo (antes a validação exigia o e-mail vazio e nada acontecia, sem alerta). */
    @Test
    @Order(9)
    void prospectoComEmailESalvo() throws Exception {
        // No abrirPesquisa here: the search popup left open by test 8's "vizinho" search is
        // reused.
        robo.clickOn(naPopUp("#idButtonNovoCliente"));
        preencherNovoCliente("11144477735", "Paulo Prospecto", "01310100");
        // Chosen after the form is filled, so the e-mail typed by preencherNovoCliente is present
        // when saving.
        robo.clickOn("#idComboBoxTipoCadastro").clickOn("Prospecto");
        robo.clickOn("#idButtonSalvarNovoCliente");
        assertEquals("Cliente cadastrado com sucesso!", textoDoAlerta());
        okNoAlerta();
        esperar(() -> texto("#idTextFieldPesquisarCliente").equals("111.444.777-35 - Paulo Prospecto"));

        // Finds the new record through the listing filtered by name and takes the first match.
        JSONObject salvo = clienteNoServidor(api("web/pesquisa_clientes?nome=prospecto").getJSONArray("clientes").getJSONObject(0).getInt("cod"));
        assertEquals(1, salvo.getInt("tipo_cadastro"));
        assertEquals("carla@exemplo.test", salvo.getString("email"));
    }

    /** Buscar cadastro: pesquisar o CPF vazio avisa e tira o "carregando" (antes a tela ficava bloqueada). */
    @Test
    @Order(10)
    void buscaDeCpfVazioNaoBloqueiaATela() throws Exception {
        esperar(() -> !PopUpController.getPopUpStage().isShowing());
        abrirPesquisa("#idButtonPesquisarCliente", true);
        robo.clickOn(naPopUp("#idButtonNovoCliente"));
        esperar(() -> !robo.lookup("#idButtonBuscarCadastro").tryQuery().isEmpty());
        robo.clickOn("#idButtonBuscarCadastro");
        esperar(() -> !robo.lookup("#idButtonPesquisarTabCPF").tryQuery().isEmpty());
        // Searches with the CPF field still empty to trigger the warning.
        robo.clickOn("#idButtonPesquisarTabCPF");

        // Waiting for the button to be enabled again confirms the empty search has ended, not just
        // that the message is shown.
        esperar(() -> "Informe primeiro o campo de pesquisa e depois clique em pesquisar!".equals(texto("#idLabelAlertaCpf"))
                && !robo.lookup("#idButtonPesquisarTabCPF").query().isDisabled());
        esperar(TelaTeste::ocioso); // sem o conserto o "carregando" fica aberto

        robo.clickOn("#idButtonFecharPopUp");
        // Waits for the "Buscar cadastro" content to be gone before closing the customer popup
        // underneath.
        esperar(() -> robo.lookup("#idButtonPesquisarTabCPF").tryQuery().isEmpty());
        robo.clickOn(naPopUp("#idButtonFechar"));
        esperar(() -> !PopUpController.getPopUpStage().isShowing());
    }
}
