/*
 * Drives one sale flow through the real JavaFX screens against the local PdvApi server opened by
 * TelaTeste. The cases run in @Order and share state: case 1 opens the cash register and leaves a
 * sale on the payment screen, and most later cases continue from the screen the previous one left.
 * Helpers wrap the repeated steps: preparing the register, adding a product with a discount,
 * opening and saving the payment pop-up, choosing a customer and emitting an invoice. Results are
 * checked on screen labels, on the order read back from the server, on a decoded PIX QR code, and
 * on new files in the virtual printer's output folder.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.utils.GerarCCRC16;
import br.com.garmero.pdv.views.vendasController.VendasAdicionarPagamentoController;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Pagamento e finalização da venda pelas telas: Gestão PDV (abre o caixa),
 * Vendas (inclui o produto), VendasPagamento (pop-up de pagamento), VendaFinalizada.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VendaPagamentoTelaTest extends TelaTeste {

    /**
     * Output folder of the printer named "PDF". VendasERelatoriosTelaTest writes to the same
     * folder, so checks compare file counts before and after an action instead of expecting an
     * empty folder. If the folder does not exist, list returns null and reading its length throws.
     */
    private static final File SAIDA_PDF = new File("/var/spool/cups-pdf/saida");

    /** Painel, impressoras "PDF" (NFC-e e NF-e) nas Configurações, caixa aberto na Gestão PDV. */
    private static void prepararCaixa() throws Exception {
        // Runs once, from case 1. It chooses the "PDF" printer for both invoice types, saves the
        // settings, then opens the register from Gestão PDV.
        entrarNoPainel();
        robo.clickOn("#idBotaoMenuBarConfiguracoes");
        // tryQuery is empty while the settings screen is still being built, and that maps to
        // false. The wait ends only once "PDF" is among the NFC-e printer options.
        esperar(() -> robo.lookup("#idCbbNFCe").tryQuery().map(c -> ((ComboBox<?>) c).getItems().contains("PDF")).orElse(false));
        robo.interact(() -> {
            robo.lookup("#idCbbNFCe").queryComboBox().setValue("PDF");
            robo.lookup("#idCbbNFe").queryComboBox().setValue("PDF"); // a NF-e imprime na impressora que as Configurações lhe dão
        });
        // The save button is found by its label text, not by an fx:id.
        Button salvar = robo.lookup(n -> n instanceof Button && "Salvar alterações".equals(((Button) n).getText())).queryButton();
        // robo.interact would wait for fire to return, and fire only returns after the alert
        // closes. So the click is queued and the test polls for the alert instead.
        Platform.runLater(salvar::fire); // o alerta de sucesso espera (showAndWait)
        esperar(() -> alertaAberto() != null);
        fecharAlerta();

        // The menu item is found by its text and fired directly. get() throws if the menu has no
        // such item.
        robo.interact(() -> robo.lookup("#idMenuButtonGestao").queryAs(MenuButton.class).getItems().stream()
                .filter(i -> "Gestão PDV".equals(i.getText())).findFirst().get().fire());
        // Waits up to 30 s for the open-register button to become visible. While the node is
        // missing, the check counts as not yet.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robo.lookup("#idButtonAbrirPdv").tryQuery().map(Node::isVisible).orElse(false));
        // The pause lets the screen's background work run before its recorded exceptions are
        // cleared; otherwise a later wait would rethrow them.
        Thread.sleep(500);
        WaitForAsyncUtils.clearExceptions(); // GestaoPDVController lê dataAbertura numa thread antes de defini-la (NPE assíncrono)
        robo.clickOn("#idButtonAbrirPdv");
        // The register counts as open once its open button is hidden.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !robo.lookup("#idButtonAbrirPdv").query().isVisible());
        Thread.sleep(500);
        WaitForAsyncUtils.clearExceptions();
    }

    /**
     * Worked prices: one CANECA with a 2,00 discount totals 27,90, and one TOALHA totals 49,90.
     */
    private static final String CANECA = "7891234500014", TOALHA = "7891234500069"; // R$ 29,90 e R$ 49,90

    /** Nova venda com um produto (pelo código de barras) e o desconto dado, até a tela de pagamento. */
    private static void vender(String codigoDeBarras, String desconto) throws Exception {
        // Navigates only when the sales screen is not already showing.
        if (!"telaVendas".equals(idDaTela())) {
            robo.clickOn("#idBotaoMenuBarVendas");
            esperar(() -> "telaVendas".equals(idDaTela()));
        }
        escrever("#idTextFieldIncluirProduto", codigoDeBarras);
        // ENTER in the field adds the product. The wait expects exactly one row, so the cart must
        // be empty when vender starts.
        robo.clickOn("#idTextFieldIncluirProduto").type(KeyCode.ENTER);
        esperar(() -> robo.lookup("#idTableViewVendas").queryTableView().getItems().size() == 1);
        escrever("#idTextFieldVendasDesconto", desconto);
        // ENTER applies the discount before the next step is opened.
        robo.clickOn("#idTextFieldVendasDesconto").type(KeyCode.ENTER);
        robo.clickOn("#idButtonAvancarEtapa");
        esperar(() -> "telaVendasPagamentos".equals(idDaTela()));
    }

    /** Abre o pop-up pelo botão da forma, informa o valor (null = o sugerido) e a bandeira, e salva. */
    private static void pagar(String botao, String valor, String bandeira) throws Exception {
        // After the save button appears, the short pause and the FX event flush let the pop-up
        // finish opening before its fields are written.
        robo.clickOn(botao);
        esperar(() -> !robo.lookup("#idButtonSalvarPagamento").tryQuery().isEmpty());
        Thread.sleep(300);
        WaitForAsyncUtils.waitForFxEvents();
        // When valor is null, the field keeps the amount the pop-up suggests. For example, case 2
        // pays the remaining 17,90 this way.
        if (valor != null) {
            escrever("#idTextFieldValor", valor);
        }
        // The card brand is set on the combo by its display name.
        if (bandeira != null) {
            robo.interact(() -> robo.lookup("#idComboBoxBandeira").queryComboBox().setValue(bandeira));
        }
        salvarPagamento();
    }

    /**
     * Salva o pop-up de pagamento (fire, como o clique): a forma escolhida muda a altura do pop-up depois de aberto
     * (alturaPopUp), e o botão, no rodapé, pode sair de baixo do ponteiro.
     */
    private static void salvarPagamento() throws Exception {
        // The pop-up counts as saved once its button is gone. If the save is refused, the pop-up
        // stays open and this wait times out after 30 s, so case 8 fires the button itself.
        robo.interact(() -> robo.lookup("#idButtonSalvarPagamento").queryButton().fire());
        esperar(() -> robo.lookup("#idButtonSalvarPagamento").tryQuery().isEmpty());
    }

    private static void fecharAlerta() throws Exception {
        // Presses the dialog's first button type. In case 4 that button is the "Sim" confirmation.
        javafx.scene.control.DialogPane dialogo = (javafx.scene.control.DialogPane) alertaAberto().getScene().getRoot();
        Platform.runLater(() -> ((Button) dialogo.lookupButton(dialogo.getButtonTypes().get(0))).fire());
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Pedido como o stand-in o guarda (rota do estorno, que devolve produtos e pagamentos). */
    private static JSONObject pedidoNoServidor(int cod) throws Exception {
        // Reads the order with a plain GET on this route. Only the returned pedido object is used:
        // its valor_total, pagamentos and status.
        return api("pdv/estonar_vendas?cod_pedido=" + cod).getJSONObject("pedido");
    }

    private static Window janelaDoPix() {
        // Finds the QR window by its stage title. It returns null once that window is closed,
        // which case 6 waits for.
        return robo.listTargetWindows().stream().filter(j -> j.isShowing() && j instanceof Stage && "QR Code PIX".equals(((Stage) j).getTitle()))
                .findFirst().orElse(null);
    }

    /** Pesquisa (F3) e usa a cliente Maria, que tem R$ 35,00 de crédito no stand-in. */
    private static void escolherAMaria() throws Exception {
        robo.clickOn("#idButtonPesquisarCliente");
        esperar(() -> robo.lookup("#idButtonUtilizarSelecionado").tryQuery().isPresent());
        escrever("#idTextFieldPesquisaCliente", "Maria");
        // The table is emptied before the search. Without this, rows from an earlier search could
        // already satisfy the one-row wait.
        robo.interact(() -> robo.lookup("#idTableViewPesquisarCliente").queryTableView().getItems().clear());
        robo.clickOn("#idTextFieldPesquisaCliente").type(KeyCode.ENTER);
        // The search must return exactly one customer.
        esperar(() -> robo.lookup("#idTableViewPesquisarCliente").queryTableView().getItems().size() == 1);
        robo.interact(() -> robo.lookup("#idTableViewPesquisarCliente").queryTableView().getSelectionModel().select(0));
        robo.clickOn("#idButtonUtilizarSelecionado");
        esperar(() -> texto("#idTextFieldPesquisarCliente").contains("Maria"));
    }

    /** Escolhe no pop-up uma das formas que o stand-in lista (o código compara a forma pelo nome). */
    private static void escolherAForma(String forma) {
        ComboBox<String> formas = robo.lookup("#idComboBoxFormaPagamento").queryComboBox();
        // If the form is missing, the assertion message lists every form the combo offers.
        assertTrue(formas.getItems().contains(forma), formas.getItems().toString());
        robo.interact(() -> formas.setValue(forma));
    }

    /** EMITIR na venda finalizada, com o tipo de nota escolhido: a nota é autorizada e impressa na impressora virtual. */
    private static void emitirEImprimirANota(String tipo) throws Exception {
        // Matches files by invoice type; for "NFC-e" the name must contain "Nota_Fiscal_NFC-e_".
        java.io.FilenameFilter nota = (pasta, nome) -> nome.contains("Nota_Fiscal_" + tipo + "_");
        // Counts matching files before emitting. The wait below passes as soon as at least one
        // more file appears, within 60 s.
        int antes = SAIDA_PDF.list(nota).length;
        robo.interact(() -> robo.lookup("#idComboBoxTipoNota").queryComboBox().setValue(tipo));
        robo.clickOn("#idButtonEmitirNotaFiscal");
        // Authorisation is read from the label text, for example "NF-e Autorizada".
        esperar(() -> (tipo + " Autorizada").equals(texto("#IdLabelNotaFiscalAutoriazada")));
        // o texto do botão muda outra vez depois da autorização (tipoNota): o clique podia errar o botão
        robo.interact(() -> robo.lookup("#idButtonImprimirNotaFiscal").queryButton().fire());
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> SAIDA_PDF.list(nota).length > antes);
    }

    @Test
    @Order(1)
    void finalizarComValorAReceberMostraAMensagem() throws Exception {
        // Case 1 sets up the register. The sale totals 29,90 − 2,00 = 27,90; paying 10,00 in cash
        // leaves 17,90, so finishing is refused.
        prepararCaixa();
        vender(CANECA, "2,00"); // o desconto vai ao servidor junto com a venda
        pagar("#idButtonDinheiro", "10,00", null);
        esperar(() -> texto("#idLabelValorRecebido").equals("R$ 10,00"));

        robo.clickOn("#idButtonFinalizarVenda");

        assertEquals("Você ainda tem valores para receber!", textoDoAlerta());
        fecharAlerta();
        // After the refusal the remaining amount is unchanged: 27,90 − 10,00 = 17,90.
        assertEquals("R$ 17,90", texto("#idLabelFaltaReceberOuTroco"));
    }

    @Test
    @Order(2)
    void dinheiroECreditoFinalizamAVenda() throws Exception {
        // Case 2 continues the same sale. The suggested credit amount covers the remaining 17,90,
        // which brings the balance to zero.
        pagar("#idButtonCredito", null, "Visa");
        esperar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 0,00"));

        robo.clickOn("#idButtonFinalizarVenda");
        esperar(() -> "telaVendaFinalizada".equals(idDaTela()));

        // Every non-digit is stripped from the label, leaving only the order number.
        int cod = Integer.parseInt(texto("#idLabelNumeroVendaFinalizada").replaceAll("\\D", ""));
        JSONObject pedido = pedidoNoServidor(cod);
        // BigDecimal.equals compares scale, so setScale(2) turns a server value of 27.9 into 27.90
        // before the comparison.
        assertEquals(new BigDecimal("27.90"), pedido.getBigDecimal("valor_total").setScale(2));
        JSONArray pagamentos = pedido.getJSONArray("pagamentos");
        assertEquals(2, pagamentos.length(), pagamentos.toString());
        // Payments are expected in the order they were entered: cash first, then card.
        assertEquals("Dinheiro", pagamentos.getJSONObject(0).getString("forma_pgto"));
        assertEquals(new BigDecimal("10.00"), pagamentos.getJSONObject(0).getBigDecimal("valor_conta").setScale(2));
        assertEquals("Cartão de Crédito", pagamentos.getJSONObject(1).getString("forma_pgto"));
        assertEquals(new BigDecimal("17.90"), pagamentos.getJSONObject(1).getBigDecimal("valor_conta").setScale(2));
        // The brand chosen by name on screen must reach the server as the code "01".
        assertEquals("01", pagamentos.getJSONObject(1).getString("bandeira"));
    }

    @Test
    @Order(3)
    void vendaFinalizadaImprimeOComprovante() throws Exception {
        // a pasta da impressora virtual é comum a todos os testes: conta só os cupons simplificados
        java.io.FilenameFilter cupom = (pasta, nome) -> nome.contains("Cupom_Simplificado");
        // Counts only existing receipt files, so any new one proves this print.
        int antes = SAIDA_PDF.list(cupom).length;

        // Prints the simplified receipt, then emits and prints an NFC-e for the same sale. It then
        // starts a new sale, leaving the sales screen for case 4.
        robo.clickOn("#idButtonImprimirPedidoSimplificado");

        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> SAIDA_PDF.list(cupom).length > antes);
        emitirEImprimirANota("NFC-e");
        robo.clickOn("#idButtonNovaVenda");
        esperar(() -> "telaVendas".equals(idDaTela()));
    }

    @Test
    @Order(4)
    void dinheiroAcimaDoTotalMostraOTroco() throws Exception {
        // Case 4 has no discount. Paying 50,00 cash on 29,90 gives 50,00 − 29,90 = 20,10 in
        // change, and the label title switches to "Troco".
        vender(CANECA, "0,00");

        pagar("#idButtonDinheiro", "50,00", null);

        esperar(() -> texto("#idLabelTituloFaltaReceberOuTroco").equals("Troco"));
        assertEquals("R$ 20,10", texto("#idLabelFaltaReceberOuTroco"));

        // Deleting all payments asks for confirmation. Once confirmed, the remaining amount
        // returns to the full 29,90 and the sale is left unpaid for case 5.
        robo.clickOn("#idButtonExcluirTodosOsPagamentos");
        esperar(() -> alertaAberto() != null);
        fecharAlerta(); // "Sim"
        esperar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 29,90"));
    }

    @Test
    @Order(5)
    void crediarioEmTresParcelasSomaOTotal() throws Exception {
        // Puts a customer on the sale. Cases 5 to 7 keep this sale and this customer.
        escolherAMaria();

        robo.clickOn("#idButtonCrediario");
        // Same opening wait as pagar. It is inlined because the installment count and the first
        // due date must be set before saving.
        esperar(() -> !robo.lookup("#idButtonSalvarPagamento").tryQuery().isEmpty());
        Thread.sleep(300);
        WaitForAsyncUtils.waitForFxEvents();
        robo.interact(() -> {
            ((Spinner<Integer>) robo.lookup("#idSpinnerParcelas").query()).getValueFactory().setValue(3);
            robo.lookup("#idDatePickerDataPrimeiraParcela").queryAs(DatePicker.class).setValue(LocalDate.now().plusDays(30));
        });
        salvarPagamento();

        TableView<JSONObject> tabela = robo.lookup("#idTableViewPagamentos").queryTableView();
        // Each installment becomes its own row. However the split is rounded, the row values must
        // add back to exactly 29.90 at scale 2.
        esperar(() -> tabela.getItems().size() == 3);
        BigDecimal soma = BigDecimal.ZERO;
        for (JSONObject parcela : tabela.getItems()) {
            assertEquals("Crediário", parcela.getString("nome_forma_pgto"));
            soma = soma.add(parcela.getBigDecimal("valor"));
        }
        assertEquals(new BigDecimal("29.90"), soma);
        assertEquals("R$ 0,00", texto("#idLabelFaltaReceberOuTroco"));
    }

    @Test
    @Order(6)
    void pixMostraOQrCodeComAChaveEOValor() throws Exception {
        // Case 6 first removes the three installments and confirms, so the full 29,90 is open
        // again.
        robo.clickOn("#idButtonExcluirTodosOsPagamentos");
        esperar(() -> alertaAberto() != null);
        fecharAlerta();
        esperar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 29,90"));

        // Pays by PIX with the suggested 29,90, which opens a QR Code window.
        pagar("#idButtonPix", null, null);

        esperar(() -> janelaDoPix() != null);
        Image qr = robo.from(janelaDoPix().getScene().getRoot()).lookup(".image-view").queryAs(ImageView.class).getImage();
        int w = (int) qr.getWidth(), h = (int) qr.getHeight();
        int[] pixels = new int[w * h];
        // Copies the image as ARGB ints, the layout RGBLuminanceSource reads. The ZXing reader
        // then decodes the text and throws if it finds no code.
        qr.getPixelReader().getPixels(0, 0, w, h, javafx.scene.image.PixelFormat.getIntArgbInstance(), pixels, 0, w);
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();

        // The payload must carry the company digits, the same as the entidade used by api, and the
        // amount 29.90.
        assertTrue(payload.contains("0114" + "12345678000195"), payload);
        assertTrue(payload.contains("540529.90"), payload);
        // The last four characters are the checksum. The text before them must end in "6304", and
        // the checksum is recomputed over that whole text and compared as a string.
        String semCrc = payload.substring(0, payload.length() - 4);
        assertTrue(semCrc.endsWith("6304"), payload);
        assertEquals(GerarCCRC16.getCRC16CCITT(semCrc, 0x1021, 0xFFFF, false), payload.substring(payload.length() - 4));

        // The button is clicked by its text.
        robo.clickOn("Fechar"); // os botões cabem na janela do QR Code
        esperar(() -> janelaDoPix() == null);
    }

    @Test
    @Order(7)
    void vendaDoClienteEmiteEImprimeANfe() throws Exception {
        // Case 7 finishes the PIX-paid sale of the chosen customer and emits an NF-e for it.
        robo.clickOn("#idButtonFinalizarVenda");
        esperar(() -> "telaVendaFinalizada".equals(idDaTela()));
        emitirEImprimirANota("NF-e");
    }

    @Test
    @Order(8)
    void formasOutrasPedemOQueOCodigoPedeParaCadaUma() throws Exception {
        // Case 8 starts a new sale of one TOALHA (49,90) for the same customer.
        robo.clickOn("#idButtonNovaVenda");
        esperar(() -> "telaVendas".equals(idDaTela()));
        vender(TOALHA, "0,00");
        escolherAMaria();

        robo.clickOn("#idButtonOutro");
        esperar(() -> !robo.lookup("#idButtonSalvarPagamento").tryQuery().isEmpty());
        // Choosing client credit shows the available 35,00. Entering 40,00 exceeds that, so saving
        // is refused with a warning and the pop-up stays open.
        escolherAForma("Crédito Cliente");
        esperar(() -> "Crédito disponível: R$ 35,00".equals(texto("#idLabelCreditoCliente")));
        escrever("#idTextFieldValor", "40,00");
        robo.interact(() -> robo.lookup("#idButtonSalvarPagamento").queryButton().fire());
        esperar(() -> "Valor maior que o crédito disponível do cliente!".equals(texto("#idLabelAlertaValor")));

        // Switching forms changes which panels show. Boleto shows the installments and hides the
        // bank fields; transfer shows the bank and account fields and hides the installments. The
        // checks read the controller's static getters.
        escolherAForma("Boleto Bancario");
        esperar(() -> VendasAdicionarPagamentoController.getHboxParcelas().isVisible() && !VendasAdicionarPagamentoController.getVboxBanco().isVisible());
        escolherAForma("Transferência bancária, Carteira Digital");
        esperar(() -> VendasAdicionarPagamentoController.getVboxBanco().isVisible()
                && VendasAdicionarPagamentoController.getHboxAgenciaContaIdentificador().isVisible() && !VendasAdicionarPagamentoController.getHboxParcelas().isVisible());
    }

    @Test
    @Order(9)
    void dinheiroDepoisDeUmPagamentoEditadoParaDinheiroContaCadaDinheiroUmaVez() throws Exception {
        // Case 9 closes the pop-up that case 8 left open, then pays 10,00 cash plus 5,00 card.
        robo.interact(() -> robo.lookup("#idButtonFechar").queryButton().fire()); // fecha o pop-up deixado aberto pelo caso anterior
        esperar(() -> robo.lookup("#idButtonSalvarPagamento").tryQuery().isEmpty());
        pagar("#idButtonDinheiro", "10,00", null);
        pagar("#idButtonCredito", "5,00", "Visa");
        esperar(() -> texto("#idLabelValorRecebido").equals("R$ 15,00"));

        // clique duplo na linha do crédito abre o pop-up com ele; salvo como Dinheiro, ele o substitui
        TableView<JSONObject> tabela = robo.lookup("#idTableViewPagamentos").queryTableView();
        // The row is matched by the identity of its item, so the double click lands on the credit
        // row and not on the cash row.
        JSONObject credito = tabela.getItems().stream().filter(p -> p.getString("nome_forma_pgto").equals("Cartão de Crédito")).findFirst().orElseThrow();
        robo.doubleClickOn(robo.from(tabela).lookup(".table-row-cell").match(l -> ((TableRow<?>) l).getItem() == credito).queryAs(TableRow.class));
        // Waits until the pop-up opens prefilled with the card payment and its 5,00.
        esperar(() -> "Cartão de Crédito".equals(robo.lookup("#idComboBoxFormaPagamento").queryComboBox().getValue())
                && "R$ 5,00".equals(texto("#idTextFieldValor")));
        Thread.sleep(300);
        WaitForAsyncUtils.waitForFxEvents();
        escolherAForma("Dinheiro");
        esperar(() -> texto("#idTextFieldValor").isEmpty()); // trocar a forma para Dinheiro limpa o valor
        escrever("#idTextFieldValor", "5,00");
        salvarPagamento();
        // After the save, every row must be cash; the edited card row is gone.
        esperar(() -> tabela.getItems().stream().allMatch(p -> p.getString("nome_forma_pgto").equals("Dinheiro")));

        pagar("#idButtonDinheiro", "3,00", null); // o dinheiro novo soma o já lançado (10,00 + 5,00) e os substitui

        // Worked total: 10,00 + 5,00 + 3,00 = 18,00, held in one row.
        assertEquals("R$ 18,00", texto("#idLabelValorRecebido"));
        assertEquals(1, tabela.getItems().size(), tabela.getItems().toString());

        // The suggested card amount covers the rest, 49,90 − 18,00 = 31,90.
        pagar("#idButtonCredito", null, "Visa");
        esperar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 0,00"));
        robo.clickOn("#idButtonFinalizarVenda");
        esperar(() -> "telaVendaFinalizada".equals(idDaTela()));
    }

    @Test
    @Order(10)
    void nfceComVolumesEmBrancoEIntermediadorEAutorizada() throws Exception {
        // Case 10 runs on the finished-sale screen from case 9. It waits until the presence combo
        // is loaded and enabled.
        ComboBox<String> presenca = robo.lookup("#idComboBoxIDPresenca").queryComboBox();
        esperar(() -> presenca.getItems().contains("Operação pela internet") && !presenca.isDisabled());
        robo.interact(() -> presenca.setValue("Operação pela internet"));
        robo.interact(() -> robo.lookup("#idComboBoxTipoIntermediador").queryComboBox().setValue("Operação em site de terceiros"));
        robo.interact(() -> {
            robo.lookup("#idComboBoxIntermediador").queryComboBox().setValue("Shopee");
            robo.lookup("#idComboBoxModalidadeFrete").queryComboBox().setValue("Por conta do emitente");
            robo.lookup("#idComboBoxTransportador").queryComboBox().setValue("Correios");
            robo.lookup("#idToggleButtonAbrirInformacoesTransporte").queryAs(ToggleButton.class).fire();
        });
        // Leaves the volumes field blank; after emission the invoice data must hold a quantity of
        // 0.
        escrever("#idTextFieldQtdVolumes", ""); // volumes em branco

        emitirEImprimirANota("NFC-e");

        // Reads the invoice data the app kept for the order and compares the codes stored for the
        // chosen intermediator type and intermediator.
        assertEquals(1, DadosPedidoEmAndamento.getObjDadosNota().getInt("cod_tipo_intermediador"));
        assertEquals(2, DadosPedidoEmAndamento.getObjDadosNota().getInt("cod_intermediador")); // Shopee
        assertEquals(0, DadosPedidoEmAndamento.getObjDadosNota().getInt("quantidade"));
        robo.clickOn("#idButtonNovaVenda");
        esperar(() -> "telaVendas".equals(idDaTela()));
    }

    @Test
    @Order(11)
    void descontoAcimaDoSubtotalNaoVaiComAVenda() throws Exception {
        // Case 11 uses a discount of 29,91, which exceeds the 29,90 subtotal by 0,01. The discount
        // is rejected and the amount due stays 29,90.
        vender(CANECA, "29,91"); // "Desconto é muito alto": fica o último desconto válido (nenhum)

        esperar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 29,90"));
        pagar("#idButtonDinheiro", "29,90", null);
        esperar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 0,00"));
        robo.clickOn("#idButtonFinalizarVenda");
        // The wait also ends when an alert opens. That way a refused finish fails the assertion
        // with the alert's text instead of timing out.
        esperar(() -> "telaVendaFinalizada".equals(idDaTela()) || alertaAberto() != null);
        assertEquals("telaVendaFinalizada", idDaTela(), () -> alertaAberto() == null ? "" : ((javafx.scene.control.DialogPane) alertaAberto().getScene().getRoot()).getContentText());

        int cod = Integer.parseInt(texto("#idLabelNumeroVendaFinalizada").replaceAll("\\D", ""));
        // A server total of 29.90 confirms that no discount was sent with the sale.
        assertEquals(new BigDecimal("29.90"), pedidoNoServidor(cod).getBigDecimal("valor_total").setScale(2));
    }
}
