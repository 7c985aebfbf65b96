package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
  * Permite Anadir una Grilla a la pantalla de la Bandeja de documentos
 */
public class TablePanelBandejaDoc extends JPanel{

    /**
     * Rebuilt by setLlenarTabla on every call. Callers must fetch the model again after a refill
     * instead of caching an old reference.
     */
    private JTable jTable = null;
    private LlenarTabla localkp = null;
    /**Cabecera de la Tabla*/
    private Object cabecera []={true, Mensajes.getById("bandeja.doc.col.1"),
        Mensajes.getById("bandeja.doc.col.2"),  Mensajes.getById("bandeja.doc.col.3"),
        Mensajes.getById("bandeja.doc.col.4"),  Mensajes.getById("bandeja.doc.col.5"),
        Mensajes.getById("bandeja.doc.col.6"),  Mensajes.getById("bandeja.doc.col.7"),
        Mensajes.getById("bandeja.doc.col.8"),  Mensajes.getById("bandeja.doc.col.9"),
        Mensajes.getById("bandeja.doc.col.10"),  Mensajes.getById("bandeja.doc.col.11")};
    /**Columna donde se muestra el estado del documento*/
    public static int COLUMNA_ESTADO = 5;
    /**Columna donde se muestra la observacion del documento*/
    public static int COLUMNA_OBSERVACION = 8;
    private static TablePanelBandejaDoc instance = null;

    /**
     *Obtiene la instancia unica de la Clase
     */
    public static synchronized TablePanelBandejaDoc getInstance() {
        // Created lazily on the first call. The constructor is public, so demo() and other code
        // can still create separate instances that do not share this table.
        if (null == instance) {
            instance = new TablePanelBandejaDoc();
        }
        return instance;
    }

    public TablePanelBandejaDoc() {
        //Establecemos la configuración del JPanel.
        super(new FlowLayout(FlowLayout.CENTER, 0, 0));
        jTable = new JTable();
        // Builds the columns, widths and renderers before any data arrives, so the empty panel
        // already shows the full header.
        setLlenarTabla((Object[][]) null);
        JScrollPane scrollPane = new JScrollPane();
        // The visible widths add up to 50+130+80+150+50+100 = 560 px, which is more than 424 px,
        // so the table scrolls horizontally.
        scrollPane.setPreferredSize(new Dimension(424, 170));
        //Create the scroll pane and add the table to it.
        scrollPane.setViewportView(jTable);
        //Add the scroll pane to this panel.
        add(scrollPane);
    }
    
     /*
     * Metodo que permite obtener la tabla
     */

    public JTable getJTable() {
        return jTable;
    }
     /*
     * Metodo que permite obtener la LlenarTabla
     */

    public LlenarTabla getLocalKp() {
        return localkp;
    }
     /*
     * Metodo que permite Ingresar los datos y el ancho de la tabla
     * y plasmarlo en pantalla
     */

    public void setLlenarTabla(Object data[][]) {
        // One entry per header column, 12 in all. A width of 0 hides columns 3, 6, 7, 9, 10 and
        // 11. The loop below reads this array for every model column, so it must have at least as
        // many entries as the model.
        int anchoColumna[] = {50, 130, 80, 0, 150, 50, 0, 0, 100, 0, 0, 0};
             
        localkp = new LlenarTabla(data, cabecera) { 
            // Column 0 is Boolean so the table uses a checkbox editor for it. Column 8 is JPanel,
            // the observation column that uses the popup editor.
            public Class getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        return Boolean.class;
                    case 8:
                        return JPanel.class;
                    default:
                        return String.class;
                }
            }

