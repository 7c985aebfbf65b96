/*
 * A modal Swing dialog that asks for a PKCS12 certificate file and its password, checks that the
 * file can be opened and that the password unlocks it as a keystore, and records success in a
 * flag. The constructor builds the whole layout, wires the buttons and then calls
 * setVisible(true), which blocks because the dialog is modal. So a caller reads
 * isCertificadoEnArchivo() only after the constructor returns. When Index.INSTANCIA is anything
 * but "PROD", the dialog also pre-fills a test file path and password and adds a button that opens
 * a download page. Validation errors are shown through ShowDialog against the parent dialog passed
 * in.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.OsInfo;
import ec.gov.informatica.firmadigital.general.ShowDialog;
import ec.gov.informatica.firmadigital.general.Utils;
import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The dialog holds no keystore after it closes; the outcome is only the boolean flag plus the path
 * and password fields, which callers reach through the getters.
 */
public class CertificadoEnArchivo extends JDialog {

    private JButton jbCertificadoEnArchivoOk;
    private JButton jbCertificadoEnArchivoCancel;
    /**
     * Created only outside "PROD", so in production this stays null.
     */
    private JButton jbCertificadoEnArchivoPruebaPfx;
    private JButton jbCertificadoExaminar;
    private JLabel lblArchivoCert = new JLabel();
    private JTextField txtRutaArchivoCertificado = new JTextField();
    private JLabel lblIngresarClave = new JLabel();
    /**
     * Declared as JTextField but holds a JPasswordField; every read goes through getText(), which
     * returns the password as a String.
     */
    private JTextField txtPassword = new JPasswordField();
    /**
     * Set to true only in enterOk after both the file and the password checks pass; cancel or
     * closing the window leaves it false.
     */
    private boolean isCertificadoEnArchivo = false;
    /**
     * Kept so error messages are parented to the caller's dialog rather than to this one.
     */
    private JDialog paramJDialog = null;

