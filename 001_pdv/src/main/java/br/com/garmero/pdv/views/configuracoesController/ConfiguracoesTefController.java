/*
 * Backs the JavaFX pop-up that configures the TEF pinpad integration for one of two partners, each
 * on its own tab. It writes the choice to the JSON settings file through RepositorioArquivos and
 * mirrors it into the static fields of DadosConfiguracoes. On load, a background thread queues
 * onto the FX thread the filling of the port and installment combo boxes, then the saved values,
 * and then selects the tab of the saved partner. Each save button validates its tab, writes the
 * file, starts the pinpad on a worker thread and reloads the settings screen on success. When the
 * enable checkbox is cleared, either button only switches TEF off.
 */
package br.com.garmero.pdv.views.configuracoesController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.Activate;
import br.com.garmero.pdv.AutoTEF.Commands;
import br.com.garmero.pdv.AutoTEF.ComunicacaoPinpad;
import br.com.garmero.pdv.AutoTEF.StartPinpad;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.services.conexao.EmProducao;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;

import com.fazecast.jSerialComm.SerialPort;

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
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import org.json.JSONObject;

/**
 * Controller for the TEF settings pop-up. FXML injects the annotated instance fields, and
 * initialize copies them into static fields so the static getters below serve both this instance
 * and other screens.
 */
public class ConfiguracoesTefController implements Initializable {

    @FXML
    private Tab idTabStone;
    @FXML
    private Button idButtonSalvarSitef;
    @FXML
    private Button idButtonSalvarStone;

    @FXML
    private Button idButtonX;

    @FXML
    private ComboBox<String> idComboBoxPortaUsbSitef;
    @FXML
    private ComboBox<String> idComboBoxPortaUsbStone;

    @FXML
    private ComboBox<String> idComboBoxTipoParcelamentoSitef;

    @FXML
    private ComboBox<String> idComboBoxTipoParcelamentoStone;

    @FXML
    private ToggleGroup idRadioButton;
    @FXML
    private RadioButton idRadioButtonSitef;

    @FXML
    private RadioButton idRadioButtonStone;

    @FXML
    private TabPane idTabPane;

    @FXML
    private Tab idTabSitef;

    @FXML
    private TextField idTextFieldCaminhoArquivoAutoTef;
    @FXML
    private TextField idTextFieldCnpjGarmeroSitef;
    @FXML
    private TextField idTextFieldCodigoDaLojaSitef;
    @FXML
    private TextField idTextFieldCnpjCredenciadoraStone;
    @FXML
    private TextField idTextFieldCodigoIntegracao;
    @FXML
    private TextField idTextFieldNumeroTerminalPinPadSitef;
    @FXML
    private CheckBox idCheckBoxUsaPixSitef;

    /**
     * Master switch read by both save handlers. When it is cleared, either button calls
     * desabilitarTEF instead of validating its tab.
     */
    @FXML
    private CheckBox idCheckBoxHabilitarUsoTEF;

    /**
     * Alert labels that the validation methods show or hide, one per required field, so every
     * missing field is flagged in a single pass.
     */
    @FXML
    private Label idLabelAlertaCaminhoArquivoStone;
    @FXML
    private Label idLabelAlertaCnpjStone;

    @FXML
    private Label idLabelAlertaCodigoIntegracaoStone;
    @FXML
    private Label idLabelAlertaCodigoLojaSitef;
    @FXML
    private Label idLabelAlertaNumeroTerminalSitef;
    @FXML
    private Label idLabelAlertaPortaUSBStone;
    @FXML
    private Label idLabelAlertaPortaUsbSitef;

    /**
     * Static copies of the injected controls, set in initialize and overwritten by each new
     * initialize call. They are null until the FXML has been loaded once.
     */
    private static Tab tabStone;
    private static Button buttonSalvarSitef;
    private static Button buttonSalvarStone;
    private static Button buttonX;
    private static ComboBox<String> comboBoxPortaUsbSitef;
    private static ComboBox<String> comboBoxPortaUsbStone;
    private static ComboBox<String> comboBoxTipoParcelamentoSitef;
    private static ComboBox<String> comboBoxTipoParcelamentoStone;
    private static ToggleGroup radioButton;
    private static RadioButton radioButtonSitef;
    private static RadioButton tadioButtonStone;
    private static TabPane tabPane;
    private static Tab tabSitef;
    private static TextField textFieldCaminhoArquivoAutoTef;
    private static TextField textFieldCnpjGarmeroSitef;
    private static TextField textFieldCodigoDaLojaSitef;
    private static TextField textFieldCnpjCredenciadoraStone;
    private static TextField textFieldCodigoIntegracao;
    private static TextField textFieldNumeroTerminalPinPadSitef;
    private static CheckBox checkBoxUsaPixSitef;
    private static CheckBox checkBoxHabilitarUsoTEF;
    private static Label labelAlertaCaminhoArquivoStone;
    private static Label labelAlertaCnpjStone;
    private static Label labelAlertaCodigoIntegracaoStone;
    private static Label labelAlertaCodigoLojaSitef;
    private static Label labelAlertaNumeroTerminalSitef;
    private static Label labelAlertaPortaUSBStone;
    private static Label labelAlertaPortaUsbSitef;

