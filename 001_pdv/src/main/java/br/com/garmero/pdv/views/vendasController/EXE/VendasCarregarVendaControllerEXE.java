/*
 * Lists the saved (parked) sales in a table and lets the operator delete one or resume it as the
 * current sale. popularTabela reads the saved sales from RepositorioArquivos and posts every table
 * change to the JavaFX thread with Platform.runLater. abrirTela runs that fill on a background
 * thread after a short pause. continuarVendaSalva restores a sale through SalvarDadosVenda, then
 * removes the saved copy and switches to the sales view. If a sale is already in progress, it
 * first asks whether to discard it.
 */
package br.com.garmero.pdv.views.vendasController.EXE;

import br.com.garmero.pdv.App;
import br.com.garmero.pdv.DAO.DadosPedidoEmAndamento;
import br.com.garmero.pdv.DAO.SalvarDadosVenda;
import br.com.garmero.pdv.commons.PopUpController;
import br.com.garmero.pdv.utils.RepositorioArquivos;
import br.com.garmero.pdv.utils.Utilitarios;
import br.com.garmero.pdv.views.vendasController.VendasCarregarVendaController;

import java.io.IOException;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendasCarregarVendaControllerEXE {

    /**
     * Source of the saved sales: reads the list, fetches one sale by code and removes a sale once
     * it is deleted or resumed.
     */
    private final RepositorioArquivos repositorio = new RepositorioArquivos();
    /**
     * Loads a fetched saved sale into the in-progress sale; its boolean result decides whether the
     * saved copy is removed.
     */
    private final SalvarDadosVenda salvar = new SalvarDadosVenda();
    private final Utilitarios utilitario = new Utilitarios();

    /**
     * Fills the table off the JavaFX thread so the screen can open first; focus goes to the table
     * once the fill is queued.
     */
    public void abrirTela() {
        new Thread(() -> {
            try {
                // If the sleep is interrupted, the catch swallows it and the table is not filled.
                Thread.sleep(500);
                popularTabela();    
                
                // Posted after the fill's own runLater tasks, so it runs after the rows are added.
                Platform.runLater(() -> VendasCarregarVendaController.getTableViewVendasSalvar().requestFocus());
            } catch (InterruptedException ie) {

            }
        }).start();
    }

    /**
     * Rebuilds the table from scratch on each call, so it serves both the first load and the
     * refresh after a deletion.
     */
    public void popularTabela() {
        try {
            JSONObject jsonObjVendasSalvas = repositorio.recuperandoVendasSalvas();
            // org.json throws JSONException when "vendas_salvas" is missing or not an array; the
            // outer catch logs it and the table stays unchanged.
            JSONArray arrVendas = jsonObjVendasSalvas.getJSONArray("vendas_salvas");
            
            if (arrVendas != null) {
                int tamanho = arrVendas.length();

                try {
                    // All control changes are queued on the JavaFX thread. runLater runs tasks in
                    // posting order, so this setup always runs before the row additions posted
                    // below.
                    Platform.runLater(() -> {
                        VendasCarregarVendaController.getTableViewVendasSalvar().getItems().clear();
                        // Columns are removed before being re-added so that repeated calls do not
                        // stack duplicate columns.
                        VendasCarregarVendaController.getTableViewVendasSalvar().getColumns().clear();
                        
                        // Each row is the raw JSONObject of one saved sale. getInt/getString throw
                        // if a key is absent, so every saved sale needs codVenda,
                        // dataHoraSalvamento, nomeCliente and cpf_CNPJ.
                        VendasCarregarVendaController.getC1ID().setCellValueFactory(cellData -> {
                            return new SimpleObjectProperty<>(cellData.getValue().getInt("codVenda"));
                        });
                        VendasCarregarVendaController.getC2DataSalvamento().setCellValueFactory(cellData -> {
                            return new SimpleObjectProperty<>(cellData.getValue().getString("dataHoraSalvamento"));
                        });
                        VendasCarregarVendaController.getC3NomeCliente().setCellValueFactory(cellData -> {
                            // The client name is shown upper-cased and trimmed; the stored value
                            // is not changed.
                            return new SimpleObjectProperty<>(cellData.getValue().getString("nomeCliente").toUpperCase().trim());
                        });
                        VendasCarregarVendaController.getC4CpfCnpj().setCellValueFactory(cellData -> {
                            return new SimpleObjectProperty<>(cellData.getValue().getString("cpf_CNPJ"));
                        });
                        
                        // The order of this array fixes the column indexes 0–3 used for the width
                        // rules below.
                        TableColumn<JSONObject, ?>[] colunas = new TableColumn[]{
                            VendasCarregarVendaController.getC1ID(),
                            VendasCarregarVendaController.getC2DataSalvamento(),
                            VendasCarregarVendaController.getC3NomeCliente(),
                            VendasCarregarVendaController.getC4CpfCnpj()
                        };

                        VendasCarregarVendaController.getTableViewVendasSalvar().getColumns().addAll(colunas);

                        // Widths are fractions of the table width minus 20. Example: a 620 px wide
                        // table gives 600, so the ID column gets at least 120, date at most 150,
                        // name at least 180 and CPF/CNPJ at most 150.
                        double larguraTable = VendasCarregarVendaController.getTableViewVendasSalvar().getWidth() - 20;
                        System.out.println("larguraTable" + larguraTable);

                        // Single selection keeps the focused row, which excluir and continuar
                        // read, the only one the operator can pick.
                        VendasCarregarVendaController.getTableViewVendasSalvar().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
                        VendasCarregarVendaController.getTableViewVendasSalvar().getColumns().get(0).setMinWidth(larguraTable * 0.20);
                        VendasCarregarVendaController.getTableViewVendasSalvar().getColumns().get(1).setMaxWidth(larguraTable * 0.25);
                        VendasCarregarVendaController.getTableViewVendasSalvar().getColumns().get(2).setMinWidth(larguraTable * 0.30);
                        VendasCarregarVendaController.getTableViewVendasSalvar().getColumns().get(3).setMaxWidth(larguraTable * 0.25);

                        VendasCarregarVendaController.getC1ID().setStyle("-fx-alignment: CENTER;-fx-padding:0 0 0 10 ;");
                        VendasCarregarVendaController.getC2DataSalvamento().setStyle("-fx-alignment: CENTER;-fx-padding:0 0 0 10 ;");
                        VendasCarregarVendaController.getC3NomeCliente().setStyle("-fx-alignment: CENTER;-fx-padding:0 0 0 10 ;");
                        VendasCarregarVendaController.getC4CpfCnpj().setStyle("-fx-alignment: CENTER;-fx-padding:0 0 0 10 ;");
                    });

                    // Each sale is added in its own runLater task. These tasks queue behind the
                    // setup task above, so rows never land in a table still being cleared.
                    for (int i = 0; i < arrVendas.length(); i++) {
                        JSONObject venda = arrVendas.getJSONObject(i);
                        Platform.runLater(() -> {
                            VendasCarregarVendaController.getTableViewVendasSalvar().getItems().add(venda);
                        });
                    }

                } catch (IllegalArgumentException ex) {
                    // Stack frames are joined by ", ", and the replace puts each frame on its own
                    // line in the log.
                    new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                }

                // Queued last, so focus moves to the table after all rows exist.
                Platform.runLater(() -> {
                    VendasCarregarVendaController.getTableViewVendasSalvar().requestFocus();
                });
            }

        } catch (Exception ex) {
            // Also catches failures from reading the repository or parsing JSON before anything is
            // posted to the UI.
            new RepositorioArquivos().gravaErro("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
        }
    }

    /**
     * Deletes the focused saved sale after a Yes/No confirmation, then refreshes the list.
     */
    public void excluirVendaSelecionada() {
        Alert.AlertType alertType;
        String titulo;
        String mensagem;
        String botaoCancelar;
        String botaoOK;
        String botaoExtra;

        // Uses the focused index rather than a selected item; with single selection these coincide
        // once a row has been clicked or navigated to.
        JSONObject row = VendasCarregarVendaController.getTableViewVendasSalvar().getItems().get(VendasCarregarVendaController.getTableViewVendasSalvar().getSelectionModel().getFocusedIndex());

        // A row with no keys is treated as nothing to delete, and no dialog appears.
        if (!row.isEmpty()) {
            alertType = Alert.AlertType.CONFIRMATION;
            titulo = "Atenção";
            mensagem = "Deseja realmente excluir essa venda salva?";
            botaoCancelar = "Sim";
            botaoOK = "Não";
            botaoExtra = "";
            ButtonType showAlert = App.showAlert(alertType, titulo, mensagem, botaoCancelar, botaoOK, botaoExtra);
            ButtonBar.ButtonData buttonData = showAlert.getButtonData();

            // Only a reply whose button data matches YES deletes; any other reply leaves the saved
            // sale untouched.
            if (buttonData == ButtonType.YES.getButtonData()) {
                int codVenda = row.getInt("codVenda");
                // Returns whether the repository removed the sale with this code.
                boolean ok = repositorio.removerVendaSalva(codVenda);
                if (ok) {
                    // Reloads from the repository, so the table reflects what is actually stored.
                    popularTabela();

                    alertType = Alert.AlertType.INFORMATION;
                    titulo = "";
                    mensagem = "Venda excluída com sucesso!";
                    App.showAlert(alertType, titulo, mensagem);
                } else {
                    alertType = Alert.AlertType.INFORMATION;
                    titulo = "";
                    mensagem = "Ocorreu algum erro e não foi possivel excluir a venda!";
                    App.showAlert(alertType, titulo, mensagem);
                }
            } else {
                //não faz nada
            }
        }
    }

    /**
     * Entry point for resuming. It checks that the table has rows and that the focused row has
     * data before handing off.
     */
    public void continuarVenda() {
        Alert.AlertType alertType;
        String titulo;
        String mensagem;

        // With an empty table, nothing happens and no message is shown.
        if (VendasCarregarVendaController.getTableViewVendasSalvar().getItems().size() > 0) {
            JSONObject row = VendasCarregarVendaController.getTableViewVendasSalvar().getItems().get(VendasCarregarVendaController.getTableViewVendasSalvar().getSelectionModel().getFocusedIndex());
            if (row.isEmpty()) {
                alertType = Alert.AlertType.INFORMATION;
                titulo = "Atenção!";
                mensagem = "Você deve selecionar uma venda primeiro para poder continuar!";
                App.showAlert(alertType, titulo, mensagem);
            } else {
                continuarVendaSalva(row);
            }
        }
    }

    /**
     * Resumes a saved sale. The loader shows and the button is disabled at once; the repository
     * work then runs on background threads, and every outcome posts UI updates back with runLater.
     */
    public void continuarVendaSalva(JSONObject row) {
        System.out.println("DadosPedidoEmAndamento.getArrProdutosVenda().length(): " + DadosPedidoEmAndamento.getArrProdutosVenda().length());

        // The button stays disabled until a failure path re-enables it, which blocks a second
        // click from starting a parallel load.
        Platform.runLater(() -> {
            App.showLoad(true);
            VendasCarregarVendaController.getBotãoContinuarVendaSalva().setDisable(true);
        });

        // The 300 ms pause lets the loader appear before the work starts; an interrupt only cuts
        // the pause short.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {

            }

            // A non-empty product array means a sale is in progress, so the operator must confirm
            // before it is replaced.
            if (DadosPedidoEmAndamento.getArrProdutosVenda().length() > 0) {
                Platform.runLater(() -> {
                    Alert.AlertType alertType;
                    String titulo;
                    String mensagem;
                    String botaoCancelar;
                    String botaoOK;
                    String botaoExtra;

                    // The loader is hidden before the modal confirmation so it does not cover the
                    // dialog.
                    App.showLoad(false);

                    alertType = Alert.AlertType.CONFIRMATION;
                    titulo = "Atenção!";
                    mensagem = "Existe uma venda em andamento. Deseja cancelar a venda atual e carregar a venda salva?";
                    botaoCancelar = "Sim";
                    botaoOK = "Não";
                    botaoExtra = "";

                    ButtonType showAlert = App.showAlert(alertType, titulo, mensagem, botaoCancelar, botaoOK, botaoExtra);
                    ButtonBar.ButtonData buttonData = showAlert.getButtonData();
                    // This block runs on the JavaFX thread, so the load moves to another
                    // background thread to keep the UI responsive.
                    if (buttonData == ButtonType.YES.getButtonData()) {
                        Platform.runLater(() -> {
                            App.showLoad(true);
                        });

                        new Thread(() -> {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ex) {

                            }

                            // A row without data just re-enables the button.
                            if (!row.isEmpty()) {
                                int codVenda = row.getInt("codVenda");

                                // An empty result means no saved sale with this code was found;
                                // the operator is told, and the button is re-enabled for another
                                // choice.
                                JSONObject venda = repositorio.continuarVendaSalva(codVenda);

                                if (venda.isEmpty()) {
                                    Platform.runLater(() -> {
                                        App.showLoad(false);
                                        App.showAlert(Alert.AlertType.INFORMATION, "", "Não foi possivel localizar a venda para continuar!");
                                        VendasCarregarVendaController.getBotãoContinuarVendaSalva().setDisable(false);
                                    });
                                } else {
                                    // The saved sale becomes the current sale only if
                                    // recuperandoVenda reports success.
                                    boolean ok = salvar.recuperandoVenda(venda);
                                    if (ok) {
                                        // The saved copy is removed only after a successful
                                        // restore, so a failed restore keeps the sale available to
                                        // retry.
                                        repositorio.removerVendaSalva(codVenda);

                                        Platform.runLater(() -> {
                                            try {
                                                PopUpController.fecharPopUp();
                                                App.showLoad(false);
                                                // Closes the popup and switches the root to the
                                                // sales screen; an IOException from loading that
                                                // view is logged through
                                                // gravaErroSemOpcaoDeEnviarEmail.
                                                App.setRoot("views/vendas/Vendas");
                                            } catch (IOException ex) {
                                                new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                                            }
                                        });
                                    } else {
                                        Platform.runLater(() -> {
                                            App.showLoad(false);
                                            VendasCarregarVendaController.getBotãoContinuarVendaSalva().setDisable(false);
                                        });
                                    }
                                }
                            } else {
                                Platform.runLater(() -> {
                                    App.showLoad(false);
                                    VendasCarregarVendaController.getBotãoContinuarVendaSalva().setDisable(false);
                                });
                            }

                            // Hides the loader again after any branch, covering paths that did not
                            // hide it themselves.
                            Platform.runLater(() -> {
                                App.showLoad(false);
                            });

                        }).start();

                    } else if (buttonData == ButtonType.NO.getButtonData()) {
                        // Declining closes the popup and keeps the current sale as it is.
                        PopUpController.fecharPopUp();
                        Platform.runLater(() -> {
                            App.showLoad(false);
                        });
                    }
                });
            } else {
                // With no sale in progress, the same fetch, restore and remove steps run directly
                // on this background thread, without a confirmation.
                if (!row.isEmpty()) {
                    int codVenda = row.getInt("codVenda");

                    JSONObject venda = repositorio.continuarVendaSalva(codVenda);

                    if (venda.isEmpty()) {
                        Platform.runLater(() -> {
                            App.showLoad(false);
                            App.showAlert(Alert.AlertType.INFORMATION, "", "Não foi possivel localizar a venda para continuar!");
                            VendasCarregarVendaController.getBotãoContinuarVendaSalva().setDisable(false);
                        });
                    } else {
                        boolean ok = salvar.recuperandoVenda(venda);
                        if (ok) {
                            // As above, the saved copy is removed only once the restore succeeded.
                            repositorio.removerVendaSalva(codVenda);

                            Platform.runLater(() -> {
                                try {
                                    PopUpController.fecharPopUp();
                                    App.showLoad(false);
                                    // Loads the sales view on the JavaFX thread after the popup is
                                    // closed.
                                    App.setRoot("views/vendas/Vendas");
                                } catch (IOException ex) {
                                    new RepositorioArquivos().gravaErroSemOpcaoDeEnviarEmail("Erro: " + ex + "\nRastro do Erro: " + Arrays.toString(ex.getStackTrace()).replace(", ", ", \n"));
                                }
                            });
                        } else {
                            Platform.runLater(() -> {
                                App.showLoad(false);
                                VendasCarregarVendaController.getBotãoContinuarVendaSalva().setDisable(false);
                            });
                        }
                    }
                } else {
                    Platform.runLater(() -> {
                        App.showLoad(false);
                        VendasCarregarVendaController.getBotãoContinuarVendaSalva().setDisable(false);
                    });
                }

                // Final hide of the loader for every outcome of the no-confirmation path.
                Platform.runLater(() -> {
                    App.showLoad(false);
                });
            }
        }).start();
    }

}
