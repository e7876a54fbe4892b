package br.com.garmero.pdv.AutoTEF;

import br.com.garmero.pdv.services.conexao.EmProducao;

import org.json.JSONObject;

public class Activate {

    private static String stoneCode;        // codigo TEF no painpad
    private static String connectionName;   // nome da conexao TEF
    private static String partnerName;      // nome do parceiro Stone *versao PDV
    private static String PinpadMainLabel;  // NOme do Parceiro para aparecer no Pinpad

    public Activate(String stoneCode, String connectionName, String partnerName, String PinpadMainLabel) {
        this.stoneCode = stoneCode;
        this.connectionName = connectionName;
        this.partnerName = partnerName+"*"+ EmProducao.getVERSION();
        this.PinpadMainLabel = PinpadMainLabel;
    }
    
    public JSONObject prepararObjetoStartPinpad() throws Exception {
          JSONObject objEnviar = new JSONObject();
        objEnviar.put("stoneCode", stoneCode);
        objEnviar.put("connectionName", connectionName);
        objEnviar.put("partnerName", partnerName);
        objEnviar.put("PinpadMainLabel", PinpadMainLabel);
        return objEnviar;

    } 
    
}
