/*
 * Encodes text as a square QR code image, draws a logo loaded from the classpath over its center
 * and returns the image as PNG bytes in Base64 text. The two public methods differ only in the
 * color of the dark modules: teal for the screen, black for printing.
 */
package br.com.garmero.pdv.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Gera as imagens de QR Code (PNG em Base64) com o logo da Garmero ao centro.
 */
public class GeraQRCode {

    private static final int TAMANHO = 200; // cabe com o aviso e os botões na janela 300x300 do App.showPopImagemQRCodePIX
    /**
     * Colors are ARGB ints with alpha 0xFF (opaque), the form MatrixToImageConfig takes. The light
     * color is fixed as opaque white.
     */
    private static final int COR_GARMERO = 0xFF3BAFAD;
    private static final int COR_PRETA = 0xFF000000;

    /** QR Code na cor da Garmero, para exibir na tela. */
    public static String gerarImagemQRCodeLogoGarmero(String texto) throws WriterException, IOException {
        return gerarImagem(texto, COR_GARMERO);
    }

    /** QR Code preto, para impressão. */
    public static String gerarImagemQRCodeLogoGarmeroPreta(String texto) throws WriterException, IOException {
        return gerarImagem(texto, COR_PRETA);
    }

    private static String gerarImagem(String texto, int cor) throws WriterException, IOException {
        // Level H recovers roughly 30% of damaged modules, which lets the logo hide the center and
        // still scan. A margin of 1 keeps a one-module quiet zone.
        BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, TAMANHO, TAMANHO,
                Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H, EncodeHintType.MARGIN, 1));
        BufferedImage imagem = MatrixToImageWriter.toBufferedImage(matriz, new MatrixToImageConfig(cor, 0xFFFFFFFF));

        try (InputStream logo = GeraQRCode.class.getResourceAsStream("/br/com/garmero/pdv/assets/GARMERO_LOGO_MODULO_PDV.png")) {
            // If the logo resource is absent, the QR code is returned without a logo and no error
            // is raised.
            if (logo != null) {
                BufferedImage imagemLogo = ImageIO.read(logo);
                // The logo side is 200 / 5 = 40 px, offset (200 - 40) / 2 = 80, so it covers
                // 80..120 on both axes.
                int lado = TAMANHO / 5;
                Graphics2D g = imagem.createGraphics();
                g.drawImage(imagemLogo, (TAMANHO - lado) / 2, (TAMANHO - lado) / 2, lado, lado, null);
                g.dispose();
            }
        }

        // The PNG is encoded in memory and returned as bare Base64, with no data-URI prefix.
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(imagem, "png", saida);
        return Base64.getEncoder().encodeToString(saida.toByteArray());
    }
}
