/*
 * JavaFX entry point for the PDV. It also holds the one main window that the rest of the program
 * reaches through static helpers. start() starts the shared schedule, then in production blocks on
 * a version check that can launch an updater jar and shut down. Only after that does it build the
 * undecorated Login scene and publish the stage. After start() has run, other code swaps screens
 * with setRoot(), registers shortcuts on the same scene, and shows loading/background overlays,
 * styled alerts and a modal PIX QR-code popup whose print button rebuilds the QR PDF from
 * configuration. Every shutdown ends in finalizarSistemaEPinpadTEF(), which stops the TEF server
 * for the "stone" partner, cancels the schedule and calls Platform.exit().
 */
package br.com.garmero.pdv;

import br.com.garmero.pdv.AutoTEF.Agendamento;
import br.com.garmero.pdv.AutoTEF.Commands;
import br.com.garmero.pdv.AutoTEF.StartPinpad;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.commons.TelaBackgroundController;
import br.com.garmero.pdv.commons.TelaLoadingController;
import br.com.garmero.pdv.commons.TopBarController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.EmProducao;
import br.com.garmero.pdv.utils.GeraQRCode;
import br.com.garmero.pdv.utils.GerarPDF;
import br.com.garmero.pdv.utils.GerarPIX;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;

import com.google.zxing.WriterException;

import jakarta.xml.bind.DatatypeConverter;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Classe principal da aplicação GarmeroPDV. Esta classe estende a classe
 * Application da biblioteca JavaFX e serve como ponto de entrada para a
 * inicialização da interface gráfica do usuário.
 *
 */
public class App extends Application {

    /**
     * The single main scene, created in start(). setRoot() only replaces its root, so accelerators
     * and handlers added to it persist across screens. Until start() runs it is null, and
     * getScene()-based helpers such as refresh() or setAtalhoComALT() would throw
     * NullPointerException.
     */
    private static Scene scene;
    private static Scene scenePop;
    /**
     * Assigned in start() only after the stage is shown. It is the owner passed to the loading and
     * background overlays and the target of the close-request handler set in atalhosTopBar().
     */
    private static Stage stage;
    /**
     * Starts as true and is only read and written through its accessor pair in this class.
     */
    private static boolean primeiraExecucao = true;

    // AutoTEF
    private static final Agendamento agendamento = new Agendamento();
    /**
     * Defaults to false. startPinpad() returns whatever value it holds right after starting the
     * pinpad, so that result is true only if setStatusPinPad(true) has already been called by
     * then.
     */
    private static boolean statusPinPad = false;


    //Variaveis Pop Mensagem para exibir QRCO PIX
    private static Stage popUpStage;


