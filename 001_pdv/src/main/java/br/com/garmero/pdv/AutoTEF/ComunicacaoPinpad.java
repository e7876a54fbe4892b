/*
 * Posts a JSON body to the local TEF service at /api/Activate, /api/Pay or /api/cancel. Each call
 * builds a fresh HttpTEF and returns its wrapper JSON text holding the HTTP code and raw response.
 * Exceptions propagate to the caller.
 */
package br.com.garmero.pdv.AutoTEF;

import br.com.garmero.pdv.services.conexao.EmProducao;

import org.json.JSONObject;

public class ComunicacaoPinpad {

    /**
     * The flag is read once, when the class loads.
     */
    private final static boolean PRODUCAO = EmProducao.isPRODUCAO();

    public String postActivate(JSONObject objEnviar) throws Exception {

        String funcao = "Activate";
        HttpTEF servidorTEF = new ConexaoStone().getServidorTEF(PRODUCAO, funcao);
        String retorno = servidorTEF.doRequestPost(objEnviar);
        return retorno;
    }

    public String postPay(JSONObject objEnviar) throws Exception {

        String funcao = "Pay";
        HttpTEF servidorTEF = new ConexaoStone().getServidorTEF(PRODUCAO, funcao);
        String retorno = servidorTEF.doRequestPost(objEnviar);
        return retorno;
    }

    public String postCancel(JSONObject objEnviar) throws Exception {

        // The endpoint name is lowercase here, unlike the other two.
        String funcao = "cancel";
        HttpTEF servidorTEF = new ConexaoStone().getServidorTEF(PRODUCAO, funcao);
        String retorno = servidorTEF.doRequestPost(objEnviar);
        return retorno;
    }

}
