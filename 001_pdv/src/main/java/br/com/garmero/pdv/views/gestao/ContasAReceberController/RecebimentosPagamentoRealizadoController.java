/*
 * After a receivable payment is recorded, the account codes are joined into one comma-separated
 * string and sent to the remote service to get receipt data. A successful response is stored in
 * DadosImpressaoDAO, and the print popup is then opened on the JavaFX thread. codContas is static,
 * so the print button reuses whatever codes recebidas stored last. voltarParaCR clears the
 * receivable session data and the added-payments file, then returns to the Contas A Receber
 * screen.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.DadosImpressaoDAO;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.GerarPDF;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecebimentosPagamentoRealizadoController implements Initializable {

    /**
     * Holds the "dados" array from the last successful response. Being static, it is shared by
     * every instance of this controller.
     */
    private static JSONArray docImprimir;
    private static String fileName = "";
    /**
     * Comma-separated account codes, e.g. "12,7,30". Every instance shares this value, and a later
     * click on the print button sends it again.
     */
    private static String codContas = "";
    private static String cardConsultarMovimentacoes = "";

    private final GerarPDF geraPDF = new GerarPDF();

    @FXML
    private Button idButtonVoltar;
    @FXML
    private Button idButtonImprimirComprovante;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        App.atalhosTopBar();
    }

    @FXML
    public void voltarParaCR() {
        try {
            // Both resets run before setRoot. If navigation throws IOException, the data is
            // already cleared and the user stays on this screen.
            DadosContas_A_Receber.zerarDadosContasAReceber();
            new RepositorioArquivos().resetarArquivoPagamentosAdicionadosCR();
            App.setRoot("views/gestao/ContasAReceber");
        } catch (IOException ex) {
            // Logs the error with one stack frame per line, because each ", " separator is
            // followed by a newline.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " +ex+ "\nRastro do Erro: " +Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    public void recebidas(JSONArray recebidas){
         // Reset first so codes from an earlier payment are not appended. An empty array leaves
         // "", and "" is still sent to the service.
         codContas = "";

        // Example: [12, 7, 30] gives "12", then "12,7", then "12,7,30". getInt throws
        // JSONException if an element is not numeric, and printing is then skipped.
        for(int i = 0; i < recebidas.length(); i++) {
            if (codContas.equals("")){
                codContas = ""+recebidas.getInt(i);
            } else {
                codContas = codContas + "," + recebidas.getInt(i);
            }
        }

        imprimirComprovante();
    }

    @FXML
    public void imprimirComprovante() {
        try {

            // imprimir runs inside this try. Network failures and JSON errors from parsing the
            // reply are only logged, and the user sees no alert.
            String resposta = new ComunicacaoGarmero().getGestaoImprimirContasReceberPDV(codContas);

            imprimir(resposta);

        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " +ex+ "\nRastro do Erro: " +Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    public void imprimir(String retorno) {

        JSONObject resposta = new JSONObject(retorno);

        boolean sucesso = resposta.getBoolean("sucesso");
        // mensagem is read even when sucesso is true, so a reply without that key throws before
        // anything is printed.
        String mensagem = resposta.getString("mensagem");

        if (sucesso) {

            JSONArray dados = resposta.getJSONArray("dados");
            docImprimir = new JSONArray(dados);

            DadosImpressaoDAO.setDocImprimir(docImprimir);
            DadosImpressaoDAO.setFileName("Contas A Receber");

            // runLater queues the popup on the JavaFX application thread, whatever thread called
            // this method.
            Platform.runLater(() -> PopUpController.showPopUpTelaImpressao());
        } else {
            // On failure the print store is not updated, and the server's message is shown as an
            // information alert.
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagem);
        }
    }
}
