/*
 * Holds process-wide settings in static fields, each read and written through a static getter and
 * setter pair that does no validation. Because nothing is per-instance, every caller in the
 * program shares one copy, and the last setter call wins. Before any setter runs, object fields
 * are null, int fields are 0 and boolean fields are false. The one exception is parceiro, which
 * starts as an empty string. JSON fields store the very reference passed in, so later changes made
 * through that object are seen by every caller of the getter.
 */
package br.com.garmero.pdv.DAO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No constructor is declared and every member is static, so an instance of this class carries no
 * data of its own.
 */
public class DadosConfiguracoes {

	
	/**
	 * The three JSON arrays are null until their setters run. Callers iterating them before then
	 * get a NullPointerException.
	 */
	private static JSONArray  arrImpressoes; 
	private static JSONArray arrbalancas;
	private static JSONArray arrTipoChavePix;
	
	/**
	 * Both objects are declared together but are set independently. Setting config leaves
	 * configTEF unchanged, and the reverse is also true.
	 */
	private static JSONObject config,configTEF;
	
	/**
	 * These int fields default to 0 until set. A getter returning 0 therefore cannot tell "set to
	 * 0" apart from "never set".
	 */
	private static int cod_impressao;
	private static int cod;
	private static boolean emitir_auto;
	private static boolean usar_balanca;
	private static int cod_pdv;
	private static int cod_balanca;
	private static boolean imprimir_auto;
	private static boolean filtra_estoque;
	private static boolean exibirComplemento;
	private static boolean exibirNomeIniciaCom;
	private static boolean exibirPesquisaConveniado;
	
	private static String chave_pix;
	private static int tipo_pix;
	private static String valor;


	/**
	 * This is the only field with an initializer. getParceiro returns "" rather than null before
	 * setParceiro is called.
	 */
	private static String parceiro = "";
	private static String entidade_nome;
	private static String entidade_cidade;
	
	/**
	 * The two printer names are separate fields. Setting one leaves the other as it was, null if
	 * never set.
	 */
	private static String impressoraNFCE,impressoraNFE;
	
	private static String cnpj_credenciadora;
	/**
	 * usaTEF, tefConfigurado and usaTefOffline are three independent flags. No setter here changes
	 * another flag, so callers must keep them consistent themselves.
	 */
	private static boolean usaTEF;
	private static boolean usaPixIntegrado;
	
	private static boolean tefConfigurado;
	private static boolean impClienteAuto;
	private static boolean impEstabelecimentoAuto;
	private static boolean estoquePositivo;
	private static boolean usaTefOffline;
	
	private static int tipoParcelamento;
	private static String codigo_loja;
	private static String numero_terminal_pinpad;

	/**
	 * Both CNPJ strings are null until their setters run.
	 */
	private static String cnpj_garmero;
	private static String cnpj_entidade;

	public static boolean isExibirPesquisaConveniado() {
		return exibirPesquisaConveniado;
	}

	public static void setExibirPesquisaConveniado(boolean exibirPesquisaConveniado) {
		DadosConfiguracoes.exibirPesquisaConveniado = exibirPesquisaConveniado;
	}

	public static boolean isExibirNomeIniciaCom() {
		return exibirNomeIniciaCom;
	}

	public static void setExibirNomeIniciaCom(boolean exibirNomeIniciaCom) {
		DadosConfiguracoes.exibirNomeIniciaCom = exibirNomeIniciaCom;
	}

	public static boolean isExibirComplemento() {
		return exibirComplemento;
	}

	public static void setExibirComplemento(boolean exibirComplemento) {
		DadosConfiguracoes.exibirComplemento = exibirComplemento;
	}

	public static boolean isFiltra_estoque() {
		return filtra_estoque;
	}

	public static void setFiltra_estoque(boolean filtra_estoque) {
		DadosConfiguracoes.filtra_estoque = filtra_estoque;
	}

	
	public static boolean isEstoquePositivo() {
		return estoquePositivo;
	}

