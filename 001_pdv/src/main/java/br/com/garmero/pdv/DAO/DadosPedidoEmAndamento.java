/*
 * Keeps the state of the one sale in progress in static fields, so every screen that uses these
 * accessors works on the same sale. zerarVariaveisDaVendaEmAndamento starts a fresh sale by
 * calling the narrower resets for customer, products, conveniado and invoice, then clearing order,
 * PIX and TEF data and taking the seller from CredenciaisUsuario. The narrower resets can also run
 * alone to clear one area and keep the rest. Until some reset runs, object fields other than
 * idTelaAtual hold null; idTelaAtual is the only field no reset touches.
 */
package br.com.garmero.pdv.DAO;

import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class DadosPedidoEmAndamento {

    //Dados do pedido em andamento
    private static String eCadastrado, limite_credito, valor_aberto;
    /**
     * The customer's credit amounts as BigDecimal, set to 0.00 by the customer reset, alongside
     * the credit figures above that are kept as preformatted currency text.
     */
    private static BigDecimal creditoDoCliente, creditoDoCliente_utilizado;
    private static String credito_disponivel, nome, cidade_cliente, uf_cliente, plano;
    private static int limite_parcelas;
    private static String cpf_cnpj;
    /**
     * Any value above 0 makes geteCadastrado report "Sim"; the customer reset puts it back to 0.
     */
    private static int codCliente;
    private static boolean inadimplencia, prejuizo;

    /**
     * Cleared together with nome_conveniado by zerarDadosConveniado.
     */
    private static int codConveniado;
    private static int codPedido;

    private static String nome_conveniado, complementoPedido, retornoNota;

    /**
     * Resets set these to BigDecimal.ZERO with scale 2 (0.00), so BigDecimal.equals finds them
     * equal to other two-decimal values, which a plain ZERO with scale 0 would not be.
     */
    private static BigDecimal desconto, subTotalSemDesconto, valorTotalComDesconto;
    private static int qtdItens;
    private static BigDecimal totalPagamentoAdicionados;
    /**
     * Cleared only by the full reset, which sets it to BigDecimal.ZERO with scale 0 rather than
     * 0.00 like the totals above.
     */
    private static BigDecimal totalPagamentoPixNaoIntegrado;

    /**
     * Copied from CredenciaisUsuario at each full reset, so they show the login at the moment of
     * that reset, not later changes.
     */
    private static String usuarioVendedor, emailUsuarioVendedor;

    /**
     * Starts as "" rather than null and no reset assigns it, so its value carries over from one
     * sale to the next.
     */
    private static String idTelaAtual = "";

    private static boolean vendaFinalizada, utilizaAnaliseDeCredito, possuiPixNaoIntegrado;

    /**
     * The full reset gives the TEF receipts and result new empty containers; zerarDadosNota does
     * the same for objDadosNota.
     */
    private static JSONArray comprovantesPagamentoTEF;
    private static JSONArray arrProdutosVenda;
    private static JSONObject objDadosNota;
    private static JSONObject objRetornoPagamentosTEF;

    private static BigDecimal valorFrete;

    /**
     * All three flags and mensagemNota are cleared together by zerarDadosNota.
     */
    private static boolean notaEmitida, notaImpressa, notaAutorizada;
    private static String mensagemNota;

    /**
     * Every step assigns new values or new empty JSON containers instead of clearing the old ones.
     * Any JSONArray or JSONObject a caller still holds from the previous sale keeps its contents
     * and is no longer the one stored here.
     */
    public static void zerarVariaveisDaVendaEmAndamento() {
        zerarDadosDoClienteDaVendaEmAndamento();
        zerarVariaveisDosProdutosDaVendaEmAndamento();
        zerarDadosConveniado();

        setVendaFinalizada(false);
        setComplementoPedido("");
        // Reads the current credentials at this moment, so running the reset after another user
        // logs in attributes the next sale to that user.
        setUsuarioVendedor(CredenciaisUsuario.getNomeUsuario());
        setEmailUsuarioVendedor(CredenciaisUsuario.getEmail());
        setCodPedido(0);
        setPossuiPixNaoIntegrado(false);
        setTotalPagamentoPixNaoIntegrado(BigDecimal.ZERO);
        setComprovantesPagamentoTEF(new JSONArray());
        setObjRetornoPagamentosTEF(new JSONObject());

        zerarDadosNota();
    }

    /**
     * Always returns true, so the result carries no failure information. It sets discount,
     * freight, totals and added payments to 0.00, replaces the product list with a new empty array
     * and the item count with 0, and leaves customer, TEF and invoice data alone.
     */
    public static boolean zerarVariaveisDosProdutosDaVendaEmAndamento() {
        setDesconto(BigDecimal.ZERO.setScale(2));
        setValorFrete(BigDecimal.ZERO.setScale(2));
        setSubTotalSemDesconto(BigDecimal.ZERO.setScale(2));
        setValorTotalComDesconto(BigDecimal.ZERO.setScale(2));
        setTotalPagamentoAdicionados(BigDecimal.ZERO.setScale(2));
        setArrProdutosVenda(new JSONArray());

        setQtdItens(0);
        return true;
    }

    /**
     * The credit texts go back to "R$ 0,00" while the matching amounts go to 0.00, so text and
     * number agree after a reset. codCliente also goes to 0, which is what makes geteCadastrado
     * answer "Não".
     */
    public static void zerarDadosDoClienteDaVendaEmAndamento() {
        seteCadastrado("Não");
        setLimite_credito("R$ 0,00");
        setValor_aberto("R$ 0,00");
        setCreditoDoCliente(BigDecimal.ZERO.setScale(2));
        setCredito_disponivel("R$ 0,00");
        setCreditoDoCliente_utilizado(BigDecimal.ZERO.setScale(2));
        setNome("");
        setPlano("");
        setLimite_parcelas(0);
        setCpf_cnpj("");
        setCodCliente(0);
        setCidade_cliente("");
        setUf_cliente("");
        setInadimplencia(false);
        setPrejuizo(false);
        setUtilizaAnaliseDeCredito(false);
    }

    /**
     * A new JSONObject replaces the invoice data rather than emptying the old one, and the
     * returned text becomes "".
     */
    public static void zerarDadosNota() {
        setNotaEmitida(false);
        setNotaImpressa(false);
        setNotaAutorizada(false);
        setMensagemNota("");
        setObjDadosNota(new JSONObject());
        setRetornoNota("");
    }

    /**
     * Returns the stored object itself, so anything a caller writes into it changes the shared
     * sale state.
     */
    public static JSONObject getObjRetornoPagamentosTEF() {
        return objRetornoPagamentosTEF;
    }

    public static void setObjRetornoPagamentosTEF(JSONObject objRetornoPagamentosTEF) {
        DadosPedidoEmAndamento.objRetornoPagamentosTEF = objRetornoPagamentosTEF;
    }

    public static String getRetornoNota() {
        return retornoNota;
    }

    public static void setRetornoNota(String retornoNota) {
        DadosPedidoEmAndamento.retornoNota = retornoNota;
    }

    public static JSONObject getObjDadosNota() {
        return objDadosNota;
    }

    public static void setObjDadosNota(JSONObject objDadosNota) {
        DadosPedidoEmAndamento.objDadosNota = objDadosNota;
    }

    public static String getCidade_cliente() {
        return cidade_cliente;
    }

    public static void setCidade_cliente(String cidade_cliente) {
        DadosPedidoEmAndamento.cidade_cliente = cidade_cliente;
    }

    public static String getUf_cliente() {
        return uf_cliente;
    }

    public static void setUf_cliente(String uf_cliente) {
        DadosPedidoEmAndamento.uf_cliente = uf_cliente;
    }

    public static boolean isNotaEmitida() {
        return notaEmitida;
    }

    public static void setNotaEmitida(boolean notaEmitida) {
        DadosPedidoEmAndamento.notaEmitida = notaEmitida;
    }

    public static boolean isNotaImpressa() {
        return notaImpressa;
    }

    public static void setNotaImpressa(boolean notaImpressa) {
        DadosPedidoEmAndamento.notaImpressa = notaImpressa;
    }

    public static boolean isNotaAutorizada() {
        return notaAutorizada;
    }

    public static void setNotaAutorizada(boolean notaAutorizada) {
        DadosPedidoEmAndamento.notaAutorizada = notaAutorizada;
    }

    public static String getMensagemNota() {
        return mensagemNota;
    }

    public static void setMensagemNota(String mensagemNota) {
        DadosPedidoEmAndamento.mensagemNota = mensagemNota;
    }

    public static BigDecimal getTotalPagamentoPixNaoIntegrado() {
        return totalPagamentoPixNaoIntegrado;
    }

    public static void setTotalPagamentoPixNaoIntegrado(BigDecimal totalPagamentoPixNaoIntegrado) {
        DadosPedidoEmAndamento.totalPagamentoPixNaoIntegrado = totalPagamentoPixNaoIntegrado;
    }

    public static boolean isPossuiPixNaoIntegrado() {
        return possuiPixNaoIntegrado;
    }

    public static void setPossuiPixNaoIntegrado(boolean possuiPixNaoIntegrado) {
        DadosPedidoEmAndamento.possuiPixNaoIntegrado = possuiPixNaoIntegrado;
    }

    /**
     * Returns whatever was set last; no method in this class assigns it.
     */
    public static String getIdTelaAtual() {
        return idTelaAtual;
    }

    public static void setIdTelaAtual(String idTelaAtual) {
        DadosPedidoEmAndamento.idTelaAtual = idTelaAtual;
    }

    /**
     * Clears only the conveniado fields; the full reset also calls it.
     */
    public static void zerarDadosConveniado() {
        setCodConveniado(0);
        setNome_conveniado("");
    }

    public static int getCodPedido() {
        return codPedido;
    }

    public static void setCodPedido(int codPedido) {
        DadosPedidoEmAndamento.codPedido = codPedido;
    }

    public static BigDecimal getValorFrete() {
        return valorFrete;
    }

    public static void setValorFrete(BigDecimal valorFrete) {
        DadosPedidoEmAndamento.valorFrete = valorFrete;
    }

    /**
     * Hands out the shared array itself, so appending to it adds receipts to the current sale
     * without going through the setter.
     */
    public static JSONArray getComprovantesPagamentoTEF() {
        return comprovantesPagamentoTEF;
    }

    public static void setComprovantesPagamentoTEF(JSONArray comprovantesPagamentoTEF) {
        DadosPedidoEmAndamento.comprovantesPagamentoTEF = comprovantesPagamentoTEF;
    }

    /**
     * The product list is handed out by reference; qtdItens is set separately, so nothing here
     * keeps the count equal to the array's length.
     */
    public static JSONArray getArrProdutosVenda() {
        return arrProdutosVenda;
    }

    public static void setArrProdutosVenda(JSONArray arrProdutosVenda) {
        DadosPedidoEmAndamento.arrProdutosVenda = arrProdutosVenda;
    }

    public static boolean isUtilizaAnaliseDeCredito() {
        return utilizaAnaliseDeCredito;
    }

    public static void setUtilizaAnaliseDeCredito(boolean utilizaAnaliseDeCredito) {
        DadosPedidoEmAndamento.utilizaAnaliseDeCredito = utilizaAnaliseDeCredito;
    }

    public static boolean isVendaFinalizada() {
        return vendaFinalizada;
    }

    public static void setVendaFinalizada(boolean vendaFinalizada) {
        DadosPedidoEmAndamento.vendaFinalizada = vendaFinalizada;
    }

    public static String getEmailUsuarioVendedor() {
        return emailUsuarioVendedor;
    }

    public static void setEmailUsuarioVendedor(String emailUsuarioVendedor) {
        DadosPedidoEmAndamento.emailUsuarioVendedor = emailUsuarioVendedor;
    }

    public static String getNome_conveniado() {
        return nome_conveniado;
    }

    public static void setNome_conveniado(String nome_conveniado) {
        DadosPedidoEmAndamento.nome_conveniado = nome_conveniado;
    }

    public static int getCodConveniado() {
        return codConveniado;
    }

    public static void setCodConveniado(int codConveniado) {
        DadosPedidoEmAndamento.codConveniado = codConveniado;
    }

    public static BigDecimal getCreditoDoCliente_utilizado() {
        return creditoDoCliente_utilizado;
    }

    public static void setCreditoDoCliente_utilizado(BigDecimal creditoDoCliente_utilizado) {
        DadosPedidoEmAndamento.creditoDoCliente_utilizado = creditoDoCliente_utilizado;
    }

    public static String getUsuarioVendedor() {
        return usuarioVendedor;
    }

    public static void setUsuarioVendedor(String usuarioVendedor) {
        DadosPedidoEmAndamento.usuarioVendedor = usuarioVendedor;
    }

    public static BigDecimal getTotalPagamentoAdicionados() {
        return totalPagamentoAdicionados;
    }

    public static void setTotalPagamentoAdicionados(BigDecimal totalPagamentoAdicionados) {
        DadosPedidoEmAndamento.totalPagamentoAdicionados = totalPagamentoAdicionados;
    }

    public static int getQtdItens() {
        return qtdItens;
    }

    public static void setQtdItens(int qtdItens) {
        DadosPedidoEmAndamento.qtdItens = qtdItens;
    }

    public static BigDecimal getDesconto() {
        return desconto;
    }

    public static void setDesconto(BigDecimal desconto) {
        DadosPedidoEmAndamento.desconto = desconto;
    }

    public static BigDecimal getSubTotalSemDesconto() {
        return subTotalSemDesconto;
    }

    public static void setSubTotalSemDesconto(BigDecimal subTotalSemDesconto) {
        DadosPedidoEmAndamento.subTotalSemDesconto = subTotalSemDesconto;
    }

    public static BigDecimal getValorTotalComDesconto() {
        return valorTotalComDesconto;
    }

    public static void setValorTotalComDesconto(BigDecimal valorTotalComDesconto) {
        DadosPedidoEmAndamento.valorTotalComDesconto = valorTotalComDesconto;
    }

    /**
     * Ignores the eCadastrado field and answers from codCliente: 15 gives "Sim", while 0 or a
     * negative code gives "Não", whatever seteCadastrado stored.
     */
    public static String geteCadastrado() {
        return getCodCliente() > 0 ? "Sim" : "Não";
    }

    public static void seteCadastrado(String eCadastrado) {
        DadosPedidoEmAndamento.eCadastrado = eCadastrado;
    }

    /**
     * The credit texts are stored and returned exactly as given; no parsing or formatting happens
     * here.
     */
    public static String getLimite_credito() {
        return limite_credito;
    }

    public static void setLimite_credito(String limite_credito) {
        DadosPedidoEmAndamento.limite_credito = limite_credito;
    }

    public static String getValor_aberto() {
        return valor_aberto;
    }

    public static void setValor_aberto(String valor_aberto) {
        DadosPedidoEmAndamento.valor_aberto = valor_aberto;
    }

    public static BigDecimal getCreditoDoCliente() {
        return creditoDoCliente;
    }

    public static void setCreditoDoCliente(BigDecimal creditoDoCliente) {
        DadosPedidoEmAndamento.creditoDoCliente = creditoDoCliente;
    }

    public static String getCredito_disponivel() {
        return credito_disponivel;
    }

    public static void setCredito_disponivel(String credito_disponivel) {
        DadosPedidoEmAndamento.credito_disponivel = credito_disponivel;
    }

    public static String getNome() {
        return nome;
    }

    public static void setNome(String nome) {
        DadosPedidoEmAndamento.nome = nome;
    }

    public static String getPlano() {
        return plano;
    }

    public static void setPlano(String plano) {
        DadosPedidoEmAndamento.plano = plano;
    }

    public static int getLimite_parcelas() {
        return limite_parcelas;
    }

    public static void setLimite_parcelas(int limite_parcelas) {
        DadosPedidoEmAndamento.limite_parcelas = limite_parcelas;
    }

    public static String getCpf_cnpj() {
        return cpf_cnpj;
    }

    public static void setCpf_cnpj(String cpf_cnpj) {
        DadosPedidoEmAndamento.cpf_cnpj = cpf_cnpj;
    }

    public static int getCodCliente() {
        return codCliente;
    }

    public static void setCodCliente(int codCliente) {
        DadosPedidoEmAndamento.codCliente = codCliente;
    }

    public static boolean isInadimplencia() {
        return inadimplencia;
    }

    public static void setInadimplencia(boolean inadimplencia) {
        DadosPedidoEmAndamento.inadimplencia = inadimplencia;
    }

    public static boolean isPrejuizo() {
        return prejuizo;
    }

    public static void setPrejuizo(boolean prejuizo) {
        DadosPedidoEmAndamento.prejuizo = prejuizo;
    }

    public static String getComplementoPedido() {
        return complementoPedido;
    }

    public static void setComplementoPedido(String complementoPedido) {
        DadosPedidoEmAndamento.complementoPedido = complementoPedido;
    }

}
