/*
 * Shows the loaded certificates one per row and turns the current selection into the status
 * panel's contents. setLlenarTabla replaces the model with a LlenarTabla built from the rows and
 * fixed headers. It hides the columns holding dates, issuer, key material, password and
 * certificate, and it installs the renderers. Column 0 gets an ImageRenderer that draws an expiry
 * icon and, while painting, copies the selected row into Index's status panel; every other column
 * shows its text as a tooltip. The radio-button listener clears the table before loading and
 * selects the first row after filling it.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.imagenes.Imagenes;
import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class TablePanel extends JPanel {

    private JTable jTable = null;
    /**
     * The current model. setLlenarTabla replaces it, and setReiniciaTablaCertificado empties it in
     * place.
     */
    private LlenarTabla localkp = null;
    /**
     * The ten headers double as keys: ImageRenderer finds each column by comparing its header with
     * these same message ids.
     */
    private String[] cabecera = new String[]{
        Mensajes.getById("tab1.table.column0"), Mensajes.getById("tab1.table.column1"), Mensajes.getById("tab1.table.column2"), Mensajes.getById("tab1.table.column3"), Mensajes.getById("tab1.table.column4"), Mensajes.getById("tab1.table.column5"), Mensajes.getById("tab1.table.column6"), Mensajes.getById("tab1.table.column7"), Mensajes.getById("tab1.table.column8"), Mensajes.getById("tab1.table.column9")};

    //Implementación del patrón Singleton.
    private static TablePanel instance = null;

    /**
     * Synchronized, so the first concurrent callers cannot each create an instance; every later
     * call returns the same one.
     */
    public static synchronized TablePanel getInstance() {
        //Sí la instancia no ha sido creado, la crea:
        if (TablePanel.instance == null) {
            TablePanel.instance = new TablePanel();
        }
        //Devuelve la instancia.
        return TablePanel.instance;
    }

    public TablePanel() {
        super(new FlowLayout(FlowLayout.CENTER, 0, 0));
        this.jTable = new JTable();
        // Installs a model and the renderers with no rows and no origin before the table goes into
        // the scroll pane, so headers and widths are in place from the start.
        this.setLlenarTabla((Object[][]) null, null);
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setPreferredSize(new Dimension(424, 80));
        jScrollPane.setViewportView(jTable);
        //Añade el JScrollPane al contenedor.
        this.add(jScrollPane);
    }

    public JTable getJTable() {
        return jTable;
    }

    public LlenarTabla getLocalKp() {
        return localkp;
    }

    public void setLlenarTabla(Object param[][], String campoOrigen) {
        // Preferred widths by column: 50 for the user, 184 for the policy, 6 for the serial. A
        // width of 0 hides the column completely by also pinning its minimum and maximum to 0 and
        // blocking resizing. This keeps expiry, issuer, start date, key material, password and
        // certificate in the model but off screen. The array has ten entries, so the column model
        // must not have more columns than that.
        final int lineaTabla[] = new int[]{50, 184, 0, 0, 0, 0, 0, 0, 0, 6};
        this.localkp = new LlenarTabla(param, this.cabecera);
        jTable.setModel(this.localkp);
        // Column 0 gets the icon renderer. The loop below gives the tooltip renderer only to
        // columns with index above 0, so column 0 keeps this one.
        jTable.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer(jTable, campoOrigen));

        for (int i = 0; i < jTable.getColumnModel().getColumnCount(); i++) {
            jTable.getColumnModel().getColumn(i).setPreferredWidth(lineaTabla[i]);
            if (lineaTabla[i] == 0) {
                jTable.getColumnModel().getColumn(i).setMinWidth(0);
                jTable.getColumnModel().getColumn(i).setMaxWidth(0);
                jTable.getColumnModel().getColumn(i).setResizable(false);
            }
            if (i > 0) {
                jTable.getColumnModel().getColumn(i).setCellRenderer(new DatosRenderer());
            }
        }
    }

    /**
     * Empties the current model and reinstalls it; a table with no rows is left alone.
     */
    public void setReiniciaTablaCertificado() {
        if (jTable.getRowCount() > 0) {
            this.localkp.setRowCount(0);
            jTable.setModel(this.localkp);
        }
    }

    /**
     * Uses the cell's own text as its tooltip, so text cut off by a narrow column can still be
     * read.
     */
    class DatosRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            l.setToolTipText(l.getText());
            return l;
        }
    }

    /**
     * Renders column 0. Besides drawing the user name with an expiry icon, it rebuilds a
     * DatosUsuario from the selected rows and hands it to the status panel. This is how the status
     * panel follows the selection whenever this column is painted.
     */
    class ImageRenderer extends DefaultTableCellRenderer {

        private JTable jTable = null;
        private String campoOrigen = null;

        public ImageRenderer(JTable jTable, String campoOrigen) {
            this.jTable = jTable;
            this.campoOrigen = campoOrigen;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                    row, column);
            // Empty cells get no icon, no tooltip and no status update.
            if (value != null) {

                // Column 2 of the model holds the expiry as text beginning with a yyyy-MM-dd date.
                // Both it and today are parsed at day precision, so the time of day plays no part.
                if (this.jTable.getModel().getValueAt(row, 2) != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String desdeFecha = this.jTable.getModel().getValueAt(row, 2).toString();
                    String today = sdf.format(new java.util.Date());
                    Date dateAfter, dateToday;
                    try {
                        dateAfter = sdf.parse(desdeFecha);
                        dateToday = sdf.parse(today);
                        // The same day shows cert_warn.png and an earlier day shows
                        // cert_expire.png. An expiry one day after today compares greater than 0
                        // and shows cert_valid.png.
                        if (dateAfter.compareTo(dateToday) == 0) {
                            setIcon(Imagenes.createImageIcon("cert_warn.png"));
                        } else if (dateAfter.compareTo(dateToday) < 0) {
                            setIcon(Imagenes.createImageIcon("cert_expire.png"));
                        } else if (dateAfter.compareTo(dateToday) > 0) {
                            setIcon(Imagenes.createImageIcon("cert_valid.png"));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                setHorizontalAlignment(SwingConstants.LEFT);
                // getSelectedRows and the table's own getValueAt both use view indexes, so the
                // rows read below are the rows the user selected.
                int ind[] = this.jTable.getSelectedRows();
                int columns = this.jTable.getColumnCount();
                DatosUsuario datosUsuario = new DatosUsuario();
                // Password editing is switched off for every certificate picked from the table.
                datosUsuario.setContraseniaEditable(false);
                datosUsuario.setContraseniaEnable(false);
                // Every selected row writes into the same DatosUsuario, so with several rows
                // selected the last one wins. The status panel is updated after each column, and
                // the final call carries the complete row.
                for (int row_i = 0; row_i < ind.length; row_i++) {
                    // Columns are matched by header text rather than position, so moving columns
                    // in the view does not change which field gets which value. The casts require
                    // Strings, a KeyStore, a PrivateKey and an X509Certificate in the matching
                    // columns.
                    for (int col_i = 0; col_i < columns; col_i++) {
                        //usuario	clasificacion	fechaExpiracion	emisor	fechaAutorizacion

                        if (Mensajes.getById("tab1.table.column0").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setUsuario((String) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column1").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setClasificacion((String) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column2").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setNotAfter((String) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column3").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setEmisor((String) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column4").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setNotBefore((String) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column5").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setKeyStore((KeyStore) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column6").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setPrivateKey((PrivateKey) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column7").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setContrasenia((String) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column8").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setX509Certificate((X509Certificate) this.jTable.getValueAt(ind[row_i], col_i));
                        } else if (Mensajes.getById("tab1.table.column9").equals(this.jTable.getColumnModel().getColumn(col_i).getHeaderValue())) {
                            datosUsuario.setSerial((String) this.jTable.getValueAt(ind[row_i], col_i));
                        }
                        (Index.getStatusPanel()).setValores(datosUsuario);
                    }
                }

                // Column 0 values are cast to String for the tooltip, so they must be Strings.
                setToolTipText((String) value);
                setValue(value);
            }
            return this;
        }
    }

    /**
     * Does nothing on an empty table. Otherwise it selects row 0, which repaints that row and lets
     * ImageRenderer copy it into the status panel.
     */
    public void setSelecionaPrimeraFila() {
        if (this.jTable.getRowCount() > 0) {
            this.jTable.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Returns true for null and for the empty String, and false for everything else.
     */
    public static boolean isNull(Object valor) {
        if (valor instanceof String) {
            return ((valor.equals("")) || (valor == null));
        } else {
            return (valor == null);
        }
    }

    /**
     * Create the GUI and show it.
     */
    private static void demo() {
        //Create and set up the window.
        JFrame frame = new JFrame("SimpleTableDemo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Create and set up the content pane.
        TablePanel newContentPane = new TablePanel();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        demo();
    }
}
