/*
 * Builds a Swing icon from an image resource, looking it up inside a privileged block.
 */
package ec.gov.informatica.firmadigital.imagenes;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.ImageIcon;

public class Imagenes {

    public static ImageIcon createImageIcon(final String path) {
		return (ImageIcon) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
                // The argument is relative to the images package folder, so "a.png" resolves to
                // that folder's a.png.
                String	fullPath = "/ec/gov/informatica/firmadigital/imagenes/" + path;
				java.net.URL	imgURL = getClass().getResource(fullPath);
				return new ImageIcon(imgURL);
            }
        });
    }
}
