/*
 * Resolves the numeric codes behind names chosen on financial-movement screens, using lookup
 * tables kept in static JSONArray fields that other code fills through the static setters. Each
 * recupera method takes a display name and returns a default at once if the name is that screen's
 * placeholder text. Otherwise it scans its table in order for the first object whose "nome" equals
 * the name exactly, and returns that object's "cod". Because the tables are static, all instances
 * share them. The matching setter must run before a lookup, or the scan reaches a null array and
 * throws NullPointerException.
 */
package br.com.garmero.pdv.DAO;

import org.json.JSONArray;
import org.json.JSONObject;

public class DadosMovimentacao {

    /**
     * These are static, so a table set once is seen by every instance; the tables scanned below
     * must hold objects with a string "nome" and an integer "cod".
     */
    private static JSONArray arrPermissoes;
    private static JSONArray arrFormas_pgto;
    private static JSONArray arrCentros_custo;
    private static JSONArray arrDre_receitas;
    private static JSONArray arrTipos_receitas;
    private static JSONArray arrDre_despesas;
    private static JSONArray arrTipos_despesas;
    private static JSONArray arrTiposMovimentacao;
    private static JSONArray arrTiposMovimentacaoFitaDeCaixa;

    /**
     * Holds no state of its own; every instance reads the same static tables.
     */
    public DadosMovimentacao() {

    }

    /**
     * True only for the exact, case-sensitive text "Cliente", so "cliente" gives false; a null
     * argument throws NullPointerException.
     */
    public boolean ehCliente(String selecionado) {
        if (selecionado.equals("Cliente")) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 both for the placeholder "Selecione" and when no entry matches, so the result
     * alone cannot tell the two apart; a null name throws before the table is read.
     */
    public int recuperaCodTiposDespesas(String nomeTipo) {
        int cod = 0;

        // The placeholder check comes first, so "Selecione" returns 0 even while the expense-type
        // table is still unset.
        if (!nomeTipo.equals("Selecione")) {
            JSONArray arrDados = getArrTipos_despesas();

            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);

                // getString throws JSONException when an entry lacks "nome", which ends the whole
                // lookup instead of skipping that entry.
                String nome = dados.getString("nome");

                if (nome.equals(nomeTipo)) {
                    cod = dados.getInt("cod");
                    // Stops at the first match, so when two entries share a name the earlier one
                    // wins: [{nome:"Luz",cod:3},{nome:"Luz",cod:9}] gives 3.
                    break;
                }
            }
        }

