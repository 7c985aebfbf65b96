package ec.gov.informatica.firmadigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J6: the tray's header checkbox, the observation popup and the progress dialog of Enviar. */
public class BandejaTest {

    private static final String SOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:ns0=\"http://soapinterop.org/xsd\"><soapenv:Header><ns0:UserId>0912345678</ns0:UserId>"
            + "<ns0:UserOcesCd>0912345678</ns0:UserOcesCd><ns0:RcsdEdocAfrCd>001</ns0:RcsdEdocAfrCd>"
            + "<ns0:RcsdEdocTypeCd>DAI</ns0:RcsdEdocTypeCd><ns0:SmtNo>0190000920160000000%dP</ns0:SmtNo>"
            + "<ns0:DocPrcsType>O</ns0:DocPrcsType></soapenv:Header><soapenv:Body><ns0:sendDoc>"
            + "<arg0>&lt;doc/&gt;</arg0></ns0:sendDoc></soapenv:Body></soapenv:Envelope>";

    private JFrame ventana;
    private ProgressSendEdoc botones;

    @AfterEach
    public void cierra() throws Exception {
        Index.ENVIA_SOAP_FIRMADO = true;
        RadioButtonPanelActionListener.setChoice(null);
        SwingUtilities.invokeAndWait(() -> {
            if (ventana != null) {
                ventana.dispose();
            }
        });
    }

    /** Fills the tray with the rows that setGridXml makes, the way Cargar does, and shows it. */
    private JTable bandeja(int filas) throws Exception {
        Index.CDES_SVR = Index.VDES_SVR = Mensajes.getById("cdes_svr.TEST");
        botones = new ProgressSendEdoc(null);
        Object[][] datos = new Object[filas][];
        for (int i = 0; i < filas; i++) {
            datos[i] = botones.setGridXml(new ByteArrayInputStream(
                    String.format(SOAP, i).getBytes(StandardCharsets.UTF_8)), new JDialog());
        }
        TablePanelBandejaDoc bandeja = Index.getJtpTablePanelBandejaDoc();
        SwingUtilities.invokeAndWait(() -> {
            bandeja.setLlenarTabla(datos);
            ventana = new JFrame();
            ventana.add(bandeja, "Center");
            ventana.add(botones, "South");
            ventana.pack();
            ventana.setVisible(true);
        });
        return bandeja.getJTable();
    }

    private static void raton(Component c, int id, Rectangle celda) throws Exception {
        Point p = new Point((int) celda.getCenterX(), (int) celda.getCenterY());
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
    }

    private static void clicCabecera(JTable tabla, int columna) throws Exception {
        raton(tabla.getTableHeader(), MouseEvent.MOUSE_CLICKED, tabla.getTableHeader().getHeaderRect(columna));
    }

    private static String marcas(JTable tabla) {
        String s = "";
        for (int i = 0; i < tabla.getRowCount(); i++) {
            s += tabla.getValueAt(i, 0);
        }
        return s.replace("true", "1").replace("false", "0");
    }

    @Test
    public void laCasillaDeLaCabeceraMarcaYDesmarcaTodasLasFilas() throws Exception {
        JTable tabla = bandeja(3);
        SwingUtilities.invokeAndWait(() -> tabla.setValueAt(false, 1, 0));
        clicCabecera(tabla, 0);
        assertEquals("111", marcas(tabla));
        clicCabecera(tabla, 0);
        assertEquals("000", marcas(tabla));
    }

    /** The rows' own checkboxes still toggle one by one, and only column 0's header acts. */
    @Test
    public void lasFilasSeMarcanUnaAUnaYLaCabeceraSigueSuEstado() throws Exception {
        JTable tabla = bandeja(3);
        clicCabecera(tabla, 0);
        for (int fila : new int[] {0, 2, 2, 0, 0}) {
            SwingUtilities.invokeAndWait(() -> {
                tabla.editCellAt(fila, 0);
                ((JCheckBox) tabla.getEditorComponent()).doClick();
            });
        }
        assertEquals("011", marcas(tabla));
        clicCabecera(tabla, 1);
        assertEquals("011", marcas(tabla));
        JCheckBox cabecera = (JCheckBox) tabla.getColumnModel().getColumn(0).getHeaderRenderer();
        assertTrue(cabecera.isSelected());
        clicCabecera(tabla, 0);
        assertEquals("000", marcas(tabla));
        assertFalse(cabecera.isSelected());
    }

