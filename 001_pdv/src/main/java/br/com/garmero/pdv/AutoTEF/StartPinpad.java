/*
 * Starts the card pinpad integration from the saved configuration file, for either the Stone or
 * the SiTef partner, and reports whether it came up. The configuration is loaded once, checked for
 * the configured and usaTEF flags, and dispatched on the lowercased partner name. On success it
 * saves status back to the file and publishes settings through the static DadosConfiguracoes
 * setters and App.setStatusPinPad. On failure it queues a JavaFX dialog and returns false at once;
 * a retry re-runs the whole method on a new thread, and declining either opens the settings screen
 * or turns TEF off. The method blocks with Thread.sleep for several seconds and sends all UI work
 * through Platform.runLater.
 */
package br.com.garmero.pdv.AutoTEF;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.sitef.ActivateSitef;
import br.com.garmero.pdv.AutoTEF.sitef.StartPinpadSitef;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.services.conexao.EmProducao;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.io.IOException;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.json.JSONObject;

public class StartPinpad {

    /**
     * Loads and saves the configuration JSON; the catch block's decline branch also uses it to
     * reload the file, because the try block's copy is out of scope there.
     */
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    /**
     * Set false on every failure path and true only on the SiTef success path; the Stone success
     * path returns true without changing it, so a stale value can remain there.
     */
    private boolean sucesso = false;
    /**
     * Set true only inside a dialog callback when the user declines a retry and TEF is switched
     * off, so it can become true after this method has already returned false.
     */
    private boolean cancelar = false;

    public boolean isSucesso() {
        return sucesso;
    }

    public boolean isCancelar() {
        return cancelar;
    }

