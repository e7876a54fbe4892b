/*
 * Supports the sales screen with three kinds of work: loading a client's credit data, checking
 * user permissions and prices, and opening the client or partner search popup in different modes.
 * definirDadosClienteParaVenda fetches the client's credit analysis and balance through
 * ComunicacaoGarmero and stores them on the in-progress order object. The two validation methods
 * later read that same object's product array. The discount cap is waived when the permission list
 * from DadosVendas holds id 30. The three popup methods queue their widget changes with
 * Platform.runLater, so they run on the JavaFX thread after the caller returns.
 */
package br.com.garmero.pdv.EXE;

import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.DadosVendas;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.math.BigDecimal;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuxVendasEXE {

    private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
    /**
     * In-progress order shared by the methods below: client credit fields are written into it, and
     * its product array is what both validations total.
     */
    private final DadosPedidoEmAndamento salvarVenda = new DadosPedidoEmAndamento();
    private final DadosVendas dadosVendas = new DadosVendas();
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    private PopUpTelaPesquisarClienteOuConveniadoController telaPesquisaCliente;

    /**
     * Returns false only when something throws; the object may then already hold some of the new
     * values, because fields are set one by one as they are parsed.
     */
    public boolean definirDadosClienteParaVenda(int codCliente) {
        try {
            // Both remote calls finish before either reply is parsed, so a failure in the second
            // call discards an analysis reply that was already received.
            String analise = comNuv.getConsultarAnaliseCreditoClientePDV(codCliente);
            String credito = comNuv.getConsultarCreditoClientePDV(codCliente);
            JSONObject analiseCliente = new JSONObject(analise);
            JSONObject creditoCliente = new JSONObject(credito);

            boolean sucessoAnalise = analiseCliente.getBoolean("sucesso");
            // When sucesso is false, the analysis fields keep whatever values the order object
            // already had.
            if (sucessoAnalise) {
                boolean inadimplencia = analiseCliente.getBoolean("inadimplencia");
                boolean prejuizo = analiseCliente.getBoolean("prejuizo");
                String plano = analiseCliente.getString("plano");
                salvarVenda.setInadimplencia(inadimplencia);
                salvarVenda.setPrejuizo(prejuizo);
                salvarVenda.setPlano(plano);

                JSONObject dadosAnalise = analiseCliente.getJSONObject("analise");
                // An empty analise object means the client has no credit analysis, so the flag is
                // cleared and the limit fields are left as they were.
                if (dadosAnalise.length() > 0) {
                    String limite_credito = dadosAnalise.getString("limite_credito");
                    String valor_aberto = dadosAnalise.getString("valor_aberto");
                    String credito_disponivel = dadosAnalise.getString("credito_disponivel");
                    int limite_parcelas = dadosAnalise.getInt("limite_parcelas");
                    salvarVenda.setLimite_credito(limite_credito);
                    salvarVenda.setValor_aberto(valor_aberto);
                    salvarVenda.setCredito_disponivel(credito_disponivel);
                    salvarVenda.setLimite_parcelas(limite_parcelas);
                    salvarVenda.setUtilizaAnaliseDeCredito(true);
                } else {
                    salvarVenda.setUtilizaAnaliseDeCredito(false);
                }
            }

            // Read whatever the analysis outcome was, so a client can get a credit balance without
            // an analysis.
            boolean sucessoCredito = creditoCliente.getBoolean("sucesso");
            if (sucessoCredito) {
                BigDecimal creditoDoCliente = creditoCliente.getBigDecimal("credito");
                salvarVenda.setCreditoDoCliente(creditoDoCliente);
            }
            // Still true when both replies report sucesso false, because only exceptions produce
            // false.
            return true;
        } catch (Exception ex) {
            // Any exception ends up here: a network error, unparsable JSON, or a missing or
            // mistyped key. The stack trace is written one frame per line.
            new RepositorioArquivos().gravaErro("Erro: " + ex
                    + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ",", \n"));
            return false;
        }
    }

    /**
     * Scans every entry for id_perm 30. An empty array gives false, and an entry without an
     * integer id_perm makes getInt throw out of the method.
     */
    public boolean temPermisaoDeGestaoNoVendas() throws JSONException {
        JSONArray arrPermissoes = dadosVendas.getArrPermissoes();
        System.out.println("arrPermissoes" + arrPermissoes);
        boolean temPermissao = false;
        for (int i = 0; i < arrPermissoes.length(); i++) {
            JSONObject permissao = arrPermissoes.getJSONObject(i);
            int id_perm = permissao.getInt("id_perm");
            // There is no break, so duplicates or later entries do not change the result once it
            // is true.
            if (id_perm == 30) {
                temPermissao = true;
            }
        }
        return temPermissao;
    }

    /**
     * Same scan as the management check, but it looks for id_perm 32.
     */
    public boolean temPermisaoDeAlterarUsuarioNoVendas() throws JSONException {
        JSONArray arrPermissoes = dadosVendas.getArrPermissoes();
        boolean temPermissao = false;
        for (int i = 0; i < arrPermissoes.length(); i++) {
            JSONObject permissao = arrPermissoes.getJSONObject(i);
            int id_perm = permissao.getInt("id_perm");
            if (id_perm == 32) {
                temPermissao = true;
            }
        }
        return temPermissao;
    }

    /**
     * Compares the minimum-price total with the sale total minus the discount. Example: vlr_minimo
     * 8, vlr_venda 10, quantidade 3 gives 24 against 30. A discount of 5 leaves 25, which returns
     * true; a discount of 7 leaves 23, which returns false.
     */
    public boolean validaValorMinimoDeVendaDoProduto(BigDecimal desconto) {
        temPermisaoDeGestaoNoVendas();
        BigDecimal auxTotalVlrMin = BigDecimal.ZERO;
        BigDecimal auxTotalVlrUnit = BigDecimal.ZERO;
        JSONArray arrProdutos = salvarVenda.getArrProdutosVenda();

    for (int i = 0; i < arrProdutos.length(); i++) {
        JSONObject prod = arrProdutos.getJSONObject(i);
        prod.getInt("cod_produto");
        BigDecimal auxVlr_minimo = prod.getBigDecimal("vlr_minimo");
        BigDecimal auxVlr_unit = prod.getBigDecimal("vlr_venda");
        BigDecimal auxQuantidade = prod.getBigDecimal("quantidade");

        // Valor total pelo valor mínimo
        BigDecimal valorMinimo = auxVlr_minimo.multiply(auxQuantidade);
        // Valor total pelo valor unitário
        BigDecimal valorUnitario = auxVlr_unit.multiply(auxQuantidade);

        // Somando os valores totais mínimos e unitários
        auxTotalVlrMin = auxTotalVlrMin.add(valorMinimo);
        auxTotalVlrUnit = auxTotalVlrUnit.add(valorUnitario);
    }
        // The discount applies to the whole order total, not to each product, so one product may
        // fall below its minimum while the order still passes.
        auxTotalVlrUnit = auxTotalVlrUnit.subtract(desconto);
        // BigDecimal.compareTo returns 1 only when the minimum total is strictly greater. Equal
        // totals pass, and the comparison ignores scale, so 24.00 equals 24.
        if (auxTotalVlrMin.compareTo(auxTotalVlrUnit) == 1) {
            return false;
        }
        return true;
    }

    /**
     * Users with management permission (id 30) may give any discount. Everyone else is capped at
     * the sale total minus the minimum total.
     */
    public boolean validaValorMaximoDeDescontoDaVenda(BigDecimal valorDesconto) {
        boolean temPermissao = temPermisaoDeGestaoNoVendas();
        if (temPermissao){
            return true;
        }
        try {
            JSONArray arrProdutos = salvarVenda.getArrProdutosVenda();
            BigDecimal somaDosVlr_minimo = BigDecimal.ZERO;
            BigDecimal somaDosVlr_venda = BigDecimal.ZERO;
            BigDecimal valorMaxDeDesconto = BigDecimal.ZERO;

            for (int i = 0; i < arrProdutos.length(); i++) {
                JSONObject prod = arrProdutos.getJSONObject(i);
                BigDecimal quantidade = prod.getBigDecimal("quantidade");
                BigDecimal auxSomaDosVlr_minimo = prod.getBigDecimal("vlr_minimo");
                BigDecimal auxSomaDosVlr_venda = prod.getBigDecimal("vlr_venda");
                somaDosVlr_minimo = somaDosVlr_minimo.add(quantidade.multiply(auxSomaDosVlr_minimo));
                somaDosVlr_venda = somaDosVlr_venda.add(quantidade.multiply(auxSomaDosVlr_venda));
            }
            // Example: with the totals 30 and 24, the cap is 6. A discount of 6 returns true and
            // 6.01 returns false. An empty product list gives a cap of zero, so only a zero or
            // negative discount passes.
            valorMaxDeDesconto = somaDosVlr_venda.subtract(somaDosVlr_minimo);

            // A result other than -1 means the cap is greater than or equal to the requested
            // discount.
            if (valorMaxDeDesconto.compareTo(valorDesconto) != -1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            // Parsing failures, such as a product without quantidade, vlr_minimo or vlr_venda, are
            // logged and reject the discount.
            new RepositorioArquivos().gravaErro("Erro: " + ex
                    + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ",", \n"));
            return false;
        }

    } 

    public void abrirPesquisaConveniado() {
        // The body runs later on the JavaFX Application Thread, so the method returns before the
        // popup is shown or changed.
        Platform.runLater(() -> {
            telaPesquisaCliente.getPesquisarClienteOuConveniadoEXE();
            // The title is set before the popup is shown, so it appears with the right title.
            PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("Pesquisar Conveniado");
            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            telaPesquisaCliente.getButtonNovoCliente().setDisable(true);
            telaPesquisaCliente.getButtonNovoCliente().setVisible(false);
            telaPesquisaCliente.getButtonEditarSelecionado().setDisable(true);
            telaPesquisaCliente.getButtonEditarSelecionado().setVisible(false);
            // After the first removal the later columns shift left by one, so the second call
            // removes the column that was originally at index 5, not index 4.
            telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().remove(3);
            telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().remove(4);
            telaPesquisaCliente.getTextFieldPesquisaCliente().requestFocus();
        });
    }

    /**
     * pesquisa must not be null: isBlank is called on it inside the queued task, and a null would
     * make it throw on the JavaFX thread.
     */
    public void abrirPesquisaClienteContasAReceber(String clienteFornecedor, String pesquisa) {
        Platform.runLater(() -> {
            telaPesquisaCliente.getPesquisarClienteOuConveniadoEXE();
            PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CR - Pesquisa "+clienteFornecedor);
            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            telaPesquisaCliente.getButtonNovoCliente().setDisable(true);
            telaPesquisaCliente.getButtonNovoCliente().setVisible(false);
            telaPesquisaCliente.getButtonEditarSelecionado().setDisable(true);
            telaPesquisaCliente.getButtonEditarSelecionado().setVisible(false);
            telaPesquisaCliente.getTableViewPesquisarCliente().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            ((TableColumn) telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().get(0)).setText("Cliente");
            // A non-blank term is put in the search field through the static setter, and a new
            // controller instance runs the search at once.
            if(!pesquisa.isBlank()){
                PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setIdTextFieldPesquisaCliente(pesquisa);
                new PopUpTelaPesquisarClienteOuConveniadoController().pesquisarCliente();
            }
            telaPesquisaCliente.getTextFieldPesquisaCliente().requestFocus();
        });
    }

    /**
     * Unlike the receivables mode, this mode always runs a search, even when the term is empty,
     * and it reduces the table to fewer columns.
     */
    public void abrirPesquisaClienteContasAPagar(String clienteFornecedor, String pesquisa) {
        Platform.runLater(() -> {
            telaPesquisaCliente.getPesquisarClienteOuConveniadoEXE();
            PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setTituloPop("CP - Pesquisa "+clienteFornecedor);
            PopUpController.showPopUpTelaPesquisarClienteOuConveniado();
            telaPesquisaCliente.getButtonNovoCliente().setDisable(true);
            telaPesquisaCliente.getButtonNovoCliente().setVisible(false);
            telaPesquisaCliente.getButtonEditarSelecionado().setDisable(true);
            telaPesquisaCliente.getButtonEditarSelecionado().setVisible(false);
            telaPesquisaCliente.getTableViewPesquisarCliente().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            ((TableColumn) telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().get(0)).setText("Cliente");
            // Removing index 1 four times strips the columns that were originally at positions 1
            // to 4. Column 0 and any columns after the old index 4 are kept.
            telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().remove(1);
            telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().remove(1);
            telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().remove(1);
            telaPesquisaCliente.getTableViewPesquisarCliente().getColumns().remove(1);
            double larguraTable = telaPesquisaCliente.getTableViewPesquisarCliente().getWidth() - 3;
            System.out.println("larguraTable: " + larguraTable);           
            telaPesquisaCliente.getTextFieldPesquisaCliente().setText(pesquisa);
            // The search runs through the button's own handler, after the field text has been set
            // on the line above.
            telaPesquisaCliente.getButtonPesquisarCliente().fire();
            // Focus goes back to the search field after the search is fired, so the user can type
            // a new term at once.
            telaPesquisaCliente.getTextFieldPesquisaCliente().requestFocus();
        });
    }

}
