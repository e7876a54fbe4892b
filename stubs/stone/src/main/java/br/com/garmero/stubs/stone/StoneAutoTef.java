package br.com.garmero.stubs.stone;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in do serviço local Stone AutoTEF e do pinpad ligado a ele: o programa
 * que o PDV chama por ComunicacaoPinpad/HttpTEF em http://localhost:8000/api/&lt;função&gt;
 * (POST com JSON). Escuta só em 127.0.0.1 e guarda as transações em memória
 * (perdidas ao parar). O PDV lê o código HTTP (200 = sucesso) e o corpo JSON.
 * <ul>
 * <li>{@code POST /api/Activate} {stoneCode, connectionName, partnerName, PinpadMainLabel}:
 * 200 {started, stoneCode, connectionName, partnerName, PinpadMainLabel} quando o stoneCode
 * vem preenchido; senão 400 {message, Message}.</li>
 * <li>{@code POST /api/Pay} {amount, captureTransaction, installment{number, type}, accountType, hasAlcoholicDrink}:
 * aprovada, 200 {amount (o recebido), acquirerTransactionKey, transactionDateTime (yyyy-MM-dd HH:mm:ss),
 * authorizationCode, brandName, maskedPrimaryAccountNumber, cardholderName, accountType, installment,
 * customerReceipt, merchantReceipt}; negada, 402 {message, Message, amount}; amount ausente ou
 * &lt;= 0, 400 {message, Message}.</li>
 * <li>{@code POST /api/cancel} {acquirerTransactionKey, amount}: 200 {message, acquirerTransactionKey, amount}
 * quando acha a transação aprovada e ainda não cancelada, com amount ausente ou igual ao dela;
 * 404 se não acha; 400 se já cancelada ou com outro valor.</li>
 * </ul>
 * Regra de aprovação (depende só do pedido): o pagamento é NEGADO quando os centavos do
 * amount são 99 (ex.: 10.99 ou 0.99, "saldo insuficiente"); qualquer outro amount &gt; 0 é aprovado.
 * <p>
 * Uso: {@code StoneAutoTef [--porta 8000]}. Em teste: {@code HttpServer s = StoneAutoTef.iniciar(porta)}
 * e, no fim, {@code s.stop(0)}; {@link #transacoes()} mostra o que o pinpad recebeu.
 */
public final class StoneAutoTef {

    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter CHAVE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final BigDecimal CENTAVOS_NEGADOS = new BigDecimal("0.99");

    /** Transações do Pay (aprovadas, negadas e canceladas) pela acquirerTransactionKey. */
    private static final Map<String, JSONObject> TRANSACOES = new LinkedHashMap<>();
    private static int sequencia = 0;

    private StoneAutoTef() {
    }

    public static void main(String[] args) throws Exception {
        int porta = 8000;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--porta") && i + 1 < args.length && args[i + 1].matches("\\d+")) {
                porta = Integer.parseInt(args[++i]);
            } else {
                System.err.println("Uso: StoneAutoTef [--porta 8000]");
                System.exit(2);
            }
        }
        iniciar(porta);
        System.out.println("Stone AutoTEF (stand-in) em http://127.0.0.1:" + porta + "/api/ (Activate, Pay, cancel)");
    }

    /**
     * Inicia o stand-in em 127.0.0.1:porta, com a memória de transações vazia.
     *
     * @param porta porta TCP (o PDV chama a 8000)
     * @return o servidor iniciado; pare com {@code stop(0)}
     * @throws IOException se a porta estiver ocupada
     */
    public static HttpServer iniciar(int porta) throws IOException {
        synchronized (TRANSACOES) {
            TRANSACOES.clear();
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/api/", StoneAutoTef::atender);
        servidor.start();
        return servidor;
    }

    /**
     * Cópia das transações recebidas no Pay, na ordem: o corpo recebido em "pedido" e
     * "status" (aprovada, negada ou cancelada), além dos campos da resposta.
     *
     * @return lista de transações
     */
    public static List<JSONObject> transacoes() {
        synchronized (TRANSACOES) {
            List<JSONObject> lista = new ArrayList<>();
            for (JSONObject t : TRANSACOES.values()) {
                lista.add(new JSONObject(t.toString()));
            }
            return lista;
        }
    }

    private static void atender(HttpExchange troca) throws IOException {
        int codigo;
        JSONObject resposta;
        try {
            String funcao = troca.getRequestURI().getPath().substring("/api/".length());
            String texto = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Stone AutoTEF <- " + troca.getRequestMethod() + " " + funcao + " " + texto);
            if (!troca.getRequestMethod().equals("POST")) {
                codigo = 405;
                resposta = erro("Método não permitido: use POST.");
            } else {
                JSONObject pedido = texto.isBlank() ? new JSONObject() : new JSONObject(texto);
                synchronized (TRANSACOES) {
                    if (funcao.equalsIgnoreCase("Activate")) {
                        resposta = ativar(pedido);
                    } else if (funcao.equalsIgnoreCase("Pay")) {
                        resposta = pagar(pedido);
                    } else if (funcao.equalsIgnoreCase("cancel")) {
                        resposta = cancelar(pedido);
                    } else {
                        resposta = erro("Função não encontrada: " + funcao).put("code", 404);
                    }
                }
                codigo = resposta.optInt("code", 200);
                resposta.remove("code");
            }
        } catch (JSONException e) {
            codigo = 400;
            resposta = erro("JSON inválido: " + e.getMessage());
        }
        System.out.println("Stone AutoTEF -> " + codigo + " " + resposta);
        byte[] corpo = resposta.toString().getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    // Ativa o pinpad com o stoneCode.
    private static JSONObject ativar(JSONObject pedido) {
        String stoneCode = pedido.optString("stoneCode").trim();
        if (stoneCode.isEmpty()) {
            return erro("StoneCode não informado. Não foi possível ativar o pinpad.").put("code", 400);
        }
        return new JSONObject()
                .put("started", LocalDateTime.now().format(DATA_HORA))
                .put("stoneCode", stoneCode)
                .put("connectionName", pedido.optString("connectionName"))
                .put("partnerName", pedido.optString("partnerName"))
                .put("PinpadMainLabel", pedido.optString("PinpadMainLabel"));
    }

    // Passa o cartão no pinpad: aprova ou nega pelo amount.
    private static JSONObject pagar(JSONObject pedido) {
        BigDecimal valor = pedido.optBigDecimal("amount", null);
        if (valor == null || valor.signum() <= 0) {
            return erro("Valor da transação inválido.").put("code", 400);
        }
        JSONObject parcelamento = pedido.optJSONObject("installment", new JSONObject());
        int parcelas = Math.max(1, parcelamento.optInt("number", 1));
        String tipoConta = pedido.optString("accountType", "undefined");
        boolean debito = tipoConta.equalsIgnoreCase("debit");
        LocalDateTime agora = LocalDateTime.now();
        sequencia++;
        String chave = agora.format(CHAVE) + String.format("%06d", sequencia);

        JSONObject transacao = new JSONObject().put("pedido", new JSONObject(pedido.toString())).put("amount", valor);
        TRANSACOES.put(chave, transacao);
        if (valor.remainder(BigDecimal.ONE).compareTo(CENTAVOS_NEGADOS) == 0) {
            transacao.put("status", "negada");
            return erro("Transação negada pelo emissor: saldo insuficiente.").put("amount", valor).put("code", 402);
        }

        transacao.put("status", "aprovada")
                .put("acquirerTransactionKey", chave)
                .put("transactionDateTime", agora.format(DATA_HORA))
                .put("authorizationCode", String.format("%06d", 100000 + sequencia))
                .put("brandName", debito ? "MAESTRO" : "MASTERCARD")
                .put("maskedPrimaryAccountNumber", "516292******1234")
                .put("cardholderName", "CLIENTE TESTE")
                .put("accountType", debito ? "debit" : "credit")
                .put("installment", new JSONObject().put("number", parcelas).put("type", parcelamento.optInt("type", 1)));
        transacao.put("customerReceipt", comprovante(transacao, "VIA CLIENTE"));
        transacao.put("merchantReceipt", comprovante(transacao, "VIA ESTABELECIMENTO"));

        JSONObject resposta = new JSONObject(transacao.toString());
        resposta.remove("pedido");
        resposta.remove("status");
        return resposta;
    }

    // Cancela uma transação aprovada pela acquirerTransactionKey.
    private static JSONObject cancelar(JSONObject pedido) {
        String chave = pedido.optString("acquirerTransactionKey").trim();
        JSONObject transacao = TRANSACOES.get(chave);
        if (transacao == null || transacao.getString("status").equals("negada")) {
            return erro("Transação não encontrada: " + chave).put("code", 404);
        }
        if (transacao.getString("status").equals("cancelada")) {
            return erro("Transação já cancelada: " + chave).put("code", 400);
        }
        BigDecimal valor = pedido.optBigDecimal("amount", null);
        BigDecimal valorTransacao = transacao.getBigDecimal("amount");
        if (valor != null && valor.compareTo(valorTransacao) != 0) {
            return erro("Valor do cancelamento (" + valor + ") difere do valor da transação (" + valorTransacao + ").").put("code", 400);
        }
        transacao.put("status", "cancelada");
        return new JSONObject()
                .put("message", "Transação cancelada.")
                .put("acquirerTransactionKey", chave)
                .put("amount", valorTransacao)
                .put("canceledDateTime", LocalDateTime.now().format(DATA_HORA));
    }

    private static String comprovante(JSONObject t, String via) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setDecimalSeparator(',');
        simbolos.setGroupingSeparator('.');
        String valor = new DecimalFormat("#,##0.00", simbolos).format(t.getBigDecimal("amount"));
        int parcelas = t.getJSONObject("installment").getInt("number");
        String modalidade = t.getString("accountType").equals("debit") ? "DEBITO A VISTA"
                : (parcelas > 1 ? "CREDITO PARCELADO EM " + parcelas + "X" : "CREDITO A VISTA");
        return "STONE\n"
                + via + "\n"
                + t.getString("brandName") + "  " + t.getString("maskedPrimaryAccountNumber") + "\n"
                + modalidade + "\n"
                + "VALOR: R$ " + valor + "\n"
                + t.getString("transactionDateTime") + "\n"
                + "ATK: " + t.getString("acquirerTransactionKey") + "\n"
                + "AUT: " + t.getString("authorizationCode") + "\n"
                + "TRANSACAO APROVADA";
    }

    // Corpo de erro: o PDV lê "message" (e "Message" em produção).
    private static JSONObject erro(String mensagem) {
        return new JSONObject().put("message", mensagem).put("Message", mensagem);
    }
}
