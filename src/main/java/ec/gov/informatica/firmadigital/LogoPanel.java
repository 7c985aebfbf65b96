/*
 * Panel holding one label with a gray border that shows the logo image; Index places it at the top
 * of its main tab, and main shows it alone in a frame.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.imagenes.Imagenes;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class LogoPanel  extends JPanel {
	private JLabel logoLabel = null;

	public LogoPanel() {
		logoLabel = new JLabel();
		logoLabel.setBorder(new LineBorder(Color.gray));
		// Both branches set the same 422 by 68 preferred size, so the layout keeps the logo's
		// space even if loading the image throws.
		try {
			logoLabel.setIcon(Imagenes.createImageIcon("sg_ci.png"));		
			logoLabel.setPreferredSize(new Dimension(422, 68));
			logoLabel.setBorder(BorderFactory.createLineBorder(Color.gray));
		} catch (Exception e) {
			logoLabel.setPreferredSize(new Dimension(422, 68));
		}
		add(logoLabel);
	}
	
	public JLabel getLogoLabel() {
		return logoLabel;
	}	
	
	private static void demo() {
        JFrame frame = new JFrame("SimpleTableDemo");  
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);      
        LogoPanel newContentPane = new LogoPanel();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);
        frame.pack();
        frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		demo();
	}
}
