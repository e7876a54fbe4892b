package br.com.garmero.pdv.views.configuracoesController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.configuracoesController.EXE.ConfiguracoesControllerEXE;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.json.JSONObject;

public class ConfiguracoesController implements Initializable {
    @FXML
    private ComboBox idCbbNFCe;
    @FXML
    private ComboBox idCbbNFe;
    @FXML
    private ComboBox idCbbPadraoBalanca;
    @FXML
    private ComboBox idCbbChavePix;
    @FXML
    private TextField idTextFieldChavePix;
    @FXML
    private Label idLabelTipoChavePix;
    @FXML
    private CheckBox idCheckBoxUsoDeBalanca;
    @FXML
    private CheckBox idCheckBoxEmitirNFCe;
    @FXML
    private CheckBox idCheckBoxImprimirNFCe;
    @FXML
    private CheckBox idCheckBoxComprovanteTEFEstabelecimento;
    @FXML
    private CheckBox idCheckBoxComprovanteTEFCliente;
    @FXML
    private CheckBox idCheckBoxHabilitaFiltroPesquisaEstoque;
    @FXML
    private CheckBox idCheckBoxHabilitarTefOffline;
    @FXML
    private CheckBox idCheckBoxExibirComplemento;
    @FXML
    private CheckBox idCheckBoxIniciarCom;
    @FXML
    private CheckBox idCheckBoxExibirPesquisaConveniado;
    @FXML
    private Label idLabelAlertaPix;
    @FXML
    private Label idLabelAlertaBalanca;
    @FXML
    private Label idLabelBalanca;
    @FXML
    private Label idLabelTEFConfigurado;
    @FXML
    private Button idButtonConfigurarTEF;
    @FXML
    private Button idButtonEnviarTrace;
    private static ComboBox cbbNFCe;
    private static ComboBox cbbNFe;
    private static ComboBox cbbPadraoBalanca;
    private static ComboBox cbbChavePix;
    private static TextField textFieldChavePix;
    private static Label labelTipoChavePix;
    private static CheckBox checkBoxUsoDeBalanca;
    private static CheckBox checkBoxEmitirNFCe;
    private static CheckBox checkBoxImprimirNFCe;
    private static CheckBox checkBoxComprovanteTEFEstabelecimento;
    private static CheckBox checkBoxComprovanteTEFCliente;
    private static CheckBox checkBoxHabilitaFiltroPesquisaEstoque;
    private static CheckBox checkBoxHabilitarTefOffline;
    private static CheckBox checkBoxExibirComplemento;
    private static CheckBox checkBoxNomeIniciarCom;
    private static CheckBox checkBoxExibirPesquisaConveniado;
    private static Label labelAlertaPix;
    private static Label labelAlertaBalanca;
    private static Label labelBalanca;
    private static Label labelTEFConfigurado;
    private static Button buttonConfigurarTEF;
    private static Button buttonEnviarTrace;

    private static ConfiguracoesControllerEXE configEXE;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        configEXE = new ConfiguracoesControllerEXE();

        //recebe o valor da combobox das NFCes
        cbbNFCe = idCbbNFCe;
        cbbNFe = idCbbNFe;

        //Recebe a combobox dos padroes da balança
        cbbPadraoBalanca = idCbbPadraoBalanca;

        //recebe a combobox chave pix
        cbbChavePix = idCbbChavePix;
        textFieldChavePix = idTextFieldChavePix;
        labelTipoChavePix = idLabelTipoChavePix;

        //checkbox
        checkBoxUsoDeBalanca = idCheckBoxUsoDeBalanca;

        labelAlertaPix = idLabelAlertaPix;
        labelAlertaBalanca = idLabelAlertaBalanca;
        labelBalanca = idLabelBalanca;
        labelTEFConfigurado = idLabelTEFConfigurado;
        buttonConfigurarTEF = idButtonConfigurarTEF;
        checkBoxEmitirNFCe = idCheckBoxEmitirNFCe;
        checkBoxImprimirNFCe = idCheckBoxImprimirNFCe;
        buttonEnviarTrace = idButtonEnviarTrace;
        checkBoxComprovanteTEFEstabelecimento = idCheckBoxComprovanteTEFEstabelecimento;
        checkBoxComprovanteTEFCliente = idCheckBoxComprovanteTEFCliente;
        checkBoxHabilitaFiltroPesquisaEstoque = idCheckBoxHabilitaFiltroPesquisaEstoque;
        checkBoxHabilitarTefOffline = idCheckBoxHabilitarTefOffline;
        checkBoxExibirComplemento = idCheckBoxExibirComplemento;
        checkBoxNomeIniciarCom = idCheckBoxIniciarCom;
        checkBoxExibirPesquisaConveniado = idCheckBoxExibirPesquisaConveniado;


