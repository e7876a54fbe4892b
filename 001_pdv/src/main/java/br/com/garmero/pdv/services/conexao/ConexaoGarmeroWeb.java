package br.com.garmero.pdv.services.conexao;

public class ConexaoGarmeroWeb {

    public HttpAutentica getServidor(boolean EmProducao, byte[] token) {
        String Servidor;
        if (EmProducao) {
            Servidor = "https://apps.pdv-prod.example/PdvAPI";
        } else {
            Servidor = "https://apps.pdv-homolog.example/PdvAPI";
        }
        HttpAutentica comunicacao = new HttpAutentica(Servidor, token);
        return comunicacao;
    }

    public HttpPDV getServer(boolean EmProducao, String grupo, String cnpj, byte[] token, String funcao) {
        String Servidor;
        if (EmProducao) {
            Servidor = "https://apps.pdv-prod.example/PdvAPI";
        } else {
            Servidor = "https://apps.pdv-homolog.example/PdvAPI";
        }
        HttpPDV comunicacao = new HttpPDV(Servidor, grupo, cnpj, token, funcao);
        return comunicacao;
    }
}
