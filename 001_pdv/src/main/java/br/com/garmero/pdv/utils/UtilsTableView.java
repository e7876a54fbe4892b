/*
 * Sets up editable JavaFX table columns of JSONObject rows whose cells show numbers formatted
 * either as three-decimal quantities or as money with 2 to 5 decimals. habilitaEdicaoCelula
 * installs the cell factory and makes the table editable, and format does the number conversion
 * through Utils.
 */
package br.com.garmero.pdv.utils;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

import org.json.JSONObject;

public class UtilsTableView {

    /**
     * The casas flag selects the format: true uses the three-decimal quantity format, and false
     * uses the money format without a currency sign.
     */
    public static void habilitaEdicaoCelula(final TableColumn<JSONObject, String> celula, final boolean casas, final TableView<JSONObject> tableViewDeHabilitaEdicao) {

        celula.setCellFactory(column -> {
            return new TextFieldTableCell<JSONObject, String>(new DefaultStringConverter()) {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText("");
                    } else {
                        // Text with no digits is left as super.updateItem set it, so only numeric
                        // items are reformatted.
                        if (Utils.temNumero(item)) {
                            setText(format(Utils.removerCaracteresEspeciaisParaDinheiroBigDecimal(item), casas));
                        }
                    }
                    // The styling and cursor apply to every cell, empty ones included, and each
                    // cell is marked selected.
                    this.setStyle("-fx-background-color:#a8e2f7; -fx-border-color: white; -fx-border-width: 2; -fx-alignment: CENTER-RIGHT; -fx-text-fill: black;");
                    this.setCursor(Cursor.TEXT);
                    updateSelected(true);
                }
            };
        });

        // The refresh makes cells that already exist pick up the new factory.
        tableViewDeHabilitaEdicao.refresh();
        tableViewDeHabilitaEdicao.setEditable(true);

    }

    private static void pressEnterKey() {

        // The Enter key press is posted to the JavaFX thread, and an AWTException from creating
        // the Robot is ignored.
        Platform.runLater(() -> {
            try {
                Robot robot = new Robot();
                robot.keyPress(KeyEvent.VK_ENTER);
                robot.keyRelease(KeyEvent.VK_ENTER);
            } catch (AWTException e) {

            }
        });
    }

    public static String format(String item, boolean casas) {

        if (casas) {
            // new BigDecimal throws NumberFormatException if the cleaned item is not a plain
            // decimal string.
            item = Utils.formatarQuantidadeTresCasas(new BigDecimal(item));
        } else {
            item = Utils.formatarDinheiroDecimalMin2Max5SemSifrao(new BigDecimal(item));
        }
        return item;

    }

}
