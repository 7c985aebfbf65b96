/*
 * Renders the header of one checkbox column and toggles that column for every row when its header
 * cell is clicked. The constructor attaches a mouse listener to the table header. The renderer
 * only returns this same checkbox with the header border, so the checkbox's own selected state is
 * what gets painted. A click flips that state and then copies it into each row of the model.
 */
package ec.gov.informatica.firmadigital;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Cabecera con casilla de la columna de seleccion de la bandeja: un clic marca todas las filas,
 * el siguiente las desmarca.
 */
@SuppressWarnings("serial")
public class TablePanelBandejaDocSelectAllHeader extends JCheckBox implements TableCellRenderer {

    /**
     * columna is used as a view index in getColumn and as a model index in the comparison and in
     * setValueAt, so the column must sit at the same position in both.
     */
    public TablePanelBandejaDocSelectAllHeader(final JTable jTable, final int columna) {
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
        final JTableHeader header = jTable.getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // La tabla cambia de renderer cada vez que se llena; solo responde el actual.
                if (jTable.getColumnModel().getColumn(columna).getHeaderRenderer() != TablePanelBandejaDocSelectAllHeader.this
                        || jTable.convertColumnIndexToModel(header.columnAtPoint(e.getPoint())) != columna) {
                    return;
                }
                // An open cell editor is stopped first so that its pending value is committed
                // before the loop, instead of being written back over the new mark afterwards.
                if (jTable.isEditing()) {
                    jTable.getCellEditor().stopCellEditing();
                }
                setSelected(!isSelected());
                for (int fila = 0; fila < jTable.getRowCount(); fila++) {
                    jTable.getModel().setValueAt(isSelected(), fila, columna);
                }
                // The header is repainted because the checkbox is only painted through the
                // renderer; without the repaint the old mark would stay on screen.
                header.repaint();
            }
        });
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }
}
