/*
 * Checks that a login with nothing listening at the server address returns a failed result
 * carrying the connection message instead of throwing.
 */
package br.com.garmero.pdv.controllerEXE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LoginControllerEXETest {

    @Test
    void semServidorRespondeComAMensagemDeConexao() throws Exception {
        int porta;
        // Binding port 0 and closing the socket at once yields a local port that was just free, so
        // the connection attempt is refused.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        // Kept so the finally block can restore or clear the property for later tests in the same
        // JVM.
        String anterior = System.getProperty("pdv.servidor");
        System.setProperty("pdv.servidor", "http://127.0.0.1:" + porta + "/PdvAPI");
        try {
            JSONObject retorno = new LoginControllerEXE().fazerLogin("operador@garmero.test", "123456");

            assertFalse(retorno.getBoolean("sucesso"));
            assertEquals("Verifique sua conexão com a internet e tente novamente.", retorno.getString("mensagem"));
        } finally {
            if (anterior == null) {
                System.clearProperty("pdv.servidor");
            } else {
                System.setProperty("pdv.servidor", anterior);
            }
        }
    }
}
