package br.com.garmero.pdv.AutoTEF;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** A sincronização diária dos serviços (04:01): agendada uma vez, e cada execução não agenda outra. */
public class AgendamentoTest {

    /** Threads (não daemon) à espera de uma tarefa agendada: cada uma segura a JVM aberta. */
    public static long agendamentosAtivos() {
        // Counts live non-daemon threads whose stack passes through DelayedWorkQueue, meaning
        // threads parked waiting for a scheduled task; each waiting thread counts once.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> t.getKey().isAlive() && !t.getKey().isDaemon())
                .filter(t -> Stream.of(t.getValue()).anyMatch(f -> f.getClassName().contains("DelayedWorkQueue")))
                .count();
    }

    @Test
    void aExecucaoDas0401NaoAgendaOutra() throws Exception {
        FxToolkit.registerPrimaryStage(); // a tarefa usa a thread do JavaFX (StartPinpad)
        Agendamento agendamento = new Agendamento();
        agendamento.iniciarAgendamento();
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> agendamentosAtivos() == 1);

        agendamento.executarTarefa(); // o que o agendamento roda às 04:01
        // A fixed pause rather than a wait, so a second scheduling started by the run has time to
        // show up and break the count of 1.
        Thread.sleep(1000);
        assertEquals(1, agendamentosAtivos());

        agendamento.cancelarAgendamento();
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> agendamentosAtivos() == 0);
    }
}
