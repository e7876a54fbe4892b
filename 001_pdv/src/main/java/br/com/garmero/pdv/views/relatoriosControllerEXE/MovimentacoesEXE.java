package br.com.garmero.pdv.views.relatoriosControllerEXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.DadosMovimentacao;
import br.com.garmero.pdv.DAO.FiltrarDadosGestaoContas;
import br.com.garmero.pdv.EXE.AuxVendasEXE;
import br.com.garmero.pdv.commons.EXE.ExportarExcel;
import br.com.garmero.pdv.commons.EXE.PopUpTelaPesquisarClienteOuConveniadoControllerEXE;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.commons.PopUpTelaPesquisarClienteOuConveniadoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.CapturaDados;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;
import br.com.garmero.pdv.views.relatoriosController.MovimentacoesController;

import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovimentacoesEXE extends MovimentacoesController{

	private final DadosContas_A_Receber dadosCR = new DadosContas_A_Receber();

	private final AuxVendasEXE auxVendas = new AuxVendasEXE();
	private final DadosMovimentacao dadosMov = new DadosMovimentacao();
	private final FiltrarDadosGestaoContas filtrarContas = new FiltrarDadosGestaoContas();
	private final ComunicacaoGarmero comNuv = new ComunicacaoGarmero();
	private final Utils util = new Utils();
	private final ExportarExcel exportar = new ExportarExcel();

	private static String pesquisaClienteOuFornecedor= "";

	public boolean optionsMovimentacoes() {
		try {
			String resposta = comNuv.optionsRelatorioMovimentacoesPDV();
			JSONObject retorno = new JSONObject(resposta);
			boolean sucesso = retorno.getBoolean("sucesso");

			if (sucesso) {
				dadosMov.setArrFormas_pgto(retorno.getJSONArray("formas_pgto"));
				dadosMov.setArrCentros_custo(retorno.getJSONArray("centros_custo"));
				dadosMov.setArrTiposMovimentacao(retorno.getJSONArray("tipo_mov"));
				return true;
			}
			App.showAlert(Alert.AlertType.INFORMATION, "", retorno.getString("mensagem"));
			return false;
		} catch (Exception ex) {
			new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
			return false;
		}
	}

	/**
	 * O método abrirTela() é um método que abre a tela.
	 */
	public void abrirTela(){
		abrindoTela();

		ativandoTela();
	}

	/**
	 * O método abrindoTela() é um método que é executado quando a tela abre.
	 */
	public void abrindoTela(){
		alerta("");
		if (optionsMovimentacoes()){
			if (popularOsCombobox()) {
			}
		}
		//setar campos da tela
		removerClienteFornecedorDaPesquisa();
		this.getTableViewMovimentacoes().setVisible(false);

		exibeBotaoExportarExcel(new JSONArray());

		Platform.runLater(() -> {
			this.getComboBoxTipoMovimentacao().requestFocus();
			System.out.println("new CapturaDados().obterData().toString(): " + new CapturaDados().obterData().toString());
			this.getDatePickerDataInicio().setValue(LocalDate.parse(new CapturaDados().obterData().toString()));
		});
	}

	/**
	 * O método ativandoTela() é um método que é executado quando a tela é ativada.
	 */
	public void ativandoTela(){
		//setar campos da tela

		if(this.dadosCR.getCodClienteFornecedorSelecionado() > 0) {
			this.getTextFieldPesquisarClienteFornecedor().setDisable(true);
		}else{
			this.getTextFieldPesquisarClienteFornecedor().setDisable(false);
		}
		this.getTextFieldPesquisarClienteFornecedor().setText(this.dadosCR.getNomeClienteFornecedorSelecionado());


		exibeBotaoExportarExcel(new JSONArray());

		Platform.runLater(() -> {
			this.getComboBoxTipoMovimentacao().requestFocus();
		});
	}

	/**
	 * <p>Este método remove o cliente/fornecedor selecionado da pesquisa. Ele atualiza a interface do usuário e limpa o campo de
	 * pesquisa do cliente/fornecedor.</p>
	 */
	public void removerClienteFornecedorDaPesquisa(){
		this.dadosCR.zerarDadosClienteFornecedorSelecionado();
		ativandoTela();
	}

	/**
	 * Este método abre a tela de pesquisa de cliente/fornecedor.
	 */
	public void abrirPesquisaClienteFornecedor() {
		PopUpTelaPesquisarClienteOuConveniadoController telaPesquisaCliente = new PopUpTelaPesquisarClienteOuConveniadoController();
		Platform.runLater(() -> {
			this.dadosCR.setIdTelaAtual("telaMovimentacoes");
			pesquisaClienteOuFornecedor = this.getComboBoxClienteFornecedor().getValue().toString();

			/*Seta o texto de acordo com o cliente ou fornecedor*/
			PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().setTituloPop("CR - Pesquisa " + pesquisaClienteOuFornecedor);

			PopUpController.showPopUpTelaPesquisarClienteOuConveniado();

			PopUpTelaPesquisarClienteOuConveniadoController.getTableViewPesquisarCliente().getColumns().get(0).setText("Cliente");

			if (!this.getTextFieldPesquisarClienteFornecedor().getText().isBlank()) {
				PopUpTelaPesquisarClienteOuConveniadoControllerEXE.setIdTextFieldPesquisaCliente(
						this.getTextFieldPesquisarClienteFornecedor().getText().trim());

				new Thread(() -> {
					telaPesquisaCliente.pesquisarCliente();
				}).start();
			}

			//Não exibir botões do popUp
			PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setDisable(true);
			PopUpTelaPesquisarClienteOuConveniadoController.getButtonNovoCliente().setVisible(false);
			PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setDisable(true);
			PopUpTelaPesquisarClienteOuConveniadoController.getButtonEditarSelecionado().setVisible(false);

		});

	}

	/**
	 * O método deleta o cliente selecionado.
	 */
	@Override
	@FXML
	public void deletarClienteSelecionado() {
		System.out.println("entrou no deletarClienteSelecionado");
		Platform.runLater(() -> {
			if (this.dadosCR.getCodClienteFornecedorSelecionado() > 0) {

				Platform.runLater(() -> {
					PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().setTituloPop("CR - Pesquisa " + pesquisaClienteOuFornecedor);
				});

				this.dadosCR.setIdTelaAtual("telaMovimentacoes");
				new Thread(() -> {
					PopUpTelaPesquisarClienteOuConveniadoController.getPesquisarClienteOuConveniadoEXE().removerClienteOuConveniadoInformadoNaVenda();
				}).start();
			} else {
				this.getTextFieldPesquisarClienteFornecedor().setText("");
				this.getTextFieldPesquisarClienteFornecedor().setDisable(false);
				this.getTextFieldPesquisarClienteFornecedor().requestFocus();
			}
		});
	}

	/**
	 * <p>Define o cliente/fornecedor selecionado na tela.</p>
	 */
	public static void setarClienteFornecedorSelecionado() {
		Platform.runLater(() -> {
			if (DadosContas_A_Receber.getCodClienteFornecedorSelecionado() > 0) {
				getTextFieldPesquisarClienteFornecedor().setText(DadosContas_A_Receber.getNomeClienteFornecedorSelecionado());
				getTextFieldPesquisarClienteFornecedor().setDisable(true);

				getComboBoxFormaPagamento().requestFocus();
			} else {
				getTextFieldPesquisarClienteFornecedor().setText("");
				getTextFieldPesquisarClienteFornecedor().setDisable(false);
				getTextFieldPesquisarClienteFornecedor().requestFocus();
			}
		});
	}

	/**
	 * O método abre a tela de pesquisa de cliente/fornecador quando o campo de texto está desabilitado.
	 * Quando o campo estiver desabilitado,  o nome do cliente está pesquisado, então para abrir a pesquisa novamente,
	 * e informar outro cliente, deve ser removido o cliente selecionado para ele ser exibido.
	 */
	public void abrirPesquisaClienteFornecedorEnter() {
		if(this.getTextFieldPesquisarClienteFornecedor().isDisable()){
			auxVendas.abrirPesquisaClienteContasAReceber(this.getComboBoxClienteFornecedor().getValue().toString(), this.getTextFieldPesquisarClienteFornecedor().getText().trim());
		}
	}

	/**
	 * Este método remove o cliente ou fornecedor da pesquisa.
	 */
	public void mudarPesquisaParaClienteOuFornecedor(){
		removerClienteFornecedorDaPesquisa();
	}

	/**
	 * O método  popula os comboboxs do  tipo de movimentação, forma de pagamento, centro de custo
	 * e cliente/fornecedor.
	 *
	 * @return Retorna true se todos os comboboxes forem populados com sucesso, e false caso contrário.
	 */
	public boolean popularOsCombobox(){
		if( popularComboboxTipoMovimentacao() && popularComboboxFormasPagamento() && popularComboboxCentroDeCusto() &&
				popularComboboxClienteFornecedor() ){
			return true;
		}
		return false;
	}

	/**
	 * O método obtem o nome dos tipos de movimentações  e os exibe no combobox.
	 * No fim ele seleciona o primeiro item da lista.
	 * @return Retorna true ao concluir.
	 */
	@SuppressWarnings("unchecked")
	public boolean popularComboboxTipoMovimentacao(){
		ComboBox comboBoxModel = this.getComboBoxTipoMovimentacao();
		comboBoxModel.getItems().clear();
		comboBoxModel.getItems().add("Todos - Todos");

		JSONArray arrDados = dadosMov.getArrTiposMovimentacao();
		for(int i=0; i< arrDados.length(); i++){
			JSONObject dados = arrDados.getJSONObject(i);

			String nome = dados.getString("nome");

			comboBoxModel.getItems().add(nome);
		}
		comboBoxModel.setValue(comboBoxModel.getItems().get(0));
		return true;
	}

	/**
	 * O método obtem as formas de pagamento cadastradas e as exibe no combobox.
	 * No fim ele seleciona o primeiro item da lista.
	 * @return Retorna true ao concluir.
	 */
	@SuppressWarnings("unchecked")
	public boolean popularComboboxFormasPagamento(){
		ComboBox comboBoxModel = this.getComboBoxFormaPagamento();
		comboBoxModel.getItems().clear();
		comboBoxModel.getItems().add("Todas");

		JSONArray arrDados = dadosMov.getArrFormas_pgto();
		for(int i=0; i< arrDados.length(); i++){
			JSONObject dados = arrDados.getJSONObject(i);

			String nome = dados.getString("nome");

			comboBoxModel.getItems().add(nome);
		}
		comboBoxModel.setValue(comboBoxModel.getItems().get(0));
		return true;
	}

	/**
	 * O método obtem o nome dos centros de custo  e os exibe no combobox.
	 * No fim ele seleciona o primeiro item da lista.
	 * @return Retorna true ao concluir.
	 */
	@SuppressWarnings("")
	public boolean popularComboboxCentroDeCusto(){
		ComboBox comboBoxModel = this.getComboBoxCentroDeCusto();
		comboBoxModel.getItems().clear();
		comboBoxModel.getItems().add("Todos");

		JSONArray arrDados = dadosMov.getArrCentros_custo();
		for(int i=0; i< arrDados.length(); i++){
			JSONObject dados = arrDados.getJSONObject(i);

			String nome = dados.getString("nome");

			comboBoxModel.getItems().add(nome);
		}
		comboBoxModel.setValue(comboBoxModel.getItems().get(0));
		return true;
	}

	/**
	 * O método  preenche o combobox com as opções de cliente e fornecedor, e define a primeira opção aparecer por padrão.
	 * @return Valor booleano verdadeiro depois que a operação foi concluída.
	 */
	@SuppressWarnings("")
	public boolean popularComboboxClienteFornecedor(){
		ComboBox comboBoxModel = this.getComboBoxClienteFornecedor();
		comboBoxModel.getItems().clear();
		comboBoxModel.getItems().add("Cliente");
		comboBoxModel.getItems().add("Fornecedor");

		comboBoxModel.setValue(comboBoxModel.getItems().get(0));
		return true;
	}

	//AJUSTA A LARGURA DA TABELA
	/**
	 * Ajusta a largura das colunas na tabela de movimentações.
	 */
	public void ajustarTamanhoAlinhamentoColunasTabela(){
		Platform.runLater(() -> {
			double larguraTable = this.getTableViewMovimentacoes().getWidth() - 15;
			System.out.println("larguraTable: " + larguraTable);
			System.out.println("  getTableViewMovimentacoes().getItems().isEmpty() : "+(this.getTableViewMovimentacoes().getItems().isEmpty()));

			this.getTableViewMovimentacoes().getColumns().get(0).setPrefWidth(larguraTable * 0.09);
			this.getTableViewMovimentacoes().getColumns().get(1).setPrefWidth(larguraTable * 0.09);
			this.getTableViewMovimentacoes().getColumns().get(2).setPrefWidth(larguraTable * 0.08);
			this.getTableViewMovimentacoes().getColumns().get(3).setPrefWidth(larguraTable * 0.10);
			this.getTableViewMovimentacoes().getColumns().get(4).setPrefWidth(larguraTable * 0.10);
			this.getTableViewMovimentacoes().getColumns().get(5).setPrefWidth(larguraTable * 0.10);
			this.getTableViewMovimentacoes().getColumns().get(6).setPrefWidth(larguraTable * 0.08);
			this.getTableViewMovimentacoes().getColumns().get(7).setPrefWidth(larguraTable * 0.09);
			this.getTableViewMovimentacoes().getColumns().get(8).setPrefWidth(larguraTable * 0.07);
			this.getTableViewMovimentacoes().getColumns().get(9).setPrefWidth(larguraTable * 0.07);
			this.getTableViewMovimentacoes().getColumns().get(10).setPrefWidth(larguraTable * 0.07);
			this.getTableViewMovimentacoes().getColumns().get(11).setPrefWidth(larguraTable * 0.07);
		});
	}

	/**
	 * O método exporta os dados exibidos na tabela para uma planilha do Excel.
	 */
	@Override
	public void exportarExcel(){
		this.exportar.botaoExportar(this.getTableViewMovimentacoes(), "Movimentações");
	}

	/**
	 * O método gera um relatório solicita ao servidor os dados necessários para o relatório, analisa a resposta e,
	 * se tudo correr bem, popula a tabela com os resultados da pesquisa.
	 * Caso contrário ele grava o erro no arquivo de log.
	 */
	@Override
	public void gerarRelatorio() {
		try {
			String retorno = comNuv.getRelatorioMovimentacoesPDV(pegarDadosDaTelaParaPesquisar());
			popuplarTabelaResultadoPesquisa(retorno);

		}catch (Exception ex){
			new RepositorioArquivos().gravaErro("Erro: "+ ex +"\nRastro do Erro: "+ Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
		}
	}

	/**
	 * Este método coleta dados da tela e os prepara para serem usados em uma consulta.
	 * Ele pega o tipo de movimentação, se é um cliente/fornecedor, a forma de pagamento, o número do documento,
	 * o centro de custo, a data de início e a data de fim.
	 *
	 * @return A URL solicitada para a pesquisa.
	 */
	public String pegarDadosDaTelaParaPesquisar() {
		JSONObject dados= new JSONObject();

		dados.put("tipo_mov", dadosMov.recuperaCodTipoMovimentacao(this.getComboBoxTipoMovimentacao().getValue().toString()));

		dados.put("eh_cliente", filtrarContas.ehCliente(this.getComboBoxClienteFornecedor().getValue().toString()));

		dados.put("cod_cliente", this.dadosCR.getCodClienteFornecedorSelecionado());

		dados.put("forma_pgto", dadosMov.recuperaCodFormaPagamento(this.getComboBoxFormaPagamento().getValue().toString()));

		dados.put("documento", this.getTextFieldDocumento().getText().trim());

		dados.put("cod_centro_custo", dadosMov.recuperaCodCentroDeCusto(this.getComboBoxCentroDeCusto().getValue().toString()));

		dados.put("data_inicio", this.getDatePickerDataInicio().getValue() == null ? "" : this.getDatePickerDataInicio().getValue().toString());

		dados.put("data_fim", this.getDatePickerFataFim().getValue() == null ? "" : this.getDatePickerFataFim().getValue().toString());

		return montarUrlPesquisa(dados);
	}

	/**
	 * O método pega os dados de um objeto JSON e os usa para criar uma string de URL para chamar uma API.
	 *
	 * @param dados O parâmetro `dados` é um objeto JSON que contém parâmetros para a solicitação de URL de pesquisa.
	 * @return Uma string que representa a URL de pesquisa.
	 */
	public String montarUrlPesquisa(JSONObject dados){
		JSONObject filtros = dados;
		String url = "&tipo_mov="+filtros.getInt("tipo_mov")+"&eh_cliente="+filtros.getBoolean("eh_cliente")+
				"&cod_cliente="+filtros.getInt("cod_cliente")+"&forma_pgto="+filtros.getInt("forma_pgto")+
				"&documento="+filtros.getString("documento")+"&cod_centro_custo="+filtros.getInt("cod_centro_custo")+
				"&data_inicio="+filtros.getString("data_inicio")+ "&data_fim="+filtros.getString("data_fim");

		return url;
	}

	/**
	 * Exibe a mensagem passada como parâmetro.
	 *
	 * @param aviso Uma string que representa a mensagem a ser exibida na etiqueta de alerta.
	 */
	public void alerta(String aviso) {
		this.getLabelAlerta().setText(aviso);
	}

	@SuppressWarnings("unchecked")
	public void popuplarTabelaResultadoPesquisa(String retorno){
		alerta("");

		JSONObject resposta = new JSONObject(retorno);
		JSONArray arrRelatorio = resposta.getJSONArray("relatorio");

		if (arrRelatorio.length() == 0){
			alerta("Nenhum resultado encontrado na pesquisa!");
		} else {
			alerta("");
		}

		Platform.runLater(() -> {

			this.getTableViewMovimentacoes().getColumns().clear();
			this.getTableViewMovimentacoes().getItems().clear();

			this.getC1Tipo().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (cellData.getValue().getString("tipo"));
			});

			this.getC2ClienteFornecedor().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (cellData.getValue().getString("cliente_fornecedor"));
			});

			this.getC3Documento().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (cellData.getValue().getString("documento"));
			});

			this.getC4CentroDeCusto().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (cellData.getValue().getString("centro_custo"));
			});

			this.getC5DRE().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (cellData.getValue().getString("dre"));
			});

			this.getC6FormaPagamento().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (cellData.getValue().getString("forma_pgto"));
			});

			this.getC7Data().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (util.formatarDataHora(cellData.getValue().getString("data")));
			});

			this.getC8ValorOrigem().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (util.formatarDinheiroSemSifrao(cellData.getValue().getBigDecimal("valor_origem").setScale(2, RoundingMode.HALF_UP)));
			});

			this.getC9ValorDesconto().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (util.formatarDinheiroSemSifrao(cellData.getValue().getBigDecimal("valor_desconto").setScale(2, RoundingMode.HALF_UP)));
			});

			this.getC10ValorJuros().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (util.formatarDinheiroSemSifrao(cellData.getValue().getBigDecimal("valor_juros").setScale(2, RoundingMode.HALF_UP)));
			});

			this.getC11ValorMulta().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (util.formatarDinheiroSemSifrao(cellData.getValue().getBigDecimal("valor_multa").setScale(2, RoundingMode.HALF_UP)));
			});

			this.getC12ValorTotal().setCellValueFactory(cellData -> {
				return new SimpleObjectProperty<> (util.formatarDinheiroSemSifrao(cellData.getValue().getBigDecimal("valor").setScale(2, RoundingMode.HALF_UP)));
			});

			TableColumn<JSONObject, ?>[] colunas = new TableColumn[] {
					this.getC1Tipo(), this.getC2ClienteFornecedor(), this.getC3Documento(), this.getC4CentroDeCusto(), this.getC5DRE(), this.getC6FormaPagamento(),
					this.getC7Data(), this.getC8ValorOrigem(), this.getC9ValorDesconto(), this.getC10ValorJuros(), this.getC11ValorMulta(), this.getC12ValorTotal()
			};

			this.getTableViewMovimentacoes().getColumns().addAll(colunas);

			this.getTableViewMovimentacoes().setVisible(true);
		});
		ajustarTamanhoAlinhamentoColunasTabela();
		for(int i=0; i< arrRelatorio.length(); i++) {
			JSONObject rel = arrRelatorio.getJSONObject(i);

			Platform.runLater(() -> {
				this.getTableViewMovimentacoes().getItems().add(rel);
			});
		}
		exibeBotaoExportarExcel(arrRelatorio);
	}

	/**
	 * O método redefine todos os campos da tela para seus valores padrão.
	 */
	@Override
	public void limparCampos() {
		removerClienteFornecedorDaPesquisa();
		this.getComboBoxTipoMovimentacao().setValue(this.getComboBoxTipoMovimentacao().getItems().get(0));
		this.getComboBoxClienteFornecedor().setValue(this.getComboBoxClienteFornecedor().getItems().get(0));
		this.getComboBoxFormaPagamento().setValue(this.getComboBoxFormaPagamento().getItems().get(0));
		this.getTextFieldDocumento().setText("");
		this.getComboBoxCentroDeCusto().setValue(this.getComboBoxCentroDeCusto().getItems().get(0));
		this.getDatePickerDataInicio().setValue(null);
		this.getDatePickerFataFim().setValue(null);
		alerta("");
		exibeBotaoExportarExcel(new JSONArray());
	}

	/**
	 * Exibe ou oculta o botão de exportação para Excel com  base na existência de dados no relatório informado.
	 */
	public void exibeBotaoExportarExcel(JSONArray arrRelatorios){
		System.out.println("this.getTableViewMovimentacoes().getItems().size(): "+this.getTableViewMovimentacoes().getItems().size());
		System.out.println("EXIBIR BOTAO EXPORTAR");
		if(!arrRelatorios.isEmpty()){
			this.getButtonExportarExcel().setDisable(false);
			this.getButtonExportarExcel().setVisible(true);
		}else{
			this.getButtonExportarExcel().setDisable(true);
			this.getButtonExportarExcel().setVisible(false);
		}
	}
}
