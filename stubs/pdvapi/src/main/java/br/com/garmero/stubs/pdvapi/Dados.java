package br.com.garmero.stubs.pdvapi;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dados em memória do stand-in (carregados do seed.json) e as contas feitas
 * sobre eles: saldos das contas, status das contas a receber/pagar, lookups.
 */
final class Dados {

    static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATA_RELATIVA = Pattern.compile("@([+-]?\\d+)(.*)");
    private static final Locale BR = new Locale("pt", "BR");

    final JSONObject db;

    Dados(JSONObject seed) {
        this.db = seed;
        resolverDatas(db);
        for (JSONObject s : lista("sessoes")) {
            s.put("mov_ini", movimentoAte(s.getString("abertura")));
            s.put("mov_fim", s.getString("fechamento").isEmpty() ? 0 : movimentoAte(s.getString("fechamento")));
        }
    }

    static JSONObject carregarSeed() throws IOException {
        try (InputStream in = Dados.class.getResourceAsStream("/seed.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // Troca "@N" / "@N hh:mm:ss" por hoje + N dias.
    private static void resolverDatas(Object o) {
        if (o instanceof JSONObject) {
            JSONObject obj = (JSONObject) o;
            for (String k : obj.keySet()) {
                Object v = obj.get(k);
                if (v instanceof String) {
                    obj.put(k, dataRelativa((String) v));
                } else {
                    resolverDatas(v);
                }
            }
        } else if (o instanceof JSONArray) {
            JSONArray arr = (JSONArray) o;
            for (int i = 0; i < arr.length(); i++) {
                Object v = arr.get(i);
                if (v instanceof String) {
                    arr.put(i, dataRelativa((String) v));
                } else {
                    resolverDatas(v);
                }
            }
        }
    }

    private static String dataRelativa(String s) {
        Matcher m = DATA_RELATIVA.matcher(s);
        return m.matches() ? LocalDate.now(FUSO).plusDays(Long.parseLong(m.group(1))) + m.group(2) : s;
    }

    // ---------- utilitários ----------

    /** Horário de Brasília, o do servidor real e o do CapturaDados do PDV. */
    static final ZoneId FUSO = ZoneId.of("GMT-03:00");

    static String hoje() {
        return LocalDate.now(FUSO).toString();
    }

    static String agora() {
        return LocalDateTime.now(FUSO).format(DATA_HORA);
    }

    static BigDecimal dinheiro(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    static BigDecimal num(JSONObject o, String k) {
        try {
            return o.optBigDecimal(k, BigDecimal.ZERO);
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    static String reais(BigDecimal v) {
        return "R$ " + String.format(BR, "%,.2f", v);
    }

    static String digitos(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static String normalizar(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** Elementos de uma coleção do banco como objetos. */
    Iterable<JSONObject> lista(String colecao) {
        return objetos(db.getJSONArray(colecao));
    }

    static Iterable<JSONObject> objetos(JSONArray arr) {
        java.util.List<JSONObject> l = new java.util.ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                l.add(arr.getJSONObject(i));
            }
        }
        return l;
    }

    JSONObject buscar(String colecao, String chave, Object valor) {
        for (JSONObject o : lista(colecao)) {
            if (String.valueOf(o.opt(chave)).equals(String.valueOf(valor))) {
                return o;
            }
        }
        return null;
    }

    int proximoCod(String colecao) {
        int max = 0;
        for (JSONObject o : lista(colecao)) {
            max = Math.max(max, o.optInt("cod", 0));
        }
        return max + 1;
    }

    JSONObject inserir(String colecao, JSONObject o) {
        o.put("cod", proximoCod(colecao));
        db.getJSONArray(colecao).put(o);
        return o;
    }

    String nomeLookup(String lista, int cod) {
        JSONObject o = buscar(lista, "cod", cod);
        return o == null ? "" : o.optString("nome", "");
    }

    JSONObject forma(int cod) {
        return buscar("formas_pgto", "cod", cod);
    }

    String cidadeNome(String cod) {
        JSONObject c = db.getJSONObject("cidades").optJSONObject(cod);
        return c == null ? "" : c.getString("municipio");
    }

    // ---------- caixa, razão e saldos ----------

    JSONObject caixaDe(String cnpj) {
        for (JSONObject c : lista("contas")) {
            if (c.optBoolean("caixa") && c.getString("cnpj").equals(cnpj)) {
                return c;
            }
        }
        return null;
    }

    JSONObject sessaoAtual(int codCaixa) {
        JSONObject atual = null;
        for (JSONObject s : lista("sessoes")) {
            if (s.getInt("cod_caixa") == codCaixa) {
                atual = s;
            }
        }
        return atual;
    }

    int ultimoMovimento() {
        return proximoCod("movimentos") - 1;
    }

    private int movimentoAte(String dataHora) {
        int ate = 0;
        for (JSONObject m : lista("movimentos")) {
            if (m.getString("data").compareTo(dataHora) <= 0) {
                ate = Math.max(ate, m.getInt("cod"));
            }
        }
        return ate;
    }

    /** Saldo por forma de pagamento da conta, com os movimentos de código em (de, ate]. */
    Map<Integer, BigDecimal> saldos(int conta, int de, int ate, boolean comInicial) {
        Map<Integer, BigDecimal> s = new LinkedHashMap<>();
        if (comInicial) {
            JSONObject c = buscar("contas", "cod", conta);
            for (JSONObject i : objetos(c.optJSONArray("saldos"))) {
                s.merge(i.getInt("forma_pgto"), num(i, "valor"), BigDecimal::add);
            }
        }
        for (JSONObject m : lista("movimentos")) {
            int cod = m.getInt("cod");
            if (m.getInt("conta") == conta && cod > de && cod <= ate) {
                s.merge(m.getInt("forma_pgto"), num(m, "valor"), BigDecimal::add);
            }
        }
        return s;
    }

    BigDecimal saldo(int conta, int forma) {
        return saldos(conta, 0, Integer.MAX_VALUE, true).getOrDefault(forma, BigDecimal.ZERO);
    }

    /** Bloco {total, dados:[{forma_pgto, valor}]} das telas de saldos. */
    JSONObject blocoSaldos(Map<Integer, BigDecimal> s) {
        JSONArray dados = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<Integer, BigDecimal> e : s.entrySet()) {
            if (e.getValue().signum() != 0) {
                JSONObject f = forma(e.getKey());
                dados.put(new JSONObject().put("forma_pgto", f == null ? "" : f.getString("nome")).put("valor", dinheiro(e.getValue())));
                total = total.add(e.getValue());
            }
        }
        return new JSONObject().put("total", dinheiro(total)).put("dados", dados);
    }

    /** Lança um movimento (valor com sinal: entrada positiva) no razão. */
    JSONObject lancar(int conta, int forma, BigDecimal valor, int tipoMov, String documento, JSONObject origem) {
        JSONObject m = new JSONObject()
                .put("conta", conta).put("data", agora()).put("forma_pgto", forma).put("valor", dinheiro(valor))
                .put("tipo", valor.signum() < 0 ? 2 : 1).put("tipo_mov", tipoMov).put("documento", documento)
                .put("eh_cliente", true).put("cod_pessoa", 0).put("cliente_fornecedor", "")
                .put("cod_centro_custo", 0).put("cod_dre", 0).put("cod_pedido", 0);
        if (origem != null) {
            for (String k : origem.keySet()) {
                m.put(k, origem.get(k));
            }
        }
        return inserir("movimentos", m);
    }

    void fita(String cnpj, int codTipo, String info) {
        inserir("fita", new JSONObject().put("cnpj", cnpj).put("cod_tipo", codTipo).put("data_hora", agora()).put("info_adicional", info));
    }

    // ---------- contas a receber / pagar ----------

    static BigDecimal restante(JSONObject conta) {
        return conta.optBoolean("cancelada") ? BigDecimal.ZERO : dinheiro(num(conta, "valor").subtract(num(conta, "valor_pago")));
    }

    /** 1 em aberto, 2 parcial, 3 quitada, 4 vencida, 5 cancelada. */
    static int status(JSONObject conta) {
        if (conta.optBoolean("cancelada")) {
            return 5;
        }
        if (restante(conta).signum() <= 0) {
            return 3;
        }
        if (conta.getString("data_vencimento").compareTo(hoje()) < 0) {
            return 4;
        }
        return num(conta, "valor_pago").signum() != 0 ? 2 : 1;
    }

    String nomePessoa(boolean ehCliente, int cod) {
        if (cod == 0) {
            return "Consumidor";
        }
        JSONObject p = buscar(ehCliente ? "clientes" : "fornecedores", "cod", cod);
        return p == null ? "" : p.getString("nome");
    }
}
