package br.com.garmero.pdv.DAO;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiltrarDadosGestaoContas {

    /**
     * Supplies the entity, type, status, cost centre, payment form and card brand lists read by
     * the methods without the CP suffix.
     */
    private final DadosContas_A_Receber dadosCR = new DadosContas_A_Receber();
    /**
     * Supplies the payable lists read by the CP-suffixed methods and by both DRE lookups.
     */
    private final DadosContas_A_Pagar dadosCP = new DadosContas_A_Pagar();

    /**
     * True only for the exact label "Não Recebidas", with case and accent matching; any other text
     * gives false, and a null argument throws NullPointerException.
     */
    public boolean buscar(String buscar){
        if (buscar.equals("Não Recebidas")){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Finds the CNPJ of the first entity whose "entidade" field equals the given name; "Todas" or
     * an unknown name yields the empty string.
     */
    public String recuperaCNPJentidadeSelecionada(String nomeEntidade){
        String cnpj = "";

        if (!nomeEntidade.equals("Todas")) {
            JSONArray arrEntidades = dadosCR.getArrEntidades();
            JSONObject entidade;
            String nome;
            for (int i = 0; i < arrEntidades.length(); i++){
                entidade = arrEntidades.getJSONObject(i);
                nome = entidade.getString("entidade");
                if (nome.equals(nomeEntidade)){
                    cnpj = entidade.getString("cnpj");
                    break;
                }
            }
        }

        return cnpj;
    }

    public boolean ehCliente(String selecionado){
        if (selecionado.equals("Cliente")){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Exact negation of ehCliente: any label other than "Cliente", even a blank or catch-all one,
     * counts as supplier.
     */
    public boolean ehFornecedor(String selecionado){
        if (selecionado.equals("Cliente")){
            return false;
        }
        else{
            return true;
        }
    }

    public String recuperaCodTipoReceitas(String nomeReceita){
        String cod = "";

        if (!nomeReceita.equals("Todos")) {
            JSONArray arrTiposReceita = dadosCR.getArrTipos();
            JSONObject tipos;
            String nome;
            for (int i = 0; i < arrTiposReceita.length(); i++){
                tipos = arrTiposReceita.getJSONObject(i);
                nome = tipos.getString("nome");
                if (nome.equals(nomeReceita)){
                    cod = ""+tipos.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    public String recuperaCodStatus(String nomeStatus){
        String cod = "";

        if (!nomeStatus.equals("Todos")) {
            JSONArray arrStatus = dadosCR.getArrStatus();
            JSONObject status;
            String nome;
            for (int i = 0; i < arrStatus.length(); i++){
                status = arrStatus.getJSONObject(i);
                nome = status.getString("nome");
                if (nome.equals(nomeStatus)){
                    cod = ""+status.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    public String recuperaCodCentroDeCusto(String nomeCentroDeCusto){
        String cod = "0";

        if (!nomeCentroDeCusto.equals("Todos")) {
            JSONArray arrCentrosDeCusto = dadosCR.getArrCentros_custo();
            JSONObject centroDeCusto;
            String nome;
            for (int i = 0; i < arrCentrosDeCusto.length(); i++){
                centroDeCusto = arrCentrosDeCusto.getJSONObject(i);
                nome = centroDeCusto.getString("nome");
                if (nome.equals(nomeCentroDeCusto)){
                    cod = ""+centroDeCusto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    public String recuperaCodCentroDeCustoString(String nomeCentroDeCusto){
        String cod = "";

        if (!nomeCentroDeCusto.equals("Todos")) {
            JSONArray arrCentrosDeCusto = dadosCR.getArrCentros_custo();
            JSONObject centroDeCusto;
            String nome;
            for (int i = 0; i < arrCentrosDeCusto.length(); i++){
                centroDeCusto = arrCentrosDeCusto.getJSONObject(i);
                nome = centroDeCusto.getString("nome");
                if (nome.equals(nomeCentroDeCusto)){
                    cod = ""+centroDeCusto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Reverse lookup by numeric code: 0 returns "Nenhum" without reading the list, and an unknown
     * code also returns "Nenhum". Example: with entry {"nome":"Loja","cod":3}, passing 3 gives
     * "Loja".
     */
    public String recuperaNomeCentroDeCusto(int codCentroDeCusto){
        String nome = "Nenhum";

        if (codCentroDeCusto != 0) {
            JSONArray arrCentrosDeCusto = dadosCR.getArrCentros_custo();
            JSONObject centroDeCusto;
            int cod;
            for (int i = 0; i < arrCentrosDeCusto.length(); i++){
                centroDeCusto = arrCentrosDeCusto.getJSONObject(i);
                cod = centroDeCusto.getInt("cod");
                if (cod == codCentroDeCusto){
                    nome = centroDeCusto.getString("nome");
                    break;
                }
            }
        }

        return nome;
    }

    /**
     * Searches the search-specific payment form list, not the one used by
     * recuperaCodFormaPagamento, and returns the code as text, with "" for "Todas" or a miss.
     */
    public String recuperaCodFormasPagamentoPesquisa(String nomeFormaPgto){
        String cod = "";

        if (!nomeFormaPgto.equals("Todas")) {
            JSONArray arrFormaPgto = dadosCR.getArrFormas_pgto_pesquisa();
            JSONObject formaPgto;
            String nome;
            for (int i = 0; i < arrFormaPgto.length(); i++){
                formaPgto = arrFormaPgto.getJSONObject(i);
                nome = formaPgto.getString("nome");
                if (nome.equals(nomeFormaPgto)){
                    cod = ""+formaPgto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Returns an int, not text: "Selecione" or an unmatched name yields 0, so a real entry with
     * cod 0 could not be told apart from no selection.
     */
    public int recuperaCodFormaPagamento(String nomeFormaPgto){
        int cod = 0;

        if (!nomeFormaPgto.equals("Selecione")) {
            JSONArray arrFormaPgto = dadosCR.getArrFormas_pgto();
            JSONObject formaPgto;
            String nome;
            for (int i = 0; i < arrFormaPgto.length(); i++){
                formaPgto = arrFormaPgto.getJSONObject(i);
                nome = formaPgto.getString("nome");
                if (nome.equals(nomeFormaPgto)){
                    cod = formaPgto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Card brand codes are read with getString from the "bandeira" field rather than getInt;
     * "Selecione" or a miss gives "".
     */
    public String recuperaCodBandeira(String nomeBandeira){
        String cod = "";

        if (!nomeBandeira.equals("Selecione")) {
            JSONArray arrBandeiras = dadosCR.getArrBandeiras();
            JSONObject formaPgto;
            String nome;
            for (int i = 0; i < arrBandeiras.length(); i++){
                formaPgto = arrBandeiras.getJSONObject(i);
                nome = formaPgto.getString("nome");
                if (nome.equals(nomeBandeira)){
                    cod = formaPgto.getString("bandeira");
                    break;
                }
            }
        }

        return cod;
    }

    public String recuperaNomeBandeira(String codbandeira){
        String nome = "Selecione";

        // Inverse of recuperaCodBandeira: "" maps back to "Selecione", so that label survives a
        // round trip through both methods, while an unknown code also falls back to "Selecione".
        if (!codbandeira.equals("")) {
            JSONArray arrBandeiras = dadosCR.getArrBandeiras();
            JSONObject bandeira;
            String cod;
            for (int i = 0; i < arrBandeiras.length(); i++){
                bandeira = arrBandeiras.getJSONObject(i);
                cod = bandeira.getString("bandeira");
                if (cod.equals(codbandeira)) {
                    nome = bandeira.getString("nome");
                    break;
                }
            }
        }

        return nome;
    }


    //METODOS CPAGAR
    public String recuperaCNPJentidadeSelecionadaCP(String nomeEntidade){
        // Same search as recuperaCNPJentidadeSelecionada, but over the payable entity list.
        String cnpj = "";

        if (!nomeEntidade.equals("Todas")) {
            JSONArray arrEntidades = dadosCP.getArrEntidades();
            JSONObject entidade;
            String nome;
            for (int i = 0; i < arrEntidades.length(); i++){
                entidade = arrEntidades.getJSONObject(i);
                nome = entidade.getString("entidade");
                if (nome.equals(nomeEntidade)){
                    cnpj = entidade.getString("cnpj");
                    break;
                }
            }
        }

        return cnpj;
    }

    public String recuperaCodTipoDespesas(String nomeDespesa){
        String cod = "";

        if (!nomeDespesa.equals("Todos")) {
            JSONArray arrTiposReceita = dadosCP.getArrTipos();
            JSONObject tipos;
            String nome;
            for (int i = 0; i < arrTiposReceita.length(); i++){
                tipos = arrTiposReceita.getJSONObject(i);
                nome = tipos.getString("nome");
                if (nome.equals(nomeDespesa)){
                    cod = ""+tipos.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Status lookup against the payable list, with the same "" default as recuperaCodStatus.
     */
    public String recuperaCodStatusCP(String nomeStatus){
        String cod = "";

        if (!nomeStatus.equals("Todos")) {
            JSONArray arrStatus = dadosCP.getArrStatus();
            JSONObject status;
            String nome;
            for (int i = 0; i < arrStatus.length(); i++){
                status = arrStatus.getJSONObject(i);
                nome = status.getString("nome");
                if (nome.equals(nomeStatus)){
                    cod = ""+status.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    public String recuperaCodCentroDeCustoCP(String nomeCentroDeCusto){
        String cod = "0";

        if (!nomeCentroDeCusto.equals("Todos") && !nomeCentroDeCusto.equals("Nenhum")) {
            JSONArray arrCentrosDeCusto = dadosCP.getArrCentros_custo();
            JSONObject centroDeCusto;
            String nome;
            for (int i = 0; i < arrCentrosDeCusto.length(); i++){
                centroDeCusto = arrCentrosDeCusto.getJSONObject(i);
                nome = centroDeCusto.getString("nome");
                if (nome.equals(nomeCentroDeCusto)){
                    cod = ""+centroDeCusto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Here "Nenhum" is not special: it is searched like any name and gives "" when no entry
     * carries it.
     */
    public String recuperaCodCentroDeCustoStringCP(String nomeCentroDeCusto){
        String cod = "";

        if (!nomeCentroDeCusto.equals("Todos")) {
            JSONArray arrCentrosDeCusto = dadosCP.getArrCentros_custo();
            JSONObject centroDeCusto;
            String nome;
            for (int i = 0; i < arrCentrosDeCusto.length(); i++){
                centroDeCusto = arrCentrosDeCusto.getJSONObject(i);
                nome = centroDeCusto.getString("nome");
                if (nome.equals(nomeCentroDeCusto)){
                    cod = ""+centroDeCusto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Mirror of recuperaNomeCentroDeCusto over the payable cost centre list: 0 or an unknown code
     * gives "Nenhum".
     */
    public String recuperaNomeCentroDeCustoCP(int codCentroDeCusto){
        String nome = "Nenhum";

        if (codCentroDeCusto != 0) {
            JSONArray arrCentrosDeCusto = dadosCP.getArrCentros_custo();
            JSONObject centroDeCusto;
            int cod;
            for (int i = 0; i < arrCentrosDeCusto.length(); i++){
                centroDeCusto = arrCentrosDeCusto.getJSONObject(i);
                cod = centroDeCusto.getInt("cod");
                if (cod == codCentroDeCusto){
                    nome = centroDeCusto.getString("nome");
                    break;
                }
            }
        }

        return nome;
    }

    /**
     * Payable counterpart of recuperaCodFormasPagamentoPesquisa, returning "" for "Todas" or a
     * miss.
     */
    public String recuperaCodFormasPagamentoPesquisaCP(String nomeFormaPgto){
        String cod = "";

        if (!nomeFormaPgto.equals("Todas")) {
            JSONArray arrFormaPgto = dadosCP.getArrFormas_pgto_pesquisa();
            JSONObject formaPgto;
            String nome;
            for (int i = 0; i < arrFormaPgto.length(); i++){
                formaPgto = arrFormaPgto.getJSONObject(i);
                nome = formaPgto.getString("nome");
                if (nome.equals(nomeFormaPgto)){
                    cod = ""+formaPgto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Payable counterpart of recuperaCodFormaPagamento; 0 stands for "Selecione" or no match.
     */
    public int recuperaCodFormaPagamentoCP(String nomeFormaPgto){
        int cod = 0;

        if (!nomeFormaPgto.equals("Selecione")) {
            JSONArray arrFormaPgto = dadosCP.getArrFormas_pgto();
            JSONObject formaPgto;
            String nome;
            for (int i = 0; i < arrFormaPgto.length(); i++){
                formaPgto = arrFormaPgto.getJSONObject(i);
                nome = formaPgto.getString("nome");
                if (nome.equals(nomeFormaPgto)){
                    cod = formaPgto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    //DADOS DA DRE
    public String recuperaCodDRE(String nomeDRE){
        // Maps a DRE line name from the payable holder's DRE list to its code as text, defaulting
        // to "0" for "Selecione" or no match.
        String cod = "0";

        if (!nomeDRE.equals("Selecione")) {
            JSONArray arrDRE = dadosCP.getArrDRE();
            JSONObject dre;
            String nome;
            for (int i = 0; i < arrDRE.length(); i++){
                dre = arrDRE.getJSONObject(i);
                nome = dre.getString("nome");
                if (nome.equals(nomeDRE)){
                    cod = ""+dre.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Codes are compared as strings by converting each entry's int code, so "07" will not match
     * code 7. An empty string returns "Selecione" at once. "0", which recuperaCodDRE gives for no
     * selection, is searched and also yields "Selecione" unless some entry has code 0.
     */
    public String recuperaNomeDRE(String codDRE){
        String nome = "Selecione";

        if (!codDRE.equals("")) {
            JSONArray arrDRE = dadosCP.getArrDRE();
            JSONObject dre;
            String cod;
            for (int i = 0; i < arrDRE.length(); i++){
                dre = arrDRE.getJSONObject(i);
                cod = ""+dre.getInt("cod");
                if (cod.equals(codDRE)){
                    nome = dre.getString("nome");
                    break;
                }
            }
        }

        System.out.println("nome DRE: "+nome);
        return nome;
    }
}
