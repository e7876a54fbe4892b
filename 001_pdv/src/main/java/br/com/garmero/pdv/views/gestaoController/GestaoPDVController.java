/*
 * Drives the cash-register management screen: it reads the register account from the server
 * through ComunicacaoGarmero, copies its flags and dates into the static CredenciaisUsuario, and
 * derives whether selling is allowed today. The open, close and cancel-close actions each run on a
 * new worker thread, set local flags, send a POST, PUT or DELETE, and on success refetch the
 * account before switching buttons, icons and date labels through Platform.runLater. The same
 * server query fills three two-column tables of payment methods and values, laid out as data rows,
 * a blank spacer when there are any, and a Total row. The date fields must be loaded by
 * atualizarVariaveis before podeVender, atualizaTelaPDV or the actions read them.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FXML Controller class
 */
public class GestaoPDVController implements Initializable {

    //Inicializando a classe CredenciaisUsuario
    private final CredenciaisUsuario credUser = new CredenciaisUsuario();
    /**
     * Client for the server calls: getConsultarPDV for the account and balances, and postAbrirPDV,
     * putFecharPDV and deleteFechamentoPDV for the three actions.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    private final Utils util = new Utils();

    /**
     * Values written to statuCaixa by podeVender; true means selling is allowed.
     */
    private static final boolean ABERTO = true;
    private static final boolean FECHADO = false;
    /**
     * Static, so shared by every instance of this controller; it starts from the closing flag read
     * when the class loads and is then replaced by each podeVender call.
     */
    private static boolean statuCaixa = CredenciaisUsuario.isConta_caixa_fechamento();

    /**
     * Volatile because worker threads write these and other worker threads read them; the three
     * date strings pass through the same Utils.formatarData call with the yyyy/MM/dd pattern so
     * they can be compared with equals.
     */
    private volatile String dataAbertura;
    private volatile String dataFechamento;
    private volatile Date dataHoraAtual;
    /**
     * Null until the first successful atualizarVariaveis, which is how variaveisCarregadas decides
     * whether to load; it holds the date of the last successful refresh, not the current clock.
     */
    private volatile String dataAtual;
    /**
     * Static: the name label shows the value read at class loading until atualizarVariaveis
     * refreshes it.
     */
    private static String nomePDV = CredenciaisUsuario.getConta_caixa_nome();

    @FXML
    private Label idLabelNomeContaCaixa;
    @FXML
    private Label idLabelDataAbertura;
    @FXML
    private Label idLabelDataFechamento;
    @FXML
    private Label idLabelAlertaPDV;
    @FXML
    private Button idButtonAbrirPdv;
    @FXML
    private Button idButtonFecharPdv;

    /**
     * Each of the three tables holds JSONObject rows whose forma_pgto and valor keys feed its two
     * columns; the popular methods rebuild columns and rows on every refresh.
     */
    @FXML
    private TableView<JSONObject> idTableViewSaldosUltimaAbertura;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPgtoSaldosUltimaAbertura;
    @FXML
    private TableColumn<JSONObject, String> idC2ValorSaldosUltimaAbertura;

    @FXML
    private TableView<JSONObject> idTableViewMovimentacoes;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPgtoMovimentacoes;
    @FXML
    private TableColumn<JSONObject, String> idC2ValorMovimentacoes;

    @FXML
    private TableView<JSONObject> idTableViewSaldosTotais;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPgtoSaldosTotais;
    @FXML
    private TableColumn<JSONObject, String> idC2ValorSaldosTotais;

    /**
     * Method Contrutor
     */
    public GestaoPDVController() {

    }

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        App.atalhosTopBar();

