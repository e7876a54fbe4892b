package br.com.garmero.pdv.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CapturaDados {

    private ZoneId zoneId = ZoneId.of("GMT-03:00");
    /**
     * Obtém data atual do sistema.
     *
     * @return Date Data atual do sistema.
     */
    public Date obterData() {
        LocalDate localDate = LocalDate.now(zoneId);
        return Date.valueOf(localDate);
    }

    /**
     * Obtém a data de ontem.
     *
     * @return Date Data de ontem do sistema.
     */
    public Date obterDataOntem() {
        LocalDate localDate = LocalDate.now(zoneId);
        localDate = localDate.plusDays(-1);
        return Date.valueOf(localDate);
    }


    /**
     * Obtém o ano atual do sistema.
     *
     * @return String Ano atual do sistema.
     */
    public String obterAno() {
        LocalDate localDate = LocalDate.now(zoneId);
        return "" + localDate.getYear();
    }

    /**
     * Obtém o Mes atual do sistema.
     *
     * @return String Mes atual do sistema.
     */
    public String obterMes() {
        LocalDate localDate = LocalDate.now(zoneId);
        int mes = localDate.getMonthValue();
        return mes < 10 ? "0" + mes : "" + mes;
    }

    /**
     * Obtém a data no formato mes-ano (resp. MM-YYYY).
     *
     * @return String Mes e ano da data informada.
     */
    public String obterMesAnoPorData(String data) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate localDate = LocalDate.parse(data, formatter);
        int mes = localDate.getMonthValue();
        int ano = localDate.getYear();
        String mesStr = (mes < 10 ? "0" + mes : "" + mes);
        return mesStr + "-" + ano;
    }

    /**
     * Obtém a data no formato mes-ano extenso (resp. Jan 18)
     *
     * @return String Mes e ano da data informada no formato extenso.
     */
    public String obterMesAnoExtencoPorData(String data) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate localDate = LocalDate.parse(data, formatter);
        int mes = localDate.getMonthValue();
        int ano = localDate.getYear();
        String mesStr = "";
        switch (mes) {
            case 1:
                mesStr = "Jan";
                break;
            case 2:
                mesStr = "Fev";
                break;
            case 3:
                mesStr = "Mar";
                break;
            case 4:
                mesStr = "Abr";
                break;
            case 5:
                mesStr = "Mai";
                break;
            case 6:
                mesStr = "Jun";
                break;
            case 7:
                mesStr = "Jul";
                break;
            case 8:
                mesStr = "Ago";
                break;
            case 9:
                mesStr = "Set";
                break;
            case 10:
                mesStr = "Out";
                break;
            case 11:
                mesStr = "Nov";
                break;
            case 12:
                mesStr = "Dez";
                break;
        }

        return mesStr + " " + (ano + "").substring(2);
    }

    /**
     * Obtém hora atual do sistema.
     *
     * @return hora atual do sistema.
     */
    public String obterHora() {
        LocalTime localTime = LocalTime.now(zoneId);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        return localTime.format(formatter);
    }

    public long dataHoraAtualSegundos() {
        LocalDateTime localDateTime = LocalDateTime.now(zoneId);
        return localDateTime.toEpochSecond(zoneId.getRules().getOffset(localDateTime));
    }

    /**
     * Método para obter primeiro dia do ano.
     *
     * @return primeira data do ano.
     */
    public Date obterPrimeiraDataAno() {
        LocalDate localDate = LocalDate.now(zoneId);
        localDate = localDate.withMonth(1);
        localDate = localDate.withDayOfYear(1);
        return Date.valueOf(localDate);
    }

    /**
     * Método para obter primeiro dia do mês.
     *
     * @return primeira data do mês.
     */
    public Date obterPrimeiraDataMes() {
        LocalDate localDate = LocalDate.now(zoneId);
        localDate = localDate.withDayOfMonth(1);
        return Date.valueOf(localDate);
    }

    /**
     * Método para obter primeiro dia e hora do mês menos uma semana.
     *
     * @return primeira data e hora do mês menos uma semana.
     */
    public String obterPrimeiraDataHoraMesMenosUmaSemana(String dataHora) throws ParseException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.withHour(0);
        localDateTime = localDateTime.withMinute(0);
        localDateTime = localDateTime.withSecond(0);
        localDateTime = localDateTime.withDayOfMonth(1);
        localDateTime = localDateTime.plusWeeks(-1);
        return localDateTime.format(formatter);

    }


    /**
     * Método para obter primeiro dia e hora do mês.
     *
     * @return primeira data e hora do mês.
     */
    public String obterPrimeiraDataHoraMes(String dataHora) throws ParseException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.withHour(0);
        localDateTime = localDateTime.withMinute(0);
        localDateTime = localDateTime.withSecond(0);
        localDateTime = localDateTime.withDayOfMonth(1);
        return localDateTime.format(formatter);

    }

    /**
     * Método para obter primeiro dia da semana partindo de uma data/Hora dada.
     *
     * @param dataHora data/hora inicial para o calculo da semana.
     * @return primeira data/hora da semana de acordo com a data/hora dada.
     * @throws ParseException caso seja erro no parse de data.
     */
    public String obterDataHoraInicioSemana(String dataHora) throws ParseException {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.withHour(0);
        localDateTime = localDateTime.withMinute(0);
        localDateTime = localDateTime.withSecond(0);
        localDateTime = localDateTime.with(WeekFields.of(Locale.US).dayOfWeek(), 1);
        return localDateTime.format(formatter);
    }

    /**
     * Método para obter último dia da semana partindo de uma data/Hora dada.
     *
     * @param dataHora data/hora inicial para o calculo da semana.
     * @return última data/hora da semana de acordo com a data/hora dada.
     * @throws ParseException caso seja erro no parse de data.
     */
    public String obterDataHoraFimSemana(String dataHora) throws ParseException {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.withHour(23);
        localDateTime = localDateTime.withMinute(59);
        localDateTime = localDateTime.withSecond(59);
        localDateTime = localDateTime.with(WeekFields.of(Locale.US).dayOfWeek(), 7);
        return localDateTime.format(formatter);
    }

    /**
     * Método para obter à ultima data do mês atual.
     *
     * @return Última data do mês atual.
     */
    public Date obterUltimaDataMes() {
        LocalDate localDate = LocalDate.now(zoneId);
        localDate = localDate.withDayOfMonth(localDate.lengthOfMonth());
        return Date.valueOf(localDate);
    }

    /**
     * Método para obter o último dia do mês da data informada.
     *
     * @param data que será usada para calculo.
     * @return último dia do mês.
     */
    public int obterUltimoDiaMes(String data) throws ParseException {
        LocalDate localDate;
        if (data.trim().isEmpty()) {
            localDate = LocalDate.now(zoneId);
        } else {
            localDate = LocalDate.parse(data);
        }
        return localDate.lengthOfMonth();
    }

    /**
     * Método para obter à última data e hora do mês mais uma semana.
     *
     * @return última data e hora do mês mais uma semana.
     */
    public String obterUltimaDataHoraMesMaisUmaSemana(String dataHora) throws ParseException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.withHour(23);
        localDateTime = localDateTime.withMinute(59);
        localDateTime = localDateTime.withSecond(59);
        localDateTime = localDateTime.withDayOfMonth(localDateTime.toLocalDate().lengthOfMonth());
        localDateTime = localDateTime.plusWeeks(1);

        return localDateTime.format(formatter);
    }

    /**
     * Método para obter à última data e hora do mês.
     *
     * @return última data e hora do mês.
     */
    public String obterUltimaDataHoraMes(String dataHora) throws ParseException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.withHour(23);
        localDateTime = localDateTime.withMinute(59);
        localDateTime = localDateTime.withSecond(59);
        localDateTime = localDateTime.withDayOfMonth(localDateTime.toLocalDate().lengthOfMonth());

        return localDateTime.format(formatter);
    }


    /**
     * Método para incrementar uma data em anos.
     *
     * @param dataHora data/hora a ser incrementada com a quantidade de anos
     *                 informada.
     * @return data/hora incrementada em anos.
     */
    public String obterDataHoraIncrementadaAno(String dataHora, int qtdAnos) throws Exception {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            dataHora = dataHora.replace(".0", "");
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }

        localDateTime = localDateTime.plusYears(qtdAnos);
        return localDateTime.format(formatter);

    }


    /**
     * Método para incrementar uma data em meses.
     *
     * @param dataHora data/hora a ser incrementada com a quantidade de meses
     *                 informada.
     * @return data/hora incrementada em meses.
     */
    public String obterDataHoraIncrementadaMes(String dataHora, int qtdMeses) throws Exception {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            dataHora = dataHora.replace(".0", "");
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.plusMonths(qtdMeses);
        return localDateTime.format(formatter);

    }

    /**
     * Método para obter uma dataSQL incrementada com a periodicidade das próximas
     * competências.
     */
    public Date obterDataSQLIncrementadaComPeriodicidade(String dataStr, int codPeriodicidade, int incremento) throws Exception {
        // periodicidade 30 é tratada como mensal
        if (codPeriodicidade == 30) {
            return obterDataSQLIncrementadaMes(dataStr, incremento);
        } else {
            incremento = codPeriodicidade * incremento;
            LocalDate localDate = LocalDate.parse(dataStr);
            localDate = localDate.plusDays(incremento);
            return Date.valueOf(localDate);
        }
    }

    /**
     * Método para obter uma dataSQL incrementada por meses.
     */
    public Date obterDataSQLIncrementadaMes(String dataStr, int qtdMeses) throws Exception {
        LocalDate localDate = LocalDate.parse(dataStr);
        int ano = localDate.getYear();
        int mes = localDate.getMonthValue();
        int dia = localDate.getDayOfMonth();
        mes += qtdMeses;
        int anosAvancados = 0;
        while (mes > 12) {
            mes -= 12;
            anosAvancados++;
        }
        ano += anosAvancados;
        String dataStrAux = dia + "/" + mes + "/" + ano;
        if (!Utils.dataEhValida(dataStrAux, "dd/MM/yyyy")) {
            String mesAux = (mes < 10 ? "0" + mes : "" + mes);
            dia = obterUltimoDiaMes(ano + "-" + mesAux + "-01");
        }
        dataStrAux = ano + "-" + mes + "-" + dia;
        return Date.valueOf(dataStrAux);
    }

    /**
     * Método para obter, em String no formato de data SQL, o dia alvo no mês
     * seguinte ao mês informado.
     * Se o mês não possuir o dia alvo, é usado o último dia desse mês.
     */
    public String obterDataProximoMes(String diaAlvo, String mesAlvo, String anoAlvo) throws Exception {
        String dataStr = anoAlvo + "-" + mesAlvo + "-" + diaAlvo;
        if (!Utils.dataEhValida(dataStr, "yyyy-MM-dd")) {
            int diaAux = obterUltimoDiaMes(anoAlvo + "-" + mesAlvo + "-01");
            String diaStr = diaAux < 10 ? "0" + diaAux : "" + diaAux;
            dataStr = anoAlvo + "-" + mesAlvo + "-" + diaStr;
        }
        LocalDate localDate = LocalDate.parse(dataStr);
        int ano = localDate.getYear();
        int mes = localDate.getMonthValue();
        int dia = localDate.getDayOfMonth();


        mes = mes + 1;
        int anosAvancados = 0;
        while (mes > 12) {
            mes -= 12;
            anosAvancados++;
        }

        ano += anosAvancados;
        String mesStr = mes < 10 ? "0" + mes : "" + mes;
        dataStr = ano + "-" + mesStr + "-" + diaAlvo;
        if (!Utils.dataEhValida(dataStr, "yyyy-MM-dd")) {
            dia = obterUltimoDiaMes(ano + "-" + mesStr + "-01");
            String diaStr = dia < 10 ? "0" + dia : "" + dia;
            dataStr = ano + "-" + mesStr + "-" + diaStr;
        }
        return Date.valueOf(dataStr).toString();
    }

    /**
     * Método para incrementar uma data em dias.
     */
    public Date obterDataSQLIncrementadaDia(String dataSQL, int qtdDias) {
        LocalDate localDate = LocalDate.parse(dataSQL);
        localDate = localDate.plusDays(qtdDias);
        return Date.valueOf(localDate);
    }

    public String obterDataHoraIncrementadaSegundos(String data, int segundosIncrementados) throws ParseException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (data.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            data = data.replace(".0", "");
            localDateTime = LocalDateTime.parse(data, formatter);
        }

        localDateTime = localDateTime.plusSeconds(segundosIncrementados);
        return localDateTime.format(formatter);
    }

    /**
     * Método para diminuir uma data atual em 61 dias
     *
     * @return data diminuída em 61 dias.
     */
    public Date obterDataMenos60Dias() {
        LocalDate localDate = LocalDate.now(zoneId);
        localDate = localDate.plusDays(-61);
        return Date.valueOf(localDate);
    }

    /**
     * Método para diminuir uma data atual em 15 dias
     *
     * @return data diminuída em 15 dias.
     */
    public Date obterDataMenos15Dias() {
        LocalDate localDate = LocalDate.now(zoneId);
        localDate = localDate.plusDays(-15);
        return Date.valueOf(localDate);
    }


    /**
     * Método para diminuir uma data atual em X Meses
     *
     * @return data diminuída em X meses.
     */
    public Date obterDataMenosXMeses(int meses) {
        LocalDate localDate = LocalDate.now(zoneId);
        localDate = localDate.plusMonths(meses * -1);
        return Date.valueOf(localDate);
    }

    /**
     * Método que diminui a quantidade informada de meses de uma data dada.
     *
     * @param dataSQL   data a ser decrementada.
     * @param qtdMeses quantidade de meses a serem decrementados.
     * @return data com meses decrementados.
     */
    public Date obterDataSQLDecrementadaMeses(String dataSQL, int qtdMeses) {
        LocalDate localDate = LocalDate.parse(dataSQL);
        localDate = localDate.plusMonths(qtdMeses * -1);
        return Date.valueOf(localDate);
    }

    /**
     * Método que diminui a quantidade informada de horas de uma data dada.
     * @param dataHora data a ser decrementada.
     * @param qtdHoras quantidade de horas a serem decrementadas
     * @return data com horas decrementados.
     */
    public String obterDataHoraDecrementadaHoras(String dataHora, int qtdHoras) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if(dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        }else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        localDateTime = localDateTime.plusHours(qtdHoras * -1);
        return localDateTime.format(formatter);
    }

    /**
     * Método para obter a quantidade de dias entre duas datas.
     *
     * @param dataInicialStr data inicial menor para calculo.
     * @param dataFinalStr   data final maior.
     * @return quantidade de dias entre as duas datas informadas
     */
    public int obterDiasEntreDatas(String dataInicialStr, String dataFinalStr) {

        String dataInicialStrVet[] = dataInicialStr.split("-");
        String dataFinalStrVet[] = dataFinalStr.split("-");

        int anoInicial = Integer.parseInt(dataInicialStrVet[0]);
        int mesInicial = Integer.parseInt(dataInicialStrVet[1]);
        int diaInicial = Integer.parseInt(dataInicialStrVet[2]);

        int anoFinal = Integer.parseInt(dataFinalStrVet[0]);
        int mesFinal = Integer.parseInt(dataFinalStrVet[1]);
        int diaFinal = Integer.parseInt(dataFinalStrVet[2]);
        DateTime dataInicial = new DateTime(anoInicial, mesInicial, diaInicial, 1, 0);
        DateTime dataFinal = new DateTime(anoFinal, mesFinal, diaFinal, 1, 0);
        return Days.daysBetween(dataInicial, dataFinal).getDays();
    }

    /**
     * Método para obter a quantidade de dias uteis entre duas datas.
     *
     * @param dataInicialStr data inicial menor para calculo.
     * @param dataFinalStr   data final maior.
     * @return quantidade de dias entre as duas datas informadas
     */
    public int obterDiasUteisEntreDatas(String dataInicialStr, String dataFinalStr) {
        String dataInicialStrVet[] = dataInicialStr.split("-");
        String dataFinalStrVet[] = dataFinalStr.split("-");

        int anoInicial = Integer.parseInt(dataInicialStrVet[0]);
        int mesInicial = Integer.parseInt(dataInicialStrVet[1]);
        int diaInicial = Integer.parseInt(dataInicialStrVet[2]);

        int anoFinal = Integer.parseInt(dataFinalStrVet[0]);
        int mesFinal = Integer.parseInt(dataFinalStrVet[1]);
        int diaFinal = Integer.parseInt(dataFinalStrVet[2]);

        DateTime dataInicial = new DateTime(anoInicial, mesInicial, diaInicial, 1, 0);
        DateTime dataFinal = new DateTime(anoFinal, mesFinal, diaFinal, 1, 0);

        //verificando primeira data inicial que seja util.
        while (!dataEhUtil(dataInicial)) {
            dataInicial = dataInicial.plusDays(1);
        }

        int diasUteis = 0;
        while (!dataInicial.isEqual(dataFinal) && !dataInicial.isAfter(dataFinal)) {
            if (dataEhUtil(dataInicial)) {
                diasUteis++;
            }
            dataInicial = dataInicial.plusDays(1);
        }
        return diasUteis;
    }

    /**
     * Método para obter a quantidade de horas entre duas dataHora.
     *
     * @param dataHoraInicialStr data inicial menor para calculo.
     * @param dataHoraFinalStr   data final maior.
     * @return quantidade de horas entre as duas datas informadas
     */
    public BigDecimal obterHorasEntreDatas(String dataHoraInicialStr, String dataHoraFinalStr) {

        BigDecimal diferencaEmSegundos = obterSegundosEntreDatas(dataHoraInicialStr, dataHoraFinalStr);

        return diferencaEmSegundos.divide(BigDecimal.valueOf(3600), 2, RoundingMode.HALF_DOWN);
    }

    /**
     * Método para obter a quantidade de minutos entre duas dataHora.
     *
     * @param dataHoraInicialStr data inicial menor para calculo.
     * @param dataHoraFinalStr   data final maior.
     * @return quantidade de minutos entre as duas datas informadas
     */
    public BigDecimal obterMinutosEntreDatas(String dataHoraInicialStr, String dataHoraFinalStr) {

        BigDecimal diferencaEmSegundos = obterSegundosEntreDatas(dataHoraInicialStr, dataHoraFinalStr);
        return diferencaEmSegundos.divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_DOWN);
    }

    /**
     * Método para obter a quantidade de segundos entre duas dataHora.
     *
     * @param dataHoraInicialStr data inicial menor para calculo.
     * @param dataHoraFinalStr   data final maior.
     * @return quantidade de segundos entre as duas datas informadas
     */
    public BigDecimal obterSegundosEntreDatas(String dataHoraInicialStr, String dataHoraFinalStr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dt1 = LocalDateTime.parse(dataHoraInicialStr, formatter);
        LocalDateTime dt2 = LocalDateTime.parse(dataHoraFinalStr, formatter);
        long diferenca = Duration.between(dt1, dt2).getSeconds();
        return new BigDecimal(diferenca);
    }

    /**
     * Método para comparar uma data amais velha/nova.
     *
     * @param primeiraDataStr  primeira data a ser comparada
     * @param segundaDataStr   segundnda data a ser comparada.
     * @return 0-Se as datas forem iguais, -1 Se primeira data for menor
     * que a segunda e 01 caso contrário.
     */
    public int compararDatas(String primeiraDataStr, String segundaDataStr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate primeiraData = LocalDate.parse(primeiraDataStr, formatter);
        LocalDate segundaData = LocalDate.parse(segundaDataStr, formatter);
        int resultadoComparacao = 0;
        if (primeiraData.isBefore(segundaData)) { //primeira data é menor que a segunda? ENTÃO
            resultadoComparacao = -1;
        } else if (primeiraData.isAfter(segundaData)) {
            resultadoComparacao = 1;
        }
        return resultadoComparacao;

    }

    /**
     * Método para comparar uma data se a primeira é anterior à segunda.
     *
     * @param primeiraDataHoraStr  primeira data a ser comparada
     * @param segundaDataHoraStr   segundnda data a ser comparada.
     * @return verdadeiro para primeira data antes da segunda e falso para contrário.
     */
    public boolean primeiraDataHoraAntes(String primeiraDataHoraStr, String segundaDataHoraStr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime primeiraDataHora = LocalDateTime.parse(primeiraDataHoraStr, formatter);
        LocalDateTime segundaDataHora = LocalDateTime.parse(segundaDataHoraStr, formatter);
        return primeiraDataHora.isBefore(segundaDataHora);
    }

    /**
     * Método para comparar uma hora se a primeira é anterior à segunda.
     *
     * @param primeiraHoraStr primeira hora a ser comparada
     * @param segundaHoraStr  segunda hora a ser comparada.
     * @return verdadeiro para primeira hora antes da segunda e falso para contrário.
     */
    public boolean primeiraHoraAntes(String primeiraHoraStr, String segundaHoraStr) {
        String dataAtual = obterData().toString();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        LocalDateTime primeiraHora = LocalDateTime.parse(dataAtual + " " + primeiraHoraStr, formatter);
        LocalDateTime segundaHora = LocalDateTime.parse(dataAtual + " " + segundaHoraStr, formatter);
        return primeiraHora.isBefore(segundaHora);
    }

    /**
     * Método que verifica se as datas informadas ocorreram em um mesmo dia.
     *
     * @return verdadeiro para data estando no mesmo dia, falso para contrário.
     */
    public boolean datasNoMesmoDia(String dataAbertura, String data) throws ParseException {
        String dataAux = extrairData(data);
        return dataAbertura.equalsIgnoreCase(dataAux);
    }

    /**
     * Método utilitário para verificar se data é util.
     *
     * @return se a data for útil.
     */
    public boolean dataEhUtil(DateTime data) {
        int diaSemana = data.getDayOfWeek();
        return diaSemana != 6 && diaSemana != 7;
    }


    public LocalDateTime converterDataHoraStringParaLocalDateTime(String dataHora) throws ParseException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime;
        if (dataHora.trim().isEmpty()) {
            localDateTime = LocalDateTime.now(zoneId);
        } else {
            localDateTime = LocalDateTime.parse(dataHora, formatter);
        }
        return localDateTime;
    }

    public LocalTime converterHorarioStringParaLocalTime(String horario) throws ParseException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalTime localTime;
        if (horario.trim().isEmpty()) {
            localTime = LocalTime.now(zoneId);
        } else {
            localTime = LocalTime.parse(horario, formatter);
        }
        return localTime;
    }


    /**
     * Convesor de Date java para uma data no formato somente data (yyyy-MM-dd).
     *
     * @param dataJava a ser transformada.
     * @return data no formato string (yyyy-MM-dd).
     */
    public String converterDataJavaParaDataString(java.util.Date dataJava) {
        SimpleDateFormat SDF_DATA_SIMPLES = new SimpleDateFormat("yyyy-MM-dd");
        return SDF_DATA_SIMPLES.format(dataJava);
    }


    /**
     * Convesor de Date java para uma data no formato data mais hora.
     *
     * @param dataJava a ser transformada.
     * @return data no formato string (yyyy-MM-dd HH:mm:ss).
     */
    public String converterDataJavaParaDataHoraString(java.util.Date dataJava) {
        SimpleDateFormat SDF_DATA_HORA_SIMPLES = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return SDF_DATA_HORA_SIMPLES.format(dataJava);
    }

    /**
     * Método utilitário para converter uma string que tenha data mais hora para somente data.
     *
     * @param data a ser convertida.
     * @return data no formato data (yyyy-MM-dd).
     * @throws ParseException em caso de erro no método.
     */
    public String extrairData(String data) throws ParseException {
        SimpleDateFormat SDF_DATA_SIMPLES = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat SDF_DATA_HORA_SIMPLES = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return SDF_DATA_SIMPLES.format(SDF_DATA_HORA_SIMPLES.parse(data));
    }
}
