package ec.gov.informatica.firmadigital.general;

import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialogos de mensajes de la aplicacion. Cada mensaje puede ser el texto a mostrar o una llave
 * del archivo de mensajes; el padre puede ser null.
 */
public class ShowDialog {

    /** El texto de la llave en el archivo de mensajes, o el mismo texto si no es una llave. */
    private static String texto(String mensaje) {
        String texto = mensaje == null ? null : Mensajes.getId(mensaje);
        return texto == null || "nullkey".equals(texto) ? mensaje : texto;
    }

    public static void showMessage(Component parent, String mensaje) {
        JOptionPane.showMessageDialog(parent, texto(mensaje), Mensajes.getId("dialog.mensaje.title"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showExceptionMessage(Component parent, String mensaje) {
        JOptionPane.showMessageDialog(parent, texto(mensaje), Mensajes.getId("dialog.error.title"),
                JOptionPane.ERROR_MESSAGE);
    }

    public static void showCertEnArchivoExceptionMessage(Component parent, String mensaje) {
        JOptionPane.showMessageDialog(parent, texto(mensaje), Mensajes.getId("dialog.certificadoenarchivo.title"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Pide una contrasenia. Devuelve el texto ingresado, o "cancel" si el usuario cancela o cierra
     * el dialogo.
     */
    public static String showPasswdInput(Component parent, String titulo, String mensaje, Icon icono) {
        JPasswordField jpClave = new JPasswordField(20);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.add(new JLabel(mensaje));
        panel.add(jpClave);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, icono);
        pane.createDialog(parent, titulo).setVisible(true);
        Object opcion = pane.getValue();
        if (!(opcion instanceof Integer) || (Integer) opcion != JOptionPane.OK_OPTION) {
            return "cancel";
        }
        return new String(jpClave.getPassword());
    }
}
