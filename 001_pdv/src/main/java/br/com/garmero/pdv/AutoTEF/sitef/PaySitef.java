/*
 * Starts a SiTef sale, cancellation or utility function through a shared CliSiTef client and turns
 * the returned status into a JSON object with a Portuguese "mensagem" and the numeric "cod". The
 * static client must be supplied through setClisitef before iniciarOuCancelarPagamento or
 * finalizarTransacao is called. Before starting, the payment method pushes payment mode,
 * installment type and installment count into ActivateSitef's static state. On success it looks up
 * field 121 in ActivateSitef's received fields to decide the print flag, and for a single payment
 * it closes the transaction with finalizarTransacao.
 */
package br.com.garmero.pdv.AutoTEF.sitef;

import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.vendasController.EXE.VendasPagamentoControllerEXE;
import br.com.garmero.pdv.views.vendasController.VendasPagamentoController;
import br.com.softwareexpress.sitef.CliSiTef;

import org.json.JSONObject;

public class PaySitef {

    /**
     * Static, so every PaySitef instance drives the same client; both the start and finish calls
     * below go through it.
     */
    private static CliSiTef clisitef;

    public static void setClisitef(CliSiTef aClisitef) {
        clisitef = aClisitef;
    }

    /**
     * Maps formaPgto to a CliSiTef function: 2 becomes 2 or 211 on cancellation, 3 becomes 3 or
     * 210, 122 becomes 122 or 123, and 113 and 121 ignore ehCancelamento; any other formaPgto
     * leaves functionID at -1 and still passes it to startTransaction.
     */
    public JSONObject iniciarOuCancelarPagamento( boolean ehCancelamento, int formaPgto, String valor, String cupomFiscal, String dataFiscal, String horaFiscal, 
                                                  String operador, boolean multiplosPagamentos, int tipoParcelamento, int numParcelas ) throws Exception
    {
        JSONObject objRetorno = new JSONObject();
        int functionID = -1;
        // Reset to 1 on every call so that only the 122 branch leaves a different mode, e.g.
        // formaPgto 122 with ehCancelamento stores 123.
        ActivateSitef.setFormaPgto(1);
        // Stays empty except for function 122/123, which sends {DevolveStringQRCode=0}.
        String paramAdj = "";
        
        switch (formaPgto)
        {
            case 2:
                functionID = ehCancelamento ? 211 : 2;
                ActivateSitef.setTipoParcelamento(1);
                ActivateSitef.setNumeroParcelas(1);
            break;
            case 3:
                functionID = ehCancelamento ? 210 : 3;
                // Only this branch forwards the caller's tipoParcelamento and numParcelas; 2 and
                // 122 force one installment.
                ActivateSitef.setTipoParcelamento(tipoParcelamento);
                ActivateSitef.setNumeroParcelas(numParcelas);
            break;
            case 113:
                // 113 and 121 do not touch the installment settings, so ActivateSitef keeps
                // whatever the previous call stored.
                functionID = 113;
            break;
            case 121: // envio do trace (Configurações > Enviar trace)
                functionID = 121;
            break;
            case 122:
                functionID = ehCancelamento ? 123 : 122;
                ActivateSitef.setTipoParcelamento(1);
                ActivateSitef.setNumeroParcelas(1);
                ActivateSitef.setFormaPgto(ehCancelamento ? 123 : 122);
                paramAdj = "{DevolveStringQRCode=0}";
            break;
        }

        // On cancellation the amount string is converted to BigDecimal and stored through the
        // static VendasPagamentoControllerEXE.setValorPgto; the objects created on the way are not
        // kept.
        if (ehCancelamento)
        {
            System.out.println("valor: " + valor);
            new VendasPagamentoController();
            VendasPagamentoController.getVendasPagamentoExe();
            new Utils();
            VendasPagamentoControllerEXE.setValorPgto(Utils.converterStringParaBigDecimal(valor));
        }
        
        System.out.println("cupomFiscal: " + cupomFiscal);
        System.out.println("operador: " + operador);
        System.out.println("paramAdd: " +  paramAdj);
        System.out.println("dataFiscal : " + dataFiscal);
        System.out.println("horaFiscal : " + horaFiscal);
        System.out.println("valor : " + valor);
        // valor is passed as the caller's string, unchanged, and the returned status drives the
        // mapping below.
        int sts = clisitef.startTransaction(functionID, valor, cupomFiscal, dataFiscal, horaFiscal, operador, paramAdj);
        
        switch(sts){
            case 0:     objRetorno.put("mensagem", "Sucesso na execução da função.");   
                        if(sts == 0){
                            // The flag is true only when ActivateSitef holds a non-null value
                            // under key 121, and it is passed on to finishTransaction.
                            boolean printResult = printReceipt(121);
                            // With multiplosPagamentos the transaction stays open for a later
                            // finalizarTransacao call; otherwise sts is replaced by the finish
                            // status, so "cod" reports that status while "mensagem" keeps the
                            // success text.
                            if(!multiplosPagamentos){
                                sts = finalizarTransacao(printResult);
                                System.out.println("Status finishTransaction: " + sts);
                            }
                        }
                        break;
            // 10000 is reported only as a message; this method does not run the continuation
            // routine itself.
            case 10000: objRetorno.put("mensagem", "Deve ser chamada a rotina de continuidade do processo."); 
                        break;
            case -1:    objRetorno.put("mensagem", "Módulo não inicializado. O PDV tentou chamar alguma rotina sem antes executar a função configura."); 
                        break;
            case -2:    objRetorno.put("mensagem", "Operação cancelada pelo operador."); 
                        break;
            case -3:    objRetorno.put("mensagem", "O parâmetro função / modalidade é inexistente/inválido."); 
                        break;
            case -4:    objRetorno.put("mensagem", "Falta de memória no PDV."); 
                        break;
            case -5:    objRetorno.put("mensagem", "Sem comunicação com o SiTef."); 
                        break;
            case -6:    objRetorno.put("mensagem", "Operação cancelada pelo usuário (no pinpad)."); 
                        break;
            case -7:    objRetorno.put("mensagem", "Reservado"); 
                        break;
            case -8:    objRetorno.put("mensagem", "A CliSiTef não possui a implementação da função necessária, provavelmente está desatualizada (a CliSiTefI é mais recente)."); 
                        break;
            case -9:    objRetorno.put("mensagem", "A automação chamou a rotina ContinuaFuncaoSiTefInterativo sem antes iniciar uma função iterativa."); 
                        break;
            case -10:   objRetorno.put("mensagem", "Algum parâmetro obrigatório não foi passado pela automação comercial."); 
                        break;
            case -12:   objRetorno.put("mensagem", "Erro na execução da rotina iterativa. Provavelmente o processo iterativo anterior não foi executado até o final (enquanto o retorno for igual a 10000)."); 
                        break;
            case -13:   objRetorno.put("mensagem", "Documento fiscal não encontrado nos registros da CliSiTef. Retornado em funções de consulta tais como ObtemQuantidadeTransaçõesPendentes."); 
                        break;
            case -15:   objRetorno.put("mensagem", "Operação cancelada pela automação comercial."); 
                        break;
            case -20:   objRetorno.put("mensagem", "Parâmetro inválido passado para a função."); 
                        break;
            case -21:   objRetorno.put("mensagem", "Utilizada uma palavra proibida, por exemplo SENHA, para coletar dados em aberto no pinpad. Por exemplo na função ObtemDadoPinpadDiretoEx."); 
                        break;
            case -25:   objRetorno.put("mensagem", "Erro no Correspondente Bancário: Deve realizar sangria."); 
                        break;
            case -30:   objRetorno.put("mensagem", "Erro de acesso ao arquivo. Certifique-se que o usuário que roda a aplicação tem direitos de leitura/escrita."); 
                        break;
            case -40:   objRetorno.put("mensagem", "Transação negada pelo servidor SiTef."); 
                        break;
            case -41:   objRetorno.put("mensagem", "Dados inválidos."); 
                        break;
            case -42:   objRetorno.put("mensagem", "Reservado"); 
                        break;
            case -43:   objRetorno.put("mensagem", "Problema na execução de alguma das rotinas no pinpad."); 
                        break;
            case -50:   objRetorno.put("mensagem", "Transação não segura."); 
                        break;
            case -100:  objRetorno.put("mensagem", "Erro interno do módulo."); 
                        break;
            // Unlisted codes are split by sign: e.g. 5 yields the authorizer-refusal message,
            // while -11 yields the internal-error message.
            default:
                        System.out.println("sts: " + sts);
                        if(sts > 0){
                            objRetorno.put("mensagem", "Negada pelo autorizador."); 
                        }else{
                            objRetorno.put("mensagem", "Erros detectados internamente pela rotina.");
                        }
                        break;
        }
        
        // "cod" is set on every path, unlike "mensagem" in no case, so callers can always branch
        // on it.
        objRetorno.put("cod", sts);        
        return objRetorno;
    }
    
    /**
     * Closes the open transaction with the given print flag and returns the CliSiTef status
     * without translating it.
     */
    public int finalizarTransacao(boolean printResult) throws Exception {
        int sts = clisitef.finishTransaction(printResult);
        return sts;
    }

    /**
     * Reads the received-fields map from ActivateSitef and casts the entry to String; when present
     * it is printed to standard output and true is returned, otherwise false.
     */
    public static boolean printReceipt(int key) {
        String customerReceipt = (String) ActivateSitef.getFieldsReceived().get(key);
        if (customerReceipt != null) {
             System.out.println(customerReceipt);
             return true;
        }
        return false;
    }

    /**
     * Same lookup as printReceipt without printing; returns null when the key is absent.
     */
    public static String printReceipts(int key) {
        return (String) ActivateSitef.getFieldsReceived().get(key);
    }
}
