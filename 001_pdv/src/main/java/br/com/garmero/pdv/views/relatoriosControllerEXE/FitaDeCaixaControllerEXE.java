/*
 * Drives a cash-tape report screen with three tabs: movements over a date range, one day's
 * movements, and a daily totals summary. When the screen opens, a background thread loads the
 * movement types from the server, fills the type combo box and sets the four date pickers to the
 * current date, posting UI changes through Platform.runLater. Each tab sends comNuv its tab number
 * plus a query-string fragment, then turns the JSON reply into on-screen labels or tables and into
 * HTML fragments kept in static fields. Printing converts that HTML, or a server-built document,
 * into a byte array, hands it with a file name to DadosImpressaoDAO and opens the print popup, so
 * a query must run before its print action.
 */
package br.com.garmero.pdv.views.relatoriosControllerEXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosImpressaoDAO;
import br.com.garmero.pdv.DAO.DadosMovimentacao;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.CapturaDados;
import br.com.garmero.pdv.utils.GerarPDF;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.relatoriosController.FitaDeCaixaController;

import java.math.RoundingMode;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.json.JSONArray;
import org.json.JSONObject;

public class FitaDeCaixaControllerEXE extends FitaDeCaixaController {

    /**
     * Server client; getRelatorioFitaDeCaixaPDV gets a tab constant and a query fragment, and
     * optionsRelatorioFitaDeCaixaPDV gets the movement types.
     */
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * Used only to map the selected combo text back to a movement type code for the range query.
     */
    private final DadosMovimentacao dadosMov = new DadosMovimentacao();
    /**
     * Supplies the current date for the pickers and the generation timestamp in the totals footer.
     */
    private final CapturaDados capturaDados = new CapturaDados();
    /**
     * Converts the report HTML into PDF bytes for the range and totals prints; the page measures
     * come from obterMedidasDocumento.
     */
    private final GerarPDF geraPDF = new GerarPDF();

    /**
     * The first argument to getRelatorioFitaDeCaixaPDV, which picks the kind of report the server
     * returns; each constant matches one tab.
     */
    private static final int ABA_CONSULTAR_MOVIMENTACOES = 1;
    private static final int ABA_MOVIMENTACOES_DIARIAS = 2;
    private static final int ABA_TOTALIZADOR_DIARIO = 3;

    /**
     * Static, like the strings below, so the values are shared by every instance and live on after
     * the screen closes; each print overwrites them.
     */
    private static JSONArray docImprimir;
    /**
     * HTML for the range report, rebuilt by preparaImpressaoRelatorioConsultarMovimentacoes and
     * read by imprimirRelatorioConsultarMovimentacoes, so the print shows the last successful
     * query.
     */
    private static String cardConsultarMovimentacoes = "";
    /**
     * Set in dd-MM-yyyy form by gerarResumoTotalizadorDiario and placed in the title of the
     * printed totals document.
     */
    private static String dataInformadaNoTotalizadorDiario = "";
    /**
     * These three HTML table fragments are joined in this order to form the body of the totals
     * print; each one is rewritten on every successful totals query.
     */
    private static String aberturaDeCaixa = "";
    private static String movimentacoes = "";
    private static String fechamentoDeCaixa = "";
    /**
     * Set just before each call to imprimirFitaDeCaixa, which copies it into DadosImpressaoDAO
     * along with the document.
     */
    private static String fileName = "";

