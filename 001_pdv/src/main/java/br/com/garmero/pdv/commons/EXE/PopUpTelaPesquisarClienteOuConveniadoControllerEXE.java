/*
 * Backs a popup that searches for a client, supplier or conveniado, lists the matches in one
 * shared TableView and passes the chosen row to the screen that opened it. The mode comes from the
 * exact text of the title label: five titles select the conveniado, receivables (CR) and payables
 * (CP) searches, and any other title means client search for a sale. Searches run on background
 * threads, and every table change is posted with Platform.runLater, so columns are rebuilt before
 * rows arrive. A selection is written into the static holders DadosPedidoEmAndamento,
 * DadosContas_A_Receber or DadosContas_A_Pagar, the matching screen is refreshed and the popup
 * closed; a removal clears those holders and hides the current-selection banner.
 */
package br.com.garmero.pdv.commons.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Pagar;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.Enums;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestao.ContasAReceberController.NovaMovimentacaoCRController;
import br.com.garmero.pdv.views.gestao.ListarVendasController.EXE.DetalhesVendasEXE;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAPagarEXE;
import br.com.garmero.pdv.views.gestaoController.EXE.ContasAReceberEXE;
import br.com.garmero.pdv.views.gestaoController.NovaMovimentacaoCPController;
import br.com.garmero.pdv.views.relatoriosControllerEXE.MovimentacoesEXE;
import br.com.garmero.pdv.views.vendas.NovoClienteController.EXE.NovoClienteControllerEXE;
import br.com.garmero.pdv.views.vendas.NovoClienteController.NovoClienteController;
import br.com.garmero.pdv.views.vendasController.VendasController;
import br.com.garmero.pdv.views.vendasController.VendasPagamentoController;

import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no controls of its own: every label, button, column and the table are handed in by the
 * constructor. All later calls work on those references, so an instance is usable only after the
 * owning view has created its controls.
 */
public class PopUpTelaPesquisarClienteOuConveniadoControllerEXE {

    /**
     * Remote queries. Every search reply is parsed as JSON with a boolean "sucesso" and either a
     * result array or a "mensagem" text.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Used to load the city list before a conveniado or sale search. Error logging creates its own
     * RepositorioArquivos instead of reusing this one.
     */
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    /**
     * Turns the city code stored in a record ("cidade") into the city name shown in the table and
     * stored for a sale.
     */
    private final FiltraDados filtrar = new FiltraDados();
    private final DadosPedidoEmAndamento salvarVenda = new DadosPedidoEmAndamento();
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();
    /**
     * Supplies the digit stripping and CPF/CNPJ masks used by the first column in conveniado and
     * sale searches.
     */
    private final Utils util = new Utils();
    /**
     * Instance handles used only to zero the selected client or supplier in the removal methods;
     * selection itself goes through static setters.
     */
    private final DadosContas_A_Receber dadosCR = new DadosContas_A_Receber();
    private final DadosContas_A_Pagar dadosCP = new DadosContas_A_Pagar();
    
    /**
     * Static, so one Utilitarios instance is shared by every instance of this class.
     */
    private static final Utilitarios utilitario = new Utilitarios();
    /**
     * Kept in a static field so the value outlives any one popup instance and can be read or set
     * without holding an instance.
     */
    private static String tituloPop = "";

    public static String getTituloPop() {
        return tituloPop;
    }

    public static void setTituloPop(String tituloPop) {
        PopUpTelaPesquisarClienteOuConveniadoControllerEXE.tituloPop = tituloPop;
    }

    /**
     * Static accessor for the shared search field. The field is assigned only in the constructor,
     * so it can be called only after at least one instance exists.
     */
    public static String getIdTextFieldPesquisaCliente() {
        return idTextFieldPesquisaCliente.getText();
    }

    /**
     * Calls setText directly, so it belongs on the FX thread; the calls in this class wrap it in
     * Platform.runLater.
     */
    public static void setIdTextFieldPesquisaCliente(String textoPesquisaCliente) {
        PopUpTelaPesquisarClienteOuConveniadoControllerEXE.idTextFieldPesquisaCliente.setText(textoPesquisaCliente);
    }

    /**
     * Title, alert and current-selection labels. The title's text is the mode switch read by
     * pesquisarCliente, setarClienteSelecionado, abrindoTela and the removal dispatch.
     */
    Label idLabelNomeRazaoSocial;
    Label idLabelTituloPesquisarClienteOuConveniado;
    Label idLabelAlerta;
    Label idLabelNomeClienteSelecionado;
    Label idLabelTextoClienteAtual;
    
    /**
     * Static, unlike the other controls, so the static accessors above can reach it. Each new
     * instance replaces it, so the most recently constructed popup owns the field.
     */
    private static TextField idTextFieldPesquisaCliente;

    Button idButtonPesquisarCliente;
    Button idButtonNovoCliente;
    Button idButtonDeletarClienteSelecionado;
    Button idButtonEditarSelecionado;
    Button idButtonUtilizarSelecionado;

    /**
     * Rows are the raw JSONObjects from the reply; each column reads its text from keys of that
     * object through its cell value factory.
     */
    TableView<JSONObject> idTableViewPesquisarCliente;

    /**
     * These columns are shared by all modes. CR and CP searches reuse the first column for the
     * upper-cased name and the code column for "cod", while the sale search uses the first five
     * with CPF/CNPJ, name, city, email and phone.
     */
    TableColumn<JSONObject, String> idC1CpfCnpj;
    TableColumn<JSONObject, String> idC2NomeRazao;
    TableColumn<JSONObject, String> idC3CidadeUF;
    TableColumn<JSONObject, String> idC4Email;
    TableColumn<JSONObject, String> idC5Telefone;
    TableColumn<JSONObject, Integer> idC6Cod;

    /**
     * Only stores the injected references; no listeners are attached and no data is loaded here.
     * abrindoTela is what sets the popup up for its mode.
     */
    public PopUpTelaPesquisarClienteOuConveniadoControllerEXE(Label idLabelNomeRazaoSocial,
            Label idLabelTituloPesquisarClienteOuConveniado, Label idLabelAlerta,
            Label idLabelNomeClienteSelecionado, Label idLabelTextoClienteAtual, TextField idTextFieldPesquisaCliente,
            Button idButtonDeletarClienteSelecionado, Button idButtonPesquisarCliente, Button idButtonNovoCliente,
            Button idButtonEditarSelecionado, Button idButtonUtilizarSelecionado,
            TableView<JSONObject> idTableViewPesquisarCliente, TableColumn<JSONObject, String> idC1CpfCnpj,
            TableColumn<JSONObject, String> idC2NomeRazao, TableColumn<JSONObject, String> idC3CidadeUF,
            TableColumn<JSONObject, String> idC4Email, TableColumn<JSONObject, String> idC5Telefone,
            TableColumn<JSONObject, Integer> idC6Cod) {
        this.idLabelNomeRazaoSocial = idLabelNomeRazaoSocial;
        this.idLabelTituloPesquisarClienteOuConveniado = idLabelTituloPesquisarClienteOuConveniado;
        this.idLabelAlerta = idLabelAlerta;
        this.idLabelNomeClienteSelecionado = idLabelNomeClienteSelecionado;
        this.idLabelTextoClienteAtual = idLabelTextoClienteAtual;
        // Assigned through the class name because the field is static; every instance shares it.
        PopUpTelaPesquisarClienteOuConveniadoControllerEXE.idTextFieldPesquisaCliente = idTextFieldPesquisaCliente;
        this.idButtonDeletarClienteSelecionado = idButtonDeletarClienteSelecionado;
        this.idButtonPesquisarCliente = idButtonPesquisarCliente;
        this.idButtonEditarSelecionado = idButtonEditarSelecionado;
        this.idButtonNovoCliente = idButtonNovoCliente;
        this.idButtonUtilizarSelecionado = idButtonUtilizarSelecionado;
        this.idTableViewPesquisarCliente = idTableViewPesquisarCliente;
        this.idC1CpfCnpj = idC1CpfCnpj;
        this.idC2NomeRazao = idC2NomeRazao;
        this.idC3CidadeUF = idC3CidadeUF;
        this.idC4Email = idC4Email;
        this.idC5Telefone = idC5Telefone;
        this.idC6Cod = idC6Cod;
    }

