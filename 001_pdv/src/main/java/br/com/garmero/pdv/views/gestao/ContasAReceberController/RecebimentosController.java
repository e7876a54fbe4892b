/*
 * Drives the accounts-receivable payment screen. It reads totals from static DadosContas_A_Receber
 * state and lets the operator add payments through the popup shared with the sales flow, storing
 * each one in a local JSON file through RepositorioArquivos. After each change the table is
 * rebuilt from that file, calculaPagamentosRecebidos sums it, and calculaFaltaReceber derives the
 * remaining amount or change and refreshes the side labels. finalizar posts the stored payments
 * together with the open receivables and, on success, switches to the result screen and clears the
 * shared state. Many entry points run off the JavaFX thread, so control updates are queued with
 * Platform.runLater, and queued tasks run in submission order.
 */
package br.com.garmero.pdv.views.gestao.ContasAReceberController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.sitef.ActivateSitef;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.FiltrarDadosGestaoContas;
import br.com.garmero.pdv.DAO.SalvarDadosVenda;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.CapturaDados;
import br.com.garmero.pdv.utils.GerarPDF;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendasController.EXE.VendasPagamentoControllerEXE;
import br.com.garmero.pdv.views.vendasController.VendasAdicionarPagamentoController;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherits from RecebimentosPagamentoController the side-panel labels, shortcut buttons, table and
 * column getters used throughout, and receives initialize from the FXML loader.
 */
public class RecebimentosController extends RecebimentosPagamentoController implements Initializable {

    /**
     * Instance used to reach the add-payment popup's controls; the alert labels and row containers
     * are reached through static getters of the same class.
     */
    private VendasAdicionarPagamentoController popPagamentos = new VendasAdicionarPagamentoController();
    /**
     * Payment form an entry point wants preselected in the popup; it is looked up with indexOf in
     * the combo items, so it must equal an item text exactly or get(-1) throws.
     */
    private String item;
    /**
     * Becomes true in abrirModalPagamentos; until then the queued task in
     * exibeCamposNecessariosNoModalDePagamentos2 leaves the popup rows untouched.
     */
    private boolean pronto = false;
    /**
     * Working list of stored payment entries: validaSeJaTemPagamentosAdicionados loads it from the
     * file, new installments are appended to it, and the whole list is written back.
     */
    private JSONArray contasAReceberPagamentosAdicionados;
    /**
     * Wrapper object written to the payments file, with the list under the key
     * "pagamentosAdicionados".
     */
    private JSONObject pagamentosAdicionados;
    /**
     * The single payment being assembled from popup fields before gerarParcelas splits it into
     * installments.
     */
    private JSONObject pagAdd;
    private JSONObject retornoPagamentoTEF = new JSONObject();
    private JSONArray comprovantesPagamentoTEF = new JSONArray();

    private final FiltrarDadosGestaoContas filtrarContas = new FiltrarDadosGestaoContas();
    private final Utils util = new Utils();
    /**
     * Holds the value of CapturaDados.dataHoraAtualSegundos() taken when a payment is added; its
     * string form becomes the entry's "cod", which removal later parses back with
     * Integer.parseInt.
     */
    private static long idCod;
    /**
     * Set while a new cash amount is being merged with an existing cash entry, so the replaced
     * entries are removed after the merged one is written.
     */
    private boolean editando = false;
    /**
     * When true, the next add skips the cash merge once and clears the flag.
     */
    private boolean editandoDinheiro = false;
    /**
     * Cod of the first stored cash entry being replaced by a merged cash payment; 0 means none,
     * and it is reset to 0 after each successful add.
     */
    private int codEditando = 0;
    /**
     * Cod of a second stored cash entry found during a merge; it is removed only when greater than
     * 0.
     */
    private int codEditando2 = 0;
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();

