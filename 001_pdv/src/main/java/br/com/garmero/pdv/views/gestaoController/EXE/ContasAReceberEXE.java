/*
 * Drives the accounts-receivable screen. It loads filter options from the server, fills the filter
 * combo boxes, sends the filters as a query string and lists the returned accounts in a table with
 * a checkbox column. Ticked rows collect in the static arrItensSelecionados, and tick state is
 * kept per row index in checkboxStates. The combo value "Recebidas" switches the screen and its
 * single Receber/Imprimir button between sending codes for payment and fetching receipt data into
 * docImprimir for printing. Several server calls run on new threads, many control changes are
 * queued with Platform.runLater, and the filters and chosen client live in static fields of
 * DadosContas_A_Receber.
 */
package br.com.garmero.pdv.views.gestaoController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.DadosImpressaoDAO;
import br.com.garmero.pdv.DAO.FiltrarDadosGestaoContas;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.commons.TelaImpressaoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestao.ContasAReceberController.NovaMovimentacaoCRController;
import br.com.garmero.pdv.views.gestao.ContasAReceberController.PedidosCompletoController;
import br.com.garmero.pdv.views.gestaoController.ContasAReceberController;

import java.awt.print.PrinterException;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContasAReceberEXE extends ContasAReceberController {
    
    //FAZ A COMUNICAÇÃO COM O SERVIDOR
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    
    //CONTAS_A_RECEBER
    private final DadosContas_A_Receber dadosCR = new DadosContas_A_Receber();
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();
    /**
     * Used only by pegarDadosDaTelaParaPesquisar, which passes it the selected combo texts and
     * stores what it returns under the search filter keys.
     */
    private final FiltrarDadosGestaoContas filtrarContas = new FiltrarDadosGestaoContas();
    private final Utils util = new Utils();
    
    //CLASS COM MÉTODOS PARA A IMPRESSÃO
    private final Utilitarios utilitario = new Utilitarios();
    
    /**
     * Receipt data fetched by abrirCR_Recebimentos in "Recebidas" mode and sent to the printer by
     * imprimir. It is static, so it stays set across instances, and it must be filled before
     * imprimir runs.
     */
    private static JSONArray docImprimir;
    
    //CREDENCIAS DO USUÁRIO
    private final CredenciaisUsuario credUser = new CredenciaisUsuario();
    
    /**
     * Rows the user has ticked, shared by all instances. contaSelecionadaNaTabela appends to it,
     * deletarDoArrayLinhaSelecionada removes from it, and abrirCR_Recebimentos reads the "cod" of
     * each entry. limparSelecao replaces it with a new array, while abrindoTela empties it in
     * place.
     */
    private static JSONArray arrItensSelecionados = new JSONArray();
    /**
     * Each row received by popuplarTabelaResultadoPesquisa is appended here in arrival order.
     */
    private static JSONArray arrContas = new JSONArray();
    /**
     * Tick state per table row index. The checkbox action writes it, updateItem reads it to
     * restore a reused cell, and contaSelecionadaNaTabela reads it to decide whether the focused
     * row counts as ticked. A missing index means unticked.
     */
    private static Map<Integer, Boolean> checkboxStates = new HashMap<>();
    
/**
 * 
 *  ==========================================================================================================================================================================================================================
 * 
 *                                                                                            NOVA MOVIMENTAÇÃO
 * 
 * ==========================================================================================================================================================================================================================
 */
    
    //ABRIR TELA - NOVA MOVIMENTAÇÃO
    public void abrirCR_NovaMovimentacao(){
        // Only users with manual-movement permission get past this check. Anyone else gets an
        // information alert and no server call is made.
        if(dadosCR.temPermisaoDeMovManualNoContasReceber()){
            try {
                // The reply must be JSON with "sucesso" and "mensagem". If either is missing,
                // getBoolean or getString throws, and the generic catch below logs the error.
                String retorno = comNuv.optionsGestaoNovaMovimentacaoPDV(1);
                
                JSONObject resposta = new JSONObject(retorno);
                
                boolean sucesso = resposta.getBoolean("sucesso");
                String mensagem = resposta.getString("mensagem");
                
                if(sucesso){
                    NovaMovimentacaoCRController tela = new NovaMovimentacaoCRController();

                    // The loader is shown first. A background thread then waits one second, after
                    // which the FX thread hands the raw reply to the new-movement controller and
                    // swaps the root view; hiding the loader comes last.
                    Platform.runLater(() -> {
                        App.showLoad(true);
                    });
                    
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);

                                Platform.runLater(() -> {
                                    try{
                                     tela.dadosRetornoOptions(retorno);   
                                     App.setRoot("views/gestao/ContasAReceber/NovaMovimentacaoCR");

                                        App.showLoad(false);
                                    } catch(IOException ex2){
                                        RepositorioArquivos rep = new RepositorioArquivos();
                                        // The exception and its stack trace are logged with ", "
                                        // turned into ", \n", so each frame lands on its own line.
                                        // The same pattern repeats throughout the class.
                                        rep.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex2 +"\nRastro do Erro: "+ Arrays.toString(ex2.getStackTrace()).replace(", ", ", \n"));
                                    }
                                });

                            } catch (InterruptedException ex1) {
                                RepositorioArquivos rep = new RepositorioArquivos();
                                rep.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 +"\nRastro do Erro: "+ Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                            }
                        }).start();
                    
                } else {
                     // On failure the server's own message is shown and the current view stays as
                     // it is.
                     App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagem);
                }
                
            } catch (PropertyVetoException ex) {
                RepositorioArquivos rep = new RepositorioArquivos();
                rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            } catch (Exception ex) {
                RepositorioArquivos rep = new RepositorioArquivos();
                rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        } else {
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Usuário sem permissão para realizar Movimentação Manual!");
        }
    }
    
