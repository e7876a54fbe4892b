/*
 * Backs the point-of-sale settings screen. It parses server JSON replies into the static
 * DadosConfiguracoes holder and fills the screen's combo boxes and check boxes through
 * ConfiguracoesController's static getters. On save it validates the Pix and scale fields, PUTs
 * the server-side options, then writes the local-only options and chosen printers to the local
 * JSON file. Most screen changes are queued with Platform.runLater and run in submission order on
 * the FX thread, so abrirTela's call order matters: printers, Pix types and scales are added
 * before carregarConfigAtual selects stored values among them. optionsConfiguracoes and
 * getConfiguracoes fill the DadosConfiguracoes data that these screen methods read.
 */
package br.com.garmero.pdv.views.configuracoesController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.AutoTEF.sitef.PaySitef;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.DAO.FiltraDados;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.configuracoesController.ConfiguracoesController;

import java.io.IOException;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.print.PrintService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every control is reached through static getters of ConfiguracoesController, so these methods act
 * on whatever screen those getters currently return.
 */
public class ConfiguracoesControllerEXE {

    /**
     * Used by salvarAlteraçõesLocais to list the installed printers when matching the combo
     * selections.
     */
    private final Utilitarios utilitario = new Utilitarios();
    /**
     * Reads and writes the local configuration JSON, which holds the options that are not sent to
     * the server.
     */
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    /**
     * Used for name lookups while loading; filtraDados, below, is used for code lookups while
     * saving.
     */
    private final FiltraDados filtrar = new FiltraDados();
    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    private final FiltraDados filtraDados = new FiltraDados();
    private final Utils util = new Utils();
    
    //Usado para verificar se é a primeira interação na tela de configurações.
    private boolean ehPrimeiraInteracao = true;
    
    // MÉTODOS RELACIONADOS A TELA DE CONFIGURAÇÕES   
    // Mostra alerta para o usuário quando estiver escolhendo o tipo de chave Pix.
    private void alertaPix(String mensagem) {
        // A blank or whitespace-only message hides the label, so alertaPix("") clears the alert in
        // one call.
        ConfiguracoesController.getLabelAlertaPix().setText(mensagem);
        ConfiguracoesController.getLabelAlertaPix().setVisible(!mensagem.isBlank());
    }

    // Exibe alerta para o usuário, nos campo relacionado a balança.
    private void alertaBalanca(String mensagem) {
        // Same show-or-hide rule as alertaPix, applied to the scale alert label.
        ConfiguracoesController.getLabelAlertaBalanca().setText(mensagem);
        ConfiguracoesController.getLabelAlertaBalanca().setVisible(!mensagem.isBlank());
    }
    // Trata os dados da balança e impressoras
    public void optionsConfiguracoes(String config) {
        // Throws a JSONException when config is not valid JSON or lacks "sucesso", since
        // getBoolean does not fall back to a default.
        JSONObject optDadosConfiguracoes = new JSONObject(config);//Transforma em JSONObject
        boolean sucesso = optDadosConfiguracoes.getBoolean("sucesso");//Recebe o GET

        // When "sucesso" is false, the arrays stored earlier in DadosConfiguracoes stay as they
        // were.
        if (sucesso) {//Caso O GET não der erro
            // getJSONArray throws on a missing key; if "balancas" is absent, the printing array is
            // already stored and the Pix array is not.
            JSONArray impressoes = optDadosConfiguracoes.getJSONArray("impressoes");//Recupera impressões
            DadosConfiguracoes.setArrImpressoes(impressoes);//setando impressoes

            JSONArray balancas = optDadosConfiguracoes.getJSONArray("balancas");//Recupera balanças
            DadosConfiguracoes.setArrbalancas(balancas);//setando balanças
            System.out.println("Balanças: " + balancas);
            
            // Each entry must carry a "nome" field, because setandoDadosCbbPIX reads it to build
            // the Pix type list.
            JSONArray pix = optDadosConfiguracoes.getJSONArray("pix");
            DadosConfiguracoes.setArrTipoChavePix(pix);//setando Chaves PIX Disponiveis
        }

    }
    
