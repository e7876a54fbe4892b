/*
 * Runs a popup that lists saved sales as JSONObject rows and lets the user resume or delete one.
 * When the FXML is loaded, initialize copies the injected nodes into static fields, which the
 * static getters expose. Opening the screen, deleting and continuing are all handed to a
 * VendasCarregarVendaControllerEXE instance. A focus listener on the table adds a shadow while it
 * has focus, selects the first row if none is selected, makes the continue button respond to Enter
 * and maps the Delete key to deletion.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.views.vendasController.EXE.VendasCarregarVendaControllerEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.json.JSONObject;

public class VendasCarregarVendaController implements Initializable {

    @FXML
    private Button idBotãoContinuarVendaSalva;
    @FXML
    private Button idButtonExcluirVendaSalva;
    @FXML
    private TableView<JSONObject> idTableViewVendasSalvar;
    @FXML
    private TableColumn<JSONObject, Integer> idC1ID;
    @FXML
    private TableColumn<JSONObject, String> idC2DataSalvamento;
    @FXML
    private TableColumn<JSONObject, String> idC3NomeCliente;
    @FXML
    private TableColumn<JSONObject, String> idC4CpfCnpj;
    /**
     * These statics stay null until initialize runs, and each later load overwrites them, so they
     * always point at the most recently loaded screen.
     */
    private static Button botãoContinuarVendaSalva;
    private static Button buttonExcluirVendaSalva;
    private static TableView<JSONObject> tableViewVendasSalvar;
    private static TableColumn<JSONObject, Integer> c1ID;
    private static TableColumn<JSONObject, String> c2DataSalvamento;  
    private static TableColumn<JSONObject, String> c3NomeCliente;  
    private static TableColumn<JSONObject, String> c4CpfCnpj;
    /**
     * Each controller instance has its own helper, which carries out every user action.
     */
    private final VendasCarregarVendaControllerEXE carregarVenda = new VendasCarregarVendaControllerEXE();
    /**
     * Created in initialize; firing it runs cliqueTable, which is how the focus listener asks for
     * a default selection.
     */
    Button buttonCliqueTable;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        botãoContinuarVendaSalva = idBotãoContinuarVendaSalva;
        buttonExcluirVendaSalva = idButtonExcluirVendaSalva;
        tableViewVendasSalvar = idTableViewVendasSalvar;
        c1ID = idC1ID;
        c2DataSalvamento = idC2DataSalvamento;
        c3NomeCliente = idC3NomeCliente;
        c4CpfCnpj = idC4CpfCnpj;
        buttonCliqueTable = new Button();
        // Deferred until after initialize returns; the focus gained here sets off the listener
        // below.
        Platform.runLater(() -> tableViewVendasSalvar.requestFocus());
        buttonCliqueTable.setOnAction(eh -> cliqueTable());
        tableViewVendasSalvar.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if(newVal){
                Platform.runLater(() -> {
                    tableViewVendasSalvar.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    buttonCliqueTable.fire();
                    botãoContinuarVendaSalva.setDefaultButton(true);
                    // A new key handler replaces the previous one each time the table gains focus,
                    // so only one is ever installed.
                    tableViewVendasSalvar.setOnKeyPressed((event) -> {
                        if(event.getCode() == KeyCode.DELETE){
                            excluirVenda();
                        }
                    });
                    // Asks JavaFX for another pulse so the style and default-button changes are
                    // drawn.
                    Platform.requestNextPulse();
                });
            } else {
                Platform.runLater(() -> tableViewVendasSalvar.setStyle(""));
            }
        });
        // Runs after the listener is attached, so focus events from the opened screen are already
        // handled.
        iniciarTela();
    }

    public static Button getBotãoContinuarVendaSalva() {
        return botãoContinuarVendaSalva;
    }

    public static Button getButtonExcluirVendaSalva() {
        return buttonExcluirVendaSalva;
    }

    public static TableView<JSONObject> getTableViewVendasSalvar() {
        return tableViewVendasSalvar;
    }

    public static TableColumn<JSONObject, Integer> getC1ID() {
        return c1ID;
    }

    public static TableColumn<JSONObject, String> getC2DataSalvamento() {
        return c2DataSalvamento;
    }

    public static TableColumn<JSONObject, String> getC3NomeCliente() {
        return c3NomeCliente;
    }

    public static TableColumn<JSONObject, String> getC4CpfCnpj() {
        return c4CpfCnpj;
    }

    @FXML
    public void fecharPopUp() {
        PopUpController.fecharPopUp();
    }
    
    @FXML
    public void iniciarTela(){
        carregarVenda.abrirTela();
    }
    
    @FXML
    public void excluirVenda(){
        carregarVenda.excluirVendaSelecionada();
    }
    
    @FXML
    public void continuarVenda(){
        carregarVenda.continuarVenda();
    }
    
    private void cliqueTable(){
        // Deferred so it runs after the focus change finishes; an existing selection is kept, so
        // only a table with nothing selected gets row 0 selected.
        Platform.runLater(() -> {
            if (tableViewVendasSalvar.getSelectionModel().isEmpty()) {
                tableViewVendasSalvar.getSelectionModel().select(0);
            }
        });
    }

}
