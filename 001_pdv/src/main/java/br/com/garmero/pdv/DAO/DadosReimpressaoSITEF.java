/*
 * Holds the details of one payment for reprinting in static strings, so values stored by one
 * screen are read back by any other until they are overwritten. Nothing here resets, parses or
 * validates them: each setter replaces one field as given, and each getter returns null until its
 * setter has run.
 */
package br.com.garmero.pdv.DAO;

public class DadosReimpressaoSITEF {

    /**
     * All fields are plain text, amounts, date and installment count included, so any formatting
     * is the caller's job. Setting one field leaves the others from an earlier payment in place.
     */
    private static String valor, nome, formaPagamento, bandeira, data, numeroDoCartao, numeroParcelas, valorParcelas, nsuHost;

    public static String getValor() {
        return valor;
    }

    public static void setValor(String valor) {
        DadosReimpressaoSITEF.valor = valor;
    }

    public static String getNome() {
        return nome;
    }

    public static void setNome(String nome) {
        DadosReimpressaoSITEF.nome = nome;
    }

    public static String getFormaPagamento() {
        return formaPagamento;
    }

    public static void setFormaPagamento(String formaPagamento) {
        DadosReimpressaoSITEF.formaPagamento = formaPagamento;
    }

    public static String getBandeira() {
        return bandeira;
    }

    public static void setBandeira(String bandeira) {
        DadosReimpressaoSITEF.bandeira = bandeira;
    }

    public static String getData() {
        return data;
    }

    public static void setData(String data) {
        DadosReimpressaoSITEF.data = data;
    }

    public static String getNumeroDoCartao() {
        return numeroDoCartao;
    }

    public static void setNumeroDoCartao(String numeroDoCartao) {
        DadosReimpressaoSITEF.numeroDoCartao = numeroDoCartao;
    }

    public static String getNumeroParcelas() {
        return numeroParcelas;
    }

    public static void setNumeroParcelas(String numeroParcelas) {
        DadosReimpressaoSITEF.numeroParcelas = numeroParcelas;
    }

    public static String getValorParcelas() {
        return valorParcelas;
    }

    public static void setValorParcelas(String valorParcelas) {
        DadosReimpressaoSITEF.valorParcelas = valorParcelas;
    }

    public static String getNsuHost() {
        return nsuHost;
    }

    public static void setNsuHost(String nsuHost) {
        DadosReimpressaoSITEF.nsuHost = nsuHost;
    }

}
