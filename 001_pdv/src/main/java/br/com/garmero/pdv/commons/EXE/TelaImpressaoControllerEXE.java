package br.com.garmero.pdv.commons.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosImpressaoDAO;
import br.com.garmero.pdv.commons.TelaImpressaoController;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class TelaImpressaoControllerEXE extends TelaImpressaoController{
    
    private final Utilitarios utilitario = new Utilitarios();
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        popularComboboxImpressoras();
       
    }
    
    public boolean popularComboboxImpressoras() {
        /**
         * Popula o combobox de impressoras com todas as impressoras
         * detectados na rede ou no PC
         */
        Platform.runLater(()->{
            ComboBox comboBoxModel = getComboBoxImpressoras();
	    comboBoxModel.getItems().clear();
	    comboBoxModel.getItems().add("Selecione");
	
	    PrintService[] ps = utilitario.detectaImpressoras();
	    for (PrintService p : ps) {
	        comboBoxModel.getItems().add(p.getName());
	    }
    
            //Selecionar a impressora padrão
            PrintService impressoraPadrao = PrintServiceLookup.lookupDefaultPrintService();
		
            if (impressoraPadrao != null && comboBoxModel.getItems().contains(impressoraPadrao.getName())) {
                comboBoxModel.setValue(
                comboBoxModel.getItems().get(
                comboBoxModel.getItems().indexOf(impressoraPadrao.getName())));
            } else {
                comboBoxModel.setValue("Selecione");
            }
        });
        
        return true;
    }
    
    //ACAO DO BTN IMPRIMIR
    @Override
    public void imprimir() {
        new Thread(() -> imprimirDoc()).start();
    }
        
    /* Este método fará a seguinte lógica: Fechar o PopUp e
     * imprimir o(s) arquivo(s) na impressora selecionada
     */
    public void imprimirDoc() {
	App.showLoad(true);
	/* Da lista de impressoras identificadas, varrer para verificar
         * se alguma/uma foi selecionada
         */
	PrintService[] ps = utilitario.detectaImpressoras();
        if(getComboBoxImpressoras().getValue().toString().equals("Selecione")){
            App.showLoad(false);
		//  Imprimirá uma mensagem "Selecione primeiro uma impressora."
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Selecione primeiro uma impressora." );
        }
	else{			
            //  Fechará o PopUp
            Platform.runLater(()-> fecharPopUp());
			
			for (PrintService p : ps) {

				if(getComboBoxImpressoras().getValue().toString().equals(p.getName())) {
					
					/* Se houver alguma impressora selecionada no ComboBox,
					 * então a impressão será feita*/
					try {
						boolean ok =utilitario.imprimirImpressoraSelecionada(DadosImpressaoDAO.getDocImprimir(), p,
								DadosImpressaoDAO.getFileName());
                        if (ok) {
                            App.showLoad(false);
                            Platform.runLater(()
                                    -> App.showAlert(Alert.AlertType.INFORMATION, "", "Impressão finalizada!"));
                            // Assim que terminar a impressão, limpar todos os
					    // dados(componentes) da janela de impressão
					    DadosImpressaoDAO.zerarVariaveis();
                            
                        }

                    } catch (IOException | PrinterException ex) {
						new RepositorioArquivos().gravaErro("Erro: " + ex
							+ "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    } finally {
                        App.showLoad(false);
                    }
				
				}

			}
        }
        App.showLoad(false);
    }

}
