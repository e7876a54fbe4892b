/*
 * Translates between names shown to users and the codes stored in cached JSON reference lists, and
 * back again. Sale lists come from DadosVendas and transfer lists from DadosTransferencias; city
 * data comes from repositorio, and the print, scale and PIX key type lists come from
 * configuracoes. The two Dados classes keep their arrays in static fields, so those arrays must be
 * set before any lookup here, or the scan fails on null. Lookups scan the list in order and most
 * return the first match; when nothing matches, each method returns its own default (null, 0, -1,
 * "" or "Selecione").
 */
package br.com.garmero.pdv.DAO;

import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiltraDados {

    /**
     * Used only to reach DadosVendas's static getters, so every FiltraDados sees the same sale
     * lists.
     */
    private final DadosVendas dadosVenda = new DadosVendas();
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    private final CredenciaisUsuario credUser = new CredenciaisUsuario();
    private final DadosConfiguracoes configuracoes = new DadosConfiguracoes();
    /**
     * Likewise, this only reaches DadosTransferencias's static state.
     */
    private final DadosTransferencias dadosTransferencias = new DadosTransferencias();

    /**
     * Returns the "nome" of the first wallet whose int "cod" equals codCarteira, or null when none
     * does. getInt and getString throw JSONException if an element lacks the key.
     */
    public String pesquisaNomeCarteira(int codCarteira) {
        JSONArray arrCarteiras = dadosVenda.getArrCarteiras();
        for (int i = 0; i < arrCarteiras.length(); i++) {
            String nome;
            JSONObject cart;
            int cod;
            cart = arrCarteiras.getJSONObject(i);
            cod = cart.getInt("cod");
            if (cod == codCarteira) {
                nome = cart.getString("nome");
                return nome;
            }
        }
        return null;
    }

    /**
     * Looks up a municipality name from a code given as text. The comparison is exact string
     * equality, so "0042" does not match a stored "42". It returns "" on a miss, unlike the int
     * overload, which returns null.
     */
    public String pesquisaNomeCidade(String codCidade) {
        String cidade = "Cidade não informada";
        //buscar cidade
        JSONObject jsonObjectCidades = repositorio.buscarCidades();
        // Parsing the text of the repository result produces a separate JSONObject, so nothing
        // done here touches the object repositorio returned.
        JSONObject cidades = new JSONObject(jsonObjectCidades.toString());
        JSONArray arrCidades = cidades.getJSONArray("cidades");
        /*
        cidades[]

        uf,
        municipio,
        cod
         */
        JSONObject cid;
        System.out.println(" codCidade : " + codCidade);
        String cod;

        for (int j = 0; j < arrCidades.length(); j++) {
            cid = arrCidades.getJSONObject(j);
            // Both the argument and the stored code are compared as text.
            cod = cid.getString("cod");
            if (cod.equals(codCidade)) {
                System.out.println("cid.getString(\"municipio\") : " + cid.getString("municipio"));
                return cid.getString("municipio");
            }
        }
        return "";
    }

    /**
     * Finds a city code from a name and a state. Both municipio and uf must equal the arguments
     * exactly, including case and accents, so "sao paulo" does not match "São Paulo". Returns the
     * "cod" string, or null when nothing matches.
     */
    public String pesquisaCodCidade(String estado, String cidade) {
        //buscar cidade
        JSONObject jsonObjectCidades = repositorio.buscarCidades();
        JSONObject cidades = new JSONObject(jsonObjectCidades.toString());
        JSONArray arrCidades = cidades.getJSONArray("cidades");
        /*
        cidades[]

        uf,
        municipio,
        cod
         */
        JSONObject cid;
        String uf;
        String municipio;

        for (int i = 0; i < arrCidades.length(); i++) {
            cid = arrCidades.getJSONObject(i);
            uf = cid.getString("uf");
            municipio = cid.getString("municipio");
            if (municipio.equals(cidade) && uf.equals(estado)) {
                String codCidade = cid.getString("cod");
                return codCidade;
            }
        }
        return null;
    }

    /**
     * This overload takes an int and converts it with String.valueOf before comparing, so 42 is
     * looked up as "42". It returns null on a miss.
     */
    public String pesquisaNomeCidade(int codCidade) {
        //buscar cidade
        JSONObject jsonObjectCidades = repositorio.buscarCidades();
        JSONObject cidades = new JSONObject(jsonObjectCidades.toString());
        JSONArray arrCidades = cidades.getJSONArray("cidades");
        /*
        cidades[]

        uf,
        municipio,
        cod
         */
        JSONObject cid;
        String uf;
        String municipio;

        for (int i = 0; i < arrCidades.length(); i++) {
            cid = arrCidades.getJSONObject(i);
            uf = cid.getString("uf");
            // This variable holds the element's "cod", and that is the value compared.
            municipio = cid.getString("cod");
            if (municipio.equals(String.valueOf(codCidade))) {
                String nomeCidade = cid.getString("municipio");
                return nomeCidade;
            }
        }
        return null;
    }

    /**
     * The same first-match scan as pesquisaNomeCarteira, run over the fiscal groups; returns null
     * when no cod matches.
     */
    public String pesquisaNomeGrupoFiscal(int codGrupoFiscal) {
        JSONArray arrGruposFiscais = dadosVenda.getArrGrupos_fiscais();
        for (int i = 0; i < arrGruposFiscais.length(); i++) {
            String nome;
            JSONObject grupo;
            int cod;
            grupo = arrGruposFiscais.getJSONObject(i);
            cod = grupo.getInt("cod");
            if (cod == codGrupoFiscal) {
                nome = grupo.getString("nome");
                return nome;
            }
        }
        return null;
    }

    /**
     * Returns the "cidades" array of a freshly parsed copy, so a caller that changes it does not
     * alter the repository's object.
     */
    public JSONArray listarCidades() {
        //buscar cidade
        JSONObject jsonObjectCidades = repositorio.buscarCidades();
        JSONObject cidades = new JSONObject(jsonObjectCidades.toString());
        JSONArray arrCidades = cidades.getJSONArray("cidades");
        return arrCidades;
    }

    /**
     * The reverse of pesquisaNomeGrupoFiscal: an exact, case-sensitive name match that returns
     * cod. It returns 0 on a miss, so a stored cod of 0 cannot be told apart from a miss.
     */
    public int pesquisaCodGrupoFiscal(String grupoFiscal) {
        JSONArray arrGruposFiscais = dadosVenda.getArrGrupos_fiscais();
        for (int i = 0; i < arrGruposFiscais.length(); i++) {
            JSONObject gf = arrGruposFiscais.getJSONObject(i);
            String nome = gf.getString("nome");
            if (nome.equals(grupoFiscal)) {
                int codGrupoFiscal = gf.getInt("cod");
                return codGrupoFiscal;
            }
        }
        return 0;
    }

    /**
     * The reverse of pesquisaNomeCarteira, with the same exact name match and 0 on a miss.
     */
    public int pesquisaCodCarteira(String carteira) {
        JSONArray arrCarteiras = dadosVenda.getArrCarteiras();
        for (int i = 0; i < arrCarteiras.length(); i++) {
            JSONObject cart = arrCarteiras.getJSONObject(i);
            String nome = cart.getString("nome");
            if (nome.equals(carteira)) {
                int codCarteira = cart.getInt("cod");
                return codCarteira;
            }
        }
        return 0;
    }

    /**
     * Parses osProdutos on every call and expects an object holding a "produtos" array whose
     * elements carry an int "cod_produto". Returns the first matching element from that new parse,
     * or null. Invalid JSON or a missing key throws JSONException.
     */
    public JSONObject recuperarDadosDoProduto(int codigoProduto, String osProdutos) {
        
        JSONObject produtos = new JSONObject(osProdutos);
        JSONArray arrProdutos = produtos.getJSONArray("produtos");

        for (int i = 0; i < arrProdutos.length(); i++) {
            JSONObject prod = arrProdutos.getJSONObject(i);
            int codProduto = prod.getInt("cod_produto");
            if (codProduto == codigoProduto) {
                return prod;
            }
        }
        return null;
    }

    /**
     * Finds the display name of the user whose "email" equals credUser's email. The loop does not
     * stop at a match, so if several users share the email, the last one wins; returns "" when no
     * user matches.
     */
    public String pegaNomeUsuario() {
        String nome = "";
        String email = credUser.getEmail();
        JSONArray arrUsuarios = dadosVenda.getArrUsuarios();
        for (int i = 0; i < arrUsuarios.length(); i++) {
            JSONObject users = arrUsuarios.getJSONObject(i);
            String emailUser = users.getString("email");
            if (emailUser.equals(email)) {
                nome = users.getString("nome");
            }
        }
        return nome;
    }

    /**
     * The reverse of pegaNomeUsuario, starting from the seller name in DadosPedidoEmAndamento.
     * Every match is visited, so the last matching user's email is both returned and stored back
     * as the seller's email. With no match it returns "" and leaves the stored email unchanged.
     */
    public String recuperaEmailUsuario() {
        String nome = DadosPedidoEmAndamento.getUsuarioVendedor();
        String email = "";
        JSONArray arrUsuarios = dadosVenda.getArrUsuarios();

        for (int i = 0; i < arrUsuarios.length(); i++) {
            JSONObject users = arrUsuarios.getJSONObject(i);
            String nomeUser = users.getString("nome");
            if (nomeUser.equals(nome)) {
                email = users.getString("email");
                DadosPedidoEmAndamento.setEmailUsuarioVendedor(email);
            }
        }
        return email;
    }

    /**
     * Looks up a payment method code by exact name in the sale list, returning 0 on a miss.
     */
    public int recuperaCodFormaPagamento(String nomeFormaPgto) {
        /*
            "cod": 1,
	    "nome": "Dinheiro"
         */
        JSONArray arrFormasPagamento = dadosVenda.getArrForma_pgto();
        for (int i = 0; i < arrFormasPagamento.length(); i++) {
            String forma_pgto;
            JSONObject pagamentos;
            int cod;
            pagamentos = arrFormasPagamento.getJSONObject(i);
            forma_pgto = pagamentos.getString("nome");
            if (forma_pgto.equals(nomeFormaPgto)) {
                cod = pagamentos.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

    /**
     * The card brand code lookup returns "" at once for "" and for the placeholder "Selecione",
     * without reading the array. Other names are matched ignoring case, so "visa" yields "01" from
     * the shape shown. Returns "" when nothing matches.
     */
    public String recuperaCodBandeira(String nomeAtual) {
        /*
            "bandeira": "01",
            "nome": "Visa"
         */
        String cod = "";
        if (nomeAtual.equals("") || nomeAtual.equals("Selecione")) {
            return cod;
        }
        JSONArray arrDados = dadosVenda.getArrBandeiras();
        for (int i = 0; i < arrDados.length(); i++) {
            String nome;
            JSONObject dados;
            dados = arrDados.getJSONObject(i);
            nome = dados.getString("nome");
            if (nome.equalsIgnoreCase(nomeAtual)) {
                cod = dados.getString("bandeira");
                return cod;
            }
        }
        return cod;
    }

    /**
     * The reverse of recuperaCodBandeira. The code is compared exactly, so "1" does not find "01";
     * an empty input returns "".
     */
    public String recuperaNomeDaBandeira(String codigoAtual) {
        /*
            "bandeira": "01",
            "nome": "Visa"
         */
        String nome = "";
        if (codigoAtual.equals("")) {
            return nome;
        }
        JSONArray arrDados = dadosVenda.getArrBandeiras();
        // Prints the whole brand list to standard output on every call that gets past the empty
        // check.
        System.out.println("arrDados: " + arrDados);
        for (int i = 0; i < arrDados.length(); i++) {
            String codDoNome;
            JSONObject nomes;
            nomes = arrDados.getJSONObject(i);
            codDoNome = nomes.getString("bandeira");
            if (codDoNome.equals(codigoAtual)) {
                nome = nomes.getString("nome");
                return nome;
            }
        }
        return nome;
    }

    /**
     * The bank code lookup uses the same "" and "Selecione" early return as the card brands, but
     * the name must match with case respected. The code comes back as the "banco" string.
     */
    public String recuperaCodBanco(String nomeAtual) {
        String cod = "";
        if (nomeAtual.equals("") || nomeAtual.equals("Selecione")) {
            return cod;
        }
        JSONArray arrDados = dadosVenda.getArrBancos();
        for (int i = 0; i < arrDados.length(); i++) {
            String nome;
            JSONObject dados;
            dados = arrDados.getJSONObject(i);
            nome = dados.getString("nome");
            if (nome.equals(nomeAtual)) {
                cod = dados.getString("banco");
                return cod;
            }
        }
        return cod;
    }

    /**
     * Looks up a bank name by exact code, returning "" for an empty input or a miss.
     */
    public String recuperaNomeDoBanco(String codigoAtual) {

        String nome = "";
        if (codigoAtual.equals("")) {
            return nome;
        }
        JSONArray arrDados = dadosVenda.getArrBancos();
        for (int i = 0; i < arrDados.length(); i++) {
            String codDoNome;
            JSONObject nomes;
            nomes = arrDados.getJSONObject(i);
            codDoNome = nomes.getString("banco");
            if (codDoNome.equals(codigoAtual)) {
                nome = nomes.getString("nome");
                return nome;
            }
        }
        return nome;
    }

    /**
     * Reads the print list from configuracoes, matches the name ignoring case and returns 0 when
     * nothing matches.
     */
    public int recuperaCodImpressoes(String nome) {
        JSONArray impressoes = configuracoes.getArrImpressoes();
        int cod = 0;
        for (int i = 0; i < impressoes.length(); i++) {
            String nomeImpressoes;
            JSONObject impr;
            impr = impressoes.getJSONObject(i);
            nomeImpressoes = impr.getString("nome");
            if (nomeImpressoes.equalsIgnoreCase(nome)) {
                cod = impr.getInt("cod");
                return cod;
            }
        }
        return cod;
    }

    /**
     * The same case-insensitive scan, over the scale list, with 0 on a miss.
     */
    public int recuperaCodBalanca(String nome) {
        JSONArray balancas = configuracoes.getArrbalancas();
        int cod = 0;
        for (int i = 0; i < balancas.length(); i++) {
            String nomeBalanca;
            JSONObject bal;
            bal = balancas.getJSONObject(i);
            nomeBalanca = bal.getString("nome");
            if (nomeBalanca.equalsIgnoreCase(nome)) {
                cod = bal.getInt("cod");
                return cod;
            }
        }
        return cod;
    }

    /**
     * The same case-insensitive scan, over the PIX key type list, with 0 on a miss.
     */
    public int recuperaCodTipoChavePix(String nome) {
        JSONArray chavePix = configuracoes.getArrTipoChavePix();
        int cod = 0;
        for (int i = 0; i < chavePix.length(); i++) {
            String nomePix;
            JSONObject pix;
            pix = chavePix.getJSONObject(i);
            nomePix = pix.getString("nome");
            if (nomePix.equalsIgnoreCase(nome)) {
                cod = pix.getInt("cod");
                return cod;
            }
        }
        return cod;
    }

    /**
     * Maps a print code back to its name, returning "" when no cod matches.
     */
    public String recuperaNomeImpressoes(int codigo) {

        JSONArray impressoes = configuracoes.getArrImpressoes();
        String nome = "";
        for (int i = 0; i < impressoes.length(); i++) {
            JSONObject tamanho = impressoes.getJSONObject(i);
            int cod = tamanho.getInt("cod");
            if (cod == codigo) {
                nome = tamanho.getString("nome");
                return nome;
            }
        }
        return nome;
    }

    /**
     * Starts from "Selecione" instead of "", so an unmatched scale code yields the same
     * placeholder text that recuperaCodBanco and recuperaCodBandeira treat as no selection.
     */
    public String recuperaNomeBalanca(int codigo) {

        JSONArray balancas = configuracoes.getArrbalancas();
        String nome = "Selecione";
        for (int i = 0; i < balancas.length(); i++) {
            JSONObject balanca = balancas.getJSONObject(i);
            int cod = balanca.getInt("cod");
            if (cod == codigo) {
                nome = balanca.getString("nome");
                return nome;
            }
        }
        return nome;
    }

    /**
     * Maps a PIX key type code back to its name, returning "" on a miss.
     */
    public String recuperaNomeTipoChavePix(int codigo) {

        JSONArray chavePix = configuracoes.getArrTipoChavePix();
        String nome = "";
        for (int i = 0; i < chavePix.length(); i++) {
            JSONObject pix = chavePix.getJSONObject(i);
            int cod = pix.getInt("cod");
            if (cod == codigo) {
                nome = pix.getString("nome");
                return nome;
            }
        }
        return nome;
    }

    /**
     * Matches the "presenca" text exactly and returns cod, or 0 on a miss.
     */
    public int pesquisaCodId_presenca(String nome) {
        JSONArray arrDados = dadosVenda.getArrId_presenca();
        for (int i = 0; i < arrDados.length(); i++) {
            String identificador;
            JSONObject dados;
            int cod;
            dados = arrDados.getJSONObject(i);
            identificador = dados.getString("presenca");
            if (identificador.equals(nome)) {
                cod = dados.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

    /**
     * Matches the "final" text exactly and returns cod, or 0 on a miss.
     */
    public int pesquisaCodId_final(String nome) {
        JSONArray arrDados = dadosVenda.getArrId_final();
        for (int i = 0; i < arrDados.length(); i++) {
            int cod;
            String identificador;
            JSONObject dados;
            dados = arrDados.getJSONObject(i);
            identificador = dados.getString("final");
            if (identificador.equals(nome)) {
                cod = dados.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

    /**
     * Reads arrId_intermediador and matches its "intermediador" text, not the intermediary names
     * that pesquisaCodIntermediador handles; returns 0 on a miss.
     */
    public int pesquisaCodTipoIntermediador(String nome) {
        JSONArray arrDados = dadosVenda.getArrId_intermediador();
        for (int i = 0; i < arrDados.length(); i++) {
            int cod;
            String identificador;
            JSONObject dados;
            dados = arrDados.getJSONObject(i);
            identificador = dados.getString("intermediador");
            if (identificador.equals(nome)) {
                cod = dados.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

    /**
     * Matches intermediary names exactly and returns cod, or 0 on a miss.
     */
    public int pesquisaCodIntermediador(String nome) {
        JSONArray arrDados = dadosVenda.getArrIntermediadores();
        for (int i = 0; i < arrDados.length(); i++) {
            int cod;
            String identificador;
            JSONObject dados;
            dados = arrDados.getJSONObject(i);
            identificador = dados.getString("nome");
            if (identificador.equals(nome)) {
                cod = dados.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

    /**
     * Returns -1 on a miss, not 0 as the other lookups do, so a caller must test for -1. A
     * "modalidade" whose cod is 0 then stays distinguishable from a miss.
     */
    public int pesquisaCodMod_frete(String nome) {
        JSONArray arrDados = dadosVenda.getArrMod_frete();
        for (int i = 0; i < arrDados.length(); i++) {
            int cod;
            String identificador;
            JSONObject dados;
            dados = arrDados.getJSONObject(i);
            identificador = dados.getString("modalidade");
            if (identificador.equals(nome)) {
                cod = dados.getInt("cod");
                return cod;
            }
        }
        return -1;
    }

    /**
     * Matches transporter names exactly and returns cod, or 0 on a miss.
     */
    public int pesquisaCodTransportador(String nome) {
        JSONArray arrDados = dadosVenda.getArrTransportadores();
        for (int i = 0; i < arrDados.length(); i++) {
            int cod;
            String identificador;
            JSONObject dados;
            dados = arrDados.getJSONObject(i);
            identificador = dados.getString("nome");
            if (identificador.equals(nome)) {
                cod = dados.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

    /*-------------------------------------------------------------------------
    NAS TRANSFERENCIAS
    -------------------------------------------------------------------------*/
    public int recuperaCodFormaPagamentoNasTransferencias(String nomeFormaPgto) {
        /*
            "cod": 1,
	    "nome": "Dinheiro"
         */
        JSONArray arrFormasPagamento = dadosTransferencias.getArrForma_pgto();
        // Scans DadosTransferencias's own payment list, not the sale list read by
        // recuperaCodFormaPagamento. Uses an exact name match and returns 0 on a miss.
        for (int i = 0; i < arrFormasPagamento.length(); i++) {
            String forma_pgto;
            JSONObject pagamentos;
            int cod;
            pagamentos = arrFormasPagamento.getJSONObject(i);
            forma_pgto = pagamentos.getString("nome");
            if (forma_pgto.equals(nomeFormaPgto)) {
                cod = pagamentos.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

    /**
     * Looks up an account of the entity currently selected for transfer, so
     * setArrContasEntidadeSelecionada must have run first. The name match is exact, a miss returns
     * 0, and the variable named forma_pgto holds the account name here.
     */
    public int recuperaCodContaNasTransferencias(String nomeDaContaCaixa) {
        JSONArray arrContasEntidadeSelecionada = dadosTransferencias.getArrContasEntidadeSelecionada();
        for (int i = 0; i < arrContasEntidadeSelecionada.length(); i++) {
            String forma_pgto;
            JSONObject conta;
            int cod;
            conta = arrContasEntidadeSelecionada.getJSONObject(i);
            forma_pgto = conta.getString("nome");
            if (forma_pgto.equals(nomeDaContaCaixa)) {
                cod = conta.getInt("cod");
                return cod;
            }
        }
        return 0;
    }

}