    // Variaveis para o estilo do buttom do Alert
    private static final String CSS_BUTTOM_OK = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1);"
        + " -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";
    /**
     * Same look as CSS_BUTTOM_OK, applied to YES buttons. NO swaps to a white fill with teal text,
     * and CANCEL uses a red fill.
     */
    private static final String CSS_BUTTOM_YES = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1);"
        + " -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";
    private static final String CSS_BUTTOM_NO = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1);"
        + " -fx-background-color: white; -fx-text-fill: #3bafad; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";
    private static final String CSS_BUTTOM_CANCEL = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1);"
        + " -fx-background-color: red; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";

    public static void setStatusPinPad(boolean statusPinPad) {
        App.statusPinPad = statusPinPad;
    }

    public static boolean isStatusPinPad() {
        return statusPinPad;
    }

    public static boolean isPrimeiraExecucao() {
        return primeiraExecucao;
    }

    public static void setPrimeiraExecucao(boolean isPrimeiraExecucao) {
        primeiraExecucao = isPrimeiraExecucao;
    }

    public static javafx.stage.Stage getStage() {
        return stage;
    }

    private static void setStage(javafx.stage.Stage aStage) {
        stage = aStage;
    }

    /**
     * Builds a throwaway App instance only to reach the instance shutdown method. This works
     * because that method touches only static state and configuration files, not fields of the
     * launched instance.
     */
    public static void sair() {
        new App().finalizarSistemaEPinpadTEF();
    }

    /**
     * Starts the pinpad, then starts the shared schedule again, and reports statusPinPad as read
     * immediately afterwards.
     */
    private boolean startPinpad() {
        new StartPinpad().iniciarPinpadTEF();
        agendamento.iniciarAgendamento();
        return statusPinPad;
    }

    public static Scene getScene() {
        return scene;
    }

    public static Scene getScenePop() {
        return scenePop;
    }

    public static void setScenePop(Scene aScenePop) {
        scenePop = aScenePop;
    }

    /**
     * Forces a layout pass on the current root and asks for the next pulse, so changes are drawn
     * even when nothing else in the scene triggers a repaint.
     */
    public static void refresh() {
        getScene().getRoot().requestLayout();
        Platform.requestNextPulse();
    }

    /**
     * Maps Alt+key to firing the button on the main scene. The accelerator map is keyed by
     * combination, so registering the same key again replaces the earlier button. atalhosTopBar()
     * uses this for Alt+F4.
     */
    public static void setAtalhoComALT(Button button, KeyCode keyCode) {
        KeyCombination keyCombination = new KeyCodeCombination(keyCode, KeyCombination.ALT_DOWN);
        Runnable runnable = button::fire;
        getScene().getAccelerators().put(keyCombination, runnable);
    }

    /**
     * Same as setAtalhoComALT() but with Ctrl as the modifier; repeated registrations of one key
     * keep only the last button.
     */
    public static void setAtalhoComCTRL(Button button, KeyCode keyCode) {
        KeyCombination keyCombination = new KeyCodeCombination(keyCode, KeyCombination.CONTROL_DOWN);
        Runnable runnable = button::fire;
        getScene().getAccelerators().put(keyCombination, runnable);
    }

    /**
     * F1, F10 and F11 are bound with no modifier. Each method reference evaluates getButtonXxx()
     * now and captures that button instance, so if the top bar is later rebuilt with new buttons,
     * these keys still fire the old ones until this method runs again. Needs getStage() to be set,
     * so it must run after start().
     */
    public static void atalhosTopBar() {
        getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F1), TopBarController.getButtonQuestion()::fire);
        getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F10), TopBarController.getButtonMinimize()::fire);
        getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F11), TopBarController.getButtonMaximize()::fire);
        setAtalhoComALT(TopBarController.getButtonClose(), KeyCode.F4);

        // Impedir que o JavaFX encerre sozinho ao fechar a última janela
        Platform.setImplicitExit(false);

        // Adicionar um evento de fechamento para a janela
        getStage().setOnCloseRequest(event -> {
            event.consume(); // Impedir que a janela feche diretamente
            TopBarController.getButtonClose().fire();
        });

    }

    /**
     * Reads the saved configuration. Only when the partner is "stone", compared
     * case-insensitively, and statusTEF is true does it stop the TEF server and persist
     * statusTEF=false. Other partners do nothing here. A missing "parceiro" key makes getString
     * throw; that is logged through gravaErroEEnviaEmail, and the finally block still cancels the
     * schedule and exits.
     */
    public void finalizarSistemaEPinpadTEF() {
        try {
            JSONObject objConf = new RepositorioArquivos().carregarConfiguracoes();
            // A missing key counts as TEF not running, so the stop command is skipped.
            boolean statusTEF = objConf.optBoolean("statusTEF", false);
            String parceiro = objConf.getString("parceiro").toLowerCase();

            switch (parceiro) {
                case "stone":
                    if (statusTEF) {
                        Commands.finalizarServer();

                        // The flag is saved back only after finalizarServer() returns, so a
                        // failure there leaves statusTEF true in the file.
                        objConf.put("statusTEF", false);
                        new RepositorioArquivos().salvarConfiguracoes(objConf);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroEEnviaEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } finally {
            agendamento.cancelarAgendamento();
            Platform.exit();
        }

    }

    /**
     * Runs on the FX thread. The version check runs on its own thread, but join() makes start wait
     * for it, so the login window appears only after atualizar() returns. An interrupt while
     * waiting is swallowed and startup continues. In production with a newer remote version, the
     * updater launch and App.sair() run on a further, unjoined thread, so the login window may
     * still appear while shutdown is under way.
     */
    @Override
    public void start(Stage stage) throws IOException {
        agendamento.iniciarAgendamento(); // sincronização diária dos serviços (04:01), antes da verificação de versão, que pode encerrar o programa
        if (EmProducao.isPRODUCAO()) {
            Thread thread = new Thread(() -> atualizar());
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        System.out.println("EmProducao.isPRODUCAO(): " + EmProducao.isPRODUCAO());
        System.out.println("EmProducao.getVERSION(): " + EmProducao.getVERSION());
        // initStyle must be called before the stage is first shown, which is why it precedes
        // stage.show().
        stage.initStyle(StageStyle.UNDECORATED);
        // Login.fxml is loaded into a 380x320 scene; later screens keep this scene object and
        // change only its root.
        scene = new Scene(loadFXML("Login"), 380, 320);
        // Alt+F4 is consumed here and handled by fecharTela() on a new TopBarController instance,
        // not on one loaded from FXML.
        scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.isAltDown() && event.getCode() == KeyCode.F4) {
                event.consume(); // Impede o fechamento da janela
                // Adiciona a função de fechar a janela ao evento de pressionar Alt + F4
                System.out.println("Função chamada!");
                new TopBarController().fecharTela();
            }
        });

        stage.setScene(scene);
        stage.show();
        // Published only after show(), so static helpers reading getStage() see the stage only
        // from this point on.
        setStage(stage);

        TopBarController.centerStage(); // Centraliza a tela da aplicação.
        Utilitarios.defineIconDesktop(stage);

    }

    /**
     * Swaps screens inside the same scene, so the window size, accelerators and key handlers stay
     * attached. For example, setRoot("Login") loads Login.fxml again.
     */
    public static void setRoot(String fxml) throws IOException {
        scene.setRoot(loadFXML(fxml));
    }

    /**
     * The name is resolved relative to App's package with ".fxml" appended. If no such resource
     * exists, getResource returns null and load() fails.
     */
    private static Parent loadFXML(String fxml) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(App.class.getResource(fxml + ".fxml"));
        return fxmlLoader.load();
    }

    /**
     * Shows the loading overlay at the default size of 115, or hides it when exibir is false.
     */
    public static void showLoad(boolean exibir) {
        if (exibir) {
            TelaLoadingController.showLoading(stage, 115);
        } else {
            TelaLoadingController.hideLoading();
        }
    }

    /**
     * Same as the one-argument form, but the caller picks the overlay size.
     */
    public static void showLoad(boolean exibir, double preferedSize) {
        if (exibir) {
            TelaLoadingController.showLoading(stage, preferedSize);
        } else {
            TelaLoadingController.hideLoading();
        }
    }

    /**
     * Dims the main window behind modal content; showPopImagemQRCodePIX() turns it on and
     * fecharPopImagemQRCodePIX() turns it off.
     */
    public static void showBackground(boolean exibir) {
        if (exibir) {
            TelaBackgroundController.displayPopup(stage, 115);
        } else {
            TelaBackgroundController.hideDisplay();
        }
    }

    /**
     * Compares the remote version code with the local one as integers, after removing "v" and
     * every dot from EmProducao.getVERSION(). For example, local "v1.2.3" becomes 123, and a
     * remote "code" of "124" is greater, so the updater is launched. A response without "sucesso"
     * true does nothing. Any parse or network exception is written with gravaErro and startup
     * continues.
     */
    public static void atualizar() {
        try {
            ComunicacaoGarmero comunicacao = new ComunicacaoGarmero();
            String versao = comunicacao.getVersao();

            System.out.println("versao: " + versao);
            JSONObject retorno = new JSONObject(versao);
            if (retorno.getBoolean("sucesso")) {
                int versaoAtual = Integer.parseInt(retorno.getString("code"));
                int versaoAplicacao = Integer.parseInt(EmProducao.getVERSION().replace("v", "").replace(".", ""));
                System.out.println("versaoAtual: " + versaoAtual);
                System.out.println("versaoAplicacao: " + versaoAplicacao);
                if (versaoAtual > versaoAplicacao) {

                    System.out.println("precisa atualizar");
                    String caminhoDoArquivoLocalGarmeroUpdate = System.getProperty("file.separator")
                            + "GarmeroPDV" + System.getProperty("file.separator")
                            + "update.jar";
                    // Runs on its own thread so that atualizar(), and with it the join in start(),
                    // returns without waiting for the updater launch.
                    Thread thread = new Thread(() -> {
                        try {
                            ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", caminhoDoArquivoLocalGarmeroUpdate);
                            processBuilder.start();
                            System.out.println("Arquivo .jar executado com sucesso!");
                            // The current instance shuts down only after the updater process has
                            // been started. If starting it throws IOException, the failure is
                            // logged and the program keeps running.
                            App.sair();
                        } catch (IOException ex1) {
                            new RepositorioArquivos().gravaErro("Falha ao executar PDV após atualizar. " + "\n" + "Erro: " + ex1 + "\nRastro do Erro: "
                                    + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                        }
                    });
                    thread.start();
                }
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Falha ao atualizar PDV. " + "\n" + "Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * launch() creates the FX runtime and calls start() on the FX thread.
     */
    public static void main(String[] args) {
        launch();
    }

    /**
     * An empty string omits that button. All three texts give Yes/No/Cancel and a wider dialog.
     * Yes+Cancel, Yes+No, No+Cancel or Yes alone give exactly those buttons. Any other mix (only
     * No, only Cancel, or none) falls back to defaults chosen by alert type. A null text throws at
     * isEmpty(). The returned value is one of the ButtonType objects created here, not the
     * ButtonType.YES constant, so callers should test its getButtonData(). The result is null only
     * when showAndWait yields no value.
     */
    public static ButtonType showAlert(Alert.AlertType type, String title, String message, String yesButtonText, String noButtonText, String cancelButtonText) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        alert.getDialogPane().setStyle("-fx-background-color: white; -fx-padding: 3; -fx-font-size: 12; -fx-font-weight: bold;"
        );

        if (yesButtonText.isEmpty() || cancelButtonText.isEmpty() || noButtonText.isEmpty()) {
            if (!yesButtonText.isEmpty() && !cancelButtonText.isEmpty() && noButtonText.isEmpty()) {
                alert.getButtonTypes().setAll(
                        new ButtonType(yesButtonText, ButtonBar.ButtonData.YES),
                        new ButtonType(cancelButtonText, ButtonBar.ButtonData.CANCEL_CLOSE)
                );
            } else if (!yesButtonText.isEmpty() && cancelButtonText.isEmpty() && !noButtonText.isEmpty()) {
                alert.getButtonTypes().setAll(
                        new ButtonType(yesButtonText, ButtonBar.ButtonData.YES),
                        new ButtonType(noButtonText, ButtonBar.ButtonData.NO)
                );
            } else if (yesButtonText.isEmpty() && !cancelButtonText.isEmpty() && !noButtonText.isEmpty()) {
                alert.getButtonTypes().setAll(
                        new ButtonType(noButtonText, ButtonBar.ButtonData.NO),
                        new ButtonType(cancelButtonText, ButtonBar.ButtonData.CANCEL_CLOSE)
                );
            } else if (!yesButtonText.isEmpty() && cancelButtonText.isEmpty() && noButtonText.isEmpty()) {
                alert.getButtonTypes().setAll(
                        new ButtonType(yesButtonText, ButtonBar.ButtonData.YES)
                );
            } else {
                switch (type) {
                    case INFORMATION:
                        // Por padrão, um botão OK
                        alert.getButtonTypes().setAll(ButtonType.OK);
                        break;
                    case WARNING:
                        // Por padrão, um botão OK
                        alert.getButtonTypes().setAll(ButtonType.OK);
                        break;
                    case CONFIRMATION:
                        // Botões Sim e Não por padrão
                        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
                        break;
                    case ERROR:
                        // Por padrão, um botão OK
                        alert.getButtonTypes().setAll(ButtonType.OK);
                        break;
                    default:
                        // Tipo padrão, Sim, Não, Cancelar
                        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                        break;
                }
            }
        } else {

            alert.getButtonTypes().setAll(
                    new ButtonType(yesButtonText, ButtonBar.ButtonData.YES),
                    new ButtonType(noButtonText, ButtonBar.ButtonData.NO),
                    new ButtonType(cancelButtonText, ButtonBar.ButtonData.CANCEL_CLOSE)
            );
            // Width comes from the main scene, not the dialog: a 380-wide login scene gives 266,
            // and a 1000-wide scene asks for 700 but is capped at 450 by the max width.
            alert.getDialogPane().setPrefWidth(scene.getWidth() * 0.7);
            alert.getDialogPane().setMaxWidth(450);
        }

        // Since the close request is consumed, the dialog can end only through one of its buttons,
        // and result therefore normally holds the pressed button.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        // Bloqueie o fechamento do diálogo clicando no X
        stage.setOnCloseRequest(e -> e.consume());
        // Matches by ButtonData, so custom buttons get the themed look too: a custom CANCEL_CLOSE
        // button gets CSS_BUTTOM_CANCEL because ButtonType.CANCEL shares that data.
        Platform.runLater(() -> {
            applyButtonStyle1(alert, ButtonType.OK, CSS_BUTTOM_OK);
            applyButtonStyle1(alert, ButtonType.YES, CSS_BUTTOM_YES);
            applyButtonStyle1(alert, ButtonType.NO, CSS_BUTTOM_NO);
            applyButtonStyle1(alert, ButtonType.CANCEL, CSS_BUTTOM_CANCEL);
        });

        // Exibir o alerta e aguardar a resposta do usuário
        Optional<ButtonType> result = alert.showAndWait();

        // Processar a resposta 
        if (result.isPresent()) {
            return result.get();
        }
        return null;
    }

    /**
     * The buttons depend only on the alert type: OK for INFORMATION, WARNING and ERROR; Yes/No for
     * CONFIRMATION; Yes/No/Cancel otherwise. The padding and font are larger than in the
     * six-argument form.
     */
    public static ButtonType showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        alert.getDialogPane().setStyle("-fx-background-color: white; -fx-padding: 10; -fx-font-size: 14; -fx-font-weight: bold;");
        switch (type) {
            case INFORMATION:
                alert.getButtonTypes().setAll(ButtonType.OK);
                break;
            case WARNING:
                alert.getButtonTypes().setAll(ButtonType.OK);
                break;
            case CONFIRMATION:
                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
                break;
            case ERROR:
                alert.getButtonTypes().setAll(ButtonType.OK);
                break;
            default:
                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                break;
        }

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.setOnCloseRequest(e -> e.consume());

        // applyButtonStyle posts its own runLater, so each style is applied one further turn of
        // the event queue after this outer runnable.
        Platform.runLater(() -> {
            applyButtonStyle(alert, ButtonType.OK, CSS_BUTTOM_OK);
            applyButtonStyle(alert, ButtonType.YES, CSS_BUTTOM_YES);
            applyButtonStyle(alert, ButtonType.NO, CSS_BUTTOM_NO);
            applyButtonStyle(alert, ButtonType.CANCEL, CSS_BUTTOM_CANCEL);
        });
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            return result.get();
        }
        return null;
    }

    /**
     * Looks up the exact ButtonType constant. Types not present in the dialog, such as CANCEL in
     * an OK-only alert, return null and are skipped.
     */
    private static void applyButtonStyle(Alert alert, ButtonType buttonType, String style) {
        javafx.application.Platform.runLater(() -> {
            Button button = (Button) alert.getDialogPane().lookupButton(buttonType);
            if (button != null) {
                button.setStyle(style);
            }
        });
    }

    /**
     * Scans the dialog's buttons and styles the first one whose ButtonData equals that of
     * buttonType. That lets a custom "Confirmar" button with YES data receive the YES style. A
     * null alert is ignored.
     */
    private static void applyButtonStyle1(Alert alert, ButtonType buttonType, String style) {
        if (alert != null) {
            ButtonType[] buttonTypes = alert.getButtonTypes().toArray(new ButtonType[0]);
            for (ButtonType type : buttonTypes) {
                Button button = (Button) alert.getDialogPane().lookupButton(type);
                if (buttonType.getButtonData().equals(type.getButtonData()) && button != null) {
                    button.setStyle(style);
                    break;
                }
            }
        }
    }

    /**
     * Decodes standard Base64 text to bytes and hands them straight to the Image constructor.
     */
    private static Image decodeBase64ToImage(String base64Image) {
        byte[] imageBytes = DatatypeConverter.parseBase64Binary(base64Image);
        return new Image(new ByteArrayInputStream(imageBytes));
    }

    /**
     * Turns on the background overlay, then builds a modal undecorated 300x300 popup showing the
     * notice text, the QR image, and Print/Close buttons. Enter triggers Print and Esc triggers
     * Close. The stage is shown through runLater, so this method returns before the popup is
     * visible. Closing must go through fecharPopImagemQRCodePIX() so the background overlay is
     * removed along with it.
     */
    public static void showPopImagemQRCodePIX(String imgBase64QRCodePIX, String aviso) {
        showBackground(true);
        Label avisoLabel = new Label(aviso);
        Image image = decodeBase64ToImage(imgBase64QRCodePIX);
        // Criar uma nova instância de Stage para a pop-up
        popUpStage = new Stage();
        popUpStage.initModality(Modality.APPLICATION_MODAL); // Bloquear a janela principal quando a pop-up estiver em exibição
        popUpStage.setTitle("QR Code PIX");
        popUpStage.setResizable(false); // Impedir redimensionamento
        popUpStage.initStyle(StageStyle.UNDECORATED); // Remover botões de minimizar, maximizar e fechar

        // Criar uma nova cena com o conteúdo da pop-up
        ImageView imageView = new ImageView(image);
        Button imprimirButton = new Button("Imprimir");
        Button fecharButton = new Button("Fechar");
        // Closes through the shared helper so the background overlay is hidden as well.
        fecharButton.setOnAction(e -> fecharPopImagemQRCodePIX());

        // Printing does not reuse the displayed image; it regenerates the PIX data for the current
        // order.
        imprimirButton.setOnAction(e -> imprimirImagemQRCodePIX());

        // Layout para a pop-up
        VBox layout = new VBox(10); // Espaçamento de 10 pixels entre os elementos
        HBox layoutHbox = new HBox(15);

        // Estilo do botão Fechar
        String cssButtom = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1);"
                + " -fx-background-color: red; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";

        // Definir estilos diretamente nos botões
        fecharButton.setStyle(cssButtom);

        // Estilo do botão Imprimir
        String cssButtomImprimir = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1);"
                + " -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";

        // Definir estilos diretamente nos botões
        imprimirButton.setStyle(cssButtomImprimir);

        // Estilo do texto de aviso
        String cssLabel = "-fx-text-fill: black; -fx-font-size: 16; -fx-font-weight: bold;";

        avisoLabel.setStyle(cssLabel);

        // Definir atalhos de teclado
        imprimirButton.setDefaultButton(true); // ActionEvent é gerado quando "ENTER"
        fecharButton.setCancelButton(true); // ActionEvent quando "ESC"

        layoutHbox.getChildren().addAll(imprimirButton, fecharButton);

        layout.getChildren().addAll(avisoLabel, imageView, layoutHbox);
        layout.setAlignment(Pos.CENTER);
        layoutHbox.setAlignment(Pos.CENTER);
        // Configurar e exibir a cena da pop-up
        Scene popUpScene = new Scene(layout, 300, 300); // Tamanho inicial da janela
        String css = " -fx-border-color: black; -fx-border-width: 1px; -fx-background-color: white;"
                + " -fx-effect: dropshadow(three-pass-box, white, 10, 0, 0, 0);";
        popUpScene.getRoot().setStyle(css);

        // Setting the scene and blocking in showAndWait both happen inside one FX-thread runnable,
        // which waits in a nested event loop until the popup closes.
        Platform.runLater(() -> {
            popUpStage.setScene(popUpScene);
            popUpStage.showAndWait(); // showAndWait para aguardar até que a pop-up seja fechada   
        });
    }

    /**
     * Both steps run on the FX thread, so this may be called from any thread, for example after a
     * payment is confirmed elsewhere.
     */
    public static void fecharPopImagemQRCodePIX() {
        Platform.runLater(() -> {
            popUpStage.close();
            showBackground(false);
        });
    }

    /**
     * Prints the PDF pages on the 80 mm printer. Any exception, including one caused by a null
     * result from gerarPDF_QRCodePIX(), is logged through gravaErroSemOpcaoDeEnviarEmail.
     */
    private static void imprimirImagemQRCodePIX() {
        try {
            new Utilitarios().imprimir80mm(gerarPDF_QRCodePIX(), "Garmero PDV - QRCODE PIX");
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Rebuilds the PIX for DadosPedidoEmAndamento.getCodPedido() and returns its "pdf_qrcode"
     * array. When "sucesso" is false, it shows "mensagem" as a warning and returns null. If
     * obterQRCodePix() itself returns null, pix.getBoolean throws NullPointerException, which none
     * of these catches handle, so it propagates to imprimirImagemQRCodePIX().
     */
    private static JSONArray gerarPDF_QRCodePIX() {
        JSONArray pdfQrcode = null;
        try {

            JSONObject pix = App.obterQRCodePix(DadosPedidoEmAndamento.getCodPedido());

            boolean sucesso = pix.getBoolean("sucesso");
            String mensagem = pix.getString("mensagem");
            System.out.println("pix : " + pix);
            if (sucesso) {
                pdfQrcode = pix.getJSONArray("pdf_qrcode");
                return pdfQrcode;
            } else {
                showAlert(Alert.AlertType.WARNING, "Alerta", mensagem);
            }
        } catch (HeadlessException | JSONException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (IOException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (WriterException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return pdfQrcode;
    }

    /**
     * 
     * Método responsável por obter o código PIX e a imagem do QR code associado
     * a um número de pedido.
     * 
     * @param numeroPedido O número do pedido para o qual deseja obter o código PIX
     *                     e a imagem do QR code.
     * @return Um JSONObject contendo o código PIX, a imagem do QR code e o QR code
     *         para impressão.
     * @throws IOException     Se ocorrer um erro de E/S ao gerar a imagem do QR
     *                         code.
     * @throws WriterException Se ocorrer um erro ao gerar o QR code.
     */
    public static JSONObject obterQRCodePix(long numeroPedido) throws IOException, WriterException {
        // A PIX type of 0 means PIX is not configured and returns a failure result. Otherwise the
        // PIX line is built from the configured key, value, recipient name and city, with special
        // letters replaced, plus an identifier of "GarmeroPDV" followed by the order number (order
        // 1523 gives "GarmeroPDV1523"). Two QR images are made: one for the screen and a black one
        // that is turned into the printable PDF. On success the result carries codigo_pix,
        // imagem_qrcode and pdf_qrcode. Every exception is caught and logged, so callers get null
        // instead of the declared exceptions.
        int pix_tipo = DadosConfiguracoes.getTipo_pix();
        try {
            if (pix_tipo == 0) {
                JSONObject objRetorno = Utils.montarRetorno(false, "Verifique se existe uma configuração Pix valida para o PDV.");
                return objRetorno;
            }

            String pix_chave = DadosConfiguracoes.getChave_pix();
            String valor = DadosConfiguracoes.getValor();
            String recebedor = Utils.substituirLetrasEspeciais(DadosConfiguracoes.getEntidade_nome());
            String cidade = Utils.substituirLetrasEspeciais(DadosConfiguracoes.getEntidade_cidade());
            String linhaPix = new GerarPIX().GerarPIX(pix_tipo, pix_chave, valor, recebedor, cidade, "GarmeroPDV" + numeroPedido);
            String imagem_qrcode = GeraQRCode.gerarImagemQRCodeLogoGarmero(linhaPix);
            String imagem_qrcode_Pdf = GeraQRCode.gerarImagemQRCodeLogoGarmeroPreta(linhaPix);

            JSONArray pdf_qrcode = new JSONArray(new GerarPDF().imprimirQRCodeCupom(imagem_qrcode_Pdf));
            JSONObject objRetorno = Utils.montarRetorno(true, "Segue dados do pix.");
            objRetorno.put("codigo_pix", linhaPix);
            objRetorno.put("imagem_qrcode", imagem_qrcode);
            objRetorno.put("pdf_qrcode", pdf_qrcode);
            return objRetorno;
        } catch (JSONException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (WriterException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return null;
    }

}
