package br.com.garmero.stubs.pdvapi;

import static br.com.garmero.stubs.pdvapi.Dados.num;
import static br.com.garmero.stubs.pdvapi.Dados.reais;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.XRLog;

/**
 * Documentos impressos (cupom, DANFE simplificado, comprovante de recebimento,
 * fita de caixa) em PDF, montados com o openhtmltopdf a partir dos dados guardados.
 */
final class Documentos {

    static {
        XRLog.setLoggingEnabled(false);
    }

    private Documentos() {
    }

    /** Bytes do PDF como array JSON de bytes com sinal (o formato que o PDV lê). */
    static JSONArray bytes(byte[] pdf) {
        JSONArray arr = new JSONArray();
        for (byte b : pdf) {
            arr.put((int) b);
        }
        return arr;
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] pdf(String corpo, boolean cupom) throws Exception {
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><style>"
                + (cupom ? "@page { size: 80mm 297mm; margin: 3mm; } body { font-size: 8pt; }"
                         : "@page { size: A4; margin: 15mm; } body { font-size: 10pt; }")
                + "body { font-family: sans-serif; } h1 { font-size: 1.3em; margin: 2px 0; } h2 { font-size: 1.1em; margin: 6px 0 2px 0; }"
                + "table { width: 100%; border-collapse: collapse; } td, th { padding: 1px 2px; text-align: left; vertical-align: top; }"
                + "th { border-bottom: 1px solid #000; } .v { text-align: right; white-space: nowrap; } .c { text-align: center; } .t { border-top: 1px dashed #000; }"
                + "</style></head><body>" + corpo + "</body></html>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        builder.withHtmlContent(html, null);
        builder.toStream(out);
        builder.run();
        return out.toByteArray();
    }

    private static String cabecalho(Dados d, JSONObject ent) {
        return "<div class=\"c\"><h1>" + esc(ent.getString("razao")) + "</h1>CNPJ " + esc(ent.getString("cnpj")) + " - IE " + esc(ent.optString("ie"))
                + "<br/>" + esc(ent.optString("endereco")) + ", " + esc(ent.optString("numero")) + " - " + esc(ent.optString("bairro"))
                + "<br/>" + esc(d.cidadeNome(ent.getString("cidade"))) + "/" + esc(ent.getString("uf")) + " - " + esc(ent.optString("telefone")) + "</div>";
    }

    private static String linha(String rotulo, BigDecimal valor) {
        return "<tr><td>" + esc(rotulo) + "</td><td class=\"v\">" + reais(valor) + "</td></tr>";
    }

    /** Cupom da venda: 1 = DANFE NFC-e, 2 = comprovante simplificado, 3 = DANFE NF-e. */
    static byte[] venda(Dados d, JSONObject ent, JSONObject ped, int tipo) throws Exception {
        JSONObject nota = ped.optJSONObject("nota");
        StringBuilder h = new StringBuilder(cabecalho(d, ent));
        String titulo = tipo == 1 ? "DANFE NFC-e - Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica"
                : tipo == 3 ? "DANFE - Documento Auxiliar da Nota Fiscal Eletrônica" : "Comprovante de venda - sem valor fiscal";
        h.append("<h2 class=\"c t\">").append(esc(titulo)).append("</h2>");
        h.append("<div>Pedido ").append(ped.getInt("cod")).append(" - ").append(esc(ped.getString("data")))
                .append("<br/>Vendedor: ").append(esc(ped.getString("usuario"))).append("</div>");
        h.append("<table><tr><th>Item</th><th class=\"v\">Qtd</th><th class=\"v\">Unit.</th><th class=\"v\">Total</th></tr>");
        for (JSONObject p : Dados.objetos(ped.optJSONArray("produtos"))) {
            h.append("<tr><td>").append(p.getInt("cod_produto")).append(" ").append(esc(p.optString("nome"))).append("</td><td class=\"v\">")
                    .append(num(p, "quantidade").stripTrailingZeros().toPlainString().replace('.', ',')).append(" ").append(esc(p.optString("unidade_medida")))
                    .append("</td><td class=\"v\">").append(reais(num(p, "vlr_unidade"))).append("</td><td class=\"v\">")
                    .append(reais(num(p, "vlr_total"))).append("</td></tr>");
        }
        for (JSONObject s : Dados.objetos(ped.optJSONArray("servicos"))) {
            h.append("<tr><td>").append(esc(s.optString("servico"))).append("</td><td class=\"v\">").append(esc(s.optString("quantidade")))
                    .append("</td><td class=\"v\">").append(reais(num(s, "valor_unidade"))).append("</td><td class=\"v\">")
                    .append(reais(num(s, "valor_total"))).append("</td></tr>");
        }
        h.append("</table><table class=\"t\">");
        h.append(linha("Valor dos produtos", num(ped, "valor_produtos")));
        if (num(ped, "valor_desconto").signum() != 0) {
            h.append(linha("Desconto", num(ped, "valor_desconto")));
        }
        if (num(ped, "valor_frete").signum() != 0) {
            h.append(linha("Frete", num(ped, "valor_frete")));
        }
        h.append("<tr><td><b>Valor total</b></td><td class=\"v\"><b>").append(reais(num(ped, "valor_total"))).append("</b></td></tr>");
        for (JSONObject pg : Dados.objetos(ped.optJSONArray("pagamentos"))) {
            h.append(linha(pg.getString("forma_pgto") + (pg.optInt("qtd_parcelas", 1) > 1 ? " (" + pg.getInt("qtd_parcelas") + "x)" : ""), num(pg, "valor")));
        }
        if (num(ped, "troco").signum() > 0) {
            h.append(linha("Troco", num(ped, "troco")));
        }
        h.append("</table><div class=\"t\">Consumidor: ").append(esc(ped.optString("nome_cliente")));
        if (!ped.optString("cpf_cnpj").isEmpty()) {
            h.append(" - CPF/CNPJ ").append(esc(ped.getString("cpf_cnpj")));
        }
        h.append("</div>");
        if (tipo != 2 && nota != null) {
            h.append("<div class=\"t c\">").append(esc(nota.getString("modelo"))).append(" nº ").append(nota.getInt("numero"))
                    .append(" série ").append(nota.getInt("serie")).append(" - ").append(esc(nota.getString("data")))
                    .append("<br/>Chave de acesso<br/>").append(esc(nota.getString("chave").replaceAll("(\\d{4})", "$1 ").trim()))
                    .append("<br/>Protocolo de autorização ").append(esc(nota.getString("protocolo"))).append("</div>");
        }
        if (!ped.optString("complemento").isEmpty()) {
            h.append("<div class=\"t\">").append(esc(ped.getString("complemento"))).append("</div>");
        }
        return pdf(h.toString(), tipo != 3);
    }