    /** A click on an observation opens its full text; the cell takes the row's state colour. */
    @Test
    public void unClicEnLaObservacionMuestraSuTextoCompleto() throws Exception {
        JTable tabla = bandeja(2);
        String texto = "ERROR [070] La clasificacion del certificado no esta dentro de lo solicitado.\n\nFecha Proceso: [hoy]";
        SwingUtilities.invokeAndWait(() -> {
            tabla.setValueAt(texto, 1, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
            tabla.setValueAt(Mensajes.getById("bandeja.doc.col.5.3"), 1, TablePanelBandejaDoc.COLUMNA_ESTADO);
        });
        assertEquals(Color.RED, tabla.prepareRenderer(tabla.getCellRenderer(1, 8), 1, 8).getBackground());
        raton(tabla, MouseEvent.MOUSE_PRESSED, tabla.getCellRect(1, TablePanelBandejaDoc.COLUMNA_OBSERVACION, false));
        String titulo = Mensajes.getById("bandeja.doc.col." + TablePanelBandejaDoc.COLUMNA_OBSERVACION);
        Window popup = dialogo(w -> w instanceof JDialog && titulo.equals(((JDialog) w).getTitle()));
        assertEquals(texto, ((JTextArea) buscar(popup, JTextArea.class, null)).getText());
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) buscar(popup, AbstractButton.class, "Ok")).doClick());
        esperar(() -> !popup.isVisible() && !tabla.isEditing());
        assertEquals(texto, tabla.getValueAt(1, TablePanelBandejaDoc.COLUMNA_OBSERVACION));
    }

    /** Enviar counts the checked rows in its progress dialog; Cancel lets the row being sent finish and sends no other. */
    @Test
    public void elProgresoCuentaFilasYCancelarParaEntreFilas() throws Exception {
        Semaphore llegadas = new Semaphore(0), respuestas = new Semaphore(0);
        AtomicInteger envios = new AtomicInteger();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            envios.incrementAndGet();
            llegadas.release();
            try {
                respuestas.tryAcquire(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] r = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><r><NameCode>001</NameCode></r></soap:Body></soap:Envelope>".getBytes();
            ex.sendResponseHeaders(200, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        servidor.start();
        try {
            JTable tabla = bandeja(4);
            String url = "http://localhost:" + servidor.getAddress().getPort() + "/cdes_svr/EdocService";
            SwingUtilities.invokeAndWait(() -> {
                tabla.setValueAt(false, 3, 0);
                for (int i = 0; i < 4; i++) {
                    tabla.setValueAt(url, i, 7);
                }
            });
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream("src/test/resources/certificados/persona-natural-sd.p12"), "prueba123".toCharArray());
            String alias = ks.aliases().nextElement();
            DatosUsuario datos = new DatosUsuario();
            datos.setContrasenia("prueba123");
            datos.setKeyStore(ks);
            datos.setPrivateKey((PrivateKey) ks.getKey(alias, "prueba123".toCharArray()));
            datos.setX509Certificate((X509Certificate) ks.getCertificate(alias));
            Index.getStatusPanel().setValores(datos);
            RadioButtonPanelActionListener.setChoice("location_certificadoenarchivo");
            Index.ENVIA_SOAP_FIRMADO = false;
            AbstractButton enviar = (AbstractButton) buscar(botones, AbstractButton.class, Mensajes.getById("buttonpanel.button.ok"));
            SwingUtilities.invokeAndWait(() -> {
                enviar.setEnabled(true);
                enviar.doClick();
            });

            Window progreso = dialogo(w -> w instanceof JDialog && "Progreso".equals(((JDialog) w).getTitle()));
            JProgressBar barra = (JProgressBar) buscar(progreso, JProgressBar.class, null);
            assertTrue(llegadas.tryAcquire(20, TimeUnit.SECONDS));
            esperar(() -> "0 de 3 Procesados. 0% Completado.".equals(barra.getString()));
            respuestas.release();
            assertTrue(llegadas.tryAcquire(20, TimeUnit.SECONDS));
            esperar(() -> barra.getString().startsWith("1 de 3 Procesados. 33%"));
            assertEquals("ENVIADO", tabla.getValueAt(0, TablePanelBandejaDoc.COLUMNA_ESTADO));

            SwingUtilities.invokeAndWait(() -> ((AbstractButton) buscar(progreso, AbstractButton.class, "Cancel")).doClick());
            respuestas.release();
            esperar(() -> !Index.ESTADO_INICIAL_ENVIO.equals(tabla.getValueAt(1, TablePanelBandejaDoc.COLUMNA_ESTADO)));
            Thread.sleep(500);
            assertEquals(2, envios.get());
            assertEquals(Index.ESTADO_INICIAL_ENVIO, tabla.getValueAt(2, TablePanelBandejaDoc.COLUMNA_ESTADO));
            assertFalse(progreso.isVisible());
        } finally {
            respuestas.release(10);
            servidor.stop(0);
        }
    }

    private static Window dialogo(Predicate<Window> cual) throws Exception {
        Window[] w = new Window[1];
        esperar(() -> {
            for (Window v : Window.getWindows()) {
                if (v.isVisible() && cual.test(v)) {
                    w[0] = v;
                }
            }
            return w[0] != null;
        });
        return w[0];
    }

    private static Component buscar(Container c, Class<?> tipo, String texto) {
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo) && (texto == null || texto.equals(((AbstractButton) hijo).getText()))) {
                return hijo;
            }
            Component r = hijo instanceof Container ? buscar((Container) hijo, tipo, texto) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static void esperar(java.util.function.BooleanSupplier condicion) throws Exception {
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condicion.getAsBoolean());
    }
}
