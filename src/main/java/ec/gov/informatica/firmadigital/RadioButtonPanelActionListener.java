/*
 * Reacts to a click on one of the certificate-location radio buttons. It records the choice,
 * clears the status and table panels, then loads certificate data either through Index's P11
 * access manager or from a certificate file. The shared table is filled with that data and its
 * first row is selected. Each row is a ten-entry array in a fixed column order that TablePanel's
 * headers and renderer depend on. The chosen command is kept in a static field shared by all
 * instances.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.ShowDialog;
import ec.gov.informatica.firmadigital.general.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class RadioButtonPanelActionListener implements ActionListener {

    /**
     * Static, so the last choice made with either button is visible to all code through getChoice,
     * not only to this listener.
     */
    private static String choice;

    /**
     * The group both buttons belong to; its current selection, not the event source, decides which
     * branch runs.
     */
    private ButtonGroup bgroup;
    /**
     * Cleared or replaced on each action; it exists only to build the table rows.
     */
    private List<DatosUsuario> datosUsuarioList = new ArrayList<DatosUsuario>();

    public static String getChoice() {
        return choice;
    }

    public static void setChoice(String choice) {
        RadioButtonPanelActionListener.choice = choice;
    }

    public RadioButtonPanelActionListener(ButtonGroup bb) {
        bgroup = bb;
    }

    public void actionPerformed(ActionEvent e) {
        // The group's selection is the button just clicked, and its action command is one of the
        // two names set in RadioButtonPanel.
        choice = bgroup.getSelection().getActionCommand();

        System.out.println("ACTION Candidate Selected: " + choice);

        // Clearing comes first, so if the dialog is cancelled or loading fails, the table and
        // status panel stay empty rather than showing the previous certificate.
        setReiniciaValores();

        if (choice.equals("location_hsm")) {
            try {
                // Closes an instance left over from an earlier load before the token dialog is
                // shown. A failure to close is only printed, so the dialog still appears.
                if ((Index.getP11AccessManager()).getInstance() != null) {
                    (Index.getP11AccessManager()).getInstance().close();
                    System.out.println("si entra por hsm closing.....!!");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The window holding Index's tab pane is the parent for the error dialog below.
            Window dlg = SwingUtilities.windowForComponent(Index.getJTab());
            HsmView hsmView = new HsmView(new JDialog());
            // A null password means the dialog supplied none, so nothing is loaded and the cleared
            // table stays empty.
            if ((hsmView.getHsmViewActionListener().getPassword() != null)) {
                FirmaDigital firmaDigital = new FirmaDigital();
                this.datosUsuarioList.clear();
                try {
                    System.out.println("obteniendo datos del token: " + hsmView.getHsmViewActionListener().getTokenSeleccionado());
                    // The token call returns a list, so this branch can produce more than one
                    // table row.
                    this.datosUsuarioList = firmaDigital.obtieneDatosCertP11(hsmView.getHsmViewActionListener().getPassword(), Index.getP11AccessManager(), hsmView.getHsmViewActionListener().getTokenSeleccionado());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ShowDialog.showExceptionMessage(dlg, "dialog.hsm.error.nocontrolado");
                    // After the error dialog, the exception is rethrown unchecked, so the table is
                    // never filled.
                    throw new RuntimeException(ex);
                }

                // One row per certificate, ten columns, in the order of TablePanel's headers:
                // user, mapped policy, expiry, issuer, start, key store, private key, password,
                // certificate, serial. TablePanel's renderer casts columns 0 to 4, 7 and 9 back to
                // String, so those values must be Strings.
                Object param[][] = new Object[this.datosUsuarioList.size()][10];

                int i = 0;

                for (DatosUsuario du : this.datosUsuarioList) {
                    param[i][0] = du.getUsuario();
                    param[i][1] = Utils.getPoliticaMapping(du.getClasificacion());
                    param[i][2] = du.getNotAfter();
                    param[i][3] = du.getEmisor();
                    param[i][4] = du.getNotBefore();
                    param[i][5] = du.getKeyStore();
                    param[i][6] = du.getPrivateKey();
                    param[i][7] = du.getContrasenia();
                    param[i][8] = du.getX509Certificate();
                    param[i][9] = du.getSerial();
                    i++;
                }
                (Index.getTablePanel()).setLlenarTabla(param, choice);
                (Index.getTablePanel()).setSelecionaPrimeraFila();
            }
        } else if (choice.equals("location_certificadoenarchivo")) {

            Window dlg = SwingUtilities.windowForComponent(Index.getJTab());
            CertificadoEnArchivo cerArchivo = new CertificadoEnArchivo(new JDialog());
            // Only a dialog that reports a chosen file continues; otherwise the cleared table
            // stays empty.
            if ((cerArchivo.isCertificadoEnArchivo())) {
                FirmaDigital firmaDigital = new FirmaDigital();
                this.datosUsuarioList.clear();
                try {
                    // A file gives exactly one certificate, read with the typed password from the
                    // typed path, so the table gets a single row.
                    this.datosUsuarioList.add(firmaDigital.obtieneDatosCertArchivo(cerArchivo.getTxtPassword().getText(),
                            cerArchivo.getTxtRutaArchivoCertificado().getText()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ShowDialog.showCertEnArchivoExceptionMessage(dlg, "dialog.certificadoenarchivo.error.leerArchivo");
                    throw new RuntimeException(ex);
                }

                Object param[][] = new Object[this.datosUsuarioList.size()][10];

                int i = 0;
                for (DatosUsuario du : this.datosUsuarioList) {
                    param[i][0] = du.getUsuario();
                    param[i][1] = Utils.getPoliticaMapping(du.getClasificacion());
                    param[i][2] = du.getNotAfter();
                    param[i][3] = du.getEmisor();
                    param[i][4] = du.getNotBefore();
                    param[i][5] = du.getKeyStore();
                    param[i][6] = du.getPrivateKey();
                    param[i][7] = du.getContrasenia();
                    param[i][8] = du.getX509Certificate();
                    param[i][9] = du.getSerial();
                    i++;
                }
                (Index.getTablePanel()).setLlenarTabla(param, choice);
                (Index.getTablePanel()).setSelecionaPrimeraFila();
            }
        }

    }

    /**
     * Runs at the start of every action and resets both panels obtained from Index.
     */
    public void setReiniciaValores() {
        (Index.getStatusPanel()).setReiniciaValores();
        (Index.getTablePanel()).setReiniciaTablaCertificado();
    }
}
