/*
 * Runs the accounts-payable screen. It loads filter options from the server into the
 * DadosContas_A_Pagar holder and fills the combo boxes from them. It turns the chosen filters into
 * a query string, fills the result table from the reply, and opens the payment or manual-movement
 * screens. Widgets come from static getters of ContasAPagarController, and UI writes made from
 * worker threads go through Platform.runLater. Rows ticked for payment live in two static
 * structures shared by every instance, which limparSelecao resets before each search.
 * pegarDadosDaTelaParaPesquisar calls toString on every combo value, so abrindoTela must fill the
 * combos before any search.
 */
package br.com.garmero.pdv.views.gestaoController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Pagar;
import br.com.garmero.pdv.DAO.FiltrarDadosGestaoContas;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestaoController.ContasAPagarController;
import br.com.garmero.pdv.views.gestaoController.NovaMovimentacaoCPController;
import br.com.garmero.pdv.views.gestaoController.PedidoCompletoContasAPagarController;

import static br.com.garmero.pdv.views.gestaoController.ContasAPagarController.*;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class ContasAPagarEXE {
    /**
     * Every server call here goes through this instance. Each reply is a JSON string whose boolean
     * "sucesso" the callers read, along with "mensagem" for the message shown on failure.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Holds the options arrays, permissions, the selected client or supplier and the last filter
     * snapshot. getCodClienteFornecedorSelecionado is also called statically further down, so the
     * selected party is shared class-wide rather than per instance.
     */
    private final DadosContas_A_Pagar dadosCP = new DadosContas_A_Pagar();
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();
    private final FiltrarDadosGestaoContas filtrarContas = new FiltrarDadosGestaoContas();
    private final Utils util = new Utils();
    private final Utilitarios utilitario = new Utilitarios();
    private final CredenciaisUsuario credUser = new CredenciaisUsuario();
    /**
     * Rows ticked for payment, in tick order. Entries are the same JSONObject instances held in
     * the table items, which the removal in deletarLinhaSelecionada depends on. abrirCP_Pagamentos
     * reads only "cod" from each entry.
     */
    private static JSONArray arrItensSelecionados = new JSONArray();
    private static int contEntradas = 0;

    /**
     * Maps a table row index to whether that row's checkbox is ticked. It is keyed by position in
     * the current result, not by account code, so limparSelecao replaces it before every search to
     * keep stale indexes from carrying over.
     */
    private static Map<Integer, Boolean> checkboxStates = new HashMap<>();

    /**
     * Empty body, so the call from abrirCP_NovaMovimentacao has no effect.
     */
    public void fecharTelas() {}
    
    /**
     * Opens the manual-movement screen only for users with that permission and only when the
     * options call reports success. Otherwise it shows either the server message or a fixed
     * no-permission notice.
     */
    public void abrirCP_NovaMovimentacao() {
        if(dadosCP.temPermisaoDeMovManualNoContasPagar()) {
            try {            
                // The raw reply string is kept because the new screen's controller receives it
                // unparsed through dadosRetornoOptions.
                String retorno = comNuv.optionsGestaoNovaMovimentacaoPDV(2);
                JSONObject resposta = new JSONObject(retorno);
                boolean sucesso = resposta.getBoolean("sucesso");            
                String mensagem = resposta.getString("mensagem");

                if(sucesso) {
                    fecharTelas();
                    NovaMovimentacaoCPController tela = new NovaMovimentacaoCPController();

                    // The loader is queued on the FX thread before the worker starts, so it shows
                    // before the view switch.
                    Platform.runLater(() -> { App.showLoad(true); });

                        // The worker waits 1000 ms off the FX thread. Then, back on the FX thread,
                        // it passes the reply to the controller, swaps the root view and hides the
                        // loader. An IOException from setRoot is logged and skips showLoad(false),
                        // leaving the loader up.
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                Platform.runLater(() -> { 
                                    try {
                                        tela.dadosRetornoOptions(retorno);
                                        App.setRoot("views/gestao/NovaMovimentacaoCP");
                                        App.showLoad(false);
                                    } catch(IOException ex2) {
                                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex2 + "\nRastro do Erro: " + Arrays.toString(ex2.getStackTrace()).replace(", ", ", \n"));
                                    }
                                });      
                            } catch (InterruptedException ex1) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\nRastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                            }
                        }).start();                
                }else {
                    // With sucesso false, the server's own message is shown and the view stays
                    // where it is.
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagem);
                }
            } catch (PropertyVetoException ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            } catch (Exception ex) {
                // Any failure, including a reply missing "sucesso" or "mensagem", is written to
                // the error log and nothing is shown to the user.
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        } else {
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Usuário sem permissão para realizar Movimentação Manual!");
        } 
    }

    /**
     * Sends the codes of the ticked accounts to the server and opens the payment screen with what
     * it returns. Between 1 and 10 ticked accounts are accepted; outside that range only the
     * warning label changes.
     */
    public void abrirCP_Pagamentos() {
        JSONArray contas = arrItensSelecionados;
        System.out.println("contas: " + contas);

        if(contas.length() > 10) {
            alerta("Selecione no máximo 10 contas para pagamento!");
        }else if(contas.length() == 0) {
            alerta("Selecione primeiro uma conta para pagamento!");
        } else {
            // Clears a warning left by an earlier rejected attempt.
            alerta("");
            String codContas = "";
            JSONObject objConta;
            
            // Joins the "cod" values with commas and no spaces, with no comma before the first
            // one. For ticked codes 5, 8 and 12 the loop gives "5", then "5,8", then "5,8,12".
            for(int i = 0; i < contas.length(); i ++) {
                objConta = contas.getJSONObject(i);
                if(codContas.equals("")) {
                    codContas = objConta.getInt("cod")+"";                    
                }else {                   
                    codContas = codContas + "," + objConta.getInt("cod");
                }
            }
            
            try {
                String retorno = comNuv.getGestaoPagarContasAPagarPDV(codContas);
                JSONObject resposta = new JSONObject(retorno);
                System.out.println("resposta: " + resposta);
                boolean sucesso = resposta.getBoolean("sucesso");
                String mensagem = resposta.getString("mensagem");

                if(sucesso) {
                    // The payment view is loaded first, then a new controller object receives the
                    // "contas_pagar" array. An IOException from setRoot falls to the catch below
                    // and the array is never passed on.
                    App.setRoot("views/gestao/PedidoCompletoContasAPagar");        
                    PedidoCompletoContasAPagarController telaPagamento = new PedidoCompletoContasAPagarController();
                    telaPagamento.popularTela(resposta.getJSONArray("contas_pagar"));
                } else {
                    // The alert title is empty; only the server message is shown.
                    App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
                }

            } catch (Exception ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }     
        }     
    }

    public ContasAPagarEXE() {}

    /**
     * Resets every filter to its default and reloads the screen.
     */
    public void limparCampos() {
        removerClienteFornecedorDaPesquisa();
        getDatePickerVencimentoInicial().setValue(null);
        getDatePickerVencimentoFinal().setValue(null);
        getTextFieldDocumento().setText("");
        // Index 1 is "Fornecedor" in the order popularComboboxClienteFornecedor adds the items.
        // Every combo here must already hold items, or get throws IndexOutOfBoundsException.
        getComboBoxClienteFornecedor().setValue(getComboBoxClienteFornecedor().getItems().get(1));
        getComboBoxEntidade().setValue(getComboBoxEntidade().getItems().get(0));
        getComboBoxTipoDespesa().setValue(getComboBoxTipoDespesa().getItems().get(0));
        getComboBoxFormaPagamento().setValue(getComboBoxFormaPagamento().getItems().get(0));
        getComboBoxCentroDeCusto().setValue(getComboBoxCentroDeCusto().getItems().get(0));
        getComboBoxStatus().setValue(getComboBoxStatus().getItems().get(0));
        
        // The selection is cleared before abrindoTela, whose contaSelecionadaNaTabela then sees an
        // empty selection array. abrindoTela also refills the combos, so their defaults are set a
        // second time by the populate methods.
        limparSelecao();
        abrindoTela();
    }

    /**
     * Prepares the screen each time it is shown: options, combos, pay button, total label, focus,
     * column layout and the new-movement button.
     */
    public void abrindoTela() {
        alerta("");
        // If the options call fails, the combos keep whatever they held before. The boolean from
        // popularOsCombobox is not checked.
        if(optionsContasPagar()) {            
            popularOsCombobox();
        }
        
        // With an empty table this only hides the pay button. With rows present it re-evaluates
        // the button from the focused row.
        contaSelecionadaNaTabela();
        // An empty value always hides the total label; see totalRestante.
        totalRestante("");
        Platform.runLater(() -> {            
            getComboBoxEntidade().requestFocus();
        });


        ajustarTamanhoAlinhamentoColunasTabela();

        // The button is shown only with manual-movement permission, the same check
        // abrirCP_NovaMovimentacao repeats when clicked.
        if(dadosCP.temPermisaoDeMovManualNoContasPagar()) {
            getButtonNovaMovimentacao().setDisable(false);
            getButtonNovaMovimentacao().setVisible(true);
        }else {
            getButtonNovaMovimentacao().setDisable(true);
            getButtonNovaMovimentacao().setVisible(false);
        }
    }
    
    public void ajustarTamanhoAlinhamentoColunasTabela(){
        // setarTamanhoTableView queues a switch to SINGLE on the FX thread, which runs after this
        // line, so single selection is the mode that stays. Payment ticking uses the checkbox
        // column, not multi-select.
        getTableViewContasAPagar().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        ContasAPagarEXE.setarTamanhoTableView(getTableViewContasAPagar(), 0);
        alinharColunasTable(); 
    }
    
    /**
     * Sets text alignment on columns 1 to 11. The checkbox column keeps its default alignment.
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
     * Splits the table width among exactly twelve columns. The fractions add up to 1.00 of the
     * width minus 20 px, leaving 20 px that no column uses.
     */
    public static void setarTamanhoTableView(TableView<JSONObject> tableViewDefault, int numColunas) {
        Platform.runLater(() -> {
            System.out.println("");
            // A fixed cell size of zero or less turns fixed sizing off in JavaFX, so row height
            // follows cell content.
            tableViewDefault.setFixedCellSize(-10.0);
            tableViewDefault.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);            
            // The width is read inside runLater, so it reflects the table as laid out when the
            // runnable runs. For a 1020 px table the usable width is 1000, giving column 0 a width
            // of 30 px and column 2 a width of 100 px.
            double larguraTable = tableViewDefault.getWidth() - 20.0;
            
            // Indexes 0 to 11 are read, so the table must hold at least twelve columns or get
            // throws IndexOutOfBoundsException.
            tableViewDefault.getColumns().get(0).setPrefWidth(larguraTable * 0.03);
            tableViewDefault.getColumns().get(1).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(2).setPrefWidth(larguraTable * 0.1);
            tableViewDefault.getColumns().get(3).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(4).setPrefWidth(larguraTable * 0.09);
            tableViewDefault.getColumns().get(5).setPrefWidth(larguraTable * 0.1);
            tableViewDefault.getColumns().get(6).setPrefWidth(larguraTable * 0.10);
            tableViewDefault.getColumns().get(7).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(8).setPrefWidth(larguraTable * 0.09);
            tableViewDefault.getColumns().get(9).setPrefWidth(larguraTable * 0.07);
            tableViewDefault.getColumns().get(10).setPrefWidth(larguraTable * 0.08);
            tableViewDefault.getColumns().get(11).setPrefWidth(larguraTable * 0.1);          
        });
    }

    /**
     * Safe to call from worker threads, since the label is changed on the FX thread. A blank text
     * hides the label instead of showing an empty one.
     */
    public void alerta(String aviso) {
        Platform.runLater(() -> {
            getLabelAlerta().setText(aviso);
            getLabelAlerta().setVisible(!aviso.isBlank());
        });
    }
    
    /**
     * Touches the button directly with no runLater, so it must run on the FX thread. Callers here
     * reach it from the checkbox handler or from abrindoTela.
     */
    public void exibirBotaoReceber(boolean exibir) {
        getButtonPagar().setDisable(!exibir);
        getButtonPagar().setVisible(exibir);
    }

    /**
     * The static array and map are replaced at once, while clearing the table's visual selection
     * is queued for the FX thread and happens later.
     */
    public void limparSelecao() {         
        Platform.runLater(() -> {
            getTableViewContasAPagar().getSelectionModel().clearSelection();
        });        
        arrItensSelecionados = new JSONArray();        
        checkboxStates = new HashMap<>();
    }

    public boolean temSelecionado() {
        return !arrItensSelecionados.isEmpty();
    }
    
    /**
     * Records the focused row as ticked if its checkbox state is true, then shows the pay button
     * only when at least one row, not just this one, is ticked. The focused index must point at an
     * existing row, since get is called with it unchecked.
     */
    public void contaSelecionadaNaTabela() {
        if(!getTableViewContasAPagar().getItems().isEmpty()) {
            // The checkbox handler calls select on the row before this method runs, and select
            // also moves focus there. That is how the ticked row becomes the focused index read
            // here.
            int indiceFocado = getTableViewContasAPagar().getSelectionModel().getFocusedIndex();
            JSONObject row = getTableViewContasAPagar().getItems().get(indiceFocado);
            if(checkboxStates.getOrDefault(indiceFocado, false)) {
                arrItensSelecionados.put(row);
            }
            System.out.println("rowContas: " + row);
            System.out.println("arrItens: " + arrItensSelecionados);

            // A row object with no fields always hides the pay button, whatever is already ticked.
            if(!row.isEmpty()) {
                boolean temSelecionadas = temSelecionado();
                System.out.println("temSelecionadas: " + temSelecionadas);

                if(temSelecionadas){
                    exibirBotaoReceber(true);
                }else {
                    exibirBotaoReceber(false);
                }
            } else {
                exibirBotaoReceber(false);
            }
        } else {
            exibirBotaoReceber(false);
        }
    }

    /**
     * Removes the focused row from the ticked rows. JSONObject does not override equals, so the
     * match is by identity. It finds the entry because arrItensSelecionados holds the very objects
     * from the table items.
     */
    public void deletarLinhaSelecionada(){
        JSONObject row = getTableViewContasAPagar().getItems().get(getTableViewContasAPagar().getSelectionModel().getFocusedIndex());
        for(int i = 0; i < arrItensSelecionados.length(); i ++){
            if(arrItensSelecionados.getJSONObject(i).equals(row)){
                arrItensSelecionados.remove(i);
            }
        }
        
        // The pay button is hidden only once no ticked rows remain. Removing one row of several
        // leaves it visible.
        if(arrItensSelecionados.isEmpty()){
            exibirBotaoReceber(false);
        }
        
        System.out.println("arrItens excluido: " + arrItensSelecionados);
    }

    /**
     * Locks the search field while a client or supplier is chosen, so typing cannot change the
     * search by party. The field shows the chosen name, or whatever
     * getNomeClienteFornecedorSelecionado returns when none is chosen.
     */
    public void ativandoTela() {
        if(dadosCP.getCodClienteFornecedorSelecionado() > 0) {
            getTextFieldPesquisarCliente().setDisable(true);
        } else {
            getTextFieldPesquisarCliente().setDisable(false);
        }

        getTextFieldPesquisarCliente().setText(dadosCP.getNomeClienteFornecedorSelecionado());
        getTextFieldPesquisarCliente().requestFocus();
    }
    
    /**
     * Clears the chosen party in the shared data holder first, so ativandoTela then finds a code
     * of zero and unlocks the field.
     */
    public void removerClienteFornecedorDaPesquisa() {        
        dadosCP.zerarDadosClienteFornecedorSelecionado();
        ativandoTela();        
    }

    /**
     * Opens the shared client search popup, configured for this screen. All popup work is queued
     * on the FX thread.
     */
    public void abrirPesquisaClienteFornecedor() { 
        PopUpTelaPesquisarClienteOuConveniadoController telaPesquisaCliente = new PopUpTelaPesquisarClienteOuConveniadoController();
        Platform.runLater(() -> {            
            PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE();            
            // The title follows the client/supplier combo, for example "CP - Pesquisa Fornecedor".
            PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CP - Pesquisa " + getComboBoxClienteFornecedor().getValue().toString());
            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();

            ((TableColumn<JSONObject, String>) PopUpTelaPesquisarClienteOuConveniadoController.getTableViewPesquisarCliente().getColumns().get(0)).setText("Cliente");

            // Text already typed is handed to the popup as the search term. The search itself then
            // runs on a new thread, off the FX thread.
            if(!getTextFieldPesquisarCliente().getText().isBlank()) {
                PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setIdTextFieldPesquisaCliente(getTextFieldPesquisarCliente().getText().trim());
                new Thread(() -> {
                    telaPesquisaCliente.pesquisarCliente();
                }).start();
            }

            // The popup's new-client and edit buttons are disabled and hidden, so only selection
            // is possible from this screen.
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setVisible(false);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setDisable(true);
            PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setVisible(false);
        });
    }
    
    /**
     * Runs only while the field is enabled, that is while no party is chosen. Once a party is
     * chosen, Enter does nothing.
     */
    public void abrirPesquisaClienteFornecedorEnter() {
        if(!getTextFieldPesquisarCliente().isDisable()) {
            auxVendas.abrirPesquisaClienteContasAPagar(getComboBoxClienteFornecedor().getValue().toString(), getTextFieldPesquisarCliente().getText().trim());
        }
    }
    
     /**
      * Static so it can be called without an instance. With a party chosen, it shows the name,
      * locks the field and moves focus on to the expense-type combo. Otherwise it empties, unlocks
      * and focuses the field.
      */
     public static void setarClienteFornecedorSelecionado() {
        if(DadosContas_A_Pagar.getCodClienteFornecedorSelecionado() > 0) {
            getTextFieldPesquisarCliente().setText(DadosContas_A_Pagar.getNomeClienteFornecedorSelecionado());
            getTextFieldPesquisarCliente().setDisable(true);
            getComboBoxTipoDespesa().requestFocus();
        } else {
            getTextFieldPesquisarCliente().setText("");
            getTextFieldPesquisarCliente().setDisable(false);
            getTextFieldPesquisarCliente().requestFocus();
        }
    }
     
     /**
      * With a party chosen, removal is left to the popup's own logic. Otherwise only the field
      * text is emptied.
      */
     public static void deletarClienteSelecionado() {
        if(DadosContas_A_Pagar.getCodClienteFornecedorSelecionado() > 0) {
            PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().removerClienteOuConveniadoInformadoNaVenda();
        } else {
            ContasAPagarController.getTextFieldPesquisarCliente().setText("");
        }                   
    }
     
     /**
      * Switching between Cliente and Fornecedor drops any chosen party and unlocks the search
      * field.
      */
     public void mudarPesquisaParaClienteOuFornecedor() {
         removerClienteFornecedorDaPesquisa();
     }
   
    // ------------------------------------------------------OPTIONS
    public boolean optionsContasPagar() {
        // Fetches the filter options and stores them in dadosCP. It returns true only when the
        // reply reports success and all nine arrays were read.
        try {
            String resposta = comNuv.optionsGestaoContasPagarPDV();                        
            JSONObject retorno = new JSONObject(resposta);
            System.out.println("retorno options contas a pagar: " + retorno);
            boolean sucesso = retorno.getBoolean("sucesso");
            if(sucesso) {
                
                // A missing key makes getJSONArray throw. The catch below logs it and the method
                // returns false, with the arrays stored before that key already replaced.
                dadosCP.setArrFormas_pgto_pesquisa(retorno.getJSONArray("formas_pgto_pesquisa"));
                dadosCP.setArrPermissoes(retorno.getJSONArray("permissoes"));
                dadosCP.setArrFormas_pgto(retorno.getJSONArray("formas_pgto"));
                dadosCP.setArrCentros_custo(retorno.getJSONArray("centros_custo"));
                dadosCP.setArrEntidades(retorno.getJSONArray("entidades"));
                dadosCP.setArrTipos(retorno.getJSONArray("tipos"));
                dadosCP.setArrDRE(retorno.getJSONArray("dre"));
                dadosCP.setArrBancos(retorno.getJSONArray("bancos"));
                dadosCP.setArrStatus(retorno.getJSONArray("status"));
                
                return true;
            }else {
                // Hides any loader left up by the caller before the message is shown.
                App.showLoad(false);
                App.showAlert(Alert.AlertType.INFORMATION, "", retorno.getString("mensagem"));
                // Only this exact message, compared ignoring case, sends the user back to the
                // panel after a 1000 ms pause. Any other failure message leaves the user on this
                // screen.
                if(retorno.getString("mensagem").equalsIgnoreCase("Usuário não autorizado.")){                
                    Platform.runLater(() -> { App.showLoad(true); });

                    new Thread(() -> {
                        try {
                            Thread.sleep(1000);
                            Platform.runLater(() -> { 
                                try {
                                    App.setRoot("views/painel/Painel");
                                } catch(IOException ex2) {
                                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex2 + "\nRastro do Erro: " + Arrays.toString(ex2.getStackTrace()).replace(", ", ", \n"));
                                }
                            });             
                            // Queued after the setRoot runnable, so the loader is hidden even if
                            // setRoot failed and was logged.
                            Platform.runLater(() -> { App.showLoad(false); });
                        } catch (InterruptedException ex1) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\nRastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                        }
                    }).start();              
                }
                return false;
            }        
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return false;
    }
    
    /**
     * Fills all six combos in this order. && stops at the first false, so a populate method
     * returning false would leave the later combos untouched. Each method here returns true, so
     * all six run.
     */
    public boolean popularOsCombobox(){
        if(popularComboboxClienteFornecedor() && popularComboboxEntidades() && popularComboboxTiposDespesa() && popularComboboxFormasPagamento() && popularComboboxStatus() && popularComboboxCentrosDeCusto()){
            return true;
        }
        return false;
    }
    
    public boolean popularComboboxEntidades(){
        ComboBox<String> comboBoxModel = getComboBoxEntidade();
        comboBoxModel.getItems().clear();

        // With management permission the list is "Todas" at index 0 followed by every entity name,
        // and "Todas" is selected.
        if(dadosCP.temPermisaoDeGestaoNoContasPagar()){
            comboBoxModel.getItems().add("Todas");
            JSONArray arrDados = dadosCP.getArrEntidades();                    
            if(arrDados.length() > 0) {
                for (int i = 0; i < arrDados.length(); i++) {
                    JSONObject dados = arrDados.getJSONObject(i);
                    String nome = dados.getString("entidade");
                    comboBoxModel.getItems().add(nome);
                }
            }

            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
            return true;
            
        }else {
            // Without that permission only the user's own entity is offered, labelled as name plus
            // CNPJ in parentheses: name X with CNPJ 00 gives "X (00)".
            String nome = credUser.getEntidade_nome();
            String cnpj = credUser.getEntidade_cnpj();
            JSONObject entidades = new JSONObject();
            entidades.put("entidade", nome + " (" + cnpj + ")");
            entidades.put("cnpj", cnpj);
            
            JSONArray entds = new JSONArray();
            entds.put(entidades);
            
            // Replaces the stored entity list with this single entry. Its "entidade" text equals
            // the combo item, and "cnpj" holds the bare CNPJ for later lookup.
            dadosCP.setArrEntidades(entds);            
            comboBoxModel.getItems().add(nome + " (" + cnpj + ")");
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        }

        return true;
    }
    
    public boolean popularComboboxTiposDespesa(){
        ComboBox<String> comboBoxModel = getComboBoxTipoDespesa();
        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Todos");
        JSONArray arrDados = dadosCP.getArrTipos();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");            
            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));        
        return true;
    }
    
    /**
     * Reads the search-specific payment forms (formas_pgto_pesquisa), not the formas_pgto array
     * also stored by optionsContasPagar.
     */
    public boolean popularComboboxFormasPagamento(){
        ComboBox<String> comboBoxModel = getComboBoxFormaPagamento();
        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Todas");
        JSONArray arrDados = dadosCP.getArrFormas_pgto_pesquisa();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");            
            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));        
        return true;
    }
    
    public boolean popularComboboxStatus(){
        ComboBox<String> comboBoxModel = getComboBoxStatus();
        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Todos");
        JSONArray arrDados = dadosCP.getArrStatus();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");            
            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));        
        return true;
    }
    
    public boolean popularComboboxCentrosDeCusto(){
        ComboBox<String> comboBoxModel = getComboBoxCentroDeCusto();
        comboBoxModel.getItems().clear();

        comboBoxModel.getItems().add("Todos");
        JSONArray arrDados = dadosCP.getArrCentros_custo();        
        for (int i = 0; i < arrDados.length(); i++) {
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");            
            comboBoxModel.getItems().add(nome);
        }

        comboBoxModel.setValue(comboBoxModel.getItems().get(0));        
        return true;
    }
        
    /**
     * The order is fixed: "Cliente" at 0 and "Fornecedor" at 1, with Fornecedor selected.
     * limparCampos relies on index 1 being Fornecedor.
     */
    public boolean popularComboboxClienteFornecedor(){
        ComboBox<String> comboBoxModel = getComboBoxClienteFornecedor();
        comboBoxModel.getItems().clear();
        comboBoxModel.getItems().add("Cliente");
        comboBoxModel.getItems().add("Fornecedor");        
        comboBoxModel.setValue(comboBoxModel.getItems().get(1));
        
        return true;
    }

    /**
     * Clears the ticked rows, then fetches and shows results on a new worker thread.
     */
    public void pesquisar() {
        limparSelecao();
        try {
            // Query building, the server call and table filling all run on the worker, and
            // popuplarTabelaResultadoPesquisa queues its UI changes through runLater. The outer
            // catch only sees failures in starting the thread, and errors inside the worker are
            // logged.
            new Thread(() -> {
                try {
                    String retorno = comNuv.getGestaoContasPagarPDV(pegarDadosDaTelaParaPesquisar());
                    System.out.println("retorno da API: " + retorno);
                    popuplarTabelaResultadoPesquisa(retorno);
                } catch (Exception ex1) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\nRastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                }                  
            }).start(); 

        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }        
    }
    
    /**
     * Reads the filters, resolves combo texts to server codes through filtrarContas, and returns
     * the query string.
     */
    public String pegarDadosDaTelaParaPesquisar() {
        JSONObject dados = new JSONObject();
        // Snapshots the raw filter values first, so repopulaTelaParaPesquisa can restore this
        // exact search later.
        armazenarDadosPesquisa();
        
        dados.put("cnpjEntidade", filtrarContas.recuperaCNPJentidadeSelecionadaCP(getComboBoxEntidade().getValue().toString()));        
        dados.put("eh_fornecedor", filtrarContas.ehFornecedor(getComboBoxClienteFornecedor().getValue().toString()));        
        // The payment code is always sent as 0.
        dados.put("cod_pagamento", 0);
        // The code is 0 when no client or supplier is chosen.
        dados.put("cod_fornecedor", dadosCP.getCodClienteFornecedorSelecionado());
        dados.put("cod_tipos", filtrarContas.recuperaCodTipoDespesas(getComboBoxTipoDespesa().getValue().toString()));
        dados.put("cod_status", filtrarContas.recuperaCodStatusCP(getComboBoxStatus().getValue().toString()));
        dados.put("cod_centros_custo", filtrarContas.recuperaCodCentroDeCustoStringCP(getComboBoxCentroDeCusto().getValue().toString()));
        dados.put("cod_formas_pgto", filtrarContas.recuperaCodFormasPagamentoPesquisaCP(getComboBoxFormaPagamento().getValue().toString()));
        dados.put("documento", getTextFieldDocumento().getText().trim());
        // The cast to Object lets the ternary yield either "" or the LocalDate itself.
        // montarUrlPesquisa then stringifies it, giving an empty value or the ISO yyyy-MM-dd form.
        dados.put("data_inicial", getDatePickerVencimentoInicial().getValue() == null ? "" : (Object) getDatePickerVencimentoInicial().getValue());
        dados.put("data_final", getDatePickerVencimentoFinal().getValue() == null ? "" : (Object) getDatePickerVencimentoFinal().getValue());
        
        System.out.println("DataInicial: " + getDatePickerVencimentoInicial().getValue());
        System.out.println("DataFinall: " + getDatePickerVencimentoFinal().getValue());

        return montarUrlPesquisa(dados);
    }    
    
    /**
     * Builds a query fragment of "&key=value" pairs. It starts with "&", so it can be appended to
     * parameters already in the request. Values are appended as they stand.
     */
    public String montarUrlPesquisa(JSONObject dados) {
        JSONObject filtros = dados;
        System.out.println(" filtros.getString(\"data_inicial\"): " + filtros.get("data_inicial"));
        System.out.println(" filtros.getString(\"data_inicial\"): " + filtros.get("data_final"));
        // The JSON key "cod_formas_pgto" is sent as "formas_pgto", and "cnpjEntidade" as "cnpj".
        // getString, getBoolean and getInt throw JSONException if a value has another type, so
        // cnpjEntidade and the cod_* fields must arrive as strings.
        String url = "&cnpj=" + filtros.getString("cnpjEntidade") + "&eh_fornecedor=" + filtros.getBoolean("eh_fornecedor") + "&cod_pagamento=" + filtros.getInt("cod_pagamento") + "&cod_fornecedor=" + filtros.getInt("cod_fornecedor") + "&cod_tipos=" + filtros.getString("cod_tipos") + "&cod_status=" + filtros.getString("cod_status") + "&cod_centros_custo=" + filtros.getString("cod_centros_custo") + "&formas_pgto=" + filtros.getString("cod_formas_pgto") + "&documento=" + filtros.getString("documento") + "&data_inicial=" + filtros.get("data_inicial") + "&data_final=" + filtros.get("data_final");
        return url;
    }

    /**
     * Stores the raw combo texts, the document text and both dates, which may be null, in dadosCP.
     * The expense-type combo goes through setConteudoCbbTipoReceita.
     */
    public void armazenarDadosPesquisa(){
        String conteudoCbbEntidade = getComboBoxEntidade().getValue().toString();
        String conteudoCbbClienteFornecedor = getComboBoxClienteFornecedor().getValue().toString();        
        String conteudoCbbTipoReceita = getComboBoxTipoDespesa().getValue().toString();
        String conteudoCbbStatus = getComboBoxStatus().getValue().toString();
        String conteudoCbbCentroDeCusto = getComboBoxCentroDeCusto().getValue().toString();
        String conteudoCbbFormaPagamento = getComboBoxFormaPagamento().getValue().toString();
        String conteudoTextFieldDocumento = getTextFieldDocumento().getText();
        LocalDate conteudoDatePickerVencimentoFinal = getDatePickerVencimentoFinal().getValue();
        LocalDate conteudoDatePickerVencimentoInicial = getDatePickerVencimentoInicial().getValue();

        dadosCP.setConteudoCbbEntidade(conteudoCbbEntidade);
        dadosCP.setConteudoCbbClienteFornecedor(conteudoCbbClienteFornecedor);        
        dadosCP.setConteudoCbbTipoReceita(conteudoCbbTipoReceita);
        dadosCP.setConteudoCbbStatus(conteudoCbbStatus);
        dadosCP.setConteudoCbbCentroDeCusto(conteudoCbbCentroDeCusto);
        dadosCP.setConteudoCbbFormaPagamento(conteudoCbbFormaPagamento);
        dadosCP.setConteudoTextFieldDocumento(conteudoTextFieldDocumento);
        dadosCP.setConteudoDatePickerVencimentoFinal(conteudoDatePickerVencimentoFinal);
        dadosCP.setConteudoDatePickerVencimentoInicial(conteudoDatePickerVencimentoInicial);
    }

    /**
     * Restores the last saved filters on the FX thread, then repeats the search.
     */
    public void repopulaTelaParaPesquisa() {
        Platform.runLater(() -> {
            setarClienteFornecedorSelecionado();
            // Each stored text must still be one of the combo's items. Otherwise indexOf returns
            // -1, get(-1) throws, and the rest of this runnable, including the search, is skipped.
            getComboBoxEntidade().setValue(getComboBoxEntidade().getItems().get(getComboBoxEntidade().getItems().indexOf(dadosCP.getConteudoCbbEntidade())));
            getComboBoxClienteFornecedor().setValue(getComboBoxClienteFornecedor().getItems().get(getComboBoxClienteFornecedor().getItems().indexOf(dadosCP.getConteudoCbbClienteFornecedor())));                        
            getComboBoxTipoDespesa().setValue(getComboBoxTipoDespesa().getItems().get(getComboBoxTipoDespesa().getItems().indexOf(dadosCP.getConteudoCbbTipoReceita())));
            getComboBoxStatus().setValue(getComboBoxStatus().getItems().get(getComboBoxStatus().getItems().indexOf(dadosCP.getConteudoCbbStatus())));
            getComboBoxCentroDeCusto().setValue(getComboBoxCentroDeCusto().getItems().get(getComboBoxCentroDeCusto().getItems().indexOf(dadosCP.getConteudoCbbCentroDeCusto())));
            getComboBoxFormaPagamento().setValue(getComboBoxFormaPagamento().getItems().get(getComboBoxFormaPagamento().getItems().indexOf(dadosCP.getConteudoCbbFormaPagamento())));

            getDatePickerVencimentoFinal().setValue(dadosCP.getConteudoDatePickerVencimentoFinal());
            getDatePickerVencimentoInicial().setValue(dadosCP.getConteudoDatePickerVencimentoInicial());
            getTextFieldDocumento().setText(dadosCP.getConteudoTextFieldDocumento());

            // After a 500 ms pause the search runs again. pesquisar starts its own worker thread,
            // so this thread ends right away.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    pesquisar();

                } catch (InterruptedException ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            }).start();                    
        });
    }
    
    /**
     * Shows the remaining total only when one is given and the search field is locked, that is
     * when a single client or supplier is chosen.
     */
    public void totalRestante(String valor) {
        System.out.println("valor: " + valor);
        System.out.println("ContasAPagarController.getTextFieldPesquisarCliente(): " + ContasAPagarController.getTextFieldPesquisarCliente());
        
        // For example, "R$ 150,00" with a party chosen shows "Total Restante: R$ 150,00". The same
        // value with no party chosen, or an empty value, hides the label.
        if(!valor.equals("") && getTextFieldPesquisarCliente().isDisable()) {
            Platform.runLater(() -> {
                getLabelTotalRestante().setText("Total Restante: " + valor);
                getLabelTotalRestante().setVisible(true);
            });
        } else {
            Platform.runLater(() -> {
                getLabelTotalRestante().setText("");
                getLabelTotalRestante().setVisible(false);
            });
        }
    }    
    
    /**
     * Runs on the worker thread started by pesquisar, so every table change is queued through
     * Platform.runLater.
     */
    public void popuplarTabelaResultadoPesquisa(String retorno) {
        alerta("");
        
        JSONObject resposta = new JSONObject(retorno);        
        String mensagem = resposta.getString("mensagem");
        boolean sucesso = resposta.getBoolean("sucesso");        
        
        if(sucesso) {
            alerta("");
            
            // The total is rounded to 2 decimal places with HALF_UP before formatting, so 10.005
            // becomes 10.01 and 10.004 becomes 10.00.
            String total_restante = util.formatarDinheiro(
                resposta.getBigDecimal("total_restante").setScale(2, RoundingMode.HALF_UP)
            );

            totalRestante(total_restante);                        
            JSONArray contas = resposta.getJSONArray("contas");
            
            // Zero rows gives the empty-result notice. Exactly 200 rows is reported as the result
            // limit being reached.
            if(contas.length() == 0) {
                alerta("Nenhum resultado encontrado na pesquisa!");                
            } else if(contas.length() == 200) {
                alerta("Limite máximo de 200 registros atingido!");
            }               

            // Each search rebuilds the columns from scratch: items and columns are cleared, value
            // factories reassigned, and the twelve columns added back in width order.
            Platform.runLater(() -> {
                getTableViewContasAPagar().getItems().clear();
                getTableViewContasAPagar().getColumns().clear();
    
                // Every checkbox cell gets a non-null false. That keeps updateItem from treating
                // the cell as empty, while the shown tick comes from checkboxStates.
                getC0CheckBox().setCellValueFactory(cellData -> new SimpleBooleanProperty(false));
                getC1Entidade().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("entidade")));
                getC2ClienteFornecedor().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("cliente_fornecedor")));
                getC3TipoFornecedor().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("tipo")));                    
                getC4Documento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("documento")));                    
                getC5FormaPagamento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("forma_pgto")));                    
                // Dates and money values go through util formatters when a cell is shown. The
                // table items keep the raw JSON values.
                getC6DataVencimento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(util.formatarData(cellData.getValue().getString("data_vencimento"))));
                
                getC7DataRecebimento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(util.formatarData(cellData.getValue().getString("data_pgto"))));                    
                getC8ValorConta().setCellValueFactory(cellData -> new SimpleObjectProperty<>(util.formatarDinheiro(cellData.getValue().getBigDecimal("valor"))));                    
                getC9ValorPago().setCellValueFactory(cellData -> new SimpleObjectProperty<>(util.formatarDinheiro(cellData.getValue().getBigDecimal("valor_pago"))));                    
                getC10ValorRestante().setCellValueFactory(cellData -> new SimpleObjectProperty<>(util.formatarDinheiro(cellData.getValue().getBigDecimal("valor_restante"))));
                getC11Status().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("status")));                    
                
                getC0CheckBox().setCellFactory(new CheckBoxTableCellFactory());
                
                alinharColunasTable();
                // The order here must match the twelve width fractions in setarTamanhoTableView,
                // index by index.
                TableColumn[] colunas = {getC0CheckBox(), getC1Entidade(), getC2ClienteFornecedor(),getC3TipoFornecedor(), getC4Documento(), getC5FormaPagamento(), getC6DataVencimento(), getC7DataRecebimento(), getC8ValorConta(), getC9ValorPago(), getC10ValorRestante(), getC11Status()};
                getTableViewContasAPagar().getColumns().addAll(colunas);    
                ContasAPagarEXE.setarTamanhoTableView(getTableViewContasAPagar(), 10);
            });        
            
            try {
                for(int i = 0; i < contas.length(); i ++) {
                    JSONObject pgto = contas.getJSONObject(i);
                    // Platform.runLater runs runnables in the order they were submitted, so each
                    // row is added after the clear and rebuild queued above.
                    Platform.runLater(() -> { getTableViewContasAPagar().getItems().add(pgto); });            
                    boolean pagar = pgto.getBoolean("pagar");                
                    int codigo = pgto.getInt("cod");
                    String complemento = pgto.getString("complemento");                
                    boolean editar = pgto.getBoolean("editar");                
                    boolean baixar = pgto.getBoolean("baixar");                
                    boolean detalhes = pgto.getBoolean("detalhes");                
                }
            } catch(java.lang.IllegalArgumentException ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        } else {
            // With sucesso false, the server message goes to the alert label and the table is left
            // as it was.
            alerta(mensagem);
        }
    }

    /**
     * An inner class, not static, so the cells can call contaSelecionadaNaTabela and
     * deletarLinhaSelecionada on the enclosing instance.
     */
    public class CheckBoxTableCellFactory implements Callback<TableColumn<JSONObject, Boolean>, TableCell<JSONObject, Boolean>> {

        @Override
        public TableCell<JSONObject, Boolean> call(TableColumn<JSONObject, Boolean> param) {
            return new TableCell<JSONObject, Boolean>() {
                // A cell, with its one CheckBox, is reused for different rows as the table
                // scrolls. That is why its state is kept by row index outside the cell.
                private final CheckBox checkBox = new CheckBox();
                private final SimpleBooleanProperty booleanProp = new SimpleBooleanProperty();

                {                    
                    // Records the new state for the row this cell currently shows before updating
                    // the ticked-row array.
                    checkBox.setOnAction(event -> {
                        boolean selected = checkBox.isSelected();
                        booleanProp.set(selected);
                        int rowIndex = getIndex();
                        checkboxStates.put(rowIndex, selected); // salvar o estado atual do checkbox na linha

                        if(selected){                        
                            // select moves focus to this row, which is the index
                            // contaSelecionadaNaTabela reads to pick the row to add.
                            getTableView().getSelectionModel().select(getIndex());
                            contaSelecionadaNaTabela();
                        } else {                          
                            // The row is selected first so deletarLinhaSelecionada finds it as the
                            // focused row. The selection is then cleared so an unticked row does
                            // not stay highlighted.
                            getTableView().getSelectionModel().select(getIndex());
                            deletarLinhaSelecionada();
                            getTableView().getSelectionModel().clearSelection(getIndex());
                        }
                    });
                }

                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty rows past the end of the data show no checkbox.
                    if (empty || item == null) {
                        setGraphic(null);
                    } else {
                        // The row object comes from the table items at this cell's current index,
                        // the same index used for checkboxStates below.
                        JSONObject rowData = getTableView().getItems().get(getIndex());
                        boolean pagar = rowData.getBoolean("pagar");
                        System.out.println("pagar: " + pagar);
                        // Only rows whose "pagar" is true get a checkbox. Other rows show none and
                        // so can never be ticked for payment.
                        if(pagar) {
                            int rowIndex = getIndex();
                            boolean isSelected = checkboxStates.getOrDefault(rowIndex, false); // obtém o estado do checkbox para a linha, ou falso se não houver um estado definido
                            checkBox.setSelected(isSelected); // define o estado do checkbox                    
                            setGraphic(checkBox);
                        } else {
                            setGraphic(null);
                        }
                    }
                }
            };
        }
    }
}
