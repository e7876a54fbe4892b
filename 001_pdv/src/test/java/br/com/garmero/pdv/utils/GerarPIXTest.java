package br.com.garmero.pdv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GerarPIXTest {

    @Test
    void crcDoPayloadSegueOPadraoDoBancoCentral() {
        // exemplo do manual do PIX (BCB): o CRC do payload é 1D3D
        String exemplo = "00020126580014br.gov.bcb.pix0136123e4567-e12b-12d1-a456-4266554400005204000053039865802BR"
                + "5913Fulano de Tal6008BRASILIA62070503***6304";
        // Polynomial 0x1021 with initial value 0xFFFF. The input ends in "6304", the CRC field's
        // id and length, so the checksum covers them.
        assertEquals("1D3D", GerarCCRC16.getCRC16CCITT(exemplo, 0x1021, 0xFFFF, false));
    }

    @Test
    void linhaPixLevaChaveValorECrcValido() {
        String pix = new GerarPIX().GerarPIX(2, "123.456.789-09", "15.90", "LOJA GARMERO", "CURITIBA", "GarmeroPDV42");

        assertTrue(pix.startsWith("000201"));
        // Id 01, length 11, then the CPF digits with the mask stripped.
        assertTrue(pix.contains("011112345678909"), pix);
        // Id 54, length 05, value "15.90".
        assertTrue(pix.contains("540515.90"), pix);
        // Sub-field 05 with the 12-character identifier given as the last argument.
        assertTrue(pix.contains("0512GarmeroPDV42"), pix);
        assertTrue(pix.contains("5802BR"), pix); // código do país em maiúsculas (ISO 3166-1), como o padrão pede
        String semCrc = pix.substring(0, pix.length() - 4);
        assertTrue(semCrc.endsWith("6304"));
        assertEquals(GerarCCRC16.getCRC16CCITT(semCrc, 0x1021, 0xFFFF, false), pix.substring(pix.length() - 4));
    }

    @Test
    void chavesDeTelefoneECpfDaoCamposComOTamanhoQueDeclaram() {
        // o telefone vem salvo com a máscara das Configurações; o CPF tem 11 dígitos, não os 14 do cabeçalho fixo "2636"
        assertEquals("+5541998765432", chaveDoPayload(new GerarPIX().GerarPIX(1, "(41) 99876-5432", "29.90", "LOJA GARMERO", "CURITIBA", "GarmeroPDV7")));
        assertEquals("12345678909", chaveDoPayload(new GerarPIX().GerarPIX(2, "123.456.789-09", "29.90", "LOJA GARMERO", "CURITIBA", "GarmeroPDV7")));
    }

    /** Lê o payload campo a campo (id, tamanho, valor), confere o CRC e devolve a chave (campo 01 dentro do 26). */
    private static String chaveDoPayload(String pix) {
        String semCrc = pix.substring(0, pix.length() - 4);
        assertEquals(GerarCCRC16.getCRC16CCITT(semCrc, 0x1021, 0xFFFF, false), pix.substring(pix.length() - 4));
        String conta = null;
        // Walks top-level fields as a 2-digit id, a 2-digit length and the value. It ends exactly
        // at the end after the CRC field (63, 04, four characters); a length running past the end
        // fails the check below.
        for (int i = 0; i < pix.length(); ) {
            String id = pix.substring(i, i + 2);
            int tamanho = Integer.parseInt(pix.substring(i + 2, i + 4));
            if (id.equals("26")) {
                conta = pix.substring(i + 4, i + 4 + tamanho);
            }
            i += 4 + tamanho;
            assertTrue(i <= pix.length(), pix);
        }
        // "00" + "14" + "BR.GOV.BCB.PIX" + "01" is 20 characters, so characters 20 to 21 hold the
        // key length. For example, "+5541998765432" gives "14".
        assertTrue(conta.startsWith("0014BR.GOV.BCB.PIX01"), pix);
        // Only holds when the key is the last sub-field of 26.
        assertEquals(conta.length() - 22, Integer.parseInt(conta.substring(20, 22)), pix);
        return conta.substring(22);
    }
}
