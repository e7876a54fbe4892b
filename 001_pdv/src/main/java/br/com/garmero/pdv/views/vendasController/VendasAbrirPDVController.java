/*
 * Controller whose only action switches the application root to the PDV management view. Its
 * initialize does nothing, and an IOException from App.setRoot is passed on to the caller.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.App;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class VendasAbrirPDVController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }



    @FXML
    public void abrirPDV() throws IOException {
        App.setRoot("views/gestao/GestaoPDV");
    }
}
