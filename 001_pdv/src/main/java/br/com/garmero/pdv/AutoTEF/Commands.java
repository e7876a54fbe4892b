/*
 * Starts and stops the external AutoTEF.Service.exe on Windows through cmd and Runtime.exec. The
 * last started Process is kept in the static field pro. finalizarServer relies on pro, so it needs
 * an earlier successful startServerWinCMD; otherwise pro is null and the call fails.
 * finalizarAntesDeIniciarServer kills any running instance by image name without touching pro.
 */
package br.com.garmero.pdv.AutoTEF;

import br.com.garmero.pdv.utils.RepositorioArquivos;

import java.io.IOException;
import java.util.Arrays;

public class Commands {

    private final static Runtime run = Runtime.getRuntime();
    private static Process pro;

    public static Process startServerWinCMD(String path) {
        try {
            String[] cmds = {
                    "cmd /c start /b ",
                    "cd "+path,
                    "AutoTEF.Service.exe"
            };

            // The joined string is "cmd /c start /b & cd <path>& AutoTEF.Service.exe". cmd
            // therefore changes directory before launching the executable.
            String cmd = String.join("& ", cmds);
            pro = run.exec(cmd);

        } catch (Exception ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
        // When exec fails, this returns whatever pro held before, which may be null.
        return pro;
    }

    public static Runtime getRun() {
        return run;
    }

    public static Process getPro() {
        return pro;
    }

    public static void finalizarServer() throws IOException, InterruptedException {
        taskkill();
        run.runFinalization();
        run.gc();
        // waitFor blocks until the forcibly destroyed process has actually ended.
        pro.destroyForcibly().waitFor();
        pro.destroy();
        System.out.println("pro.isAlive(): " + pro.isAlive());

    }

    public void finalizarAntesDeIniciarServer() throws IOException, InterruptedException {
        taskkill();
        run.runFinalization();
        run.gc();
    }

    // Encerra o AutoTEF.Service.exe; sem taskkill (fora do Windows) o erro é gravado, como em startServerWinCMD.
    private static void taskkill() {
        try {
            run.exec("taskkill /f /im AutoTEF.Service.exe");
        } catch (IOException ex) {
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

}
