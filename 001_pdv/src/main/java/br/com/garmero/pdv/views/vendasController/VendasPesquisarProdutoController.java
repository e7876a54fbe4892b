/*
 * Drives a product-search popup for a sales screen by handing every FXML control to a
 * VendasPesquisarProdutoControllerEXE helper, which does the searching, filtering, clearing and
 * adding of items. This controller adds the keyboard behaviour around it: a Tab cycle, Enter and
 * Escape handling, and a drop-shadow highlight on the focused control. initialize must build the
 * helper through viewPrincipal and copy the table into its static field before any handler is
 * registered, because the handlers read that field. Both the helper and the table copy are static,
 * so each newly initialized popup replaces them, and getPesquisarVendasEXE hands the latest helper
 * to other code.
 */
package br.com.garmero.pdv.views.vendasController;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosConfiguracoes;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.views.vendasController.EXE.VendasPesquisarProdutoControllerEXE;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;

import org.json.JSONObject;

public class VendasPesquisarProdutoController implements Initializable {

    @FXML
    private Button idBotaoFecharAdicionarProdutos;

    @FXML
    private Button idButtonAdicionarProdutos;

    @FXML
    private Button idButtonLimparCampos;

    @FXML
    private Button idButtonPesquisarProdutos;

    @FXML
    private CheckBox idCheckBoxEstoquePosivito;

    @FXML
    private CheckBox idCheckBoxNomeIniciarCom;

    @FXML
    private Label idLabelAlertaAdicionarProdutos;

    @FXML
    private Label idLabelProdutosAdicionados;

    @FXML
    private TextField idTextFieldCodigoBarras;

    @FXML
    private TextField idTextFieldMomeMarcaCod;

    @FXML
    private TableView<JSONObject> idTableViewPesquisarProdutos;

    @FXML
    private TableColumn<JSONObject, Integer> idC1Cod;

    @FXML
    private TableColumn<JSONObject, String> idC2CodRef;

    @FXML
    private TableColumn<JSONObject, String> idC3CodBarras;

    @FXML
    private TableColumn<JSONObject, String> idC4Marca;

    @FXML
    private TableColumn<JSONObject, String> idC5NomeProduto;

    @FXML
    private TableColumn<JSONObject, String> idC6EstoqueDisponivel;

    @FXML
    private TableColumn<JSONObject, String> idC7UnidadeMedida;

    @FXML
    private TableColumn<JSONObject, String> idC8ValorVenda;

    @FXML
    private TableColumn<JSONObject, String> idC9Quantidade;

    /**
     * Static copy of idTableViewPesquisarProdutos, assigned in initialize; the handlers reach it
     * through "this.", which Java resolves to this static field.
     */
    private static TableView<JSONObject> tableViewPesquisarProdutos;


    /**
     * Static helper created by viewPrincipal; it stays null until the first initialize and is
     * overwritten by each later one.
     */
    private static VendasPesquisarProdutoControllerEXE pesquisarVendasEXE;

    /**
     * Button that is never placed in a layout; its action routes Enter either to adding an item or
     * to searching, through setarFocoEnter.
     */
    Button buttonFocoEnter;
    /**
     * Button that is never placed in a layout; it is fired when the table gains focus, so the
     * first row gets selected through cliqueTable.
     */
    Button buttonCliqueTable;

    public TextField getIdTextFieldMomeMarcaCod() {
        return idTextFieldMomeMarcaCod;
    }

    /**
     * Replaces only the text of the field; the field object itself is unchanged.
     */
    public void setIdTextFieldMomeMarcaCod(String nomeMarcaCod) {
        this.idTextFieldMomeMarcaCod.setText(nomeMarcaCod);
    }

