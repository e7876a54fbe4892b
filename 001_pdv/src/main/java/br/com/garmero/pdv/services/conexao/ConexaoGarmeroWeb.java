/*
 * Builds the HTTP clients for the remote API. Each factory picks the production or homologation
 * base address from its flag and lets servidorConfigurado replace it. It then passes that address
 * and the token, plus group, CNPJ and function for HttpPDV, to the client constructor.
 */
package br.com.garmero.pdv.services.conexao;

import br.com.garmero.pdv.utils.Utils;

public class ConexaoGarmeroWeb {

    // A chave pdv.servidor do config.properties (ou -Dpdv.servidor) aponta a PdvAPI para outro endereço.
    private static String servidorConfigurado(String servidor) {
        // The properties file is read again on every call. A blank value or any failure while
        // reading keeps the built-in address.
        try {
            String configurado = Utils.obterProperties("config.properties").getProperty("pdv.servidor", "");
            return configurado.isBlank() ? servidor : configurado;
        } catch (Exception e) {
            return servidor;
        }
    }

    public HttpAutentica getServidor(boolean EmProducao, byte[] token) {
        String Servidor;
        if (EmProducao) {
            Servidor = "https://apps.pdv-prod.example/PdvAPI";
        } else {
            Servidor = "https://apps.pdv-homolog.example/PdvAPI";
        }
        HttpAutentica comunicacao = new HttpAutentica(servidorConfigurado(Servidor), token);
        return comunicacao;
    }

    public HttpPDV getServer(boolean EmProducao, String grupo, String cnpj, byte[] token, String funcao) {
        String Servidor;
        if (EmProducao) {
            Servidor = "https://apps.pdv-prod.example/PdvAPI";
        } else {
            Servidor = "https://apps.pdv-homolog.example/PdvAPI";
        }
        HttpPDV comunicacao = new HttpPDV(servidorConfigurado(Servidor), grupo, cnpj, token, funcao);
        return comunicacao;
    }
}
