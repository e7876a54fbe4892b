/*
 * JavaFX controller for the payments panel of the receivables screen: it adds payments by type,
 * deletes one payment or all of them, and lists them in a table whose rows are JSON objects.
 * initialize copies the FXML-injected controls into static fields so other code can reach them
 * through the static getters, and creates the RecebimentosController that every add, reset and
 * remove action delegates to. Because those static fields are assigned only in initialize, the
 * static getters return null until this view has been loaded, and each later load overwrites them.
 * Removing a single row reads the stored payments file first and removes by the row's "cod" only
 * when that file holds at least one payment.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecebimentosPagamentoController extends LateralValoresController implements Initializable {

    @FXML
    private Button idButtonCredito;
    @FXML
    private Button idButtonDebito;
    @FXML
    private Button idButtonDinheiro;
    @FXML
    private Button idButtonExcluirTodosOsPagamentos;
    @FXML
    private Button idButtonOutro;
    @FXML
    private Button idButtonPix;

    @FXML
    private TableColumn<JSONObject, String> idC1FormaPagamento;

    @FXML
    private TableColumn<JSONObject, String> idC2Data;

    @FXML
    private TableColumn<JSONObject, String> idC3Valor;

    @FXML
    private TableColumn<JSONObject, String> idC4Bandeira;

    @FXML
    private TableView<JSONObject> idTableViewRecebimentos;

    /**
     * Static copies of the injected controls, shared by every instance; the most recently
     * initialized controller's controls win.
     */
    private static Button buttonCredito;
    private static Button buttonDebito;
    private static Button buttonDinheiro;
    private static Button buttonExcluirTodosOsPagamentos;
    private static Button buttonOutro;
    private static Button buttonPix;

    private static TableColumn<JSONObject, String> c1FormaPagamento;
    private static TableColumn<JSONObject, String> c2Data;
    private static TableColumn<JSONObject, String> c3Valor;
    private static TableColumn<JSONObject, String> c4Bandeira;
    private static TableView<JSONObject> tableViewRecebimentos;

    private static RecebimentosController recebimentos;
    /**
     * Never added to the scene; firing it just runs cliqueTable through its action handler.
     */
    private static Button buttonCliqueTable;

    @Override
    public  void initialize(URL url, ResourceBundle rb) {

        buttonCredito = idButtonCredito;
        buttonDebito = idButtonDebito;
        buttonDinheiro = idButtonDinheiro;
        buttonExcluirTodosOsPagamentos = idButtonExcluirTodosOsPagamentos;
        buttonOutro = idButtonOutro;
        buttonPix = idButtonPix;

        c1FormaPagamento = idC1FormaPagamento;
        c2Data = idC2Data;
        c3Valor = idC3Valor;
        c4Bandeira = idC4Bandeira;
        tableViewRecebimentos = idTableViewRecebimentos;

        // Stored statically, so the add-payment handlers of any instance use the
        // RecebimentosController from the latest initialize.
        recebimentos = new RecebimentosController();

        buttonCliqueTable = new Button();
        buttonCliqueTable.setOnAction(eh-> cliqueTable());

        // On gaining focus the table gets a shadow, its first row is selected if nothing is, and
        // the Delete key handler is installed; setOnKeyPressed replaces any earlier handler, so
        // repeated focus changes do not stack handlers. Losing focus clears the inline style.
        tableViewRecebimentos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) { // gained focus
                tableViewRecebimentos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                buttonCliqueTable.fire();
                tableViewRecebimentos.setOnKeyPressed(event -> {
                    if(event.getCode() == KeyCode.DELETE){
                        removerLinhaSelecionada();
                    }
                });

            } else {
                tableViewRecebimentos.setStyle("");
            }
        });

        // Alt+1 to Alt+4 and Alt+6 trigger the payment buttons; no shortcut is set here for the
        // delete-all button.
        App.setAtalhoComALT(idButtonDinheiro, KeyCode.DIGIT1);
        App.setAtalhoComALT(idButtonPix, KeyCode.DIGIT2);
        App.setAtalhoComALT(idButtonDebito, KeyCode.DIGIT3);
        App.setAtalhoComALT(idButtonCredito, KeyCode.DIGIT4);
        App.setAtalhoComALT(idButtonOutro, KeyCode.DIGIT6);
    }

    public Button getIdButtonCredito() {
        return idButtonCredito;
    }

    public Button getIdButtonDebito() {
        return idButtonDebito;
    }

    public Button getIdButtonDinheiro() {
        return idButtonDinheiro;
    }

    public Button getIdButtonExcluirTodosOsPagamentos() {
        return idButtonExcluirTodosOsPagamentos;
    }

    public Button getIdButtonOutro() {
        return idButtonOutro;
    }

    public Button getIdButtonPix() {
        return idButtonPix;
    }

    /**
     * Once initialize has run, these return the same controls as the instance getters above.
     */
    public static Button getButtonCredito() {
        return buttonCredito;
    }

    public static Button getButtonDebito() {
        return buttonDebito;
    }

    public static Button getButtonDinheiro() {
        return buttonDinheiro;
    }

    public static Button getButtonExcluirTodosOsPagamentos() {
        return buttonExcluirTodosOsPagamentos;
    }

    public static Button getButtonOutro() {
        return buttonOutro;
    }

    public static Button getButtonPix() {
        return buttonPix;
    }

    public static TableColumn<JSONObject, String> getC1FormaPagamento() {
        return c1FormaPagamento;
    }

    public static TableColumn<JSONObject, String> getC2Data() {
        return c2Data;
    }

    public static TableColumn<JSONObject, String> getC3Valor() {
        return c3Valor;
    }

    public static TableColumn<JSONObject, String> getC4Bandeira() {
        return c4Bandeira;
    }

    public static TableView<JSONObject> getTableViewRecebimentos() {
        return tableViewRecebimentos;
    }

    @FXML
    public void botaoAdicionarPagamentoOutro(){
        recebimentos.adicionarPagamentoOutro();
    }

    @FXML
    public void botaoAdicionarPagamentoCartaoCredito(){
        recebimentos.adicionarPagamentoCartaoCredito();
    }

    @FXML
    public void botaoAdicionarPagamentoCartaoDebito(){
        recebimentos.adicionarPagamentoCartaoDebito();
    }

    @FXML
    public void botaoAdicionarPagamentoDinheiro(){
        recebimentos.adicionarPagamentoDinheiro();
    }

    @FXML
    public void botaoAdicionarPagamentoPIX(){
        recebimentos.adicionarPagamentoPIX();
    }

    @FXML
    public void excluirTodosPagamentos(){
        // The confirmation runs later on the FX thread; nothing changes unless the chosen button
        // carries the same ButtonData as ButtonType.YES.
        Platform.runLater(() -> {
            ButtonType showAlert = App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Realmente deseja excluir todos os pagamentos adicionados?", "Sim", "Não", "");
            ButtonBar.ButtonData buttonData = showAlert.getButtonData();

            if (buttonData == ButtonType.YES.getButtonData()) {
                // The stored file must be reset before the table is reloaded from it, otherwise
                // the reload would show the old payments again.
                new RepositorioArquivos().resetarArquivoPagamentosAdicionadosCR();
                recebimentos.adicionarPagamentosNaTabelaDePagamentosAdicionados();
                recebimentos.repopulaTelaRecebimentos();
            }
        });
    }

    private void cliqueTable() {
        // Deferred with runLater so the selection is made after the current focus event has
        // finished being handled.
        Platform.runLater(()-> {
            if (tableViewRecebimentos.getSelectionModel().isEmpty()) {
                tableViewRecebimentos.getSelectionModel().select(0);
            }
        });
    }

    /**
     * Decides whether to remove by checking the stored payments file, not the table's items, then
     * takes the table row at the focused index. For example, a focused row holding {"cod": 3}
     * leads to removerPagamentoDaVendaViaCod(3). Any exception, such as a focused index of -1 or a
     * row without "cod", is caught and written to the error log rather than shown.
     */
    private void removerLinhaSelecionada() {
        try{
            JSONObject jsonObjectPagamentosAdicionados = new RepositorioArquivos().recuperandoPagamentosAdicionadosCR();
            JSONArray arrPagamentos = jsonObjectPagamentosAdicionados.getJSONArray("pagamentosAdicionados");

            System.out.println("arrPagamentos: "+arrPagamentos);

            if(arrPagamentos.length() > 0){
                JSONObject row = getTableViewRecebimentos().getItems().get(getTableViewRecebimentos().getSelectionModel().getFocusedIndex());
                int codPagamento = row.getInt("cod");
                recebimentos.removerPagamentoDaVendaViaCod(codPagamento);
            }else{
                // Shown when the stored array is empty, wrapped in runLater because the key
                // handler may still be processing the event.
                Platform.runLater(() -> App.showAlert(Alert.AlertType.WARNING, "Atenção", "Não foi encontrado nenhum pagamento para ser excluído"));
            }
        }catch (Exception ex){
            // Arrays.toString joins the stack frames with ", ", and the replace puts each frame on
            // its own line in the log.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " +ex+ "\nRastro do Erro: " +Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

}
