/*
 * Connects the CliSiTef payment library to the JavaFX point-of-sale screens. The constructor
 * creates the CliSiTef object with this instance as its listener and shares it with PaySitef, and
 * ativarPinpad configures the connection and writes a message on the pinpad. CliSiTef then calls
 * clisitefEvent again and again with a command code and a field id. Each call reads the input
 * bytes, may open a pop-up and wait for the operator, and writes the reply held in the instance
 * field in to the output buffer. Most state is static: open-pop-up counters, shared labels, stages
 * and the abort flag. Pop-up handlers on the JavaFX thread reset the counters that the waiting
 * loops on the callback thread poll.
 */
package br.com.garmero.pdv.AutoTEF.sitef;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosReimpressaoSITEF;
import br.com.garmero.pdv.utils.GeraQRCode;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.gestao.ListarVendasController.EXE.DetalhesVendasEXE;
import br.com.garmero.pdv.views.vendasController.EXE.VendasPagamentoControllerEXE;
import br.com.softwareexpress.sitef.CliSiTef;
import br.com.softwareexpress.sitef.ICliSiTefListener;

import com.google.zxing.WriterException;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ICliSiTefListener so that CliSiTef can route every prompt, menu and message through
 * clisitefEvent. Static fields are shared by all instances, and creating a new instance replaces
 * the static clisitef and fieldsReceived.
 */
public class ActivateSitef implements ICliSiTefListener {

    private static int tipoParcelamento; // 0 - Loja; 1 - Adm
    /**
     * Starts at 1 and is only overwritten by the field-505 handler in clisitefEvent, which stores
     * the number the operator picked from the 2 to 18 list.
     */
    private static int numeroParcelas = 1;
    /**
     * Compared against 122 in commands 1 and 3 of clisitefEvent. It is only read and written
     * through getFormaPgto and setFormaPgto.
     */
    private static int formaPgto;
    private final String enderecoSiTef;
    private final String codigoLoja;
    private final String numeroTerminal;
    private final String parametrosAdicionais;
    /**
     * Only stored and read through getInputAtual and setInputAtual, and printed for field 505.
     */
    private static String inputAtual;
    /**
     * Text of the previous callback, kept so that command 22 can skip a pop-up when the prior
     * message already reported an installment problem.
     */
    private String inputAnterior;
    /**
     * Filled by command 0 with the value CliSiTef returns for each field id. A repeated field id
     * overwrites the earlier value.
     */
    private static java.util.Hashtable<Integer, java.lang.String> fieldsReceived;
    /**
     * Reply buffer for CliSiTef. Pop-up handlers on the JavaFX thread write it, and clisitefEvent
     * appends it to output. It is reset to "0" after most commands.
     */
    private String in;
    static CliSiTef clisitef;
    private static String selectedOption = "0"; // Variável para armazenar a última opção selecionada
    /**
     * Base64 image text from GeraQRCode. It is assigned only when generation succeeds, so a
     * failure leaves the previous value, which starts as an empty string.
     */
    private static String qrCodePIX = "";
    /**
     * Full text of the item chosen in the reprint pop-up, for example "2:Cielo". Field 516
     * compares it exactly, prefix included.
     */
    private static String credenciadora = "";
    /**
     * Counts open option, input and CMD22 pop-ups. While it is above zero, exibirPopOpcoes and
     * exibirPopInput only poll and open nothing. Each confirm handler sets it back to 0 instead of
     * decrementing it.
     */
    private static int selectedOptionControl = 0; // Quantidade de pop-ups de entrada abertos
    private static int qtdPOPCMD22 = 0; // Quantidade de pop-ups de mensagens CMD22 abertos
    private static int qtdPOPReimpressao = 0; // Quantidade de pop-ups de reimpressão abertos
    private static Label avisoLabel = new Label("Informações"); // Label para exibição de avisos
    private static Label avisoLabelMensagens = new Label("Informações"); // Label para exibição de mensagens
    private static Label avisoLabelMensagensCMD22 = new Label("Informações"); // Label para exibição de mensagens
    private static Label tituloLabelPopOpcoes = new Label(""); // Label para exibição de mensagens
    private static Label tituloLabelPopReimpressao = new Label(""); // Label para exibição de mensagens
    private static Label labelDadosReimpressao = new Label(""); // Label para exibição de mensagens
    private static Stage popUpStage;
    private static Stage popUpStageReimpressao; // Variável para o pop-up de reimpressão
    private static Stage popUpStageMensagem; // Variável para o pop-up de mensagens
    private static Stage popUpStageMensagemCMD22; // Variável para o pop-up de mensagens CMD22
    /**
     * Set to true by field 5013, by the QR-code Cancel button and by cancelarPagamento. Only
     * setPagamentoAbortado can set it back to false. While it is true, every clisitefEvent call
     * returns -2.
     */
    private static boolean pagamentoAbortado = false;
    private static JSONObject objRetorno = new JSONObject();

    /**
     * Keeps the connection parameters for ativarPinpad. Because clisitef and fieldsReceived are
     * static, the most recent instance becomes the listener for every static helper and for
     * PaySitef.
     */
    public ActivateSitef(String enderecoSiTef, String codigoLoja, String numeroTerminal, String parametrosAdicionais) {
        this.enderecoSiTef = enderecoSiTef;
        this.codigoLoja = codigoLoja;
        this.numeroTerminal = numeroTerminal;
        this.parametrosAdicionais = parametrosAdicionais;
        inputAnterior = "";

        ActivateSitef.clisitef = new CliSiTef(this);
        PaySitef.setClisitef(clisitef);
        ActivateSitef.fieldsReceived = new Hashtable<Integer, String>();
        this.setIn("0");
    }

