/*
 * Runs the login screen of a JavaFX point-of-sale client. On load it shows the version, fills a
 * saved email and any pending alert, and wires keyboard focus moves between the fields. The login
 * button reads the fields on the JavaFX thread, then calls LoginControllerEXE on a worker thread.
 * That thread sends every UI change back through Platform.runLater: the loading overlay, alerts
 * and the switch to the "Grupo" view. A masked PasswordField and a plain TextField hold the same
 * password, and exibirSenha copies the visible one into the hidden one before either is read or
 * swapped.
 */
package br.com.garmero.pdv;

import br.com.garmero.pdv.controllerEXE.LoginControllerEXE;
import br.com.garmero.pdv.services.conexao.EmProducao;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

import org.json.JSONObject;

public class LoginController implements Initializable {

    /**
     * Not read or written by any method of this class.
     */
    private static JSONObject objDadosLogin;

    //<editor-fold defaultstate="collapsed" desc="Campos">
    @FXML
    private Button IdButtonX;

    @FXML
    private Hyperlink idHyperLink;

    @FXML
    private Button idButtonEntrar;

    @FXML
    private CheckBox idButtonLembreDeMim;

    @FXML
    private Label idLabelAlerta;

    @FXML
    private TextField idTxtLogin, idTextLabelSenha;

    @FXML
    private PasswordField idTxtSenha;

    @FXML
    private ToggleButton idTgbMostrarSenha;

    @FXML
    private Label idLabelVersion;



    /**
     * Static, so a message set through setAlertaInicial before the screen loads is shown by
     * initialize; it is not reset after it is shown.
     */
    private static String alertaInicial = "";

    //</editor-fold>

