/*
 * Loading indicator that shows an animated icon beside a fixed loading label, with the given
 * message as its title. The three constructors differ only in the owner: a frame, a dialog, or a
 * new Frame when none is given. Each one fixes the size rules, sets the location, adds the content
 * and then packs. validaToken in HsmViewActionListener shows one while a token is being opened.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.imagenes.Imagenes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class IndicatorDialog extends JDialog   {	
			
	public IndicatorDialog(Frame parent, String mensaje) {
		super(parent, mensaje);		
		resize();
        dimension(parent);
        agregaImagenCargando();
        this.pack();
	}
	
	public IndicatorDialog(JDialog parent, String mensaje) {
		super(parent, mensaje);		
		resize();
        dimension(parent);
        agregaImagenCargando();
        this.pack();
	}	
	
	public IndicatorDialog( String mensaje) {
		super(new Frame(), mensaje);		
		resize();
        dimension(null);
        agregaImagenCargando();
        this.pack();
	}
	
	/**
	 * Puts the loading icon and the label side by side in one horizontal panel.
	 */
	public void agregaImagenCargando() {
		JPanel jplDescription = new JPanel();
		jplDescription.setLayout(new BoxLayout(jplDescription, BoxLayout.X_AXIS));
		JLabel jbImage = new JLabel();
		jbImage.setIcon(Imagenes.createImageIcon("loadingMedia.gif"));
		JLabel jbLabel = new JLabel(" Cargando dispositivo...");
		jplDescription.add(jbImage);
		jplDescription.add(jbLabel);
		this.add(jplDescription);
	}
	
	private void resize() {
		// Keeps the width at least 370 pixels; pack takes the height from the icon and label.
		this.setMinimumSize(new Dimension(370, 0));
        this.setResizable(false);                
        this.setLocationRelativeTo(null);
	}
	
	/**
	 * Centres using the minimum size, 370 by 0, before pack: a 1920x1080 screen gives (775, 540),
	 * so the top edge sits at mid-height, and the location is not recomputed after pack.
	 */
	private void dimension(Component parent) {
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        int width = screenSize.width;
        int height = screenSize.height;
        Dimension maxSize = getMinimumSize();
        setLocation((width - maxSize.width) / 2, (height - maxSize.height) / 2);        
	}
	
	
	private static void demo() {	
		IndicatorDialog idOptionDialog = new IndicatorDialog(new JDialog(),"Cargando...");
		idOptionDialog.setVisible(true);
	}
	
	private static void demo2() {	
		IndicatorDialog idOptionDialog = new IndicatorDialog("Cargando...");
		idOptionDialog.setVisible(true);
	}	

	/**
	 * Shows the ownerless variant alone.
	 */
	public static void main(String[] args) {
		demo2();
	}
}