    /**
     * Order matters here: viewPrincipal and the static table assignment must run first, since the
     * handler for the table's key presses dereferences tableViewPesquisarProdutos and would throw
     * if it were still null.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        //Instancia os objeto que cara EXE irá usar.
        viewPrincipal();
        tableViewPesquisarProdutos = idTableViewPesquisarProdutos;

        // Deferred to a later pulse, so the labels reset and the initial focus on the name field
        // happen after the rest of initialize has finished.
        Platform.runLater(() -> {
            idLabelAlertaAdicionarProdutos.setText("");
            idLabelProdutosAdicionados.setText("Nenhum produto Adicionado");
            idLabelProdutosAdicionados.setStyle("");

            idTextFieldMomeMarcaCod.requestFocus();
        });

        buttonFocoEnter = new Button();
        buttonFocoEnter.setOnAction((eh) -> setarFocoEnter());

        buttonCliqueTable = new Button();
        buttonCliqueTable.setOnAction((eh) -> cliqueTable());


        // When either text field loses focus, the Adicionar button becomes the default button, so
        // a plain Enter elsewhere in the scene adds the selected product; nothing in this class
        // unsets it.
        this.idTextFieldCodigoBarras.focusedProperty().addListener((ov, oldV, newV) -> {
            if (!newV) {
                this.idButtonAdicionarProdutos.setDefaultButton(true);
            }
        });
        this.idTextFieldMomeMarcaCod.focusedProperty().addListener((ov, oldV, newV) -> {
            if (!newV) {
                this.idButtonAdicionarProdutos.setDefaultButton(true);
            }
        });


        // Tab order, one handler per control: barcode, then name/brand/code, positive-stock
        // checkbox, search button, clear button, table, add button, and back to barcode. Only the
        // barcode step is deferred with runLater.
        this.idTextFieldCodigoBarras.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.TAB) {
                Platform.runLater(() -> this.idTextFieldMomeMarcaCod.requestFocus());
            }
        });
        //TextField idTextFieldMomeMarcaCod
        this.idTextFieldMomeMarcaCod.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.TAB) {
                this.idCheckBoxEstoquePosivito.requestFocus();
            }
        });

        //CheckBox idCheckBoxEstoquePosivito
        this.idCheckBoxEstoquePosivito.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.TAB) {
                this.idButtonPesquisarProdutos.requestFocus();
            }
        });

        //Button idButtonPesquisarProdutos
        this.idButtonPesquisarProdutos.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.TAB) {
                this.idButtonLimparCampos.requestFocus();
            }
        });

        //Button idButtonLimparCampos
        this.idButtonLimparCampos.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.TAB) {
                this.tableViewPesquisarProdutos.requestFocus();
            }
        });

        //TableView  tableViewPesquisarProdutos
        tableViewPesquisarProdutos.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.TAB) {
                this.idButtonAdicionarProdutos.requestFocus();
            }
        });
        //Button idButtonAdicionarProdutos
        this.idButtonAdicionarProdutos.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.TAB) {
                this.idTextFieldCodigoBarras.requestFocus();
            }
        });

        // Registered with addEventHandler rather than setOnKeyPressed, so the replacement of
        // onKeyPressed at focus time does not remove it; consuming Enter stops the event from
        // travelling further up to the scene.
        tableViewPesquisarProdutos.addEventHandler(KeyEvent.KEY_PRESSED, (evento) -> {

            if (evento.getCode() == KeyCode.ENTER) {
                this.adicionarItemTabelaVendas();
                evento.consume();
            }
        });


        // On focus gain the table is highlighted and row 0 is selected if none is, the close
        // button becomes the cancel button, and the key handler is swapped for one that handles
        // Escape and Tab. On focus loss only the highlight is removed.
        this.tableViewPesquisarProdutos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == true) {
                Platform.runLater(() -> {
                    this.tableViewPesquisarProdutos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                    this.buttonCliqueTable.fire();
                    this.idBotaoFecharAdicionarProdutos.setCancelButton(true);
                    this.tableViewPesquisarProdutos.setOnKeyPressed((event) -> {
                        if (event.getCode() == KeyCode.ESCAPE) {
                            // The popup is closed from a newly started thread, and a pulse is
                            // requested right after.
                            new Thread(() -> {
                                fecharPopUp();
                            }).start();
                            Platform.requestNextPulse();
                        }
                        if (event.getCode() == KeyCode.TAB) {
                            this.idButtonAdicionarProdutos.requestFocus();
                        }
                    });
                    Platform.requestNextPulse();
                });
            } else {

                Platform.runLater(() -> {
                    this.tableViewPesquisarProdutos.setStyle("");
                });
            }
        });


        // This listener and the five that follow apply the same rule to their own control: the
        // shadow style is set while the control has focus and cleared to "" when it loses it,
        // applied on a later pulse.
        this.idTextFieldCodigoBarras.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal == true) {
                    this.idTextFieldCodigoBarras.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    this.idTextFieldCodigoBarras.setStyle("");
                }
            });
        });

        this.idTextFieldMomeMarcaCod.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal == true) {
                    this.idTextFieldMomeMarcaCod.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    this.idTextFieldMomeMarcaCod.setStyle("");
                }
            });
        });


        this.idCheckBoxEstoquePosivito.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal == true) {
                    this.idCheckBoxEstoquePosivito.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    this.idCheckBoxEstoquePosivito.setStyle("");
                }
            });
        });

        this.idButtonPesquisarProdutos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal == true) {
                    this.idButtonPesquisarProdutos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    this.idButtonPesquisarProdutos.setStyle("");
                }
            });
        });

        this.idButtonLimparCampos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal == true) {
                    this.idButtonLimparCampos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    this.idButtonLimparCampos.setStyle("");
                }
            });
        });

        this.idButtonAdicionarProdutos.focusedProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                if (newVal == true) {
                    this.idButtonAdicionarProdutos.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.6),  10,  0,  0,  0);");
                } else {
                    this.idButtonAdicionarProdutos.setStyle("");
                }
            });
        });



        // Waits 300 ms on a background thread, then clears every accelerator on the popup scene
        // and maps Escape alone to firing the close button. An interrupted sleep is ignored and
        // the mapping still happens.
        new Thread(() -> {

            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
            }

            App.getScenePop().getAccelerators().clear();
            App.getScenePop().getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this.idBotaoFecharAdicionarProdutos::fire);

        }).start();
        // Also marks the close button as the cancel button, so Escape can reach it through the
        // button's own mechanism.
        Platform.runLater(() -> {
            idBotaoFecharAdicionarProdutos.setCancelButton(true);

        });

    }

    /**
     * The constructor receives the labels, fields, checkboxes, table, all nine columns and the add
     * button in this exact order, so it must be kept in step with the helper's parameter list.
     */
    public void viewPrincipal() {

        this.pesquisarVendasEXE = new VendasPesquisarProdutoControllerEXE(
                this.idLabelProdutosAdicionados,
                this.idLabelAlertaAdicionarProdutos,
                this.idTextFieldCodigoBarras,
                this.idTextFieldMomeMarcaCod,
                this.idCheckBoxEstoquePosivito,
                this.idCheckBoxNomeIniciarCom,
                this.idTableViewPesquisarProdutos,
                this.idC1Cod,
                this.idC2CodRef,
                this.idC3CodBarras,
                this.idC4Marca,
                this.idC5NomeProduto,
                this.idC6EstoqueDisponivel,
                this.idC7UnidadeMedida,
                this.idC8ValorVenda,
                this.idC9Quantidade,
                this.idButtonAdicionarProdutos
        );
        // Applies the positive-stock filter once at startup; a failure is written to the error log
        // instead of being thrown, so the popup still opens.
        try {
            pesquisarVendasEXE.filtrarEstoquePositivo();
        } catch (Exception ex) {
            RepositorioArquivos r = new RepositorioArquivos();
            // Arrays.toString yields "[a, b, c]"; replacing ", " with ", \n" puts each stack frame
            // on its own line in the log.
            r.gravaErroSemOpcaoDeEnviarEmail(
                    "Erro: " + ex
                            + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n")
            );
        }
        // When the setting is false, the name-starts-with checkbox is hidden, disabled and given
        // prefHeight 0 so it takes no room in the layout; when true, it is shown, enabled and
        // given 20.
        this.idCheckBoxNomeIniciarCom.setVisible(DadosConfiguracoes.isExibirNomeIniciaCom());
        this.idCheckBoxNomeIniciarCom.setDisable(!DadosConfiguracoes.isExibirNomeIniciaCom());
        this.idCheckBoxNomeIniciarCom.setPrefHeight(DadosConfiguracoes.isExibirNomeIniciaCom() ? 20 : 0);

    }

