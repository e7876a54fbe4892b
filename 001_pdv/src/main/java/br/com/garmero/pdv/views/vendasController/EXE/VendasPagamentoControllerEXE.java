/*
 * Runs the payment step of a sale. It lists the payment forms the company offers and opens a
 * pop-up to add or edit a payment. Cards and integrated PIX can be charged on a pinpad through one
 * of two partners, and the finished sale is sent to the server. Payments are kept in a local file
 * as a JSON array: every change reads the array, builds a complete new one and writes it back.
 * recalcularPagamentos then recomputes received amount, change and customer credit from that file
 * and pushes them to the widgets and to the static order state in DadosPedidoEmAndamento. Blocking
 * work (pinpad, server, printing) runs on worker threads, and a payment received via TEF blocks
 * saving, going back and editing until it is cancelled or undone.
 */
package br.com.garmero.pdv.views.vendasController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.ComunicacaoPinpad;
import br.com.garmero.pdv.AutoTEF.Pay;
import br.com.garmero.pdv.AutoTEF.StartPinpad;
import br.com.garmero.pdv.AutoTEF.sitef.ActivateSitef;
import br.com.garmero.pdv.AutoTEF.sitef.PaySitef;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.DadosVendas;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.DAO.SalvarDadosVenda;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.CapturaDados;
import br.com.garmero.pdv.utils.GerarPDF;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestao.ContasAReceberController.RecebimentosController;
import br.com.garmero.pdv.views.vendasController.VendasAdicionarPagamentoController;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Regras da tela de pagamentos da venda (views/vendas/VendasPagamento).
 * Os pagamentos ficam no arquivo local de pagamentos adicionados
 * ({"pagamentosAdicionados":[...]}), como no recebimento de contas a receber.
 */
public class VendasPagamentoControllerEXE {

    //CLASSES
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Reads and writes the local payments file and the configuration object whose
     * "ultima_transacao" entry holds the pending fiscal stamp of the sale.
     */
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    /**
     * Turns names picked in the combos into the codes stored in each payment (form, brand, bank)
     * and turns brand codes back into names for the table.
     */
    private final FiltraDados filtrar = new FiltraDados();
    /**
     * Source of the current date, time and second count used for parcel dates, fiscal stamps and
     * new payment codes.
     */
    private final CapturaDados capturaDados = new CapturaDados();
    /**
     * Used only by salvarVenda to store the unfinished sale locally.
     */
    private final SalvarDadosVenda persistirVenda = new SalvarDadosVenda();
    /**
     * Answers whether the logged user may change the seller in the operator combo.
     */
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();
    private final RecebimentosController popUpPagamento = new RecebimentosController(); // alertas e linhas do pop-up de pagamento, o mesmo das contas a receber

    //PROPRIEDADES
    private String item = "Selecione";
    /**
     * Code of the payment being edited in the pop-up; empty means the next save appends a new
     * payment. Set by editarPagamentoDaVenda and cleared by adicionarPagamento, by a successful
     * save and on opening the screen.
     */
    private String codEditando = "";
    /**
     * Mirrors the offline checkbox; while true, pagamentoViaTEF never sends a payment to the
     * pinpad, and montarVenda sends the flag with the sale.
     */
    private boolean recebimentoOffline = false;

    //DADOS DO PAGAMENTO TEF A SER CANCELADO (usados pela SiTef)
    private static String acquirerTransactionKey;
    /**
     * Like the key above these are static, so every instance and every caller of the accessors
     * below share the same values; in this class only the setters write them.
     */
    private static String dataFiscalCanc;
    private static BigDecimal valorPgto;

    //ELEMENTOS DA TELA VENDAS PAGAMENTO
    TextField idTextFieldPesquisarCliente;
    /**
     * Widgets are package-private and assigned only by the long constructor; with the no-argument
     * constructor they stay null, so only code that never touches them, such as gerarParcelas, may
     * run then.
     */
    Button idButtonPesquisarCliente;
    Label idLabelAlertaCliente;
    Label idLabelTituloCreditoCliente;
    Label idLabelCreditoClienteTituloDisponivel;
    Label idLabelCreditoClienteValorDisponivel;
    Label idLabelCreditoClienteTituloUtilizado;
    Label idLabelCreditoClienteValorUtilizado;
    Label idLabelValorAvista;
    Label idLabelTituloValorCrediarioBoleto;
    Label idLabelValorCrediarioBoleto;
    TextField idTextFieldPesquisarConveniado;
    Button idButtonPesquisarConveniado;
    CheckBox idCheckBoxHabilitarRecebimentoOffline;
    TextField idTextFieldComplemento;
    Button idButtonCredito;
    Button idButtonDinheiro;
    Button idButtonDebito;
    Button idButtonCrediario;
    Button idButtonPix;
    Button idButtonOutro;
    Button idButtonExcluirTodosOsPagamentos;

    //TABELA DE PAGAMENTOS
    TableView<JSONObject> idTableViewPagamentos;
    /**
     * Column values are read from each payment JSONObject by the factories set in
     * criarTabelaPagamentos.
     */
    TableColumn<JSONObject, String> idC1FormaPagamento;
    TableColumn<JSONObject, String> idC2Data;
    TableColumn<JSONObject, String> idC3Valor;
    TableColumn<JSONObject, String> idC4Bandeira;
    TableColumn<JSONObject, Boolean> idC5Tef;

    /**
     * Written by recalcularPagamentos; valorSugerido reads the last two back as text, so the title
     * "Troco" and the money formatting are part of how the suggested value is found.
     */
    Label idLabelValorSubTotal;
    Label idLabelValorRecebido;
    Label idLabelTituloFaltaReceberOuTroco;
    Label idLabelFaltaReceberOuTroco;
    /**
     * Raw ComboBox of operator names; its value is the seller name that alterarUsuario stores.
     */
    ComboBox idComboBoxSelecionarOperador;
    Button idButtonCancelarVenda;
    Button idButtonSalvarVenda;
    Button idButtonVoltarEtapa;
    Button idButtonFinalizarVenda;

    public static String getAcquirerTransactionKey() {
        return acquirerTransactionKey;
    }

    public static void setAcquirerTransactionKey(String acquirerTransactionKey) {
        VendasPagamentoControllerEXE.acquirerTransactionKey = acquirerTransactionKey;
    }

    public static String getDataFiscalCanc() {
        return dataFiscalCanc;
    }

    public static void setDataFiscalCanc(String dataFiscalCanc) {
        VendasPagamentoControllerEXE.dataFiscalCanc = dataFiscalCanc;
    }

    public static BigDecimal getValorPgto() {
        return valorPgto;
    }

    public static void setValorPgto(BigDecimal valorPgto) {
        VendasPagamentoControllerEXE.valorPgto = valorPgto;
    }

    /**
     * Sem elementos de tela: usado apenas para gerar parcelas.
     */
    public VendasPagamentoControllerEXE() {

    }

    /**
     * Instanciando variaveis do fxml da tela de VENDAS PAGAMENTO.
     */
    public VendasPagamentoControllerEXE(TextField idTextFieldPesquisarCliente, Button idButtonPesquisarCliente,
            Label idLabelAlertaCliente, Label idLabelTituloCreditoCliente, Label idLabelCreditoClienteTituloDisponivel,
            Label idLabelCreditoClienteValorDisponivel, Label idLabelCreditoClienteTituloUtilizado,
            Label idLabelCreditoClienteValorUtilizado, Label idLabelValorAvista, Label idLabelTituloValorCrediarioBoleto,
            Label idLabelValorCrediarioBoleto, TextField idTextFieldPesquisarConveniado, Button idButtonPesquisarConveniado,
            CheckBox idCheckBoxHabilitarRecebimentoOffline, TextField idTextFieldComplemento, Button idButtonCredito,
            Button idButtonDinheiro, Button idButtonDebito, Button idButtonCrediario, Button idButtonPix, Button idButtonOutro,
            Button idButtonExcluirTodosOsPagamentos, TableView<JSONObject> idTableViewPagamentos,
            TableColumn<JSONObject, String> idC1FormaPagamento, TableColumn<JSONObject, String> idC2Data,
            TableColumn<JSONObject, String> idC3Valor, TableColumn<JSONObject, String> idC4Bandeira,
            TableColumn<JSONObject, Boolean> idC5Tef, Label idLabelValorSubTotal, Label idLabelValorRecebido,
            Label idLabelTituloFaltaReceberOuTroco, Label idLabelFaltaReceberOuTroco, ComboBox idComboBoxSelecionarOperador,
            Button idButtonCancelarVenda, Button idButtonSalvarVenda, Button idButtonVoltarEtapa, Button idButtonFinalizarVenda) {

        // Only stores the widgets; no listener or value is set here, so abrirTelaPagamentos must
        // run before the screen is used.
        this.idTextFieldPesquisarCliente = idTextFieldPesquisarCliente;
        this.idButtonPesquisarCliente = idButtonPesquisarCliente;
        this.idLabelAlertaCliente = idLabelAlertaCliente;
        this.idLabelTituloCreditoCliente = idLabelTituloCreditoCliente;
        this.idLabelCreditoClienteTituloDisponivel = idLabelCreditoClienteTituloDisponivel;
        this.idLabelCreditoClienteValorDisponivel = idLabelCreditoClienteValorDisponivel;
        this.idLabelCreditoClienteTituloUtilizado = idLabelCreditoClienteTituloUtilizado;
        this.idLabelCreditoClienteValorUtilizado = idLabelCreditoClienteValorUtilizado;
        this.idLabelValorAvista = idLabelValorAvista;
        this.idLabelTituloValorCrediarioBoleto = idLabelTituloValorCrediarioBoleto;
        this.idLabelValorCrediarioBoleto = idLabelValorCrediarioBoleto;
        this.idTextFieldPesquisarConveniado = idTextFieldPesquisarConveniado;
        this.idButtonPesquisarConveniado = idButtonPesquisarConveniado;
        this.idCheckBoxHabilitarRecebimentoOffline = idCheckBoxHabilitarRecebimentoOffline;
        this.idTextFieldComplemento = idTextFieldComplemento;
        this.idButtonCredito = idButtonCredito;
        this.idButtonDinheiro = idButtonDinheiro;
        this.idButtonDebito = idButtonDebito;
        this.idButtonCrediario = idButtonCrediario;
        this.idButtonPix = idButtonPix;
        this.idButtonOutro = idButtonOutro;
        this.idButtonExcluirTodosOsPagamentos = idButtonExcluirTodosOsPagamentos;

        this.idTableViewPagamentos = idTableViewPagamentos;
        this.idC1FormaPagamento = idC1FormaPagamento;
        this.idC2Data = idC2Data;
        this.idC3Valor = idC3Valor;
        this.idC4Bandeira = idC4Bandeira;
        this.idC5Tef = idC5Tef;

        this.idLabelValorSubTotal = idLabelValorSubTotal;
        this.idLabelValorRecebido = idLabelValorRecebido;
        this.idLabelTituloFaltaReceberOuTroco = idLabelTituloFaltaReceberOuTroco;
        this.idLabelFaltaReceberOuTroco = idLabelFaltaReceberOuTroco;
        this.idComboBoxSelecionarOperador = idComboBoxSelecionarOperador;
        this.idButtonCancelarVenda = idButtonCancelarVenda;
        this.idButtonSalvarVenda = idButtonSalvarVenda;
        this.idButtonVoltarEtapa = idButtonVoltarEtapa;
        this.idButtonFinalizarVenda = idButtonFinalizarVenda;
    }

    /* ------------------------------------------------------------------
       Abertura da tela
       ------------------------------------------------------------------ */

    /**
     * Executado ao abrir a tela: tabela, botões, operador, cliente,
     * conveniado, complemento e totais.
     */
    public void abrirTelaPagamentos() {
        // Opening always starts in add mode with pinpad charging enabled; the offline checkbox is
        // unticked below to match.
        codEditando = "";
        recebimentoOffline = false;
        // TEF receipts are appended to this array by adicionarComprovantePagamentoTEF, so it must
        // exist before any payment is charged.
        if (DadosPedidoEmAndamento.getComprovantesPagamentoTEF() == null) {
            DadosPedidoEmAndamento.setComprovantesPagamentoTEF(new JSONArray());
        }
        // Columns and buttons are set up before any data is loaded, and recalcularPagamentos runs
        // last so the table, the totals and the credit already used reflect the payments file.
        criarTabelaPagamentos();
        validaBotoesFormasPagamento();
        popularOperadores();
        // A null complement shows as an empty field.
        idTextFieldComplemento.setText(DadosPedidoEmAndamento.getComplementoPedido() == null ? "" : DadosPedidoEmAndamento.getComplementoPedido());
        idCheckBoxHabilitarRecebimentoOffline.setSelected(false);
        atualizarClientePagamentos();
        atualizarConveniado();
        recalcularPagamentos();
    }

