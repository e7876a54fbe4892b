/*
 * Logs a user in against the remote service and returns a JSON object whose "sucesso" flag and
 * optional "mensagem" text report the outcome. The email and password are joined with a colon and
 * Base64-encoded into a token, and the JSON reply to the login call decides the branch. On success
 * the groups go to GrupoController, and the email, user name, token and image are stored in the
 * static CredenciaisUsuario for later calls. Each kind of failure maps to its own user message and
 * is recorded through RepositorioArquivos.
 */
package br.com.garmero.pdv.controllerEXE;

import br.com.garmero.pdv.GrupoController;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginControllerEXE {

    private final RepositorioArquivos repositorio = new RepositorioArquivos();

    public JSONObject fazerLogin(String email, String senha) {
        JSONObject objRetorno = new JSONObject();
        // Starting as false means every path that never reaches the success branch, including
        // every catch, returns failure.
        objRetorno.put("sucesso", false);
        System.out.println("objRetorno: " + objRetorno);
        try {
            // These same bytes are kept as the session token, and getBytes() uses the platform
            // default charset, so non-ASCII passwords depend on it.
            byte[] tokenBytes = Base64.encodeBase64((email + ":" + senha).getBytes());
            JSONObject objLogin = new JSONObject(new ComunicacaoGarmero().loginGarmero(tokenBytes));
            System.out.println("objLogin: " + objLogin);
            // isNull is true when "aviso" is absent or JSON null, so any present warning takes
            // priority over "sucesso".
            if (objLogin.isNull("aviso")) {
                // A missing "sucesso" key makes getBoolean throw JSONException, which ends in the
                // connection message below.
                if (objLogin.getBoolean("sucesso")) {
                    GrupoController.setArrGrupos(objLogin.getJSONArray("grupos"));
                    objRetorno.put("sucesso", true);
                    // These static values are read by other classes through CredenciaisUsuario's
                    // getters.
                    CredenciaisUsuario.setEmail(email);
                    CredenciaisUsuario.setNomeUsuario(objLogin.getString("usuario"));
                    CredenciaisUsuario.setToken(tokenBytes);
                    CredenciaisUsuario.setImagem(objLogin.getString("imagem"));
                } else {
                    objRetorno.put("mensagem", objLogin.getString("mensagem"));
                }
            } else {
                objRetorno.put("mensagem", objLogin.optString("aviso", "Verifique se sua senha não expirou! Em caso de dúvida contato o suporte."));
                new RepositorioArquivos().gravaErroEEnviaEmail(objLogin.toString());
            }
        } catch (HttpHostConnectException | UnknownHostException ex) {
            objRetorno.put("mensagem", "Verifique sua conexão com a internet e tente novamente.");
            System.out.println(ex);
            // Arrays.toString joins the frames with ", ", and the replace puts each frame on its
            // own line.
            repositorio.gravaErroSemOpcaoDeEnviarEmail(ex + "\n" + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (JSONException ex) {
            objRetorno.put("mensagem", "Verifique sua conexão com a internet e tente novamente, se o erro persistir contate o Suporte.");
            System.out.println(ex);
            repositorio.gravaErroSemOpcaoDeEnviarEmail(ex + "\n" + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (NullPointerException ex) {
            objRetorno.put("mensagem", "Para utilizar o PDV você deve ter uma conta PDV ativa! (Não podendo ter mais de uma).");
            repositorio.gravaErroSemOpcaoDeEnviarEmail(ex + "\n" + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (ClassCastException ex) {
            objRetorno.put("mensagem", "Ocorreu algum erro durante a conexão, tente novamente.");
            repositorio.gravaErroSemOpcaoDeEnviarEmail(ex + "\n" + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        } catch (Exception ex) {
            objRetorno.put("mensagem", "Erro: Contate o Suporte.");
            // Only this catch-all path calls gravaErro; the others use
            // gravaErroSemOpcaoDeEnviarEmail.
            repositorio.gravaErro(ex + "\n" + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        return objRetorno;
    }
}
