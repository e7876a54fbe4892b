package br.com.garmero.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;

import javafx.scene.control.MenuButton;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Gestão PDV: abrir e fechar o caixa; Vendas só com o caixa aberto. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GestaoPDVTelaTest extends TelaTeste {

    /** Chama a rota do stand-in como o PDV chama (Basic, grupo e entidade na URL). */
    static JSONObject api(String metodo, String rota) throws Exception {
        String basic = Base64.getEncoder().encodeToString((EMAIL + ":" + SENHA).getBytes(StandardCharsets.UTF_8));
        URI uri = URI.create("http://127.0.0.1:" + servidor.getAddress().getPort() + "/PdvAPI/" + rota
                + (rota.contains("?") ? "&" : "?") + "grupo=1&entidade=12.345.678%2F0001-95");
        HttpRequest req = HttpRequest.newBuilder(uri).header("Authorization", "Basic " + basic)
                .method(metodo, HttpRequest.BodyPublishers.noBody()).build();
        return new JSONObject(HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Abre o menu com um clique e aciona o item. Sem gerenciador de janelas (Xvfb) o foco segue o ponteiro:
     * levar o mouse até o pop-up do menu tira o foco da janela e o menu se fecha antes do clique; por isso o
     * item é acionado (fire) com o menu aberto.
     */
    static void escolherNoMenu(String menu, String item) {
        robo.clickOn(menu);
        MenuButton botao = robo.lookup(menu).queryAs(MenuButton.class);
        robo.interact(() -> {
            botao.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
            botao.hide();
        });
    }

    /** Abre a Gestão PDV pelo menu Gestão e espera a tela preenchida. */
    static void abrirGestaoPDV() throws Exception {
        escolherNoMenu("#idMenuButtonGestao", "Gestão PDV");
        esperar(() -> "telaGestaoPDV".equals(idDaTela()) && !texto("#idLabelNomeContaCaixa").isEmpty());
    }

    static void clicarEmVendas() throws Exception {
        robo.clickOn("#idBotaoMenuBarVendas");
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

        JSONObject conta = api("GET", "gestao").getJSONObject("conta");
        assertEquals(LocalDate.now().toString(), conta.getString("data_abertura"));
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
        assertEquals(LocalDate.now().toString(), api("GET", "gestao").getJSONObject("conta").getString("data_fechamento"));

        clicarEmVendas();
        assertEquals("telaVendasAbrirPDV", idDaTela());
    }
}
