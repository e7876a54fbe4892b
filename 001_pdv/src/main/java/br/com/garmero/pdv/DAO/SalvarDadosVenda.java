/*
 * Turns the sale held in the static DadosPedidoEmAndamento state into a JSON record and appends it
 * to the sales list kept by RepositorioArquivos, and also loads a stored record back into that
 * state. persistirVenda first calls vendasSalvasNoArquivo, which reads the stored list into the
 * shared fields vendasJaSalvas and vendasAdicionados and raises falhaLeituraVendas on error. The
 * new record is then appended and the whole list is written back under "vendas_salvas".
 * recuperandoVenda goes the other way: it copies a record's fields into DadosPedidoEmAndamento,
 * restores products and payments, and hands the client code to AuxVendasEXE.
 */
package br.com.garmero.pdv.DAO;

import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.utils.CapturaDados;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalvarDadosVenda {

    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    private final FiltraDados filtrar = new FiltraDados();
    private final AuxVendasEXE auxVendas = new AuxVendasEXE();

    /**
     * Sales list read from the repository; persistirVenda appends the new sale to it, so it must
     * be filled by vendasSalvasNoArquivo first.
     */
    private JSONArray vendasJaSalvas;
    /**
     * Root object written by salvarVenda; its only key is "vendas_salvas".
     */
    private JSONObject vendasAdicionados;
    /**
     * Set by vendasSalvasNoArquivo when reading fails; persistirVenda checks it right after that
     * call.
     */
    private boolean falhaLeituraVendas;

    /**
     * Builds one sale record and saves the full list. It returns false without writing when the
     * stored list can't be read, so an unreadable list is never replaced by one holding only the
     * new sale. Otherwise it returns what salvarVenda returns.
     */
    public boolean persistirVenda() throws Exception {
        vendasJaSalvas = new JSONArray();

        /*Verificando se existem vendas salvas*/
        boolean existemVendasSalvas = vendasSalvasNoArquivo();
        if (falhaLeituraVendas) {
            return false;
        }
        // An empty stored list also lands here, since vendasSalvasNoArquivo returns false for
        // length zero; vendasJaSalvas then still holds the empty array that was read.
        if (!existemVendasSalvas) {
            /* Criando o JSON que será gravado */
            vendasAdicionados = new JSONObject();
        }
        /* Criando o código da venda com base na hora atual */
        long codVenda = new CapturaDados().dataHoraAtualSegundos();
        String dataHora = new CapturaDados().converterDataJavaParaDataHoraString(new Date());
        String dataHoraSalvamento = Utils.formatarDataHora(dataHora);
        String eCadastrado = DadosPedidoEmAndamento.geteCadastrado();
        String nomeCliente = DadosPedidoEmAndamento.getNome();
        String cpf_CNPJ = DadosPedidoEmAndamento.getCpf_cnpj();
        int codCliente = DadosPedidoEmAndamento.getCodCliente();
        int codPedido = DadosPedidoEmAndamento.getCodPedido();
        System.out.println("codPedido: " + codPedido);
        BigDecimal desconto = DadosPedidoEmAndamento.getDesconto();
        BigDecimal frete = DadosPedidoEmAndamento.getValorFrete();
        BigDecimal subTotalSemDesconto = DadosPedidoEmAndamento.getSubTotalSemDesconto();
        BigDecimal valorTotalComDesconto = DadosPedidoEmAndamento.getValorTotalComDesconto();
        int qtdItens = DadosPedidoEmAndamento.getQtdItens();
        String usuarioVenda = DadosPedidoEmAndamento.getUsuarioVendedor();
        String nomeConveniado = DadosPedidoEmAndamento.getNome_conveniado();
        int codConveniado = DadosPedidoEmAndamento.getCodConveniado();
        String complementoPedido = DadosPedidoEmAndamento.getComplementoPedido();

        String limite_credito = DadosPedidoEmAndamento.getLimite_credito();
        String valor_aberto = DadosPedidoEmAndamento.getValor_aberto();
        BigDecimal creditoDoCliente = DadosPedidoEmAndamento.getCreditoDoCliente();
        BigDecimal creditoDoCliente_utilizado = DadosPedidoEmAndamento.getCreditoDoCliente_utilizado();
        String credito_disponivel = DadosPedidoEmAndamento.getCredito_disponivel();
        String nome = DadosPedidoEmAndamento.getNome();
        String plano = DadosPedidoEmAndamento.getPlano();
        int limite_parcelas = DadosPedidoEmAndamento.getLimite_parcelas();
        String cpf_cnpj = DadosPedidoEmAndamento.getCpf_cnpj();
        boolean inadimplencia = DadosPedidoEmAndamento.isInadimplencia();
        boolean prejuizo = DadosPedidoEmAndamento.isPrejuizo();
        String nome_conveniado = DadosPedidoEmAndamento.getNome_conveniado();

        BigDecimal totalPagamentoAdicionados = DadosPedidoEmAndamento.getTotalPagamentoAdicionados();
        String usuarioVendedor = DadosPedidoEmAndamento.getUsuarioVendedor();

        String email = DadosPedidoEmAndamento.getEmailUsuarioVendedor();

        /* Obtendo produtos e pagamentos */
        JSONArray arrProdutosAdicionados = DadosPedidoEmAndamento.getArrProdutosVenda();
        JSONObject jsonObjectPagamentosAdicionados = repositorio.recuperandoPagamentosAdicionados();
        // getJSONArray throws JSONException if the key is absent, and that exception leaves this
        // method before anything is written.
        JSONArray arrPagamentosAdicionados = jsonObjectPagamentosAdicionados.getJSONArray("pagamentosAdicionados");

        /* Montando o JSON da venda */
        JSONObject objSalvarVenda = new JSONObject();

        objSalvarVenda.put("codVenda", codVenda);
        objSalvarVenda.put("codPedido", codPedido);
        objSalvarVenda.put("complementoPedido", complementoPedido);
        objSalvarVenda.put("dataHoraSalvamento", dataHoraSalvamento);
        objSalvarVenda.put("eCadastrado", eCadastrado);
        objSalvarVenda.put("nomeCliente", nomeCliente);
        objSalvarVenda.put("cpf_CNPJ", cpf_CNPJ);
        objSalvarVenda.put("codCliente", codCliente);
        objSalvarVenda.put("desconto", desconto);
        objSalvarVenda.put("frete", frete);
        objSalvarVenda.put("subTotalSemDesconto", subTotalSemDesconto);
        objSalvarVenda.put("valorTotalComDesconto", valorTotalComDesconto);
        objSalvarVenda.put("qtdItens", qtdItens);
        objSalvarVenda.put("usuarioVenda", usuarioVenda);
        objSalvarVenda.put("nomeConveniado", nomeConveniado);
        objSalvarVenda.put("codConveniado", codConveniado);

        objSalvarVenda.put("limite_credito", limite_credito);
        objSalvarVenda.put("valor_aberto", valor_aberto);
        objSalvarVenda.put("creditoDoCliente", creditoDoCliente);
        objSalvarVenda.put("creditoDoCliente_utilizado", creditoDoCliente_utilizado);
        objSalvarVenda.put("credito_disponivel", credito_disponivel);
        objSalvarVenda.put("nome", nome);
        objSalvarVenda.put("plano", plano);

        objSalvarVenda.put("limite_parcelas", limite_parcelas);
        objSalvarVenda.put("cpf_cnpj", cpf_cnpj);
        objSalvarVenda.put("inadimplencia", inadimplencia);
        objSalvarVenda.put("prejuizo", prejuizo);
        objSalvarVenda.put("nome_conveniado", nome_conveniado);

        objSalvarVenda.put("totalPagamentoAdicionados", totalPagamentoAdicionados);
        objSalvarVenda.put("usuarioVendedor", usuarioVendedor);

        // The stored email comes from FiltraDados.recuperaEmailUsuario, not from the email
        // variable read above.
        objSalvarVenda.put("emailUsuarioVendedor", filtrar.recuperaEmailUsuario());
        objSalvarVenda.put("produtos", arrProdutosAdicionados);
        objSalvarVenda.put("pagamentos", arrPagamentosAdicionados);
        /* Adicionando objeto ao JSON já recuperado */
        vendasJaSalvas.put(vendasJaSalvas.length(), objSalvarVenda);

        // put returns the same object, so the "" placeholder set in vendasSalvasNoArquivo is
        // replaced by the array and {"vendas_salvas":[...]} is saved.
        return (repositorio.salvarVenda(vendasAdicionados.put("vendas_salvas", vendasJaSalvas)));

    }

    /**
     * Returns true only when the stored list has at least one sale. It returns false both for an
     * empty list and on any failure, so callers must check falhaLeituraVendas to tell these apart.
     */
    public boolean vendasSalvasNoArquivo() {
        /* Verificando se existem vendas salvas */
        falhaLeituraVendas = false;
        try {
            vendasAdicionados = new JSONObject();
            // Placeholder so the key exists; persistirVenda overwrites it with the real array.
            vendasAdicionados.put("vendas_salvas", "");
            try {
                // A JSONException on the first read or lookup triggers one identical second
                // attempt; if that also throws, the outer catch records the failure.
                JSONObject jsonObjVendasAdicionadas = repositorio.recuperandoVendasSalvas();
                vendasJaSalvas = jsonObjVendasAdicionadas.getJSONArray("vendas_salvas");
            } catch (JSONException ex) {
                JSONObject jsonObjVendasAdicionadas = repositorio.recuperandoVendasSalvas();
                vendasJaSalvas = jsonObjVendasAdicionadas.getJSONArray("vendas_salvas");
            }
            if (vendasJaSalvas.length() > 0) {
                return true;
            }
        } catch (JSONException ex) {
            falhaLeituraVendas = true;
            // Each frame of the stack trace goes on its own line because a newline is added after
            // every comma separator.
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            falhaLeituraVendas = true;
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return false;
    }

    /**
     * Copies a stored sale back into DadosPedidoEmAndamento. Keys read with get* throw
     * JSONException when missing, which propagates to the caller. The result is whatever
     * definirDadosClienteParaVenda returns for the record's codCliente.
     */
    public boolean recuperandoVenda(JSONObject venda) {
        DadosPedidoEmAndamento.seteCadastrado(venda.getString("eCadastrado"));
        DadosPedidoEmAndamento.setNome(venda.getString("nomeCliente"));
        DadosPedidoEmAndamento.setCpf_cnpj(venda.getString("cpf_CNPJ"));
        DadosPedidoEmAndamento.setCodCliente(venda.getInt("codCliente"));
        DadosPedidoEmAndamento.setDesconto(venda.getBigDecimal("desconto"));
        // Records without "frete" load with zero freight instead of failing.
        DadosPedidoEmAndamento.setValorFrete(venda.optBigDecimal("frete", BigDecimal.ZERO));
        DadosPedidoEmAndamento.setSubTotalSemDesconto(venda.getBigDecimal("subTotalSemDesconto"));
        DadosPedidoEmAndamento.setValorTotalComDesconto(venda.getBigDecimal("valorTotalComDesconto"));
        DadosPedidoEmAndamento.setQtdItens(venda.getInt("qtdItens"));
        DadosPedidoEmAndamento.setUsuarioVendedor(venda.getString("usuarioVenda"));
        DadosPedidoEmAndamento.setNome_conveniado(venda.getString("nomeConveniado"));
        DadosPedidoEmAndamento.setCodConveniado(venda.getInt("codConveniado"));

        DadosPedidoEmAndamento.setCodPedido(venda.getInt("codPedido"));
        // Records without "complementoPedido" load with an empty complement.
        DadosPedidoEmAndamento.setComplementoPedido(venda.optString("complementoPedido", ""));
        DadosPedidoEmAndamento.setCreditoDoCliente_utilizado(venda.getBigDecimal("creditoDoCliente_utilizado"));

        // Name, document, partner name and seller are set again from the second set of keys
        // written by persistirVenda, so these values override the ones set above.
        DadosPedidoEmAndamento.setNome(venda.getString("nome"));
        DadosPedidoEmAndamento.setCpf_cnpj(venda.getString("cpf_cnpj"));
        DadosPedidoEmAndamento.setNome_conveniado(venda.getString("nome_conveniado"));
        DadosPedidoEmAndamento.setTotalPagamentoAdicionados(venda.getBigDecimal("totalPagamentoAdicionados"));
        DadosPedidoEmAndamento.setUsuarioVendedor(venda.getString("usuarioVendedor"));
        DadosPedidoEmAndamento.setEmailUsuarioVendedor(venda.getString("emailUsuarioVendedor"));

        // Failure here is only logged. The method still goes on to the client lookup, with
        // products and payments possibly not restored.
        try {
            JSONArray produtos = venda.getJSONArray("produtos");
            JSONArray pagamentos = venda.getJSONArray("pagamentos");
            JSONObject obj = new JSONObject();
            JSONObject pag = new JSONObject();

            DadosPedidoEmAndamento.setArrProdutosVenda(produtos);
            // Payments are wrapped under "pagamentosAdicionados", the same key persistirVenda
            // reads, so a restored sale can be saved again unchanged.
            repositorio.definindoPagamentos(pag.put("pagamentosAdicionados", pagamentos));
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }

        return auxVendas.definirDadosClienteParaVenda(venda.getInt("codCliente"));
    }

}
