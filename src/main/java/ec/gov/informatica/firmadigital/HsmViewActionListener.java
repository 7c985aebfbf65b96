/*
 * Runs the HSM dialog's buttons and closing: the "hsm_ok" command takes the token named in column
 * 1 of the selected HsmView row and asks for a password until P11AccessManager.init accepts it or
 * the user cancels. The "install" command opens the address in column 2 of that row in a browser.
 * The "hsm_cancel" command and closing the window leave the flag false. Callers read
 * getTokenSeleccionado, getPassword and getHsmViewActionListenerHsmOk after the dialog closes, so
 * those values reflect the last button pressed.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.ShowDialog;
import ec.gov.informatica.firmadigital.general.Utils;
import ec.gov.informatica.firmadigital.imagenes.Imagenes;
import ec.gov.informatica.firmadigital.lang.Mensajes;
import ec.gov.informatica.firmadigital.p11.P11AccessManager;
import ec.gov.informatica.firmadigital.p11.P11Exception;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Dialog that also handles the HSM view's buttons. estaIniciado is true only after a token has
 * been opened with the entered password.
 */
@SuppressWarnings("serial")
public class HsmViewActionListener extends  JDialog implements ActionListener, WindowListener {
	private String password = null;
	private String stTokenSeleccionado = null;
	private JDialog jdlocal = null;
	private HsmView localHsmView;
	private boolean estaIniciado = false;

	public HsmViewActionListener(JDialog dialog, boolean modal,
			HsmView localHsmView) {
		super(dialog, modal);
		this.jdlocal = dialog;
		this.localHsmView = localHsmView;
		setTitle(Mensajes.getById("dialog.hsm.title"));
		pack();
		setResizable(false);
	}

	public String getTokenSeleccionado() {
		return stTokenSeleccionado;
	}

	public String getPassword() {
		return password;
	}
	
	public boolean getHsmViewActionListenerHsmOk() {
		return
				estaIniciado;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		String actionEvent = e.getActionCommand();
		// Every command starts from false, so a true left over from an earlier accepted password
		// never survives a later click.
		estaIniciado = false;
		if(actionEvent.equals("hsm_ok")) {
			
			// With no selected row the method returns before any column is read, so the later
			// getValueAt calls always get a valid row index.
			if(localHsmView.jTableHsmView().getSelectedRow() == -1) {
				ShowDialog.showMessage(jdlocal, Mensajes.getById("dialog.hsm.selecttoken"));
				return;
			}
			

			JTable table = localHsmView.jTableHsmView();
			int selected = table.getSelectedRow();
			if (selected == -1 && ((String) table.getValueAt(selected,4)) == null) {
				ShowDialog.showMessage(jdlocal, 
						Mensajes.getById("dialog.hsm.selecttoken"));
				estaIniciado = false;
				return;
			}
			
			//BEGIN: TEST PROVIDER	
			System.out.println("Driver Info: " + (String) table.getValueAt(selected,1));
			System.out.println("Program File: " + (String) table.getValueAt(selected,2));
			//END: TEST PROVIDER
			
			stTokenSeleccionado = ((String) table.getValueAt(selected,1));
			stTokenSeleccionado = stTokenSeleccionado.trim();
			
			password = ((String) table.getValueAt(selected,3)).trim();
			//BEGIN: TEST TOKEN		
			System.out.println("Token Signature: " + (String) table.getValueAt(selected,3));
			//END: TEST TOKEN
			
			password = null;
			// Loops until a typed password opens the token. isNull is checked first, so an empty
			// entry asks again without calling validaToken; a rejected password shows the
			// exception text inside validaToken and asks again.
			do{
				password = ShowDialog.showPasswdInput(jdlocal, 
						Mensajes.getById("dialog.hsm.title"), 
						Mensajes.getById("dialog.hsm.msg"),
						Imagenes.createImageIcon("location_hsm.jpg"));
				// ShowDialog.showPasswdInput reports a cancelled prompt as the string "cancel",
				// which ends the attempt with no password and the flag false.
				if(password.equals("cancel")) {
					password = null;
					estaIniciado = false;
					return;
				}
			}while(isNull(password) || !validaToken(Index.getP11AccessManager()));
			// Reached only after init succeeded, so the flag and the stored password now describe
			// an opened token; the parent dialog is closed for the caller to read them.
			estaIniciado = true;
			jdlocal.dispose();
		} else if(actionEvent.equals("hsm_cancel")) {
			estaIniciado = false;
			jdlocal.dispose();
		}  if(actionEvent.equals("install")){
			estaIniciado = false;
			try{
				JTable table = localHsmView.jTableHsmView();
				int selected = table.getSelectedRow();
				if (selected == -1) {
					ShowDialog.showMessage(jdlocal, Mensajes.getById("dialog.hsm.selecttoken"));
					return;
				}
				// Column 2 of the selected row is the address passed to Utils.showInBrowser; the
				// token name is also kept, but the flag stays false.
				System.out.println("Driver Info - install 2: " + (String) table.getValueAt(selected, 2));
				stTokenSeleccionado = (String) table.getValueAt(selected, 1);
				Utils.showInBrowser((String) table.getValueAt(selected, 2));
				this.dispose();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs p11Manager.init on the calling thread while a separate thread shows the loading
	 * indicator. True means the token opened; on P11Exception the indicator is hidden and
	 * disposed, the message is shown and false makes the password loop prompt again.
	 */
	private boolean validaToken(final P11AccessManager p11Manager) {
		SwingUtilities.windowForComponent(jdlocal);
		  final IndicatorDialog indicatorDialog = new IndicatorDialog(jdlocal, 
					  Mensajes.getById("common.media.loading"));
		  System.out.println("antes...");		  	
		  Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				indicatorDialog.setVisible(true);
				indicatorDialog.setResizable(false);
			}			  
		  }); 		  
		  thread.start();
				try {
					p11Manager.init(stTokenSeleccionado, password);
					
					return true;
				} catch (P11Exception e) {
					indicatorDialog.setVisible(false);
					indicatorDialog.dispose();
					ShowDialog.showExceptionMessage(jdlocal, 
							e.getMessage());
					return false;
				}
	}
	
	/**
	 * An empty String counts as null, so isNull("") is true, while isNull(" ") is false because no
	 * trimming happens; any other object counts only when it is null.
	 */
	public static boolean isNull(Object obj) {
		if (obj instanceof String) {
			return (obj.equals("") || obj == null);
		} else {
			return (obj == null);
		}
	}
	
	@Override
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Closing the window is handled like a cancel: the flag is cleared before this dialog is
	 * disposed.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		estaIniciado = false;
		this.dispose();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}	
	
}
