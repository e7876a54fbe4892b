/*
 * Static storage for print data, a file name and a JSON array of document entries, with a reset
 * back to empty values.
 */
package br.com.garmero.pdv.DAO;

import org.json.JSONArray;

public class DadosImpressaoDAO {
    private static String fileName = "";
    private static JSONArray docImprimir = new JSONArray();
    
    public static void zerarVariaveis(){
        DadosImpressaoDAO.fileName = "";
        // The reset assigns a new array, so earlier getDocImprimir references keep their entries.
        DadosImpressaoDAO.docImprimir = new JSONArray();
    }

    public static String getFileName() {
        return fileName;
    }

    public static void setFileName(String fileName) {
        DadosImpressaoDAO.fileName = fileName;
    }

    public static JSONArray getDocImprimir() {
        return docImprimir;
    }

    public static void setDocImprimir(JSONArray docImprimir) {
        DadosImpressaoDAO.docImprimir = docImprimir;
    }    
}