/**
 * 
 *  ==========================================================================================================================================================================================================================
 * 
 *                                                                               IMPRESSÃO DOS RECIBOS
 * 
 * ==========================================================================================================================================================================================================================
 */
    
    //ABRIR TELA OS POP-UP PARA SELEÇÃO DE IMPRESSORA
    public void abrirModalSelecionarImpressora(){

        // Opens the print popup and refills its printer combo with "Selecione" followed by the
        // name of every printer that utilitario detects.
        PopUpController.showPopUpTelaImpressao();

        ComboBox comboBoxModel = TelaImpressaoController.getComboBoxImpressoras();
        // Clearing first keeps repeated openings from stacking duplicate names.
        comboBoxModel.getItems().clear();
        comboBoxModel.getItems().add("Selecione");

        PrintService[] ps = utilitario.detectaImpressoras();
        for (PrintService p : ps) {
            comboBoxModel.getItems().add(p.getName());
        }

       // The system default printer is preselected when its name is in the list. indexOf returns
       // -1 when there is no default or its name is missing, and Math.max turns that into index 0,
       // the "Selecione" placeholder. Example: with items ["Selecione","A","B"] and default "B"
       // the index is 2; with no default it is 0.
       PrintService impressoraPadrao = PrintServiceLookup.lookupDefaultPrintService();

       int indicePadrao = impressoraPadrao == null ? -1 : TelaImpressaoController.getComboBoxImpressoras().getItems().indexOf(impressoraPadrao.getName());

       TelaImpressaoController.getComboBoxImpressoras().setValue(TelaImpressaoController.getComboBoxImpressoras().getItems().get(
                Math.max(indicePadrao, 0)
        ));


    }
    
    //FECHAR POP-UP DE SELAÇÃO DE IMPRESSORA
    public void fecharImprimir(){
        PopUpController.fecharPopUp();
    }
    
    //MÉTODO INICIAR O PROCESSO DE IMPRESSÃO
    public void imprimirComprovante(){
        // Shows the loader on the calling thread, then runs imprimir on a new thread so the caller
        // returns at once.
        App.showLoad(true);

        new Thread(() -> {
            imprimir();
        }).start();
    }
    
    //MÉTODO PRA ENVIAR A IMPRESSÃO PRA IMPRESSORA
    public void imprimir(){

        // Printers are detected again and matched by name against the combo text. A printer that
        // disappeared since the popup was filled simply finds no match.
        PrintService[] ps = utilitario.detectaImpressoras();

        // "Selecione" is the placeholder added by abrirModalSelecionarImpressora, so it means no
        // printer was picked. The popup stays open for another choice.
        if("Selecione".equals(TelaImpressaoController.getComboBoxImpressoras().getValue())){
            App.showLoad(false);
            
            App.showAlert(Alert.AlertType.INFORMATION, "", "Selecione primeiro uma impressora.");

        } else {
            // The popup closes before printing. Every service whose name equals the chosen text
            // receives docImprimir, which must already hold data from abrirCR_Recebimentos.
            fecharImprimir();

            for (PrintService p : ps) {
                if (p.getName().equals(TelaImpressaoController.getComboBoxImpressoras().getValue())) {
                    
                    App.showLoad(false);

                    try {
                        // I/O and printer failures are logged, and the loop goes on to any further
                        // matching service.
                        utilitario.imprimirImpressoraSelecionada(docImprimir, p, "Garmero PDV - Comprovante de Pagamento - Conta a Receber");
                    } catch (IOException ex) {
                        RepositorioArquivos rep = new RepositorioArquivos();
                        rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    } catch (PrinterException ex) {
                        RepositorioArquivos rep = new RepositorioArquivos();
                        rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }

                }
            }
        }
        
        // Hides the loader on every path, including when no service matched.
        App.showLoad(false);

    }
    
