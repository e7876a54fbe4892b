package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.views.vendasController.EXE.VendasControllerEXE;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.json.JSONArray;

public class PopUpController implements Initializable
{
    //elementos
    @FXML
    private VBox popUpContent;
    //variaveis
    public static Stage popUpStage;
    private static VendasControllerEXE vendasEXE;
    //arrays
    public static JSONArray arrAuxPopUp = new JSONArray();
    private static JSONArray arrBackGround = new JSONArray();
    //controller
    private static final TelaBackgroundController controller = new TelaBackgroundController();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        popUpStage = new Stage();
        popUpStage.addEventFilter(WindowEvent.WINDOW_HIDDEN, event -> 
        {
            event.consume();
        });
    }

    public static VendasControllerEXE getVendasEXE() {
        return vendasEXE;
    }



    private static void setPopUpStage(Stage popUpStage) {
        PopUpController.popUpStage = popUpStage;
        arrAuxPopUp.put(popUpStage);
    }

    public static void fecharPopUp() {
        Platform.runLater(() -> {
            Stage fechada = popUpStage; // fecha depois do fundo: antes, o fundo ainda aberto devolve o foco ao pop-up de baixo, que ele bloqueia, sem fim
            App.showBackground(false);
            Platform.runLater(fechada::close);
            if (arrAuxPopUp.length() > 1) {
                // Remove o último elemento da lista de telas
                arrAuxPopUp.remove(arrAuxPopUp.length() - 1);
                //reiniciar as variavies ou referencias da popStage anterior
                popUpStage = (Stage) arrAuxPopUp.get(arrAuxPopUp.length() -1);

            }else if (arrAuxPopUp.length() == 1){
                arrAuxPopUp.remove(arrAuxPopUp.length() - 1);
            }
        });
    }

    private static void showPopUp(String tela, double heightTela, double widhtTela) 
    {
        App.showBackground(true);
        try {
            Stage primaryStage = App.getStage();

            FXMLLoader loader = new FXMLLoader(PopUpController.class.getResource("PopUp.fxml"));
            VBox popUpLayout = loader.load();

            popUpStage.initModality(Modality.APPLICATION_MODAL);
            popUpStage.initStyle(StageStyle.UNDECORATED);

            FXMLLoader contentLoader = new FXMLLoader(PopUpController.class.getResource("/br/com/garmero/pdv/"+tela+".fxml"));
            VBox inclusaoContent = contentLoader.load();

            popUpLayout.getChildren().add(inclusaoContent);
            PopUpController popUpController = loader.getController();
            popUpController.popUpContent.getChildren().clear();
            popUpController.popUpContent.getChildren().add(inclusaoContent);

            popUpStage.setScene(new Scene(popUpLayout));
            App.setScenePop(popUpStage.getScene());

            double mainStageWidth = primaryStage.getWidth();
            double mainStageHeight = primaryStage.getHeight();
            // tamanho 0 usa uma proporção da janela principal
            double popUpHeight = (heightTela == 0 ? (mainStageHeight < 720 ? mainStageHeight * 0.75 : mainStageHeight * 0.8) : heightTela);
            double popUpWidth = (widhtTela == 0 ? (mainStageWidth < 1000 ? mainStageWidth * 0.90 : mainStageWidth * 0.92) : widhtTela);

            if (widhtTela > 0 && heightTela > 0) {
                popUpStage.setWidth(popUpWidth);
                popUpStage.setHeight(popUpHeight);
                double centerX = primaryStage.getX() + mainStageWidth / 2;
                double centerY = primaryStage.getY() + mainStageHeight / 2;
                double popUpX = centerX - popUpWidth / 2;
                double popUpY = centerY - popUpHeight / 2;
                popUpStage.setX(popUpX);
                popUpStage.setY(popUpY);
            } else {
                popUpStage.setWidth(popUpWidth);
                popUpStage.setHeight(popUpHeight);
                double popUpX = primaryStage.getX() + mainStageWidth - popUpWidth - 15;
                double popUpY = primaryStage.getY() + (mainStageHeight - popUpHeight) / 2;

                popUpStage.setX(popUpX);
                popUpStage.setY(popUpY);
            }

            setPopUpStage(popUpStage);
            if (primaryStage.isFocused())
            {
                primaryStage.requestFocus();
            }
            Platform.runLater(() -> {
                popUpStage.showAndWait();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void showPopUpVendasPesquisarProduto(VendasControllerEXE vendasControllerEXE) //OBS: So chama a Pop-up de Pesquisar produtos
    {
        vendasEXE = vendasControllerEXE;
        showPopUp("views/vendas/VendasPesquisarProduto", 0, 0);
    }

    public static void showPopUpVendasAdicionarPagamento() //OBS: So chama a Pop-up de Adicionar Pagamento
    {
        showPopUp("views/vendas/VendasAdicionarPagamento", 433, 703);
    }

    public static void showPopUpBuscarCadastro() //OBS: So chama a Pop-up de buscar cadastro
    {
        showPopUp("views/vendas/NovoCliente/BuscarCadastro",405,605);
    }

    public static void showPopUpCadastroEncontrado(int height) //OBS: So chama a Pop-up de cadastro encontrado
    {
        showPopUp("views/vendas/NovoCliente/CadastroEncontrado",height,605);
    }

    public static void showPopUpVendasCarregarVenda() //OBS: Pop-up de carregar venda
    {
        showPopUp("views/vendas/VendasCarregarVenda", 0, 0);
    }

    public static void showPopUpTelaImpressao() //OBS: Pop-up da tela de impressão
    {
        showPopUp("commons/TelaImpressao",154,304);
    }

    public static void showPopUpConfiguracoesTef() //Pop-up de configurações de TEF
    {
        showPopUp("views/configuracoes/ConfiguracoesTef",573,480);
    }

    public static void showPopUpConfiguracoesIconBalanca() //OBS: Pop-up de configurações de Icon Balanca
    {
        showPopUp("views/configuracoes/IconBalanca",404,294);
    }

    public static void showPopUpConfiguracoesIconEstoquePositivo() //OBS: Pop-up de configurações de Estoque positivo
    {
        showPopUp("views/configuracoes/IconEstoquePositivo",363,294);
    }

    public static void showPopUpConfiguracoesIconNomeIniciaCom() //OBS: Pop-up de configurações de Icon Nome Inicia Com
    {
        showPopUp("views/configuracoes/IconNomeIniciaCom",313,294);
    }

    public static void showPopUpLoading() //OBS: Pop-up de carregamento
    {
        showPopUp("commons/TelaLoading",404,294);
    }

    public static void showPopUpTelaPesquisarClienteOuConveniado() //OBS: PopUp de pesquisar Cliente
    {
        showPopUp("commons/PopUpTelaPesquisarClienteOuConveniado",0,0);
    }

    public static void showPopUpNovoCliente() //Chama PopUp de Novo Cliente
    {
        showPopUp("views/vendas/NovoCliente/NovoCliente",0,0);
    }

    public static void showPopUpImprimirComprovantes() //Pop-up de imprimir os comprovantes de vendas
    {
        showPopUp("views/vendas/VendasPopImprimirComprovante",153,453);
    }

    public static void showPopUpAdicionarNumPedido() //Pop-up de adicionar o Num Pedido
    {
        showPopUp("views/gestao/listarVendas/PopUpAdicionarNumPedido",203,453);
    }

    public static void showPopUpDetalhesDoPedido() //Pop-up com detalhes do pedido
    {
        showPopUp("commons/DetalhesPedido",0,0);
    }

    public static Stage getPopUpStage() {
        return popUpStage;
    }

}
