/*
 * STAND-IN for the SiTef client library (CliSiTef, Software Express) and the pinpad device behind it.
 * The real library is proprietary and served by no registry; this class has only the members
 * that Garmero PDV calls (AutoTEF/sitef/*), so that the project builds and its SiTef code runs here.
 */
package br.com.softwareexpress.sitef;

public class CliSiTef {

    /** The pinpad attached to this SiTef client. */
    public final Pinpad pinpad = new Pinpad();

    private final ICliSiTefListener listener;
    private boolean configurado;

    public CliSiTef(ICliSiTefListener listener) {
        this.listener = listener;
    }

    /** 0 = configured; 1 = address not resolved (empty SiTef address). */
    public int configure(String endereco, String codigoLoja, String numeroTerminal, String parametrosAdicionais) {
        configurado = endereco != null && !endereco.isBlank();
        return configurado ? 0 : 1;
    }

    /** Starts a transaction of the given function; -1 when the client is not configured. */
    public int startTransaction(int functionId, String valor, String cupomFiscal, String dataFiscal,
            String horaFiscal, String operador, String paramAdic) {
        return configurado ? 0 : -1;
    }

    public int finishTransaction(boolean confirma) {
        return 0;
    }

    public int finishTransaction(boolean confirma, String cupom, String data, String hora) {
        return 0;
    }

    ICliSiTefListener getListener() {
        return listener;
    }

    /** The pinpad device. */
    public static class Pinpad {

        private String mensagem = "";

        public boolean isPresent() {
            return true;
        }

        public int setDisplayMessage(String mensagem, boolean permanente) {
            this.mensagem = mensagem;
            return 0;
        }

        public String getDisplayMessage() {
            return mensagem;
        }
    }
}
