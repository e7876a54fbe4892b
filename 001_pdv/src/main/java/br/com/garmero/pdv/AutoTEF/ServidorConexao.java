/*
 * Chooses the base URL from the partner name and production flag, then wraps it in an HttpTEF.
 * "sitef" switches between the production and homologation hosts. "stone" uses localhost:8000 in
 * both cases.
 */
package br.com.garmero.pdv.AutoTEF;

public class ServidorConexao {

    public HttpTEF getServidorTEF(boolean EmProducao, String funcao, String parceiro) {
        String servidor = "";

        // A null parceiro makes the String switch throw NullPointerException. An unknown name
        // leaves servidor empty, so the URL becomes "/api/<funcao>".
        switch (parceiro) {
            case "sitef":
                if (EmProducao) {
                    servidor = "https://esitef.softwareexpress.com.br/e-sitef/api";
                } else {
                    servidor = "https://esitef-homologacao.softwareexpress.com.br/e-sitef/api"; // endereço de homologação

                }
                break;
            case "stone":
                if (EmProducao) {
                    servidor = "http://localhost:8000";
                } else {
                    servidor = "http://localhost:8000"; // endereço de homologação

                }
                break;
        }

        HttpTEF comunicacao = new HttpTEF(servidor, funcao);
        return comunicacao;
    }
}
