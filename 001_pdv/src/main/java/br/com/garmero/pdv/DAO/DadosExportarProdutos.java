/*
 * Static storage for product export: a list of scales, a category object, a category-tree map and
 * the product category array. recuperaCodBalanca and recuperaCodCategoria translate a displayed
 * name into its "cod" value from that data. setarArrCategoriasProdutos copies the "produtos" array
 * out of the category object. Each method needs its static source to have been set first, or it
 * fails with NullPointerException.
 */
package br.com.garmero.pdv.DAO;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;

public class DadosExportarProdutos {
    private static JSONArray arrBalancas;
    private static JSONObject categorias;
    private static JSONObject categoriasNaArvore;
    
    private static JSONArray arrCategoriasProdutos;
    
    /**
     * This is a linear search by "nome" that returns the "cod" of the first match. For example,
     * [{"nome":"A","cod":3}] gives 3 for "A" and 0 for "B".
     */
    public int recuperaCodBalanca(String nomeBalanca){
        int cod = 0;
        JSONArray arrDados = DadosExportarProdutos.getArrBalancas();
        
        for (int i = 0; i < arrDados.length(); i++) {  
            JSONObject dados = arrDados.getJSONObject(i);
            String nome = dados.getString("nome");
            if(nome.equals(nomeBalanca)){
                cod = dados.getInt("cod");
                return cod;
            }
        }
        
        return cod;
    }
    
    /**
     * "Produtos" shows a dialog and returns 0. Any other name is looked up as a key in
     * categoriasNaArvore, and a missing key throws JSONException.
     */
    public int recuperaCodCategoria(String categoria){
        int cod = 0;
        if(categoria.equals("Produtos")){
            JOptionPane.showMessageDialog(null, "Selecione pele menos uma categoria maior que a categoria principal \"Produtos\"!");
            return cod;
        }else{
            JSONObject arrDados = DadosExportarProdutos.getCategoriasNaArvore();
            JSONObject dados = arrDados.getJSONObject(categoria);
            cod = dados.getInt("cod");
        }
        
        return cod;
    }
    
    /**
     * setCategorias must run first. getJSONArray throws JSONException if "produtos" is absent.
     */
    public void setarArrCategoriasProdutos(){
        DadosExportarProdutos.setArrCategoriasProdutos(DadosExportarProdutos.getCategorias().getJSONArray("produtos"));
    }
    
    public static JSONObject getCategoriasNaArvore() {
        return categoriasNaArvore;
    }

    public static void setCategoriasNaArvore(JSONObject categoriasNaArvore) {
        DadosExportarProdutos.categoriasNaArvore = categoriasNaArvore;
    }

    public static JSONArray getArrBalancas() {
        return arrBalancas;
    }

    public static void setArrBalancas(JSONArray arrBalancas) {
        DadosExportarProdutos.arrBalancas = arrBalancas;
    }

    public static JSONObject getCategorias() {
        return categorias;
    }

    public static void setCategorias(JSONObject categorias) {
        DadosExportarProdutos.categorias = categorias;
    }

    public static JSONArray getArrCategoriasProdutos() {
        return arrCategoriasProdutos;
    }

    public static void setArrCategoriasProdutos(JSONArray arrCategoriasProdutos) {
        DadosExportarProdutos.arrCategoriasProdutos = arrCategoriasProdutos;
    }
    
}
