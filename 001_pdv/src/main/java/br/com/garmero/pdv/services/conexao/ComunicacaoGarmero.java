package br.com.garmero.pdv.services.conexao;

import org.json.JSONObject;

public class ComunicacaoGarmero {

	private final static boolean PRODUCAO = EmProducao.isPRODUCAO();
	private static byte[] tokenSalvo;
	private static String grupo;
	private static String cnpj;

	
	public ComunicacaoGarmero() {
		this.tokenSalvo=CredenciaisUsuario.getToken();
		this.grupo=CredenciaisUsuario.getGrupo_id();
		this.cnpj=CredenciaisUsuario.getEntidade_cnpj();
	}
		
	//retorna a versão do servidor
	public String getVersao() throws Exception {
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, "", "", new byte[0], "versao");
		String retorno = servidorPDV.doRequestGetPDV(""); // gera a requisição
		return retorno;
	}

	//FAZ O LOGON TOKEN AUTOMATICO
	public String loginGarmero(byte[] token) throws Exception {
		HttpAutentica servidorGarmero = new ConexaoGarmeroWeb().getServidor(PRODUCAO, token);
		String params = "?sistema=1";
		String retorno = servidorGarmero.doRequestGetAutentica(params); // gera a requisição
		return retorno;
	}

	//OPTIONS DO SISTEMA
	public String optionsConfiguracao() throws Exception {
		String funcao = "configs";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}

	//BUSCA CONFIGURAÇÃO
	public String getConfiguracao() throws Exception {
		String funcao = "configs";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//SALVA A CONFIGURAÇÃO
	public String putSalvarConfiguracao(JSONObject objEnviar) throws Exception {
		String funcao = "configs";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPut(params, objEnviar); // gera a requisição
		return retorno;
	}

	//FAZER A ABERTURA DO PDV
	public String postAbrirPDV(JSONObject objEnviar) throws Exception {
		String funcao = "gestao";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}
	//FAZER O FECHAMENTO DO PDV
	public String putFecharPDV(JSONObject objEnviar) throws Exception {
		String funcao = "gestao";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPut(params, objEnviar); // gera a requisição
		return retorno;
	}
	//CANCELAR FECHAMENTO PDV
	public String deleteFechamentoPDV() throws Exception {
		String funcao = "gestao";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestDelete(params); // gera a requisição
		return retorno;
	}
	//BUSCAR SE EXISTE PDV EM ABERTO
	public String getConsultarPDV() throws Exception {
		String funcao = "gestao";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}
	//VERIFICA O OPTINS DA CONSUTA DE VENDAS
	public String optionsConsultarVendas() throws Exception {
		String funcao = "vendas";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}

	//PESQUISA POR CLIENTES
	public String getPesquisaClientes(String tela, String pesquisa) throws Exception {
		String funcao = "pesquisa_clientes";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tela=" + tela + "&nome=" + pesquisa;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}

	//PESQUISA POR FORNECEDORES
	public String getPesquisaFornecedoresPDV(String tela, String pesquisa) throws Exception {
		String funcao = "pesquisa_fornecedores";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tela=" + tela + "&nome=" + pesquisa;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}

	//Consultar credito do cliente
	public String getConsultarCreditoClientePDV(int codCliente) throws Exception {
		String funcao = "pesquisa_credito_cliente";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tela=VENDAS_PDV&cod_cliente=" + codCliente;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}

	//Consultar analise de credito do cliente
	public String getConsultarAnaliseCreditoClientePDV(int codCliente) throws Exception {
		String funcao = "pesquisa_analises_credito";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tela=VENDAS_PDV&cod_cliente=" + codCliente;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}

	//Editar cadastro do cliente
	public String getEditarCadastroClientePDV(int codCliente) throws Exception {
		String funcao = "vendas_cadastro_cliente";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_cliente=" + codCliente;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//Salvar alteração do cadastro do cliente
	public String putSalvarAlteraçãoCadastroClientePDV(JSONObject objEnviar) throws Exception {
		String funcao = "vendas_cadastro_cliente";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPut(params, objEnviar); // gera a requisição
		return retorno;
	}

	//CADASTRO DE NOVO CLIENTE
	public String postNovoCadastroClientePDV(JSONObject objEnviar) throws Exception {
		String funcao = "vendas_cadastro_cliente";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}


	//PESQUISA POR CEP
	public String getPesquisaCEP(String CEP) throws Exception {
		String funcao = "pesquisa_enderecos";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cep=" + CEP;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}

	//PESQUISA PRODUTOS RAPIDA POR COD BARRAS - PESQUISA ONLINE
	public String getPesquisaRapidaProdutos(long cod, boolean estoque) throws Exception {
		String funcao = "produtos";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_barras=" + cod + "&nome=undefined&cod_categorias=undefined&estoque_positivo=" + estoque;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//PESQUISA PRODUTOS POR NOME - PESQUISA ONLINE
	public String getPesquisaProdutos(String nome, boolean estoque, boolean nomeIniciarCom) throws Exception {
		String funcao = "produtos";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_barras=&nome=" + nome + "&cod_categorias=undefined&estoque_positivo=" + estoque + "&iniciar_com=" + nomeIniciarCom;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//CALCULAR O PRODUTO NO SERVIDOR
	public String postCalcularProduto(JSONObject objEnviar) throws Exception {
		String funcao = "calcular_produto";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}

	//FINALIZAR VENDA
	public String postFinalizarVenda(JSONObject objEnviar) throws Exception {
		String funcao = "vendas";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}

	//FAZ A EMISSÃO DA NOTA
	public String postEmitirNota(JSONObject objEnviar) throws Exception {
		String funcao = "emissao_nota";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}

	//CONSULTA A EMISSÃO DA NOTA DO PEDIDO
	public String getEmitirNota(long codPedido) throws Exception {
		String funcao = "emissao_nota";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_pedido=" + codPedido;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//DESCARTAR NOTA
	public String descartarNota(long codPedido) throws Exception {
		String funcao = "emissao_nota";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_pedido=" + codPedido;
		String retorno = servidorPDV.doRequestDelete(params); // gera a requisição
		return retorno;
	}

	//GERAR QRCODE PIX
	public String getGerarQRCodePIX(long codPedido) throws Exception {
		String funcao = "vendas_gerar_pix";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_pedido=" + codPedido;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//SOLICITAR PDF NOTA PARA IMPRESSÃO
	public String getImprimirNota(int tipo, long codPedido) throws Exception {
		String funcao = "emissao_nota_imprimir";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_tipo=" + tipo + "&cod_pedido=" + codPedido;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//PESQUISA POR CONVVENIADOS
	public String getPesquisaConveniado(String nome) throws Exception {
		String funcao = "pesquisa_conveniados";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tela=VENDAS_PDV&nome=" + nome;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}
	
	//TRANSFERENCIAS DO PDV
	public String getTransferenciasPDV() throws Exception{
		String funcao= "transferencias";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}
	//opções do sistema  de transferencias
	public String optionsTransferenciasPDV() throws Exception{
		String funcao= "transferencias";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}	
	
	//enviar transferencias do PDV
	public String postTransferenciasPDV(JSONObject objEnviar) throws Exception{
		String funcao= "transferencias";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}


	//OPTINS DA GESTÃO DO CONTAS A RECEBER
	public String optionsGestaoContasReceberPDV() throws Exception{
		String funcao = "contas_receber";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}

	//Consultar contas a receber de acordo com o filtro
	public String getGestaoContasReceberPDV(String url) throws Exception{
		String funcao = "contas_receber";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = url;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//Pagar contas a receber - Buscar Dados
	public String getGestaoPagarContasReceberPDV(String contas) throws Exception{
		String funcao = "contas_receber_recebimento";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&codigos_contas_receber="+ contas;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//Pagar contas a receber - buscar dados da conta
	public String getGestaoDetalhesContasReceberPDV(int codConta) throws Exception{
		String funcao = "contas_receber_recebimento";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_conta_receber="+ codConta;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}


	//Pagar contas a receber - Enviar dados para o servidor registrar e baixar as contas
	public String postGestaoPagarContasReceberPDV(JSONObject objEnviar) throws Exception{
		String funcao = "contas_receber_recebimento";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}
	//imprimir comprovante de pagamento
	public String getGestaoImprimirContasReceberPDV(String contas) throws Exception{
		String funcao = "contas_receber_recebimento_imprimir";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&codigos="+ contas;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}


	
	//OPTINS DA NOVA MOVIMENTAÇÃO
	public String optionsGestaoNovaMovimentacaoPDV(int tipo) throws Exception{
		String funcao = "movimentacoes";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tipo="+tipo;
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}
	
	//enviar para o servidor uma nova movimentação
	public String postGestaoNovaMovimentacaoPDV(int tipo, JSONObject objEnviar) throws Exception{
		String funcao = "movimentacoes";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tipo="+tipo;
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}
	
	//OPTINS RELATORIO DE MOVIMENTAÇÕES
	public String optionsRelatorioMovimentacoesPDV() throws Exception{
		String funcao = "movimentacoes_relatorio";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}

	//GET RELATORIO DE MOVIMENTAÇÕES
	public String getRelatorioMovimentacoesPDV(String url) throws Exception{
		String funcao = "movimentacoes_relatorio";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = url;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

		
	//OPTINS RELATORIO DE FITA DE CAIXA
	public String optionsRelatorioFitaDeCaixaPDV() throws Exception{
		String funcao = "fita_caixa_relatorio";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}

	//GET RELATORIO DE FITA DE CAIXA
	public String getRelatorioFitaDeCaixaPDV(int tipo,String url) throws Exception{
		String funcao = "fita_caixa_relatorio";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tipo="+tipo+url;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}
	
	//RELATORIO EXPORTAR PRODUTOS - OPTINS
	public String optionsRelatorioExportarProdutosPDV() throws Exception{
		String funcao = "exportar_produtos";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}
	
	//EXPORTAR LISTA DE PRODUTOS
	public String getRelatorioExportarProdutosPDV(String url)  throws Exception{
		String funcao = "exportar_produtos";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = url;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}
	
	//RELATORIO CONTAS A PAGAR - OPTINS
	public String optionsGestaoContasPagarPDV() throws Exception{
		String funcao = "contas_pagar";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptins(params); // gera a requisição
		return retorno;
	}
	
	//GET - RELATORIO DE CONTAS A PAGAR
	public String getGestaoContasPagarPDV(String url) throws Exception{
		String funcao = "contas_pagar";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = url;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}


	//Pagar contas a pagar - Buscar Dados
	public String getGestaoPagarContasAPagarPDV(String contas) throws Exception{
		String funcao = "contas_pagar_pagamento";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&codigos_contas_pagar="+ contas;
		String retorno = servidorPDV.doRequestGet(params); // gera a requisição
		return retorno;
	}

	//Estornar PDV buscar
	public String getEstornarVenda(int codPedido) throws Exception{
		String funcao = "estonar_vendas";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&cod_pedido="+ codPedido;
		String retorno = servidorPDV.doRequestGetPDV(params); // gera a requisição
		return retorno;
	}
	//Pagar contas a pagar - Enviar dados para o servidor registrar e baixar as contas
	public String postGestaoPagarContasAPagarPDV(JSONObject objEnviar) throws Exception{
		String funcao = "contas_pagar_pagamento";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPost(params, objEnviar); // gera a requisição
		return retorno;
	}

	//PESQUISAR O CADASTRO DE CLIENTE NA SEFAZ
	public String getPesquisaCadastroClienteSefaz(String UF, String CPF, String CNPJ, String IE) throws Exception {
		String funcao = "pesquisa_clientes_sefaz";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tela=CLIENTE_VENDAS&uf="+UF+"&cpf="+CPF+"&cnpj="+CNPJ+"&ie="+IE;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}
	
	//PESQUISAR O CADASTRO NA RECEITA
	public String getPesquisaCadastroClientesReceita(String CNPJ) throws Exception {
		String funcao = "pesquisa_cnpj_receita";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "&tela=CLIENTE_VENDAS&cnpj="+CNPJ;
		String retorno = servidorPDV.doRequestGetWeb(params); // gera a requisição
		return retorno;
	}

	//OPTINS DO CADASTRO DE CLIENTE 
	public String optionsVendasCadastrosClientes() throws Exception {
		String funcao = "vendas/clientes";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptinsWeb(params); // gera a requisição
		return retorno;
	}
	
	//IMPORTAR SERVIÇOS
		public String getServicos() throws Exception {
			String funcao = "servicos";
			// o token não é impresso, apenas o seu tamanho
			System.out.println("this.tokenSalvo: "+(this.tokenSalvo != null ? "[" + this.tokenSalvo.length + " bytes]" : "null"));
			System.out.println("this.grupo: "+this.grupo);
			System.out.println("this.cnpj: "+this.cnpj);
			HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
			String params = "";
			String retorno = servidorPDV.doRequestGetAUTO(params); // gera a requisição
			return retorno;
		}
	//OPTINS DOS SERVIÇOS
	public String optionsServicos() throws Exception {
		String funcao = "servicos";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestOptinsAUTO(params); // gera a requisição
		return retorno;
	}
	//FINALIZAR PEDIDO DE SERVIDOS
	public String postPedidoServico(JSONObject objEnviar) throws Exception {
		String funcao = "vendas_pedido_servico";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPostAUTO(params, objEnviar); // gera a requisição
		return retorno;
	}
	//EMITIR NOTA SERVIÇOS
	public String postNotaServico(JSONObject objEnviar) throws Exception {
		String funcao = "vendas_pedido_servicoFiscal";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPostAUTO(params, objEnviar); // gera a requisição
		return retorno;
	}
	
	
	//CRIAR PEDIDO PDV INICIADO
	public String postCriarPedidoPDVIniciado(JSONObject objEnviar) throws Exception {
		String funcao = "vendas";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		String retorno = servidorPDV.doRequestPostPDV(params, objEnviar); // gera a requisição
		return retorno;
	}
	
	//PUT PARA FINALIZAR O PEDIDO PDV INICIADO
	public String putFinalizarPedidoPDVIniciado(JSONObject objEnviar,int codPedido) throws Exception {
		String funcao = "vendas";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		objEnviar.put("cod_pedido",codPedido);
		objEnviar.put("cod_status",22);
		String retorno = servidorPDV.doRequestPutPDV(params, objEnviar); // gera a requisição
		return retorno;
	}
	//PUT PARA CANCELAR O PEDIDO PDV INICIADO
	public String putCancelarPedidoPDVIniciado(JSONObject objEnviar,String justificativa,int codPedido) throws Exception {
		String funcao = "vendas";
		HttpPDV servidorPDV = new ConexaoGarmeroWeb().getServer(PRODUCAO, grupo, cnpj, tokenSalvo, funcao);
		String params = "";
		objEnviar.put("cod_pedido",codPedido);
		objEnviar.put("cod_status",30);
		objEnviar.put("justificativa", justificativa+" "+CredenciaisUsuario.getNomeUsuario()+"("+CredenciaisUsuario.getEmail()+")");
		String retorno = servidorPDV.doRequestPutPDV(params, objEnviar); // gera a requisição
		return retorno;
	}
	
}