        return cod;
    }
    
    /**
     * Same scan as the expense-type lookup, but over the DRE expense table; "Selecione" or no
     * match yields 0.
     */
    public int recuperaCodDreDespesas(String nomeDRE) {
        int cod = 0;

        if (!nomeDRE.equals("Selecione")) {
            JSONArray arrDados = getArrDre_despesas();

            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);

                String nome = dados.getString("nome");

                if (nome.equals(nomeDRE)) {
                    cod = dados.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Revenue counterpart of the expense-type lookup: an exact match over tipos_receitas, with 0
     * for "Selecione" or no match.
     */
    public int recuperaCodTiposReceitas(String nomeTipo) {
        int cod = 0;

        if (!nomeTipo.equals("Selecione")) {
            JSONArray arrDados = getArrTipos_receitas();

            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);

                String nome = dados.getString("nome");

                if (nome.equals(nomeTipo)) {
                    cod = dados.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Exact-match scan over the DRE revenue table, with 0 for "Selecione" or no match.
     */
    public int recuperaCodDreReceitas(String nomeDRE) {
        int cod = 0;

        if (!nomeDRE.equals("Selecione")) {
            JSONArray arrDados = getArrDre_receitas();

            for (int i = 0; i < arrDados.length(); i++) {
                JSONObject dados = arrDados.getJSONObject(i);

                String nome = dados.getString("nome");

                if (nome.equals(nomeDRE)) {
                    cod = dados.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * The placeholder here is "Nenhum", not "Selecione", so "Selecione" is scanned like any other
     * name.
     */
    public int recuperaCodCentroDeCusto(String nomeCentroDeCusto) {
        int cod = 0;

        if (!nomeCentroDeCusto.equals("Nenhum")) {
            JSONArray arrCentrosDeCusto = getArrCentros_custo();

            for (int i = 0; i < arrCentrosDeCusto.length(); i++) {
                JSONObject centroDeCusto = arrCentrosDeCusto.getJSONObject(i);

                String nome = centroDeCusto.getString("nome");

                if (nome.equals(nomeCentroDeCusto)) {
                    cod = centroDeCusto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * Exact-match scan over payment methods; "Selecione" or no match yields 0.
     */
    public int recuperaCodFormaPagamento(String nomeFormaPgto) {
        int cod = 0;

        if (!nomeFormaPgto.equals("Selecione")) {
            JSONArray arrFormaPgto = getArrFormas_pgto();

            for (int i = 0; i < arrFormaPgto.length(); i++) {
                JSONObject formaPgto = arrFormaPgto.getJSONObject(i);

                String nome = formaPgto.getString("nome");

                if (nome.equals(nomeFormaPgto)) {
                    cod = formaPgto.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    public int recuperaCodTipoMovimentacao(String nomeMov) {
        int cod = -1;

        if (!nomeMov.equals("Todos - Todos")) {
            JSONArray arrTiposReceita = getArrTiposMovimentacao();

            for (int i = 0; i < arrTiposReceita.length(); i++) {
                JSONObject tipos = arrTiposReceita.getJSONObject(i);

                String nome = tipos.getString("nome");

                if (nome.equals(nomeMov)) {
                    cod = tipos.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    public int recuperaCodTipoMovimentacaoFitaDeCaixa(String nomeMov) {
        int cod = 0;

        if (!nomeMov.equals("Todos")) {
            JSONArray arrTiposReceita = getArrTiposMovimentacaoFitaDeCaixa();

            for (int i = 0; i < arrTiposReceita.length(); i++) {
                JSONObject tipos = arrTiposReceita.getJSONObject(i);

                String nome = tipos.getString("nome");

                if (nome.equals(nomeMov)) {
                    cod = tipos.getInt("cod");
                    break;
                }
            }
        }

        return cod;
    }

    /**
     * These static accessors hand out and replace the shared array object itself, so changes made
     * through a returned array are seen by every later lookup.
     */
    public static JSONArray getArrTiposMovimentacaoFitaDeCaixa() {
        return arrTiposMovimentacaoFitaDeCaixa;
    }

    public static void setArrTiposMovimentacaoFitaDeCaixa(JSONArray arrTiposMovimentacaoFitaDeCaixa) {
        DadosMovimentacao.arrTiposMovimentacaoFitaDeCaixa = arrTiposMovimentacaoFitaDeCaixa;
    }

    public static JSONArray getArrTiposMovimentacao() {
        return arrTiposMovimentacao;
    }

    public static void setArrTiposMovimentacao(JSONArray arrTiposMovimentacao) {
        DadosMovimentacao.arrTiposMovimentacao = arrTiposMovimentacao;
    }

    public static JSONArray getArrPermissoes() {
        return arrPermissoes;
    }

    public static void setArrPermissoes(JSONArray arrPermissoes) {
        DadosMovimentacao.arrPermissoes = arrPermissoes;
    }

    public static JSONArray getArrFormas_pgto() {
        return arrFormas_pgto;
    }

    public static void setArrFormas_pgto(JSONArray arrFormas_pgto) {
        DadosMovimentacao.arrFormas_pgto = arrFormas_pgto;
    }

    public static JSONArray getArrCentros_custo() {
        return arrCentros_custo;
    }

    public static void setArrCentros_custo(JSONArray arrCentros_custo) {
        DadosMovimentacao.arrCentros_custo = arrCentros_custo;
    }

    public static JSONArray getArrDre_receitas() {
        return arrDre_receitas;
    }

    public static void setArrDre_receitas(JSONArray arrDre_receitas) {
        DadosMovimentacao.arrDre_receitas = arrDre_receitas;
    }

    public static JSONArray getArrTipos_receitas() {
        return arrTipos_receitas;
    }

    public static void setArrTipos_receitas(JSONArray arrTipos_receitas) {
        DadosMovimentacao.arrTipos_receitas = arrTipos_receitas;
    }

    public static JSONArray getArrDre_despesas() {
        return arrDre_despesas;
    }

    public static void setArrDre_despesas(JSONArray arrDre_despesas) {
        DadosMovimentacao.arrDre_despesas = arrDre_despesas;
    }

    public static JSONArray getArrTipos_despesas() {
        return arrTipos_despesas;
    }

    public static void setArrTipos_despesas(JSONArray arrTipos_despesas) {
        DadosMovimentacao.arrTipos_despesas = arrTipos_despesas;
    }

}
