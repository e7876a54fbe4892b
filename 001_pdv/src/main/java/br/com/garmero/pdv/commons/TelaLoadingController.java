package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.App;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TelaLoadingController implements Initializable{
    /*Exibir Tela de Loading*/
    private static Stage loadingStage;

    @Override
    public void initialize(java.net.URL url, ResourceBundle rb) {}
    
    public static void showLoading(Stage primaryStage, double preferedSize) {
        Platform.runLater(() -> {
            loadingStage = new Stage();
            loadingStage.initStyle(StageStyle.TRANSPARENT);

            // Define que a nova janela será modal (não permite interação com a janela pai)
            loadingStage.initModality(Modality.APPLICATION_MODAL);

            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.setPrefSize(preferedSize, preferedSize);
            progressIndicator.setMinSize(50, 50);
            progressIndicator.setMaxSize(150, 150);

            // Cria um Pane para conter o ProgressIndicator e configura o fundo escurecido
            Pane pane = new Pane(progressIndicator);
            
            // Escurece o fundo (você pode ajustar a transparência ajustando o último parâmetro)
            pane.setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 0, 0.7), null, null)));
            pane.setPrefSize(primaryStage.getWidth(), primaryStage.getHeight());

            // Vincula o posicionamento do Pane às dimensões e posição da janela principal
            pane.layoutXProperty().bind(primaryStage.widthProperty().subtract(pane.widthProperty()).divide(2)); // Centraliza horizontalmente
            pane.layoutYProperty().bind(primaryStage.heightProperty().subtract(pane.heightProperty()).divide(2)); // Centraliza verticalmente

            Scene scene = new Scene(pane);
            
            scene.setFill(Color.TRANSPARENT);
            
            loadingStage.setScene(scene);

            // Centraliza o ProgressIndicator no Pane
            progressIndicator.layoutXProperty().bind(
                            pane.widthProperty().subtract(progressIndicator.widthProperty()).divide(2));
            progressIndicator.layoutYProperty().bind(
                            pane.heightProperty().subtract(progressIndicator.heightProperty()).divide(2));

            // Obtém as dimensões da tela principal
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

            // Define a posição da janela Stage para centralizar na tela
            loadingStage.setX((screenBounds.getWidth() - App.getStage().getWidth()) / 2);
            loadingStage.setY((screenBounds.getHeight() - App.getStage().getHeight()) / 2);
            
            loadingStage.show();
        });
    }

    public static void hideLoading() {
        Platform.runLater(() -> {
            if (loadingStage != null) {
                loadingStage.close();
            }
        });
    }
}
