/*
 * Builds Index windows against a local ServidorAduana and checks what the constructor derives from
 * its arguments: title, service address, the server's certificate, the flags and the proxy system
 * properties. All of these live in static fields or system properties, so reinicia resets them
 * after every test to keep one test's options out of the next.
 */
package ec.gov.informatica.firmadigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start of the program against the customs stand-in. */
public class IndexTest {

    @AfterEach
    public void reinicia() {
        // The defaults that the other tests expect: file certificate on, signed envelope, version
        // check on, no proxy.
        Index.ACTIVA_CERT_ARCHIVO = true;
        Index.ENVIA_SOAP_FIRMADO = true;
        Index.COMPRUEBA_VERSION_APLICATIVO = true;
        Index.ACTIVA_PROXY = false;
        // The --proxy-host and --proxy-port options write these system properties, which the whole
        // JVM shares.
        for (String p : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(p);
        }
    }

    @Test
    public void arrancaConLaInstanciaYLeeElCertificadoDelServicio() throws Exception {
        // The server is kept so its certificate can be compared with the one Index loads.
        aduana.ServidorAduana servidor = AduanaLocal.iniciar();
        Index index = new Index(new JFrame(), true, new String[] {"TEST"});
        assertTrue(index.getTitle().contains("TEST"), index.getTitle());
        assertTrue(index.getTitle().contains(System.getProperty("java.version")), index.getTitle());
        assertEquals("http://localhost:8090/", Index.CDES_SVR);
        // Index.PUBLIC_KEY_CER matching the server's certificate shows that Index reads it from
        // the service.
        assertEquals(servidor.certificado, Index.PUBLIC_KEY_CER);
        // Under TEST the file certificate option (the last radio button) stays enabled.
        assertTrue(ultimo(radios(index)).isEnabled());
        index.dispose();
    }

    @Test
    public void lasOpcionesDeLaLineaDeComandos() throws Exception {
        AduanaLocal.iniciar();
        Index index = new Index(new JFrame(), true, new String[] {"PROD", "--no-cert-file",
            "--version-check=false", "--soap-sign=false", "--proxy-host=proxy.local", "--proxy-port=3128"});
        assertFalse(Index.ACTIVA_CERT_ARCHIVO);
        assertFalse(Index.COMPRUEBA_VERSION_APLICATIVO);
        assertFalse(Index.ENVIA_SOAP_FIRMADO);
        assertEquals("proxy.local", System.getProperty("https.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertFalse(ultimo(radios(index)).isEnabled(), "--no-cert-file under PROD disables the file option");
        index.dispose();
    }

    /** Index keeps its tab panel in a static field, so each new window adds its panels after the old ones. */
    private static JRadioButton ultimo(List<JRadioButton> radios) {
        return radios.get(radios.size() - 1);
    }

    /**
     * Depth-first, so buttons come in on-screen component order, the newest window's last.
     */
    private static List<JRadioButton> radios(Container c) {
        List<JRadioButton> lista = new ArrayList<JRadioButton>();
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JRadioButton) {
                lista.add((JRadioButton) hijo);
            } else if (hijo instanceof Container) {
                lista.addAll(radios((Container) hijo));
            }
        }
        return lista;
    }
}