    /**
     * Resetting the flag lets the next Pix type change restore the stored key once. The method
     * returns true whether or not the reply reports success.
     */
    public boolean getConfiguracoes(String config) {
        ehPrimeiraInteracao = true;
        JSONObject getConfiguracoesAtuais = new JSONObject(config);//Transforma em JSON
        boolean sucesso = getConfiguracoesAtuais.getBoolean("sucesso");//Recebe o GET

        if (sucesso) {//Caso O GET não der erro
            JSONObject configuracao = getConfiguracoesAtuais.getJSONObject("config");

            DadosConfiguracoes.setConfig(configuracao);
            // These fields use get* calls and throw if absent. The flags further down use opt*
            // calls and fall back to defaults instead.
            DadosConfiguracoes.setCod(configuracao.getInt("cod"));
            DadosConfiguracoes.setCod_pdv(configuracao.getInt("cod_pdv"));
            DadosConfiguracoes.setChave_pix(configuracao.getString("chave_pix"));
            DadosConfiguracoes.setTipo_pix(configuracao.getInt("tipo_pix"));
            DadosConfiguracoes.setCod_balanca(configuracao.getInt("cod_balanca"));
            DadosConfiguracoes.setUsar_balanca(configuracao.getBoolean("usar_balanca"));
            // Missing flags default to false, except tef_offline, which defaults to true.
            DadosConfiguracoes.setEmitir_auto(configuracao.optBoolean("emitir_auto", false));
            DadosConfiguracoes.setImprimir_auto(configuracao.optBoolean("imprimir_auto", false));
            DadosConfiguracoes.setEstoquePositivo(configuracao.optBoolean("so_estoque_positivo", false));
            DadosConfiguracoes.setFiltra_estoque(configuracao.optBoolean("filtra_estoque", false));
            
            DadosConfiguracoes.setUsaTefOffline(configuracao.optBoolean("tef_offline", true));
            System.out.println("DadosConfiguracoes.getTipo_pix() :" + DadosConfiguracoes.getTipo_pix());
            System.out.println("DadosConfiguracoes.isEstoquePositivo() :" + DadosConfiguracoes.isEstoquePositivo());

            // The city is stored as cidade and uf joined by one space; for example, cidade "X" and
            // uf "Y" become "X Y".
            JSONObject entidade = configuracao.getJSONObject("entidade");
            DadosConfiguracoes.setEntidade_nome(entidade.getString("razao"));
            DadosConfiguracoes.setEntidade_cidade(entidade.getString("cidade") + " " + entidade.getString("uf"));
        }
        return true;
    }

