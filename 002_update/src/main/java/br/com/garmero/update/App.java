/*
 * Updates the Garmero PDV or AUTO desktop program, or its dev variant, chosen by which of four
 * folders the working directory is. It shows an undecorated progress window, then downloads that
 * program's jar on a background thread into a ".tmp" file beside the target jar. The download is
 * checked against the advertised length and moved over the old jar. A chain of JavaFX pauses then
 * updates the status text, starts the new jar with "java -jar" and closes the window. Any failure
 * goes to mostrarFalhaEFechar, which shows a modal error and exits.
 */
package br.com.garmero.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class App extends Application {

    /**
     * Icon file name under the assets folder. start writes it from the detected install and
     * defineIconDesktop reads it, so it stays null until start has matched a directory.
     */
    private static String logo;

    /**
     * Remote jar URL: the base comes from the system property update.servidor (update.servidor_dev
     * for the dev pair) when set, else from the built-in default, and a fixed
     * "/Program/Program.jar" path is appended. The dev URLs fetch the same file names as
     * production, only from the other base.
     */
    private static final String urlDoArquivoGarmeroPDV = System.getProperty("update.servidor", "https://downloads.example") + "/GarmeroPDV/GarmeroPDV.jar";
    private static final String urlDoArquivoGarmeroAUTO = System.getProperty("update.servidor", "https://downloads.example") + "/GarmeroAUTO/GarmeroAUTO.jar";
    private static final String urlDoArquivoGarmeroPDV_dev = System.getProperty("update.servidor_dev", "https://downloads-staging.example") + "/GarmeroPDV/GarmeroPDV.jar";
    private static final String urlDoArquivoGarmeroAUTO_dev = System.getProperty("update.servidor_dev", "https://downloads-staging.example") + "/GarmeroAUTO/GarmeroAUTO.jar";

    /**
     * Target jar paths begin with the platform separator, so they are rooted but carry no drive;
     * on Windows "\GarmeroPDV\GarmeroPDV.jar" resolves against the root of the current drive, the
     * same folder start requires the updater to run in.
     */
    private static final String caminhoDoArquivoLocalGarmeroPDV = System.getProperty("file.separator") + "GarmeroPDV"
            + System.getProperty("file.separator") + "GarmeroPDV.jar";
    private static final String caminhoDoArquivoLocalGarmeroAUTO = System.getProperty("file.separator") + "GarmeroAUTO"
            + System.getProperty("file.separator") + "GarmeroAUTO.jar";

    /**
     * Dev installs use their own folder and a "_dev" jar name, e.g.
     * "\GarmeroPDV_dev\GarmeroPDV_dev.jar", while the remote dev URLs keep the production file
     * names.
     */
    private static final String caminhoDoArquivoLocalGarmeroPDV_dev = System.getProperty("file.separator") + "GarmeroPDV_dev"
            + System.getProperty("file.separator") + "GarmeroPDV_dev.jar";
    private static final String caminhoDoArquivoLocalGarmeroAUTO_dev = System.getProperty("file.separator") + "GarmeroAUTO_dev"
            + System.getProperty("file.separator") + "GarmeroAUTO_dev.jar";

    // Stop
    private static final String CSS_BUTTOM_CANCEL = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: red; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";

    // Rejeitar
    private static final String CSS_BUTTOM_NO = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: white; -fx-text-fill: #3bafad; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";

    /**
     * OK and YES share the teal-filled style; showAlert applies these four styles through
     * applyButtonStyle.
     */
    private static final String CSS_BUTTOM_OK = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";

    private static final String CSS_BUTTOM_YES = "-fx-border-radius: 8; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 5, 0, 0, 1); -fx-background-color: #3bafad; -fx-text-fill: white; -fx-background-radius: 5; -fx-font-size: 12; -fx-font-weight: bold;";

    /**
     * Runs on the JavaFX Application Thread after launch. It classifies the working directory,
     * builds and shows the window, then hands the download to a new thread so the progress bar can
     * repaint while bytes arrive.
     */
    @Override
    public void start(Stage primaryStage) {
        String aplicativo = "AUTO";
        // Absolute working directory, e.g. "C:\GarmeroPDV".
        String diretorioAtual = Paths.get("").toAbsolutePath().toString();
        // First two characters of user.dir; for "C:\GarmeroPDV" that is the drive "C:", which is
        // joined with the separator and a folder name to form each accepted directory.
        String rootDirectory = System.getProperty("user.dir").substring(0, 2);

        // Matching ignores case, so "c:\garmeropdv" equals "C:\GarmeroPDV", but it must be the
        // folder itself: a subfolder such as "C:\GarmeroPDV\bin" falls to the error branch.
        if (diretorioAtual.equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroAUTO")) {
            System.out.println("Esta na pasta do GarmeroAUTO");
            aplicativo = "AUTO";
            logo = "garmero_auto_update.png";
        } else if (diretorioAtual
                .equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroAUTO_dev")) {
            System.out.println("Esta na pasta do GarmeroAUTO_dev");
            aplicativo = "AUTO dev";
            logo = "garmero_auto_update.png";
        } else if (diretorioAtual.equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroPDV")) {
            System.out.println("Esta na pasta do GarmeroPDV");
            aplicativo = "PDV";
            logo = "garmero_pdv_update.png";
        } else if (diretorioAtual
                .equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroPDV_dev")) {
            System.out.println("Esta na pasta do GarmeroPDV_dev");
            aplicativo = "PDV dev";
            logo = "garmero_pdv_update.png";
        } else {
            // showAlert blocks until OK is pressed; Platform.exit and return then stop the window
            // from being built and any download from starting.
            System.err.println("Não esta no diretório correto, diretório atual: " + diretorioAtual);
            showAlert(Alert.AlertType.ERROR, "Ocorreu um erro!",
                    "Arquivo de atualização não esta no diretório correto. Diretórios aceitos: "
                            + rootDirectory + System.getProperty("file.separator")
                            + "GarmeroAUTO"
                            + System.getProperty("file.separator")
                            + " ou "
                            + rootDirectory + System.getProperty("file.separator")
                            + "GarmeroPDV"
                            + System.getProperty("file.separator")
                            + "\nDiretório Atual: " + diretorioAtual);
            Platform.exit();
            return;
        }

        // The header image is the same logo for every program; only the window icon set later
        // depends on the detected program.
        URL url = Main.class.getResource("/br/com/garmero/update/assets/logo_garmero.png"); // Define imagem.
        Image imagemTitulo = new Image(url.toString());
        ImageView imageView = new ImageView(imagemTitulo);

        // Scales the logo to 220 px wide, with the height following the aspect ratio.
        imageView.setFitWidth(220);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);

        Label rodapeLabel = new Label("Copyright by Acme Software.\nTodos os Direitos Reservados.");
        rodapeLabel.setStyle("-fx-font-size: 12; -fx-text-alignment: center;");

        // The bar starts at zero and is moved only by the download loop through Platform.runLater.
        ProgressBar progressBar = new ProgressBar();
        Label progressLabel = new Label();
        Label titleLabel = new Label("Atualizando Aplicação Garmero " + aplicativo);
        titleLabel.setStyle(" -fx-font-weight: bold; -fx-font-size: 16; -fx-text-alignment: center;");
        progressLabel.setStyle("-fx-text-fill: #3bafad; -fx-font-weight: bold; -fx-font-size: 12; -fx-text-alignment: center;");

        progressBar.setProgress(0);

        VBox vbox = new VBox(imageView, titleLabel, progressBar, progressLabel, rodapeLabel);
        vbox.setAlignment(Pos.CENTER);
        vbox.setSpacing(20);
        vbox.setPadding(new Insets(15));
        vbox.setStyle("-fx-border-color: #3bafad; -fx-border-width: 1;");

        progressBar.setPrefWidth(300);
        progressBar.setPrefHeight(40);

        // initStyle must be called before the stage is first shown, which is why it comes before
        // show.
        Scene scene = new Scene(vbox, 380, 320);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setScene(scene);
        primaryStage.centerOnScreen();

        // Recentres on the primary screen's full bounds and lifts the window 25 px: on a 1920 by
        // 1080 screen a 380 by 320 stage gets X = (1920 - 380) / 2 = 770 and Y = (1080 - 320) / 2
        // - 25 = 355.
        primaryStage.setOnShown(event -> {
            primaryStage.setX((Screen.getPrimary().getBounds().getWidth() - primaryStage.getWidth()) / 2);
            primaryStage.setY(((Screen.getPrimary().getBounds().getHeight() - primaryStage.getHeight()) / 2) - 25);
        });

        primaryStage.show();
        // Relies on logo, which the directory check above has just set.
        defineIconDesktop(primaryStage);

        // Repeats the directory tests to pick the update method. That method does its network and
        // file work on this thread and posts every UI change back with Platform.runLater.
        new Thread(() -> {
            if (diretorioAtual.equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroAUTO")) {
                updateGarmeroAUTO(progressBar, progressLabel, primaryStage);
            } else if (diretorioAtual
                    .equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroAUTO_dev")) {
                updateGarmeroAUTO_dev(progressBar, progressLabel, primaryStage);
            } else if (diretorioAtual.equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroPDV")) {
                updateGarmeroPDV(progressBar, progressLabel, primaryStage);
            } else if (diretorioAtual
                    .equalsIgnoreCase(rootDirectory + System.getProperty("file.separator") + "GarmeroPDV_dev")) {
                updateGarmeroPDV_dev(progressBar, progressLabel, primaryStage);
            } else {
                Platform.exit();
                System.exit(0);
            }
        }).start();
    }

    /**
     * Downloads the PDV jar and swaps it in. Bytes stream in 1 KB chunks to the ".tmp" file, so
     * the old jar is untouched until the whole body has arrived. Any exception, from the
     * connection to the move, is reported by mostrarFalhaEFechar, which ends the program. On
     * success the FX timeline chain takes over and this thread ends.
     */
    public void updateGarmeroPDV(ProgressBar progressBar, Label progressLabel, Stage primaryStage) {
        try {
            URL url = new URL(urlDoArquivoGarmeroPDV);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // Reading a header makes the connection; getContentLengthLong returns -1 when the
            // server sends no length.
            long fileSize = httpConnection.getContentLengthLong();
            // Both streams are closed by try-with-resources on every path, including when the
            // length check below throws.
            try (InputStream in = httpConnection.getInputStream();
                    OutputStream out = Files.newOutputStream(Path.of(caminhoDoArquivoLocalGarmeroPDV + ".tmp"))) {

                byte[] buffer = new byte[1024];
                long totalBytesRead = 0;
                long fileSizeInKB = fileSize / 1024;

                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Integer percent: 2,621,440 of 5,242,880 bytes gives 262,144,000 / 5,242,880
                    // = 50. The multiply is done in long, so it does not overflow int on large
                    // files.
                    int percentCompleted = (int) (totalBytesRead * 100 / fileSize);

                    // With those numbers the label reads "2.50/5.00 MB". These locals are new on
                    // each pass and so effectively final, which lets the runLater lambda capture
                    // them.
                    double fileSizeInMB = fileSize / (1024.0 * 1024.0); // Convertendo para MB e formatando com duas casas decimais
                    double totalBytesReadInMB = totalBytesRead / (1024.0 * 1024.0); // Convertendo para MB e formatando com duas casas decimais

                    // One runnable is queued per chunk and the FX thread runs them in order, so
                    // the bar never shows an older value after a newer one.
                    Platform.runLater(() -> {
                        progressBar.setProgress(percentCompleted / 100.0);
                        progressLabel.setText(String.format("%.2f/%.2f MB", totalBytesReadInMB, fileSizeInMB) + "\n\nBaixando arquivo... " + percentCompleted + "% completado.\n");
                    });
                }
                // Runs only when the server gave a length; with no header any size is accepted. A
                // short body throws here, the inner catch reports it and the move is skipped, so
                // the existing jar is kept.
                if (fileSize > 0 && totalBytesRead != fileSize) {
                    throw new IOException("Download incompleto: " + totalBytesRead + " de " + fileSize + " bytes.");
                }
                // Closes the temp file before the move so all bytes are flushed and the file is
                // released; the later close by try-with-resources then has no effect.
                out.close();
                // REPLACE_EXISTING lets the move overwrite the current jar; without it the move
                // fails whenever a previous install exists.
                Files.move(Path.of(caminhoDoArquivoLocalGarmeroPDV + ".tmp"), Path.of(caminhoDoArquivoLocalGarmeroPDV),
                        StandardCopyOption.REPLACE_EXISTING);

                // The rest are timed text changes on the FX thread: "Download concluído!", 1 s
                // later the install message, 2 s later "Instalação concluída!", 2 s later the
                // launch. The jar is already in place, so the pauses only pace the messages.
                Platform.runLater(() -> {
                    progressLabel.setText("Download concluído!");
                    PauseTransition pause = new PauseTransition(Duration.seconds(1));
                    pause.setOnFinished(event -> {
                        progressLabel.setText("Iniciando Instalação...");
                        PauseTransition pause4 = new PauseTransition(Duration.seconds(2));
                        pause4.setOnFinished(event4 -> {
                            progressLabel.setText("Instalação concluída!");
                            PauseTransition pause2 = new PauseTransition(Duration.seconds(2));
                            pause2.setOnFinished(event2 -> {
                                progressLabel.setText("Aguarde, iniciando Garmero PDV!");
                                // The launch runs on its own thread. ProcessBuilder starts a
                                // separate "java -jar" process that inherits this process's
                                // working directory. The window closes 1.5 s later; closing the
                                // last stage ends the JavaFX runtime, not the started process.
                                new Thread(() -> {
                                    try {
                                        ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar",
                                                caminhoDoArquivoLocalGarmeroPDV);
                                        processBuilder.start();
                                        PauseTransition pause3 = new PauseTransition(Duration.millis(1500));
                                        pause3.setOnFinished(event3 -> {

                                            primaryStage.close();
                                        });
                                        pause3.play();

                                    } catch (IOException e) {
                                        // A launch failure is only printed to standard error, with
                                        // no alert shown.
                                        e.printStackTrace();
                                    }

                                }).start();
                            });
                            pause2.play();
                        });
                        pause4.play();
                    });
                    pause.play();
                });

            } catch (Exception e) {
                // Read, write, length-check and move failures land here after the streams are
                // closed.
                e.printStackTrace();
                mostrarFalhaEFechar(e);
            }
        } catch (Exception e) {
            // Catches failures before the streams open, such as a malformed URL from new URL or an
            // error opening the connection.
            e.printStackTrace();
            mostrarFalhaEFechar(e);
        }
    }

    /**
     * Can be called from any thread. It queues the alert on the FX thread, where showAlert blocks
     * until OK, and only then calls Platform.exit, so the user sees the message before the program
     * ends.
     */
    private static void mostrarFalhaEFechar(Exception e) {
        Platform.runLater(() -> {
            showAlert(Alert.AlertType.ERROR, "Ocorreu um erro!",
                    "Não foi possível concluir a atualização: " + e.getMessage());
            Platform.exit();
        });
    }

    /**
     * Same flow as updateGarmeroPDV, but it reads from the dev base and writes to the _dev folder
     * and jar name; the launch message also names the dev program.
     */
    public void updateGarmeroPDV_dev(ProgressBar progressBar, Label progressLabel, Stage primaryStage) {
        try {
            URL url = new URL(urlDoArquivoGarmeroPDV_dev);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            long fileSize = httpConnection.getContentLengthLong();
            try (InputStream in = httpConnection.getInputStream();
                    OutputStream out = Files.newOutputStream(Path.of(caminhoDoArquivoLocalGarmeroPDV_dev + ".tmp"))) {

                byte[] buffer = new byte[1024];
                long totalBytesRead = 0;
                long fileSizeInKB = fileSize / 1024;

                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // E.g. 1,048,576 of 4,194,304 bytes gives 104,857,600 / 4,194,304 = 25, so the
                    // bar is set to 0.25.
                    int percentCompleted = (int) (totalBytesRead * 100 / fileSize);

                    double fileSizeInMB = fileSize / (1024.0 * 1024.0); // Convertendo para MB e formatando com duas
                                                                        // casas decimais
                    double totalBytesReadInMB = totalBytesRead / (1024.0 * 1024.0); // Convertendo para MB e formatando
                                                                                    // com duas casas decimais

                    Platform.runLater(() -> {
                        progressBar.setProgress(percentCompleted / 100.0);
                        progressLabel.setText(String.format("%.2f/%.2f MB", totalBytesReadInMB, fileSizeInMB)
                                + "\n\nBaixando arquivo... " + percentCompleted + "% completado.\n");
                    });
                }

                // As in the PDV updater: a length mismatch throws before the move, leaving the
                // existing dev jar in place.
                if (fileSize > 0 && totalBytesRead != fileSize) {
                    throw new IOException("Download incompleto: " + totalBytesRead + " de " + fileSize + " bytes.");
                }
                out.close();
                // Overwrites "GarmeroPDV_dev.jar" only after the full body has been written and
                // closed.
                Files.move(Path.of(caminhoDoArquivoLocalGarmeroPDV_dev + ".tmp"), Path.of(caminhoDoArquivoLocalGarmeroPDV_dev),
                        StandardCopyOption.REPLACE_EXISTING);

                Platform.runLater(() -> {
                    progressLabel.setText("Download concluído!");
                    PauseTransition pause = new PauseTransition(Duration.seconds(1));
                    pause.setOnFinished(event -> {
                        progressLabel.setText("Iniciando Instalação...");
                        PauseTransition pause4 = new PauseTransition(Duration.seconds(2));
                        pause4.setOnFinished(event4 -> {
                            progressLabel.setText("Instalação concluída!");
                            PauseTransition pause2 = new PauseTransition(Duration.seconds(2));
                            pause2.setOnFinished(event2 -> {
                                progressLabel.setText("Aguarde, iniciando Garmero PDV dev!");
                                new Thread(() -> {
                                    try {
                                        // Starts the dev jar, not the production one, so both
                                        // installs can be updated and run side by side.
                                        ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar",
                                                caminhoDoArquivoLocalGarmeroPDV_dev);
                                        processBuilder.start();
                                        PauseTransition pause3 = new PauseTransition(Duration.millis(1500));
                                        pause3.setOnFinished(event3 -> {

                                            primaryStage.close();
                                        });
                                        pause3.play();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }).start();
                            });
                            pause2.play();
                        });
                        pause4.play();
                    });
                    pause.play();
                });

            } catch (Exception e) {
                e.printStackTrace();
                mostrarFalhaEFechar(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mostrarFalhaEFechar(e);
        }
    }

    /**
     * Same download-and-swap as the PDV updaters, applied to the AUTO jar. Its progress label
     * shows only the percent, without the MB figures.
     */
    public void updateGarmeroAUTO(ProgressBar progressBar, Label progressLabel, Stage primaryStage) {
        try {
            URL url = new URL(urlDoArquivoGarmeroAUTO);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            long fileSize = httpConnection.getContentLengthLong();
            try (InputStream in = httpConnection.getInputStream();
                    OutputStream out = Files.newOutputStream(Path.of(caminhoDoArquivoLocalGarmeroAUTO + ".tmp"))) {

                byte[] buffer = new byte[1024];
                long totalBytesRead = 0;
                long fileSizeInKB = fileSize / 1024;

                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // E.g. 3,000 of 10,000 bytes gives 300,000 / 10,000 = 30, shown as "Baixando
                    // arquivo... 30% completado".
                    int percentCompleted = (int) (totalBytesRead * 100 / fileSize);

                    Platform.runLater(() -> {
                        progressBar.setProgress(percentCompleted / 100.0);
                        progressLabel.setText("Baixando arquivo... " + percentCompleted + "% completado");
                    });
                }

                // A mismatch throws before the move, so a partial download never replaces
                // GarmeroAUTO.jar.
                if (fileSize > 0 && totalBytesRead != fileSize) {
                    throw new IOException("Download incompleto: " + totalBytesRead + " de " + fileSize + " bytes.");
                }
                out.close();
                // The temp file sits beside the target, so the move stays inside one folder.
                Files.move(Path.of(caminhoDoArquivoLocalGarmeroAUTO + ".tmp"), Path.of(caminhoDoArquivoLocalGarmeroAUTO),
                        StandardCopyOption.REPLACE_EXISTING);

                Platform.runLater(() -> {
                    progressLabel.setText("Download concluído!");
                    PauseTransition pause = new PauseTransition(Duration.seconds(1));
                    pause.setOnFinished(event -> {
                        progressLabel.setText("Iniciando Instalação...");
                        PauseTransition pause4 = new PauseTransition(Duration.seconds(2));
                        pause4.setOnFinished(event4 -> {
                            progressLabel.setText("Instalação concluída!");
                            PauseTransition pause2 = new PauseTransition(Duration.seconds(2));
                            pause2.setOnFinished(event2 -> {
                                progressLabel.setText("Aguarde, iniciando Garmero AUTO!");
                                new Thread(() -> {
                                    try {
                                        ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar",
                                                caminhoDoArquivoLocalGarmeroAUTO);
                                        processBuilder.start();
                                        // Printed once start returns, meaning the process was
                                        // created; it does not wait for or check the launched
                                        // program.
                                        System.out.println("Arquivo .jar executado com sucesso!");
                                        PauseTransition pause3 = new PauseTransition(Duration.millis(1500));
                                        pause3.setOnFinished(event3 -> {

                                            primaryStage.close();
                                        });
                                        pause3.play();

                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }

                                }).start();
                            });
                            pause2.play();

                        });
                        pause4.play();
                    });
                    pause.play();
                });

            } catch (Exception e) {
                e.printStackTrace();
                mostrarFalhaEFechar(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mostrarFalhaEFechar(e);
        }
    }

    /**
     * AUTO dev variant of updateGarmeroAUTO, using the dev base URL and the _dev folder and jar
     * name.
     */
    public void updateGarmeroAUTO_dev(ProgressBar progressBar, Label progressLabel, Stage primaryStage) {
        try {
            URL url = new URL(urlDoArquivoGarmeroAUTO_dev);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            long fileSize = httpConnection.getContentLengthLong();
            try (InputStream in = httpConnection.getInputStream();
                    OutputStream out = Files.newOutputStream(Path.of(caminhoDoArquivoLocalGarmeroAUTO_dev + ".tmp"))) {

                byte[] buffer = new byte[1024];
                long totalBytesRead = 0;
                long fileSizeInKB = fileSize / 1024;

                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Same percent formula as the other updaters, recomputed from the running
                    // total on each chunk.
                    int percentCompleted = (int) (totalBytesRead * 100 / fileSize);

                    Platform.runLater(() -> {
                        progressBar.setProgress(percentCompleted / 100.0);
                        progressLabel.setText("Baixando arquivo... " + percentCompleted + "% completado");
                    });
                }

                if (fileSize > 0 && totalBytesRead != fileSize) {
                    throw new IOException("Download incompleto: " + totalBytesRead + " de " + fileSize + " bytes.");
                }
                out.close();
                // Replaces "GarmeroAUTO_dev.jar" only after the length check has passed.
                Files.move(Path.of(caminhoDoArquivoLocalGarmeroAUTO_dev + ".tmp"), Path.of(caminhoDoArquivoLocalGarmeroAUTO_dev),
                        StandardCopyOption.REPLACE_EXISTING);

                Platform.runLater(() -> {
                    progressLabel.setText("Download concluído!");
                    PauseTransition pause = new PauseTransition(Duration.seconds(1));
                    pause.setOnFinished(event -> {
                        progressLabel.setText("Iniciando Instalação...");
                        PauseTransition pause4 = new PauseTransition(Duration.seconds(2));
                        pause4.setOnFinished(event4 -> {
                            progressLabel.setText("Instalação concluída!");
                            PauseTransition pause2 = new PauseTransition(Duration.seconds(2));
                            pause2.setOnFinished(event2 -> {
                                progressLabel.setText("Aguarde, iniciando Garmero AUTO dev!");
                                new Thread(() -> {
                                    try {
                                        ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar",
                                                caminhoDoArquivoLocalGarmeroAUTO_dev);
                                        // Starts the freshly moved dev jar in a separate process.
                                        processBuilder.start();
                                        PauseTransition pause3 = new PauseTransition(Duration.millis(1500));
                                        pause3.setOnFinished(event3 -> {

                                            primaryStage.close();
                                        });
                                        pause3.play();

                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }

                                }).start();
                            });
                            pause2.play();

                        });
                        pause4.play();
                    });
                    pause.play();
                });

            } catch (Exception e) {
                e.printStackTrace();
                mostrarFalhaEFechar(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mostrarFalhaEFechar(e);
        }
    }

    // Define icone da aplicação para desktop.
    public static void defineIconDesktop(Stage stage) {
        // Resolves logo under the assets folder, so logo must already hold one of the two icon
        // names; start sets it before calling this.
        URL url = Main.class.getResource("/br/com/garmero/update/assets/" + logo); // Define imagem.
        Image imagemTitulo = new Image(url.toString());
        // Adds to the stage's icon list rather than replacing it, so each call adds another entry.
        stage.getIcons().add(imagemTitulo);
    }

    // Exibe um alerta estilizado e retorna o botão escolhido.
    public static ButtonType showAlert(Alert.AlertType type, String title, String message) {
        // Must run on the FX thread, because showAndWait below blocks it in a nested event loop;
        // both callers in this file call it there.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header removes the header area, so only the message text shows.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setStyle(
                "-fx-background-color: white; -fx-padding: 10; -fx-font-size: 12; -fx-font-weight: bold;");

        // CONFIRMATION gets Yes/No; ERROR, INFORMATION and WARNING get a single OK; any other type
        // gets Yes, No and Cancel.
        switch (type) {
            case CONFIRMATION:
                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO); // Yes substitui OK, No substitui Cancel
                break;
            case ERROR:
                alert.getButtonTypes().setAll(ButtonType.OK);
                break;
            case INFORMATION:
                alert.getButtonTypes().setAll(ButtonType.OK);
                break;
            case WARNING:
                alert.getButtonTypes().setAll(ButtonType.OK);
                break;
            default:
                alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL); // Exemplo de várias
                                                                                                 // opções
                break;
        }

        // Atualiza o estilo com base no tipo de botão.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        // Consuming the close request stops the window's close control from dismissing the dialog,
        // so the user must pick a button.
        stage.setOnCloseRequest(e -> e.consume());

        // Queued before showAndWait, so the nested loop runs it while the dialog is open; each
        // applyButtonStyle queues once more, so styling happens after the buttons exist.
        Platform.runLater(() -> {
            applyButtonStyle(alert, ButtonType.OK, CSS_BUTTOM_OK);
            applyButtonStyle(alert, ButtonType.YES, CSS_BUTTOM_YES);
            applyButtonStyle(alert, ButtonType.NO, CSS_BUTTOM_NO);
            applyButtonStyle(alert, ButtonType.CANCEL, CSS_BUTTOM_CANCEL);
        });

        Optional<ButtonType> result = alert.showAndWait();
        // Returns null when no button result was recorded; otherwise it returns the button that
        // was pressed.
        return result.isPresent() ? result.get() : null;
    }

    /**
     * Looks up the Button node created for buttonType and sets its inline style; a type that is
     * not in the dialog's current set gives null and is skipped.
     */
    private static void applyButtonStyle(Alert alert, ButtonType buttonType, String style) {
        Platform.runLater(() -> {
            Button button = (Button) alert.getDialogPane().lookupButton(buttonType);
            if (button != null) {
                button.setStyle(style);
            }
        });
    }

    /**
     * launch creates an App instance and calls start on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
