/*
 * Drives the screen shown after a sale is finished. The work is delegated to a
 * VendaFinalizadaControllerEXE instance created here, and the FXML-injected controls are copied
 * into static fields so that code outside this instance can reach them through the static getters.
 * initialize must run first: it fills those statics, creates the EXE object, opens the screen,
 * replays the result of an invoice already emitted for the order, and binds function keys to the
 * action buttons. Most FXML handlers just forward to the EXE instance. The exceptions are the
 * new-sale action, receipt printing and the PIX check, which also talk to App, PopUpController or
 * the configuration data directly.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.vendasController.EXE.VendaFinalizadaControllerEXE;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class VendaFinalizadaController implements Initializable {

    /**
     * FXMLLoader fills these by fx:id on the controller instance it creates, before initialize
     * runs. They belong to that one instance, which is why initialize copies each of them into a
     * static field.
     */
    @FXML
    private VBox idVBoxTopBar,
            idVboxLinhaCliente,
            idVboxIntermediador,
            idVboxInformacoesComplementares,
            idVboxIdFinal,
            idVboxMensagem,
            idVboxAbrirInfosTransporte,
            idVboxTipoNota,
            idVboxIdPresença;
    @FXML
    private ToggleButton idToggleButtonAbrirInformacoesTransporte;
    @FXML
    private TextArea idTextAreaInformacoesComplementares,
            idTextAreaMensagem;

    @FXML
    private Label idLabelNumeroVendaFinalizada,
            IdLabelNotaFiscalAutoriazada,
            idLabelTituloCliente;

    @FXML
    private HBox idHboxLinhaModalidadeFrete,
            idHboxInformacoesAdicionaisTransporte,
            idHboxLinhaIntermediadores;

    @FXML
    private ComboBox idComboBoxTipoNota,
            idComboBoxTipoIntermediador,
            idComboBoxIntermediador,
            idComboBoxIDPresenca,
            idComboBoxIDFinal;

    @FXML
    private TextField idTextFieldCliente,
            idTextFieldQtdVolumes,
            idTextFieldEspecieVolumes,
            idTextFieldNumeracaoVolumes,
            idTextFieldPesoLiquido,
            idTexTFieldPesoBruto,
            idTextFieldNumeracaoLacres,
            idTextFieldMarcaVolume;

    @FXML
    private ComboBox idComboBoxModalidadeFrete,
            idComboBoxTransportador;

    @FXML
    private CheckBox idCheckBoxIdentificarCliente;

    @FXML
    private Button idButtonNovaVenda, idButtonImprimirPedidoSimplificado, idButtonImprimirNotaFiscal,
            idButtonGerarQrcodePix, idButtonEmitirNotaFiscal, idButtonEditarCliente, idButtonImprimirComprovanteTEF;

    /**
     * Static mirrors of the injected controls. Every load of this view overwrites them, so the
     * getters return the nodes of the most recently initialized screen, and null before the first
     * load.
     */
    private static VBox vBoxTopBar,
            vboxLinhaCliente,
            vboxIntermediador,
            vboxInformacoesComplementares,
            vboxIdFinal,
            vboxMensagem,
            vboxAbrirInfosTransporte,
            vboxTipoNota,
            vboxIdPresença;
    private static ToggleButton toggleButtonAbrirInformacoesTransporte;
    private static TextArea textAreaInformacoesComplementares,
            textAreaMensagem;

    private static Label labelNumeroVendaFinalizada,
            labelNotaFiscalAutoriazada,
            labelTituloCliente;

    private static HBox hboxLinhaModalidadeFrete,
            hboxInformacoesAdicionaisTransporte,
            hboxLinhaIntermediadores;

    private static ComboBox comboBoxTipoNota,
            comboBoxTipoIntermediador,
            comboBoxIntermediador,
            comboBoxIDPresenca,
            comboBoxIDFinal;

    private static TextField textFieldCliente,
            textFieldQtdVolumes,
            textFieldEspecieVolumes,
            textFieldNumeracaoVolumes,
            textFieldPesoLiquido,
            texTFieldPesoBruto,
            textFieldNumeracaoLacres,
            textFieldMarcaVolume;

    private static ComboBox comboBoxModalidadeFrete,
            comboBoxTransportador;

    private static CheckBox checkBoxIdentificarCliente;

    private static Button buttonNovaVenda,
            buttonImprimirPedidoSimplificado,
            buttonImprimirNotaFiscal,
            buttonGerarQrcodePix,
            buttonEmitirNotaFiscal,
            buttonEditarCliente,
            buttonImprimirComprovanteTEF;

    /**
     * Shared helper that holds the screen logic. It is replaced on each initialize and is null
     * until the view has been loaded once.
     */
    private static VendaFinalizadaControllerEXE vendasFinalizada;

    public static VendaFinalizadaControllerEXE getVendasFinalizada() {
        return vendasFinalizada;
    }

    /**
     * Instance field that starts at zero for each controller the loader creates and is incremented
     * once in initialize.
     */
    int cont;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The helper is created before anything else because iniciandoTelaPagamentos and
        // retornoNotaEmissaoAuto below call it.
        vendasFinalizada = new VendaFinalizadaControllerEXE();
        // All static copies are assigned before the helper's methods run. Any getter called during
        // those calls therefore returns this screen's nodes, not a previous screen's.
        vBoxTopBar = idVBoxTopBar;
        vboxLinhaCliente = idVboxLinhaCliente;
        vboxIntermediador = idVboxIntermediador;
        vboxInformacoesComplementares = idVboxInformacoesComplementares;
        vboxIdFinal = idVboxIdFinal;
        vboxMensagem = idVboxMensagem;
        vboxAbrirInfosTransporte = idVboxAbrirInfosTransporte;
        vboxTipoNota = idVboxTipoNota;
        vboxIdPresença = idVboxIdPresença;
        toggleButtonAbrirInformacoesTransporte = idToggleButtonAbrirInformacoesTransporte;
        textAreaInformacoesComplementares = idTextAreaInformacoesComplementares;
        textAreaMensagem = idTextAreaMensagem;
        labelNumeroVendaFinalizada = idLabelNumeroVendaFinalizada;
        labelNotaFiscalAutoriazada = IdLabelNotaFiscalAutoriazada;
        labelTituloCliente = idLabelTituloCliente;
        hboxLinhaModalidadeFrete = idHboxLinhaModalidadeFrete;
        hboxInformacoesAdicionaisTransporte = idHboxInformacoesAdicionaisTransporte;
        hboxLinhaIntermediadores = idHboxLinhaIntermediadores;
        comboBoxTipoNota = idComboBoxTipoNota;
        comboBoxTipoIntermediador = idComboBoxTipoIntermediador;
        comboBoxIntermediador = idComboBoxIntermediador;
        comboBoxIDPresenca = idComboBoxIDPresenca;
        comboBoxIDFinal = idComboBoxIDFinal;
        textFieldCliente = idTextFieldCliente;
        comboBoxModalidadeFrete = idComboBoxModalidadeFrete;
        comboBoxTransportador = idComboBoxTransportador;
        checkBoxIdentificarCliente = idCheckBoxIdentificarCliente;
        buttonNovaVenda = idButtonNovaVenda;
        buttonImprimirPedidoSimplificado = idButtonImprimirPedidoSimplificado;
        buttonImprimirNotaFiscal = idButtonImprimirNotaFiscal;
        buttonGerarQrcodePix = idButtonGerarQrcodePix;
        buttonEmitirNotaFiscal = idButtonEmitirNotaFiscal;
        buttonEditarCliente = idButtonEditarCliente;
        buttonImprimirComprovanteTEF = idButtonImprimirComprovanteTEF;
        textFieldQtdVolumes = idTextFieldQtdVolumes;
        textFieldEspecieVolumes = idTextFieldEspecieVolumes;
        textFieldNumeracaoVolumes = idTextFieldNumeracaoVolumes;
        textFieldPesoLiquido = idTextFieldPesoLiquido;
        texTFieldPesoBruto = idTexTFieldPesoBruto;
        textFieldNumeracaoLacres = idTextFieldNumeracaoLacres;
        textFieldMarcaVolume = idTextFieldMarcaVolume;
        cont++;
        // The screen is opened first and only then is any stored invoice result applied on top of
        // it.
        iniciandoTelaPagamentos();
        retornoNotaEmissaoAuto();
        // Records in the order data which screen is current.
        DadosPedidoEmAndamento.setIdTelaAtual("TelaVendaFinalizada");
        // Shortcuts left by the previous screen are removed first, so that a key such as F8 only
        // triggers this screen's action. Each binding calls Button.fire, which does nothing while
        // the button is disabled, and otherwise runs the button's own onAction handler.
        App.getScene().getAccelerators().clear();
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F9), buttonEmitirNotaFiscal::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F2), buttonImprimirNotaFiscal::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F3), buttonGerarQrcodePix::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F4), buttonImprimirPedidoSimplificado::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F7), buttonImprimirComprovanteTEF::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F8), buttonNovaVenda::fire);
        // The top-bar shortcuts are added after the clear, so they survive it and sit alongside
        // the F-key bindings above.
        App.atalhosTopBar();

        // Ações
        texTFieldPesoBruto.setOnAction(eh -> {
            // Pressing Enter in the gross weight field reformats its text through the helper.
            formatarQuantidade(texTFieldPesoBruto);
        });
        textFieldPesoLiquido.setOnAction(eh -> {
            formatarQuantidade(textFieldPesoLiquido);
        });
