/*
 * Drives the cash-register management screen through the UI to open the till and then close it.
 * Each step is checked against the backend "gestao" account and against where the Vendas button
 * leads. The two tests run in Order and share the running app: the first logs in and opens the
 * till, and the second relies on it still being open so it can close it. After closing, Vendas
 * must lead to telaVendasAbrirPDV instead of telaVendas.
 */
package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Gestão PDV: abrir e fechar o caixa; Vendas só com o caixa aberto. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GestaoPDVTelaTest extends TelaTeste {

    /** Abre a Gestão PDV pelo menu Gestão e espera a tela preenchida. */
    static void abrirGestaoPDV() throws Exception {
        escolherNoMenu("#idMenuButtonGestao", "Gestão PDV");
        // Waits for the screen id and a non-empty account name, so later lookups never run against
        // a half-filled screen.
        esperar(() -> "telaGestaoPDV".equals(idDaTela()) && !texto("#idLabelNomeContaCaixa").isEmpty());
    }

    static void clicarEmVendas() throws Exception {
        robo.clickOn("#idBotaoMenuBarVendas");
        // Either screen is accepted because which one appears depends on whether the till is open;
        // each caller asserts the one it expects.
        esperar(() -> "telaVendas".equals(idDaTela()) || "telaVendasAbrirPDV".equals(idDaTela()));
    }

    @Test
    @Order(1)
    void abreOCaixaPelaGestaoPDV() throws Exception {
        entrarNoPainel();
        abrirGestaoPDV();
        esperar(() -> robo.lookup("#idButtonAbrirPdv").query().isVisible());

        robo.clickOn("#idButtonAbrirPdv");
        esperar(() -> "PDV aberto com sucesso!".equals(texto("#idLabelAlertaPDV")));

        JSONObject conta = api("gestao").getJSONObject("conta");
        assertEquals(LocalDate.now().toString(), conta.getString("data_abertura"));
        // An open till carries today's opening date and an empty closing date.
        assertEquals("", conta.getString("data_fechamento"));
        esperar(() -> !robo.lookup("#idButtonAbrirPdv").query().isVisible());
        clicarEmVendas();
        assertEquals("telaVendas", idDaTela());
    }

    @Test
    @Order(2)
    void fechaOCaixaEVendasPedeParaAbrir() throws Exception {
        abrirGestaoPDV();
        robo.clickOn("#idButtonFecharPdv");
        esperar(() -> "PDV fechado com sucesso!".equals(texto("#idLabelAlertaPDV")));
        assertEquals(LocalDate.now().toString(), api("gestao").getJSONObject("conta").getString("data_fechamento"));

        clicarEmVendas();
        assertEquals("telaVendasAbrirPDV", idDaTela());
    }
}
