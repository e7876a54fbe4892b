package br.com.garmero.pdv.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arquivos locais do PDV: configurações, login salvo, vendas salvas, pagamentos e produtos adicionados,
 * serviços, cidades e o log de erros. Os arquivos JSON ficam em {@code <user.home>/GarmeroPDV/dados/}.
 */
public class RepositorioArquivos {

    private static final String ARQUIVO_CONFIGURACOES = "configuracoes.json";
    private static final String ARQUIVO_LOGIN = "login.json";
    private static final String ARQUIVO_VENDAS_SALVAS = "vendas_salvas.json";
    private static final String ARQUIVO_PAGAMENTOS = "pagamentos_adicionados.json";
    private static final String ARQUIVO_PAGAMENTOS_CR = "pagamentos_adicionados_cr.json";
    private static final String ARQUIVO_PRODUTOS = "produtos_adicionados.json";
    private static final String ARQUIVO_SERVICOS = "servicos.json";
    private static final String ARQUIVO_ERROS = "erros.log";
    private static final String RECURSO_CIDADES = "/br/com/garmero/pdv/dados/cidades.json";

    private static final String CHAVE_PAGAMENTOS = "pagamentosAdicionados";
    private static final String CHAVE_PRODUTOS = "produtosAdicionados";
    private static final String CHAVE_VENDAS = "vendas_salvas";

    /** Trava comum a todas as instâncias: os arquivos são lidos e gravados também por threads em segundo plano. */
    private static final Object TRAVA = new Object();

    public RepositorioArquivos() {
    }

    /* ------------------------------------------------------------------
       Log de erros
       ------------------------------------------------------------------ */

