/*
 * Holds, in static fields shared by the whole process, the JSON lists used for transfers plus the
 * currently selected entity and its accounts. Each setter stores the given reference and each
 * getter returns that same reference, so a caller who changes a returned JSONArray changes what
 * every later reader sees. Every getter returns null until its setter has run.
 */
package br.com.garmero.pdv.DAO;

import org.json.JSONArray;

public class DadosTransferencias {
    
    private static JSONArray arrEntidades;
    /**
     * This list is kept apart from DadosVendas's forma_pgto array; FiltraDados reads "nome" and
     * int "cod" from its elements for transfer lookups.
     */
    private static JSONArray arrForma_pgto;
    private static JSONArray arrPermissoes;
    
    // contas
    
    private static String nomeEntidadeSelecionada;
    private static String cnpjEntidadeSelecionada;
    /**
     * FiltraDados matches these elements on "nome" and returns their int "cod". The three
     * selected-entity setters are independent, so nothing keeps this list in step with the name
     * and CNPJ.
     */
    private static JSONArray arrContasEntidadeSelecionada;

    public static String getNomeEntidadeSelecionada() {
        return nomeEntidadeSelecionada;
    }

    public static void setNomeEntidadeSelecionada(String nomeEntidadeSelecionada) {
        DadosTransferencias.nomeEntidadeSelecionada = nomeEntidadeSelecionada;
    }

    public static String getCnpjEntidadeSelecionada() {
        return cnpjEntidadeSelecionada;
    }

    public static void setCnpjEntidadeSelecionada(String cnpjEntidadeSelecionada) {
        DadosTransferencias.cnpjEntidadeSelecionada = cnpjEntidadeSelecionada;
    }

    public static JSONArray getArrContasEntidadeSelecionada() {
        return arrContasEntidadeSelecionada;
    }

    public static void setArrContasEntidadeSelecionada(JSONArray arrContasEntidadeSelecionada) {
        DadosTransferencias.arrContasEntidadeSelecionada = arrContasEntidadeSelecionada;
    }

    public static JSONArray getArrEntidades() {
        return arrEntidades;
    }

    public static void setArrEntidades(JSONArray arrEntidades) {
        DadosTransferencias.arrEntidades = arrEntidades;
    }

    public static JSONArray getArrForma_pgto() {
        return arrForma_pgto;
    }

    public static void setArrForma_pgto(JSONArray arrForma_pgto) {
        DadosTransferencias.arrForma_pgto = arrForma_pgto;
    }

    public static JSONArray getArrPermissoes() {
        return arrPermissoes;
    }

    public static void setArrPermissoes(JSONArray arrPermissoes) {
        DadosTransferencias.arrPermissoes = arrPermissoes;
    }

    
    
    
    
    
}
