/*
 * Shows a modal dialog listing PKCS#11 token drivers from HsmList in a table, with Install, OK and
 * Cancel buttons. All three buttons send their actions to one HsmViewActionListener built with
 * this dialog. Selecting a row passes its Name cell to OsInfo.exists: when that returns false,
 * Install is enabled and OK disabled, and the reverse when it returns true. The constructor builds
 * the whole dialog, places it relative to Index.jpTab and shows it, and because the dialog is
 * modal it returns only after the dialog closes.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.OsInfo;
import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SizeRequirements;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class HsmView extends JDialog {

    private JButton jbHsmOk;

    private JButton jbHsmCancel;

    private JButton jbInstall;

    private JTable jTable;

    /**
     * Owner given to the constructor, returned by getParamJDialog.
     */
    private JDialog paramJDialog = null;

    private HsmViewActionListener hsmViewActionListener = null;

    /**
     * Constructor de la clase.
     */
    public HsmView(JDialog paramDialog) {
        // Modal from the start, with the given dialog as owner; setModal(true) later repeats this.
        super(paramDialog, true);

        paramJDialog = paramDialog;

        JPanel jPanel = new JPanel();
        hsmViewActionListener = new HsmViewActionListener(this, true, this);

        jPanel.setLayout(new BorderLayout());
        jPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final JPanel jPanel1 = new JPanel();
        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                Mensajes.getById("dialog.hsm.label")));

        final JPanel jPanel2 = new JPanel();
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.Y_AXIS));
        jPanel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        jTable = new JTable();

        // Se asignan los títulos de las columnas de la tabla.
        String[] columnasName = { Mensajes.getById("dialog.hsm.table.column1"),
                Mensajes.getById("dialog.hsm.table.column2"),
                Mensajes.getById("dialog.hsm.table.column3"),
                Mensajes.getById("dialog.hsm.table.column4") };

        // Se crea la tabla de Datos.
        HsmList hsmList = new HsmList();
        // Rows come in Info, Name, Programs, DriverEsperado order, matching the four column titles
        // above.
        String[][] getDatosTabla = hsmList.getDatosTabla();

        // Instancia la clase LLenarTabla para usar su constructor y llenar la tabla.
        final LlenarTabla llenarTabla = new LlenarTabla(getDatosTabla, columnasName);

        jTable.setModel(llenarTabla); //Llena la tabla de datos

        // Al seleccionar una fila se habilita instalar o aceptar segun exista el driver.
        jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lsEvent) {
                OsInfo osInfo = null;
                // Obtiene la fila o columna seleccionada de la tabla.
                osInfo = new OsInfo();
                // Column 1 is read whatever cell was clicked; the hidden column 2 only has zero
                // width, so index 1 still addresses Name. columnSelect is only printed.
                int rowSelect = jTable.getSelectedRow();
                int columnSelect = jTable.getSelectedColumn();
                String nameHsm = (String) jTable.getValueAt(rowSelect, 1);

                System.out.println("[fila]=" + rowSelect + " - [columna]=" + columnSelect + " : " + nameHsm);

                // For a missing driver the Name cell holds the not-installed message rather than a
                // path.
                boolean existe = osInfo.exists(nameHsm);
                if (!existe) {
                    jbHsmInstall().setEnabled(true);
                    jbHsmOk().setEnabled(false);
                } else {
                    jbHsmInstall().setEnabled(false);
                    jbHsmOk().setEnabled(true);
                }
            }
        });

        // Oculta la columna en la posicion 2 (a partir de cero).
        ocultaColumna(jTable, 2);

        jTable.setShowGrid(false);
        // Single selection keeps getSelectedRow on the one row the buttons act on.
        jTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable.setPreferredScrollableViewportSize(new Dimension(330, 100));

        // Renderer que muestra el texto de cada celda como tooltip.
        for (int i = 0; i < jTable.getColumnModel().getColumnCount(); i++) {
            // Cells can hold long paths that the 330-pixel view cuts off, so the renderer copies
            // each cell's text into its tooltip.
            jTable.getColumnModel().getColumn(i).setCellRenderer(new DatosRenderer());
        }

        final JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(jTable);
        // BoxLayout ignores BorderLayout constraints, so the parts of jPanel2 stack top to bottom
        // in the order they are added.
        jPanel2.add(jScrollPane, BorderLayout.NORTH);
        jPanel2.add(Box.createRigidArea(new Dimension(0, 10)));

        JPanel jPanelLabel = new JPanel();
        JLabel jlbInstallMessage = new JLabel();
        jlbInstallMessage.setText(Mensajes.getById("dialog.hsm.notice"));

        jPanelLabel.setLayout(new GridLayout(1, 0));
        jPanelLabel.add(jlbInstallMessage);
        jPanel2.add(jPanelLabel, BorderLayout.CENTER);
        jPanel2.add(Box.createRigidArea(new Dimension(0, 10)));

        JPanel jPanel22 = new JPanel();
        jPanel22.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));

        jbInstall = new JButton(Mensajes.getById("dialog.hsm.installbtn"));

        // The listener tells the three buttons apart by these action commands.
        jbInstall.setActionCommand("install");
        jbInstall.addActionListener(hsmViewActionListener);

        jPanel22.add(jbInstall);

        jPanel2.add(jPanel22, BorderLayout.SOUTH);

        jPanel1.add(jPanel2);

        jPanel.add(jPanel1, BorderLayout.NORTH);

        final JPanel jPanel3 = new JPanel();

        jPanel3.setBorder(BorderFactory.createEmptyBorder(15, 0, 10, 0));
        jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        jbHsmOk = new JButton(Mensajes.getById("dialog.hsm.confirm"));
        jbHsmOk.setPreferredSize(new Dimension(90, 26));
        jbHsmOk.setActionCommand("hsm_ok");
        jbHsmOk.addActionListener(hsmViewActionListener);

        jbHsmCancel = new JButton(
                Mensajes.getById("dialog.hsm.cancel"));
        jbHsmCancel.setPreferredSize(new Dimension(90, 26));
        jbHsmCancel.setActionCommand("hsm_cancel");
        jbHsmCancel.addActionListener(hsmViewActionListener);

        jPanel3.add(jbHsmOk);
        jPanel3.add(jbHsmCancel);

        jPanel.add(jPanel3, BorderLayout.SOUTH);

        this.setTitle(Mensajes.getById("dialog.hsm.title"));

        // getLocationOnScreen throws IllegalComponentStateException unless Index.jpTab is showing.
        // The dialog opens 22 pixels right of and 50 pixels below that panel's top-left corner.
        Point p = Index.jpTab.getLocationOnScreen();
        Point p2 = Index.jpTab.getLocationOnScreen();
        int yCorrector = 50;
        this.setLocation(p.x + 22, p2.y + yCorrector);

        this.add(jPanel);
        this.setModal(true);

        // Install stays disabled and OK enabled until a row is chosen.
        jbInstall.setEnabled(false);
        this.pack();
        this.setResizable(false);
        // Because the dialog is modal, this call blocks until the dialog closes.
        this.setVisible(true);
    }

    /**
     * Oculta la columna especificada.
     *
     * Parameters:
     *
     * @param excelTable
     *          la tabla.
     * @param pos
     *          posicion de la columna.
     */
    private void ocultaColumna(JTable excelTable, int pos) {
        // Lowering the minimum first lets the zero widths below take effect, since
        // setPreferredWidth clamps to the current minimum and maximum.
        excelTable.getColumnModel().getColumn(pos).setMinWidth(0);

        TableColumn column;
        // A new SizeRequirements has minimum, preferred and maximum of zero, so the column shrinks
        // to nothing but stays in the model with its index.
        SizeRequirements extent = new SizeRequirements();
        column = excelTable.getColumnModel().getColumn(pos);
        SizeRequirements originals = new SizeRequirements();

        originals.preferred = column.getPreferredWidth();
        originals.minimum = column.getMinWidth();
        originals.maximum = column.getMaxWidth();

        column.setMinWidth(extent.minimum);
        column.setMaxWidth(extent.maximum);
        column.setPreferredWidth(extent.preferred);
        extent = originals;
    }

    public JDialog getParamJDialog() {
        return paramJDialog;
    }

    public JButton jbHsmOk() {
        return jbHsmOk;
    }

    public JButton jbHsmCancel() {
        return jbHsmCancel;
    }

    public JButton jbHsmInstall() {
        return jbInstall;
    }

    public JTable jTableHsmView() {
        return jTable;
    }

    public HsmViewActionListener getHsmViewActionListener() {
        return hsmViewActionListener;
    }

    /**
     * Renderer que muestra el texto de la celda como tooltip.
     */
    class DatosRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // Reuses the default label and copies its text into the tooltip, so hovering shows the
            // full cell value.
            JLabel jLabel = (JLabel) super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            jLabel.setToolTipText(jLabel.getText());

            return jLabel;

        }
    }

    /**
     * Metodo que abre el dialogo de HSM.
     */
    private static void demo() {

        // The constructor blocks until the dialog closes and needs Index.jpTab to be showing.
        JFrame frame = new JFrame();
        // Adding Index.jpTab to this frame and showing it puts the panel on screen before the
        // dialog reads its position.
        frame.add(Index.jpTab);
        frame.pack();
        frame.setVisible(true);
        // A new ownerless JDialog serves as owner and is what getParamJDialog then returns.
        final HsmView dialog = new HsmView(new JDialog());
    }

    public static void main(String[] args) {
        demo();
    }

}