    /**
     * Grava a mensagem, com data e hora, no arquivo de erros. Nunca lança exceção.
     *
     * @param mensagem texto do erro
     */
    public void gravaErro(String mensagem) {
        try {
            String hora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
            String linha = "[" + hora + "] " + mensagem + System.lineSeparator();
            synchronized (TRAVA) {
                Files.writeString(pastaDados().resolve(ARQUIVO_ERROS), linha, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception ex) {
            System.err.println("Não foi possível gravar o erro: " + ex + "\n" + mensagem);
        }
    }

    /**
     * Grava o erro no log, sem envio por e-mail.
     *
     * @param mensagem texto do erro
     */
    public void gravaErroSemOpcaoDeEnviarEmail(String mensagem) {
        gravaErro(mensagem);
    }

    /**
     * Grava o erro no log.
     *
     * @param mensagem texto do erro
     */
    public void gravaErroEEnviaEmail(String mensagem) {
        // Não há servidor de e-mail configurado: o erro é apenas gravado no log.
        gravaErro(mensagem);
    }

    /* ------------------------------------------------------------------
       Configurações e login
       ------------------------------------------------------------------ */

    /**
     * Carrega as configurações locais. Na primeira vez cria o arquivo com os valores padrão.
     *
     * @return JSONObject das configurações (nunca null)
     * @throws Exception se o arquivo não puder ser lido ou gravado
     */
    public JSONObject carregarConfiguracoes() throws Exception {
        synchronized (TRAVA) {
            JSONObject conf = lerArquivo(ARQUIVO_CONFIGURACOES);
            if (conf == null) {
                conf = configuracoesPadrao();
                gravarArquivo(ARQUIVO_CONFIGURACOES, conf);
            }
            return conf;
        }
    }

    /**
     * Grava o objeto inteiro de configurações.
     *
     * @param configuracoes configurações a gravar
     * @throws Exception se o arquivo não puder ser gravado
     */
    public void salvarConfiguracoes(JSONObject configuracoes) throws Exception {
        gravarArquivo(ARQUIVO_CONFIGURACOES, configuracoes);
    }

    /**
     * Carrega o login salvo ("Lembre de mim").
     *
     * @return {@code {"email": ...}}; e-mail vazio se nada foi salvo
     * @throws Exception se o arquivo não puder ser lido
     */
    public JSONObject carregarLogin() throws Exception {
        JSONObject login = lerArquivo(ARQUIVO_LOGIN);
        return login != null ? login : new JSONObject().put("email", "");
    }

    /**
     * Grava o login informado.
     *
     * @param login objeto com a chave {@code email}
     * @throws Exception se o arquivo não puder ser gravado
     */
    public void salvarLogin(JSONObject login) throws Exception {
        gravarArquivo(ARQUIVO_LOGIN, login);
    }

    /* ------------------------------------------------------------------
       Cidades
       ------------------------------------------------------------------ */

    /**
     * Lê as cidades do arquivo que acompanha o programa.
     *
     * @return {@code {"cidades":[{"uf","municipio","cod"}]}}, ou objeto vazio se a leitura falhar
     */
    public JSONObject buscarCidades() {
        try (InputStream in = RepositorioArquivos.class.getResourceAsStream(RECURSO_CIDADES)) {
            if (in == null) {
                gravaErro("Erro: arquivo de cidades não encontrado: " + RECURSO_CIDADES);
                return new JSONObject();
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            gravaExcecao(ex);
            return new JSONObject();
        }
    }

    /* ------------------------------------------------------------------
       Pagamentos adicionados (venda e contas a receber)
       ------------------------------------------------------------------ */

    /**
     * Recupera os pagamentos adicionados à venda em andamento.
     *
     * @return {@code {"pagamentosAdicionados":[...]}}
     * @throws Exception se o arquivo não puder ser lido
     */
    public JSONObject recuperandoPagamentosAdicionados() throws Exception {
        return lerLista(ARQUIVO_PAGAMENTOS, CHAVE_PAGAMENTOS);
    }

    /**
     * Grava o objeto inteiro de pagamentos da venda.
     *
     * @param pagamentos {@code {"pagamentosAdicionados":[...]}}
     * @throws Exception se o arquivo não puder ser gravado
     */
    public void definindoPagamentos(JSONObject pagamentos) throws Exception {
        gravarArquivo(ARQUIVO_PAGAMENTOS, pagamentos);
    }

    /** Esvazia os pagamentos da venda (deixa a lista vazia). */
    public void resetarArquivoPagamentosAdicionados() {
        resetarLista(ARQUIVO_PAGAMENTOS, CHAVE_PAGAMENTOS);
    }

    /**
     * Recupera os pagamentos adicionados no recebimento de contas a receber.
     *
     * @return {@code {"pagamentosAdicionados":[...]}}
     * @throws Exception se o arquivo não puder ser lido
     */
    public JSONObject recuperandoPagamentosAdicionadosCR() throws Exception {
        return lerLista(ARQUIVO_PAGAMENTOS_CR, CHAVE_PAGAMENTOS);
    }

    /**
     * Grava o objeto inteiro de pagamentos de contas a receber.
     *
     * @param pagamentos {@code {"pagamentosAdicionados":[...]}}
     * @throws Exception se o arquivo não puder ser gravado
     */
    public void definindoPagamentosCR(JSONObject pagamentos) throws Exception {
        gravarArquivo(ARQUIVO_PAGAMENTOS_CR, pagamentos);
    }

    /** Esvazia os pagamentos de contas a receber (deixa a lista vazia). */
    public void resetarArquivoPagamentosAdicionadosCR() {
        resetarLista(ARQUIVO_PAGAMENTOS_CR, CHAVE_PAGAMENTOS);
    }

    /**
     * Remove dos pagamentos de contas a receber os que têm o código informado.
     *
     * @param cod código do pagamento (gravado como texto na chave {@code cod})
     * @return true se algum pagamento foi removido
     */
    public boolean removerPagamentoDaCR(int cod) {
        return removerDaLista(ARQUIVO_PAGAMENTOS_CR, CHAVE_PAGAMENTOS, "cod", cod);
    }

    /* ------------------------------------------------------------------
       Produtos adicionados
       ------------------------------------------------------------------ */

    /**
     * Recupera os produtos adicionados à venda em andamento.
     *
     * @return {@code {"produtosAdicionados":[...]}}
     * @throws Exception se o arquivo não puder ser lido
     */
    public JSONObject recuperandoProdutosAdicionados() throws Exception {
        return lerLista(ARQUIVO_PRODUTOS, CHAVE_PRODUTOS);
    }

    /** Esvazia os produtos adicionados (deixa a lista vazia). */
    public void resetarArquivoProdutosAdicionados() {
        resetarLista(ARQUIVO_PRODUTOS, CHAVE_PRODUTOS);
    }

    /* ------------------------------------------------------------------
       Vendas salvas
       ------------------------------------------------------------------ */

    /**
     * Recupera as vendas salvas.
     *
     * @return {@code {"vendas_salvas":[...]}}
     * @throws Exception se o arquivo não puder ser lido
     */
    public JSONObject recuperandoVendasSalvas() throws Exception {
        return lerLista(ARQUIVO_VENDAS_SALVAS, CHAVE_VENDAS);
    }

    /**
     * Grava o objeto inteiro de vendas salvas.
     *
     * @param vendas {@code {"vendas_salvas":[...]}}
     * @return true se foi gravado
     */
    public boolean salvarVenda(JSONObject vendas) {
        try {
            gravarArquivo(ARQUIVO_VENDAS_SALVAS, vendas);
            return true;
        } catch (Exception ex) {
            gravaExcecao(ex);
            return false;
        }
    }

    /**
     * Busca a venda salva com o código informado.
     *
     * @param codVenda código da venda ({@code codVenda})
     * @return a venda, ou JSONObject vazio se não encontrada
     */
    public JSONObject continuarVendaSalva(int codVenda) {
        try {
            JSONArray vendas = recuperandoVendasSalvas().getJSONArray(CHAVE_VENDAS);
            for (int i = 0; i < vendas.length(); i++) {
                JSONObject venda = vendas.getJSONObject(i);
                if (venda.optString("codVenda").equals(String.valueOf(codVenda))) {
                    return venda;
                }
            }
        } catch (Exception ex) {
            gravaExcecao(ex);
        }
        return new JSONObject();
    }

    /**
     * Remove a venda salva com o código informado.
     *
     * @param codVenda código da venda ({@code codVenda})
     * @return true se a venda foi removida
     */
    public boolean removerVendaSalva(int codVenda) {
        return removerDaLista(ARQUIVO_VENDAS_SALVAS, CHAVE_VENDAS, "codVenda", codVenda);
    }

    /* ------------------------------------------------------------------
       Serviços
       ------------------------------------------------------------------ */

    /**
     * Grava a resposta de serviços sincronizada com o servidor.
     *
     * @param servicos resposta completa de serviços
     * @return true quando gravado
     * @throws Exception se o arquivo não puder ser gravado
     */
    public boolean salvarServicos(JSONObject servicos) throws Exception {
        gravarArquivo(ARQUIVO_SERVICOS, servicos);
        return true;
    }

    /* ------------------------------------------------------------------
       Auxiliares
       ------------------------------------------------------------------ */

    /** Configurações criadas na primeira execução: nenhum TEF configurado e nenhuma impressora escolhida. */
    private JSONObject configuracoesPadrao() {
        JSONObject configTEF = new JSONObject();
        configTEF.put("tipoParcelamento", 1);
        configTEF.put("cnpj_credenciadora", "");
        configTEF.put("stoneCode", "");
        configTEF.put("connectionName", "");
        configTEF.put("partnerName", "");
        configTEF.put("PinpadMainLabel", "");
        configTEF.put("path", "");
        configTEF.put("nome_pimpad", "");
        configTEF.put("started", "");
        configTEF.put("usaTEF", false);

        JSONObject ultimaTransacao = new JSONObject();
        ultimaTransacao.put("cod_pedido", "0000");
        ultimaTransacao.put("data_fiscal", "aaaaMMdd");
        ultimaTransacao.put("hora_fiscal", "hhmmss");
        ultimaTransacao.put("finalizada", true);

        JSONObject conf = new JSONObject();
        conf.put("configurado", false);
        conf.put("usaTEF", false);
        conf.put("usa_pix", false);
        conf.put("parceiro", "");
        conf.put("statusTEF", false);
        conf.put("cnpj_cliente", "");
        conf.put("codigo_loja", "00000000");
        conf.put("numero_terminal_pinpad", "SE000001");
        conf.put("parametros_adicionais", "");
        conf.put("ip_servidor", "127.0.0.1");
        conf.put("porta_servidor", "4096");
        conf.put("ultima_transacao", ultimaTransacao);
        conf.put("configTEF", configTEF);
        conf.put("imprime_cliente", false);
        conf.put("imprime_estabelecimento", false);
        conf.put("filtra_estoque", false);
        conf.put("so_estoque_positivo", false);
        conf.put("tef_offline", true);
        conf.put("exibe_complemento", true);
        conf.put("exibe_nome_iniciar_com", true);
        conf.put("exibe_pesquisa_conveniado", true);
        conf.put("nome", "");
        conf.put("nome_nfce", "");
        return conf;
    }

    /** Grava a exceção no log, no formato usado pelo restante do código. */
    private void gravaExcecao(Exception ex) {
        gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
    }

    /** Pasta dos arquivos locais; lê {@code user.home} a cada chamada e cria a pasta se faltar. */
    private Path pastaDados() throws IOException {
        Path pasta = Paths.get(System.getProperty("user.home"), "GarmeroPDV", "dados");
        Files.createDirectories(pasta);
        return pasta;
    }

    /** Lê um arquivo JSON da pasta de dados; null se ele não existe. */
    private JSONObject lerArquivo(String nome) throws IOException {
        synchronized (TRAVA) {
            Path arquivo = pastaDados().resolve(nome);
            if (!Files.exists(arquivo)) {
                return null;
            }
            return new JSONObject(Files.readString(arquivo, StandardCharsets.UTF_8));
        }
    }

    /** Grava o objeto, por inteiro, num arquivo JSON da pasta de dados. */
    private void gravarArquivo(String nome, JSONObject obj) throws IOException {
        synchronized (TRAVA) {
            Files.writeString(pastaDados().resolve(nome), obj.toString(), StandardCharsets.UTF_8);
        }
    }

    /** Lê um arquivo de lista; se ele não existe, devolve a lista vazia sob a chave. */
    private JSONObject lerLista(String nome, String chave) throws IOException {
        JSONObject obj = lerArquivo(nome);
        return obj != null ? obj : new JSONObject().put(chave, new JSONArray());
    }

    /** Grava a lista vazia sob a chave. Nunca lança exceção. */
    private void resetarLista(String nome, String chave) {
        try {
            gravarArquivo(nome, new JSONObject().put(chave, new JSONArray()));
        } catch (Exception ex) {
            gravaExcecao(ex);
        }
    }

    /** Remove da lista os elementos cujo campo (número ou texto) vale o código. Nunca lança exceção. */
    private boolean removerDaLista(String nome, String chave, String campo, int codigo) {
        try {
            synchronized (TRAVA) {
                JSONObject obj = lerLista(nome, chave);
                JSONArray lista = obj.getJSONArray(chave);
                JSONArray restantes = new JSONArray();
                for (int i = 0; i < lista.length(); i++) {
                    JSONObject item = lista.getJSONObject(i);
                    if (!item.optString(campo).equals(String.valueOf(codigo))) {
                        restantes.put(item);
                    }
                }
                if (restantes.length() == lista.length()) {
                    return false;
                }
                gravarArquivo(nome, obj.put(chave, restantes));
                return true;
            }
        } catch (Exception ex) {
            gravaExcecao(ex);
            return false;
        }
    }
}
