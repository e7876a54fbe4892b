/*
 * Writes JavaFX TableView contents to Excel workbooks through JExcelAPI (jxl), one sheet per
 * table, and also writes plain text to a file the user picks. The export method needs the
 * three-argument constructor, which holds a target file plus parallel lists of tables and sheet
 * names. botaoExportar builds that instance for a single table after a Swing save dialog, then
 * reports the result through App.showAlert on the JavaFX thread. Cell values are read from each
 * row item as a JSONObject, chosen by the visible column header text. exportarTXT uses
 * exportFileTXT in the same way for text.
 */
package br.com.garmero.pdv.commons.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONObject;

public class ExportarExcel {

    /**
     * Destination used by export; it stays null when the no-argument constructor is used.
     */
    private File file;
    /**
     * Tables to export; the table at position i pairs with the sheet name at position i of
     * nom_files.
     */
    private List<javafx.scene.control.TableView> tabela;
    private List<String> nom_files;

    public ExportarExcel() {

    }

    /**
     * Rejects lists of different length so export can index both lists with the same counter; for
     * example, two tables with one name throw here before any file is opened.
     */
    public ExportarExcel(File file, List<javafx.scene.control.TableView> tabela, List<String> nom_files) throws Exception {
        this.file = file;
        this.tabela = tabela;
        this.nom_files = nom_files;
        if (this.nom_files.size() != this.tabela.size()) {
            throw new Exception("Error");
        }
        
    }

