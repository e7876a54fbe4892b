/*
 * STAND-IN for the SiTef client library (CliSiTef, Software Express) and the pinpad device behind it.
 * The real library is proprietary and served by no registry; this class has only the members
 * that Garmero PDV calls (AutoTEF/sitef/*), so that the project builds and its SiTef code runs here.
 *
 * startTransaction drives the listener (clisitefEvent) synchronously, as the real library does:
 * messages (commands 3, 11, 22), menus (4 title + 21 options), fields (30 text, 34 amount) and
 * the result fields (command 0). Functions:
 *  - 2 debit, 3 credit: menu "1:Magnetico/Chip;2:Digitado;" (2 asks the card number, field 512),
 *    card and password on the pinpad, then the authorizer's answer.
 *  - 122 PIX: the QR code is shown on the pinpad ({DevolveStringQRCode=0}), then the answer.
 *  - 210 credit, 211 debit, 123 PIX cancellation: amount (34/146), date DDMMAAAA (30/515) and
 *    NSU (30/516; the NSU host or its last digits, at least 6) of the original transaction.
 *  - 113 reprint: date (515) and NSU (516); sends the receipts of that transaction again.
 *  - 121 trace: sends it; any other function: -3.
 * Approval rule (depends only on the data given): a payment is REFUSED when the cents of the
 * amount are 99 (e.g. "10,99"): the authorizer answers 51 (insufficient funds) and startTransaction
 * returns 51 (> 0 = refused by the authorizer). Any other amount > 0 is approved: result fields
 * 121/122 (customer/merchant receipt), 133 (NSU SiTef), 134 (NSU host), 135 (authorization code),
 * 136 (card BIN, first 6 digits), 156 (brand: MASTERCARD credit, MAESTRO debit, PIX) and 0 is returned.
 * A cancellation is refused (-40, message "Transacao nao encontrada na log" or "Estorno invalido")
 * when no confirmed, not yet cancelled transaction of that kind has that date and NSU, or when the
 * amount differs from its amount. Amount not given: -10; not a number or <= 0: -20. The listener
 * returning non-zero (operator abort): -2. Not configured: -1.
 * Approved transactions stay pending until finishTransaction confirms them (a confirmed cancellation
 * cancels its original) or undoes them. Transactions are kept in memory only (shared by the instances
 * of this process).
 */
