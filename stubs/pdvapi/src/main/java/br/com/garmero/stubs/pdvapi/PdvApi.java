package br.com.garmero.stubs.pdvapi;

import static br.com.garmero.stubs.pdvapi.Dados.agora;
import static br.com.garmero.stubs.pdvapi.Dados.digitos;
import static br.com.garmero.stubs.pdvapi.Dados.dinheiro;
import static br.com.garmero.stubs.pdvapi.Dados.hoje;
import static br.com.garmero.stubs.pdvapi.Dados.normalizar;
import static br.com.garmero.stubs.pdvapi.Dados.num;
import static br.com.garmero.stubs.pdvapi.Dados.objetos;
import static br.com.garmero.stubs.pdvapi.Dados.reais;
import static br.com.garmero.stubs.pdvapi.Dados.restante;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in do backend PdvAPI do fabricante: o servidor que o PDV chama por
 * ComunicacaoGarmero (HttpPDV/HttpAutentica). Escuta só em 127.0.0.1, em
 * http://127.0.0.1:&lt;porta&gt;/PdvAPI, guarda em memória os dados do seed.json e
 * o que o PDV envia, e responde no formato de /work/shared/api-contract.md.
 * Uso: PdvApi [--porta 8089] [--versao 201]
 */
public final class PdvApi {

    /** Trata uma rota. */
    interface Rota {
        JSONObject tratar(Req r) throws Exception;
    }

    /** Recusa de negócio: vira {sucesso:false, mensagem, info_adicional}. */
    static final class Falha extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String info;

        Falha(String mensagem) {
            this(mensagem, "");
        }

