/*
 * Drives the screen for choosing a group and an entity after login. When the FXML loads,
 * initialize shows the version and fills both combos through a new GrupoControllerEXE, which gets
 * the group list held in the static arrGrupos. What happens next depends on that helper: with no
 * cash account the user goes back to Login with an alert, with a single one the panel opens on its
 * own, and otherwise the user picks. UI work is queued with Platform.runLater, screens change
 * through App.setRoot, and errors are written to file by RepositorioArquivos.
 */
package br.com.garmero.pdv;

import br.com.garmero.pdv.controllerEXE.GrupoControllerEXE;
import br.com.garmero.pdv.services.conexao.EmProducao;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

import org.json.JSONArray;

public class GrupoController implements Initializable {

    //<editor-fold defaultstate="collapsed" desc="Campos">
    @FXML
    private ComboBox<String> idEntidadeCbLogin;

    @FXML
    private ComboBox<String> idGrupoCbLogin;

    @FXML
    private Button IdButtonX;

    @FXML
    private Button idButtonEntrar;

    @FXML
    private Label idLabelVersion;


    /**
     * Static, so it outlives any one controller instance; initialize reads it through
     * populaCbbTelaGrupos, so it is expected to be set with setArrGrupos before this screen is
     * loaded.
     */
    private static JSONArray arrGrupos;
    /**
     * Replaced on each populaCbbTelaGrupos call and kept static, so the event handlers and
     * isApenasUmaContaCaixa work with the helper from the latest load; it is null until that first
     * call.
     */
    private static GrupoControllerEXE grupoExe;

    //</editor-fold>

