package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Editor popup personalizado para una columna en JTable.
 * Al hacer clic en una celda de la columna se abre un cuadro de diálogo con un JTextArea
 * de solo lectura que muestra el texto de la celda.
 */
public class TablePanelBandejaDocPopupEditor extends DefaultCellEditor implements TableCellEditor {

    /**
     * The JTextField passed to super is never shown. The cell displays a button, and the text is
     * shown in a modal dialog.
     */
    private PopupDialog popup;
    private String currentText = "";
    private JButton editorComponent;
    private JLabel jlabel = new JLabel();
    /**
     * Static, so it is shared by every editor instance. Adding a component again moves it rather
     * than duplicating it.
     */
    private static JPanel editorPanel = new JPanel();


    public TablePanelBandejaDocPopupEditor() {
        super(new JTextField());
        // A single click starts editing and therefore opens the dialog.
        setClickCountToStart(1);
        editorComponent = new JButton();
        // Not focusable, so the click does not take focus from the table.
        editorComponent.setFocusable(false);
        popup = new PopupDialog();
    }

    /**
     * Devuelve el texto actual de la celda.
     */
    @Override
    public Object getCellEditorValue() {
        return currentText;
    }

    /**
     * Guarda el valor de la celda y programa la apertura del cuadro de diálogo que lo muestra.
     */
    @Override
    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
        /*
         * Se ejecuta el código para crear y mostrar el JDialog.
         * Se ejecuta más tarde, una vez que la tabla haya mostrado el editor.
         */
        SwingUtilities.invokeLater(new Runnable() {
            // Deferred until the table has installed the returned component, so its on-screen
            // position can be read. currentText is already set by the code below when this runs.
            public void run() {
                //actualizar el diálogo con el contenido actual de la celda
                popup.setText(currentText);
                //Se obtiene la localizacion donde está la tabla en pantalla
                Point tableLocation = table.getLocationOnScreen();
                //Cuadro de diálogo colocado por debajo de la celda
                Point dialogLocation = editorComponent.getLocationOnScreen();   
                 
                dialogLocation.y += editorComponent.getSize().height;
                // The dialog is placed 450 px right of the table's left edge, just below the
                // button.
                popup.setLocation(tableLocation.x + 450, dialogLocation.y);
                // Presentar el popup
                popup.setVisible(true);
                // El diálogo es modal: la edición se detiene cuando se cierra.
                fireEditingStopped();
            }
        });
        // A null cell opens the dialog with empty text.
        if(value == null){
            currentText = "";
        } else {
            currentText = value.toString();        
        }
        editorPanel.setLayout( new BoxLayout(editorPanel,BoxLayout.X_AXIS ));
        editorPanel.add( jlabel);
        editorPanel.add(editorComponent);
        return editorPanel;
    }

    /**
     * Diálogo que contiene JTextArea para mostrar el texto
     */
    class PopupDialog extends JDialog implements ActionListener {

        private JTextArea textArea = new JTextArea(10, 40);

        public PopupDialog() {

            // Modal with no owner frame. The title comes from key bandeja.doc.col.8, built from
            // COLUMNA_OBSERVACION.
            super((Frame) null, Mensajes.getById("bandeja.doc.col."+TablePanelBandejaDoc.COLUMNA_OBSERVACION), true);
            textArea.setFont(new java.awt.Font("Arial", Font.PLAIN, 10));
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            // add this so the enter isn't captured by the text area
            KeyStroke enter = KeyStroke.getKeyStroke("ENTER");
            textArea.getInputMap().put(enter, "none");
            textArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(textArea);
            getContentPane().add(scrollPane);

            JButton button = new JButton("Ok");
            button.addActionListener(this);
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(button);
            getContentPane().add(buttonPanel, "South");
            setResizable(false);
            pack();
            // make the enter trigger the Ok JButton
            getRootPane().setDefaultButton(button);
        }

        /**
         * Cambia el texto mostrado en el diálogo.
         * @param text the new text
         */
        public void setText(String text) {
            textArea.setText(text);
        }

        /**
         * OK button pressed.
         * @param event the event
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            textArea.requestFocusInWindow();
            setVisible(false);
            // Repaints the bandeja table held by Index, not the table that opened the editor.
            Index.getJtpTablePanelBandejaDoc().getJTable().repaint();
        }
    }

    /**
     * crear y mostrar la interfaz de usuario, se debe invocar a este método desde el subproceso Swing.
     */
    public static void createAndShowUI() {

        // The demo has 8 columns, with observations in column 7 instead of 8.
        String[] headers = {Mensajes.getById("bandeja.doc.col.0"),
            Mensajes.getById("bandeja.doc.col.1"), 
            Mensajes.getById("bandeja.doc.col.2"), 
            Mensajes.getById("bandeja.doc.col.3"), 
            Mensajes.getById("bandeja.doc.col.4"),
            Mensajes.getById("bandeja.doc.col.5"),
            Mensajes.getById("bandeja.doc.col.6"), 
            Mensajes.getById("bandeja.doc.col.7")};
        
        Object[][] data = {
            {false, "16911549201500000214P", "ASEPLAS", "DECLARACION DE MPORTACION", "PENDIENTE", null, null, ""},
            {true, "16911549201500000214P", "ASEPLAS", "DECLARACION DE MPORTACION", "ERROR", null, null, "mensaje uno de dos"},
            {false, "16911549201500000214P", "ASEPLAS", "DECLARACION DE MPORTACION", "PENDIENTE", null, null, "mensaje uno de dos"},
            {true, "16911549201500000214P", "ASEPLAS", "DECLARACION DE MPORTACION", "ENVIADO", null, null, "mensaje uno de dos"},
            {false, "16911549201500000214P", "ASEPLAS", "DECLARACION DE MPORTACION", "PENDIENTE", null, null, ""},
            {false, "16911549201500000214P", "ASEPLAS", "DECLARACION DE MPORTACION", "PENDIENTE", null, null, "mensaje uno de dos"}
            };

        JTable table = new JTable(data, headers);
        table.getColumnModel().getColumn(7).setPreferredWidth(100);
        table.setPreferredScrollableViewportSize(table.getPreferredSize());
        JScrollPane scrollPane = new JScrollPane(table);

        // Set the editor for only the last column    
        TablePanelBandejaDocPopupEditor editor = new TablePanelBandejaDocPopupEditor();
        table.getColumnModel().getColumn(7).setCellEditor(editor);
        table.getColumnModel().getColumn(7).setCellRenderer(new TablePanelBandejaDocPopupEditorRenderObs());

        // Create the UI and show it.
        JFrame f = new JFrame("Popup Editor Test");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.add(new JTextField(), "North");
        f.add(scrollPane);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        //Cree e inicie la GUI.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                    createAndShowUI();
            }
        });
    }
}
