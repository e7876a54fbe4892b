/*
 * Drives the application's top menu bar: it fills the version label and a round user picture, sets
 * zero-delay tooltips and an Alt+V shortcut, and swaps the scene root when a button or submenu
 * item is chosen. Most handlers follow one path. First a permission check through PermissoesMenus,
 * then podeTrocarMenu, which may block the change or cancel the sale in progress. Then a loading
 * overlay is shown, a background thread waits, and App.setRoot runs on the JavaFX thread before
 * the overlay is hidden. The sales handler also fetches sale options and stores the cash-register
 * status in a static flag that isStatusPDV exposes to other code. Errors from setRoot are written
 * through RepositorioArquivos instead of being rethrown.
 */
package br.com.garmero.pdv.commons;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosContas_A_Pagar;
import br.com.garmero.pdv.DAO.DadosContas_A_Receber;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.PermissoesMenus;
import br.com.garmero.pdv.services.conexao.ComunicacaoGarmero;
import br.com.garmero.pdv.services.conexao.CredenciaisUsuario;
import br.com.garmero.pdv.services.conexao.EmProducao;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.vendasController.EXE.VendasControllerEXE;
import br.com.garmero.pdv.views.vendasController.VendasController;
import br.com.garmero.pdv.views.vendasController.VendasPagamentoController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.util.Duration;

/**
 * Controller for the menu bar FXML; its handlers start on the JavaFX application thread, so
 * waiting and server calls move to a new Thread and each scene change is sent back with
 * Platform.runLater.
 */
public class MenuBarController implements Initializable {

    /**
     * Injected by the FXML loader by matching fx:id before initialize runs; renaming one here
     * needs the same change in the FXML or the field stays null.
     */
    @FXML
    private Button idBotaoMenuBarConfiguracoes;
    @FXML
    private Button idBotaoMenuBarPainel;
    @FXML
    private Button idBotaoMenuBarVendas;
    @FXML
    private ImageView idImagem;
    @FXML
    private Label idLabelVersion;
    @FXML
    private MenuItem idMenuItemGestao;
    @FXML
    private MenuItem idMenuItemRelatorios;
    @FXML
    private MenuItem idMenuItemContasAPagar;
    @FXML
    private MenuItem idMenuItemContasAReceber;
    @FXML
    private MenuItem idMenuItemTransferências;
    @FXML
    private MenuItem idMenuItemGestaoPDV;
    @FXML
    private MenuItem idMenuItemListarVendas;
    @FXML
    private MenuButton idMenuButtonRelatorios;
    @FXML
    private MenuButton idMenuButtonGestao;

    private final CredenciaisUsuario credUser = new CredenciaisUsuario();

    /**
     * Shared by the sales and list-sales handlers, which pass it the server's sale options before
     * their screens open.
     */
    private final VendasControllerEXE vendasControllerExe = new VendasControllerEXE();

    /**
     * Answers the per-screen permission checks; the Painel button, the Gestão and Relatórios
     * buttons and Listar Vendas do not consult it and open for any user.
     */
    private final PermissoesMenus permissao = new PermissoesMenus();

    /**
     * Static, so the value written by setStatusPDV is visible through isStatusPDV from any
     * instance; it is false until setStatusPDV first runs.
     */
    private static boolean statusCaixaPDV;