    /**
     * Gives other code the helper built by the most recent initialize, or null if none has run
     * yet.
     */
    public static VendasPesquisarProdutoControllerEXE getPesquisarVendasEXE() {
        return pesquisarVendasEXE;
    }

    /**
     * Runs the search on a new thread so the FX thread is not blocked while it works; any
     * exception is logged in the same format as the other handlers.
     */
    public void pesquisarProdutos() {
        new Thread(() -> {
            try {
                pesquisarVendasEXE.pesquisarProdutos();
            } catch (Exception ex) {
                RepositorioArquivos r = new RepositorioArquivos();
                r.gravaErroSemOpcaoDeEnviarEmail(
                        "Erro: " + ex
                                + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n")
                );

            }
        }).start();

    }

    /**
     * Delegates to the helper's limparCampos, which is separate from limparTodosCampos below.
     */
    @FXML
    public void buttonLimparCampos() {
        pesquisarVendasEXE.limparCampos();
    }

    /**
     * Called from the Escape handler on the table, as well as through FXML.
     */
    @FXML
    public void fecharPopUp() {

        PopUpController.fecharPopUp();
    }

    @FXML
    public void limparTodosCampos() {
        pesquisarVendasEXE.limparTodosCampos();
    }

    /**
     * Runs on the caller's thread, the FX thread when Enter is pressed on the table; errors are
     * logged and do not propagate.
     */
    @FXML
    public void adicionarItemTabelaVendas() {
        try {
            pesquisarVendasEXE.adicionaItemTabelaVendas();
        } catch (Exception ex) {
            RepositorioArquivos r = new RepositorioArquivos();
            r.gravaErroSemOpcaoDeEnviarEmail(
                    "Erro: " + ex
                            + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n")
            );
        }
    }

    /**
     * Decides what Enter means: with the table focused it adds the selected item, otherwise it
     * starts a search.
     */
    private void setarFocoEnter() {
        System.out.println("this.idTableViewPesquisarProdutos.isFocused(): " + idTableViewPesquisarProdutos.isFocused());
        if (idTableViewPesquisarProdutos.isFocused()) {
            adicionarItemTabelaVendas();
        } else {
            pesquisarProdutos();
        }
    }

    /**
     * Stores the checkbox state in DadosConfiguracoes; it does not start a new search itself.
     */
    @FXML
    public void estoquePositivo() {
        System.out.println("idCheckBoxEstoquePosivito.isSelected(): " + idCheckBoxEstoquePosivito.isSelected());
        DadosConfiguracoes.setEstoquePositivo(idCheckBoxEstoquePosivito.isSelected());
    }

    /**
     * Selects the first row only when nothing is selected, so a row the user already chose is kept
     * when focus returns to the table.
     */
    private void cliqueTable() {
        Platform.runLater(() -> {
            if (tableViewPesquisarProdutos.getSelectionModel().isEmpty()) {
                tableViewPesquisarProdutos.getSelectionModel().select(0);
            }
        });
    }


}
