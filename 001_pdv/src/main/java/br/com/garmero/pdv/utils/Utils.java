package br.com.garmero.pdv.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Métodos utilitários do PDV: formatação de valores e datas, máscaras,
 * validação de CPF/CNPJ, retornos padronizados e leitura das configurações.
 */
public class Utils {

    public Utils() {
    }

    // ---------------------------------------------------------------------
    // Dinheiro e quantidades
    // ---------------------------------------------------------------------

    /**
     * Cria um formatador no padrão brasileiro (ponto no milhar, vírgula nos
     * centavos), arredondando para cima a partir da metade.
     */
    private static DecimalFormat formatador(String padrao) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setDecimalSeparator(',');
        simbolos.setGroupingSeparator('.');
        simbolos.setMinusSign('-');
        DecimalFormat formato = new DecimalFormat(padrao, simbolos);
        formato.setRoundingMode(RoundingMode.HALF_UP);
        return formato;
    }

    /**
     * Formata um valor em reais com duas casas: "R$ 1.234,56" (negativo: "-R$ 1.234,56").
     *
     * @param valor
     * @return String valor formatado.
     */
    public static String formatarDinheiro(BigDecimal valor) {
        return formatador("R$ #,##0.00").format(valor);
    }

    /**
     * Formata um valor com duas casas, sem o cifrão: "1.234,56".
     *
     * @param valor
     * @return String valor formatado.
     */
    public static String formatarDinheiroSemSifrao(BigDecimal valor) {
        return formatador("#,##0.00").format(valor);
    }

    /**
     * Formata um valor em reais com no mínimo 2 e no máximo 5 casas: "R$ 1.234,56789".
     *
     * @param valor
     * @return String valor formatado.
     */
    public static String formatarDinheiroDecimalMin2Max5(BigDecimal valor) {
        return formatador("R$ #,##0.00###").format(valor);
    }

    /**
     * Formata um valor com no mínimo 2 e no máximo 5 casas, sem o cifrão: "1.234,56789".
     *
     * @param valor
     * @return String valor formatado.
     */
    public static String formatarDinheiroDecimalMin2Max5SemSifrao(BigDecimal valor) {
        return formatador("#,##0.00###").format(valor);
    }

    /**
     * Formata um valor com duas casas, vírgula decimal e sem separador de
     * milhar: "1234,56" (formato de valor da CliSiTef).
     * O inverso é {@link #converterStringParaBigDecimal(String)}.
     *
     * @param valor
     * @return String valor formatado.
     */
    public static String formatarDuasCasasSimples(BigDecimal valor) {
        return formatador("0.00").format(valor);
    }

    /**
     * Formata uma quantidade com três casas: "1.234,500".
     *
     * @param quantidade
     * @return String quantidade formatada.
     */
    public static String formatarQuantidadeTresCasas(BigDecimal quantidade) {
        return formatador("#,##0.000").format(quantidade);
    }

    /**
     * Converte um texto de valor no padrão brasileiro ("R$ 1.234,56",
     * "1234,56", "-R$ 10,00", "0") em BigDecimal. Texto sem números vale zero.
     *
     * @param valor
     * @return BigDecimal valor convertido.
     */
    public static BigDecimal converterStringParaBigDecimal(String valor) {
        String numero = normalizarNumero(valor, true);
        return numero.isEmpty() ? BigDecimal.ZERO : new BigDecimal(numero);
    }

    /**
     * Remove do texto de um valor tudo o que não é número, deixando-o pronto
     * para new BigDecimal(..): "R$ 1.234,56" vira "1234.56". O sinal é
     * descartado. Texto sem números resulta em "".
     *
     * @param valor
     * @return String número com ponto decimal, ou "".
     */
    public static String removerCaracteresEspeciaisParaDinheiroBigDecimal(String valor) {
        return normalizarNumero(valor, false);
    }

    /**
     * Igual a {@link #removerCaracteresEspeciaisParaDinheiroBigDecimal(String)},
     * mas mantém o sinal de menos: "-R$ 1.234,56" vira "-1234.56".
     *
     * @param valor
     * @return String número com ponto decimal, ou "".
     */
    public static String removerCaracteresEspeciaisParaDinheiroPermiteBarra(String valor) {
        return normalizarNumero(valor, true);
    }

    /**
     * Prepara o texto digitado num campo de dinheiro para new BigDecimal(..):
     * "R$ 1.234,56" vira "1234.56"; campo vazio vira "0".
     *
     * @param valor
     * @return String número com ponto decimal.
     */
    public static String prepararStringDinheiroParaConverterEmBigDecimal(String valor) {
        String numero = normalizarNumero(valor, false);
        return numero.isEmpty() ? "0" : numero;
    }

    /**
     * Reduz um texto de valor a um número com ponto decimal. A vírgula é a
     * separadora decimal e o ponto o de milhar; sem vírgula, um único ponto
     * seguido de 1, 2, 4 ou mais dígitos é tratado como decimal ("10.5").
     */
    private static String normalizarNumero(String valor, boolean permiteNegativo) {
        if (valor == null) {
            return "";
        }
        String texto = valor.replaceAll("[^0-9,.\\-]", "");
        if (!texto.matches(".*\\d.*")) {
            return "";
        }
        int primeiroDigito = 0;
        while (!Character.isDigit(texto.charAt(primeiroDigito))) {
            primeiroDigito++;
        }
        boolean negativo = permiteNegativo && texto.substring(0, primeiroDigito).contains("-");
        texto = texto.replace("-", "");

        String inteiro;
        String decimal;
        int virgula = texto.lastIndexOf(',');
        int ponto = texto.lastIndexOf('.');
        if (virgula >= 0) {
            inteiro = texto.substring(0, virgula);
            decimal = texto.substring(virgula + 1);
        } else if (ponto >= 0 && ponto == texto.indexOf('.') && texto.length() - ponto - 1 != 3) {
            inteiro = texto.substring(0, ponto);
            decimal = texto.substring(ponto + 1);
        } else {
            inteiro = texto;
            decimal = "";
        }
        inteiro = inteiro.replaceAll("[^0-9]", "");
        decimal = decimal.replaceAll("[^0-9]", "");
        if (inteiro.isEmpty()) {
            inteiro = "0";
        }
        String numero = decimal.isEmpty() ? inteiro : inteiro + "." + decimal;
        return negativo ? "-" + numero : numero;
    }

    // ---------------------------------------------------------------------
    // Textos e máscaras
    // ---------------------------------------------------------------------

    /**
     * Remove todos os caracteres que não são dígitos.
     *
     * @param texto
     * @return String apenas com números.
     */
    public static String removerCaracteresNaoNumericos(String texto) {
        return texto == null ? "" : texto.replaceAll("[^0-9]", "");
    }

    /**
     * Aplica a máscara de CPF (000.000.000-00) ou CNPJ (00.000.000/0000-00)
     * conforme a quantidade de dígitos. Com outra quantidade, devolve o texto recebido.
     *
     * @param cpfCnpj
     * @return String CPF/CNPJ com máscara.
     */
    public static String mascaraCpfCnpj(String cpfCnpj) {
        String numeros = removerCaracteresNaoNumericos(cpfCnpj);
        if (numeros.length() == 11) {
            return numeros.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
        }
        if (numeros.length() == 14) {
            return numeros.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
        }
        return cpfCnpj == null ? "" : cpfCnpj;
    }

    /**
     * Aplica a máscara de telefone: (00) 0000-0000 ou (00) 00000-0000.
     * Com outra quantidade de dígitos, devolve o texto recebido.
     *
     * @param telefone
     * @return String telefone com máscara.
     */
    public static String mascaraTelefone(String telefone) {
        String numeros = removerCaracteresNaoNumericos(telefone);
        if (numeros.length() == 10) {
            return numeros.replaceFirst("(\\d{2})(\\d{4})(\\d{4})", "($1) $2-$3");
        }
        if (numeros.length() == 11) {
            return numeros.replaceFirst("(\\d{2})(\\d{5})(\\d{4})", "($1) $2-$3");
        }
        return telefone == null ? "" : telefone;
    }

    /**
     * Corta o texto no tamanho máximo informado.
     *
     * @param texto
     * @param tamanhoMax
     * @return String texto com no máximo tamanhoMax caracteres.
     */
    public static String maxlength(String texto, int tamanhoMax) {
        if (texto == null) {
            return "";
        }
        return texto.length() > tamanhoMax ? texto.substring(0, tamanhoMax) : texto;
    }

    /**
     * Valida um CPF (11 dígitos) ou CNPJ (14 dígitos) pelos dígitos verificadores.
     * Máscaras são ignoradas; sequências de um só dígito repetido são inválidas.
     *
     * @param cpfCnpj
     * @return boolean true se for um CPF ou CNPJ válido.
     */
    public static boolean validaCPFouCNPJ(String cpfCnpj) {
        String numeros = removerCaracteresNaoNumericos(cpfCnpj);
        if (numeros.length() != 11 && numeros.length() != 14) {
            return false;
        }
        if (numeros.chars().distinct().count() == 1) {
            return false;
        }
        if (numeros.length() == 11) {
            int[] pesos1 = {10, 9, 8, 7, 6, 5, 4, 3, 2};
            int[] pesos2 = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
            return digitoVerificador(numeros, pesos1) == numeros.charAt(9) - '0'
                    && digitoVerificador(numeros, pesos2) == numeros.charAt(10) - '0';
        }
        int[] pesos1 = {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int[] pesos2 = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        return digitoVerificador(numeros, pesos1) == numeros.charAt(12) - '0'
                && digitoVerificador(numeros, pesos2) == numeros.charAt(13) - '0';
    }

    /**
     * Calcula um dígito verificador (módulo 11) sobre os primeiros dígitos do número.
     */
    private static int digitoVerificador(String numeros, int[] pesos) {
        int soma = 0;
        for (int i = 0; i < pesos.length; i++) {
            soma += (numeros.charAt(i) - '0') * pesos[i];
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    /**
     * Informa se o texto contém pelo menos um dígito.
     *
     * @param texto
     * @return boolean true se houver algum número.
     */
    public static boolean temNumero(String texto) {
        return texto != null && texto.matches("(?s).*\\d.*");
    }

    /**
     * Prepara o texto de uma pesquisa para ir na URL: retira os caracteres
     * que quebram os parâmetros ou a consulta (&amp; ? # = % ' " ; \) e os
     * espaços das pontas.
     *
     * @param pesquisa
     * @return String texto da pesquisa.
     */
    public static String substituirCaracteresEspeciaisParaPesquisa(String pesquisa) {
        if (pesquisa == null) {
            return "";
        }
        return pesquisa.replaceAll("[&?#=%'\";\\\\]", "").trim();
    }

    /**
     * Troca letras acentuadas pelas equivalentes sem acento ("São João" vira
     * "Sao Joao") e retira o que não for ASCII (usado no payload do PIX).
     *
     * @param texto
     * @return String texto sem acentos.
     */
    public static String substituirLetrasEspeciais(String texto) {
        if (texto == null) {
            return "";
        }
        String semAcento = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return semAcento.replaceAll("[^\\x20-\\x7E]", "");
    }

    // ---------------------------------------------------------------------
    // Datas
    // ---------------------------------------------------------------------

    /**
     * Lê a data (yyyy-MM-dd) do início do texto; aceita também
     * "yyyy-MM-dd HH:mm:ss". Devolve null se não for uma data válida.
     */
    private static Date lerData(String data) {
        if (data == null || data.trim().length() < 10) {
            return null;
        }
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
        formato.setLenient(false);
        ParsePosition posicao = new ParsePosition(0);
        String texto = data.trim().substring(0, 10);
        Date resultado = formato.parse(texto, posicao);
        return posicao.getIndex() == texto.length() ? resultado : null;
    }

    /**
     * Converte uma data yyyy-MM-dd (ou yyyy-MM-dd HH:mm:ss) para dd/MM/yyyy.
     * Texto vazio resulta em ""; texto que não é data é devolvido como veio.
     *
     * @param data
     * @return String data no formato dd/MM/yyyy.
     */
    public static String formatarData(String data) {
        return formatarData(data, "dd/MM/yyyy");
    }

    /**
     * Converte uma data yyyy-MM-dd (ou yyyy-MM-dd HH:mm:ss) para o padrão de
     * saída informado (ex.: "dd/MM/yyyy", "yyyy/MM/dd", "ddMMyyyy").
     * Texto vazio resulta em ""; texto que não é data é devolvido como veio.
     *
     * @param data
     * @param padraoSaida
     * @return String data formatada.
     */
    public static String formatarData(String data, String padraoSaida) {
        if (data == null || data.isBlank()) {
            return "";
        }
        Date lida = lerData(data);
        return lida == null ? data : new SimpleDateFormat(padraoSaida).format(lida);
    }

    /**
     * Converte uma data e hora yyyy-MM-dd HH:mm:ss para dd/MM/yyyy HH:mm:ss.
     * Só com a data, resulta em dd/MM/yyyy; texto que não é data é devolvido como veio.
     *
     * @param dataHora
     * @return String data e hora formatadas.
     */
    public static String formatarDataHora(String dataHora) {
        if (dataHora == null || dataHora.isBlank()) {
            return "";
        }
        String texto = dataHora.trim().replace('T', ' ');
        if (texto.length() <= 10) {
            return formatarData(texto);
        }
        SimpleDateFormat entrada = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        entrada.setLenient(false);
        ParsePosition posicao = new ParsePosition(0);
        Date lida = entrada.parse(texto, posicao);
        if (lida == null) {
            return dataHora;
        }
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lida);
    }

    /**
     * Converte uma data e hora yyyy-MM-dd HH:mm:ss para dd/MM/yyyy HH:mm.
     *
     * @param dataHora
     * @return String data e hora sem os segundos.
     * @throws ParseException se o texto não for uma data e hora válida.
     */
    public static String formatarDataHoraSemSegundos(String dataHora) throws ParseException {
        SimpleDateFormat entrada = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        entrada.setLenient(false);
        Date lida = entrada.parse(dataHora.trim().replace('T', ' '));
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(lida);
    }

    /**
     * Converte uma data dd/MM/yyyy para o padrão americano yyyy-MM-dd
     * (aceito por LocalDate.parse). Data já em yyyy-MM-dd é devolvida igual.
     *
     * @param data
     * @return String data no formato yyyy-MM-dd.
     */
    public static String formatarDataPadroAmericano(String data) {
        String texto = data.trim();
        if (lerData(texto) != null) {
            return texto.substring(0, 10);
        }
        if (!dataEhValida(texto, "dd/MM/yyyy")) {
            return texto;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd/MM/yyyy").parse(texto));
        } catch (ParseException ex) {
            return texto;
        }
    }

    /**
     * Verifica se o texto é uma data existente no padrão informado
     * (ex.: 31/02/2024 não é válida).
     *
     * @param data
     * @param padrao
     * @return boolean true se a data for válida.
     */
    public static boolean dataEhValida(String data, String padrao) {
        if (data == null || data.isBlank()) {
            return false;
        }
        SimpleDateFormat formato = new SimpleDateFormat(padrao);
        formato.setLenient(false);
        ParsePosition posicao = new ParsePosition(0);
        Date lida = formato.parse(data, posicao);
        return lida != null && posicao.getIndex() == data.length();
    }

    // ---------------------------------------------------------------------
    // Retornos e configurações
    // ---------------------------------------------------------------------

    /**
     * Monta o retorno padrão {"sucesso": .., "mensagem": ..}.
     *
     * @param sucesso
     * @param mensagem
     * @return JSONObject retorno.
     */
    public static JSONObject montarRetorno(boolean sucesso, String mensagem) {
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("sucesso", sucesso);
        objRetorno.put("mensagem", mensagem);
        return objRetorno;
    }

    /**
     * Monta o retorno padrão com uma lista sob a chave informada:
     * {"sucesso": .., "mensagem": .., chave: [..]}.
     *
     * @param sucesso
     * @param mensagem
     * @param chave
     * @param lista
     * @return JSONObject retorno.
     */
    public static JSONObject montarRetorno(boolean sucesso, String mensagem, String chave, JSONArray lista) {
        JSONObject objRetorno = montarRetorno(sucesso, mensagem);
        objRetorno.put(chave, lista);
        return objRetorno;
    }

    /**
     * Lê um arquivo de propriedades da raiz do classpath (ex.: "config.properties").
     * Uma propriedade de sistema com a mesma chave (-Dchave=valor) tem
     * prioridade sobre o arquivo; as do prefixo "pdv." valem mesmo que o
     * arquivo não tenha a chave.
     *
     * @param nome nome do arquivo.
     * @return Properties propriedades lidas.
     * @throws IOException se o arquivo não existir ou não puder ser lido.
     */
    public static Properties obterProperties(String nome) throws IOException {
        Properties propriedades = new Properties();
        try (InputStream entrada = Utils.class.getResourceAsStream("/" + nome)) {
            if (entrada == null) {
                throw new FileNotFoundException("Arquivo não encontrado no classpath: " + nome);
            }
            propriedades.load(entrada);
        }
        for (String chave : System.getProperties().stringPropertyNames()) {
            if (propriedades.containsKey(chave) || chave.startsWith("pdv.")) {
                propriedades.setProperty(chave, System.getProperty(chave));
            }
        }
        return propriedades;
    }
}
