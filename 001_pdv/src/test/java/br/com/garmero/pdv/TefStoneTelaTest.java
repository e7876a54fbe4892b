/*
 * UI tests for the Stone TEF path against the AutoTEF HTTP server from StoneAutoTef, started once
 * on port 8000 for the class and stopped after all tests. They run in Order on one session.
 * Configuration comes first, then a credit of 10,99 that is declined and leaves the full 29,90
 * due. Last, 29,90 is paid on the same payment screen and checked against the server's latest
 * recorded transaction, the payment row and the printed receipt.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.garmero.stubs.stone.StoneAutoTef;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.BindException;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** TEF Stone: configurado e ativado no stand-in do AutoTEF (localhost:8000), venda paga no crédito por ele. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TefStoneTelaTest extends TefTelaTeste {

    /**
     * Shared by the whole class: iniciarStone sets it and pararStone stops it.
     */
    static HttpServer stone;

    @BeforeAll
    static void iniciarStone() throws Exception {
        // a porta é a que o PDV chama (ConexaoStone); outro teste pode estar com ela por um momento
        for (int tentativa = 0; stone == null; tentativa++) {
            try {
                stone = StoneAutoTef.iniciar(8000);
            } catch (BindException e) {
                if (tentativa == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
    }

    @AfterAll
    static void pararStone() {
        stone.stop(0);
    }

    static JSONObject ultimaTransacaoStone() {
        List<JSONObject> transacoes = StoneAutoTef.transacoes();
        // Most recently recorded transaction; throws if the server has recorded none yet.
        return transacoes.get(transacoes.size() - 1);
    }

    @Test
    @Order(1)
    void stoneConfiguradoEAtivadoNoStandIn() throws Exception {
        entrarNoPainel();
        abrirConfiguracoes();
        imprimirAViaDoClienteNoPDF();

        abrirConfiguracaoTef("Stone");
        escrever("#idTextFieldCaminhoArquivoAutoTef", "C:\\AutoTEF");
        escrever("#idTextFieldCodigoIntegracao", "206192723");
        escrever("#idTextFieldCnpjCredenciadoraStone", "16.501.555/0001-57");
        acionar(robo.lookup("#idButtonSalvarStone").queryButton());

        aguardar(() -> "telaConfiguracoes".equals(idDaTela()) && texto("#idLabelTEFConfigurado").equals("TEF CONFIGURADO E HABILITADO"));
        JSONObject conf = configuracoesLocais();
        assertEquals("Stone", conf.getString("parceiro"));
        assertTrue(conf.getBoolean("statusTEF"));
        assertEquals("206192723", conf.getJSONObject("configTEF").getString("stoneCode"));
        // "started" só vem da resposta do Activate do stand-in
        assertTrue(conf.getJSONObject("configTEF").getString("started").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    @Order(2)
    void cartaoRecusadoDeixaOValorAReceber() throws Exception {
        venderUmaCaneca();
        // Here a credit of 10,99 is expected to be declined, which the alert text and the recorded
        // status "negada" confirm.
        pagarNoCredito("10,99");

        assertEquals("Transação negada pelo emissor: saldo insuficiente.", fecharAlerta());
        // Nothing was received, so the full product price is still due.
        assertEquals("R$ 29,90", texto("#idLabelFaltaReceberOuTroco"));
        assertTrue(robo.lookup("#idTableViewPagamentos").queryTableView().getItems().isEmpty());
        assertEquals("negada", ultimaTransacaoStone().getString("status"));
    }

    @Test
    @Order(3)
    void vendaPagaNoCreditoPeloStoneImprimeOComprovante() throws Exception {
        // Reuses the payment screen left by the declined attempt, with R$ 29,90 still due; no new
        // sale is started.
        Set<String> impressosAntes = impressos();
        pagarNoCredito("29,90");

        aguardar(() -> texto("#idLabelFaltaReceberOuTroco").equals("R$ 0,00"));
        JSONObject pagamento = (JSONObject) robo.lookup("#idTableViewPagamentos").queryTableView().getItems().get(0);
        assertEquals("Cartão de Crédito", pagamento.getString("nome_forma_pgto"));
        assertTrue(pagamento.getBoolean("tef"));

        JSONObject transacao = ultimaTransacaoStone();
        assertEquals("aprovada", transacao.getString("status"));
        // compareTo rather than equals, so 29.90 matches whatever scale the server's amount has.
        assertEquals(0, new BigDecimal("29.90").compareTo(transacao.getBigDecimal("amount")));
        assertEquals("credit", transacao.getJSONObject("pedido").getString("accountType"));
        assertEquals(transacao.getString("acquirerTransactionKey"), pagamento.getString("acquirerTransactionKey"));
        esperarComprovanteImpresso(impressosAntes);
    }
}
