/*
 * Drives the document tray in a real, visible window to check two behaviours: the header checkbox
 * that marks and unmarks the selection column, and the popup that opens when an observation cell
 * is pressed. bandeja builds each row through setGridXml from a SOAP template, fills the tray
 * panel shared through Index, and shows it in a frame with the buttons panel. cierra disposes that
 * frame after each test. Synthetic mouse events are dispatched on the event thread. The helpers
 * then poll the window list or a condition until the expected state appears, failing after about
 * ten seconds.
 */
package ec.gov.informatica.firmadigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The tray's header checkbox and the observation popup. */
public class BandejaTest {

    /**
     * The %d in SmtNo is filled with the row index, so each row gets its own submission number,
     * for example row 2 ends in 2P. arg0 carries an escaped XML document as text.
     */
    private static final String SOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:ns0=\"http://soapinterop.org/xsd\"><soapenv:Header><ns0:UserId>0912345678</ns0:UserId>"
            + "<ns0:UserOcesCd>0912345678</ns0:UserOcesCd><ns0:RcsdEdocAfrCd>001</ns0:RcsdEdocAfrCd>"
            + "<ns0:RcsdEdocTypeCd>DAI</ns0:RcsdEdocTypeCd><ns0:SmtNo>0190000920160000000%dP</ns0:SmtNo>"
            + "<ns0:DocPrcsType>O</ns0:DocPrcsType></soapenv:Header><soapenv:Body><ns0:sendDoc>"
            + "<arg0>&lt;doc/&gt;</arg0></ns0:sendDoc></soapenv:Body></soapenv:Envelope>";

    /**
     * Set on the event thread inside bandeja and disposed in cierra. It stays null if a test fails
     * before the frame is built, which is why cierra checks it.
     */
    private JFrame ventana;

