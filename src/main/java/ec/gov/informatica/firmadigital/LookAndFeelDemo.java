package ec.gov.informatica.firmadigital;

import javax.swing.UIManager;

/**
 * Aplica el aspecto (look and feel) del sistema a las ventanas de la aplicacion.
 */
public class LookAndFeelDemo {

    public static void initLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("No se pudo aplicar el look and feel del sistema: " + e);
        }
    }
}
