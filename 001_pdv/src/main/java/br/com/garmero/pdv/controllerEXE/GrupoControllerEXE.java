/*
 * Fills two JavaFX combo boxes, one for groups and one for entities, from a JSON array of groups
 * with nested entities and cash accounts. It then copies the selected group, entity, menus and
 * cash account into the static setters of CredenciaisUsuario. setarGruposEEntidades must run
 * first: it stores the array in a static field that the other methods read, and it sets the flag
 * that setarEntidades checks. Only entities whose conta_caixa object is non-empty are offered.
 * entrarNoSistema takes the current combo selections to definindoEntidadeGrupoSelecionados, which
 * looks them up again in the stored array.
 */
package br.com.garmero.pdv.controllerEXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrupoControllerEXE {

    /**
     * Static, so every instance reads the array stored by the latest setarGruposEEntidades call.
     */
    private static JSONArray gruposEntidades = new JSONArray();

    /**
     * verifica records whether the last setarGruposEEntidades call found any entity with a cash
     * account; setarEntidades does nothing while it is false.
     */
    private boolean verifica = false, temContaCaixa = false;

    private final CredenciaisUsuario credUser = new CredenciaisUsuario();

    private final Utils util = new Utils();

    private final Date dataHoraAtual = new Date();

    /**
     * Fixed when the object is built, so a long-lived instance keeps the date of its creation.
     */
    private String dataAtual = new SimpleDateFormat("yyyy/MM/dd").format(dataHoraAtual);

    /**
     * Set by verificaQuantasContasCaixaAtivaTem from the combo sizes.
     */
    private int totalGrupos = 0, totalEntidades = 0;

    ComboBox comboBoxModelGrupos, comboBoxModelEntidades;

    /**
     * The combo boxes are filled in place, and setarGruposEEntidades never clears them, so any
     * items already present remain.
     */
    public GrupoControllerEXE(ComboBox comboBoxModelGrupos, ComboBox comboBoxModelEntidades) {
        this.comboBoxModelGrupos = comboBoxModelGrupos;
        this.comboBoxModelEntidades = comboBoxModelEntidades;

    }

    /**
     * The result is whatever definindoEntidadeGrupoSelecionados returns; both combos need a
     * selected value, because it calls toString on each.
     */
    public boolean entrarNoSistema() {
        System.out.println("ENTROU NO ENTRAR NO SISTEMA");
        if (comboBoxModelEntidades.getItems().size() >= 0 && comboBoxModelGrupos.getItems().size() >= 0) {
            return this.definindoEntidadeGrupoSelecionados();
        } else {
            return false;
        }
    }

    /**
     * Returns true when at least one entity in any group has a cash account.
     */
    public boolean setarGruposEEntidades(JSONArray grupos) {
        /*
         * Método para definir, em ComboBox, o nome dos grupos e
         * entidades.
         */
 /*Variáveis auxiliares*/
        String entidade_nome, entidade_cnpj, grupo_nome;
        // Reset on each call so an earlier true result does not carry over.
        temContaCaixa = false;

        // The same array object is stored, so the removals below also change gruposEntidades and
        // the caller's array.
        gruposEntidades = grupos;
        JSONArray arrGrupos = grupos;
        int i = 0, j = 0, aux;
        for (i = 0; i < arrGrupos.length(); i++) {
            try {
                JSONObject grupo = arrGrupos.getJSONObject(i);
                grupo_nome = grupo.getString("grupo_nome");
                // A group with null entidades is removed, and i steps back so the group that
                // shifts into slot i is not skipped. This also keeps the later loops, which read
                // entidades without a null check, away from such groups.
                if (grupo.isNull("entidades")) {
                    arrGrupos.remove(i);
                    i--;
                } else {
                    JSONArray arrEntidades = grupo.getJSONArray("entidades");
                    // aux equals i until this group's first entity with a cash account adds the
                    // group name. A group is therefore listed at most once, and a group with no
                    // such entity is not listed.
                    aux = i;
                    for (j = 0; j < arrEntidades.length(); j++) {
                        JSONObject entdds = arrEntidades.getJSONObject(j);
                        JSONObject conta_caixa = entdds.getJSONObject("conta_caixa");
                        if (conta_caixa.length() > 0) {
                            if (aux == i) {
                                comboBoxModelGrupos.getItems().add(grupo_nome);
                                comboBoxModelGrupos.setValue(grupo_nome);
                                aux++;
                            }
                            entidade_nome = entdds.getString("entidade_nome");
                            entidade_cnpj = entdds.getString("entidade_cnpj");
                            // Entities are listed only for the group at position 0 of the combo,
                            // the first group with a cash account; other groups' entities are
                            // loaded later by setarEntidades.
                            if (comboBoxModelGrupos.getItems().get(0).toString().equals(grupo_nome)) {
                                comboBoxModelEntidades.getItems().add(entidade_cnpj + " - " + entidade_nome);
                                comboBoxModelEntidades.setValue(entidade_cnpj + " - " + entidade_nome);
                            }
                            temContaCaixa = true;
                        } else {
                            System.out.println(" não possui conta caixa ");
                        }

                    }

                }

            } catch (JSONException ex) {
                // A JSON error in one group is logged, and the loop goes on with the next group.
                new RepositorioArquivos().gravaErro("Erro: " + ex
                        + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            }

        }

        System.out.println(" GrupoControllerEXE.gruposEntidades: " + gruposEntidades);
        System.out.println(" arrGrupos: " + arrGrupos);
        System.out.println(" Grupos: " + grupos);
        // Both combos end up selecting their first item: the first qualifying group and its first
        // entity.
        if (temContaCaixa) {
            comboBoxModelGrupos.setValue(comboBoxModelGrupos.getItems().get(0));
            comboBoxModelEntidades.setValue(comboBoxModelEntidades.getItems().get(0));
            verifica = true;
            return true;
        } else {
            // With no cash account anywhere, the loading indicator is hidden here and false is
            // returned.
            App.showLoad(false);
            verifica = false;
            return false;

        }

    }

    /**
     * Rebuilds the entity list for the group now selected; it works only after a successful
     * setarGruposEEntidades.
     */
    public void setarEntidades() {
        System.out.println("CHEGOU ANTES DO IF");
        if (verifica) {
            System.out.println("CENTROU NO IF");
            // The clear, the adds and the final selection are all queued with Platform.runLater.
            // They run on the JavaFX thread in that order, so the clear always comes before the
            // new entities.
            Platform.runLater(() -> comboBoxModelEntidades.getItems().clear());
            // Iterates over a parsed copy of the stored array.
            JSONArray arrGruposs = new JSONArray(gruposEntidades.toString());
            String grupo_nome;
            int i = 0, j = 0;
            for (i = 0; i < arrGruposs.length(); i++) {
                JSONObject grupo = arrGruposs.getJSONObject(i);
                grupo_nome = grupo.getString("grupo_nome");
                JSONArray arrEntidades = grupo.getJSONArray("entidades");
                for (j = 0; j < arrEntidades.length(); j++) {
                    JSONObject entdds = arrEntidades.getJSONObject(j);
                    JSONObject conta_caixa = entdds.getJSONObject("conta_caixa");
                    String entidade_nome = entdds.getString("entidade_nome");
                    String entidade_cnpj = entdds.getString("entidade_cnpj");
                    if (conta_caixa.length() > 0) {
                        // The selected group is read on the calling thread, while the list changes
                        // are only queued.
                        if (comboBoxModelGrupos.getValue().toString().equals(grupo_nome)) {
                            Platform.runLater(() -> {
                                comboBoxModelEntidades.getItems().add(entidade_cnpj + " - " + entidade_nome);
                                comboBoxModelEntidades.setValue(entidade_cnpj + " - " + entidade_nome);
                            });
                        }
                    }
                }
            }
            // Selects the first listed entity after all queued adds have run.
            Platform.runLater(() -> {
                comboBoxModelEntidades.setValue(comboBoxModelEntidades.getItems().get(0));
            });

        }

    }

    /**
     * Returns false when the selected entity has no cash account or when a JSON error occurs in
     * the selected group. It returns true otherwise, including when no group or entity matches.
     */
    public boolean definindoEntidadeGrupoSelecionados() {
        /**
         * Método que irá setar todo os dados necessários dos grupos e entidade
         * selecionados dentro do "globais" abaixo.
         */
    String cnpjSelecionado = comboBoxModelEntidades.getValue().toString();
        String nomeGrupoSelecionado = comboBoxModelGrupos.getValue().toString();
        // Keeps only the text before the first space, so "111 - Loja" becomes "111" for comparison
        // with entidade_cnpj.
        cnpjSelecionado = cnpjSelecionado.replaceAll(" +.+", "");
        JSONArray arrGruposs = new JSONArray(gruposEntidades.toString());
        int i, j;
        String entidade_nome, entidade_cnpj, grupo_id, grupo_nome;
        for (i = 0; i < arrGruposs.length(); i++) {
            JSONObject grupo = arrGruposs.getJSONObject(i);
            try {
                grupo_id = grupo.getString("grupo_id");
                grupo_nome = grupo.getString("grupo_nome");
                JSONArray arrEntidades = grupo.getJSONArray("entidades");
                if (nomeGrupoSelecionado.equals(grupo_nome)) {
                    // Utils.formatarData gets today's date with hyphens. Its result replaces
                    // dataAtual and, with slashes turned into hyphens again, is passed to
                    // podeVender.
                    dataAtual = Utils.formatarData(dataAtual.replace("/", "-"), "yyyy/MM/dd");
                    /* Atribuindo o nome do Grupo a globais*/
                    CredenciaisUsuario.setGrupo_nome(grupo_nome);
                    CredenciaisUsuario.setGrupo_id(grupo_id);

                    for (j = 0; j < arrEntidades.length(); j++) {
                        JSONObject entdds = arrEntidades.getJSONObject(j);
                        JSONObject conta_caixa = entdds.getJSONObject("conta_caixa");
                        entidade_nome = entdds.getString("entidade_nome");
                        entidade_cnpj = entdds.getString("entidade_cnpj");

                        /* Menus */
                        JSONArray menus = entdds.getJSONArray("menus");
                        // Menus are stored for the selected entity even when it has no cash
                        // account, before the false return below.
                        if (cnpjSelecionado.equals(entidade_cnpj)) {
                            CredenciaisUsuario.setArrMenus(menus);

                            // Every cash-account key read here must be present; a missing key
                            // throws JSONException, which is handled below.
                            if (conta_caixa.length() > 0) {
                                /* Atribuindo o nome e o cnpj da entidade a globais*/
                                CredenciaisUsuario.setEntidade_cnpj(entidade_cnpj);
                                CredenciaisUsuario.setEntidade_nome(entidade_nome);
                                /* Atribuindo os valores das contas caixa a globais*/
                                CredenciaisUsuario.setConta_caixa(conta_caixa.getInt("cod_caixa"));
                                CredenciaisUsuario.setConta_caixa_nome(conta_caixa.getString("nome"));
                                CredenciaisUsuario.setConta_caixa_data_abertura(conta_caixa.getString("data_abertura"));
                                CredenciaisUsuario.setConta_caixa_data_fechamento(conta_caixa.getString("data_fechamento"));
                                CredenciaisUsuario.setConta_caixa_abertura(conta_caixa.getBoolean("abertura"));
                                CredenciaisUsuario.setConta_caixa_cancelamento(conta_caixa.getBoolean("cancelamento"));
                                CredenciaisUsuario.setConta_caixa_fechamento(conta_caixa.getBoolean("fechamento"));
                                credUser.podeVender(dataAtual.replace("/", "-"));
                            } else {
                            // Ends the whole lookup at once; the group and menus set above stay in
                            // CredenciaisUsuario.
                            return false;
                            }
                        }
                    }

                }
            } catch (JSONException ex) {
                new RepositorioArquivos().gravaErro("Erro: " + ex
                        + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                // optString does not throw, so this check still works when grupo_nome itself was
                // missing. An error in any other group is only logged.
                if (nomeGrupoSelecionado.equals(grupo.optString("grupo_nome"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores the item counts of both combos in the total fields. It returns true when at most one
     * group and at most one entity are listed, as with one group holding one entity.
     */
    public boolean verificaQuantasContasCaixaAtivaTem() {
        /**
         * Esse método verificará se possui mais de uma conta caixa ativa
         * (disponível de acordo com o grupo e/ou entidade selecionada).
         * Lembrando que, a verificação é feita com base no comboxBoxModelGrupos
         * e no comboBoxModelEntidades
         */
    totalEntidades = comboBoxModelEntidades.getItems().size();
        totalGrupos = comboBoxModelGrupos.getItems().size();
        if (totalEntidades <= 1 && totalGrupos <= 1) {
            System.out.println("Tem apenas uma conta caixa ativa!");
            return true;
        } else {
            System.out.println("Tem mais de uma conta caixa ativa!");
            return false;
        }
    }

    /**
     * Value from the last setarGruposEEntidades call.
     */
    public boolean isTemContaCaixa() {
        return temContaCaixa;
    }

}
