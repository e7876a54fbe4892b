package br.com.garmero.pdv.utils;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;

public class GerarPDF {

    public byte[] imprimirComprovantePagamentoTEF(String documento) throws Exception{
        
        final Map<String, Float> medidas = obterMedidasDocumento(documento);  
        return converterHTMLparaPDF(documento, medidas);
    }
    
    public byte[] imprimirQRCodeCupom(String imagemQRCode) throws Exception{
        
        String documento = 
        "<style>\n"
        + "  @page {\n"
        + "    margin: 0;\n"
        + "  }\n\n\n"
        + "  .p-5 {\n"
        + "    padding-bottom: 5px !important;\n"
        + "    padding-top: 5px !important;\n"
        + "  }\n"
        + "\n"
        + " \n"
        + "  .printer-ticket {\n"
        + "    display: table !important;\n"
        + "    width: 100%;\n"
        + "    font-weight: light;\n"
        + "    line-height: 1em;\n"
        + "  }\n"
        + "\n"
        + " </style>"
        + "\n"
        + "<span style=\"display: none;\">#GARMERO_CONFIG:72X420</span>"
        + "\n"
        + "<table class=\"printer-ticket\">\n"
        + "  <thead>\n"
        + "    <tr>\n"
        + "      <th class=\"p-5\" colspan=\"1\" width=\"6cm\" align=\"center\">\n"
        + "        <img src=\"data:image/png;base64,"+imagemQRCode+"\" data-filename=\"qrcode.png\" width=\"100%\">\n"
        + "      </br> \n"
        + "      </br> \n"
        + "      </th>\n"
        + "    </tr>\n"
        + "   \n"
        + "  </thead>\n"
        + "  \n"
        + "</table>";
        
        final Map<String, Float> medidas = obterMedidasDocumento(documento);  
        return converterHTMLparaPDF(documento, medidas);
    }
    
    public static byte[] converterHTMLparaPDF(final String html, final Map<String, Float> medidas) throws Exception {

        Map<String, Float> medidaTemp = medidas;

        if (medidaTemp == null || medidaTemp.isEmpty() || medidaTemp.get("width") == null || medidaTemp.get("heigth") == null) {
            TamanhoDocumento td = TamanhoDocumento.A4_RETRATO;
            medidaTemp = new HashMap<>();
            medidaTemp.put("width", td.getWidth());
            medidaTemp.put("heigth", td.getHeigth());
        }

        float pageWidth = medidaTemp.get("width");
        float pageHeight = medidaTemp.get("heigth");

        byte[] bytes;

        Document docJ = Jsoup.parse(html, "ISO-8859-1");
        final org.w3c.dom.Document doc = new W3CDom().fromJsoup(docJ);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withProducer("Lumetra");
            builder.withW3cDocument(doc, "");
            builder.useDefaultPageSize(pageWidth, pageHeight, BaseRendererBuilder.PageSizeUnits.MM);
            builder.toStream(baos);
            builder.run();
            bytes = baos.toByteArray();
        }

        return bytes;
    }

    public static Map<String, Float> obterMedidasDocumento(String documento) {

        final Map<String, Float> medidas = new HashMap<>();

        if (documento != null && !documento.trim().isEmpty()) {
            final String indicador = "<span style=\"display: none;\">#GARMERO_CONFIG:";
            final String indicadorSimples = "<span style='display: none;'>#GARMERO_CONFIG:";

            boolean temTagConfiguracao = documento.contains(indicador);
            boolean temTagConfiguracaoSimples = documento.contains(indicadorSimples);
            if (temTagConfiguracao || temTagConfiguracaoSimples) {

                // o indicador tem 45 caracteres, em ambas as formas
                final int inicio = temTagConfiguracao ? documento.indexOf(indicador) + indicador.length() : documento.indexOf(indicadorSimples) + indicadorSimples.length();
                final int fim = documento.indexOf("</span>", inicio);
                final String configuracao = documento.substring(inicio, fim);

                if (configuracao.equalsIgnoreCase("A4")) {
                    // Default
                    TamanhoDocumento td = TamanhoDocumento.A4_RETRATO;
                    medidas.put("width", td.getWidth());
                    medidas.put("heigth", td.getHeigth());
                } else if (configuracao.equalsIgnoreCase("A4_PAISAGEM")) {
                    TamanhoDocumento td = TamanhoDocumento.A4_PAISAGEM;
                    medidas.put("width", td.getWidth());
                    medidas.put("heigth", td.getHeigth());
                } else {
                    // Configuração definida manualmente a partir do tamanho da impressora utilizada (LARGURAXALTURA)
                    final String[] medidasStr = configuracao.split("X");
                    medidas.put("width", Float.parseFloat(medidasStr[0]));
                    medidas.put("heigth", Float.parseFloat(medidasStr[1]));
                }
            }
        }
        return medidas;
    }

    public enum TamanhoDocumento {

        A4_RETRATO(1, "A4 Retrato", 210f, 297f),
        A4_PAISAGEM(2, "A4 Paisagem", 297f, 210f);

        private Integer cod;
        private String nome;
        private float width;
        private float heigth;

        private TamanhoDocumento(Integer cod, String nome, float width, float heigth) {
            this.cod = cod;
            this.nome = nome;
            this.width = width;
            this.heigth = heigth;
        }

        public Integer getCod() {
            return cod;
        }

        public String getNome() {
            return nome;
        }

        public float getWidth() {
            return width;
        }

        public float getHeigth() {
            return heigth;
        }

        public static TamanhoDocumento toEnum(final Integer cod) {
            for (TamanhoDocumento x : TamanhoDocumento.values()) {
                if (cod.equals(x.getCod())) {
                    return x;
                }
            }
            return null;
        }
    }
}