    @Override
    public void initialize(URL url, ResourceBundle rb){
        idLabelVersion.setText(EmProducao.getVERSION());
        // Deferred because during initialize the combo is not yet in a shown scene, so an
        // immediate focus request would have no effect.
        Platform.runLater(() -> idGrupoCbLogin.requestFocus());
        try {
            populaCbbTelaGrupos();
        } catch (IOException ex) {
            // Arrays.toString joins the stack frames with ", ", and the replace puts each frame on
            // its own line in the log.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        //evento das Combos do TAB
        idGrupoCbLogin.setOnKeyPressed(event -> {
            // TAB in either combo moves focus to the other one, so keyboard focus cycles between
            // just these two fields.
            if (event.getCode() == KeyCode.TAB) Platform.runLater(()->idEntidadeCbLogin.requestFocus());

        });

        idEntidadeCbLogin.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) Platform.runLater(()->idGrupoCbLogin.requestFocus());
        });



        //eventoFocus das combos
        idGrupoCbLogin.focusedProperty().addListener((obs, oldVal, newVal) -> Platform.runLater(() ->{
            // The focused combo gets a drop shadow, and setStyle("") removes it again when focus
            // leaves; this also drops any other inline style.
            if (newVal) {
                idGrupoCbLogin.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idGrupoCbLogin.setStyle("");
            }
        }));

        idEntidadeCbLogin.focusedProperty().addListener((obs, oldVal, newVal) -> Platform.runLater(() ->{
            if (newVal) {
                idEntidadeCbLogin.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                idEntidadeCbLogin.setStyle("");
            }
        }));
    }



    //<editor-fold defaultstate="collapsed" desc="Getter e Setters">
    public static JSONArray getArrGrupos() {
        return arrGrupos;
    }

    public static void setArrGrupos(JSONArray arrGrupos) {
        GrupoController.arrGrupos = arrGrupos;
    }





    public ComboBox<String> getIdEntidadeCbLogin() {return idEntidadeCbLogin;}

    public void setIdEntidadeCbLogin(ComboBox<String> idEntidadeCbLogin) {
        this.idEntidadeCbLogin = idEntidadeCbLogin;
    }

    public ComboBox<String> getIdGrupoCbLogin() {
        return idGrupoCbLogin;
    }

    public void setIdGrupoCbLogin(ComboBox<String> idGrupoCbLogin) {
        this.idGrupoCbLogin = idGrupoCbLogin;
    }
    //</editor-fold>

    @FXML
    public void fecharTela(){Platform.exit();}


    /**
     * Clears both combos first so a repeated call does not duplicate items, then binds a new
     * helper to them and loads groups and entities. The load overlay shown at the start is hidden
     * in each of the three branches below.
     */
    public void populaCbbTelaGrupos() throws IOException {
        Platform.runLater(() -> App.showLoad(true,60));
        System.out.println("Chegou NA CBB GRUPOS");
        idGrupoCbLogin.getItems().clear();
        idEntidadeCbLogin.getItems().clear();

        grupoExe = new GrupoControllerEXE(idGrupoCbLogin,idEntidadeCbLogin);
        grupoExe.setarGruposEEntidades(getArrGrupos());

        System.out.println("agora ");
        grupoExe.setarEntidades();


        if (grupoExe.isTemContaCaixa()){
            // When this is true the panel opens without user input after a 1000 ms pause;
            // otherwise the loader is hidden and the user chooses from the combos.
            if (isApenasUmaContaCaixa()){
                Platform.runLater(() -> {
                    try {
                        Platform.runLater(() -> App.showLoad(false));
                        Thread.sleep(1000);
                        trocarParaPainel();
                    } catch (IOException ex) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    } catch (InterruptedException e) {
                    }
                });
            }else{Platform.runLater(() -> App.showLoad(false));}
        }else{
            // The alert must be stored before setRoot("Login"), because LoginController.initialize
            // reads alertaInicial when the new screen is built.
            Platform.runLater(() -> {
                App.showLoad(false);
                try {
                    LoginController.setAlertaInicial("Usuário não possui conta caixa PDV configurada!");
                    App.setRoot("Login");
                    System.out.println(" devia ir para o login");
                } catch (IOException ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            });
        }
    }

    @FXML
    public void setaEntidadesPorGrupo(){
        // Reloads the entity combo for the selected group on a separate thread, using the helper
        // created in populaCbbTelaGrupos.
        new Thread(()->grupoExe.setarEntidades()).start();
    }





    @FXML
    private void trocarParaPainel() throws IOException {

        // Nothing happens when entrarNoSistema returns false, so the user stays on this screen. On
        // success a worker thread shows the loader, waits one second, and then queues the root
        // change before the loader is hidden, so those two run in that order.
        if (grupoExe.entrarNoSistema()) {
            new Thread(() -> {
                Platform.runLater(() ->  App.showLoad(true,60));
                try {
                    Thread.sleep(1000);
                    Platform.runLater(() -> {
                        try {
                            App.setRoot("views/painel/Painel");
                        } catch (IOException ex1) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex1 +"\nRastro do Erro: "+ Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                        }
                    });
                    Platform.runLater(() -> App.showLoad(false));
                }catch (InterruptedException ex){
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }

            }).start();
        }
    }


    private void trocarParaPainelDireto() throws IOException {

            // entrarNoSistema runs on the worker thread; on success the panel is loaded, and on
            // failure the Grupo screen is reloaded, which runs initialize and populaCbbTelaGrupos
            // again.
            new Thread(() -> {
                if (grupoExe.entrarNoSistema()) {
                    Platform.runLater(() -> {
                        try {
                            App.setRoot("views/painel/Painel");

                            Platform.runLater(()->App.showLoad(false));
                        } catch (IOException ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                    });
                } else Platform.runLater(() -> {
                    try {
                        App.setRoot("Grupo");
                    } catch (IOException ex) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                });
            }).start();
    }




    @FXML
    public void eventoMouseEnteredButtonX(){
        // On hover the close button gets the alternate icon; the exit handler below puts the
        // normal one back.
        final URL url = App.class.getResource("/br/com/garmero/pdv/assets/x_20px_icon.png");
        Platform.runLater(() -> IdButtonX.setGraphic(new ImageView(new Image(url.toString()))));
    }

    @FXML
    public void eventoMouseExitedButtonX(){
        final URL url = App.class.getResource("/br/com/garmero/pdv/assets/x_20_icon.png");
        Platform.runLater(() -> IdButtonX.setGraphic(new ImageView(new Image(url.toString()))));
    }





    /**
     * Asks the helper built in populaCbbTelaGrupos, so it must not be called before that method
     * has run.
     */
    public boolean isApenasUmaContaCaixa() {return grupoExe.verificaQuantasContasCaixaAtivaTem();}
}
