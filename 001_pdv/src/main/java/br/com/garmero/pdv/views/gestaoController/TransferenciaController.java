/*
 * Drives a JavaFX screen that sends money from the point of sale to a destination entity and
 * account. It fetches the transfer options from the remote service, fills three combo boxes from
 * them, shows a table of total balances, validates the form and posts the transfer. initialize
 * copies the injected controls into static fields and then calls ativandoTela, which stores the
 * options in dadosTransferencias and queues the UI work on the JavaFX thread. Filling the combos
 * is a chain: entities are listed, the user's own entity is preselected, payment forms are listed,
 * and then a background thread stores the chosen entity's CNPJ and accounts and refills the
 * account combo. transferir formats the amount, checks the required fields, builds the JSON body
 * from the combos and dadosTransferencias, and reloads the view after the service reports success.
 */
package br.com.garmero.pdv.views.gestaoController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosTransferencias;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The FXML loader injects the id-prefixed fields and then calls initialize. Most methods then
 * reach the controls through the static copies, but popularTabelaSaldosTotais adds columns and
 * rows to the injected idTableViewSaldosTotais.
 */
public class TransferenciaController implements Initializable {

    /**
     * The four field-hint labels are changed only through the alerta* helpers, which hide a label
     * whenever its text is blank.
     */
    @FXML
    private Label idLabelAlertaFormaPagamento;
    @FXML
    private Label idLabelAlertaValor;
    @FXML
    private Label idLabelAlertaEntidadeDestino;
    @FXML
    private Label idLabelAlertaContaDestino;
    /**
     * This is the general message line; alerta colours it green for success and red otherwise.
     */
    @FXML
    private Label idLabelAlerta;
    /**
     * These are raw combos of plain strings. Each fill puts the placeholder "Selecione" first, and
     * validation rejects that value.
     */
    @FXML
    private ComboBox idComboBoxFormaPagamento;
    @FXML
    private ComboBox idComboBoxEntidadeDestino;
    @FXML
    private ComboBox idComboBoxContaDestino;
    /**
     * The amount is typed in Brazilian notation, with a comma for decimals and a period for
     * thousands; "0,00" is its empty state.
     */
    @FXML
    private TextField idTextFieldValor;
    @FXML
    private TextField idTextFieldDocumento;
    @FXML
    private Button idButtonTransferir;
    /**
     * Rows are JSON objects read with optString/optBigDecimal in the cell factories, so a row may
     * lack either key.
     */
    @FXML
    private TableView<JSONObject> idTableViewSaldosTotais;
    @FXML
    private TableColumn<JSONObject, String> idC1FormaPagamento;
    @FXML
    private TableColumn<JSONObject, String> idC2Valor;

    /**
     * These are static copies of the injected controls, set in initialize. Being static, they
     * point at the controls of the most recently initialized instance, and later work from
     * Platform.runLater tasks and background threads reaches the controls through them.
     */
    private static Label labelAlertaFormaPagamento;
    private static Label labelAlertaValor;
    private static Label labelAlertaEntidadeDestino;
    private static Label labelAlertaContaDestino;
    private static Label labelAlerta;

    private static ComboBox comboBoxFormaPagamento;
    private static ComboBox comboBoxEntidadeDestino;
    private static ComboBox comboBoxContaDestino;
    private static TextField textFieldValor;
    private static TextField textFieldDocumento;
    private static Button buttonTransferir;

    private static TableView<JSONObject> tableViewSaldosTotais;
    private static TableColumn<JSONObject, String> c1FormaPagamento;
    private static TableColumn<JSONObject, String> c2Valor;