    /**
     * Returns true only when the pinpad was started; false means not configured, TEF disabled,
     * unknown partner or failure. A retry started from a dialog runs on its own thread, so its
     * result never reaches this caller.
     */
    public boolean iniciarPinpadTEF() {
        try {
            JSONObject objConf = repositorio.carregarConfiguracoes();
            // A missing key counts as false, so an incomplete file returns quietly without any
            // dialog; the finally block still queues hiding the loading overlay.
            boolean configurado = objConf.optBoolean("configurado", false);
            if (!configurado) {
                return false;
            }
            boolean possuiUsaTEF = objConf.optBoolean("usaTEF", false);
            if (!possuiUsaTEF) {
                return false;
            }
            // Le o parâmetro usa_pix
            boolean usaPIX = objConf.getBoolean("usa_pix");
            DadosConfiguracoes.setUsaPixIntegrado(usaPIX);
            // Unlike the optBoolean reads, getBoolean for usa_pix and getString for parceiro throw
            // when the key is missing, which lands in the catch block's retry dialog. Lowercasing
            // lets "Stone" or "SITEF" match the cases below.
            String parceiro = objConf.getString("parceiro").toLowerCase();
            System.out.println("parceiro: " + parceiro);
            
                // Every case ends in a return, so control never falls through from one partner to
                // the next.
                switch (parceiro) {
                    case "stone":
                        Platform.runLater(() -> App.showLoad(true));
                        boolean statusTEF = objConf.optBoolean("statusTEF", false);
                        System.out.println("START PINDPAD --63 statusTEF: " + statusTEF);
                        // statusTEF is true when an earlier start was saved as successful, so the
                        // running server is stopped before a new one starts. The reset to false is
                        // only in memory until the success path saves true.
                        if (statusTEF) {
                            new Commands().finalizarAntesDeIniciarServer();
                            objConf.put("statusTEF", false);
                            Thread.sleep(1000);
                        }
                        // espera antes de iniciar o servidor do pinpad
                        Thread.sleep(3500);

                        // Each configTEF key is read with a strict getter, so any missing entry
                        // throws into the catch block instead of sending a partial activation.
                        JSONObject configTEF = objConf.getJSONObject("configTEF");
                        String stoneCode = configTEF.getString("stoneCode");
                        String connectionName = configTEF.getString("connectionName");
                        String partnerName = configTEF.getString("partnerName");
                        String PinpadMainLabel = configTEF.getString("PinpadMainLabel");
                        String path = configTEF.getString("path");
                        int tipoParcelamento = configTEF.getInt("tipoParcelamento");
                        String cnpj_credenciadora = configTEF.getString("cnpj_credenciadora");

                        // Activate appends "*" and the application version to partnerName. For
                        // example, a partner "ACME" is sent as "ACME*" followed by the version
                        // string.
                        JSONObject objEnviar = new Activate(stoneCode, connectionName, partnerName, PinpadMainLabel).prepararObjetoStartPinpad();

                        ComunicacaoPinpad com = new ComunicacaoPinpad();
                        // The server process at the configured path is started first, then a 2
                        // second pause gives it time to listen before the activation POST.
                        Commands.startServerWinCMD(path);
                        Thread.sleep(2000);
                        String postActivate = com.postActivate(objEnviar);
                        // The reply text is parsed as JSON carrying an integer "code" and a
                        // "response" field that is itself a JSON string, parsed again below.
                        JSONObject objRetornoStartPinpad = new JSONObject(postActivate);

                        int codStatus = objRetornoStartPinpad.getInt("code");

                        // Any code other than 200 is a failure. The dialog is only queued, so
                        // false is returned before the user answers. "Sim" retries on a new
                        // thread; the other button navigates to the settings view.
                        if (codStatus != 200) {
                            String codeAux = "Cod Status Erro " + codStatus;
                            JSONObject objResponse = new JSONObject(objRetornoStartPinpad.getString("response"));
                            String displayMessageAux = "Não foi possível se conectar com o PINPAD para iniciar. Verifique se o mesmo esta conectado corretamente,\n após isso clique em SIM para tentar novamente\n";
                            String displayMessage = objResponse.optString("message");
                            Platform.runLater(() -> App.showLoad(false));

                            Platform.runLater(() -> {
                                // An empty message adds only a line break. A non-empty one, for
                                // example "timeout", is appended as " **** timeout **** ".
                                ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", displayMessageAux + (displayMessage.isEmpty() ? "\n" : "\n **** " + displayMessage + " **** \n "), "Sim", "Ir para Configurações", "");
                                ButtonBar.ButtonData buttonData = showAlert.getButtonData();
                                if (buttonData == ButtonType.YES.getButtonData()) {
                                    new Thread(() -> {
                                        iniciarPinpadTEF();
                                    }).start();
                                } else {
                                    Platform.runLater(() -> App.showLoad(false));
                                    try {
                                        App.setRoot("views/configuracoes/Configuracoes");
                                    } catch (IOException ex1) {
                                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\nRastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                                    }
                                }
                            }
                            );
                            sucesso = false;
                            return false;
                        }

                        // optString yields an empty string when "started" is absent, so the saved
                        // timestamp can be blank without failing the start.
                        JSONObject objStartPinpad = new JSONObject(objRetornoStartPinpad.getString("response"));
                        System.out.println("retorno: " + objStartPinpad);
                        String dataHoraStart = objStartPinpad.optString("started");

                        configTEF.put("started", dataHoraStart);

                        // Saving statusTEF as true makes the next call stop this server first. The
                        // configTEF written back now includes the "started" timestamp.
                        objConf.put("statusTEF", true);
                        objConf.put("configTEF", configTEF);
                        repositorio.salvarConfiguracoes(objConf);
                        DadosConfiguracoes.setTipoParcelamento(tipoParcelamento);
                        DadosConfiguracoes.setConfigTEF(configTEF);
                        DadosConfiguracoes.setCnpj_credenciadora(cnpj_credenciadora);
                        DadosConfiguracoes.setParceiro("stone");
                        App.setStatusPinPad(true);
                        Platform.runLater(() -> {
                            App.showLoad(false);
                        });
                        return true;
                    // Unlike the Stone case, SiTef always stops any existing server first, without
                    // checking statusTEF.
                    case "sitef":
                        Platform.runLater(() -> App.showLoad(true));
                        new Commands().finalizarAntesDeIniciarServer();

                        JSONObject configTEF2 = objConf.getJSONObject("configTEF");
                        int tipoParcelamento2 = configTEF2.getInt("tipoParcelamento");
                        String cnpj_credenciadora2 = configTEF2.getString("cnpj_credenciadora");
                        // Separators are stripped from the client CNPJ, for example
                        // "12.345.678/0001-90" becomes "12345678000190". The terminal number and
                        // store code fall back to defaults when absent.
                        String cnpjCliente = objConf.getString("cnpj_cliente").replace(".", "").replace("/", "").replace("-", "");
                        String numeroTerminalPinpad = objConf.optString("numero_terminal_pinpad", "SE000001");
                        String codigoLoja = objConf.optString("codigo_loja", "00000000");
                        String parametrosAdicionais = objConf.getString("parametros_adicionais");
                        // se preenchido e em producao, acrescenta; senao substitui
                        if (!parametrosAdicionais.isBlank() && EmProducao.isPRODUCAO()) {
                            parametrosAdicionais += "[ParmsClient=1=" + cnpjCliente + ";2=28036305000172]";
                        } else {
                            parametrosAdicionais = "[ParmsClient=1=" + cnpjCliente + ";2=28036305000172]";
                        }

                        String ip = objConf.optString("ip_servidor", "127.0.0.1");
                        String porta = objConf.optString("porta_servidor", "4096");
                        String enderecoServidor = ip + ":" + porta;

                        StartPinpadSitef start = new StartPinpadSitef();
                        System.out.println("Em Producao: " + EmProducao.isPRODUCAO());

                        JSONObject obj = start.iniciarPinpadSitef(EmProducao.isPRODUCAO() ? enderecoServidor : "192.168.2.184", codigoLoja, numeroTerminalPinpad, EmProducao.getMENSAGEM_VISOR_PINPAD(), parametrosAdicionais);
                        // The result object carries a boolean "sucesso"; on failure its "mensagem"
                        // text is shown in the retry dialog.
                        if (obj.getBoolean("sucesso")) {

                            // verificar se possui ultima transacao
                            JSONObject ultimaTransacao = objConf.optJSONObject("ultima_transacao", new JSONObject());

                            // A stored, unfinished last transaction is aborted on a separate
                            // thread. The "canceled" notice is queued without waiting for that
                            // abort, and the record is then marked finished. A present record must
                            // contain "finalizada", or getBoolean throws.
                            if (!ultimaTransacao.isEmpty()) {
                                boolean ehFinalizada = ultimaTransacao.getBoolean("finalizada");

                                if (!ehFinalizada) {
                                    // Thread para abortar transacoes pendentes
                                    new Thread(() -> ActivateSitef.abortaTransacoesPendentes(ultimaTransacao.getString("cod_pedido"), ultimaTransacao.getString("data_fiscal"), ultimaTransacao.getString("hora_fiscal"))).start();
                                    Platform.runLater(()
                                            -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção",
                                                    "Ultima transação pendente cancelada com sucesso!")
                                    );
                                    ultimaTransacao.put("finalizada", true);
                                }

                            } else {
                                // When no record exists, a placeholder already marked finished is
                                // stored, so later starts find a complete record and skip the
                                // abort.
                                ultimaTransacao.put("cod_pedido", "0000");
                                ultimaTransacao.put("data_fiscal", "aaaaMMdd");
                                ultimaTransacao.put("hora_fiscal", "hhmmss");
                                ultimaTransacao.put("finalizada", true);
                            }

                            // Status and the updated transaction record are saved together before
                            // the settings are published.
                            objConf.put("statusTEF", true);
                            objConf.put("ultima_transacao", ultimaTransacao);
                            repositorio.salvarConfiguracoes(objConf);
                            DadosConfiguracoes.setTipoParcelamento(tipoParcelamento2);
                            DadosConfiguracoes.setConfigTEF(configTEF2);
                            DadosConfiguracoes.setCnpj_credenciadora(cnpj_credenciadora2);
                            DadosConfiguracoes.setParceiro("sitef");
                            App.setStatusPinPad(true);
                            Platform.runLater(() -> {
                                App.showLoad(false);
                            });
                            // This is the only path that sets sucesso to true and clears a
                            // cancelar left over from an earlier declined retry.
                            sucesso = true;
                            cancelar = false;
                            Platform.runLater(() -> {
                                App.showLoad(false);
                            });
                            return true;
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                            });
                            Platform.runLater(() -> {
                                // "Yes" retries on a new thread. Any other answer turns off usaTEF
                                // in the captured config and in DadosConfiguracoes, saves the file
                                // and sets cancelar.
                                ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", obj.getString("mensagem") + "\nDeseja tentar conectar novamente?");
                                ButtonBar.ButtonData buttonData = showAlert.getButtonData();
                                if (buttonData == ButtonType.YES.getButtonData()) {
                                    new Thread(() -> {
                                        iniciarPinpadTEF();
                                    }).start();
                                } else {
                                    try {
                                        objConf.put("usaTEF", false);
                                        DadosConfiguracoes.setUsaTEF(false);
                                        repositorio.salvarConfiguracoes(objConf);
                                        cancelar = true;
                                        Platform.runLater(() -> {
                                            App.showLoad(false);
                                        });
                                    } catch (Exception ex1) {
                                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\nRastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                                    }
                                }
                            });
                            sucesso = false;
                            return false;
                        }
                    // An unrecognized partner only shows a warning; the configuration file is left
                    // unchanged and no server is started or stopped.
                    default:
                        Platform.runLater(() -> {
                            App.showLoad(false);
                            App.showAlert(Alert.AlertType.WARNING, "Atenção", "Parceiro Inválido ou não Habilitado!");
                        }
                        );
                        sucesso = false;
                        return false;
                }

            

        } catch (Exception ex) {
            // Unexpected exceptions use the logging call that also emails the error, unlike the
            // dialog callbacks. Each stack frame is placed on its own line by replacing ", " with
            // ", \n".
            new RepositorioArquivos().gravaErroEEnviaEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            Platform.runLater(() -> {
                Platform.runLater(() -> App.showLoad(false));
                ButtonType showAlert = App.showAlert(Alert.AlertType.CONFIRMATION, "Atenção", "Ocorreu algum erro ao iniciar o TEF, deseja tentar novamente?");
                ButtonBar.ButtonData buttonData = showAlert.getButtonData();
                if (buttonData == ButtonType.YES.getButtonData()) {
                    new Thread(() -> {
                        iniciarPinpadTEF();
                    }).start();
                } else {
                    try {
                        // The configuration is reloaded from disk so that turning off usaTEF is
                        // saved over the current file contents.
                        JSONObject objConf = repositorio.carregarConfiguracoes();
                        objConf.put("usaTEF", false);
                        DadosConfiguracoes.setUsaTEF(false);
                        repositorio.salvarConfiguracoes(objConf);
                        cancelar = true;
                        Platform.runLater(() -> {
                            App.showLoad(false);
                        });
                    } catch (Exception ex1) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\nRastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                    }
                }
            }
            );
            sucesso = false;
            return false;
        } finally {
            // Runs on every exit, including the early returns and the catch path, so the hide
            // request is queued even when no overlay was shown.
            Platform.runLater(() -> App.showLoad(false));
        }
    }
}