            // Only the checkbox column and the observation column react to clicks. All other cells
            // are read-only.
            public boolean isCellEditable(int row, int col) {
                if (col == 0) {
                    return true;
                } else if (col == COLUMNA_OBSERVACION) {
                    return true;
                } else {
                    return false;
                }
            }
        }; 
        //Se configura el ancho de la columna
        jTable.setAutoResizeMode(jTable.AUTO_RESIZE_OFF);
        // Auto-resize is turned off first so the preferred widths set below are kept and
        // zero-width columns stay hidden.
        jTable.setModel(localkp);
        //Se asigna el renderer a las columnas de la tabla
        for (int i = 0; i < jTable.getColumnModel().getColumnCount() - 1; i++) {
            jTable.getColumnModel().getColumn(i).setCellRenderer(new DatosRenderer());
        }
        TablePanelBandejaDocPopupEditor tablaeditor = new TablePanelBandejaDocPopupEditor();
        jTable.getColumnModel().getColumn(COLUMNA_OBSERVACION).setCellEditor(tablaeditor);
        jTable.getColumnModel().getColumn(COLUMNA_OBSERVACION).setCellRenderer(new TablePanelBandejaDocPopupEditorRenderObs());
        
        // The header of column 0 uses its own renderer, which receives the table and the column
        // index.
        jTable.getColumnModel().getColumn(0).setHeaderRenderer(new TablePanelBandejaDocSelectAllHeader(jTable, 0));

        for (int i = 0; i < jTable.getColumnModel().getColumnCount(); i++) {
            jTable.getColumnModel().getColumn(i).setPreferredWidth(anchoColumna[i]);
            // Setting both the minimum and maximum width to 0, and turning off resizing, stops the
            // user from dragging a hidden column open.
            if (anchoColumna[i] == 0) {
                jTable.getColumnModel().getColumn(i).setMinWidth(0);
                
                jTable.getColumnModel().getColumn(i).setMaxWidth(0);
                
                jTable.getColumnModel().getColumn(i).setResizable(false);
            }
        }

    }

    /*
     * Metodo que refresca la tabla 
     */

    public void setReiniciaTablaCertificado() {
        if (jTable.getRowCount() > 0) {
            localkp.setRowCount(0);
            jTable.setModel(localkp);
        }
    }

    /*
     * Metodo que permite la selecion de filas
     */

    public void setSelecionaPrimeraFila() {
        // Guarded because setRowSelectionInterval throws on an empty table.
        if (jTable.getRowCount() > 0) {
            jTable.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Returns true for null or "". Any other value, including a string of only spaces, counts as
     * present.
     */
    public static boolean isNull(Object obj) {
        if (obj instanceof String) {
            return (obj.equals("") || obj == null) ? true : false;
        } else {
            return obj == null ? true : false;
        }
    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    private static void demo() {
        //Create and set up the window.
        JFrame frame = new JFrame("SimpleTableDemo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Create and set up the content pane.
        TablePanelBandejaDoc newContentPane = new TablePanelBandejaDoc();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        demo();
    }

    /**
     * Colours the whole row by the state in COLUMNA_ESTADO: green for bandeja.doc.col.5.2 and red
     * for bandeja.doc.col.5.3.
     */
    class DatosRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Color fondo, letra;
            
            // The superclass reuses a background set here for unselected cells. Clearing it first
            // stops the previous cell's state colour from carrying over.
            setBackground(null);
            setForeground(null);
            
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JCheckBox label2 = new JCheckBox();
            Icon icono = null;
            String dato = null;
            //La columna 0 se muestra como casilla de verificacion
            if (value != null && column == 0) {
                // Only the text "true", in any case, gives a ticked box.
                label2.setSelected((Boolean.valueOf(value.toString())));
                label2.setHorizontalAlignment(JLabel.CENTER);
                
                if (isSelected) {
                    label2.setForeground(table.getSelectionForeground());
                    fondo = table.getSelectionBackground();
                } else {
                    label2.setForeground(table.getForeground());
                    fondo = table.getBackground();
                }
                try {
                    // The row index is a view index. If the row or the state column is missing at
                    // paint time, the cell keeps the selection or table colour.
                    if (Mensajes.getById("bandeja.doc.col.5.2").equals(table.getValueAt(row, COLUMNA_ESTADO))) {
                    fondo = Color.GREEN;
                    } else if (Mensajes.getById("bandeja.doc.col.5.3").equals(table.getValueAt(row, COLUMNA_ESTADO))) {
                    fondo = Color.RED;
                    }
                } catch (ArrayIndexOutOfBoundsException e){
                    System.out.println("TablePanelBandejaDoc.DatosRenderer ArrayIndexOutOfBoundsException 1 - row[" + row + "] | column[" + column + "] :" + e.getMessage());
                }
                label2.setBackground(fondo);
                return label2;
            } else {

                if (isSelected) {
                    fondo = table.getSelectionBackground();
                    letra = table.getSelectionForeground();
                } else {
                    fondo = table.getBackground();
                    letra = table.getForeground();
                }

                //Se colorea la fila segun el estado del documento
                try {
                    if (Mensajes.getById("bandeja.doc.col.5.2").equals(table.getValueAt(row, COLUMNA_ESTADO))) {
                    fondo = Color.GREEN;
                    } else if (Mensajes.getById("bandeja.doc.col.5.3").equals(table.getValueAt(row, COLUMNA_ESTADO))) {
                    fondo = Color.RED;
                    }
                } catch (ArrayIndexOutOfBoundsException e){
                    System.out.println("TablePanelBandejaDoc.DatosRenderer ArrayIndexOutOfBoundsException 2 - row[" + row + "] | column[" + column + "] :" + e.getMessage());
                }
                
                setBackground(fondo);
                setForeground(letra);
                // Shows the full text as a tooltip, because narrow columns cut it off.
                label.setToolTipText(label.getText());
                return label;
            }
        }
    }
}
