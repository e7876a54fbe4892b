/*
 * Sets up the main panel screen when its FXML loads. It sets the top bar's fullscreen flag from
 * the production check, calls App.atalhosTopBar, and then has PainelControllerEXE load the initial
 * configuration data.
 */
package br.com.garmero.pdv.views.painelController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.commons.TopBarController;
import br.com.garmero.pdv.services.conexao.EmProducao;
import br.com.garmero.pdv.views.painelController.EXE.PainelControllerEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class PainelController implements Initializable {
    PainelControllerEXE painelControllerExe = new PainelControllerEXE();
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The flag is set explicitly both ways: true in production and false otherwise, so it
        // never keeps a value left by an earlier screen.
        if (EmProducao.isPRODUCAO()) {
            TopBarController.setIsFullscreen(true);
        } else {
            TopBarController.setIsFullscreen(false);
        }

        App.atalhosTopBar();

        //===== Metódo que captura e obtém dados relativos a configurações para serem seteados no configController classe Static =========
        painelControllerExe.obterDadosIniciaisDasConfiguracoes();
    }
}