        // An empty message hides the alert label, so nothing from an earlier visit stays on
        // screen.
        exibirMensagemAlerta("", true);
        // Loading continues asynchronously; initialize returns before the server is contacted.
        this.abrindoTelaPDV();
    }
    
    /**
     * Método para exibir mensagem de Alerta. A label só fica visível quando a
     * mensagem não é vazia; em caso de sucesso o texto fica verde e em negrito.
     * @param mensagem
     * @param sucesso
     */
    public void exibirMensagemAlerta(String mensagem, boolean sucesso) {
        // Queued on the FX thread because most callers are the worker threads of the actions and
        // server methods below.
        Platform.runLater(() -> {
            this.idLabelAlertaPDV.setVisible(!mensagem.isEmpty());
            System.out.println("exibirMensagemAlerta: " + mensagem);

            if (sucesso) {
                this.idLabelAlertaPDV.setStyle("-fx-text-fill:#279627;-fx-font-weight: bold;");
            } else {
                this.idLabelAlertaPDV.setStyle("");
            }
            this.idLabelAlertaPDV.setText(mensagem);
        });
    }

    /**
     * Método responsável por atualizar as variaveis de Aberura e fechamento
     *
     * @return boolean
     */
    public boolean atualizarVariaveis() {
        // The account is fetched first; on failure no field is touched and false is returned, so a
        // failed first load leaves dataAtual null and variaveisCarregadas tries again on the next
        // action.
        if (this.getDadosContaCaixaPDV()) {
            // já, não num runLater: atualizaTelaPDV e abrir/fechar leem as datas logo a seguir
            nomePDV = CredenciaisUsuario.getConta_caixa_nome();
            // Server dates and today's date all pass through the same replace and formatarData
            // call, so podeVender and abrirCaixaVendasPDV can compare them as plain strings.
            dataAbertura = Utils.formatarData(CredenciaisUsuario.getConta_caixa_data_abertura().replace("/", "-"), "yyyy/MM/dd");
            dataFechamento = Utils.formatarData(CredenciaisUsuario.getConta_caixa_data_fechamento().replace("/", "-"), "yyyy/MM/dd");
            dataHoraAtual = new Date();
            // Today's date is formatted as yyyy/MM/dd and then normalized exactly like the server
            // dates above it.
            dataAtual = new SimpleDateFormat("yyyy/MM/dd").format(dataHoraAtual);
            dataAtual = Utils.formatarData(dataAtual.replace("/", "-"), "yyyy/MM/dd");

            // Must follow the date assignments, since it compares dataAbertura, dataFechamento and
            // dataAtual.
            podeVender();
            // Issues a second getConsultarPDV request for the balance tables; its result does not
            // change what this method returns.
            this.atualizaTabelasGestaoPDV();
            // The loading overlay is hidden here once the data is in, even when the caller hides
            // it again afterwards.
            Platform.runLater(() -> App.showLoad(false));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Selling is allowed only when the opening date equals dataAtual and the closing date is
     * empty: opened today and not closed gives ABERTO, opened on an earlier day or already closed
     * gives FECHADO. The result is stored in statuCaixa and pushed to CredenciaisUsuario. Needs
     * atualizarVariaveis to have run, because it dereferences dataAbertura.
     */
    public boolean podeVender() {
        if (dataAbertura.equals(dataAtual) && dataFechamento.equals("")) {
            statuCaixa = ABERTO;
        } else {
            statuCaixa = FECHADO;
        }
        CredenciaisUsuario.setStatus_conta_caixa_local(statuCaixa);
        return statuCaixa;
    }

    /**
     * Synchronized so two actions started together pass this check one at a time; once dataAtual
     * is set it returns true without a server call, otherwise it loads and returns whether that
     * worked.
     */
    private synchronized boolean variaveisCarregadas() {
        return dataAtual != null || this.atualizarVariaveis();
    }

    public void abrirCaixaVendasPDV() {
        // Runs off the FX thread because it makes blocking server calls; every UI change inside
        // goes through Platform.runLater.
        new Thread(() -> {         
            Platform.runLater(() -> App.showLoad(true));
            // Without loaded dates the comparisons below would throw, so the action stops and only
            // the overlay is hidden.
            if (!this.variaveisCarregadas()) {
                Platform.runLater(() -> App.showLoad(false));
                return;
            }
            // Opened and closed on the same date as dataAtual means today's cycle is finished; the
            // register can be opened at most once per day, so the request is refused with a
            // message.
            if (dataAbertura.equals(dataAtual) && dataFechamento.equals(dataAtual)) {
                this.exibirMensagemAlerta("Não foi possível abrir o PDV! Você só pode abrir o PDV uma vez por dia.", false);
                System.out.println("Entrou no iff de postAbrirCaixaVendasPDV");
            } else {
                System.out.println("Entrou no iff de postAbrirCaixaVendasPDV deu falso");
                // The local flags are set to the open state before the request: closing becomes
                // the available action and cancelling is not. On success postAbrirCaixaVendasPDV
                // refetches the account, which overwrites them with the server values when that
                // fetch works.
                CredenciaisUsuario.setConta_caixa_abertura(false);
                CredenciaisUsuario.setConta_caixa_fechamento(true);
                CredenciaisUsuario.setConta_caixa_cancelamento(false);
                podeVender();
                // Records today as the opening date and clears the closing date locally.
                CredenciaisUsuario.setConta_caixa_data_abertura(Utils.formatarData(dataAtual.replace("/", "-"), "yyyy/MM/dd"));
                CredenciaisUsuario.setConta_caixa_data_fechamento("");

                // The request body is an empty JSON object.
                JSONObject abrirPDV = new JSONObject();
                // Shows the server's message and refetches the account when the server reports
                // success.
                if (this.postAbrirCaixaVendasPDV(abrirPDV)) {
                    System.out.println("Entrou no iff de postAbrirCaixaVendasPDV");
                    // Dates, sale status and tables are refreshed before the labels are redrawn,
                    // so they show the new opening.
                    if (this.atualizarVariaveis()) {
                        Platform.runLater(() -> {
                            this.idButtonAbrirPdv.setVisible(false);
                            this.idButtonFecharPdv.setVisible(true);
                        });
                        // The resource URL is resolved on the worker thread and captured by the
                        // runLater lambda; the fechado icon goes on the close button while closing
                        // is the available action.
                        URL url = App.class.getResource("/br/com/garmero/pdv/assets/file_fechado_icon.png");
                        Platform.runLater(() -> this.idButtonFecharPdv.setGraphic(new ImageView(new Image(url.toString()))));

                        // The labels use the one-argument formatarData overload for display, while
                        // the fields keep the comparison form.
                        String auxDataAbertura = Utils.formatarData(this.dataAbertura.replace("/", "-"));
                        String auxDataFechamento = Utils.formatarData(this.dataFechamento.replace("/", "-"));
                        
                        Platform.runLater(() -> {
                            this.idLabelDataAbertura.setText(auxDataAbertura);
                            this.idLabelDataFechamento.setText(auxDataFechamento);
                            this.atualizaTelaPDV();
                        });
                    }
                }
            }
            // Reached on every path that did not return early, including a refused or failed
            // request.
            Platform.runLater(() -> App.showLoad(false));
        }).start();
    }

    public void fecharCaixaVendasPDV() {
        new Thread(() -> {
            // While a closing can still be cancelled, the same close button cancels it instead;
            // cancelarFechamentoCaixaVendasPDV starts its own thread for that.
            if (CredenciaisUsuario.isConta_caixa_cancelamento() == true) {
                this.cancelarFechamentoCaixaVendasPDV();
            } else {
                Platform.runLater(() -> App.showLoad(true));
                if (!this.variaveisCarregadas()) {
                    Platform.runLater(() -> App.showLoad(false));
                    return;
                }
                // Flags for the closed state: opening becomes available again and cancelling the
                // closing is allowed, which routes the next press of this button to the cancel
                // branch.
                CredenciaisUsuario.setConta_caixa_abertura(true);
                CredenciaisUsuario.setConta_caixa_fechamento(false);
                CredenciaisUsuario.setConta_caixa_cancelamento(true);
                podeVender();
                // The local closing date is taken from dataAbertura, not dataAtual, so the closing
                // is recorded under the day the register was opened.
                CredenciaisUsuario.setConta_caixa_data_fechamento(Utils.formatarData(dataAbertura.replace("/", "-"), "yyyy/MM/dd"));

                JSONObject fecharPDV = new JSONObject();
                // The refresh runs only if the PUT succeeded, since && skips it otherwise.
                if (this.putFecharCaixaVendasPDV(fecharPDV) && this.atualizarVariaveis()) {
                    // The close button stays visible and gets the cancelar icon, because it now
                    // cancels the closing.
                    Platform.runLater(() -> this.idButtonAbrirPdv.setVisible(true));
                    URL url = App.class.getResource("/br/com/garmero/pdv/assets/file_cancelar_icon.png");
                    Platform.runLater(() -> this.idButtonFecharPdv.setGraphic(new ImageView(new Image(url.toString()))));

                    String auxDataAbertura = Utils.formatarData(this.dataAbertura.replace("/", "-"));
                    String auxDataFechamento = Utils.formatarData(this.dataFechamento.replace("/", "-"));
                    
                    Platform.runLater(() -> {
                        this.idLabelDataAbertura.setText(auxDataAbertura);
                        this.idLabelDataFechamento.setText(auxDataFechamento);
                        this.atualizaTelaPDV();
                    });
                }
            }
            Platform.runLater(() -> App.showLoad(false));
        }).start();
    }

    public void cancelarFechamentoCaixaVendasPDV() {
        // Runs on its own thread whether it is called from the UI or from fecharCaixaVendasPDV.
        new Thread(() -> {
            Platform.runLater(() -> App.showLoad(true));
            if (!this.variaveisCarregadas()) {
                Platform.runLater(() -> App.showLoad(false));
                return;
            }
            // Back to the open-state flags, the same set abrirCaixaVendasPDV uses, with the
            // closing date cleared below.
            CredenciaisUsuario.setConta_caixa_abertura(false);
            CredenciaisUsuario.setConta_caixa_fechamento(true);
            CredenciaisUsuario.setConta_caixa_cancelamento(false);
            podeVender();
            CredenciaisUsuario.setConta_caixa_data_fechamento("");
            // The DELETE removes the closing on the server; only when it and the reload succeed
            // are the buttons switched back to the open state.
            if (this.deleteFechamentoCaixaVendasPDV() && this.atualizarVariaveis()) {
                Platform.runLater(() -> {
                    this.idButtonAbrirPdv.setVisible(false);
                    this.idButtonFecharPdv.setVisible(true);
                });
                URL url = App.class.getResource("/br/com/garmero/pdv/assets/file_fechado_icon.png");
                Platform.runLater(() -> this.idButtonFecharPdv.setGraphic(new ImageView(new Image(url.toString()))));

                String auxDataAbertura = Utils.formatarData(this.dataAbertura.replace("/", "-"));
                String auxDataFechamento = Utils.formatarData(this.dataFechamento.replace("/", "-"));
                        
                Platform.runLater(() -> {
                    this.idLabelDataAbertura.setText(auxDataAbertura);
                    this.idLabelDataFechamento.setText(auxDataFechamento);
                    this.atualizaTelaPDV();
                });
            }
            Platform.runLater(() -> App.showLoad(false));
        }).start();
    }

    public boolean isStatuCaixa() {
        // Recomputes from the cached dates instead of returning statuCaixa, so it has the same
        // precondition as podeVender.
        return podeVender();
    }

    public void abrindoTelaPDV() {
        // The name label is set on the FX thread, then a worker thread does the blocking load.
        Platform.runLater(() -> {
            App.showLoad(true);
            System.out.println("this.nomePDV: "+this.nomePDV);
            this.idLabelNomeContaCaixa.setText(this.nomePDV);
            // atualizarVariaveis already fills the tables once; the extra atualizaTabelasGestaoPDV
            // call fetches again, and because each populate method queues a clear before its rows,
            // the later rows replace the earlier ones instead of adding to them.
            new Thread(() -> {
                if(this.atualizarVariaveis()){
                    this.atualizaTelaPDV();
                    this.atualizaTabelasGestaoPDV();
                }
                App.showLoad(false);
            }).start();
        });
    }

    public void atualizaTelaPDV() {
        // Reads only cached state, the fechamento flag in CredenciaisUsuario and the two date
        // fields, so it shows whatever the last refresh or action stored.
        new Thread(() -> {
            Platform.runLater(() -> this.idLabelNomeContaCaixa.setText(nomePDV));
            // When fechamento is true, closing is the available action: the open button is hidden
            // and the close button shown with the fechado icon.
            if (CredenciaisUsuario.isConta_caixa_fechamento() == true) {
                Platform.runLater(() -> {
                    this.idButtonAbrirPdv.setVisible(false);
                    this.idButtonFecharPdv.setVisible(true);
                });
                URL url = App.class.getResource("/br/com/garmero/pdv/assets/file_fechado_icon.png");
                Platform.runLater(() -> this.idButtonFecharPdv.setGraphic(new ImageView(new Image(url.toString()))));
            } else {
                // Otherwise opening is available; the close button keeps its visibility and shows
                // the cancelar icon.
                Platform.runLater(() -> this.idButtonAbrirPdv.setVisible(true));
                URL url = App.class.getResource("/br/com/garmero/pdv/assets/file_cancelar_icon.png");
                Platform.runLater(() -> this.idButtonFecharPdv.setGraphic(new ImageView(new Image(url.toString()))));
            }
            // Throws if the dates were never loaded; each caller here runs it only after
            // atualizarVariaveis has succeeded.
            String auxDataAbertura = Utils.formatarData(this.dataAbertura.replace("/", "-"));
            String auxDataFechamento = Utils.formatarData(this.dataFechamento.replace("/", "-"));
            
            Platform.runLater(() -> {
                this.idLabelDataAbertura.setText(auxDataAbertura);
                this.idLabelDataFechamento.setText(auxDataFechamento);
            });
        }).start();
    }

    public boolean getDadosContaCaixaPDV() {
        try {
            // Any failure, from the request, JSON parsing or a missing key, lands in the catch
            // below and returns false.
            JSONObject gestao = new JSONObject(comNuv.getConsultarPDV());

            boolean sucesso = gestao.getBoolean("sucesso");
            // A reply with sucesso false leaves CredenciaisUsuario unchanged.
            if (sucesso == false) {
                return false;
            } else {
                JSONObject conta_caixa = gestao.getJSONObject("conta");

                // The account fields are copied into the static CredenciaisUsuario, where the rest
                // of the screen reads them.
                CredenciaisUsuario.setConta_caixa_data_abertura(conta_caixa.getString("data_abertura"));
                CredenciaisUsuario.setConta_caixa_data_fechamento(conta_caixa.getString("data_fechamento"));
                CredenciaisUsuario.setConta_caixa_abertura(conta_caixa.getBoolean("abertura"));
                CredenciaisUsuario.setConta_caixa_cancelamento(conta_caixa.getBoolean("cancelamento"));
                CredenciaisUsuario.setConta_caixa_fechamento(conta_caixa.getBoolean("fechamento"));
                return true;
            }
        } catch (Exception ex) {
            //Criando um Objeto da Classe RepositorioArquivos
            RepositorioArquivos repArq = new RepositorioArquivos();
            //Gravando Dados de Erros de JSON ou Comunicação
            repArq.gravaErro("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            // The error is written through RepositorioArquivos with one stack frame per line:
            // Arrays.toString gives [a, b, c], and replacing each comma-space adds a line break
            // after every comma.
            return false;
        }
    }

    public boolean postAbrirCaixaVendasPDV(JSONObject abrirPDV) {
        try {
            // The reply must carry both sucesso and mensagem; a missing mensagem throws, so the
            // method returns false even if sucesso was true.
            JSONObject gestao = new JSONObject(comNuv.postAbrirPDV(abrirPDV));
            boolean sucesso = gestao.getBoolean("sucesso");

            String mensagem = gestao.getString("mensagem");
            // The server's message is shown as is, green and bold when sucesso is true.
            this.exibirMensagemAlerta(mensagem, sucesso);
            System.out.println(" postAbrirCaixaVendasPDV mensagem:" + mensagem);

            // On success the account is refetched so CredenciaisUsuario holds the server's flags
            // and dates; the result of that refetch is not checked.
            if (sucesso) {
                /**
                 * Atualizar variaveis, depois da abertura do PDV
                 */
                this.getDadosContaCaixaPDV();
                System.out.println("postAbrirCaixaVendasPDV SUCESSO");
                return true;
            } else {
                System.out.println("postAbrirCaixaVendasPDV FALSE");
                return false;
            }
        } catch (Exception ex) {
            //Criando um Objeto da Classe RepositorioArquivos
            RepositorioArquivos repArq = new RepositorioArquivos();
            //Gravando Dados de Erros de JSON ou Comunicação
            repArq.gravaErro("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            // False tells abrirCaixaVendasPDV to skip the reload and the screen update.
            return false;
        }
    }

    public boolean putFecharCaixaVendasPDV(JSONObject fecharPDV) {
        try {
            // Same reply handling as postAbrirCaixaVendasPDV, for the PUT that closes the
            // register.
            JSONObject gestao = new JSONObject(comNuv.putFecharPDV(fecharPDV));
            boolean sucesso = gestao.getBoolean("sucesso");

            String mensagem = gestao.getString("mensagem");
            this.exibirMensagemAlerta(mensagem, sucesso);
            System.out.println("putFecharCaixaVendasPDV mensagem:" + mensagem);
            if (sucesso == false) {
                return false;
            }else{
                /**
                 * Atualizar variaveis, depois do fechamento do PDV
                 */
                this.getDadosContaCaixaPDV();
                return true;
            }
        } catch (Exception ex) {
            //Criando um Objeto da Classe RepositorioArquivos
            RepositorioArquivos repArq = new RepositorioArquivos();
            //Gravando Dados de Erros de JSON ou Comunicação
            repArq.gravaErro("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    public boolean deleteFechamentoCaixaVendasPDV() {
        try {
            // DELETE of the closing, handled like the other two actions: message shown, account
            // refetched on success.
            JSONObject gestao = new JSONObject(comNuv.deleteFechamentoPDV());
            boolean sucesso = gestao.getBoolean("sucesso");

            String mensagem = gestao.getString("mensagem");
            this.exibirMensagemAlerta(mensagem, sucesso);
            System.out.println("deleteFechamentoCaixaVendasPDV mensagem:" + mensagem);
            
            if (sucesso==false) {
                return false;
            }else{
                /**
                 * Atualizar variaveis, depois do cancelamento do fechamento do PDV
                 */
                this.getDadosContaCaixaPDV();
                return true;
            }
        } catch (Exception ex) {
            //Criando um Objeto da Classe RepositorioArquivos
            RepositorioArquivos repArq = new RepositorioArquivos();
            //Gravando Dados de Erros de JSON ou Comunicação
            repArq.gravaErro("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    public boolean atualizaTabelasGestaoPDV() {
        try {
            // A request separate from getDadosContaCaixaPDV; the balances come from the same
            // getConsultarPDV reply under saldos_ult, mov_dia and saldos_tot.
            JSONObject gestao = new JSONObject(comNuv.getConsultarPDV());

            boolean sucesso = gestao.getBoolean("sucesso");
            if (sucesso == false) {
                return false;
            } else {
                // Each block must exist; a missing one, or a missing total or dados inside the
                // popular methods, throws and the method returns false through the catch.
                JSONObject saldosUltimaAbertura = gestao.getJSONObject("saldos_ult");
                JSONObject movimentacoes = gestao.getJSONObject("mov_dia");
                JSONObject saldosTotais = gestao.getJSONObject("saldos_tot");

                // Each call only queues FX work and returns before the table on screen changes.
                this.popularTabelaSaldosUltimaAbertura(saldosUltimaAbertura);
                this.popularTabelaMovimentacoes(movimentacoes);
                this.popularTabelaSaldosTotais(saldosTotais);

                return true;
            }
        } catch (Exception ex) {
            //Criando um Objeto da Classe RepositorioArquivos
            RepositorioArquivos repArq = new RepositorioArquivos();
            //Gravando Dados de Erros de JSON ou Comunicação
            repArq.gravaErro("Erro: " + ex + "\n"
                    + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    private void popularTabelaSaldosUltimaAbertura(JSONObject saldosUltimaAbertura) {
        //LIMPAR E CRIAR AS COLUNAS DA TABELA
        Platform.runLater(() -> {
            // Columns and items are cleared first; Platform.runLater runs tasks in submission
            // order, so this clearing happens before any row queued below is added.
            this.idTableViewSaldosUltimaAbertura.getColumns().clear();
            this.idTableViewSaldosUltimaAbertura.getItems().clear();
            
            // The first column shows forma_pgto, or nothing when the key is absent, as in the
            // blank spacer row.
            idC1FormaPgtoSaldosUltimaAbertura.setCellValueFactory((cellData) -> new SimpleObjectProperty<>((cellData.getValue()).optString("forma_pgto", "")));
            // A missing valor falls back to -999999999 and compares equal to it, so that cell
            // stays blank; any other value is rounded to 5 decimals with HALF_UP, so 10.123456
            // becomes 10.12346, then formatted by Utils.formatarDinheiroDecimalMin2Max5.
            idC2ValorSaldosUltimaAbertura.setCellValueFactory((cellData) -> new SimpleObjectProperty<>((cellData.getValue()).optBigDecimal("valor", new BigDecimal(-999999999)).compareTo(new BigDecimal(-999999999)) == 0 ? "" : Utils.formatarDinheiroDecimalMin2Max5((cellData.getValue()).optBigDecimal("valor", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{idC1FormaPgtoSaldosUltimaAbertura, idC2ValorSaldosUltimaAbertura};
            this.idTableViewSaldosUltimaAbertura.getColumns().addAll(colunas);

            // The width minus 1.5 twice is split 60/40: a table 303 wide gives 300, so 180 for the
            // method column and 120 for the value column.
            double larguraTable = this.idTableViewSaldosUltimaAbertura.getWidth()-1.5-1.5;
            System.out.println("larguraTable: " + larguraTable);
            this.idTableViewSaldosUltimaAbertura.getColumns().get(0).setPrefWidth(larguraTable * 0.60);
            this.idTableViewSaldosUltimaAbertura.getColumns().get(1).setPrefWidth(larguraTable * 0.40);
            this.idC1FormaPgtoSaldosUltimaAbertura.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
            this.idC2ValorSaldosUltimaAbertura.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        });

        //POPULAR TABELA
        BigDecimal total = saldosUltimaAbertura.getBigDecimal("total");
        // total and dados are required keys; a missing one throws up to atualizaTabelasGestaoPDV,
        // which logs it and returns false.
        JSONArray arrDados = saldosUltimaAbertura.getJSONArray("dados");
        System.out.println("arrDados.length(): "+arrDados.length());
        // With two entries the table ends as entry 0, entry 1, a blank spacer, Total; with none it
        // holds only the Total row.
        if (arrDados.length() > 0) {
            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);
                System.out.println("dados Saldos Ultima Abertura:" + dados);
                // dados is a fresh variable each iteration, so each lambda adds its own row.
                Platform.runLater(() -> this.idTableViewSaldosUltimaAbertura.getItems().add(dados));
                
                // After the last entry a row with no keys is added as a spacer, and both of its
                // cells render empty.
                if (i == (arrDados.length()-1)) {
                    System.out.println("entrou no IFF SALDOS ULTIMA ABERTURA");
                    Platform.runLater(() -> this.idTableViewSaldosUltimaAbertura.getItems().add(new JSONObject()));
                }
            }
        }

        // The Total row takes total from the server as is; it is not summed from the rows.
        JSONObject dados3 = new JSONObject();
        dados3.put("forma_pgto", "Total");
        dados3.put("valor", total);
        Platform.runLater(() -> this.idTableViewSaldosUltimaAbertura.getItems().add(dados3));
    }

    /**
     * Same layout, formatting and row order as the saldos_ult table, filled from the mov_dia
     * block.
     */
    private void popularTabelaMovimentacoes(JSONObject movimentacoes) {
        //LIMPAR E CRIAR AS COLUNAS DA TABELA
        Platform.runLater(() -> {
            this.idTableViewMovimentacoes.getColumns().clear();
            this.idTableViewMovimentacoes.getItems().clear();
            
            idC1FormaPgtoMovimentacoes.setCellValueFactory((cellData) -> new SimpleObjectProperty<>((cellData.getValue()).optString("forma_pgto", "")));
            // Same valor rule as the other tables: blank when absent, otherwise rounded to 5
            // decimals and formatted.
            idC2ValorMovimentacoes.setCellValueFactory((cellData) -> new SimpleObjectProperty<>((cellData.getValue()).optBigDecimal("valor", new BigDecimal(-999999999)).compareTo(new BigDecimal(-999999999)) == 0 ? "" : Utils.formatarDinheiroDecimalMin2Max5((cellData.getValue()).optBigDecimal("valor", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{idC1FormaPgtoMovimentacoes, idC2ValorMovimentacoes};
            this.idTableViewMovimentacoes.getColumns().addAll(colunas);

            double larguraTable = this.idTableViewMovimentacoes.getWidth()-1.5-1.5;
            System.out.println("larguraTable: " + larguraTable);
            this.idTableViewMovimentacoes.getColumns().get(0).setPrefWidth(larguraTable * 0.60);
            this.idTableViewMovimentacoes.getColumns().get(1).setPrefWidth(larguraTable * 0.40);
            this.idC1FormaPgtoMovimentacoes.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
            this.idC2ValorMovimentacoes.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
            System.out.println("Criou a tabela de Movimentações");
        });

        //POPULAR TABELA
        BigDecimal total = movimentacoes.getBigDecimal("total");
        JSONArray arrDados = movimentacoes.getJSONArray("dados");
        System.out.println("arrDados: "+arrDados);
        // Entries first, a spacer after the last one, then the Total row queued below.
        if (arrDados.length() > 0) {
            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);
                System.out.println("dados Movimentações: " + dados);
                Platform.runLater(() -> this.idTableViewMovimentacoes.getItems().add(dados));
                if (i == (arrDados.length() - 1)) {
                    Platform.runLater(() -> this.idTableViewMovimentacoes.getItems().add(new JSONObject()));
                }
            }
        }

        JSONObject dados3 = new JSONObject();
        dados3.put("forma_pgto", "Total");
        dados3.put("valor", total);
        Platform.runLater(() -> this.idTableViewMovimentacoes.getItems().add(dados3));
    }

    /**
     * Same steps again for the saldos_tot block.
     */
    private void popularTabelaSaldosTotais(JSONObject saldosTotais) {
        //LIMPAR E CRIAR AS COLUNAS DA TABELA
        Platform.runLater(() -> {
            this.idTableViewSaldosTotais.getColumns().clear();
            this.idTableViewSaldosTotais.getItems().clear();
                        
            idC1FormaPgtoSaldosTotais.setCellValueFactory((cellData) -> new SimpleObjectProperty<>((cellData.getValue()).optString("forma_pgto", "")));
            idC2ValorSaldosTotais.setCellValueFactory((cellData) -> new SimpleObjectProperty<>((cellData.getValue()).optBigDecimal("valor", new BigDecimal(-999999999)).compareTo(new BigDecimal(-999999999)) == 0 ? "" : Utils.formatarDinheiroDecimalMin2Max5((cellData.getValue()).optBigDecimal("valor", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{idC1FormaPgtoSaldosTotais, idC2ValorSaldosTotais};
            this.idTableViewSaldosTotais.getColumns().addAll(colunas);

            double larguraTable = this.idTableViewSaldosTotais.getWidth()-1.5-1.5;
            System.out.println("larguraTable: " + larguraTable);
            this.idTableViewSaldosTotais.getColumns().get(0).setPrefWidth(larguraTable * 0.60);
            this.idTableViewSaldosTotais.getColumns().get(1).setPrefWidth(larguraTable * 0.40);
            this.idC1FormaPgtoSaldosTotais.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
            this.idC2ValorSaldosTotais.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        });
        
        //POPULAR TABELA
        BigDecimal total = saldosTotais.getBigDecimal("total");
        JSONArray arrDados = saldosTotais.getJSONArray("dados");
        if (arrDados.length() > 0) {
            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);
                System.out.println("dados Saldos Totais: " + dados);
                Platform.runLater(() -> this.idTableViewSaldosTotais.getItems().add(dados));
                System.out.println("total: "+total);
                if (i == (arrDados.length() - 1)) {
                    Platform.runLater(() -> this.idTableViewSaldosTotais.getItems().add(new JSONObject()));
                }
            }
        }
        // The Total row is added even when dados is empty.
        JSONObject dados3 = new JSONObject();
        dados3.put("forma_pgto", "Total");
        dados3.put("valor", total);
        Platform.runLater(() -> this.idTableViewSaldosTotais.getItems().add(dados3));
    }
}
