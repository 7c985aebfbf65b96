/*
 * Table model with no editable cells: JTable consults isCellEditable, which always returns false;
 * isEditable is an extra method giving the same answer.
 */
package ec.gov.informatica.firmadigital;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class LlenarTabla extends DefaultTableModel {
	
	public LlenarTabla() {
		super();
	}
	
	public LlenarTabla(Object[] columnNames, int rowCount) {
		super(columnNames, rowCount);
	}
	
	public LlenarTabla(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	public boolean isEditable(int row, int col) { return false; }
	
    public boolean isCellEditable(int row, int column) { return false; }	
}
