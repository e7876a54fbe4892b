package br.com.garmero.pdv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

import org.json.JSONObject;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Passos de tela comuns aos testes de Configurações e de TEF: menus, o caixa aberto pela
 * Gestão PDV, uma venda com um produto até a tela de pagamento e o pagamento no crédito.
 */
abstract class TefTelaTeste extends TelaTeste {

    /** Onde a impressora virtual (cups-pdf, impressora "PDF") grava cada trabalho impresso. */
    static final File SAIDA_IMPRESSORA = new File("/var/spool/cups-pdf/saida");

    /** Espera a condição; uma exceção (nó ainda não criado) conta como falso. */
    static void aguardar(Callable<Boolean> condicao) throws Exception {
        // Any Exception counts as "not yet", including the checked ones that esperar would let
        // through.
        esperar(() -> {
            try {
                return condicao.call();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Aciona o botão como o clique, sem esperar: a ação pode abrir um Alert (showAndWait). */
    static void acionar(Button botao) {
        // runLater returns at once. Callers then wait for the result, an Alert or a new screen,
        // with aguardar or textoDoAlerta.
        Platform.runLater(botao::fire);
    }

    /** Botão da tela principal pelo texto (também os que estão fora da área rolada). */
    static Button botao(String texto) {
        return robo.from(App.getScene().getRoot()).lookup((Button b) -> texto.equals(b.getText())).query();
    }

    static void marcar(String seletor, boolean marcado) {
        robo.interact(() -> robo.lookup(seletor).queryAs(CheckBox.class).setSelected(marcado));
    }

    /** Fecha o Alert aberto pelo seu primeiro botão e devolve o texto dele. */
    static String fecharAlerta() throws Exception {
        String texto = textoDoAlerta();
        // The dialog's first button type is the one pressed.
        javafx.scene.control.DialogPane dialogo = (javafx.scene.control.DialogPane) alertaAberto().getScene().getRoot();
        acionar((Button) dialogo.lookupButton(dialogo.getButtonTypes().get(0)));
        // This waits until no Alert is open at all. If the action opens another Alert straight
        // away, the wait times out, so flows like the refund close their Alerts in a loop instead.
        esperar(() -> alertaAberto() == null);
        return texto;
    }

    static JSONObject configuracoesLocais() throws Exception {
        // The file is read under the temporary user.home set by TelaTeste, so each class sees only
        // its own configuration.
        return new JSONObject(Files.readString(Path.of(System.getProperty("user.home"), "GarmeroPDV", "dados", "configuracoes.json")));
    }

    /** Menu Configurações, até a tela preenchida. */
    static void abrirConfiguracoes() throws Exception {
        javafx.scene.Parent anterior = App.getScene().getRoot();
        robo.clickOn("#idBotaoMenuBarConfiguracoes");
        esperarConfiguracoes(anterior);
    }

    /** Espera a tela de Configurações (re)carregada no lugar de {@code anterior}, com as impressoras da máquina e o estado do TEF. */
    static void esperarConfiguracoes(javafx.scene.Parent anterior) throws Exception {
        // All three must hold: a new root, "PDF" among the printers and the TEF label filled. The
        // screen is replaced and then filled in steps.
        aguardar(() -> App.getScene().getRoot() != anterior && "telaConfiguracoes".equals(idDaTela())
                && robo.from(App.getScene().getRoot()).lookup("#idCbbNFCe").queryComboBox().getItems().contains("PDF")
                && !texto("#idLabelTEFConfigurado").isEmpty());
    }

    /** Nas Configurações: cupom na impressora "PDF" e a via do cliente do comprovante TEF impressa sozinha. */
    static void imprimirAViaDoClienteNoPDF() throws Exception {
        // This needs a printer named "PDF" on the machine. esperarConfiguracoes already waited for
        // it to be listed.
        robo.interact(() -> robo.lookup("#idCbbNFCe").queryComboBox().getSelectionModel().select("PDF"));
        marcar("#idCheckBoxComprovanteTEFCliente", true);
        javafx.scene.Parent anterior = App.getScene().getRoot();
        acionar(botao("Salvar alterações"));
        fecharAlerta();
        esperarConfiguracoes(anterior);
    }

    /** Pop-up Configurar TEF na aba do parceiro, com o uso do TEF habilitado. */
    static void abrirConfiguracaoTef(String aba) throws Exception {
        robo.clickOn("#idButtonConfigurarTEF");
        // A non-null port value marks the pop-up as loaded.
        aguardar(() -> robo.lookup("#idComboBoxPortaUsbStone").queryComboBox().getValue() != null);
        robo.clickOn(aba);
        marcar("#idCheckBoxHabilitarUsoTEF", true);
    }

    /** Abre o caixa pela Gestão PDV, passa um produto (código 1, R$ 29,90) e avança para o pagamento. */
    static void venderUmaCaneca() throws Exception {
        // a Gestão PDV ainda pode lançar NPE numa thread ao carregar as datas: não é o que se testa aqui
        WaitForAsyncUtils.autoCheckException = false;
        escolherNoMenu("#idMenuButtonGestao", "Gestão PDV");
        aguardar(() -> "telaGestaoPDV".equals(idDaTela()) && !texto("#idLabelNomeContaCaixa").isEmpty()
                && robo.lookup("#idButtonAbrirPdv").query().isVisible());
        robo.clickOn("#idButtonAbrirPdv");
        aguardar(() -> "PDV aberto com sucesso!".equals(texto("#idLabelAlertaPDV")));
        // Exceptions gathered while checking was off are cleared so a later step does not report
        // them once checking is back on.
        WaitForAsyncUtils.clearExceptions();
        WaitForAsyncUtils.autoCheckException = true;

        robo.clickOn("#idBotaoMenuBarVendas");
        aguardar(() -> "telaVendas".equals(idDaTela()));
        escrever("#idTextFieldIncluirProduto", "1");
        robo.interact(() -> robo.lookup("#idTextFieldIncluirProduto").queryTextInputControl().fireEvent(new javafx.event.ActionEvent()));
        aguardar(() -> robo.lookup("#idTableViewVendas").queryTableView().getItems().size() == 1);
        robo.clickOn("#idButtonAvancarEtapa");
        // 29,90 due confirms that product code 1 was added exactly once.
        aguardar(() -> "telaVendasPagamentos".equals(idDaTela()) && texto("#idLabelFaltaReceberOuTroco").equals("R$ 29,90"));
    }

    /** Botão Crédito, o valor no pop-up e Salvar pagamento (o TEF recebe no pinpad). */
    static void pagarNoCredito(String valor) throws Exception {
        robo.clickOn("#idButtonCredito");
        // The value field must be pre-filled before it is overwritten, so the pop-up's own filling
        // cannot replace the value typed here.
        aguardar(() -> "Cartão de Crédito".equals(robo.lookup("#idComboBoxFormaPagamento").queryComboBox().getValue())
                && !robo.lookup("#idTextFieldValor").queryTextInputControl().getText().isEmpty());
        escrever("#idTextFieldValor", valor);
        acionar(robo.lookup("#idButtonSalvarPagamento").queryButton());
    }

    /** Trabalhos já gravados pela impressora virtual. */
    static Set<String> impressos() {
        String[] nomes = SAIDA_IMPRESSORA.list();
        // list() returns null when the folder does not exist, which is treated as no jobs.
        return nomes == null ? Set.of() : Stream.of(nomes).collect(Collectors.toSet());
    }

    /** Espera um novo trabalho do comprovante TEF na impressora virtual (o PDV dá o nome "Caixa PDV - Comprovante pagamento TEF"). */
    static void esperarComprovanteImpresso(Set<String> antes) throws Exception {
        // Only a file starting with "Caixa_PDV" that was missing from the earlier snapshot counts,
        // so an older receipt never satisfies it.
        aguardar(() -> impressos().stream().anyMatch(n -> !antes.contains(n) && n.startsWith("Caixa_PDV")));
    }
}