// Ações
        textFieldPesoLiquido.focusedProperty().addListener((ov, oldV, newV) -> {
            // newV is false only when the field loses focus, so formatting happens on leaving the
            // field and not on entering it.
            if (!newV) {
                formatarQuantidade(textFieldPesoLiquido);
            }
        });
        // Ações
        texTFieldPesoBruto.focusedProperty().addListener((ov, oldV, newV) -> {
            // Same rule for the gross weight field: format only on focus loss.
            if (!newV) {
                formatarQuantidade(texTFieldPesoBruto);
            }

        });

    }

    /**
     * Does nothing unless the order data says an invoice was already emitted. In that case the
     * stored emission result is passed to the helper so the screen reflects it on opening.
     */
    public void retornoNotaEmissaoAuto() {
        if (DadosPedidoEmAndamento.isNotaEmitida()) {
            vendasFinalizada.retornoDaEmissaoDaNota(DadosPedidoEmAndamento.getRetornoNota());
        }
    }

    /**
     * Called from initialize. It is also exposed as an FXML handler, so the view can trigger the
     * same opening logic.
     */
    @FXML
    public void iniciandoTelaPagamentos() {
        vendasFinalizada.abrirTela();
    }

    /**
     * Opens the receipt-printing popup directly, without going through the helper. F7 reaches this
     * through the TEF receipt button, if the FXML wires it here.
     */
    @FXML
    public void imprimirComprovante() {
        PopUpController.showPopUpImprimirComprovantes();
    }

    @FXML
    public void tipoOperacao() {
        vendasFinalizada.tipoOperacao();
    }

    @FXML
    public void abrirInfosDeTransporte() {
        vendasFinalizada.abrirInfosAdicionaisTransporte();
    }

    @FXML
    public void mostrarIntermediador() {
        vendasFinalizada.verificaMostrarIntermediador();
    }

    @FXML
    public void tipoNota() {
        vendasFinalizada.tipoNota();
    }

    /**
     * These getters return whatever the last initialize stored, or null if the view has never been
     * loaded.
     */
    public static VBox getvBoxTopBar() {
        return vBoxTopBar;
    }

    public static VBox getVboxLinhaCliente() {
        return vboxLinhaCliente;
    }

    public static VBox getVboxIntermediador() {
        return vboxIntermediador;
    }

    public static VBox getVboxInformacoesComplementares() {
        return vboxInformacoesComplementares;
    }

    public static VBox getVboxIdFinal() {
        return vboxIdFinal;
    }

    public static VBox getVboxMensagem() {
        return vboxMensagem;
    }

    public static VBox getVboxAbrirInfosTransporte() {
        return vboxAbrirInfosTransporte;
    }

    public static VBox getVboxTipoNota() {
        return vboxTipoNota;
    }

    public static VBox getVboxIdPresença() {
        return vboxIdPresença;
    }

    public static ToggleButton getToggleButtonAbrirInformacoesTransporte() {
        return toggleButtonAbrirInformacoesTransporte;
    }

    public static TextArea getTextAreaInformacoesComplementares() {
        return textAreaInformacoesComplementares;
    }

    public static TextArea getTextAreaMensagem() {
        return textAreaMensagem;
    }

    public static Label getLabelNumeroVendaFinalizada() {
        return labelNumeroVendaFinalizada;
    }

    public static Label getLabelNotaFiscalAutoriazada() {
        return labelNotaFiscalAutoriazada;
    }

    public static Label getLabelTituloCliente() {
        return labelTituloCliente;
    }

    /**
     * Replaces only the static reference. The label shown in the scene is not touched, and the
     * next initialize overwrites the value again.
     */
    public static void setLabelTituloCliente(Label labelTituloCliente) {
        VendaFinalizadaController.labelTituloCliente = labelTituloCliente;
    }

    public static HBox getHboxLinhaModalidadeFrete() {
        return hboxLinhaModalidadeFrete;
    }

    public static HBox getHboxInformacoesAdicionaisTransporte() {
        return hboxInformacoesAdicionaisTransporte;
    }

    public static HBox getHboxLinhaIntermediadores() {
        return hboxLinhaIntermediadores;
    }

    public static ComboBox getComboBoxTipoNota() {
        return comboBoxTipoNota;
    }

    public static ComboBox getComboBoxTipoIntermediador() {
        return comboBoxTipoIntermediador;
    }

    public static ComboBox getComboBoxIntermediador() {
        return comboBoxIntermediador;
    }

    public static ComboBox getComboBoxIDPresenca() {
        return comboBoxIDPresenca;
    }

    public static ComboBox getComboBoxIDFinal() {
        return comboBoxIDFinal;
    }

    public static TextField getTextFieldCliente() {
        return textFieldCliente;
    }

    public static TextField getTextFieldQtdVolumes() {
        return textFieldQtdVolumes;
    }

    public static TextField getTextFieldEspecieVolumes() {
        return textFieldEspecieVolumes;
    }

    public static TextField getTextFieldNumeracaoVolumes() {
        return textFieldNumeracaoVolumes;
    }

    public static TextField getTextFieldPesoLiquido() {
        return textFieldPesoLiquido;
    }

    public static TextField getTexTFieldPesoBruto() {
        return texTFieldPesoBruto;
    }

    public static TextField getTextFieldNumeracaoLacres() {
        return textFieldNumeracaoLacres;
    }

    public static TextField getTextFieldMarcaVolume() {
        return textFieldMarcaVolume;
    }

    public static ComboBox getComboBoxModalidadeFrete() {
        return comboBoxModalidadeFrete;
    }

    public static ComboBox getComboBoxTransportador() {
        return comboBoxTransportador;
    }

    public static CheckBox getCheckBoxIdentificarCliente() {
        return checkBoxIdentificarCliente;
    }

    public static Button getButtonNovaVenda() {
        return buttonNovaVenda;
    }

    public static Button getButtonImprimirPedidoSimplificado() {
        return buttonImprimirPedidoSimplificado;
    }

    public static Button getButtonImprimirNotaFiscal() {
        return buttonImprimirNotaFiscal;
    }

    public static Button getButtonGerarQrcodePix() {
        return buttonGerarQrcodePix;
    }

    public static Button getButtonEmitirNotaFiscal() {
        return buttonEmitirNotaFiscal;
    }

    public static Button getButtonEditarCliente() {
        return buttonEditarCliente;
    }

    public static Button getButtonImprimirComprovanteTEF() {
        return buttonImprimirComprovanteTEF;
    }

    /**
     * Clears the sale in progress and resets the added-payments file before switching to the sales
     * view. That reset happens even when the switch fails. On an IOException from setRoot, the
     * current screen stays and the error is logged with its stack trace split one frame per line:
     * for example "[a, b]" becomes "[a, " then a newline and "b]".
     */
    @FXML
    protected void acaoBotaoNovaVendaNFCe() {
        DadosPedidoEmAndamento.zerarVariaveisDaVendaEmAndamento();
        new RepositorioArquivos().resetarArquivoPagamentosAdicionados();
        try {
            App.setRoot("views/vendas/Vendas");
        } catch (IOException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex
                    + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));

        }
    }

    /**
     * Bound to F9 through the emit button; forwards to the helper.
     */
    @FXML
    public void emitirNota() {
        vendasFinalizada.emitirNF();
    }

    /**
     * Bound to F2 through the print-invoice button.
     */
    @FXML
    public void imprimirNota() {
        vendasFinalizada.imprimirNF();
    }

    /**
     * Bound to F4 through the simplified-order button.
     */
    @FXML
    public void imprimirPedSimplicado() {
        vendasFinalizada.imprimirSimplificado();
    }

    /**
     * Forwards client editing to the helper.
     */
    @FXML
    public void editarCliente() {
        vendasFinalizada.editarCliente();
    }

    /**
     * Bound to F3. A PIX type of 0 is treated as "no PIX configuration": it shows a warning
     * through Platform.runLater instead of building the QR code. Any other value, including
     * negative ones, goes straight to the helper. The configured type is also printed to standard
     * output on every call.
     */
    @FXML
    public void gerarQrCodePix() {
        System.out.println("DadosConfiguracoes.getTipo_pix()" + DadosConfiguracoes.getTipo_pix());
        if (DadosConfiguracoes.getTipo_pix() != 0) {
            vendasFinalizada.montandoQRCodePIX();
        } else {
            Platform.runLater(() -> {
                App.showAlert(Alert.AlertType.WARNING, "Atenção!",
                        "Verifique se existe uma configuração PIX valida para o PDV.");
            });
        }
    }

    /**
     * Used both as an FXML handler and by the weight-field listeners in initialize. It passes the
     * given field to the helper, which performs the formatting.
     */
    @FXML
    public void formatarQuantidade(TextField qtd) {
        vendasFinalizada.formatarQuantidade(qtd);
    }
}
