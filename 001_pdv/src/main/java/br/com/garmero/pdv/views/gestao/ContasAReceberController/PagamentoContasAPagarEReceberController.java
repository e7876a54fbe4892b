/*
 * Controller with an empty initialize, so a view bound to it runs no setup code.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class PagamentoContasAPagarEReceberController implements Initializable {
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        
    }
    
}