    /**
     * Shared helpers: utilitario lists serial ports, and repositorio loads and saves the settings
     * JSON. Each is a single instance shared by every controller instance and thread in this
     * class.
     */
    private static final Utilitarios utilitario = new Utilitarios();
    private static final RepositorioArquivos repositorio = new RepositorioArquivos();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Copies each injected control into its static mirror. This must happen before the
        // background thread below starts, because that thread reaches the controls only through
        // the static getters.
        tabStone = idTabStone;
        buttonSalvarSitef = idButtonSalvarSitef;
        buttonSalvarStone = idButtonSalvarStone;
        buttonX = idButtonX;
        comboBoxPortaUsbSitef = idComboBoxPortaUsbSitef;
        comboBoxPortaUsbStone = idComboBoxPortaUsbStone;
        comboBoxTipoParcelamentoSitef = idComboBoxTipoParcelamentoSitef;
        comboBoxTipoParcelamentoStone = idComboBoxTipoParcelamentoStone;
        radioButton = idRadioButton;
        radioButtonSitef = idRadioButtonSitef;
        tadioButtonStone = idRadioButtonStone;
        tabPane = idTabPane;
        tabSitef = idTabSitef;
        textFieldCaminhoArquivoAutoTef = idTextFieldCaminhoArquivoAutoTef;
        textFieldCnpjGarmeroSitef = idTextFieldCnpjGarmeroSitef;
        textFieldCodigoDaLojaSitef = idTextFieldCodigoDaLojaSitef;
        textFieldCnpjCredenciadoraStone = idTextFieldCnpjCredenciadoraStone;
        textFieldCodigoIntegracao = idTextFieldCodigoIntegracao;
        textFieldNumeroTerminalPinPadSitef = idTextFieldNumeroTerminalPinPadSitef;
        checkBoxUsaPixSitef = idCheckBoxUsaPixSitef;
        checkBoxHabilitarUsoTEF = idCheckBoxHabilitarUsoTEF;
        labelAlertaCaminhoArquivoStone = idLabelAlertaCaminhoArquivoStone;
        labelAlertaCnpjStone = idLabelAlertaCnpjStone;
        labelAlertaCodigoIntegracaoStone = idLabelAlertaCodigoIntegracaoStone;
        labelAlertaCodigoLojaSitef = idLabelAlertaCodigoLojaSitef;
        labelAlertaNumeroTerminalSitef = idLabelAlertaNumeroTerminalSitef;
        labelAlertaPortaUSBStone = idLabelAlertaPortaUSBStone;
        labelAlertaPortaUsbSitef = idLabelAlertaPortaUsbSitef;

