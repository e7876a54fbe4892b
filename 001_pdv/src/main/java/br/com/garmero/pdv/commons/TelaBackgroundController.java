/*
 * Shows a translucent black, mouse-swallowing, application-modal stage over the main window to
 * block interaction with it. Each open background is kept in a static stack, so calls to
 * displayPopup and hideDisplay pair up last-in, first-out. Both methods queue their stage work
 * with Platform.runLater, so they can be called from any thread and take effect later on the
 * JavaFX thread. When an open background gains focus, it hands focus back to the newest popup
 * tracked by PopUpController.
 */
package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.App;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;

public class TelaBackgroundController implements Initializable{
    /*Exibir fundo escurecido que bloqueia a interação com a janela principal*/
    private static Stage loadingStage;
    /**
     * Stack of open background stages in opening order; hideDisplay closes loadingStage and pops
     * the last entry.
     */
    private static JSONArray arrBackGround = new JSONArray();
    private static Pane pane = new Pane();

    @Override
    public void initialize(java.net.URL url, ResourceBundle rb) {
        System.out.println("PASSOU NO INITIZALIZE DO BACKGROUND");

    }
    
    /**
     * Each call builds a new stage, points loadingStage at it and pushes it onto arrBackGround
     * before showing it, so nested calls stack up.
     */
    public static void displayPopup(Stage primaryStage, double preferedSize) {
        Platform.runLater(() -> {
                System.out.println("PASSOU NA FUNÇÃO DO BACKGROUND");
                loadingStage = new Stage();
            
                // Define que a nova janela será modal (não permite interação com a janela pai)
                loadingStage.initModality(Modality.APPLICATION_MODAL);
                // The transparent style, together with the transparent scene fill below, leaves
                // only the pane's 70% black visible.
                loadingStage.initStyle(StageStyle.TRANSPARENT);
            
                pane = new Pane();
                // Consuming every mouse event at the pane stops clicks and drags on the overlay
                // from doing anything.
                pane.addEventFilter(MouseEvent.ANY, eh -> eh.consume());
                // Escurece o fundo (você pode ajustar a transparência ajustando o último parâmetro)
                pane.setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 0, 0.7), null, null)));
                // The size is copied once from the main window and is not bound, so resizing the
                // main window later leaves the overlay at its old size.
                pane.setPrefSize(primaryStage.getWidth(), primaryStage.getHeight());

                // Vincula o posicionamento do Pane às dimensões e posição da janela principal
                pane.layoutXProperty().bind(primaryStage.widthProperty().subtract(pane.widthProperty()).divide(2)); // Centraliza horizontalmente
                // With the pane as wide as the window, e.g. (800 - 800) / 2 = 0, both offsets are
                // 0 and the pane sits at the scene origin.
                pane.layoutYProperty().bind(primaryStage.heightProperty().subtract(pane.heightProperty()).divide(2)); // Centraliza verticalmente

                Scene scene = new Scene(pane);

                scene.setFill(Color.TRANSPARENT);

                loadingStage.setScene(scene);

                // Ao receber o foco, devolve-o ao popup aberto mais recente
                loadingStage.focusedProperty().addListener((ov, oldV, newV) -> {
                        // Reacts only to gaining focus, not to losing it.
                        if(newV){
                                System.out.println("PopUpController.arrAuxPopUp.length(): "+PopUpController.arrAuxPopUp.length());
                                if(PopUpController.arrAuxPopUp.length() >= 1){
                                        // Picks the last entry of PopUpController.arrAuxPopUp, the
                                        // most recently added popup stage, and brings it forward.
                                        Stage stage = (Stage) PopUpController.arrAuxPopUp.get(PopUpController.arrAuxPopUp.length()-1);
                                        stage.requestFocus();
                                        stage.toFront();
                                        PopUpController.popUpStage = (Stage) PopUpController.arrAuxPopUp.get(PopUpController.arrAuxPopUp.length()-1);
                                }else{
                                        // With no tracked popups, the current popup stage from
                                        // PopUpController is refocused instead.
                                        PopUpController.getPopUpStage().requestFocus();
                                        PopUpController.getPopUpStage().toFront();
                                }
                                App.refresh();
                                System.out.println("BACKGROUND RECEBEU O FOCO");
                        }
                });

                // Obtém as dimensões da tela principal
                Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

                // Define a posição da janela Stage para centralizar na tela
                loadingStage.setX((screenBounds.getWidth() - primaryStage.getWidth()) / 2);
                // Centres on the primary screen's visual area; e.g. a width of 1920 and a main
                // window of 800 give x = (1920 - 800) / 2 = 560, and the area's min x/y offsets
                // are not added.
                loadingStage.setY((screenBounds.getHeight() - primaryStage.getHeight()) / 2);
                
                arrBackGround.put(loadingStage);
                
                loadingStage.show();
        });
        
    }

    

    //Fecha o fundo aberto mais recente
    public static void hideDisplay(){
        System.out.println("entrou no fechar background antes do if");
        // Three cases: with two or more entries, the current stage is closed and popped, and
        // loadingStage moves to the new last entry; with one, it is closed and popped, leaving
        // loadingStage on the closed stage; with none, only a message is printed.
        Platform.runLater(() -> {
            if(arrBackGround.length() > 1){
                loadingStage.close();
                arrBackGround.remove(arrBackGround.length()-1);
                loadingStage = (Stage) arrBackGround.get(arrBackGround.length()-1);
            }else if (arrBackGround.length() == 1){
                loadingStage.close();
                arrBackGround.remove(arrBackGround.length()-1);
            }else{
                System.out.println("O Array está vazio");
            }
        });
    }
}
