/*
 * Print-dialog controller that exposes its injected close button, print button and printer combo
 * box through static getters. It forwards setup and printing to a shared
 * TelaImpressaoControllerEXE, while closing goes through PopUpController.
 */
package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.commons.EXE.TelaImpressaoControllerEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

public class TelaImpressaoController implements Initializable {
    @FXML
    private Button idButtonFechar;
    @FXML
    private Button idButtonImprimir;
    @FXML
    private ComboBox idComboBoxImpressoras;
    /**
     * Static copies of the injected controls; each newly loaded screen overwrites them.
     */
    private static Button buttonFechar;
    private static Button buttonImprimir;
    private static ComboBox comboBoxImpressoras;
    /**
     * One instance shared by every load of this screen.
     */
    private static TelaImpressaoControllerEXE controller = new TelaImpressaoControllerEXE();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The copies are made before delegating, so the static getters already return these
        // controls when controller.initialize runs.
        buttonFechar = idButtonFechar;
        buttonImprimir = idButtonImprimir;
        comboBoxImpressoras = idComboBoxImpressoras;
        controller.initialize(url, rb);
    }

    public static Button getButtonFechar() {
        return buttonFechar;
    }

    public static Button getButtonImprimir() {
        return buttonImprimir;
    }

    public static ComboBox getComboBoxImpressoras() {
        return comboBoxImpressoras;
    }
    
    @FXML
    public void fecharPopUp() {
        PopUpController.fecharPopUp();
    }
    
    @FXML
    public void imprimir() {
        System.out.println("iniciar Impressão");
        controller.imprimir();
    }
}
