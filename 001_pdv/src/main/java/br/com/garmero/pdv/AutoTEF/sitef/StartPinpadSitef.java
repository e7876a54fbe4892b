/*
 * Opens the SiTef connection and the pinpad for a store terminal and reports the outcome as JSON
 * with "sucesso" and "mensagem". It builds an ActivateSitef from the server address, store code,
 * terminal number and extra parameters, then calls ativarPinpad with the text for the pinpad
 * display. The integer result is mapped to a Portuguese message, and only result 0 sets "sucesso"
 * to true. Every input is logged to standard output first.
 */
package br.com.garmero.pdv.AutoTEF.sitef;

import org.json.JSONObject;

public class StartPinpadSitef {

    public JSONObject iniciarPinpadSitef(String EnderecoSiTef, String CodigoLoja, String NumeroTerminal, String mensagemVisorPinpar, String parametrosAdd) 
    {
        System.out.println("----------------------------iniciarPinpadSitef-----------------------------------");
        System.out.println("EnderecoSiTef: " + EnderecoSiTef);
        System.out.println("CodigoLoja: " + CodigoLoja);
        System.out.println("NumeroTerminal: " + NumeroTerminal);
        System.out.println("mensagemVisorPinpar: " + mensagemVisorPinpar);
        System.out.println("parametrosAdd: " + parametrosAdd);        
        System.out.println("----------------------------iniciarPinpadSitef-----------------------------------");
                
        // These defaults hold until the switch; since every branch overwrites "mensagem", the
        // not-connected text never reaches the caller, while "sucesso" stays false unless the
        // result is 0.
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("sucesso", false);
        objRetorno.put("mensagem", "Pinpad não esta conectado!");

        // A new ActivateSitef is built on each call and is not kept in this class after the method
        // returns.
        ActivateSitef activate = new ActivateSitef(EnderecoSiTef, CodigoLoja, NumeroTerminal, parametrosAdd);
        
        int ativarPinpad = activate.ativarPinpad(mensagemVisorPinpar);
        
        // Codes without a branch, such as 4, 5 or any negative value, fall to the default message
        // with "sucesso" still false.
        switch (ativarPinpad) {
            case 0:
                System.out.println("\n\nTEF Iniciado com sucesso!\n\n");
                objRetorno.put("sucesso", true);
                objRetorno.put("mensagem", "Iniciado com sucesso!");
                break;
            case 1:
                System.out.println("Endereço IP inválido ou não resolvido");
                objRetorno.put("mensagem", "Endereço IP inválido ou não resolvido");
                break;
            case 2:
                System.out.println("Código da loja inválido");
                objRetorno.put("mensagem", "Código da loja inválido");
                break;
            case 3:
                System.out.println("Código de terminal inválido");
                objRetorno.put("mensagem", "Código de terminal inválido");
                break;
            case 6:
                System.out.println("Erro na inicialização do Tcp/Ip");
                objRetorno.put("mensagem", "Erro na inicialização do Tcp/Ip");
                break;
            case 7:
                System.out.println("Falta de memória");
                objRetorno.put("mensagem", "Falta de memória");
                break;
            case 8:
                System.out.println("Não encontrou a CliSiTef ou ela está com problemas");
                objRetorno.put("mensagem", "Não encontrou a CliSiTef ou ela está com problemas");
                break;
            case 9:
                System.out.println("Configuração de servidores SiTef foi excedida");
                objRetorno.put("mensagem", "Configuração de servidores SiTef foi excedida");
                break;
            case 10:
                System.out.println("Erro de acesso na pasta CliSiTef (possível falta de permissão para escrita)");
                objRetorno.put("mensagem", "Erro de acesso na pasta CliSiTef (possível falta de permissão para escrita)");
                break;
            case 11:
                System.out.println("Dados inválidos passados pela automação");
                objRetorno.put("mensagem", "Dados inválidos passados pela automação");
                break;
            case 12:
                System.out.println("Modo seguro não ativo (possível falta de configuração no servidor SiTef do arquivo .cha)");
                objRetorno.put("mensagem", "Modo seguro não ativo (possível falta de configuração no servidor SiTef do arquivo .cha)");
                break;
            case 13:
                System.out.println("Caminho DLL inválido (o caminho completo das bibliotecas está muito grande)");
                objRetorno.put("mensagem", "Caminho DLL inválido (o caminho completo das bibliotecas está muito grande)");
                break;
            case 14:
                System.out.println("Pinpad não esta conectado ou apresenta erros");
                objRetorno.put("mensagem", "Pinpad não esta conectado ou apresenta erros.");
                break;
            // Last branch, so the missing break cannot fall through into anything.
            default:
                System.out.println("Opção inválida");
                objRetorno.put("mensagem", "Opção inválida");
        }
        
        return objRetorno;
    }

}
