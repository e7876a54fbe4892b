package br.com.garmero.pdv.services.conexao;

import org.apache.http.client.methods.HttpGet;

/**
 * Autenticação do usuário na PdvAPI (Basic com o token e-mail:senha em Base64).
 */
public class HttpAutentica {

    private String servidor = "";
    private byte[] token;

    public HttpAutentica(String servidor, byte[] token) {
        this.servidor = servidor;
        this.token = token;
    }

    public String doRequestGetAutentica(String params) throws Exception {
        return HttpPDV.executar(new HttpGet(this.servidor + "/autentica" + params), token, null);
    }
}
