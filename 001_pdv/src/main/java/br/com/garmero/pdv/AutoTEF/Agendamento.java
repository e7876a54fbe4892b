/*
 * Schedules a daily job for 04:01 local time on a single-thread scheduler. Each run first restarts
 * the pinpad through StartPinpad, then pulls the services list from ComunicacaoGarmero and saves
 * it with RepositorioArquivos. The failure counter and the user-facing message are static, so
 * every instance shares them. cancelarAgendamento stops the scheduler that iniciarAgendamento
 * created.
 */
package br.com.garmero.pdv.AutoTEF;

import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Agendamento {

    private ScheduledExecutorService scheduler;

    public void iniciarAgendamento() { 
        scheduler = Executors.newScheduledThreadPool(1);

        Calendar now = Calendar.getInstance();
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.set(Calendar.HOUR_OF_DAY, 04);  // Hora desejada (04:01)
        scheduledTime.set(Calendar.MINUTE, 01);
        scheduledTime.set(Calendar.SECOND, 00);
        scheduledTime.set(Calendar.MILLISECOND, 0);

        // If 04:01 has already passed today, the first run moves to tomorrow. For example, at
        // 10:00 the delay becomes 18h01m, which lands on the next day's 04:01.
        if (now.after(scheduledTime)) {
            scheduledTime.add(Calendar.DATE, 1);
        }

        long delay = scheduledTime.getTimeInMillis() - now.getTimeInMillis();

        // Agendar a tarefa para repetir a cada dia
        scheduler.scheduleAtFixedRate(this::executarTarefa, delay, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
        System.out.println("agendado");

    }

    public void cancelarAgendamento() {
        // The null check covers the case where iniciarAgendamento was never called. With the
        // default executor policy, shutdown stops further periodic runs.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            System.out.println("agendamento cancelado");
        }

    }

    public void executarTarefa() {
        StartPinpad sp = new StartPinpad();
        sp.iniciarPinpadTEF();

        System.out.println("Tarefa agendada executada.");
        sincronizarServicos();
    }

    /**
     * Counts consecutive unsuccessful replies across all instances. It is reset on success and
     * after the fifth failure.
     */
    private static int auxCont = 0;
    private static String menssagemSincronizarServicos = "";

    public boolean sincronizarServicos() {
        try {
            String retornoComNuv = new ComunicacaoGarmero().getServicos();
            System.out.println("retornoComNuv: " + retornoComNuv);
            JSONObject objRet = new JSONObject(retornoComNuv);
            // A missing "sucesso" key throws, so the catch block handles it. That path logs and
            // emails the error, returns false and leaves auxCont unchanged.
            if (objRet.getBoolean("sucesso")) {
                auxCont = 0;
                return new RepositorioArquivos().salvarServicos(objRet);
            } else {
                auxCont++;
                // On the fifth straight failure the message is stored and the count restarts. A
                // later success does not clear the message.
                if (auxCont >= 5) {
                    menssagemSincronizarServicos = "Não foi possível sincronizar os Serviços \n" + objRet.getString("mensagem");
                    auxCont = 0;
                }
            }
            return false;
        } catch (Exception ex) {
            new RepositorioArquivos().gravaErroEEnviaEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
            return false;
        }

    }

    public static String getMenssagemSincronizarServicos() {
        return menssagemSincronizarServicos;
    }

}