    /**
     * Closes the popup through the static PopUpController, so it does not depend on this
     * instance's controls.
     */
    public void fecharPesquisaCliente() {
        PopUpController.fecharPopUp();
    }

    /**
     * Safe to call from worker threads, since the label update is posted to the FX thread.
     */
    public void alerta(String mensagem) {
        Platform.runLater(() -> {
            this.idLabelAlerta.setText(mensagem);
            // The label is shown only for non-blank text, so alerta("") both clears and hides it;
            // this is how the earlier message is removed at the start of every search.
            this.idLabelAlerta.setVisible(!mensagem.isBlank());
        });
    }

    /**
     * Runs the search for the current mode. The loader is shown first, then a worker thread
     * queries the server, and each outcome ends by posting App.showLoad(false). Success rebuilds
     * the columns and adds the rows; an empty result clears the field and table; a server failure
     * shows its "mensagem"; an exception is logged and a generic alert shown.
     */
    public void pesquisarCliente() {
        // Posted before the worker starts, so the loader appears even when the search ends early
        // on the length check.
        Platform.runLater(() -> { App.showLoad(true); });
        // The network call and JSON parsing run here, off the FX thread, so the popup stays
        // responsive while the server answers.
        new Thread(() -> {
            this.idTableViewPesquisarCliente.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

            Platform.runLater(() -> {
                this.alerta("");
            });

            // The length checks below apply to the text after this substitution, not to the raw
            // input.
            String pesquisa = Utils.substituirCaracteresEspeciaisParaPesquisa(this.idTextFieldPesquisaCliente.getText());

            System.out.println("pesquisa: " + pesquisa);
            System.out.println("pesquisa: " + pesquisa.length());

            // Needs at least three characters that are not all whitespace. "ab" fails on length,
            // and "   " passes the length test but fails isBlank; both lead to the three-letter
            // warning at the bottom.
            if (pesquisa.length() >= 3 && !pesquisa.isBlank()) {

                // Exact, case-sensitive match on the title text; a title that differs in spacing
                // or case falls through to the sale client search.
                if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("Pesquisar Conveniado")) {
                    System.out.println("entrou no if de conveniados 149");
                    try {
                        // The length test above ran on the untrimmed text, so " ab" passes it and
                        // "ab" is what gets sent.
                        String listaClientes = this.comNuv.getPesquisaConveniado(pesquisa.trim());

                        JSONObject conveniados = new JSONObject(listaClientes);
                        // A reply without a boolean "sucesso" makes getBoolean throw, which the
                        // catch below turns into a logged error and the generic alert.
                        boolean sucesso = conveniados.getBoolean("sucesso");

                        if (sucesso) {

                            JSONArray arrConveniados = conveniados.getJSONArray("conveniados");
                            System.out.println("arrConveniados: " + arrConveniados);
                            // No matches: the field is emptied and refocused and the table
                            // cleared, so the user can type a new term straight away.
                            if (arrConveniados.length() == 0) {
                                Platform.runLater(() -> {
                                    Platform.runLater(() -> { App.showLoad(false); });
                                    alerta("Nenhum resultado encontrado");
                                    this.idTextFieldPesquisaCliente.setText("");
                                    this.idTextFieldPesquisaCliente.requestFocus();
                                    this.idTableViewPesquisarCliente.getItems().clear();
                                });
                            } else {
                                int aux = 0;
                                JSONObject jsonObjectCidades = this.repositorio.buscarCidades();

                                if (jsonObjectCidades.length() == 0) {
                                    jsonObjectCidades = this.repositorio.buscarCidades();
                                }

                                // Posts the three-column layout and then one runnable per row; the
                                // runnable below is queued after them, and the FX thread runs
                                // posted runnables in order, so focus moves and the loader hides
                                // only after every row is in.
                                criaAlimentaTabelaPesquisarConveniado(arrConveniados);
                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.requestFocus();
                                    App.showLoad(false);
                                });
                            }
                        } else {
                            // Failure reported by the server: its own "mensagem" is shown. If that
                            // key is missing, getString throws and the catch below handles it.
                            String mensagem = conveniados.getString("mensagem");
                            this.idTextFieldPesquisaCliente.requestFocus();
                            this.idTableViewPesquisarCliente.getItems().clear();
                            alerta(mensagem);
                            Platform.runLater(() -> { App.showLoad(false); });
                        }
                    } catch (Exception ex) {
                        // Stack frames are printed by Arrays.toString as "[A.m(A.java:1),
                        // B.n(B.java:2)]"; replacing ", " with ", \n" puts each frame on its own
                        // line in the log.
                        new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        Platform.runLater(() -> { App.showLoad(false); });
                        this.alerta("Ocorreu algum erro durante a pesquisa!");
                    }
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CR - Pesquisa Cliente")) {
                    try {
                        System.out.println("ENTROU NO CR-PESQUISA CLIENTE --206 ");
                        // Screen tag sent with the query; the same getPesquisaClientes call is
                        // used with "CONTAS_PAGAR_PDV" for payables and "VENDAS_PDV_APLICATIVO"
                        // for sales.
                        String tela = "CONTAS_RECEBER_PDV";
                        String listaClientes = this.comNuv.getPesquisaClientes(tela, pesquisa.trim());
                        JSONObject clientes = new JSONObject(listaClientes);
                        boolean sucesso = clientes.getBoolean("sucesso");

                        if (sucesso) {
                            JSONArray arrClientes = clientes.getJSONArray("clientes");

                            if (arrClientes.length() == 0) {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    alerta("Nenhum resultado encontrado");
                                    this.idTextFieldPesquisaCliente.setText("");
                                    this.idTextFieldPesquisaCliente.requestFocus();
                                    this.idTableViewPesquisarCliente.getItems().clear();
                                });
                            } else {
                                // Columns and items are both cleared before the two columns are
                                // added again, so switching from a wider layout never leaves stale
                                // columns or rows behind.
                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.getColumns().clear();
                                    this.idTableViewPesquisarCliente.getItems().clear();
                                    // In this mode the first column shows the upper-cased, trimmed
                                    // "nome" instead of a document number, and the code column
                                    // shows the integer "cod".
                                    this.idC1CpfCnpj.setCellValueFactory(
                                            cellData -> new SimpleObjectProperty<>(cellData
                                                    .getValue().getString("nome").toUpperCase().trim()));
                                        this.idC6Cod.setCellValueFactory(
                                            cellData -> new SimpleObjectProperty<>(cellData
                                                    .getValue().getInt("cod")));        
                                    TableColumn<JSONObject, ?>[] colunas = new TableColumn[] { this.idC1CpfCnpj,this.idC6Cod };
                                    this.idTableViewPesquisarCliente.getColumns().addAll(colunas);

                                    // The 3 pixels subtracted leave room for the table border. For
                                    // a 503-pixel table the base is 500, so the name column gets
                                    // 450 and the code column 50.
                                    double larguraTable = (this.idTableViewPesquisarCliente.getWidth() - 3);
                                    System.out.println("larguraTable: " + larguraTable);

                                    this.idTableViewPesquisarCliente.getColumns().get(0).setPrefWidth(larguraTable * .90);
                                    this.idTableViewPesquisarCliente.getColumns().get(1).setPrefWidth(larguraTable * .10);

                                    this.idC1CpfCnpj.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
                                      this.idC6Cod.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");

                                });

                                // Each row goes into its own local so the lambda captures that row
                                // and not the loop index. One runnable per row keeps the server's
                                // order in the table.
                                for (int i = 0; i < arrClientes.length(); i++) {
                                    JSONObject cli = arrClientes.getJSONObject(i);

                                    Platform.runLater(() -> {
                                        this.idTableViewPesquisarCliente.getItems().add(cli);
                                    });
                                }

                                // Queued after every row runnable, so the table receives focus
                                // with all rows present.
                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.requestFocus();
                                    App.showLoad(false);
                                });
                            }
                        } else {
                            // The message comes from the server reply; showing it, hiding the
                            // loader and refocusing are done together on the FX thread.
                            String mensagem = clientes.getString("mensagem");
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                alerta(mensagem);
                                this.idTextFieldPesquisaCliente.requestFocus();
                                this.idTableViewPesquisarCliente.getItems().clear();
                            });
                        }
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        Platform.runLater(() -> { App.showLoad(false); });
                        this.alerta("Ocorreu algum erro durante a pesquisa!");
                    }
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText()
                        .equals("CR - Pesquisa Fornecedor")) {
                    try {
                        String tela = "CONTAS_RECEBER_PDV";
                        // Suppliers use a separate query, still tagged with the receivables
                        // screen, and the reply lists them under "fornecedores" rather than
                        // "clientes".
                        String listaFornecedores = this.comNuv.getPesquisaFornecedoresPDV(tela, pesquisa.trim());
                        JSONObject fornecedores = new JSONObject(listaFornecedores);
                        boolean sucesso = fornecedores.getBoolean("sucesso");

                        if (sucesso) {
                            JSONArray arrFornecedores = fornecedores.getJSONArray("fornecedores");

                            if (arrFornecedores.length() == 0) {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    alerta("Nenhum resultado encontrado");
                                    this.idTextFieldPesquisaCliente.setText("");
                                    this.idTextFieldPesquisaCliente.requestFocus();
                                    this.idTableViewPesquisarCliente.getItems().clear();
                                });
                            } else {
                                // Same two-column layout as the client search; here the factories
                                // are set after the columns are added, which is fine because the
                                // whole runnable completes before the table is laid out again.
                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.getItems().clear();
                                    this.idTableViewPesquisarCliente.getColumns().clear();

                                    TableColumn<JSONObject, ?>[] colunas = new TableColumn[] { this.idC1CpfCnpj,this.idC6Cod };
                                    this.idTableViewPesquisarCliente.getColumns().addAll(colunas);

                                    double larguraTable = (this.idTableViewPesquisarCliente.getWidth() - 3);

                                    this.idTableViewPesquisarCliente.getColumns().get(0).setPrefWidth(larguraTable * .90);
                                    this.idTableViewPesquisarCliente.getColumns().get(1).setPrefWidth(larguraTable * .10);

                                    this.idC1CpfCnpj.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                            cellData.getValue().getString("nome").toUpperCase().trim()));
                                    this.idC6Cod.setCellValueFactory(
                                            cellData -> new SimpleObjectProperty<>(
                                                    cellData.getValue().getInt("cod")));

                                    this.idC1CpfCnpj.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
                                    this.idC6Cod.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                                });

                                // One posted runnable per supplier, queued after the layout
                                // runnable above, so rows always land in the rebuilt columns.
                                for (int i = 0; i < arrFornecedores.length(); i++) {
                                    JSONObject forn = arrFornecedores.getJSONObject(i);
                                    Platform.runLater(() -> {
                                        this.idTableViewPesquisarCliente.getItems().add(forn);
                                    });
                                }

                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.requestFocus();
                                    App.showLoad(false);
                                });
                            }
                        } else {
                            // Server-side failure for the supplier search: its message is shown
                            // and the search field refocused.
                            String mensagem = fornecedores.getString("mensagem");
                            Platform.runLater(() -> {
                                alerta(mensagem);
                                App.showLoad(false);
                                this.idTextFieldPesquisaCliente.requestFocus();
                            });
                        }
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        Platform.runLater(() -> { App.showLoad(false); });
                        this.alerta("Ocorreu algum erro durante a pesquisa!");
                    }
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CP - Pesquisa Cliente")) {
                    try {
                        System.out.println("CP- PESQUISA CLIENTE");
                        // Payables client search: same query as the receivables one, tagged with
                        // the payables screen.
                        String tela = "CONTAS_PAGAR_PDV";
                        String listaClientes = this.comNuv.getPesquisaClientes(tela, pesquisa.trim());
                        JSONObject clientes = new JSONObject(listaClientes);
                        boolean sucesso = clientes.getBoolean("sucesso");

                        if (sucesso) {
                            JSONArray arrClientes = clientes.getJSONArray("clientes");

                            if (arrClientes.length() == 0) {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    alerta("Nenhum resultado encontrado");
                                    this.idTextFieldPesquisaCliente.setText("");
                                    this.idTextFieldPesquisaCliente.requestFocus();
                                });
                            } else {
                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.getItems().clear();
                                    this.idTableViewPesquisarCliente.getColumns().clear();

                                    // The table's two columns are swapped for name and code; any
                                    // column list left by an earlier mode is discarded by the
                                    // clear above.
                                    TableColumn<JSONObject, ?>[] colunas = new TableColumn[] { this.idC1CpfCnpj,this.idC6Cod };
                                    this.idTableViewPesquisarCliente.getColumns().addAll(colunas);
                                        
                                    // Same sizing as the other two-column modes: a 503-pixel table
                                    // gives 500 usable, split 450 for the name and 50 for the
                                    // code.
                                    double larguraTable = (this.idTableViewPesquisarCliente.getWidth() - 3);

                                    this.idTableViewPesquisarCliente.getColumns().get(0).setPrefWidth(larguraTable * .90);
                                    this.idTableViewPesquisarCliente.getColumns().get(1).setPrefWidth(larguraTable * .10);


                                    this.idC1CpfCnpj.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                            cellData.getValue().getString("nome").toUpperCase().trim()));
                                    this.idC6Cod.setCellValueFactory(
                                            cellData -> new SimpleObjectProperty<>(
                                                    cellData.getValue().getInt("cod")));    
                                    this.idC1CpfCnpj.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
                                    this.idC6Cod.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");

                                });

                                for (int i = 0; i < arrClientes.length(); i++) {
                                    JSONObject cli = arrClientes.getJSONObject(i);

                                    Platform.runLater(() -> {
                                        this.idTableViewPesquisarCliente.getItems().add(cli);
                                    });
                                }

                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.requestFocus();
                                    App.showLoad(false);
                                });
                            }
                        } else {
                            // The server's message is posted with the loader hide and refocus in
                            // one runnable.
                            String mensagem = clientes.getString("mensagem");
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                alerta(mensagem);
                                this.idTextFieldPesquisaCliente.requestFocus();
                            });
                        }
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        Platform.runLater(() -> { App.showLoad(false); });
                        this.alerta("Ocorreu algum erro durante a pesquisa!");
                    }
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText()
                        .equals("CP - Pesquisa Fornecedor")) {
                    try {
                        System.out.println("CP-PESQUISA FORNECEDOR --346");
                        // Payables supplier search, same reply shape as the receivables supplier
                        // search ("fornecedores" array, "nome" and "cod" per row).
                        String tela = "CONTAS_PAGAR_PDV";
                        String listaFornecedores = this.comNuv.getPesquisaFornecedoresPDV(tela, pesquisa.trim());
                        System.out.println("listaFornecedores: " + listaFornecedores);
                        JSONObject fornecedores = new JSONObject(listaFornecedores);
                        boolean sucesso = fornecedores.getBoolean("sucesso");

                        if (sucesso) {
                            JSONArray arrFornecedores = fornecedores.getJSONArray("fornecedores");

                            // No matches: the alert, the cleared field and the loader hide are
                            // posted together, and the refocus is posted one more turn later.
                            if (arrFornecedores.length() == 0) {
                                Platform.runLater(() -> {
                                    this.alerta("Nenhum resultado encontrado");
                                    this.idTextFieldPesquisaCliente.setText("");
                                    Platform.runLater(() -> {
                                        this.idTextFieldPesquisaCliente.requestFocus();
                                    });
                                    App.showLoad(false);
                                });
                            } else {
                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.getItems().clear();
                                    this.idTableViewPesquisarCliente.getColumns().clear();
                                    TableColumn<JSONObject, ?>[] colunas = new TableColumn[] { this.idC1CpfCnpj,this.idC6Cod };
                                    this.idTableViewPesquisarCliente.getColumns().addAll(colunas);
                                    double larguraTable = (this.idTableViewPesquisarCliente.getWidth() - 3);

                                    this.idTableViewPesquisarCliente.getColumns().get(0).setPrefWidth(larguraTable * .90);
                                    this.idTableViewPesquisarCliente.getColumns().get(1).setPrefWidth(larguraTable * .10);

                                    this.idC1CpfCnpj.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                            cellData.getValue().getString("nome").toUpperCase().trim()));
                                    this.idC6Cod.setCellValueFactory(
                                            cellData -> new SimpleObjectProperty<>(
                                                    cellData.getValue().getInt("cod"))); 
                                    
                                    this.idC1CpfCnpj.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
                                      this.idC6Cod.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");

                                });

                                // Rows are added one runnable each, in reply order, after the
                                // layout runnable.
                                for (int i = 0; i < arrFornecedores.length(); i++) {
                                    JSONObject forn = arrFornecedores.getJSONObject(i);
                                    System.out.println("forn: " + forn);
                                    Platform.runLater(() -> {
                                        this.idTableViewPesquisarCliente.getItems().add(forn);
                                    });
                                }

                                Platform.runLater(() -> {
                                    this.idTableViewPesquisarCliente.requestFocus();
                                    App.showLoad(false);
                                });
                            }
                        } else {
                            // The alert is posted by alerta itself; the field refocus is posted
                            // separately.
                            String mensagem = fornecedores.getString("mensagem");
                            this.alerta(mensagem);
                            Platform.runLater(() -> {
                                this.idTextFieldPesquisaCliente.requestFocus();
                            });
                            App.showLoad(false);
                        }
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        Platform.runLater(() -> { App.showLoad(false); });
                        this.alerta("Ocorreu algum erro durante a pesquisa!");
                    }
                } else {
                    // Any other title means client search for a sale. That method starts its own
                    // thread, and the loader stays up until that thread posts showLoad(false).
                    populaTabelaPesquisaClienteVendas(pesquisa);
                }
            } else {
                // Input under three usable characters: the warning is shown and the loader hidden,
                // then focus returns to the field in a later runnable so the user can keep typing.
                Platform.runLater(() -> {
                    alerta("Digite pelo menos 3 letras antes de iniciar a pesquisa!");
                    App.showLoad(false);
                    Platform.runLater(() -> {
                        this.idTextFieldPesquisaCliente.requestFocus();
                    });
                });
            }
        }).start();
    }

    /**
     * Builds the three-column conveniado layout and then adds each entry. All table work is posted
     * to the FX thread, so it can be called from the search worker or from abrindoTela; with an
     * empty array it only sets up the columns.
     */
    public void criaAlimentaTabelaPesquisarConveniado(JSONArray arrConveniados) {
        Platform.runLater(() -> {
            this.idTableViewPesquisarCliente.getItems().clear();
            this.idTableViewPesquisarCliente.getColumns().clear();
            // The conveniado layout uses the document, name and city columns only; email, phone
            // and code are left out.
            TableColumn<JSONObject, ?>[] colunas = new TableColumn[] { this.idC1CpfCnpj, this.idC2NomeRazao, this.idC3CidadeUF };
            this.idTableViewPesquisarCliente.getColumns().addAll(colunas);
            // For a 503-pixel table the base is 500, giving 150, 175 and 175 pixels at 30, 35 and
            // 35 percent.
            double larguraTable = (this.idTableViewPesquisarCliente.getWidth() - 3);

            System.out.println("larguraTable: " + larguraTable);

            this.idTableViewPesquisarCliente.getColumns().get(0).setPrefWidth(larguraTable * .30);
            this.idTableViewPesquisarCliente.getColumns().get(1).setPrefWidth(larguraTable * .35);
            this.idTableViewPesquisarCliente.getColumns().get(2).setPrefWidth(larguraTable * .35);

            // The document column is built from "nome": every non-digit is stripped and the
            // remaining digits are passed to mascaraCpfCnpj.
            this.idC1CpfCnpj.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                    this.util.mascaraCpfCnpj(this.util.removerCaracteresNaoNumericos(cellData.getValue().getString("nome")))));
            // The greedy regex drops everything from the first "(" to the last ")": "JOAO (FILIAL)
            // X" becomes "JOAO  X", and "A (B) C (D)" becomes "A " then "A" after the final trim.
            this.idC2NomeRazao.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                    cellData.getValue().getString("nome").toUpperCase().trim().replaceAll("\\(.*\\)", "").trim()));
            // The stored city code is looked up as a name and joined with the state as "name -
            // uf".
            this.idC3CidadeUF.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                    this.filtrar.pesquisaNomeCidade(cellData.getValue().getString("cidade")) + " - " + cellData.getValue().getString("uf")));
            this.idC1CpfCnpj.setStyle("-fx-alignment: CENTER;-fx-padding:0 0 0 10 ;");
            this.idC2NomeRazao.setStyle("-fx-alignment: CENTER;-fx-padding:0 0 0 10 ;");
            this.idC3CidadeUF.setStyle("-fx-alignment: CENTER;-fx-padding:0 0 0 10 ;");
        });

        // One runnable per entry, queued after the layout runnable above, so the rows enter a
        // table that already has its columns.
        for (int i = 0; i < arrConveniados.length(); i++) {
            JSONObject conv = arrConveniados.getJSONObject(i);
            
            Platform.runLater(() -> {
                this.idTableViewPesquisarCliente.getItems().add(conv);
            });
        }
    }

    /**
     * Client search for a sale. It runs on its own thread and shows the most detail: CPF/CNPJ,
     * name, city, email and phone. Its error path logs without the email option and opens a dialog
     * instead of using the alert label.
     */
    private void populaTabelaPesquisaClienteVendas(String pesquisa) {
        new Thread(() -> {
            try {
                // This screen tag distinguishes a sale search from the receivables and payables
                // client searches, which call the same query method.
                String tela = "VENDAS_PDV_APLICATIVO";
                String listaClientes = this.comNuv.getPesquisaClientes(tela, pesquisa.trim());
                System.out.println("listaClientes: " + listaClientes);
                JSONObject clientes = new JSONObject(listaClientes);
                System.out.println("clientes: " + clientes);
                boolean sucesso = clientes.getBoolean("sucesso");

                if (sucesso) {
                    JSONArray arrClientes = clientes.getJSONArray("clientes");
                    // No matches: field and table are cleared and focus returns to the field, all
                    // in one runnable.
                    if (arrClientes.length() == 0) {
                        Platform.runLater(() -> {
                            alerta("Nenhum resultado encontrado");
                            this.idTextFieldPesquisaCliente.setText("");
                            this.idTextFieldPesquisaCliente.requestFocus();
                            this.idTableViewPesquisarCliente.getItems().clear();
                            App.showLoad(false);
                        });
                    } else {
                        JSONObject jsonObjectCidades = this.repositorio.buscarCidades();
                        if (jsonObjectCidades.length() == 0) {
                        jsonObjectCidades = this.repositorio.buscarCidades();
                        }
                        // Cell factories are assigned before the columns are added, and the whole
                        // layout lands in one runnable before any row runnable.
                        Platform.runLater(() -> {
                            this.idTableViewPesquisarCliente.getColumns().clear();
                            this.idTableViewPesquisarCliente.getItems().clear();
                            // The document column reads "cpf_cnpj", strips non-digits and masks
                            // the result; a row without that key makes getString throw when the
                            // cell is rendered.
                            this.idC1CpfCnpj.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                    this.util.mascaraCpfCnpj(this.util.removerCaracteresNaoNumericos(cellData.getValue().getString("cpf_cnpj")))));
                            this.idC2NomeRazao.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                    cellData.getValue().getString("nome").toUpperCase().trim()));
                            this.idC3CidadeUF.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                    this.filtrar.pesquisaNomeCidade(cellData.getValue().getString("cidade")) + " - " + cellData.getValue().getString("uf")));
                            // Emails are shown lower-cased and trimmed; names and the other
                            // columns are left as received except for upper-casing the name.
                            this.idC4Email.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                    cellData.getValue().getString("email").toLowerCase().trim()));
                            this.idC5Telefone.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                                    cellData.getValue().getString("telefone1")));

                            TableColumn<JSONObject, ?>[] colunas = new TableColumn[] { this.idC1CpfCnpj, this.idC2NomeRazao,
                                    this.idC3CidadeUF, this.idC4Email, this.idC5Telefone };
                            this.idTableViewPesquisarCliente.getColumns().addAll(colunas);
                            // This layout subtracts 6 pixels instead of 3. For a 506-pixel table
                            // the base is 500, and the five shares give 110, 115, 85, 115 and 75
                            // pixels, which add up to exactly 500.
                            double larguraTable = (this.idTableViewPesquisarCliente.getWidth() - 6);

                            System.out.println("larguraTable: " + larguraTable);

                            this.idTableViewPesquisarCliente.getColumns().get(0).setPrefWidth(larguraTable * .22);
                            this.idTableViewPesquisarCliente.getColumns().get(1).setPrefWidth(larguraTable * .23);
                            this.idTableViewPesquisarCliente.getColumns().get(2).setPrefWidth(larguraTable * .17);
                            this.idTableViewPesquisarCliente.getColumns().get(3).setPrefWidth(larguraTable * .23);
                            this.idTableViewPesquisarCliente.getColumns().get(4).setPrefWidth(larguraTable * .15);

                            this.idC1CpfCnpj.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
                            this.idC2NomeRazao.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                            this.idC3CidadeUF.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                            this.idC4Email.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                            this.idC5Telefone.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                            System.out.println("Criou a tabela de Movimentações");
                        });

                        // Rows keep the server's order because each is posted separately after the
                        // layout runnable.
                        for (int i = 0; i < arrClientes.length(); i++) {
                            JSONObject cli = arrClientes.getJSONObject(i);
                            System.out.println("cli: " + cli);
                            Platform.runLater(() -> {
                                this.idTableViewPesquisarCliente.getItems().add(cli);
                            });
                        }

                        // Posted last, so focus and the loader hide wait for every row.
                        Platform.runLater(() -> {
                            this.idTableViewPesquisarCliente.requestFocus();
                            App.showLoad(false);
                        });
                    }
                } else {
                    // Server-side failure: its "mensagem" is shown and focus returns to the search
                    // field.
                    String mensagem = clientes.getString("mensagem");
                    Platform.runLater(() -> {
                        alerta(mensagem);
                        App.showLoad(false);
                        this.idTextFieldPesquisaCliente.requestFocus();
                    });
                }
            } catch (Exception ex) {
                // This path logs with gravaErroSemOpcaoDeEnviarEmail and reports through a modal
                // dialog, unlike the other modes, which use gravaErro and the inline alert label.
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Ocorreu algum erro durante a pesquisa!");
                });
            }
        }).start();
    }

    /**
     * Runs on the calling thread, with no worker. It reads the row at the focused index, stores
     * its data in the static holder for the current mode, notifies the screen named by that
     * holder's idTelaAtual and closes the popup. An empty table or an empty row shows an alert and
     * leaves the popup open.
     */
    public void setarClienteSelecionado() {
 
        // With no rows the mode is not checked at all, so every mode shows the same "search first"
        // alert.
        if (!this.idTableViewPesquisarCliente.getItems().isEmpty()) {
            // The row comes from the focused index of the selection model, which can differ from
            // the selected index when keyboard focus moves without a selection.
            JSONObject row = this.idTableViewPesquisarCliente.getItems()
                    .get(this.idTableViewPesquisarCliente.getSelectionModel().getFocusedIndex());
            System.out.println("row de clientes : " + row);
            if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("Pesquisar Conveniado")) {
                // isEmpty is true only for an object with no keys. A row missing "nome" or "cod"
                // throws a JSONException here, and no try surrounds this method.
                if (!row.isEmpty()) {
                                String nomeConveniado = row.getString("nome");
                                int codConveniado = row.getInt("cod");

                                // Stores the conveniado in the static order state; the round trip
                                // through a String gives back the same int.
                                DadosPedidoEmAndamento.setNome_conveniado(nomeConveniado);
                                DadosPedidoEmAndamento.setCodConveniado(Integer.parseInt("" + codConveniado));
                                
                                System.out.println("ENTROU NO SETAR CONVENIADO --563");
                        // Only the payments screen is told to refresh; for any other screen id the
                        // values are just stored.
                        if (DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendasPagamentos")) {
                        VendasPagamentoController.getVendasPagamentoExe().atualizarConveniado();
                    }
                                fecharPesquisaCliente();

                } else {
                    alerta("Selecione um conveniado primeiro!");
                }
            } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CR - Pesquisa Cliente")) {

                if (!row.isEmpty()) {
                    String cliente = row.getString("nome");
                    int cod = row.getInt("cod");

                    // Name and code are stored before the screen below is notified; that
                    // notification takes no arguments.
                    DadosContas_A_Receber.setNomeClienteFornecedorSelecionado(cliente);
                    DadosContas_A_Receber.setCodClienteFornecedorSelecionado(cod);
                    System.out.println("DadosContas_A_Receber.getIdTelaAtual(): " + DadosContas_A_Receber.getIdTelaAtual());

                    // Chooses the screen to refresh by its id, ignoring case. An unknown id falls
                    // through to ContasAReceberEXE.
                    if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("telaNovaMovimentacaoCR")) {
                        NovaMovimentacaoCRController.setarClienteFornecedorSelecionado();
                    } else if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("telaMovimentacoes")) {
                        MovimentacoesEXE.setarClienteFornecedorSelecionado();
                    } else if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("detalhesVendas")) {
                        DetalhesVendasEXE.setarClienteFornecedorSelecionado();
                    }else{
                        ContasAReceberEXE.setarClienteFornecedorSelecionado();
                    }
                    
                    fecharPesquisaCliente();

                } else {
                    alerta("Selecione um Cliente primeiro!");
                }
            } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CR - Pesquisa Fornecedor")) {
                // Receivables supplier selection writes to the same fields as the receivables
                // client selection; only the mode label and the alert text differ.
                if (!row.isEmpty()) {
                    String cliente = row.getString("nome");
                    int cod = row.getInt("cod");

                    DadosContas_A_Receber.setNomeClienteFornecedorSelecionado(cliente);
                    DadosContas_A_Receber.setCodClienteFornecedorSelecionado(cod);
                    System.out.println("DadosContas_A_Receber.getIdTelaAtual(): " + DadosContas_A_Receber.getIdTelaAtual());

                    // This chain has no "detalhesVendas" case, so that id falls to
                    // ContasAReceberEXE here.
                    if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("telaNovaMovimentacaoCR")) {
                        NovaMovimentacaoCRController.setarClienteFornecedorSelecionado();
                    } else if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("telaMovimentacoes")) {
                        MovimentacoesEXE.setarClienteFornecedorSelecionado();
                    }else{
                        ContasAReceberEXE.setarClienteFornecedorSelecionado();
                    }
                    
                    fecharPesquisaCliente();

                } else {
                    alerta("Selecione um Fornecedor primeiro!");
                }
            } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CP - Pesquisa Cliente")) {

                if (!row.isEmpty()) {
                    String cliente = row.getString("nome");
                    int cod = row.getInt("cod");

                    // Payables selections go into DadosContas_A_Pagar, which is separate from the
                    // receivables holder, so picking one does not change the other.
                    DadosContas_A_Pagar.setNomeClienteFornecedorSelecionado(cliente);
                    DadosContas_A_Pagar.setCodClienteFornecedorSelecionado(cod);
                    System.out.println("DadosContas_A_Pagar.getIdTelaAtual(): " + DadosContas_A_Pagar.getIdTelaAtual());
                    // Only the new-movement screen is checked; every other payables screen id goes
                    // to ContasAPagarEXE.
                    if (DadosContas_A_Pagar.getIdTelaAtual().equalsIgnoreCase("telaNovaMovimentacaoCP")) {
                        NovaMovimentacaoCPController.setarClienteFornecedorSelecionado();
                    }else{
                        ContasAPagarEXE.setarClienteFornecedorSelecionado();
                    }
                    fecharPesquisaCliente();

                } else {
                    alerta("Selecione um Cliente primeiro!");
                }

            } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CP - Pesquisa Fornecedor")) {

                if (!row.isEmpty()) {
                    String cliente = row.getString("nome");
                    int cod = row.getInt("cod");

                    DadosContas_A_Pagar.setNomeClienteFornecedorSelecionado(cliente);
                    DadosContas_A_Pagar.setCodClienteFornecedorSelecionado(cod);
                    System.out.println("DadosContas_A_Pagar.getIdTelaAtual(): " + DadosContas_A_Pagar.getIdTelaAtual());
                    if (DadosContas_A_Pagar.getIdTelaAtual().equalsIgnoreCase("telaNovaMovimentacaoCP")) {
                        NovaMovimentacaoCPController.setarClienteFornecedorSelecionado();
                    }else{
                        ContasAPagarEXE.setarClienteFornecedorSelecionado();
                    }
                    fecharPesquisaCliente();

                } else {
                    alerta("Selecione um Fornecedor primeiro!");
                }
            } else {

                // Sale client: the row must carry "nome", "cpf_cnpj", "cidade", "uf" and "cod", or
                // getString/getInt throws.
                if (!row.isEmpty()) {
                    String nome = row.getString("nome");
                    String cpf_cnpj = row.getString("cpf_cnpj");
                    String cidade = row.getString("cidade");
                    String uf = row.getString("uf");
                    // Marks the order's client as registered; removerClienteInformadoNaVenda sets
                    // the same field back to "Não".
                    String eCadastrado = "Sim";
                    int codCliente = row.getInt("cod");

                    DadosPedidoEmAndamento.setNome(nome);
                    DadosPedidoEmAndamento.setCpf_cnpj(cpf_cnpj);
                    DadosPedidoEmAndamento.seteCadastrado(eCadastrado);
                    DadosPedidoEmAndamento.setCodCliente(codCliente);
                    // The stored city is the name looked up from the row's city code, not the code
                    // itself.
                    DadosPedidoEmAndamento.setCidade_cliente(this.filtrar.pesquisaNomeCidade(cidade));
                    DadosPedidoEmAndamento.setUf_cliente(uf);
                    System.out.println("cidade : " + DadosPedidoEmAndamento.getCidade_cliente());
                    System.out.println("uf : " + DadosPedidoEmAndamento.getUf_cliente());

                    // The order data is completed by AuxVendasEXE. On true the matching sale
                    // screen is refreshed and the popup closed; on false only the loader is hidden
                    // and the popup stays open with the row still listed.
                    boolean ok = definirDadosClienteParaVenda(codCliente);
                    if (ok) {
                        // Exact, case-sensitive screen ids here, unlike the receivables and
                        // payables dispatch, which uses equalsIgnoreCase.
                        if (DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendas")) {
                            VendasController.getVendasEXE().atualizarClienteSelecionado();
                        } else if (DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendasPagamentos")) {
                            VendasPagamentoController.getVendasPagamentoExe().atualizarClientePagamentos();
                        }
                        fecharPesquisaCliente();
                    } else {
                        App.showLoad(false);
                    }
                } else {
                    this.alerta("Selecione um cliente primeiro!");
                }
            }
            
        } else {
            // Shown whenever the table has no rows, whatever the current mode.
            this.alerta("Pesquise um cliente primeiro!");
        }
    }

    /**
     * Thin wrapper so both selection and removal go through the same AuxVendasEXE call; removal
     * passes 0 and ignores the result.
     */
    private boolean definirDadosClienteParaVenda(int codCliente) {
        return this.auxVendas.definirDadosClienteParaVenda(codCliente);
    }

    /**
     * Loads the full record of the focused client on a worker thread, turns its integer codes into
     * display names, then opens the new-client popup on the FX thread and fills it in edit mode.
     * Every path posts App.showLoad(false); the alert label of this popup reports failures.
     */
    public void editarClienteSelecionado() {
        new Thread(() -> {
            if (!this.idTableViewPesquisarCliente.getItems().isEmpty()) {
                JSONObject row = this.idTableViewPesquisarCliente.getItems()
                        .get(this.idTableViewPesquisarCliente.getSelectionModel().getFocusedIndex());

                if (!row.isEmpty()) {
                    try {
                        int codCliente = row.getInt("cod");
                        // The row from the search holds only summary fields, so the complete
                        // record is fetched again by its code.
                        String dadosCliente = this.comNuv.getEditarCadastroClientePDV(codCliente);
                        JSONObject cliente = new JSONObject(dadosCliente);
                        System.out.println("OBJ CLIENTE cliente: " + cliente);
                        boolean sucesso = cliente.getBoolean("sucesso");
                        if (sucesso) {
                            JSONObject cli = cliente.getJSONObject("cliente");
                            String nome = cli.getString("nome").toUpperCase().trim();
                            String rg = cli.getString("rg");
                            String cpf_cnpj = cli.getString("cpf_cnpj");
                            String nascimento = cli.getString("nascimento");
                            String sexo = cli.getString("sexo");
                            String email = cli.getString("email").toLowerCase().trim();
                            String cep = cli.getString("cep");
                            String endereco = cli.getString("endereco").toUpperCase().trim();
                            String numero = cli.getString("numero");
                            String bairro = cli.getString("bairro").toUpperCase().trim();
                            String codCidade = cli.getString("cidade");
                            String uf = cli.getString("uf").toUpperCase().trim();
                            String telefone1 = cli.getString("telefone1").trim();
                            String telefone2 = cli.getString("telefone2").trim();
                            String informacoesAdicionais = cli.getString("info_adicionais").trim();
                            // These fields arrive as integer codes and are converted to display
                            // strings through Enums below.
                            int intCarteira = cli.getInt("carteira");
                            int intEstado_civil = cli.getInt("estado_civil");
                            int cod_grupo_fiscal = cli.getInt("cod_grupo_fiscal");
                            int intNacionalidade = cli.getInt("nacionalidade");
                            int intTipo_cadastro = cli.getInt("tipo_cadastro");
                            int tipo_pessoa = cli.getInt("tipo_pessoa");
                            // optString yields "" when "complemento" is absent; every other field
                            // uses getString, so any missing key throws and ends in the catch with
                            // the load-error alert.
                            String complemento = cli.optString("complemento").toUpperCase().trim();
                            String inscricao_estadual = cli.getString("inscricao_estadual").trim();
                            String localizacao = cli.getString("localizacao");

                            // Code-to-name conversion is done here, on the worker thread, so the
                            // FX runnable below only fills the form.
                            Enums en = new Enums();
                            String carteira = en.definirCarteira(intCarteira);
                            String estado_civil = en.definirEstado_civil(intEstado_civil);
                            String grupo_fiscal = en.definirNomeGrupoFiscal(cod_grupo_fiscal);
                            String nacionalidade = en.definirNacionalidade(intNacionalidade);
                            String tipo_cadastro = en.definirTipo_cadastro(intTipo_cadastro);
                            // The popup receives the city name, looked up from the stored code,
                            // and not the code.
                            String cidade = this.filtrar.pesquisaNomeCidade(codCidade);

                            // The new-client popup is shown before its EXE is fetched, and the
                            // fill follows in the same runnable, so the form exists when
                            // setarDados runs.
                            Platform.runLater(() -> {
                                PopUpController.showPopUpNovoCliente();

                                NovoClienteControllerEXE cc = NovoClienteController.getNovoClienteEXE();
                                // tipo_pessoa 1 uses the CPF form, which also takes marital
                                // status, sex and RG; any other value uses the CNPJ form, which
                                // has no fields for those three.
                                if (tipo_pessoa == 1) {
                                    cc.setarDadosNaTelaCPF("Editar Cliente", localizacao, codCliente, carteira, cidade,
                                            estado_civil, sexo, grupo_fiscal, nacionalidade, tipo_cadastro, uf, bairro,
                                            cep, complemento, cpf_cnpj, nascimento, email, endereco,
                                            inscricao_estadual,
                                            nome,
                                            numero, rg, telefone1, telefone2, informacoesAdicionais);
                                } else {
                                    cc.setarDadosNaTelaCNPJ("Editar Cliente", localizacao, codCliente, carteira, cidade,
                                            grupo_fiscal, nacionalidade, tipo_cadastro, uf, bairro, cep, complemento,
                                            cpf_cnpj, nascimento, email, endereco, inscricao_estadual, nome, numero,
                                            telefone1, telefone2, informacoesAdicionais);

                                }
                            });
                            // Posted after the fill runnable, so the loader hides only once the
                            // edit form has been populated.
                            Platform.runLater(() -> { App.showLoad(false); });

                        } else {
                            Platform.runLater(() -> { App.showLoad(false); });
                            // Falls back to a fixed text when the failure reply has no "mensagem".
                            this.alerta(cliente.optString("mensagem", "Não foi possível carregar o cadastro do cliente!"));
                        }

                    } catch (Exception ex) {
                        // Same frame-per-line log format as the search errors.
                        new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        Platform.runLater(() -> { App.showLoad(false); });
                        this.alerta("Ocorreu algum erro ao carregar o cadastro do cliente!");
                    }
                } else {
                    // A row with no keys is treated as nothing selected.
                    Platform.runLater(() -> { App.showLoad(false); });
                    this.alerta("Selecione primeiro um cliente para poder editar o cadastro!");
                }
            } else {
                Platform.runLater(() -> { App.showLoad(false); });
                this.alerta("Pesquise um cliente primeiro!");
            }
        }).start();
    }
    
    /**
     * Routes the remove button by the title text: conveniado, receivables (client or supplier),
     * payables (client or supplier), or any other title for the sale client.
     */
    public void removerClienteOuConveniadoInformadoNaVenda() {
        
        System.out.println("this.idLabelTituloPesquisarClienteOuConveniado.getText(): " + this.idLabelTituloPesquisarClienteOuConveniado.getText());
        
        switch (this.idLabelTituloPesquisarClienteOuConveniado.getText()) {
            case "Pesquisar Conveniado":
            removerConveniadoInformadoNaVenda();
               break;
            // Multiple labels on one case send both the client and the supplier titles to the same
            // removal, since both share the selected fields in their holder.
            case "CR - Pesquisa Cliente", "CR - Pesquisa Fornecedor":
            removerClienteFornecedorContasReceber();
                break;
            case "CP - Pesquisa Cliente", "CP - Pesquisa Fornecedor":
            removerClienteFornecedorContasPagar();
                break;
            default:
            removerClienteInformadoNaVenda();
                break;
        }
        
    }

    /**
     * Clears the sale client, recomputes the order data for "no client", refreshes the matching
     * sale screen, then hides the banner and empties the search field.
     */
    public void removerClienteInformadoNaVenda() {
        // After the holder's own reset, name, document, registered flag and code are set
        // explicitly, so these four fields are "", "", "Não" and 0 afterwards.
        DadosPedidoEmAndamento.zerarDadosDoClienteDaVendaEmAndamento(); 
        System.out.println("caiu no REMOVER CLIENTE");
        DadosPedidoEmAndamento.setNome("");
        DadosPedidoEmAndamento.setCpf_cnpj("");
        DadosPedidoEmAndamento.seteCadastrado("Não");
        DadosPedidoEmAndamento.setCodCliente(0);

        // Code 0 stands for no client; the boolean result is not used here.
        definirDadosClienteParaVenda(0);

        // The screen refresh runs on the calling thread, before the UI runnables posted below.
        if (DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendas")) {
            VendasController.getVendasEXE().atualizarClienteSelecionado();
        } else if (DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendasPagamentos")) {
            VendasPagamentoController.getVendasPagamentoExe().atualizarClientePagamentos();
        }

        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
        // Posted because setIdTextFieldPesquisaCliente calls setText directly.
        Platform.runLater(() -> setIdTextFieldPesquisaCliente(""));
        alerta("");
    }
    
    /**
     * Removes the conveniado from the order; only the payments screen is refreshed, matching
     * setarClienteSelecionado.
     */
    public void removerConveniadoInformadoNaVenda() {
        DadosPedidoEmAndamento.zerarDadosConveniado();
            if (DadosPedidoEmAndamento.getIdTelaAtual().equals("TelaVendasPagamentos")) {
                VendasPagamentoController.getVendasPagamentoExe().atualizarConveniado();
            }
        Platform.runLater(() -> setIdTextFieldPesquisaCliente(""));
        alerta("");
        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
    }
    
    
    /**
     * The banner hide is posted first; the zeroing and the screen notification then run on the
     * calling thread. Each branch zeroes the same holder and differs only in which screen is told,
     * with unknown ids going to ContasAReceberEXE.
     */
    public void removerClienteFornecedorContasReceber(){
        System.out.println("DadosContas_A_Receber.getIdTelaAtual(): " + DadosContas_A_Receber.getIdTelaAtual());
    ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
    if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("telaNovaMovimentacaoCR")) {
            dadosCR.zerarDadosClienteFornecedorSelecionado();
             NovaMovimentacaoCRController.setarClienteFornecedorSelecionado();
        }  else if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("telaMovimentacoes")) {
            dadosCR.zerarDadosClienteFornecedorSelecionado();
             MovimentacoesEXE.setarClienteFornecedorSelecionado();
        }  else if (DadosContas_A_Receber.getIdTelaAtual().equalsIgnoreCase("detalhesVendas")) {
            dadosCR.zerarDadosClienteFornecedorSelecionado();
             DetalhesVendasEXE.setarClienteFornecedorSelecionado();
        } else {
            dadosCR.zerarDadosClienteFornecedorSelecionado();
             ContasAReceberEXE.setarClienteFornecedorSelecionado();
        }
    }
    
    
    /**
     * Payables counterpart: zero the selected client or supplier, then notify either the
     * new-movement screen or ContasAPagarEXE for any other id.
     */
    public void removerClienteFornecedorContasPagar(){
        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
        System.out.println("DadosContas_A_Pagar.getIdTelaAtual(): " + DadosContas_A_Pagar.getIdTelaAtual());
          if (DadosContas_A_Pagar.getIdTelaAtual().equalsIgnoreCase("telaNovaMovimentacaoCP")) {
            dadosCP.zerarDadosClienteFornecedorSelecionado();
             NovaMovimentacaoCPController.setarClienteFornecedorSelecionado();
        }else{
            dadosCP.zerarDadosClienteFornecedorSelecionado();
              ContasAPagarEXE.setarClienteFornecedorSelecionado();
        }
    }

    /**
     * Reverses exibeBotao...: hides the current-selection banner and the remove button, and
     * re-enables the search field with its default style.
     */
    public void ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado() {
        Platform.runLater(() -> {
            this.idLabelTextoClienteAtual.setText("");
            this.idLabelTextoClienteAtual.setVisible(false);
            this.idLabelNomeClienteSelecionado.setText("");
            this.idLabelNomeClienteSelecionado.setVisible(false);
            this.idButtonDeletarClienteSelecionado.setVisible(false);
            this.idButtonDeletarClienteSelecionado.setDisable(true);
            this.idTextFieldPesquisaCliente.setDisable(false);
            this.idTextFieldPesquisaCliente.setStyle("");
            this.idTextFieldPesquisaCliente.requestFocus();
            // Heights go to 0 so the hidden controls take no space in the layout; exibeBotao...
            // restores 20, 20 and 25.
            this.idLabelTextoClienteAtual.setPrefHeight(0);
            this.idLabelNomeClienteSelecionado.setPrefHeight(0);
            this.idButtonDeletarClienteSelecionado.setPrefHeight(0);
            // Also hides the loader, so removal and opening with no selection end without a
            // spinner.
            App.showLoad(false);
        });
    }

    /**
     * Shows the current selection with a remove button and locks the search field, so a new search
     * needs the current one removed first. The caller sets the prefix text in
     * idLabelTextoClienteAtual; this method only makes it visible.
     */
    public void exibeBotaoRemoverClienteETextoComNomeDoClienteOuConveniado(String nome) {

        Platform.runLater(() -> {

            this.idLabelTextoClienteAtual.setVisible(true);
            this.idLabelNomeClienteSelecionado.setText(nome);
            this.idLabelNomeClienteSelecionado.setVisible(true);
            this.idButtonDeletarClienteSelecionado.setVisible(true);
            this.idButtonDeletarClienteSelecionado.setDisable(false);
            // The field is disabled and greyed and its text cleared, which marks it as locked
            // while a selection is held.
            this.idTextFieldPesquisaCliente.setDisable(true);
            this.idTextFieldPesquisaCliente
                    .setStyle("-fx-background-color: #cccccc;-fx-border-color: gray;-fx-border-radius:5;");
            setIdTextFieldPesquisaCliente("");
            // Restores the heights that ocultaBotao... set to 0.
            this.idLabelTextoClienteAtual.setPrefHeight(20);
            this.idLabelNomeClienteSelecionado.setPrefHeight(20);
            this.idButtonDeletarClienteSelecionado.setPrefHeight(25);
        });

    }

    /**
     * Prepares the popup for its mode when it opens. A stored code of 0 means nothing is selected,
     * so the banner is hidden; any other code shows the stored name with the mode's prefix. The
     * edit and new-client buttons are hidden for conveniados and shown for sale client search.
     */
    public void abrindoTela() {
        System.out.println("this.idLabelTituloPesquisarClienteOuConveniado.getText() : "+this.idLabelTituloPesquisarClienteOuConveniado.getText());
    
       if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("Pesquisar Conveniado")) {
                    
                    Platform.runLater(() -> {
                        // An empty array just builds the three conveniado columns, so the table
                        // has the right layout before any search.
                        criaAlimentaTabelaPesquisarConveniado(new JSONArray());
                        this.idButtonEditarSelecionado.setDisable(true);
                        this.idButtonEditarSelecionado.setVisible(false);
                        this.idButtonNovoCliente.setDisable(true);
                        this.idButtonNovoCliente.setVisible(false);
                    });
                    
                    // Read from the order state; 0 means no conveniado is linked to the sale.
                    int codConveniado = DadosPedidoEmAndamento.getCodConveniado();
                    System.out.println("codConveniado: " + codConveniado);
                    if (codConveniado == 0) {
                        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
                        this.idTextFieldPesquisaCliente.requestFocus();
                    } else {
                        // The prefix is set here because exibeBotao... makes this label visible
                        // without setting its text.
                        this.idLabelTextoClienteAtual.setText("Conveniado atual: ");
                        exibeBotaoRemoverClienteETextoComNomeDoClienteOuConveniado(DadosPedidoEmAndamento.getNome_conveniado());
                    }
                    
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CR - Pesquisa Cliente")) {
                    // Receivables client code from the shared selected fields; 0 means nothing
                    // selected.
                    int codConveniado = DadosContas_A_Receber.getCodClienteFornecedorSelecionado();
                    if (codConveniado == 0) {
                        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
                    } else {
                        this.idLabelTextoClienteAtual.setText("Cliente atual: ");
                        exibeBotaoRemoverClienteETextoComNomeDoClienteOuConveniado(DadosContas_A_Receber.getNomeClienteFornecedorSelecionado());
                    }
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CR - Pesquisa Fornecedor")) {
                    int codConveniado = DadosContas_A_Receber.getCodClienteFornecedorSelecionado();
                    if (codConveniado == 0) {
                        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
                    } else {
                        this.idLabelTextoClienteAtual.setText("Fornecedor atual: ");
                        exibeBotaoRemoverClienteETextoComNomeDoClienteOuConveniado( DadosContas_A_Receber.getNomeClienteFornecedorSelecionado());
                    }
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CP - Pesquisa Cliente")) {
                    int codConveniado = DadosContas_A_Pagar.getCodClienteFornecedorSelecionado();
                    if (codConveniado == 0) {
                        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
                    } else {
                        this.idLabelTextoClienteAtual.setText("Cliente atual: ");
                        exibeBotaoRemoverClienteETextoComNomeDoClienteOuConveniado(DadosContas_A_Pagar.getNomeClienteFornecedorSelecionado());
                    }
                } else if (this.idLabelTituloPesquisarClienteOuConveniado.getText().equals("CP - Pesquisa Fornecedor")) {
                    int codConveniado = DadosContas_A_Pagar.getCodClienteFornecedorSelecionado();
                    if (codConveniado == 0) {
                        ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();
                    } else {
                        this.idLabelTextoClienteAtual.setText("Fornecedor atual: ");
                        exibeBotaoRemoverClienteETextoComNomeDoClienteOuConveniado(DadosContas_A_Pagar.getNomeClienteFornecedorSelecionado());
                    }
                }else {
                    // Sale client mode turns back on the edit and new buttons that the conveniado
                    // mode hides and disables.
                    this.idButtonEditarSelecionado.setDisable(false);
                    this.idButtonEditarSelecionado.setVisible(true);
                    this.idButtonNovoCliente.setDisable(false);
                    this.idButtonNovoCliente.setVisible(true);

                    System.out.println("else  abrindoTela ");
                    // A code of 0 means the sale has no client, which is also what
                    // removerClienteInformadoNaVenda leaves behind.
                    int codCliente = DadosPedidoEmAndamento.getCodCliente();
                    System.out.println("codCliente:: " + codCliente);
                    if (codCliente == 0) {
                                ocultaBotaoRemoverClienteETextoComNomeDoClienteOuConveniado();      
                            } else {
                                this.idLabelTextoClienteAtual.setText("Cliente atual: ");
                                exibeBotaoRemoverClienteETextoComNomeDoClienteOuConveniado(DadosPedidoEmAndamento.getNome());
                            }
                } 
    }
    
    
    
  
}
