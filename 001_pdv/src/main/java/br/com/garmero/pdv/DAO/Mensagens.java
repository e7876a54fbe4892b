/*
 * Holds three message strings in static fields, each starting empty, shared by every caller: text
 * stored with a setter anywhere can later be read with the matching getter anywhere else.
 */
package br.com.garmero.pdv.DAO;

public class Mensagens {

    private static String mensagem1 = "";
    private static String mensagem2 = "";
    private static String mensagem3 = "";

    public static String getMensagem1() {
        return mensagem1;
    }

    public static void setMensagem1(String mensagem1) {
        Mensagens.mensagem1 = mensagem1;
    }

    public static String getMensagem2() {
        return mensagem2;
    }

    public static void setMensagem2(String mensagem2) {
        Mensagens.mensagem2 = mensagem2;
    }

    public static String getMensagem3() {
        return mensagem3;
    }

    public static void setMensagem3(String mensagem3) {
        Mensagens.mensagem3 = mensagem3;
    }
}
