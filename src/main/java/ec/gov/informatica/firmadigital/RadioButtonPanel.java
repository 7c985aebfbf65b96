/*
 * Builds the small panel where the user picks where the signing certificate lives: on a token or
 * in a certificate file. Each choice is a radio button paired with an icon and a caption. Both
 * buttons share one ButtonGroup, and each gets its own RadioButtonPanelActionListener, which does
 * the loading when the user clicks. The constructor decides from Index settings which choices are
 * enabled. It also clears the status and table panels through Index, so those must exist before
 * this panel is built.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.imagenes.Imagenes;
import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonPanel extends JPanel {

    private JRadioButton jrbCertificadoEnArchivo = null;
    private JRadioButton jrbToken = null;
    /**
     * Created by the field initialiser, which runs before the constructor body. That lets
     * getPanelIconDispositivo hand the group to each listener before the buttons are added to it;
     * the listeners read the current selection from it.
     */
    private ButtonGroup localButtonGroup = new ButtonGroup();

    public RadioButtonPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setMaximumSize(new Dimension(80, 180));

        jrbToken = new JRadioButton();
        jrbToken.setToolTipText(Mensajes.getById("tab1.location.hsm"));
        JPanel jpLocationHsm = getPanelIconDispositivo(jrbToken, "location_hsm");

        jrbCertificadoEnArchivo = new JRadioButton();
        jrbCertificadoEnArchivo.setToolTipText(Mensajes.getById("tab1.location.certificadoenarchivo"));
        JPanel jpLocationCertificadoEnArchivo = getPanelIconDispositivo(jrbCertificadoEnArchivo, "location_certificadoenarchivo");

        // Grouping keeps at most one of the two buttons selected, which decides the outcome of the
        // setDispositivo calls below.
        localButtonGroup.add(jrbCertificadoEnArchivo);
        localButtonGroup.add(jrbToken);

        JPanel jpDispositivo = new JPanel();

        jpDispositivo.setLayout(new BoxLayout(jpDispositivo, BoxLayout.X_AXIS));
        JPanel jpInterno = new JPanel();
        jpInterno.setLayout(new BoxLayout(jpInterno, BoxLayout.Y_AXIS));
        jpInterno.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // The token choice is added first, so it sits above the file choice.
        jpInterno.add(jpLocationHsm);
        jpInterno.add(jpLocationCertificadoEnArchivo);

        jpDispositivo.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Mensajes.getById("tab1.location.label")));

        jpDispositivo.add(jpInterno);

        // Only the "PROD" instance can disable the file option, and only when
        // Index.ACTIVA_CERT_ARCHIVO is false; every other instance leaves it enabled.
        if ("PROD".equals(Index.INSTANCIA)) {
            if (Index.ACTIVA_CERT_ARCHIVO) {
                setDispositivo("location_certificadoenarchivo", true, true);
            } else {
                setDispositivo("location_certificadoenarchivo", false, false);
            }
        } else {
            setDispositivo("location_certificadoenarchivo", true, true);
        }
        // This runs last. Because both buttons are in one group, selecting the token button clears
        // the file button, so the token option ends up selected in every case. setSelected fires
        // no ActionEvent, so no listener loads certificates here.
        setDispositivo("location_hsm", true, true);
        // The panel starts with empty status and table panels because the listener has not run
        // yet.
        Index.getStatusPanel().setReiniciaValores();
        Index.getTablePanel().setReiniciaTablaCertificado();
        this.add(jpDispositivo);

    }

    /**
     * Null or empty names are skipped. Any other name besides the two command names gets null from
     * getDispositivo, so callers must pass one of those two.
     */
    private void setDispositivo(String dispositivo, boolean enable, boolean selected) {
        if (!isNull(dispositivo)) {
            getDispositivo(dispositivo).setEnabled(enable);
            getDispositivo(dispositivo).setSelected(selected);
        }
    }

    /**
     * Maps a command name to its button and returns null for anything else.
     */
    private JRadioButton getDispositivo(String dispositivo) {
        JRadioButton jRadioButton = null;
        if ("location_certificadoenarchivo".equals(dispositivo)) {
            jRadioButton = jrbCertificadoEnArchivo;
        } else if ("location_hsm".equals(dispositivo)) {
            jRadioButton = jrbToken;
        }
        return jRadioButton;
    }

    /**
     * Returns true for null and for the empty String; any other value, including a String of
     * spaces, gives false.
     */
    public static boolean isNull(Object valor) {
        if (valor instanceof String) {
            return ((valor.equals("")) || (valor == null));
        } else {
            return (valor == null);
        }
    }

    /**
     * Sets the button's action command, which the listener later reads back through the group to
     * tell the two choices apart. It also attaches a listener bound to the shared group. The icon
     * file is the command plus ".jpg", for example location_hsm.jpg. The result stacks the button
     * and icon above the caption on a green panel. Only the two known commands produce a caption
     * label.
     */
    public JPanel getPanelIconDispositivo(JRadioButton jRadioButton, String command) {
        // One zero-gap layout instance is shared by the two row panels below.
        FlowLayout ventana = new FlowLayout(FlowLayout.CENTER);
        ventana.setHgap(0);
        ventana.setVgap(0);
        jRadioButton.setActionCommand(command);
        jRadioButton.addActionListener(new RadioButtonPanelActionListener(localButtonGroup));
        JLabel jlIcono = new JLabel();
        JLabel jlDispositivo = null;

        if (command.equals("location_certificadoenarchivo")) {
            jlIcono.setIcon(Imagenes.createImageIcon(command + ".jpg"));
            jlIcono.setToolTipText(Mensajes.getById("tab1.location.certificadoenarchivo"));
            jlDispositivo = new JLabel(Mensajes.getById("tab1.location.certificadoenarchivo"));

        } else if (command.equals("location_hsm")) {
            jlIcono.setIcon(Imagenes.createImageIcon(command + ".jpg"));
            jlIcono.setToolTipText(Mensajes.getById("tab1.location.hsm"));
            jlDispositivo = new JLabel(Mensajes.getById("tab1.location.hsm"));
        }

        JPanel p1 = new JPanel();
        p1.setLayout(ventana);
        p1.add(jRadioButton);
        p1.add(jlIcono);

        JPanel p2 = new JPanel();
        p2.setLayout(ventana);
        p2.add(jlDispositivo);

        JPanel p3 = new JPanel();
        p3.setLayout(new BorderLayout());
        p3.add(p1, BorderLayout.NORTH);
        p3.add(p2, BorderLayout.SOUTH);
        p3.setBackground(Color.green);

        return p3;
    }

    /**
     * Shows the panel alone in a frame; the constructor still calls Index, so its status and table
     * panels must be available.
     */
    private static void demo() {
        //Create and set up the window.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JFrame frame = new JFrame("RadioButtonDemo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        //Create and set up the content pane.
        RadioButtonPanel newContentPane = new RadioButtonPanel();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);
        //Display the window.
        frame.setSize(newContentPane.getPreferredSize());
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        demo();
    }
}
