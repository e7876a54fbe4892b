/*
 * Sends a single JSON POST per call to servidor + "/api/" + funcao. Each call uses a new HTTP
 * client that is closed afterwards. The status code and raw body come back together as JSON text,
 * for example {"code":200,"response":"..."}.
 */
package br.com.garmero.pdv.AutoTEF;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpTEF {

    private String servidor = "";
    private String funcao = "";

    public HttpTEF(String servidor, String funcao) {
        this.servidor = servidor;
        this.funcao = funcao;
    }

    /**
     * All timeouts are given in seconds and converted to milliseconds. Connect and connection-pool
     * waits are fixed at 30 s; the read timeout comes from the caller.
     */
    private CloseableHttpClient getRequest(int socketTimeout) {
        int conecctTimeout = 30; // 30 segundos
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(conecctTimeout * 1000)
                .setConnectionRequestTimeout(conecctTimeout * 1000)
                .setSocketTimeout(socketTimeout * 1000)
                .build();

        CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();

        return httpClient;
    }

    private String getUrlComunicacao() throws UnsupportedEncodingException {
        return this.servidor + "/api/" + this.funcao;
    }

    public String doRequestPost(JSONObject objEnviar) throws Exception {
        // The 120 s socket timeout means a reply idle for more than two minutes ends in an
        // exception. Try-with-resources closes the client on both success and failure.
        try (CloseableHttpClient httpclient = getRequest(120)) {
            HttpPost httpPost = new HttpPost(getUrlComunicacao());
            StringEntity requestEntity = new StringEntity(objEnviar.toString(), ContentType.APPLICATION_JSON);
            httpPost.setEntity(requestEntity);
            httpPost.setHeader("Content-Type", "application/json");

            HttpResponse httpResp = httpclient.execute(httpPost);
            // Non-2xx codes do not throw, so callers must inspect "code" themselves.
            int code = httpResp.getStatusLine().getStatusCode(); 
            HttpEntity entity = httpResp.getEntity();
            // The body is decoded as UTF-8. In HttpCore 4 a response with no entity makes this
            // call throw IllegalArgumentException.
            String responseString = EntityUtils.toString(entity, "UTF-8");
            JSONObject resposta = new JSONObject();
            resposta.put("code", code);
            resposta.put("response", responseString);

            return resposta.toString();
        }
    }

}