    @Override
    public void initialize(URL url,ResourceBundle rb){
        // Runs after FXML injection; the picture load is deferred further with runLater inside
        // exibirImagemRedonda.
        idLabelVersion.setText(EmProducao.getVERSION());
        exibirImagemRedonda();

        // Alt+V fires the sales button the same as a click, so the permission and sale-cancel
        // checks still apply.
        App.setAtalhoComALT(idBotaoMenuBarVendas, KeyCode.V );
        // A zero Duration for both delays makes the tooltip appear and vanish with the pointer;
        // each of the five controls repeats the same size-16 setup.
        Tooltip tooltipVendas = new Tooltip( " Vendas (Alt+V) " );
        tooltipVendas.setFont( new Font( 16 ) );
        tooltipVendas.setShowDelay( new Duration( 0 ) );
        tooltipVendas.setHideDelay( new Duration( 0 ) );
        idBotaoMenuBarVendas.setTooltip( tooltipVendas );

        Tooltip tooltipConfiguracoes = new Tooltip( " Configurações " );
        tooltipConfiguracoes.setFont( new Font( 16 ) );
        tooltipConfiguracoes.setShowDelay( new Duration( 0 ) );
        tooltipConfiguracoes.setHideDelay( new Duration( 0 ) );
        idBotaoMenuBarConfiguracoes.setTooltip( tooltipConfiguracoes );

        Tooltip tooltipPainel = new Tooltip( " Painel " );
        tooltipPainel.setFont( new Font( 16 ) );
        tooltipPainel.setShowDelay( new Duration( 0 ) );
        tooltipPainel.setHideDelay( new Duration( 0 ) );
        idBotaoMenuBarPainel.setTooltip( tooltipPainel );

        Tooltip tooltipRelatorios = new Tooltip( " Relatórios " );
        tooltipRelatorios.setFont( new Font( 16 ) );
        tooltipRelatorios.setShowDelay( new Duration( 0 ) );
        tooltipRelatorios.setHideDelay( new Duration( 0 ) );
        idMenuButtonRelatorios.setTooltip( tooltipRelatorios );

        Tooltip tooltipGestao = new Tooltip( " Gestão " );
        tooltipGestao.setFont( new Font( 16 ) );
        tooltipGestao.setShowDelay( new Duration( 0 ) );
        tooltipGestao.setHideDelay( new Duration( 0 ) );
        idMenuButtonGestao.setTooltip( tooltipGestao );

    }

