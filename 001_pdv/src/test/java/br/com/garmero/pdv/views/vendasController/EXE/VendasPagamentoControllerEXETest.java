/*
 * Runs gerarParcelas on a 100.00 payment split into 3 installments with a 30-day period, checking
 * count, sum and due-date spacing, then repeats it with the single-installment flag set.
 */
package br.com.garmero.pdv.views.vendasController.EXE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VendasPagamentoControllerEXETest {

    @Test
    void parcelasSomamOValorEVencemACadaPeriodo() {
        JSONObject pagamento = new JSONObject()
                .put("cod", "1").put("nome_forma_pgto", "Crediário").put("valor", new BigDecimal("100.00"))
                .put("data", "2026-01-31").put("qtd_parcelas", 3);

        JSONArray parcelas = new VendasPagamentoControllerEXE().gerarParcelas(pagamento, 30, false);

        assertEquals(3, parcelas.length());
        BigDecimal soma = BigDecimal.ZERO;
        LocalDate anterior = null;
        for (int i = 0; i < parcelas.length(); i++) {
            JSONObject parcela = parcelas.getJSONObject(i);
            soma = soma.add(parcela.getBigDecimal("valor"));
            LocalDate vencimento = LocalDate.parse(parcela.getString("data"));
            if (anterior != null) {
                // Only requires more than 27 days between due dates, so a 28-day gap passes and a
                // 27-day gap fails.
                assertEquals(true, vencimento.isAfter(anterior.plusDays(27)), parcelas.toString());
            }
            anterior = vencimento;
        }
        // assertEquals on BigDecimal compares scale too, so the installments must add up to
        // exactly 100.00; a total of 100.0 would fail.
        assertEquals(new BigDecimal("100.00"), soma);
        assertEquals("2026-01-31", parcelas.getJSONObject(0).getString("data"));

        // With the third argument true, the same payment gives one installment holding the whole
        // amount.
        JSONArray unica = new VendasPagamentoControllerEXE().gerarParcelas(pagamento, 30, true);
        assertEquals(1, unica.length());
        assertEquals(new BigDecimal("100.00"), unica.getJSONObject(0).getBigDecimal("valor"));
    }
}
