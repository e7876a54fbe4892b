/*
 * JavaFX controller for the screen shown after a payment: on load it calls App.atalhosTopBar, and
 * its FXML action clears the accounts-payable data before switching the root to the ContasAPagar
 * view.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Pagar;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class PagamentoRealizadoController implements Initializable {
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        App.atalhosTopBar();
    }
    
    @FXML
    public void voltarParaCP() {
        
        // Runs before the view switch, so the data is cleared even when loading the view fails.
        DadosContas_A_Pagar.zerarDadosContasAPagar();
        
        try {
            
            App.setRoot("views/gestao/ContasAPagar");
            
        } catch (IOException ex) {
            
            // The error is caught here, not rethrown, so a failed load leaves the current screen
            // in place; the stack trace is printed one frame per line.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail(
                    "Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n")
            );
            
        }
        
    }
    
    
}
