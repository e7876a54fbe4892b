/*
 * Translates between the integer codes stored for registration fields and the labels shown to
 * users, one pair of methods per field: definir* turns a code into a label, and recuperar* turns a
 * label back into a code. Marital status, registration type and nationality use fixed switch
 * tables, while wallet and fiscal group look up names and codes through FiltraDados. Each method
 * also stores its result in an instance field, so a value that matches no case returns whatever
 * the same instance produced last.
 */
package br.com.garmero.pdv.utils;

import br.com.garmero.pdv.DAO.FiltraDados;

public class Enums {

    private String carteira;
    private int codCarteira;
    private String estado_civil;
    private int codEstado_civil;
    private String grupo_fiscal;
    private int codGrupo_fiscal;
    private String nacionalidade;
    private int codNacionalidade;
    private String tipo_cadastro;
    private int codTipo_cadastro;
    /**
     * Each Enums instance gets its own lookup helper, used only for the wallet and fiscal-group
     * conversions.
     */
    private final FiltraDados filtrar = new FiltraDados();

    /**
     * Code 0 gives the "Selecione" placeholder without a lookup, and recuperarCodCarteira maps it
     * back to 0, so the pair round-trips for the unselected state.
     */
    public String definirCarteira(final int intCarteira) {
        if (intCarteira == 0) {
            carteira = "Selecione";
            return "Selecione";
        } else {
            carteira = filtrar.pesquisaNomeCarteira(intCarteira);
        }
        return carteira;
    }

    public int recuperarCodCarteira(final String carteira) {
        // A null label throws NullPointerException here, because equals is called on the argument.
        if (carteira.equals("Selecione")) {
            codCarteira = 0;
            return 0;
        } else {
            codCarteira = filtrar.pesquisaCodCarteira(carteira);
        }
        return codCarteira;
    }

    /**
     * A code outside 0–5, for example 9, changes nothing and returns the label from the previous
     * call, or null if this instance never set one.
     */
    public String definirEstado_civil(final int intEstado_civil) {
        switch (intEstado_civil) {
            case 0:
                estado_civil = "Não Informado";
                break;
            case 1:
                estado_civil = "Solteiro(a)";
                break;
            case 2:
                estado_civil = "Casado(a)";
                break;
            case 3:
                estado_civil = "Viúvo(a)";
                break;
            case 4:
                estado_civil = "Divorciado(a)";
                break;
            case 5:
                estado_civil = "Outros";
                break;
            default:
                break;
        }
        return estado_civil;
    }

    public int recuperarCodEstado_civil(final String estado_civil) {
        // Switching on a null String throws NullPointerException; an unknown label returns the
        // previous code, which is 0 on a fresh instance.
        switch (estado_civil) {
            case "Não Informado":
                codEstado_civil = 0;
                break;
            case "Solteiro(a)":
                codEstado_civil = 1;
                break;
            case "Casado(a)":
                codEstado_civil = 2;
                break;
            case "Viúvo(a)":
                codEstado_civil = 3;
                break;
            case "Divorciado(a)":
                codEstado_civil = 4;
                break;
            case "Outros":
                codEstado_civil = 5;
                break;
            default:
                break;
        }
        return codEstado_civil;
    }

    /**
     * Uses the same codes as the nationality mapping (0 is "Selecione", then 1 and 2), with the
     * same fallback to the last stored label on unknown codes.
     */
    public String definirTipo_cadastro(final int intTipo_cadastro) {
        switch (intTipo_cadastro) {
            case 0:
                tipo_cadastro = "Selecione";
                break;
            case 1:
                tipo_cadastro = "Prospecto";
                break;
            case 2:
                tipo_cadastro = "Cliente";
                break;
            default:
                break;
        }
        return tipo_cadastro;
    }

    public int recuperarCodTipo_cadastro(final String tipo_cadastro) {
        switch (tipo_cadastro) {
            case "Selecione":
                codTipo_cadastro = 0;
                break;
            case "Prospecto":
                codTipo_cadastro = 1;
                break;
            case "Cliente":
                codTipo_cadastro = 2;
                break;
            default:
                break;
        }
        return codTipo_cadastro;
    }

    public String definirNacionalidade(final int intNacionalidade) {
        switch (intNacionalidade) {
            case 0:
                nacionalidade = "Selecione";
                break;
            case 1:
                nacionalidade = "Brasileira";
                break;
            case 2:
                nacionalidade = "Estrangeira";
                break;
            default:
                break;
        }
        return nacionalidade;
    }

    public int recuperarCodNacionalidade(final String nacionalidade) {
        switch (nacionalidade) {
            case "Selecione":
                codNacionalidade = 0;
                break;
            case "Brasileira":
                codNacionalidade = 1;
                break;
            case "Estrangeira":
                codNacionalidade = 2;
                break;
            default:
                break;
        }
        return codNacionalidade;
    }

    /**
     * Here 0 means "Nenhum" rather than "Selecione", so callers must pass the matching placeholder
     * to recuperarCodGrupo_fiscal to get 0 back.
     */
    public String definirNomeGrupoFiscal(final int cod_grupo_fiscal) {
        if (cod_grupo_fiscal == 0) {
            grupo_fiscal = "Nenhum";
            return "Nenhum";
        } else {
            grupo_fiscal = filtrar.pesquisaNomeGrupoFiscal(cod_grupo_fiscal);
        }
        return grupo_fiscal;
    }

    public int recuperarCodGrupo_fiscal(final String grupo_fiscal) {
        if (grupo_fiscal.equals("Nenhum")) {
            codGrupo_fiscal = 0;
            return 0;
        } else {
            codGrupo_fiscal = filtrar.pesquisaCodGrupoFiscal(grupo_fiscal);
        }
        return codGrupo_fiscal;
    }

}
