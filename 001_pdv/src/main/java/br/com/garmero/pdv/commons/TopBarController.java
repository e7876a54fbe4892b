/*
 * Drives the main window's top bar: it fills the labels with the logged-in entity, CNPJ,
 * cash-register and operator names from CredenciaisUsuario, maps F1, F10, F11 and Alt+F4 to its
 * buttons, and swaps button icons on mouse hover. The maximize button toggles the main stage
 * between the whole visible screen area and a centred 800x600 window, tracked by the static
 * isFullscreen flag that the icon methods also read. Closing asks for confirmation and refuses
 * while TEF payments are pending. It then cancels an open order on the sales screens, stops the
 * TEF server when the saved configuration says it is running, and ends the JVM.
 */
package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.Commands;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.vendasController.VendasController;
import br.com.garmero.pdv.views.vendasController.VendasPagamentoController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.stage.Screen;

import org.json.JSONObject;

public class TopBarController implements Initializable{
    @FXML
    private Button idButtonClose;
    @FXML
    private ToggleButton idButtonMaximize;
    @FXML 
    private Button idButtonMinimize;
    @FXML
    private Button idButtonQuestion;
    @FXML
    private Label idLabelCNPJ;
    @FXML
    private Label idLabelEntidade;
    @FXML
    private Label idLabelOperador;
    @FXML
    private Label idLabelPDVNome;
    /**
     * Static copies of the injected buttons, so other classes reach them through the static
     * getters; each new load of the bar overwrites them.
     */
    private static Button buttonClose;
    private static ToggleButton buttonMaximize;
    private static Button buttonMinimize;
    private static Button buttonQuestion;
    /**
     * Read before it is flipped in toggleFullscreen, so true means the next toggle fills the
     * visible area and false means it shrinks to 800x600.
     */
    private static boolean isFullscreen;

    public static boolean isIsFullscreen() {
        return isFullscreen;
    }