    public CertificadoEnArchivo(final JDialog paramJDialog) {
        // Modal with the given parent, so input to the parent is blocked while this dialog is
        // open.
        super(paramJDialog, true);
        this.paramJDialog = paramJDialog;
        JPanel jpPrincipal = new JPanel();
        lblArchivoCert.setText(Mensajes.getById("dialog.certificadoenarchivo.archivo"));
        lblIngresarClave.setText(Mensajes.getById("dialog.certificadoenarchivo.clave"));

        //CONFIGURACIONES DEL BUSCADOR INICIO
        txtRutaArchivoCertificado.setEditable(false);
        // The path field was just made non-editable, so its text changes only through this
        // button's chooser or the non-production pre-fill.
        jbCertificadoExaminar = new JButton(Mensajes.getById("dialog.certificadoenarchivo.examinar"));
        jbCertificadoExaminar.setPreferredSize(new Dimension(90, 26));
        jbCertificadoExaminar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                buscarCertificado();
            }
        });
        //CONFIGURACIONES DEL BUSCADOR FIN

        JPanel jpCertificadoEnArchivoBotonera = new JPanel();
        jpCertificadoEnArchivoBotonera.setBorder(BorderFactory.createEmptyBorder(15, 0, 10, 0));
        jpCertificadoEnArchivoBotonera.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        jpPrincipal.setLayout(new BorderLayout());
        jpPrincipal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel jpTitulo = new JPanel();
        jpTitulo.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Mensajes.getById("dialog.certificadoenarchivo.label")));
        JPanel jpCertificadoEnArchivoContenido = new JPanel();
        jpCertificadoEnArchivoContenido.setLayout(new BoxLayout(jpCertificadoEnArchivoContenido, BoxLayout.Y_AXIS));
        jpCertificadoEnArchivoContenido.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jpCertificadoEnArchivoContenido.add(Box.createRigidArea(new Dimension(0, 10)));
        JPanel jpCertificadoEnArchivoContenidoTexto = new JPanel();
        // Two rows of three cells: label, path and browse button, then label and password, with
        // the sixth cell left empty.
        jpCertificadoEnArchivoContenidoTexto.setLayout(new GridLayout(2, 3, 5, 5));
        jpCertificadoEnArchivoContenidoTexto.add(lblArchivoCert);
        jpCertificadoEnArchivoContenidoTexto.add(txtRutaArchivoCertificado);
        jpCertificadoEnArchivoContenidoTexto.add(jbCertificadoExaminar);
        jpCertificadoEnArchivoContenidoTexto.add(lblIngresarClave);
        jpCertificadoEnArchivoContenidoTexto.add(txtPassword);

        JPanel jpCertificadoEnArchivoContenidoNotice = new JPanel();
        jpCertificadoEnArchivoContenidoNotice.setLayout(new BorderLayout());
        String notice = Mensajes.getById("dialog.certificadoenarchivo.notice");
        // In production the "{0}" placeholder in the notice is removed. Otherwise it is replaced
        // with the extra test-certificate text, and the panels get 80 px (Windows) or 100 px
        // (other systems) more height to fit it.
        if ("PROD".equals(Index.INSTANCIA)) {
            notice = notice.replace("{0}", "");
            if (OsInfo.isWindows) {
                jpTitulo.setPreferredSize(new Dimension(0, 140));
                jpCertificadoEnArchivoContenido.setPreferredSize(new Dimension(300, 110));
                jpPrincipal.setPreferredSize(new Dimension(350, 200));
            } else {
                // Non-Windows layouts are given 20 px more height than the Windows ones for the
                // same content.
                jpTitulo.setPreferredSize(new Dimension(0, 160));
                jpCertificadoEnArchivoContenido.setPreferredSize(new Dimension(300, 130));
                jpPrincipal.setPreferredSize(new Dimension(350, 220));
            }
        } else {
            if (OsInfo.isWindows) {
                jpTitulo.setPreferredSize(new Dimension(0, 220));
                jpCertificadoEnArchivoContenido.setPreferredSize(new Dimension(300, 190));
                jpPrincipal.setPreferredSize(new Dimension(350, 280));
            } else {
                jpTitulo.setPreferredSize(new Dimension(0, 260));
                jpCertificadoEnArchivoContenido.setPreferredSize(new Dimension(300, 230));
                jpPrincipal.setPreferredSize(new Dimension(350, 320));
            }
            notice = notice.replace("{0}", Mensajes.getById("dialog.certificadoenarchivo.notice.pfxDePrueba"));
            jbCertificadoEnArchivoPruebaPfx = new JButton(Mensajes.getById("dialog.certificadoenarchivo.notice.pfxDePrueba.descargar"));
            jbCertificadoEnArchivoPruebaPfx.setPreferredSize(new Dimension(90, 26));
            jbCertificadoEnArchivoPruebaPfx.setActionCommand("certificadoenarchivo_pruebaPfx");
            jbCertificadoEnArchivoPruebaPfx.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The URL key is built by appending the instance name, so each non-production
                    // instance needs its own "...pfxDePrueba.url.<instance>" message.
                    Utils.showInBrowser(Mensajes.getById("dialog.certificadoenarchivo.notice.pfxDePrueba.url." + Index.INSTANCIA));
                }
            });
            jpCertificadoEnArchivoBotonera.add(jbCertificadoEnArchivoPruebaPfx);

            // On a system that matches none of the three checks, the path stays empty and
            // confirming reports the empty-file error.
            if (OsInfo.isWindows) {
                txtRutaArchivoCertificado.setText(Mensajes.getById("dialog.certificadoenarchivo.notice.pfxDePrueba.filecertWin"));
            } else if (OsInfo.isUnixLinux) {
                // "{0}" in the message is replaced with the user's home directory to form the test
                // certificate path.
                txtRutaArchivoCertificado.setText(Mensajes.getById("dialog.certificadoenarchivo.notice.pfxDePrueba.filecertLnx").replace("{0}", OsInfo.userhome));
            } else if (OsInfo.isMac) {
                txtRutaArchivoCertificado.setText(Mensajes.getById("dialog.certificadoenarchivo.notice.pfxDePrueba.filecertMac").replace("{0}", OsInfo.userhome));
            }
            txtPassword.setText(Mensajes.getById("dialog.certificadoenarchivo.notice.pfxDePrueba.passcert"));
        }

        jpCertificadoEnArchivoContenidoNotice.add(new JLabel(notice), BorderLayout.NORTH);
        jpCertificadoEnArchivoContenidoNotice.add(jpCertificadoEnArchivoContenidoTexto, BorderLayout.CENTER);
        jpCertificadoEnArchivoContenido.add(jpCertificadoEnArchivoContenidoNotice, BorderLayout.CENTER);
        jpTitulo.add(jpCertificadoEnArchivoContenido);

        jpPrincipal.add(jpTitulo, BorderLayout.NORTH);

        jbCertificadoEnArchivoOk = new JButton(Mensajes.getById("dialog.certificadoenarchivo.confirm"));
        jbCertificadoEnArchivoOk.setPreferredSize(new Dimension(90, 26));
        jbCertificadoEnArchivoOk.setActionCommand("certificadoenarchivo_ok");
        jbCertificadoEnArchivoOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                System.out.println("confirmando...");
                enterOk();
            }
        });
        jbCertificadoEnArchivoCancel = new JButton(Mensajes.getById("dialog.certificadoenarchivo.cancel"));
        jbCertificadoEnArchivoCancel.setPreferredSize(new Dimension(90, 26));
        jbCertificadoEnArchivoCancel.setActionCommand("certificadoenarchivo_cancel");
        jbCertificadoEnArchivoCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                System.out.println("cancel");
                dispose();
            }
        });

        // Pressing Enter in the password field runs the same confirmation as the OK button.
        txtPassword.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                enterOk();
            }
        });

        jpCertificadoEnArchivoBotonera.add(jbCertificadoEnArchivoOk);
        jpCertificadoEnArchivoBotonera.add(jbCertificadoEnArchivoCancel);
        jpPrincipal.add(jpCertificadoEnArchivoBotonera, BorderLayout.SOUTH);

        setTitle(Mensajes.getById("dialog.certificadoenarchivo.title"));
        // Index.jpTab must be on screen here, because getLocationOnScreen throws
        // IllegalComponentStateException for a component that is not showing.
        Point point = Index.jpTab.getLocationOnScreen();
        Point point2 = Index.jpTab.getLocationOnScreen();
        // Both points come from the same call, so the dialog opens 37 px right of and 50 px below
        // the tab panel's top-left corner.
        setLocation(point.x + 37, point2.y + 50);
        add(jpPrincipal);
        setModal(true);
        // pack() sizes the dialog from the preferred sizes set above. It must come before
        // setVisible, which does not return until dispose() is called.
        pack();
        setResizable(false);
        setVisible(true);
    }

    /**
     * Checks run in a fixed order: empty path, empty password, file can be opened, keystore loads.
     * The first failure shows its message and leaves the dialog open so the user can retry.
     */
    public void enterOk() {
        if ("".equals(txtRutaArchivoCertificado.getText())) {
            ShowDialog.showCertEnArchivoExceptionMessage(getParamJDialog(), "dialog.certificadoenarchivo.error.archivovacio");
        } else if ("".equals(txtPassword.getText())) {
            ShowDialog.showCertEnArchivoExceptionMessage(getParamJDialog(), "dialog.certificadoenarchivo.error.clavevacia");
        } else {
            // Opening the file separately from loading the keystore lets a missing file get its
            // own message instead of being reported as a wrong password.
            if (!abreFile(txtRutaArchivoCertificado.getText())) {
                ShowDialog.showCertEnArchivoExceptionMessage(getParamJDialog(), "dialog.certificadoenarchivo.error.archivonoencontrado");
            } else if (!loginFile(txtRutaArchivoCertificado.getText(), txtPassword.getText())) {
                ShowDialog.showCertEnArchivoExceptionMessage(getParamJDialog(), "dialog.certificadoenarchivo.error.claveincorrecta");
            } else {
                System.out.println("confirmado!!!");
                isCertificadoEnArchivo = true;
                dispose();
            }

        }
    }

    /**
     * Returns true only if a FileInputStream can be created, and closes it at once.
     * FileInputStream also throws FileNotFoundException for a directory or an unreadable file, so
     * those count as not found too.
     */
    private boolean abreFile(String pathFile) {
        FileInputStream fisCertificado = null;
        try {
            fisCertificado = new FileInputStream(pathFile);
            return true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (fisCertificado != null) {
                try {
                    fisCertificado.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the file as a PKCS12 keystore with the given password. Any exception, such as an
     * IOException from a wrong password or a malformed file, yields false. Try-with-resources
     * closes the stream in every case.
     */
    private boolean loginFile(String pathFile, String password) {
        KeyStore keyStorePKCS12 = null;
        boolean logeado = false;
        try (FileInputStream fisCertificado = new FileInputStream(pathFile)) {
            keyStorePKCS12 = KeyStore.getInstance("PKCS12");
            keyStorePKCS12.load(fisCertificado, password.toCharArray());
            logeado = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logeado = false;
        } finally {
            keyStorePKCS12 = null;
        }
        return logeado;
    }

    /**
     * Shows a file chooser limited to .pfx, .PFX and .p12 files. It starts in the folder of the
     * current path, and an approved selection is written into the path field.
     */
    private void buscarCertificado() {
        //Obtiene el path del archivo seleccionado.
        try {
            final JFileChooser fileChooser = (JFileChooser) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return new JFileChooser(new File("."));
                }
            });
            // Turning off the accept-all filter leaves the extension filter as the only choice.
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("*.pfx;*.PFX;*.p12", "pfx", "PFX", "p12"));
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            final String signFileName = txtRutaArchivoCertificado.getText();
            final File directory = (File) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    // For an empty or bare file name this returns null, and
                    // JFileChooser.setCurrentDirectory(null) falls back to its default directory.
                    return new File(signFileName).getParentFile();
                }
            });
            final String absoluteFilePath = (String) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    String absoluteFilePath = null;
                    fileChooser.setCurrentDirectory(directory);
                    // Passing null centres the chooser on screen with no parent. Cancelling leaves
                    // the path field unchanged and returns null.
                    if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) // Si se seleccionó un archivo, lo muestra en el campo de ruta.
                    {
                        //gets the absoluteFilePath file
                        absoluteFilePath = fileChooser.getSelectedFile().getAbsolutePath();
                        //muestra el path del archivo seleccionado.
                        txtRutaArchivoCertificado.setText(absoluteFilePath);
                    }
                    return absoluteFilePath;
                }
            });

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Used by enterOk as the parent for every error message.
     */
    public JDialog getParamJDialog() {
        return paramJDialog;
    }

    public JTextField getTxtRutaArchivoCertificado() {
        return txtRutaArchivoCertificado;
    }

    /**
     * Replaces only the reference that enterOk reads; the component already placed in the layout
     * stays the one shown.
     */
    public void setTxtRutaArchivoCertificado(JTextField txtRutaArchivoCertificado) {
        this.txtRutaArchivoCertificado = txtRutaArchivoCertificado;
    }

    public JTextField getTxtPassword() {
        return txtPassword;
    }

    /**
     * Like the path setter, this changes which field enterOk reads, not the one displayed.
     */
    public void setTxtPassword(JTextField txtPassword) {
        this.txtPassword = txtPassword;
    }

    /**
     * Meaningful once the constructor has returned, since the modal dialog is closed by then.
     */
    public boolean isCertificadoEnArchivo() {
        return isCertificadoEnArchivo;
    }

    private static void demo() {
        // The dialog opens beside Index.jpTab, which must be showing.
        JFrame frame = new JFrame();
        // Adding the panel to a shown frame makes its screen location available for the
        // constructor's positioning.
        frame.add(Index.jpTab);
        frame.pack();
        frame.setVisible(true);
        // The parent is an empty, never-shown dialog. This call blocks until the certificate
        // dialog is closed.
        new CertificadoEnArchivo(new JDialog());
    }

    /**
     * Runs the stand-alone demo that shows the dialog without the rest of the application's
     * windows.
     */
    public static void main(String[] args) {
        demo();
    }
}