        //listener para aplicar sombra ao ter foco
        cbbChavePix.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                cbbChavePix.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                cbbChavePix.setStyle("");
            }
        });

        textFieldChavePix.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                textFieldChavePix.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                textFieldChavePix.setStyle("");
            }
        });

        checkBoxEmitirNFCe.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxEmitirNFCe.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxEmitirNFCe.setStyle("");
            }
        });

        checkBoxImprimirNFCe.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxImprimirNFCe.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxImprimirNFCe.setStyle("");
            }
        });

        cbbNFCe.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                cbbNFCe.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                cbbNFCe.setStyle("");
            }
        });

        cbbNFe.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                cbbNFe.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                cbbNFe.setStyle("");
            }
        });

        checkBoxUsoDeBalanca.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxUsoDeBalanca.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxUsoDeBalanca.setStyle("");
            }
        });

        cbbPadraoBalanca.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                cbbPadraoBalanca.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                cbbPadraoBalanca.setStyle("");
            }
        });

        buttonConfigurarTEF.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                buttonConfigurarTEF.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                buttonConfigurarTEF.setStyle("");
            }
        });

        checkBoxComprovanteTEFCliente.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxComprovanteTEFCliente.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxComprovanteTEFCliente.setStyle("");
            }
        });

        checkBoxComprovanteTEFEstabelecimento.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxComprovanteTEFEstabelecimento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxComprovanteTEFEstabelecimento.setStyle("");
            }
        });

        checkBoxHabilitaFiltroPesquisaEstoque.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxHabilitaFiltroPesquisaEstoque.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxHabilitaFiltroPesquisaEstoque.setStyle("");
            }
        });

        checkBoxHabilitarTefOffline.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxHabilitarTefOffline.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxHabilitarTefOffline.setStyle("");
            }
        });

        checkBoxExibirComplemento.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxExibirComplemento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxExibirComplemento.setStyle("");
            }
        });

        checkBoxNomeIniciarCom.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxNomeIniciarCom.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxNomeIniciarCom.setStyle("");
            }
        });

        checkBoxExibirPesquisaConveniado.focusedProperty().addListener((observableValue, aBoolean, active) -> {
            if (active) {
                // Aplica o estilo quando o foco está ativo
                checkBoxExibirPesquisaConveniado.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
            } else {
                // Remove o estilo quando o foco está desativado
                checkBoxExibirPesquisaConveniado.setStyle("");
            }
        });

        //atalhos
        App.atalhosTopBar();

        //deixa o label imperceptivel
        labelAlertaPix.setVisible(false);
        labelAlertaBalanca.setVisible(false);

        //executa configuracoes
        executaTelaConfiguracoes();
        cbbChavePix.requestFocus();
    }
    public static CheckBox getCheckBoxExibirPesquisaConveniado(){
        return checkBoxExibirPesquisaConveniado;
    }

    public static CheckBox getCheckBoxNomeIniciarCom(){
        return checkBoxNomeIniciarCom;
    }

    public static ComboBox getCbbNFCe(){
        return cbbNFCe;
    }
    public static ComboBox getCbbNFe(){
        return cbbNFe;
    }

    public static ComboBox getCbbPadraoBalanca(){
        return cbbPadraoBalanca;
    }

    public static ComboBox getCbbChavePix(){
        return cbbChavePix;
    }

    public static TextField getTextFieldChavePix(){
        return textFieldChavePix;
    }

    public static Label getLabelTipoChavePix(){
        return labelTipoChavePix;
    }

    public static CheckBox getCheckBoxUsoDeBalanca(){
        return checkBoxUsoDeBalanca;
    }

    public static CheckBox getCheckBoxHabilitaFiltroPesquisaEstoque(){
        return checkBoxHabilitaFiltroPesquisaEstoque;
    }

    public static CheckBox getCheckBoxHabilitarTefOffline(){
        return checkBoxHabilitarTefOffline;
    }

    public static Label getLabelAlertaPix(){
        return labelAlertaPix;
    }

    public static Label getLabelAlertaBalanca(){
        return labelAlertaBalanca;
    }

    public static Label getLabelBalanca(){
        return labelBalanca;
    }

    public static ConfiguracoesControllerEXE getConfigEXE(){
        return configEXE;
    }

    public static CheckBox getCheckBoxEmitirNFCe(){return checkBoxEmitirNFCe;}

    public static CheckBox getCheckBoxImprimirNFCe(){return checkBoxImprimirNFCe;}

    public static CheckBox getCheckBoxComprovanteTEFEstabelecimento(){return checkBoxComprovanteTEFEstabelecimento;}

    public static CheckBox getCheckBoxComprovanteTEFCliente(){return checkBoxComprovanteTEFCliente;}

    public static Label getLabelTEFConfigurado(){return labelTEFConfigurado;}

    public static Button getButtonConfigurarTEF(){return buttonConfigurarTEF;}

    public static Button getButtonEnviarTrace(){return buttonEnviarTrace;}

    public static CheckBox getCheckBoxExibirComplemento(){return checkBoxExibirComplemento;}

    /**
     * Função que popula as telas de configuracoes
     */
    public void executaTelaConfiguracoes(){
        //inicia o loading
        Platform.runLater(() -> {
            App.showLoad(true);
        });

        // Criar e iniciar uma nova thread para evitar o congelamento do PDV
        new Thread(() -> {
            try {

                optionsConfiguracoes(new ComunicacaoGarmero().optionsConfiguracao());

                //carrega as configuracoes atuais e, caso retorne "true", abre a tela
                if(getConfiguracoesAtuais(new ComunicacaoGarmero().getConfiguracao())){
                    new ConfiguracoesControllerEXE().abrirTela();
                }
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }finally {
                Platform.runLater(() -> {
                    App.showLoad(false);
                });
            }
        }).start();
    }

    public void atualizaConfigsTEFClasseStatic(JSONObject config){
        ConfiguracoesControllerEXE configuracoresEXE = new ConfiguracoesControllerEXE();
        configuracoresEXE.atualizaConfigsClasseStatic(config);
    }

    @FXML
    public void enviarTrace() {
        // Criar e iniciar uma nova thread para evitar o congelamento do PDV
        new Thread(() -> {
            // Chama a classe de configuração _EXE
            new ConfiguracoesControllerEXE().enviarTrace();
        }).start();
    }

    //função altera o tipo da chave pix
    @FXML
    public void alterarTipoDeChavePix() {
        //faz a alteração na classe externa EXE
        configEXE.alterarTipoDeChavePix();
    }

    //Chama a classe EXE para habilitar ou desabilitar o uso da balanca
    @FXML
    public void alterarUsoDaBalanca() {
        ConfiguracoesControllerEXE.alterarUsoDaBalanca();
    }

    /**
     * traz as opções para as combobox de configuracoes
     */
    public void optionsConfiguracoes(String config) {
        ConfiguracoesControllerEXE configuracoresEXE = new ConfiguracoesControllerEXE();
        configuracoresEXE.optionsConfiguracoes(config);
    }

    /**
     * função que traz as configurações
     */
    public boolean getConfiguracoesAtuais(String config) {
        ConfiguracoesControllerEXE configuracoresEXE = new ConfiguracoesControllerEXE();
        configuracoresEXE.getConfiguracoes(config);

        return true;
    }

    @FXML
    public void IconNomeIniciaCom() {
        //chama a função que gerencia os popups de configuracoes
        PopUpController.showPopUpConfiguracoesIconNomeIniciaCom();
    }
    @FXML
    public void acaoPopupConfigurarTef(){
        //chama a função que gerencia os popups de configuracoes
        PopUpController.showPopUpConfiguracoesTef();
    }
    @FXML
    public void acaoPopupIconBalanca(){
        //chama a função que gerencia os popups de configuracoes
        PopUpController.showPopUpConfiguracoesIconBalanca();
    }
    @FXML
    public void acaoPopupIconEstoquePositivo(){
        //chama a função que gerencia os popups de configuracoes
        PopUpController.showPopUpConfiguracoesIconEstoquePositivo();
    }

    //salvar alteração
    @FXML
    public void salvarAlteracoes(){
        new ConfiguracoesControllerEXE().salvarAlteracoes();
    }
}