        Falha(String mensagem, String info) {
            super(mensagem);
            this.info = info;
        }
    }

    /** Requisição já interpretada: parâmetros, corpo, usuário e entidade. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        JSONObject corpo = new JSONObject();
        JSONObject usuario, grupo, entidade;

        String p(String k) {
            return params.getOrDefault(k, "");
        }

        int i(String k, int padrao) {
            try {
                return Integer.parseInt(p(k).trim());
            } catch (NumberFormatException e) {
                return padrao;
            }
        }

        int i(String k) {
            return i(k, 0);
        }

        boolean b(String k) {
            return "true".equalsIgnoreCase(p(k).trim());
        }
    }

    private static final Set<String> FORMAS_CAIXA = Set.of("dinheiro", "pix", "credito", "debito", "cheque", "transferencia");
    private static final Set<String> FORMAS_PRAZO = Set.of("crediario", "boleto");
    private static final String[] CLIENTE_TEXTO = {"nome", "rg", "cpf_cnpj", "nascimento", "sexo", "email", "cep", "endereco", "numero", "bairro",
        "cidade", "uf", "telefone1", "telefone2", "info_adicionais", "complemento", "inscricao_estadual", "localizacao"};
    private static final String[] CLIENTE_INT = {"carteira", "estado_civil", "cod_grupo_fiscal", "nacionalidade", "tipo_cadastro", "tipo_pessoa"};

    private final Dados d;
    private final String versao;
    private final Map<String, Rota> rotas = new HashMap<>();
    private final Map<String, String> imagens = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int porta = 8089;
        String versao = "201";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--porta") && i + 1 < args.length) {
                porta = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--versao") && i + 1 < args.length && args[i + 1].matches("\\d+")) {
                versao = args[++i];
            } else {
                System.err.println("Uso: PdvApi [--porta 8089] [--versao 201]");
                System.exit(2);
            }
        }
        System.setProperty("java.awt.headless", "true");
        iniciar(porta, versao);
        System.out.println("PdvAPI (stand-in) em http://127.0.0.1:" + porta + "/PdvAPI - versão " + versao);
    }

    /** Sobe o servidor com os dados do seed (porta 0 = uma porta livre); usado também pelos testes. */
    public static HttpServer iniciar(int porta, String versao) throws Exception {
        PdvApi api = new PdvApi(new Dados(Dados.carregarSeed()), versao);
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/", api::atender);
        servidor.setExecutor(Executors.newFixedThreadPool(4));
        servidor.start();
        return servidor;
    }

    PdvApi(Dados dados, String versao) {
        this.d = dados;
        this.versao = versao;
        rotas.put("GET pdv/versao", r -> ok("").put("code", versao));
        rotas.put("GET autentica", this::autentica);
        rotas.put("OPTIONS configs", r -> ok("").put("impressoes", l("impressoes")).put("balancas", l("balancas")).put("pix", l("pix")));
        rotas.put("GET configs", this::getConfigs);
        rotas.put("PUT configs", this::putConfigs);
        rotas.put("GET gestao", this::getGestao);
        rotas.put("POST gestao", this::abrirCaixa);
        rotas.put("PUT gestao", this::fecharCaixa);
        rotas.put("DELETE gestao", this::cancelarFechamento);
        rotas.put("OPTIONS vendas", this::optionsVendas);
        rotas.put("GET produtos", this::produtos);
        rotas.put("POST calcular_produto", r -> ok("").put("produto", item(r, r.corpo)));
        rotas.put("POST pdv/vendas", this::criarPedido);
        rotas.put("PUT pdv/vendas", this::alterarPedido);
        rotas.put("POST vendas", r -> finalizar(r, r.corpo));
        rotas.put("GET vendas_gerar_pix", this::gerarPix);
        rotas.put("GET pdv/estonar_vendas", this::estornarVenda);
        rotas.put("POST emissao_nota", this::emitirNota);
        rotas.put("GET emissao_nota", this::consultarNota);
        rotas.put("DELETE emissao_nota", this::descartarNota);
        rotas.put("GET emissao_nota_imprimir", this::imprimirNota);
        rotas.put("GET web/pesquisa_clientes", r -> ok("").put("clientes", pesquisar("clientes", r.p("nome"))));
        rotas.put("GET web/pesquisa_fornecedores", r -> ok("").put("fornecedores", pesquisar("fornecedores", r.p("nome"))));
        rotas.put("GET web/pesquisa_conveniados", r -> ok("").put("conveniados", pesquisar("conveniados", r.p("nome"))));
        rotas.put("GET web/pesquisa_analises_credito", this::analiseCredito);
        rotas.put("GET web/pesquisa_credito_cliente", r -> ok("").put("credito", dinheiro(num(cliente(r.i("cod_cliente")), "credito"))));
        rotas.put("GET web/pesquisa_enderecos", this::pesquisaCep);
        rotas.put("OPTIONS web/vendas/clientes", r -> ok("").put("permissoes", permissoes(r)));
        rotas.put("GET web/pesquisa_clientes_sefaz", this::pesquisaSefaz);
        rotas.put("GET web/pesquisa_cnpj_receita", this::pesquisaReceita);
        rotas.put("GET vendas_cadastro_cliente", r -> ok("").put("cliente", clientePublico(cliente(r.i("cod_cliente")))));
        rotas.put("PUT vendas_cadastro_cliente", r -> salvarCliente(r, false));
        rotas.put("POST vendas_cadastro_cliente", r -> salvarCliente(r, true));
        rotas.put("OPTIONS contas_receber", r -> optionsContas(r, true));
        rotas.put("GET contas_receber", r -> listarContas(r, true));
        rotas.put("GET contas_receber_recebimento", this::getRecebimento);
        rotas.put("POST contas_receber_recebimento", this::receberContas);
        rotas.put("GET contas_receber_recebimento_imprimir", this::imprimirRecebimento);
        rotas.put("OPTIONS movimentacoes", r -> ok("").put("centros_custo", l("centros_custo")).put("formas_pgto", formasCaixa())
                .put("permissoes", permissoes(r)).put("dre_receitas", l("dre_receitas")).put("tipos_receitas", l("tipos_receitas"))
                .put("dre_despesas", l("dre_despesas")).put("tipos_despesas", l("tipos_despesas")));
        rotas.put("POST movimentacoes", this::novaMovimentacao);
        rotas.put("OPTIONS contas_pagar", r -> optionsContas(r, false));
        rotas.put("GET contas_pagar", r -> listarContas(r, false));
        rotas.put("GET contas_pagar_pagamento", this::getPagamento);
        rotas.put("POST contas_pagar_pagamento", this::pagarContas);
        rotas.put("OPTIONS transferencias", this::optionsTransferencias);
        rotas.put("GET transferencias", r -> ok("").put("saldos_tot", d.blocoSaldos(d.saldos(contaDoGrupo(r), 0, Integer.MAX_VALUE, true))));
        rotas.put("POST transferencias", this::transferir);
        rotas.put("OPTIONS movimentacoes_relatorio", r -> ok("").put("formas_pgto", l("formas_pgto")).put("centros_custo", l("centros_custo")).put("tipo_mov", tiposMov()));
        rotas.put("GET movimentacoes_relatorio", this::relatorioMovimentacoes);
        rotas.put("OPTIONS fita_caixa_relatorio", r -> ok("").put("tipos", l("fita_tipos")));
        rotas.put("GET fita_caixa_relatorio", this::fitaCaixa);
        rotas.put("OPTIONS exportar_produtos", r -> ok("").put("balancas", l("balancas")).put("categorias", l("categorias")));
        rotas.put("GET exportar_produtos", this::exportarProdutos);
        rotas.put("GET auto/servicos", r -> ok("Serviços sincronizados.").put("servicos", l("servicos")).put("data", agora()));
        rotas.put("OPTIONS auto/servicos", r -> ok("").put("servicos", l("servicos")).put("formas_pgto", l("formas_pgto")));
        rotas.put("POST auto/vendas_pedido_servico", this::pedidoServico);
        rotas.put("POST auto/vendas_pedido_servicoFiscal", this::notaServico);
    }

    // ---------- HTTP ----------

    private void atender(HttpExchange ex) {
        String caminho = ex.getRequestURI().getPath();
        String chave = ex.getRequestMethod().toUpperCase() + " " + (caminho.startsWith("/PdvAPI/") ? caminho.substring("/PdvAPI/".length()) : caminho);
        JSONObject resp;
        int status = 200;
        try {
            Req r = new Req();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String par : q.split("&")) {
                    int i = par.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8);
                    String v = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8);
                    if (!k.isEmpty() && !v.equals("undefined")) {
                        r.params.put(k, v);
                    }
                }
            }
            byte[] corpo = ex.getRequestBody().readAllBytes();
            synchronized (d) {
                Rota rota = rotas.get(chave);
                if (rota == null) {
                    resp = erro("Rota não encontrada", "");
                    status = 404;
                } else {
                    try {
                        if (corpo.length > 0) {
                            r.corpo = corpoJson(corpo);
                        }
                        resp = autorizar(r, chave, ex.getRequestHeaders().getFirst("Authorization"));
                        if (resp == null) {
                            resp = rota.tratar(r);
                        }
                    } catch (Falha f) {
                        resp = erro(f.getMessage(), f.info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = erro("Erro no servidor: " + e, "");
        }
        System.out.println(chave + " -> " + (resp.optBoolean("sucesso", true) ? "ok" : resp.optString("mensagem")));
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = resp.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject corpoJson(byte[] corpo) {
        try {
            return new JSONObject(new String(corpo, StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new Falha("Corpo JSON inválido: " + e.getMessage());
        }
    }

    /** Confere o Basic (e-mail:senha) e o grupo/entidade da URL; null quando liberado. */
    private JSONObject autorizar(Req r, String chave, String authorization) {
        if (chave.equals("GET pdv/versao")) {
            return null;
        }
        String credencial = "";
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                credencial = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credencial = "";
            }
        }
        int i = credencial.indexOf(':');
        JSONObject usuario = i < 0 ? null : d.buscar("usuarios", "email", credencial.substring(0, i).trim().toLowerCase());
        if (usuario == null || !usuario.getString("senha").equals(credencial.substring(i + 1))) {
            return erro(chave.equals("GET autentica") ? "E-mail ou senha inválidos!" : "Usuário não autorizado.", "");
        }
        r.usuario = usuario;
        if (chave.equals("GET autentica")) {
            return null;
        }
        JSONObject grupo = d.buscar("grupos", "grupo_id", r.p("grupo"));
        if (grupo == null || !usuario.getJSONArray("grupos").toList().contains(r.p("grupo"))
                || !grupo.getJSONArray("entidades").toList().contains(r.p("entidade"))) {
            return erro("Usuário não autorizado.", "");
        }
        r.grupo = grupo;
        r.entidade = d.buscar("entidades", "cnpj", r.p("entidade"));
        return null;
    }

    // ---------- auxiliares ----------

    private static JSONObject ok(String mensagem) {
        return new JSONObject().put("sucesso", true).put("mensagem", mensagem);
    }

    private static JSONObject erro(String mensagem, String info) {
        return new JSONObject().put("sucesso", false).put("mensagem", mensagem).put("info_adicional", info);
    }

    private JSONArray l(String lista) {
        return d.db.getJSONArray(lista);
    }

    private JSONArray formasCaixa() {
        JSONArray arr = new JSONArray();
        for (JSONObject f : d.lista("formas_pgto")) {
            if (FORMAS_CAIXA.contains(f.getString("tipo"))) {
                arr.put(f);
            }
        }
        return arr;
    }

    private static boolean perm(Req r, int id) {
        return r.usuario.getJSONArray("permissoes").toList().contains(id);
    }

    private static JSONArray permissoes(Req r) {
        JSONArray arr = new JSONArray();
        for (Object p : r.usuario.getJSONArray("permissoes")) {
            arr.put(new JSONObject().put("id_perm", p));
        }
        return arr;
    }

    private List<JSONObject> entidadesGrupo(Req r) {
        List<JSONObject> l = new ArrayList<>();
        for (Object cnpj : r.grupo.getJSONArray("entidades")) {
            l.add(d.buscar("entidades", "cnpj", cnpj));
        }
        return l;
    }

    private JSONArray entidadesLookup(Req r) {
        JSONArray arr = new JSONArray();
        for (JSONObject e : entidadesGrupo(r)) {
            arr.put(new JSONObject().put("entidade", e.getString("nome")).put("cnpj", e.getString("cnpj")));
        }
        return arr;
    }

    private static Set<Integer> codigos(String lista) {
        Set<Integer> s = new TreeSet<>();
        for (String c : lista.split(",")) {
            if (c.trim().matches("-?\\d+") && Integer.parseInt(c.trim()) != 0) {
                s.add(Integer.parseInt(c.trim()));
            }
        }
        return s;
    }

    /** Data em yyyy-MM-dd a partir de yyyy-MM-dd[...] ou dd/MM/yyyy; "" se não reconhecida. */
    private static String dataIso(String s) {
        s = s == null ? "" : s.trim();
        if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return s.substring(0, 10);
        }
        if (s.matches("\\d{2}/\\d{2}/\\d{4}.*")) {
            return s.substring(6, 10) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2);
        }
        return "";
    }

    private static boolean noPeriodo(String data, String ini, String fim) {
        String dia = data.length() >= 10 ? data.substring(0, 10) : data;
        return (ini.isEmpty() || dia.compareTo(ini) >= 0) && (fim.isEmpty() || dia.compareTo(fim) <= 0);
    }

    private JSONObject caixa(Req r) {
        JSONObject cx = d.caixaDe(r.entidade.getString("cnpj"));
        if (cx == null) {
            throw new Falha("A entidade não possui conta caixa PDV.");
        }
        return cx;
    }

    /** Conta pedida em &cod_conta= (de uma entidade do grupo), ou a conta caixa da entidade. */
    private int contaDoGrupo(Req r) {
        JSONObject c = d.buscar("contas", "cod", r.i("cod_conta"));
        if (c == null || !r.grupo.getJSONArray("entidades").toList().contains(c.getString("cnpj"))) {
            return caixa(r).getInt("cod");
        }
        return c.getInt("cod");
    }

    private boolean aberto(JSONObject sessao) {
        return sessao != null && sessao.getString("fechamento").isEmpty();
    }

    /** Caixa da entidade, aberto hoje; senão recusa. */
    private JSONObject exigirCaixaAberto(Req r) {
        JSONObject cx = caixa(r);
        JSONObject s = d.sessaoAtual(cx.getInt("cod"));
        if (!aberto(s) || !s.getString("abertura").startsWith(hoje())) {
            throw new Falha("O caixa do PDV não está aberto hoje. Faça a abertura em Gestão > PDV.");
        }
        return cx;
    }

    private JSONObject contaCaixa(JSONObject cx) {
        JSONObject s = d.sessaoAtual(cx.getInt("cod"));
        boolean aberto = aberto(s);
        return new JSONObject().put("cod_caixa", cx.getInt("cod")).put("nome", cx.getString("nome"))
                .put("data_abertura", s == null ? "" : s.getString("abertura").substring(0, 10))
                .put("data_fechamento", s == null || aberto ? "" : s.getString("fechamento").substring(0, 10))
                .put("abertura", !aberto && cx.optBoolean("permite_abertura"))
                .put("fechamento", aberto && cx.optBoolean("permite_fechamento"))
                .put("cancelamento", !aberto && s != null && cx.optBoolean("permite_cancelamento"));
    }

    private BigDecimal total(Map<Integer, BigDecimal> saldos) {
        return saldos.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private JSONObject cliente(int cod) {
        JSONObject c = d.buscar("clientes", "cod", cod);
        if (c == null) {
            throw new Falha("Cliente " + cod + " não encontrado.");
        }
        return c;
    }

    private JSONObject pedido(Req r, int cod) {
        JSONObject p = d.buscar("pedidos", "cod", cod);
        if (p == null || !p.getString("cnpj").equals(r.entidade.getString("cnpj"))) {
            throw new Falha("Pedido " + cod + " não encontrado.");
        }
        return p;
    }

    private JSONObject conta(Req r, String colecao, int cod) {
        JSONObject c = d.buscar(colecao, "cod", cod);
        if (c == null || !r.grupo.getJSONArray("entidades").toList().contains(c.getString("cnpj"))) {
            throw new Falha("Conta " + cod + " não encontrada.");
        }
        return c;
    }

    /** Forma de pagamento de um pagamento enviado (código em forma_pgto/cod_forma_pgto, ou nome). */
    private JSONObject formaDe(JSONObject pg) {
        JSONObject f = d.forma(pg.optInt("forma_pgto", pg.optInt("cod_forma_pgto", 0)));
        if (f == null) {
            String nome = normalizar(pg.optString("nome_forma_pgto", pg.optString("forma_pgto", "")));
            for (JSONObject o : d.lista("formas_pgto")) {
                if (normalizar(o.getString("nome")).equals(nome)) {
                    f = o;
                }
            }
        }
        if (f == null) {
            throw new Falha("Forma de pagamento inválida: " + pg.opt("forma_pgto"));
        }
        return f;
    }

    private String tipoMovNome(int cod) {
        String n = d.nomeLookup("tipos_receitas", cod);
        return n.isEmpty() ? d.nomeLookup("tipos_despesas", cod) : n;
    }

    private JSONArray tiposMov() {
        JSONArray arr = new JSONArray();
        for (JSONObject t : d.lista("tipos_receitas")) {
            arr.put(new JSONObject().put("cod", t.getInt("cod")).put("nome", "Receita - " + t.getString("nome")));
        }
        for (JSONObject t : d.lista("tipos_despesas")) {
            arr.put(new JSONObject().put("cod", t.getInt("cod")).put("nome", "Despesa - " + t.getString("nome")));
        }
        return arr;
    }

    /** Nova conta a receber/pagar em aberto (cada pagamento a prazo enviado vira uma parcela). */
    private JSONObject novaConta(String colecao, String cnpj, boolean ehCliente, int codPessoa, int codTipo, String documento,
            int forma, String vencimento, BigDecimal valor, int codPedido, String complemento) {
        return d.inserir(colecao, new JSONObject().put("cnpj", cnpj).put("eh_cliente", ehCliente).put("cod_pessoa", codPessoa)
                .put("cod_tipo", codTipo).put("documento", documento).put("cod_forma_pgto", forma).put("data_emissao", hoje())
                .put("data_vencimento", vencimento).put("valor", dinheiro(valor)).put("valor_pago", BigDecimal.ZERO)
                .put("valor_juros", BigDecimal.ZERO).put("valor_multa", BigDecimal.ZERO).put("valor_desconto", BigDecimal.ZERO)
                .put("data_baixa", "").put("cod_centro_custo", 1).put("cod_dre", ehCliente ? 1 : 0).put("cod_pedido", codPedido)
                .put("complemento", complemento).put("cancelada", false).put("baixas", new JSONArray()));
    }

    private String imagem(JSONObject usuario) {
        return imagens.computeIfAbsent(usuario.getString("email"), k -> {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x00, 0x96, 0x88));
            g.fillOval(0, 0, 96, 96);
            try {
                String ini = "";
                for (String parte : usuario.getString("nome").split("\\s+")) {
                    ini += ini.length() < 2 && !parte.isEmpty() ? parte.substring(0, 1).toUpperCase() : "";
                }
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
                FontMetrics fm = g.getFontMetrics();
                g.drawString(ini, (96 - fm.stringWidth(ini)) / 2, (96 - fm.getHeight()) / 2 + fm.getAscent());
            } catch (Throwable semFonte) {
                // sem fontes no sistema: fica só o círculo
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        });
    }

    // ---------- login e configurações ----------

    private JSONObject autentica(Req r) {
        JSONArray grupos = new JSONArray();
        for (Object gid : r.usuario.getJSONArray("grupos")) {
            JSONObject g = d.buscar("grupos", "grupo_id", gid);
            JSONArray ents = new JSONArray();
            for (Object cnpj : g.getJSONArray("entidades")) {
                JSONObject e = d.buscar("entidades", "cnpj", cnpj);
                JSONObject cx = d.caixaDe((String) cnpj);
                ents.put(new JSONObject().put("entidade_nome", e.getString("nome")).put("entidade_cnpj", cnpj)
                        .put("conta_caixa", cx == null ? new JSONObject() : contaCaixa(cx)).put("menus", l("menus")));
            }
            grupos.put(new JSONObject().put("grupo_id", g.getString("grupo_id")).put("grupo_nome", g.getString("grupo_nome")).put("entidades", ents));
        }
        return ok("Login realizado com sucesso!").put("usuario", r.usuario.getString("nome")).put("email", r.usuario.getString("email"))
                .put("imagem", imagem(r.usuario)).put("grupos", grupos);
    }

    private JSONObject getConfigs(Req r) {
        JSONObject ent = r.entidade;
        JSONObject cfg = ent.optJSONObject("config");
        if (cfg == null) {
            throw new Falha("A entidade não possui configuração de PDV.");
        }
        JSONObject saida = new JSONObject(cfg.toString());
        saida.put("entidade", new JSONObject().put("razao", ent.getString("razao")).put("nome", ent.getString("nome"))
                .put("cnpj", ent.getString("cnpj")).put("cidade", d.cidadeNome(ent.getString("cidade"))).put("uf", ent.getString("uf")));
        return ok("").put("config", saida);
    }

    private JSONObject putConfigs(Req r) {
        JSONObject cfg = r.entidade.optJSONObject("config");
        JSONObject b = r.corpo;
        if (cfg == null || b.optInt("cod", -1) != cfg.getInt("cod")) {
            throw new Falha("Configuração não encontrada.");
        }
        int tipoPix = b.optInt("tipo_pix", 0);
        String chave = b.optString("chave_pix", "").trim();
        String nomePix = d.nomeLookup("pix", tipoPix);
        if (d.buscar("pix", "cod", tipoPix) == null) {
            throw new Falha("Tipo de chave PIX inválido.");
        }
        if (nomePix.equals("CPF ou CNPJ") && digitos(chave).length() != 11 && digitos(chave).length() != 14) {
            throw new Falha("Chave PIX inválida: informe um CPF ou CNPJ.");
        }
        if (nomePix.equals("Telefone") && (digitos(chave).length() < 10 || digitos(chave).length() > 11)) {
            throw new Falha("Chave PIX inválida: informe o telefone com DDD.");
        }
        int balanca = b.optInt("cod_balanca", 0);
        if (balanca != 0 && d.buscar("balancas", "cod", balanca) == null) {
            throw new Falha("Balança inválida.");
        }
        cfg.put("chave_pix", tipoPix == 0 ? "" : chave).put("tipo_pix", tipoPix).put("cod_balanca", balanca)
                .put("cod_impressao", b.optInt("cod_impressao", 0)).put("usar_balanca", b.optBoolean("usar_balanca"))
                .put("emitir_auto", b.optBoolean("emitir_auto")).put("imprimir_auto", b.optBoolean("imprimir_auto"));
        return ok("Configurações salvas com sucesso!");
    }

    // ---------- gestão do caixa ----------

    private JSONObject getGestao(Req r) {
        JSONObject cx = caixa(r);
        int cod = cx.getInt("cod");
        JSONObject s = d.sessaoAtual(cod);
        int ini = s == null ? 0 : s.getInt("mov_ini");
        int fim = s == null ? 0 : aberto(s) ? Integer.MAX_VALUE : s.getInt("mov_fim");
        return ok("").put("conta", contaCaixa(cx))
                .put("saldos_ult", d.blocoSaldos(d.saldos(cod, 0, ini, true)))
                .put("mov_dia", d.blocoSaldos(d.saldos(cod, ini, fim, false)))
                .put("saldos_tot", d.blocoSaldos(d.saldos(cod, 0, Integer.MAX_VALUE, true)));
    }

    private JSONObject abrirCaixa(Req r) {
        JSONObject cx = caixa(r);
        if (aberto(d.sessaoAtual(cx.getInt("cod")))) {
            throw new Falha("O PDV já está aberto!");
        }
        if (!cx.optBoolean("permite_abertura")) {
            throw new Falha("A conta caixa não permite abertura.");
        }
        d.inserir("sessoes", new JSONObject().put("cod_caixa", cx.getInt("cod")).put("abertura", agora()).put("fechamento", "")
                .put("usuario", r.usuario.getString("nome")).put("mov_ini", d.ultimoMovimento()).put("mov_fim", 0));
        d.fita(cx.getString("cnpj"), 1, "Abertura do " + cx.getString("nome") + " por " + r.usuario.getString("nome") + ". Saldo: "
                + reais(total(d.saldos(cx.getInt("cod"), 0, Integer.MAX_VALUE, true))));
        return ok("PDV aberto com sucesso!");
    }

    private JSONObject fecharCaixa(Req r) {
        JSONObject cx = caixa(r);
        JSONObject s = d.sessaoAtual(cx.getInt("cod"));
        if (!aberto(s)) {
            throw new Falha("O PDV não está aberto!");
        }
        if (!cx.optBoolean("permite_fechamento")) {
            throw new Falha("A conta caixa não permite fechamento.");
        }
        s.put("fechamento", agora()).put("mov_fim", d.ultimoMovimento());
        d.fita(cx.getString("cnpj"), 2, "Fechamento do " + cx.getString("nome") + " por " + r.usuario.getString("nome") + ". Saldo: "
                + reais(total(d.saldos(cx.getInt("cod"), 0, Integer.MAX_VALUE, true))));
        return ok("PDV fechado com sucesso!");
    }

    private JSONObject cancelarFechamento(Req r) {
        JSONObject cx = caixa(r);
        JSONObject s = d.sessaoAtual(cx.getInt("cod"));
        if (s == null || aberto(s)) {
            throw new Falha("Não há fechamento para cancelar.");
        }
        if (!cx.optBoolean("permite_cancelamento")) {
            throw new Falha("A conta caixa não permite cancelar o fechamento.");
        }
        s.put("fechamento", "").put("mov_fim", 0);
        d.fita(cx.getString("cnpj"), 3, "Cancelamento do fechamento do " + cx.getString("nome") + " por " + r.usuario.getString("nome"));
        return ok("Fechamento cancelado. O PDV está aberto novamente.");
    }

    // ---------- vendas ----------

    private JSONObject optionsVendas(Req r) {
        JSONArray usuarios = new JSONArray();
        for (JSONObject u : d.lista("usuarios")) {
            if (u.getJSONArray("grupos").toList().contains(r.grupo.getString("grupo_id"))) {
                usuarios.put(new JSONObject().put("nome", u.getString("nome")).put("email", u.getString("email")));
            }
        }
        return ok("").put("permissoes", permissoes(r)).put("carteiras", l("carteiras")).put("forma_pgto", l("formas_pgto"))
                .put("grupos_fiscais", l("grupos_fiscais")).put("intermediadores", l("intermediadores")).put("transportadores", l("transportadores"))
                .put("id_final", l("id_final")).put("id_presenca", l("id_presenca")).put("id_intermediador", l("id_intermediador"))
                .put("mod_frete", l("mod_frete")).put("usuarios", usuarios).put("tipo_cadastro", l("tipo_cadastro"))
                .put("bandeiras", l("bandeiras")).put("bancos", l("bancos")).put("permite_grupo_fiscal", true).put("campos_obrigatorios", false);
    }

    private static JSONObject produtoSaida(JSONObject p) {
        JSONObject o = new JSONObject(p.toString());
        o.put("qtd_estoque_disponivel", num(p, "qtd_estoque"));
        return o;
    }

    private JSONObject produtos(Req r) {
        String cod = r.p("cod_barras").trim().replaceFirst("^0+(?=\\d)", "");
        String nome = normalizar(r.p("nome"));
        boolean positivo = r.b("estoque_positivo"), inicio = r.b("iniciar_com");
        Set<Integer> categorias = codigos(r.p("cod_categorias"));
        JSONArray arr = new JSONArray();
        for (JSONObject p : d.lista("produtos")) {
            if (!cod.isEmpty() && !cod.equals(p.getString("cod_barras").replaceFirst("^0+(?=\\d)", ""))
                    && !cod.equals(String.valueOf(p.getInt("cod_produto"))) && !cod.equalsIgnoreCase(p.getString("cod_referencia"))) {
                continue;
            }
            String texto = normalizar(p.getString("nome") + " " + p.getString("marca") + " " + p.getString("cod_referencia"));
            if (!nome.isEmpty() && !(inicio ? normalizar(p.getString("nome")).startsWith(nome) : texto.contains(nome))) {
                continue;
            }
            if ((positivo && num(p, "qtd_estoque").signum() <= 0) || (!categorias.isEmpty() && !categorias.contains(p.optInt("cod_categoria")))) {
                continue;
            }
            if (arr.length() < 200) {
                arr.put(produtoSaida(p));
            }
        }
        return ok(arr.length() == 0 ? "Nenhum produto encontrado." : "").put("produtos", arr);
    }

    /** Item de venda calculado no servidor (preço, desconto, mínimo). */
    private JSONObject item(Req r, JSONObject pi) {
        JSONObject prod = d.buscar("produtos", "cod_produto", pi.optInt("cod_produto"));
        if (prod == null) {
            throw new Falha("Produto " + pi.optInt("cod_produto") + " não encontrado.");
        }
        String nome = prod.getString("nome");
        BigDecimal qtd = num(pi, "quantidade").setScale(3, RoundingMode.HALF_UP);
        if (qtd.signum() <= 0) {
            throw new Falha("Quantidade inválida para " + nome + ".");
        }
        BigDecimal lista = num(prod, "vlr_venda");
        BigDecimal unit = pi.has("vlr_venda") ? num(pi, "vlr_venda") : lista;
        BigDecimal total = pi.has("vlr_total") ? dinheiro(num(pi, "vlr_total")) : dinheiro(unit.multiply(qtd).subtract(num(pi, "desconto")));
        BigDecimal bruto = dinheiro(lista.multiply(qtd)).max(total);
        BigDecimal minimo = dinheiro(num(prod, "vlr_minimo").multiply(qtd));
        if (total.compareTo(minimo) < 0 && !perm(r, 30)) {
            throw new Falha("O valor de " + nome + " (" + reais(total) + ") está abaixo do mínimo permitido (" + reais(minimo) + ").");
        }
        JSONObject it = produtoSaida(prod);
        it.remove("qtd_estoque");
        it.remove("qtd_estoque_disponivel");
        return it.put("quantidade", qtd).put("vlr_venda", unit).put("vlr_unidade", bruto.divide(qtd, 2, RoundingMode.HALF_UP))
                .put("vlr_produto", bruto).put("desconto", bruto.subtract(total)).put("vlr_total", total);
    }

    private JSONObject novoPedido(Req r, int tipo) {
        return d.inserir("pedidos", new JSONObject().put("cnpj", r.entidade.getString("cnpj")).put("tipo", tipo).put("cod_status", 1)
                .put("data", agora()).put("data_hora_ultima_acao", agora()).put("usuario", r.usuario.getString("nome"))
                .put("email", r.usuario.getString("email")).put("cod_cliente", 0).put("nome_cliente", "Consumidor").put("cpf_cnpj", "")
                .put("valor_produtos", BigDecimal.ZERO).put("valor_desconto", BigDecimal.ZERO).put("valor_frete", BigDecimal.ZERO)
                .put("valor_total", BigDecimal.ZERO).put("troco", BigDecimal.ZERO).put("complemento", "")
                .put("produtos", new JSONArray()).put("pagamentos", new JSONArray()).put("nota", JSONObject.NULL));
    }

    private JSONObject criarPedido(Req r) {
        exigirCaixaAberto(r);
        int cod = novoPedido(r, 1).getInt("cod");
        return ok("Pedido " + cod + " iniciado.").put("cod_venda", cod).put("cod_pedido", cod);
    }

    private JSONObject alterarPedido(Req r) {
        int status = r.corpo.optInt("cod_status");
        if (status == 22) {
            return finalizar(r, r.corpo);
        }
        if (status != 30) {
            throw new Falha("Status de pedido inválido: " + status);
        }
        JSONObject ped = pedido(r, r.corpo.optInt("cod_pedido"));
        String justificativa = r.corpo.optString("justificativa", "").trim();
        int atual = ped.getInt("cod_status");
        if (atual == 30) {
            throw new Falha("O pedido " + ped.getInt("cod") + " já está cancelado.");
        }
        if (justificativa.isEmpty()) {
            throw new Falha("Informe a justificativa do cancelamento.");
        }
        if (atual == 22) {
            JSONObject cx = exigirCaixaAberto(r);
            for (JSONObject cr : d.lista("contas_receber")) {
                if (cr.getInt("cod_pedido") == ped.getInt("cod") && num(cr, "valor_pago").signum() != 0) {
                    throw new Falha("O pedido possui parcelas já recebidas e não pode ser cancelado.");
                }
            }
            for (JSONObject it : objetos(ped.getJSONArray("produtos"))) {
                JSONObject prod = d.buscar("produtos", "cod_produto", it.getInt("cod_produto"));
                prod.put("qtd_estoque", num(prod, "qtd_estoque").add(num(it, "quantidade")));
            }
            List<JSONObject> entradas = new ArrayList<>();
            for (JSONObject m : d.lista("movimentos")) {
                if (m.getInt("cod_pedido") == ped.getInt("cod") && m.getInt("conta") == cx.getInt("cod") && m.getInt("tipo") == 1) {
                    entradas.add(m);
                }
            }
            for (JSONObject m : entradas) {
                d.lancar(m.getInt("conta"), m.getInt("forma_pgto"), num(m, "valor").negate(), 16, "Estorno pedido " + ped.getInt("cod"),
                        new JSONObject().put("eh_cliente", true).put("cod_pessoa", ped.getInt("cod_cliente"))
                                .put("cliente_fornecedor", ped.getString("nome_cliente")).put("cod_pedido", ped.getInt("cod")).put("cod_dre", 1));
            }
            for (JSONObject cr : d.lista("contas_receber")) {
                if (cr.getInt("cod_pedido") == ped.getInt("cod")) {
                    cr.put("cancelada", true);
                }
            }
            for (JSONObject pg : objetos(ped.getJSONArray("pagamentos"))) {
                if ("vale".equals(d.forma(pg.getInt("cod_forma_pgto")).getString("tipo"))) {
                    JSONObject c = cliente(ped.getInt("cod_cliente"));
                    c.put("credito", num(c, "credito").add(num(pg, "valor")));
                }
            }
            JSONObject nota = ped.optJSONObject("nota");
            if (nota != null && nota.getString("status").equals("AUTORIZADA")) {
                nota.put("status", "CANCELADA").put("mensagem", "Cancelamento de " + nota.getString("modelo") + " homologado");
            }
        }
        ped.put("cod_status", 30).put("justificativa", justificativa).put("data_hora_ultima_acao", agora());
        d.fita(ped.getString("cnpj"), 5, "Pedido " + ped.getInt("cod") + " cancelado: " + justificativa);
        return ok("Pedido " + ped.getInt("cod") + " cancelado com sucesso!");
    }

    /** Pagamento de venda como fica guardado (com os dados de TEF para o estorno). */
    private JSONObject pagamento(JSONObject f, JSONObject pg, BigDecimal valor) {
        JSONObject np = new JSONObject().put("cod_forma_pgto", f.getInt("cod")).put("forma_pgto", f.getString("nome")).put("valor", valor)
                .put("data", dataIso(pg.optString("data")).isEmpty() ? hoje() : dataIso(pg.optString("data")))
                .put("bandeira", pg.optString("bandeira", "")).put("qtd_parcelas", Math.max(1, pg.optInt("qtd_parcelas", 1)))
                .put("tef", pg.optBoolean("tef")).put("autenticacao", pg.optString("autenticacao", ""))
                .put("tef_pix", new JSONObject()).put("tef_cartao", new JSONObject());
        if (pg.optBoolean("tef")) {
            JSONObject tef = new JSONObject().put("acquirerTransactionKey", pg.optString("acquirerTransactionKey", ""))
                    .put("transactionDateTime", agora()).put("amount", valor);
            JSONObject retorno = pg.optJSONObject("objRetornoPagamentoTEF");
            if (retorno != null) {
                for (String k : retorno.keySet()) {
                    tef.put(k, retorno.get(k));
                }
            }
            String chave = tef.optString("acquirerTransactionKey", "");
            tef.put("acquirerTransactionKey", "0".repeat(Math.max(0, 9 - chave.length())) + chave);
            if (f.getString("tipo").equals("pix")) {
                np.put("tef_pix", tef);
            } else {
                JSONObject band = d.buscar("bandeiras", "bandeira", np.getString("bandeira"));
                String[][] padroes = {{"autenticacao", np.getString("autenticacao")}, {"brandName", band == null ? "" : band.getString("nome").toUpperCase()},
                    {"maskedPrimaryAccountNumber", ""}, {"cardholderName", ""}, {"bandeira", np.getString("bandeira")}};
                for (String[] p : padroes) {
                    if (!tef.has(p[0])) {
                        tef.put(p[0], p[1]);
                    }
                }
                if (!tef.has("totalNumberOfPayments")) {
                    tef.put("totalNumberOfPayments", np.getInt("qtd_parcelas"));
                }
                np.put("tef_cartao", tef);
            }
        }
        return np;
    }

    private BigDecimal emAberto(int codCliente) {
        BigDecimal s = BigDecimal.ZERO;
        for (JSONObject cr : d.lista("contas_receber")) {
            if (cr.getBoolean("eh_cliente") && cr.getInt("cod_pessoa") == codCliente) {
                s = s.add(restante(cr));
            }
        }
        return s;
    }

    private JSONObject finalizar(Req r, JSONObject b) {
        int cod = b.optInt("cod_pedido", 0);
        JSONObject ped = cod > 0 ? pedido(r, cod) : null;
        if (ped != null && ped.getInt("cod_status") == 22) {
            return ok("Venda já finalizada.").put("cod_pedido", cod).put("cod_venda", cod).put("valor_total", num(ped, "valor_total")).put("troco", num(ped, "troco"));
        }
        if (ped != null && ped.getInt("cod_status") == 30) {
            throw new Falha("O pedido " + cod + " foi cancelado e não pode ser finalizado.");
        }
        JSONObject cx = exigirCaixaAberto(r);
        JSONObject cfg = r.entidade.optJSONObject("config");
        int codCliente = b.optInt("cod_cliente", 0);
        JSONObject cliente = codCliente > 0 ? cliente(codCliente) : null;
        JSONArray itens = new JSONArray();
        BigDecimal produtos = BigDecimal.ZERO, bruto = BigDecimal.ZERO;
        for (JSONObject pi : objetos(b.optJSONArray("produtos"))) {
            JSONObject it = item(r, pi);
            JSONObject prod = d.buscar("produtos", "cod_produto", it.getInt("cod_produto"));
            if (cfg != null && cfg.optBoolean("so_estoque_positivo") && num(prod, "qtd_estoque").compareTo(num(it, "quantidade")) < 0) {
                throw new Falha("Estoque insuficiente para " + prod.getString("nome") + " (disponível: " + num(prod, "qtd_estoque").stripTrailingZeros().toPlainString() + ").");
            }
            itens.put(it);
            produtos = produtos.add(num(it, "vlr_total"));
            bruto = bruto.add(num(it, "vlr_produto"));
        }
        if (itens.length() == 0) {
            throw new Falha("Informe ao menos um produto para finalizar a venda.");
        }
        BigDecimal frete = dinheiro(num(b, "frete")), desconto = dinheiro(num(b, "desconto"));
        BigDecimal total = produtos.add(frete).subtract(desconto);
        if (total.signum() <= 0) {
            throw new Falha("O valor total da venda deve ser maior que zero.");
        }
        JSONArray pags = new JSONArray();
        BigDecimal pago = BigDecimal.ZERO, emDinheiro = BigDecimal.ZERO, crediario = BigDecimal.ZERO, vale = BigDecimal.ZERO;
        boolean prazo = false;
        for (JSONObject pg : objetos(b.optJSONArray("pagamentos"))) {
            JSONObject f = formaDe(pg);
            BigDecimal v = dinheiro(num(pg, "valor"));
            if (v.signum() <= 0) {
                throw new Falha("Pagamento em " + f.getString("nome") + " com valor inválido.");
            }
            String tipo = f.getString("tipo");
            pags.put(pagamento(f, pg, v));
            pago = pago.add(v);
            emDinheiro = tipo.equals("dinheiro") ? emDinheiro.add(v) : emDinheiro;
            crediario = tipo.equals("crediario") ? crediario.add(v) : crediario;
            vale = tipo.equals("vale") ? vale.add(v) : vale;
            prazo |= FORMAS_PRAZO.contains(tipo);
        }
        if (pags.length() == 0) {
            throw new Falha("Informe os pagamentos da venda.");
        }
        BigDecimal troco = pago.subtract(total);
        if (troco.signum() < 0) {
            throw new Falha("Os pagamentos (" + reais(pago) + ") não cobrem o total da venda (" + reais(total) + ").");
        }
        if (troco.compareTo(emDinheiro) > 0) {
            throw new Falha("Troco só é possível em pagamentos em dinheiro.");
        }
        if ((prazo || vale.signum() > 0) && cliente == null) {
            throw new Falha("Informe o cliente para pagamentos em Crediário, Boleto Bancario ou Crédito Cliente.");
        }
        if (crediario.signum() > 0 && num(cliente, "limite_credito").signum() > 0) {
            BigDecimal disponivel = num(cliente, "limite_credito").subtract(emAberto(codCliente));
            if (crediario.compareTo(disponivel) > 0) {
                throw new Falha("Limite de crédito insuficiente. Disponível: " + reais(disponivel.max(BigDecimal.ZERO)) + ".");
            }
        }
        if (vale.compareTo(cliente == null ? BigDecimal.ZERO : num(cliente, "credito")) > 0) {
            throw new Falha("Crédito do cliente insuficiente para o Crédito Cliente. Disponível: " + reais(num(cliente, "credito")) + ".");
        }
        // efeitos
        if (ped == null) {
            ped = novoPedido(r, 1);
            cod = ped.getInt("cod");
        }
        JSONObject vendedor = d.buscar("usuarios", "email", b.optString("email_vendedor", r.usuario.getString("email")));
        vendedor = vendedor == null ? r.usuario : vendedor;
        String nomeCliente = cliente == null ? b.optString("nome_cliente", "Consumidor") : cliente.getString("nome");
        nomeCliente = nomeCliente.isBlank() ? "Consumidor" : nomeCliente;
        for (JSONObject it : objetos(itens)) {
            JSONObject prod = d.buscar("produtos", "cod_produto", it.getInt("cod_produto"));
            prod.put("qtd_estoque", num(prod, "qtd_estoque").subtract(num(it, "quantidade")));
        }
        JSONObject origem = new JSONObject().put("eh_cliente", true).put("cod_pessoa", codCliente).put("cliente_fornecedor", nomeCliente)
                .put("cod_pedido", cod).put("cod_centro_custo", 1).put("cod_dre", 1);
        BigDecimal trocoRestante = troco;
        int nPrazo = 0, iPrazo = 0;
        for (JSONObject np : objetos(pags)) {
            nPrazo += FORMAS_PRAZO.contains(d.forma(np.getInt("cod_forma_pgto")).getString("tipo")) ? 1 : 0;
        }
        List<String> formas = new ArrayList<>();
        for (JSONObject np : objetos(pags)) {
            JSONObject f = d.forma(np.getInt("cod_forma_pgto"));
            String tipo = f.getString("tipo");
            BigDecimal v = num(np, "valor");
            formas.add(f.getString("nome"));
            if (tipo.equals("dinheiro") && trocoRestante.signum() > 0) {
                BigDecimal abate = trocoRestante.min(v);
                v = v.subtract(abate);
                trocoRestante = trocoRestante.subtract(abate);
            }
            if (FORMAS_CAIXA.contains(tipo) && v.signum() > 0) {
                d.lancar(cx.getInt("cod"), f.getInt("cod"), v, 1, "Pedido " + cod, origem);
            } else if (FORMAS_PRAZO.contains(tipo)) {
                String venc = np.getString("data").compareTo(hoje()) > 0 ? np.getString("data") : LocalDate.now(Dados.FUSO).plusDays(30L * (iPrazo + 1)).toString();
                np.put("data", venc);
                novaConta("contas_receber", ped.getString("cnpj"), true, codCliente, 1, cod + "-" + (++iPrazo) + "/" + nPrazo,
                        f.getInt("cod"), venc, v, cod, b.optString("complemento", ""));
            } else if (tipo.equals("vale")) {
                cliente.put("credito", num(cliente, "credito").subtract(v));
            }
        }
        ped.put("cod_status", 22).put("data_hora_ultima_acao", agora()).put("usuario", vendedor.getString("nome")).put("email", vendedor.getString("email"))
                .put("cod_cliente", codCliente).put("nome_cliente", nomeCliente)
                .put("cpf_cnpj", cliente == null ? b.optString("cpf_cnpj", "") : cliente.getString("cpf_cnpj"))
                .put("cod_conveniado", b.optInt("cod_conveniado", 0)).put("complemento", b.optString("complemento", ""))
                .put("valor_produtos", bruto).put("valor_desconto", bruto.subtract(produtos).add(desconto)).put("valor_frete", frete)
                .put("valor_total", total).put("troco", troco).put("produtos", itens).put("pagamentos", pags);
        d.fita(ped.getString("cnpj"), 4, "Pedido " + cod + " - " + reais(total) + " - " + String.join(", ", formas));
        return ok("Venda finalizada com sucesso!").put("cod_pedido", cod).put("cod_venda", cod).put("valor_total", total).put("troco", troco);
    }

    private JSONObject estornarVenda(Req r) {
        JSONObject ped = pedido(r, r.i("cod_pedido"));
        if (ped.getInt("cod_status") == 1) {
            throw new Falha("O pedido " + ped.getInt("cod") + " ainda não foi finalizado.");
        }
        JSONArray pags = new JSONArray();
        for (JSONObject pg : objetos(ped.getJSONArray("pagamentos"))) {
            pags.put(new JSONObject().put("forma_pgto", pg.getString("forma_pgto")).put("data_vencimento_conta", pg.getString("data"))
                    .put("valor_conta", num(pg, "valor")).put("bandeira", pg.optString("bandeira", "")).put("tef", pg.optBoolean("tef"))
                    .put("qtd_parcelas", pg.optInt("qtd_parcelas", 1)).put("tef_pix", pg.optJSONObject("tef_pix") == null ? new JSONObject() : pg.getJSONObject("tef_pix"))
                    .put("tef_cartao", pg.optJSONObject("tef_cartao") == null ? new JSONObject() : pg.getJSONObject("tef_cartao")));
        }
        JSONObject saida = new JSONObject().put("cod", ped.getInt("cod")).put("cod_status", ped.getInt("cod_status"))
                .put("status", ped.getInt("cod_status") == 30 ? "Cancelado" : "Finalizado").put("usuario", ped.getString("usuario"))
                .put("data", ped.getString("data")).put("data_hora_ultima_acao", ped.getString("data_hora_ultima_acao"))
                .put("nome_cliente", ped.getString("nome_cliente")).put("cod_cliente", ped.getInt("cod_cliente"))
                .put("valor_total", num(ped, "valor_total")).put("produtos", ped.getJSONArray("produtos")).put("pagamentos", pags);
        return ok("").put("pedido", saida);
    }

    private JSONObject gerarPix(Req r) {
        JSONObject ped = pedido(r, r.i("cod_pedido"));
        JSONObject cfg = r.entidade.optJSONObject("config");
        if (cfg == null || cfg.optInt("tipo_pix") == 0 || cfg.optString("chave_pix").isBlank()) {
            throw new Falha("Verifique se existe uma configuração Pix valida para o PDV.");
        }
        BigDecimal valor = BigDecimal.ZERO;
        for (JSONObject pg : objetos(ped.getJSONArray("pagamentos"))) {
            valor = "pix".equals(d.forma(pg.getInt("cod_forma_pgto")).getString("tipo")) ? valor.add(num(pg, "valor")) : valor;
        }
        valor = valor.signum() > 0 ? valor : num(ped, "valor_total");
        if (valor.signum() <= 0) {
            throw new Falha("O pedido não tem valor para gerar o PIX.");
        }
        String chave = cfg.getInt("tipo_pix") == 1 ? "+55" + digitos(cfg.getString("chave_pix")) : digitos(cfg.getString("chave_pix"));
        String conta = campo("00", "br.gov.bcb.pix") + campo("01", chave);
        String nome = normalizar(r.entidade.getString("razao")).toUpperCase();
        String cidade = normalizar(d.cidadeNome(r.entidade.getString("cidade"))).toUpperCase();
        String payload = campo("00", "01") + campo("26", conta) + campo("52", "0000") + campo("53", "986")
                + campo("54", dinheiro(valor).toPlainString()) + campo("58", "BR") + campo("59", nome.substring(0, Math.min(25, nome.length())))
                + campo("60", cidade.substring(0, Math.min(15, cidade.length()))) + campo("62", campo("05", "GarmeroPDV" + ped.getInt("cod"))) + "6304";
        int crc = 0xFFFF;
        for (byte c : payload.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (c & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return ok("Segue dados do pix.").put("codigo_pix", payload + String.format("%04X", crc)).put("valor", dinheiro(valor));
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    // ---------- nota fiscal ----------

    private JSONObject emitirNota(Req r) {
        JSONObject b = r.corpo;
        JSONObject ped = pedido(r, b.optInt("cod_pedido"));
        if (ped.getInt("cod_status") != 22) {
            throw new Falha("A venda precisa estar finalizada para emitir a nota.");
        }
        JSONObject atual = ped.optJSONObject("nota");
        if (atual != null && !atual.getString("status").equals("REJEITADA")) {
            throw new Falha("O pedido já tem " + atual.getString("modelo") + " " + atual.getString("status").toLowerCase() + ".");
        }
        boolean nfe = b.optInt("cod_tipo_emissao", 1) == 0;
        String modelo = nfe ? "NF-e" : "NFC-e";
        JSONObject cliente = ped.getInt("cod_cliente") > 0 ? d.buscar("clientes", "cod", ped.getInt("cod_cliente")) : null;
        String rejeicao = "";
        if (nfe && cliente == null) {
            rejeicao = "Rejeição 232: NF-e sem destinatário identificado. Informe o cliente na venda.";
        } else if (nfe && (cliente.getString("cep").isBlank() || cliente.getString("endereco").isBlank() || cliente.getString("cidade").isBlank())) {
            rejeicao = "Rejeição 236: endereço do destinatário incompleto.";
        } else if (b.optBoolean("identificar_cliente") && cliente == null && ped.optString("cpf_cnpj").isBlank()) {
            rejeicao = "Rejeição 730: consumidor a identificar não informado.";
        }
        JSONObject nota = new JSONObject().put("modelo", modelo).put("cod_tipo_emissao", nfe ? 0 : 1).put("serie", 1).put("data", agora())
                .put("inf_cpl", b.optString("inf_cpl", "")).put("cod_presenca", b.optInt("cod_presenca")).put("cod_final", b.optInt("cod_final"))
                .put("dados_transporte", b.optJSONObject("dados_transporte") == null ? new JSONObject() : b.getJSONObject("dados_transporte"));
        ped.put("nota", nota);
        if (!rejeicao.isEmpty()) {
            nota.put("status", "REJEITADA").put("mensagem", rejeicao).put("numero", 0).put("chave", "").put("protocolo", "");
            return new JSONObject().put("sucesso", false).put("mensagem", modelo + " rejeitada: " + rejeicao);
        }
        JSONObject numeracao = d.db.getJSONObject("numeracao");
        int numero = numeracao.getInt(nfe ? "nfe" : "nfce") + 1;
        numeracao.put(nfe ? "nfe" : "nfce", numero);
        // The key's state code depends only on whether the entity's UF is SP, so every other UF
        // gets the same code. In a real NF-e or NFC-e access key, these first two digits are the
        // issuer's own state code.
        String cuf = r.entidade.getString("uf").equals("SP") ? "35" : "41";
        String base = cuf + LocalDate.now(Dados.FUSO).format(DateTimeFormatter.ofPattern("yyMM")) + digitos(r.entidade.getString("cnpj"))
                + (nfe ? "55" : "65") + "001" + String.format("%09d", numero) + "1" + String.format("%08d", ped.getInt("cod"));
        int soma = 0;
        for (int i = base.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (base.charAt(i) - '0') * peso;
        }
        int dv = soma % 11 < 2 ? 0 : 11 - soma % 11;
        // The note is marked authorized from the local checks alone, and both its key and its
        // protocol are built locally. A real NF-e or NFC-e gets its authorization and protocol
        // number from the state tax authority (SEFAZ).
        nota.put("status", "AUTORIZADA").put("mensagem", "Autorizado o uso da " + modelo).put("numero", numero).put("chave", base + dv)
                .put("protocolo", cuf + "1" + LocalDate.now(Dados.FUSO).format(DateTimeFormatter.ofPattern("yy")) + String.format("%010d", numero * 1000L + ped.getInt("cod") % 1000));
        return ok(modelo + " autorizada: Autorizado o uso da " + modelo + " nº " + numero).put("numero", numero).put("chave", base + dv);
    }

    private JSONObject consultarNota(Req r) {
        JSONObject ped = pedido(r, r.i("cod_pedido"));
        JSONObject nota = ped.optJSONObject("nota");
        String status = nota == null ? "" : nota.getString("status");
        boolean autorizada = status.equals("AUTORIZADA"), rejeitada = status.equals("REJEITADA");
        boolean cupom = nota != null && nota.getString("modelo").equals("NFC-e");
        JSONObject dados = new JSONObject().put("descartar", rejeitada).put("baixar_pdf", autorizada).put("cancelar", autorizada)
                .put("emitir_nfe", nota == null || rejeitada).put("emitir_nfce", nota == null || rejeitada).put("baixar_xml", autorizada)
                .put("eh_cupom", cupom).put("emitido", autorizada).put("eh_prospecto", nota == null)
                .put("emissao", new JSONObject().put("mensagem", nota == null ? "" : nota.getString("mensagem"))
                        .put("modelo", nota == null ? "" : nota.getString("modelo")).put("status", status));
        return ok("").put("dados", dados);
    }

    private JSONObject descartarNota(Req r) {
        JSONObject ped = pedido(r, r.i("cod_pedido"));
        JSONObject nota = ped.optJSONObject("nota");
        if (nota == null) {
            throw new Falha("O pedido não tem nota para descartar.");
        }
        if (!nota.getString("status").equals("REJEITADA")) {
            throw new Falha("Nota " + nota.getString("status").toLowerCase() + " não pode ser descartada.");
        }
        ped.put("nota", JSONObject.NULL);
        return ok(nota.getString("modelo") + " descartada.");
    }

    private JSONObject imprimirNota(Req r) throws Exception {
        JSONObject ped = pedido(r, r.i("cod_pedido"));
        int tipo = r.i("cod_tipo");
        JSONObject nota = ped.optJSONObject("nota");
        if (ped.getInt("cod_status") != 22) {
            throw new Falha("A venda não está finalizada.");
        }
        if (tipo == 1 || tipo == 3) {
            String modelo = tipo == 1 ? "NFC-e" : "NF-e";
            if (nota == null || !nota.getString("modelo").equals(modelo) || !nota.getString("status").equals("AUTORIZADA")) {
                throw new Falha("O pedido não tem " + modelo + " autorizada.");
            }
        } else if (tipo != 2) {
            throw new Falha("Tipo de impressão inválido.");
        }
        return ok("Documento gerado.").put("dados", Documentos.bytes(Documentos.venda(d, r.entidade, ped, tipo)));
    }

    // ---------- clientes e pesquisas ----------

    private JSONArray pesquisar(String colecao, String texto) {
        String q = normalizar(texto);
        String qd = digitos(texto);
        JSONArray arr = new JSONArray();
        for (JSONObject c : d.lista(colecao)) {
            boolean bate = q.isEmpty() || normalizar(c.getString("nome")).contains(q)
                    || (!qd.isEmpty() && digitos(c.optString("cpf_cnpj", c.getString("nome"))).contains(qd));
            if (bate && arr.length() < 200) {
                JSONObject o = new JSONObject().put("cod", c.getInt("cod")).put("nome", c.getString("nome"))
                        .put("cidade", c.optString("cidade", "")).put("uf", c.optString("uf", ""));
                if (c.has("cpf_cnpj")) {
                    o.put("cpf_cnpj", c.getString("cpf_cnpj"));
                }
                if (c.has("email")) {
                    o.put("email", c.getString("email")).put("telefone1", c.getString("telefone1"));
                }
                arr.put(o);
            }
        }
        return arr;
    }

    private JSONObject analiseCredito(Req r) {
        JSONObject c = cliente(r.i("cod_cliente"));
        boolean inadimplente = false;
        for (JSONObject cr : d.lista("contas_receber")) {
            inadimplente |= cr.getBoolean("eh_cliente") && cr.getInt("cod_pessoa") == c.getInt("cod") && Dados.status(cr) == 4;
        }
        JSONObject analise = new JSONObject();
        BigDecimal limite = num(c, "limite_credito");
        if (limite.signum() > 0) {
            BigDecimal aberto = emAberto(c.getInt("cod"));
            analise.put("limite_credito", dinheiro(limite).toPlainString()).put("valor_aberto", dinheiro(aberto).toPlainString())
                    .put("credito_disponivel", dinheiro(limite.subtract(aberto).max(BigDecimal.ZERO)).toPlainString())
                    .put("limite_parcelas", c.optInt("limite_parcelas"));
        }
        return ok("").put("inadimplencia", inadimplente).put("prejuizo", c.optBoolean("prejuizo")).put("plano", c.optString("plano", "")).put("analise", analise);
    }

    private JSONObject clientePublico(JSONObject c) {
        JSONObject o = new JSONObject().put("cod", c.getInt("cod"));
        for (String k : CLIENTE_TEXTO) {
            o.put(k, c.optString(k, ""));
        }
        for (String k : CLIENTE_INT) {
            o.put(k, c.optInt(k, 0));
        }
        return o;
    }

    private JSONObject salvarCliente(Req r, boolean novo) {
        JSONObject b = r.corpo;
        if (b.optString("nome", "").isBlank()) {
            throw new Falha("Informe o nome do cliente.");
        }
        String doc = digitos(b.optString("cpf_cnpj"));
        if (!doc.isEmpty() && doc.length() != 11 && doc.length() != 14) {
            throw new Falha("CPF/CNPJ inválido.");
        }
        JSONObject c = novo ? new JSONObject().put("limite_credito", 0).put("limite_parcelas", 0).put("plano", "").put("prejuizo", false).put("credito", 0)
                : cliente(b.optInt("cod"));
        for (JSONObject outro : d.lista("clientes")) {
            if (!doc.isEmpty() && doc.equals(digitos(outro.getString("cpf_cnpj"))) && outro != c) {
                throw new Falha("Já existe um cliente com este CPF/CNPJ: " + outro.getString("nome") + ".");
            }
        }
        for (String k : CLIENTE_TEXTO) {
            c.put(k, b.optString(k, "").trim());
        }
        for (String k : CLIENTE_INT) {
            c.put(k, b.optInt(k, 0));
        }
        c.put("data_atualizacao", b.optString("data_atualizacao", agora()));
        if (novo) {
            return ok("Cliente cadastrado com sucesso!").put("cod_cliente", d.inserir("clientes", c).getInt("cod"));
        }
        return ok("Cadastro do cliente atualizado com sucesso!").put("cod_cliente", c.getInt("cod"));
    }

    private JSONObject pesquisaCep(Req r) {
        for (JSONObject e : d.lista("enderecos")) {
            if (digitos(e.getString("cep")).equals(digitos(r.p("cep")))) {
                return ok("").put("endereco", new JSONObject().put("uf", e.getString("uf")).put("cod_municipio", e.getString("cod_municipio"))
                        .put("cidade", d.cidadeNome(e.getString("cod_municipio"))).put("logradouro", e.getString("logradouro")).put("bairro", e.getString("bairro")));
            }
        }
        return ok("CEP não encontrado.").put("endereco", new JSONObject());
    }

    private JSONObject pesquisaSefaz(Req r) {
        if (!perm(r, 31)) {
            throw new Falha("Usuário sem permissão para consultar a SEFAZ.");
        }
        String cnpj = digitos(r.p("cnpj")), cpf = digitos(r.p("cpf")), ie = digitos(r.p("ie")), uf = r.p("uf").trim().toUpperCase();
        if (cnpj.isEmpty() && cpf.isEmpty() && ie.isEmpty()) {
            throw new Falha("Informe o CPF, o CNPJ ou a inscrição estadual.");
        }
        for (JSONObject e : d.lista("cadastros_publicos")) {
            boolean bate = (!cnpj.isEmpty() && cnpj.equals(digitos(e.getString("cnpj")))) || (!ie.isEmpty() && ie.equals(digitos(e.getString("ie"))));
            if (bate && (uf.isEmpty() || uf.equals(e.getString("uf")))) {
                return ok("Cadastro encontrado na SEFAZ.").put("cliente", new JSONObject().put("tipo_pessoa", 2).put("cep", e.getString("cep"))
                        .put("bairro", e.getString("bairro")).put("cidade", e.getString("cidade")).put("cidade_nome", d.cidadeNome(e.getString("cidade")))
                        .put("cpf_cnpj", e.getString("cnpj")).put("endereco", e.getString("logradouro")).put("inscricao_estadual", e.getString("ie"))
                        .put("nome", e.getString("nome")).put("numero", e.getString("numero")).put("complemento", e.getString("complemento")).put("uf", e.getString("uf")));
            }
        }
        return ok("Nenhum cadastro encontrado na SEFAZ para os dados informados.").put("cliente", new JSONObject());
    }

    private JSONObject pesquisaReceita(Req r) {
        String cnpj = digitos(r.p("cnpj"));
        if (cnpj.length() != 14) {
            throw new Falha("CNPJ inválido.");
        }
        for (JSONObject e : d.lista("cadastros_publicos")) {
            if (cnpj.equals(digitos(e.getString("cnpj")))) {
                JSONObject emp = new JSONObject().put("municipio", d.cidadeNome(e.getString("cidade")));
                for (String k : new String[]{"abertura", "bairro", "cep", "cnpj", "complemento", "email", "fantasia", "logradouro", "nome", "numero", "situacao", "telefone", "uf"}) {
                    emp.put(k, e.getString(k));
                }
                return ok("CNPJ encontrado na Receita Federal.").put("empresa", emp);
            }
        }
        return ok("CNPJ não encontrado na Receita Federal.").put("empresa", new JSONObject());
    }

    // ---------- contas a receber / a pagar ----------

    private JSONObject optionsContas(Req r, boolean receber) {
        JSONObject o = ok("").put("formas_pgto_pesquisa", l("formas_pgto")).put("formas_pgto", l("formas_pgto"))
                .put("centros_custo", l("centros_custo")).put("tipos", l(receber ? "tipos_receitas" : "tipos_despesas"))
                .put("status", l(receber ? "status_cr" : "status_cp")).put("permissoes", permissoes(r))
                .put("entidades", entidadesLookup(r)).put("bancos", l("bancos"));
        return receber ? o.put("bandeiras", l("bandeiras")) : o.put("dre", l("dre_despesas"));
    }

    private JSONObject linhaConta(JSONObject c, boolean receber) {
        BigDecimal resta = restante(c);
        int st = Dados.status(c);
        JSONObject f = d.forma(c.getInt("cod_forma_pgto"));
        JSONObject o = new JSONObject().put("cod", c.getInt("cod")).put("cod_status", st).put("status", d.nomeLookup(receber ? "status_cr" : "status_cp", st))
                .put("entidade", d.buscar("entidades", "cnpj", c.getString("cnpj")).getString("nome")).put("cnpj", c.getString("cnpj"))
                .put("cliente_fornecedor", d.nomePessoa(c.getBoolean("eh_cliente"), c.getInt("cod_pessoa")))
                .put("tipo", d.nomeLookup(receber ? "tipos_receitas" : "tipos_despesas", c.getInt("cod_tipo")))
                .put("documento", c.getString("documento")).put("forma_pgto", f == null ? "" : f.getString("nome"))
                .put("data_vencimento", c.getString("data_vencimento")).put(receber ? "data_recebimento" : "data_pgto", c.getString("data_baixa"))
                .put("valor", dinheiro(num(c, "valor"))).put("valor_pago", dinheiro(num(c, "valor_pago"))).put("valor_restante", resta)
                .put("complemento", c.getString("complemento")).put("cod_centro_custo", c.getInt("cod_centro_custo"))
                .put("editar", resta.signum() > 0 && c.getInt("cod_pedido") == 0).put("baixar", resta.signum() > 0).put("detalhes", c.getInt("cod_pedido") > 0);
        return receber ? o.put("imprimir", c.getJSONArray("baixas").length() > 0).put("receber", resta.signum() > 0) : o.put("pagar", resta.signum() > 0);
    }

    private JSONObject listarContas(Req r, boolean receber) {
        List<Object> cnpjs = r.grupo.getJSONArray("entidades").toList();
        String filtroCnpj = r.p("cnpj");
        boolean ehCliente = receber ? r.b("eh_cliente") : !r.b("eh_fornecedor");
        int codPessoa = receber ? r.i("cod_cliente") : r.i("cod_fornecedor");
        int codBaixa = receber ? r.i("cod_recebimento") : r.i("cod_pagamento");
        Set<Integer> tipos = codigos(r.p("cod_tipos")), status = codigos(r.p("cod_status")), centros = codigos(r.p("cod_centros_custo")),
                formas = codigos(r.p("formas_pgto"));
        String doc = normalizar(r.p("documento"));
        String vIni = receber ? r.p("data_inicial_vencimento") : r.p("data_inicial"), vFim = receber ? r.p("data_final_vencimento") : r.p("data_final");
        String bIni = r.p("data_inicial_recebimento"), bFim = r.p("data_final_recebimento");
        List<JSONObject> contas = new ArrayList<>();
        for (JSONObject c : d.lista(receber ? "contas_receber" : "contas_pagar")) {
            boolean ok = cnpjs.contains(c.getString("cnpj")) && (filtroCnpj.isEmpty() || filtroCnpj.equals(c.getString("cnpj")))
                    && (!receber || (r.b("nao_recebidas") ? restante(c).signum() > 0 : num(c, "valor_pago").signum() != 0))
                    && (codPessoa == 0 || (c.getBoolean("eh_cliente") == ehCliente && c.getInt("cod_pessoa") == codPessoa))
                    && (codBaixa == 0 || c.getJSONArray("baixas").toList().contains(codBaixa))
                    && (tipos.isEmpty() || tipos.contains(c.getInt("cod_tipo"))) && (status.isEmpty() || status.contains(Dados.status(c)))
                    && (centros.isEmpty() || centros.contains(c.getInt("cod_centro_custo"))) && (formas.isEmpty() || formas.contains(c.getInt("cod_forma_pgto")))
                    && (doc.isEmpty() || normalizar(c.getString("documento")).contains(doc))
                    && noPeriodo(c.getString("data_vencimento"), vIni, vFim)
                    && ((bIni.isEmpty() && bFim.isEmpty()) || (!c.getString("data_baixa").isEmpty() && noPeriodo(c.getString("data_baixa"), bIni, bFim)));
            if (ok) {
                contas.add(c);
            }
        }
        contas.sort((a, b) -> (a.getString("data_vencimento") + String.format("%09d", a.getInt("cod")))
                .compareTo(b.getString("data_vencimento") + String.format("%09d", b.getInt("cod"))));
        JSONArray arr = new JSONArray();
        BigDecimal totalRestante = BigDecimal.ZERO;
        for (JSONObject c : contas.subList(0, Math.min(200, contas.size()))) {
            arr.put(linhaConta(c, receber));
            totalRestante = totalRestante.add(restante(c));
        }
        return ok(arr.length() == 0 ? "Nenhuma conta encontrada para os filtros informados." : "").put("total_restante", dinheiro(totalRestante)).put("contas", arr);
    }

    /** Conta com os dados para a tela de baixa (recebimento ou pagamento). */
    private JSONObject contaParaBaixa(Req r, JSONObject c, boolean receber) {
        JSONObject o = linhaConta(c, receber);
        long atraso = Math.max(0, ChronoUnit.DAYS.between(LocalDate.parse(c.getString("data_vencimento")), LocalDate.now(Dados.FUSO)));
        boolean edita = perm(r, 30);
        return o.put("cod_dre", c.getInt("cod_dre")).put("dias_atraso", atraso)
                .put("infos_juros_multa_desconto", new JSONObject().put("porcentagem_juros", new BigDecimal("0.033").multiply(BigDecimal.valueOf(atraso)).setScale(3, RoundingMode.HALF_UP))
                        .put("porcentagem_multa", atraso > 0 ? new BigDecimal("2.00") : BigDecimal.ZERO).put("porcentagem_desconto", BigDecimal.ZERO)
                        .put("pode_editar_desconto", edita).put("pode_editar_juros", edita).put("pode_editar_multa", edita));
    }

    private JSONObject getRecebimento(Req r) {
        if (!r.p("cod_conta_receber").isEmpty()) {
            return detalhesConta(r, conta(r, "contas_receber", r.i("cod_conta_receber")));
        }
        JSONArray arr = new JSONArray();
        for (int cod : codigos(r.p("codigos_contas_receber"))) {
            JSONObject c = conta(r, "contas_receber", cod);
            if (restante(c).signum() <= 0) {
                throw new Falha("A conta " + c.getString("documento") + " não tem valor a receber.");
            }
            arr.put(contaParaBaixa(r, c, true));
        }
        if (arr.length() == 0) {
            throw new Falha("Selecione primeiro uma conta para recebimento!");
        }
        return ok("").put("contas_receber", arr);
    }

    private JSONObject detalhesConta(Req r, JSONObject conta) {
        JSONObject ped = d.buscar("pedidos", "cod", conta.getInt("cod_pedido"));
        if (conta.getInt("cod_pedido") == 0 || ped == null) {
            return ok("A conta não tem pedido vinculado.").put("detalhes", new JSONObject());
        }
        JSONArray contas = new JSONArray();
        for (JSONObject c : d.lista("contas_receber")) {
            if (c.getInt("cod_pedido") == ped.getInt("cod")) {
                JSONObject f = d.forma(c.getInt("cod_forma_pgto"));
                contas.put(new JSONObject().put("forma_pgto", f == null ? "" : f.getString("nome")).put("documento", c.getString("documento"))
                        .put("data_vencimento", c.getString("data_vencimento")).put("data_recebimento", c.getString("data_baixa"))
                        .put("valor", num(c, "valor")).put("valor_pago", num(c, "valor_pago")).put("valor_restante", restante(c))
                        .put("status", d.nomeLookup("status_cr", Dados.status(c))).put("conta_alvo", c.getInt("cod") == conta.getInt("cod")));
            }
        }
        int tipo = ped.getInt("tipo");
        JSONObject pedido = new JSONObject().put("cod", ped.getInt("cod")).put("nome_cliente", ped.getString("nome_cliente"))
                .put("usuario", ped.getString("usuario")).put("data", ped.getString("data").substring(0, 10)).put("valor_total", num(ped, "valor_total"));
        JSONObject det = new JSONObject().put("tipo", tipo).put("contas_receber", contas).put("pedido", pedido);
        if (tipo == 1) {
            pedido.put("valor_produtos", num(ped, "valor_produtos")).put("valor_frete", num(ped, "valor_frete"))
                    .put("valor_seguro", BigDecimal.ZERO).put("valor_outros", BigDecimal.ZERO).put("valor_desconto", num(ped, "valor_desconto"));
            det.put("produtos", ped.getJSONArray("produtos"));
        } else {
            det.put("servicos", ped.getJSONArray("servicos"));
        }
        return ok("").put("detalhes", det);
    }

    private JSONObject receberContas(Req r) {
        JSONArray recs = r.corpo.optJSONArray("recebimentos");
        JSONArray pags = r.corpo.optJSONArray("pagamentos");
        if (recs == null || recs.length() == 0) {
            throw new Falha("Nenhuma conta informada para recebimento.");
        }
        if (pags == null || pags.length() == 0) {
            throw new Falha("Informe as formas de pagamento do recebimento.");
        }
        JSONObject cx = exigirCaixaAberto(r);
        List<JSONObject> baixas = new ArrayList<>();
        BigDecimal totalContas = BigDecimal.ZERO, juros = BigDecimal.ZERO, multa = BigDecimal.ZERO, desconto = BigDecimal.ZERO;
        for (JSONObject rec : objetos(recs)) {
            JSONObject c = conta(r, "contas_receber", rec.optInt("cod"));
            BigDecimal resta = restante(c);
            BigDecimal principal = rec.isNull("vlr_pagamento") ? resta : dinheiro(num(rec, "vlr_pagamento"));
            if (principal.signum() <= 0 || principal.compareTo(resta) > 0) {
                throw new Falha("Valor a receber inválido para a conta " + c.getString("documento") + " (restante " + reais(resta) + ").");
            }
            JSONObject bx = new JSONObject().put("cod", c.getInt("cod")).put("documento", c.getString("documento")).put("principal", principal)
                    .put("juros", dinheiro(num(rec, "valor_juros"))).put("multa", dinheiro(num(rec, "valor_multa"))).put("desconto", dinheiro(num(rec, "valor_desconto")));
            BigDecimal tot = principal.add(num(bx, "juros")).add(num(bx, "multa")).subtract(num(bx, "desconto"));
            if (tot.signum() < 0) {
                throw new Falha("Desconto maior que o valor da conta " + c.getString("documento") + ".");
            }
            bx.put("total", tot);
            baixas.add(bx);
            totalContas = totalContas.add(tot);
            juros = juros.add(num(bx, "juros"));
            multa = multa.add(num(bx, "multa"));
            desconto = desconto.add(num(bx, "desconto"));
        }
        JSONObject primeira = d.buscar("contas_receber", "cod", baixas.get(0).getInt("cod"));
        boolean ehCliente = primeira.getBoolean("eh_cliente");
        int codPessoa = primeira.getInt("cod_pessoa");
        BigDecimal pago = BigDecimal.ZERO, emDinheiro = BigDecimal.ZERO, vale = BigDecimal.ZERO;
        for (JSONObject pg : objetos(pags)) {
            JSONObject f = formaDe(pg);
            BigDecimal v = dinheiro(num(pg, "valor"));
            if (v.signum() <= 0) {
                throw new Falha("Pagamento em " + f.getString("nome") + " com valor inválido.");
            }
            if (FORMAS_PRAZO.contains(f.getString("tipo")) && (!ehCliente || codPessoa == 0)) {
                throw new Falha("Crediário e boleto só para contas de clientes.");
            }
            pago = pago.add(v);
            emDinheiro = f.getString("tipo").equals("dinheiro") ? emDinheiro.add(v) : emDinheiro;
            vale = f.getString("tipo").equals("vale") ? vale.add(v) : vale;
        }
        BigDecimal troco = pago.subtract(totalContas);
        if (troco.signum() < 0) {
            throw new Falha("Os pagamentos (" + reais(pago) + ") não cobrem o total a receber (" + reais(totalContas) + ").");
        }
        if (troco.compareTo(emDinheiro) > 0) {
            throw new Falha("Troco só é possível em pagamentos em dinheiro.");
        }
        JSONObject cliente = ehCliente && codPessoa > 0 ? cliente(codPessoa) : null;
        if (vale.signum() > 0 && (cliente == null || vale.compareTo(num(cliente, "credito")) > 0)) {
            throw new Falha("Crédito do cliente insuficiente para o Crédito Cliente.");
        }
        // efeitos
        String nomePessoa = d.nomePessoa(ehCliente, codPessoa);
        JSONObject receb = d.inserir("recebimentos", new JSONObject().put("cnpj", r.entidade.getString("cnpj")).put("data", agora())
                .put("usuario", r.usuario.getString("nome")).put("cliente_fornecedor", nomePessoa).put("contas", new JSONArray())
                .put("pagamentos", new JSONArray()).put("troco", troco));
        int codR = receb.getInt("cod");
        JSONArray recebidas = new JSONArray();
        List<String> docs = new ArrayList<>();
        for (JSONObject bx : baixas) {
            JSONObject c = d.buscar("contas_receber", "cod", bx.getInt("cod"));
            c.put("valor_pago", num(c, "valor_pago").add(num(bx, "principal"))).put("valor_juros", num(c, "valor_juros").add(num(bx, "juros")))
                    .put("valor_multa", num(c, "valor_multa").add(num(bx, "multa"))).put("valor_desconto", num(c, "valor_desconto").add(num(bx, "desconto")));
            c.getJSONArray("baixas").put(codR);
            if (restante(c).signum() <= 0) {
                c.put("data_baixa", hoje());
            }
            receb.getJSONArray("contas").put(bx);
            recebidas.put(c.getInt("cod"));
            docs.add(c.getString("documento"));
        }
        JSONObject origem = new JSONObject().put("eh_cliente", ehCliente).put("cod_pessoa", codPessoa).put("cliente_fornecedor", nomePessoa)
                .put("cod_centro_custo", primeira.getInt("cod_centro_custo")).put("cod_dre", 1);
        BigDecimal trocoRestante = troco;
        boolean primeiro = true;
        int parcela = 0;
        for (JSONObject pg : objetos(pags)) {
            JSONObject f = formaDe(pg);
            BigDecimal v = dinheiro(num(pg, "valor"));
            receb.getJSONArray("pagamentos").put(new JSONObject().put("forma_pgto", f.getString("nome")).put("valor", v));
            if (f.getString("tipo").equals("dinheiro") && trocoRestante.signum() > 0) {
                BigDecimal abate = trocoRestante.min(v);
                v = v.subtract(abate);
                trocoRestante = trocoRestante.subtract(abate);
            }
            if (FORMAS_CAIXA.contains(f.getString("tipo")) && v.signum() > 0) {
                JSONObject o = new JSONObject(origem.toString());
                if (primeiro) {
                    o.put("valor_juros", juros).put("valor_multa", multa).put("valor_desconto", desconto).put("valor_origem", v.subtract(juros).subtract(multa).add(desconto));
                    primeiro = false;
                }
                d.lancar(cx.getInt("cod"), f.getInt("cod"), v, 3, "Recebimento " + codR, o);
            } else if (FORMAS_PRAZO.contains(f.getString("tipo"))) {
                String venc = dataIso(pg.optString("data")).compareTo(hoje()) > 0 ? dataIso(pg.optString("data")) : LocalDate.now(Dados.FUSO).plusDays(30L * (parcela + 1)).toString();
                novaConta("contas_receber", r.entidade.getString("cnpj"), true, codPessoa, 3, "R" + codR + "-" + (++parcela), f.getInt("cod"), venc, v, 0,
                        "Renegociação do recebimento " + codR);
            } else if (f.getString("tipo").equals("vale")) {
                cliente.put("credito", num(cliente, "credito").subtract(v));
            }
        }
        d.fita(r.entidade.getString("cnpj"), 6, "Recebimento " + codR + " - " + nomePessoa + " - " + String.join(", ", docs) + " - " + reais(totalContas));
        return ok("Recebimento realizado com sucesso!").put("recebidas", recebidas).put("cod_recebimento", codR).put("troco", troco);
    }

    private JSONObject imprimirRecebimento(Req r) throws Exception {
        Map<Integer, JSONObject> recebimentos = new LinkedHashMap<>();
        for (String parte : r.p("codigos").split(",")) {
            if (!parte.trim().matches("\\d+")) {
                continue;
            }
            JSONObject c = conta(r, "contas_receber", Integer.parseInt(parte.trim()));
            JSONArray bx = c.getJSONArray("baixas");
            if (bx.length() == 0) {
                throw new Falha("A conta " + c.getString("documento") + " não tem recebimentos.");
            }
            int ultimo = bx.getInt(bx.length() - 1);
            recebimentos.put(ultimo, d.buscar("recebimentos", "cod", ultimo));
        }
        if (recebimentos.isEmpty()) {
            throw new Falha("Selecione primeiro uma conta para imprimir!");
        }
        return ok("Comprovante gerado.").put("dados", Documentos.bytes(Documentos.recebimentos(d, r.entidade, recebimentos.values())));
    }

    private JSONObject novaMovimentacao(Req r) {
        JSONObject b = r.corpo;
        if (!perm(r, 29)) {
            throw new Falha("Usuário sem permissão para lançamento manual.");
        }
        int tipo = b.optInt("tipo", r.i("tipo"));
        if (tipo != 1 && tipo != 2) {
            throw new Falha("Tipo de movimentação inválido.");
        }
        JSONObject cx = exigirCaixaAberto(r);
        JSONObject f = d.forma(b.optInt("forma_pgto"));
        if (f == null || !FORMAS_CAIXA.contains(f.getString("tipo"))) {
            throw new Falha("Informe uma forma de pagamento válida.");
        }
        int tipoMov = b.optInt("tipo_mov");
        if (d.buscar(tipo == 1 ? "tipos_receitas" : "tipos_despesas", "cod", tipoMov) == null) {
            throw new Falha("Informe o tipo da movimentação.");
        }
        // despesa (tipo 2): o PDV envia os valores negativos (NovaMovimentacaoCPController.formatarValorDoCampo)
        BigDecimal sinal = BigDecimal.valueOf(tipo == 2 ? -1 : 1);
        BigDecimal valor = dinheiro(num(b, "valor").multiply(sinal));
        if (valor.signum() <= 0) {
            throw new Falha("O valor total da movimentação precisa ser maior que ZERO !");
        }
        BigDecimal saldo = d.saldo(cx.getInt("cod"), f.getInt("cod"));
        if (tipo == 2 && saldo.compareTo(valor) < 0) {
            throw new Falha("Saldo insuficiente em " + f.getString("nome") + " no caixa (" + reais(saldo) + ").");
        }
        boolean ehCliente = b.optBoolean("eh_cliente", tipo == 1);
        int codPessoa = b.optInt("cod_cliente", 0);
        String pessoa = codPessoa > 0 ? d.nomePessoa(ehCliente, codPessoa) : b.optString("cliente_fornecedor", "");
        String doc = b.optString("documento", "").isBlank() ? tipoMovNome(tipoMov) : b.getString("documento");
        BigDecimal origemValor = num(b, "valor_origem").multiply(sinal).signum() > 0 ? dinheiro(num(b, "valor_origem").multiply(sinal)) : valor;
        d.lancar(cx.getInt("cod"), f.getInt("cod"), tipo == 1 ? valor : valor.negate(), tipoMov, doc, new JSONObject().put("eh_cliente", ehCliente)
                .put("cod_pessoa", codPessoa).put("cliente_fornecedor", pessoa).put("cod_centro_custo", b.optInt("cod_centro_custo"))
                .put("cod_dre", b.optInt("cod_dre")).put("valor_origem", origemValor).put("valor_desconto", dinheiro(num(b, "valor_desconto")))
                .put("valor_juros", dinheiro(num(b, "valor_juros"))).put("valor_multa", dinheiro(num(b, "valor_multa"))));
        JSONObject c = novaConta(tipo == 1 ? "contas_receber" : "contas_pagar", r.entidade.getString("cnpj"), ehCliente, codPessoa, tipoMov, doc,
                f.getInt("cod"), hoje(), origemValor, 0, "Lançamento manual");
        c.put("valor_pago", origemValor).put("valor_juros", dinheiro(num(b, "valor_juros"))).put("valor_multa", dinheiro(num(b, "valor_multa")))
                .put("valor_desconto", dinheiro(num(b, "valor_desconto"))).put("data_baixa", hoje()).put("cod_centro_custo", b.optInt("cod_centro_custo"))
                .put("cod_dre", b.optInt("cod_dre"));
        d.fita(r.entidade.getString("cnpj"), 8, (tipo == 1 ? "Receita - " : "Despesa - ") + tipoMovNome(tipoMov) + " - " + doc + " - " + reais(valor));
        return ok("Movimentação registrada com sucesso!");
    }

    private JSONObject getPagamento(Req r) {
        Set<Integer> cods = codigos(r.p("codigos_contas_pagar"));
        if (cods.size() > 10) {
            throw new Falha("Selecione no máximo 10 contas para pagamento.");
        }
        JSONArray arr = new JSONArray();
        for (int cod : cods) {
            JSONObject c = conta(r, "contas_pagar", cod);
            if (restante(c).signum() == 0) {
                throw new Falha("A conta " + c.getString("documento") + " não tem valor a pagar.");
            }
            arr.put(contaParaBaixa(r, c, false));
        }
        if (arr.length() == 0) {
            throw new Falha("Selecione primeiro uma conta para pagamento!");
        }
        return ok("").put("contas_pagar", arr);
    }

    private JSONObject pagarContas(Req r) {
        JSONArray itens = r.corpo.optJSONArray("pagamentos");
        if (itens == null || itens.length() == 0) {
            throw new Falha("Nenhuma conta informada para pagamento.");
        }
        JSONObject cx = exigirCaixaAberto(r);
        List<JSONObject> baixas = new ArrayList<>();
        Map<Integer, BigDecimal> porForma = new LinkedHashMap<>();
        for (JSONObject p : objetos(itens)) {
            JSONObject c = conta(r, "contas_pagar", p.optInt("cod"));
            BigDecimal resta = restante(c);
            // o PDV envia o valor a pagar com o sinal trocado (PedidoCompletoContasAPagarController deixa as contas a pagar negativas)
            BigDecimal principal = p.isNull("vlr_pagamento") ? resta : dinheiro(num(p, "vlr_pagamento").abs().multiply(BigDecimal.valueOf(resta.signum())));
            if (principal.signum() == 0 || principal.abs().compareTo(resta.abs()) > 0 || principal.signum() != resta.signum()) {
                throw new Falha("Valor a pagar inválido para a conta " + c.getString("documento") + " (restante " + reais(resta) + ").");
            }
            int dre = p.optInt("cod_dre", c.getInt("cod_dre"));
            if (dre == 0) {
                throw new Falha("Informe a classificação DRE da conta " + c.getString("documento") + ".");
            }
            int forma = d.forma(p.optInt("cod_forma_pgto", 1)) == null ? 1 : p.optInt("cod_forma_pgto", 1);
            JSONObject bx = new JSONObject().put("cod", c.getInt("cod")).put("documento", c.getString("documento")).put("principal", principal)
                    .put("juros", dinheiro(num(p, "valor_juros"))).put("multa", dinheiro(num(p, "valor_multa"))).put("desconto", dinheiro(num(p, "valor_desconto")))
                    .put("cod_dre", dre).put("cod_centro_custo", p.optInt("cod_centro_custo", c.getInt("cod_centro_custo"))).put("forma_pgto", forma);
            bx.put("total", principal.add(num(bx, "juros")).add(num(bx, "multa")).subtract(num(bx, "desconto")));
            porForma.merge(forma, num(bx, "total"), BigDecimal::add);
            baixas.add(bx);
        }
        for (Map.Entry<Integer, BigDecimal> e : porForma.entrySet()) {
            BigDecimal saldo = d.saldo(cx.getInt("cod"), e.getKey());
            if (e.getValue().compareTo(saldo) > 0) {
                throw new Falha("Saldo insuficiente em " + d.forma(e.getKey()).getString("nome") + " no caixa (" + reais(saldo) + ") para pagar " + reais(e.getValue()) + ".");
            }
        }
        JSONObject pagamento = d.inserir("pagamentos_cp", new JSONObject().put("cnpj", r.entidade.getString("cnpj")).put("data", agora())
                .put("usuario", r.usuario.getString("nome")).put("contas", new JSONArray()));
        int codP = pagamento.getInt("cod");
        JSONArray pagas = new JSONArray();
        List<String> docs = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject bx : baixas) {
            JSONObject c = d.buscar("contas_pagar", "cod", bx.getInt("cod"));
            c.put("valor_pago", num(c, "valor_pago").add(num(bx, "principal"))).put("valor_juros", num(c, "valor_juros").add(num(bx, "juros")))
                    .put("valor_multa", num(c, "valor_multa").add(num(bx, "multa"))).put("valor_desconto", num(c, "valor_desconto").add(num(bx, "desconto")))
                    .put("cod_dre", bx.getInt("cod_dre")).put("cod_centro_custo", bx.getInt("cod_centro_custo"));
            c.getJSONArray("baixas").put(codP);
            if (restante(c).signum() == 0) {
                c.put("data_baixa", hoje());
            }
            d.lancar(cx.getInt("cod"), bx.getInt("forma_pgto"), num(bx, "total").negate(), c.getInt("cod_tipo"), c.getString("documento"),
                    new JSONObject().put("eh_cliente", c.getBoolean("eh_cliente")).put("cod_pessoa", c.getInt("cod_pessoa"))
                            .put("cliente_fornecedor", d.nomePessoa(c.getBoolean("eh_cliente"), c.getInt("cod_pessoa")))
                            .put("cod_centro_custo", bx.getInt("cod_centro_custo")).put("cod_dre", bx.getInt("cod_dre"))
                            .put("valor_origem", num(bx, "principal")).put("valor_juros", num(bx, "juros")).put("valor_multa", num(bx, "multa"))
                            .put("valor_desconto", num(bx, "desconto")));
            pagamento.getJSONArray("contas").put(bx);
            pagas.put(c.getInt("cod"));
            docs.add(c.getString("documento"));
            total = total.add(num(bx, "total"));
        }
        pagamento.put("total", total);
        d.fita(r.entidade.getString("cnpj"), 7, "Pagamento " + codP + " - " + String.join(", ", docs) + " - " + reais(total));
        return ok("Pagamento realizado com sucesso!").put("pagas", pagas).put("cod_pagamento", codP);
    }

    // ---------- transferências e relatórios ----------

    private JSONObject optionsTransferencias(Req r) {
        JSONObject cx = caixa(r);
        JSONArray ents = new JSONArray();
        for (JSONObject e : entidadesGrupo(r)) {
            JSONArray contas = new JSONArray();
            for (JSONObject c : d.lista("contas")) {
                if (c.getString("cnpj").equals(e.getString("cnpj")) && c.getInt("cod") != cx.getInt("cod")) {
                    contas.put(new JSONObject().put("cod", c.getInt("cod")).put("nome", c.getString("nome")));
                }
            }
            // "nome (cnpj)": o PDV escolhe a entidade logada por esse texto (TransferenciaController.definirEntidadeSelecionada)
            ents.put(new JSONObject().put("entidade", e.getString("nome") + " (" + e.getString("cnpj") + ")").put("cnpj", e.getString("cnpj")).put("contas", contas));
        }
        return ok("").put("entidades", ents).put("forma_pgto", formasCaixa()).put("permissoes", permissoes(r));
    }

    private JSONObject transferir(Req r) {
        JSONObject b = r.corpo;
        JSONObject cx = exigirCaixaAberto(r);
        JSONObject f = d.forma(b.optInt("forma_pgto"));
        if (f == null || !FORMAS_CAIXA.contains(f.getString("tipo"))) {
            throw new Falha("Forma de pagamento inválida.", "Escolha uma das formas de pagamento do caixa.");
        }
        BigDecimal valor = dinheiro(num(b, "valor"));
        if (valor.signum() <= 0) {
            throw new Falha("Valor da transferência inválido.", "Informe um valor maior que zero.");
        }
        String destino = b.optString("entidade_destino", "");
        JSONObject conta = d.buscar("contas", "cod", b.optInt("cod_conta"));
        if (!r.grupo.getJSONArray("entidades").toList().contains(destino) || conta == null || !conta.getString("cnpj").equals(destino)
                || conta.getInt("cod") == cx.getInt("cod")) {
            throw new Falha("Conta de destino inválida.", "A conta escolhida não pertence à entidade de destino.");
        }
        BigDecimal saldo = d.saldo(cx.getInt("cod"), f.getInt("cod"));
        if (saldo.compareTo(valor) < 0) {
            throw new Falha("Saldo insuficiente para a transferência.", "Saldo disponível em " + f.getString("nome") + ": " + reais(saldo));
        }
        String doc = b.optString("documento", "").isBlank() ? "Transferência" : b.getString("documento");
        d.lancar(cx.getInt("cod"), f.getInt("cod"), valor.negate(), 15, doc, new JSONObject().put("eh_cliente", false).put("cliente_fornecedor", conta.getString("nome")));
        d.lancar(conta.getInt("cod"), f.getInt("cod"), valor, 5, doc, new JSONObject().put("eh_cliente", false).put("cliente_fornecedor", cx.getString("nome")));
        d.fita(r.entidade.getString("cnpj"), 9, "Transferência de " + reais(valor) + " em " + f.getString("nome") + " para " + conta.getString("nome")
                + " (" + d.buscar("entidades", "cnpj", destino).getString("nome") + ") - " + doc);
        return ok("Transferência realizada com sucesso!").put("info_adicional", "");
    }

    private JSONObject relatorioMovimentacoes(Req r) {
        JSONObject cx = caixa(r);
        int tipoMov = r.i("tipo_mov", -1), codPessoa = r.i("cod_cliente"), forma = r.i("forma_pgto"), centro = r.i("cod_centro_custo");
        boolean ehCliente = r.b("eh_cliente");
        String doc = normalizar(r.p("documento"));
        JSONArray arr = new JSONArray();
        for (JSONObject m : d.lista("movimentos")) {
            boolean ok = m.getInt("conta") == cx.getInt("cod") && (tipoMov <= 0 || m.getInt("tipo_mov") == tipoMov)
                    && (codPessoa == 0 || (m.getBoolean("eh_cliente") == ehCliente && m.getInt("cod_pessoa") == codPessoa))
                    && (forma == 0 || m.getInt("forma_pgto") == forma) && (centro == 0 || m.getInt("cod_centro_custo") == centro)
                    && (doc.isEmpty() || normalizar(m.getString("documento")).contains(doc)) && noPeriodo(m.getString("data"), r.p("data_inicio"), r.p("data_fim"));
            if (!ok) {
                continue;
            }
            BigDecimal valor = num(m, "valor").abs();
            arr.put(new JSONObject().put("tipo", (m.getInt("tipo") == 1 ? "Receita - " : "Despesa - ") + tipoMovNome(m.getInt("tipo_mov")))
                    .put("cliente_fornecedor", m.getString("cliente_fornecedor")).put("documento", m.getString("documento"))
                    .put("centro_custo", d.nomeLookup("centros_custo", m.getInt("cod_centro_custo")))
                    .put("dre", d.nomeLookup(m.getInt("tipo") == 1 ? "dre_receitas" : "dre_despesas", m.getInt("cod_dre")))
                    .put("forma_pgto", d.forma(m.getInt("forma_pgto")).getString("nome")).put("data", m.getString("data"))
                    .put("valor_origem", m.has("valor_origem") ? num(m, "valor_origem") : valor).put("valor_desconto", num(m, "valor_desconto"))
                    .put("valor_juros", num(m, "valor_juros")).put("valor_multa", num(m, "valor_multa")).put("valor", valor));
        }
        return ok(arr.length() == 0 ? "Nenhum resultado encontrado na pesquisa!" : "").put("relatorio", arr);
    }

    private JSONArray listaSaldos(Map<Integer, BigDecimal> saldos) {
        return d.blocoSaldos(saldos).getJSONArray("dados");
    }

    /** Totais do dia para a fita (abertura, movimentações e fechamento); null se não houve caixa no dia. */
    private JSONObject totaisDia(JSONObject cx, String data) {
        int cod = cx.getInt("cod");
        JSONObject abriu = null, fechou = null;
        for (JSONObject s : d.lista("sessoes")) {
            if (s.getInt("cod_caixa") == cod && s.getString("abertura").startsWith(data) && abriu == null) {
                abriu = s;
            }
            if (s.getInt("cod_caixa") == cod && s.getString("fechamento").startsWith(data) && !data.isEmpty()) {
                fechou = s;
            }
        }
        Map<String, Object[]> grupos = new LinkedHashMap<>();
        for (JSONObject m : d.lista("movimentos")) {
            if (m.getInt("conta") == cod && m.getString("data").startsWith(data)) {
                String tipo = (m.getInt("tipo") == 1 ? "Receita - " : "Despesa - ") + tipoMovNome(m.getInt("tipo_mov"));
                String forma = d.forma(m.getInt("forma_pgto")).getString("nome");
                Object[] g = grupos.computeIfAbsent(forma + "|" + tipo, k -> new Object[]{forma, tipo, BigDecimal.ZERO});
                g[2] = ((BigDecimal) g[2]).add(num(m, "valor"));
            }
        }
        if (abriu == null && fechou == null && grupos.isEmpty()) {
            return null;
        }
        JSONArray movs = new JSONArray();
        for (Object[] g : grupos.values()) {
            movs.put(new JSONObject().put("forma_pgto", g[0]).put("tipo_mov", g[1]).put("valor", dinheiro((BigDecimal) g[2])));
        }
        return new JSONObject().put("abertura", abriu == null ? new JSONArray() : listaSaldos(d.saldos(cod, 0, abriu.getInt("mov_ini"), true)))
                .put("movimetacoes", movs)
                .put("fechamento", fechou == null ? new JSONArray() : listaSaldos(d.saldos(cod, 0, fechou.getInt("mov_fim"), true)));
    }

    private JSONArray eventosFita(String cnpj, int codTipo, String ini, String fim) {
        JSONArray arr = new JSONArray();
        for (JSONObject e : d.lista("fita")) {
            if (e.getString("cnpj").equals(cnpj) && (codTipo == 0 || e.getInt("cod_tipo") == codTipo) && noPeriodo(e.getString("data_hora"), ini, fim)) {
                arr.put(new JSONObject().put("tipo", d.nomeLookup("fita_tipos", e.getInt("cod_tipo")))
                        .put("info_adicional", e.getString("info_adicional")).put("data_hora", e.getString("data_hora")));
            }
        }
        return arr;
    }

    private JSONObject fitaCaixa(Req r) throws Exception {
        JSONObject cx = caixa(r);
        String cnpj = r.entidade.getString("cnpj");
        int tipo = r.i("tipo");
        if (tipo == 1) {
            JSONArray fita = eventosFita(cnpj, r.i("cod_tipo"), r.p("data_inicio"), r.p("data_fim"));
            return new JSONObject().put("sucesso", fita.length() > 0)
                    .put("mensagem", fita.length() > 0 ? "" : "Nenhuma movimentação encontrada no período.").put("fita", fita);
        }
        String data = dataIso(r.p("data"));
        if (tipo != 2 && tipo != 3) {
            throw new Falha("Tipo de relatório inválido.");
        }
        if (data.isEmpty()) {
            throw new Falha("Informe a data.");
        }
        JSONObject totais = totaisDia(cx, data);
        JSONArray eventos = eventosFita(cnpj, 0, data, data);
        if (totais == null && eventos.length() == 0) {
            return new JSONObject().put("sucesso", false).put("mensagem", "Nenhuma movimentação de caixa em " + data + ".")
                    .put("fita", new JSONArray()).put("totais", new JSONObject().put("abertura", new JSONArray())
                            .put("movimetacoes", new JSONArray()).put("fechamento", new JSONArray()));
        }
        if (totais == null) {
            totais = new JSONObject().put("abertura", new JSONArray()).put("movimetacoes", new JSONArray()).put("fechamento", new JSONArray());
        }
        if (tipo == 3) {
            return ok("").put("totais", totais);
        }
        return ok("").put("fita", Documentos.bytes(Documentos.fita(d, r.entidade, data, eventos, totais)));
    }

    private JSONObject exportarProdutos(Req r) {
        Set<Integer> categorias = codigos(r.p("cod_categorias"));
        boolean positivo = r.b("estoque_positivo");
        JSONArray arr = new JSONArray();
        for (JSONObject p : d.lista("produtos")) {
            if ((categorias.isEmpty() || categorias.contains(p.optInt("cod_categoria"))) && (!positivo || num(p, "qtd_estoque").signum() > 0)) {
                arr.put(produtoSaida(p).put("categoria", d.nomeLookup("categorias", p.optInt("cod_categoria"))));
            }
        }
        return ok(arr.length() + " produto(s).").put("produtos", arr);
    }

    // ---------- serviços (rotina automática) ----------

    private JSONObject pedidoServico(Req r) {
        JSONObject b = r.corpo;
        JSONObject cliente = cliente(b.optInt("cod_cliente"));
        JSONArray servicos = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject s : objetos(b.optJSONArray("servicos"))) {
            JSONObject svc = d.buscar("servicos", "cod", s.optInt("cod_servico", s.optInt("cod")));
            if (svc == null) {
                throw new Falha("Serviço " + s.optInt("cod_servico", s.optInt("cod")) + " não encontrado.");
            }
            BigDecimal qtd = num(s, "quantidade").signum() > 0 ? num(s, "quantidade") : BigDecimal.ONE;
            BigDecimal unit = s.has("valor_unidade") ? num(s, "valor_unidade") : num(svc, "valor");
            BigDecimal bruto = dinheiro(unit.multiply(qtd)), desc = dinheiro(num(s, "valor_desconto"));
            servicos.put(new JSONObject().put("cod_servico", svc.getInt("cod")).put("servico", svc.getString("nome")).put("quantidade", qtd.stripTrailingZeros().toPlainString())
                    .put("unidade_medida", svc.getString("unidade_medida")).put("valor_unidade", unit).put("valor_servico", bruto)
                    .put("valor_desconto", desc).put("valor_total", bruto.subtract(desc)));
            total = total.add(bruto.subtract(desc));
        }
        if (servicos.length() == 0 || total.signum() <= 0) {
            throw new Falha("Informe os serviços do pedido.");
        }
        JSONObject f = d.forma(b.optInt("cod_forma_pgto", 7));
        if (f == null || !FORMAS_PRAZO.contains(f.getString("tipo"))) {
            throw new Falha("Forma de pagamento do pedido de serviço deve ser a prazo.");
        }
        JSONObject ped = novoPedido(r, 2);
        int cod = ped.getInt("cod");
        int n = Math.max(1, b.optInt("qtd_parcelas", 1));
        String primeiro = dataIso(b.optString("data_vencimento")).isEmpty() ? LocalDate.now(Dados.FUSO).plusDays(30).toString() : dataIso(b.optString("data_vencimento"));
        JSONArray pags = new JSONArray();
        BigDecimal parcela = total.divide(BigDecimal.valueOf(n), 2, RoundingMode.DOWN);
        for (int i = 0; i < n; i++) {
            BigDecimal v = i == n - 1 ? total.subtract(parcela.multiply(BigDecimal.valueOf(n - 1))) : parcela;
            String venc = LocalDate.parse(primeiro).plusMonths(i).toString();
            novaConta("contas_receber", ped.getString("cnpj"), true, cliente.getInt("cod"), 2, cod + "-" + (i + 1) + "/" + n, f.getInt("cod"), venc, v, cod, "");
            pags.put(new JSONObject().put("cod_forma_pgto", f.getInt("cod")).put("forma_pgto", f.getString("nome")).put("valor", v).put("data", venc)
                    .put("bandeira", "").put("qtd_parcelas", 1).put("tef", false).put("tef_pix", new JSONObject()).put("tef_cartao", new JSONObject()));
        }
        ped.put("cod_status", 22).put("cod_cliente", cliente.getInt("cod")).put("nome_cliente", cliente.getString("nome"))
                .put("cpf_cnpj", cliente.getString("cpf_cnpj")).put("valor_total", total).put("servicos", servicos).put("pagamentos", pags);
        return ok("Pedido de serviço " + cod + " registrado.").put("cod_pedido", cod);
    }

    private JSONObject notaServico(Req r) {
        JSONObject ped = pedido(r, r.corpo.optInt("cod_pedido"));
        if (ped.getInt("tipo") != 2 || ped.getInt("cod_status") != 22) {
            throw new Falha("O pedido " + ped.getInt("cod") + " não é um pedido de serviço finalizado.");
        }
        JSONObject nota = ped.optJSONObject("nota");
        if (nota != null && nota.getString("status").equals("AUTORIZADA")) {
            throw new Falha("O pedido já tem NFS-e autorizada.");
        }
        JSONObject numeracao = d.db.getJSONObject("numeracao");
        int numero = numeracao.getInt("nfse") + 1;
        numeracao.put("nfse", numero);
        ped.put("nota", new JSONObject().put("modelo", "NFS-e").put("cod_tipo_emissao", 2).put("status", "AUTORIZADA")
                .put("mensagem", "NFS-e autorizada").put("numero", numero).put("serie", 1).put("chave", "")
                .put("protocolo", LocalDateTime.now(Dados.FUSO).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))).put("data", agora()));
        return ok("NFS-e autorizada: nº " + numero).put("numero", numero);
    }
}
