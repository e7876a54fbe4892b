/*
 * Holds the logged-in session in static fields shared by the whole process. Login fills the email,
 * user name, token and image, and the group, entity, cash-account and menu data are set through
 * static setters. The two instance methods read that shared state: temPermissao searches the menu
 * tree for a link, and podeVender works out whether the cash account is open for a given date.
 * Instances hold nothing of their own, so every instance sees the same values.
 */
package br.com.garmero.pdv.services.conexao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredenciaisUsuario {

    private static String email;
    private static String nomeUsuario;
    /**
     * Holds the Base64 bytes of "email:senha" set at login, kept as the same array reference that
     * was passed in.
     */
    private static byte[] token;
    private static String imagem;
    private static String grupo_id;
    private static String grupo_nome;
    private static String entidade_cnpj;
    private static String entidade_nome;
    private static int conta_caixa;
    private static String conta_caixa_nome;
    private static String conta_caixa_data_abertura;
    private static String conta_caixa_data_fechamento;
    private static boolean conta_caixa_fechamento;
    private static boolean conta_caixa_abertura;
    private static boolean conta_caixa_cancelamento;
    /**
     * podeVender sets this and statuCaixa to the same value, but setStatus_conta_caixa_local can
     * also change it on its own.
     */
    private static boolean status_conta_caixa_local;
    private static boolean statuCaixa;
    private static JSONArray arrMenus;

    /**
     * Returns true when menu equals a top-level "link" or, for an entry without "link", a "link"
     * inside its "submenu". setArrMenus must have been called first, because a null array fails on
     * length(). Example: with [{"link":"vendas"},{"submenu":[{"link":"caixa"}]}] and "caixa", the
     * first entry does not match. The second entry throws on "link", so its submenu is scanned and
     * the call returns true.
     */
    public boolean temPermissao(String menu) {
        boolean permissao = false;
        for (int i = 0; i < CredenciaisUsuario.getArrMenus().length(); i++) {
            JSONObject arrMenu = CredenciaisUsuario.getArrMenus().getJSONObject(i);
            try {
                // Only an entry whose "link" is missing gets its submenu searched; an entry with a
                // non-matching link is skipped even if it has a "submenu".
                String link = arrMenu.getString("link");
                if (link.equals(menu)) {
                    permissao = true;
                    break;
                }
            } catch (JSONException ex) {
                // menu sem link próprio: procura nos submenus
                JSONArray arrSubMenus = arrMenu.getJSONArray("submenu");
                for (int j = 0; j < arrSubMenus.length(); j++) {
                    JSONObject arrSubMenu = arrSubMenus.getJSONObject(j);
                    String linkSubMenu = arrSubMenu.getString("link");
                    if (linkSubMenu.equals(menu)) {
                        permissao = true;
                        return permissao;
                    }
                }
            }
        }
        return permissao;
    }

    public static JSONArray getArrMenus() {
        return arrMenus;
    }

    /**
     * Stores the reference, so later changes to the passed array are seen by temPermissao.
     */
    public static void setArrMenus(JSONArray arrMenus) {
        CredenciaisUsuario.arrMenus = arrMenus;
    }

    public static boolean isStatuCaixa() {
        return statuCaixa;
    }

    public static void setStatuCaixa(boolean statuCaixa) {
        CredenciaisUsuario.statuCaixa = statuCaixa;
    }

    /**
     * The account counts as open only when the opening date string exactly equals dataAtual and
     * the closing date is the empty string. So both strings must use the same format. Example:
     * with opening "D", dataAtual "D" and closing "", the result is true; with closing "X", it is
     * false. A null opening date throws, and so does a null closing date when the opening date
     * matches.
     */
    public void podeVender(String dataAtual) {
        if (conta_caixa_data_abertura.equals(dataAtual) && conta_caixa_data_fechamento.equals("")) {
            statuCaixa = true;
        } else {
            statuCaixa = false;
        }
        // Copies the result so that both status fields agree after the call.
        CredenciaisUsuario.setStatus_conta_caixa_local(statuCaixa);
    }

    public static boolean isStatus_conta_caixa_local() {
        return status_conta_caixa_local;
    }

    public static void setStatus_conta_caixa_local(boolean status_conta_caixa_local) {
        CredenciaisUsuario.status_conta_caixa_local = status_conta_caixa_local;
    }

    public static String getConta_caixa_data_abertura() {
        return conta_caixa_data_abertura;
    }

    public static void setConta_caixa_data_abertura(String conta_caixa_data_abertura) {
        CredenciaisUsuario.conta_caixa_data_abertura = conta_caixa_data_abertura;
    }

    public static String getConta_caixa_data_fechamento() {
        return conta_caixa_data_fechamento;
    }

    public static void setConta_caixa_data_fechamento(String conta_caixa_data_fechamento) {
        CredenciaisUsuario.conta_caixa_data_fechamento = conta_caixa_data_fechamento;
    }

    public static boolean isConta_caixa_fechamento() {
        return conta_caixa_fechamento;
    }

    public static void setConta_caixa_fechamento(boolean conta_caixa_fechamento) {
        CredenciaisUsuario.conta_caixa_fechamento = conta_caixa_fechamento;
    }

    public static boolean isConta_caixa_abertura() {
        return conta_caixa_abertura;
    }

    public static void setConta_caixa_abertura(boolean conta_caixa_abertura) {
        CredenciaisUsuario.conta_caixa_abertura = conta_caixa_abertura;
    }

    public static boolean isConta_caixa_cancelamento() {
        return conta_caixa_cancelamento;
    }

    public static void setConta_caixa_cancelamento(boolean conta_caixa_cancelamento) {
        CredenciaisUsuario.conta_caixa_cancelamento = conta_caixa_cancelamento;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        CredenciaisUsuario.email = email;
    }

    public static byte[] getToken() {
        return token;
    }

    public static void setToken(byte[] token) {
        CredenciaisUsuario.token = token;
    }

    public static String getImagem() {
        return imagem;
    }

    public static void setImagem(String imagem) {
        CredenciaisUsuario.imagem = imagem;
    }

    public static String getGrupo_id() {
        return grupo_id;
    }

    public static void setGrupo_id(String grupo_id) {
        CredenciaisUsuario.grupo_id = grupo_id;
    }

    public static String getGrupo_nome() {
        return grupo_nome;
    }

    public static void setGrupo_nome(String grupo_nome) {
        CredenciaisUsuario.grupo_nome = grupo_nome;
    }

    public static String getEntidade_cnpj() {
        return entidade_cnpj;
    }

    public static void setEntidade_cnpj(String entidade_cnpj) {
        CredenciaisUsuario.entidade_cnpj = entidade_cnpj;
    }

    public static String getEntidade_nome() {
        return entidade_nome;
    }

    public static void setEntidade_nome(String entidade_nome) {
        CredenciaisUsuario.entidade_nome = entidade_nome;
    }

    public static int getConta_caixa() {
        return conta_caixa;
    }

    public static void setConta_caixa(int conta_caixa) {
        CredenciaisUsuario.conta_caixa = conta_caixa;
    }

    public static String getConta_caixa_nome() {
        return conta_caixa_nome;
    }

    public static void setConta_caixa_nome(String conta_caixa_nome) {
        CredenciaisUsuario.conta_caixa_nome = conta_caixa_nome;
    }

    public static String getNomeUsuario() {
        return nomeUsuario;
    }

    public static void setNomeUsuario(String nomeUsuario) {
        CredenciaisUsuario.nomeUsuario = nomeUsuario;
    }

}
