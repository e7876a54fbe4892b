/*
 * Popup that asks for a sale code. initialize publishes its text field through a static getter and
 * clears it. Acessar closes the popup, shows the loading indicator, waits one second in the
 * background, then populates the sale screen on the FX thread.
 */
package br.com.garmero.pdv.views.gestao.ListarVendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.views.gestao.ListarVendasController.EXE.DetalhesVendasEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class PopUpAdicionarNumPedidoController implements Initializable {
    @FXML
    private Button idButtonAcessar;
    @FXML
    private Label idLabelAlerta;
    @FXML
    private Label idLabelTitulo;

    @FXML
    private TextField idTextFieldCodigoVenda;

    /**
     * Static, so other code can still read the typed code after the popup closes.
     */
    private static TextField textFieldCodigoVenda;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        textFieldCodigoVenda = idTextFieldCodigoVenda;
        App.atalhosTopBar();
        // Cleared on each load, so a code from a previous popup is not shown again.
        textFieldCodigoVenda.setText("");
    }

    public static TextField getTextFieldCodigoVenda() {
        return textFieldCodigoVenda;
    }

    public void Acessar() {
        PopUpController.fecharPopUp();
        Platform.runLater(() -> App.showLoad(true));
        new Thread(()->{
            try{
                Thread.sleep(1000L);
                // popularTela and showLoad(false) run in the same runLater, so the indicator is
                // hidden only after population returns.
                Platform.runLater(()-> {
                    new DetalhesVendasEXE().popularTela();
                    App.showLoad(false);
                });
            } catch (InterruptedException ignored) {
            }
        }).start();
    }
}
