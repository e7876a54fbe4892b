/*
 * Answers whether the credentials allow each of ten menu sections. Every section has a fixed path
 * constant, and each verificaSeTemAcessoAo method passes its one path to the temPermissao check of
 * the CredenciaisUsuario created with this object, returning that result unchanged. Adding a
 * section takes a new path constant plus a matching method.
 */
package br.com.garmero.pdv.DAO;

import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;

public class PermissoesMenus {

    /**
     * Paths are grouped by prefix: top-level pages sit directly under /pdv, management pages under
     * /pdv/gestao and reports under /pdv/relatorios.
     */
    private final static String Painel = "/pdv/painel";
    private final static String Configuracoes = "/pdv/configuracoes";
    private final static String Vendas = "/pdv/vendas";

    private final static String PDV = "/pdv/gestao/pdv";
    private final static String Contas_a_Receber = "/pdv/gestao/contas-receber";
    private final static String Contas_a_Pagar = "/pdv/gestao/contas-pagar";
    private final static String Transferencias = "/pdv/gestao/transferencias";

    private final static String Movimentacoes = "/pdv/relatorios/movimentacoes";
    private final static String Fita_de_Caixa = "/pdv/relatorios/fita-caixa";
    private final static String Exportar_Produtos = "/pdv/relatorios/exportar-produtos";

    /**
     * Created once per PermissoesMenus instance; all ten checks go through this one object.
     */
    private final CredenciaisUsuario credUser = new CredenciaisUsuario();

    public boolean verificaSeTemAcessoAoPainel() {
        return credUser.temPermissao(Painel);
    }

    public boolean verificaSeTemAcessoAoConfiguracoes() {
        return credUser.temPermissao(Configuracoes);
    }

    public boolean verificaSeTemAcessoAoVendas() {
        return credUser.temPermissao(Vendas);
    }

    public boolean verificaSeTemAcessoAoPDV() {
        return credUser.temPermissao(PDV);
    }

    public boolean verificaSeTemAcessoAoContas_a_Receber() {
        return credUser.temPermissao(Contas_a_Receber);
    }

    public boolean verificaSeTemAcessoAoContas_a_Pagar() {
        return credUser.temPermissao(Contas_a_Pagar);
    }

    public boolean verificaSeTemAcessoAoTransferencias() {
        return credUser.temPermissao(Transferencias);
    }

    public boolean verificaSeTemAcessoAoMovimentacoes() {
        return credUser.temPermissao(Movimentacoes);
    }

    public boolean verificaSeTemAcessoAoFita_de_Caixa() {
        return credUser.temPermissao(Fita_de_Caixa);
    }

    public boolean verificaSeTemAcessoAoExportar_Produtos() {
        return credUser.temPermissao(Exportar_Produtos);
    }

}