	/**
	 * The parameter is capitalized, but it is assigned through the class name to the lowercase
	 * field estoquePositivo, which isEstoquePositivo returns.
	 */
	public static void setEstoquePositivo(boolean EstoquePositivo) {
		DadosConfiguracoes.estoquePositivo = EstoquePositivo;
	}

	public static String getImpressoraNFCE() {
		return impressoraNFCE;
	}
	
	

	public static boolean isUsaTefOffline() {
		return usaTefOffline;
	}

	public static void setUsaTefOffline(boolean usaTefOffline) {
		DadosConfiguracoes.usaTefOffline = usaTefOffline;
	}

	public static void setImpressoraNFCE(String impressoraNFCE) {
		DadosConfiguracoes.impressoraNFCE = impressoraNFCE;
	}

	public static String getImpressoraNFE() {
		return impressoraNFE;
	}

	public static void setImpressoraNFE(String impressoraNFE) {
		DadosConfiguracoes.impressoraNFE = impressoraNFE;
	}

	public static boolean isImpClienteAuto() {
		return impClienteAuto;
	}

	public static void setImpClienteAuto(boolean impClienteAuto) {
		DadosConfiguracoes.impClienteAuto = impClienteAuto;
	}

	public static boolean isImpEstabelecimentoAuto() {
		return impEstabelecimentoAuto;
	}

	public static void setImpEstabelecimentoAuto(boolean impEstabelecimentoAuto) {
		DadosConfiguracoes.impEstabelecimentoAuto = impEstabelecimentoAuto;
	}

	public static boolean isTefConfigurado() {
		return tefConfigurado;
	}

	public static void setTefConfigurado(boolean tefConfigurado) {
		DadosConfiguracoes.tefConfigurado = tefConfigurado;
	}
	
	public static String getCnpj_entidade() {
		return cnpj_entidade;
	}

	/**
	 * The value arrives under the parameter name cnpj_usuario but is stored in cnpj_entidade, and
	 * getCnpj_entidade returns it.
	 */
	public static void setCnpj_entidade(String cnpj_usuario) {
		DadosConfiguracoes.cnpj_entidade = cnpj_usuario;
	}

	public static String getCodigo_loja() {
		return codigo_loja;
	}

	public static void setCodigo_loja(String codigo_loja) {
		DadosConfiguracoes.codigo_loja = codigo_loja;
	}

	public static String getNumero_terminal_pinpad() {
		return numero_terminal_pinpad;
	}

	public static void setNumero_terminal_pinpad(String numero_terminal_pinpad) {
		DadosConfiguracoes.numero_terminal_pinpad = numero_terminal_pinpad;
	}

	public static String getCnpj_garmero() {
		return cnpj_garmero;
	}

	public static void setCnpj_garmero(String cnpj_garmero) {
		DadosConfiguracoes.cnpj_garmero = cnpj_garmero;
	}

	public static boolean isUsaPixIntegrado() {
		return usaPixIntegrado;
	}

	public static void setUsaPixIntegrado(boolean usaPixIntegrado) {
		DadosConfiguracoes.usaPixIntegrado = usaPixIntegrado;
	}

	public static String getParceiro() {
		return parceiro;
	}

	public static void setParceiro(String parceiro) {
		DadosConfiguracoes.parceiro = parceiro;
	}

	/**
	 * The int is stored as given, with no range check. An unset value reads as 0.
	 */
	public static int getTipoParcelamento() {
		return tipoParcelamento;
	}

	public static void setTipoParcelamento(int tipoParcelamento) {
		DadosConfiguracoes.tipoParcelamento = tipoParcelamento;
	}

	public static String getCnpj_credenciadora() {
		return cnpj_credenciadora;
	}

	public static void setCnpj_credenciadora(String cnpj_credenciadora) {
		DadosConfiguracoes.cnpj_credenciadora = cnpj_credenciadora;
	}

	/**
	 * This getter is paired with setUsaTEF even though its name differs. It returns whatever
	 * boolean that setter last stored.
	 */
	public static boolean isTEF() {
		return usaTEF;
	}

