/*
 * Shows the details of the certificate picked in the table (holder, issuer, validity period) and a
 * password field. It also keeps that certificate's key store, private key and X.509 certificate
 * for other code to read. setValores fills everything from a DatosUsuario and is called by
 * TablePanel's column 0 renderer. setReiniciaValores restores the captions and locks the password
 * field; the radio-button panel and its listener call it. A lazily created shared instance is
 * offered through getInstance.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;

public class StatusPanel extends JPanel {

    private JLabel jlUsuarioCertificacion = null;
    private JLabel jlOrganizacion = null;
    private JLabel jlVigenciaValido = null;
    private JLabel jlIconoUbicacionCert = null;
    private JLabel jlTituloUbicacionCert = new JLabel();
    private JPasswordField jpContrasenia = null;
    /**
     * These three hold whatever the last setValores call passed in; setReiniciaValores leaves them
     * unchanged.
     */
    private KeyStore keyStore;
    private PrivateKey privateKey;
    private X509Certificate x509Certificate;
    //Implementación del patrón Singleton.
    private static StatusPanel instance = null;

    /**
     * Synchronized, so two threads making the first call cannot each create an instance; every
     * later call returns the same one.
     */
    public static synchronized StatusPanel getInstance() {
        //Sí la instancia no ha sido creado, la crea:
        if (StatusPanel.instance == null) {
            StatusPanel.instance = new StatusPanel();
        }
        //Devuelve la instancia.
        return StatusPanel.instance;
    }

    public StatusPanel() {
        this.setMaximumSize(new Dimension(345, 180));
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Mensajes.getById("statuspanel.label")));
        
        JPanel jpLineInterno2 = new JPanel();
        FlowLayout flowLayout2 = new FlowLayout(FlowLayout.LEADING);
        jpLineInterno2.setLayout(flowLayout2);

        JPanel jpVertical = new JPanel();
        jpVertical.setLayout(new BoxLayout(jpVertical, BoxLayout.Y_AXIS));
        // Each label starts with its caption alone. setValores appends the value to the same
        // caption, except the user label, which switches to the statuspanel.certselect caption.
        jlUsuarioCertificacion = new JLabel(Mensajes.getById("statuspanel.info"));
        jlOrganizacion = new JLabel(Mensajes.getById("statuspanel.authority"));
        jlVigenciaValido = new JLabel(Mensajes.getById("statuspanel.period"));

        jpVertical.add(jlUsuarioCertificacion);        
        // Fixed vertical gaps: 10 px after the user line and 5 px after the issuer line.
        jpVertical.add(Box.createRigidArea(new Dimension(0, 10)));
        jpVertical.add(jlOrganizacion);
        jpVertical.add(Box.createRigidArea(new Dimension(0, 5)));
        jpVertical.add(jlVigenciaValido);        
        jpLineInterno2.add(jpVertical);

        this.add(jpLineInterno2);
        this.add(new JSeparator());
        
        JPanel jpLineInterno5 = new JPanel();
        FlowLayout flowLayout5 = new FlowLayout(FlowLayout.LEADING, 3, 0);
        jpLineInterno5.setLayout(flowLayout5);

        JLabel jlContrasenia = new JLabel();
        jlContrasenia.setText( Mensajes.getById("statuspanel.passwd") );
        jpContrasenia = new JPasswordField();
        jpContrasenia.setPreferredSize(new Dimension(240, 24));
        jpLineInterno5.add(jlContrasenia);
        jpLineInterno5.add(jpContrasenia);
        // Adding a component already in this row moves it to the end. After these two calls the
        // order is again label then field, so the row still holds one of each.
        jpLineInterno5.add(jlContrasenia);
        jpLineInterno5.add(jpContrasenia);

        this.add(jpLineInterno5);
        
    }

    public JLabel getJlUsuarioCertificacion() {
        return jlUsuarioCertificacion;
    }

    public JLabel getJlOrganizacion() {
        return jlOrganizacion;
    }

    public JLabel getJlVigenciaValido() {
        return jlVigenciaValido;
    }

    public JLabel getJlIconoUbicacionCert() {
        return jlIconoUbicacionCert;
    }

    public JLabel getJlTituloUbicacionCert() {
        return jlTituloUbicacionCert;
    }

    /**
     * Any other location code leaves the text unchanged; the argument must not be null.
     */
    public void setJlTituloUbicacionCert(String ubicacionCert) {
        if (ubicacionCert.equals("location_hsm")) {
            this.jlTituloUbicacionCert.setText( Mensajes.getById("tab1.location.hsm") );
        } else if (ubicacionCert.equals("location_certificadoenarchivo")) {
            this.jlTituloUbicacionCert.setText( Mensajes.getById("tab1.location.certificadoenarchivo") );
        }
    }

    /**
     * Empties, locks and disables the password field, so nothing typed for the previous
     * certificate remains after the location changes.
     */
    public void setReiniciaValores() {
        this.getJlUsuarioCertificacion().setText(Mensajes.getById("statuspanel.info") );
        this.getJlOrganizacion().setText(Mensajes.getById("statuspanel.authority") );
        this.getJlVigenciaValido().setText(Mensajes.getById("statuspanel.period") );

        this.getJpContrasenia().setText("");
        this.getJpContrasenia().setEditable(false);
        this.getJpContrasenia().setEnabled(false);        
    }

    /**
     * The validity line is the caption, then notBefore, then " ~ ", then notAfter. Whether the
     * password can be edited or is enabled comes from the DatosUsuario flags, which TablePanel's
     * renderer always sets to false.
     */
    public void setValores(DatosUsuario datosUsuario) {

        this.getJlUsuarioCertificacion().setText( Mensajes.getById("statuspanel.certselect") + datosUsuario.getUsuario());
        this.getJlOrganizacion().setText( Mensajes.getById("statuspanel.authority") + datosUsuario.getEmisor());
        this.getJlVigenciaValido().setText( Mensajes.getById("statuspanel.period") + datosUsuario.getNotBefore() + " ~ " + datosUsuario.getNotAfter());

        this.getJpContrasenia().setText(datosUsuario.getContrasenia());
        this.getJpContrasenia().setEditable(datosUsuario.isContraseniaEditable());
        this.getJpContrasenia().setEnabled(datosUsuario.isContraseniaEnable());

        // Stored so callers can fetch the selected certificate's key material through the getters
        // below.
        this.keyStore = datosUsuario.getKeyStore();
        this.privateKey = datosUsuario.getPrivateKey();
        this.x509Certificate = datosUsuario.getX509Certificate();
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public JPasswordField getJpContrasenia() {
        return jpContrasenia;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /**
     * Create the GUI and show it.
     */
    private static void demo() {
        //Create and set up the window.
        JFrame frame = new JFrame("SimpleTableDemo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Create and set up the content pane.
        StatusPanel newContentPane = new StatusPanel();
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