    /**
     * filtrar maps combo names back to numeric codes, and credUser supplies the entity name and
     * CNPJ used for preselection. dadosTransferencias holds the state the fill methods share: the
     * option arrays, the chosen entity's CNPJ and its accounts.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    private final Utils util = new Utils();
    private final DadosTransferencias dadosTransferencias = new DadosTransferencias();
    private final FiltraDados filtrar = new FiltraDados();
    private final CredenciaisUsuario credUser = new CredenciaisUsuario();

    /**
     * The static copies must be assigned first, because ativandoTela and the tasks it queues read
     * them.
     */
    @Override
    @SuppressWarnings("Convert2Lambda")
    public void initialize(URL url, ResourceBundle rb) {
        labelAlertaFormaPagamento = idLabelAlertaFormaPagamento;
        labelAlertaValor = idLabelAlertaValor;
        labelAlertaEntidadeDestino = idLabelAlertaEntidadeDestino;
        labelAlertaContaDestino = idLabelAlertaContaDestino;
        labelAlerta = idLabelAlerta;

        comboBoxFormaPagamento = idComboBoxFormaPagamento;
        comboBoxEntidadeDestino = idComboBoxEntidadeDestino;
        comboBoxContaDestino = idComboBoxContaDestino;
        textFieldValor = idTextFieldValor;
        textFieldDocumento = idTextFieldDocumento;
        buttonTransferir = idButtonTransferir;

        tableViewSaldosTotais = idTableViewSaldosTotais;
        c1FormaPagamento = idC1FormaPagamento;
        c2Valor = idC2Valor;

        // ativandoTela returns true on every path, so abrindoTela runs even when loading the
        // options failed.
        if (ativandoTela()) {
            abrindoTela();
        }

        // Focus nas caixas de textos -----------------------------
        comboBoxFormaPagamento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Each focus listener adds a drop shadow while its control has focus and clears the
            // inline style when focus leaves; the style changes are queued on the JavaFX thread.
            if (newVal) {
                Platform.runLater(() -> comboBoxFormaPagamento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"));
            } else {
                Platform.runLater(() -> comboBoxFormaPagamento.setStyle(""));
            }
        });
        
        textFieldValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> {
                     textFieldValor.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    // Selecting the untouched "0,00" lets the first keystroke replace it instead
                    // of appending to it.
                    if (textFieldValor.getText().equals("0,00")) {
                        textFieldValor.selectAll();
                    }
                });
            } else {
                Platform.runLater(() -> textFieldValor.setStyle(""));
                // Leaving the field reformats the amount at once, so a bad number shows its hint
                // immediately and not only when the transfer is submitted.
                formatarCampoValor();
            }
        });
        
        textFieldDocumento.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> textFieldDocumento.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"));
            } else {
                Platform.runLater(() -> textFieldDocumento.setStyle(""));
            }
        });

        comboBoxEntidadeDestino.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(()-> comboBoxEntidadeDestino.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"));
            } else {
                Platform.runLater(()-> comboBoxEntidadeDestino.setStyle(""));
            }
        });

        comboBoxContaDestino.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(()-> comboBoxContaDestino.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"));
            } else {
                Platform.runLater(()-> comboBoxContaDestino.setStyle(""));
            }
        });

        buttonTransferir.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(()-> buttonTransferir.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);"));
            } else {
                Platform.runLater(()-> buttonTransferir.setStyle(""));
            }
        });

        // Ações ao pressionar TAB -----------------------------------
        comboBoxFormaPagamento.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // The TAB handlers form a fixed cycle: payment form, value, document, entity,
                // account, button, then back to payment form. The event is not consumed, and the
                // focus request is queued so that it runs after the key event has been handled.
                if (event.getCode() == KeyCode.TAB) {
                    Platform.runLater(() -> textFieldValor.requestFocus());
                }
            }
        });

        textFieldValor.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> textFieldDocumento.requestFocus());
            }
        });

        textFieldDocumento.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> comboBoxEntidadeDestino.requestFocus());
            }
        });
        
        comboBoxEntidadeDestino.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.TAB) {
                    Platform.runLater(() -> comboBoxContaDestino.requestFocus());
                }
            }
        });
        
        comboBoxContaDestino.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.TAB) {
                    Platform.runLater(() -> buttonTransferir.requestFocus());
                }
            }
        });

        buttonTransferir.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> comboBoxFormaPagamento.requestFocus());
            }
        });
        
        // Atalhos globais -------------------------------------------
        App.atalhosTopBar();
    }

    /**
     * This resets the form in one queued task: the amount goes back to "0,00", the document is
     * emptied, focus moves to the payment-form combo and every hint is cleared. Combo selections
     * are left as they are.
     */
    public void limparCampos() {
        Platform.runLater(() -> {
            textFieldValor.setText("0,00");
            textFieldDocumento.setText("");
            comboBoxFormaPagamento.requestFocus();
            alerta("", true);
            alertaContaDestino("");
            alertaEntidadeDestino("");
            alertaFormaPagamento("");
            alertaValor("");
        });
    }

    // Método chamado ao ativar a tela.
    public boolean ativandoTela() {
        // The loading chain runs only when the options call succeeds, because the fill methods
        // read the arrays it stores. On failure, optionsTransferencias has already logged the
        // error or disabled the controls, and this method still returns true.
        if (optionsTransferencias()) {
            popularEntidadeDestino();
            limparCampos();
            atualizaTabelasGestaoPDV();
        }
        return true;
    }

    // Método chamado na hora de abrir a tela.
    public void abrindoTela() {
        // Only the general message is cleared; the field hints keep their text.
        alerta("", true);
    }

    /**
     * All four required inputs are checked without stopping at the first miss, so every empty
     * field shows its own hint at once. cont counts the misses, and the result is true only when
     * it stays at zero. For example, payment form and account left on "Selecione" with the amount
     * "12,00" gives cont 2 and two hints.
     */
    public boolean validaCamposObrigatorios() {
        int cont = 0;
        alerta("", true);

        // The combos must already hold a value, which every fill method sets when it selects its
        // placeholder.
        String formaPagamento = comboBoxFormaPagamento.getValue().toString();
        System.out.println("formaPagamento: "+formaPagamento);
        String entidadeDestino = comboBoxEntidadeDestino.getValue().toString();
        String contaDestino = comboBoxContaDestino.getValue().toString();
        String valor = textFieldValor.getText();

        if (formaPagamento.equals("Selecione")) {
            cont++;
            alertaFormaPagamento("Campo Obrigatório!");
        } else {
            alertaFormaPagamento("");
        }
        
        if (contaDestino.equals("Selecione")) {
            cont++;
            alertaContaDestino("Campo Obrigatório!");
        } else {
            alertaContaDestino("");
        }
        
        if (entidadeDestino.equals("Selecione")) {
            cont++;
            alertaEntidadeDestino("Campo Obrigatório!");
        } else {
            alertaEntidadeDestino("");
        }

        // The check is made on the text itself and matches the "0,00" that limparCampos writes.
        if (valor.equals("0,00")) {
            cont++;
            alertaValor("Valor inválido!");
        } else {
            alertaValor("");
        }

        if (cont > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The general label is updated directly, not through Platform.runLater, so this must be called
     * on the JavaFX thread. A blank text hides the label.
     */
    public void alerta(String aviso, boolean sucesso) {
        labelAlerta.setText(aviso);
        labelAlerta.setVisible(!aviso.isBlank());
        if (sucesso) {
            labelAlerta.setStyle("-fx-text-fill: #009688;-fx-font-weight: bold;");
        } else {
            labelAlerta.setStyle("-fx-text-fill: #ff0000;-fx-font-weight: bold;");
        }
    }
    
    /**
     * The field-hint helpers queue their change on the JavaFX thread, so they can be called from
     * any thread.
     */
    public void alertaFormaPagamento(String aviso) {
        Platform.runLater(() -> {
            labelAlertaFormaPagamento.setText(aviso);
            labelAlertaFormaPagamento.setVisible(!aviso.isBlank());
        });
    }
    
    public void alertaValor(String aviso) {
        Platform.runLater(() -> {
            labelAlertaValor.setText(aviso);
            labelAlertaValor.setVisible(!aviso.isBlank());
        });
    }
    
    public void alertaEntidadeDestino(String aviso) {
        Platform.runLater(() -> {
            labelAlertaEntidadeDestino.setText(aviso);
            labelAlertaEntidadeDestino.setVisible(!aviso.isBlank());
        });
    }
    
    public void alertaContaDestino(String aviso) {
        Platform.runLater(() -> {
            labelAlertaContaDestino.setText(aviso);
            labelAlertaContaDestino.setVisible(!aviso.isBlank());
        });
    }

    /**
     * Formatting comes first: if the amount cannot be parsed, formatarCampoValor has already shown
     * its hint and nothing else happens. Only a form that passes validation is sent.
     */
    @FXML
    public void transferir() {
        if (formatarCampoValor()) {
            if (validaCamposObrigatorios()) {
                alerta("", true);

                try {
                    // The body is built from the current combo values and from the CNPJ that
                    // entidadeSelecionada stored last. The reply is then parsed as JSON.
                    JSONObject objEnviar = prepararDadosParaTRansferencia();
                    String resposta = comNuv.postTransferenciasPDV(objEnviar);
                    JSONObject retorno = new JSONObject(resposta);
                    System.out.println("retorno: " + retorno);
                    
                    // In org.json, getBoolean and getString throw when a key is missing. That ends
                    // in the catch below, which hands the error to RepositorioArquivos.gravaErro.
                    boolean sucesso = retorno.getBoolean("sucesso");
                    String mensagem = retorno.getString("mensagem");
                    
                    if (sucesso) {
                        App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
                        // After the confirmation dialog, the loading overlay appears. A separate
                        // thread waits one second and then queues setRoot with this screen's own
                        // view path, so the pause does not block the JavaFX thread.
                        Platform.runLater(() -> App.showLoad(true));
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                Platform.runLater(() -> {
                                    try {
                                        App.setRoot("views/gestao/Transferencia");
                                        App.showLoad(false);
                                    } catch (IOException ex1) {
                                        // The stack trace is printed one frame per line by
                                        // replacing each ", " separator with a line break.
                                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex1 + "\n"
                                                + "Rastro do Erro: " + Arrays.toString(ex1.getStackTrace()).replace(", ", ", \n"));
                                    }
                                });

                            } catch (InterruptedException e) {
                            }
                        }).start();
                    } else {
                        // A rejected transfer shows the service's message and its "info_adicional"
                        // in red on two lines. The form keeps its values so the user can correct
                        // them and resend.
                        String info_adicional = retorno.getString("info_adicional");
                        alerta(mensagem+"\n"+info_adicional, false);
                    }

                } catch (Exception ex) {
                    new RepositorioArquivos().gravaErro("Erro: "+ex+"\n"
                        + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            } else {
                // This is reached only when the amount parsed but validation failed;
                // validaCamposObrigatorios has already set the per-field hints.
                alerta("Informe todos os campos obrigatórios!", false);
            }
        }
    }
    
    /**
     * The combos hold names, which filtrar turns back into numeric codes. The destination CNPJ
     * comes from dadosTransferencias, not from the combo text.
     */
    public JSONObject prepararDadosParaTRansferencia() {
        JSONObject objTransferencia = new JSONObject();

        int forma_pgto = this.filtrar.recuperaCodFormaPagamentoNasTransferencias(this.comboBoxFormaPagamento.getValue().toString());
        
        // Brazilian notation is converted to BigDecimal syntax. "1.234,56" loses its period to
        // become "1234,56", then the comma becomes a point, giving "1234.56". Every period counts
        // as a thousands separator, so "1.5" becomes 15.
        String auxValor = this.textFieldValor.getText().trim().replace(".", "").replace(",", ".");
        if (auxValor.equals("")) {
            auxValor = "0";
        }
        // Rounding to scale 2 with HALF_UP turns "12,345" into 12.35 and "12,344" into 12.34. Text
        // that is still not a number throws NumberFormatException to the caller.
        BigDecimal valor = new BigDecimal(auxValor).setScale(2, RoundingMode.HALF_UP);
        
        String documento = this.textFieldDocumento.getText().trim();
        String cnpj_entidade_destino = this.dadosTransferencias.getCnpjEntidadeSelecionada();
        
        int cod_conta = this.filtrar.recuperaCodContaNasTransferencias(this.comboBoxContaDestino.getValue().toString());

        objTransferencia.put("forma_pgto", forma_pgto);
        objTransferencia.put("valor", valor);
        objTransferencia.put("documento", documento);
        objTransferencia.put("entidade_destino", cnpj_entidade_destino);
        objTransferencia.put("cod_conta", cod_conta);

        return objTransferencia;
    }

    /**
     * On success, the entity, payment-form and permission arrays are stored for the fill methods.
     * A reply with sucesso false shows an error dialog and disables every input, the button and
     * the table. An exception, such as a missing key or an unparsable reply, is only logged,
     * returns false and leaves the controls enabled.
     */
    public boolean optionsTransferencias() {

        try {
            JSONObject transferencias = new JSONObject(comNuv.optionsTransferenciasPDV());

            System.out.println("OPT transferencias: " + transferencias);

            boolean sucesso = transferencias.getBoolean("sucesso");

            if (sucesso) {
                JSONArray arrEntidades = transferencias.getJSONArray("entidades");
                JSONArray arrForma_pgto = transferencias.getJSONArray("forma_pgto");
                JSONArray arrPermissoes = transferencias.getJSONArray("permissoes");

                // Salva os dados no DAO "DadosTransferencias"
                this.dadosTransferencias.setArrEntidades(arrEntidades);
                this.dadosTransferencias.setArrForma_pgto(arrForma_pgto);
                this.dadosTransferencias.setArrPermissoes(arrPermissoes);

                return true;
            } else {
                App.showAlert(Alert.AlertType.ERROR, "Error", "Ocorreu algum erro, caso o erro persistir contate o Suporte!");

                comboBoxContaDestino.setDisable(true);
                comboBoxEntidadeDestino.setDisable(true);
                comboBoxFormaPagamento.setDisable(true);
                textFieldDocumento.setDisable(true);
                textFieldValor.setDisable(true);
                buttonTransferir.setDisable(true);
                tableViewSaldosTotais.setDisable(true);

                return false;
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: "+ex+"\n"
                + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * The network call runs on the calling thread, and only the table changes are queued. A reply
     * with sucesso false returns false and leaves the table as it was.
     */
    public boolean atualizaTabelasGestaoPDV() {
        try {
            JSONObject transferencias = new JSONObject(comNuv.getTransferenciasPDV());
            boolean sucesso = transferencias.getBoolean("sucesso");

            System.out.println("transferencias: "+transferencias);
            
            if (!sucesso) {
                return false;
            }

            JSONObject saldosTotais = transferencias.getJSONObject("saldos_tot");

            // A missing "total" or "dados" inside saldos_tot throws from popularTabelaSaldosTotais
            // and ends in the catch below, after the column reset has already been queued.
            popularTabelaSaldosTotais(saldosTotais);

            return true;
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: "+ex+"\n"
                + "Rastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * The column setup is queued first and the rows are queued after it in list order.
     * Platform.runLater runs tasks in the order they are posted, so the clear happens before the
     * adds.
     */
    private void popularTabelaSaldosTotais(JSONObject saldosTotais) {
        Platform.runLater(() -> {
            idTableViewSaldosTotais.getColumns().clear();
            idTableViewSaldosTotais.getItems().clear();
            // Both factories read keys with defaults, so the blank spacer row shows empty cells.
            // The value column uses -999999999 as the default for a missing "valor": when the
            // result equals it, the cell is empty; otherwise the value is set to five decimals
            // with HALF_UP and formatted by Utils.
            c1FormaPagamento.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().optString("forma_pgto", "")));
            // Linhas sem "valor" (linha em branco) ficam vazias
            c2Valor.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
                    cellData.getValue().optBigDecimal("valor", new BigDecimal(-999999999)).compareTo(new BigDecimal(-999999999)) == 0 ? "" : Utils.formatarDinheiroDecimalMin2Max5(cellData.getValue().optBigDecimal("valor", BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP))));
            
            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{
                c1FormaPagamento, c2Valor
            };
            
            idTableViewSaldosTotais.getColumns().addAll(colunas);
            // The columns share the table's current width minus 3, with 60% for the name and 40%
            // for the value. A 403-pixel table gives 400, split into 240 and 160.
            double larguraTable = idTableViewSaldosTotais.getWidth() - 3;
            System.out.println("larguraTable: "+larguraTable);
            
            idTableViewSaldosTotais.getColumns().get(0).setPrefWidth(larguraTable * 0.60);
            idTableViewSaldosTotais.getColumns().get(1).setPrefWidth(larguraTable * 0.40);
            
            c1FormaPagamento.setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
            c2Valor.setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        });

        // Popula a Tabela de Saldos Totais --------------------------
        BigDecimal total = saldosTotais.getBigDecimal("total");
        // Rows keep the reply's order. After the last one a blank spacer row is queued, and then a
        // synthetic "Total" row. Two data rows give four table rows: both data rows, the spacer,
        // then Total. An empty "dados" leaves only the Total row.
        JSONArray arrDados = saldosTotais.getJSONArray("dados");

        if (arrDados.length() > 0) {
            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);
                System.out.println("dados Saldos Totais: " + dados);

                // Each add is queued on its own, and dados is a new local on every iteration, so
                // each task adds its own row.
                Platform.runLater(() -> idTableViewSaldosTotais.getItems().add(dados));
                System.out.println("total: " + total);

                if (i == arrDados.length() - 1) {
                    Platform.runLater(() -> idTableViewSaldosTotais.getItems().add(new JSONObject()));
                }
            }
        }
        
        // The total row uses the same keys as the data rows, so the two cell factories render it
        // like any other row.
        JSONObject dados3 = new JSONObject();
        dados3.put("forma_pgto", "Total");
        dados3.put("valor", total);
        Platform.runLater(() -> idTableViewSaldosTotais.getItems().add(dados3));
    }

    /**
     * This refills the combo with "Selecione" followed by each stored "nome", then selects the
     * placeholder. It is called from inside popularEntidadeDestino's task, so its own task runs
     * after the entity has been preselected.
     */
    public void popularFormasDePagamento() {
        Platform.runLater(() -> {
            System.out.println("ENTROU NO POPULAR popularFormasDePagamento");
            ComboBox comboBoxModelBancos = this.comboBoxFormaPagamento;
            comboBoxModelBancos.getItems().clear(); // Limpar itens anteriores

            comboBoxModelBancos.getItems().add("Selecione");
            JSONArray arrDados = this.dadosTransferencias.getArrForma_pgto();

            // Adiciona o nome de cada forma de pagamento na lista
            if (arrDados.length() > 0) {
                for (int i = 0; i < arrDados.length(); i++) {
                    JSONObject dados = arrDados.getJSONObject(i);
                    String nome = dados.getString("nome");

                    comboBoxModelBancos.getItems().add(nome);
                }
            }

            comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
            // The thread reads the entity combo and stores the matching CNPJ and accounts; the
            // account refill it triggers is queued back on the JavaFX thread.
            new Thread(() -> entidadeSelecionada()).start();
        });
    }
    
    /**
     * Every entity follows the placeholder. Both follow-up calls run inside this same task, so
     * definirEntidadeSelecionada searches the newly added items.
     */
    public void popularEntidadeDestino() {
        Platform.runLater(() -> {
            System.out.println("ENTROU NO POPULAR popularEntidadeDestino");
            ComboBox comboBoxModelBancos = this.comboBoxEntidadeDestino;
            comboBoxModelBancos.getItems().clear(); // Limpar itens anteriores

            comboBoxModelBancos.getItems().add("Selecione");
            JSONArray arrDados = this.dadosTransferencias.getArrEntidades();

            // Adiciona o nome de cada entidade na lista
            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);
                String nome = dados.getString("entidade");

                comboBoxModelBancos.getItems().add(nome);
            }
            comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));

            definirEntidadeSelecionada();
            popularFormasDePagamento();
        });
    }
    
    /**
     * The user's entity is selected only when its label, built as name plus CNPJ in parentheses,
     * exactly equals one of the combo items. Otherwise the placeholder stays selected and nothing
     * is reported. The result is true either way.
     */
    public boolean definirEntidadeSelecionada() {
        // Formato: "nome (cnpj)"
        String entidadeSelecionada = this.credUser.getEntidade_nome()
                + " (" + this.credUser.getEntidade_cnpj() + ")";
        
        System.out.println("entidadeSelecionada: "+entidadeSelecionada);
        System.out.println(" this.comboBoxEntidadeDestino: "+this.comboBoxEntidadeDestino.getItems());

        int indiceEntidade = this.comboBoxEntidadeDestino.getItems().indexOf(entidadeSelecionada);
        if (indiceEntidade >= 0) {
            this.comboBoxEntidadeDestino.setValue(this.comboBoxEntidadeDestino.getItems().get(indiceEntidade));
        }

        return true;
    }

    /**
     * entidadeSelecionada and popularContaDestino both return true in every case. So this stores
     * the chosen entity's data, queues the account refill (a second time when entidadeSelecionada
     * found a match) and returns true on every branch.
     */
    public boolean popularEntidade() {
        if (entidadeSelecionada()) {
            
            if (popularContaDestino()) {

                return true;
            } else {
                return true;

            }
        } else {
            return true;

        }
    }

    /**
     * This handler is wired from the FXML view. It runs entidadeSelecionada on the calling thread,
     * so a new entity choice refreshes the stored CNPJ and the account list.
     */
    @FXML
    public void atualizaPopulaCbbContaDestino() {
        entidadeSelecionada();
    }

    /**
     * The combo text is matched exactly against each entity's "entidade" name. On a match, the
     * CNPJ and account array are stored and the account refill is queued. With the placeholder or
     * unmatched text nothing is stored, so the previous choice's CNPJ and accounts stay in
     * dadosTransferencias. If names repeat, every match is applied and the last one wins.
     */
    public boolean entidadeSelecionada() {
        System.out.println("this.comboBoxEntidadeDestino: "+this.comboBoxEntidadeDestino.getItems());
        
        String entidadeSelecionada = this.comboBoxEntidadeDestino.getValue().toString();

        JSONArray arrEntidades = this.dadosTransferencias.getArrEntidades();

        for (int i = 0; i < arrEntidades.length(); i++) {
            JSONObject entidades = arrEntidades.getJSONObject(i);
            String nomeEntidade = entidades.getString("entidade");

            if (nomeEntidade.equals(entidadeSelecionada)) {
                this.dadosTransferencias.setCnpjEntidadeSelecionada(entidades.getString("cnpj")); // CNPJ da entidade selecionada, enviado como "entidade_destino" na transferência
                this.dadosTransferencias.setArrContasEntidadeSelecionada(entidades.getJSONArray("contas")); // Salva o array de Contas da entidade selecionada
                popularContaDestino();
            }
        }
        return true;
    }

    /**
     * This returns true at once, while the refill itself is queued. The queued task reads the
     * account array from dadosTransferencias when it runs, so it uses whatever entidadeSelecionada
     * stored last. Validation rejects the placeholder until a real account is chosen.
     */
    public boolean popularContaDestino() {
        Platform.runLater(() -> {
            System.out.println("ENTROU NO POPULAR popularContaDestino");
            ComboBox comboBoxModelBancos = this.comboBoxContaDestino;
            comboBoxModelBancos.getItems().clear(); // Limpar itens anteriores

            comboBoxModelBancos.getItems().add("Selecione");
            JSONArray arrDados = this.dadosTransferencias.getArrContasEntidadeSelecionada();
            System.out.println("arrDados: "+arrDados);
            // Adiciona o nome de cada conta na lista
            if (arrDados.length() > 0) {
                for (int i = 0; i < arrDados.length(); i++) {
                    JSONObject dados = arrDados.getJSONObject(i);
                    String nome = dados.getString("nome");

                    comboBoxModelBancos.getItems().add(nome);
                }
            }
            comboBoxModelBancos.setValue(comboBoxModelBancos.getItems().get(0));
        });

        return true;
    }

    // Formata o campo de valor em dinheiro.
    public boolean formatarCampoValor() {
        // The text is parsed the same way as in prepararDadosParaTRansferencia and written back
        // through Utils, with an empty field counting as zero. "12,34,5" becomes "12.34.5" and
        // throws NumberFormatException, which shows the invalid-value hint, returns false and
        // leaves the text as typed. setText is not queued, so callers must be on the JavaFX
        // thread, as the focus listener and transferir are.
        try {
            String valor = textFieldValor.getText().trim().replace(".", "").replace(",", ".");
            if (valor.equals("")) {
                valor = "0";
            }
            this.textFieldValor.setText(Utils.formatarDinheiroSemSifrao(new BigDecimal(valor)));
            alertaValor("");

            return true;
        } catch (NumberFormatException ex) {
            alertaValor("O valor informado é inválido!");
            return false;
        }
    }

    // Seleciona o conteúdo do campo de valor.
    public void selecionaConteudoDoCampoValor() {
        this.textFieldValor.selectAll();
    }
}