        // The work runs off the FX thread. The fill and load methods only queue Runnables with
        // Platform.runLater, which FX executes in posting order, so each combo's items are in
        // place before the load step picks a saved value by index.
        new Thread(() -> {

            // The fill methods always return true, so both load steps always run and the
            // conditions only fix the call order. carregarConfigSTONE also refills
            // comboBoxPortaUsbSitef, which setandoDadosCbbUSB on the next condition fills once
            // more.
            if (setandoDadosCbbUSBSTone() && setandoDadosCbbTipoParcelamentoStone()) {
                carregarConfigSTONE();
            }

            if (setandoDadosCbbUSB() && setandoDadosCbbTipoParcelamento()) {
                carregarConfigAtuaisSitef();
            }

            // Opens on the tab of the saved partner. Only the text Sitef, ignoring case, selects
            // tabSitef; any other value selects tabStone.
            if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Sitef")) {

                getTabPane().getSelectionModel().select(getTabSitef());

            } else {

                getTabPane().getSelectionModel().select(getTabStone());

            }

        }).start();

    }

    /**
     * Static getters return the controls of the most recently initialized form and return null
     * before any initialize call.
     */
    public static CheckBox getCheckBoxHabilitarUsoTEF() {
        return checkBoxHabilitarUsoTEF;
    }

    public static Tab getTabStone() {
        return tabStone;
    }

    public static Button getButtonSalvarSitef() {
        return buttonSalvarSitef;
    }

    public static Button getButtonSalvarStone() {
        return buttonSalvarStone;
    }

    public static Button getButtonX() {
        return buttonX;
    }

    public static ComboBox<String> getComboBoxPortaUsbSitef() {
        return comboBoxPortaUsbSitef;
    }

    public static ComboBox<String> getComboBoxPortaUsbStone() {
        return comboBoxPortaUsbStone;
    }

    public static ComboBox<String> getComboBoxTipoParcelamentoSitef() {
        return comboBoxTipoParcelamentoSitef;
    }

    public static ComboBox<String> getComboBoxTipoParcelamentoStone() {
        return comboBoxTipoParcelamentoStone;
    }

    public static ToggleGroup getRadioButton() {
        return radioButton;
    }

    public static RadioButton getRadioButtonSitef() {
        return radioButtonSitef;
    }

    public static RadioButton getTadioButtonStone() {
        return tadioButtonStone;
    }

    public static TabPane getTabPane() {
        return tabPane;
    }

    public static Tab getTabSitef() {
        return tabSitef;
    }

    public static TextField getTextFieldCaminhoArquivoAutoTef() {
        return textFieldCaminhoArquivoAutoTef;
    }

    public static TextField getTextFieldCnpjGarmeroSitef() {
        return textFieldCnpjGarmeroSitef;
    }

    public static TextField getTextFieldCodigoDaLojaSitef() {
        return textFieldCodigoDaLojaSitef;
    }

    public static TextField getTextFieldCnpjCredenciadoraStone() {
        return textFieldCnpjCredenciadoraStone;
    }

    public static TextField getTextFieldCodigoIntegracao() {
        return textFieldCodigoIntegracao;
    }

    public static TextField getTextFieldNumeroTerminalPinPadSitef() {
        return textFieldNumeroTerminalPinPadSitef;
    }

    public static CheckBox getCheckBoxUsaPixSitef() {
        return checkBoxUsaPixSitef;
    }

    public static Label getLabelAlertaCaminhoArquivoStone() {
        return labelAlertaCaminhoArquivoStone;
    }

    public static Label getLabelAlertaCnpjStone() {
        return labelAlertaCnpjStone;
    }

    public static Label getLabelAlertaCodigoIntegracaoStone() {
        return labelAlertaCodigoIntegracaoStone;
    }

    public static Label getLabelAlertaCodigoLojaSitef() {
        return labelAlertaCodigoLojaSitef;
    }

    public static Label getLabelAlertaNumeroTerminalSitef() {
        return labelAlertaNumeroTerminalSitef;
    }

    public static Label getLabelAlertaPortaUSBStone() {
        return labelAlertaPortaUSBStone;
    }

    public static Label getLabelAlertaPortaUsbSitef() {
        return labelAlertaPortaUsbSitef;
    }

    /**
     * Closes the pop-up without saving, so edits left in the fields are not written anywhere.
     */
    @FXML
    public void fecharPopUp() {

        PopUpController.fecharPopUp();

    }

    /**
     * Handler for the tabSitef save button, running on the FX thread. Validation and the file
     * write happen here; a worker thread then starts the pinpad so the UI is not held while
     * waiting for it.
     */
    @FXML
    public void salvarConfiguracoesSiTef() {

        try {

            // The loading overlay is queued rather than shown directly, so it appears only once
            // the FX thread is free again. The branches below queue showLoad(false) to hide it.
            Platform.runLater(() -> App.showLoad(true));
            // The static flag follows the checkbox before validation, so it changes even when
            // validation then fails and nothing is written to the file.
            DadosConfiguracoes.setUsaTEF(getCheckBoxHabilitarUsoTEF().isSelected());
            if (getCheckBoxHabilitarUsoTEF().isSelected()) {
                if (validaCamposConfiguracaoSitef()) {

                    JSONObject objConfig = repositorio.carregarConfiguracoes();

                    // Takes the first character of the chosen item as its number: "2 - Parcelado
                    // Estabelecimento" gives "2", then 2. Every item built by
                    // setandoDadosCbbTipoParcelamento starts with a single digit.
                    DadosConfiguracoes.setTipoParcelamento(Integer.parseInt(getComboBoxTipoParcelamentoSitef().getValue().toString().substring(0, 1)));
                    DadosConfiguracoes.setParceiro("Sitef");
                    DadosConfiguracoes.setUsaPixIntegrado(getCheckBoxUsaPixSitef().isSelected());
                    DadosConfiguracoes.setCodigo_loja(getTextFieldCodigoDaLojaSitef().getText());
                    DadosConfiguracoes.setNumero_terminal_pinpad(getTextFieldNumeroTerminalPinPadSitef().getText());
                    DadosConfiguracoes.setCnpj_garmero(getTextFieldCnpjGarmeroSitef().getText());
                    // The entity tax id comes from the logged-in credentials, not from the form.
                    DadosConfiguracoes.setCnpj_entidade(CredenciaisUsuario.getEntidade_cnpj());
                    DadosConfiguracoes.setTefConfigurado(true);

                    // The tabSitef fields go at the top level, while tipoParcelamento and
                    // cnpj_credenciadora go in the nested configTEF object.
                    // carregarConfigAtuaisSitef reads them back from the same places.
                    objConfig.put("numero_terminal_pinpad", DadosConfiguracoes.getNumero_terminal_pinpad());
                    objConfig.put("parceiro", DadosConfiguracoes.getParceiro());
                    objConfig.put("cnpj_cliente", DadosConfiguracoes.getCnpj_entidade());
                    objConfig.put("configurado", DadosConfiguracoes.isTefConfigurado());
                    objConfig.put("usa_pix", DadosConfiguracoes.isUsaPixIntegrado());
                    objConfig.put("codigo_loja", DadosConfiguracoes.getCodigo_loja());
                    objConfig.put("usa_pix", DadosConfiguracoes.isUsaPixIntegrado());
                    objConfig.put("usaTEF", DadosConfiguracoes.isTEF());
                    objConfig.put("configurado", true);//está usando como TEFConfigurado
                    // getJSONObject throws JSONException when the file has no configTEF object.
                    // The outer catch then shows the generic error and logs it, after the static
                    // fields above have already changed.
                    JSONObject objConfigTef = objConfig.getJSONObject("configTEF");
                    objConfigTef.put("tipoParcelamento", DadosConfiguracoes.getTipoParcelamento());
                    objConfigTef.put("cnpj_credenciadora", DadosConfiguracoes.getCnpj_garmero());

                    // The settings are persisted before the pinpad starts, so a pinpad failure
                    // still leaves the new values in the file.
                    repositorio.salvarConfiguracoes(objConfig);
                    // Holds the calling FX thread for one second after the write, before the
                    // pinpad worker is started.
                    Thread.sleep(1000);

                    new Thread(() -> {

                        //launchPinpadTEF
                        Platform.runLater(() -> App.showLoad(false));
                        StartPinpad startPinpad = new StartPinpad();
                        // A true result means the pinpad started at once. False hands off to the
                        // polling loop below, which reads the success and cancel flags of this
                        // same StartPinpad instance.
                        boolean iniciarPinpadTEF = startPinpad.iniciarPinpadTEF();

                        if (iniciarPinpadTEF) {
                            // UI changes go back to the FX thread. An IOException from the screen
                            // reload is logged, and the pop-up stays closed.
                            Platform.runLater(() -> {
                                try {
                                    App.showAlert(Alert.AlertType.INFORMATION, "Sucesso", "TEF configurado com sucesso!");
                                    Platform.runLater(() -> App.showLoad(false));
                                    PopUpController.fecharPopUp();

                                    try {
                                        App.setRoot("views/configuracoes/Configuracoes");
                                        Platform.runLater(() -> App.showLoad(false));
                                    } catch (IOException ex2) {
                                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex2 + "\n"
                                                + "Rastro do Erro: " + Arrays.toString(ex2.getStackTrace()).replace(", ", ", \n"));
                                    }

                                } catch (Exception ex2) {
                                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex2 + "\n"
                                            + "Rastro do Erro: " + Arrays.toString(ex2.getStackTrace()).replace(", ", ", \n"));
                                }
                            });
                        } else {

                            // aguarda o pinpad iniciar até o sucesso ou o cancelamento
                            do {

                                // Polls every five seconds. If success is already set at the top
                                // of a pass, the thread ends there. If success turns true during
                                // the sleep while cancel is false, the pass reports success and
                                // reloads the settings screen.
                                if (startPinpad.isSucesso()) {
                                    return;
                                }

                                System.out.println("!startPinpad.isSucesso(): " + !startPinpad.isSucesso());
                                System.out.println("!startPinpad.isCancelar():  " + !startPinpad.isCancelar());

                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException ignored) {
                                }

                                // Reports success only when the pinpad succeeded and was not
                                // cancelled. The overlay change and the alert are queued to the FX
                                // thread.
                                if (startPinpad.isSucesso() && !startPinpad.isCancelar()) {
                                    try {
                                        System.out.println("startPinpad.isSucesso()");
                                        Platform.runLater(() -> {
                                            App.showLoad(false);
                                            App.showAlert(Alert.AlertType.INFORMATION, "Sucesso", "TEF configurado com sucesso!");
                                        });
                                        PopUpController.fecharPopUp();

                                        Platform.runLater(() -> App.showLoad(false));

                                        App.setRoot("views/configuracoes/Configuracoes");
                                        return;

                                    } catch (Exception ex2) {
                                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex2 + "\n"
                                                + "Rastro do Erro: " + Arrays.toString(ex2.getStackTrace()).replace(", ", ", \n"));
                                    }
                                }

                            } while (startPinpad.isSucesso() || !startPinpad.isCancelar());

                            // Reached once the loop condition fails, which happens when cancel is
                            // set and success is not. The overlay is hidden, no alert is shown,
                            // and the pop-up stays open.
                            System.out.println("tartPinpad.isCancelar()");
                            App.showLoad(false);

                        }

                    }).start();

                } else {

                    // Validation failed. The alert labels set by validaCamposConfiguracaoSitef
                    // mark the missing fields, and nothing is written to the file.
                    Platform.runLater(() -> App.showLoad(false));
                    App.showAlert(Alert.AlertType.INFORMATION, "", "Preencha todos os campos obrigatórios.");

                }
            } else {

                // The checkbox is cleared, so nothing on the tab is validated and only usaTEF is
                // turned off.
                desabilitarTEF();

            }

        } catch (Exception ex) {

            // Any exception thrown on the FX-thread part of the save lands here, including a
            // missing configTEF object. Failures inside the worker thread are handled in the
            // worker.
            Platform.runLater(() -> {
                App.showLoad(false);
                App.showAlert(Alert.AlertType.ERROR, "Atenção!", "Não foi possível salvar as configurações do TEF.");
            });
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));

        }

    }

    /**
     * Turns TEF off without touching the other saved fields. Only the usaTEF key is rewritten, so
     * the partner settings stay in the file for carregarConfigAtuaisSitef and carregarConfigSTONE
     * to show later.
     */
    private void desabilitarTEF() {

        try {

            JSONObject objConfig = repositorio.carregarConfiguracoes();
            objConfig.put("usaTEF", false);

            repositorio.salvarConfiguracoes(objConfig);
            DadosConfiguracoes.setUsaTEF(false);

            Platform.runLater(() -> {
                App.showLoad(false);
                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso", "TEF desabilitado com sucesso!");

                // getLabelTEFConfigurado is a static getter on the settings screen. Because both
                // callers run on the FX thread, this queued update runs after the method returns,
                // which is after the setRoot call below.
                ConfiguracoesController.getLabelTEFConfigurado().setText("TEF DESABILITADO");
                ConfiguracoesController.getLabelTEFConfigurado().setStyle("-fx-text-fill:red;");
            });

            PopUpController.fecharPopUp();

            try {
                Platform.runLater(() -> App.showLoad(false));
                App.setRoot("views/configuracoes/Configuracoes");
            } catch (IOException ex2) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex2 + "\n"
                        + "Rastro do Erro: " + Arrays.toString(ex2.getStackTrace()).replace(", ", ", \n"));
            }

        } catch (Exception ex) {
            // Failures such as an unreadable settings file are only logged; no alert is shown.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }

    }

    /**
     * FXML entry point for the tabStone save button. It only delegates, so funcaoButtonSalvarStone
     * can also be called directly.
     */
    @FXML
    public void salvarStone() {

        funcaoButtonSalvarStone();

    }

    /**
     * Saves the tabStone settings. The FX-thread part builds a fresh configTEF and validates the
     * form. A worker thread then starts the local pinpad service and activates the pinpad, and
     * only when the reply carries code 200 does it write the settings and reload the screen.
     */
    @FXML
    public void funcaoButtonSalvarStone() {

        try {

            Platform.runLater(() -> App.showLoad(true));

            if (getCheckBoxHabilitarUsoTEF().isSelected()) {

                JSONObject objConf = repositorio.carregarConfiguracoes();

                String stoneCode = getTextFieldCodigoIntegracao().getText().trim();
                String path = getTextFieldCaminhoArquivoAutoTef().getText().trim();
                // Stays empty unless the chosen port is found among the ports detected again
                // below.
                String connectionName = "";
                String partnerName = "Acme";
                String PinpadMainLabel = "Acme PDV";
                int tipoParcelamento = Integer.parseInt(getComboBoxTipoParcelamentoStone().getValue().toString().substring(0, 1));
                // Built from scratch and later put over the whole configTEF key. On a successful
                // save, any key the file held there that is not set here is dropped.
                JSONObject configTEF = new JSONObject();

                configTEF.put("stoneCode", stoneCode);
                configTEF.put("path", path);
                configTEF.put("partnerName", partnerName);
                configTEF.put("PinpadMainLabel", PinpadMainLabel);
                configTEF.put("connectionName", "");//Serial port name "COM1"
                configTEF.put("nome_pimpad", "");
                configTEF.put("tipoParcelamento", tipoParcelamento);
                configTEF.put("usaTEF", DadosConfiguracoes.isTEF());

                // The combo shows SerialPort.toString() text, so the ports are listed again and
                // matched on that text to recover the system port name. With "Selecione" chosen
                // nothing matches and both port keys stay empty; if two ports share the same
                // display text, the last match wins.
                SerialPort[] comPort = utilitario.detectaPortasUSB();
                for (SerialPort p : comPort) {

                    if (getComboBoxPortaUsbStone().getValue().equals(p.toString())) {
                        connectionName = p.getSystemPortName();
                        configTEF.put("connectionName", p.getSystemPortName());
                        configTEF.put("nome_pimpad", p.toString());
                    }

                }

                // Validation runs after the object is built. When it fails, nothing is sent or
                // saved.
                if (validaCamposConfiguracaoTEF()) {

                    String cnpj_credenciadora = getTextFieldCnpjCredenciadoraStone().getText().trim();
                    configTEF.put("cnpj_credenciadora", cnpj_credenciadora);
                    // The activation request is built now, on the FX thread, from the values
                    // captured above; the worker only sends it.
                    JSONObject objEnviar = new Activate(stoneCode, connectionName, partnerName, PinpadMainLabel).prepararObjetoStartPinpad();

                    new Thread(() -> {

                        try {

                            ComunicacaoPinpad com = new ComunicacaoPinpad();
                            new Commands();
                            // Starts the service from the file path typed in the form, then waits
                            // three seconds before posting the activation request.
                            Commands.startServerWinCMD(path);
                            Thread.sleep(3000);
                            String postActivate = com.postActivate(objEnviar);
                            // The reply is parsed twice: the outer object carries an int code and
                            // a response string that itself holds JSON. A response that is not
                            // valid JSON throws and is reported through the catch below.
                            JSONObject objRetornoStartPinpad = new JSONObject(postActivate);
                            JSONObject objStartPinpad = new JSONObject(objRetornoStartPinpad.getString("response"));

                            int StatusCode = objRetornoStartPinpad.getInt("code");

                            System.out.println();
                            System.out.println("retorno: " + objStartPinpad);
                            System.out.println("objRetornoStartPinpad: " + objRetornoStartPinpad);
                            System.out.println("StatusCode: " + StatusCode);
                            System.out.println();
                            // Any code other than 200 shows the service message and returns here,
                            // so the file, the static settings and the open pop-up stay as they
                            // were.
                            if (StatusCode != 200) {
                                String displayMessageAux = " Não foi possível iniciar o PINPAD. ";
                                // The message key depends on the mode: "Message" when
                                // EmProducao.isPRODUCAO() is true, "message" otherwise. optString
                                // gives an empty string when the key is absent.
                                String displayMessage = objStartPinpad.optString(EmProducao.isPRODUCAO() ? "Message" : "message");
                                System.out.println("displayMessage: " + displayMessage);
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.INFORMATION, "Cod Status " + StatusCode, displayMessageAux + " \n" + displayMessage);
                                });
                                return;
                            }

                            // The activation time from the reply is kept in configTEF; when the
                            // started key is absent, an empty string is stored.
                            String dataHoraStart = objStartPinpad.optString("started");
                            configTEF.put("started", dataHoraStart);

                            // This path writes statusTEF and usaTEF as true, the partner name,
                            // configurado as true and the new configTEF, all into the object
                            // loaded before validation.
                            objConf.put("statusTEF", true);
                            objConf.put("usaTEF", true);
                            objConf.put("configTEF", configTEF);
                            objConf.put("parceiro", "Stone");
                            objConf.put("configurado", true);

                            System.out.println("tipoParcelamento STONE: " + tipoParcelamento);

                            //popular objeto para uso na abertura do Start Pinpad.
                            DadosConfiguracoes.setTipoParcelamento(tipoParcelamento);
                            DadosConfiguracoes.setUsaTEF(true);
                            DadosConfiguracoes.setConfigTEF(configTEF);
                            DadosConfiguracoes.setCnpj_credenciadora(cnpj_credenciadora);
                            DadosConfiguracoes.setParceiro("Stone");
                            // Pix integration is switched off for this partner, and the fixed
                            // cnpj_garmero value replaces whatever the tabSitef save stored.
                            DadosConfiguracoes.setUsaPixIntegrado(false);
                            DadosConfiguracoes.setCnpj_garmero("00.000.000/0001-00");
                            DadosConfiguracoes.setCnpj_entidade(CredenciaisUsuario.getEntidade_cnpj());
                            DadosConfiguracoes.setTefConfigurado(true);

                            repositorio.salvarConfiguracoes(objConf); // antes de reabrir a tela, que lê o arquivo
                            PopUpController.fecharPopUp();

                            try {
                                Platform.runLater(() -> App.showLoad(false));
                                App.setRoot("views/configuracoes/Configuracoes");
                            } catch (IOException ex1) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\n"
                                        + "Rastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                            }

                        } catch (Exception ex1) {

                            // Any exception in the worker, such as a JSON parsing failure, shows
                            // the generic error and is logged. If it happens before
                            // salvarConfiguracoes, the file keeps its previous content.
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.ERROR, "Atenção!", "Não foi possível salvar as configurações do TEF.");
                            });
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\n"
                                    + "Rastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));

                        }
                    }).start();

                } else {
                    // Only hiding the overlay is queued; the alert is shown directly because this
                    // branch runs on the FX thread.
                    Platform.runLater(() -> App.showLoad(false));
                    App.showAlert(Alert.AlertType.INFORMATION, "", "Preencha todos os campos obrigatórios.");
                }
            } else {

                // The checkbox is cleared. As on the other tab, only usaTEF is switched off.
                Platform.runLater(() -> App.showLoad(false));
                desabilitarTEF();

            }

        } catch (Exception ex) {
            // Errors raised before the worker starts, such as an unreadable settings file, hide
            // the overlay and are only logged, with no alert.
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));

        }

    }

    /**
     * Checks every required tabStone field without stopping at the first failure, so all alert
     * labels are updated in one pass. Each failing check shows its label and adds one to erros,
     * and each passing check hides it. Returns true only when erros stays 0.
     */
    public boolean validaCamposConfiguracaoTEF() {

        int erros = 0;

        // "Selecione" is the placeholder item added when the port count is not exactly one, and
        // keeping it counts as a missing port.
        if (getComboBoxPortaUsbStone().getValue().equals("Selecione")) {
            getLabelAlertaPortaUSBStone().setVisible(true);
            erros++;
        } else {
            getLabelAlertaPortaUSBStone().setVisible(false);
        }

        if (getTextFieldCaminhoArquivoAutoTef().getText().trim().isEmpty()) {
            getLabelAlertaCaminhoArquivoStone().setVisible(true);
            erros++;
        } else {
            getLabelAlertaCaminhoArquivoStone().setVisible(false);
        }

        if (getTextFieldCodigoIntegracao().getText().trim().isEmpty()) {
            getLabelAlertaCodigoIntegracaoStone().setVisible(true);
            erros++;
        } else {
            getLabelAlertaCodigoIntegracaoStone().setVisible(false);
        }

        // Punctuation is stripped first, so "12.345.678/0001-90" is checked as "12345678000190".
        // An empty result or a failed validaCPFouCNPJ check flags the field.
        String cnpj_credenciadora = Utils.removerCaracteresNaoNumericos(getTextFieldCnpjCredenciadoraStone().getText().trim());
        boolean CNPJehValido = Utils.validaCPFouCNPJ(cnpj_credenciadora);
        if (cnpj_credenciadora.isEmpty() || !CNPJehValido) {
            getLabelAlertaCnpjStone().setVisible(true);
            erros++;
        } else {
            getLabelAlertaCnpjStone().setVisible(false);
        }

        return erros == 0;

    }

    /**
     * Same single-pass pattern for the tabSitef form: the port, terminal number and store code are
     * required. The CNPJ field and the Pix checkbox are not checked.
     */
    public boolean validaCamposConfiguracaoSitef() {

        int erros = 0;

        if (getComboBoxPortaUsbSitef().getValue().equals("Selecione")) {

            getLabelAlertaPortaUsbSitef().setVisible(true);
            erros++;

        } else {

            getLabelAlertaPortaUsbSitef().setVisible(false);
        }

        if (getTextFieldNumeroTerminalPinPadSitef().getText().trim().isEmpty()) {

            getLabelAlertaNumeroTerminalSitef().setVisible(true);
            erros++;

        } else {

            getLabelAlertaNumeroTerminalSitef().setVisible(false);
        }

        if (getTextFieldCodigoDaLojaSitef().getText().trim().isEmpty()) {

            getLabelAlertaCodigoLojaSitef().setVisible(true);
            erros++;

        } else {
            getLabelAlertaCodigoLojaSitef().setVisible(false);
        }

        return erros == 0;

    }

    /**
     * Fills the tabSitef form from the settings file. The file read and the configTEF lookup sit
     * inside the try. The key reads run later in the queued Runnable on the FX thread, so a
     * missing key throws there, outside this catch.
     */
    public void carregarConfigAtuaisSitef() {

        try {

            JSONObject objConfigAtual = repositorio.carregarConfiguracoes();

            JSONObject objConfigTEF = objConfigAtual.getJSONObject("configTEF");

            Platform.runLater(() -> {

                getTextFieldCodigoDaLojaSitef().setText(objConfigAtual.getString("codigo_loja"));
                getTextFieldNumeroTerminalPinPadSitef().setText(objConfigAtual.getString("numero_terminal_pinpad"));
                getCheckBoxUsaPixSitef().setSelected(objConfigAtual.getBoolean("usa_pix"));
                // Saved numbers start at 1 and list indexes at 0, so a saved 3 selects
                // items.get(2), "3 - Parcelado Cliente". This relies on the Runnable from
                // setandoDadosCbbTipoParcelamento having been queued earlier, so the three items
                // already exist.
                getComboBoxTipoParcelamentoSitef().setValue(getComboBoxTipoParcelamentoSitef().getItems().get(objConfigTEF.getInt("tipoParcelamento") - 1));
                System.out.println("bjConfigAtual.getBoolean(\"usaTEF\"): " + objConfigAtual.getBoolean("usaTEF"));
                // Restores the master switch from the usaTEF key, which both tabs share.
                getCheckBoxHabilitarUsoTEF().setSelected(objConfigAtual.getBoolean("usaTEF"));

            });

        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Rebuilds the tabSitef port list on the FX thread and returns true at once, before the list
     * is filled. Callers get no signal about which ports were found.
     */
    public boolean setandoDadosCbbUSB() {

        Platform.runLater(() -> {

            getComboBoxPortaUsbSitef().getItems().clear();

            SerialPort[] comPort = utilitario.detectaPortasUSB();

            // A single port is listed without the placeholder, so get(0) preselects it. With zero
            // or several ports, "Selecione" comes first and is the default. The list is therefore
            // never empty, so get(0) below always finds an item.
            if (comPort.length != 1) {
                getComboBoxPortaUsbSitef().getItems().add("Selecione");
            }

            for (SerialPort p : comPort) {
                getComboBoxPortaUsbSitef().getItems().add(p.toString());
            }

            getComboBoxPortaUsbSitef().setValue(getComboBoxPortaUsbSitef().getItems().get(0));

        });

        return true;
    }

    /**
     * Fixed installment options. The save handler and the load step both depend on item N sitting
     * at index N-1 and starting with the digit N.
     */
    public boolean setandoDadosCbbTipoParcelamento() {

        Platform.runLater(() -> {
            getComboBoxTipoParcelamentoSitef().getItems().clear();
            getComboBoxTipoParcelamentoSitef().getItems().add("1 - Sem Parcelamento");
            getComboBoxTipoParcelamentoSitef().getItems().add("2 - Parcelado Estabelecimento");
            getComboBoxTipoParcelamentoSitef().getItems().add("3 - Parcelado Cliente");
            getComboBoxTipoParcelamentoSitef().setValue(getComboBoxTipoParcelamentoSitef().getItems().get(0));

        });

        return true;
    }

    /**
     * Fills the tabStone form from configTEF. Missing text keys fall back to empty strings through
     * optString, but tipoParcelamento must be present. getInt runs in the queued Runnable, so a
     * failure there is not caught by the catch below.
     */
    public void carregarConfigSTONE() {
        try {

            // Queues another rebuild of the tabSitef port list ahead of the Runnable below.
            setandoDadosCbbUSB();

            JSONObject objConf = repositorio.carregarConfiguracoes();
            JSONObject configTEF = objConf.getJSONObject("configTEF");

            Platform.runLater(() -> {
                getTextFieldCodigoIntegracao().setText(configTEF.optString("stoneCode"));
                getTextFieldCaminhoArquivoAutoTef().setText(configTEF.optString("path"));
                getTextFieldCnpjCredenciadoraStone().setText(configTEF.optString("cnpj_credenciadora", ""));
                getComboBoxTipoParcelamentoStone().setValue(getComboBoxTipoParcelamentoStone().getItems().get(configTEF.getInt("tipoParcelamento") - 1));

                // nome_pimpad holds the SerialPort.toString() text saved by
                // funcaoButtonSalvarStone, so it is compared with the displayed items. When it
                // does not match, the default left by setandoDadosCbbUSBSTone stays.
                if (getComboBoxPortaUsbStone().getItems().contains(configTEF.optString("nome_pimpad"))) { // a porta salva, se ainda existir
                    getComboBoxPortaUsbStone().setValue(getComboBoxPortaUsbStone().getItems().get(getComboBoxPortaUsbStone().getItems().indexOf(configTEF.optString("nome_pimpad"))));
                }

            });

        } catch (Exception ex) {
            // Logged with gravaErro, while the other handlers in this class use
            // gravaErroSemOpcaoDeEnviarEmail.
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Same rebuild as setandoDadosCbbUSB, applied to the tabStone port list, plus a warning when
     * no port is detected.
     */
    public boolean setandoDadosCbbUSBSTone() {

        Platform.runLater(() -> {
            getComboBoxPortaUsbStone().getItems().clear();
            SerialPort[] comPort = utilitario.detectaPortasUSB();
            if (comPort.length != 1) {
                getComboBoxPortaUsbStone().getItems().add("Selecione");
            }
            if (comPort.length == 0) {
                // With no port, the list holds only "Selecione". The alert is queued once more, so
                // it opens after this Runnable has finished filling the list.
                Platform.runLater(() -> {
                    App.showAlert(Alert.AlertType.ERROR, "Atenção!", "Nenhum PindPad encontrado. Verifique se o PindPad esta conectado corretamente.");
                });
            }

            for (SerialPort p : comPort) {
                getComboBoxPortaUsbStone().getItems().add(p.toString());
            }

            getComboBoxPortaUsbStone().setValue(getComboBoxPortaUsbStone().getItems().get(0));
        });

        return true;

    }

    /**
     * Mirror of setandoDadosCbbTipoParcelamento for the tabStone combo. funcaoButtonSalvarStone
     * and carregarConfigSTONE rely on the same digit-to-index layout.
     */
    public boolean setandoDadosCbbTipoParcelamentoStone() {

        Platform.runLater(() -> {
            getComboBoxTipoParcelamentoStone().getItems().clear();
            getComboBoxTipoParcelamentoStone().getItems().add("1 - Sem Parcelamento");
            getComboBoxTipoParcelamentoStone().getItems().add("2 - Parcelado Estabelecimento");
            getComboBoxTipoParcelamentoStone().getItems().add("3 - Parcelado Cliente");
            getComboBoxTipoParcelamentoStone().setValue(getComboBoxTipoParcelamentoStone().getItems().get(0));
        });

        return true;

    }

}