    /**
     * Expects CredenciaisUsuario.getImagem to hold a data-URL style string: the text before the
     * first comma is dropped and the segment after it is Base64-decoded, so a string with no comma
     * throws inside the runLater task. The decoded picture is clipped to a 50 by 50 circle and set
     * on idImagem; running inside runLater keeps the snapshot and the ImageView update on the
     * JavaFX thread.
     */
    public void exibirImagemRedonda() {
        Platform.runLater(() -> {
            // Decodifique a string Base64 em um array de bytes
            byte[] decodedImagem = Base64.getDecoder().decode(CredenciaisUsuario.getImagem().split(",")[1]);
            // Crie um ByteArrayInputStream a partir dos bytes decodificados
            ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedImagem);
            // Crie uma imagem JavaFX a partir do ByteArrayInputStream
            Image imagemOriginal = new Image(inputStream);

            // Crie uma nova imagem redonda a partir da imagem original
            Image imagemRedonda = criarImagemRedonda(imagemOriginal, 50, 50); // Ajuste o tamanho conforme necessário

            // Configure o ImageView para exibir a nova imagem redonda
            idImagem.setImage(imagemRedonda);
        });
    }

    /**
     * Builds an off-screen ImageView scaled to largura by altura, clips it with a circle inscribed
     * in that box and snapshots the result. With 50 by 50 the circle has center (25, 25) and
     * radius 25; with 60 by 40 it would have center (30, 20) and radius 20, leaving 10-pixel
     * strips on each side outside the clip.
     */
    private Image criarImagemRedonda(Image imagemOriginal, double largura, double altura) {
        // Crie um ImageView com a imagem original
        ImageView imageView = new ImageView(imagemOriginal);
        // Defina o tamanho desejado
        imageView.setFitWidth(largura);
        // Preserve-ratio stays at its default of false, so a non-square picture is stretched to
        // fill the box before clipping.
        imageView.setFitHeight(altura);

        // Crie um círculo para clip na imagem
        Circle clip = new Circle(largura / 2, altura / 2, Math.min(largura, altura) / 2);
        // Aplique o círculo como clip no ImageView
        imageView.setClip(clip);

        // Crie um SnapshotParameters para capturar a imagem do ImageView
        SnapshotParameters parameters = new SnapshotParameters();
        // A transparent fill makes the pixels outside the circle transparent in the snapshot
        // instead of the default white background.
        parameters.setFill(Color.TRANSPARENT);

        // Capture a nova imagem do ImageView com clip
        return imageView.snapshot(parameters, null);
    }

    /**
     * Opens the panel once podeTrocarMenu allows it; like the other handlers it returns at once
     * while the worker thread does the rest.
     */
    @FXML
    protected void acaoBotaoMenurBarPainel() throws Exception {

        if (podeTrocarMenu()) {
            // Queued before the thread starts, so the overlay task runs ahead of the worker's own
            // runLater tasks, which run in the order they were queued.
            Platform.runLater(() -> App.showLoad(true));
            new Thread(() -> {
                try {
                    // The one-second pause lets the overlay paint before the scene change occupies
                    // the JavaFX thread.
                    Thread.sleep(1000);
                    Platform.runLater(() -> {
                        try {
                            // setRoot changes the live scene, so it must run on the JavaFX thread,
                            // hence runLater from the worker.
                            App.setRoot("views/painel/Painel");
                        } catch (IOException ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                    });
                    // Queued after the setRoot task, so the overlay hides only after the new root
                    // is in place, or after a setRoot error has been logged.
                    Platform.runLater(() -> App.showLoad(false));

                } catch (InterruptedException ex) {
                    // An interrupted sleep is logged and skips both queued tasks, so the overlay
                    // stays shown.
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                            + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }
            }).start();

        }
    }

    @FXML
    protected void acaoBotaoMenurBarConfiguracoes() throws Exception {

        // The permission check comes first, so a user without access sees the warning and no open
        // sale is cancelled.
        if (permissao.verificaSeTemAcessoAoConfiguracoes()) {
            if (podeTrocarMenu()) {
                Platform.runLater(() -> App.showLoad(true));
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                        Platform.runLater(() -> {
                            try {
                                App.setRoot("views/configuracoes/Configuracoes");
                            } catch (IOException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        });
                        Platform.runLater(() -> App.showLoad(false));

                    } catch (InterruptedException ex) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }
                }).start();

            }
        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção!",
                    "Usuário sem permissão de acesso ao Configurações!");
        }

    }

    @FXML
    protected void acaoBotaoMenurBarVendas(ActionEvent event) {

        // Same order of checks as the other guarded handlers; here the worker does a server call
        // before choosing a screen instead of a fixed one-second pause.
        if (permissao.verificaSeTemAcessoAoVendas()) {

                if (podeTrocarMenu()) {
                    Platform.runLater(() -> App.showLoad(true));
                    new Thread(() -> {

                        try {
                            // Fetches the sale options from the server and hands them to the
                            // shared VendasControllerEXE; a failure is logged and the handler
                            // still goes on to pick a screen, so the sales screen can open without
                            // fresh options.
                            vendasControllerExe.optionsTelaVendasIniciada(new ComunicacaoGarmero().optionsConsultarVendas());
                        } catch (Exception ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }

                        // Refreshes the static cash-register flag from CredenciaisUsuario on the
                        // worker thread; the choice of screen below depends on it.
                        setStatusPDV();

                        // An open register leads to the sales screen after clearing the previous
                        // sale; a closed one leads to the screen that opens the register, with
                        // nothing cleared.
                        if (isStatusPDV()) {

                            // ZERA VARIAVEIS DA VENDA EM ANDAMENTO
                            DadosPedidoEmAndamento.zerarVariaveisDaVendaEmAndamento();
                            // Clearing the in-memory sale and the saved payments file before
                            // setRoot keeps the new sales screen from picking up a finished or
                            // cancelled sale.
                            new RepositorioArquivos().resetarArquivoPagamentosAdicionados(); // zera arquivo de pagamentos

                            // Tempo que deixa o loading funcionando
                            try {
                                // Short pause for the overlay; an interruption is ignored and the
                                // flow continues.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            Platform.runLater(() -> {
                                try {
                                    App.setRoot("views/vendas/Vendas");
                                } catch (IOException ex) {
                                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                            + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                                }
                            });

                        } else {
                            Platform.runLater(() -> {
                                try {
                                    App.setRoot("views/vendas/VendasAbrirPDV");
                                } catch (IOException ex) {
                                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                            + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                                }
                            });
                        }
                        // Queued last in both branches, so the overlay hides after whichever
                        // setRoot task was queued.
                        Platform.runLater(() -> App.showLoad(false));
                    }).start();
                }

        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção",
                    "Usuário sem permissão de acesso ao Vendas!");
        }

    }

    /**
     * Opens the same GestaoPDV screen as the Gestão PDV submenu item, but without the
     * verificaSeTemAcessoAoPDV check.
     */
    @FXML
    protected void acaoBotaoMenurBarGestao(ActionEvent event) throws Exception {

        if (podeTrocarMenu()) {
            Platform.runLater(() -> App.showLoad(true));
            new Thread(() -> {
                // Tempo que deixa o loading funcionando
                try {
                    Thread.sleep(1000);
                    Platform.runLater(() -> {
                        try {
                            App.setRoot("views/gestao/GestaoPDV");
                        } catch (IOException ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                    });

                    Platform.runLater(() -> App.showLoad(false));

                } catch (InterruptedException e) {
                }

            }).start();
        }
    }

    /**
     * Opens FitadeCaixa, the same screen as the Fita de Caixa submenu item, without that item's
     * permission check.
     */
    @FXML
    protected void acaoBotaoMenurBarRelatorios(ActionEvent event) throws Exception {

        if (podeTrocarMenu()) {
            Platform.runLater(() -> App.showLoad(true));
            new Thread(() -> {
                // Tempo que deixa o loading funcionando
                try {
                    Thread.sleep(1000);
                    Platform.runLater(() -> {
                        try {
                            App.setRoot("views/relatorios/FitadeCaixa");
                        } catch (IOException ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                    });

                    Platform.runLater(() -> App.showLoad(false));

                } catch (InterruptedException e) {
                }

            }).start();

        }
    }

    @FXML
    protected void acaoBotaoMenurBarGestaoSubmenuPDV(ActionEvent event) throws Exception {

        // Guarded version of the Gestão button: only users passing verificaSeTemAcessoAoPDV reach
        // GestaoPDV through here.
        if (permissao.verificaSeTemAcessoAoPDV()) {
            
            if (podeTrocarMenu()) {
                Platform.runLater(() -> App.showLoad(true));
                new Thread(() -> {

                    // Tempo que deixa o loading funcionando
                    try {
                        Thread.sleep(1000);

                        Platform.runLater(() -> {
                            try {
                                App.setRoot("views/gestao/GestaoPDV");
                            } catch (IOException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        });

                        Platform.runLater(() -> App.showLoad(false));

                    } catch (InterruptedException e) {
                    }

                }).start();
            }
        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção",
                    "Usuário sem permissão de acesso ao Gestão PDV!");
        }
    }

    @FXML
    protected void acaoBotaoMenurBarGestaoSubmenuContasAReceber(ActionEvent event) {
        
        // Unlike most handlers, the shared data reset here runs on the JavaFX thread, inside the
        // same task as setRoot.
        if (permissao.verificaSeTemAcessoAoContas_a_Receber()) {
            
            if (podeTrocarMenu()) {
                Platform.runLater(() -> App.showLoad(true));
                new Thread(() -> {

                    // Tempo que deixa o loading funcionando
                    try {
                        Thread.sleep(1000);
                        Platform.runLater(() -> {
                            try {
                                //ZERA VARIAVEIS GLOBAIS DA TELA DE CONTAS A RECEBER
                                DadosContas_A_Receber.zerarDadosContasAReceber();
                                // Both resets come just before setRoot, so the receivables screen
                                // loaded next starts from zeroed global data and an empty
                                // receivables payment file; if either throws an IOException,
                                // setRoot is skipped and the error is logged.
                                new RepositorioArquivos().resetarArquivoPagamentosAdicionadosCR(); // zera arquivo de pagamentos

                                App.setRoot("views/gestao/ContasAReceber");
                            } catch (IOException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        });

                        Platform.runLater(() -> App.showLoad(false));

                    } catch (InterruptedException ex) {
                    }

                }).start();
            }
        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção",
                    "Usuário sem permissão de acesso ao Contas a Receber!");
        }
    }

    /**
     * Hides the overlay inside the same task as setRoot, so an IOException from setRoot leaves it
     * shown; the two else branches hide it directly on the calling thread.
     */
    @FXML
    protected void acaoBotaoMenurBarGestaoSubmenuContasAPagar(ActionEvent event) throws Exception {

        if (permissao.verificaSeTemAcessoAoContas_a_Pagar()) {
            
            if (podeTrocarMenu()) {
                Platform.runLater(() -> App.showLoad(true));
                new Thread(() -> {

                    // Tempo que deixa o loading funcionando
                    try {
                        Thread.sleep(1000);
                        Platform.runLater(() -> {
                            try {

                                // The zeroing must come before setRoot so the payables screen
                                // loaded next starts without figures from the previous visit.
                                DadosContas_A_Pagar.zerarDadosContasAPagar(); //zera os dados globais da tela de contas a pagar

                                App.setRoot("views/gestao/ContasAPagar");
                                App.showLoad(false);
                            } catch (IOException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        });

                    } catch (InterruptedException ex) {
                        new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                    }

                }).start();
            }else{
                // Reached when podeTrocarMenu refused; no overlay was shown on this path, so this
                // only makes sure none is left visible.
                App.showLoad(false);
            }

        } else {
            App.showLoad(false);
            App.showAlert(Alert.AlertType.WARNING, "Atenção","Usuário sem permissão de acesso ao Contas a Pagar!");
        }

    }

    @FXML
    protected void acaoBotaoMenurBarGestaoSubmenuTransferências(ActionEvent event) throws Exception {

        // Like Contas a Pagar, the overlay is hidden in the same task right after setRoot, and an
        // interrupted sleep is ignored without hiding it.
        if (permissao.verificaSeTemAcessoAoTransferencias()) {
            if (podeTrocarMenu()) {
                Platform.runLater(() -> App.showLoad(true));
                new Thread(() -> {
                    // Tempo que deixa o loading funcionando
                    try {
                        Thread.sleep(1000);
                        Platform.runLater(() -> {
                            try {
                                App.setRoot("views/gestao/Transferencia");
                                App.showLoad(false);
                            } catch (IOException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        });

                    } catch (InterruptedException e) {
                    }

                }).start();
            }
        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção",
                    "Usuário sem permissão de acesso as Transferências!");
        }
    }

    @FXML
    protected void acaoBotaoMenurBarGestaoSubmenuListarVendas(ActionEvent event) throws Exception {

        // No permission check; it loads the sale options first, as the sales handler does, then
        // waits a further second before opening DetalhesVendas.
        if (podeTrocarMenu()) {
            Platform.runLater(() -> App.showLoad(true));
            new Thread(() -> {
                try {
                    vendasControllerExe.optionsTelaVendasIniciada(new ComunicacaoGarmero().optionsConsultarVendas());
                } catch (Exception ex) {
                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                            + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }

                try {
                    Thread.sleep(1000);
                    Platform.runLater(() -> {
                        try {
                            App.setRoot("views/gestao/listarVendas/DetalhesVendas");
                            // Hidden in the same task after setRoot, so a setRoot error skips this
                            // step and the overlay stays shown.
                            App.showLoad(false);
                        } catch (IOException ex) {
                            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                        }
                    });

                } catch (InterruptedException e) {
                }

            }).start();
        }
    }

    @FXML
    protected void acaoBotaoMenurBarRelatoriosSubmenuMovimentacoes(ActionEvent event) throws Exception {

        // Standard guarded flow for the Movimentações report; an interrupted sleep is swallowed
        // and skips both queued tasks.
        if (permissao.verificaSeTemAcessoAoMovimentacoes()) {

            if (podeTrocarMenu()) {
                Platform.runLater(() -> App.showLoad(true));
                new Thread(() -> {

                    try {
                        Thread.sleep(1000);
                        Platform.runLater(() -> {
                            try {
                                App.setRoot("views/relatorios/Movimentacoes");
                            } catch (IOException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        });

                        Platform.runLater(() -> App.showLoad(false));

                    } catch (InterruptedException e) {}

                }).start();

            }
        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção",
                    "Usuário sem permissão de acesso ao Movimentações!");
        }
    }

    @FXML
    protected void acaoBotaoMenurBarRelatoriosSubmenuFitaDeCaixa(ActionEvent event) throws Exception {

        // Guarded route to FitadeCaixa; the Relatórios button reaches the same screen without this
        // check.
        if (permissao.verificaSeTemAcessoAoFita_de_Caixa()) {
            
            if (podeTrocarMenu()) {
                Platform.runLater(() -> App.showLoad(true));
                new Thread(() -> {
                    // Tempo que deixa o loading funcionando
                    try {
                        Thread.sleep(1000);
                        Platform.runLater(() -> {
                            try {
                                App.setRoot("views/relatorios/FitadeCaixa");
                            } catch (IOException ex) {
                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                                        + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                            }
                        });

                        Platform.runLater(() -> App.showLoad(false));

                    } catch (InterruptedException e) {
                    }

                }).start();
            }
        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção",
                    "Usuário sem permissão de acesso a Fita de Caixa!");
        }

    }

    @FXML
    protected void acaoBotaoMenurBarRelatoriosSubmenuExportarProdutos(ActionEvent event) throws Exception {

        // Only shows an information alert after podeTrocarMenu; that call may already have
        // cancelled the sale in progress, so choosing this item from a sales screen can end the
        // sale although no screen change follows.
        if (permissao.verificaSeTemAcessoAoExportar_Produtos()) {
            
            if (podeTrocarMenu()) {
                App.showAlert(Alert.AlertType.INFORMATION, "Atenção", "Tela em desenvolvimento!");
            }
        } else {
            App.showAlert(Alert.AlertType.WARNING, "Atenção",
                    "Usuário sem permissão de acesso ao Exportar Produtos!");
        }
    }

    /**
     * Static reader of the last value stored by setStatusPDV; it does not query CredenciaisUsuario
     * itself.
     */
    public static boolean isStatusPDV() {
        return statusCaixaPDV;
    }

    /**
     * Copies the register status from CredenciaisUsuario into the static field and returns it, so
     * callers can refresh and test in one call.
     */
    public boolean setStatusPDV() {
        statusCaixaPDV = CredenciaisUsuario.isStatus_conta_caixa_local();
        return statusCaixaPDV;
    }
    
    /**
     * Gatekeeper called before each menu change. It returns false, with a warning, when TEF
     * payments exist. With a non-null root id and a pending order code above zero, leaving
     * telaVendasPagamentos or telaVendas returns that screen's cancelarVenda result, so the change
     * goes ahead only if the sale is cancelled. Any other screen, or an order code of 0 or less,
     * returns true.
     */
    public boolean podeTrocarMenu() {

        // Checked before any cancel, so a sale holding TEF payments is never cancelled here.
        if (!podeSairOuIniciarNovaVenda()) {
            App.showAlert(Alert.AlertType.WARNING, "Atenção", "Para poder Sair da tela de vendas é necessário primeiro cancelar os pagamentos recebidos via TEF.!");
            return false;
        }
        
        System.out.println("App.getScene().getRoot().getId(): "+App.getScene().getRoot().getId());

        // The null test avoids calling equalsIgnoreCase on a root without an id; the order-code
        // test skips cancelling when no order has been started.
        if(App.getScene().getRoot().getId() != null && DadosPedidoEmAndamento.getCodPedido()>0){
            if(App.getScene().getRoot().getId().equalsIgnoreCase("telaVendasPagamentos")){
                System.out.println("ENTROU NO CANCELAR VENDAS idTelaVendasPagamentos");
                // Each of the two sales screens exposes its own executor through a static getter,
                // so the cancel goes to the one currently shown.
                return VendasPagamentoController.getVendasPagamentoExe().cancelarVenda();
            }
            if(App.getScene().getRoot().getId().equalsIgnoreCase("telaVendas")){
                System.out.println("ENTROU NO CANCELAR VENDAS idTelaVendas");
                return VendasController.getVendasEXE().cancelarVenda();
            }
        }

        return true;
    }

    /**
     * Only the two sales screens are checked, and both ask VendasPagamentoController's executor
     * whether TEF payments were received. A root with no id makes equalsIgnoreCase throw a
     * NullPointerException, which is logged and treated as allowed; any other screen also returns
     * true.
     */
    public boolean podeSairOuIniciarNovaVenda() {

        try {

            System.out.println("  App.getScene().getRoot().getId(): " + App.getScene().getRoot().getId() );

            if (App.getScene().getRoot().getId().equalsIgnoreCase("telaVendasPagamentos") || App.getScene().getRoot().getId().equalsIgnoreCase("telaVendas")) {
                return VendasPagamentoController.getVendasPagamentoExe().semPagamentosRecebidosViaTEF();
            }
        } catch (NullPointerException ex) {
            new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: "
                    + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));

            // Returning true after the logged exception means a root without an id never blocks a
            // screen change.
            return true;
        }

        return true;
    }

}
