/*
 * Maps each numeric payment function code to a fixed enum constant with a human-readable
 * Portuguese description. Callers can turn a raw code into a constant with getByCodigo, or read
 * the whole catalogue as JSON with consultarTodas. Both static methods walk values() in
 * declaration order. The constants are listed in ascending code order, so lookups and the JSON
 * output follow that order. The enum holds no mutable state: each constant's code and description
 * are fixed when the enum class is initialised.
 */
package br.com.garmero.pdv.AutoTEF.Enums;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enum que representa as funções de pagamento suportadas pelo sistema TEF Clisitef
 */
public enum FuncaoPagamento {
	/**
	 * Each constant pairs an integer code with a description string. Every code in the list is
	 * distinct, so a lookup by code can match at most one constant. Codes are not contiguous: 9,
	 * 14 and 18 through 27, for example, have no constant.
	 */
	PAGAMENTO_GENERICO(0, "Pagamento genérico. A CliSiTef permite que o operador escolha a forma de pagamento através de menus."),
	CHEQUE(1, "Cheque"),
	DEBITO(2, "Débito"),
	CREDITO(3, "Crédito"),
	FININVEST(4, "Fininvest"),
	CARTAO_BENEFICIO(5, "Cartão Benefício"),
	CREDITO_CENTRALIZADO(6, "Crédito Centralizado"),
	CARTAO_COMBUSTIVEL(7, "Cartão Combustível"),
	PARCELE_MAIS_REDECARD(8, "Parcele Mais Redecard"),
	/**
	 * The jump from 8 to 10 means code 9 resolves to null in getByCodigo rather than to a
	 * neighbouring constant.
	 */
	BONUS_REFEICAO_WAPPA(10, "Benefício Refeição Wappa"),
	BONUS_ALIMENTACAO_WAPPA(11, "Benefício Alimentação Wappa"),
	CARTAO_INFOCARD(12, "Cartão Infocard"),
	PAY_PASS(13, "Pay Pass"),
	VENDA_CARTAO_GIFT(15, "Venda com cartão Gift"),
	DEBITO_PAGAMENTO_CARNE(16, "Débito para pagamento de carnê"),
	CREDITO_PAGAMENTO_CARNE(17, "Crédito para pagamento de carnê"),
	VENDA_CARTAO_QUALIDADE(28, "Venda com Cartão Qualidade (ICI Card)"),
	TELEMARKETING(100, "Telemarketing"),
	CANCELAMENTO_VENDA_CARTAO_QUALIDADE(101, "Cancelamento de venda com cartão Qualidade (ICI Card)"),
	MENU_TRANSACOES_GERENCIAIS(110, "Abre o menu de transações Gerenciais"),
	TESTE_COMUNICACAO_SITEF(111, "Teste de comunicação com o SiTef"),
	MENU_REIMPRESSAO(112, "Menu Re-impressão"),
	REIMPRESSAO_COMPROVANTE_ESPECIFICO(113, "Re-impressão comprovante específico"),
	REIMPRESSAO_ULTIMO_COMPROVANTE(114, "Re-impressão ultimo comprovante"),
	PRE_AUTORIZACAO(115, "Pré-autorização"),
	CAPTURA_PRE_AUTORIZACAO(116, "Captura de pré-autorização"),
	AJUSTE_PRE_AUTORIZACAO(117, "Ajuste de pré-autorização"),
	CONSULTA_PRE_AUTORIZACAO(118, "Consulta de pré-autorização"),
	/**
	 * PIX uses code 122, so getByCodigo(122) returns this constant and the JSON entry reads
	 * {"codigo": 122, "descricao": "PIX"}.
	 */
	PIX(122, "PIX"),
	CONSULTA_TRANSACOES_PENDENTES_TERMINAL(130, "Consulta de transações pendentes no terminal"),
	CONSULTA_TRANSACOES_PENDENTES_DOCUMENTO(131, "Consulta de transações pendentes em um documento fiscal específico"),
	CONSULTA_BONUS(150, "Consulta Bônus"),
	CONSULTA_SALDO_CARTAO_PRESENTE(151, "Consulta Saldo Cartão Presente"),
	CONSULTA_SALDO_CARTAO_GIFT(152, "Consulta Saldo Cartão Gift"),
	CONSULTAS_CARTAO_EMS(160, "Consultas Cartão EMS"),
	VENDAS_CARTAO_EMS(161, "Vendas Cartão EMS"),
	CANCELAMENTO_NORMAL(200, "Cancelamento Normal"),
	CANCELAMENTO_TELEMARKETING(201, "Cancelamento Telemarketing"),
	CANCELAMENTO_PRE_AUTORIZACAO(202, "Cancelamento Pré-autorização"),
	CANCELAMENTO_CAPTURA_PRE_AUTORIZACAO(203, "Cancelamento da Captura da Pré-autorização"),
	CANCELAMENTO_VENDA_CARTAO_CREDITO(210, "Cancelamento de venda com cartão de Crédito"),
	CANCELAMENTO_VENDA_CARTAO_DEBITO(211, "Cancelamento de venda com cartão de Débito"),
	CANCELAMENTO_VENDA_CARTAO_COMBUSTIVEL(212, "Cancelamento de venda com cartão Combustível"),
	CANCELAMENTO_VENDA_CARTAO_GIFT(213, "Cancelamento de Venda com Cartão Gift"),
	CANCELAMENTO_CONSULTA_BONUS(250, "Cancelamento de Consulta Bônus"),
	CANCELAMENTO_RECARGA_CARTAO_PRESENTE(251, "Cancelamento Recarga Cartão Presente"),
	CANCELAMENTO_ACUMULO_PONTOS_CARTAO_BONUS(253, "Cancelamento Acúmulo de Pontos Cartão Bônus"),
	RESGATE_PONTOS_CARTAO_BONUS(254, "Resgate de Pontos Cartão Bônus"),
	CANCELAMENTO_RESGATE_PONTOS_CARTAO_BONUS(255, "Cancelamento de Resgate de Pontos Cartão Bônus"),
	ACUMULO_PONTOS_CARTAO_BONUS(256, "Acúmulo de Pontos Cartão Bônus"),
	CANCELAMENTO_RECARGA_CARTAO_GIFT(257, "Cancelamento Recarga Cartão Gift"),
	RECARGA_CARTAO_GIFT(264, "Recarga Cartão Gift"),
	ATIVACAO_PAGAMENTO_VINCULADO_CARTAO_GIFT(265, "Ativação Pagamento Vinculado Cartão Gift"),
	CONSULTA_CARTAO_GIFT(266, "Consulta Cartão Gift"),
	ATIVACAO_CARTAO_GIFT_SEM_PAGAMENTO(267, "Ativação Cartão Gift Sem Pagamento"),
	ATIVACAO_CARTAO_GIFT_COM_PAGAMENTO(268, "Ativação Cartão Gift Com Pagamento"),
	ATIVACAO_DESVINCULADA_CARTAO_GIFT(269, "Ativação Desvinculada Cartão Gift"),
	CORRESPONDENTE_BANCARIO(310, "Corresponde Bancário (Pagamento de Contas)"),
	PAGAMENTO_CONTAS_SAUDE(311, "Pagamento de Contas com Saque"),
	CONSULTA_PAGAMENTO_DESVINCULADO(312, "Consulta para Pagamento Desvinculado (Genérico)"),
	PAGAMENTO_DESVINCULADO(313, "Pagamento Desvinculado (Genérico)"),
	RECARGA_PRE_PAGO_CORBAN_SE_SAUDE(314, "Recarga Pré Pago Corban SE com Saque"),
	SAQUE_PARA_PAGAMENTO(315, "Saque para Pagamento"),
	CANCELAMENTO_PAGAMENTO_DESVINCULADO(316, "Cancelamento do pagamento desvinculado (genérico)"),
	CONSULTA_LIMITES_CORRESPONDENTE_BANCARIO(317, "Consulta Limites do Correspondente Bancário"),
	RECARGA_PRE_PAGO_BRADESCO(318, "Recarga Pré Pago Bradesco"),
	RECARGA_PRE_PAGO_BRADESCO_DESVINCULADA_PAGAMENTO(319, "Recarga Pré Pago Bradesco desvinculada do pagamento"),
	RECARGA_PRE_PAGO_CORBAN_SE(320, "Recarga Pré Pago Corban SE"),
	RECARGA_PRE_PAGO_CORBAN_SE_DESVINCULADA_PAGAMENTO(321, "Recarga Pré Pago Corban SE desvinculada do pagamento"),
	DEPOSITO_IDENTIFICADO(322, "Depósito Identificado"),
	TRANSFERENCIA_ENTRE_CONTAS(323, "Transferência entre Contas"),
	PAGUE_FACIL(324, "Pague Fácil"),
	REVALIDACAO_SENHA_INSS(325, "Revalidação de Senha INSS"),
	VENDA_PRODUTO_SEM_VALOR(350, "Venda Produto (Sem Valor)"),
	CANCELAMENTO_VENDA_PRODUTO_SEM_VALOR(351, "Cancelamento de Venda Produto (Sem Valor)"),
	VALE_GAS(400, "Vale-Gás"),
	VALIDACAO_VALE_GAS(401, "Validação Vale-Gás"),
	TROCO_SURPRESA(410, "Troco Surpresa"),
	ADESAO_SEGURO(422, "Adesão de Seguro"),
	LE_CARTAO_SEGURO(430, "Le Cartão Seguro (LeCartaoSeguro)"),
	LE_TRILHA_CHIP(431, "Le Trilha Chip (LeTrilhaChipInterativoEx)"),
	CONSULTA_SALDO_ACSP(500, "Consulta Detalhada ACSP"),
	CONSULTA_SALDO_SERASA(501, "Consulta Detalhada Serasa"),
	CONSULTA_SALDO(600, "Consulta Saldo"),
	CONSULTA_SALDO_CARTAO_DEBITO(601, "Consulta Saldo Cartão de Débito"),
	CONSULTA_SALDO_CARTAO_CREDITO(602, "Consulta Saldo Cartão de Crédito"),
	SAQUE_CREDITO_TRANSFERENCIA(657, "Saque Crédito Transferência"),
	SAQUE_CREDITO(658, "Saque Crédito"),
	MENU_SAQUE_IBI(660, "Menu Saque IBI"),
	CONSULTA_SAQUE_BANCO_IBI(661, "Consulta Saque Banco IBI"),
	SAQUE_BANCO_IBI(662, "Saque Banco IBI"),
	SAQUE_GETNET(663, "Saque GetNet"),
	CANCELAMENTO_SAQUE_GETNET(664, "Cancelamento Saque GetNet"),
	RESGATE_PONTOS(665, "Resgate de Pontos"),
	EMISSAO_PONTOS(667, "Emissão de Pontos"),
	CANCELAMENTO_EMISSAO_PONTOS(668, "Cancelamento da Emissão de Pontos"),
	CARGA_PRE_PAGO(669, "Carga de Pré Pago"),
	CANCELAMENTO_CARGA_PRE_PAGO(670, "Cancelamento de Carga de Pré Pago"),
	CONSULTA_SAQUE_SAQUE_BANCO_IBI(671, "Consulta Saque com Saque Banco IBI"),
	CANCELAMENTO_SAQUE_BANCO_IBI(672, "Cancelamento Saque Banco IBI"),
	CONSULTA_SALDO_PRE_PAGO(680, "Consulta Saldo Pré Pago"),
	SAQUE_DEBITO(698, "Saque Débito"),
	VENDA_OI_PAGGO(700, "Venda Oi Paggo"),
	CANCELAMENTO_OI_PAGGO(701, "Cancelamento Oi Paggo"),
	PAGAMENTO_CONTAS(702, "Pagamento de contas"),
	CANCELAMENTO_PAGAMENTO_CARTAO_BENEFICIO(703, "Cancelamento de Pagamento Cartão Benefício"),
	PAGAMENTO_FATURA(705, "Pagamento de Fatura"),
	CONSULTA_PARCELAS_CREDITO_ADM(740, "Consulta Parcelas Crédito Adm"),
	CARGA_TABELAS_PINPAD_2(770, "Carga de tabelas no pinpad 2"),
	CARGA_FORCADA_TABELAS_PINPAD_LOCAL(771, "Carga forçada de tabelas no pinpad (Local)"),
	CARGA_FORCADA_TABELAS_PINPAD_SITEF(772, "Carga forçada de tabelas no pinpad (SiTef)"),
	OBTENCAO_INFORMACOES_PINPAD_3(775, "Obtenção de informações do pinpad 3"),
	RECARGA_CARTAO_CREDITO(899, "Recarga de cartão de crédito"),
	CANCELAMENTO_RECARGA_CARTAO_CREDITO(900, "Cancelamento de recarga de cartão de crédito"),
	ALTERACAO_PRE_AUTORIZACAO(913, "Alteração de Pré-Autorização"),
	CANCELAMENTO_DEBITO_PAGAMENTO_CARNE_REDE_FORCADA(928, "Cancelamento Débito para Pagamento Carnê Rede Forçada"),
	PAGAMENTO_FATURA_SEM_FATURA_VINCULADO(943, "Pagamento Fatura sem fatura vinculado"),
	PAGAMENTO_FATURA_SEM_FATURA_DESVINCULADO(944, "Pagamento Fatura sem fatura desvinculado"),
	FECHAMENTO(999, "Fechamento"),
	/**
	 * The semicolon ends the constant list; the fields, constructor and methods below apply to
	 * every constant above.
	 */
	VOUCHER_PAPEL(1000, "Voucher Papel");