	public static void setUsaTEF(boolean usaTEF) {
		DadosConfiguracoes.usaTEF = usaTEF;
	}

	public static JSONObject getConfigTEF() {
		return configTEF;
	}

	/**
	 * Stores the caller's JSONObject itself. Putting keys into it later, through either reference,
	 * changes what getConfigTEF returns.
	 */
	public static void setConfigTEF(JSONObject configTEF) {
		DadosConfiguracoes.configTEF = configTEF;
	}

	public static String getEntidade_nome() {
		return entidade_nome;
	}

	public static void setEntidade_nome(String entidade_nome) {
		DadosConfiguracoes.entidade_nome = entidade_nome;
	}

	public static String getEntidade_cidade() {
		return entidade_cidade;
	}

	public static void setEntidade_cidade(String entidade_cidade) {
		DadosConfiguracoes.entidade_cidade = entidade_cidade;
	}

	public static String getValor() {
		return valor;
	}

	public static void setValor(String valor) {
		DadosConfiguracoes.valor = valor;
	}

	public static JSONArray getArrTipoChavePix() {
		return arrTipoChavePix;
	}

	/**
	 * Like the other array setters, this keeps the passed reference. Passing null makes the getter
	 * return null again.
	 */
	public static void setArrTipoChavePix(JSONArray arrTipoChavePix) {
		DadosConfiguracoes.arrTipoChavePix = arrTipoChavePix;
	}

	public static JSONArray getArrImpressoes() {
		return arrImpressoes;
	}

	public static void setArrImpressoes(JSONArray arrImpressoes) {
		DadosConfiguracoes.arrImpressoes = arrImpressoes;
	}

	public static JSONArray getArrbalancas() {
		return arrbalancas;
	}

	public static void setArrbalancas(JSONArray arrbalancas) {
		DadosConfiguracoes.arrbalancas = arrbalancas;
	}

	public static JSONObject getConfig() {
		return config;
	}

	/**
	 * The same reference rule as setConfigTEF applies: the stored object is shared with whoever
	 * passed it in.
	 */
	public static void setConfig(JSONObject config) {
		DadosConfiguracoes.config = config;
	}

	public static int getCod_impressao() {
		return cod_impressao;
	}

	public static void setCod_impressao(int cod_impressao) {
		DadosConfiguracoes.cod_impressao = cod_impressao;
	}

	public static int getCod() {
		return cod;
	}

	public static void setCod(int cod) {
		DadosConfiguracoes.cod = cod;
	}

	public static boolean isEmitir_auto() {
		return emitir_auto;
	}

	public static void setEmitir_auto(boolean emitir_auto) {
		DadosConfiguracoes.emitir_auto = emitir_auto;
	}

	public static boolean isUsar_balanca() {
		return usar_balanca;
	}

	public static void setUsar_balanca(boolean usar_balanca) {
		DadosConfiguracoes.usar_balanca = usar_balanca;
	}

	public static int getCod_pdv() {
		return cod_pdv;
	}

	public static void setCod_pdv(int cod_pdv) {
		DadosConfiguracoes.cod_pdv = cod_pdv;
	}

	public static int getCod_balanca() {
		return cod_balanca;
	}

	public static void setCod_balanca(int cod_balanca) {
		DadosConfiguracoes.cod_balanca = cod_balanca;
	}

	public static boolean isImprimir_auto() {
		return imprimir_auto;
	}

	public static void setImprimir_auto(boolean imprimir_auto) {
		DadosConfiguracoes.imprimir_auto = imprimir_auto;
	}

	public static String getChave_pix() {
		return chave_pix;
	}

	/**
	 * The key string and tipo_pix are set by separate calls. Nothing here ties one to the other,
	 * so updating the key does not reset the type.
	 */
	public static void setChave_pix(String chave_pix) {
		DadosConfiguracoes.chave_pix = chave_pix;
	}

	public static int getTipo_pix() {
		return tipo_pix;
	}

	public static void setTipo_pix(int tipo_pix) {
		DadosConfiguracoes.tipo_pix = tipo_pix;
	}


}
