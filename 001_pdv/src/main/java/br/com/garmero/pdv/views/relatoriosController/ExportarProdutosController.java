/*
 * Its only setup when its FXML loads is a call to App.atalhosTopBar; it declares no widgets and no
 * handlers.
 */
package br.com.garmero.pdv.views.relatoriosController;

import br.com.garmero.pdv.App;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class ExportarProdutosController implements Initializable {
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        App.atalhosTopBar();
    }
}
