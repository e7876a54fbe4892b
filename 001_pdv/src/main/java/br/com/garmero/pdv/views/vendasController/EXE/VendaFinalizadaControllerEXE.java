/*
 * Runs the screen shown after a sale is finalized. It fills the screen's combo boxes from sale
 * reference data and shows or hides rows depending on whether the current order has a customer
 * code, only a CPF/CNPJ, or neither. From there the operator can emit or discard a fiscal note
 * (NFC-e or NF-e), print it or a simplified receipt, edit the customer, or show a PIX QR code.
 * Order data comes from the static DadosPedidoEmAndamento holder, widgets from
 * VendaFinalizadaController's static getters, and remote replies are JSON objects whose "sucesso"
 * and "mensagem" decide which buttons are enabled. Network and printing run on threads started by
 * emitirNF, imprimirNF and imprimirSimplificado, while most widget changes are queued with
 * Platform.runLater, which runs them in the order they were posted.
 */
package br.com.garmero.pdv.views.vendasController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.DadosVendas;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.utils.Enums;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.GeraQRCode;
import br.com.garmero.pdv.utils.GerarPDF;
import br.com.garmero.pdv.utils.GerarPIX;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendas.NovoClienteController.EXE.NovoClienteControllerEXE;
import br.com.garmero.pdv.views.vendas.NovoClienteController.NovoClienteController;
import br.com.garmero.pdv.views.vendasController.VendaFinalizadaController;

import com.google.zxing.WriterException;

