package br.com.garmero.pdv.views.painelController.EXE;

import br.com.garmero.pdv.AutoTEF.StartPinpad;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.configuracoesController.ConfiguracoesController;

import java.util.Arrays;

import org.json.JSONObject;

public class PainelControllerEXE {
    private final CredenciaisUsuario credUser = new CredenciaisUsuario();
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    private static int contPinPad = 0;

    public void obterDadosIniciaisDasConfiguracoes() {
        try {
            //-- Instanciando objeto da classe ConfiguracoesController
            ConfiguracoesController configController = new ConfiguracoesController();

            //-- Enviando requisição dos dados relativos a opção de configuração do cliente
            String configOpt = comNuv.optionsConfiguracao();

            //-- Atribuindo as opções de configuração do cliente
            configController.optionsConfiguracoes(configOpt);

            //-- Enviando requisição e obtendo os dados relativos as configurações atuais do cliente
            String configAtual = comNuv.getConfiguracao();
            System.out.println("configAtual : "+configAtual);

            //-- Enviando os dados capturados para a classe ConfiguracoesController(ClasseStatic)
            configController.getConfiguracoesAtuais(configAtual);

            //-- Carregando o arquivo de configurações e atribuindo as configurações relativas a TEF
            JSONObject objConfig = new RepositorioArquivos().carregarConfiguracoes();
            configController.atualizaConfigsTEFClasseStatic(objConfig);

            //-- O pinpad é iniciado uma única vez, em segundo plano
            if(contPinPad == 0){
                new Thread(() -> new StartPinpad().iniciarPinpadTEF()).start();
                contPinPad++;
            }
        }catch (Exception ex){
            //-- Se houver qualquer exceção, o erro é gravado sem opção de envio por e-mail.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: "+ex+"\n" +
                    "Rastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", "+"\n"));
        }
    }
}