    private final Utilitarios utilitario = new Utilitarios();
    private final CapturaDados capturaDados = new CapturaDados();
    private final SalvarDadosVenda persistirVenda = new SalvarDadosVenda();
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    private final GerarPDF geraPDF = new GerarPDF();
    private JSONObject receipt = new JSONObject();
    private JSONObject card = new JSONObject();
    private static String acquirerTransactionKey;
    private static String dataFiscalCanc;
    private static String horaFiscalCan;
    private static BigDecimal valorPgto;
    /**
     * Request body shared by every instance because it is static; finalizar fills its "pagamentos"
     * and "recebimentos" keys with put, so each call replaces the previous values before posting.
     */
    private static JSONObject contasEpagamentos = new JSONObject();
    /**
     * Latest thread started to rearrange popup rows; its id is compared with id_load to decide
     * whether a queued layout task still applies.
     */
    private static Thread mudouPag;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registers the top-bar shortcuts before the screen is filled.
        App.atalhosTopBar();
        abrirRecebimento();
    }

    public void abrirRecebimento() {
        // Labels, table and totals are refreshed first, then the shortcut buttons are matched to
        // the configured payment forms.
        repopulaTelaRecebimentos();
        validaBotoesFormasPagamento();
    }

    /**
     * The getters run inside the queued lambda, so the labels show whatever DadosContas_A_Receber
     * holds when the FX thread runs it, which can already include the recalculation below.
     * Afterwards the table is rebuilt from the stored file and the received and remaining totals
     * are recomputed. It always returns true, which removerPagamentoDaVendaViaCod passes on.
     */
    public boolean repopulaTelaRecebimentos() {
        Platform.runLater(() -> {
            // Parte do Label que exibe os Valores dos Pedidos
            getLabelValorTotalLateralValores().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getValorTotalContasAReceberCalculado()));
            getLabelDesconto().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getValorDescontoContasAReceberCalculado()));
            getLabelFaltaReceber().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getValorFaltaReceberContasAReceberCalculado()));
            getLabelValorRecebido().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getTotalPagamentosRecebidos()));
        });
        //Fim da exibição do labels
        adicionarPagamentosNaTabelaDePagamentosAdicionados();
        calculaPagamentosRecebidos();
        return true;
    }

    /**
     * Leaves the remaining-amount label alone because calculaFaltaReceber writes it itself,
     * showing a negative balance as positive change.
     */
    public void atualizarLateralValoresExcetoFaltaReceber() {
        Platform.runLater(() -> {
            // Parte do Label que exibe os Valores dos Pedidos
            getLabelValorTotalLateralValores().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getValorTotalContasAReceberCalculado()));
            getLabelDesconto().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getValorDescontoContasAReceberCalculado()));
            getLabelValorRecebido().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getTotalPagamentosRecebidos()));
        });
    }

    /**
     * Sums the "valor" of every stored entry; for example stored entries 50.00 and 30.50 give
     * 80.50, and an empty list sets the total to zero. Then the remaining amount is recomputed
     * from the new total. If reading fails, the error is logged, the previous totals stay as they
     * were, and true is still returned.
     */
    private boolean calculaPagamentosRecebidos() {
        try {
            // Starting at scale 2 keeps the sum at two decimals at least, since BigDecimal.add
            // keeps the larger scale of its operands.
            BigDecimal valoresRecebidos = new BigDecimal("0").setScale(2, RoundingMode.HALF_UP);
            JSONObject jsonObjectPagamentosAdicionados = repositorio.recuperandoPagamentosAdicionadosCR();
            JSONArray arrPagamentosAdicionados = jsonObjectPagamentosAdicionados.getJSONArray("pagamentosAdicionados");
            if (!arrPagamentosAdicionados.isEmpty()) {
                for (int i = 0; i < arrPagamentosAdicionados.length(); i++) {
                    JSONObject objPagamentos = arrPagamentosAdicionados.getJSONObject(i);
                    BigDecimal auxValorPagamentoAdicionado = objPagamentos.getBigDecimal("valor");
                    valoresRecebidos = valoresRecebidos.add(auxValorPagamentoAdicionado);
                }
                DadosContas_A_Receber.setTotalPagamentosRecebidos(valoresRecebidos);
            } else {
                DadosContas_A_Receber.setTotalPagamentosRecebidos(BigDecimal.ZERO);
            }
            calculaFaltaReceber();
        } catch (Exception ex) {
            // The log text is the exception followed by its stack trace, one frame per line, made
            // by putting a line break after each comma of Arrays.toString; the other catch blocks
            // here use the same format.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return true;
    }

    /**
     * Remaining = total due minus total received, stored back in DadosContas_A_Receber. For
     * example, a total of 100.00 with 120.00 received gives -20.00; the title label then reads
     * "Troco" and the amount label shows 20.00.
     */
    private void calculaFaltaReceber() {
        final BigDecimal auxValorTotal = DadosContas_A_Receber.getValorTotalContasAReceberCalculado();
        BigDecimal valorFaltaReceber = BigDecimal.ZERO;
        final BigDecimal valorRecebido = DadosContas_A_Receber.getTotalPagamentosRecebidos();
        valorFaltaReceber = valorFaltaReceber.add(auxValorTotal).subtract(valorRecebido);
        DadosContas_A_Receber.setValorFaltaReceberContasAReceberCalculado(valorFaltaReceber);

        Platform.runLater(() -> {
            //Ajustando, caso o valor venha negativo, converter em positivo e mudar o text dos labels, de Falta Receber Para Troco
            if (DadosContas_A_Receber.getValorFaltaReceberContasAReceberCalculado().compareTo(BigDecimal.ZERO) == -1) {
                getLabelTituloFaltaReceberOuTroco().setText("Troco");
                BigDecimal auxFaltaReceber = DadosContas_A_Receber.getValorFaltaReceberContasAReceberCalculado();
                auxFaltaReceber = auxFaltaReceber.negate();
                getLabelFaltaReceber().setText(Utils.formatarDinheiro(auxFaltaReceber));
            } else {
                getLabelFaltaReceber().setText(Utils.formatarDinheiro(DadosContas_A_Receber.getValorFaltaReceberContasAReceberCalculado()));
            }
        });
        //Fim da exibição dos labels
        atualizarLateralValoresExcetoFaltaReceber();
    }

    /**
     * Empties the stored payments file, so the next screen starts with no payments.
     */
    public void resetar() {
        repositorio.resetarArquivoPagamentosAdicionadosCR();
    }

    /**
     * Puts the stored payment list under "pagamentos" of the shared request body. A read error is
     * only logged, which leaves that key as it was from any earlier call.
     */
    public void adicionarArrPagamentosAdicionados() {
        //Recuperando os pagamentos do arquivo.json e salvando como JSONArray() => arr para serem persistidos na API
        try {
            DadosContas_A_Receber.getArrContasRecebimentoEmAndamento();
            JSONArray arrPagamentos = new JSONArray(repositorio.recuperandoPagamentosAdicionadosCR().getJSONArray("pagamentosAdicionados"));
            contasEpagamentos.put("pagamentos", arrPagamentos);
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Builds the request from stored payments plus the open receivables, and sends it only when
     * verificaSePodeFinalizar passes. On a successful response it opens the result screen with the
     * "recebidas" list, clears the receivable data and the counters of PedidosCompletoController,
     * and empties the payments file. Otherwise it shows the server message. Every path ends by
     * hiding the loading indicator, and UI work is queued so the method can run on a worker
     * thread.
     */
    public void finalizar() {
        System.out.println("entrou no finalizar--182: ");
        //Adicionar Pagamentos Recebidos no objeto contasEpagamentos
        adicionarArrPagamentosAdicionados();
        System.out.println("contasEpagamentos: " + contasEpagamentos);
        //Adicionando array de contas a receber na chave recebimentos do objeto JSON enviado a API
        contasEpagamentos.put("recebimentos", DadosContas_A_Receber.getArrContasRecebimentoEmAndamento());
        System.out.println("--157 contasEpagamentos: " + contasEpagamentos);
        if (verificaSePodeFinalizar()) {
            System.out.println("permitiu finalizar");
            try {
                // Blocking post of the shared body; the reply is parsed as a JSON object.
                String retorno = comNuv.postGestaoPagarContasReceberPDV(contasEpagamentos);
                System.out.println("retorno: " + retorno);
                JSONObject resposta = new JSONObject(retorno);
                // "mensagem" is read before "sucesso" is checked, so a reply without it throws and
                // is handled by the catch below.
                String mensagem = resposta.getString("mensagem");
                boolean sucesso = resposta.getBoolean("sucesso");
                if (sucesso) {
                    Platform.runLater(() -> {
                        App.showLoad(false);
                    });
                    JSONArray recebidas = resposta.getJSONArray("recebidas");
                    // The result screen is loaded before the shared data is cleared, so it gets
                    // the server's "recebidas" array rather than local state.
                    abrirRecebimentoRealizado(recebidas);
                    DadosContas_A_Receber.zerarDadosContasAReceber();
                    //ZERANDO FALTA RECEBER
                    PedidosCompletoController.setCont(0);
                    PedidosCompletoController.setValorRestanteLabel(BigDecimal.ZERO);
                    //ZERANDO O ARQUIVO DE PAGAMENTOS ADICIONADOS
                    resetar();
                } else {
                    Platform.runLater(() -> {
                        App.showLoad(false);
                        App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
                    });
                }
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    App.showLoad(false);
                });
                // gravaErro is used here, unlike the calculation helpers, which log with
                // gravaErroSemOpcaoDeEnviarEmail.
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        } else {
            Platform.runLater(() -> {
                App.showLoad(false);
            });

        }
        Platform.runLater(() -> {
            App.showLoad(false);
        });
    }

    /**
     * Finishing needs at least one stored payment and a received total exactly equal to the total
     * due; compareTo ignores scale, so 150.0 and 150.00 match. For example, with 150.00 due,
     * 149.99 received gives "still to receive" and 150.01 gives the "greater than remaining"
     * alert, and both return false. The received total is the one stored by the last
     * calculaPagamentosRecebidos, not a fresh sum of the file.
     */
    public boolean verificaSePodeFinalizar() {
        if (validaSeJaTemPagamentosAdicionados()) {
            final BigDecimal valorJaPago = DadosContas_A_Receber.getTotalPagamentosRecebidos();
            System.out.println("valorJaPago.compareTo(DadosContas_A_Receber.getValorTotalContasAReceberCalculado()): " + valorJaPago.compareTo(DadosContas_A_Receber.getValorTotalContasAReceberCalculado()));
            if (valorJaPago.compareTo(DadosContas_A_Receber.getValorTotalContasAReceberCalculado()) == -1) {
                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "", "Você ainda tem valores para receber!");
                });
                return false;
            } else if (valorJaPago.compareTo(DadosContas_A_Receber.getValorTotalContasAReceberCalculado()) == 1) {
                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "", "Valor do Pagamento não pode ser maior que o valor restante!");
                });
                return false;
            }
        } else {
            Platform.runLater(() -> {
                App.showLoad(false);
                App.showAlert(Alert.AlertType.INFORMATION, "", "Você deve informar no mínimo um pagamento!");
            });
            return false;
        }
        return true;
    }

    /**
     * setRoot swaps the scene to the result view first; the "recebidas" array is then passed
     * through recebidas on a newly created RecebimentosPagamentoRealizadoController. A load
     * failure is only logged, and the current screen stays.
     */
    public void abrirRecebimentoRealizado(JSONArray recebidas) {
            try {
                App.setRoot("views/gestao/ContasAReceber/RecebimentosPagamentoRealizado");
                new RecebimentosPagamentoRealizadoController().recebidas(recebidas);
            } catch (IOException ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
    }

    /**
     * Each alert helper sets the label text and shows the label only when the message is not
     * blank, so passing "" both clears and hides it.
     */
    public void alertaFormaPagamento(String mensagem) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getLabelAlertaFormaPagamento().setText(mensagem);
            VendasAdicionarPagamentoController.getLabelAlertaFormaPagamento().setVisible(!mensagem.isBlank());
        });
    }

    /**
     * The value alert also changes height, 20 when shown and 5 when hidden, so the hidden label
     * takes almost no space.
     */
    public void alertaValor(String mensagem) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getLabelAlertaValor().setText(mensagem);
            VendasAdicionarPagamentoController.getLabelAlertaValor().setVisible(!mensagem.isBlank());
            VendasAdicionarPagamentoController.getLabelAlertaValor().setPrefHeight(mensagem.isBlank() ? 5 : 20);
        });
    }

    public void alertaDataPrimeiraParcela(String mensagem) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getLabelAlertaDataPrimeiraParcela().setText(mensagem);
            VendasAdicionarPagamentoController.getLabelAlertaDataPrimeiraParcela().setVisible(!mensagem.isBlank());
        });
    }

    public void alertaParcelas(String mensagem) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getLabelAlertaParcelas().setText(mensagem);
            VendasAdicionarPagamentoController.getLabelAlertaParcelas().setVisible(!mensagem.isBlank());
        });
    }

    public void alertaAgencia(String mensagem) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getLabelAlertaAgencia().setText(mensagem);
            VendasAdicionarPagamentoController.getLabelAlertaAgencia().setVisible(!mensagem.isBlank());
        });
    }

    public void alertaBandeira(String mensagem) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getLabelAlertaBandeira().setText(mensagem);
            VendasAdicionarPagamentoController.getLabelAlertaBandeira().setVisible(!mensagem.isBlank());
        });
    }

    /**
     * Hides all six popup alerts by passing blank messages, before a new validation round sets
     * only the ones that fail.
     */
    public void resetarAlertasAdicionarPagamentos() {
        alertaAgencia("");
        alertaBandeira("");
        alertaDataPrimeiraParcela("");
        alertaFormaPagamento("");
        alertaParcelas("");
        alertaValor("");
    }

    /**
     * Hidden rows get zero width, height and bottom margin so the VBox closes the gap. Every call
     * installs a new 1 to 18 installment factory starting at 1, so any earlier installment choice
     * is lost whenever the row is toggled.
     */
    public void linhaParcelas(boolean exibir) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getHboxParcelas().setVisible(exibir);
            VendasAdicionarPagamentoController.getHboxParcelas().setPrefWidth(exibir ? 400 : 0);
            VendasAdicionarPagamentoController.getHboxParcelas().setPrefHeight(exibir ? 60 : 0);
            Insets marginlinhaParcelas = new Insets(0, 0, exibir ? 5 : 0, 0);
            VBox.setMargin(VendasAdicionarPagamentoController.getHboxParcelas(), marginlinhaParcelas);
            // Valor mínimo, valor máximo, valor inicial
            SpinnerValueFactory<Integer> spinner = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 18, 1);
            VendasAdicionarPagamentoController.getSpinnerParcelas().setValueFactory(spinner);
        });
    }

    /**
     * The bank box changes only size and visibility; unlike the other rows, its VBox margin is
     * left unchanged.
     */
    public void linhaBanco(boolean exibir) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getVboxBanco().setVisible(exibir);
            VendasAdicionarPagamentoController.getVboxBanco().setPrefWidth(exibir ? 400 : 0);
            VendasAdicionarPagamentoController.getVboxBanco().setPrefHeight(exibir ? 50 : 0);
        });
    }

    public void linhaAgencia(boolean exibir) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getHboxAgenciaContaIdentificador().setVisible(exibir);
            VendasAdicionarPagamentoController.getHboxAgenciaContaIdentificador().setPrefWidth(exibir ? 400 : 0);
            VendasAdicionarPagamentoController.getHboxAgenciaContaIdentificador().setPrefHeight(exibir ? 60 : 0);
            Insets marginlinhaAgencia = new Insets(0, 0, exibir ? 5 : 0, 0);
            VBox.setMargin(VendasAdicionarPagamentoController.getHboxAgenciaContaIdentificador(), marginlinhaAgencia);
        });
    }

    public void linhaBandeira(boolean exibir) {
        Platform.runLater(() -> {
            VendasAdicionarPagamentoController.getHboxBandeiraAutenticacao().setVisible(exibir);
            VendasAdicionarPagamentoController.getHboxBandeiraAutenticacao().setPrefWidth(exibir ? 400 : 0);
            VendasAdicionarPagamentoController.getHboxBandeiraAutenticacao().setPrefHeight(exibir ? 60 : 0);
            Insets marginlinhaBandeira = new Insets(0, 0, exibir ? 5 : 0, 0);
            VBox.setMargin(VendasAdicionarPagamentoController.getHboxBandeiraAutenticacao(), marginlinhaBandeira);
        });
    }

    /**
     * Flags in order: installments, bank, agency/account, brand/authentication. Each row is
     * updated in its own queued task.
     */
    public void exibirCamposPopPagamentos(boolean parcelas, boolean banco, boolean agencia, boolean bandeira) {
        linhaParcelas(parcelas);
        linhaBanco(banco);
        linhaAgencia(agencia);
        linhaBandeira(bandeira);
    }

    /**
     * Shows the popup and queues the refill of the three combos; callers queue their own selection
     * afterwards, which then runs after the items exist. It always returns true, so callers' if
     * blocks always run.
     */
    public boolean abrirAdicionarPagamento() {
        PopUpController.showPopUpVendasAdicionarPagamento();
        System.out.println("abrirAdicionarPagamento::");
        formasPgamento();//Popular o Select de Formas de Pagamentos
        bancos();//Popular o Select de bancos
        bandeiras();//Popular o Select de Formas de bandeiras
        resetarAlertasAdicionarPagamentos();
        return true;
    }

    /**
     * Queues the reset of every popup field, then selects item and sets pronto before starting the
     * task that shows the rows for that form.
     */
    public void abrirModalPagamentos() {
        if (zerarVariaveisDialogPagamentos()) {
            popPagamentos.getTextFieldValor().requestFocus();
            popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));
            pronto = true;
            exibeCamposNecessariosNoModalDePagamentos(); //Exibir campos necessários quando for necessario
        }
    }

    //Zerar todos os campos do popup
    public boolean zerarVariaveisDialogPagamentos() {
        Platform.runLater(() -> {
            popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(0));//Setando o select para selecionar "Selecione" como primeira opção
            popPagamentos.getComboBoxBandeira().setValue(popPagamentos.getComboBoxBandeira().getItems().get(0));//Setando o select para selecionar "Selecione" como primeira opção
            popPagamentos.getTextFieldAutenticacao().setText("");//Zerando o text outros
            popPagamentos.getDatePickerDataPrimeiraParcela().setValue(null);
            popPagamentos.getComboBoxBanco().setValue(popPagamentos.getComboBoxBanco().getItems().get(0));//Setando o select para selecionar "Selecione" como primeira opção
            popPagamentos.getTextFieldAgencia().setText("");//Zerando o text outros
            popPagamentos.getTextFieldContaIdentificador().setText("");//Zerando o text outros
            popPagamentos.getComboBoxFormaPagamento().requestFocus();
        });
        return true;
    }

    /**
     * Same reset without touching the payment form or value, so changing the form in the popup
     * keeps the amount typed.
     */
    public boolean zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgto() {
        Platform.runLater(() -> {
            popPagamentos.getComboBoxBandeira().setValue(popPagamentos.getComboBoxBandeira().getItems().get(0));//Setando o select para selecionar "Selecione" como primeira opção
            popPagamentos.getTextFieldAutenticacao().setText("");//Zerando o text outros
            popPagamentos.getDatePickerDataPrimeiraParcela().setValue(null);
            popPagamentos.getComboBoxBanco().setValue(popPagamentos.getComboBoxBanco().getItems().get(0));//Setando o select para selecionar "Selecione" como primeira opção
            popPagamentos.getTextFieldAgencia().setText("");//Zerando o text outros
            popPagamentos.getTextFieldContaIdentificador().setText("");//Zerando o text outros
        });
        return true;
    }

    /**
     * Keeps brand and authentication so a card-like form retains them. These controls are changed
     * directly, without Platform.runLater.
     */
    public boolean zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBandeiraAutenticacao() {
        popPagamentos.getDatePickerDataPrimeiraParcela().setValue(null);
        popPagamentos.getComboBoxBanco().setValue(popPagamentos.getComboBoxBanco().getItems().get(0));//Setando o select para selecionar "Selecione" como primeira opção
        popPagamentos.getTextFieldAgencia().setText("");//Zerando o text outros
        popPagamentos.getTextFieldContaIdentificador().setText("");//Zerando o text outros
        return true;
    }

    /**
     * Keeps bank, agency and account, resetting only brand, authentication and first-installment
     * date; like the method above, it is not queued.
     */
    public boolean zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBancoAgenciaConta() {
        popPagamentos.getComboBoxBandeira().setValue(popPagamentos.getComboBoxBandeira().getItems().get(0));//Setando o select para selecionar "Selecione" como primeira opção
        popPagamentos.getTextFieldAutenticacao().setText("");//Zerando o text outros
        popPagamentos.getDatePickerDataPrimeiraParcela().setValue(null);
        return true;
    }

    /**
     * Rebuilds the payment-form combo as "Selecione" followed by every "nome" in
     * getArrFormas_pgto, in array order, and selects the placeholder. An empty list leaves only
     * "Selecione". The method returns true before the queued rebuild runs.
     */
    public boolean formasPgamento() {
        Platform.runLater(() -> {
            //Lista de Formas de Pagamento de acordo com DadosContas_A_Receber
            ComboBox comboBoxModel = popPagamentos.getComboBoxFormaPagamento();
            comboBoxModel.getItems().clear();
            comboBoxModel.getItems().add("Selecione");
            JSONArray arrFormasPagamento = DadosContas_A_Receber.getArrFormas_pgto();

            for (int i = 0; i < arrFormasPagamento.length(); i++) {
                JSONObject pagamentos = arrFormasPagamento.getJSONObject(i);
                String forma_pgto = pagamentos.getString("nome");
                comboBoxModel.getItems().add(forma_pgto);
            }
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    /**
     * Same pattern for banks: the placeholder first, then each "nome" from getArrBancos;
     * createPagamento later maps the chosen name back to its "banco" code.
     */
    public boolean bancos() {
        Platform.runLater(() -> {
            //Lista de bancos de acordo com DadosContas_A_Receber
            ComboBox comboBoxModelBancos = popPagamentos.getComboBoxBanco();
            comboBoxModelBancos.getItems().clear();
            comboBoxModelBancos.getItems().add("Selecione");
            JSONArray arrBancos = DadosContas_A_Receber.getArrBancos();

            for (int i = 0; i < arrBancos.length(); i++) {
                JSONObject bancos = arrBancos.getJSONObject(i);
                String banco = bancos.getString("nome");
                comboBoxModelBancos.getItems().add(banco);
            }
            comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        });
        return true;
    }

    /**
     * Same pattern for card brands taken from getArrBandeiras; the chosen name is turned into a
     * code through recuperaCodBandeira when the payment is built.
     */
    public boolean bandeiras() {
        //Lista de bandeiras de acordo com DadosContas_A_Receber
        Platform.runLater(() -> {
            ComboBox comboBoxModelBandeiras = popPagamentos.getComboBoxBandeira();
            comboBoxModelBandeiras.getItems().clear();
            comboBoxModelBandeiras.getItems().add("Selecione");
            JSONArray arrBandeiras = DadosContas_A_Receber.getArrBandeiras();

            for (int i = 0; i < arrBandeiras.length(); i++) {
                JSONObject bandeiras = arrBandeiras.getJSONObject(i);
                String bandeira = bandeiras.getString("nome");
                comboBoxModelBandeiras.getItems().add(bandeira);
            }
            comboBoxModelBandeiras.setValue(comboBoxModelBandeiras.getItems().get(0));
        });
        return true;
    }

    /**
     * Cash starts with an empty value field so the operator types the amount tendered, while the
     * other shortcuts prefill the remaining amount.
     */
    public void adicionarPagamentoDinheiro() {
        if (abrirAdicionarPagamento()) {
            item = "Dinheiro";
            Platform.runLater(() -> {
                popPagamentos.getComboBoxFormaPagamento()
                        .setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));
                popPagamentos.getTextFieldValor().setText("");
                popPagamentos.getTextFieldValor().requestFocus();
            });
        }
    }

    public void adicionarPagamentoPIX() {
        if (abrirAdicionarPagamento()) {
            item = "Pagamento Instantâneo (PIX)";
            Platform.runLater(() -> {
                popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));
                // The title reads "Troco" only when more than the due amount was received; then
                // nothing is left to charge and 0,00 is offered, otherwise the formatted remaining
                // amount is copied from the label.
                if (getLabelTituloFaltaReceberOuTroco().getText().equals("Troco")) {
                    popPagamentos.getTextFieldValor().setText("0,00");
                } else {
                    popPagamentos.getTextFieldValor().setText(getLabelFaltaReceber().getText());
                }
                popPagamentos.getTextFieldValor().requestFocus();
            });
        }

    }

    /**
     * Here only the combo selection and the value text are queued; the focus request and the
     * "Troco" check run directly on the calling thread.
     */
    public void adicionarPagamentoCartaoDebito() {
        if (abrirAdicionarPagamento()) {
            item = "Cartão de Débito";
            Platform.runLater(() -> popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item))));
            popPagamentos.getTextFieldValor().requestFocus();
            if (getLabelTituloFaltaReceberOuTroco().getText().equals("Troco")) {
                Platform.runLater(() -> popPagamentos.getTextFieldValor().setText("0,00"));
            } else {
                Platform.runLater(() -> popPagamentos.getTextFieldValor().setText(getLabelFaltaReceber().getText()));
            }
        }
    }

    public void adicionarPagamentoCartaoCredito() {
        if (abrirAdicionarPagamento()) {
            item = "Cartão de Crédito";
            Platform.runLater(() -> {
                popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));
                if (getLabelTituloFaltaReceberOuTroco().getText().equals("Troco")) {
                    popPagamentos.getTextFieldValor().setText("0,00");
                } else {
                    popPagamentos.getTextFieldValor().setText(getLabelFaltaReceber().getText());
                }
                popPagamentos.getTextFieldValor().requestFocus();
            });
        }
    }

    public void adicionarPagamentoCrediario() {
        if (abrirAdicionarPagamento()) {
            item = "Crediário";
            Platform.runLater(() -> {
                popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));
                if (getLabelTituloFaltaReceberOuTroco().getText().equals("Troco")) {
                    popPagamentos.getTextFieldValor().setText("0,00");
                } else {
                    popPagamentos.getTextFieldValor().setText(getLabelFaltaReceber().getText());
                }

                popPagamentos.getTextFieldValor().requestFocus();
            });
        }
    }

    /**
     * item is the placeholder, so the combo stays on "Selecione" with every optional row hidden,
     * and the operator picks the form inside the popup.
     */
    public void adicionarPagamentoOutro() {
        if (abrirAdicionarPagamento()) {
            item = "Selecione";
            Platform.runLater(() -> {
                popPagamentos.getComboBoxFormaPagamento()
                        .setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));

                //Parte Código de baixo Exibe o Valor correto da falta de pagar ou troco, ao add os pagamentos
                if (getLabelTituloFaltaReceberOuTroco().getText().equals("Troco")) {
                    popPagamentos.getTextFieldValor().setText("0,00");
                } else {
                    popPagamentos.getTextFieldValor().setText(getLabelFaltaReceber().getText());
                }
                exibirCamposPopPagamentos(false, false, false, false);
                popPagamentos.getTextFieldValor().requestFocus();
            });
        }
    }

    /**
     * Hides and disables the four shortcut buttons; validaBotoesFormasPagamento queues this first,
     * so its later tasks turn back on only the matching ones.
     */
    public void removerBotoes() {
        Platform.runLater(() -> {
            getButtonDinheiro().setVisible(false);
            getButtonDinheiro().setDisable(true);
            getButtonCredito().setVisible(false);
            getButtonCredito().setDisable(true);
            getButtonPix().setVisible(false);
            getButtonPix().setDisable(true);
            getButtonDebito().setVisible(false);
            getButtonDebito().setDisable(true);
        });
    }

    /**
     * Enables a shortcut only when a configured form name matches its text exactly; for example,
     * forms [Dinheiro, Cheque] show only the cash button, and Cheque stays reachable through the
     * generic button. With no configured forms, the generic button is also hidden and disabled.
     */
    public void validaBotoesFormasPagamento() {
        this.removerBotoes();
        JSONArray arrFormasPagamento = DadosContas_A_Receber.getArrFormas_pgto();

        System.out.println("arrFormasPagamento: " + arrFormasPagamento);

        if (arrFormasPagamento.length() > 0) {

            for (int i = 0; i < arrFormasPagamento.length(); i++) {
                JSONObject pagamentos = arrFormasPagamento.getJSONObject(i);
                String forma_pgto = pagamentos.getString("nome");

                System.out.println("forma_pgto.length(): " + pagamentos.length());
                System.out.println("forma_pgto: " + forma_pgto);
                System.out.println();
                System.out.println();
                System.out.println();

                if (forma_pgto.equals("Dinheiro")) {
                    Platform.runLater(() -> {
                        getButtonDinheiro().setVisible(true);
                        getButtonDinheiro().setDisable(false);
                    });
                }
                if (forma_pgto.equals("Pagamento Instantâneo (PIX)")) {
                    Platform.runLater(() -> {
                        getButtonPix().setVisible(true);
                        getButtonPix().setDisable(false);
                    });
                }
                if (forma_pgto.equals("Cartão de Débito")) {
                    Platform.runLater(() -> {
                        getButtonDebito().setVisible(true);
                        getButtonDebito().setDisable(false);
                    });

                }
                if (forma_pgto.equals("Cartão de Crédito")) {
                    Platform.runLater(() -> {
                        getButtonCredito().setVisible(true);
                        getButtonCredito().setDisable(false);
                    });
                }
            }
        } else {
            System.out.println("--2116 ENTROU NO ELSE");
            Platform.runLater(() -> {
                getButtonDinheiro().setVisible(false);
                getButtonDinheiro().setDisable(true);
                getButtonCredito().setVisible(false);
                getButtonCredito().setDisable(true);
                getButtonPix().setVisible(false);
                getButtonPix().setDisable(true);
                getButtonDebito().setVisible(false);
                getButtonDebito().setDisable(true);
                getButtonOutro().setVisible(false);
                getButtonOutro().setDisable(true);
            });
        }
    }

    /**
     * Id of the latest layout thread, read by its queued task; it is set to 0 before each new
     * thread and to that thread's id after start.
     */
    private static long id_load = 0;

    public void exibeCamposNecessariosNoModalDePagamentos() {
        id_load = 0;
        // The thread only queues exibeCamposNecessariosNoModalDePagamentos2 on the FX thread; the
        // id check there decides whether the queued work applies.
        mudouPag = new Thread() {
            @Override
            public void run() {
                exibeCamposNecessariosNoModalDePagamentos2();
            }
        };
        mudouPag.start();
        id_load = mudouPag.getId();
    }

    /**
     * The queued task acts only when id_load equals the id of the thread in mudouPag; while
     * id_load is still 0, the task interrupts that thread and does nothing. Once pronto is set, it
     * shows the rows the selected form needs: bank data and installments for Boleto Bancario,
     * installments for Crediário, brand for cards and vouchers, and none for the rest. Forms not
     * listed change nothing.
     */
    public void exibeCamposNecessariosNoModalDePagamentos2() {
        Platform.runLater(() -> {
        popPagamentos.getLabelCreditoCliente().setVisible(false);//Ocultar Crédito do Cliente
        if (id_load != mudouPag.getId()) {
            mudouPag.interrupt();
        } else if (pronto) {
            String formaSelecionada = "";
            formaSelecionada = popPagamentos.getComboBoxFormaPagamento().getValue();
            switch (formaSelecionada) {
                case "Selecione" -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgto();
                    exibirCamposPopPagamentos(false, false, false, false);
                }
                case "Dinheiro" -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgto();
                    exibirCamposPopPagamentos(false, false, false, false);
                }
                // Boleto and Crediário select their own name again through item, which keeps the
                // field in step with the selection.
                case "Boleto Bancario" -> {
                    item = formaSelecionada;
                    popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));
                    exibirCamposPopPagamentos(true, true, true, false);//Exibir/ocultar  tela parcelar
                }
                case "Transferência bancária, Carteira Digital", "Depósito Bancário", "Cheque", "Pagamento Instantâneo (PIX)" -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBancoAgenciaConta();
                    exibirCamposPopPagamentos(false, false, false, false);//Exibir/ocultar  tela parcelar
                }
                case "Cartão de Débito", "Cartão de Crédito", "Vale Combustível", "Vale Presente", "Vale Refeição", "Vale Alimentação" -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBandeiraAutenticacao();
                    exibirCamposPopPagamentos(false, false, false, true);
                }
                case "Crediário" -> {
                    item = formaSelecionada;
                    popPagamentos.getComboBoxFormaPagamento().setValue(popPagamentos.getComboBoxFormaPagamento().getItems().get(popPagamentos.getComboBoxFormaPagamento().getItems().indexOf(item)));
                    exibirCamposPopPagamentos(true, false, false, false);//Exibir/ocultar  tela parcelar
                }
            }
        }
        });
    }

    /**
     * Runs when the operator picks a form in the popup. It prefills the value with the remaining
     * amount, or clears it when change is due, resets the fields the new form does not use, shows
     * its rows, and sets the popup height: 173 with no extra rows, 238 with the brand row, 288
     * with bank and agency rows.
     */
    public void alterarFormaDePagamento(String formaSelecionada) {
        System.out.println("formaSelecionada: " + formaSelecionada);

        popPagamentos.getLabelCreditoCliente().setVisible(false);

        // The zero margin is applied now and again inside the placeholder and cash tasks.
        Insets marginFormaPagamento = new Insets(0, 0, 0, 0);
        VBox.setMargin(popPagamentos.getHboxFormaPagamentoValor(), marginFormaPagamento);

        Platform.runLater(() -> {
            if (getLabelTituloFaltaReceberOuTroco().getText().equals("Troco")) {
                popPagamentos.getTextFieldValor().setText("");
            } else {
                popPagamentos.getTextFieldValor().setText(getLabelFaltaReceber().getText());
            }

        });
        switch (formaSelecionada) {
            case "Selecione" -> {
                Platform.runLater(() -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgto();
                    exibirCamposPopPagamentos(false, false, false, false);
                    PopUpController.getPopUpStage().setHeight(173.0);
                    VBox.setMargin(popPagamentos.getHboxFormaPagamentoValor(), marginFormaPagamento);
                });
            }
            case "Dinheiro" -> {
                Platform.runLater(() -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgto();
                    exibirCamposPopPagamentos(false, false, false, false);
                    PopUpController.getPopUpStage().setHeight(173.0);
                    VBox.setMargin(popPagamentos.getHboxFormaPagamentoValor(), marginFormaPagamento);
                    // Queued after the prefill task above, so for cash the value field ends up
                    // empty.
                    popPagamentos.getTextFieldValor().setText("");
                });
            }
            case "Transferência bancária, Carteira Digital", "Depósito Bancário", "Cheque" -> {
                Platform.runLater(() -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBancoAgenciaConta();
                    exibirCamposPopPagamentos(false, true, true, false);
                    PopUpController.getPopUpStage().setHeight(288.0);
                });
            }
            case "Pagamento Instantâneo (PIX)" -> {
                Platform.runLater(() -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBancoAgenciaConta();
                    exibirCamposPopPagamentos(false, false, false, false);
                    PopUpController.getPopUpStage().setHeight(173.0);
                });
            }
            case "Cartão de Crédito" -> {
                // For credit cards the reset runs immediately, while for debit and vouchers it is
                // queued; in both cases only the row layout and height are queued.
                zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBandeiraAutenticacao();
                Platform.runLater(() -> {
                    exibirCamposPopPagamentos(false, false, false, true);
                    PopUpController.getPopUpStage().setHeight(238.0);
                });
            }
            case "Cartão de Débito", "Vale Presente", "Vale Combustível", "Vale Refeição", "Vale Alimentação" -> {
                Platform.runLater(() -> {
                    zerarVariaveisDialogPagamentosEntreTrocasDeFormaPgtoMantendoBandeiraAutenticacao();
                });
                Platform.runLater(() -> {
                    exibirCamposPopPagamentos(false, false, false, true);
                    PopUpController.getPopUpStage().setHeight(238.0);
                });

            }
        }
    }

    /**
     * Loads the stored list into contasAReceberPagamentosAdicionados and returns whether it has
     * entries. pagamentosAdicionados is reset to a placeholder key here, which
     * adicionarPagamentoCompleto replaces with the real list before writing. A read failure is
     * logged and counts as no payments.
     */
    public boolean validaSeJaTemPagamentosAdicionados() {
        try {
            pagamentosAdicionados = new JSONObject();
            pagamentosAdicionados.put("pagamentosAdicionados", "");
            JSONObject objPagamentosAdicionados = repositorio.recuperandoPagamentosAdicionadosCR();
            contasAReceberPagamentosAdicionados = objPagamentosAdicionados.getJSONArray("pagamentosAdicionados");
            return contasAReceberPagamentosAdicionados.length() > 0;
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return false;
    }

    /**
     * The work runs on a new thread so FutureTask.get can wait for the FX read without freezing
     * the UI. A blank field becomes "0", which fails the greater-than-zero check. Validation
     * happens here so the loading indicator is shown only for valid input.
     */
    public void iniciarPagamento() throws IOException {
        // o valor é lido no thread do JavaFX, depois que Salvar o formatou no campo (ler durante o setText pode dar "")
        FutureTask<String> leituraDoValor = new FutureTask<>(() -> popPagamentos.getTextFieldValor().getText().trim());
        Platform.runLater(leituraDoValor);
        Thread threadAddPagamentos = new Thread(() -> {
            resetarAlertasAdicionarPagamentos();
            String textoValor;
            try {
                // Blocks until the FX thread has run the queued read; if the wait is interrupted
                // or the read fails, the add is abandoned with no message.
                textoValor = leituraDoValor.get();
            } catch (InterruptedException | ExecutionException ex) {
                return;
            }
            String campoValor = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(textoValor.equals("") ? "0" : textoValor);
            BigDecimal valor = new BigDecimal(campoValor).setScale(2, RoundingMode.HALF_UP);
            String formaPgto = popPagamentos.getComboBoxFormaPagamento().getValue();
            System.out.println("DadosConfiguracoes.isTEF() : " + DadosConfiguracoes.isTEF());
            // validacoesIniciaisPagamentos returns true when something failed, so the negation
            // means every check passed.
            if (!validacoesIniciaisPagamentos(campoValor, valor, formaPgto)) {
                Platform.runLater(() -> App.showLoad(true));
                JSONObject objRetornoAddPag = adicionarPagamentoCompleto();
                System.out.println("objRetornoAddPag: " + objRetornoAddPag);
                // An alert appears only for a failed result that carries a message; validation
                // failures return a blank message because their alerts are already shown in the
                // popup.
                if (!objRetornoAddPag.getBoolean("sucesso") && !objRetornoAddPag.getString("mensagem").isBlank()) {
                    Platform.runLater(() -> App.showAlert(Alert.AlertType.WARNING, "Atenção", objRetornoAddPag.getString("mensagem")));
                }
                Platform.runLater(() -> App.showLoad(false));
            }
        });
        threadAddPagamentos.start();
    }

    /**
     * Builds one payment from the popup fields, merges it with any stored cash entry when the new
     * one is cash, and splits it into installments. It appends the installments to the stored list
     * and writes the file, then refreshes table and totals, closes the popup once enough is
     * received, and removes the replaced cash entries. The result holds "sucesso" and "mensagem",
     * plus "erro" with the trace when an exception occurs.
     */
    public JSONObject adicionarPagamentoCompleto() {
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("sucesso", false);
        objRetorno.put("mensagem", "");
        try {
            // Clears the abort flag in ActivateSitef before a new payment is built.
            ActivateSitef.setPagamentoAbortado(false);
            pagamentosAdicionados = new JSONObject();
            contasAReceberPagamentosAdicionados = new JSONArray();
            pagAdd = new JSONObject();
            String dataAtual = "";
            String dataSelecionada = "";
            String data = "";
            // The new payment's cod comes from the current time as given by CapturaDados.
            idCod = new CapturaDados().dataHoraAtualSegundos();
            String cod = idCod + "";
            boolean tef = false;
            System.out.println("tef : " + tef);
            boolean problema = false;
            String codigoDaBandeira = "";
            String bandeira = "";
            String autenticacao = "";
            DadosConfiguracoes.getParceiro();
            int parcelas = 1;
            String acquirerTransactionKey = "";
            BigDecimal valorAtualDinheiro = BigDecimal.ZERO;
            //Informações do componentes gráficos
            String formaPgto;
            BigDecimal pagamento = BigDecimal.ZERO;
            String banco = "";
            String agencia = "";
            String contaIdentificador = "";
            String campoValor = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(popPagamentos.getTextFieldValor().getText().trim());
            // Rounded half-up to cents; for example 10.005 becomes 10.01.
            BigDecimal valor = new BigDecimal(campoValor).setScale(2, RoundingMode.HALF_UP);
            System.out.println("VendasAdicionarPagamentoController.getComboBoxFormaPagamento().getValue(): " + popPagamentos.getComboBoxFormaPagamento().getValue());
            formaPgto = popPagamentos.getComboBoxFormaPagamento().getValue();
            pagamento = valor;

            // Validation repeats on the same value; failure returns sucesso false with a blank
            // message, since the popup alerts already explain it.
            if (validacoesIniciaisPagamentos(campoValor, valor, formaPgto)) {
                return objRetorno;
            }

            // LocalDate.toString gives yyyy-MM-dd, which is 10 characters for four-digit years;
            // that is what the length check below expects.
            dataSelecionada = popPagamentos.getDatePickerDataPrimeiraParcela().getValue() == null ? "" : popPagamentos.getDatePickerDataPrimeiraParcela().getValue().toString();
            //Parte para manupulação em informações que precisará ser diferente dos demais tipos de pagamentos apenas nos tipos informados pelo código abaixo
            if (formaPgto.equals("Boleto Bancario") || formaPgto.equals("Crediário")) {
                dataAtual = capturaDados.obterData().toString();
                parcelas = Integer.parseInt(popPagamentos.getSpinnerParcelas().getValue().toString());
                if (dataSelecionada.equals("") || dataSelecionada.length() != 10) {
                    Platform.runLater(() -> App.showLoad(false));
                    alertaDataPrimeiraParcela("Informe uma data válida");
                    return objRetorno;
                }
                if (capturaDados.compararDatas(dataSelecionada, dataAtual) == -1) {
                    Platform.runLater(() -> App.showLoad(false));
                    alertaDataPrimeiraParcela("A data da 1ª parcela não pode ser inferior a data atual");
                    return objRetorno;
                }
                data = dataSelecionada;
            }
            bandeira = popPagamentos.getComboBoxBandeira().getValue();
            //Caso o pagamento seja em cartão e não seja tef, é obrigat. a inf. da bandeira.
            if (formaPgto.equals("Cartão de Crédito") || formaPgto.equals("Cartão de Débito") || formaPgto.equals("Vale Alimentação") || formaPgto.equals("Vale Refeição") || formaPgto.equals("Vale Presente") || formaPgto.equals("Vale Combustível")) {
                if (bandeira.equals("Selecione") && !tef) {
                    Platform.runLater(() -> App.showLoad(false));
                    alertaBandeira("Informe a bandeira do cartão!");
                    return objRetorno;
                }
            }

            //Verifica Origem do Pagamento (tef ou outro pagamento integrado)
            switch (formaPgto) {
                case "Crédito Cliente" ->
                    tef = false;//Não passa pelo tef e nem por pagamento integrado, logo deve entrar como separado
                case "Cheque" ->
                    tef = false;
                case "Depósito Bancário" ->
                    tef = false;
                case "Transferência bancária, Carteira Digital" ->
                    tef = false;
                case "Pagamento Instantâneo (PIX)" -> {
                    if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Stone")) {
                        tef = false;
                    }
                }
                case "Crediário" ->
                    tef = false;
            }
            // With stored payments and a new cash amount, each stored cash entry's value is added
            // to the new amount and its cod remembered for removal. For example, stored cash 20.00
            // plus new cash 30.00 writes a single 50.00 entry, and the 20.00 entry is removed
            // afterwards. A first match goes to codEditando, later ones to codEditando2, and
            // valorAtualDinheiro keeps the last match's value.
            if (validaSeJaTemPagamentosAdicionados()) {
                if (editandoDinheiro) {
                    editandoDinheiro = false;
                } else {
                    if (formaPgto.equals("Dinheiro")) {//Verificando se no caso este Já existe e foi inserido Dinheiro pela primeira vez
                        JSONObject jsonObjectPagamentosAdicionados = repositorio.recuperandoPagamentosAdicionadosCR();
                        JSONArray arrPagamentosAdicionados = jsonObjectPagamentosAdicionados.getJSONArray("pagamentosAdicionados");
                        if (arrPagamentosAdicionados != null) {
                            for (int i = 0; i < arrPagamentosAdicionados.length(); i++) {//Looping para validar se já existe algum pagamento Dinheiro
                                JSONObject pagtos = arrPagamentosAdicionados.getJSONObject(i);//Pegando o pagamento da posição do For
                                String nomeFormaPagamento = pagtos.getString("nome_forma_pgto").trim();
                                if (nomeFormaPagamento.equals("Dinheiro")) {
                                    valorAtualDinheiro = pagtos.getBigDecimal("valor");
                                    calculaPagamentosRecebidos();
                                    pagamento = pagamento.add(valorAtualDinheiro);
                                    String codi = pagtos.getString("cod");
                                    if (!editando) {
                                        codEditando = Integer.parseInt(codi);
                                        editando = true;
                                    } else {
                                        codEditando2 = Integer.parseInt(codi);
                                    }
                                }
                            }
                        }

                    }
                }
            } else {
                // No stored payments: start a new list so only this payment's installments are
                // written.
                pagamentosAdicionados = new JSONObject();
                contasAReceberPagamentosAdicionados = new JSONArray();
            }

            BigDecimal valorAdd = pagamento;
            autenticacao = popPagamentos.getTextFieldAutenticacao().getText();
            dataSelecionada = popPagamentos.getDatePickerDataPrimeiraParcela().getValue() == null ? "" : popPagamentos.getDatePickerDataPrimeiraParcela().getValue().toString();
            int totalNumberOfPayments = parcelas;
            banco = popPagamentos.getComboBoxBanco().getValue();
            agencia = popPagamentos.getTextFieldAgencia().getText();
            contaIdentificador = popPagamentos.getTextFieldContaIdentificador().getText();
            // Form and brand names are turned into codes through FiltrarDadosGestaoContas; an
            // empty brand code leaves "bandeira" empty.
            int codForma_pgto = filtrarContas.recuperaCodFormaPagamento(formaPgto);

            if (codigoDaBandeira.isEmpty()) {//Verificando se não é um pagamento diretamente pela tef e já possui o codigo da bandeira
                String codBandeira = filtrarContas.recuperaCodBandeira(bandeira);
                if (!codBandeira.equals("")) {
                    codigoDaBandeira = codBandeira;
                }
            }

            String codigoDoBanco = "";
            JSONArray arrBancos = DadosContas_A_Receber.getArrBancos();
            // The bank name is matched against getArrBancos and its "banco" code kept; the last
            // match wins, and no match or the placeholder leaves it empty.
            for (int i = 0; i < arrBancos.length(); i++) {//Código do banco selecionado
                if (arrBancos.getJSONObject(i).getString("nome").equals(banco)) {
                    codigoDoBanco = arrBancos.getJSONObject(i).getString("banco");
                }
            }

            pagAdd.put("cod", cod);
            pagAdd.put("forma_pgto", codForma_pgto);
            pagAdd.put("nome_forma_pgto", formaPgto);
            pagAdd.put("valor", valorAdd);
            pagAdd.put("data", data);
            // Installment period is fixed at 30; the same 30 goes to gerarParcelas below.
            pagAdd.put("cod_periodicidade", 30);
            pagAdd.put("bandeira", codigoDaBandeira);
            pagAdd.put("autenticacao", autenticacao);
            pagAdd.put("banco", codigoDoBanco);
            pagAdd.put("agencia", agencia);
            pagAdd.put("conta", contaIdentificador);
            pagAdd.put("problema", problema);
            pagAdd.put("qtd_parcelas", parcelas);
            pagAdd.put("acquirerTransactionKey", acquirerTransactionKey);
            pagAdd.put("tef", tef);
            pagAdd.put("objRetornoPagamentoTEF", retornoPagamentoTEF);
            // integrado is 1 for TEF payments and 2 for every other origin.
            pagAdd.put("integrado", tef ? 1 : 2);

            boolean parcelaUnica = true;
            if (parcelas > 1) {
                parcelaUnica = false;
            }

            VendasPagamentoControllerEXE vpcEXE = new VendasPagamentoControllerEXE();
            // gerarParcelas runs again for the loop bound and for every element. Indexing a new
            // result each time relies on it returning the same list for the same pagAdd.
            for (int w = 0; w < vpcEXE.gerarParcelas(pagAdd, 30, parcelaUnica).length(); w++) {
                JSONObject parcelasGeradas = vpcEXE.gerarParcelas(pagAdd, 30, parcelaUnica).getJSONObject(w);
                contasAReceberPagamentosAdicionados.put(parcelasGeradas);
            }

            //Pega o array Preenchido das parcelas e escreve ele no arquivo de pagamentos Adicionados
            System.out.println("this.contasAReceberPagamentosAdicionados: " + contasAReceberPagamentosAdicionados);
            // Writes the whole list, earlier entries plus the new installments, under
            // "pagamentosAdicionados", replacing the placeholder set during validation.
            repositorio.definindoPagamentosCR(pagamentosAdicionados.put("pagamentosAdicionados", contasAReceberPagamentosAdicionados));
            objRetorno.put("sucesso", true);

            // Rebuilding the table also recomputes totals, so the comparison below sees the new
            // payment. This worker thread pauses one second before reading them.
            if (adicionarPagamentosNaTabelaDePagamentosAdicionados()) {
                Thread.sleep(1000);
                System.out.println("DadosContas_A_Receber.getTotalPagamentosRecebidos(): " + DadosContas_A_Receber.getTotalPagamentosRecebidos());
                System.out.println("valorAtualDinheiro: " + valorAtualDinheiro);
                // A replaced cash entry is still stored at this point, so its value is subtracted
                // from the received total. For example, with 100.00 due and nothing stored, adding
                // 40.00 gives received 40.00 against remaining 60.00, and the popup stays open.
                // Adding 100.00 instead gives 100.00 against 0.00, and the popup closes.
                final BigDecimal valorJaPago = DadosContas_A_Receber.getTotalPagamentosRecebidos().subtract(valorAtualDinheiro);
                System.out.println("valorJaPago: " + valorJaPago);
                System.out.println("SalvarVendaEmAndamento.getValorTotalComDesconto(): " + DadosContas_A_Receber.getValorFaltaReceberContasAReceberCalculado());
                if (valorJaPago.compareTo(DadosContas_A_Receber.getValorFaltaReceberContasAReceberCalculado()) == -1) {
                    calculaPagamentosRecebidos();
                } else {
                    System.out.println("ENTROU NO FECHAR POP DE PAGAMENTOS");
                    fecharPagamentos();
                }
                // The merged cash entry is already written, so the entries it replaced can now be
                // removed by cod before the screen is refreshed.
                if (editando) {
                    removerPagamentoDaVendaViaCod(codEditando);
                    if (codEditando2 > 0) {
                        removerPagamentoDaVendaViaCod(codEditando2);
                    }
                    editando = false;
                }
                repopulaTelaRecebimentos();
                zerarVariaveisDialogPagamentos();
                codEditando = 0;
                codEditando2 = 0;
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            objRetorno.put("sucesso", false);
            objRetorno.put("erro", "Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return objRetorno;
        }
        //FIM DA ADIÇÃO DE PAGAMENTOS
        Platform.runLater(() -> getTableViewRecebimentos().requestFocus());
        System.out.println("objRetorno: " + objRetorno);
        return objRetorno;
    }

    /**
     * The field reset is queued before the close, so the popup is cleared before it disappears.
     */
    private void fecharPagamentos() {
        zerarVariaveisDialogPagamentos();
        Platform.runLater(() -> PopUpController.fecharPopUp());
    }

    /**
     * The table is rebuilt only when the repository reports the entry removed; the screen is
     * refreshed either way, and the result is always true.
     */
    public boolean removerPagamentoDaVendaViaCod(int cod) {
        if (repositorio.removerPagamentoDaCR(cod)) {
            adicionarPagamentosNaTabelaDePagamentosAdicionados();
        }
        return repopulaTelaRecebimentos();
    }

    /**
     * Returns true when any check failed, setting one alert per problem. A zero value with the
     * placeholder form, for example, sets both the value and form alerts. When both value checks
     * fail, the second message replaces the first.
     */
    private boolean validacoesIniciaisPagamentos(String campoValor, BigDecimal valor, String formaPgto) {
        int auxValidacoes = 0;
        if (campoValor.equals("")) {
            alertaValor("Informe 1º um valor maior que '0'.");
            auxValidacoes++;
        }
        if (valor.compareTo(BigDecimal.ZERO) <= 0) {
            alertaValor("O valor do pagamento não pode ser menor ou igual a '0'.");
            auxValidacoes++;
        }
        if (formaPgto.equals("Selecione")) {
            alertaFormaPagamento("Selecione uma Forma de Pagamento Primeiro!");
            auxValidacoes++;
        }
        return auxValidacoes > 0;
    }

    /**
     * Clears and rebuilds columns and rows on the FX thread, then reads the stored file on the
     * calling thread and queues one row-adding task per entry. Because these tasks are queued
     * after the clearing task, the table ends up holding only the current file contents. It
     * returns the result of calculaPagamentosRecebidos, and false only if reading the file throws.
     */
    public boolean adicionarPagamentosNaTabelaDePagamentosAdicionados() {
        try {
            Platform.runLater(() -> {
                //Limpando as tableCell
                getTableViewRecebimentos().getColumns().clear();
                getTableViewRecebimentos().getItems().clear();
                //Adicionando as colunas na tabela
                java.util.List<TableColumn<JSONObject, ?>> colunas = java.util.List.of(getC1FormaPagamento(), getC2Data(), getC3Valor(), getC4Bandeira());
                getTableViewRecebimentos().getColumns().addAll(colunas);
                //Ajustando o tamanho das colunas proporcionalmente à largura da tabela
                double larguraTable = getTableViewRecebimentos().getWidth() - 10;
                System.out.println("larguraTable: " + larguraTable);
                getTableViewRecebimentos().getColumns().get(0).setPrefWidth(larguraTable * 0.28);
                getTableViewRecebimentos().getColumns().get(1).setPrefWidth(larguraTable * 0.2);
                getTableViewRecebimentos().getColumns().get(2).setPrefWidth(larguraTable * 0.26);
                getTableViewRecebimentos().getColumns().get(3).setPrefWidth(larguraTable * 0.26);

                getC1FormaPagamento().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("nome_forma_pgto")));
                getC2Data().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarData(cellData.getValue().getString("data"))));
                getC3Valor().setCellValueFactory(cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().getBigDecimal("valor"))));
                // A brand still equal to the placeholder text is shown as an empty cell.
                getC4Bandeira().setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("bandeira").equalsIgnoreCase("Selecione") ? "" : cellData.getValue().getString("bandeira")));
                getC1FormaPagamento().setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
                getC2Data().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                getC3Valor().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
                getC4Bandeira().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");

            });

            JSONObject jsonObjectPagamentosAdicionados = repositorio.recuperandoPagamentosAdicionadosCR();
            JSONArray arrPagamentosAdicionados = jsonObjectPagamentosAdicionados.getJSONArray("pagamentosAdicionados");
            System.out.println("arrPagamentosAdicionados::" + arrPagamentosAdicionados);
            if (!arrPagamentosAdicionados.isEmpty()) {//Caso haja pagamentos adicionados, adicionar na table para confirmação do usuário
                comprovantesPagamentoTEF = new JSONArray();
                String authorisationCode = "";
                int contAauthorisationCode = 0;
                String auxAauthorisationCode = "";
                try {

                    for (int i = 0; i < arrPagamentosAdicionados.length(); i++) {
                        JSONObject pagtos = arrPagamentosAdicionados.getJSONObject(i);//Pegando o pagamento da posição do For
                        System.out.println("pagtos " + pagtos);
                        String codBandeira = pagtos.getString("bandeira");
                        // Each queued task swaps the stored brand code for its name through
                        // recuperaNomeBandeira on the in-memory object and adds it as a row; the
                        // file keeps the code.
                        Platform.runLater(() -> {
                            String bandeira = filtrarContas.recuperaNomeBandeira(codBandeira);
                            pagtos.put("bandeira", bandeira);
                            System.out.println("pagtos depois do PUT: " + pagtos);
                            getTableViewRecebimentos().getItems().add(pagtos);
                        });
                        boolean tef = pagtos.optBoolean("tef", false);
                        String formaDePagamento = pagtos.getString("nome_forma_pgto").trim();
                        String codPagtoAtual = pagtos.getString("cod");
                    }

                } catch (IllegalArgumentException ex) {
                    new RepositorioArquivos().gravaErro("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }

            }

            // Recomputes received and remaining totals from the same file the table was built
            // from.
            return calculaPagamentosRecebidos();
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\n" + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

}