    /**
     * Created in the runLater block of abrindoTela and added to the main content box;
     * populaRelatorioConsultarMovimentacoes needs that block to have run first, or this field is
     * still null.
     */
    private VBox vBoxConteudoRelatorioConsultarMovimentacoes;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // abrindoTela returns at once because its work runs on a new thread, so initialize does
        // not wait for the server.
        App.atalhosTopBar();
        System.out.println("iniciando controlador EXE da fita de caixa...");
        abrindoTela();
    }

    //    ------------------------------------------ EXECUTANDO METODOS PERSONALIZADOS -----------------------------------------------------------------------------------------------------------------------------------------------------------
    public void populaRelatorioConsultarMovimentacoes(String retorno) {

        // Runs before the success check, so old cards vanish even when the new query fails.
        vBoxConteudoRelatorioConsultarMovimentacoes.getChildren().clear();

        // The reply must hold sucesso, mensagem and fita; the org.json getters throw JSONException
        // when a key is missing or has the wrong type.
        JSONObject resposta = new JSONObject(retorno);
        boolean sucesso = resposta.getBoolean("sucesso");
        String mensagem = resposta.getString("mensagem");
        JSONArray arrDados = resposta.getJSONArray("fita");

        if (sucesso) {
            // An empty text hides the warning label, because the alerta methods show it only when
            // the text is not blank.
            alertaConsultarMovimentacoes("");
            if (arrDados.length() > 0) {
                getvBoxPrincipalConteudoConsultarMovimentacoes().setVisible(true);
                // The print HTML is built from the same array before the on-screen cards, so
                // printing matches what is displayed.
                preparaImpressaoRelatorioConsultarMovimentacoes(arrDados);
                for (int i = 0; i < arrDados.length(); i++) {
                    JSONObject jsonObject = arrDados.getJSONObject(i);

                    // Cria um novo VBox para cada JSONObject
                    VBox novoVBox = new VBox();
                    novoVBox.setAlignment(Pos.CENTER);
                    novoVBox.setPadding(new Insets(3));
                    novoVBox.setPrefWidth(Region.USE_COMPUTED_SIZE);
                    novoVBox.setPrefHeight(Region.USE_COMPUTED_SIZE);

                    // Cria e adiciona cada Label ao novo VBox
                    criarLabel(novoVBox, "tipo", jsonObject.getString("tipo"));
                    // Each field can hold several lines separated by <br>; criarLabel makes one
                    // label for each line.
                    criarLabel(novoVBox, "info_adicional", jsonObject.getString("info_adicional"));
                    // The raw date string is reformatted later inside personalizarLabel, when the
                    // key is data_hora.
                    criarLabel(novoVBox, "data_hora", jsonObject.getString("data_hora"));
                    // Adiciona um separador após cada conjunto de Labels
                    adicionarSeparador(novoVBox);

                    // Adiciona o novo VBox ao VBox principal
                    vBoxConteudoRelatorioConsultarMovimentacoes.getChildren().add(novoVBox);
                }
            } else {
                // An empty list counts as success with no rows: a warning appears and the content
                // box is hidden, which also hides the cards of any earlier query.
                alertaConsultarMovimentacoes("Nenhum resultado encontrado para gerar o relatório!");
                getvBoxPrincipalConteudoConsultarMovimentacoes().setVisible(false);
            }
        } else {
            alertaConsultarMovimentacoes(mensagem);
        }
        // Reached on every path that gets past the JSON parsing, so the loading indicator opened
        // by consultarMovimentacoes closes here.
        App.showLoad(false);
    }

    /**
     * Builds one HTML document from the movement array: a fixed style-and-table prefix, one block
     * for each entry and a fixed closing suffix, joined into cardConsultarMovimentacoes.
     */
    public void preparaImpressaoRelatorioConsultarMovimentacoes(JSONArray dados) {

        // Cleared first, so a parse failure later in the method cannot leave the previous report's
        // HTML mixed with the new one.
        cardConsultarMovimentacoes = "";

        String inicioCardPrint = "<html><style>@page {margin: 0;}body {margin: 0px !important;}  p {margin: 0px;padding: 0px !important;color: #000000;}.pt-1 {padding-top: 1px !important;}.p-5 {padding-bottom: 5px !important;padding-top: 5px !important;}.pb-5 {padding-bottom: 5px !important;}.text-center {text-align: center;}.ttu {text-transform: uppercase;}.printer-ticket {display: table !important;width: 100%;font-weight: light;line-height: 1em;}.printer-ticket, .printer-ticket * {font-family: Tahoma, Geneva, sans-serif;}.printer-ticket th:nth-child(2),.printer-ticket td:nth-child(2) {width: 100PX;}.printer-ticket th:nth-child(3),.printer-ticket td:nth-child(3) {width: 90px;text-align: right;}.printer-ticket th {font-weight: inherit;padding: 10px 0;text-align: center;border-bottom: 1px dashed black;}.printer-ticket tbody tr div:last-child td {padding-bottom: 5px;}.printer-ticket tfoot .sup td {padding: 10px 0;border-top: 1px dashed black;}.printer-ticket tfoot .sup.p--0 td {padding-bottom: 0;}.printer-ticket .title {font-size: 1.3em;padding: 15px 0;font-weight: bold;}.printer-ticket .top td {padding-top: 10px;}.printer-ticket .last td {padding-bottom: 10px;}#sem-espaco {padding: 0px !important;}</style><table class=\"printer-ticket\"><thead><tr class=\"sup p--0\"><td colspan=\"3\"><div><table align=\"center\" style=\"width: 100%; font-weight: bold; font-family: Arial, Helvetica, sans-serif;\"><tbody><tr class=\"p--0\"><tbody><tr><td>";
        String corpoCardPrint = "";
        String fimCard = "</td></tr></tbody></table></div></td></tr></thead></table></html>";

        for (int i = 0; i < dados.length(); i++) {

            // The try sits inside the loop, so a bad entry is skipped and the rest are still
            // printed.
            try {
                String auxPrint = "";

                JSONObject dado = dados.getJSONObject(i);
                String tipo = dado.getString("tipo");
                String info_adicional = dado.getString("info_adicional");
                // A date that fails to parse throws here, before any of this entry's HTML is
                // appended, so the whole entry is left out rather than printed in part.
                String data_hora = Utils.formatarDataHoraSemSegundos(dado.getString("data_hora"));

                //TIPO
                String auxTipo = "<div align=\"center\" class=\"sup pb-5\"><p style=\"font-size: 14px; color: #000000;\"><b>" + tipo + "</b></p>";
                auxPrint += auxTipo;

                //INFO ADICIONAL
                if (!info_adicional.isEmpty()) {
                    String auxInfo = "<p class=\"sup p-5\" style=\"font-size: 10px; color: #000000;\">" + info_adicional + "</p><br>";
                    auxPrint += auxInfo;
                }

                //DATA HORA
                String auxDataPrint = "<p class=\"sup p-5\" style=\"font-size: 10px;\">" + data_hora + "</p><hr style=\"color:#bbbbbb;\"><br></div>";
                auxPrint += auxDataPrint;

                // Each entry is added only after all of its parts are built.
                corpoCardPrint += auxPrint;
            } catch (ParseException ex) {
                // The error is logged to a file with its stack trace split one frame per line, by
                // replacing each ", " separator with a comma and a newline.
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }

        cardConsultarMovimentacoes = (inicioCardPrint + corpoCardPrint + fimCard);
    }

    /**
     * The horizontal padding of 20 insets the line from the card edges, and the vertical padding
     * of 10 spaces it from the cards around it.
     */
    private void adicionarSeparador(VBox vbox) {
        Separator separator = new Separator();
        separator.setPadding(new Insets(10, 20, 10, 20));
        vbox.getChildren().add(separator);
    }

    /**
     * Example: "Dinheiro<br> Troco" gives two labels, "Dinheiro" and "Troco", after trimming; text
     * with no <br> gives a single label.
     */
    private void criarLabel(VBox vbox, String chave, String texto) {
        // Divide o texto por '<br>' e cria um Label para cada parte
        String[] partes = texto.split("<br>");
        for (String parte : partes) {
            Label label = new Label(parte.trim());
            label.setAlignment(Pos.CENTER);
            label.setPadding(new Insets(0, 0, 5, 0));
            // Fonts are set per key before wrapping, and for data_hora this call also replaces the
            // label text with the formatted date.
            personalizarLabel(label, chave);
            label.setWrapText(true);
            label.setPrefHeight(Region.USE_PREF_SIZE);
            vbox.getChildren().add(label);
        }
    }

    /**
     * Sets the style from the JSON key: tipo is bold 18, data_hora is gray 12 with its text
     * reformatted, and every other key is plain Arial 12.
     */
    private void personalizarLabel(Label label, String key) {
        switch (key) {
            case "tipo":
                label.setFont(Font.font("Arial", FontWeight.BOLD, 18));
                break;
            case "info_adicional":
                label.setFont(Font.font("Arial", 12));
                break;
            case "data_hora":
                label.setFont(Font.font("Arial", 12));
                label.setTextFill(Color.GRAY);
                try {
                    // If the text cannot be parsed, the raw string stays on the label and the
                    // error is only logged.
                    label.setText(Utils.formatarDataHoraSemSegundos(label.getText()));
                } catch (ParseException ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
                break;
            default:
                label.setFont(Font.font("Arial", 12));
                break;
        }
    }

    /**
     * Loads the movement types from the server and stores them in DadosMovimentacao, where
     * popularComboboxTipoMovimentacao and recuperaCodTipoMovimentacaoFitaDeCaixa read them;
     * returns false on a server refusal or any exception.
     */
    public boolean optionsFitaDeCaixa() {
        try {
            String resposta = comNuv.optionsRelatorioFitaDeCaixaPDV();

            JSONObject retorno = new JSONObject(resposta);

            boolean sucesso = retorno.getBoolean("sucesso");
            if (sucesso) {
                // Stored statically, so the list is kept for the life of the process until the
                // next call.
                DadosMovimentacao.setArrTiposMovimentacaoFitaDeCaixa(retorno.getJSONArray("tipos"));
                return true;
            } else {
                // Posted through runLater because this method runs on the worker thread started by
                // abrindoTela.
                Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", retorno.getString("mensagem")));
                return false;
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
    }

    /**
     * Everything here runs on a new thread so the server call does not block the FX thread; UI
     * changes go through the runLater-based helpers.
     */
    public void abrindoTela() {

        new Thread(() -> {
            // All three warning labels are cleared, so a reopened screen does not keep old
            // warnings.
            alertaMovimentacoesDiarias("");
            alertaConsultarMovimentacoes("");
            alertaTotalizadorDiario("");
            getVboxAberturaDeCaixa();
            // The && short-circuits, so the combo box is filled only after the types were loaded
            // and stored.
            if (optionsFitaDeCaixa() && popularComboboxTipoMovimentacao()) {
            }

            // Runs whether or not the options load worked, so the date pickers are always set.
            setarDataAtual();

            Platform.runLater(() -> {
                // The results box stays hidden until a query returns rows.
                getvBoxPrincipalConteudoConsultarMovimentacoes().setVisible(false);
                // The content box is created inside the runLater block, so it exists only once
                // this block has run on the FX thread.
                vBoxConteudoRelatorioConsultarMovimentacoes = new VBox();
                getvBoxPrincipalConteudoConsultarMovimentacoes().getChildren().add(vBoxConteudoRelatorioConsultarMovimentacoes);
                // The print-summary button stays disabled and the totals box hidden until a totals
                // query succeeds.
                exibirCardsTotalizadorDiario(false);
            });

        }).start();

    }

    private void setarDataAtual() {

        // The string form of obterData must be ISO yyyy-MM-dd, or LocalDate.parse throws
        // DateTimeParseException and the worker thread stops here.
        LocalDate dataAtual = LocalDate.parse(capturaDados.obterData().toString());

        // One date value goes to all four pickers, so every tab starts at the current date.
        Platform.runLater(() -> {
            getDatePickerDataMovimentacoesDiarias().setValue(dataAtual);
            getDatePickerDataInicio().setValue(dataAtual);
            getDatePickerDataFim().setValue(dataAtual);
            getDatePickerDataTotalizadorDiario().setValue(dataAtual);
        });
    }

    /**
     * The work is only posted to the FX thread and true is returned at once, so a true result does
     * not mean the combo box is already filled.
     */
    public boolean popularComboboxTipoMovimentacao() {
        Platform.runLater(() -> {

            ComboBox comboBoxModel = getComboBoxTipoMovimentacao();
            comboBoxModel.getItems().clear();

            comboBoxModel.getItems().add("Todos");

            JSONArray arrDados = DadosMovimentacao.getArrTiposMovimentacaoFitaDeCaixa();

            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);

                String nome = dados.getString("nome");

                comboBoxModel.getItems().add(nome);
            }
            comboBoxModel.setValue(comboBoxModel.getItems().get(0));
        });
        return true;
    }

    /**
     * Checks both dates, asks the server for the range report with the selected type, and hands
     * the reply to populaRelatorioConsultarMovimentacoes.
     */
    public void consultarMovimentacoes() {

        App.showLoad(true);
        // A cleared picker gives an empty string, which the check below treats as missing; a set
        // one gives ISO yyyy-MM-dd text.
        String dataInicio = getDatePickerDataInicio().getValue() == null ? "" : getDatePickerDataInicio().getValue().toString();
        String dataFim = getDatePickerDataFim().getValue() == null ? "" : getDatePickerDataFim().getValue().toString();

        if (!dataInicio.isEmpty() && !dataFim.isEmpty()) {

            alertaConsultarMovimentacoes("");
            try {

                // Example: with the type code 3 and the same start and end date D, this becomes
                // "&cod_tipo=3&data_inicio=D&data_fim=D". A null combo value throws here and ends
                // up in the catch below.
                String url = "&cod_tipo=" + dadosMov.recuperaCodTipoMovimentacaoFitaDeCaixa(getComboBoxTipoMovimentacao().getValue().toString())
                        + "&data_inicio=" + dataInicio
                        + "&data_fim=" + dataFim;

                String retorno = comNuv.getRelatorioFitaDeCaixaPDV(ABA_CONSULTAR_MOVIMENTACOES, url);

                populaRelatorioConsultarMovimentacoes(retorno);

            } catch (Exception ex) {
                // Any failure in the request or the parsing is logged and the loading indicator is
                // closed; the warning label is not updated.
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                App.showLoad(false);
            }

        } else {
            App.showLoad(false);
            alertaConsultarMovimentacoes("Os campos de data precisam ter uma data!");
        }

    }

    /**
     * Posts to the FX thread, so it can be called from worker threads; a blank text hides the
     * label and any other text shows it.
     */
    public void alertaMovimentacoesDiarias(String aviso) {
        Platform.runLater(() -> {
            getLabelAvisoMovimentacoesDiarias().setVisible(!aviso.isBlank());
            getLabelAvisoMovimentacoesDiarias().setText(aviso);
        });
    }

    public void alertaConsultarMovimentacoes(String aviso) {
        Platform.runLater(() -> {
            getLabelAvisoConsultarMovimentacoes().setVisible(!aviso.isBlank());
            getLabelAvisoConsultarMovimentacoes().setText(aviso);
        });
    }

    public void alertaTotalizadorDiario(String aviso) {
        Platform.runLater(() -> {
            getLabelAvisoTotalizadorDiario().setVisible(!aviso.isBlank());
            getLabelAvisoTotalizadorDiario().setText(aviso);
        });
    }

    /**
     * Prints the HTML kept from the last range query, so consultarMovimentacoes must succeed
     * first; the conversion runs on a new thread.
     */
    public void imprimirRelatorioConsultarMovimentacoes() {

        App.showLoad(true);

        new Thread(() -> {
            try {
                // The hidden marker is parsed by obterMedidasDocumento into the page measures; the
                // same marker is used for the totals print.
                String medida = "<span style=\"display: none;\">#GARMERO_CONFIG:72X420</span>";
                Map<String, Float> medidasDocumento = geraPDF.obterMedidasDocumento(medida);

                byte[] arrByteCardConsultarMovimentacoes = geraPDF.converterHTMLparaPDF(cardConsultarMovimentacoes, medidasDocumento);

                // The org.json array constructor turns each PDF byte into one numeric element, so
                // the document can travel inside JSON.
                JSONArray pdf_CardConsultarMovimentacoes = new JSONArray(arrByteCardConsultarMovimentacoes);
                // Wrapped with success true under the key fita, which is what imprimirFitaDeCaixa
                // reads.
                JSONObject retorno = Utils.montarRetorno(
                        true,
                        "Gerou Relatório de Fita de Caixa",
                        "fita",
                        pdf_CardConsultarMovimentacoes
                );

                // Set before the call below, because imprimirFitaDeCaixa copies it into
                // DadosImpressaoDAO.
                fileName = "Lumora PDV - Fita de Caixa - Consultar Movimentações";

                imprimirFitaDeCaixa(retorno.toString());
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            } finally {
                // Runs even after an exception, so the loading indicator always closes.
                App.showLoad(false);
            }
        }).start();
    }

    /**
     * Shared final step of all three prints: it reads sucesso, mensagem and fita from the JSON
     * text, stores the document and file name in DadosImpressaoDAO and opens the print popup, or
     * shows the message when sucesso is false.
     */
    private void imprimirFitaDeCaixa(String retorno) {

        JSONObject resposta = new JSONObject(retorno);
        boolean sucesso = resposta.getBoolean("sucesso");
        String mensagem = resposta.getString("mensagem");

        if (sucesso) {
            JSONArray dados = resposta.getJSONArray("fita");
            // Kept in the static field before it is handed to DadosImpressaoDAO, so both hold the
            // same array.
            docImprimir = new JSONArray(dados);

            DadosImpressaoDAO.setDocImprimir(docImprimir);
            DadosImpressaoDAO.setFileName(fileName);
            // The popup is opened on the FX thread after the data is stored, so it finds the new
            // document.
            Platform.runLater(() -> PopUpController.showPopUpTelaImpressao());
        } else {
            App.showAlert(Alert.AlertType.INFORMATION, "Atenção", mensagem);
        }
    }

    /**
     * Sends the server reply straight to imprimirFitaDeCaixa with no local PDF step, so the server
     * must return the printable document under fita.
     */
    public void imprimirMovimentacoesDiarias() {
        App.showLoad(true);
        String data = getDatePickerDataMovimentacoesDiarias().getValue() == null ? "" : getDatePickerDataMovimentacoesDiarias().getValue().toString();

        if (data.isEmpty()) {
            App.showLoad(false);
            alertaMovimentacoesDiarias("Informe uma data para imprimir a fita de caixa!");
        } else {
            alertaMovimentacoesDiarias("");
            try {
                String url = "&data=" + data;

                String retorno = comNuv.getRelatorioFitaDeCaixaPDV(ABA_MOVIMENTACOES_DIARIAS, url);
                // Assigned only after the request returns; if the request throws, fileName keeps
                // the name from the previous print.
                fileName = "Lumora PDV - Fita de Caixa - Movimentações Diárias";
                imprimirFitaDeCaixa(retorno);
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            } finally {
                App.showLoad(false);
            }
        }
    }

    /**
     * Prints the three fragments left by the last totals query, so gerarResumoTotalizadorDiario
     * must succeed first; unlike the range print, this runs on the calling thread.
     */
    @Override
    public void imprimirResumoTotalizadorDiario() {
        App.showLoad(true);

        try {
            String medida = "<span style=\"display: none;\">#GARMERO_CONFIG:72X420</span>";
            Map<String, Float> medidasDocumento = geraPDF.obterMedidasDocumento(medida);

            // montarDocParaImprimirTotalizadorDiario can throw ParseException while formatting the
            // footer timestamp; the catch below logs it.
            byte[] arrBytes = geraPDF.converterHTMLparaPDF(montarDocParaImprimirTotalizadorDiario(), medidasDocumento);

            JSONArray pdf_Card = new JSONArray(arrBytes);
            JSONObject retorno = Utils.montarRetorno(
                    true,
                    "Gerou Relatório de Fita de Caixa",
                    "fita",
                    pdf_Card
            );

            fileName = "Lumora PDV - Fita de Caixa - Resumo Totalizador Diário";
            imprimirFitaDeCaixa(retorno.toString());
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } finally {
            App.showLoad(false);
        }
    }

    /**
     * Builds the totals HTML: a style block and a title with the chosen date, then the opening,
     * movement and closing fragments in that order, then a footer with the current date and time.
     */
    public String montarDocParaImprimirTotalizadorDiario() throws ParseException {
        String inicioCardPrint = "<html>"
                + "  <style>@page {"
                + "margin: 1mm;"
                + "}"
                + "body {"
                + "margin: 0px !important;"
                + "}"
                + ".ml-1 {"
                + "margin-left: 10px;"
                + "}"
                + "p {"
                + "margin: 0px;"
                + "padding: 0px !important;"
                + "}"
                + ".pt-1 {"
                + "padding-top: 1px !important;"
                + "}"
                + ".p-5 {"
                + "padding-bottom: 5px !important;"
                + "padding-top: 5px !important;"
                + "}"
                + ".pb-5 {"
                + "padding-bottom: 5px !important;"
                + "}"
                + ".text-center {"
                + "text-align: center;"
                + "}"
                + ".ttu {"
                + "text-transform: uppercase;"
                + "}"
                + ".printer-ticket {"
                + "display: table !important;"
                + "width: 100%;"
                + "font-weight: light;"
                + "line-height: 1em;"
                + "}"
                + ".printer-ticket,"
                + ".printer-ticket * {"
                + "font-family: Tahoma, Geneva, sans-serif;"
                + "font-size: 10px;"
                + "}"
                + ".printer-ticket th:nth-child(2),"
                + ".printer-ticket td:nth-child(2) {"
                + "width: 100PX;"
                + "}"
                + ".printer-ticket th:nth-child(3),"
                + ".printer-ticket td:nth-child(3) {"
                + "width: 90px;"
                + "text-align: right;"
                + "}"
                + ".printer-ticket th {"
                + "font-weight: inherit;"
                + "padding: 10px 0;"
                + "text-align: center;"
                + "border-bottom: 1px dashed black;"
                + "}"
                + ".printer-ticket tbody tr div:last-child td {"
                + "padding-bottom: 5px;"
                + "}"
                + ".printer-ticket tfoot .sup td {"
                + "padding: 10px 0;"
                + "border-top: 1px dashed black;"
                + "}"
                + ".printer-ticket tfoot .sup.p--0 td {"
                + "padding-bottom: 0;"
                + "}"
                + ".printer-ticket .title {"
                + "font-size: 1.3em;"
                + "padding: 15px 0;"
                + "font-weight: bold;"
                + "}"
                + ".printer-ticket .top td {"
                + "padding-top: 10px;"
                + "}"
                + ".printer-ticket .last td {"
                + "padding-bottom: 10px;"
                + "}</style>"
                + "<span style=\"display: none;\">#GARMERO_CONFIG:72X420</span>"
                + "<table class=\"printer-ticket\"><thead><tr><th class=\"ttu p-5\" colspan=\"3\"><b>Totalizador Diário - " + dataInformadaNoTotalizadorDiario + "</b></th></tr></thead><tbody>";
        // Order here sets the order on paper: opening first, then movements, then closing.
        String corpoCardPrint = aberturaDeCaixa + movimentacoes + fechamentoDeCaixa;
        // The timestamp is the moment the document is built, not the moment of the query.
        String fimCard = "<tfoot><tr class=\"sup\"><td class=\"pt-1\" colspan=\"3\"><b style=\"padding-bottom: 5mm;\">Gerado " + Utils.formatarDataHora(capturaDados.converterDataJavaParaDataHoraString(new Date())) + "<br> <p> <br> </p> </b></td></tr></tfoot></tbody></table></html>";

        final String print = inicioCardPrint + corpoCardPrint + fimCard;
        return print;

    }

    @Override
    public void gerarResumoTotalizadorDiario() {

        String data = getDatePickerDataTotalizadorDiario().getValue() == null ? "" : getDatePickerDataTotalizadorDiario().getValue().toString();

        // Formatted before the empty check, so a cleared picker still overwrites the stored title
        // date.
        dataInformadaNoTotalizadorDiario = Utils.formatarData(data, "dd-MM-yyyy");
        if (data.isEmpty()) {
            alertaTotalizadorDiario("Informe uma data para gerar o totalizador diário!");
        } else {
            alertaTotalizadorDiario("");
            try {
                // Example: a set picker gives "&data=" followed by the ISO date; the tab constant
                // tells the server to return the daily totals.
                String url = "&data=" + data;

                String retorno = comNuv.getRelatorioFitaDeCaixaPDV(ABA_TOTALIZADOR_DIARIO, url);
                popularCardTotalizadorDiario(retorno);
            } catch (Exception ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }
    }

    /**
     * Shows the reply in three tables and rebuilds the three HTML fragments; on success every
     * fragment is rewritten, either as a table or as a placeholder, and on failure they keep the
     * values from the previous query.
     */
    public void popularCardTotalizadorDiario(String retorno) {
        // Disables printing and hides the totals box before parsing, so a failed reply leaves
        // nothing printable shown.
        exibirCardsTotalizadorDiario(false);
        JSONObject resposta = new JSONObject(retorno);
        boolean sucesso = resposta.getBoolean("sucesso");
        String mensagem = resposta.getString("mensagem");
        System.out.println("resposta: " + resposta);

        if (sucesso) {

            alertaTotalizadorDiario("");

            getLabelNenhumaMovimentacao().setVisible(false);

            exibirCardsTotalizadorDiario(true);
            getVboxAberturaDeCaixa().setVisible(true);

            Platform.runLater(() -> {
                getLabelNenhumaMovimentacao().setVisible(false);
                getTableViewMovimentacoes().setPrefHeight(150);
                getTableViewMovimentacoes().setVisible(true);
            });

            // The totals object must hold the arrays abertura, movimetacoes and fechamento under
            // exactly these keys; a missing key throws JSONException.
            JSONObject totais = resposta.getJSONObject("totais");

            JSONArray abertura = totais.getJSONArray("abertura");

            if (abertura.length() > 0) {
                popuplarTabelaAberturaDeCaixa(abertura);
            } else {
                // A placeholder row takes the table's place, so the printed document still shows
                // the section heading with a note that nothing was found.
                aberturaDeCaixa = "<tr class=\"sup ttu p--0\"><td align=\"center\"><b><br> Abertura de Caixa</b></td></tr>"
                        + "<tr><td><div align=\"center\"><h4 style=\"color: #607d8b;\">Nenhuma abertura de caixa encontrada</h4></div></td></tr>";
            }

            JSONArray movimetacoes = totais.getJSONArray("movimetacoes");
            // When there are movements, the table is made visible at a height of 150 before the
            // rows are posted; when there are none, the table is collapsed to 0 and hidden and the
            // no-movement label is shown.
            if (movimetacoes.length() > 0) {
                Platform.runLater(() -> {
                    getLabelNenhumaMovimentacao().setVisible(false);
                    getTableViewMovimentacoes().setPrefHeight(150);
                    getTableViewMovimentacoes().setVisible(true);
                });
                popuplarTabelaMovimentacoes(movimetacoes);

            } else {
                Platform.runLater(() -> {
                    getLabelNenhumaMovimentacao().setVisible(true);
                    getTableViewMovimentacoes().setPrefHeight(0);
                    getTableViewMovimentacoes().setVisible(false);
                });

                movimentacoes = "<tr class=\"sup ttu p--0\"><td align=\"center\"><b><br>"
                        + " Movimentações</b></td></tr><tr><td><div align=\"center\"><h4 style=\"color: #607d8b;\">Nenhuma "
                        + "Movimentação encontrada</h4></div></td></tr>";
            }
            JSONArray fechamento = totais.getJSONArray("fechamento");
            if (fechamento.length() > 0) {

                popuplarTabelaFechamentoDeCaixa(fechamento);

            } else {
                fechamentoDeCaixa = "<tr class=\"sup ttu p--0\"><td align=\"center\"><b><br>"
                        + " Fechamento de Caixa</b></td></tr><tr><td><div align=\"center\"><h4 style=\"color: #607d8b;\">"
                        + "Nenhum fechamento de caixa encontrado</h4></div></td></tr>";
            }
        } else {
            getVboxAberturaDeCaixa().setVisible(false);
            // That helper only disables the print-summary button, so a failed reply cannot print
            // the old fragments.
            exibirCardsConsultarMovimentacoes(false);
            alertaTotalizadorDiario(mensagem);
        }
    }

    /**
     * Fills the closing table on the FX thread and builds the matching HTML rows on the calling
     * thread; the value column shows valor rounded to two places with HALF_UP before formatting.
     */
    public void popuplarTabelaFechamentoDeCaixa(JSONArray arrFechamento) {

        String inicioTabela = "<tr class=\"sup ttu p--0\"><td align=\"center\"><b>Fechamento De Caixa</b></td></tr><tr><td><div align=\"center\"><table style=\"width:69mm; padding: 5px; border: 1px solid #000; border-collapse: collapse;\"><tbody><tr style=\"width: 100%; padding: 5px;\"><th style=\"padding: 5px; text-align: left; border: 1px solid #000; border-collapse: collapse;\"><b>Forma Pagamento</b></th><th style=\"padding: 5px; text-align: right; border: 1px solid #000; border-collapse: collapse;\"><b>Valor</b></th></tr>";
        String corpoTabela = "";

        String fimTabela = "</tbody></table></div></td></tr>";

        // runLater runs posted tasks in the order they were posted, so this clear and column setup
        // always runs before the row additions queued in the loop.
        Platform.runLater(() -> {
            getTableViewFechamentoDeCaixa().getColumns().clear();
            getTableViewFechamentoDeCaixa().getItems().clear();

            getC1FormaPagamentoFechamentoCaixa().setCellValueFactory(
                    cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("forma_pgto"))
            );

            getC2ValorFechamentoCaixa().setCellValueFactory(
                    cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP)))
            );

            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{getC1FormaPagamentoFechamentoCaixa(), getC2ValorFechamentoCaixa()};
            getTableViewFechamentoDeCaixa().getColumns().addAll(colunas);
            // Example: a table 415 wide gives 400 after the 15 reserved, and each of the two
            // columns gets 200.
            double larguraTable = getTableViewFechamentoDeCaixa().getWidth() - 15;
            System.out.println("larguraTable: " + larguraTable);
            getTableViewFechamentoDeCaixa().getColumns().get(0).setPrefWidth(larguraTable * 0.5);
            getTableViewFechamentoDeCaixa().getColumns().get(1).setPrefWidth(larguraTable * 0.5);

            getC1FormaPagamentoFechamentoCaixa().setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
            getC2ValorFechamentoCaixa().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        });

        for (int i = 0; i < arrFechamento.length(); i++) {
            // Each iteration has its own variable, so each posted task adds its own row.
            JSONObject abertura = arrFechamento.getJSONObject(i);

            Platform.runLater(() -> {
                getTableViewFechamentoDeCaixa().getItems().add(abertura);
            });

            String forma_pgto = abertura.getString("forma_pgto");
            // Example: a valor of 12.345 becomes 12.35 under HALF_UP before formatDinheiro; 12.344
            // becomes 12.34.
            String valor = Utils.formatarDinheiro(abertura.getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP));

            String auxCorpoTabelaLinhaDaColuna1 = "<tr style=\"width: 100%; padding: 5px;\"><td style=\"padding: 5px; text-align: left; border: 1px solid #000; border-collapse: collapse;\">" + forma_pgto + "</td>";
            String auxCorpoTabelaLinhaDaColuna2 = "<td style=\"padding: 5px; text-align: right; border: 1px solid #000; border-collapse: collapse;\">" + valor + "</td></tr>";
            corpoTabela += auxCorpoTabelaLinhaDaColuna1 + auxCorpoTabelaLinhaDaColuna2;

        }
        // Replaces the whole fragment, so rows from an earlier date never carry over.
        fechamentoDeCaixa = inicioTabela + corpoTabela + fimTabela;
    }

    /**
     * Same steps as the closing table, applied to the opening entries; the result goes into
     * aberturaDeCaixa.
     */
    public void popuplarTabelaAberturaDeCaixa(JSONArray arrAbertura) {
        String inicioTabela = "<tr class=\"sup ttu p--0\"><td align=\"center\"><b>Abertura De Caixa</b></td></tr><tr><td><div align=\"center\"><table style=\"width:69mm; padding: 5px; border: 1px solid #000; border-collapse: collapse;\"><tbody><tr style=\"width: 100%; padding: 5px; \"><th style=\"padding: 5px; text-align: left; border: 1px solid #000; border-collapse: collapse;\"><b>Forma Pagamento</b></th><th style=\"padding: 5px; text-align: right; border: 1px solid #000; border-collapse: collapse;\"><b>Valor</b></th></tr>";
        String corpoTabela = "";

        String fimTabela = "</tbody></table></div></td></tr>";

        Platform.runLater(() -> {
            getTableViewAberturaDeCaixa().getColumns().clear();
            getTableViewAberturaDeCaixa().getItems().clear();

            getC1FormaPagamentoAberturaCaixa().setCellValueFactory(
                    cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("forma_pgto"))
            );

            getC2ValorAberturaCaixa().setCellValueFactory(
                    cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP))));

            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{getC1FormaPagamentoAberturaCaixa(), getC2ValorAberturaCaixa()};
            getTableViewAberturaDeCaixa().getColumns().addAll(colunas);
            // Each of the two columns gets half of the width minus 15, as in the closing table.
            double larguraTable = getTableViewAberturaDeCaixa().getWidth() - 15;
            System.out.println("larguraTable: " + larguraTable);
            getTableViewAberturaDeCaixa().getColumns().get(0).setPrefWidth(larguraTable * 0.5);
            getTableViewAberturaDeCaixa().getColumns().get(1).setPrefWidth(larguraTable * 0.5);

            getC1FormaPagamentoAberturaCaixa().setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
            getC2ValorAberturaCaixa().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        });

        for (int i = 0; i < arrAbertura.length(); i++) {
            JSONObject abertura = arrAbertura.getJSONObject(i);

            Platform.runLater(() -> {
                getTableViewAberturaDeCaixa().getItems().add(abertura);
            });

            String forma_pgto = abertura.getString("forma_pgto");
            String valor = Utils.formatarDinheiro(abertura.getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP));

            String auxCorpoTabelaLinhaDaColuna1 = "<tr style=\"width: 100%; padding: 5px;\"><td style=\"padding: 5px; text-align: left; border: 1px solid #000; border-collapse: collapse;\">" + forma_pgto + "</td>";
            String auxCorpoTabelaLinhaDaColuna2 = "<td style=\"padding: 5px; text-align: right; border: 1px solid #000; border-collapse: collapse;\">" + valor + "</td></tr>";
            corpoTabela += auxCorpoTabelaLinhaDaColuna1 + auxCorpoTabelaLinhaDaColuna2;

        }
        // Set only after every row has been read; a missing forma_pgto or valor throws out of the
        // loop and leaves the previous fragment in place.
        aberturaDeCaixa = inicioTabela + corpoTabela + fimTabela;

    }

    /**
     * Three-column variant for movement entries, which also need tipo_mov; the table and the HTML
     * list the same rows in the same order.
     */
    public void popuplarTabelaMovimentacoes(JSONArray arrMovimentacoes) {

        String inicioTabela = "<tr class=\"sup ttu p--0\"><td align=\"center\"><b>Movimentações</b></td></tr><tr><td><div align=\"center\"><table style=\"width:69mm; padding: 5px; border: 1px solid #000; border-collapse: collapse;\"><tbody><tr style=\"width: 100%; padding: 5px;\"><th style=\"padding: 5px; text-align: left; border: 1px solid #000; border-collapse: collapse;\"><b>Tipo Movimentação</b></th><th style=\"padding: 5px; text-align: center; border: 1px solid #000; border-collapse: collapse;\"><b>Forma Pagamento</b></th><th style=\"padding: 5px; text-align: right; border: 1px solid #000; border-collapse: collapse;\"><b>Valor</b></th></tr>";
        String corpoTabela = "";

        String fimTabela = "</tbody></table></div></td></tr>";

        Platform.runLater(() -> {
            getTableViewMovimentacoes().getColumns().clear();
            getTableViewMovimentacoes().getItems().clear();

            getC1TipoMovimentacaoMovimentacoes().setCellValueFactory(
                    cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("tipo_mov"))
            );

            getC2FormaPagamentoMovimentacoes().setCellValueFactory(
                    cellData -> new SimpleObjectProperty<>(cellData.getValue().getString("forma_pgto"))
            );
            getC3ValorMovimentacoes().setCellValueFactory(
                    cellData -> new SimpleObjectProperty<>(Utils.formatarDinheiro(cellData.getValue().getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP)))
            );

            TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{getC1TipoMovimentacaoMovimentacoes(), getC2FormaPagamentoMovimentacoes(), getC3ValorMovimentacoes()};
            getTableViewMovimentacoes().getColumns().addAll(colunas);
            // Example: a width of 415 gives 400 to split, which makes 140, 140 and 120 for type,
            // payment form and value.
            double larguraTable = getTableViewMovimentacoes().getWidth() - 15;
            System.out.println("larguraTable: " + larguraTable);
            getTableViewMovimentacoes().getColumns().get(0).setPrefWidth(larguraTable * 0.35);
            getTableViewMovimentacoes().getColumns().get(1).setPrefWidth(larguraTable * 0.35);
            getTableViewMovimentacoes().getColumns().get(2).setPrefWidth(larguraTable * 0.3);

            getC1TipoMovimentacaoMovimentacoes().setStyle("-fx-alignment: CENTER-LEFT;-fx-padding:0 0 0 10 ;");
            getC2FormaPagamentoMovimentacoes().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
            getC3ValorMovimentacoes().setStyle("-fx-alignment: CENTER-RIGHT;-fx-padding:0 10 0 0 ;");
        });

        for (int i = 0; i < arrMovimentacoes.length(); i++) {
            JSONObject abertura = arrMovimentacoes.getJSONObject(i);

            Platform.runLater(() -> {
                getTableViewMovimentacoes().getItems().add(abertura);
            });

            String forma_pgto = abertura.getString("forma_pgto");
            String valor = Utils.formatarDinheiro(abertura.getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP));
            // Read after forma_pgto and valor, so a row missing any of the three keys throws
            // before its HTML is added.
            String tipo_mov = abertura.getString("tipo_mov");

            String auxCorpoTabelaLinhaDaColuna1 = "<tr style=\"width: 100%; padding: 5px;\"><td style=\"padding: 5px; text-align: left; border: 1px solid #000; border-collapse: collapse;\">" + tipo_mov + "</td>";
            String auxCorpoTabelaLinhaDaColuna2 = "<td style=\"padding: 5px; text-align: center; border: 1px solid #000; border-collapse: collapse;\">" + forma_pgto + "</td>";
            String auxCorpoTabelaLinhaDaColuna3 = "<td style=\"padding: 5px; text-align: right; border: 1px solid #000; border-collapse: collapse;\">" + valor + "</td></tr>";
            corpoTabela += auxCorpoTabelaLinhaDaColuna1 + auxCorpoTabelaLinhaDaColuna2 + auxCorpoTabelaLinhaDaColuna3;

        }
        // Read by montarDocParaImprimirTotalizadorDiario between the opening and closing
        // fragments.
        movimentacoes = inicioTabela + corpoTabela + fimTabela;
    }

    /**
     * Only toggles the print-summary button; it does not change which cards are visible.
     */
    private void exibirCardsConsultarMovimentacoes(boolean exibir) {
        getBotaoImprimirResumo().setDisable(!exibir);
    }

    /**
     * Links the print-summary button to the visibility of the totals box, so printing is possible
     * only while totals are shown.
     */
    private void exibirCardsTotalizadorDiario(boolean exibir) {
        getBotaoImprimirResumo().setDisable(!exibir);
        getVboxAberturaDeCaixa().setVisible(exibir);
    }
}
