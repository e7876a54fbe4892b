package br.com.garmero.pdv.views.configuracoesController;

import br.com.garmero.pdv.commons.PopUpController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class IconEstoquePositivoController implements Initializable {
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    public void fecharPopUp(){
        //chama a função da classe PopUpController para fechar o PopUp
        PopUpController.fecharPopUp();
    }
}