	/**
	 * The numeric identifier matched by getByCodigo and exported under the "codigo" key; distinct
	 * across all constants.
	 */
	private final int codigo;
	/**
	 * Text exported under the "descricao" key; it is never used for lookup.
	 */
	private final String descricao;

	/**
	 * Called once per constant during enum initialisation, in declaration order; enum constructors
	 * cannot be invoked from outside.
	 */
	FuncaoPagamento(int codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	public int getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	/**
	 * Retorna a função de pagamento pelo código
	 * 
	 * @param codigo o código da função
	 * @return a FuncaoPagamento correspondente ou null se não encontrado
	 */
	public static FuncaoPagamento getByCodigo(int codigo) {
		// Linear scan over a fresh array from values() on every call, so cost grows with the
		// number of constants (just over a hundred here). The first constant whose code matches is
		// returned, which is the only match because codes are distinct.
		for (FuncaoPagamento funcao : values()) {
			// Plain int comparison; a negative code, or any code absent from the list such as 9,
			// falls through every iteration.
			if (funcao.getCodigo() == codigo) {
				return funcao;
			}
		}
		// Reached only when no constant carries the code, so callers must check for null before
		// using the result.
		return null;
	}

	/**
	 * Retorna um JSONArray com todas as funções de pagamento
	 * 
	 * @return JSONArray no formato: [{"codigo": 0, "descricao": "..."}, ...]
	 */
	public static JSONArray consultarTodas() {
		// A new array is built on every call, so changes a caller makes to it do not affect later
		// calls.
		JSONArray arrayFuncoes = new JSONArray();
		
		// Iterates in declaration order, which is ascending code order, so element 0 is
		// PAGAMENTO_GENERICO (code 0) and the last element is VOUCHER_PAPEL (code 1000).
		for (FuncaoPagamento funcao : FuncaoPagamento.values()) {
			// One JSONObject per constant, holding exactly the two keys "codigo" and "descricao";
			// the enum constant's name is not included.
			JSONObject objFuncao = new JSONObject();
			objFuncao.put("codigo", funcao.getCodigo());
			objFuncao.put("descricao", funcao.getDescricao());
			// Appends at the end of the array, keeping the ascending order of the loop.
			arrayFuncoes.put(objFuncao);
		}
		
		// The array has one element per constant and is never empty, since the enum always defines
		// its constants.
		return arrayFuncoes;
	}
}