    /**
     * Define as colunas da tabela de pagamentos: forma, data, valor, bandeira e TEF.
     */
    private void criarTabelaPagamentos() {
        // Each cell reads its key with a default, so a payment lacking a key shows blank text, a
        // zero value or an unticked TEF box instead of throwing.
        idC1FormaPagamento.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("nome_forma_pgto", "")));
        idC2Data.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarData(cellData.getValue().optString("data", ""))));
        idC3Valor.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().optBigDecimal("valor", BigDecimal.ZERO))));
        // Brands are stored as codes and turned back into names only for display.
        idC4Bandeira.setCellValueFactory(cellData -> new SimpleObjectProperty<>(nomeDaBandeira(cellData.getValue().optString("bandeira", ""))));
        idC5Tef.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().optBoolean("tef", false)));
        // Draws the TEF flag as a checkbox instead of true/false text.
        idC5Tef.setCellFactory(CheckBoxTableCell.forTableColumn(idC5Tef));

        idC1FormaPagamento.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
        idC2Data.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        idC3Valor.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        idC4Bandeira.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        idC5Tef.setStyle("-fx-alignment: CENTER;");
    }

    private String nomeDaBandeira(String codBandeira) {
        // With no brand list loaded, or for payments stored with an empty brand, the cell stays
        // empty without querying the filter.
        if (codBandeira.isBlank() || DadosVendas.getArrBandeiras() == null) {
            return "";
        }
        return filtrar.recuperaNomeDaBandeira(codBandeira);
    }

    /**
     * Exibe apenas os botões das formas de pagamento que a empresa possui.
     */
    private void validaBotoesFormasPagamento() {
        // Buttons match exact form names from the company list, so a form spelled differently in
        // the data keeps its button hidden. The generic button appears whenever at least one form
        // exists and gives access to forms without a dedicated button.
        List<String> formas = nomesFormasPagamento();
        exibirBotao(idButtonDinheiro, formas.contains("Dinheiro"));
        exibirBotao(idButtonPix, formas.contains("Pagamento Instantâneo (PIX)"));
        exibirBotao(idButtonDebito, formas.contains("Cartão de Débito"));
        exibirBotao(idButtonCredito, formas.contains("Cartão de Crédito"));
        exibirBotao(idButtonCrediario, formas.contains("Crediário"));
        exibirBotao(idButtonOutro, !formas.isEmpty());
    }

    private void exibirBotao(Button botao, boolean exibir) {
        // Hidden buttons are also disabled so they cannot be fired.
        botao.setVisible(exibir);
        botao.setDisable(!exibir);
    }

    private List<String> nomesFormasPagamento() {
        // Returns an empty list when no forms are loaded; an entry without "nome" throws from
        // getString and reaches the caller.
        List<String> formas = new ArrayList<>();
        JSONArray arrFormasPagamento = DadosVendas.getArrForma_pgto();
        if (arrFormasPagamento != null) {
            for (int i = 0; i < arrFormasPagamento.length(); i++) {
                formas.add(arrFormasPagamento.getJSONObject(i).getString("nome"));
            }
        }
        return formas;
    }

    /**
     * Popula o combo de operadores com os usuários da empresa; só pode trocar
     * quem tem a permissão 32.
     */
    @SuppressWarnings("unchecked")
    private void popularOperadores() {
        // Cleared first so reopening the screen does not duplicate names.
        idComboBoxSelecionarOperador.getItems().clear();
        JSONArray arrUsuarios = DadosVendas.getArrUsuarios();
        if (arrUsuarios != null) {
            for (int i = 0; i < arrUsuarios.length(); i++) {
                idComboBoxSelecionarOperador.getItems().add(arrUsuarios.getJSONObject(i).getString("nome"));
            }
        }
        // Shows the current seller right away; the seller only changes when alterarUsuario runs on
        // a user choice.
        idComboBoxSelecionarOperador.setValue(DadosPedidoEmAndamento.getUsuarioVendedor());

        // Locked by default: if the permission check throws, the error is logged and the combo
        // stays disabled.
        boolean podeAlterar = false;
        try {
            podeAlterar = auxVendas.temPermisaoDeAlterarUsuarioNoVendas();
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        idComboBoxSelecionarOperador.setDisable(!podeAlterar);
    }

    /* ------------------------------------------------------------------
       Cliente, conveniado, operador, complemento e recebimento offline
       ------------------------------------------------------------------ */

    /**
     * Troca o vendedor da venda pelo operador selecionado.
     */
    public void alterarUsuario() {
        // A missing or blank selection is ignored and the current seller is kept.
        Object selecionado = idComboBoxSelecionarOperador.getValue();
        if (selecionado != null && !selecionado.toString().isBlank()) {
            DadosPedidoEmAndamento.setUsuarioVendedor(selecionado.toString());
            // A failed lookup is only logged; the new seller name stays stored.
            try {
                filtrar.recuperaEmailUsuario(); // define também o e-mail do vendedor
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }
    }

    /**
     * Valida o CPF/CNPJ digitado para cliente sem cadastro.
     */
    public void valida_Cpf_Cnpj() {
        if (DadosPedidoEmAndamento.getCodCliente() > 0) {
            return; // cliente cadastrado: o campo exibe "cpf - nome"
        }
        // Only digits are validated, so a masked and an unmasked entry of the same document are
        // treated alike.
        String cpf_cnpj = Utils.removerCaracteresNaoNumericos(idTextFieldPesquisarCliente.getText().trim());

        // Empty input clears the stored document and the alert; an invalid document shows the
        // alert and leaves the previously stored document as it was.
        if (cpf_cnpj.equals("")) {
            alertaCliente("");
            DadosPedidoEmAndamento.setCpf_cnpj(cpf_cnpj);
        } else if (Utils.validaCPFouCNPJ(cpf_cnpj)) {
            alertaCliente("");
            // The field is rewritten on the FX thread while the masked value is stored at once.
            Platform.runLater(() -> idTextFieldPesquisarCliente.setText(Utils.mascaraCpfCnpj(cpf_cnpj)));
            DadosPedidoEmAndamento.setCpf_cnpj(Utils.mascaraCpfCnpj(cpf_cnpj));
        } else {
            alertaCliente("CPF/CNPJ inválido!");
        }
    }

    /**
     * Exibe alerta do cliente, no local especifico da tela.
     *
     * @param mensagem
     */
    private void alertaCliente(String mensagem) {
        // Runs on the FX thread, so it may be called from worker threads. An empty message hides
        // the label; otherwise a registered customer gets red bold text on white, an unregistered
        // one a red rounded badge with side padding.
        Platform.runLater(() -> {
            idLabelAlertaCliente.setText(mensagem);
            if (mensagem.trim().isEmpty()) {
                idLabelAlertaCliente.setVisible(false);
            } else if (DadosPedidoEmAndamento.getCodCliente() > 0) {
                idLabelAlertaCliente.setVisible(true);
                idLabelAlertaCliente.setStyle("-fx-background-color: white;-fx-background-radius : 0;-fx-text-fill: red;-fx-font-weight: bold;");
                idLabelAlertaCliente.setAlignment(Pos.CENTER_LEFT);
                idLabelAlertaCliente.setPadding(Insets.EMPTY);
            } else {
                idLabelAlertaCliente.setVisible(true);
                idLabelAlertaCliente.setStyle("-fx-background-color: red;-fx-background-radius : 5;-fx-text-fill: white;-fx-font-weight: bold;");
                idLabelAlertaCliente.setAlignment(Pos.CENTER);
                idLabelAlertaCliente.setPadding(new Insets(0, 10, 0, 10));
            }
        });
    }

    private void verificaAlertaInadimplenciaPrejuizo() {
        // Precedence: no customer clears the alert, then both flags together, then each flag
        // alone; a customer with neither flag also clears it.
        if (DadosPedidoEmAndamento.getCodCliente() == 0) {
            alertaCliente("");
        } else if (DadosPedidoEmAndamento.isInadimplencia() && DadosPedidoEmAndamento.isPrejuizo()) {
            alertaCliente("Verifique, cliente com inadimpl\u00eancia(s) e preju\u00EDzo(s)!");
        } else if (DadosPedidoEmAndamento.isInadimplencia()) {
            alertaCliente("Verifique, cliente com inadimpl\u00eancia(s)!");
        } else if (DadosPedidoEmAndamento.isPrejuizo()) {
            alertaCliente("Verifique, cliente com preju\u00EDzo(s)!");
        } else {
            alertaCliente("");
        }
    }

    /**
     * Atualiza na tela o cliente da venda, seus alertas, seu crédito e o
     * valor no crediário/boleto.
     */
    public void atualizarClientePagamentos() {
        // Values are read on the calling thread and only the widget writes are queued; stored
        // documents are re-masked from their digits so any earlier formatting is normalised.
        String nome = DadosPedidoEmAndamento.getNome() == null ? "" : DadosPedidoEmAndamento.getNome();
        String cpf_cnpj = DadosPedidoEmAndamento.getCpf_cnpj() == null ? "" : DadosPedidoEmAndamento.getCpf_cnpj();
        String cpfCnpjMascara = cpf_cnpj.isBlank() ? "" : Utils.mascaraCpfCnpj(Utils.removerCaracteresNaoNumericos(cpf_cnpj));

        Platform.runLater(() -> {
            // A registered customer shows "document - name" and locks the field; otherwise it
            // stays editable for typing a document checked by valida_Cpf_Cnpj.
            if (DadosPedidoEmAndamento.getCodCliente() > 0) {
                idTextFieldPesquisarCliente.setText(cpfCnpjMascara + " - " + nome);
                idTextFieldPesquisarCliente.setDisable(true);
            } else {
                idTextFieldPesquisarCliente.setText(cpfCnpjMascara);
                idTextFieldPesquisarCliente.setDisable(false);
            }
            exibirCreditoCliente();
        });
        // Alert and installment price are refreshed after the field update is queued; both post
        // their own widget work through Platform.runLater.
        verificaAlertaInadimplenciaPrejuizo();
        atualizarValorCrediario();
    }

    /**
     * Exibe o crédito do cliente (disponível e utilizado nesta venda).
     */
    private void exibirCreditoCliente() {
        // Null credit values count as zero.
        BigDecimal credito = DadosPedidoEmAndamento.getCreditoDoCliente() == null ? BigDecimal.ZERO : DadosPedidoEmAndamento.getCreditoDoCliente();
        BigDecimal utilizado = DadosPedidoEmAndamento.getCreditoDoCliente_utilizado() == null ? BigDecimal.ZERO : DadosPedidoEmAndamento.getCreditoDoCliente_utilizado();
        // The credit block appears only for a registered customer with positive credit; available
        // is credit minus what this sale already used, e.g. 100,00 credit with 30,00 used shows
        // 70,00.
        boolean exibir = DadosPedidoEmAndamento.getCodCliente() > 0 && credito.compareTo(BigDecimal.ZERO) > 0;

        idLabelTituloCreditoCliente.setVisible(exibir);
        idLabelCreditoClienteTituloDisponivel.setVisible(exibir);
        idLabelCreditoClienteValorDisponivel.setVisible(exibir);
        idLabelCreditoClienteTituloUtilizado.setVisible(exibir);
        idLabelCreditoClienteValorUtilizado.setVisible(exibir);
        idLabelCreditoClienteValorDisponivel.setText(Utils.formatarDinheiro(credito.subtract(utilizado)));
        idLabelCreditoClienteValorUtilizado.setText(Utils.formatarDinheiro(utilizado));
    }

    /**
     * Exibe o valor à vista e o valor no crediário/boleto; este é calculado
     * pelo servidor conforme o plano do cliente.
     */
    private void atualizarValorCrediario() {
        // Both labels start at the cash total so neither is blank while the server answers.
        BigDecimal valorTotal = valorTotalVenda();
        Platform.runLater(() -> {
            idLabelValorAvista.setText(Utils.formatarDinheiro(valorTotal));
            idLabelValorCrediarioBoleto.setText(Utils.formatarDinheiro(valorTotal));
        });

        String plano = DadosPedidoEmAndamento.getPlano() == null ? "" : DadosPedidoEmAndamento.getPlano();
        // Only a registered customer with a plan asks the server; the request runs on its own
        // thread and, on success, overwrites the installment label, falling back to the cash total
        // when "valor_total" is absent. Failures are only logged and the cash total stays shown.
        if (DadosPedidoEmAndamento.getCodCliente() > 0 && !plano.isBlank()) {
            new Thread(() -> {
                try {
                    JSONObject objEnviar = new JSONObject();
                    objEnviar.put("cod_cliente", DadosPedidoEmAndamento.getCodCliente());
                    objEnviar.put("plano", plano);
                    objEnviar.put("desconto", DadosPedidoEmAndamento.getDesconto());
                    objEnviar.put("frete", DadosPedidoEmAndamento.getValorFrete());
                    objEnviar.put("produtos", DadosPedidoEmAndamento.getArrProdutosVenda());
                    JSONObject objRetorno = new JSONObject(comNuv.postCalcularProduto(objEnviar));
                    if (objRetorno.getBoolean("sucesso")) {
                        BigDecimal valorCrediario = objRetorno.optBigDecimal("valor_total", valorTotal);
                        Platform.runLater(() -> idLabelValorCrediarioBoleto.setText(Utils.formatarDinheiro(valorCrediario)));
                    }
                } catch (Exception ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            }).start();
        }
    }

    /**
     * Atualiza na tela o conveniado da venda.
     */
    public void atualizarConveniado() {
        // A linked conveniado locks the field with its name; without one the field is cleared and
        // enabled only when the configuration shows the conveniado search.
        String nomeConveniado = DadosPedidoEmAndamento.getNome_conveniado() == null ? "" : DadosPedidoEmAndamento.getNome_conveniado();
        Platform.runLater(() -> {
            if (DadosPedidoEmAndamento.getCodConveniado() > 0) {
                idTextFieldPesquisarConveniado.setText(nomeConveniado);
                idTextFieldPesquisarConveniado.setDisable(true);
            } else {
                idTextFieldPesquisarConveniado.setText("");
                idTextFieldPesquisarConveniado.setDisable(!DadosConfiguracoes.isExibirPesquisaConveniado());
            }
        });
    }

    // Salva o complemento do pedido em andamento.
    public void salvarComplemento(String text) {
        // Stored as typed; montarVenda sends it as "complemento" and the automatic invoice as
        // "inf_cpl".
        DadosPedidoEmAndamento.setComplementoPedido(text);
    }

    /**
     * Com o recebimento offline, cartões são lançados sem passar pelo TEF.
     */
    public void habilitaRecebimentoOffline() {
        // Read by pagamentoViaTEF for each new payment; payments already added keep the TEF flag
        // they were saved with.
        recebimentoOffline = idCheckBoxHabilitarRecebimentoOffline.isSelected();
    }

    /* ------------------------------------------------------------------
       Pagamentos: arquivo local e totais
       ------------------------------------------------------------------ */

    private JSONArray recuperarPagamentos() throws Exception {
        // Unwraps the array stored under "pagamentosAdicionados"; read errors propagate to the
        // caller.
        return repositorio.recuperandoPagamentosAdicionados().getJSONArray("pagamentosAdicionados");
    }

    private void gravarPagamentos(JSONArray arrPagamentos) throws Exception {
        // Rewrites the whole file with the given array, so callers must pass the complete new
        // list.
        JSONObject pagamentosAdicionados = new JSONObject();
        pagamentosAdicionados.put("pagamentosAdicionados", arrPagamentos);
        repositorio.definindoPagamentos(pagamentosAdicionados);
    }

    private BigDecimal valorTotalVenda() {
        // A null total counts as zero; rounding to cents with HALF_UP keeps comparisons with
        // payment sums exact, e.g. 10.005 becomes 10.01.
        BigDecimal total = DadosPedidoEmAndamento.getValorTotalComDesconto();
        return (total == null ? BigDecimal.ZERO : total).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Soma os pagamentos; com cod informado, apenas os daquele pagamento.
     */
    private BigDecimal somarPagamentos(JSONArray arrPagamentos, String cod) {
        // A null cod sums every row. Parcels of one payment share its cod, so a cod sum returns
        // the whole payment, e.g. parcels 33.34, 33.33 and 33.33 give 100.00.
        BigDecimal soma = BigDecimal.ZERO;
        for (int i = 0; i < arrPagamentos.length(); i++) {
            JSONObject pagamento = arrPagamentos.getJSONObject(i);
            if (cod == null || pagamento.optString("cod").equals(cod)) {
                soma = soma.add(pagamento.optBigDecimal("valor", BigDecimal.ZERO));
            }
        }
        return soma.setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal somarPagamentosDaForma(JSONArray arrPagamentos, String nomeFormaPgto) {
        // Matches the trimmed form name exactly; used for the cash that can give change and for
        // customer credit already used.
        BigDecimal soma = BigDecimal.ZERO;
        for (int i = 0; i < arrPagamentos.length(); i++) {
            JSONObject pagamento = arrPagamentos.getJSONObject(i);
            if (pagamento.optString("nome_forma_pgto").trim().equals(nomeFormaPgto)) {
                soma = soma.add(pagamento.optBigDecimal("valor", BigDecimal.ZERO));
            }
        }
        return soma.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Recalcula, a partir do arquivo, o valor recebido, o que falta receber
     * (ou o troco), o PIX não integrado e o crédito do cliente utilizado, e
     * atualiza a tabela e os totais da tela.
     */
    private boolean recalcularPagamentos() {
        try {
            // The file is the only source: every figure below is recomputed on each call, so
            // screen and shared state follow the stored payments.
            JSONArray arrPagamentos = recuperarPagamentos();
            BigDecimal valorTotal = valorTotalVenda();
            BigDecimal valorRecebido = somarPagamentos(arrPagamentos, null);
            BigDecimal valorPixNaoIntegrado = BigDecimal.ZERO;
            List<JSONObject> linhas = new ArrayList<>();

            for (int i = 0; i < arrPagamentos.length(); i++) {
                JSONObject pagamento = arrPagamentos.getJSONObject(i);
                linhas.add(pagamento);
                // Only PIX rows not charged through TEF count here; their total is the amount the
                // static QR code must carry.
                if (pagamento.optString("nome_forma_pgto").trim().equals("Pagamento Instantâneo (PIX)") && !pagamento.optBoolean("tef", false)) {
                    valorPixNaoIntegrado = valorPixNaoIntegrado.add(pagamento.optBigDecimal("valor", BigDecimal.ZERO));
                }
            }

            // Publishes the figures to the shared order state so later steps read the same
            // numbers; credit used is the sum of "Crédito Cliente" rows.
            DadosPedidoEmAndamento.setTotalPagamentoAdicionados(valorRecebido);
            DadosPedidoEmAndamento.setTotalPagamentoPixNaoIntegrado(valorPixNaoIntegrado);
            DadosPedidoEmAndamento.setPossuiPixNaoIntegrado(valorPixNaoIntegrado.compareTo(BigDecimal.ZERO) > 0);
            DadosPedidoEmAndamento.setCreditoDoCliente_utilizado(somarPagamentosDaForma(arrPagamentos, "Crédito Cliente"));
            DadosConfiguracoes.setValor(valorPix(valorPixNaoIntegrado)); // valor do QR Code PIX da venda finalizada

            // Negative means change: total 100,00 with 120,00 received gives -20,00, shown under
            // "Troco" as 20,00; zero shows "Falta Receber" 0,00.
            BigDecimal faltaReceber = valorTotal.subtract(valorRecebido);

            // Skipped when built with the no-argument constructor, whose widgets are null; the
            // shared state above is still updated.
            if (idTableViewPagamentos != null) {
                Platform.runLater(() -> {
                    idTableViewPagamentos.getItems().setAll(linhas);
                    idLabelValorSubTotal.setText(Utils.formatarDinheiro(valorTotal));
                    idLabelValorRecebido.setText(Utils.formatarDinheiro(valorRecebido));
                    if (faltaReceber.compareTo(BigDecimal.ZERO) < 0) {
                        idLabelTituloFaltaReceberOuTroco.setText("Troco");
                        idLabelFaltaReceberOuTroco.setText(Utils.formatarDinheiro(faltaReceber.negate()));
                    } else {
                        idLabelTituloFaltaReceberOuTroco.setText("Falta Receber");
                        idLabelFaltaReceberOuTroco.setText(Utils.formatarDinheiro(faltaReceber));
                    }
                    exibirCreditoCliente();
                });
            }
            // Returns false when any step throws; the error is logged and the widgets keep their
            // previous values, since their update is queued only at the end.
            return true;
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    // Valor no formato do payload PIX (ponto decimal, duas casas).
    private String valorPix(BigDecimal valor) {
        // Example: 12.5 becomes "12.50", never exponent notation.
        return valor.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Verifica se a venda não possui pagamentos recebidos via TEF.
     *
     * @return true quando nenhum pagamento foi recebido via TEF
     */
    public boolean semPagamentosRecebidosViaTEF() {
        try {
            // Any row flagged "tef" answers false. If the file cannot be read the error is logged
            // and the answer is true, so save and back are not blocked by a read error.
            JSONArray arrPagamentos = recuperarPagamentos();
            for (int i = 0; i < arrPagamentos.length(); i++) {
                if (arrPagamentos.getJSONObject(i).optBoolean("tef", false)) {
                    return false;
                }
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return true;
    }

    /**
     * Gera as parcelas de um pagamento. A 1ª vence na data do pagamento (ou
     * hoje) e as demais a cada periodicidade (30 = mensal); a diferença de
     * centavos fica na 1ª parcela. Não altera o pagamento recebido.
     *
     * @param pagamento pagamento com as chaves valor, data, qtd_parcelas, ...
     * @param periodicidadeDias dias entre as parcelas (30 = mensal)
     * @param parcelaUnica true para não parcelar
     * @return JSONArray com uma cópia do pagamento por parcela
     */
    public JSONArray gerarParcelas(JSONObject pagamento, int periodicidadeDias, boolean parcelaUnica) {
        JSONArray arrParcelas = new JSONArray();
        try {
            // At least one parcel, so a zero or negative "qtd_parcelas" gives a single parcel and
            // the division below never divides by zero.
            int qtdParcelas = parcelaUnica ? 1 : Math.max(1, pagamento.optInt("qtd_parcelas", 1));
            BigDecimal valorTotal = pagamento.getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP);
            BigDecimal qtd = new BigDecimal(qtdParcelas);
            // Each parcel is rounded down to cents and the remainder goes to the first: 100.00 in
            // 3 gives 33.33 each, a difference of 0.01, so parcels are 33.34, 33.33 and 33.33 and
            // still add up to 100.00.
            BigDecimal valorParcela = valorTotal.divide(qtd, 2, RoundingMode.DOWN);
            BigDecimal diferenca = valorTotal.subtract(valorParcela.multiply(qtd));
            // A blank date makes the first parcel due today.
            String dataPrimeiraParcela = pagamento.optString("data", "").isBlank() ? capturaDados.obterData().toString() : pagamento.getString("data");

            for (int i = 0; i < qtdParcelas; i++) {
                // Each parcel copies every key of the payment, its cod included, so all parcels
                // share one cod; editing and removal rely on that to treat them as one payment.
                JSONObject parcela = new JSONObject(pagamento, JSONObject.getNames(pagamento));
                parcela.put("valor", i == 0 ? valorParcela.add(diferenca) : valorParcela);
                // Later parcels are derived from the first date using the periodicity and the
                // parcel index i.
                parcela.put("data", i == 0 ? dataPrimeiraParcela
                        : capturaDados.obterDataSQLIncrementadaComPeriodicidade(dataPrimeiraParcela, periodicidadeDias, i).toString());
                parcela.put("parcela", i + 1);
                arrParcelas.put(parcela);
            }
        } catch (Exception ex) {
            // On failure, e.g. a missing "valor", the error is logged and the parcels built so
            // far, possibly none, are returned.
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return arrParcelas;
    }

    /* ------------------------------------------------------------------
       Pop-up de adicionar pagamento
       ------------------------------------------------------------------ */

    private void linhaParcelas(boolean exibir) {
        // A hidden row is collapsed to zero size so the pop-up can shrink to the heights set by
        // alterarFormaDePagamento.
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getHboxParcelas().setVisible(exibir);
            VendasAdicionarPagamentoController.getHboxParcelas().setPrefWidth(exibir ? 400 : 0);
            VendasAdicionarPagamentoController.getHboxParcelas().setPrefHeight(exibir ? 60 : 0);
            VBox.setMargin(VendasAdicionarPagamentoController.getHboxParcelas(), new Insets(0, 0, exibir ? 5 : 0, 0));
            // Valor mínimo, valor máximo (limite do cliente), valor inicial
            int maxParcelas = DadosPedidoEmAndamento.getLimite_parcelas() > 0 ? DadosPedidoEmAndamento.getLimite_parcelas() : 18;
            // A new factory is set on each call, so the spinner returns to 1 whenever the form
            // changes; with no customer parcel limit the maximum is 18.
            SpinnerValueFactory<Integer> spinner = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, maxParcelas, 1);
            VendasAdicionarPagamentoController.getSpinnerParcelas().setValueFactory(spinner);
        });
    }

    private void exibirCamposPopPagamentos(boolean parcelas, boolean banco, boolean agencia, boolean bandeira) {
        linhaParcelas(parcelas);
        popUpPagamento.linhaBanco(banco);
        popUpPagamento.linhaAgencia(agencia);
        popUpPagamento.linhaBandeira(bandeira);
    }

    /**
     * Abre o pop-up de pagamentos com as formas, bancos e bandeiras da empresa.
     */
    private boolean abrirAdicionarPagamento() {
        // The pop-up is shown before its combos are filled through the static accessors, and they
        // are refilled on every opening. Always returns true.
        PopUpController.showPopUpVendasAdicionarPagamento();
        formasPagamento();
        popularCombo(VendasAdicionarPagamentoController.getComboBoxBanco(), DadosVendas.getArrBancos());
        popularCombo(VendasAdicionarPagamentoController.getComboBoxBandeira(), DadosVendas.getArrBandeiras());
        popUpPagamento.resetarAlertasAdicionarPagamentos();
        return true;
    }

    private void formasPagamento() {
        // Starts with the placeholder "Selecione", which validacoesIniciaisPagamentos treats as no
        // form chosen.
        ComboBox<String> comboBoxFormaPagamento = VendasAdicionarPagamentoController.getComboBoxFormaPagamento();
        comboBoxFormaPagamento.getItems().clear();
        comboBoxFormaPagamento.getItems().add("Selecione");
        comboBoxFormaPagamento.getItems().addAll(nomesFormasPagamento());
        comboBoxFormaPagamento.setValue("Selecione");
    }

    private void popularCombo(ComboBox<String> combo, JSONArray arrDados) {
        // Same placeholder first for banks and brands; an entry without "nome" throws from
        // getString.
        combo.getItems().clear();
        combo.getItems().add("Selecione");
        if (arrDados != null) {
            for (int i = 0; i < arrDados.length(); i++) {
                combo.getItems().add(arrDados.getJSONObject(i).getString("nome"));
            }
        }
        combo.setValue("Selecione");
    }

    // Seleciona a forma no pop-up (dispara alterarFormaDePagamento) e depois preenche o valor.
    private void selecionarFormaPagamento(String forma, String valor) {
        // Queue order matters: setting the combo fires alterarFormaDePagamento, which queues its
        // own write of the value field, and queueing this write after it makes the given value
        // win. A form not in the list falls back to "Selecione".
        Platform.runLater(() -> {
            ComboBox<String> comboBoxFormaPagamento = VendasAdicionarPagamentoController.getComboBoxFormaPagamento();
            comboBoxFormaPagamento.setValue(comboBoxFormaPagamento.getItems().contains(forma) ? forma : "Selecione");
            Platform.runLater(() -> {
                VendasAdicionarPagamentoController.getTextFieldValor().setText(valor);
                VendasAdicionarPagamentoController.getTextFieldValor().requestFocus();
            });
        });
    }

    // Valor sugerido no pop-up: o que falta receber (zero se já há troco).
    private String valorSugerido() {
        // Reads the labels recalcularPagamentos filled, so it returns display text in the money
        // format; while change is due the suggestion is "0,00".
        return idLabelTituloFaltaReceberOuTroco.getText().equals("Troco") ? "0,00" : idLabelFaltaReceberOuTroco.getText();
    }

    private void adicionarPagamento(String forma, String valor) {
        // Add mode: an empty codEditando makes the save append instead of replacing.
        codEditando = "";
        if (abrirAdicionarPagamento()) {
            item = forma;
            selecionarFormaPagamento(item, valor);
        }
    }

    public void adicionarPagamentoDinheiro() {
        // Cash opens blank because the amount handed over may exceed what is owed; the excess
        // becomes change.
        adicionarPagamento("Dinheiro", "");
    }

    public void adicionarPagamentoPIX() {
        adicionarPagamento("Pagamento Instantâneo (PIX)", valorSugerido());
    }

    public void adicionarPagamentoCartaoDebito() {
        adicionarPagamento("Cartão de Débito", valorSugerido());
    }

    public void adicionarPagamentoCartaoCredito() {
        adicionarPagamento("Cartão de Crédito", valorSugerido());
    }

    public void adicionarPagamentoCrediario() {
        adicionarPagamento("Crediário", valorSugerido());
    }

    public void adicionarPagamentoOutro() {
        // Opens with no form chosen, so the user picks any form from the full list.
        adicionarPagamento("Selecione", valorSugerido());
    }

    /**
     * Abre o pop-up com o pagamento selecionado; ao salvar, ele é substituído.
     * Pagamentos recebidos via TEF não podem ser editados.
     */
    public void editarPagamentoDaVenda() {
        // With nothing selected nothing happens; TEF rows can only be removed.
        JSONObject row = idTableViewPagamentos.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        if (row.optBoolean("tef", false)) {
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Não é possível editar um pagamento recebido via TEF!");
            return;
        }
        try {
            String cod = row.getString("cod");
            // The pop-up is filled with the whole payment, summing all parcels that share the cod,
            // not just the clicked row.
            BigDecimal valorPagamento = somarPagamentos(recuperarPagamentos(), cod);
            if (abrirAdicionarPagamento()) {
                // From here the next save replaces every row with this cod instead of appending.
                codEditando = cod;
                item = row.optString("nome_forma_pgto", "Selecione").trim();
                selecionarFormaPagamento(item, Utils.formatarDinheiro(valorPagamento));
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    private void zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgto() {
        // Clears brand, authentication, first-parcel date, bank, agency and account so values
        // typed for the previous form are not saved with the new one.
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getComboBoxBandeira().setValue("Selecione");
            VendasAdicionarPagamentoController.getTextFieldAutenticacao().setText("");
            VendasAdicionarPagamentoController.getDatePickerDataPrimeiraParcela().setValue(null);
            VendasAdicionarPagamentoController.getComboBoxBanco().setValue("Selecione");
            VendasAdicionarPagamentoController.getTextFieldAgencia().setText("");
            VendasAdicionarPagamentoController.getTextFieldContaIdentificador().setText("");
        });
    }

    /**
     * Exibe no pop-up os campos que a forma de pagamento selecionada precisa.
     *
     * @param formaSelecionada nome da forma de pagamento
     */
    public void alterarFormaDePagamento(String formaSelecionada) {
        // A null selection changes nothing.
        if (formaSelecionada == null) {
            return;
        }
        // Credit is computed on the calling thread before the queued label update uses it.
        BigDecimal creditoDisponivel = creditoDisponivelCliente();
        zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgto();

        Platform.runLater(() -> {
            Label labelCreditoCliente = VendasAdicionarPagamentoController.getLabelCreditoCliente();
            labelCreditoCliente.setVisible(formaSelecionada.equals("Crédito Cliente"));
            labelCreditoCliente.setText("Crédito disponível: " + Utils.formatarDinheiro(creditoDisponivel));
            VBox.setMargin(VendasAdicionarPagamentoController.getHboxFormaPagamentoValor(), new Insets(0, 0, 0, 0));
            // Cash opens blank; every other form is filled with what is still owed.
            VendasAdicionarPagamentoController.getTextFieldValor().setText(formaSelecionada.equals("Dinheiro") ? "" : valorSugerido());
        });

        // Each group shows only the rows it needs and sizes the pop-up to fit: bank and agency for
        // transfers, deposits and cheques; brand for cards and vouchers; parcels for crediário and
        // boleto; none otherwise. Names must match the data exactly, including "Boleto Bancario"
        // without accent.
        switch (formaSelecionada) {
            case "Transferência bancária, Carteira Digital", "Depósito Bancário", "Cheque" -> {
                exibirCamposPopPagamentos(false, true, true, false);
                alturaPopUp(288.0);
            }
            case "Cartão de Crédito", "Cartão de Débito", "Vale Presente", "Vale Combustível", "Vale Refeição", "Vale Alimentação" -> {
                exibirCamposPopPagamentos(false, false, false, true);
                alturaPopUp(238.0);
            }
            case "Crediário", "Boleto Bancario" -> {
                exibirCamposPopPagamentos(true, false, false, false);
                alturaPopUp(238.0);
            }
            default -> {
                exibirCamposPopPagamentos(false, false, false, false);
                alturaPopUp(173.0);
            }
        }
    }

    private void alturaPopUp(double altura) {
        Platform.runLater(() -> PopUpController.getPopUpStage().setHeight(altura));
    }

    private void fecharPagamentos() {
        Platform.runLater(() -> PopUpController.fecharPopUp());
    }

    // Crédito do cliente ainda disponível, sem contar o pagamento em edição.
    private BigDecimal creditoDisponivelCliente() {
        // Example: 100,00 credit with 40,00 used, all of it by the "Crédito Cliente" payment being
        // edited, gives 100,00 available, because that payment's value is added back.
        BigDecimal credito = DadosPedidoEmAndamento.getCreditoDoCliente() == null ? BigDecimal.ZERO : DadosPedidoEmAndamento.getCreditoDoCliente();
        BigDecimal utilizado = DadosPedidoEmAndamento.getCreditoDoCliente_utilizado() == null ? BigDecimal.ZERO : DadosPedidoEmAndamento.getCreditoDoCliente_utilizado();
        try {
            if (!codEditando.isEmpty()) {
                JSONArray arrPagamentos = recuperarPagamentos();
                for (int i = 0; i < arrPagamentos.length(); i++) {
                    JSONObject pagamento = arrPagamentos.getJSONObject(i);
                    if (pagamento.optString("cod").equals(codEditando) && pagamento.optString("nome_forma_pgto").trim().equals("Crédito Cliente")) {
                        utilizado = utilizado.subtract(pagamento.optBigDecimal("valor", BigDecimal.ZERO));
                    }
                }
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return credito.subtract(utilizado);
    }

    private boolean validacoesIniciaisPagamentos(String campoValor, BigDecimal valor, String formaPgto) {
        // Counts failed checks so every alert is raised in one pass; returns true when at least
        // one check failed, so callers go on only on false.
        int auxValidacoes = 0;
        // An empty field also parses as zero, so it fails the zero check below as well.
        if (campoValor.equals("")) {
            popUpPagamento.alertaValor("Informe 1º um valor maior que '0'.");
            auxValidacoes++;
        }
        if (valor.compareTo(BigDecimal.ZERO) <= 0) {
            popUpPagamento.alertaValor("O valor do pagamento não pode ser menor ou igual a '0'.");
            auxValidacoes++;
        }
        if (formaPgto == null || formaPgto.equals("Selecione")) {
            popUpPagamento.alertaFormaPagamento("Selecione uma Forma de Pagamento Primeiro!");
            auxValidacoes++;
        }
        return auxValidacoes > 0;
    }

    /**
     * Inicia a inclusão do pagamento informado no pop-up (botão salvar).
     *
     * @throws IOException
     */
    public void iniciarPagamento() throws IOException {
        // o valor é lido no thread do JavaFX, depois que Salvar o formatou no campo (ler durante o setText pode dar "")
        FutureTask<String> leituraDoValor = new FutureTask<>(() -> VendasAdicionarPagamentoController.getTextFieldValor().getText().trim());
        // The worker thread below waits on leituraDoValor.get() until the FX thread has run this
        // read.
        Platform.runLater(leituraDoValor);
        Thread threadAddPagamentos = new Thread(() -> {
            // Runs on its own thread so waiting on the pinpad, files or server does not freeze the
            // screen.
            popUpPagamento.resetarAlertasAdicionarPagamentos();
            String campoValor;
            try {
                campoValor = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(leituraDoValor.get());
            } catch (InterruptedException | ExecutionException ex) {
                // An interrupted or failed read abandons the save with no message.
                return;
            }
            // The normalised text is parsed and rounded to cents; blank text becomes zero and
            // fails validation.
            BigDecimal valor = campoValor.isBlank() ? BigDecimal.ZERO : new BigDecimal(campoValor).setScale(2, RoundingMode.HALF_UP);
            String formaPgto = VendasAdicionarPagamentoController.getComboBoxFormaPagamento().getValue();
            if (!validacoesIniciaisPagamentos(campoValor, valor, formaPgto)) {
                Platform.runLater(() -> App.showLoad(true));
                // Validation failures return an empty message because they are already shown as
                // pop-up alerts; only other failures, such as TEF refusals or exceptions, raise
                // the warning dialog.
                JSONObject objRetornoAddPag = adicionarPagamentoCompleto(valor, formaPgto.trim());
                Platform.runLater(() -> App.showLoad(false));
                if (!objRetornoAddPag.getBoolean("sucesso") && !objRetornoAddPag.getString("mensagem").isBlank()) {
                    Platform.runLater(() -> App.showAlert(Alert.AlertType.WARNING, "Atenção", objRetornoAddPag.getString("mensagem")));
                }
            }
        });
        threadAddPagamentos.start();
    }

    private boolean ehCartao(String formaPgto) {
        // Card-like forms: they need a brand when entered manually and go to the pinpad when TEF
        // applies.
        return switch (formaPgto) {
            case "Cartão de Crédito", "Cartão de Débito", "Vale Alimentação", "Vale Refeição", "Vale Presente", "Vale Combustível" -> true;
            default -> false;
        };
    }

    private boolean ehParcelado(String formaPgto) {
        // Only these two are split into parcels and need a registered customer and a first-parcel
        // date.
        return formaPgto.equals("Crediário") || formaPgto.equals("Boleto Bancario");
    }

    // Cartões (e o PIX integrado da SiTef) passam pelo TEF, a menos que o recebimento seja offline.
    private boolean pagamentoViaTEF(String formaPgto) {
        // With TEF off in the configuration or offline receipt ticked, every payment is recorded
        // manually. PIX uses the pinpad only when the partner check below and integrated PIX are
        // both true; other non-card forms never do.
        if (!DadosConfiguracoes.isTEF() || recebimentoOffline) {
            return false;
        }
        if (formaPgto.equals("Pagamento Instantâneo (PIX)")) {
            return DadosConfiguracoes.getParceiro().equalsIgnoreCase("Sitef") && DadosConfiguracoes.isUsaPixIntegrado();
        }
        return ehCartao(formaPgto);
    }

    /**
     * Valida, recebe (via TEF quando for o caso) e grava o pagamento do pop-up.
     * Dinheiro soma com o dinheiro já lançado; crediário e boleto são parcelados.
     */
    private JSONObject adicionarPagamentoCompleto(BigDecimal valor, String formaPgto) {
        // Starts as a failure with an empty message; every early return below keeps it so, meaning
        // the problem was already shown in the pop-up.
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("sucesso", false);
        objRetorno.put("mensagem", "");
        try {
            // Reset at the start of each attempt, before any pinpad call.
            ActivateSitef.setPagamentoAbortado(false);
            JSONArray arrPagamentos = recuperarPagamentos();
            // What is owed counts the edited payment back in, since it will be replaced: total
            // 100,00 with 60,00 received, 20,00 of it the edited payment, gives 60,00 owed.
            BigDecimal valorEditando = codEditando.isEmpty() ? BigDecimal.ZERO : somarPagamentos(arrPagamentos, codEditando);
            BigDecimal faltaReceber = valorTotalVenda().subtract(somarPagamentos(arrPagamentos, null)).add(valorEditando);
            BigDecimal valorPagamento = valor;
            String codDinheiroAnterior = "";

            // Cash is not capped by what is owed, so it can produce change. When adding, every
            // earlier cash row is folded in: 30,00 already in cash plus 50,00 typed saves one cash
            // row of 80,00. When editing cash nothing is folded.
            if (formaPgto.equals("Dinheiro")) {
                if (codEditando.isEmpty()) { // soma com o dinheiro já lançado
                    for (int i = 0; i < arrPagamentos.length(); i++) {
                        JSONObject pagamento = arrPagamentos.getJSONObject(i);
                        if (pagamento.optString("nome_forma_pgto").trim().equals("Dinheiro")) {
                            codDinheiroAnterior = pagamento.optString("cod");
                            valorPagamento = valorPagamento.add(pagamento.optBigDecimal("valor", BigDecimal.ZERO));
                        }
                    }
                }
            } else if (valor.compareTo(faltaReceber) > 0) {
                popUpPagamento.alertaValor("Valor do Pagamento não pode ser maior que o valor restante!");
                return objRetorno;
            }

            int parcelas = 1;
            String data = "";
            if (ehParcelado(formaPgto)) {
                if (DadosPedidoEmAndamento.getCodCliente() == 0) {
                    popUpPagamento.alertaFormaPagamento("Informe um cliente cadastrado para receber no " + formaPgto + "!");
                    return objRetorno;
                }
                // The parcel count comes from the spinner, whose maximum linhaParcelas set.
                parcelas = Integer.parseInt(VendasAdicionarPagamentoController.getSpinnerParcelas().getValue().toString());
                String dataSelecionada = VendasAdicionarPagamentoController.getDatePickerDataPrimeiraParcela().getValue() == null ? ""
                        : VendasAdicionarPagamentoController.getDatePickerDataPrimeiraParcela().getValue().toString();
                // LocalDate text is ten characters (yyyy-MM-dd), so any other length means no
                // usable date; a date that compararDatas ranks before today is refused too.
                if (dataSelecionada.length() != 10) {
                    popUpPagamento.alertaDataPrimeiraParcela("Informe uma data válida");
                    return objRetorno;
                }
                if (capturaDados.compararDatas(dataSelecionada, capturaDados.obterData().toString()) == -1) {
                    popUpPagamento.alertaDataPrimeiraParcela("A data da 1ª parcela não pode ser inferior a data atual");
                    return objRetorno;
                }
                // The credit check uses the typed value and the chosen parcel count.
                if (!validaAnaliseDeCredito(valor, parcelas)) {
                    return objRetorno;
                }
                data = dataSelecionada;
            }

            // Customer credit needs a registered customer and cannot exceed the credit left,
            // counted without the payment being edited.
            if (formaPgto.equals("Crédito Cliente")) {
                if (DadosPedidoEmAndamento.getCodCliente() == 0) {
                    popUpPagamento.alertaFormaPagamento("Informe um cliente cadastrado para usar o crédito do cliente!");
                    return objRetorno;
                }
                if (valor.compareTo(creditoDisponivelCliente()) > 0) {
                    popUpPagamento.alertaValor("Valor maior que o crédito disponível do cliente!");
                    return objRetorno;
                }
            }

            boolean tef = pagamentoViaTEF(formaPgto);
            String bandeira = VendasAdicionarPagamentoController.getComboBoxBandeira().getValue();
            bandeira = bandeira == null ? "" : bandeira;
            //Caso o pagamento seja em cartão e não seja tef, é obrigat. a inf. da bandeira.
            if (ehCartao(formaPgto) && !tef && (bandeira.isBlank() || bandeira.equals("Selecione"))) {
                popUpPagamento.alertaBandeira("Informe a bandeira do cartão!");
                return objRetorno;
            }
            // An empty or placeholder brand goes to the lookup as is; a TEF answer may replace the
            // code below.
            String codigoDaBandeira = filtrar.recuperaCodBandeira(bandeira);
            String banco = VendasAdicionarPagamentoController.getComboBoxBanco().getValue();
            String autenticacao = VendasAdicionarPagamentoController.getTextFieldAutenticacao().getText().trim();
            String chaveTransacao = "";
            JSONObject objRetornoPagamentoTEF = new JSONObject();

            if (tef) {
                // The loading overlay shown by iniciarPagamento is hidden before the pinpad call.
                Platform.runLater(() -> App.showLoad(false));
                // The pinpad is charged the typed value; cash never reaches this point because it
                // is not card-like.
                JSONObject retornoTEF = realizarPagamentoTEF(formaPgto, valor, parcelas);
                // A refusal returns its message so iniciarPagamento shows it in a warning dialog;
                // nothing is written to the file.
                if (!retornoTEF.getBoolean("sucesso")) {
                    objRetorno.put("mensagem", retornoTEF.getString("mensagem"));
                    return objRetorno;
                }
                objRetornoPagamentoTEF = retornoTEF.getJSONObject("dados");
                // The partner's answer replaces the manual data: key and authentication always,
                // the brand only when it maps to a known code, and the parcel count when the
                // answer carries one.
                chaveTransacao = objRetornoPagamentoTEF.optString("acquirerTransactionKey");
                autenticacao = objRetornoPagamentoTEF.optString("autenticacao");
                String codBandeiraTEF = filtrar.recuperaCodBandeira(objRetornoPagamentoTEF.optString("brandName"));
                if (!codBandeiraTEF.isEmpty()) {
                    codigoDaBandeira = codBandeiraTEF;
                }
                parcelas = objRetornoPagamentoTEF.optInt("totalNumberOfPayments", parcelas);
                // The answer is kept in the shared order state, and its receipts are appended for
                // printing and display.
                DadosPedidoEmAndamento.setObjRetornoPagamentosTEF(objRetornoPagamentoTEF);
                adicionarComprovantePagamentoTEF(retornoTEF.optString("viaCliente"), retornoTEF.optString("viaEstabelecimento"));
            }

            // Builds the stored row; "cod" is new even when editing, and the old rows are dropped
            // below by codEditando.
            JSONObject pagAdd = new JSONObject();
            pagAdd.put("cod", novoCodPagamento(arrPagamentos));
            pagAdd.put("forma_pgto", filtrar.recuperaCodFormaPagamento(formaPgto));
            pagAdd.put("nome_forma_pgto", formaPgto);
            pagAdd.put("valor", valorPagamento);
            pagAdd.put("data", data);
            pagAdd.put("cod_periodicidade", 30);
            pagAdd.put("bandeira", codigoDaBandeira);
            pagAdd.put("autenticacao", autenticacao);
            pagAdd.put("banco", filtrar.recuperaCodBanco(banco == null ? "" : banco));
            pagAdd.put("agencia", VendasAdicionarPagamentoController.getTextFieldAgencia().getText().trim());
            pagAdd.put("conta", VendasAdicionarPagamentoController.getTextFieldContaIdentificador().getText().trim());
            pagAdd.put("problema", false);
            pagAdd.put("qtd_parcelas", parcelas);
            pagAdd.put("acquirerTransactionKey", chaveTransacao);
            pagAdd.put("tef", tef);
            pagAdd.put("objRetornoPagamentoTEF", objRetornoPagamentoTEF);
            // Set to 1 for a payment charged through TEF and 2 for one recorded manually.
            pagAdd.put("integrado", tef ? 1 : 2);

            // Forms that are not parceled, and one-parcel plans, become a single row.
            boolean parcelaUnica = !ehParcelado(formaPgto) || parcelas <= 1;

            //Substitui o pagamento em edição e o dinheiro anterior pelo novo
            JSONArray arrNovosPagamentos = new JSONArray();
            for (int i = 0; i < arrPagamentos.length(); i++) {
                JSONObject pagamento = arrPagamentos.getJSONObject(i);
                String cod = pagamento.optString("cod");
                // Keeps every row except the edited payment (all its parcels) and, when cash was
                // folded, every cash row, since the new row carries their sum.
                boolean dinheiroSomado = !codDinheiroAnterior.isEmpty() && pagamento.optString("nome_forma_pgto").trim().equals("Dinheiro");
                if (!cod.equals(codEditando) && !cod.equals(codDinheiroAnterior) && !dinheiroSomado) {
                    arrNovosPagamentos.put(pagamento);
                }
            }
            // Parcels are appended after the kept rows, so a replaced payment moves to the end of
            // the table.
            JSONArray arrParcelas = gerarParcelas(pagAdd, 30, parcelaUnica);
            for (int i = 0; i < arrParcelas.length(); i++) {
                arrNovosPagamentos.put(arrParcelas.getJSONObject(i));
            }
            // The file changes only here; any exception before this point leaves the stored
            // payments as they were.
            gravarPagamentos(arrNovosPagamentos);
            // Back to add mode, then totals are refreshed before the pop-up closes and focus moves
            // to finishing the sale.
            codEditando = "";
            objRetorno.put("sucesso", true);

            recalcularPagamentos();
            fecharPagamentos();
            Platform.runLater(() -> idButtonFinalizarVenda.requestFocus());

            // Manual PIX shows a QR code for this payment's value; integrated PIX was already paid
            // on the pinpad.
            if (formaPgto.equals("Pagamento Instantâneo (PIX)") && !tef) {
                exibirQRCodePIX(valor);
            }
        } catch (Exception ex) {
            // Unexpected failures are logged and reported with a generic message.
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            objRetorno.put("mensagem", "Ocorreu algum erro ao adicionar o pagamento!");
        }
        return objRetorno;
    }

    // Código do pagamento (texto), a partir da hora atual, sem repetir os já lançados.
    private String novoCodPagamento(JSONArray arrPagamentos) {
        // Starts from the current second count and steps up by one until no row uses it: if 1000
        // is taken, 1001 is tried and the scan restarts. Codes are compared as text.
        long cod = capturaDados.dataHoraAtualSegundos();
        boolean existe = true;
        while (existe) {
            existe = false;
            for (int i = 0; i < arrPagamentos.length(); i++) {
                if (arrPagamentos.getJSONObject(i).optString("cod").equals(cod + "")) {
                    existe = true;
                    cod++;
                    break;
                }
            }
        }
        return cod + "";
    }

    /**
     * Crediário/boleto com análise de crédito: respeita o limite de parcelas
     * e o crédito disponível do cliente.
     */
    private boolean validaAnaliseDeCredito(BigDecimal valor, int parcelas) {
        // Customers without credit analysis pass. Otherwise the parcel limit applies when above 0,
        // and the available credit applies when its text is not blank, compared after being
        // normalised for BigDecimal.
        if (!DadosPedidoEmAndamento.isUtilizaAnaliseDeCredito()) {
            return true;
        }
        if (DadosPedidoEmAndamento.getLimite_parcelas() > 0 && parcelas > DadosPedidoEmAndamento.getLimite_parcelas()) {
            popUpPagamento.alertaParcelas("O limite do cliente é de " + DadosPedidoEmAndamento.getLimite_parcelas() + " parcela(s)!");
            return false;
        }
        String creditoDisponivel = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(DadosPedidoEmAndamento.getCredito_disponivel());
        if (!creditoDisponivel.isBlank() && valor.compareTo(new BigDecimal(creditoDisponivel)) > 0) {
            popUpPagamento.alertaValor("Valor maior que o crédito disponível do cliente (" + DadosPedidoEmAndamento.getCredito_disponivel() + ")!");
            return false;
        }
        return true;
    }

    /**
     * Exibe o QR Code do PIX (não integrado) com o valor do pagamento.
     */
    private void exibirQRCodePIX(BigDecimal valor) {
        try {
            // The configured value is switched to this payment for QR generation and restored in
            // finally to the total manual PIX, which recalcularPagamentos has just refreshed.
            DadosConfiguracoes.setValor(valorPix(valor));
            JSONObject pix = App.obterQRCodePix(DadosPedidoEmAndamento.getCodPedido());
            String imagemQRCode = "";
            String mensagem = "Verifique se existe uma configuração PIX valida para o PDV.";
            // The local PIX configuration is tried first; on failure its message is kept for the
            // warning and the server is asked for the order's QR code.
            if (pix != null && pix.getBoolean("sucesso")) {
                imagemQRCode = pix.getString("imagem_qrcode");
            } else {
                mensagem = pix != null ? pix.getString("mensagem") : mensagem;
                try {
                    // sem PIX configurado no PDV: o servidor gera o QR Code do pedido
                    JSONObject pixServidor = new JSONObject(comNuv.getGerarQRCodePIX(DadosPedidoEmAndamento.getCodPedido()));
                    imagemQRCode = pixServidor.optBoolean("sucesso", false) ? pixServidor.optString("imagem_qrcode", "") : "";
                } catch (Exception ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            }
            String imagem = imagemQRCode;
            String aviso = mensagem;
            Platform.runLater(() -> {
                // Only an image string longer than 25 characters is shown; anything shorter,
                // including empty, shows the warning instead.
                if (imagem.length() > 25) {
                    App.showPopImagemQRCodePIX(imagem, "PIX " + Utils.formatarDinheiro(valor));
                } else {
                    App.showAlert(Alert.AlertType.WARNING, "Atenção!", aviso);
                }
            });
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } finally {
            DadosConfiguracoes.setValor(valorPix(DadosPedidoEmAndamento.getTotalPagamentoPixNaoIntegrado()));
        }
    }

    /* ------------------------------------------------------------------
       TEF
       ------------------------------------------------------------------ */

    /**
     * Recebe o pagamento no pinpad pelo parceiro configurado (Stone ou SiTef).
     *
     * @return {sucesso, mensagem, dados{acquirerTransactionKey, transactionDateTime, amount, autenticacao, brandName,
     * maskedPrimaryAccountNumber, totalNumberOfPayments, cardholderName}, viaCliente, viaEstabelecimento}
     */
    private JSONObject realizarPagamentoTEF(String formaPgto, BigDecimal valor, int parcelas) {
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("sucesso", false);
        objRetorno.put("mensagem", "Não foi possível realizar o pagamento via TEF!");
        try {
            // Starts the pinpad when it is not running; a failed start returns a message
            // suggesting offline receipt.
            if (!App.isStatusPinPad() && !new StartPinpad().iniciarPinpadTEF()) {
                objRetorno.put("mensagem", "O TEF não está iniciado! Verifique o pinpad ou habilite o recebimento offline.");
                return objRetorno;
            }
            // A partner setting equal, ignoring case, to the one pagamentoStone serves goes there;
            // any other value goes to pagamentoSitef.
            if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Stone")) {
                return pagamentoStone(formaPgto, valor, parcelas);
            }
            return pagamentoSitef(formaPgto, valor, parcelas);
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return objRetorno;
    }

    private JSONObject pagamentoStone(String formaPgto, BigDecimal valor, int parcelas) throws Exception {
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("sucesso", false);

        // Credit card uses the credit account type and every other form the debit one; more than
        // one parcel sends the configured installment type, otherwise the no-installment type.
        String tipoConta = formaPgto.equals("Cartão de Crédito") ? Pay.getAccountType_Credit() : Pay.getAccountType_Debit();
        int tipoParcelamento = parcelas > 1 ? DadosConfiguracoes.getTipoParcelamento() : Pay.getInstallmentRequestType_SemParcelamento();
        JSONObject objEnviar = new Pay(valor, true, parcelas, tipoParcelamento, tipoConta, false).preparaPostPay();

        JSONObject objResposta = new JSONObject(new ComunicacaoPinpad().postPay(objEnviar));
        // The body is parsed only when it looks like a JSON object; otherwise an empty object
        // leaves the defaults below.
        String response = objResposta.optString("response", "").trim();
        JSONObject respostaStone = response.startsWith("{") ? new JSONObject(response) : new JSONObject();

        // Any code other than 200 is a refusal, carrying the partner's message or a default.
        if (objResposta.getInt("code") != 200) {
            objRetorno.put("mensagem", respostaStone.optString("message", "Pagamento não autorizado!"));
            return objRetorno;
        }

        // Builds the same "dados" shape both partners return; the date falls back to the local
        // date and time when missing.
        JSONObject dados = new JSONObject();
        dados.put("acquirerTransactionKey", respostaStone.optString("acquirerTransactionKey"));
        dados.put("transactionDateTime", respostaStone.optString("transactionDateTime", capturaDados.obterData() + " " + capturaDados.obterHora()));
        dados.put("amount", valor);
        dados.put("autenticacao", respostaStone.optString("authorizationCode"));
        dados.put("brandName", respostaStone.optString("brandName"));
        dados.put("maskedPrimaryAccountNumber", respostaStone.optString("maskedPrimaryAccountNumber"));
        // The parcel count recorded is the one requested.
        dados.put("totalNumberOfPayments", parcelas);
        dados.put("cardholderName", respostaStone.optString("cardholderName"));

        objRetorno.put("sucesso", true);
        objRetorno.put("mensagem", "");
        objRetorno.put("dados", dados);
        objRetorno.put("viaCliente", respostaStone.optString("customerReceipt"));
        objRetorno.put("viaEstabelecimento", respostaStone.optString("merchantReceipt"));
        return objRetorno;
    }

    private JSONObject pagamentoSitef(String formaPgto, BigDecimal valor, int parcelas) throws Exception {
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("sucesso", false);

        // PIX, credit card and every other form each use their own function code.
        int funcao = formaPgto.equals("Pagamento Instantâneo (PIX)") ? 122 : (formaPgto.equals("Cartão de Crédito") ? 3 : 2);
        String[] dataHoraFiscal = dataHoraFiscalDaVenda();
        if (ActivateSitef.getFieldsReceived() != null) {
            ActivateSitef.getFieldsReceived().clear(); // campos apenas desta transação
        }

        // Sends the value as two-decimal text together with the order code, the fiscal stamp and
        // the seller.
        JSONObject retorno = new PaySitef().iniciarOuCancelarPagamento(false, funcao, Utils.formatarDuasCasasSimples(valor),
                DadosPedidoEmAndamento.getCodPedido() + "", dataHoraFiscal[0], dataHoraFiscal[1],
                DadosPedidoEmAndamento.getUsuarioVendedor(), true, DadosConfiguracoes.getTipoParcelamento(), parcelas);

        // Any result other than 0 is a failure carrying the returned message.
        if (retorno.getInt("cod") != 0) {
            objRetorno.put("mensagem", retorno.getString("mensagem"));
            return objRetorno;
        }

        // Received fields are read by number with empty defaults: 134, else 133, becomes the key,
        // 135 the authentication, 156 the brand name, 136 the masked card number, and 121 and 122
        // the two receipts.
        Hashtable<Integer, String> campos = ActivateSitef.getFieldsReceived() == null ? new Hashtable<>() : ActivateSitef.getFieldsReceived();
        String nsu = campos.getOrDefault(134, "").trim(); // NSU do autorizador
        if (nsu.isEmpty()) {
            nsu = campos.getOrDefault(133, "").trim(); // NSU SiTef
        }
        String data = dataHoraFiscal[0];
        String hora = dataHoraFiscal[1];

        JSONObject dados = new JSONObject();
        dados.put("acquirerTransactionKey", nsu);
        // Needs a date of eight digits and a time of six, turned into "yyyy-MM-dd HH:mm:ss" text;
        // shorter strings throw and realizarPagamentoTEF returns its default failure.
        dados.put("transactionDateTime", data.substring(0, 4) + "-" + data.substring(4, 6) + "-" + data.substring(6, 8)
                + " " + hora.substring(0, 2) + ":" + hora.substring(2, 4) + ":" + hora.substring(4, 6));
        dados.put("amount", valor);
        dados.put("autenticacao", campos.getOrDefault(135, "").trim());
        dados.put("brandName", campos.getOrDefault(156, "").trim());
        dados.put("maskedPrimaryAccountNumber", campos.getOrDefault(136, "").trim());
        // Only the credit function reports the parcel count chosen during the transaction; the
        // others count one.
        dados.put("totalNumberOfPayments", funcao == 3 ? ActivateSitef.getNumeroParcelas() : 1);
        dados.put("cardholderName", "");

        objRetorno.put("sucesso", true);
        objRetorno.put("mensagem", "");
        objRetorno.put("dados", dados);
        objRetorno.put("viaCliente", campos.getOrDefault(121, ""));
        objRetorno.put("viaEstabelecimento", campos.getOrDefault(122, ""));
        return objRetorno;
    }

    /**
     * Data (yyyyMMdd) e hora (HHmmss) fiscais das transações SiTef desta venda,
     * gravadas em "ultima_transacao" até a venda ser confirmada ou desfeita.
     */
    private String[] dataHoraFiscalDaVenda() throws Exception {
        // Reuses the stored stamp while it is unfinished and belongs to this order, so every
        // transaction of the sale shares one fiscal date and time; a missing record counts as
        // finished. Otherwise a new stamp is saved as unfinished before the transaction starts.
        JSONObject objConfig = repositorio.carregarConfiguracoes();
        JSONObject ultimaTransacao = objConfig.optJSONObject("ultima_transacao", new JSONObject());
        String codPedido = DadosPedidoEmAndamento.getCodPedido() + "";

        if (!ultimaTransacao.optBoolean("finalizada", true) && ultimaTransacao.optString("cod_pedido").equals(codPedido)) {
            return new String[]{ultimaTransacao.getString("data_fiscal"), ultimaTransacao.getString("hora_fiscal")};
        }

        // Separators are removed so only digits are sent.
        String dataFiscal = Utils.removerCaracteresNaoNumericos(capturaDados.obterData().toString());
        String horaFiscal = Utils.removerCaracteresNaoNumericos(capturaDados.obterHora());
        ultimaTransacao = new JSONObject();
        ultimaTransacao.put("cod_pedido", codPedido);
        ultimaTransacao.put("data_fiscal", dataFiscal);
        ultimaTransacao.put("hora_fiscal", horaFiscal);
        ultimaTransacao.put("finalizada", false);
        objConfig.put("ultima_transacao", ultimaTransacao);
        repositorio.salvarConfiguracoes(objConfig);
        return new String[]{dataFiscal, horaFiscal};
    }

    /**
     * Confirma (venda finalizada) ou desfaz (pagamentos excluídos) as
     * transações SiTef pendentes da venda.
     */
    private void finalizarTransacoesSitef(boolean confirmar) {
        try {
            // Confirms or undoes through the library object when it exists, then marks the stored
            // stamp finished in any case, so the next sale gets a new one.
            if (ActivateSitef.getClisitef() != null) {
                ActivateSitef.getClisitef().finishTransaction(confirmar);
            }
            JSONObject objConfig = repositorio.carregarConfiguracoes();
            JSONObject objTransacao = objConfig.optJSONObject("ultima_transacao", new JSONObject());
            objTransacao.put("finalizada", true);
            objConfig.put("ultima_transacao", objTransacao);
            repositorio.salvarConfiguracoes(objConfig);
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    private boolean temPagamentoTEF(JSONArray arrPagamentos) {
        // True as soon as one row has "tef" set.
        for (int i = 0; i < arrPagamentos.length(); i++) {
            if (arrPagamentos.getJSONObject(i).optBoolean("tef", false)) {
                return true;
            }
        }
        return false;
    }

    // Cancela na Stone um pagamento recebido via TEF.
    private boolean cancelarPagamentoStone(JSONObject pagamento) {
        try {
            // The key stored on the row wins, falling back to the saved TEF answer; the amount
            // comes from the TEF answer, else the row value. Only code 200 counts as cancelled.
            JSONObject objTEF = pagamento.optJSONObject("objRetornoPagamentoTEF", new JSONObject());
            JSONObject objEnviar = new JSONObject();
            objEnviar.put("acquirerTransactionKey", pagamento.optString("acquirerTransactionKey", objTEF.optString("acquirerTransactionKey")));
            objEnviar.put("amount", objTEF.optBigDecimal("amount", pagamento.optBigDecimal("valor", BigDecimal.ZERO)));
            JSONObject objResposta = new JSONObject(new ComunicacaoPinpad().postCancel(objEnviar));
            return objResposta.getInt("code") == 200;
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * Monta os comprovantes TEF (HTML para impressão 80mm), guarda-os na venda
     * e imprime as vias configuradas para impressão automática.
     */
    private void adicionarComprovantePagamentoTEF(String viaCliente, String viaEstabelecimento) {
        final String inicioDoc = "<style> @page {margin: 6mm;}.container {width: 100%;font-size: 9px;text-transform: uppercase;font-weight: bold;text-align: justify;font-family: monospace;} .container p {margin: 0;}</style><span style=\"display: none;\">#GARMERO_CONFIG:72X420</span><div class=\"container\">";
        final String fimDoc = "</div>";
        final String abreP = "<p>";
        final String fechaP = "</p>";

        // Spaces become &nbsp; and each newline a paragraph break, so the fixed-width layout
        // survives: "A B\nC" becomes "<p>A&nbsp;B</p><p>C</p>" inside the container.
        String documentoCliente = viaCliente.isBlank() ? ""
                : inicioDoc + abreP + viaCliente.replaceAll(" ", "&nbsp;").replaceAll("\\n", (fechaP + abreP)) + fechaP + fimDoc;
        String documentoEstabelecimento = viaEstabelecimento.isBlank() ? ""
                : inicioDoc + abreP + viaEstabelecimento.replaceAll(" ", "&nbsp;").replaceAll("\\n", (fechaP + abreP)) + fechaP + fimDoc;

        // Nothing is stored when both receipts are blank.
        if (documentoCliente.isBlank() && documentoEstabelecimento.isBlank()) {
            return;
        }

        JSONObject objDocumento = new JSONObject();
        objDocumento.put("documentoCliente", documentoCliente);
        objDocumento.put("documentoEstabelecimento", documentoEstabelecimento);
        if (DadosPedidoEmAndamento.getComprovantesPagamentoTEF() == null) {
            DadosPedidoEmAndamento.setComprovantesPagamentoTEF(new JSONArray());
        }
        DadosPedidoEmAndamento.getComprovantesPagamentoTEF().put(objDocumento);

        // Each receipt prints only when its automatic-print setting is on and it is not blank.
        if (DadosConfiguracoes.isImpClienteAuto() && !documentoCliente.isBlank()) {
            imprimirComprovanteAutomaticamente(documentoCliente, "Comprovante Cliente");
        }
        if (DadosConfiguracoes.isImpEstabelecimentoAuto() && !documentoEstabelecimento.isBlank()) {
            imprimirComprovanteAutomaticamente(documentoEstabelecimento, "Comprovante Estabelecimento");
        }
    }

    /**
     * Imprime um comprovante TEF na impressora 80mm.
     *
     * @param documento HTML do comprovante
     * @param nomeDocumento nome do trabalho de impressão
     */
    public void imprimirComprovanteAutomaticamente(String documento, String nomeDocumento) {
        // Blank documents are skipped; printing runs on its own thread so the caller continues at
        // once, and failures are only logged.
        if (documento == null || documento.isBlank()) {
            return;
        }
        new Thread(() -> {
            try {
                byte[] dados = new GerarPDF().imprimirComprovantePagamentoTEF(documento);
                JSONArray fileDoc = new JSONArray(dados);
                new Utilitarios().imprimir80mm(fileDoc, "Caixa PDV - Comprovante pagamento TEF - " + nomeDocumento);
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }).start();
    }

    /* ------------------------------------------------------------------
       Exclusão de pagamentos
       ------------------------------------------------------------------ */

    /**
     * Exclui o pagamento selecionado na tabela (todas as suas parcelas).
     * Na SiTef um pagamento TEF só sai junto com todos os outros.
     */
    public void removerPagamentoDaVenda() {
        // For a TEF row, the partner served by cancelarPagamentoStone cancels that single payment
        // after confirmation; with the other partner only undoing everything through
        // excluirPagamentos is offered.
        JSONObject row = idTableViewPagamentos.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        try {
            if (row.optBoolean("tef", false)) {
                if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Stone")) {
                    ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Deseja cancelar o pagamento recebido via TEF?", "Sim", "Não", "");
                    if (showAlert == null || showAlert.getButtonData() != ButtonType.YES.getButtonData()) {
                        return;
                    }
                    if (!cancelarPagamentoStone(row)) {
                        App.showAlert(Alert.AlertType.WARNING, "Atenção", "Não foi possível cancelar o pagamento recebido via TEF!");
                        return;
                    }
                } else {
                    ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Não é possível excluir um único pagamento recebido via TEF."
                            + "Deseja excluir todos os pagamentos recebidos?", "Excluir Todos", "Cancelar", "");
                    if (showAlert != null && showAlert.getButtonData() == ButtonType.YES.getButtonData()) {
                        excluirPagamentos();
                    }
                    // Returns early; excluirPagamentos refreshes the totals itself.
                    return;
                }
            }
            // Removes every row with the selected cod, that is, all parcels of the payment.
            String cod = row.getString("cod");
            JSONArray arrPagamentos = recuperarPagamentos();
            JSONArray arrNovosPagamentos = new JSONArray();
            for (int i = 0; i < arrPagamentos.length(); i++) {
                if (!arrPagamentos.getJSONObject(i).optString("cod").equals(cod)) {
                    arrNovosPagamentos.put(arrPagamentos.getJSONObject(i));
                }
            }
            gravarPagamentos(arrNovosPagamentos);
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        // Totals are refreshed even after an error.
        recalcularPagamentos();
    }

    /**
     * Exclui, após confirmação, todos os pagamentos da venda.
     */
    public void excluirTodosPagamentos() {
        try {
            // Nothing to delete means no dialog; if the file cannot be read the error is logged
            // and the confirmation still appears.
            if (recuperarPagamentos().isEmpty()) {
                return;
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Deseja realmente excluir todos os pagamentos?", "Sim", "Não", "");
        if (showAlert != null && showAlert.getButtonData() == ButtonType.YES.getButtonData()) {
            excluirPagamentos();
        }
    }

    /**
     * Desfaz os pagamentos TEF (SiTef: desfaz as transações pendentes; Stone:
     * cancela um a um) e esvazia o arquivo de pagamentos.
     *
     * @return true se todos os pagamentos foram excluídos
     */
    private boolean excluirPagamentos() {
        boolean excluiuTodos = true;
        try {
            JSONArray arrPagamentos = recuperarPagamentos();
            JSONArray arrNaoCancelados = new JSONArray();
            // With the partner served by cancelarPagamentoStone each TEF row is cancelled on its
            // own and failures are kept; otherwise the pending transactions are undone at once and
            // the stamp is closed.
            if (temPagamentoTEF(arrPagamentos)) {
                if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Stone")) {
                    for (int i = 0; i < arrPagamentos.length(); i++) {
                        JSONObject pagamento = arrPagamentos.getJSONObject(i);
                        if (pagamento.optBoolean("tef", false) && !cancelarPagamentoStone(pagamento)) {
                            arrNaoCancelados.put(pagamento);
                        }
                    }
                } else {
                    finalizarTransacoesSitef(false);
                }
            }
            // When every cancel succeeds the file and the receipts are reset; otherwise only the
            // rows that failed to cancel are written back, dropping the others, and false is
            // returned.
            if (arrNaoCancelados.isEmpty()) {
                repositorio.resetarArquivoPagamentosAdicionados();
                DadosPedidoEmAndamento.setComprovantesPagamentoTEF(new JSONArray());
            } else {
                gravarPagamentos(arrNaoCancelados);
                excluiuTodos = false;
                App.showAlert(Alert.AlertType.WARNING, "Atenção", "Não foi possível cancelar todos os pagamentos recebidos via TEF!");
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            excluiuTodos = false;
        }
        recalcularPagamentos();
        return excluiuTodos;
    }

    /* ------------------------------------------------------------------
       Salvar, cancelar, voltar e finalizar a venda
       ------------------------------------------------------------------ */

    /**
     * Salva a venda em andamento (produtos e pagamentos) em arquivo local.
     */
    public void salvarVenda() {
        // TEF payments block saving; the save runs on a worker thread, its result is shown on the
        // FX thread, and success starts a new sale.
        if (!semPagamentosRecebidosViaTEF()) {
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Não é possível salvar vendas com pagamentos recebidos via TEF!");
            return;
        }
        App.showLoad(true);
        new Thread(() -> {
            try {
                boolean ok = persistirVenda.persistirVenda();
                Platform.runLater(() -> {
                    App.showLoad(false);
                    if (ok) {
                        App.showAlert(Alert.AlertType.INFORMATION, "", "Venda salva com sucesso!");
                        novaVenda();
                    } else {
                        App.showAlert(Alert.AlertType.INFORMATION, "", "Ocorreu algum erro ao salvar a venda, tente novamente!");
                    }
                });
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                Platform.runLater(() -> App.showLoad(false));
            }
        }).start();
    }

    /**
     * Cancela a venda atual, após confirmação do usuário, e inicia uma nova.
     * Pagamentos TEF são desfeitos antes.
     *
     * @return true se a venda foi cancelada (pode sair da tela)
     */
    public boolean cancelarVenda() {
        ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Deseja realmente cancelar a venda atual e iniciar uma nova?", "Sim", "Não", "");
        // Declining, or closing the dialog, keeps the sale.
        if (showAlert == null || showAlert.getButtonData() != ButtonType.YES.getButtonData()) {
            return false;
        }
        try {
            // TEF payments are undone first; if any cannot be, the sale is kept.
            if (!semPagamentosRecebidosViaTEF() && !excluirPagamentos()) {
                return false;
            }
            // An order already known to the server is cancelled there first, and a refusal keeps
            // the sale; a local-only sale is just dropped.
            if (DadosPedidoEmAndamento.getCodPedido() > 0) {
                App.showLoad(true);
                String retorno = comNuv.putCancelarPedidoPDVIniciado(new JSONObject(), "Pedido Cancelado pelo usuário!", DadosPedidoEmAndamento.getCodPedido());
                JSONObject objRetorno = new JSONObject(retorno);
                App.showLoad(false);
                if (!objRetorno.getBoolean("sucesso")) {
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção", objRetorno.getString("mensagem"));
                    return false;
                }
                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", objRetorno.getString("mensagem"));
            } else {
                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso!", "Venda cancelada com sucesso");
            }
            novaVenda();
            return true;
        } catch (Exception ex) {
            App.showLoad(false);
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * Zera a venda em andamento e os pagamentos e abre a tela de vendas.
     */
    private void novaVenda() {
        // Clears the shared order state and the payments file before loading the sales screen.
        DadosPedidoEmAndamento.zerarVariaveisDaVendaEmAndamento();
        repositorio.resetarArquivoPagamentosAdicionados();
        try {
            App.setRoot("views/vendas/Vendas");
        } catch (IOException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Volta para a tela de produtos (vendas), mantendo a venda em andamento.
     *
     * @throws Exception
     */
    public void voltarEtapa() throws Exception {
        // Going back is blocked while TEF payments exist; otherwise the sale stays in the shared
        // state and the file.
        if (!semPagamentosRecebidosViaTEF()) {
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Não é possível voltar à etapa anterior com pagamentos recebidos via TEF!");
            return;
        }
        App.setRoot("views/vendas/Vendas");
    }

    /**
     * Finaliza a venda: valida os pagamentos, envia a venda ao servidor e
     * abre a tela de venda finalizada.
     *
     * @throws Exception
     */
    public void finalizarVenda() throws Exception {
        // Refreshes the screen and the shared totals before validating.
        recalcularPagamentos();
        JSONArray arrPagamentos = recuperarPagamentos();
        BigDecimal faltaReceber = valorTotalVenda().subtract(somarPagamentos(arrPagamentos, null));

        // Checks in order: at least one payment, nothing left to receive, and change no larger
        // than the cash given; e.g. total 100,00 with 30,00 cash and 80,00 other gives 10,00
        // change, allowed since cash is 30,00.
        if (arrPagamentos.isEmpty()) {
            App.showAlert(Alert.AlertType.INFORMATION, "", "Você deve informar no mínimo um pagamento!");
            return;
        }
        if (faltaReceber.compareTo(BigDecimal.ZERO) > 0) {
            App.showAlert(Alert.AlertType.INFORMATION, "", "Você ainda tem valores para receber!");
            return;
        }
        BigDecimal troco = faltaReceber.negate();
        if (troco.compareTo(somarPagamentosDaForma(arrPagamentos, "Dinheiro")) > 0) { // só o dinheiro pode gerar troco
            App.showAlert(Alert.AlertType.INFORMATION, "", "Valor do Pagamento não pode ser maior que o valor restante!");
            return;
        }

        App.showLoad(true);
        // Server calls run on a worker thread; concluirVenda clears the overlay on every path.
        new Thread(() -> concluirVenda(troco)).start();
    }

    private void concluirVenda(BigDecimal troco) {
        try {
            // An order started earlier is finished with a put on its code; otherwise a new sale is
            // posted.
            JSONObject objVenda = montarVenda(troco);
            String retorno;
            if (DadosPedidoEmAndamento.getCodPedido() > 0) {
                retorno = comNuv.putFinalizarPedidoPDVIniciado(objVenda, DadosPedidoEmAndamento.getCodPedido());
            } else {
                retorno = comNuv.postFinalizarVenda(objVenda);
            }
            JSONObject objRetorno = new JSONObject(retorno);

            if (!objRetorno.getBoolean("sucesso")) {
                String mensagem = objRetorno.getString("mensagem");
                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagem);
                });
                return;
            }

            // A newly posted sale takes the code returned in "cod_venda", used afterwards by the
            // invoice and print calls.
            if (DadosPedidoEmAndamento.getCodPedido() == 0) {
                DadosPedidoEmAndamento.setCodPedido(objRetorno.optInt("cod_venda", 0));
            }
            // Pending transactions of the partner not served by pagamentoStone are confirmed only
            // after the server accepted the sale.
            if (temPagamentoTEF(objVenda.getJSONArray("pagamentos")) && !DadosConfiguracoes.getParceiro().equalsIgnoreCase("Stone")) {
                finalizarTransacoesSitef(true);
            }
            // The order is flagged finished and invoice data reset before an automatic invoice may
            // be issued.
            DadosPedidoEmAndamento.setVendaFinalizada(true);
            DadosPedidoEmAndamento.zerarDadosNota();
            if (DadosConfiguracoes.isEmitir_auto()) {
                emitirNotaAutomaticamente();
            }

            Platform.runLater(() -> {
                App.showLoad(false);
                try {
                    App.setRoot("views/vendas/VendaFinalizada");
                } catch (IOException ex) {
                    new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            });
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            Platform.runLater(() -> {
                App.showLoad(false);
                App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Ocorreu algum erro ao finalizar a venda, tente novamente!");
            });
        }
    }

    /**
     * Monta a venda enviada ao servidor. O troco é descontado do dinheiro.
     */
    private JSONObject montarVenda(BigDecimal troco) throws Exception {
        JSONArray arrPagamentos = recuperarPagamentos();
        JSONArray arrPagamentosEnviar = new JSONArray();
        BigDecimal trocoRestante = troco;
        for (int i = 0; i < arrPagamentos.length(); i++) {
            // Each row is deep-copied through its JSON text so the file keeps the full cash
            // values.
            JSONObject pagamento = new JSONObject(arrPagamentos.getJSONObject(i).toString());
            // Change is taken from cash rows in order until used up: 50,00 cash with 20,00 change
            // is sent as 30,00, while "valor_recebido" still carries the full sum.
            if (trocoRestante.compareTo(BigDecimal.ZERO) > 0 && pagamento.optString("nome_forma_pgto").trim().equals("Dinheiro")) {
                BigDecimal valor = pagamento.getBigDecimal("valor");
                BigDecimal abatido = valor.min(trocoRestante);
                pagamento.put("valor", valor.subtract(abatido));
                trocoRestante = trocoRestante.subtract(abatido);
            }
            arrPagamentosEnviar.put(pagamento);
        }

        JSONObject objVenda = new JSONObject();
        objVenda.put("cod_cliente", DadosPedidoEmAndamento.getCodCliente());
        objVenda.put("cpf_cnpj", DadosPedidoEmAndamento.getCpf_cnpj() == null ? "" : Utils.removerCaracteresNaoNumericos(DadosPedidoEmAndamento.getCpf_cnpj()));
        objVenda.put("nome_cliente", DadosPedidoEmAndamento.getNome() == null ? "" : DadosPedidoEmAndamento.getNome());
        objVenda.put("cod_conveniado", DadosPedidoEmAndamento.getCodConveniado());
        objVenda.put("complemento", DadosPedidoEmAndamento.getComplementoPedido() == null ? "" : DadosPedidoEmAndamento.getComplementoPedido());
        objVenda.put("usuario_vendedor", DadosPedidoEmAndamento.getUsuarioVendedor() == null ? "" : DadosPedidoEmAndamento.getUsuarioVendedor());
        objVenda.put("email_vendedor", DadosPedidoEmAndamento.getEmailUsuarioVendedor() == null ? "" : DadosPedidoEmAndamento.getEmailUsuarioVendedor());
        objVenda.put("sub_total", DadosPedidoEmAndamento.getSubTotalSemDesconto());
        objVenda.put("desconto", DadosPedidoEmAndamento.getDesconto());
        objVenda.put("frete", DadosPedidoEmAndamento.getValorFrete());
        objVenda.put("valor_total", valorTotalVenda());
        objVenda.put("valor_recebido", somarPagamentos(arrPagamentos, null));
        objVenda.put("troco", troco);
        objVenda.put("recebimento_offline", recebimentoOffline);
        objVenda.put("produtos", DadosPedidoEmAndamento.getArrProdutosVenda() == null ? new JSONArray() : DadosPedidoEmAndamento.getArrProdutosVenda());
        objVenda.put("pagamentos", arrPagamentosEnviar);
        return objVenda;
    }

    /**
     * Emite a NFC-e da venda finalizada (configuração "emitir_auto") com os
     * primeiros valores de presença, finalidade e intermediador; imprime-a
     * quando "imprimir_auto" estiver ligado.
     */
    private void emitirNotaAutomaticamente() {
        try {
            // Fixed transport data for a sale without freight.
            JSONObject dadosTransporte = new JSONObject();
            dadosTransporte.put("mod_frete", 9); // sem frete
            dadosTransporte.put("cod_transportador", 0);
            dadosTransporte.put("cod_veiculo", 0);
            dadosTransporte.put("quantidade", 0);
            dadosTransporte.put("especie", "");
            dadosTransporte.put("marca", "");
            dadosTransporte.put("numeracao", "");
            dadosTransporte.put("pesso_liquido", BigDecimal.ZERO);
            dadosTransporte.put("pesso_bruto", BigDecimal.ZERO);
            dadosTransporte.put("lacres", "");

            // The customer is identified on the invoice when registered or when a document was
            // typed.
            boolean identificarCliente = DadosPedidoEmAndamento.getCodCliente() > 0
                    || (DadosPedidoEmAndamento.getCpf_cnpj() != null && !DadosPedidoEmAndamento.getCpf_cnpj().isBlank());

            JSONObject objEnviar = new JSONObject();
            objEnviar.put("cod_tipo_emissao", 1); // NFC-e
            objEnviar.put("cod_pedido", DadosPedidoEmAndamento.getCodPedido());
            // Presence, purpose and intermediary types use the first code of each list, or 0 when
            // a list is empty.
            objEnviar.put("cod_presenca", primeiroCod(DadosVendas.getArrId_presenca()));
            objEnviar.put("cod_final", primeiroCod(DadosVendas.getArrId_final()));
            objEnviar.put("identificar_cliente", identificarCliente);
            objEnviar.put("cod_tipo_intermediador", primeiroCod(DadosVendas.getArrId_intermediador()));
            objEnviar.put("cod_intermediador", 0);
            objEnviar.put("inf_cpl", DadosPedidoEmAndamento.getComplementoPedido() == null ? "" : DadosPedidoEmAndamento.getComplementoPedido());
            objEnviar.put("dados_transporte", dadosTransporte);

            String retornoNota = comNuv.postEmitirNota(objEnviar);
            // The answer is stored and the invoice flagged as issued whatever the answer says;
            // printing needs both a successful answer and automatic printing on.
            DadosPedidoEmAndamento.setRetornoNota(retornoNota);
            DadosPedidoEmAndamento.setNotaEmitida(true);

            if (new JSONObject(retornoNota).getBoolean("sucesso") && DadosConfiguracoes.isImprimir_auto()) {
                JSONObject resposta = new JSONObject(comNuv.getImprimirNota(1, DadosPedidoEmAndamento.getCodPedido()));
                if (resposta.getBoolean("sucesso")) {
                    new Utilitarios().imprimir80mm(resposta.getJSONArray("dados"), "Lumen Caixa - Nota Fiscal NFC-e");
                    DadosPedidoEmAndamento.setNotaImpressa(true);
                }
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    private int primeiroCod(JSONArray arrDados) {
        // A null or empty list gives 0, and so does a first entry without "cod".
        return arrDados == null || arrDados.isEmpty() ? 0 : arrDados.getJSONObject(0).optInt("cod", 0);
    }

}