/**
 * 
 *  ==========================================================================================================================================================================================================================
 * 
 *                                                                              RECEBER À RECEBER
 * 
 * ==========================================================================================================================================================================================================================
 */        
    public void abrirCR_Recebimentos(){
        // The whole action runs on a new thread. The mode is read from the Buscar combo:
        // "Recebidas" means print receipts, and any other value means receive payment. This
        // matches the button text set by exibeBotaoImprimirOuReceber.
        new Thread(() -> {
            if(ContasAReceberController.getComboBoxBuscar().getValue().toString().equals("Recebidas")){
                
                JSONArray contas = arrItensSelecionados;
                    
                // With nothing ticked, only the label warning is shown. Otherwise the warning is
                // cleared before the request.
                if(contas.length() == 0){
                    alerta("Selecione primeiro uma conta para imprimir!");
                } else {

                    alerta("");
                    
                    System.out.println("contas.length(): " + contas.length());

                    // Builds a comma-separated list of the "cod" of every ticked row, in tick
                    // order. For codes 12, 15 and 20 the result is "12,15,20".
                    String codContas = "";
                    for(int i = 0; i < contas.length(); i++){

                        if(codContas.equals("")){
                            codContas = "" + contas.getJSONObject(i).getInt("cod");
                        } else {
                            codContas += ","+ contas.getJSONObject(i).getInt("cod");
                        }

                    }
                    
                    try{

                        // The server returns the receipt data under "dados". It is kept in
                        // docImprimir and in DadosImpressaoDAO, then the print popup is opened on
                        // the FX thread with the printer combo visible.
                        String retorno = comNuv.getGestaoImprimirContasReceberPDV(codContas);
                        JSONObject resposta = new JSONObject(retorno);

                        boolean sucesso = resposta.getBoolean("sucesso");
                        String mensagem = resposta.getString("mensagem");

                        if(sucesso){

                            JSONArray dados = resposta.getJSONArray("dados");

                            docImprimir = new JSONArray(dados);

                            DadosImpressaoDAO.setDocImprimir(docImprimir);
                            Platform.runLater(() -> {
                                PopUpController.showPopUpTelaImpressao();
                                TelaImpressaoController.getComboBoxImpressoras().setVisible(true);
                            });  

                        } else {
                            // A false "sucesso" shows the server message and leaves docImprimir as
                            // it was.
                            App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
                        }

                    } catch(Exception ex){
                        RepositorioArquivos rep = new RepositorioArquivos();
                        rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }  
                }
            } else {
            
                 // Receive-payment branch. It does the same empty check and builds the same code
                 // list as above, but sends them to the payment request instead.
                 JSONArray contas = arrItensSelecionados;

                    System.out.println("JSONArray contas: " + contas);

                    if(contas.length() == 0){
                        alerta("Selecione primeiro uma conta para recebimento!");
                    } else {

                        alerta("");

                        String codContas = "";
                        for(int i = 0; i < contas.length(); i++){

                            JSONObject objConta = contas.getJSONObject(i);

                            if(codContas.equals("")){
                                codContas = ""+ objConta.getInt("cod");
                            } else{
                                codContas += ","+ objConta.getInt("cod");
                            }

                        }

                        System.out.println("codContas: " + codContas);
                        
                        try{
                            String retorno = comNuv.getGestaoPagarContasReceberPDV(codContas);

                            System.out.println("retorno: " + retorno);
                            JSONObject resposta = new JSONObject(retorno);

                            boolean sucesso = resposta.getBoolean("sucesso");
                            String mensagem = resposta.getString("mensagem");

                            if(sucesso){

                                // On success the FX thread switches to the PedidosCompleto view
                                // and passes the reply's "contas_receber" array to a new
                                // PedidosCompletoController. An IOException from loading the view
                                // is logged there.
                                Platform.runLater(() -> {
                                    try {
                                        App.setRoot("views/gestao/ContasAReceber/PedidosCompleto");
                                        new PedidosCompletoController().popularTela(resposta.getJSONArray("contas_receber"));
                                    } catch(IOException ex1){
                                        RepositorioArquivos rep = new RepositorioArquivos();
                                        rep.gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 +"\nRastro do Erro: "+ Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                                        
                                    }
                                });
                            } else {
                                App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
                            }

                        } catch(Exception ex){
                            RepositorioArquivos rep = new RepositorioArquivos();
                            rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                    }
            }  
        }).start();
    }
    
    @Override
    public void limparCampos(){
        // Resets every filter. It clears the chosen client, empties both dates and the document,
        // sets the load code to "0" and picks the first item of each combo, so every combo must
        // already be filled. It then clears the ticks and runs abrindoTela, which fetches the
        // options again and refills the combos.
        removerClienteFornecedorDaPesquisa();
        getDatePickerVencimentoInicial().setValue(null);
        getDatePickerVencimentoFinal().setValue(null);
        getTextFieldDocumento().setText("");
        getTextFieldCodigoCarga().setText("0");
        getComboBoxClienteFornecedor().setValue(getComboBoxClienteFornecedor().getItems().get(0));
        getComboBoxEntidade().setValue(getComboBoxEntidade().getItems().get(0));
        getComboBoxTipoReceita().setValue(getComboBoxTipoReceita().getItems().get(0));
        getComboBoxFormasPagamento().setValue(getComboBoxFormasPagamento().getItems().get(0));
        getComboBoxCentroDeCusto().setValue(getComboBoxCentroDeCusto().getItems().get(0));
        getComboBoxStatus().setValue(getComboBoxStatus().getItems().get(0));
        limparSelecao();
        abrindoTela();
    }
    
    /**
     * The button label follows the search mode. abrirCR_Recebimentos and the checkbox cells branch
     * on the same "Recebidas" text, so all of them must use the exact same string.
     */
    public void exibeBotaoImprimirOuReceber(){
        if(ContasAReceberController.getComboBoxBuscar().getValue().toString().equals("Recebidas")){
            ContasAReceberController.getButtonPagar().setText("Imprimir");
         } else {
            ContasAReceberController.getButtonPagar().setText("Receber");
        }    
    }
    
    public void abrindoTela(){
        // Options are fetched synchronously, and the combos are refilled only if that fetch
        // succeeded, so a failed fetch leaves the previous combo contents in place. After that,
        // the button visibility, the total label, the column layout and the button text are
        // refreshed in turn.
        alerta("");
        
        if(optionsContasReceber()){
            popularOsCombobox();
        }
        
        contaSelecionadaNaTabela();
        
        totalRestante("");

        ajustarTamanhoAlinhamentoColunasTabela();
        
        exibeBotaoImprimirOuReceber();

        // This runs after contaSelecionadaNaTabela, so the list starts empty even if that call
        // appended the focused row. checkboxStates is not touched here.
        arrItensSelecionados.clear();
        
        // Without permission the new-movement button is both disabled and hidden, matching the
        // check made again in abrirCR_NovaMovimentacao.
        if(dadosCR.temPermisaoDeMovManualNoContasReceber()){
            ContasAReceberController.getButtonNovaMovimentacao().setDisable(false);
            ContasAReceberController.getButtonNovaMovimentacao().setVisible(true);   
        } else {
            ContasAReceberController.getButtonNovaMovimentacao().setDisable(true);
            ContasAReceberController.getButtonNovaMovimentacao().setVisible(false);
        }
        
        // Focus is requested through runLater, so it happens after the control changes queued
        // above.
        Platform.runLater(() -> {
            ContasAReceberController.getComboBoxBuscar().requestFocus();
        });
    }
    
    /**
     * Splits the table width minus 20 pixels among twelve columns by fixed fractions that add up
     * to 1.00. With a 1020-pixel table, 1000 pixels remain, so column 0 gets 30 and column 2 gets
     * 100. The table must have at least twelve columns, or get(11) throws.
     */
    public static void setarTamanhoTableView(TableView<JSONObject> tableViewDefault, int numColunas){
        Platform.runLater(() -> {
            System.out.println("");
            //DEFINIR TAMANHO E ALINHAS A TABELA CORRETAMENTE
            tableViewDefault.setFixedCellSize(-10);
            tableViewDefault.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

            // The width is read when the queued task runs; a table not yet laid out reports 0,
            // which gives every column a preferred width of zero or less.
            double larguraTable = tableViewDefault.getWidth() - 20;

            tableViewDefault.getColumns().get(0).setPrefWidth(larguraTable * 0.03);
            tableViewDefault.getColumns().get(1).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(2).setPrefWidth(larguraTable * 0.1);
            tableViewDefault.getColumns().get(3).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(4).setPrefWidth(larguraTable * 0.09);
            tableViewDefault.getColumns().get(5).setPrefWidth(larguraTable * 0.1);
            tableViewDefault.getColumns().get(6).setPrefWidth(larguraTable * 0.1);
            tableViewDefault.getColumns().get(7).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(8).setPrefWidth(larguraTable * 0.09);
            tableViewDefault.getColumns().get(9).setPrefWidth(larguraTable * 0.07);
            tableViewDefault.getColumns().get(10).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(11).setPrefWidth(larguraTable * 0.10);
        });
        
    }
    
    public void ajustarTamanhoAlinhamentoColunasTabela(){
        // MULTIPLE is set at once, but setarTamanhoTableView queues a switch to SINGLE, so the
        // table ends in single selection once that task runs.
        getTableViewContasAReceber().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        setarTamanhoTableView(getTableViewContasAReceber(), 0);
        alinharColunasTable();
    }
    
    /**
     * Text columns are left aligned, while the date and money columns are centred or right
     * aligned. The checkbox column gets no style. This is also called after every table rebuild in
     * popuplarTabelaResultadoPesquisa.
     */
    private void alinharColunasTable() {

        getC1Entidade().setStyle("-fx-alignment: CENTER-LEFT;");
        getC2ClienteFornecedor().setStyle("-fx-alignment: CENTER-LEFT;");
        getC3TipoFornecedor().setStyle("-fx-alignment: CENTER-LEFT;");
        getC4Documento().setStyle("-fx-alignment: CENTER-LEFT;");
        getC5FormaPagamento().setStyle("-fx-alignment: CENTER-LEFT;");
        getC6DataVencimento().setStyle("-fx-alignment: CENTER");
        getC7DataRecebimento().setStyle("-fx-alignment: CENTER-RIGHT;;");
        getC8ValorConta().setStyle("-fx-alignment: CENTER-RIGHT;");
        getC9ValorPago().setStyle("-fx-alignment: CENTER-RIGHT;");
        getC10ValorRestante().setStyle("-fx-alignment: CENTER-LEFT;");
        getC11Status().setStyle("-fx-alignment: CENTER-LEFT;");
    }
    
    /**
     * Can be called from worker threads because the label change is queued on the FX thread. A
     * blank text hides the label instead of showing it empty.
     */
    public void alerta(String aviso){
        Platform.runLater(() -> {   
            getLabelAlerta().setText(aviso);
            getLabelAlerta().setVisible(!aviso.isBlank());
        });
    }
    
    /**
     * Keeps disabled and hidden in step, so the button is either usable and visible or neither.
     */
    public void exibirBotaoReceber(boolean exibir) {
        Platform.runLater(() -> {
            getButtonPagar().setDisable(!exibir);
            getButtonPagar().setVisible(exibir);
        });
    }
    
    /**
     * The table selection is cleared on the FX thread, while the tick list and tick map are
     * replaced at once with new instances. Cells read checkboxStates on their next update, so they
     * come back unticked.
     */
    public void limparSelecao(){
        Platform.runLater(() -> {
            getTableViewContasAReceber().getSelectionModel().clearSelection();
        });
        
        arrItensSelecionados = new JSONArray();
        checkboxStates = new HashMap<>();
    }
    
    
    public boolean temSelecionado(){
        return !arrItensSelecionados.isEmpty();
    }
    
    /**
     * Reads the focused row and appends it when its index is ticked in checkboxStates. The
     * checkbox handler selects that row just before calling here. A repeated call for the same
     * ticked row appends it again. In both search modes the action button is then shown exactly
     * when the list is non-empty; an empty table only hides the button.
     */
    public void contaSelecionadaNaTabela() {  
        if (!getTableViewContasAReceber().getItems().isEmpty()) {
            int indiceFocado = getTableViewContasAReceber().getSelectionModel().getFocusedIndex();
            JSONObject row = getTableViewContasAReceber().getItems().get(indiceFocado);
            if(checkboxStates.getOrDefault(indiceFocado, false)) {
                arrItensSelecionados.put(row);
            }
            
            if(ContasAReceberController.getComboBoxBuscar().getValue().toString().equals("Recebidas")){
                boolean temSelecionadas = temSelecionado();
                exibirBotaoReceber(temSelecionadas);  
            } else {
                boolean temSelecionadas = temSelecionado();
                exibirBotaoReceber(temSelecionadas);
            }
            
        } else {
            exibirBotaoReceber(false);
        }
    }
    
    /**
     * A client chosen in the search popup (code above 0) locks the text field. Otherwise the field
     * stays editable. In both cases the field shows the stored name and gets focus.
     */
    public void ativandoTela() {
        if(DadosContas_A_Receber.getCodClienteFornecedorSelecionado() > 0){
            getTextFieldPesquisarCliente().setDisable(true);
        } else {
            getTextFieldPesquisarCliente().setDisable(false);
        }
        getTextFieldPesquisarCliente().setText(DadosContas_A_Receber.getNomeClienteFornecedorSelecionado());
        getTextFieldPesquisarCliente().requestFocus();
    }
    

    /**
     * Zeroes the stored client in DadosContas_A_Receber, then refreshes the field through
     * ativandoTela.
     */
    public void removerClienteFornecedorDaPesquisa(){
         DadosContas_A_Receber.zerarDadosClienteFornecedorSelecionado();
         ativandoTela();
    }
    
    /**
     * The popup is prepared on the FX thread. Its title uses the current Cliente/Fornecedor
     * choice, its first column header is set to "Cliente", and its new and edit buttons are
     * disabled and hidden. When the text field already holds text, that text becomes the popup's
     * search term and the search starts on a new thread.
     */
    public void abrirPesquisaClienteFornecedor(){       
        PopUpTelaPesquisarClienteOuConveniadoController telaPesquisaCliente = new PopUpTelaPesquisarClienteOuConveniadoController();
        
        Platform.runLater(() -> {
            PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE();
            PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CR - Pesquisa "+getComboBoxClienteFornecedor().getValue().toString());

            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();

            ((TableColumn)PopUpTelaPesquisarClienteOuConveniadoController.getTableViewPesquisarCliente().getColumns().get(0)).setText("Cliente");

            if(!getTextFieldPesquisarCliente().getText().isBlank()){
                PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setIdTextFieldPesquisaCliente(getTextFieldPesquisarCliente().getText().trim());
                new Thread(() -> {
                    telaPesquisaCliente.pesquisarCliente();
                }).start();
            }

            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setVisible(false);

            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setVisible(false);
        });
    
    }
    
    /**
     * Changing between Cliente and Fornecedor discards any chosen client and refreshes the field.
     */
    public void mudarPesquisaParaClienteOuFornecedor(){
        removerClienteFornecedorDaPesquisa();
    }
    
    /**
     * In "Recebidas" mode the same two date pickers filter by receipt date instead of due date.
     * pegarDadosDaTelaParaPesquisar sends them under the matching keys, so only the labels change
     * here.
     */
    public void mudarEntreRecebidasENaoRecebidas(){
        if(ContasAReceberController.getComboBoxBuscar().getValue().equals("Recebidas")){
            ContasAReceberController.getLabelTituloVencimentoInicial().setText("Recebimento Inicial");
            ContasAReceberController.getLabelTituloVencimentoFinal().setText("Recebimento Final");
        } else {
            ContasAReceberController.getLabelTituloVencimentoInicial().setText("Vencimento Inicial");
            ContasAReceberController.getLabelTituloVencimentoFinal().setText("Vencimento Final");
        }
        
        exibeBotaoImprimirOuReceber();
    }
    
    /**
     * Fetches the screen options on the calling thread. On success it stores each list through a
     * static setter of DadosContas_A_Receber, and the popularCombobox methods read those lists
     * later. A non-JSON reply or a missing key throws, gets logged and returns false. A false
     * "sucesso" shows the server message and also returns false.
     */
    public boolean optionsContasReceber(){
        try{ 
            String resposta = comNuv.optionsGestaoContasReceberPDV();

            JSONObject retorno = new JSONObject(resposta);

            boolean sucesso = retorno.getBoolean("sucesso");
            
            System.out.println("retorno optionsContasReceber: "+retorno);

            if(sucesso){
                
                DadosContas_A_Receber.setArrFormas_pgto_pesquisa(retorno.getJSONArray("formas_pgto_pesquisa"));
                DadosContas_A_Receber.setArrPermissoes(retorno.getJSONArray("permissoes"));
                DadosContas_A_Receber.setArrFormas_pgto(retorno.getJSONArray("formas_pgto"));
                DadosContas_A_Receber.setArrCentros_custo(retorno.getJSONArray("centros_custo"));
                DadosContas_A_Receber.setArrEntidades(retorno.getJSONArray("entidades"));
                DadosContas_A_Receber.setArrTipos(retorno.getJSONArray("tipos"));
                DadosContas_A_Receber.setArrBandeiras(retorno.getJSONArray("bandeiras"));
                DadosContas_A_Receber.setArrBancos(retorno.getJSONArray("bancos"));
                DadosContas_A_Receber.setArrStatus(retorno.getJSONArray("status"));

                return true;
            } else {
                App.showAlert(Alert.AlertType.INFORMATION, "", retorno.getString("mensagem"));
                return false;
            }

        } catch(Exception ex){
            RepositorioArquivos rep = new RepositorioArquivos();
            rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    
    }
    
    public boolean popularOsCombobox(){
        // The && chain stops at the first false. Each filler shown here returns true, so all seven
        // run in this order unless one throws.
        return popularComboboxClienteFornecedor() && popularComboboxBuscar() &&  popularComboboxEntidades() && popularComboboxTiposReceita() && popularComboboxFormasPagamento() && popularComboboxStatus() && popularComboboxCentrosDeCusto();
    }
    
    /**
     * With management permission the combo gets "Todas" plus each "entidade" name from the stored
     * list. Without it, only the user's own entity is offered, written as "name (cnpj)". The
     * stored list is also replaced by that single entry, so later lookups against it hold only
     * this entity. In both cases the first item is selected.
     */
    public boolean popularComboboxEntidades(){
        
        ComboBox comboBoxModelBancos = getComboBoxEntidade();
        comboBoxModelBancos.getItems().clear();
        
        if(dadosCR.temPermisaoDeGestaoNoContasReceber()){
            
            comboBoxModelBancos.getItems().add("Todas");

            JSONArray arrDados = DadosContas_A_Receber.getArrEntidades();

            if(arrDados.length() > 0){
                for(int i = 0; i < arrDados.length(); i++){

                    JSONObject dados = arrDados.getJSONObject(i);

                    String nome = dados.getString("entidade");

                    comboBoxModelBancos.getItems().add(nome);
                }
            }

        } else {
            
            String nome = CredenciaisUsuario.getEntidade_nome();
            String cnpj = CredenciaisUsuario.getEntidade_cnpj();
            
            JSONObject entidades = new JSONObject();
            entidades.put("entidade", nome +" ("+cnpj+")");
            entidades.put("cnpj", cnpj);
            
            JSONArray entds = new JSONArray();
            entds.put(entidades);
            
            DadosContas_A_Receber.setArrEntidades(entds);
            
            comboBoxModelBancos.getItems().add(nome +" ("+cnpj+")");
        }
        
        comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        
        return true;
    }

    /**
     * Same shape as the other list fillers: clear, add the wildcard first, add the "nome" of every
     * stored entry, then select the wildcard. An entry without "nome" makes getString throw.
     */
    public boolean popularComboboxTiposReceita(){
        
        ComboBox comboBoxModelBancos = getComboBoxTipoReceita();
        comboBoxModelBancos.getItems().clear();
        comboBoxModelBancos.getItems().add("Todos");

        JSONArray arrDados = DadosContas_A_Receber.getArrTipos();

        for(int i = 0; i < arrDados.length(); i++){

            JSONObject dados = arrDados.getJSONObject(i);

            String nome = dados.getString("nome");

            comboBoxModelBancos.getItems().add(nome);
        }

        comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        
        return true;
    }
    
    /**
     * Options come from the "formas_pgto_pesquisa" list rather than the "formas_pgto" list that
     * optionsContasReceber also stores.
     */
    public boolean popularComboboxFormasPagamento(){
        
        ComboBox comboBoxModelBancos = getComboBoxFormasPagamento();
        comboBoxModelBancos.getItems().clear();
        comboBoxModelBancos.getItems().add("Todas");

        JSONArray arrDados = DadosContas_A_Receber.getArrFormas_pgto_pesquisa();

        for(int i = 0; i < arrDados.length(); i++){

            JSONObject dados = arrDados.getJSONObject(i);

            String nome = dados.getString("nome");

            comboBoxModelBancos.getItems().add(nome);
        }

        comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        
        return true;
    }
    
    public boolean popularComboboxStatus(){
        ComboBox comboBoxModelBancos = getComboBoxStatus();
        comboBoxModelBancos.getItems().clear();
        comboBoxModelBancos.getItems().add("Todos");

        JSONArray arrDados = DadosContas_A_Receber.getArrStatus();

        for(int i = 0; i < arrDados.length(); i++){

            JSONObject dados = arrDados.getJSONObject(i);

            String nome = dados.getString("nome");

            comboBoxModelBancos.getItems().add(nome);
        }

        comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        
        return true;
    }
    
    public boolean popularComboboxCentrosDeCusto(){
        ComboBox comboBoxModelBancos = getComboBoxCentroDeCusto();
        comboBoxModelBancos.getItems().clear();
        comboBoxModelBancos.getItems().add("Todos");

        JSONArray arrDados = DadosContas_A_Receber.getArrCentros_custo();

        for(int i = 0; i < arrDados.length(); i++){

            JSONObject dados = arrDados.getJSONObject(i);

            String nome = dados.getString("nome");

            comboBoxModelBancos.getItems().add(nome);
        }

        comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        
        return true;
    }
    
    /**
     * "Não Recebidas" is the default. The exact text "Recebidas" is compared throughout this class
     * to choose the mode.
     */
    public boolean popularComboboxBuscar(){
        ComboBox comboBoxModelBancos = getComboBoxBuscar();
        comboBoxModelBancos.getItems().clear();
        comboBoxModelBancos.getItems().add("Não Recebidas");
        comboBoxModelBancos.getItems().add("Recebidas");
        
        comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        return true;
    }
    
    /**
     * "Cliente" is the default. The chosen text becomes part of the popup title and is passed to
     * filtrarContas.ehCliente for the "eh_cliente" filter.
     */
    public boolean popularComboboxClienteFornecedor(){
        ComboBox comboBoxModelBancos = getComboBoxClienteFornecedor();
        comboBoxModelBancos.getItems().clear();
        comboBoxModelBancos.getItems().add("Cliente");
        comboBoxModelBancos.getItems().add("Fornecedor");
        
        comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        return true;
    }
 
    /**
     * Ticks are cleared before the request because they are kept by row index and the table is
     * about to be replaced. A new thread then builds the query from the controls and fills the
     * table with the reply. Failures are only logged.
     */
    public void pesquisar(){
        limparSelecao();  
        System.out.println("ENTROU NO PESQUISAR");
        new Thread(() -> {
             try{
                 String retorno = comNuv.getGestaoContasReceberPDV(pegarDadosDaTelaParaPesquisar());
                 popuplarTabelaResultadoPesquisa(retorno);
             } catch(Exception ex){
                    RepositorioArquivos rep = new RepositorioArquivos();
                    rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
             }
        }).start();
    }
    
    /**
     * Snapshots every filter into static fields of DadosContas_A_Receber, so
     * repopulaTelaParaPesquisa can restore the screen and rerun the search. Each combo must hold a
     * value, or toString throws.
     */
    public void armazenarDadosPesquisa(){
        String conteudoCbbBuscar = ContasAReceberController.getComboBoxBuscar().getValue().toString();
        String conteudoCbbEntidade = ContasAReceberController.getComboBoxEntidade().getValue().toString();
        String conteudoCbbClienteFornecedor = ContasAReceberController.getComboBoxClienteFornecedor().getValue().toString();
        String conteudoCbbTipoReceita = ContasAReceberController.getComboBoxTipoReceita().getValue().toString();
        String conteudotextFieldCodigoCarga = ContasAReceberController.getTextFieldCodigoCarga().getText();
        String conteudoCbbStatus = ContasAReceberController.getComboBoxStatus().getValue().toString();
        String conteudoCbbCentroDeCusto = ContasAReceberController.getComboBoxCentroDeCusto().getValue().toString();
        String conteudoCbbFormaPagamento = ContasAReceberController.getComboBoxFormasPagamento().getValue().toString();
        String conteudoTextFieldDocumento = ContasAReceberController.getTextFieldDocumento().getText();
        LocalDate conteudoDatePickerVencimentoFinal = ContasAReceberController.getDatePickerVencimentoFinal().getValue();
        LocalDate conteudoDatePickerVencimentoInicial = ContasAReceberController.getDatePickerVencimentoInicial().getValue();
        
        DadosContas_A_Receber.setConteudoCbbBuscar(conteudoCbbBuscar);
        DadosContas_A_Receber.setConteudoCbbEntidade(conteudoCbbEntidade);
        DadosContas_A_Receber.setConteudoCbbClienteFornecedor(conteudoCbbClienteFornecedor);
        DadosContas_A_Receber.setConteudoCbbTipoReceita(conteudoCbbTipoReceita);
        DadosContas_A_Receber.setConteudotextFieldCodigoCarga(conteudotextFieldCodigoCarga);
        DadosContas_A_Receber.setConteudoCbbStatus(conteudoCbbStatus);
        DadosContas_A_Receber.setConteudoCbbCentroDeCusto(conteudoCbbCentroDeCusto);
        DadosContas_A_Receber.setConteudoCbbFormaPagamento(conteudoCbbFormaPagamento);
        DadosContas_A_Receber.setConteudoTextFieldDocumento(conteudoTextFieldDocumento);
        DadosContas_A_Receber.setConteudoDatePickerVencimentoFinal(conteudoDatePickerVencimentoFinal);
        DadosContas_A_Receber.setConteudoDatePickerVencimentoInicial(conteudoDatePickerVencimentoInicial);
    }
    
    /**
     * Restores the saved filters on the FX thread. Each saved combo text must be one of the
     * current items, because indexOf returns -1 otherwise and get(-1) throws. A separate thread
     * waits half a second and then calls pesquisar, giving the queued restore time to run before
     * the controls are read.
     */
    public void repopulaTelaParaPesquisa(){
        
        Platform.runLater(() -> {
            setarClienteFornecedorSelecionado();
            getComboBoxBuscar().setValue(getComboBoxBuscar().getItems().get(getComboBoxBuscar().getItems().indexOf(DadosContas_A_Receber.getConteudoCbbBuscar())));
            getComboBoxEntidade().setValue(getComboBoxEntidade().getItems().get(getComboBoxEntidade().getItems().indexOf(DadosContas_A_Receber.getConteudoCbbEntidade())));
            getComboBoxClienteFornecedor().setValue(getComboBoxClienteFornecedor().getItems().get(getComboBoxClienteFornecedor().getItems().indexOf(DadosContas_A_Receber.getConteudoCbbClienteFornecedor())));
            getComboBoxTipoReceita().setValue(getComboBoxTipoReceita().getItems().get(getComboBoxTipoReceita().getItems().indexOf(DadosContas_A_Receber.getConteudoCbbTipoReceita())));
            getComboBoxStatus().setValue(getComboBoxStatus().getItems().get(getComboBoxStatus().getItems().indexOf(DadosContas_A_Receber.getConteudoCbbStatus())));
            getComboBoxCentroDeCusto().setValue(getComboBoxCentroDeCusto().getItems().get(getComboBoxCentroDeCusto().getItems().indexOf(DadosContas_A_Receber.getConteudoCbbCentroDeCusto())));
            getComboBoxFormasPagamento().setValue(getComboBoxFormasPagamento().getItems().get(getComboBoxFormasPagamento().getItems().indexOf(DadosContas_A_Receber.getConteudoCbbFormaPagamento())));
            getDatePickerVencimentoFinal().setValue(DadosContas_A_Receber.getConteudoDatePickerVencimentoFinal());
            getDatePickerVencimentoInicial().setValue(DadosContas_A_Receber.getConteudoDatePickerVencimentoInicial());
            getTextFieldDocumento().setText(DadosContas_A_Receber.getConteudoTextFieldDocumento());
            getTextFieldCodigoCarga().setText(DadosContas_A_Receber.getConteudotextFieldCodigoCarga());
        });
        new Thread(() -> {
            try {
                Thread.sleep(500);
                pesquisar();
            } catch (InterruptedException ex) {
            }
        }).start();
        
    }
    
    /**
     * Saves the filters first, then maps each on-screen choice to the key the server expects.
     * "cod_recebimento" is always 0, and the client code comes from the stored selection, not from
     * the text field.
     */
    public String pegarDadosDaTelaParaPesquisar(){
        armazenarDadosPesquisa();
        JSONObject dados = new JSONObject();
        
        dados.put("nao_recebidas", filtrarContas.buscar(ContasAReceberController.getComboBoxBuscar().getValue().toString()));
        dados.put("cnpjEntidade", filtrarContas.recuperaCNPJentidadeSelecionada(ContasAReceberController.getComboBoxEntidade().getValue().toString()));
        dados.put("eh_cliente", filtrarContas.ehCliente(ContasAReceberController.getComboBoxClienteFornecedor().getValue().toString()));
        dados.put("cod_recebimento", 0);
        dados.put("cod_cliente", DadosContas_A_Receber.getCodClienteFornecedorSelecionado());
        dados.put("cod_tipos", filtrarContas.recuperaCodTipoReceitas(ContasAReceberController.getComboBoxTipoReceita().getValue().toString()));
        // Blank load-code text is replaced by "0" before the non-digits are stripped and the
        // result parsed, so an empty field is sent as 0.
        dados.put("cod_carga", Integer.parseInt(Utils.removerCaracteresNaoNumericos(ContasAReceberController.getTextFieldCodigoCarga().getText().trim().isEmpty() ? "0" : ContasAReceberController.getTextFieldCodigoCarga().getText().trim())));
        dados.put("cod_status", filtrarContas.recuperaCodStatus(ContasAReceberController.getComboBoxStatus().getValue().toString()));
        dados.put("cod_centros_custo", filtrarContas.recuperaCodCentroDeCustoString(ContasAReceberController.getComboBoxCentroDeCusto().getValue().toString()));
        dados.put("cod_formas_pgto", filtrarContas.recuperaCodFormasPagamentoPesquisa(ContasAReceberController.getComboBoxFormasPagamento().getValue().toString()));
        dados.put("documento", ContasAReceberController.getTextFieldDocumento().getText().trim());
        
        // Both pickers feed one pair of keys, depending on the mode: receipt dates for
        // "Recebidas", due dates otherwise. The other pair is sent as empty strings, and an empty
        // picker also becomes "".
        if(ContasAReceberController.getComboBoxBuscar().getValue().equals("Recebidas")){
            dados.put("data_inicial_recebimento", ContasAReceberController.getDatePickerVencimentoInicial().getValue() == null ? "" : ContasAReceberController.getDatePickerVencimentoInicial().getValue() );
            dados.put("data_final_recebimento", ContasAReceberController.getDatePickerVencimentoFinal().getValue() == null ? "" : ContasAReceberController.getDatePickerVencimentoFinal().getValue() );
            dados.put("data_inicial_vencimento", "" );
            dados.put("data_final_vencimento", "" );
        } else {
            dados.put("data_inicial_recebimento", "" );
            dados.put("data_final_recebimento", "" );
            dados.put("data_inicial_vencimento", ContasAReceberController.getDatePickerVencimentoInicial().getValue() == null ? "" : ContasAReceberController.getDatePickerVencimentoInicial().getValue() );
            dados.put("data_final_vencimento", ContasAReceberController.getDatePickerVencimentoFinal().getValue() == null ? "" : ContasAReceberController.getDatePickerVencimentoFinal().getValue() );
        }
        
        System.out.println("ContasAReceberController.getComboBoxStatus().getValue().toString(): "+ContasAReceberController.getComboBoxStatus().getValue().toString());
        
        System.out.println("dados: "+dados);
        
        return montarUrlPesquisa(dados);
    }
    
    /**
     * Joins the filters into query parameters, each starting with "&", including the first. Two
     * keys are renamed on the way: "cnpjEntidade" goes out as "cnpj" and "cod_formas_pgto" as
     * "formas_pgto". Dates are LocalDate objects, whose toString gives the ISO year-month-day
     * form. The getBoolean, getString and getInt reads require values of matching types, or
     * JSONException is thrown.
     */
    public String montarUrlPesquisa(JSONObject dados){
        
        JSONObject filtros = dados;
        String url = "&nao_recebidas=" + filtros.getBoolean("nao_recebidas") +
                     "&cnpj=" + filtros.getString("cnpjEntidade") +
                     "&eh_cliente=" + filtros.getBoolean("eh_cliente") +
                     "&cod_recebimento=" + filtros.getInt("cod_recebimento") +
                     "&cod_cliente=" + filtros.getInt("cod_cliente") +
                     "&cod_tipos=" + filtros.getString("cod_tipos") +
                     "&cod_carga=" + filtros.getInt("cod_carga") +
                     "&cod_status=" + filtros.getString("cod_status") +
                     "&cod_centros_custo=" + filtros.getString("cod_centros_custo") +
                     "&formas_pgto=" + filtros.getString("cod_formas_pgto") +
                     "&documento=" + filtros.getString("documento") +
                     "&data_inicial_vencimento=" + filtros.get("data_inicial_vencimento") +
                     "&data_final_vencimento=" + filtros.get("data_final_vencimento") +
                     "&data_inicial_recebimento=" + filtros.get("data_inicial_recebimento") +
                     "&data_final_recebimento=" + filtros.get("data_final_recebimento");
        return url;
    }
   
    /**
     * The total is shown only for a non-empty value while the client field is disabled.
     * ativandoTela and setarClienteFornecedorSelecionado disable that field when a client is
     * chosen, so the total appears only for searches on one client.
     */
    public void totalRestante(String valor){
        Platform.runLater(() -> {
            if(!valor.equals("") && ContasAReceberController.getTextFieldPesquisarCliente().isDisable()){
                ContasAReceberController.getLabelTotalRestante().setText("Total Restante: "+valor);
            } else {
                ContasAReceberController.getLabelTotalRestante().setText("");
            }
        });
    }
    
    /**
     * Runs on the search thread. The reply must carry "mensagem" and "sucesso", and a false
     * "sucesso" only puts the message in the label.
     */
    public void popuplarTabelaResultadoPesquisa(String retorno){
         alerta("");
         
         JSONObject resposta =  new JSONObject(retorno);
         
         System.out.println("resposta: "+resposta);
         
         String mensagem = resposta.getString("mensagem");
         boolean sucesso = resposta.getBoolean("sucesso");
         
         if(sucesso){
             
              alerta("");
             
              // The total is rounded to two decimals with HALF_UP before formatting: 10.005
              // becomes 10.01, and 10.004 becomes 10.00.
              String total_restante = Utils.formatarDinheiro(resposta.getBigDecimal("total_restante").setScale(2, RoundingMode.HALF_UP));
              totalRestante(total_restante);
              
              JSONArray contas = resposta.getJSONArray("contas");
              
              // An empty result and a result of exactly 200 rows each put a warning in the label.
              // Any other size leaves the label clear.
              if(contas.length() == 0){
                  alerta("Nenhum resultado encontrado na pesquisa!");
              } else if(contas.length() == 200){
                  alerta("Limite máximo de 200 registros atingido!");
              }
              
            boolean receber = false;
            // The rebuild is queued on the FX thread. Items and columns are removed, each column
            // gets a value factory reading one key of the row JSON, the checkbox column gets the
            // custom cell factory, and the twelve columns are added back in order before sizing.
            // Dates and amounts are formatted at display time, so the row objects keep the raw
            // server values.
            Platform.runLater(() -> {
                getTableViewContasAReceber().getItems().clear();
                getTableViewContasAReceber().getColumns().clear();

                // The checkbox column always yields a non-null false, so filled rows reach the
                // non-empty branch of updateItem. The real tick state comes from checkboxStates.
                getC0CheckBox().setCellValueFactory(cellData -> new SimpleBooleanProperty(false));
                getC1Entidade().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("entidade")));
                getC2ClienteFornecedor().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("cliente_fornecedor")));
                getC3TipoFornecedor().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("tipo")));
                getC4Documento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("documento")));
                getC5FormaPagamento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("forma_pgto")));
                getC6DataVencimento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarData(cellData.getValue().getString("data_vencimento"))));
                getC7DataRecebimento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarData(cellData.getValue().getString("data_recebimento"))));
                getC8ValorConta().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().getBigDecimal("valor"))));
                getC9ValorPago().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().getBigDecimal("valor_pago"))));
                getC10ValorRestante().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().getBigDecimal("valor_restante"))));
                getC11Status().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("status")));

                getC0CheckBox().setCellFactory(new CheckBoxTableCellFactory());

                alinharColunasTable();
                TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{
                    getC0CheckBox(),
                    getC1Entidade(),
                    getC2ClienteFornecedor(),
                    getC3TipoFornecedor(),
                    getC4Documento(),
                    getC5FormaPagamento(),
                    getC6DataVencimento(),
                    getC7DataRecebimento(),
                    getC8ValorConta(),
                    getC9ValorPago(),
                    getC10ValorRestante(),
                    getC11Status()};

                getTableViewContasAReceber().getColumns().addAll(colunas);

                setarTamanhoTableView(getTableViewContasAReceber(), 10);

            });
            // Each row is added with its own runLater, queued after the rebuild above.
            // Platform.runLater runs tasks in posting order, so rows land in the rebuilt table in
            // server order. Every row must carry imprimir, receber, cod_status, cod, complemento,
            // editar, baixar and detalhes; a missing key throws after that row has already been
            // queued and stored.
            try {
                for(int i = 0; i < contas.length(); i++){
                    JSONObject pgto = contas.getJSONObject(i);
                    
                    Platform.runLater(() -> {
                        getTableViewContasAReceber().getItems().add(pgto);
                    });
                    
                    arrContas.put(pgto);
                    
                    boolean imprimir = pgto.getBoolean("imprimir");
                    receber = pgto.getBoolean("receber");
                    int cod_status = pgto.getInt("cod_status");
                    int cod_entidade = pgto.getInt("cod");
                    String complemento = pgto.getString("complemento");
                    
                    boolean editar = pgto.getBoolean("editar");
                    boolean baixar = pgto.getBoolean("baixar");
                    boolean detalhes = pgto.getBoolean("detalhes");
                      
                }
            

            } catch(IllegalArgumentException ex){
                RepositorioArquivos rep = new RepositorioArquivos();
                rep.gravaErro("Erro: " + ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }

         } else {
             alerta(mensagem);
         }
    }
    
    /**
     * Builds the checkbox cells. Each cell owns one CheckBox, and its action records the tick by
     * row index, then updates arrItensSelecionados through the focused row. It is an inner class
     * so it can call this controller's methods.
     */
    public class CheckBoxTableCellFactory implements Callback<TableColumn<JSONObject, Boolean>, TableCell<JSONObject, Boolean>> {
        
        @Override
        public TableCell<JSONObject, Boolean> call(TableColumn<JSONObject, Boolean> param) {
            return new TableCell<JSONObject, Boolean>() {

                private final CheckBox checkBox = new CheckBox();
                private final SimpleBooleanProperty booleanProp = new SimpleBooleanProperty();

                {
                    // Ticking selects the row, which also moves focus to it, so
                    // contaSelecionadaNaTabela reads this row. Unticking selects the row for the
                    // same reason, removes it through deletarDoArrayLinhaSelecionada, and then
                    // clears that selection again.
                    checkBox.setOnAction(event -> {
                        boolean selected = checkBox.isSelected();
                        this.booleanProp.set(selected);

                        int rowIndex = getIndex();
                        checkboxStates.put(rowIndex, selected);

                        if (selected) {
                            getTableView().getSelectionModel().select(getIndex());
                            contaSelecionadaNaTabela();
                        } else {
                            getTableView().getSelectionModel().select(getIndex());
                            deletarDoArrayLinhaSelecionada();
                            getTableView().getSelectionModel().clearSelection(getIndex());
                        }
                    });
                }

                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused while scrolling, so the tick is reapplied from
                    // checkboxStates on every update. A checkbox appears only when the row allows
                    // the current mode's action: the flag is "imprimir" in "Recebidas" mode and
                    // "receber" otherwise. Other rows show nothing and cannot be ticked.
                    if (empty || item == null) {
                        setGraphic(null);
                    } else {
                        JSONObject rowData = getTableView().getItems().get(getIndex());
                        boolean receber = rowData.getBoolean(ContasAReceberController.getComboBoxBuscar().getValue().equals("Recebidas") ? "imprimir" : "receber");
                        if (receber) {
                            int rowIndex = getIndex();
                            boolean isSelected = checkboxStates.getOrDefault(rowIndex, false);
                            checkBox.setSelected(isSelected);
                            setGraphic(checkBox);
                        } else {
                            setGraphic(null);
                        }
                    }
                }
            };
        }
    }
    
    /**
     * Finds the focused row and removes list entries equal to it. org.json JSONObject keeps
     * Object.equals, so the match is by instance, which fits because contaSelecionadaNaTabela
     * stored the very objects the table holds. When nothing is left, the action button is hidden.
     */
    public void deletarDoArrayLinhaSelecionada() {
        JSONObject row = getTableViewContasAReceber().getItems().get(getTableViewContasAReceber().getSelectionModel().getFocusedIndex());

        for (int i = 0; i < arrItensSelecionados.length(); i++) {
            if (arrItensSelecionados.getJSONObject(i).equals(row)) {
                arrItensSelecionados.remove(i);
            }
        }

        if(arrItensSelecionados.isEmpty()){
            exibirBotaoReceber(false);
        }
        
        System.out.println("arrItens excluido: "+arrItensSelecionados);
    }
    
    /**
     * With a client chosen (code above 0), removal is delegated to the search popup's EXE.
     * Otherwise only the text field is cleared and unlocked.
     */
    public static void deletarClienteSelecionado(){
        if(DadosContas_A_Receber.getCodClienteFornecedorSelecionado() > 0){
            PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().removerClienteOuConveniadoInformadoNaVenda();
        } else {
            getTextFieldPesquisarCliente().setText("");
            getTextFieldPesquisarCliente().setDisable(false);
        }
    }
    
    /**
     * Follows the same rule as ativandoTela, but the changes are queued on the FX thread, and
     * focus moves to the revenue-type combo when a client is locked in. repopulaTelaParaPesquisa
     * calls this before restoring the combos.
     */
    public static void setarClienteFornecedorSelecionado(){
        System.out.println("DadosContas_A_Receber.getCodClienteFornecedorSelecionado(): "+DadosContas_A_Receber.getCodClienteFornecedorSelecionado());
        if(DadosContas_A_Receber.getCodClienteFornecedorSelecionado() > 0){
            Platform.runLater(() -> {
                getTextFieldPesquisarCliente().setText(DadosContas_A_Receber.getNomeClienteFornecedorSelecionado());
                getTextFieldPesquisarCliente().setDisable(true);
                getComboBoxTipoReceita().requestFocus();
            });
        } else {
            Platform.runLater(() -> {
                getTextFieldPesquisarCliente().setText("");
                getTextFieldPesquisarCliente().setDisable(false);
                getTextFieldPesquisarCliente().requestFocus();
            });
        }
    }
    
}