    public boolean export(){

        try{        
            WritableWorkbook planilha;
        // Opening the stream creates or truncates the file at once, so a failure later in the loop
        // can leave an empty or partial file behind.
        DataOutputStream saida = new DataOutputStream(new FileOutputStream(file));
            //Crio a planilha gravando no arquivo
        planilha = Workbook.createWorkbook(saida);
       // Each pass fills one sheet: row 0 holds the column headers and data starts at row 1, so
       // item j lands on row j + 1.
       for (int index = 0; index < tabela.size(); index++) {
           javafx.scene.control.TableView<Object> table = tabela.get(index);
           // Index 0 puts each new sheet in front of the earlier ones, so with tables A then B the
           // workbook shows B's sheet first.
           WritableSheet aba = planilha.createSheet(nom_files.get(index), 0);
           for (int i = 0; i < table.getColumns().size(); i++) {
                    // Header cells copy the column text exactly, and the switch below matches on
                    // that same text, so renaming a header on screen changes or drops its exported
                    // values.
                    aba.addCell(new Label(i, 0, ((TableColumn) table.getColumns().get(i)).getText()));
                }
                for (int i = 0; i < table.getColumns().size(); i++) {
                    String nomeColuna = ((TableColumn) table.getColumns().get(i)).getText();
                    for (int j = 0; j < table.getItems().size(); j++) {
                       // Every row item must be a JSONObject. Another item type throws
                       // ClassCastException, and a missing key throws JSONException; neither is
                       // caught here, so they escape export instead of returning false.
                       JSONObject objmovimentacoes = (JSONObject) table.getItems().get(j);
                        switch (nomeColuna) {
                            case "Tipo":
                                aba.addCell(new Label(i, j + 1, objmovimentacoes.getString("tipo")));
                                break;
                            case "Cliente/Fornecedor":
                                aba.addCell(new Label(i, j + 1, objmovimentacoes.getString("cliente_fornecedor")));
                                break;
                            case "Documento":
                                aba.addCell(new Label(i, j + 1, objmovimentacoes.getString("documento")));
                                break;
                            case "Centro de custo":
                                aba.addCell(new Label(i, j + 1, objmovimentacoes.getString("centro_custo")));
                                break;
                            case "DRE":
                                aba.addCell(new Label(i, j + 1, objmovimentacoes.getString("dre")));
                                break;
                            case "Forma Pagamento":
                                aba.addCell(new Label(i, j + 1, objmovimentacoes.getString("forma_pgto")));
                                break;
                            case "Data":
                                // Dates pass through Utils.formatarDataHora and are written as
                                // text cells.
                                aba.addCell(new Label(i, j + 1, Utils.formatarDataHora(objmovimentacoes.getString("data"))));
                                break;
                            case "Vlr.Origem":
                                // Amounts become numeric cells: the BigDecimal is rounded to five
                                // places half-up and then turned into a double, so 10.1234567 is
                                // written as 10.12346.
                                aba.addCell(new jxl.write.Number(i, j + 1, objmovimentacoes.getBigDecimal("valor_origem").setScale(5, RoundingMode.HALF_UP).doubleValue()));
                                break;
                            case "Vlr.Desconto":
                                aba.addCell(new jxl.write.Number(i, j + 1, objmovimentacoes.getBigDecimal("valor_desconto").setScale(5, RoundingMode.HALF_UP).doubleValue()));
                                break;
                            case "Vlr.Juros":
                                aba.addCell(new jxl.write.Number(i, j + 1, objmovimentacoes.getBigDecimal("valor_juros").setScale(5, RoundingMode.HALF_UP).doubleValue()));
                                break;
                            case "Vlr.Multa":
                                aba.addCell(new jxl.write.Number(i, j + 1, objmovimentacoes.getBigDecimal("valor_multa").setScale(5, RoundingMode.HALF_UP).doubleValue()));
                                break;
                            case "Vlr.Total":
                                aba.addCell(new jxl.write.Number(i, j + 1, objmovimentacoes.getBigDecimal("valor").setScale(5, RoundingMode.HALF_UP).doubleValue()));
                                break;
                            // A column whose header matches no case keeps only its header cell,
                            // and its data cells stay empty.
                            default:
                                break;
                        }
                    }
                }
        }
    
            // Nothing reaches the file until write(). close() then finishes the workbook before
            // the underlying stream is closed.
            planilha.write();
            planilha.close();
            saida.close();
            return true;
        }catch(WriteException ex){
            // Each caught write or I/O error is logged with its stack trace, one frame per line,
            // and reported to the caller as false rather than thrown.
            new RepositorioArquivos().gravaErro("Erro: " + ex
                            + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
        catch(FileNotFoundException ex){
            new RepositorioArquivos().gravaErro("Erro: " + ex
                            + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
        catch(IOException ex){
            new RepositorioArquivos().gravaErro("Erro: " + ex
                            + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }
        
    }
    
    public void botaoExportar(TableView tabela, String nomeArquivo){
        // Only a table with at least one row opens the dialog; an empty table just gets a warning
        // alert.
        if (tabela.getItems().size() > 0) {
            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter(".xls", "xls");
            chooser.setFileFilter(filter);
            chooser.setDialogTitle("Salvar Arquivo");
            chooser.setAcceptAllFileFilterUsed(false);
            // Cancelling or closing the dialog ends the method with no message.
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                List<TableView> tb = new ArrayList<>();
                List<String> nom = new ArrayList<>();
                tb.add(tabela);
                nom.add(nomeArquivo);
                // ".xls" is always appended to the chosen name, so picking "vendas" writes
                // "vendas.xls".
                String arquivo = chooser.getSelectedFile().toString().concat(".xls");
                boolean ok;
                try {
                    // The single table and name are wrapped in one-element lists so the
                    // multi-sheet constructor can be reused; the only sheet is named nomeArquivo.
                    ExportarExcel e = new ExportarExcel(new File(arquivo), tb , nom);
                    ok = e.export();
                    // When export returns false, its error is already logged and no alert is
                    // shown.
                    if(ok){
                    Platform.runLater(()
                               -> App.showAlert(Alert.AlertType.INFORMATION, "Informação", "Os dados foram exportados com sucesso!"));
                    }              
                } catch (Exception ex) {
                    // Reached through the constructor's length check or through runtime errors
                    // escaping export; it shows the message and logs the stack trace.
                    Platform.runLater(()
                               -> App.showAlert(Alert.AlertType.ERROR, " Erro ", "Houve um erro "+ex.getMessage()));
                    new RepositorioArquivos().gravaErro("Erro: " + ex
                            + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            }
        } else {
            Platform.runLater(()
                               -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Sem dados para exportar"));
        }
        
    }
    
    /**
     * FileWriter replaces any existing content. The result is always true, and failures arrive as
     * IOException.
     */
    public boolean exportFileTXT(String path, String dados) throws IOException{
        BufferedWriter buffWrite = new BufferedWriter(new FileWriter(path));
         buffWrite.append(dados);
         buffWrite.close();
         return true;
    }
    
    /**
     * An empty string skips the dialog and shows the "no data" alert instead.
     */
    public void exportarTXT(String conteudo) throws FileNotFoundException {
        if(!conteudo.isEmpty()){
            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter(".txt", "txt");
            chooser.setFileFilter(filter);
            chooser.setDialogTitle("Salvar Arquivo");
            chooser.setAcceptAllFileFilterUsed(false);
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                
                // As with the spreadsheet, ".txt" is appended to whatever name was typed.
                String arquivo = chooser.getSelectedFile().toString().concat(".txt");
                try {
                    boolean ok = exportFileTXT(arquivo, conteudo);
                    if(ok){
                        // Success is announced twice: once in a Swing dialog, which blocks this
                        // thread until it is dismissed, and once as a JavaFX alert.
                        JOptionPane.showMessageDialog(null, "Os dados foram exportados com sucesso!", "Informação", JOptionPane.INFORMATION_MESSAGE);
                        Platform.runLater(()
                               -> App.showAlert(Alert.AlertType.INFORMATION, "Informação", "Os dados foram exportados com sucesso!"));
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "Houve um erro "+ex.getMessage()," Erro ", JOptionPane.ERROR_MESSAGE);
                    Platform.runLater(()
                               -> App.showAlert(Alert.AlertType.ERROR, " Erro ", "Houve um erro "+ex.getMessage()));
                    new RepositorioArquivos().gravaErro("Erro: " + ex
                            + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            }            
        }
        else {
            Platform.runLater(()
                               -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Sem dados para exportar"));
        }
    }
    
}