    // Salva as configurações na API
    private boolean salvarConfiguraçõesAPI() {
        // Reads the combo selections as their display strings; these are converted to codes below.
        String tipoChavePix = ConfiguracoesController.getCbbChavePix().getValue().toString();
        String tipoBalanca = ConfiguracoesController.getCbbPadraoBalanca().getValue().toString();
        String chavePix = ConfiguracoesController.getTextFieldChavePix().getText();
        boolean emitirNFCe = ConfiguracoesController.getCheckBoxEmitirNFCe().isSelected();
        boolean imprimirNFCe = ConfiguracoesController.getCheckBoxImprimirNFCe().isSelected();
        boolean usaBalanca = ConfiguracoesController.getCheckBoxUsoDeBalanca().isSelected();
        // Converts the chosen display names back into the numeric codes the server stores.
        int codBalanca = filtraDados.recuperaCodBalanca(tipoBalanca);
        int codTipoPix = filtraDados.recuperaCodTipoChavePix(tipoChavePix);

        // These codes are not on the screen. cod and cod_pdv come from the record stored by
        // getConfiguracoes, so the PUT targets that record.
        int codPDV = DadosConfiguracoes.getCod_pdv();
        int codImpressao = DadosConfiguracoes.getCod_impressao();
        int cod = DadosConfiguracoes.getCod();

        // Only these nine keys go to the server; options such as filtra_estoque and tef_offline
        // are kept in the local file by salvarAlteraçõesLocais.
        JSONObject objEnviar = new JSONObject();//Cria objeto JsonObject para enviar via PUT a atualização de configurações.

        objEnviar.put("chave_pix", chavePix);
        objEnviar.put("cod", cod);
        objEnviar.put("cod_balanca", codBalanca);
        objEnviar.put("cod_impressao", codImpressao);
        objEnviar.put("cod_pdv", codPDV);
        objEnviar.put("emitir_auto", emitirNFCe);
        objEnviar.put("imprimir_auto", imprimirNFCe);
        objEnviar.put("tipo_pix", codTipoPix);
        objEnviar.put("usar_balanca", usaBalanca);
   
        try {
            String retorno = new ComunicacaoGarmero().putSalvarConfiguracao(objEnviar);
            JSONObject objRetorno = new JSONObject(retorno);

            // The reply must contain "sucesso" and "mensagem"; the message is shown to the user in
            // either case.
            if (objRetorno.getBoolean("sucesso")) {
                App.showAlert(Alert.AlertType.INFORMATION, "Sucesso", objRetorno.getString("mensagem"));
                return true;
            } else {
                // Returning false stops salvarAlteracoes before the local save and before the view
                // is reloaded.
                App.showAlert(Alert.AlertType.ERROR, "Atenção", objRetorno.getString("mensagem"));
                return false;
            }

        } catch (Exception ex) {
            // An exception is only logged. Execution then falls through to return true, so
            // salvarAlteracoes continues to the local save.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex
                    + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return true;
    }

    // Chamado quando o usuário clica em salvar configurações
    public void salvarAlteracoes() {//Chamado quando o usuario salvar a configuração do PDV
        // The && chain runs left to right and stops at the first false: both validations, then the
        // server save, then the local save. salvarAlteraçõesLocais always returns true, so the
        // view is reloaded whenever the first three succeed.
        if (validaCampoChavePix() && validaSeBalancaEstaHabilitada() && salvarConfiguraçõesAPI()
                && salvarAlteraçõesLocais()) {
            try {
                // Reloads the settings view once every save step has passed.
                App.setRoot("views/configuracoes/Configuracoes");
            } catch (IOException ex) {
                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex
                        + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }
        }
    }

    /**
     * Loads the local JSON and overlays seven check box values and the chosen printers. It writes
     * the file, then mirrors the same values into DadosConfiguracoes. It returns true even when an
     * exception was logged.
     */
    public boolean salvarAlteraçõesLocais() {
        //Salvar no arquivo JSON local
        try {
            JSONObject objConf = repositorio.carregarConfiguracoes();
            
            boolean impClienteAuto = ConfiguracoesController.getCheckBoxComprovanteTEFCliente().isSelected();
            boolean impEstabelecimentoAuto = ConfiguracoesController.getCheckBoxComprovanteTEFEstabelecimento().isSelected();
            boolean habilitaFiltroPesquisaEstoque = ConfiguracoesController.getCheckBoxHabilitaFiltroPesquisaEstoque().isSelected();
            boolean habilitaTefOffline = ConfiguracoesController.getCheckBoxHabilitarTefOffline().isSelected();
            boolean exibirComplemento = ConfiguracoesController.getCheckBoxExibirComplemento().isSelected();
            boolean exibirNomeIniciaCom = ConfiguracoesController.getCheckBoxNomeIniciarCom().isSelected();
            boolean exibirPesquisaConveniado = ConfiguracoesController.getCheckBoxExibirPesquisaConveniado().isSelected();
            
            objConf.put("imprime_cliente", impClienteAuto);
            objConf.put("imprime_estabelecimento", impEstabelecimentoAuto);
            objConf.put("filtra_estoque", habilitaFiltroPesquisaEstoque);
            objConf.put("tef_offline", habilitaTefOffline);
            objConf.put("exibe_complemento", exibirComplemento);
            objConf.put("exibe_nome_iniciar_com", exibirNomeIniciaCom);
            objConf.put("exibe_pesquisa_conveniado", exibirPesquisaConveniado);

            // With no printers installed the loop body never runs, and the stored printer keys
            // stay unchanged.
            PrintService[] ps = utilitario.detectaImpressoras();
            for (PrintService p : ps) {//laço pelo array, plual para p de printService
                // The combo holds plain strings, so matching is by exact printer name. A save
                // happens inside the loop on every match and on every "Selecione" pass; with three
                // printers and NFC-e on "Selecione", that branch writes the file three times.
                if (ConfiguracoesController.getCbbNFCe().getValue().equals(p.getName())) {//Verificar se o FX é igual ao laço
                    Utilitarios.setImpressora(p);//Seta a impressora listada
                    // Both the PrintService object and its name are stored; carregarConfigAtual
                    // reads back only the name key "nome_nfce".
                    objConf.put("impressora_nfce", p);
                    objConf.put("nome_nfce", p.getName());
                    try {
                        repositorio.salvarConfiguracoes(objConf);
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex
                                + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                } else if (ConfiguracoesController.getCbbNFCe().getValue().equals("Selecione")) {
                    // Empty strings mean "no printer", and carregarConfigAtual skips reselection
                    // when it sees them.
                    objConf.put("impressora_nfce", "");
                    objConf.put("nome_nfce", "");
                    try {
                        repositorio.salvarConfiguracoes(objConf);
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex
                                + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                }

                // Same matching as above for the NF-e combo, using the keys "impressora" and
                // "nome".
                if (ConfiguracoesController.getCbbNFe().getValue().equals(p.getName())) {//Verificar se o FX é igual ao laço
                    // Both branches set the same static printer, so the last matching call in loop
                    // order decides which printer Utilitarios keeps.
                    Utilitarios.setImpressora(p);//Seta a impressora listada
                    objConf.put("impressora", p);
                    objConf.put("nome", p.getName());
                    try {
                        repositorio.salvarConfiguracoes(objConf);
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex
                                + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                } else if (ConfiguracoesController.getCbbNFe().getValue().equals("Selecione")) {
                    objConf.put("impressora", "");
                    objConf.put("nome", "");
                    try {
                        repositorio.salvarConfiguracoes(objConf);
                    } catch (Exception ex) {
                        new RepositorioArquivos().gravaErro("Erro: " + ex
                                + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                }
            }
            
            // Mirroring the values into DadosConfiguracoes lets the running session use them
            // without reading the file again.
            DadosConfiguracoes.setImpClienteAuto(impClienteAuto);
            DadosConfiguracoes.setImpEstabelecimentoAuto(impEstabelecimentoAuto);
            DadosConfiguracoes.setFiltra_estoque(habilitaFiltroPesquisaEstoque);
            DadosConfiguracoes.setUsaTefOffline(habilitaTefOffline);
            DadosConfiguracoes.setExibirComplemento(exibirComplemento);
            DadosConfiguracoes.setExibirNomeIniciaCom(exibirNomeIniciaCom);
            DadosConfiguracoes.setExibirPesquisaConveniado(exibirPesquisaConveniado);
            
            // This final write stores the check box values even when no printer branch wrote the
            // file inside the loop.
            repositorio.salvarConfiguracoes(objConf);

        } catch (Exception ex) {
            // Failures while loading or writing the file are logged without an alert.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex
                    + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return true;
    }

    //Detecta impressoras, as que estão instaladas no computador.
    public boolean impressoras() {
        // The queued tasks run in order: clear the lists and add "Selecione", add one entry per
        // printer, then select item 0. As a result, both combos end with "Selecione" selected.
        Platform.runLater(() -> {
            ConfiguracoesController.getCbbNFCe().getItems().clear();
            ConfiguracoesController.getCbbNFe().getItems().clear();
            ConfiguracoesController.getCbbNFCe().getItems().add("Selecione");
            ConfiguracoesController.getCbbNFe().getItems().add("Selecione");
        });
        // Printer detection runs on the calling thread; only the list changes are deferred to the
        // FX thread.
        Utilitarios utils = new Utilitarios();
        PrintService[] arrImpressoras = utils.detectaImpressoras();//Recuperando as impresoras do S.O

        for (PrintService impressora : arrImpressoras) {//Percorrendo o vetor das impressoras
            // Each task selects the PrintService object itself rather than its name; the final
            // task below replaces that selection.
            Platform.runLater(() -> {
                ConfiguracoesController.getCbbNFCe().getItems().add(impressora.getName());//Adiciona itens no cbb
                ConfiguracoesController.getCbbNFCe().setValue(impressora);//Seleciona a impressora adicionada.
                ConfiguracoesController.getCbbNFe().getItems().add(impressora.getName());
                ConfiguracoesController.getCbbNFe().setValue(impressora);
            });
        }
        Platform.runLater(() -> {
            // Index 0 is the "Selecione" placeholder, because the first queued task added it
            // before any printer.
            ConfiguracoesController.getCbbNFCe().setValue(ConfiguracoesController.getCbbNFCe().getItems().get(0));
            ConfiguracoesController.getCbbNFe().setValue(ConfiguracoesController.getCbbNFe().getItems().get(0));
        });
        return true;
    }
    
    //Chamado quando o usuario entra na tela de configurações.
    public void abrirTela() {
        // Each of the four calls returns true in this code, so the loader is hidden once their
        // work is queued. The queued FX tasks then run in the same order, so carregarConfigAtual
        // finds the items the others added.
        if (impressoras() && setandoDadosCbbPIX()
                && setandoDadosCbbBalancas() && carregarConfigAtual()) {
            App.showLoad(false);
        }
    }
    //Quando o usuário retorna a tela de configurações.
    public void ativarTela() {
    }
    
    //Popula a combo box (cbbPadraoBalanca) com as opções de balanças
    //Salvas nos dados locais.
    public boolean setandoDadosCbbBalancas() {
        // The whole body is deferred, so the scale array is read from DadosConfiguracoes when the
        // task runs, not when the method is called. Each entry needs a "nome" field.
        Platform.runLater(() -> {
            ConfiguracoesController.getCbbPadraoBalanca().getItems().clear();
            ConfiguracoesController.getCbbPadraoBalanca().getItems().add("Selecione");

            JSONArray arrbalancas = DadosConfiguracoes.getArrbalancas();
            System.out.println("arrBalancas: " + arrbalancas);

            for (int i = 0; i < arrbalancas.length(); i++) {//Percores o vercor (Chamado de Balanças) utilizando um I 
                JSONObject balanca = arrbalancas.getJSONObject(i);//recupera os dados das balanças do archBalanças e atribume na varival balanca
                String nome = balanca.getString("nome");//utiliza (balanca) OBJ para obeter o nome.
                ConfiguracoesController.getCbbPadraoBalanca().getItems().add(nome);//Adiciona o nome no CBB
                // The selection made here is overwritten by the line after the loop.
                ConfiguracoesController.getCbbPadraoBalanca().setValue(balanca);//Seta a balança atual
            }
            // Index 0 is "Selecione", so the combo starts with no scale pattern chosen;
            // carregarConfigAtual later selects the stored one.
            ConfiguracoesController.getCbbPadraoBalanca().setValue(ConfiguracoesController.getCbbPadraoBalanca().getItems().get(0));//Senta o CBB no primeiro item
            System.out.println("arrBalancas2: " + arrbalancas);
        });
        return true;
    }

    //Popula a combo box (cbbChavePix)
    //Salvo nos dados locais
    public boolean setandoDadosCbbPIX() {
        // Unlike the scale combo, no "Selecione" placeholder is added, so index 0 is the first Pix
        // type in the server array.
        Platform.runLater(() -> ConfiguracoesController.getCbbChavePix().getItems().clear());

        JSONArray arrTipoChavePix = DadosConfiguracoes.getArrTipoChavePix();
        // The array is read on the calling thread; one FX task is queued per type, after the clear
        // task.
        for (int i = 0; i < arrTipoChavePix.length(); i++) {
            JSONObject chave = arrTipoChavePix.getJSONObject(i);
            System.out.println("CHAVE: " + chave);
            String nome = chave.getString("nome");//Recupera somente o nome.
            Platform.runLater(() -> {
                ConfiguracoesController.getCbbChavePix().getItems().add(nome);
                // Seleciona o primeiro item do CBB
                ConfiguracoesController.getCbbChavePix().setValue(chave);
                // Each queued task reselects item 0, so after all tasks run the first Pix type is
                // selected until carregarConfigAtual picks the stored one.
                ConfiguracoesController.getCbbChavePix().setValue(ConfiguracoesController.getCbbChavePix().getItems().get(0));

            });
        }
        return true;
    }

    //Popula as variaves estaticas com os dados sobre a configuração do TEF
    public void atualizaConfigsClasseStatic(JSONObject objConfigs) {
        // Copies TEF and display options from a configuration object into DadosConfiguracoes
        // without touching the screen.
        boolean ehConfigurado = false;
        boolean usaTEF = false;
        int tipoParcelamento = 0;

        String parceiro = "";

        System.out.println("Entrou no ATUALIZA CLASSES STATIC");
        System.out.println("objConfigs: " + objConfigs);

        ehConfigurado = objConfigs.optBoolean("configurado", false);
        usaTEF = objConfigs.optBoolean("usaTEF", false);

        // getJSONObject throws when "configTEF" is missing, before any setter below runs; a
        // missing "tipoParcelamento" inside it becomes 1.
        tipoParcelamento = objConfigs.getJSONObject("configTEF").optInt("tipoParcelamento", 1);
        parceiro = objConfigs.optString("parceiro", "");
        
        DadosConfiguracoes.setImpClienteAuto(objConfigs.optBoolean("imprime_cliente", false));
        DadosConfiguracoes.setImpEstabelecimentoAuto(objConfigs.optBoolean("imprime_estabelecimento", false));

        DadosConfiguracoes.setTefConfigurado(ehConfigurado);
        DadosConfiguracoes.setTipoParcelamento(tipoParcelamento);
        DadosConfiguracoes.setUsaTEF(usaTEF);
        DadosConfiguracoes.setParceiro(parceiro);
        DadosConfiguracoes.setFiltra_estoque(objConfigs.optBoolean("filtra_estoque", false));
        // A missing tef_offline defaults to true here, the same default used by getConfiguracoes.
        DadosConfiguracoes.setUsaTefOffline(objConfigs.optBoolean("tef_offline", true));
        System.out.println("DadosConfiguracoes.isUsaTefOffline: "+ DadosConfiguracoes.isUsaTefOffline());
        
        DadosConfiguracoes.setImpClienteAuto(objConfigs.optBoolean("imprime_cliente", false));
        DadosConfiguracoes.setImpEstabelecimentoAuto(objConfigs.optBoolean("imprime_estabelecimento", false));
        // Missing printer names default to "Selecione", which carregarConfigAtual finds as the
        // first combo item.
        DadosConfiguracoes.setImpressoraNFCE(objConfigs.optString("nome_nfce", "Selecione"));
        DadosConfiguracoes.setImpressoraNFE(objConfigs.optString("nome", "Selecione"));
        
        // Display options default to true when absent, so older files without these keys show them
        // enabled.
        DadosConfiguracoes.setExibirComplemento(objConfigs.optBoolean("exibe_complemento", true));
        DadosConfiguracoes.setExibirNomeIniciaCom(objConfigs.optBoolean("exibe_nome_iniciar_com", true));
        DadosConfiguracoes.setExibirPesquisaConveniado(objConfigs.optBoolean("exibe_pesquisa_conveniado", true));

    }

    /**
     * Carrega as configurações atuais do estabelecimento
     *
     * @return sempre true
     */
    public boolean carregarConfigAtual() {
        
        // Reset so the Pix type change triggered during this load restores the stored key instead
        // of clearing the field.
        ehPrimeiraInteracao = true;
        
        // These defaults remain if reading the file fails. With false and false, the label below
        // shows "TEF DESABILITADO" in red.
        boolean ehConfigurado = false;
        boolean usaTEF = false;
        int tipoParcelamento = 1;

        try {
            JSONObject objConfigs = repositorio.carregarConfiguracoes();
            System.out.println("objConfigs: " + objConfigs);

            ehConfigurado = objConfigs.optBoolean("configurado", false);
            usaTEF = objConfigs.optBoolean("usaTEF", false);
            // A missing "configTEF" throws here and skips the rest of the block, so the options
            // below keep their previous values.
            tipoParcelamento = objConfigs.getJSONObject("configTEF").optInt("tipoParcelamento", 1);

            // Filtro estoque
            DadosConfiguracoes.setFiltra_estoque(objConfigs.optBoolean("filtra_estoque", false));
            DadosConfiguracoes.setUsaTefOffline(objConfigs.optBoolean("tef_offline", true));

            // Check box updates are queued for the FX thread; objConfigs is captured by the lambda
            // and read when the task runs.
            Platform.runLater(() -> {
                ConfiguracoesController.getCheckBoxHabilitaFiltroPesquisaEstoque()
                .setSelected(objConfigs.optBoolean("filtra_estoque", false));
                ConfiguracoesController.getCheckBoxHabilitarTefOffline()
                .setSelected(objConfigs.optBoolean("tef_offline", false));
            });


            // Impressoras automatica
            DadosConfiguracoes.setImpClienteAuto(objConfigs.optBoolean("imprime_cliente", false));
            DadosConfiguracoes.setImpEstabelecimentoAuto(objConfigs.optBoolean("imprime_estabelecimento", false));
            // "Selecione" is returned when the key is absent; it is also a combo item, so the
            // reselection below then lands on the placeholder.
            DadosConfiguracoes.setImpressoraNFCE(objConfigs.optString("nome_nfce", "Selecione"));
            DadosConfiguracoes.setImpressoraNFE(objConfigs.optString("nome", "Selecione"));
            //Dados opcionais
            DadosConfiguracoes.setExibirComplemento(objConfigs.optBoolean("exibe_complemento", true));
            DadosConfiguracoes.setExibirNomeIniciaCom(objConfigs.optBoolean("exibe_nome_iniciar_com", true));
            DadosConfiguracoes.setExibirPesquisaConveniado(objConfigs.optBoolean("exibe_pesquisa_conveniado", true));
            System.out.println("DadosConfiguracoes.isExibirComplemento: "+ DadosConfiguracoes.isExibirComplemento());
            
            System.out.println("DadosConfiguracoes.getImpressoraNFCE(): "+ DadosConfiguracoes.getImpressoraNFCE());
            System.out.println("DadosConfiguracoes.getImpressoraNFE(): "+ DadosConfiguracoes.getImpressoraNFE());
            
            DadosConfiguracoes.setUsaTEF(usaTEF);
            System.out.println(" DadosConfiguracoes.isTEF(): " + DadosConfiguracoes.isTEF());
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex
                    + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }

        //ATUALIZAR NA TELA INFORMATIVO SE O TEF ESTÁ CONFIGURADO / HABILITADO
        if (ehConfigurado && usaTEF) {
            // Green text is used only when both flags are true.
            Platform.runLater(() -> {
                ConfiguracoesController.getLabelTEFConfigurado().setText("TEF CONFIGURADO E HABILITADO");
                ConfiguracoesController.getLabelTEFConfigurado().setStyle("-fx-text-fill:#23b13f;");
            });
        } else {
            //TEF NÃO CONFIGURADO AINDA
            Platform.runLater(() -> {
                ConfiguracoesController.getLabelTEFConfigurado().setStyle("-fx-text-fill:red;");
            });

            // Otherwise the text depends only on usaTEF. If usaTEF is true but configurado is
            // false, the label reads "PENDENTE DE CONFIGURAÇÃO".
            if (!usaTEF) {
                Platform.runLater(() -> {
                    ConfiguracoesController.getLabelTEFConfigurado().setText("TEF DESABILITADO");
                });
            } else {
                Platform.runLater(() -> {
                    ConfiguracoesController.getLabelTEFConfigurado().setText("TEF PENDENTE DE CONFIGURAÇÃO");
                });
            }
        }
        // These are stored even when the file read failed, in which case they hold the defaults
        // set above.
        DadosConfiguracoes.setTefConfigurado(ehConfigurado);
        DadosConfiguracoes.setTipoParcelamento(tipoParcelamento);

        // The name is looked up from the tipo_pix code that getConfiguracoes stored.
        String tipoChave = filtrar.recuperaNomeTipoChavePix(DadosConfiguracoes.getTipo_pix());
        
        Platform.runLater(() -> {
            // indexOf must find tipoChave among the items queued by setandoDadosCbbPIX, whose
            // tasks run before this one.
            ConfiguracoesController.getCbbChavePix().setValue(ConfiguracoesController.getCbbChavePix().getItems().get(
                ConfiguracoesController.getCbbChavePix().getItems().indexOf(tipoChave)));
            // Code 0 hides and disables the key field. Any other code shows the field with the
            // stored key and labels it with the type name followed by "*".
            if (DadosConfiguracoes.getTipo_pix() == 0) {
                ConfiguracoesController.getLabelTipoChavePix().setVisible(false);
                ConfiguracoesController.getTextFieldChavePix().setText("");
                ConfiguracoesController.getTextFieldChavePix().setDisable(true);
                ConfiguracoesController.getTextFieldChavePix().setVisible(false);
            } else {
                ConfiguracoesController.getLabelTipoChavePix().setVisible(true);
                ConfiguracoesController.getTextFieldChavePix().setDisable(false);
                ConfiguracoesController.getTextFieldChavePix().setVisible(true);
                ConfiguracoesController.getLabelTipoChavePix().setText(tipoChave + "*");
                ConfiguracoesController.getTextFieldChavePix().setText(DadosConfiguracoes.getChave_pix());
            }
        });

        // These values are read on the calling thread and captured by the task below.
        boolean emitir_auto = DadosConfiguracoes.isEmitir_auto();
        boolean imprimir_auto = DadosConfiguracoes.isImprimir_auto();
        boolean usar_balanca = DadosConfiguracoes.isUsar_balanca();
        
        boolean exibir_Complemento = DadosConfiguracoes.isExibirComplemento();
        boolean exibir_IniciaCom = DadosConfiguracoes.isExibirNomeIniciaCom();
        boolean exibir_pesquisa_conveniado = DadosConfiguracoes.isExibirPesquisaConveniado();

        // The scale code stored by getConfiguracoes is turned back into the display name used in
        // the combo.
        String nomeBalanca = new FiltraDados().recuperaNomeBalanca(DadosConfiguracoes.getCod_balanca());
        
        Platform.runLater(() -> {
            ConfiguracoesController.getCheckBoxUsoDeBalanca().setSelected(usar_balanca);
            ConfiguracoesController.getCheckBoxEmitirNFCe().setSelected(emitir_auto);
            ConfiguracoesController.getCheckBoxImprimirNFCe().setSelected(imprimir_auto);
            
            ConfiguracoesController.getCheckBoxComprovanteTEFCliente().setSelected(DadosConfiguracoes.isImpClienteAuto());
            ConfiguracoesController.getCheckBoxComprovanteTEFEstabelecimento().setSelected(DadosConfiguracoes.isImpEstabelecimentoAuto());
            
            ConfiguracoesController.getCheckBoxExibirComplemento().setSelected(exibir_Complemento);
            ConfiguracoesController.getCheckBoxNomeIniciarCom().setSelected(exibir_IniciaCom);
            ConfiguracoesController.getCheckBoxExibirPesquisaConveniado().setSelected(exibir_pesquisa_conveniado);
            
            System.out.println("DadosConfiguracoes.isImpClienteAuto(): "+ DadosConfiguracoes.isImpClienteAuto());
            System.out.println("DadosConfiguracoes.isImpEstabelecimentoAuto(): "+ DadosConfiguracoes.isImpEstabelecimentoAuto());
            // This runs after the scale check box is set so the combo's enabled state follows it.
            // Because it also resets the combo to item 0, the stored scale must be selected on the
            // next line, not before.
            alterarUsoDaBalanca();
            // As with the Pix combo, indexOf relies on setandoDadosCbbBalancas having already
            // added nomeBalanca.
            ConfiguracoesController.getCbbPadraoBalanca().setValue(ConfiguracoesController.getCbbPadraoBalanca().getItems().get(
                ConfiguracoesController.getCbbPadraoBalanca().getItems().indexOf(nomeBalanca)));
            // A saved printer is reselected only when its name is non-empty and it is still
            // installed. If it has been removed, the combo stays on "Selecione" from impressoras.
            if (!DadosConfiguracoes.getImpressoraNFCE().equals("")
                    && ConfiguracoesController.getCbbNFCe().getItems().contains(DadosConfiguracoes.getImpressoraNFCE()))
            ConfiguracoesController.getCbbNFCe().setValue(ConfiguracoesController.getCbbNFCe().getItems().get(
                ConfiguracoesController.getCbbNFCe().getItems().
                indexOf(DadosConfiguracoes.getImpressoraNFCE())));

            // Same reselection rule for the NF-e printer combo.
            if (!DadosConfiguracoes.getImpressoraNFE().equals("")
                    && ConfiguracoesController.getCbbNFe().getItems().contains(DadosConfiguracoes.getImpressoraNFE()))
            ConfiguracoesController.getCbbNFe().setValue(ConfiguracoesController.getCbbNFe().getItems().get(
                ConfiguracoesController.getCbbNFe().getItems().
                indexOf(DadosConfiguracoes.getImpressoraNFE())));
        });
        
        return true;
    }

    ////MÉTODOS RELACIONADOS AS OPÇÕES DE CONFIGURAÇÕES
    //Chamado ao alterar o uso do TEF por parte do usuario.
    public void alterarUsoDoTEF(){
    }
    
    /**
     * Reacts to a new Pix type selection by showing, filling or clearing the key field.
     */
    public void alterarTipoDeChavePix(){
        System.out.println("ehPrimeiraInteracao: " + ehPrimeiraInteracao);
        System.out.println("DadosConfiguracoes.getChave_pix(): " + DadosConfiguracoes.getChave_pix());
        // The display name is mapped back to its type code; code 0 means no key field.
        String nomeChave = ConfiguracoesController.getCbbChavePix().getValue().toString();
        int tipoChave = new FiltraDados().recuperaCodTipoChavePix(nomeChave);
        if (tipoChave == 0) {
            ConfiguracoesController.getLabelTipoChavePix().setVisible(false);
            ConfiguracoesController.getTextFieldChavePix().setText("");
            ConfiguracoesController.getTextFieldChavePix().setDisable(true);
            ConfiguracoesController.getTextFieldChavePix().setVisible(false);
        } else {
            ConfiguracoesController.getLabelTipoChavePix().setVisible(true);
            ConfiguracoesController.getLabelTipoChavePix().setText(nomeChave + "*");
            // The first change after a load restores the stored key and clears the flag. Later
            // changes empty the field so a key typed for another type is not kept.
            if (ehPrimeiraInteracao) {
                try {
                    // Pauses the calling thread for 500 ms before filling the field; an
                    // interruption is ignored and the field is still filled.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                ConfiguracoesController.getTextFieldChavePix().setText(DadosConfiguracoes.getChave_pix());
                ehPrimeiraInteracao = false;
            } else {
                ConfiguracoesController.getTextFieldChavePix().setText("");
            }
            ConfiguracoesController.getTextFieldChavePix().setDisable(false);
            ConfiguracoesController.getTextFieldChavePix().setVisible(true);
        }
    }

    //Chamado ao optar pelo uso ou não da balança
    public static void alterarUsoDaBalanca() {
        // The combo is disabled whenever the check box is unchecked.
        ConfiguracoesController.getCbbPadraoBalanca().setDisable(!ConfiguracoesController.getCheckBoxUsoDeBalanca().isSelected());
        if (ConfiguracoesController.getCheckBoxUsoDeBalanca().isSelected()) {
            // The label text changes only when the box is checked; unchecking leaves it as it was.
            ConfiguracoesController.getLabelBalanca().setText("Padrão da Balança*");
        }
        // The selection always resets to item 0 ("Selecione" after setandoDadosCbbBalancas),
        // discarding any earlier choice.
        ConfiguracoesController.getCbbPadraoBalanca().setValue(ConfiguracoesController.getCbbPadraoBalanca().getItems().get(0));
    }

    /////Métodos para validações
    //Valida o campo de chave Pix, seja CPF, CNPJ ou telefone
    public boolean validaCampoChavePix() {
        // Only the "CPF ou CNPJ" and "Telefone" display names are checked; any other type returns
        // true without validation.
        String tipoDeChavePix = ConfiguracoesController.getCbbChavePix().getValue().toString();
        String chavePix = ConfiguracoesController.getTextFieldChavePix().getText();
        
        //validando CPF ou CNPJ
        if (tipoDeChavePix.equals("CPF ou CNPJ")) {
            // Strips punctuation and spaces before validation; for example, "123.456.789-09"
            // becomes "12345678909".
            chavePix = chavePix.
                trim().//Remove espaços externos
                replace(".", "").//Remove pontos
                replace("/", "").
                replace("-", "").
                replace(" ", "");//Remove todos os espaços
            boolean ehValido = Utils.validaCPFouCNPJ(chavePix);
            if (ehValido) {
                // On success the field is rewritten in masked form, so the value saved to the
                // server carries the mask.
                ConfiguracoesController.getTextFieldChavePix().setText(Utils.mascaraCpfCnpj(chavePix));
                alertaPix("");
                return true;
            } else {
                alertaPix("Informe um CPF ou CNPJ válido!");
                return false;
            }
            
        }
        //validando telefone
        if (tipoDeChavePix.equals("Telefone")) {
            chavePix = chavePix.
                trim().
                replace("(", "").
                replace(")", "").
                replace("-", "").
                replace(" ", "");
            // Only the length after stripping is checked: 10 or 11 characters. For example, "(11)
            // 9876-5432" becomes "1198765432", which has 10 characters and passes.
            if (chavePix.length() != 10 && chavePix.length() != 11) {
                alertaPix("Informe um telefone válido!");
                return false;
            } else {
                ConfiguracoesController.getTextFieldChavePix().setText(Utils.mascaraTelefone(chavePix));
                alertaPix("");
                return true;
            }
        }
        return true;
        
    }
    
    ////Valida se a balança está habilitada
    private boolean validaSeBalancaEstaHabilitada() {
        
        // The alert is cleared first so a message from an earlier attempt disappears once the
        // field is valid.
        alertaBalanca("");
        if (ConfiguracoesController.getCheckBoxUsoDeBalanca().isSelected()) {
            String padraoSelecionado = ConfiguracoesController.getCbbPadraoBalanca().getValue().toString();
            // "Selecione" is the placeholder item, meaning no scale pattern has been chosen.
            if (padraoSelecionado.equals("Selecione")) {
                alertaBalanca("Selecione um padrão da Balança!");
                return false;
            }
            
            return true;
        }
        return true;
    }
    //MÉTODOS RELACIONADOS A TELA DE INFORMATIVOS SOBRE TEF
    public void dialogMessageTEF(String alerta) {
    }

    public boolean validaCamposConfiguracaoTEF(){
        return false;
    }
    
    public boolean salvarConfiguracaoTEF(){
        return false;
    }
    /**
     * Sends one request through PaySitef.iniciarOuCancelarPagamento with fixed arguments and
     * prints the returned object; nothing on screen is updated.
     */
    public void enviarTrace(){
        PaySitef pay = new PaySitef();
        try {
            //Teste de trace
            JSONObject objTrace = pay.iniciarOuCancelarPagamento(false, 121,"","","","","", false, 1, 1);
            System.out.println("objTrace: "+objTrace);
        } catch (Exception ex) {
            // Errors are logged only; no alert is shown.
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex
                    + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }
}
