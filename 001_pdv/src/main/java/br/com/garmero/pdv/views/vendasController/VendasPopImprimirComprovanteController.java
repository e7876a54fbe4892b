/*
 * Shows a popup that prints TEF card-payment receipts for the current order. When the view loads,
 * it stores its controls in static fields. After a short pause, a background thread binds F8, F9
 * and Escape on the popup scene. Each print action reads the receipts kept by
 * DadosPedidoEmAndamento and sends one document per receipt to the printing routine of
 * VendasPagamentoController.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.commons.PopUpController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendasPopImprimirComprovanteController implements Initializable {

    @FXML
    private Button IdButtonX;

    @FXML
    private Button idButtonViaCliente;

    @FXML
    private Button idButtonViaEstabelecimento;

    @FXML
    private Label idLabelTexto;

    /**
     * Static copies of the injected controls, read by the background thread when it wires the
     * keyboard shortcuts; each new load of this view overwrites them.
     */
    private static Button buttonX;
    private static Button buttonViaCliente;
    private static Button buttonViaEstabelecimento;
    private static Label labelTexto;


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        buttonX = this.IdButtonX;
        buttonViaCliente = this.idButtonViaCliente;
        buttonViaEstabelecimento = this.idButtonViaEstabelecimento;
        labelTexto = idLabelTexto;

        System.out.println("PASSOU NO INITIALIZE DO POP DE IMPRESSÃO");
        // After a half-second pause, clears every accelerator on the popup scene, then maps F8 to
        // the client copy, F9 to the establishment copy and Escape to closing; each method
        // reference binds to the button held at that moment.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {

            }

            System.out.println("DEPOIS DO THREAD SLEEP");

            App.getScenePop().getAccelerators().clear();
            App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.F8), this.buttonViaCliente::fire);

            App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.F9), this.buttonViaEstabelecimento::fire);
            App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this.buttonX::fire);

            // Makes the close button the scene's cancel button, so Escape also triggers it.
            buttonX.setCancelButton(true);

        }).start();

    }

    @FXML
    public void viaCliente() {
        System.out.println("entrou no via cliente");

        // Prints one client copy per stored TEF receipt, in array order; an empty array prints
        // nothing, and a receipt without a documentoCliente key makes getString throw a
        // JSONException, which stops the loop before the later receipts.
        JSONArray arrComprovantes = DadosPedidoEmAndamento.getComprovantesPagamentoTEF();
        JSONObject objComprovantes = new JSONObject();
        for (int i = 0; i < arrComprovantes.length(); i++) {
            objComprovantes = arrComprovantes.getJSONObject(i);
            VendasPagamentoController.getVendasPagamentoExe().imprimirComprovanteAutomaticamente(objComprovantes.getString("documentoCliente"), "Comprovante Cliente");
        }
    }

    @FXML
    public void viaEstabelecimento() {
        System.out.println("entrou no via Estabelecimento");

        JSONArray arrComprovantes = DadosPedidoEmAndamento.getComprovantesPagamentoTEF();
        JSONObject objComprovantesEst = new JSONObject();

        // Same loop as viaCliente but reads documentoEstabelecimento; a missing key throws the
        // same way.
        for (int i = 0; i < arrComprovantes.length(); i++) {
            objComprovantesEst = arrComprovantes.getJSONObject(i);
            VendasPagamentoController.getVendasPagamentoExe().imprimirComprovanteAutomaticamente(objComprovantesEst.getString("documentoEstabelecimento"), "Comprovante Estabelecimento");
        }

    }

    @FXML
    public void fecharPop() {
        // Closing is handed entirely to the shared popup helper.
        PopUpController.fecharPopUp();
    }

}
