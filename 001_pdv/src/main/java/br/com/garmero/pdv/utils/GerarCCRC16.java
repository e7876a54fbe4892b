package br.com.garmero.pdv.utils;

/**
 * Cálculo do CRC16-CCITT usado no final do código PIX (campo 63).
 */
public class GerarCCRC16 {

    /**
     * Calcula o CRC16 do payload, bit a bit, com o polinômio e o valor inicial informados.
     *
     * @param payload texto sobre o qual o CRC é calculado
     * @param polinomio polinômio do CRC (0x1021 no PIX)
     * @param inicial valor inicial do registrador (0xFFFF no PIX)
     * @param minusculo retorna os dígitos hexadecimais em minúsculas
     * @return os 4 dígitos hexadecimais do CRC
     */
    public static String getCRC16CCITT(String payload, int polinomio, int inicial, boolean minusculo) {
        int crc = inicial;
        for (byte b : payload.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ polinomio : crc << 1;
            }
        }
        String hex = String.format("%04X", crc & 0xFFFF);
        return minusculo ? hex.toLowerCase() : hex;
    }
}