    /** Comprovante de recebimento de contas a receber. */
    static byte[] recebimentos(Dados d, JSONObject ent, Iterable<JSONObject> recebimentos) throws Exception {
        StringBuilder h = new StringBuilder(cabecalho(d, ent));
        for (JSONObject r : recebimentos) {
            h.append("<h2 class=\"c t\">Comprovante de recebimento nº ").append(r.getInt("cod")).append("</h2>")
                    .append("<div>").append(esc(r.getString("data"))).append(" - Operador: ").append(esc(r.getString("usuario")))
                    .append("<br/>Cliente: ").append(esc(r.getString("cliente_fornecedor"))).append("</div>")
                    .append("<table><tr><th>Conta</th><th class=\"v\">Valor</th><th class=\"v\">Acrésc.</th><th class=\"v\">Desc.</th><th class=\"v\">Total</th><th class=\"v\">Restante</th></tr>");
            for (JSONObject c : Dados.objetos(r.getJSONArray("contas"))) {
                JSONObject conta = d.buscar("contas_receber", "cod", c.getInt("cod"));
                h.append("<tr><td>").append(esc(c.getString("documento"))).append("</td><td class=\"v\">").append(reais(num(c, "principal")))
                        .append("</td><td class=\"v\">").append(reais(num(c, "juros").add(num(c, "multa")))).append("</td><td class=\"v\">")
                        .append(reais(num(c, "desconto"))).append("</td><td class=\"v\">").append(reais(num(c, "total")))
                        .append("</td><td class=\"v\">").append(reais(conta == null ? BigDecimal.ZERO : Dados.restante(conta))).append("</td></tr>");
            }
            h.append("</table><table class=\"t\">");
            for (JSONObject pg : Dados.objetos(r.getJSONArray("pagamentos"))) {
                h.append(linha(pg.getString("forma_pgto"), num(pg, "valor")));
            }
            if (num(r, "troco").signum() > 0) {
                h.append(linha("Troco", num(r, "troco")));
            }
            h.append("</table>");
        }
        return pdf(h.toString(), true);
    }

    /** Fita de caixa de um dia: eventos e totais. */
    static byte[] fita(Dados d, JSONObject ent, String data, JSONArray eventos, JSONObject totais) throws Exception {
        StringBuilder h = new StringBuilder(cabecalho(d, ent));
        h.append("<h2 class=\"c t\">Fita de caixa - ").append(esc(data)).append("</h2><table>");
        for (JSONObject e : Dados.objetos(eventos)) {
            h.append("<tr><td>").append(esc(e.getString("data_hora").substring(11))).append("</td><td><b>").append(esc(e.getString("tipo")))
                    .append("</b><br/>").append(esc(e.getString("info_adicional"))).append("</td></tr>");
        }
        h.append("</table>");
        String[][] blocos = {{"abertura", "Saldos na abertura"}, {"movimetacoes", "Movimentações do dia"}, {"fechamento", "Saldos no fechamento"}};
        for (String[] b : blocos) {
            h.append("<h2 class=\"t\">").append(b[1]).append("</h2><table>");
            for (JSONObject l : Dados.objetos(totais.getJSONArray(b[0]))) {
                h.append(linha(l.getString("forma_pgto") + (l.has("tipo_mov") ? " - " + l.getString("tipo_mov") : ""), num(l, "valor")));
            }
            h.append("</table>");
        }
        return pdf(h.toString(), true);
    }
}
