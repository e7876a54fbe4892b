/*
 * Supplies process-wide settings that are read once, when the class loads. The production flag and
 * the version come from config.properties, and the built-in defaults stay if reading fails. The
 * pinpad display text and a local server address are constants.
 */
package br.com.garmero.pdv.services.conexao;

import br.com.garmero.pdv.utils.Utils;

public class EmProducao {

    private static boolean PRODUCAO = true;

    private static String VERSION = "v2.0.1";

    /**
     * This is built before the static block below runs, so it holds the default version text, not
     * the configured one.
     */
    private static final String MENSAGEM_VISOR_PINPAD = "   ORBITA PDV        " + getVERSION() + "      ";

    private static final String ENDERECO_SERVIDOR_SITEF = "127.0.0.1:4096";

    static {
        try {
            // A missing "pdv.producao" key makes parseBoolean return false rather than the default
            // true, and a missing "pdv.version" key sets VERSION to null.
            PRODUCAO = Boolean.parseBoolean(Utils.obterProperties("config.properties").getProperty("pdv.producao"));
            VERSION = Utils.obterProperties("config.properties").getProperty("pdv.version");
        } catch (Exception e) {
            // em caso de falha ao ler a configuração, mantém os valores padrão
        }
    }

    public static boolean isPRODUCAO() {
        return PRODUCAO;
    }

    public static String getVERSION() {
        return VERSION;
    }

    public static String getMENSAGEM_VISOR_PINPAD() {
        return MENSAGEM_VISOR_PINPAD;
    }

    public static String getENDERECO_SERVIDOR_SITEF() {
        return ENDERECO_SERVIDOR_SITEF;
    }

}