    public int ativarPinpad(String mensagemVisor) {
        // A configure result other than 0 skips the pinpad step and is returned unchanged.
        int result = clisitef.configure(this.enderecoSiTef, this.codigoLoja, this.numeroTerminal, this.parametrosAdicionais);
        System.out.println("result start: " + result);

        if (result == 0) {

            // Set message on PinPad
            try {
                // With configure returning 0 and no pinpad present, the method returns 14. If the
                // pinpad call throws, the error is logged and the method still returns 0 from
                // configure.
                if (clisitef.pinpad.isPresent()) {
                    clisitef.pinpad.setDisplayMessage(mensagemVisor, true);
                } else {
                    System.out.println("PinPad not found");
                    result = 14;
                }
            } catch (Exception e) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + e + "\nRastro do Erro: " + Arrays.toString(e.getStackTrace()).replace(", ", ", \n"));
            }
        }

        return result;
    }

    /**
     * Calls finishTransaction with confirmation false, using the given receipt number, date and
     * time. Its result is only printed, and the method returns nothing.
     */
    public static void abortaTransacoesPendentes(String numeroCupomFiscal, String dataFiscal, String horarioFiscal) {
        boolean confirmaTransacao = false;
        int finishTransaction = clisitef.finishTransaction(confirmaTransacao, numeroCupomFiscal, dataFiscal, horarioFiscal);
        System.out.println("finishTransaction: " + finishTransaction);
    }

    public int setMensagemVisorPinpar(String visorPinpad) {
        // Returns the status code from the pinpad call unchanged.
        return clisitef.pinpad.setDisplayMessage(visorPinpad, true);
    }

    /**
     * Exceptions from the pinpad check reach the caller.
     */
    public static boolean isPinpadConectado() throws Exception {
        return clisitef.pinpad.isPresent();
    }

    int auxTeste = 0;

    /**
     * Essa funcao eh chamada pela DLL para fornecer as funcoes da aplicacao
     */
    @Override
    public int clisitefEvent(int command, int fieldId, int minLength, int maxLength, byte[] input, StringBuffer output) {
        int result = 0;
        System.out.println("Cmd = " + command + "; TipoCampo = " + fieldId + "; min = " + minLength + "; max = " + maxLength + "; input = [" + new String(input) + "]");
        String retInput = new String(input);
        System.out.println("selectedOptionControl: " + ActivateSitef.selectedOptionControl);
        System.out.println("s: " + this.getIn());

        // Fields 121 and 122 are copied to DetalhesVendasEXE for every command, before the switch.
        if (fieldId == 121) {
            System.out.println("new String(input):  " + new String(input));
            DetalhesVendasEXE.setArrImpressaoCliente(new String(input));
        }
        if (fieldId == 122) {
            System.out.println("new String2(input):  " + new String(input));
            DetalhesVendasEXE.setArrImpressaoEstabelecimento(new String(input));
        }

        // The switch still runs after the abort check. A command that also appends, such as 4,
        // therefore leaves "-1" followed by its own reply in output.
        if (ActivateSitef.isPagamentoAbortado()) {
            System.out.println("isPagamentoAbortadoResult: " + result);
            result = -2;
            output.append("-1");
        }
        switch (command) {
            case 0: {
                // Stores the delivered field and clears the reply, without writing to output.
                ActivateSitef.fieldsReceived.put(fieldId, retInput);
                this.setIn("0");
                break;
            }
            case 1:
            case 3: {
                updateAvisoLabelMensagens(retInput);
                // For payment type 122, a task that sleeps 2 seconds is queued whenever the
                // message asks for the pinpad QR code to be read. The sleep runs on the JavaFX
                // thread, so the UI pauses for that time.
                if (ActivateSitef.getFormaPgto() == 122) {
                    Platform.runLater(() -> {
                        if (retInput.contains("Solicite a leitura do QR Code no pinpad utilizando o Smartphone")) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        }
                    });
                }
                break;
            }
            case 4: {
                // The same text is queued as the title of both the option pop-up and the reprint
                // pop-up. The reply is whatever in currently holds.
                updateTituloPopOptions(retInput);
                updateTituloPopReimpressao(retInput);
                System.out.println("ENTROU NO CMD4");
                output.append(this.getIn());
                break;
            }
            case 11: {
                updateAvisoLabelMensagens("");
                break;
            }
            // The empty blocks for 19, 21, 29, 31, 32 and 33 fall through to case 35, so these
            // commands get the same menu handling.
            case 19: {
            }
            case 21: {
            }
            case 29: {
            }
            case 31: {
            }
            case 32: {
            }
            case 33: {
            }
            case 35: { // Menus de opções separadas por ';'
                // Menus containing any of these fragments are answered with option "1" and no
                // pop-up is shown.
                if (retInput.contains("Magnetico") || retInput.contains("Cancelamento") || retInput.contains("1:CREDITO;2:PRIVATE LABEL") || retInput.contains("1:Magnetico/Chip;2:Digitado;") || retInput.contains("1:VISA ELECTRON;2:CONSULTA CDC;3:AGRO CUSTEI") || retInput.contains("1:A Vista;2:Pagamento CDC;3:Pre-Data") || retInput.contains("1:Cartao de Debito;2:SIPAG")) {
                    this.setIn("1");
                } else {
                    if ((!retInput.contains("1:Rede") && !retInput.contains("Todos")) || ActivateSitef.qtdPOPReimpressao != 0) {
                        exibirPopOpcoes(retInput);

                    } else {
                        System.out.println("ENTROU NO EXIBIR POP");

                        exibirPopReipressao(retInput);
                    }

                }
                // The option pop-up blocks until it is confirmed, so its choice is sent here. The
                // reprint pop-up is only scheduled, so this line sends the value in held before it
                // opened. The operator's choice is left in in and credenciadora for later
                // callbacks.
                output.append(this.getIn());
                break;
            }
            case 20: {
                // Field 5013 is always answered "Sim" and also raises the abort flag, so later
                // callbacks return -2.
                if (fieldId == 5013) {
                    output.append("Sim");
                    ActivateSitef.pagamentoAbortado = true;
                } else {
                    output.append(this.getIn());
                }
                break;
            }
            case 22: {
                System.out.println("retInput.contains(\"Homologacao CliSiTef\"): " + retInput.contains("Homologacao CliSiTef"));
                // The message pop-up opens only when no option or CMD22 pop-up is open and one of
                // these holds: the text has "Excede Parcelas" but neither "Operacao Cancelada" nor
                // "Homologacao CliSiTef", and the previous text mentioned no installment error; or
                // the text reports an operation not allowed, a transaction missing from the log,
                // or an invalid refund.
                if (ActivateSitef.selectedOptionControl == 0 && ActivateSitef.qtdPOPCMD22 == 0 && ((!retInput.contains("Operacao Cancelada") && !retInput.contains("Homologacao CliSiTef") && retInput.contains("Excede Parcelas") && !inputAnterior.contains("Numero de Parcelas Invalido") && !inputAnterior.contains("Excede Parcelas")) || retInput.contains("Operacao nao permitida") || retInput.contains("Transacao nao encontrada na log") || retInput.contains("Estorno invalido"))) {
                    exibirPopCMD22(retInput);
                }
                // Command 22 only resets the reply and writes nothing to output.
                this.setIn("0");
                break;
            }
            case 30: {
                // Cancellation date formatted as ddMMyyyy with every non-digit removed. Field 515
                // uses it when CliSiTef asks for DDMMAAAA.
                String dataFiscal = Utils.removerCaracteresNaoNumericos(Utils.formatarData(VendasPagamentoControllerEXE.getDataFiscalCanc(), "ddMMyyyy"));
                System.out.println("dataFiscal: " + dataFiscal);
                System.out.println("fieldId: " + fieldId);
                switch (fieldId) {
                    case 505: { //Forneça o número de parcelas
                        System.out.println("retInput 505: " + retInput);
                        updateTituloPopOptions("Forneca o numero de parcelas");
                        // Both title updates are queued in order, so the label ends up showing
                        // retInput.
                        updateTituloPopOptions(retInput);
                        System.out.println("inputAtual: " + inputAtual);
                        System.out.println("qtdPOPCMD22: " + qtdPOPCMD22);
                        if (qtdPOPCMD22 == 0) {
                            // Offers "2: Parcelas" to "18: Parcelas" and blocks until confirmed.
                            // Choosing " 5: Parcelas" leaves in as "5", which becomes
                            // numeroParcelas. If a CMD22 pop-up is open, neither step runs and the
                            // current in is sent.
                            exibirPopOpcoes(getNumeroParcelasFromUser());
                            setNumeroParcelas(Integer.parseInt(this.getIn())); //Informa o numero de parcelas para o recebimento
                        }
                        break;
                    }
                    case 514: {
                        // Free-text pop-up limited to the maxLength given by CliSiTef.
                        exibirPopInput(retInput, maxLength);
                        break;
                    }
                    case 515: {
                        // A prompt containing DDMMAAAA gets the full digit-only date; any other
                        // prompt gets the day and month only, using the ddMM pattern.
                        if (retInput.contains("DDMMAAAA")) {
                            this.setIn(dataFiscal);
                        } else {
                            this.setIn(Utils.removerCaracteresNaoNumericos(Utils.formatarData(VendasPagamentoControllerEXE.getDataFiscalCanc(), "ddMM")));
                            System.out.println("dataFiscal DDMM: " + dataFiscal);
                        }
                        break;
                    }
                    case 516: {
                        System.out.println("credenciadora: " + credenciadora);

                        // For the "2:Cielo" choice only the last 6 characters of the key are sent,
                        // so "123456789012" becomes "789012". Any other choice sends the whole
                        // key.
                        if (credenciadora.equals("2:Cielo")) {
                            this.setIn(VendasPagamentoControllerEXE.getAcquirerTransactionKey().substring(VendasPagamentoControllerEXE.getAcquirerTransactionKey().length() - 6, VendasPagamentoControllerEXE.getAcquirerTransactionKey().length()));
                        } else {
                            System.out.println("VendasPagamentoControllerEXE.getAcquirerTransactionKey: " + VendasPagamentoControllerEXE.getAcquirerTransactionKey());

                            this.setIn(VendasPagamentoControllerEXE.getAcquirerTransactionKey());
                        }
                        break;
                    }
                    case 1190: {
                        // The printReceipts result is written straight to output, and in is then
                        // reset. The check below skips 1190 so this reply is not appended twice.
                        this.setIn(PaySitef.printReceipts(1190));
                        output.append(this.getIn());
                        this.setIn("0");
                        break;
                    }
                    default: {
                        this.setIn("0");
                        break;
                    }
                }
                if (fieldId != 1190) {
                    output.append(this.getIn());
                }
                break;
            }
            case 34: {
                switch (fieldId) {
                    // Both confirmation prompts are answered "0".
                    case 130: //Confirmar dados digitados?
                    case 504: //Confirma processamento para cancelamento?
                        this.setIn("0");
                        break;
                    case 146: //Informe o valor a ser cancelado
                    case 601: //Validar o valor da transacao original?
                        // Both value prompts are answered with the payment value as formatted by
                        // Utils.formatarDuasCasasSimples.
                        System.out.println("VendasPagamentoControllerEXE.getValorPgto(): " + VendasPagamentoControllerEXE.getValorPgto());
                        this.setIn(Utils.formatarDuasCasasSimples(VendasPagamentoControllerEXE.getValorPgto()));
                        break;
                    default:
                        this.setIn("0");
                        break;
                }
                output.append(this.getIn());
                break;
            }
            case 50: {
                // Only field 584 carries QR-code text. The image window is scheduled on the JavaFX
                // thread, and this call returns without waiting for it.
                if (fieldId == 584) {
                    try {
                        qrCodePIX = GeraQRCode.gerarImagemQRCodeLogoGarmero(retInput);
                    } catch (WriterException | IOException ex) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                    Platform.runLater(() -> {
                        showPopImagemQRCodePIX(qrCodePIX, "");
                    });
                }
                break;
            }
            case 51: {
                Platform.runLater(() -> {
                    // Closes the most recent QR-code window, which is the one stored in
                    // popUpStage.
                    popUpStage.close();
                });
                break;
            }
            case 52: {
                // Field 4128 text goes to avisoLabel, the label placed in the QR-code window.
                if (fieldId == 4128) {
                    String aviso = retInput;
                    Platform.runLater(() -> {
                        updateAvisoLabel(aviso);
                    });
                }
                break;
            }
            default: {
                // Unknown commands reset the reply and write nothing.
                this.setIn("0");
                break;
            }
        }
        // Runs for every command, after the switch.
        inputAnterior = retInput == null ? "" : retInput;
        return result;
    }

    /**
     * When no pop-up is counted, this shows the option pop-up and blocks until it closes.
     * Otherwise it polls every second until the counter reaches 0 and returns without showing
     * anything, so the caller sends whatever in holds. Interrupts are ignored and polling
     * continues.
     */
    private void exibirPopOpcoes(String retInput) {
        if (ActivateSitef.selectedOptionControl == 0) {
            esperarPopup(new FutureTask<>(() -> showOptionPopup(retInput), null));
        } else {
            // Dormir até que ActivateSitef.selectedOptionControl volte a ser 0
            while (ActivateSitef.selectedOptionControl > 0) {
                System.out.println("selectedOptionControl: " + ActivateSitef.selectedOptionControl);
                try {
                    Thread.sleep(1000); // Dormir por 1s
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Unlike the option helper, this helper only schedules the message window and returns at once.
     * When a CMD22 window is already counted, it polls every second until Continuar resets the
     * count.
     */
    private void exibirPopCMD22(String retInput) {
        if (ActivateSitef.qtdPOPCMD22 == 0) {
            Platform.runLater(() -> {
                showPopMensagensCMD22(retInput);
            });
        } else {
            // Dormir até que ActivateSitef.qtdPOPCMD22 volte a ser 0
            while (ActivateSitef.qtdPOPCMD22 > 0) {
                System.out.println("qtdPOPCMD22: " + ActivateSitef.qtdPOPCMD22);
                try {
                    Thread.sleep(1000); // Dormir por 1s
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Works like exibirPopOpcoes, but opens the free-text pop-up with tamText as its length limit.
     */
    private void exibirPopInput(String retInput, int tamText) {
        if (ActivateSitef.selectedOptionControl == 0) {
            esperarPopup(new FutureTask<>(() -> showInputPopup(retInput, tamText), null));
        } else {
            // Dormir até que ActivateSitef.selectedOptionControl volte a ser 0
            while (ActivateSitef.selectedOptionControl > 0) {
                System.out.println("selectedOptionControl: " + ActivateSitef.selectedOptionControl);
                try {
                    Thread.sleep(1000); // Dormir por 1s
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // A resposta do operador volta à CliSiTef nesta chamada: espera o pop-up (no thread do JavaFX) ser respondido
    private void esperarPopup(FutureTask<Void> popup) {
        // FutureTask.get returns only after the task has run on the JavaFX thread, and the task
        // contains showAndWait, so it returns once the window closes. Calling this from the JavaFX
        // thread would block the same thread that must run the task.
        Platform.runLater(popup);
        try {
            popup.get();
        } catch (InterruptedException | ExecutionException e) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + e + "\nRastro do Erro: " + Arrays.toString(e.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * The first branch schedules the reprint window and returns at once. The second branch waits,
     * polling every second, until the reprint window's confirm handler resets qtdPOPReimpressao.
     */
    private void exibirPopReipressao(String retInput) {
        System.out.println("--370 qtdPOPReimpressao: " + qtdPOPReimpressao);

        if (ActivateSitef.qtdPOPReimpressao == 0) {
            System.out.println("ABRIR POP");
            showReimpressaoPopup(retInput);
        } else {

            // Dormir até que ActivateSitef.qtdPOPReimpressao volte a ser 0
            while (ActivateSitef.qtdPOPReimpressao > 0) {
                System.out.println("--382 qtdPOPReimpressao: " + qtdPOPReimpressao);
                try {
                    Thread.sleep(1000); // Dormir por 1s
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Besides closing the QR window, this raises the abort flag so the next CliSiTef callback
     * returns -2.
     */
    private void fecharPopImagemQRCodePIX() {
        Platform.runLater(() -> {
            ActivateSitef.popUpStage.close();
        });
        ActivateSitef.pagamentoAbortado = true;
    }

    /**
     * Closing is scheduled on the JavaFX thread. popUpStageMensagem must already hold the window
     * created by showPopMensagens.
     */
    public static void fecharPopMensagem() {
        System.out.println("ENTROU NO FECHAR PO MENSAGEM");
        Platform.runLater(() -> {
            App.showBackground(false);
            popUpStageMensagem.close();
        });


    }

    /**
     * Runs on the JavaFX thread and blocks it in showAndWait until the window closes. The static
     * avisoLabel is moved into this new layout, and command 52 updates its text later.
     */
    private void showPopImagemQRCodePIX(String imgBase64QRCodePIX, String aviso) {
        Image image = decodeBase64ToImage(imgBase64QRCodePIX);
        popUpStage = new Stage();

        ActivateSitef.popUpStage.initModality(Modality.APPLICATION_MODAL);
        ActivateSitef.popUpStage.setTitle("QR Code PIX");
        ActivateSitef.popUpStage.setResizable(false);
        ActivateSitef.popUpStage.initStyle(StageStyle.UNDECORATED);

        ImageView imageView = new ImageView(image);
        avisoLabel.setText(aviso);
        Button continuarButton = new Button("Cancelar");
        continuarButton.setOnAction(e -> fecharPopImagemQRCodePIX());
        VBox layout = new VBox(10);
        String cssButtom = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: red; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
        continuarButton.setStyle(cssButtom);

        String cssLabel = "-fx-text-fill: black; -fx-font-size: 16; -fx-font-weight: bold;";
        avisoLabel.setStyle(cssLabel);
        layout.getChildren().addAll(imageView, avisoLabel, continuarButton);
        layout.setAlignment(Pos.CENTER);

        Scene popUpScene = new Scene(layout, 300, 300);
        String css = " -fx-border-color: black; -fx-border-width: 1px; -fx-background-color: white; -fx-effect: dropshadow(three-pass-box, white, 10, 0, 0, 0);";
        popUpScene.getRoot().setStyle(css);
        ActivateSitef.popUpStage.setScene(popUpScene);
        ActivateSitef.popUpStage.showAndWait();
    }

    /**
     * The window is built on the JavaFX thread, and this method returns without waiting. When the
     * configured partner is "Sitef", the window gets a Cancel button that raises the abort flag
     * and resets selectedOptionControl. Any other partner gets an indeterminate progress bar and
     * no button.
     */
    public static void showPopMensagens(String aviso) {
        App.showBackground(true);
        System.out.println("ENTROU NO SHOW POP MENSAGENS");
        Platform.runLater(() -> {
            popUpStageMensagem = new Stage();

            popUpStageMensagem.initModality(Modality.APPLICATION_MODAL);
            popUpStageMensagem.setTitle("Informações");
            popUpStageMensagem.setResizable(false);
            popUpStageMensagem.initStyle(StageStyle.UNDECORATED);

            avisoLabelMensagens.setText(aviso);
            Button cancelButton = new Button("   Cancelar   ");
            String cssButtomCancell = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: red; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
            cancelButton.setStyle(cssButtomCancell);
            cancelButton.setCancelButton(true);
            cancelButton.setOnAction(e -> {
                cancelarPagamento();
                ActivateSitef.selectedOptionControl = 0;
                popUpStageMensagem.close();
                App.showBackground(false);

            });
            VBox layoutVbox = new VBox(10);
            String cssLabel = "-fx-text-fill: black; -fx-font-size: 16; -fx-font-weight: bold;";
            avisoLabelMensagens.setStyle(cssLabel);

            if (DadosConfiguracoes.getParceiro().equalsIgnoreCase("Sitef")) {
                layoutVbox.getChildren().addAll(avisoLabelMensagens, cancelButton);
            } else {
                ProgressBar loading = new ProgressBar();
                loading.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                layoutVbox.getChildren().addAll(avisoLabelMensagens, loading);
            }
            layoutVbox.setAlignment(Pos.CENTER);

            Scene popUpScene = new Scene(layoutVbox, 550, 200);
            String css = " -fx-border-color: black; -fx-border-width: 1px; -fx-background-color: white; -fx-effect: dropshadow(three-pass-box, white, 10, 0, 0, 0);";
            popUpScene.getRoot().setStyle(css);
            popUpStageMensagem.setScene(popUpScene);
            popUpStageMensagem.show();
        });
    }

    /**
     * Both counters are raised before the window opens. Continuar sets both to 0, which releases
     * the waiting loops. The shared avisoLabelMensagensCMD22 label moves into each new window.
     */
    public static void showPopMensagensCMD22(String aviso) {
        System.out.println("entrou no showPOP CMD22");

        App.showBackground(true);
        Platform.runLater(() -> {
            popUpStageMensagemCMD22 = new Stage();

            popUpStageMensagemCMD22.initModality(Modality.APPLICATION_MODAL);
            popUpStageMensagemCMD22.setTitle("Informações");
            popUpStageMensagemCMD22.setResizable(false);
            popUpStageMensagemCMD22.initStyle(StageStyle.UNDECORATED);

            avisoLabelMensagensCMD22.setText(aviso);
            Button continuarButton = new Button("   Continuar   ");
            String cssButtomCancell = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
            continuarButton.setStyle(cssButtomCancell);
            continuarButton.setDefaultButton(true);
            continuarButton.setOnAction(e -> {
                ActivateSitef.qtdPOPCMD22 = 0;
                ActivateSitef.selectedOptionControl = 0;
                popUpStageMensagemCMD22.close();
                App.showBackground(false);
            });
            VBox layoutVbox = new VBox(10);
            String cssLabel = "-fx-text-fill: black; -fx-font-size: 16; -fx-font-weight: bold;";
            avisoLabelMensagensCMD22.setStyle(cssLabel);
            layoutVbox.getChildren().addAll(avisoLabelMensagensCMD22, continuarButton);
            layoutVbox.setAlignment(Pos.CENTER);

            Scene popUpScene = new Scene(layoutVbox, 550, 200);
            String css = " -fx-border-color: black; -fx-border-width: 1px; -fx-background-color: white; -fx-effect: dropshadow(three-pass-box, white, 10, 0, 0, 0);";
            popUpScene.getRoot().setStyle(css);
            ActivateSitef.qtdPOPCMD22++;
            ActivateSitef.selectedOptionControl++;
            popUpStageMensagemCMD22.setScene(popUpScene);
            popUpStageMensagemCMD22.showAndWait();
            popUpStageMensagemCMD22.toFront();
        });
    }

    private Image decodeBase64ToImage(String base64Image) {
        // Decodes the Base64 text returned by GeraQRCode into raw bytes that are read as an image.
        byte[] imageBytes = DatatypeConverter.parseBase64Binary(base64Image);
        return new Image(new ByteArrayInputStream(imageBytes));
    }

    private void showOptionPopup(String optionsString) {
        System.out.println("ENTROU NO POP");

        // Builds the window only if the text contains digits followed by a colon. For example
        // "1:Sim;2:Nao" matches and "Confirma?" does not. When nothing matches, the counter and in
        // are left unchanged, and esperarPopup returns as soon as this method ends.
        if (optionsString.matches(".*\\d+:.*")) {
            ActivateSitef.selectedOptionControl++;
            JSONArray jsonArray = parseOptions(optionsString);

            Stage popupStage = new Stage();
            popupStage.initModality(Modality.APPLICATION_MODAL);
            popupStage.setResizable(false);
            popupStage.initStyle(StageStyle.UNDECORATED);

            // One entry per ';'-separated piece, shown in order with the first one preselected.
            List<String> stringList = jsonArray.toList().stream()
                    .map(Object::toString) // Convertendo cada item para String
                    .collect(Collectors.toList());
            ComboBox<String> comboBox = new ComboBox<>(FXCollections.observableArrayList(stringList));

            comboBox.setStyle("-fx-alignment: CENTER; -fx-background-radius: 8;     -fx-border-radius: 5;     -fx-font-size: 16;     -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); ");

            if (!stringList.isEmpty()) {
                comboBox.getSelectionModel().select(0);
            }

            tituloLabelPopOpcoes.setStyle("-fx-alignment: CENTER;-fx-font-size: 16; -fx-text-fill: black; -fx-font-weight: bold;");

            Button confirmButton = new Button("   Confirmar   ");
            String cssButtom = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
            confirmButton.setStyle(cssButtom);
            confirmButton.setDefaultButton(true);

            confirmButton.setOnAction(e -> {
                // Only the number before the colon is sent. "2:Debito" gives "2", and an entry
                // without a number gives "0".
                ActivateSitef.selectedOption = "" + parseOptionNumber(comboBox.getValue());
                this.setIn(ActivateSitef.selectedOption);
                ActivateSitef.selectedOptionControl = 0;

                popupStage.close();
            });

            VBox layoutVbox = new VBox(10);

            layoutVbox.getChildren().addAll(tituloLabelPopOpcoes, comboBox, confirmButton);
            layoutVbox.setAlignment(Pos.CENTER);

            String css = " -fx-background-color: white;";
            Scene scene = new Scene(layoutVbox, 400, 150);
            scene.getRoot().setStyle(css);
            popupStage.setScene(scene);
            popupStage.showAndWait();
        }
    }

    /**
     * Everything runs later on the JavaFX thread, including the counter increments, and this
     * method returns at once. The summary shows installments only for payment text containing
     * "Crédito", and a short form for "PIX". Other payment types keep the label's previous text.
     */
    public void showReimpressaoPopup(String optionsString) {
        System.out.println("chegou na função de abrir o pop");

        App.showBackground(true);
        System.out.println("ENTROU NO POP DE REIMPRESSAO");
        Platform.runLater(() -> {

            JSONArray jsonArray = parseOptions(optionsString);
            popUpStageReimpressao = new Stage();
            popUpStageReimpressao.initModality(Modality.APPLICATION_MODAL);
            popUpStageReimpressao.setResizable(false);
            popUpStageReimpressao.initStyle(StageStyle.UNDECORATED);

            List<String> stringList = jsonArray.toList().stream()
                    .map(Object::toString) // Convertendo cada item para String
                    .collect(Collectors.toList());
            ComboBox<String> comboBox = new ComboBox<>(FXCollections.observableArrayList(stringList));

            comboBox.setStyle("-fx-alignment: CENTER; -fx-background-radius: 8;     -fx-border-radius: 5;     -fx-font-size: 16;     -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); ");

            if (!stringList.isEmpty()) {
                comboBox.getSelectionModel().select(0);
            }

            tituloLabelPopReimpressao.setStyle("-fx-alignment: CENTER;-fx-font-size: 16; -fx-text-fill: black; -fx-font-weight: bold;");
            labelDadosReimpressao.setStyle("-fx-alignment: CENTER-LEFT;-fx-font-size: 12; -fx-text-fill: black; -fx-font-weight: bold;");
            if (DadosReimpressaoSITEF.getFormaPagamento().contains("Crédito")) {
                labelDadosReimpressao.setText(DadosReimpressaoSITEF.getFormaPagamento() + "\nValor Total: " + DadosReimpressaoSITEF.getValor() + "\n" + (DadosReimpressaoSITEF.getNome().isEmpty() ? "" : DadosReimpressaoSITEF.getNome() + "\n") + DadosReimpressaoSITEF.getData() + "\nBandeira: " + DadosReimpressaoSITEF.getBandeira() + "\nNúmero de Parcelas: " + DadosReimpressaoSITEF.getNumeroParcelas() + "\nNº Cartão: " + DadosReimpressaoSITEF.getNumeroDoCartao());
            } else if (DadosReimpressaoSITEF.getFormaPagamento().contains("Débito") || DadosReimpressaoSITEF.getFormaPagamento().contains("Vale")) {
                labelDadosReimpressao.setText(DadosReimpressaoSITEF.getFormaPagamento() + "\nValor Total: " + DadosReimpressaoSITEF.getValor() + "\n" + (DadosReimpressaoSITEF.getNome().isEmpty() ? "" : DadosReimpressaoSITEF.getNome() + "\n") + DadosReimpressaoSITEF.getData() + "\nBandeira: " + DadosReimpressaoSITEF.getBandeira() + "\nNº Cartão: " + DadosReimpressaoSITEF.getNumeroDoCartao());

            } else if (DadosReimpressaoSITEF.getFormaPagamento().contains("PIX")) {
                labelDadosReimpressao.setText(DadosReimpressaoSITEF.getFormaPagamento() + "\n" + DadosReimpressaoSITEF.getValor() + "\n" + DadosReimpressaoSITEF.getData());

            }

            Button confirmButton = new Button("   Confirmar   ");
            String cssButtom = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
            confirmButton.setStyle(cssButtom);
            confirmButton.setDefaultButton(true);

            confirmButton.setOnAction(e -> {
                ActivateSitef.selectedOption = "" + parseOptionNumber(comboBox.getValue());
                // The full item text is kept so that field 516 can recognise the "2:Cielo" choice.
                ActivateSitef.credenciadora = comboBox.getValue().toString();
                this.setIn(ActivateSitef.selectedOption);
                ActivateSitef.qtdPOPReimpressao = 0;
                ActivateSitef.selectedOptionControl = 0;
                popUpStageReimpressao.close();
                App.showBackground(false);
            });

            VBox layoutVbox = new VBox(10);

            layoutVbox.getChildren().addAll(tituloLabelPopReimpressao, labelDadosReimpressao, comboBox, confirmButton);
            layoutVbox.setAlignment(Pos.CENTER);

            String css = " -fx-background-color: white;";
            Scene scene = new Scene(layoutVbox, 400, 280);
            scene.getRoot().setStyle(css);
            ActivateSitef.qtdPOPReimpressao++;
            ActivateSitef.selectedOptionControl++;
            popUpStageReimpressao.setScene(scene);

            popUpStageReimpressao.showAndWait();
            popUpStageReimpressao.toFront();

        });

    }

    /**
     * Public entry point that raises the abort flag, so the next callback returns -2 and its
     * output starts with "-1".
     */
    public static void cancelarPagamento() {
        ActivateSitef.setPagamentoAbortado(true);
    }

    /**
     * Runs on the JavaFX thread through esperarPopup. Input longer than tamText keeps the window
     * open: with tamText 6 and "12345678", the field becomes "123456" and the title gets the limit
     * added, and the next Confirmar accepts it. The characters themselves are not checked.
     */
    private void showInputPopup(String labelTittleInput, int tamText) {
        ActivateSitef.selectedOptionControl++;

        Stage popupStage = new Stage();
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.setResizable(false);
        popupStage.initStyle(StageStyle.UNDECORATED);

        TextField txtInput = new TextField();

        Label lblTitulo = new Label(labelTittleInput);

        lblTitulo.setStyle("-fx-alignment: CENTER;-fx-font-size: 16; -fx-text-fill: black; -fx-font-weight: bold;");
        txtInput.setStyle("-fx-alignment: CENTER;    -fx-background-radius: 5;     -fx-border-radius: 5;     -fx-font-size: 16;     -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1);     -fx-max-width: 200;");

        Button confirmButton = new Button("   Confirmar   ");
        String cssButtom = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
        confirmButton.setStyle(cssButtom);
        confirmButton.setDefaultButton(true);

        confirmButton.setOnAction(e -> {
            ActivateSitef.selectedOption = txtInput.getText();
            if (ActivateSitef.selectedOption.length() <= tamText) {
                this.setIn(ActivateSitef.selectedOption);
                ActivateSitef.selectedOptionControl = 0;
                popupStage.close();
            } else {
                // Built from the original title, so pressing Confirmar repeatedly never adds the
                // limit text twice.
                lblTitulo.setText(labelTittleInput + " (máx: " + tamText + " números)");
                txtInput.setText(ActivateSitef.selectedOption.substring(0, tamText));
            }

        });

        VBox layoutVbox = new VBox(10);

        layoutVbox.getChildren().addAll(lblTitulo, txtInput, confirmButton);
        layoutVbox.setAlignment(Pos.CENTER);

        String css = " -fx-background-color: white;";
        Scene scene = new Scene(layoutVbox, 400, 150);
        scene.getRoot().setStyle(css);
        popupStage.setScene(scene);
        popupStage.showAndWait();
    }

    /**
     * Two-button prompt. "Não" sends "Não"; "Sim" sends "Sim" and also raises the abort flag.
     * Either button resets selectedOptionControl to 0.
     */
    private void showPopupSimNao(String labelTittleInput) {
        ActivateSitef.selectedOptionControl++;

        Stage popupStage = new Stage();
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.setResizable(false);
        popupStage.initStyle(StageStyle.UNDECORATED);

        Label lblTitulo = new Label(labelTittleInput);

        lblTitulo.setStyle("-fx-alignment: CENTER;-fx-font-size: 16; -fx-text-fill: black; -fx-font-weight: bold;");
        Button cancelButton = new Button("   Não   ");
        String cssButtomCancell = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: red; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
        cancelButton.setStyle(cssButtomCancell);
        cancelButton.setCancelButton(true);

        cancelButton.setOnAction(e -> {
            ActivateSitef.selectedOption = "Não";
            this.setIn(ActivateSitef.selectedOption);
            ActivateSitef.selectedOptionControl = 0;
            popupStage.close();

        });

        Button confirmButton = new Button("   Sim   ");
        String cssButtom = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 16; -fx-font-weight: bold;";
        confirmButton.setStyle(cssButtom);
        confirmButton.setDefaultButton(true);

        confirmButton.setOnAction(e -> {
            cancelarPagamento();
            ActivateSitef.selectedOption = "Sim";
            this.setIn(ActivateSitef.selectedOption);
            ActivateSitef.selectedOptionControl = 0;

            popupStage.close();
        });

        VBox layoutVbox = new VBox(10);
        HBox layoutHbox = new HBox(10);

        layoutHbox.getChildren().addAll(cancelButton, confirmButton);
        layoutVbox.getChildren().addAll(lblTitulo, layoutHbox);
        layoutVbox.setAlignment(Pos.CENTER);
        layoutHbox.setAlignment(Pos.CENTER);

        String css = " -fx-background-color: white;";
        Scene scene = new Scene(layoutVbox, 400, 150);
        scene.getRoot().setStyle(css);
        popupStage.setScene(scene);
        popupStage.showAndWait();
    }

    private int parseOptionNumber(String option) {
        System.out.println("option: " + option);

        // Localiza o índice do caractere ':'
        int colonIndex = option.indexOf(":");
        System.out.println("colonIndex: " + colonIndex);

        // Verifica se o ':' foi encontrado
        if (colonIndex != -1) {
            try {
                // Extrai e retorna a parte antes do ':'
                return Integer.parseInt(option.substring(0, colonIndex).trim());
            } catch (NumberFormatException e) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + e + "\nRastro do Erro: " + Arrays.toString(e.getStackTrace()).replace(", ", ", \n"));
            }
        }

        // Retorna 0 se a conversão falhar
        return 0;
    }

    private JSONArray parseOptions(String optionsString) {
        // String.split drops trailing empty pieces, so "1:A;2:B;" gives two entries. Inner empty
        // pieces and spaces are kept as they are.
        String[] optionsArray = optionsString.split(";");
        JSONArray jsonArray = new JSONArray();

        for (String option : optionsArray) {
            jsonArray.put(option);
        }

        return jsonArray;
    }

    private String getNumeroParcelasFromUser() {
        // Construa a string de opções
        StringBuilder optionsBuilder = new StringBuilder();
        // Produces "2: Parcelas; 3: Parcelas; … 18: Parcelas;". After the split that is 17
        // entries, each starting with its installment count.
        for (int i = 2; i <= 18; i++) {
            optionsBuilder.append(i).append(": Parcelas; ");
        }
        String optionsString = optionsBuilder.toString().trim(); // trim() remove o espaço em branco no final

        return optionsString;
    }

    public static boolean isPagamentoAbortado() {
        return pagamentoAbortado;
    }

    public static void setPagamentoAbortado(boolean pagamentoAbortado) {
        ActivateSitef.pagamentoAbortado = pagamentoAbortado;
    }

    public static String getInputAtual() {
        return inputAtual;
    }

    public static void setInputAtual(String inputAtual) {
        ActivateSitef.inputAtual = inputAtual;
    }

    public static int getFormaPgto() {
        return formaPgto;
    }

    public static void setFormaPgto(int formaPgto) {
        ActivateSitef.formaPgto = formaPgto;
    }

    public static CliSiTef getClisitef() {
        return clisitef;
    }

    private void setClisitef(CliSiTef clisitef) {
        ActivateSitef.clisitef = clisitef;
    }

    /**
     * Returns the live table filled by command 0, not a copy. Changes made by the caller are
     * visible here.
     */
    public static java.util.Hashtable<Integer, java.lang.String> getFieldsReceived() {
        return fieldsReceived;
    }

    public static int getTipoParcelamento() {
        return tipoParcelamento;
    }

    public static void setTipoParcelamento(int tipoParcelamento) {
        ActivateSitef.tipoParcelamento = tipoParcelamento;
    }

    public static int getNumeroParcelas() {
        return numeroParcelas;
    }

    public static void setNumeroParcelas(int numeroParcelas) {
        ActivateSitef.numeroParcelas = numeroParcelas;
    }

    /**
     * Read by clisitefEvent after a blocking pop-up returns, to build the reply.
     */
    public String getIn() {
        return in;
    }

    /**
     * Called from clisitefEvent and from pop-up handlers on the JavaFX thread.
     */
    public void setIn(String in) {
        this.in = in;
    }

    /**
     * Has no runLater of its own, so it must be called on the JavaFX thread, as case 52 does.
     */
    private void updateAvisoLabel(String aviso) {
        // Atualiza o label de aviso na pop-up
        avisoLabel.setText(aviso);
    }

    /**
     * Queues the change on the JavaFX thread, so it can be called from the CliSiTef callback.
     */
    private void updateAvisoLabelMensagens(String aviso) {
        // Atualiza o label de aviso na pop-up
        Platform.runLater(() -> {

            avisoLabelMensagens.setText(aviso);
        });
    }

    private void updateAvisoLabelMensagensCMD22(String aviso) {
        // Atualiza o label de aviso na pop-up
        Platform.runLater(() -> {

            avisoLabelMensagensCMD22.setText(aviso);
        });
    }

    /**
     * Queued like the other updates. Successive calls are applied in call order, and the last one
     * wins.
     */
    private void updateTituloPopOptions(String aviso) {
        // Atualiza o label de aviso na pop-up
        Platform.runLater(() -> {

            tituloLabelPopOpcoes.setText(aviso);
        });
    }

    private void updateTituloPopReimpressao(String aviso) {
        // Atualiza o label de aviso na pop-up
        Platform.runLater(() -> {

            tituloLabelPopReimpressao.setText(aviso);
        });
    }
}
