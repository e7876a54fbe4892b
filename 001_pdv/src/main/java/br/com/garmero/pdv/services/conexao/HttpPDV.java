/*
 * Builds request URLs for a configured server and sends GET, OPTIONS, DELETE, POST and PUT
 * requests through the shared static executar, returning the response body as text. Server, group,
 * CNPJ, token and function name are set once per instance. The public methods differ only in HTTP
 * method, route prefix ("", web/, pdv/ or auto/) and whether a JSON body goes along. Each call
 * runs getUrlComunicacao and then executar, which HttpAutentica also calls directly with its own
 * URL.
 */
package br.com.garmero.pdv.services.conexao;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Requisições à PdvAPI. URL: servidor/[prefixo]funcao?grupo=..&entidade=..[params];
 * o prefixo distingue as rotas web/, pdv/ e auto/. Retorna o corpo da resposta.
 */
public class HttpPDV {

    private String servidor = "";
    private String grupo = "";
    private String cnpj = "";
    private byte[] token;
    private String funcao = "";

    public HttpPDV(String servidor, String grupo, String cnpj, byte[] token, String funcao) {
        this.servidor = servidor;
        // Null group or CNPJ becomes "", so codificar never receives null and the URL always
        // carries grupo= and entidade=, possibly empty.
        this.grupo = grupo == null ? "" : grupo;
        this.cnpj = cnpj == null ? "" : cnpj;
        this.token = token;
        this.funcao = funcao;
    }

    /**
     * Takes seconds and converts them to milliseconds. The connect and pool-wait timeouts are
     * fixed at 30 s (30000 ms); the socket timeout comes from the caller, for example 120 gives
     * 120000 ms.
     */
    static CloseableHttpClient getRequest(int socketTimeout) {
        int conecctTimeout = 30; // 30 segundos
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(conecctTimeout * 1000)
                .setConnectionRequestTimeout(conecctTimeout * 1000)
                .setSocketTimeout(socketTimeout * 1000)
                .build();

        return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    private String getUrlComunicacao(String prefixo, String params) {
        StringBuilder url = new StringBuilder(this.servidor + "/" + prefixo + this.funcao
                + "?grupo=" + codificar(this.grupo) + "&entidade=" + codificar(this.cnpj));
        for (String par : params.split("&")) {
            if (par.isEmpty()) {
                continue;
            }
            // Key and value are encoded separately so the '=' between them survives. Only the
            // first '=' splits the pair, so "a=b=c" becomes "a=b%3Dc".
            int igual = par.indexOf('=');
            if (igual < 0) {
                url.append('&').append(codificar(par));
            } else {
                url.append('&').append(codificar(par.substring(0, igual))).append('=').append(codificar(par.substring(igual + 1)));
            }
        }
        return url.toString();
    }

    private static String codificar(String valor) {
        // Form encoding is used, so a space becomes '+' and '&' or '=' inside a value is escaped.
        return URLEncoder.encode(valor, StandardCharsets.UTF_8);
    }

    static String executar(HttpRequestBase requisicao, byte[] token, JSONObject objEnviar) throws Exception {
        // The token bytes go into the header unchanged, so they must already hold the Base64 text.
        // A null or empty token sends no Authorization header.
        if (token != null && token.length > 0) {
            requisicao.setHeader("Authorization", "Basic " + new String(token, StandardCharsets.UTF_8));
        }
        // The cast only succeeds for body-carrying requests. In this class, only the POST and PUT
        // methods pass a non-null object.
        if (objEnviar != null) {
            ((HttpEntityEnclosingRequestBase) requisicao).setEntity(new StringEntity(objEnviar.toString(), ContentType.APPLICATION_JSON));
        }
        // A new client with a 120 s socket timeout is built for each request. The body must be
        // read inside the try, because closing the client ends the connection.
        try (CloseableHttpClient httpclient = getRequest(120)) {
            HttpResponse httpResp = httpclient.execute(requisicao);
            // The status code is not checked, so an error response's body is returned like any
            // other.
            return EntityUtils.toString(httpResp.getEntity(), "UTF-8");
        }
    }

    /**
     * Prefix "" targets servidor/funcao directly. The other variants only insert web/, pdv/ or
     * auto/ before the function.
     */
    public String doRequestGet(String params) throws Exception {
        return executar(new HttpGet(getUrlComunicacao("", params)), token, null);
    }

    public String doRequestGetWeb(String params) throws Exception {
        return executar(new HttpGet(getUrlComunicacao("web/", params)), token, null);
    }

    public String doRequestGetPDV(String params) throws Exception {
        return executar(new HttpGet(getUrlComunicacao("pdv/", params)), token, null);
    }

    public String doRequestGetAUTO(String params) throws Exception {
        return executar(new HttpGet(getUrlComunicacao("auto/", params)), token, null);
    }

    public String doRequestOptins(String params) throws Exception {
        return executar(new HttpOptions(getUrlComunicacao("", params)), token, null);
    }

    public String doRequestOptinsWeb(String params) throws Exception {
        return executar(new HttpOptions(getUrlComunicacao("web/", params)), token, null);
    }

    public String doRequestOptinsAUTO(String params) throws Exception {
        return executar(new HttpOptions(getUrlComunicacao("auto/", params)), token, null);
    }

    public String doRequestDelete(String params) throws Exception {
        return executar(new HttpDelete(getUrlComunicacao("", params)), token, null);
    }

    /**
     * Only the POST and PUT methods send objEnviar as an application/json body.
     */
    public String doRequestPost(String params, JSONObject objEnviar) throws Exception {
        return executar(new HttpPost(getUrlComunicacao("", params)), token, objEnviar);
    }

    public String doRequestPostPDV(String params, JSONObject objEnviar) throws Exception {
        return executar(new HttpPost(getUrlComunicacao("pdv/", params)), token, objEnviar);
    }

    public String doRequestPostAUTO(String params, JSONObject objEnviar) throws Exception {
        return executar(new HttpPost(getUrlComunicacao("auto/", params)), token, objEnviar);
    }

    public String doRequestPut(String params, JSONObject objEnviar) throws Exception {
        return executar(new HttpPut(getUrlComunicacao("", params)), token, objEnviar);
    }

    public String doRequestPutPDV(String params, JSONObject objEnviar) throws Exception {
        return executar(new HttpPut(getUrlComunicacao("pdv/", params)), token, objEnviar);
    }
}