    @AfterEach
    public void cierra() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (ventana != null) {
                ventana.dispose();
            }
        });
    }

    /** Fills the tray with the rows that setGridXml makes, the way Cargar does, and shows it. */
    private JTable bandeja(int filas) throws Exception {
        // Both server names are pointed at the TEST entry of the messages before any row is built.
        Index.CDES_SVR = Index.VDES_SVR = Mensajes.getById("cdes_svr.TEST");
        // With a null parent, this panel is used only to turn each SOAP text into a row array and
        // as the bottom strip of the frame.
        ProgressSendEdoc botones = new ProgressSendEdoc(null);
        Object[][] datos = new Object[filas][];
        for (int i = 0; i < filas; i++) {
            datos[i] = botones.setGridXml(new ByteArrayInputStream(
                    String.format(SOAP, i).getBytes(StandardCharsets.UTF_8)), new JDialog());
        }
        TablePanelBandejaDoc bandeja = Index.getJtpTablePanelBandejaDoc();
        // Filling and showing happen on the event thread. The frame must be packed and visible so
        // that header and cell rectangles have real sizes for the mouse events.
        SwingUtilities.invokeAndWait(() -> {
            bandeja.setLlenarTabla(datos);
            ventana = new JFrame();
            ventana.add(bandeja, "Center");
            ventana.add(botones, "South");
            ventana.pack();
            ventana.setVisible(true);
        });
        return bandeja.getJTable();
    }

    private static void raton(Component c, int id, Rectangle celda) throws Exception {
        // Events aim at the centre of the rectangle; for example, a 100x20 cell at the origin
        // gives the point (50,10).
        Point p = new Point((int) celda.getCenterX(), (int) celda.getCenterY());
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
    }

    private static void clicCabecera(JTable tabla, int columna) throws Exception {
        raton(tabla.getTableHeader(), MouseEvent.MOUSE_CLICKED, tabla.getTableHeader().getHeaderRect(columna));
    }

    private static String marcas(JTable tabla) {
        String s = "";
        for (int i = 0; i < tabla.getRowCount(); i++) {
            s += tabla.getValueAt(i, 0);
        }
        // Turns column 0 into digits, so true, false, true becomes "101".
        return s.replace("true", "1").replace("false", "0");
    }

    @Test
    public void laCasillaDeLaCabeceraMarcaYDesmarcaTodasLasFilas() throws Exception {
        JTable tabla = bandeja(3);
        // Row 1 is unmarked first, so the click starts from a mixed column. The header box starts
        // unchecked, so the first click must turn every row on and the second must turn every row
        // off.
        SwingUtilities.invokeAndWait(() -> tabla.setValueAt(false, 1, 0));
        clicCabecera(tabla, 0);
        assertEquals("111", marcas(tabla));
        clicCabecera(tabla, 0);
        assertEquals("000", marcas(tabla));
    }

    /** A click on an observation opens its full text, an empty one too; the cell takes the row's state colour. */
    @Test
    public void unClicEnLaObservacionMuestraSuTextoCompleto() throws Exception {
        JTable tabla = bandeja(2);
        String texto = "ERROR [070] La clasificacion del certificado no esta dentro de lo solicitado.\n\nFecha Proceso: [hoy]";
        SwingUtilities.invokeAndWait(() -> {
            tabla.setValueAt(texto, 1, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
            tabla.setValueAt(Mensajes.getById("bandeja.doc.col.5.3"), 1, TablePanelBandejaDoc.COLUMNA_ESTADO);
        });
        // After row 1's state is set from the message bandeja.doc.col.5.3, its column 8 cell must
        // render with a red background.
        assertEquals(Color.RED, tabla.prepareRenderer(tabla.getCellRenderer(1, 8), 1, 8).getBackground());
        // A mouse press on the cell opens the popup, which is found by its title: the header text
        // of the observation column.
        raton(tabla, MouseEvent.MOUSE_PRESSED, tabla.getCellRect(1, TablePanelBandejaDoc.COLUMNA_OBSERVACION, false));
        String titulo = Mensajes.getById("bandeja.doc.col." + TablePanelBandejaDoc.COLUMNA_OBSERVACION);
        Window popup = dialogo(w -> w instanceof JDialog && titulo.equals(((JDialog) w).getTitle()));
        assertEquals(texto, ((JTextArea) buscar(popup, JTextArea.class, null)).getText());
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) buscar(popup, AbstractButton.class, "Ok")).doClick());
        // Waits until the popup is hidden and the table has left edit mode, so the next check
        // reads the committed value rather than the editor's.
        esperar(() -> !popup.isVisible() && !tabla.isEditing());
        assertEquals(texto, tabla.getValueAt(1, TablePanelBandejaDoc.COLUMNA_OBSERVACION));
        // A null observation on row 0 must still open a popup, this time with empty text.
        SwingUtilities.invokeAndWait(() -> tabla.setValueAt(null, 0, TablePanelBandejaDoc.COLUMNA_OBSERVACION));
        raton(tabla, MouseEvent.MOUSE_PRESSED, tabla.getCellRect(0, TablePanelBandejaDoc.COLUMNA_OBSERVACION, false));
        // The second press must show the very same window object again, not a new dialog.
        dialogo(w -> w == popup);
        assertEquals("", ((JTextArea) buscar(popup, JTextArea.class, null)).getText());
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) buscar(popup, AbstractButton.class, "Ok")).doClick());
        esperar(() -> !popup.isVisible() && !tabla.isEditing());
    }

    /**
     * Keeps the last visible window that matches in each scan. The one-element array lets the
     * lambda hand that window back.
     */
    private static Window dialogo(Predicate<Window> cual) throws Exception {
        Window[] w = new Window[1];
        esperar(() -> {
            for (Window v : Window.getWindows()) {
                if (v.isVisible() && cual.test(v)) {
                    w[0] = v;
                }
            }
            return w[0] != null;
        });
        return w[0];
    }

    private static Component buscar(Container c, Class<?> tipo, String texto) {
        for (Component hijo : c.getComponents()) {
            // The cast to AbstractButton is reached only when a text is given, so a text may be
            // passed only when searching for buttons.
            if (tipo.isInstance(hijo) && (texto == null || texto.equals(((AbstractButton) hijo).getText()))) {
                return hijo;
            }
            Component r = hijo instanceof Container ? buscar((Container) hijo, tipo, texto) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static void esperar(java.util.function.BooleanSupplier condicion) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, then checks once more so that a
        // timeout fails with the final state.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condicion.getAsBoolean());
    }
}