import java.awt.HeadlessException;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendaFinalizadaControllerEXE {

    /**
     * Client for the remote calls made here: reading a customer record, emitting a note, querying
     * its status, discarding it, and fetching note files to print.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Turns the display text chosen in each combo box back into the numeric code sent with the
     * note, and turns a city code into a city name.
     */
    private final FiltraDados filtrar = new FiltraDados();
    private final DadosVendas dadosVenda = new DadosVendas();
    /**
     * Sends fetched note files to an A4 printer (NF-e) or an 80 mm printer (NFC-e and simplified
     * receipt).
     */
    private final Utilitarios utilitario = new Utilitarios();
    private final DadosConfiguracoes dadosConfig = new DadosConfiguracoes();
    private static boolean temCliente;
    private static boolean emitiuNota;
    private static boolean imprimiuNota;
    private static boolean temCpf_Cnpj;
    private static long codigoPedido;
    private static final JSONObject nota = new JSONObject();
    private final GeraQRCode qrCode = new GeraQRCode();
    // ########### GERAR PIX ###########
    private final GerarPIX gerarPIX = new GerarPIX();
    private final Utils util = new Utils();
    private final GerarPDF pdfPix = new GerarPDF();
    // ########### GERAR PIX ###########

    public void abrirCliente() {
        // Opens the customer popup empty. editarCliente reuses this same popup and fills it
        // afterwards.
        PopUpController.showPopUpNovoCliente();
    }

    /**
     * Reads the order's customer from the remote service and turns the numeric codes into display
     * names through Enums, and the city code into a name through filtrar. It then opens the
     * customer popup and fills it with the title "Editar Cadastro Cliente". When the reply has
     * "sucesso" false, nothing is shown and no message appears.
     */
    public void editarCliente() {
        try {
            int codCliente = DadosPedidoEmAndamento.getCodCliente();
            String dadosCliente = comNuv.getEditarCadastroClientePDV(codCliente);
            JSONObject cliente = new JSONObject(dadosCliente);
            boolean sucesso = cliente.getBoolean("sucesso");
            if (sucesso) {
                JSONObject cli = cliente.getJSONObject("cliente");
                // Names, addresses, neighbourhood, complement and UF are upper-cased and trimmed,
                // and the e-mail is lower-cased. Each getString or getInt throws JSONException
                // when its key is missing, which sends the whole edit to the first catch with
                // nothing shown.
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
                int intCarteira = cli.getInt("carteira");
                int intEstado_civil = cli.getInt("estado_civil");
                int cod_grupo_fiscal = cli.getInt("cod_grupo_fiscal");
                int intNacionalidade = cli.getInt("nacionalidade");
                int intTipo_cadastro = cli.getInt("tipo_cadastro");
                int tipo_pessoa = cli.getInt("tipo_pessoa");
                String complemento = cli.getString("complemento").toUpperCase().trim();
                String inscricao_estadual = cli.getString("inscricao_estadual").trim();
                String localizacao = cli.getString("localizacao");
                Enums en = new Enums();
                String carteira = en.definirCarteira(intCarteira);
                String estado_civil = en.definirEstado_civil(intEstado_civil);
                String grupo_fiscal = en.definirNomeGrupoFiscal(cod_grupo_fiscal);
                String nacionalidade = en.definirNacionalidade(intNacionalidade);
                String tipo_cadastro = en.definirTipo_cadastro(intTipo_cadastro);
                // The "cidade" key holds a city code, not a name. The popup expects the name, so
                // filtrar resolves it first.
                String cidade = filtrar.pesquisaNomeCidade(codCidade);
                // The popup is opened before its executor is taken from NovoClienteController's
                // static getter, and that executor then receives the data.
                abrirCliente();
                NovoClienteControllerEXE nc = NovoClienteController.getNovoClienteEXE();
                // A tipo_pessoa of 1 uses the CPF layout, which also takes rg, estado civil and
                // sexo. Any other value uses the CNPJ layout, which is called without those three
                // values.
                if (tipo_pessoa == 1) {
                    nc.setarDadosNaTelaCPF("Editar Cadastro Cliente", localizacao, codCliente, carteira, 
                            cidade, estado_civil, sexo, grupo_fiscal, nacionalidade, tipo_cadastro, uf, bairro, cep, complemento, 
                            cpf_cnpj, nascimento, email, endereco, inscricao_estadual, nome, numero, rg, telefone1, telefone2, informacoesAdicionais);
                } else {
                    nc.setarDadosNaTelaCNPJ("Editar Cadastro Cliente", localizacao, codCliente, carteira, 
                            cidade, grupo_fiscal, nacionalidade, tipo_cadastro, uf, bairro, cep, complemento, 
                            cpf_cnpj, nascimento, email, endereco, inscricao_estadual, nome, numero, telefone1, telefone2, informacoesAdicionais);
                }
            }
        } catch (NumberFormatException | JSONException ex) {
            // Parse and number errors go to gravaErro, and any other exception goes to
            // gravaErroSemOpcaoDeEnviarEmail. In both, the stack trace is joined one frame per
            // line by replacing each ", " with ", \n".
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Exibe o botão de impressão do comprovante TEF apenas quando existem
     * comprovantes de pagamento TEF no pedido.
     */
    public void ativarTela() {
        JSONArray arrComprovantesPagamentoTEF = DadosPedidoEmAndamento.getComprovantesPagamentoTEF();
        // An empty array gives false, which collapses the TEF button to zero size instead of only
        // hiding it.
        boolean temCompTEF = arrComprovantesPagamentoTEF.length() > 0;
        buttonCompPagTef(temCompTEF);
    }

    public void setandoDadosNaTela() {
        // The order code is turned into text by joining it with an empty string. The layout is
        // then adjusted for the order's customer situation.
        VendaFinalizadaController.getLabelNumeroVendaFinalizada().setText(DadosPedidoEmAndamento.getCodPedido() + "");
        verificaAjustaTela();
    }

    public void abrirTela() {
        // Each combo-fill step posts a runnable to the FX thread, and verificaAjustaTela posts its
        // runnable after them. Since runLater keeps posting order, the note-type combo already
        // holds "NFC-e" and "NF-e" when verificaAjustaTela selects its item 0. Running
        // setandoDadosNaTela first would make that get(0) throw on an empty list.
        popularOsCombobox();
        setandoDadosNaTela();
        // The authorization label starts hidden. Only retornoDaEmissaoDaNota shows it again, once
        // a remote reply arrives.
        VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setVisible(false);
        ativarTela();
    }

    /**
     * Método usado para ocultar todos os componentes para posteriormente apenas
     * exibir os que foram solicitados.
     */
    public void ocultarComponentes() {
        //###################################################
        //Método utilizado para ocultar todos os componentes
        //###################################################
        Platform.runLater(() -> {
            // Each helper below sets its widget's preferred size and margin to zero as well as
            // making it invisible. In JavaFX an invisible node still takes layout space, so
            // zeroing the size is what closes the gap.
            linhaCliente(false);
            vboxIdFinal(false);
            linhaIntermediadores(false);
            linhaAbrirInfoTransporte(false);
            linhaModalidadeFrete(false);
            infoAdicionaisDeTransporte(false);
            linhaInformacoesComplementares(false);
            linhaMensagem(false);
            buttonGerarQrCodePix(false);
        });
    }

    /**
     * When shown, the PIX button is 180 wide and 25 high with a 10 right margin. When hidden, it
     * has zero size and margin and is disabled, so it can neither be seen nor take up width in its
     * HBox.
     */
    private void buttonGerarQrCodePix(boolean visivel) {
        VendaFinalizadaController.getButtonGerarQrcodePix().setVisible(visivel);
        VendaFinalizadaController.getButtonGerarQrcodePix().setPrefHeight(visivel ? 25 : 0);
        VendaFinalizadaController.getButtonGerarQrcodePix().setPrefWidth(visivel ? 180 : 0);
        VendaFinalizadaController.getButtonGerarQrcodePix().setDisable(!visivel);
        HBox.setMargin(VendaFinalizadaController.getButtonGerarQrcodePix(), new Insets(0, visivel ? 10 : 0, 0, 0));
    }

    /**
     * The message row is 60 high with a 10 bottom margin when shown. retornoDaEmissaoDaNota opens
     * it to display the remote rejection text.
     */
    private void linhaMensagem(boolean visivel) {
        VendaFinalizadaController.getVboxMensagem().setPrefHeight(visivel ? 60 : 0);
        VendaFinalizadaController.getVboxMensagem().setVisible(visivel);
        VendaFinalizadaController.getVboxMensagem().setDisable(!visivel);
        VBox.setMargin(VendaFinalizadaController.getVboxMensagem(), new Insets(0, 0, visivel ? 10 : 0, 0));
    }

    /**
     * The complementary-information box is 65 high when shown. tipoNota opens it only when NF-e is
     * selected for an order with a customer code.
     */
    private void linhaInformacoesComplementares(boolean visivel) {
        VendaFinalizadaController.getVboxInformacoesComplementares().setPrefHeight(visivel ? 65 : 0);
        VendaFinalizadaController.getVboxInformacoesComplementares().setVisible(visivel);
        VendaFinalizadaController.getVboxInformacoesComplementares().setDisable(!visivel);
        HBox.setMargin(VendaFinalizadaController.getVboxInformacoesComplementares(), new Insets(0, 0, visivel ? 10 : 0, 0));
    }

    /**
     * The transport details box is 100 high with a 15 bottom margin. It is only hidden and sized,
     * never disabled, so its fields keep their own enabled state.
     */
    private void infoAdicionaisDeTransporte(boolean visivel) {
        VendaFinalizadaController.getHboxInformacoesAdicionaisTransporte().setPrefHeight(visivel ? 100 : 0);
        VendaFinalizadaController.getHboxInformacoesAdicionaisTransporte().setVisible(visivel);
        VBox.setMargin(VendaFinalizadaController.getHboxInformacoesAdicionaisTransporte(), new Insets(0, 0, visivel ? 15 : 0, 0));
    }

    private void linhaModalidadeFrete(boolean visivel) {
        VendaFinalizadaController.getHboxLinhaModalidadeFrete().setPrefHeight(visivel ? 40 : 0);
        VendaFinalizadaController.getHboxLinhaModalidadeFrete().setVisible(visivel);
        VendaFinalizadaController.getHboxLinhaModalidadeFrete().setDisable(!visivel);
        VBox.setMargin(VendaFinalizadaController.getHboxLinhaModalidadeFrete(), new Insets(0, 0, visivel ? 10 : 0, 0));

    }

    /**
     * When shown, the transport-toggle row gets a full 140×550 size. Callers that keep the details
     * closed set the height back to 35 right after calling this, so that override must stay after
     * the call.
     */
    private void linhaAbrirInfoTransporte(boolean visivel) {
        VendaFinalizadaController.getVboxAbrirInfosTransporte().setPrefHeight(visivel ? 140 : 0);
        VendaFinalizadaController.getVboxAbrirInfosTransporte().setPrefWidth(visivel ? 550 : 0);
        VendaFinalizadaController.getVboxAbrirInfosTransporte().setVisible(visivel);
        VendaFinalizadaController.getVboxAbrirInfosTransporte().setDisable(!visivel);
        HBox.setMargin(VendaFinalizadaController.getVboxAbrirInfosTransporte(), new Insets(0, 0, visivel ? 10 : 0, 0));

    }

    /**
     * The intermediary row is 600×40 when shown. The intermediary-name box inside it is switched
     * separately by vboxIntermediador.
     */
    private void linhaIntermediadores(boolean visivel) {
        VendaFinalizadaController.getHboxLinhaIntermediadores().setPrefHeight(visivel ? 40 : 0);
        VendaFinalizadaController.getHboxLinhaIntermediadores().setPrefWidth(visivel ? 600 : 0);
        VendaFinalizadaController.getHboxLinhaIntermediadores().setVisible(visivel);
        VendaFinalizadaController.getHboxLinhaIntermediadores().setDisable(!visivel);
        VBox.setMargin(VendaFinalizadaController.getHboxLinhaIntermediadores(), new Insets(0, 0, visivel ? 10 : 0, 0));
    }

    /**
     * The intermediary-name box is 275×40 with a 10 left margin when shown.
     * verificaMostrarIntermediador shows it for every intermediary type except index 0.
     */
    private void vboxIntermediador(boolean visivel) {
        VendaFinalizadaController.getVboxIntermediador().setPrefHeight(visivel ? 40 : 0);
        VendaFinalizadaController.getVboxIntermediador().setPrefWidth(visivel ? 275 : 0);
        VendaFinalizadaController.getVboxIntermediador().setVisible(visivel);
        VendaFinalizadaController.getVboxIntermediador().setDisable(!visivel);
        VBox.setMargin(VendaFinalizadaController.getVboxIntermediador(), new Insets(0, 0, 0, visivel ? 10 : 0));
    }

    /**
     * The final-consumer box is 140×40 when shown and has no margin. tipoNota shows it only for
     * NF-e.
     */
    private void vboxIdFinal(boolean visivel) {
        VendaFinalizadaController.getVboxIdFinal().setPrefHeight(visivel ? 40 : 0);
        VendaFinalizadaController.getVboxIdFinal().setPrefWidth(visivel ? 140 : 0);
        VendaFinalizadaController.getVboxIdFinal().setDisable(!visivel);
        VendaFinalizadaController.getVboxIdFinal().setVisible(visivel);
    }

    /**
     * The customer row is 40 high with a 10 bottom margin. Its visibility also decides
     * identificar_cliente in emitirNotaFiscal, so hiding it sends the note without the customer.
     */
    private void linhaCliente(boolean visivel) {
        VendaFinalizadaController.getVboxLinhaCliente().setPrefHeight(visivel ? 40 : 0);
        VendaFinalizadaController.getVboxLinhaCliente().setDisable(!visivel);
        VendaFinalizadaController.getVboxLinhaCliente().setVisible(visivel);
        HBox.setMargin(VendaFinalizadaController.getVboxLinhaCliente(), new Insets(0, 0, visivel ? 10 : 0, 0));
    }

    /**
     * The TEF receipt button is 160×25 when shown. It is disabled and given zero size when the
     * order has no TEF receipts.
     */
    private void buttonCompPagTef(boolean visivel) {
        VendaFinalizadaController.getButtonImprimirComprovanteTEF().setPrefHeight(visivel ? 25 : 0);
        VendaFinalizadaController.getButtonImprimirComprovanteTEF().setPrefWidth(visivel ? 160 : 0);
        VendaFinalizadaController.getButtonImprimirComprovanteTEF().setDisable(!visivel);
        VendaFinalizadaController.getButtonImprimirComprovanteTEF().setVisible(visivel);
    }

    /**
     * Método usado para exibir ou ocultar campos, tendo como base a verificação
     * de caso exista um cliente, permitindo ou não a utilização das opções que
     * estarão disponíveis apenas a depender da existência de cliente.
     *
     * Temos 3 cenários para situações com cliente para emissão de nota fiscal.
     * Entã é verificado da seguinte forma: SE POSSUI COD. CLIENTE ENTÃO PODE
     * ESCOLHER QUALQUER TIPO DE NOTA, SENÃO: SE POSSUI CPF ENTÃO PERMITE APENAS
     * NFC-e, SENÃO: NÃO PERMITE ESCOLHER NOTA.
     */
    public void verificaAjustaTela() {
        Platform.runLater(() -> {
            // Both widths are reset to their defaults of 148 and 400. tipoNota narrows them to 100
            // and 300 when NF-e is chosen.
            VendaFinalizadaController.getVboxTipoNota().setPrefWidth(148);
            VendaFinalizadaController.getVboxIdPresença().setPrefWidth(400);
            System.out.println("DadosPedidoEmAndamento.getCpf_cnpj(): " + DadosPedidoEmAndamento.getCpf_cnpj());
            // With a customer code, both the note-type and presence combos are enabled, so NFC-e
            // or NF-e may be chosen. The text shows name(CPF/CNPJ - city - UF), and blank parts
            // are dropped. For example, name LOJA, blank CPF, city CAMPINAS and UF SP give
            // "LOJA(CAMPINAS - SP)". CPF and city must not be null, because isBlank is called on
            // them.
            if (DadosPedidoEmAndamento.getCodCliente() > 0) {//Verifica se possui cod_cliente para ativar os campos do cliente
                linhaCliente(true);
                VendaFinalizadaController.getComboBoxTipoNota().setDisable(false);
                VendaFinalizadaController.getComboBoxIDPresenca().setDisable(false);
                String cpfCnpj = DadosPedidoEmAndamento.getCpf_cnpj();
                String cidade = DadosPedidoEmAndamento.getCidade_cliente();
                VendaFinalizadaController.getTextFieldCliente().setText(DadosPedidoEmAndamento.getNome() + "("
                        + (cpfCnpj.isBlank() ? "" : cpfCnpj + " - ")
                        + (cidade.isBlank() ? "" : cidade + " - ")
                        + DadosPedidoEmAndamento.getUf_cliente() + ")");
                VendaFinalizadaController.getLabelTituloCliente().setText("Cliente");
                VendaFinalizadaController.getTextFieldCliente().setDisable(true);
                VendaFinalizadaController.getCheckBoxIdentificarCliente().setSelected(true);
                VendaFinalizadaController.getCheckBoxIdentificarCliente().setDisable(false);
                //===================================================================
                // SELECIONA A PRIMEIRA OPÇÃO DO COMBOBOX DE TIPO DE NOTA (NFC-e)
                //===================================================================
                VendaFinalizadaController.getComboBoxTipoNota().setValue(VendaFinalizadaController.getComboBoxTipoNota().getItems().get(0));
                vboxIdFinal(false);
                linhaIntermediadores(false);
                linhaAbrirInfoTransporte(false);
                linhaModalidadeFrete(false);
                infoAdicionaisDeTransporte(false);
                linhaInformacoesComplementares(false);
                linhaMensagem(false);
            } else if (!DadosPedidoEmAndamento.getCpf_cnpj().equalsIgnoreCase("")) {//SE POSSUI CPF ENTÃO PERMITE APENAS NFC-e
                System.out.println("CPF CNPJ DIFERENTE DE VAZIO");
                linhaCliente(true);
                VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
                VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                VendaFinalizadaController.getTextFieldCliente().setVisible(true);
                VendaFinalizadaController.getTextFieldCliente().setDisable(true);
                VendaFinalizadaController.getTextFieldCliente().setText(DadosPedidoEmAndamento.getCpf_cnpj());
                VendaFinalizadaController.getLabelTituloCliente().setText("CPF / CNPJ");
                VendaFinalizadaController.getButtonEditarCliente().setVisible(false);
                VendaFinalizadaController.getButtonEditarCliente().setDisable(true);
                VendaFinalizadaController.getCheckBoxIdentificarCliente().setSelected(true);
                VendaFinalizadaController.getCheckBoxIdentificarCliente().setDisable(false);
                //===================================================================
                // SELECIONA A PRIMEIRA OPÇÃO DO COMBOBOX DE TIPO DE NOTA (NFC-e)
                //===================================================================
                VendaFinalizadaController.getComboBoxTipoNota().setValue(VendaFinalizadaController.getComboBoxTipoNota().getItems().get(0));
                vboxIdFinal(false);
                linhaIntermediadores(false);
                linhaAbrirInfoTransporte(false);
                linhaModalidadeFrete(false);
                infoAdicionaisDeTransporte(false);
                linhaInformacoesComplementares(false);
                linhaMensagem(false);
            } else {//NÃO PERMITE ESCOLHER NOTA FISCAL
                System.out.println("ENTROU NO ELSE TAMBÉM");
                linhaCliente(false);
                vboxIdFinal(false);
                linhaIntermediadores(false);
                linhaAbrirInfoTransporte(false);
                linhaModalidadeFrete(false);
                infoAdicionaisDeTransporte(false);
                linhaInformacoesComplementares(false);
                linhaMensagem(false);
                //===================================================================
                // SELECIONA A PRIMEIRA OPÇÃO DO COMBOBOX DE TIPO DE NOTA (NFC-e)
                //===================================================================
                VendaFinalizadaController.getComboBoxTipoNota().setValue(VendaFinalizadaController.getComboBoxTipoNota().getItems().get(0));
                VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
                VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
            }
            // An already emitted note enables printing and disables emitting. Otherwise printing
            // is disabled, and the emit button's state is left as it is.
            if (DadosPedidoEmAndamento.isNotaEmitida()) {
                VendaFinalizadaController.getButtonImprimirNotaFiscal().setDisable(false);
                VendaFinalizadaController.getButtonEmitirNotaFiscal().setDisable(true);
            } else {
                VendaFinalizadaController.getButtonImprimirNotaFiscal().setDisable(true);
            }
            // The PIX button is shown only while the order reports a PIX payment that is not
            // integrated.
            buttonGerarQrCodePix(DadosPedidoEmAndamento.isPossuiPixNaoIntegrado());
        });
    }

    public void tipoOperacao() {
        // The index is read on the calling thread before posting, and the lambda uses that
        // captured value.
        int selectedIndex = VendaFinalizadaController.getComboBoxIDPresenca().getSelectionModel().getSelectedIndex();
        Platform.runLater(() -> {
            // Index 1 of the presence combo opens the intermediary row (with the name box hidden),
            // the freight row and the transport toggle row. The toggle row is shrunk to 35, so it
            // starts with the details closed, and the customer row is forced visible. Any other
            // index hides these three rows.
            if (selectedIndex == 1) {
                linhaIntermediadores(true);
                vboxIntermediador(false);
                linhaModalidadeFrete(true);
                linhaAbrirInfoTransporte(true);
                VendaFinalizadaController.getVboxAbrirInfosTransporte().setPrefHeight(35);
                linhaCliente(true);
            } else {
                linhaIntermediadores(false);
                linhaModalidadeFrete(false);
                linhaAbrirInfoTransporte(false);
            }
        });
    }

    public void abrirInfosAdicionaisTransporte() {
        boolean selected = VendaFinalizadaController.getToggleButtonAbrirInformacoesTransporte().isSelected();
        Platform.runLater(() -> {
            // Selected: the toggle row is 140 high and holds the 100-high details box. Not
            // selected: the row stays visible but is shrunk to 35 and the details are hidden.
            // linhaAbrirInfoTransporte itself sets 140, so the height set after it is the one that
            // counts.
            if (selected) {
                linhaAbrirInfoTransporte(true);
                infoAdicionaisDeTransporte(true);
                VendaFinalizadaController.getVboxAbrirInfosTransporte().setPrefHeight(140);
            } else {
                linhaAbrirInfoTransporte(true);
                infoAdicionaisDeTransporte(false);
                VendaFinalizadaController.getVboxAbrirInfosTransporte().setPrefHeight(35);
            }
        });
    }

    public void verificaMostrarIntermediador() {
        int selectedIndex = VendaFinalizadaController.getComboBoxTipoIntermediador().getSelectionModel().getSelectedIndex();
        // Index 0 is the first entry loaded by setarTipoIntermediador. It hides the
        // intermediary-name box, and any other type shows it. This runs on the calling thread
        // without runLater.
        if (selectedIndex == 0) {
            vboxIntermediador(false);
        } else {
            vboxIntermediador(true);
        }
    }

    /**
     * Sets the form for the note type in use. If a note is already emitted, the stored remote
     * reply is parsed: on success every customer and type control is locked, and on failure the
     * same three-way choice as for a note not yet emitted is used. That choice is customer code
     * (the selected type decides NF-e or NFC-e layout), CPF/CNPJ only (NFC-e, combos locked), or
     * nothing (NFC-e, customer controls locked).
     */
    public void tipoNota() {
        System.out.println("Entrou no tipoNota");
        if (DadosPedidoEmAndamento.isNotaEmitida()) {
            // The stored reply must be JSON with a "sucesso" key. Otherwise JSONException leaves
            // this method uncaught and reaches the caller.
            JSONObject respostaNota = new JSONObject(DadosPedidoEmAndamento.getRetornoNota());
            boolean sucessoNota = respostaNota.getBoolean("sucesso");
            if (sucessoNota) {
                System.out.println("Sucesso nota");
                // After a successful note, the customer row stays visible if there is either a
                // customer code or a CPF/CNPJ, but it can no longer be changed.
                if (DadosPedidoEmAndamento.getCodCliente() > 0 || !DadosPedidoEmAndamento.getCpf_cnpj().equals("")) {
                    linhaCliente(true);
                } else {
                    linhaCliente(false);
                }
                VendaFinalizadaController.getCheckBoxIdentificarCliente().setDisable(true);
                VendaFinalizadaController.getButtonEditarCliente().setDisable(true);
                VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
                VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                VendaFinalizadaController.getTextFieldCliente().setDisable(true);
            } else {
                System.out.println("não deu sucesso na nota");
                if (DadosPedidoEmAndamento.getCodCliente() > 0) {
                    // Index 1 is "NF-e" in setarTipoNota's fixed order. NF-e locks the presence
                    // combo, opens complementary information and the final-consumer box, narrows
                    // the widths to 100 and 300, and sets both button labels to NF-e. Index 0
                    // (NFC-e) restores 148 and 400, closes both boxes and re-enables the presence
                    // combo.
                    int selectedIndex = VendaFinalizadaController.getComboBoxTipoNota().getSelectionModel().getSelectedIndex();
                    Platform.runLater(() -> {
                        if (selectedIndex == 1) {
                            VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                            linhaInformacoesComplementares(true);
                            VendaFinalizadaController.getVboxTipoNota().setPrefWidth(100);
                            VendaFinalizadaController.getVboxIdPresença().setPrefWidth(300);
                            vboxIdFinal(true);
                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NF-e(F9)");
                            VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NF-e(F2)");
                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
                            System.out.println("NFE");
                        } else {
                            VendaFinalizadaController.getVboxTipoNota().setPrefWidth(148);
                            VendaFinalizadaController.getVboxIdPresença().setPrefWidth(400);
                            linhaInformacoesComplementares(false);
                            VendaFinalizadaController.getComboBoxIDPresenca().setDisable(false);
                            vboxIdFinal(false);
                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NFC-e(F9)");
                            VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NFC-e(F2)");
                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
                            System.out.println("NFcE");
                        }
                    });
                } else if (!DadosPedidoEmAndamento.getCpf_cnpj().equals("")) {
                    VendaFinalizadaController.getVboxTipoNota().setPrefWidth(148);
                    VendaFinalizadaController.getVboxIdPresença().setPrefWidth(400);
                    linhaInformacoesComplementares(false);
                    VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                    VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
                    vboxIdFinal(false);
                    VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NFC-e(F9)");
                    VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NFC-e(F2)");
                    VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
                } else {
                    linhaCliente(false);
                    VendaFinalizadaController.getCheckBoxIdentificarCliente().setDisable(true);
                    VendaFinalizadaController.getButtonEditarCliente().setDisable(true);
                    VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
                    VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                    VendaFinalizadaController.getTextFieldCliente().setDisable(true);
                    VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NFC-e(F9)");
                    VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NFC-e(F2)");
                    VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
                }
            }
        } else {
            System.out.println("Não é nota emitida");
            // Same three-way choice as in the failed-note branch above: customer code, then
            // CPF/CNPJ only, then nothing.
            if (DadosPedidoEmAndamento.getCodCliente() > 0) {
                System.out.println("tem cod cliente ou cpf diferente de vazio");
                int selectedIndex = VendaFinalizadaController.getComboBoxTipoNota().getSelectionModel().getSelectedIndex();
                Platform.runLater(() -> {
                    if (selectedIndex == 1) {
                        VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                        linhaInformacoesComplementares(true);
                        VendaFinalizadaController.getVboxTipoNota().setPrefWidth(100);
                        VendaFinalizadaController.getVboxIdPresença().setPrefWidth(300);
                        vboxIdFinal(true);
                        VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NF-e(F9)");
                        VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NF-e(F2)");
                        VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
                        System.out.println("NFE");
                    } else {
                        VendaFinalizadaController.getVboxTipoNota().setPrefWidth(148);
                        VendaFinalizadaController.getVboxIdPresença().setPrefWidth(400);
                        linhaInformacoesComplementares(false);
                        VendaFinalizadaController.getComboBoxIDPresenca().setDisable(false);
                        vboxIdFinal(false);
                        VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NFC-e(F9)");
                        VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NFC-e(F2)");
                        VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
                        System.out.println("NFcE");
                    }
                });
            } else if (!DadosPedidoEmAndamento.getCpf_cnpj().equals("")) {
                VendaFinalizadaController.getVboxTipoNota().setPrefWidth(148);
                VendaFinalizadaController.getVboxIdPresença().setPrefWidth(400);
                linhaInformacoesComplementares(false);
                VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
                vboxIdFinal(false);
                VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NFC-e(F9)");
                VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NFC-e(F2)");
                VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
            } else {
                linhaCliente(false);
                VendaFinalizadaController.getCheckBoxIdentificarCliente().setDisable(true);
                VendaFinalizadaController.getButtonEditarCliente().setDisable(true);
                VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
                VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
                VendaFinalizadaController.getTextFieldCliente().setDisable(true);
                VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR NFC-e(F9)");
                VendaFinalizadaController.getButtonImprimirNotaFiscal().setText("IMPRIMIR NFC-e(F2)");
                VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color: #3bafad;");
            }
        }
    }

    public boolean popularOsCombobox() {
        // Each setter posts its fill to the FX thread and returns true at once, so the && chain
        // never stops early and the result is always true. The combos are not filled yet when this
        // returns. The call order here is the order in which the runnables run.
        return (setarId_presenca() && setarId_final() && setarTipoIntermediador() && setarIntermediador() && setarMod_frete() && setarTipoNota() && setarTransportador());
    }

    public boolean setarId_presenca() {
        // Clears the presence combo and refills it with each entry's "presenca" text, then selects
        // item 0. The presence data must hold at least one entry, because get(0) on an empty list
        // throws inside the posted runnable.
        Platform.runLater(() -> {
            ComboBox comboBoxModel = VendaFinalizadaController.getComboBoxIDPresenca();
            comboBoxModel.getItems().clear();
            JSONArray arrDados = DadosVendas.getArrId_presenca();
            JSONObject gf;
            for (int i = 0; i < arrDados.length(); i++) {
                gf = arrDados.getJSONObject(i);
                String nome = gf.getString("presenca");
                comboBoxModel.getItems().add(nome);
            }
            // validaCamposObrigatorios compares this selection with "Operação presencial" to skip
            // the transport checks.
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    public boolean setarId_final() {
        // Clears the final-consumer combo and refills it from the "final" key of each entry, then
        // selects the first one. It needs at least one entry, for the same get(0) reason.
        Platform.runLater(() -> {
            ComboBox comboBoxModel = VendaFinalizadaController.getComboBoxIDFinal();
            comboBoxModel.getItems().clear();
            JSONArray arrDados = DadosVendas.getArrId_final();
            JSONObject gf;
            for (int i = 0; i < arrDados.length(); i++) {
                gf = arrDados.getJSONObject(i);
                String nome = gf.getString("final");
                comboBoxModel.getItems().add(nome);
            }
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    public boolean setarTipoIntermediador() {
        // Fills intermediary types from the "intermediador" key. The first item becomes index 0,
        // which verificaMostrarIntermediador uses to hide the name box.
        Platform.runLater(() -> {
            ComboBox comboBoxModel = VendaFinalizadaController.getComboBoxTipoIntermediador();
            comboBoxModel.getItems().clear();
            JSONArray arrDados = DadosVendas.getArrId_intermediador();
            JSONObject gf;
            for (int i = 0; i < arrDados.length(); i++) {
                gf = arrDados.getJSONObject(i);
                String nome = gf.getString("intermediador");
                comboBoxModel.getItems().add(nome);
            }
            //===================================================================
            // SELECIONA A PRIMEIRA OPÇÃO DA "COMBOBOX"
            //===================================================================
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    public boolean setarIntermediador() {
        Platform.runLater(() -> {
            ComboBox comboBoxModel = VendaFinalizadaController.getComboBoxIntermediador();
            comboBoxModel.getItems().clear();
            JSONArray arrDados = DadosVendas.getArrIntermediadores();
            JSONObject gf;
            // A "Selecione" placeholder is added before the remote entries, so the list is never
            // empty and item 0 always exists. validaCamposObrigatorios rejects this placeholder
            // text when an intermediary is required.
            comboBoxModel.getItems().add("Selecione");
            for (int i = 0; i < arrDados.length(); i++) {
                gf = arrDados.getJSONObject(i);
                String nome = gf.getString("nome");
                comboBoxModel.getItems().add(nome);
            }
            //===================================================================
            // SELECIONA A PRIMEIRA OPÇÃO DA "COMBOBOX" (Selecione)
            //===================================================================
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    public boolean setarMod_frete() {
        Platform.runLater(() -> {
            ComboBox comboBoxModel = VendaFinalizadaController.getComboBoxModalidadeFrete();
            comboBoxModel.getItems().clear();
            JSONArray arrDados = DadosVendas.getArrMod_frete();
            JSONObject gf;
            // The freight list also starts with "Selecione". For notes that are not NFC-e,
            // popularDadosParaEmitirNota turns a looked-up code of -1 into 9.
            comboBoxModel.getItems().add("Selecione");
            for (int i = 0; i < arrDados.length(); i++) {
                gf = arrDados.getJSONObject(i);
                String nome = gf.getString("modalidade");
                comboBoxModel.getItems().add(nome);
            }
            //===================================================================
            // SELECIONA A PRIMEIRA OPÇÃO DA "COMBOBOX" (Selecione)
            //===================================================================
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    public boolean setarTransportador() {
        Platform.runLater(() -> {
            ComboBox comboBoxModel = VendaFinalizadaController.getComboBoxTransportador();
            comboBoxModel.getItems().clear();
            JSONArray arrDados = DadosVendas.getArrTransportadores();
            JSONObject gf;
            // The carrier list starts with "Selecione", the same as the freight list.
            // validaCamposObrigatorios requires a real carrier for NFC-e operations that are not
            // presential.
            comboBoxModel.getItems().add("Selecione");
            for (int i = 0; i < arrDados.length(); i++) {
                gf = arrDados.getJSONObject(i);
                String nome = gf.getString("nome");
                comboBoxModel.getItems().add(nome);
            }
            //===================================================================
            // SELECIONA A PRIMEIRA OPÇÃO DA "COMBOBOX" (Selecione)
            //===================================================================
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    public boolean setarTipoNota() {
        // The order is fixed: index 0 is "NFC-e" and index 1 is "NF-e", and tipoNota and
        // verificaAjustaTela depend on it. No value is selected here; verificaAjustaTela selects
        // item 0.
        Platform.runLater(() -> {
            ComboBox comboBoxModel = VendaFinalizadaController.getComboBoxTipoNota();
            comboBoxModel.getItems().clear();
            comboBoxModel.getItems().add("NFC-e");
            comboBoxModel.getItems().add("NF-e");
        });
        return true;
    }

    /**
     * Locks every input of the note form. It is used once a note is authorized, and when the
     * remote status says the note must be discarded. The calls touch widgets directly, so the
     * caller must already be on the FX thread.
     */
    public void desabilitaTodosOsCampos() {
        VendaFinalizadaController.getButtonEditarCliente().setDisable(true);
        VendaFinalizadaController.getCheckBoxIdentificarCliente().setDisable(true);
        VendaFinalizadaController.getComboBoxTipoNota().setDisable(true);
        VendaFinalizadaController.getComboBoxIDPresenca().setDisable(true);
        VendaFinalizadaController.getComboBoxIDFinal().setDisable(true);
        VendaFinalizadaController.getTextAreaInformacoesComplementares().setDisable(true);
        VendaFinalizadaController.getComboBoxIntermediador().setDisable(true);
        VendaFinalizadaController.getComboBoxTipoIntermediador().setDisable(true);
        VendaFinalizadaController.getComboBoxModalidadeFrete().setDisable(true);
        VendaFinalizadaController.getComboBoxTransportador().setDisable(true);
        VendaFinalizadaController.getTextFieldQtdVolumes().setDisable(true);
        VendaFinalizadaController.getTextFieldEspecieVolumes().setDisable(true);
        VendaFinalizadaController.getTextFieldMarcaVolume().setDisable(true);
        VendaFinalizadaController.getTextFieldNumeracaoVolumes().setDisable(true);
        VendaFinalizadaController.getTextFieldPesoLiquido().setDisable(true);
        VendaFinalizadaController.getTexTFieldPesoBruto().setDisable(true);
        VendaFinalizadaController.getTextFieldNumeracaoLacres().setDisable(true);
    }

    /**
     * Unlocks every input and then calls tipoNota, which locks again whatever the current customer
     * and type do not allow. For example, with only a CPF, the note-type and presence combos end
     * up disabled once more.
     */
    public void habilitaTodosOsCampos() {
        VendaFinalizadaController.getButtonEditarCliente().setDisable(false);
        VendaFinalizadaController.getCheckBoxIdentificarCliente().setDisable(false);
        VendaFinalizadaController.getComboBoxTipoNota().setDisable(false);
        VendaFinalizadaController.getComboBoxIDPresenca().setDisable(false);
        VendaFinalizadaController.getComboBoxIDFinal().setDisable(false);
        VendaFinalizadaController.getTextAreaInformacoesComplementares().setDisable(false);
        VendaFinalizadaController.getComboBoxIntermediador().setDisable(false);
        VendaFinalizadaController.getComboBoxTipoIntermediador().setDisable(false);
        VendaFinalizadaController.getComboBoxModalidadeFrete().setDisable(false);
        VendaFinalizadaController.getComboBoxTransportador().setDisable(false);
        VendaFinalizadaController.getTextFieldQtdVolumes().setDisable(false);
        VendaFinalizadaController.getTextFieldEspecieVolumes().setDisable(false);
        VendaFinalizadaController.getTextFieldMarcaVolume().setDisable(false);
        VendaFinalizadaController.getTextFieldNumeracaoVolumes().setDisable(false);
        VendaFinalizadaController.getTextFieldPesoLiquido().setDisable(false);
        VendaFinalizadaController.getTexTFieldPesoBruto().setDisable(false);
        VendaFinalizadaController.getTextFieldNumeracaoLacres().setDisable(false);
        tipoNota();
    }

    public void retornoDaEmissaoDaNota(String retornoNota) {
        // An empty reply is what emitirNota returns after an exception. In that case the loading
        // overlay is hidden and a generic failure alert is shown.
        if (retornoNota.equals("")) {
            App.showLoad(false);
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Não foi possivel emitir a nota fiscal!");
        } else {
            // The unlock is posted first. In the success path the lock posted below runs after it,
            // because runLater keeps order, so the form ends up locked.
            Platform.runLater(() -> habilitaTodosOsCampos());
            JSONObject respostaNota = new JSONObject(retornoNota);
            boolean sucessoNota = respostaNota.getBoolean("sucesso");
            String mensagemNota = respostaNota.getString("mensagem");
            String auxTipo = "NFC-e";
            // The note type is inferred from the message text. "NFC-e" does not contain the
            // substring "NF-e", so a message naming NFC-e keeps the default, and one naming NF-e
            // switches to it.
            if (mensagemNota.contains("NF-e")) {
                auxTipo = "NF-e";
            }
            // The choice is copied to an effectively final variable so the lambdas below can use
            // it.
            String tipo = auxTipo;
            if (sucessoNota) {
                System.out.println("entrou no SUCESSO NOTA TRUE");
                Platform.runLater(() -> {
                    desabilitaTodosOsCampos();
                    // On success the label shows, for example, "NFC-e Autorizada" in large bold
                    // text. Emit is disabled and print is enabled, with labels for the inferred
                    // type.
                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setVisible(true);
                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setText(tipo + " Autorizada");
                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setStyle(" -fx-text-fill: #009688;"
                            + "    -fx-font-size: 24px;"
                            + "    -fx-font-weight: bold;");
                    linhaMensagem(false);
                    VendaFinalizadaController.getButtonEmitirNotaFiscal().setDisable(true);
                    VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" EMITIR " + tipo + " (F9) ");
                    VendaFinalizadaController.getButtonImprimirNotaFiscal().setDisable(false);
                    VendaFinalizadaController.getButtonImprimirNotaFiscal().setText(" IMPRIMIR " + tipo + " (F2) ");

                });

                // Printing starts here at once, on the same thread, only when the order is flagged
                // for printing and not flagged as already emitted.
                if (DadosPedidoEmAndamento.isNotaImpressa() && !DadosPedidoEmAndamento.isNotaEmitida()) {
                    imprimirNotas();
                }

            } else {
                System.out.println("SUCESSO NOTA FALSE");
                try {
                    //###################################################
                    //############## GET NOTA #######################
                    //###################################################
                    String resposta = comNuv.getEmitirNota(DadosPedidoEmAndamento.getCodPedido());
                    JSONObject respostaGetNota = new JSONObject(resposta);
                    boolean sucessoGetNota = respostaGetNota.getBoolean("sucesso");
                    if (sucessoGetNota) {
                        System.out.println("ENTROU NO SUCESSO GET NOTA");
                        JSONObject dados = respostaGetNota.getJSONObject("dados");
                        boolean descartar = dados.getBoolean("descartar");
                        if (descartar) {
                            System.out.println("ENTROU NO IF DESCARTAR TRUE");
                            // A note that must be discarded keeps the form locked until
                            // descartarNotaRejeitada succeeds.
                            desabilitaTodosOsCampos();
                            boolean baixar_pdf = dados.getBoolean("baixar_pdf");
                            // These three values are not used. Reading them still requires the
                            // keys to exist as booleans, because a missing or non-boolean key
                            // throws JSONException into the catch below.
                            dados.getBoolean("cancelar");
                            dados.getBoolean("emitir_nfe");
                            dados.getBoolean("emitir_nfce");
                            boolean baixar_xml = dados.getBoolean("baixar_xml");
                            boolean eh_cupom = dados.getBoolean("eh_cupom");
                            boolean emitido = dados.getBoolean("emitido");
                            boolean eh_prospecto = dados.getBoolean("eh_prospecto");
                            // Every case except (prospect, not a coupon, not emitted, no XML)
                            // shows the remote status. For example, eh_prospecto true with the
                            // other three false goes to the else branch, which shows the original
                            // message and unlocks the form.
                            if (!(eh_prospecto && !eh_cupom && !emitido && !baixar_xml)) {
                                System.out.println("ENTROU NO ELSE DO eh_prospecto && !eh_cupom && !emitido && !baixar_xml ");
                                JSONObject emissao = dados.getJSONObject("emissao");
                                String mensagem = emissao.getString("mensagem");
                                String modelo = emissao.getString("modelo");
                                String status = emissao.getString("status");
                                Platform.runLater(() -> {
                                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setVisible(true);
                                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setText(modelo + " " + status);
                                });
                                // A status other than REJEITADA or AUTORIZADA turns the label text
                                // blue.
                                if (!status.equals("REJEITADA") && !status.equals("AUTORIZADA")) {
                                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setStyle("-fx-text-fill: blue;");
                                }
                                Platform.runLater(() -> {
                                    linhaMensagem(true);
                                    VendaFinalizadaController.getTextAreaMensagem().setText(mensagem);
                                });
                                // eh_cupom picks the NFC-e or NF-e labels. The emit button is
                                // relabelled " DESCARTAR ... (F9) ", and emitirDescartar reads
                                // that word to route the next press to discarding.
                                if (eh_cupom) {
                                    System.out.println("ENTROU NO IF DO eh_cupom ");
                                    Platform.runLater(() -> {
                                        if (descartar) {
                                            System.out.println("ENTROU NO IF DO descartar ");
                                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setDisable(false);
                                            VendaFinalizadaController.getButtonImprimirNotaFiscal().setDisable(true);
                                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color:#ff9800;");
                                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" DESCARTAR NFC-e (F9) ");
                                        }
                                        // Printing stays disabled when the status says no PDF can
                                        // be downloaded.
                                        if (!baixar_pdf) {
                                            System.out.println("ENTROU NO IF DO !baixar_pdf ");
                                            VendaFinalizadaController.getButtonImprimirNotaFiscal().setDisable(true);
                                            VendaFinalizadaController.getButtonImprimirNotaFiscal().setText(" IMPRIMIR NFC-e (F2) ");
                                        }
                                    });
                                } else {
                                    System.out.println("ENTROU NO ELSE DO eh_cupom ");
                                    Platform.runLater(() -> {
                                        if (descartar) {
                                            System.out.println("ENTROU NO IF DO descartar ");
                                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setDisable(false);
                                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setStyle("-fx-background-color:#ff9800;");
                                            VendaFinalizadaController.getButtonEmitirNotaFiscal().setText(" DESCARTAR NF-e (F9) ");
                                        }
                                        if (!baixar_pdf) {
                                            System.out.println("ENTROU NO IF DO !baixar_pdf ");
                                            VendaFinalizadaController.getButtonImprimirNotaFiscal().setDisable(true);
                                            VendaFinalizadaController.getButtonImprimirNotaFiscal().setText(" IMPRIMIR NF-e (F2) ");
                                        }
                                    });
                                }
                            } else {
                                System.out.println("ENTROU NO IF DO eh_prospecto && !eh_cupom && !emitido && !baixar_xml ");
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagemNota);
                                });
                                habilitaTodosOsCampos();
                            }
                        } else {
                            System.out.println(" --691 ENTROU NO IF DO DESCARTAR");
                            // When no discard is required, the original emission message is shown.
                            // The status label and message row are touched only when the status is
                            // empty: both are hidden, and their text is still updated.
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagemNota);
                            });
                            JSONObject emissao = dados.getJSONObject("emissao");
                            String mensagem = emissao.getString("mensagem");
                            String modelo = emissao.getString("modelo");
                            String status = emissao.getString("status");
                            if (status.equals("")) {
                                Platform.runLater(() -> {
                                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setVisible(false);
                                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setText(modelo + " " + status);
                                    linhaMensagem(false);
                                    VendaFinalizadaController.getTextAreaMensagem().setText(mensagem);
                                });
                            }
                        }
                    } else {
                        System.out.println("--708 ENTROU NO ELSE DO SUCESSO GET NOTA");
                        // When the status query itself fails, the original emission message is
                        // shown and the form is unlocked for another try.
                        App.showLoad(false);
                        App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagemNota);
                        habilitaTodosOsCampos();
                    }
                } catch (HeadlessException | JSONException ex) {
                    // Only parse and headless errors hide the loading overlay here.
                    // emitirNotaFiscal hides it in every case after this method returns.
                    App.showLoad(false);
                    new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                } catch (Exception ex) {
                    new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            }
        }
    }

    /**
     * Asks the remote service to discard the order's note. On success the form is unlocked, and
     * through tipoNota the emit button gets its normal EMIT label back. The status label and
     * message are cleared and the reply message is shown. On failure only the message is shown.
     */
    public void descartarNotaRejeitada() {
        try {
            System.out.println("DadosPedidoEmAndamento.getCodPedido() : " + DadosPedidoEmAndamento.getCodPedido());
            String retorno = comNuv.descartarNota(DadosPedidoEmAndamento.getCodPedido());
            System.out.println("retorno descartar nota: " + retorno);
            JSONObject msg = new JSONObject(retorno);
            boolean sucesso = msg.getBoolean("sucesso");
            String mensagem = msg.getString("mensagem");
            if (sucesso) {
                Platform.runLater(() -> {
                    System.out.println("ok");
                    habilitaTodosOsCampos();
                    VendaFinalizadaController.getLabelNotaFiscalAutoriazada().setVisible(false);
                    linhaMensagem(false);
                    VendaFinalizadaController.getTextAreaMensagem().setText("");
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "Informação", mensagem);
                });
            } else {
                Platform.runLater(() -> {
                    App.showLoad(false);
                    App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagem);
                });
            }
        } catch (HeadlessException | JSONException ex) {
            App.showLoad(false);
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        // Posted in every path, including after exceptions, so the overlay started by emitirNF
        // always goes away.
        Platform.runLater(() -> App.showLoad(false));
    }

    /**
     * Copies the screen values into a new JSON object kept on the order as objDadosNota, which
     * emitirNota reads. It returns true or throws. Each combo must have a value, because
     * getValue().toString() is called on it.
     */
    public boolean popularDadosParaEmitirNota() {
        //###################################################
        //##### MONTANDO O JSONOBJECT COM OS DADOS DA NOTA
        //###################################################
        int cod_tipo_emissao = VendaFinalizadaController.getComboBoxTipoNota().getValue().equals("NFC-e") ? 1 : 0;//Selecionando o tipo de emissão da nota
        int cod_presenca = filtrar.pesquisaCodId_presenca(VendaFinalizadaController.getComboBoxIDPresenca().getValue().toString());
        int cod_final = filtrar.pesquisaCodId_final(VendaFinalizadaController.getComboBoxIDFinal().getValue().toString());
        int cod_tipo_intermediador = filtrar.pesquisaCodTipoIntermediador(VendaFinalizadaController.getComboBoxTipoIntermediador().getValue().toString());
        int cod_intermediador = filtrar.pesquisaCodIntermediador(VendaFinalizadaController.getComboBoxIntermediador().getValue().toString());
        int cod_transportador = filtrar.pesquisaCodTransportador(VendaFinalizadaController.getComboBoxTransportador().getValue().toString());
        int mod_frete = filtrar.pesquisaCodMod_frete(VendaFinalizadaController.getComboBoxModalidadeFrete().getValue().toString());
        // For non-NFC-e notes only, a freight code lookup of -1 is replaced with 9. NFC-e notes
        // keep -1.
        if (cod_tipo_emissao != 1) {
            if (mod_frete == -1) {
                mod_frete = 9;
            }
        }
        // The vehicle code is always sent as 0, and no field of the form feeds it.
        int cod_veiculo = 0;
        //###################################################
        //############## Transporte #########################
        //###################################################
        int quantidade = Integer.parseInt(VendaFinalizadaController.getTextFieldQtdVolumes().getText().trim().isBlank() ? "0" : VendaFinalizadaController.getTextFieldQtdVolumes().getText().trim());
        String especie = VendaFinalizadaController.getTextFieldEspecieVolumes().getText().trim();
        String marca = VendaFinalizadaController.getTextFieldMarcaVolume().getText().trim();
        String numeracao = VendaFinalizadaController.getTextFieldNumeracaoVolumes().getText().trim();
        String campoPesoLiquido = VendaFinalizadaController.getTextFieldPesoLiquido().getText().trim().isBlank() ? "0" : VendaFinalizadaController.getTextFieldPesoLiquido().getText().trim();
        String campoPesoBruto = VendaFinalizadaController.getTexTFieldPesoBruto().getText().trim().isBlank() ? "0" : VendaFinalizadaController.getTexTFieldPesoBruto().getText().trim();
        // Weights accept a decimal comma and treat blank as "0". For example, "1,250" becomes
        // 1.250 and "" becomes 0. Text that is not numeric throws NumberFormatException.
        BigDecimal pesso_liquido = new BigDecimal(campoPesoLiquido.replace(",", "."));
        BigDecimal pesso_bruto = new BigDecimal(campoPesoBruto.replace(",", "."));
        String lacres = VendaFinalizadaController.getTextFieldNumeracaoLacres().getText().trim();
        String inf_cpl = VendaFinalizadaController.getTextAreaInformacoesComplementares().getText().trim();
        // A fresh object replaces the previous one on each attempt, so keys from an earlier
        // emission are not carried over.
        DadosPedidoEmAndamento.setObjDadosNota(new JSONObject());
        DadosPedidoEmAndamento.getObjDadosNota().put("mod_frete", mod_frete);
        DadosPedidoEmAndamento.getObjDadosNota().put("cod_transportador", cod_transportador);
        DadosPedidoEmAndamento.getObjDadosNota().put("cod_veiculo", cod_veiculo);
        DadosPedidoEmAndamento.getObjDadosNota().put("quantidade", quantidade);
        DadosPedidoEmAndamento.getObjDadosNota().put("especie", especie);
        DadosPedidoEmAndamento.getObjDadosNota().put("marca", marca);
        DadosPedidoEmAndamento.getObjDadosNota().put("numeracao", numeracao);
        DadosPedidoEmAndamento.getObjDadosNota().put("pesso_liquido", pesso_liquido);
        DadosPedidoEmAndamento.getObjDadosNota().put("pesso_bruto", pesso_bruto);
        DadosPedidoEmAndamento.getObjDadosNota().put("lacres", lacres);
        DadosPedidoEmAndamento.getObjDadosNota().put("cod_tipo_emissao", cod_tipo_emissao);
        DadosPedidoEmAndamento.getObjDadosNota().put("cod_presenca", cod_presenca);
        DadosPedidoEmAndamento.getObjDadosNota().put("cod_final", cod_final);
        DadosPedidoEmAndamento.getObjDadosNota().put("cod_tipo_intermediador", cod_tipo_intermediador);
        DadosPedidoEmAndamento.getObjDadosNota().put("cod_intermediador", cod_intermediador);
        DadosPedidoEmAndamento.getObjDadosNota().put("inf_cpl", inf_cpl);
        return true;
    }

    /**
     *
     * @param identificarCliente boolean Deve passar true se o cliente for
     * exibido e false para dizer que não foi identificado
     * @param numeroPedido int deve ser passado o numero do pedido que foi
     * finalizado.
     * @param dadosTela JSONObject deve ser passado o objeto com os dados da tela(Mostrado para o usuario)
     * @return String com o retorno do envio da nota, ou vazio em caso de erro.
     */
    private String emitirNota(boolean identificarCliente, int numeroPedido, JSONObject dadosTela) {
        JSONObject objDados = dadosTela; // esse objeto contem apenas os dados da tela
        //## Transporte #########################
        int mod_frete = objDados.getInt("mod_frete");
        int cod_transportador = objDados.getInt("cod_transportador");
        int cod_veiculo = objDados.getInt("cod_veiculo");
        int quantidade = objDados.getInt("quantidade");
        String especie = objDados.getString("especie");
        String marca = objDados.getString("marca");
        String numeracao = objDados.getString("numeracao");
        BigDecimal pesso_liquido = objDados.getBigDecimal("pesso_liquido");
        BigDecimal pesso_bruto = objDados.getBigDecimal("pesso_bruto");
        String lacres = objDados.getString("lacres");
        int cod_tipo_emissao = objDados.getInt("cod_tipo_emissao");
        int cod_presenca = objDados.getInt("cod_presenca");
        int cod_final = objDados.getInt("cod_final");
        int cod_tipo_intermediador = objDados.getInt("cod_tipo_intermediador");
        int cod_intermediador = objDados.getInt("cod_intermediador");
        String inf_cpl = objDados.getString("inf_cpl");
        try {
            JSONObject objEnviar = new JSONObject();
            // Transport values are nested under "dados_transporte", while the type, order,
            // presence, final-consumer, intermediary and complementary-information values stay at
            // the top level. The order code comes from the parameter, not from objDadosNota.
            JSONObject dadosTrasnporte = new JSONObject();
            dadosTrasnporte.put("mod_frete", mod_frete);
            dadosTrasnporte.put("cod_transportador", cod_transportador);
            dadosTrasnporte.put("cod_veiculo", cod_veiculo);
            dadosTrasnporte.put("quantidade", quantidade);
            dadosTrasnporte.put("especie", especie);
            dadosTrasnporte.put("marca", marca);
            dadosTrasnporte.put("numeracao", numeracao);
            dadosTrasnporte.put("pesso_liquido", pesso_liquido);
            dadosTrasnporte.put("pesso_bruto", pesso_bruto);
            dadosTrasnporte.put("lacres", lacres);

            objEnviar.put("cod_tipo_emissao", cod_tipo_emissao);
            objEnviar.put("cod_pedido", numeroPedido);
            objEnviar.put("cod_presenca", cod_presenca);
            objEnviar.put("cod_final", cod_final);
            objEnviar.put("identificar_cliente", identificarCliente);
            objEnviar.put("cod_tipo_intermediador", cod_tipo_intermediador);
            objEnviar.put("cod_intermediador", cod_intermediador);
            objEnviar.put("inf_cpl", inf_cpl);
            objEnviar.put("dados_transporte", dadosTrasnporte);
            // The raw reply is returned as is. Any exception in this block is logged and "" is
            // returned, which retornoDaEmissaoDaNota treats as a failed emission.
            String retornoNota = comNuv.postEmitirNota(objEnviar);
            return retornoNota;
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return "";
    }

    public void emitirNotaFiscal() {
        if (popularDadosParaEmitirNota()) {
            System.out.println("VendaFinalizadaController.getCheckBoxIdentificarCliente().isSelected(: " + VendaFinalizadaController.getCheckBoxIdentificarCliente().isSelected());
            System.out.println("VendaFinalizadaController.getCheckBoxIdentificarCliente().isVisible(): " + VendaFinalizadaController.getCheckBoxIdentificarCliente().isVisible());
            System.out.println("VendaFinalizadaController.getCheckBoxIdentificarCliente().isDisable(): " + VendaFinalizadaController.getCheckBoxIdentificarCliente().isDisable());
            System.out.println("VendaFinalizadaController.getVboxLinhaCliente().isVisible(): " + VendaFinalizadaController.getVboxLinhaCliente().isVisible());
            // The customer is identified only if the checkbox is selected and the customer row is
            // visible. For example, an order with no customer and no CPF has the row hidden and
            // gives false even with the box checked.
            boolean identificarCliente = VendaFinalizadaController.getCheckBoxIdentificarCliente().isSelected() && VendaFinalizadaController.getVboxLinhaCliente().isVisible();
            System.out.println("--986identificarCliente: " + identificarCliente);
            String retorno = emitirNota(identificarCliente, DadosPedidoEmAndamento.getCodPedido(), DadosPedidoEmAndamento.getObjDadosNota());
            // The reply is stored on the order before it is interpreted, so a later tipoNota can
            // parse it to know whether the note succeeded.
            DadosPedidoEmAndamento.setRetornoNota(retorno);
            retornoDaEmissaoDaNota(DadosPedidoEmAndamento.getRetornoNota());
        }
        // Hides the overlay whether or not the note was sent.
        App.showLoad(false);
    }

    public void emitirDescartar() {
        // The emit button's text doubles as the mode flag. Labels such as " DESCARTAR NF-e (F9) "
        // contain "DESCARTAR" and send the press to discarding, and any other label emits.
        String texto = VendaFinalizadaController.getButtonEmitirNotaFiscal().getText().trim();
        if (texto.contains("DESCARTAR")) {
            descartarNotaRejeitada();
        } else {
            emitirNotaFiscal();
        }
    }

    public void emitirNF() {
        // Validation runs on the calling thread because it reads combos and may show an alert.
        // Only after it passes is the overlay shown and the network work moved to a new thread,
        // which keeps the FX thread responsive.
        if (validaCamposObrigatorios()) {
            Platform.runLater(() -> App.showLoad(true));
            new Thread(() -> {
                emitirDescartar();
            }).start();
        }
    }

    public void exibirBotaoQRCodePIX(boolean exibir) {
        buttonGerarQrCodePix(exibir);
    }

    /**
     * Asks App for the order's PIX QR code. On success it returns the "imagem_qrcode" string. On a
     * failure reply it shows the message as a warning and returns "", and on exceptions it logs
     * the error and returns "".
     */
    public String gerarQRCodePIX() {
        String qrCodePixBase64 = "";
        try {
            JSONObject pix = App.obterQRCodePix(DadosPedidoEmAndamento.getCodPedido());
            boolean sucesso = pix.getBoolean("sucesso");
            String mensagem = pix.getString("mensagem");
            if (sucesso) {
                qrCodePixBase64 = pix.getString("imagem_qrcode");
                return qrCodePixBase64; 

            } else {
                App.showAlert(Alert.AlertType.WARNING, "Alerta", mensagem);
            }
        } catch (HeadlessException | JSONException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (IOException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (WriterException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return qrCodePixBase64;
    }

    public void montandoQRCodePIX() {

        // The length test filters out the empty string returned on failure, so the popup opens
        // only when there is image data.
        if (gerarQRCodePIX().length() > 25) {
            App.showPopImagemQRCodePIX(gerarQRCodePIX(), "QRCODE PIX");
        }

    }

    public void imprimirNF() {
        // The overlay is posted before the thread starts, and imprimirNotas hides it when done.
        Platform.runLater(() -> App.showLoad(true));
        new Thread(() -> {
            imprimirNotas();
        }).start();
    }

    public void imprimirNotas() {
        try {
            // The note type comes from the combo, not from the emission reply. "NFC-e" (any case)
            // requests code 1 and prints at 80 mm, and any other value requests code 3 and prints
            // on A4.
            String tipoDeNota = VendaFinalizadaController.getComboBoxTipoNota().getValue().toString();
            int codTipoNota = 3;//NF-e
            if (tipoDeNota.equalsIgnoreCase("NFC-e")) {
                codTipoNota = 1;//NFC-e
            }
            String retorno = comNuv.getImprimirNota(codTipoNota, DadosPedidoEmAndamento.getCodPedido());
            JSONObject resposta = new JSONObject(retorno);
            boolean sucesso = resposta.getBoolean("sucesso");
            String mensagem = resposta.getString("mensagem");
            if (sucesso) {
                JSONArray fileNota = resposta.getJSONArray("dados");
                if (codTipoNota == 3) {//NF-e
                    utilitario.imprimirImpressoraNFeA4(fileNota, "Lumen Caixa - Nota Fiscal NF-e");
                } else {//NFC-e
                    utilitario.imprimir80mm(fileNota, "Lumen Caixa - Nota Fiscal NFC-e");
                }
            } else {
                Platform.runLater(() -> App.showLoad(false));
                // A failure reply shows its message in an alert with an empty title.
                App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
            }
        } catch (HeadlessException | JSONException ex) {
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        // Posted in every path, so the overlay goes away after success, failure or an exception.
        Platform.runLater(() -> App.showLoad(false));
    }

    public void imprimirSimplificado() {
        Platform.runLater(() -> App.showLoad(true));
        new Thread(() -> {
            imprimirCupomSimplificado();
        }).start();
    }

    /**
     * Requests code 2 for the order, the simplified receipt, and prints the returned files at 80
     * mm. A failure reply shows its message. Each error type hides the overlay and is logged
     * without the e-mail option, and the overlay is hidden again at the end.
     */
    public void imprimirCupomSimplificado() {
        try {
            int codTipoNota = 2;//Impressão do Cupom simplificado
            String retorno = comNuv.getImprimirNota(codTipoNota, DadosPedidoEmAndamento.getCodPedido());
            JSONObject resposta = new JSONObject(retorno);
            boolean sucesso = resposta.getBoolean("sucesso");
            String mensagem = resposta.getString("mensagem");
            if (sucesso) {
                JSONArray file = resposta.getJSONArray("dados");
                if (codTipoNota == 0) {
                    utilitario.imprimirImpressoraNFeA4(file, "Lumen Caixa - Cupom Simplificado");
                } else {
                    utilitario.imprimir80mm(file, "Lumen Caixa - Cupom Simplificado");
                }
                Platform.runLater(() -> App.showLoad(false));
            } else {
                Platform.runLater(() -> App.showLoad(false));
                App.showAlert(Alert.AlertType.INFORMATION, "", mensagem);
            }
        } catch (HeadlessException | JSONException ex) {
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (IOException ex) {
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (PrinterException ex) {
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            Platform.runLater(() -> App.showLoad(false));
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        Platform.runLater(() -> App.showLoad(false));
    }

    /**
     * Checks required fields before emitting. NF-e and "Operação presencial" pass at once. For
     * other NFC-e operations without an intermediary, freight and carrier must not be "Selecione".
     * With an intermediary, freight, carrier and intermediary must all be chosen. For example,
     * NFC-e, not presential, without intermediary, freight chosen and carrier "Selecione" shows an
     * alert and returns false.
     */
    public boolean validaCamposObrigatorios() {
        System.out.println("VendaFinalizadaController.getComboBoxTipoNota().getValue().toString() : " + VendaFinalizadaController.getComboBoxTipoNota().getValue().toString());
        String tipoDeNota = VendaFinalizadaController.getComboBoxTipoNota().getValue().toString();
        if (!tipoDeNota.equals("NF-e")) {
            String idPresencaSelecionado = VendaFinalizadaController.getComboBoxIDPresenca().getValue().toString();
            if (idPresencaSelecionado.equals("Operação presencial")) {
                return true;
            } else {
                String tipoDeIntermediador = VendaFinalizadaController.getComboBoxTipoIntermediador().getValue().toString();
                String modalidadeFrete = VendaFinalizadaController.getComboBoxModalidadeFrete().getValue().toString();
                String transportador = VendaFinalizadaController.getComboBoxTransportador().getValue().toString();
                String intermediador = VendaFinalizadaController.getComboBoxIntermediador().getValue().toString();
                System.out.println("tipoDeIntermediador : " + tipoDeIntermediador);
                System.out.println("modalidadeFrete : " + modalidadeFrete);
                System.out.println("transportador : " + transportador);
                System.out.println("intermediador : " + intermediador);
                // This exact text must match the entry loaded into the intermediary-type combo.
                // Any change in that text sends the check to the stricter branch below.
                if (tipoDeIntermediador.equals("Operação sem intermediador (em site ou plataforma própria)")) {
                    if (!(modalidadeFrete.equals("Selecione") || transportador.equals("Selecione"))) {
                        return true;
                    } else {
                        App.showAlert(Alert.AlertType.INFORMATION, "", "Preencha todos os campos obrigatórios (*).");
                        return false;
                    }
                } else {
                    if ((modalidadeFrete.equals("Selecione") || transportador.equals("Selecione") || intermediador.equals("Selecione"))) {
                        App.showAlert(Alert.AlertType.INFORMATION, "", "Preencha todos os campos obrigatórios (*).");
                        return false;
                    }
                }
            }
        } else {
            return true;
        }
        return true;
    }

    public void atualizarClienteVendaFinalizada() {
        Platform.runLater(() -> {
            // For a customer, the CPF/CNPJ is stripped to digits and masked again before being
            // shown as name(document - city - UF). Blank document or city parts are left out, as
            // in verificaAjustaTela.
            if (DadosPedidoEmAndamento.getCodCliente() > 0) {
                DadosPedidoEmAndamento.getNome();
                String cpf_CNPJ = Utils.removerCaracteresNaoNumericos(DadosPedidoEmAndamento.getCpf_cnpj());
                VendaFinalizadaController.getTextFieldCliente().setDisable(true);
                String cpfCnpj = Utils.mascaraCpfCnpj(cpf_CNPJ);
                String cidade = DadosPedidoEmAndamento.getCidade_cliente();
                VendaFinalizadaController.getTextFieldCliente().setText(DadosPedidoEmAndamento.getNome() + "("
                        + (cpfCnpj.isBlank() ? "" : cpfCnpj + " - ")
                        + (cidade.isBlank() ? "" : cidade + " - ")
                        + DadosPedidoEmAndamento.getUf_cliente() + ")");
            } else {
                // With no customer code, the field is enabled and cleared.
                VendaFinalizadaController.getTextFieldCliente().setDisable(false);
                VendaFinalizadaController.getTextFieldCliente().setText("");
            }
        });
    }

    /**
     * Strips money-style formatting from the typed text and writes it back with three decimal
     * places. The stripped text must parse as a BigDecimal, otherwise NumberFormatException
     * reaches the caller.
     */
    public void formatarQuantidade(TextField quantidade) {
        String qtd = Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(quantidade.getText().trim());
        quantidade.setText(Utils.formatarQuantidadeTresCasas(new BigDecimal(qtd)));
    }

}
