package br.com.garmero.pdv.utils;

/**
 * Builds the PIX text as fields of tag, two-digit length and value, closed by a CRC. Each call
 * overwrites the instance fields, so one instance must not build two payloads at once.
 */
public class GerarPIX {
    
    private String payload_1 = "000201"; //VERSAO DO PAYLOAD
    
    private String  pix_gui_2       = "26360014BR.GOV.BCB.PIX"; // GLOBALLY UNIQUE IDENTIFIER / NÚMERO GLOVALMENTE ÚNICO
    private int     pix_tipo_3      = 0; //1 CELULAR / 2 CPF
    private String  pix_chave_4     = "";    
    
    private String  transacao_5 = "52040000530398654";
    
    private String  transacao_valor_6 = "";
    private String  pais_7  = "5802BR";
    private String  recebedor_8  = "";
    private String  cidade_9  = "";
    private String dados_compra_10 = "";
    
    
    /**
     * This is an ordinary method despite sharing the class name, because it declares a return
     * type. No argument may be null, since lengths are taken from them.
     */
    public String GerarPIX(int pix_tipo,String pix_chave,String valor,String recebedor,String cidade,String compra){
        pix_tipo_3 = pix_tipo;
        pix_chave_4 = pix_chave;
        transacao_valor_6 = valor;
        recebedor_8 = recebedor;
        cidade_9 =cidade;
        dados_compra_10 = compra;
        return gerarLinhaPIX();     
                
    }//FIM PIX()
    
    public String gerarLinhaPIX(){
        String PIX = "";
        
        PIX = PIX + payload_1;
        PIX = PIX + pix_gui_2;
        
        //ADD CHAVE DE PIX
        String chave = pix_chave_4.replace("(", "").replace(")", "").replace("-", "").replace(".", "").replace("/", "").replace(" ", "");
        // Brackets, dashes, dots, slashes and spaces are stripped first. "(11) 91234-5678" becomes
        // "+5511912345678", written as "0114" plus the key. Any other type adds no key field.
        switch(pix_tipo_3){
            case 1: {
                        //CHAVE CELULAR COM +55
                        chave = "+55"+chave;
                        PIX = PIX + "01"+chave.length()+chave;
                    break;
            }
            case 2: {
                        //CASO TENHA CHAVE CPF
                    PIX = PIX + "01"+chave.length()+chave;
                    break;
            }
            default: {
                    break;
            }
        }//fim case
        // Replaces the placeholder length "36" at positions 8-9 with the real size of field 26,
        // which is everything from position 10 on. With an 11-digit CPF: 18 GUI chars + "0111" +
        // 11 digits = 33.
        PIX = PIX.substring(0, 8) + (PIX.length() - 10) + PIX.substring(10); // tamanho real do campo 26 (GUI + chave)
        
        PIX = PIX + transacao_5;
        String valor = transacao_valor_6;
        // The length is zero-padded to two digits, so "10.00" gives "05".
        String valorTAM = (valor.length()<10)?"0"+valor.length():""+valor.length();
        PIX = PIX + valorTAM+valor;
        PIX = PIX + pais_7; //ESSE NÃO FAZ A CONTA
        
        //NOME DO RECEBEDOR
        String recebedor = recebedor_8;
        //SE EXCEDER 20 CARACTERES VAI CORTAR
        if(recebedor.length()>20){
            // Truncating keeps every field length at two digits.
            recebedor = recebedor.substring(0, 20);
        }
        String recebedorTAM = (recebedor.length()<10)?"0"+recebedor.length():""+recebedor.length();
        PIX = PIX + "59"+recebedorTAM+recebedor;          
        
        //CIDADE
        String cidade = cidade_9;
        //SE EXCEDER 15 CARACTERES VAI CORTAR
        if(cidade.length()>15){
            cidade = cidade.substring(0, 15);
        }
        String cidadeTAM = (cidade.length()<10)?"0"+cidade.length():""+cidade.length();
        PIX = PIX + "60"+cidadeTAM+cidade;
        
        //DADOS COMPRA PARA REF NO APLICATIVIO DE BANCOs
        String compra = dados_compra_10;
        //SE EXCEDER 20 CARACTERES VAI CORTAR
        if(compra.length()>20){
            compra = compra.substring(0,20);
        }
        String compraTAM = (compra.length()<10)?"0"+compra.length():""+compra.length();
        // Purchase data is a nested field. "PEDIDO123" becomes "0509PEDIDO123", and then "6213" is
        // put in front of it.
        compra = "05"+compraTAM+compra;
        compraTAM = (compra.length()<10)?"0"+compra.length():""+compra.length();
        PIX = PIX + "62"+compraTAM+compra;
        
        //CRC 16 PARA GERAR O CODIGO
        PIX = PIX + "6304";
        String ccr16 = GerarCCRC16.getCRC16CCITT(PIX, 0x1021 , 0xFFFF , false);        
        PIX = PIX + ccr16;
        
        //RETORNA O PIX GERADO
        return PIX;
    }    
}
