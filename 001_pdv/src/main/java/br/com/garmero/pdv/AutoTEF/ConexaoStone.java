/*
 * Builds an HttpTEF client for the requested function, aimed at the same local server address
 * whether or not the production flag is set.
 */
package br.com.garmero.pdv.AutoTEF;

public class ConexaoStone {

    public HttpTEF getServidorTEF(boolean EmProducao, String funcao) {
        String Servidor;
        if (EmProducao) {
            Servidor = "http://localhost:8000";
        } else {
            Servidor = "http://localhost:8000";
        }
        HttpTEF comunicacao = new HttpTEF(Servidor, funcao);
        return comunicacao;
    }
}