    @Override
    public void initialize(URL url, ResourceBundle rb){
        idLabelVersion.setText(EmProducao.getVERSION());
        // Outside production the password field starts with a fixed development value; in
        // production it starts empty.
        idTxtSenha.setText(EmProducao.isPRODUCAO()? "" : "SENHA_DESENVOLVIMENTO");

        // Deferred until the scene is showing, so the request can take effect: a prefilled email
        // sends the cursor straight to the password.
        Platform.runLater(()->{
            if (idTxtLogin.getText().isBlank()) {
                idTxtLogin.requestFocus();
            } else {
                idTxtSenha.requestFocus();
            }
        });
        //eventoFocus
        idTxtLogin.focusedProperty().addListener((obs, oldVal, newVal) -> Platform.runLater(() -> {
            // Each time the login field gains focus, its key handler is replaced by one that moves
            // focus to the password field on ENTER.
            if (newVal) idTxtLogin.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    Platform.runLater(() -> idTxtSenha.requestFocus());
                    Platform.requestNextPulse();
                }
            });


        }));

        //evento do TAB
        idTxtLogin.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB){
                Platform.runLater(()->idTxtSenha.requestFocus());}

        });

        // TAB from the password goes to the remember-me box, and TAB from that box wraps back to
        // the login field.
        idTxtSenha.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(()->idButtonLembreDeMim.requestFocus());

            }
        });

        idButtonLembreDeMim.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB){
                Platform.runLater(()->idTxtLogin.requestFocus());}

        });



        // Runs after the handlers are set, so a saved email is in place before the deferred focus
        // choice above checks whether the field is blank.
        carregarLoginSalvo();
        exibirAlerta(alertaInicial);
    }

    //<editor-fold defaultstate="collapsed" desc="Getters e Setters">
    public static void setAlertaInicial(String alertaInicial) {
        LoginController.alertaInicial = alertaInicial;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Começando Métodos do Aplicativo">
    @FXML
    private void botaoFazerLogin(){
        // Syncs the two password fields first, so the value read below is what the user typed in
        // whichever field is visible.
        exibirSenha();    // valida oq digitou Mostrar Senha (os campos só mudam no thread do JavaFX)
        String email = idTxtLogin.getText().trim();
        String senha = idTxtSenha.getText();
        // The login call runs off the JavaFX thread so the window stays responsive; email and
        // senha were captured beforehand because controls must be read on the FX thread.
        new Thread(() -> {
            Platform.runLater(() -> App.showLoad(true,60));
            exibirAlerta(""); // Limpa a mensagem de Alerta

            //Fazer login
            JSONObject objRetornoLogin = new LoginControllerEXE().fazerLogin(email, senha);

            //Validar Login
            if(objRetornoLogin.getBoolean("sucesso")){
                // The email is saved only after a successful login, and only if remember-me is
                // checked.
                lembrarEmail(email); // efetiva Lembrar Email
                Platform.runLater(()->{
                    try{
                        App.setRoot("Grupo");
                    }catch (IOException ex){
                        // The stack trace array is joined with ", \n", which puts each frame on
                        // its own line of the error log.
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                });
            } else{
                exibirAlerta(objRetornoLogin.getString("mensagem"));
            }
            // Hides the overlay on both branches, after a success or a rejected login.
            Platform.runLater(() -> App.showLoad(false));
        }).start();
    }

    @FXML
    public void fecharTela(){Platform.exit();}

    public void carregarLoginSalvo() {
        // A JSONException for a missing "email" key, or any failure from carregarLogin, is logged,
        // and the field keeps its current text.
        try {idTxtLogin.setText(new RepositorioArquivos().carregarLogin().getString("email"));
        } catch (Exception ex) {new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    public void lembrarEmail(String email) {
        if (idButtonLembreDeMim.isSelected()) {
            try {
                JSONObject objSalvarEmail = new JSONObject();
                objSalvarEmail.put("email", email);
                new RepositorioArquivos().salvarLogin(objSalvarEmail);
            } catch (Exception ex) {new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }
    }

    public void exibirAlerta(String alerta) {
        Platform.runLater(()->{
            idLabelAlerta.setText(alerta);
            // A blank message hides the label instead of leaving an empty gap.
            idLabelAlerta.setVisible(!alerta.isBlank());
        });
    }

    @FXML
    public void esqueceuSuaSenha() throws IOException {
        Desktop desktop = Desktop.getDesktop();
        // The domain suffix depends on the environment, and the typed login is URL-encoded as
        // UTF-8, so "a b@x" is sent as "a+b%40x".
        desktop.browse(URI.create("https://pdv-portal."+(EmProducao.isPRODUCAO()?"com":"dev")+".example/Portal/recover?email="
                + URLEncoder.encode(idTxtLogin.getText(), StandardCharsets.UTF_8)));
    }

    @FXML
    public void MostrarSenha(){
        // Runs while the visibility is still the old state, so the currently visible field's text
        // is copied into the one about to be shown.
        exibirSenha();
        if(idTgbMostrarSenha.isSelected()){
            // setManaged(false) also removes the masked field from layout, so the plain field can
            // take its place.
            idTxtSenha.setManaged(false); idTxtSenha.setVisible(false);
            idTextLabelSenha.setVisible(true);
            idTextLabelSenha.setText(idTxtSenha.getText());
        } else{
            idTxtSenha.setManaged(true); idTxtSenha.setVisible(true);
            idTextLabelSenha.setVisible(false);
        }
    }

    /**
     * If the plain field is hidden, the masked field is the source; otherwise the plain field's
     * text overwrites the masked one.
     */
    public void exibirSenha() {if(!idTextLabelSenha.isVisible()) idTextLabelSenha.setText(idTxtSenha.getText());
    else idTxtSenha.setText(idTextLabelSenha.getText());}



    @FXML
    public void eventoMouseFocusGained(){
        URL url;
        // While the password is shown the "exit" icon is used; focus gained picks the blue
        // variant, and focus lost picks the plain variant.
        if(idTgbMostrarSenha.isSelected()){
            url = App.class.getResource("/br/com/garmero/pdv/assets/password_view_exit_16px_blue_icon.png");
        }else{
            url = App.class.getResource("/br/com/garmero/pdv/assets/password_view_16px_blue_icon.png");
        }
        Platform.runLater(() -> idTgbMostrarSenha.setGraphic(new ImageView(new Image(url.toString()))));
    }

    @FXML
    public void eventoMouseFocusLost(){
        URL url;
        if(idTgbMostrarSenha.isSelected()){
            url = App.class.getResource("/br/com/garmero/pdv/assets/password_view_exit_16px_icon.png");
        }else{
            url = App.class.getResource("/br/com/garmero/pdv/assets/password_view_16px_icon.png");
        }
        Platform.runLater(() -> idTgbMostrarSenha.setGraphic(new ImageView(new Image(url.toString()))));
    }

    @FXML
    public void eventoMouseEnteredButtonX(){
        // Hovering the close button swaps its icon, and eventoMouseExitedButtonX restores the
        // other image.
        final URL url = App.class.getResource("/br/com/garmero/pdv/assets/x_20px_icon.png");
        Platform.runLater(() -> IdButtonX.setGraphic(new ImageView(new Image(url.toString()))));
    }

    @FXML
    public void eventoMouseExitedButtonX(){
        final URL url = App.class.getResource("/br/com/garmero/pdv/assets/x_20_icon.png");
        Platform.runLater(() -> IdButtonX.setGraphic(new ImageView(new Image(url.toString()))));
    }
    //</editor-fold>

}
