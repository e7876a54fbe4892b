/*
 * Keeps screen state for an accounts list in static fields: JSON lookup arrays, BigDecimal
 * amounts, string and date filter values, and a selected party code and name.
 * zerarDadosContasAPagar performs the full reset. It zeroes every amount, replaces two arrays with
 * new empty ones, then calls zerarDadosPesquisaContasAPagar and
 * zerarDadosClienteFornecedorSelecionado, so it also clears the filters and the selection. The
 * lookup arrays, ehContasAReceber and arrPermissoes are never touched by any reset and keep their
 * last set value. Two instance methods scan arrPermissoes for a fixed id_perm and need that array
 * to have been set first.
 */
package br.com.garmero.pdv.DAO;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DadosContas_A_Pagar {
	

	/**
	 * All arrays start as null. Only arrNodeLabelValorTotal and arrContasRecebimentoEmAndamento
	 * are replaced by a reset; the rest stay as last set.
	 */
	private static JSONArray arrFormas_pgto_pesquisa,arrPermissoes,arrFormas_pgto,arrDRE,arrCentros_custo,arrEntidades,arrTipos,arrBancos,arrStatus,arrContasRecebimentoEmAndamento,arrNodeLabelValorTotal;
	/**
	 * These four totals are null until zerarDadosContasAPagar or their setters run, so arithmetic
	 * on them before a reset throws NullPointerException.
	 */
	private static BigDecimal valorTotalContasAPagarCalculado,valorDescontoContasAPagarCalculado,valorFaltaReceberContasAPagarCalculado,totalPagamentosRecebidos;
	
	/**
	 * Each of these amounts becomes BigDecimal.ZERO after the full reset. valorAcrescimos is
	 * assigned directly, and the others are set through their setters.
	 */
	private static BigDecimal valorAcrescimos,valorJuros,valorMulta,valorDesconto,valorPagamento,valorTotal;
	
	/**
	 * After zerarDadosPesquisaContasAPagar the filter strings are "" rather than null.
	 * nomeClienteFornecedorSelecionado becomes "" through zerarDadosClienteFornecedorSelecionado.
	 */
	private static String nomeClienteFornecedorSelecionado,conteudoCbbBuscar,conteudoCbbEntidade,conteudoCbbClienteFornecedor,conteudoCbbTipoReceita,conteudotextFieldCodigoCarga,conteudoCbbStatus,conteudoCbbCentroDeCusto,conteudoCbbFormaPagamento,conteudoTextFieldDocumento;
	/**
	 * This code is 0 after the selection reset, which is the same value it has before any setter
	 * runs.
	 */
	private static int codClienteFornecedorSelecionado;
	
	/**
	 * Both dates are set back to null by the search reset, so readers must accept a missing value
	 * on either end.
	 */
	private static LocalDate conteudoDatePickerVencimentoInicial,conteudoDatePickerVencimentoFinal;
	
	/**
	 * No reset method touches this flag. It keeps its last value, false by default, across calls
	 * to zerarDadosContasAPagar.
	 */
	private static boolean ehContasAReceber;
	/**
	 * This value is cleared to "" by the selection reset, not by the search reset.
	 */
	private static String idTelaAtual;
	
	/**
	 * Order does not matter between these steps, since each touches different fields. Calling this
	 * single method is enough to return every amount, both working arrays, all filters and the
	 * selection to their empty state.
	 */
	public static void zerarDadosContasAPagar(){
		// These four totals are assigned directly, without their setters. The setters only assign,
		// so the effect is the same.
		totalPagamentosRecebidos = BigDecimal.ZERO;
		valorDescontoContasAPagarCalculado = BigDecimal.ZERO;
		valorFaltaReceberContasAPagarCalculado = BigDecimal.ZERO;
		valorTotalContasAPagarCalculado = BigDecimal.ZERO;
		
		setValorJuros(BigDecimal.ZERO);
		setValorMulta(BigDecimal.ZERO);
		setValorDesconto(BigDecimal.ZERO);
		setValorPagamento(BigDecimal.ZERO);
		setValorTotal(BigDecimal.ZERO);
		
		valorAcrescimos= BigDecimal.ZERO;
		
		// New arrays are created instead of emptying the old ones. Code still holding the previous
		// array reference keeps seeing its old entries, while getters now return the empty
		// replacements.
		setArrNodeLabelValorTotal(new JSONArray());
		arrContasRecebimentoEmAndamento = new JSONArray();
		
		// This delegates the rest of the reset. A caller can also call either helper alone to
		// clear only filters or only the selection.
		zerarDadosPesquisaContasAPagar();
		zerarDadosClienteFornecedorSelecionado();
	}
	
	/**
	 * Clears the six combo-box strings, the two text-field strings and the due-date range. It
	 * leaves amounts, lookup arrays and the selected party unchanged.
	 */
	public static void zerarDadosPesquisaContasAPagar(){
		setConteudoCbbBuscar("");
		setConteudoCbbEntidade("");
		setConteudoCbbClienteFornecedor("");
		setConteudoCbbTipoReceita("");
		setConteudotextFieldCodigoCarga("");
		setConteudoCbbStatus("");
		setConteudoCbbCentroDeCusto("");
		setConteudoCbbFormaPagamento("");
		setConteudoTextFieldDocumento("");
		setConteudoDatePickerVencimentoFinal(null);
		setConteudoDatePickerVencimentoInicial(null);
	}
	
	/**
	 * Besides the selected party's name and code, this also clears idTelaAtual. Calling it
	 * therefore resets that value even when only the selection is meant to change.
	 */
	public static void zerarDadosClienteFornecedorSelecionado(){
		setNomeClienteFornecedorSelecionado("");
		setCodClienteFornecedorSelecionado(0);
		setIdTelaAtual("");
	}

	
	
	/**
	 * Returns true if any entry in arrPermissoes has id_perm equal to 30, and false for an empty
	 * array. The loop does not stop on a match. For example, [{"id_perm":29},{"id_perm":30}] sets
	 * the flag on the second entry and still finishes scanning. A null array throws
	 * NullPointerException. An entry that is not an object, or lacks id_perm, throws
	 * JSONException.
	 */
	public boolean temPermisaoDeGestaoNoContasPagar() throws JSONException {
		// This local variable has the same name as the static field and holds the same reference.
		// It is read once here, before the loop.
		JSONArray arrPermissoes = getArrPermissoes();
		boolean temPermissao = false;

		if (arrPermissoes.length()>0) {
			for (int i = 0; i < arrPermissoes.length(); i++) {
				JSONObject permissao = arrPermissoes.getJSONObject(i);
				int id_perm = permissao.getInt("id_perm");
				if(id_perm == 30){//id de gestão
					temPermissao = true;
				}
			}
		}
		
		return temPermissao;
	}
	
	/**
	 * This works exactly like the method above, matching id_perm 29 instead of 30. With
	 * [{"id_perm":30}] it returns false, and with duplicate 29 entries it still returns true.
	 */
	public boolean temPermisaoDeMovManualNoContasPagar() throws JSONException {
		JSONArray arrPermissoes = getArrPermissoes();
		boolean temPermissao = false;

		if (arrPermissoes.length()>0) {
			for (int i = 0; i < arrPermissoes.length(); i++) {
				JSONObject permissao = arrPermissoes.getJSONObject(i);
				int id_perm = permissao.getInt("id_perm");
				if(id_perm == 29) {//id de mov manual
					temPermissao = true;
				}
			}
		}
		
		return temPermissao;
	}
	
	
	
	public static JSONArray getArrNodeLabelValorTotal() {
		return arrNodeLabelValorTotal;
	}


	/**
	 * Stores the caller's array reference. zerarDadosContasAPagar replaces it with a new empty
	 * array through this setter.
	 */
	public static void setArrNodeLabelValorTotal(JSONArray arrNodeLabelValorTotal) {
		DadosContas_A_Pagar.arrNodeLabelValorTotal = arrNodeLabelValorTotal;
	}
	
	public static BigDecimal getValorJuros() {
		return valorJuros;
	}


	/**
	 * None of the amount setters validate or scale their value. A null passed here is stored as is
	 * and returned by the getter.
	 */
	public static void setValorJuros(BigDecimal valorJuros) {
		DadosContas_A_Pagar.valorJuros = valorJuros;
	}


	public static BigDecimal getValorMulta() {
		return valorMulta;
	}


	public static void setValorMulta(BigDecimal valorMulta) {
		DadosContas_A_Pagar.valorMulta = valorMulta;
	}


	public static BigDecimal getValorDesconto() {
		return valorDesconto;
	}


	public static void setValorDesconto(BigDecimal valorDesconto) {
		DadosContas_A_Pagar.valorDesconto = valorDesconto;
	}


	public static BigDecimal getValorPagamento() {
		return valorPagamento;
	}


	public static void setValorPagamento(BigDecimal valorPagamento) {
		DadosContas_A_Pagar.valorPagamento = valorPagamento;
	}


	public static BigDecimal getValorTotal() {
		return valorTotal;
	}


	public static void setValorTotal(BigDecimal valorTotal) {
		DadosContas_A_Pagar.valorTotal = valorTotal;
	}


	public static String getIdTelaAtual() {
		return idTelaAtual;
	}


	public static void setIdTelaAtual(String idTelaAtual) {
		DadosContas_A_Pagar.idTelaAtual = idTelaAtual;
	}


	public static BigDecimal getValorAcrescimos() {
		return valorAcrescimos;
	}


	public static void setValorAcrescimos(BigDecimal valorAcrescimos) {
		DadosContas_A_Pagar.valorAcrescimos = valorAcrescimos;
	}
	
	public static String getNomeClienteFornecedorSelecionado() {
		return nomeClienteFornecedorSelecionado;
	}

	public static void setNomeClienteFornecedorSelecionado(String nomeClienteFornecedorSelecionado) {
		DadosContas_A_Pagar.nomeClienteFornecedorSelecionado = nomeClienteFornecedorSelecionado;
	}

	public static int getCodClienteFornecedorSelecionado() {
		return codClienteFornecedorSelecionado;
	}

	public static void setCodClienteFornecedorSelecionado(int codClienteFornecedorSelecionado) {
		DadosContas_A_Pagar.codClienteFornecedorSelecionado = codClienteFornecedorSelecionado;
	}

	public static JSONArray getArrFormas_pgto_pesquisa() {
		return arrFormas_pgto_pesquisa;
	}

	public static void setArrFormas_pgto_pesquisa(JSONArray arrFormas_pgto_pesquisa) {
		DadosContas_A_Pagar.arrFormas_pgto_pesquisa = arrFormas_pgto_pesquisa;
	}

	public static JSONArray getArrPermissoes() {
		return arrPermissoes;
	}

	public static void setArrPermissoes(JSONArray arrPermissoes) {
		DadosContas_A_Pagar.arrPermissoes = arrPermissoes;
	}

	public static JSONArray getArrFormas_pgto() {
		return arrFormas_pgto;
	}

	public static void setArrFormas_pgto(JSONArray arrFormas_pgto) {
		DadosContas_A_Pagar.arrFormas_pgto = arrFormas_pgto;
	}

	public static JSONArray getArrDRE() {
		return arrDRE;
	}

	public static void setArrDRE(JSONArray arrDRE) {
		DadosContas_A_Pagar.arrDRE = arrDRE;
	}

	public static JSONArray getArrCentros_custo() {
		return arrCentros_custo;
	}

	public static void setArrCentros_custo(JSONArray arrCentros_custo) {
		DadosContas_A_Pagar.arrCentros_custo = arrCentros_custo;
	}

	public static JSONArray getArrEntidades() {
		return arrEntidades;
	}

	public static void setArrEntidades(JSONArray arrEntidades) {
		DadosContas_A_Pagar.arrEntidades = arrEntidades;
	}

	public static JSONArray getArrTipos() {
		return arrTipos;
	}

	public static void setArrTipos(JSONArray arrTipos) {
		DadosContas_A_Pagar.arrTipos = arrTipos;
	}

	public static JSONArray getArrBancos() {
		return arrBancos;
	}

	public static void setArrBancos(JSONArray arrBancos) {
		DadosContas_A_Pagar.arrBancos = arrBancos;
	}

	public static JSONArray getArrStatus() {
		return arrStatus;
	}

	public static void setArrStatus(JSONArray arrStatus) {
		DadosContas_A_Pagar.arrStatus = arrStatus;
	}

	public static String getConteudoCbbBuscar() {
		return conteudoCbbBuscar;
	}

	public static void setConteudoCbbBuscar(String conteudoCbbBuscar) {
		DadosContas_A_Pagar.conteudoCbbBuscar = conteudoCbbBuscar;
	}

	public static String getConteudoCbbEntidade() {
		return conteudoCbbEntidade;
	}

	public static void setConteudoCbbEntidade(String conteudoCbbEntidade) {
		DadosContas_A_Pagar.conteudoCbbEntidade = conteudoCbbEntidade;
	}

	public static String getConteudoCbbClienteFornecedor() {
		return conteudoCbbClienteFornecedor;
	}

	public static void setConteudoCbbClienteFornecedor(String conteudoCbbClienteFornecedor) {
		DadosContas_A_Pagar.conteudoCbbClienteFornecedor = conteudoCbbClienteFornecedor;
	}

	public static String getConteudoCbbTipoReceita() {
		return conteudoCbbTipoReceita;
	}

	public static void setConteudoCbbTipoReceita(String conteudoCbbTipoReceita) {
		DadosContas_A_Pagar.conteudoCbbTipoReceita = conteudoCbbTipoReceita;
	}

	public static String getConteudotextFieldCodigoCarga() {
		return conteudotextFieldCodigoCarga;
	}

	public static void setConteudotextFieldCodigoCarga(String conteudotextFieldCodigoCarga) {
		DadosContas_A_Pagar.conteudotextFieldCodigoCarga = conteudotextFieldCodigoCarga;
	}

	public static String getConteudoCbbStatus() {
		return conteudoCbbStatus;
	}

	public static void setConteudoCbbStatus(String conteudoCbbStatus) {
		DadosContas_A_Pagar.conteudoCbbStatus = conteudoCbbStatus;
	}

	public static String getConteudoCbbCentroDeCusto() {
		return conteudoCbbCentroDeCusto;
	}

	public static void setConteudoCbbCentroDeCusto(String conteudoCbbCentroDeCusto) {
		DadosContas_A_Pagar.conteudoCbbCentroDeCusto = conteudoCbbCentroDeCusto;
	}

	public static String getConteudoCbbFormaPagamento() {
		return conteudoCbbFormaPagamento;
	}

	public static void setConteudoCbbFormaPagamento(String conteudoCbbFormaPagamento) {
		DadosContas_A_Pagar.conteudoCbbFormaPagamento = conteudoCbbFormaPagamento;
	}

	public static String getConteudoTextFieldDocumento() {
		return conteudoTextFieldDocumento;
	}

	public static void setConteudoTextFieldDocumento(String conteudoTextFieldDocumento) {
		DadosContas_A_Pagar.conteudoTextFieldDocumento = conteudoTextFieldDocumento;
	}

	public static LocalDate getConteudoDatePickerVencimentoInicial() {
		return conteudoDatePickerVencimentoInicial;
	}

	public static void setConteudoDatePickerVencimentoInicial(LocalDate conteudoDatePickerVencimentoInicial) {
		DadosContas_A_Pagar.conteudoDatePickerVencimentoInicial = conteudoDatePickerVencimentoInicial;
	}

	public static LocalDate getConteudoDatePickerVencimentoFinal() {
		return conteudoDatePickerVencimentoFinal;
	}

	public static void setConteudoDatePickerVencimentoFinal(LocalDate conteudoDatePickerVencimentoFinal) {
		DadosContas_A_Pagar.conteudoDatePickerVencimentoFinal = conteudoDatePickerVencimentoFinal;
	}

	public static JSONArray getArrContasRecebimentoEmAndamento() {
		return arrContasRecebimentoEmAndamento;
	}

	/**
	 * The full reset swaps this array for a new one. References obtained from this getter before a
	 * reset no longer match the stored field afterwards.
	 */
	public static void setArrContasRecebimentoEmAndamento(JSONArray arrContasRecebimentoEmAndamento) {
		DadosContas_A_Pagar.arrContasRecebimentoEmAndamento = arrContasRecebimentoEmAndamento;
	}

	public static BigDecimal getValorTotalContasAPagarCalculado() {
		return valorTotalContasAPagarCalculado;
	}

	public static void setValorTotalContasAPagarCalculado(BigDecimal valorTotalContasAPagarCalculado) {
		DadosContas_A_Pagar.valorTotalContasAPagarCalculado = valorTotalContasAPagarCalculado;
	}

	public static BigDecimal getValorDescontoContasAPagarCalculado() {
		return valorDescontoContasAPagarCalculado;
	}

	public static void setValorDescontoContasAPagarCalculado(BigDecimal valorDescontoContasAPagarCalculado) {
		DadosContas_A_Pagar.valorDescontoContasAPagarCalculado = valorDescontoContasAPagarCalculado;
	}

	public static BigDecimal getValorFaltaReceberContasAPagarCalculado() {
		return valorFaltaReceberContasAPagarCalculado;
	}

	public static void setValorFaltaReceberContasAPagarCalculado(BigDecimal valorFaltaReceberContasAPagarCalculado) {
		DadosContas_A_Pagar.valorFaltaReceberContasAPagarCalculado = valorFaltaReceberContasAPagarCalculado;
	}

	public static BigDecimal getTotalPagamentosRecebidos() {
		return totalPagamentosRecebidos;
	}

	public static void setTotalPagamentosRecebidos(BigDecimal totalPagamentosRecebidos) {
		DadosContas_A_Pagar.totalPagamentosRecebidos = totalPagamentosRecebidos;
	}

	public static boolean isEhContasAReceber() {
		return ehContasAReceber;
	}

	/**
	 * This flag is set only through this setter. Every reset method in this class leaves it alone.
	 */
	public static void setEhContasAReceber(boolean ehContasAReceber) {
		DadosContas_A_Pagar.ehContasAReceber = ehContasAReceber;
	}

	
	
}
