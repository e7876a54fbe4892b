/*
 * Keeps the reference lists and two flags used during a sale in static fields, so every caller
 * reads the same data, including the instances FiltraDados creates. Setters replace the stored
 * reference without copying or checking it, and getters return it as is. Until a setter runs, each
 * array getter returns null and each flag is false, and FiltraDados's lookups then fail on the
 * null array.
 */
package br.com.garmero.pdv.DAO;

import org.json.JSONArray;

public class DadosVendas {
    private static JSONArray arrPermissoes;
    /**
     * FiltraDados reads each element as an object with an int "cod" and a "nome". Forma_pgto and
     * grupos_fiscais have the same shape and are scanned in order, stopping at the first match.
     */
    private static JSONArray arrCarteiras;
    private static JSONArray arrForma_pgto;
    /**
     * Elements are read as a "final" text plus an int "cod".
     */
    private static JSONArray arrId_final;
    private static JSONArray arrGrupos_fiscais;
    /**
     * Elements carry "email" and "nome". They are matched against the logged-in user's email or
     * against the seller's name.
     */
    private static JSONArray arrUsuarios;
    private static JSONArray arrTipo_cadastro;
    /**
     * Elements carry a "modalidade" text and an int "cod"; the lookup for this list returns -1 on
     * a miss.
     */
    private static JSONArray arrMod_frete;
    /**
     * Elements carry a "presenca" text and an int "cod".
     */
    private static JSONArray arrId_presenca;
    /**
     * Elements are matched on "nome" and return an int "cod", as are the transporters below.
     */
    private static JSONArray arrIntermediadores;
    private static JSONArray arrTransportadores;
    /**
     * Elements are matched on an "intermediador" text, unlike arrIntermediadores, whose elements
     * are matched on "nome".
     */
    private static JSONArray arrId_intermediador;
    /**
     * Codes under "bandeira" are strings such as "01", so leading zeros survive. Name-to-code
     * lookups compare the names ignoring case.
     */
    private static JSONArray arrBandeiras;
    /**
     * Same shape with the code under "banco", but name lookups here are case-sensitive.
     */
    private static JSONArray arrBancos;
    
    /**
     * Both flags are false until their setters run.
     */
    private static boolean permite_grupo_fiscal;
    private static boolean campos_obrigatorios;
    
    
    public static JSONArray getArrPermissoes() {
        return arrPermissoes;
    }

    public static void setArrPermissoes(JSONArray arrPermissoes) {
        DadosVendas.arrPermissoes = arrPermissoes;
    }

    public static JSONArray getArrCarteiras() {
        return arrCarteiras;
    }

    public static void setArrCarteiras(JSONArray arrCarteiras) {
        DadosVendas.arrCarteiras = arrCarteiras;
    }

    public static JSONArray getArrForma_pgto() {
        return arrForma_pgto;
    }

    public static void setArrForma_pgto(JSONArray arrForma_pgto) {
        DadosVendas.arrForma_pgto = arrForma_pgto;
    }

    public static JSONArray getArrId_final() {
        return arrId_final;
    }

    public static void setArrId_final(JSONArray arrId_final) {
        DadosVendas.arrId_final = arrId_final;
    }

    public static JSONArray getArrGrupos_fiscais() {
        return arrGrupos_fiscais;
    }

    public static void setArrGrupos_fiscais(JSONArray arrGrupos_fiscais) {
        DadosVendas.arrGrupos_fiscais = arrGrupos_fiscais;
    }

    public static JSONArray getArrUsuarios() {
        return arrUsuarios;
    }

    public static void setArrUsuarios(JSONArray arrUsuarios) {
        DadosVendas.arrUsuarios = arrUsuarios;
    }

    public static JSONArray getArrTipo_cadastro() {
        return arrTipo_cadastro;
    }

    public static void setArrTipo_cadastro(JSONArray arrTipo_cadastro) {
        DadosVendas.arrTipo_cadastro = arrTipo_cadastro;
    }

    public static JSONArray getArrMod_frete() {
        return arrMod_frete;
    }

    public static void setArrMod_frete(JSONArray arrMod_frete) {
        DadosVendas.arrMod_frete = arrMod_frete;
    }

    public static JSONArray getArrId_presenca() {
        return arrId_presenca;
    }

    public static void setArrId_presenca(JSONArray arrId_presenca) {
        DadosVendas.arrId_presenca = arrId_presenca;
    }

    public static JSONArray getArrIntermediadores() {
        return arrIntermediadores;
    }

    public static void setArrIntermediadores(JSONArray arrIntermediadores) {
        DadosVendas.arrIntermediadores = arrIntermediadores;
    }

    public static JSONArray getArrTransportadores() {
        return arrTransportadores;
    }

    public static void setArrTransportadores(JSONArray arrTransportadores) {
        DadosVendas.arrTransportadores = arrTransportadores;
    }

    public static JSONArray getArrId_intermediador() {
        return arrId_intermediador;
    }

    public static void setArrId_intermediador(JSONArray arrId_intermediador) {
        DadosVendas.arrId_intermediador = arrId_intermediador;
    }

    public static JSONArray getArrBandeiras() {
        return arrBandeiras;
    }

    public static void setArrBandeiras(JSONArray arrBandeiras) {
        DadosVendas.arrBandeiras = arrBandeiras;
    }

    public static JSONArray getArrBancos() {
        return arrBancos;
    }

    public static void setArrBancos(JSONArray arrBancos) {
        DadosVendas.arrBancos = arrBancos;
    }

    

    public static boolean isPermite_grupo_fiscal() {
        return permite_grupo_fiscal;
    }

    public static void setPermite_grupo_fiscal(boolean permite_grupo_fiscal) {
        DadosVendas.permite_grupo_fiscal = permite_grupo_fiscal;
    }

    public static boolean isCampos_obrigatorios() {
        return campos_obrigatorios;
    }

    public static void setCampos_obrigatorios(boolean campos_obrigatorios) {
        DadosVendas.campos_obrigatorios = campos_obrigatorios;
    }

    

    
    
}
