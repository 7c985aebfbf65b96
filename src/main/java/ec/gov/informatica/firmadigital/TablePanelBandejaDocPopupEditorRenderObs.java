/*
 * Draws the observation cell of the document tray table as a panel holding the text's first ten
 * characters plus "..." and a "..." button. The background follows the row's state column, turning
 * green or red for two localized state values. Empty cells keep the plain default label.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TablePanelBandejaDocPopupEditorRenderObs extends DefaultTableCellRenderer {
    
    private static final long serialVersionUID = 6703872492730589499L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {
        
        // Runs first so this label already has the text and selection colours when it is returned
        // unchanged for empty cells.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);
        
        // Null or "" cells show no button, so rows without an observation look like ordinary
        // cells.
        if (value == null || "".equals(value)){
            return this;
        }
        
        JPanel popupEditor= new JPanel();
        JButton button = new JButton("...");
        JLabel label = new JLabel();
        String italics;
        if(value ==null){
            italics="";
        } else {
            italics = value.toString();
        }  
        //se muestran solo los primeros 10 caracteres
        if(italics.length()>= 10){
            label.setText(italics.substring(0,10)+ "...");
        } else {
            label.setText(italics+"...");
        }
       
        popupEditor.setLayout( new BoxLayout(popupEditor,BoxLayout.X_AXIS ));
        popupEditor.add( label);
        popupEditor.add(button);
        
        popupEditor.setBackground(null);
        popupEditor.setForeground(null);
        
        Color fondo, letra;
        
        if (isSelected) {
            fondo = table.getSelectionBackground();
            letra = table.getSelectionForeground();
        } else {
            fondo = table.getBackground();
            letra = table.getForeground();
        }
        
        // The state is read from the model by column index, so a green or red state overrides even
        // the selection colour.
        if (Mensajes.getById("bandeja.doc.col.5.2").equals(table.getValueAt(rowIndex, TablePanelBandejaDoc.COLUMNA_ESTADO))) {
            fondo = Color.GREEN;
        } else if (Mensajes.getById("bandeja.doc.col.5.3").equals(table.getValueAt(rowIndex, TablePanelBandejaDoc.COLUMNA_ESTADO))) {
            fondo = Color.RED;
        }

        popupEditor.setBackground(fondo);
        popupEditor.setForeground(letra);
        
        return popupEditor;
    }
}