package br.com.softwareexpress.sitef;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class CliSiTef {

    private static final BigDecimal CENTAVOS_NEGADOS = new BigDecimal("0.99");
    private static final int NEGADA_SALDO_INSUFICIENTE = 51;
    private static final String BIN = "516292";
    private static final String FINAL_CARTAO = "1234";

    /** Transactions of this process, of every instance (the PDV makes a new CliSiTef at each pinpad start). */
    private static final List<Transacao> TRANSACOES = new ArrayList<>();
    private static int sequencia = 0;

    /** The pinpad attached to this SiTef client. */
    public final Pinpad pinpad = new Pinpad();

    private final ICliSiTefListener listener;
    private boolean configurado;

    public CliSiTef(ICliSiTefListener listener) {
        this.listener = listener;
    }

    /** 0 = configured; 1 = address not resolved (empty SiTef address). */
    public int configure(String endereco, String codigoLoja, String numeroTerminal, String parametrosAdicionais) {
        configurado = endereco != null && !endereco.isBlank();
        return configurado ? 0 : 1;
    }

    /**
     * Runs the function, calling the listener until its end.
     *
     * @return 0 done/approved; &gt; 0 refused by the authorizer; &lt; 0 error (see the top comment)
     */
    public int startTransaction(int functionId, String valor, String cupomFiscal, String dataFiscal,
            String horaFiscal, String operador, String paramAdic) {
        if (!configurado) {
            return -1;
        }
        try {
            synchronized (TRANSACOES) {
                switch (functionId) {
                    case 2:
                    case 3:
                    case 122:
                        return pagar(functionId, valor, cupomFiscal, dataFiscal, horaFiscal);
                    case 210:
                    case 211:
                    case 123:
                        return cancelar(functionId, cupomFiscal, dataFiscal, horaFiscal);
                    case 113:
                        return reimprimir();
                    case 121:
                        evento(3, -1, "Enviando trace ao SiTef...");
                        evento(11, -1, "");
                        return 0;
                    default:
                        return -3;
                }
            }
        } catch (Abortada e) {
            return -2;
        }
    }

    /** Confirms (true) or undoes (false) the pending transactions. */
    public int finishTransaction(boolean confirma) {
        return finalizar(confirma, null, null, null);
    }

    /** Confirms or undoes the pending transactions of that fiscal document (cupom, data, hora). */
    public int finishTransaction(boolean confirma, String cupom, String data, String hora) {
        return finalizar(confirma, cupom, data, hora);
    }

    ICliSiTefListener getListener() {
        return listener;
    }

    // Pagamento (2 débito, 3 crédito, 122 PIX).
    private int pagar(int funcao, String valor, String cupom, String data, String hora) {
        if (valor == null || valor.isBlank()) {
            return -10;
        }
        BigDecimal quantia = lerValor(valor);
        if (quantia == null || quantia.signum() <= 0) {
            return -20;
        }
        String bin = funcao == 122 ? "" : BIN;
        String finalCartao = funcao == 122 ? "" : FINAL_CARTAO;
        if (funcao == 122) {
            evento(3, -1, "Solicite a leitura do QR Code no pinpad utilizando o Smartphone");
            evento(3, -1, "Aguardando o pagamento PIX...");
        } else {
            evento(4, -1, "Selecione a forma de leitura do cartao");
            String leitura = evento(21, -1, "1:Magnetico/Chip;2:Digitado;");
            if (leitura.equals("2")) {
                String numero = evento(30, 512, 13, 19, "Forneca o numero do cartao").replaceAll("[^0-9]", "");
                if (numero.length() < 13 || numero.length() > 19) {
                    evento(22, -1, "Numero do cartao invalido");
                    return -41;
                }
                bin = numero.substring(0, 6);
                finalCartao = numero.substring(numero.length() - 4);
            } else if (leitura.equals("1")) {
                evento(3, -1, "Insira ou passe o cartao");
                evento(3, -1, "Digite a senha no pinpad");
            } else {
                evento(22, -1, "Opcao invalida");
                return -41;
            }
        }
        evento(3, -1, "Aguarde, em processamento...");
        if (quantia.remainder(BigDecimal.ONE).compareTo(CENTAVOS_NEGADOS) == 0) {
            evento(22, -1, "Transacao negada\nSaldo insuficiente (" + NEGADA_SALDO_INSUFICIENTE + ")");
            evento(11, -1, "");
            return NEGADA_SALDO_INSUFICIENTE;
        }

        Transacao t = novaTransacao(funcao, quantia, cupom, data, hora);
        t.bin = bin;
        t.finalCartao = finalCartao;
        t.bandeira = funcao == 122 ? "PIX" : (funcao == 3 ? "MASTERCARD" : "MAESTRO");
        return concluir(t, funcao == 122 ? "PIX" : (funcao == 3 ? "CREDITO A VISTA" : "DEBITO A VISTA"), "Transacao aprovada");
    }

    // Comprovantes e resultado da transação aprovada, que fica na log do terminal.
    private int concluir(Transacao t, String tipo, String aviso) {
        t.viaCliente = comprovante(t, "VIA CLIENTE", tipo);
        t.viaEstabelecimento = comprovante(t, "VIA ESTABELECIMENTO", tipo);
        enviarResultado(t);
        evento(3, -1, aviso);
        evento(11, -1, "");
        TRANSACOES.add(t);
        return 0;
    }

    // Cancelamento (210 crédito, 211 débito, 123 PIX) da transação com a data e o NSU informados.
    private int cancelar(int funcao, String cupom, String data, String hora) {
        BigDecimal quantia = lerValor(evento(34, 146, 1, 12, "Forneca o valor da transacao a ser cancelada"));
        String dataOriginal = evento(30, 515, 8, 8, "Forneca a data da transacao a ser cancelada (DDMMAAAA)");
        String nsu = evento(30, 516, 1, 12, "Forneca o numero do documento a ser cancelado");
        int funcaoOriginal = funcao == 210 ? 3 : (funcao == 211 ? 2 : 122);
        if (funcao != 123) {
            evento(4, -1, "Selecione a forma de leitura do cartao");
            evento(21, -1, "1:Magnetico/Chip;2:Digitado;");
            evento(3, -1, "Insira ou passe o cartao");
        }
        evento(3, -1, "Aguarde, em processamento...");
        Transacao original = procurar(dataOriginal, nsu);
        if (original == null || original.funcao != funcaoOriginal || original.cancelada) {
            evento(22, -1, "Transacao nao encontrada na log");
            return -40;
        }
        if (quantia == null || quantia.compareTo(original.valor) != 0) {
            evento(22, -1, "Estorno invalido: valor diferente do valor da transacao");
            return -40;
        }

        Transacao t = novaTransacao(funcao, original.valor, cupom, data, hora);
        t.original = original;
        t.bin = original.bin;
        t.finalCartao = original.finalCartao;
        t.bandeira = original.bandeira;
        return concluir(t, "CANCELAMENTO - NSU ORIGINAL " + original.nsuHost, "Cancelamento aprovado");
    }

    // Reimpressão (113) dos comprovantes da transação com a data e o NSU informados.
    private int reimprimir() {
        String dataOriginal = evento(30, 515, 8, 8, "Forneca a data da transacao (DDMMAAAA)");
        String nsu = evento(30, 516, 1, 12, "Forneca o numero do documento");
        Transacao original = procurar(dataOriginal, nsu);
        if (original == null) {
            evento(22, -1, "Transacao nao encontrada na log");
            return -40;
        }
        evento(0, 121, original.viaCliente);
        evento(0, 122, original.viaEstabelecimento);
        return 0;
    }

    private int finalizar(boolean confirma, String cupom, String data, String hora) {
        synchronized (TRANSACOES) {
            for (Transacao t : new ArrayList<>(TRANSACOES)) {
                if (!t.pendente || (cupom != null && !(t.cupom.equals(cupom) && t.data.equals(data) && t.hora.equals(hora)))) {
                    continue;
                }
                t.pendente = false;
                if (!confirma) {
                    TRANSACOES.remove(t); // desfeita
                } else if (t.original != null) {
                    t.original.cancelada = true;
                }
            }
        }
        return 0;
    }

    // Transação confirmada com a data (DDMMAAAA) e o NSU host (ou os seus últimos dígitos, 6 ou mais).
    private Transacao procurar(String dataDDMMAAAA, String nsu) {
        String digitos = nsu.replaceAll("[^0-9]", "");
        for (Transacao t : TRANSACOES) {
            String dataTransacao = t.data.length() == 8 ? t.data.substring(6, 8) + t.data.substring(4, 6) + t.data.substring(0, 4) : "";
            if (!t.pendente && t.original == null && digitos.length() >= 6 && t.nsuHost.endsWith(digitos)
                    && dataTransacao.equals(dataDDMMAAAA.trim())) {
                return t;
            }
        }
        return null;
    }

    private Transacao novaTransacao(int funcao, BigDecimal valor, String cupom, String data, String hora) {
        sequencia++;
        LocalDateTime agora = LocalDateTime.now();
        Transacao t = new Transacao();
        t.funcao = funcao;
        t.valor = valor;
        t.cupom = cupom == null ? "" : cupom;
        t.data = data != null && data.matches("\\d{8}") ? data : agora.format(DateTimeFormatter.BASIC_ISO_DATE);
        t.hora = hora == null ? "" : hora;
        t.dataHora = agora.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        t.nsuSitef = String.format("%06d", sequencia);
        t.nsuHost = agora.format(DateTimeFormatter.ofPattern("HHmmss")) + String.format("%06d", sequencia);
        t.autorizacao = String.format("%06d", 100000 + sequencia);
        return t;
    }

    // Campos do resultado (comando 0).
    private void enviarResultado(Transacao t) {
        evento(0, 121, t.viaCliente);
        evento(0, 122, t.viaEstabelecimento);
        evento(0, 133, t.nsuSitef);
        evento(0, 134, t.nsuHost);
        evento(0, 135, t.autorizacao);
        if (!t.bin.isEmpty()) {
            evento(0, 136, t.bin);
        }
        evento(0, 156, t.bandeira);
    }

    private static String comprovante(Transacao t, String via, String tipo) {
        String cartao = t.bin.isEmpty() ? "" : t.bandeira + "  " + t.bin + "******" + t.finalCartao + "\n";
        return "SITEF - TRANSACAO TEF\n"
                + via + "\n"
                + cartao
                + tipo + "\n"
                + "VALOR: R$ " + new DecimalFormat("#,##0.00", simbolos()).format(t.valor) + "\n"
                + t.dataHora + "\n"
                + "NSU SITEF: " + t.nsuSitef + "  NSU HOST: " + t.nsuHost + "\n"
                + "AUT: " + t.autorizacao + "\n"
                + "DOC FISCAL: " + t.cupom;
    }

    // "1.234,56" ou "1234.56" -> 1234.56; null se não for número.
    private static BigDecimal lerValor(String valor) {
        String texto = valor.trim();
        if (texto.contains(",")) {
            texto = texto.replace(".", "").replace(',', '.');
        }
        try {
            return new BigDecimal(texto);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static DecimalFormatSymbols simbolos() {
        DecimalFormatSymbols s = new DecimalFormatSymbols();
        s.setDecimalSeparator(',');
        s.setGroupingSeparator('.');
        return s;
    }

    private String evento(int comando, int campo, String texto) {
        return evento(comando, campo, 0, 0, texto);
    }

    // Chama o listener e devolve a resposta dele; retorno diferente de 0 aborta a transação.
    private String evento(int comando, int campo, int min, int max, String texto) {
        StringBuffer saida = new StringBuffer();
        if (listener.clisitefEvent(comando, campo, min, max, texto.getBytes(), saida) != 0) {
            throw new Abortada();
        }
        return saida.toString().trim();
    }

    /** The listener asked to stop. */
    private static class Abortada extends RuntimeException {
    }

    /** A transaction kept in memory. */
    private static class Transacao {

        int funcao;
        BigDecimal valor;
        String cupom, data, hora, dataHora, nsuSitef, nsuHost, autorizacao;
        String bin = "", finalCartao = "", bandeira = "", viaCliente = "", viaEstabelecimento = "";
        boolean pendente = true, cancelada;
        Transacao original; // da transação de cancelamento
    }

    /** The pinpad device. */
    public static class Pinpad {

        private String mensagem = "";

        /**
         * Always true here, whereas the real library reports whether a pinpad is actually
         * attached.
         */
        public boolean isPresent() {
            return true;
        }

        /**
         * Only stores the text here, whereas the real library shows it on the pinpad display.
         */
        public int setDisplayMessage(String mensagem, boolean permanente) {
            this.mensagem = mensagem;
            return 0;
        }

        public String getDisplayMessage() {
            return mensagem;
        }
    }
}
