/*
 * Holds the widgets of a report screen: date pickers, a combo box, buttons, labels, boxes and
 * three JSONObject tables with their string columns. JavaFX injects these into instance fields,
 * and initialize copies each one into a matching static field. Static getters then expose them, so
 * code outside this instance can reach the current screen's widgets. Every button handler forwards
 * to one FitaDeCaixaControllerEXE held statically. That object gets the same URL and
 * ResourceBundle only after all widgets are published.
 */
package br.com.garmero.pdv.views.relatoriosController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.views.relatoriosControllerEXE.FitaDeCaixaControllerEXE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class FitaDeCaixaController implements Initializable {

    /**
     * The FXMLLoader fills these injected fields from matching fx:id values before initialize
     * runs. They are read only inside initialize and reach the rest of the program through their
     * static twins below.
     */
    @FXML
    private DatePicker idDatePickerDataMovimentacoesDiarias;
    @FXML
    private Label idLabelAvisoMovimentacoesDiarias;
    @FXML
    private Button idBotaoImprimirFitaCaixaMovimentacoesDiarias;

    @FXML
    private ComboBox idComboBoxTipoMovimentacao;
    @FXML
    private DatePicker idDatePickerDataInicio;
    @FXML
    private DatePicker idDatePickerDataFim;
    @FXML
    private Button idBotaoGerarFitaCaixa;
    @FXML
    private Button idBotaoImprimirFitaCaixa;
    @FXML
    private Label idLabelAvisoConsultarMovimentacoes;
    @FXML
    private Label idLabelRelatorio_tipo_ConsultarMovimentacoes;
    @FXML
    private Label idLabelRelatorio_info_adicional_ConsultarMovimentacoes;
    @FXML
    private Label idLabel_data_hora_ConsultarMovimentacoes;
    @FXML
    private Label idLabel_usuario_ConsultarMovimentacoes;
    @FXML
    private VBox idVBoxConteudoRelatorioConsultarMovimentacoes;
    @FXML
    private VBox idVBoxPrincipalConteudoConsultarMovimentacoes;
    @FXML
    private VBox idVboxAberturaDeCaixa;

    @FXML
    private DatePicker idDatePickerDataTotalizadorDiario;
    @FXML
    private Button idBotaoGerarResumoTotalizadorDiario;
    @FXML
    private Button idBotaoImprimirResumo;
    @FXML
    private Label idLabelAvisoTotalizadorDiario;
    @FXML
    private Label idLabelNenhumaMovimentacao;

    /**
     * The column type parameters fix each cell's value as a String taken from a JSONObject row,
     * whatever value factory gets attached to them.
     */
    @FXML
    private TableView<JSONObject> idTableViewAberturaDeCaixa;
    @FXML
    private TableView<JSONObject> idTableViewMovimentacoes;
    @FXML
    private TableView<JSONObject> idTableViewFechamentoDeCaixa;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPagamentoAberturaCaixa;
    @FXML
    private TableColumn<JSONObject, String> idC2ValorAberturaCaixa;
    @FXML
    private TableColumn<JSONObject, String> idC1TipoMovimentacaoMovimentacoes;
    @FXML
    private TableColumn<JSONObject, String> idC2FormaPagamentoMovimentacoes;
    @FXML
    private TableColumn<JSONObject, String> idC3ValorMovimentacoes;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPagamentoFechamentoCaixa;
    @FXML
    private TableColumn<JSONObject, String> idC2ValorFechamentoCaixa;

    /**
     * These static mirrors of the injected fields are null until the first initialize. Every
     * instance writes the same slots, so after a later load of this FXML they point to the newest
     * screen's widgets, and the older screen's widgets are no longer reachable through the
     * getters.
     */
    private static DatePicker datePickerDataMovimentacoesDiarias;
    private static Label labelAvisoMovimentacoesDiarias;
    private static Button botaoImprimirFitaCaixaMovimentacoesDiarias;

    private static ComboBox comboBoxTipoMovimentacao;
    private static DatePicker datePickerDataInicio;
    private static DatePicker datePickerDataFim;
    private static Button botaoGerarFitaCaixa;
    private static Button botaoImprimirFitaCaixa;
    private static Label labelAvisoConsultarMovimentacoes;
    private static Label labelRelatorio_tipo_ConsultarMovimentacoes;
    private static Label labelRelatorio_info_adicional_ConsultarMovimentacoes;
    private static Label label_data_hora_ConsultarMovimentacoes;
    private static Label label_usuario_ConsultarMovimentacoes;
    private static VBox vBoxConteudoRelatorioConsultarMovimentacoes;
    private static VBox vBoxPrincipalConteudoConsultarMovimentacoes;
    private static VBox vboxAberturaDeCaixa;

    private static DatePicker datePickerDataTotalizadorDiario;
    private static Button botaoGerarResumoTotalizadorDiario;
    private static Button botaoImprimirResumo;
    private static Label labelAvisoTotalizadorDiario;
    private static Label labelNenhumaMovimentacao;

    private static TableView<JSONObject> tableViewAberturaDeCaixa;
    private static TableView<JSONObject> tableViewMovimentacoes;
    private static TableView<JSONObject> tableViewFechamentoDeCaixa;
    private static TableColumn<JSONObject, String> c1FormaPagamentoAberturaCaixa;
    private static TableColumn<JSONObject, String> c2ValorAberturaCaixa;
    private static TableColumn<JSONObject, String> c1TipoMovimentacaoMovimentacoes;
    private static TableColumn<JSONObject, String> c2FormaPagamentoMovimentacoes;
    private static TableColumn<JSONObject, String> c3ValorMovimentacoes;
    private static TableColumn<JSONObject, String> c1FormaPagamentoFechamentoCaixa;
    private static TableColumn<JSONObject, String> c2ValorFechamentoCaixa;

    /**
     * Shared by all instances and replaced on each initialize, so the handlers and getController
     * use the object created by the most recent load.
     */
    private static FitaDeCaixaControllerEXE controller;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Created first but initialized only at the end, after every static slot has been filled.
        controller = new FitaDeCaixaControllerEXE();

        // Every injected field is copied to its static twin here. A new @FXML field needs a line
        // here and a getter, or code using the getters will see null for it.
        datePickerDataMovimentacoesDiarias = idDatePickerDataMovimentacoesDiarias;
        labelAvisoMovimentacoesDiarias = idLabelAvisoMovimentacoesDiarias;
        botaoImprimirFitaCaixaMovimentacoesDiarias = idBotaoImprimirFitaCaixaMovimentacoesDiarias;

        comboBoxTipoMovimentacao = idComboBoxTipoMovimentacao;
        datePickerDataInicio = idDatePickerDataInicio;
        datePickerDataFim = idDatePickerDataFim;
        botaoGerarFitaCaixa = idBotaoGerarFitaCaixa;
        botaoImprimirFitaCaixa = idBotaoImprimirFitaCaixa;
        labelAvisoConsultarMovimentacoes = idLabelAvisoConsultarMovimentacoes;

        datePickerDataTotalizadorDiario = idDatePickerDataTotalizadorDiario;
        botaoGerarResumoTotalizadorDiario = idBotaoGerarResumoTotalizadorDiario;
        botaoImprimirResumo = idBotaoImprimirResumo;
        labelAvisoTotalizadorDiario = idLabelAvisoTotalizadorDiario;

        tableViewAberturaDeCaixa = idTableViewAberturaDeCaixa;
        tableViewMovimentacoes = idTableViewMovimentacoes;
        tableViewFechamentoDeCaixa = idTableViewFechamentoDeCaixa;

        labelRelatorio_tipo_ConsultarMovimentacoes = idLabelRelatorio_tipo_ConsultarMovimentacoes;
        labelRelatorio_info_adicional_ConsultarMovimentacoes = idLabelRelatorio_info_adicional_ConsultarMovimentacoes;
        label_data_hora_ConsultarMovimentacoes = idLabel_data_hora_ConsultarMovimentacoes;
        label_usuario_ConsultarMovimentacoes = idLabel_usuario_ConsultarMovimentacoes;
        labelNenhumaMovimentacao = idLabelNenhumaMovimentacao;
        vBoxConteudoRelatorioConsultarMovimentacoes = idVBoxConteudoRelatorioConsultarMovimentacoes;
        vBoxPrincipalConteudoConsultarMovimentacoes = idVBoxPrincipalConteudoConsultarMovimentacoes;
        vboxAberturaDeCaixa = idVboxAberturaDeCaixa;

        c1FormaPagamentoAberturaCaixa = idC1FormaPagamentoAberturaCaixa;
        c2ValorAberturaCaixa = idC2ValorAberturaCaixa;
        c1TipoMovimentacaoMovimentacoes = idC1TipoMovimentacaoMovimentacoes;
        c2FormaPagamentoMovimentacoes = idC2FormaPagamentoMovimentacoes;
        c3ValorMovimentacoes = idC3ValorMovimentacoes;
        c1FormaPagamentoFechamentoCaixa = idC1FormaPagamentoFechamentoCaixa;
        c2ValorFechamentoCaixa = idC2ValorFechamentoCaixa;

        // Called before the EXE initializes, the same way the panel and export screens call it in
        // their own initialize.
        App.atalhosTopBar();


        // Runs last, so that during its own initialize the static getters already return this
        // screen's widgets rather than null or a previous screen's nodes. The URL and
        // ResourceBundle are passed through unchanged.
        controller.initialize(url,rb);
    }

    /**
     * Each static getter returns whatever initialize last stored, or null if no initialize has run
     * yet.
     */
    public static VBox getvBoxConteudoRelatorioConsultarMovimentacoes() {
        return vBoxConteudoRelatorioConsultarMovimentacoes;
    }

    public static VBox getvBoxPrincipalConteudoConsultarMovimentacoes() {
        return vBoxPrincipalConteudoConsultarMovimentacoes;
    }

    public static VBox getVboxAberturaDeCaixa() {
        return vboxAberturaDeCaixa;
    }

    /**
     * Handlers are bound from the FXML and only delegate to the shared controller. If they fire
     * before any initialize, controller is null and the call throws NullPointerException.
     */
    @FXML
    public void imprimirFitaDeCaixa(){
        // Despite the handler name, this calls imprimirMovimentacoesDiarias. Printing the queried
        // movements report goes through imprimirConsultarMovimentacoes below.
        controller.imprimirMovimentacoesDiarias();
    }

    @FXML
    public void gerarFitaDeCaixa(){
        // Maps to consultarMovimentacoes on the EXE. Generating and printing are separate
        // handlers, each with its own EXE method.
        controller.consultarMovimentacoes();
    }

    @FXML
    public void imprimirConsultarMovimentacoes(){
        controller.imprimirRelatorioConsultarMovimentacoes();
    }

    @FXML
    public void gerarResumoTotalizadorDiario(){
        // Generating the totalizer summary and printing it (imprimirResumoTotalizadorDiario below)
        // are two separate EXE calls.
        controller.gerarResumoTotalizadorDiario();
    }

    @FXML
    public void imprimirResumoTotalizadorDiario(){
        controller.imprimirResumoTotalizadorDiario();
    }

    /**
     * Returned objects are the live widgets, not copies, so changes made through them show on
     * screen at once.
     */
    public static DatePicker getDatePickerDataMovimentacoesDiarias() {
        return datePickerDataMovimentacoesDiarias;
    }

    public static Label getLabelAvisoMovimentacoesDiarias() {
        return labelAvisoMovimentacoesDiarias;
    }

    public static Button getBotaoImprimirFitaCaixaMovimentacoesDiarias() {
        return botaoImprimirFitaCaixaMovimentacoesDiarias;
    }


    public static ComboBox getComboBoxTipoMovimentacao() {
        return comboBoxTipoMovimentacao;
    }

    public static DatePicker getDatePickerDataInicio() {
        return datePickerDataInicio;
    }

    public static DatePicker getDatePickerDataFim() {
        return datePickerDataFim;
    }

    public static Label getLabelNenhumaMovimentacao() {
        return labelNenhumaMovimentacao;
    }

    public static Button getBotaoGerarFitaCaixa() {
        return botaoGerarFitaCaixa;
    }

    public static Button getBotaoImprimirFitaCaixa() {
        return botaoImprimirFitaCaixa;
    }

    public static Label getLabelAvisoConsultarMovimentacoes() {
        return labelAvisoConsultarMovimentacoes;
    }

    public static DatePicker getDatePickerDataTotalizadorDiario() {
        return datePickerDataTotalizadorDiario;
    }

    public static Button getBotaoGerarResumoTotalizadorDiario() {
        return botaoGerarResumoTotalizadorDiario;
    }

    public static Button getBotaoImprimirResumo() {
        return botaoImprimirResumo;
    }

    public static Label getLabelAvisoTotalizadorDiario() {
        return labelAvisoTotalizadorDiario;
    }

    public static Label getLabelRelatorio_tipo_ConsultarMovimentacoes() {
        return labelRelatorio_tipo_ConsultarMovimentacoes;
    }

    public static Label getLabelRelatorio_info_adicional_ConsultarMovimentacoes() {
        return labelRelatorio_info_adicional_ConsultarMovimentacoes;
    }

    public static Label getLabel_data_hora_ConsultarMovimentacoes() {
        return label_data_hora_ConsultarMovimentacoes;
    }

    public static Label getLabel_usuario_ConsultarMovimentacoes() {
        return label_usuario_ConsultarMovimentacoes;
    }

    /**
     * The three tables share the JSONObject row type but are separate widgets; filling one does
     * not affect the others.
     */
    public static TableView<JSONObject> getTableViewAberturaDeCaixa() {
        return tableViewAberturaDeCaixa;
    }

    public static TableView<JSONObject> getTableViewMovimentacoes() {
        return tableViewMovimentacoes;
    }

    public static TableView<JSONObject> getTableViewFechamentoDeCaixa() {
        return tableViewFechamentoDeCaixa;
    }

    /**
     * Column getters return the columns held by the tables above, typed to produce String cells
     * from JSONObject rows.
     */
    public static TableColumn<JSONObject, String> getC1FormaPagamentoAberturaCaixa() {
        return c1FormaPagamentoAberturaCaixa;
    }

    public static TableColumn<JSONObject, String> getC2ValorAberturaCaixa() {
        return c2ValorAberturaCaixa;
    }

    public static TableColumn<JSONObject, String> getC1TipoMovimentacaoMovimentacoes() {
        return c1TipoMovimentacaoMovimentacoes;
    }

    public static TableColumn<JSONObject, String> getC2FormaPagamentoMovimentacoes() {
        return c2FormaPagamentoMovimentacoes;
    }

    public static TableColumn<JSONObject, String> getC3ValorMovimentacoes() {
        return c3ValorMovimentacoes;
    }

    public static TableColumn<JSONObject, String> getC1FormaPagamentoFechamentoCaixa() {
        return c1FormaPagamentoFechamentoCaixa;
    }

    public static TableColumn<JSONObject, String> getC2ValorFechamentoCaixa() {
        return c2ValorFechamentoCaixa;
    }

    /**
     * Gives outside code the same EXE instance the button handlers use, so any state held in it is
     * shared with the button actions until the next initialize replaces it.
     */
    public static FitaDeCaixaControllerEXE getController() {
        return controller;
    }
}
