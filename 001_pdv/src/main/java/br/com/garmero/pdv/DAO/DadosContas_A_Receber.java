/*
 * Static, application-wide storage for a receivables screen: JSON lookup arrays, the user's
 * permission list, BigDecimal totals and charge values, edit flags, the selected client or
 * supplier, and the saved contents of the search fields. Nothing here is per-instance, so every
 * caller reads and writes the same values through the static getters and setters.
 * zerarDadosContasAReceber performs the full reset and delegates to the two narrower reset
 * methods. The two instance methods only read the static permission array, scanning it for one
 * permission id each.
 */
package br.com.garmero.pdv.DAO;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DadosContas_A_Receber {
    /**
     * The JSON arrays are filled only through their setters, and no method here builds them. The
     * only one any reset touches is arrContasRecebimentoEmAndamento, so lookup data and
     * permissions survive zerarDadosContasAReceber.
     */
    private static JSONArray arrFormas_pgto_pesquisa;
    /**
     * Read by both permission checks. Each entry must be a JSON object with an integer "id_perm",
     * or getInt throws JSONException.
     */
    private static JSONArray arrPermissoes;
    private static JSONArray arrFormas_pgto;
    
    private static JSONArray arrCentros_custo;
    private static JSONArray arrEntidades;
    private static JSONArray arrTipos;    
    private static JSONArray arrBandeiras;
    private static JSONArray arrBancos;
    private static JSONArray arrStatus;
    /**
     * zerarDadosContasAReceber replaces this with a fresh empty JSONArray, so it is not null after
     * a full reset.
     */
    private static JSONArray arrContasRecebimentoEmAndamento;
    
    /**
     * The name and the code below are cleared together, to "" and 0, by
     * zerarDadosClienteFornecedorSelecionado.
     */
    private static String nomeClienteFornecedorSelecionado;
    
    private static int codClienteFornecedorSelecionado;
    
    // Campos da tela de recebimentos
    private static BigDecimal valorTotalContasAReceberCalculado;
    /**
     * Static BigDecimal fields start as null, so these totals stay null until
     * zerarDadosContasAReceber or a setter assigns them. Arithmetic on them before that throws
     * NullPointerException.
     */
    private static BigDecimal valorDescontoContasAReceberCalculado;
    private static BigDecimal valorFaltaReceberContasAReceberCalculado;   
    private static BigDecimal totalPagamentosRecebidos;
    
    /**
     * These values also start null, and the full reset sets them to BigDecimal.ZERO. No method
     * here computes them; callers store the results through the setters.
     */
    private static BigDecimal valorJuros;
    private static BigDecimal valorMulta;
    private static BigDecimal valorDesconto;
    private static BigDecimal valorPagamento;
    private static BigDecimal valorTotal;
    
    //Permissoes Juros, Multa e Desconto
    private static boolean pode_editar_desconto;
    /**
     * The boolean flags default to false and are forced back to false by the full reset, so
     * editing is off until a caller enables it.
     */
    private static boolean pode_editar_juros;
    private static boolean pode_editar_multa;
    
    //Armazenar Conteúdo de campos ao clicar no botão voltar
    private static String conteudoCbbBuscar;
    /**
     * Before any reset these are null. zerarDadosPesquisaContasAReceber turns the strings into ""
     * and the two dates into null.
     */
    private static String conteudoCbbEntidade;
    private static String conteudoCbbClienteFornecedor;
    private static String conteudoCbbTipoReceita;
    private static String conteudotextFieldCodigoCarga;
    private static String conteudoCbbStatus;
    private static String conteudoCbbCentroDeCusto;
    private static String conteudoCbbFormaPagamento;
    private static String conteudoTextFieldDocumento; 
    private static LocalDate conteudoDatePickerVencimentoInicial;
    private static LocalDate conteudoDatePickerVencimentoFinal;
    
    //Saber qual a última tela
    private static String idTelaAtual;
    
    
    /**
     * Resets the totals and arrContasRecebimentoEmAndamento first, then the search fields and
     * selection through the two helper methods, then the charge values and edit flags through
     * their setters.
     */
    public static void zerarDadosContasAReceber(){
        DadosContas_A_Receber.totalPagamentosRecebidos = BigDecimal.ZERO;
        DadosContas_A_Receber.valorDescontoContasAReceberCalculado = BigDecimal.ZERO;
        DadosContas_A_Receber.valorFaltaReceberContasAReceberCalculado = BigDecimal.ZERO;       
        DadosContas_A_Receber.valorTotalContasAReceberCalculado = BigDecimal.ZERO;
        DadosContas_A_Receber.arrContasRecebimentoEmAndamento = new JSONArray();
        // The helper on the next line also clears idTelaAtual, so a full reset forgets which
        // screen was last shown.
        zerarDadosPesquisaContasAReceber();
        zerarDadosClienteFornecedorSelecionado();
        
        // After this block getValorJuros, getValorMulta, getValorDesconto, getValorPagamento and
        // getValorTotal all return BigDecimal.ZERO.
        DadosContas_A_Receber.setValorJuros(BigDecimal.ZERO);
        DadosContas_A_Receber.setValorMulta(BigDecimal.ZERO);
        DadosContas_A_Receber.setValorDesconto(BigDecimal.ZERO);
        DadosContas_A_Receber.setValorPagamento(BigDecimal.ZERO);
        DadosContas_A_Receber.setValorTotal(BigDecimal.ZERO);
        
        //Permissoes Desconto, Juros e Multa
        DadosContas_A_Receber.setPode_editar_desconto(false);
        DadosContas_A_Receber.setPode_editar_juros(false);
        DadosContas_A_Receber.setPode_editar_multa(false);    
        
    }
    
    public static void zerarDadosPesquisaContasAReceber(){
        
        // Each saved text field is set to an empty string rather than null. Code that restores
        // them can call string methods on them without a null check.
        DadosContas_A_Receber.setConteudoCbbBuscar("");
        DadosContas_A_Receber.setConteudoCbbEntidade("");
        DadosContas_A_Receber.setConteudoCbbClienteFornecedor("");
        DadosContas_A_Receber.setConteudoCbbTipoReceita("");
        DadosContas_A_Receber.setConteudotextFieldCodigoCarga("");
        DadosContas_A_Receber.setConteudoCbbStatus("");
        DadosContas_A_Receber.setConteudoCbbCentroDeCusto("");
        DadosContas_A_Receber.setConteudoCbbFormaPagamento("");
        DadosContas_A_Receber.setConteudoTextFieldDocumento("");
        
        // The dates are the only saved fields reset to null, so code restoring a date picker must
        // handle a null LocalDate.
        DadosContas_A_Receber.setConteudoDatePickerVencimentoFinal(null);
        DadosContas_A_Receber.setConteudoDatePickerVencimentoInicial(null);
    }
    
    /**
     * This reset also clears idTelaAtual, even though that field is not part of the client or
     * supplier selection.
     */
    public static void zerarDadosClienteFornecedorSelecionado(){
        DadosContas_A_Receber.setNomeClienteFornecedorSelecionado("");
        DadosContas_A_Receber.setCodClienteFornecedorSelecionado(0);
        DadosContas_A_Receber.setIdTelaAtual("");
    }
    
    //Verificar se pode acessar Gestão Contas a Receber
    public boolean temPermisaoDeGestaoNoContasReceber() throws JSONException{        
        
        // The method is an instance method, but it reads only static state, so any new instance
        // gives the same answer. The permission array must already be set, or length() throws
        // NullPointerException.
        JSONArray arrPermissoes = DadosContas_A_Receber.getArrPermissoes();
        
        boolean temPermissao = false;
        
        // With an empty array the loop is skipped and the method returns false.
        if(arrPermissoes.length() > 0){
            for(int i = 0; i < arrPermissoes.length(); i++){
                JSONObject permissao = arrPermissoes.getJSONObject(i);
                // The loop does not stop at the first match, so the result is the same however
                // often id 30 appears.
                int id_perm = permissao.getInt("id_perm");
                // For example, [{"id_perm":29},{"id_perm":30}] sets temPermissao at i = 1 and
                // returns true.
                if(id_perm == 30){//30(acessar gestão do contas a receber)
                    temPermissao = true;
                }
            }
        }
        
        return temPermissao;
    }
    
    //Verificar se pode acessar Movimentação manual Contas a Receber
    public boolean temPermisaoDeMovManualNoContasReceber() throws JSONException{        
        
        // This uses the same scan as the previous method but matches id 29. For example,
        // [{"id_perm":30}] returns false.
        JSONArray arrPermissoes = DadosContas_A_Receber.getArrPermissoes();
        
        boolean temPermissao = false;
        
        if(arrPermissoes.length() > 0){
            for(int i = 0; i < arrPermissoes.length(); i++){
                JSONObject permissao = arrPermissoes.getJSONObject(i);
                int id_perm = permissao.getInt("id_perm");
                if(id_perm == 29){//29(acessar movimentação manual do contas a receber)
                    temPermissao = true;
                }
            }
        }
        
        return temPermissao;
    }
    
    /**
     * These are plain static accessors. Setters store the reference they are given, so null can be
     * stored and later returned.
     */
    public static BigDecimal getValorJuros() {
        return valorJuros;
    }

    public static void setValorJuros(BigDecimal valorJuros) {
        DadosContas_A_Receber.valorJuros = valorJuros;
    }

    public static BigDecimal getValorMulta() {
        return valorMulta;
    }

    public static void setValorMulta(BigDecimal valorMulta) {
        DadosContas_A_Receber.valorMulta = valorMulta;
    }

    public static BigDecimal getValorDesconto() {
        return valorDesconto;
    }

    public static void setValorDesconto(BigDecimal valorDesconto) {
        DadosContas_A_Receber.valorDesconto = valorDesconto;
    }

    public static BigDecimal getValorPagamento() {
        return valorPagamento;
    }

    public static void setValorPagamento(BigDecimal valorPagamento) {
        DadosContas_A_Receber.valorPagamento = valorPagamento;
    }

    public static BigDecimal getValorTotal() {
        return valorTotal;
    }

    public static void setValorTotal(BigDecimal valorTotal) {
        DadosContas_A_Receber.valorTotal = valorTotal;
    }

    /**
     * The flags are read by callers to decide whether a value may be edited. Only their setters
     * and the full reset change them.
     */
    public static boolean isPode_editar_desconto() {
        return pode_editar_desconto;
    }

    public static void setPode_editar_desconto(boolean pode_editar_desconto) {
        DadosContas_A_Receber.pode_editar_desconto = pode_editar_desconto;
    }

    public static boolean isPode_editar_juros() {
        return pode_editar_juros;
    }

    public static void setPode_editar_juros(boolean pode_editar_juros) {
        DadosContas_A_Receber.pode_editar_juros = pode_editar_juros;
    }

    public static boolean isPode_editar_multa() {
        return pode_editar_multa;
    }

    public static void setPode_editar_multa(boolean pode_editar_multa) {
        DadosContas_A_Receber.pode_editar_multa = pode_editar_multa;
    }

    /**
     * zerarDadosClienteFornecedorSelecionado sets this to "", and therefore so does the full
     * reset.
     */
    public static String getIdTelaAtual() {
        return idTelaAtual;
    }

    public static void setIdTelaAtual(String idTelaAtual) {
        DadosContas_A_Receber.idTelaAtual = idTelaAtual;
    }

    /**
     * These may return null after zerarDadosPesquisaContasAReceber or before any date was saved.
     */
    public static LocalDate getConteudoDatePickerVencimentoInicial() {
        return conteudoDatePickerVencimentoInicial;
    }

    public static void setConteudoDatePickerVencimentoInicial(LocalDate conteudoDatePickerVencimentoInicial) {
        DadosContas_A_Receber.conteudoDatePickerVencimentoInicial = conteudoDatePickerVencimentoInicial;
    }

    public static LocalDate getConteudoDatePickerVencimentoFinal() {
        return conteudoDatePickerVencimentoFinal;
    }

    public static void setConteudoDatePickerVencimentoFinal(LocalDate conteudoDatePickerVencimentoFinal) {
        DadosContas_A_Receber.conteudoDatePickerVencimentoFinal = conteudoDatePickerVencimentoFinal;
    }
    
    public static String getNomeClienteFornecedorSelecionado() {
        return nomeClienteFornecedorSelecionado;
    }

    public static void setNomeClienteFornecedorSelecionado(String nomeClienteFornecedorSelecionado){
        DadosContas_A_Receber.nomeClienteFornecedorSelecionado = nomeClienteFornecedorSelecionado;
    }

    public static int getCodClienteFornecedorSelecionado() {
        return codClienteFornecedorSelecionado;
    }

    public static void setCodClienteFornecedorSelecionado(int codClienteFornecedorSelecionado) {
        DadosContas_A_Receber.codClienteFornecedorSelecionado = codClienteFornecedorSelecionado;
    }
    
    /**
     * The array getters return the stored JSONArray itself. Elements added or removed through it
     * are seen by every later reader.
     */
    public static JSONArray getArrFormas_pgto_pesquisa() {
        return arrFormas_pgto_pesquisa;
    }

    public static void setArrFormas_pgto_pesquisa(JSONArray arrFormas_pgto_pesquisa) {
        DadosContas_A_Receber.arrFormas_pgto_pesquisa = arrFormas_pgto_pesquisa;
    }

    public static JSONArray getArrPermissoes() {
        return arrPermissoes;
    }

    public static void setArrPermissoes(JSONArray arrPermissoes) {
        DadosContas_A_Receber.arrPermissoes = arrPermissoes;
    }

    public static JSONArray getArrFormas_pgto() {
        return arrFormas_pgto;
    }

    public static void setArrFormas_pgto(JSONArray arrFormas_pgto) {
        DadosContas_A_Receber.arrFormas_pgto = arrFormas_pgto;
    }

    public static JSONArray getArrCentros_custo() {
        return arrCentros_custo;
    }

    public static void setArrCentros_custo(JSONArray arrCentros_custo) {
        DadosContas_A_Receber.arrCentros_custo = arrCentros_custo;
    }

    public static JSONArray getArrEntidades() {
        return arrEntidades;
    }

    public static void setArrEntidades(JSONArray arrEntidades) {
        DadosContas_A_Receber.arrEntidades = arrEntidades;
    }

    public static JSONArray getArrTipos() {
        return arrTipos;
    }

    public static void setArrTipos(JSONArray arrTipos) {
        DadosContas_A_Receber.arrTipos = arrTipos;
    }

    public static JSONArray getArrBandeiras() {
        return arrBandeiras;
    }

    public static void setArrBandeiras(JSONArray arrBandeiras) {
        DadosContas_A_Receber.arrBandeiras = arrBandeiras;
    }

    public static JSONArray getArrBancos() {
        return arrBancos;
    }

    public static void setArrBancos(JSONArray arrBancos) {
        DadosContas_A_Receber.arrBancos = arrBancos;
    }

    public static JSONArray getArrStatus() {
        return arrStatus;
    }

    public static void setArrStatus(JSONArray arrStatus) {
        DadosContas_A_Receber.arrStatus = arrStatus;
    }

    /**
     * The full reset swaps in a new array instead of emptying this one. A reference obtained
     * earlier still holds its old entries.
     */
    public static JSONArray getArrContasRecebimentoEmAndamento() {
        return arrContasRecebimentoEmAndamento;
    }

    public static void setArrContasRecebimentoEmAndamento(JSONArray arrContasRecebimentoEmAndamento) {
        DadosContas_A_Receber.arrContasRecebimentoEmAndamento = arrContasRecebimentoEmAndamento;
    }

    /**
     * The calculated totals are only stored here, not computed. They read null until the full
     * reset or a setter assigns them.
     */
    public static BigDecimal getValorTotalContasAReceberCalculado() {
        return valorTotalContasAReceberCalculado;
    }

    public static void setValorTotalContasAReceberCalculado(BigDecimal valorTotalContasAReceberCalculado) {
        DadosContas_A_Receber.valorTotalContasAReceberCalculado = valorTotalContasAReceberCalculado;
    }

    public static BigDecimal getValorDescontoContasAReceberCalculado() {
        return valorDescontoContasAReceberCalculado;
    }

    public static void setValorDescontoContasAReceberCalculado(BigDecimal valorDescontoContasAReceberCalculado) {
        DadosContas_A_Receber.valorDescontoContasAReceberCalculado = valorDescontoContasAReceberCalculado;
    }

    public static BigDecimal getValorFaltaReceberContasAReceberCalculado() {
        return valorFaltaReceberContasAReceberCalculado;
    }

    public static void setValorFaltaReceberContasAReceberCalculado(BigDecimal valorFaltaReceberContasAReceberCalculado) {
        DadosContas_A_Receber.valorFaltaReceberContasAReceberCalculado = valorFaltaReceberContasAReceberCalculado;
    }

    public static BigDecimal getTotalPagamentosRecebidos() {
        return totalPagamentosRecebidos;
    }

    public static void setTotalPagamentosRecebidos(BigDecimal totalPagamentosRecebidos) {
        DadosContas_A_Receber.totalPagamentosRecebidos = totalPagamentosRecebidos;
    }
        
    //Conteudos
    public static String getConteudoCbbBuscar() {
        return conteudoCbbBuscar;
    }

    /**
     * The full reset writes "" through these same setters, so a caller restoring the search screen
     * sees empty text after a reset.
     */
    public static void setConteudoCbbBuscar(String conteudoCbbBuscar) {
        DadosContas_A_Receber.conteudoCbbBuscar = conteudoCbbBuscar;
    }

    public static String getConteudoCbbEntidade() {
        return conteudoCbbEntidade;
    }

    public static void setConteudoCbbEntidade(String conteudoCbbEntidade) {
        DadosContas_A_Receber.conteudoCbbEntidade = conteudoCbbEntidade;
    }

    public static String getConteudoCbbClienteFornecedor() {
        return conteudoCbbClienteFornecedor;
    }

    public static void setConteudoCbbClienteFornecedor(String conteudoCbbClienteFornecedor) {
        DadosContas_A_Receber.conteudoCbbClienteFornecedor = conteudoCbbClienteFornecedor;
    }

    public static String getConteudoCbbTipoReceita() {
        return conteudoCbbTipoReceita;
    }

    public static void setConteudoCbbTipoReceita(String conteudoCbbTipoReceita) {
        DadosContas_A_Receber.conteudoCbbTipoReceita = conteudoCbbTipoReceita;
    }

    public static String getConteudotextFieldCodigoCarga() {
        return conteudotextFieldCodigoCarga;
    }

    public static void setConteudotextFieldCodigoCarga(String conteudotextFieldCodigoCarga) {
        DadosContas_A_Receber.conteudotextFieldCodigoCarga = conteudotextFieldCodigoCarga;
    }

    public static String getConteudoCbbStatus() {
        return conteudoCbbStatus;
    }

    public static void setConteudoCbbStatus(String conteudoCbbStatus) {
        DadosContas_A_Receber.conteudoCbbStatus = conteudoCbbStatus;
    }

    public static String getConteudoCbbCentroDeCusto() {
        return conteudoCbbCentroDeCusto;
    }

    public static void setConteudoCbbCentroDeCusto(String conteudoCbbCentroDeCusto) {
        DadosContas_A_Receber.conteudoCbbCentroDeCusto = conteudoCbbCentroDeCusto;
    }

    public static String getConteudoCbbFormaPagamento() {
        return conteudoCbbFormaPagamento;
    }

    public static void setConteudoCbbFormaPagamento(String conteudoCbbFormaPagamento) {
        DadosContas_A_Receber.conteudoCbbFormaPagamento = conteudoCbbFormaPagamento;
    }

    public static String getConteudoTextFieldDocumento() {
        return conteudoTextFieldDocumento;
    }

    public static void setConteudoTextFieldDocumento(String conteudoTextFieldDocumento) {
        DadosContas_A_Receber.conteudoTextFieldDocumento = conteudoTextFieldDocumento;
    }
    
}
