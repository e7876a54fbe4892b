/*
 * Finds system printers and sends PDF documents to them. Each document arrives as a JSON array of
 * signed byte values, is rebuilt into a byte array, loaded with PDFBox and printed through a
 * java.awt PrinterJob. The target is the print service held in one static field.
 * recuperaImpressora fills that field by matching a printer name from the stored configuration
 * against the printers listed by detectaImpressoras. The 80 mm and A4 methods call it first, while
 * imprimirImpressoraSelecionada sets the field from its argument. Problems are shown to the user
 * through JavaFX alerts posted with Platform.runLater, or passed to RepositorioArquivos, which
 * records the error and emails it.
 */
package br.com.garmero.pdv.utils;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.services.conexao.EmProducao;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utilitarios {

    private final static boolean producao = EmProducao.isPRODUCAO();

    /**
     * Printer shared by every instance and every print method. Each selection overwrites it, so
     * later reads see the most recent selection.
     */
    private static PrintService impressora;
    
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    
    public static void defineIconDesktop(final Stage stage) {
        // The icon is resolved on the classpath relative to App. If the resource is absent,
        // getResource returns null and url.toString() throws.
        URL url = App.class.getResource("/br/com/garmero/pdv/assets/GARMERO_LOGO_MODULO_PDV.png");
        Image imagemTitulo = new Image(url.toString());
        stage.getIcons().add(imagemTitulo);
    }

    /**
     * Prints on the printer configured for NFC-e (recuperaImpressora(true)). Failures during
     * printing other than a user cancel are logged and emailed rather than thrown.
     */
    public void imprimir80mm(JSONArray fileArray, String printName) throws IOException {
        System.out.println("ENTROU NO IMPRIMIR 80mm");

        // A blank name gets a default job title, and a null name throws NullPointerException here.
        if (printName.trim().isEmpty()) {
            printName = "Lumetra PDV - Documento Sem Nome";
        }

        JSONArray jsonFileArray = fileArray;
        byte[] printFile = new byte[jsonFileArray.length()];
        // Each element goes through Byte.parseByte, so values must lie in -128..127. For example,
        // 200 throws NumberFormatException, which escapes this method before any printer lookup.
        for (int i = 0; i < jsonFileArray.length(); i++) {
            printFile[i] = Byte.parseByte(jsonFileArray.get(i).toString());
        }
        String msg = "Nenhuma impressora foi encontrada. Configure uma impressora NF-e nas Configurações do PDV.";

        // If reading the configuration fails, recuperaImpressora returns false, and nothing is
        // printed or shown.
        if (recuperaImpressora(true)) {
            if (getImpressora() == null) {
                Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", msg));
            } else {
                System.out.println("Encontrou impressora");
                
                try {
                    PDDocument documento = PDDocument.load(printFile);
                    DocPrintJob dpj = getImpressora().createPrintJob();
                    PrintService servico = dpj.getPrintService();
                    PrinterJob job = PrinterJob.getPrinterJob();
                    
                    // PDFPageable lets PrinterJob print each PDF page with formats taken from the
                    // document. The job is bound to the chosen printer's service before print()
                    // runs.
                    job.setPageable(new PDFPageable(documento));
                    job.setPrintService(servico);
                    job.setJobName(printName);
                    job.print();
                    documento.close();

                } catch (PrinterAbortException ex) {
                    Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Impressão cancelada!"));
                } catch (Exception e) {

                    new RepositorioArquivos().gravaErroEEnviaEmail(e.toString());
                }
            }
        }
    }

    /**
     * Lists the services able to print java.awt Printable jobs. When the lookup throws, the error
     * is logged and null is returned.
     */
    public PrintService[] detectaImpressoras() {
        PrintService[] ps = null;
        try {
            DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
            ps = PrintServiceLookup.lookupPrintServices(df, null);
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroEEnviaEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return ps;
    }

    public SerialPort[] detectaPortasUSB() {
        return SerialPort.getCommPorts();
    }

    /**
     * Follows the same flow as imprimir80mm, but with the NF-e printer from configuration key
     * "nome". It returns true when the job was sent or the user cancelled it. It returns false,
     * after an alert, when no printer matched or the configuration could not be read. Other
     * printer errors propagate to the caller.
     */
    public synchronized boolean imprimirImpressoraNFeA4(JSONArray fileArray, String printName) throws IOException, PrinterException {

        if (printName.trim().isEmpty()) {
            printName = "Lumetra PDV - Documento Sem Nome";
        }

        JSONArray jsonFileArray = fileArray;
        byte[] printFile = new byte[jsonFileArray.length()];
        for (int i = 0; i < jsonFileArray.length(); i++) {
            printFile[i] = Byte.parseByte(jsonFileArray.get(i).toString());
        }
        String msg = "Nenhuma impressora foi encontrada. Configure uma impressora NF-e nas Configurações do PDV.";

        if (recuperaImpressora(false)) {

            if (getImpressora() != null) {

                try {
                    DocPrintJob dpj = getImpressora().createPrintJob();

                    PDDocument documento = PDDocument.load(printFile);
                    PrintService servico = dpj.getPrintService();
                    PrinterJob job = PrinterJob.getPrinterJob();

                    job.setPageable(new PDFPageable(documento));
                    job.setPrintService(servico);
                    job.setJobName(printName);
                    job.print();
                    documento.close();
                    return true;

                } catch (PrinterAbortException ex) {
                    Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção!", "Impressão cancelada!"));
                    return true;
                }
            } else {
                Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", msg));
            }
        } else {
            Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", msg));
        }

        return false;
    }


    
    /**
     * Prints on the printer the caller passes and stores it as the shared printer. A null array
     * only shows an alert about a missing template. The method returns true only when print()
     * completes. A cancel or a printer failure closes the document and returns false, and the
     * failure also shows its message.
     */
    public synchronized boolean imprimirImpressoraSelecionada(JSONArray fileArray, PrintService impressora, String printName) throws IOException, PrinterException {

        if (printName.trim().isEmpty()) {
            printName = "Lumetra PDV - Documento Sem Nome";
        }

        setImpressora(impressora);

        JSONArray jsonFileArray = fileArray;
        if (jsonFileArray == null) {
            Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Não foi possível imprimir o documento. \n"
                    + "Verifique se existe um documento modelo configurado."));
        } else {
            byte[] printFile = new byte[jsonFileArray.length()];
            for (int i = 0; i < jsonFileArray.length(); i++) {
                printFile[i] = Byte.parseByte(jsonFileArray.get(i).toString());
            }
            String msg = "Nenhuma impressora foi encontrada. Selecione uma impressora.";

            if (getImpressora() != null) {

                DocPrintJob dpj = getImpressora().createPrintJob();
                // Loading happens outside the try, so a malformed PDF throws IOException to the
                // caller.
                PDDocument documento = PDDocument.load(printFile);
                PrintService servico = dpj.getPrintService();
                PrinterJob job = PrinterJob.getPrinterJob();

                try {
                    job.setPageable(new PDFPageable(documento));
                    job.setPrintService(servico);
                    job.setJobName(printName);
                    job.print();
                    documento.close();
                    return true;

                } catch (PrinterAbortException ex) {
                    documento.close();
                    return false;
                } catch (PrinterException ex) {
                    Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", ex.getMessage() + "\n Feche o arquivo e tente novamente ou salve com outro nome!"));
                    documento.close();
                    return false;
                }

            } else {
                Platform.runLater(() -> App.showAlert(Alert.AlertType.INFORMATION, "Atenção", msg));
            }
        }

        return false;
    }
    
    public static PrintService getImpressora() {
        return impressora;
    }

    public static void setImpressora(PrintService impressora) {
        Utilitarios.impressora = impressora;
    }

    /**
     * Resets the shared printer, then sets it to the installed service whose name equals the
     * configured one. The key is "nome_nfce" when ehNFCE is true and "nome" otherwise, and with
     * duplicate names the last match stays. It returns true even when nothing matched, so callers
     * check getImpressora for null. It returns false only when an exception is caught, for example
     * a missing key or a null array from detectaImpressoras.
     */
    public boolean recuperaImpressora(final boolean ehNFCE) {
        
        try {
            final JSONObject config = repositorio.carregarConfiguracoes();
            if (!ehNFCE) {
                
                final String nomeImpressora = config.getString("nome");

                System.out.println("UTILITARIOS nomeImpressora: " + nomeImpressora);
                // Clearing first keeps a printer chosen by an earlier call from surviving when the
                // configured name is no longer installed.
                setImpressora(null);

                PrintService[] ps = detectaImpressoras();
                for (PrintService p : ps) {
                    if (nomeImpressora.equals(p.getName())) {
                        setImpressora(p);
                    }
                }
                
                return true;
            } else {
                
                final String nomeImpressora = config.getString("nome_nfce");

                System.out.println("UTILITARIOS nomeImpressora NFCE: " + nomeImpressora);
                setImpressora(null);

                PrintService[] ps = detectaImpressoras();
                for (PrintService p : ps) {
                    if (nomeImpressora.equals(p.getName())) {
                        setImpressora(p);
                    }
                }
                
                return true;
            }
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroEEnviaEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        
        return false;
    }

}