    public static void setIsFullscreen(boolean isFullscreen) {
        TopBarController.isFullscreen = isFullscreen;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The flag is cleared before toggling so that later loads of the bar skip this block; the
        // toggle itself is queued and runs after initialize returns.
        if(App.isPrimeiraExecucao()){
            App.setPrimeiraExecucao(false);
            telaFullscreen();
        }
        buttonClose = idButtonClose;
        buttonMaximize = idButtonMaximize;
        buttonMinimize = idButtonMinimize;
        buttonQuestion = idButtonQuestion;
        idLabelEntidade.setText(CredenciaisUsuario.getEntidade_nome());
        idLabelCNPJ.setText("CNPJ: "+CredenciaisUsuario.getEntidade_cnpj());
        idLabelPDVNome.setText(CredenciaisUsuario.getConta_caixa_nome());
        idLabelOperador.setText(CredenciaisUsuario.getNomeUsuario());
        // Sets the maximize icon from the current flag right away, before any queued toggle runs.
        mouseExitedIconTelaFullscreen();
        // Alt+F4 is routed to the close button through App's helper.
        App.setAtalhoComALT(buttonClose , KeyCode.F4);
        // F1, F10 and F11 fire the question, minimize and maximize buttons, so their actions run
        // exactly as on a click. The scene's accelerator map is keyed by combination, so a later
        // load replaces these entries instead of adding duplicates.
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F1), buttonQuestion::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F10), buttonMinimize::fire);
        App.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F11), buttonMaximize::fire);
    }

    public static Button getButtonClose() {
        return buttonClose;
    }

    public static ToggleButton getButtonMaximize() {
        return buttonMaximize;
    }

    public static Button getButtonMinimize() {
        return buttonMinimize;
    }

    public static Button getButtonQuestion() {
        return buttonQuestion;
    }
    
    @FXML
    public void fecharTela(){
        // Queued on the FX thread; showAlert's result is compared by ButtonData, so only a button
        // whose data matches ButtonType.YES leads to shutdown.
        Platform.runLater(()->{
            //Criando alerta de confirmação para fechar o programa
            ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção!","Deseja realmente sair?", "Sim", "Não", "");
            ButtonBar.ButtonData buttonData = showAlert.getButtonData();
        
            if(buttonData == ButtonType.YES.getButtonData()){
                finalizarSistemaEPinpadTEF();                    
            }else {
                //Condicional de teste
                System.out.println("não faz nada");                    
            }  
        });
    }
    
    /**
     * Every path that reaches shutdown runs the same block: it loads the configuration, and if
     * statusTEF is true it stops the TEF server, sets the flag false and saves. Any exception is
     * logged, and finally Platform.exit and System.exit(0) run whether or not that succeeded.
     */
    public void finalizarSistemaEPinpadTEF(){
        //Alerta para não permitir sair com marcações de cartão ativas
        if(!podeSairOuIniciarNovaVenda()){
            System.out.println("Não Pode Sair da venda");
            App.showAlert(Alert.AlertType.WARNING, 
                    "Atenção!", 
                    "Para poder Sair é necessário primeiro cancelar os pagamentos recebidos via TEF."
            );
        }else {
            // A null root id skips sale handling and goes straight to shutdown.
            if(App.getScene().getRoot().getId() != null){
                System.out.println("ID DA TELA NÃO É NULL");
                // An order code above 0 means an order is in progress; 0 or below goes straight to
                // shutdown.
                if(DadosPedidoEmAndamento.getCodPedido() > 0){
                    System.out.println("COD PEDIDO É MAIOR QUE 0");
                    if(App.getScene().getRoot().getId().equalsIgnoreCase("telaVendasPagamentos")){
                        System.out.println("ID DA TELA É telaVendasPagamento");
                        // If cancelling the sale returns false, no shutdown happens: the method
                        // only prints and returns, with the application still open.
                        if(VendasPagamentoController.getVendasPagamentoExe().cancelarVenda()){
                            System.out.println("Pode Sair vendas pagamento exe  cancelar venda");
                            try {
                                // statusTEF defaults to false when the key is missing, so a
                                // configuration without it never calls finalizarServer.
                                JSONObject objConf = new RepositorioArquivos().carregarConfiguracoes();
                                boolean statusTEF = objConf.optBoolean("statusTEF", false);
                                if(statusTEF){
                                    Commands.finalizarServer();
                                    objConf.put("statusTEF", false);
                                    new RepositorioArquivos().salvarConfiguracoes(objConf);
                                }
                            } catch (Exception ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " 
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }finally{
                                Platform.exit();
                                System.exit(0);
                            }
                        }
                        System.out.println("ENTROU NO CANCELAR VENDAS idTelaVendasPagamentos");
                     } else if(App.getScene().getRoot().getId().equalsIgnoreCase("telaVendas")){
                        // As on the payment screen, shutdown happens only if this screen's sale
                        // cancels.
                        if(VendasController.getVendasEXE().cancelarVenda()){
                            System.out.println("ID DA TELA É telaVendas");
                            try {
                                JSONObject objConf = new RepositorioArquivos().carregarConfiguracoes();
                                boolean statusTEF = objConf.optBoolean("statusTEF", false);
                                if(statusTEF){
                                    Commands.finalizarServer();
                                    objConf.put("statusTEF", false);
                                    new RepositorioArquivos().salvarConfiguracoes(objConf);
                                }
                            } catch (Exception ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " 
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }finally{
                                Platform.exit();
                                System.exit(0);
                            }
                        }    
                        System.out.println("ENTROU NO CANCELAR VENDAS idTelaVendas");
                     }else{
                        // Any other screen with an order in progress exits without cancelling it.
                        System.out.println("Entrou no ELSE DO ID DA TELA");
                        try {
                            JSONObject objConf = new RepositorioArquivos().carregarConfiguracoes();
                            boolean statusTEF = objConf.optBoolean("statusTEF", false);
                            if(statusTEF){
                                Commands.finalizarServer();
                                objConf.put("statusTEF", false);
                                new RepositorioArquivos().salvarConfiguracoes(objConf);
                            }
                        } catch (Exception ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " 
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }finally{
                            Platform.exit();
                            System.exit(0);
                        }
                    }
                } else {
                    System.out.println("cod PEDIDO não é maior que 0");
                    try {
                        JSONObject objConf = new RepositorioArquivos().carregarConfiguracoes();
                        boolean statusTEF = objConf.optBoolean("statusTEF", false);
                        if(statusTEF){
                            Commands.finalizarServer();
                            objConf.put("statusTEF", false);
                            new RepositorioArquivos().salvarConfiguracoes(objConf);
                        }
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " 
                            + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }finally{
                        Platform.exit();
                        System.exit(0);
                    }
                }
            } else {
                System.out.println("id da tela é null");
                try {
                    JSONObject objConf = new RepositorioArquivos().carregarConfiguracoes();
                    boolean statusTEF = objConf.optBoolean("statusTEF", false);
                    if(statusTEF){
                        Commands.finalizarServer();
                        objConf.put("statusTEF", false);
                        new RepositorioArquivos().salvarConfiguracoes(objConf);
                    }
                } catch (Exception ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " 
                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }finally{
                    Platform.exit();
                    System.exit(0);
                }
            }
        }
    }
    
    /**
     * Returns true except on the two sales screens, where, for both, the answer comes from
     * VendasPagamentoController's check for TEF payments.
     */
    public boolean podeSairOuIniciarNovaVenda(){
        try {
            System.out.println("App.getScene().getRoot().getId(): " + App.getScene().getRoot().getId());
            if(App.getScene().getRoot().getId().equalsIgnoreCase("telaVendasPagamentos")
                    || App.getScene().getRoot().getId().equalsIgnoreCase("telaVendas")){
                System.out.println("ENTROU NO IF DA TELA DE VENDAS AO FECHAR");
                System.out.println("VendasPagamentoController.getVendasPagamentoExe().semPagamentosRecebidosViaTEF(): " + VendasPagamentoController.getVendasPagamentoExe().semPagamentosRecebidosViaTEF());
                return VendasPagamentoController.getVendasPagamentoExe().semPagamentosRecebidosViaTEF();
            }
        }catch (NullPointerException ex){
             return true;
        }
            return true;
    }
    
    @FXML
    public void eventoMouseEnteredButtonPower(){
        // Hover icons load from the classpath assets folder; each enter handler has an exit
        // counterpart that restores the normal icon.
        URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/power_blue_24_icon.png");
        Platform.runLater(()->{
            idButtonClose.setGraphic(new ImageView(new Image(urlImage.toString())));
        });
    }
    
    @FXML
    public void eventoMouseExitedButtonPower(){
        URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/power_white_24_icon.png");
        // This handler sets the graphic directly instead of queuing it with runLater as the other
        // icon handlers do.
        idButtonClose.setGraphic(new ImageView(new Image(urlImage.toString())));
    }
    
    @FXML
    public void eventoMouseEnteredButtonMinimize(){
        URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/minimize_20px_blue_icon.png");
        Platform.runLater(()->{
            idButtonMinimize.setGraphic(new ImageView(new Image(urlImage.toString())));
        });
    }
    
    @FXML
    public void eventoMouseExitedButtonMinimize(){
        URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/minimize_20px_icon.png");
        Platform.runLater(()->{
            idButtonMinimize.setGraphic(new ImageView(new Image(urlImage.toString())));
        });
    }
    
    public void mouseEnteredIconTelaFullscreen(){
        // Shows the blue variant of the icon for the action the next toggle takes: full_fullscreen
        // when the flag is true, fullscreen_exit otherwise.
        if(isFullscreen){
            URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/full_fullscreen_20_blue_icon.png");
            Platform.runLater(()->{
                idButtonMaximize.setGraphic(new ImageView(new Image(urlImage.toString())));
            });
        }else{
            URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/fullscreen_exit_20_blue_icon.png");
            Platform.runLater(()->{
                idButtonMaximize.setGraphic(new ImageView(new Image(urlImage.toString())));
            });
        }
        // Asks JavaFX for another pulse, so the queued graphic change is rendered without waiting
        // for other scene activity.
        Platform.requestNextPulse();
    }
    
    public void mouseExitedIconTelaFullscreen(){
        // A null button is only reported, and execution continues.
        if(idButtonMaximize == null){
            System.out.println("idButtonMaximize é nulo!");
        }
        if(isFullscreen){
            URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/full_fullscreen_20_icon.png");
            Platform.runLater(()->{
                idButtonMaximize.setGraphic(new ImageView(new Image(urlImage.toString())));
            });
        }else{
            URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/fullscreen_exit_20_icon.png");
            Platform.runLater(()->{
                idButtonMaximize.setGraphic(new ImageView(new Image(urlImage.toString())));
            });
        }
        Platform.requestNextPulse();
    }
    
    @FXML
    public void eventoMouseEnteredButtonQuestion(){
        URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/question_white_24px_icon.png");
        Platform.runLater(()->{
            idButtonQuestion.setGraphic(new ImageView(new Image(urlImage.toString())));
        });
    }
    
    @FXML
    public void eventoMouseExitedButtonQuestion(){
        URL urlImage = App.class.getResource("/br/com/garmero/pdv/assets/question_icon.png");
        Platform.runLater(()->{
            idButtonQuestion.setGraphic(new ImageView(new Image(urlImage.toString())));
        });
    }
    
    public void telaFullscreen() {
        // Deferred to the FX thread, so when called from initialize it runs after initialize
        // returns.
        Platform.runLater(() -> toggleFullscreen(this));
    }
    
    private static void toggleFullscreen(TopBarController topBarController) {
        // Obtém as dimensões da tela principal
        if(Screen.getPrimary().getVisualBounds().getHeight() > 600){
            if (isFullscreen) {
                // Ocupa toda a área visível da tela
                Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
                App.getStage().setX(screenBounds.getMinX());
                App.getStage().setY(screenBounds.getMinY());
                App.getStage().setWidth(screenBounds.getWidth());
                App.getStage().setHeight(screenBounds.getHeight());
            } else {
                // Windowed mode is fixed at 800x600 and then centred; e.g. on a 1920x1040 visible
                // area, centerStage places it at (560, 220).
                App.getStage().setWidth(800);
                App.getStage().setHeight(600);
                centerStage();
            }
        } else {
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            App.getStage().setX(screenBounds.getMinX());
            App.getStage().setY(screenBounds.getMinY());
            App.getStage().setWidth(screenBounds.getWidth());
            App.getStage().setHeight(screenBounds.getHeight());
        }
        
        // Queued, so it runs after the flip below and shows the icon for the new flag value.
        Platform.runLater(topBarController::mouseExitedIconTelaFullscreen);
        Platform.requestNextPulse();
        // Toggle the fullscreen state
        isFullscreen = !isFullscreen;
    }
    
    /**
     * Height of the screen area reserved outside the visual bounds; e.g. a full height of 1080
     * minus a visible height of 1040 gives 40.
     */
    private static double getTaskbarHeight() {
        Rectangle2D screenBounds = Screen.getPrimary().getBounds();
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        return screenBounds.getHeight() - visualBounds.getHeight();
    }
    
    /**
     * Centres using only the visible area's width and height; its min x/y offsets are not added to
     * the result.
     */
    public static void centerStage() {
        // Obtém as dimensões da tela principal
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // Define a posição da janela Stage para centralizar na tela
        App.getStage().setX((screenBounds.getWidth() - App.getStage().getWidth())/2);
        App.getStage().setY((screenBounds.getHeight() - App.getStage().getHeight())/2);
    }
    
    public void minimizar(){
        App.getStage().setIconified(true);
    }

    public void telaDuvidas(){
        //Abre o navegador com o site informado.
        try {
            // Opens the support help page in the system's default browser; an IOException from
            // browse is logged rather than shown to the user.
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(URI.create("https://suporte.example/hc/pt-br"));
        } catch (IOException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " 
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }
}
