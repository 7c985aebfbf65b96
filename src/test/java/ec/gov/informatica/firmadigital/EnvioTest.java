/*
 * Drives the Swing window end to end against a local ServidorAduana: abrir builds an Index window
 * and picks the file certificate, cargar clicks Cargar and approves the file chooser, enviar
 * clicks Enviar and polls until no row is PENDIENTE, and each test then reads the bandeja table's
 * columns. The helpers find components by walking the live window tree and poll with esperar
 * instead of sleeping a fixed time. All tests share one server and Index's static panels. Each
 * cargar replaces the table's rows while agregarFila appends to them, so cargar must come before
 * agregarFila.
 */
package ec.gov.informatica.firmadigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aduana.ServidorAduana;
import ec.gov.informatica.firmadigital.general.Utils;

/** Cargar and Enviar of the sample e-Docs (src/test/resources/edocs/) against the customs stand-in. */
public class EnvioTest {

    /**
     * Shared by every test; envioSinFirmaPorOpcionPorUsuarioYPorLaListaVue adds to its vueNoFirma
     * list and clears it in a finally block, so other tests see it empty.
     */
    static ServidorAduana aduana;

    @BeforeAll
    public static void inicia() throws Exception {
        // Started once for the whole class, before any window asks the server for its settings.
        aduana = AduanaLocal.iniciar();
        abrir("TEST");
    }

    /** A new window (its RadioButtonPanel clears the status panel) with the file certificate chosen. */
    static void abrir(String... argumentos) throws Exception {
        // The instance is not kept: the tests reach its parts only through Index's static getters.
        new Index(new JFrame(), true, argumentos);
        // Runs after the constructor because the new window clears the status panel; the .p12 file
        // is opened with the password "prueba123".
        Index.getStatusPanel().setValores(new FirmaDigital().obtieneDatosCertArchivo("prueba123",
                "src/test/resources/certificados/persona-natural-sd.p12"));
        RadioButtonPanelActionListener.setChoice("location_certificadoenarchivo");
    }

    @Test
    public void cargarLlenaUnaFilaPorSoapYExigeElNumeroDeEntrega(@TempDir Path dir) throws Exception {
        // Four files give five rows because lote.zip holds two e-Docs (rows 2 and 3), as the
        // LOTE.ZIP reload below confirms.
        cargar("convenio.xml", "info-uso.xml", "lote.zip", "cod.xml");
        String[][] esperado = {
            {"2024120067000001", "120", "[067] Convenio de facilidades de pago", "cdes_svr/ws/Convenios"},
            {"N/A", "009", "[901] Registro de uso de informaci\u00f3n", "cdes_svr/ws/PortalInfoUso"},
            {"2024110101000001", "110", "[101] Declaraci\u00f3n aduanera de importaci\u00f3n", "cdes_svr/ws/RecepcionEdoc"},
            {"2024130001000001", "130", "[130-001-REQ] Solicitud de permiso de exportaci\u00f3n", "vdes_svr/ws/SolicitudVue"},
            {"2024110101000001", "110", "[S03] Certificado de origen digital", "cdes_svr/ws/RecepcionEdoc"}};
        // Column 1 holds the delivery number ("N/A" when there is none), 3 and 4 hold the codes
        // and the description, and 7 holds the URL built on the local server's address.
        JTable t = tabla();
        assertEquals(esperado.length, t.getRowCount());
        for (int r = 0; r < esperado.length; r++) {
            assertEquals(esperado[r][0], t.getValueAt(r, 1));
            assertEquals(esperado[r][1], t.getValueAt(r, 3));
            assertEquals(esperado[r][2], t.getValueAt(r, 4));
            assertEquals("PENDIENTE", t.getValueAt(r, TablePanelBandejaDoc.COLUMNA_ESTADO));
            assertEquals("http://localhost:8090/" + esperado[r][3], t.getValueAt(r, 7));
        }
        // setGridXml rejects an e-Doc with no delivery number by throwing, and no row is added;
        // the dialog passed in is a throwaway.
        Exception e = assertThrows(Exception.class, () -> panel().setGridXml(ejemplo("sin-entrega.xml"), new JDialog()));
        // Only the start of the message is compared.
        assertTrue(e.getMessage().startsWith("El archivo SOAP no tiene n"), e.getMessage());
        // The chooser's filter takes an upper-case .ZIP too, and it loads as a zip.
        cargar(Files.copy(Paths.get("src/test/resources/edocs/lote.zip"), dir.resolve("LOTE.ZIP")).toString());
        // The reload replaces the five rows with lote.zip's two, and row 0 is again the import
        // declaration with number 2024110101000001.
        assertEquals(2, tabla().getRowCount());
        assertEquals(esperado[2][0], tabla().getValueAt(0, 1));
    }

    /** A zip whose folder is an entry of its own, as zip tools write it: the folder holds the e-Doc. */
    @Test
    public void zipConSuCarpetaComoEntrada() throws Exception {
        // A fresh temporary folder, so the single expected path is not affected by files left by
        // other runs.
        File destino = Files.createTempDirectory("carpeta").toFile();
        // The folder entry adds no path of its own: only the e-Doc inside it, lote/convenio.xml,
        // is returned.
        assertEquals(List.of(new File(destino, "lote/convenio.xml").getAbsolutePath()),
                Utils.extraeFileOfZip("src/test/resources/edocs/carpeta.zip", destino.getPath()));
        cargar("carpeta.zip");
        assertEquals(1, tabla().getRowCount());
        assertEquals("2024120067000001", tabla().getValueAt(0, 1));
    }

    @Test
    public void enviarPorLasCincoRutas() throws Exception {
        // Each entry is a file name followed by the substrings that its row's observation must
        // contain once it has been sent.
        String[][] rutas = {
            {"ecuapass.xml", "<NameCode>001", "firma del sobre: OK", "descifrado de arg0: OK", ", aes256-cbc)", "firma de arg0: OK (1 firma"},
            {"convenio.xml", "<NameCode>001", "descifrado de arg0: OK", "firma de arg0: OK", "arg1 de 86 caracteres"},
            {"despacho-grande.xml", "<NameCode>001", "firma del sobre: OK (JUAN CARLOS PEREZ LOPEZ); firma de arg0: OK"},
            {"info-uso.xml", "Recibido: firma del sobre: OK", "PKCS#7 de cttf_orgt: OK (contenido de 8 bytes"},
            {"vue-simple.xml", "<ns2:FunctionCode>6", "firma del sobre: OK", "descifrado de arg0: OK", ", aes256-cbc)", "firma de arg0: OK", "arg1 de "},
            {"vue-multifirma.xml", "<ns2:FunctionCode>6", "descifrado de arg0: OK", "firma de arg0: OK (1 firma"},
            {"cod.xml", "<NameCode>001", "descifrado de arg0: OK", "firma de arg0: OK (2 firma"}};
        String[] archivos = new String[rutas.length];
        for (int i = 0; i < rutas.length; i++) {
            archivos[i] = rutas[i][0];
        }
        // One load for all seven files, so row r of the table matches entry r of rutas.
        cargar(archivos);
        enviar();
        for (int r = 0; r < rutas.length; r++) {
            String obs = (String) tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_OBSERVACION);
            // The observation is put into the failure message, so a failure shows the server's
            // reason.
            assertEquals("ENVIADO", tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_ESTADO), rutas[r][0] + ": " + obs);
            for (int i = 1; i < rutas[r].length; i++) {
                assertTrue(obs.contains(rutas[r][i]), rutas[r][0] + " sin [" + rutas[r][i] + "]: " + obs);
            }
        }
    }

    /** An arg0 with namespaces (a prefix, a qualified attribute) is signed as the stand-in reads it. */
    @Test
    public void arg0ConEspaciosDeNombresSeFirma() throws Exception {
        cargar("ecuapass.xml");
        // arg0 travels as entity-escaped XML inside the SOAP body, so the replacement works on the
        // &lt; and &gt; text; it adds a prefix, its namespace declaration, a plain attribute and a
        // prefixed attribute.
        agregarFila(texto("ecuapass.xml").replace("&lt;Declaracion&gt;",
                "&lt;d:Declaracion xmlns:d=\"urn:aduana:declaracion\" tipo=\"IM\" d:version=\"1\"&gt;")
                .replace("&lt;/Declaracion&gt;", "&lt;/d:Declaracion&gt;"));
        enviar();
        // Row 0 is the unchanged e-Doc and row 1 the namespaced copy; both must be sent.
        for (int r = 0; r < 2; r++) {
            assertEquals("ENVIADO", tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_ESTADO), (String) tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_OBSERVACION));
        }
    }

    @Test
    public void temporalYaFirmadoYServicioNoImplementadoNoSeEnvian() throws Exception {
        cargar("temporal.xml", "ya-firmado.xml");
        // The $1 back-reference keeps each tag name while setting both RcsdEdocAfrCd and
        // RcsdEdocTypeCd to 999, so the send finds no service for the pair.
        agregarFila(texto("ecuapass.xml").replaceAll("RcsdEdoc(AfrCd|TypeCd)>[0-9]+<", "RcsdEdoc$1>999<"));
        enviar();
        // Listed in row order: the two loaded files first, then the appended row.
        String[] mensajes = {"No se permite enviar documentos de tipo temporal", "ya se encuentra firmado",
            "El servicio [nullkey] no esta implementado"};
        for (int r = 0; r < mensajes.length; r++) {
            assertEquals("ERROR", tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_ESTADO));
            assertTrue(((String) tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_OBSERVACION)).contains(mensajes[r]), (String) tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_OBSERVACION));
        }
    }

    @Test
    public void envioSinFirmaPorOpcionPorUsuarioYPorLaListaVue() throws Exception {
        // vue-simple.xml loads with code "130" (see the first test's table), so listing it here
        // makes the send leave its arg0 unsigned.
        aduana.vueNoFirma.add("130");
        try {
            cargar("vue-simple.xml");
            // The appended copy differs from ecuapass.xml only in UserOcesCd, and its envelope
            // then arrives unsigned.
            agregarFila(texto("ecuapass.xml").replace("UserOcesCd>01<", "UserOcesCd>29<"));
            enviar();
            assertEquals("ENVIADO", tabla().getValueAt(0, TablePanelBandejaDoc.COLUMNA_ESTADO));
            assertTrue(((String) tabla().getValueAt(0, TablePanelBandejaDoc.COLUMNA_OBSERVACION)).contains("arg0 sin firma, segun isSign"));
            assertTrue(((String) tabla().getValueAt(1, TablePanelBandejaDoc.COLUMNA_OBSERVACION)).contains("el sobre SOAP no esta firmado"));
        } finally {
            aduana.vueNoFirma.clear();
        }
        // A new window whose --soap-sign=false sets Index.ENVIA_SOAP_FIRMADO to false; panel() and
        // tabla() now reach this window's panel.
        abrir("TEST", "--soap-sign=false");
        try {
            cargar("ya-firmado.xml", "despacho-grande.xml");
            enviar();
            assertEquals("ERROR", tabla().getValueAt(0, TablePanelBandejaDoc.COLUMNA_ESTADO));
            // ya-firmado.xml fails with the server's check that the envelope signature does not
            // cover the Body, while despacho-grande.xml is still sent with an unsigned envelope.
            assertTrue(((String) tabla().getValueAt(0, TablePanelBandejaDoc.COLUMNA_OBSERVACION)).contains("firma del sobre: la firma no cubre el Body"));
            assertTrue(((String) tabla().getValueAt(1, TablePanelBandejaDoc.COLUMNA_OBSERVACION)).contains("firma del sobre: el sobre SOAP no esta firmado"));
        } finally {
            // The flag is static, so it is restored for the tests and windows that follow.
            Index.ENVIA_SOAP_FIRMADO = true;
        }
    }

    /** Enviar counts the checked rows in its progress dialog; Cancel lets the row being sent finish and sends no other. */
    @Test
    public void elProgresoCuentaFilasYCancelarParaEntreFilas() throws Exception {
        cargar("ecuapass.xml", "convenio.xml", "despacho-grande.xml", "vue-simple.xml");
        // Column 0 is the row's check box; unchecking row 3 leaves three rows to send, which is
        // where the "of 3" in the progress text comes from.
        tabla().setValueAt(false, 3, 0);
        // The send writes each row's observation from its own thread: the second row's holds it there.
        Semaphore retenido = new Semaphore(0), sigue = new Semaphore(0);
        // Fires only for a write to row 1, column 8 made off the event thread, that is by the
        // sending thread; it releases two permits (one for the test thread, one for the
        // event-thread task) and then blocks until sigue is released.
        TableModelListener espera = e -> {
            if (e.getFirstRow() == 1 && e.getColumn() == 8 && !SwingUtilities.isEventDispatchThread()) {
                retenido.release(2);
                sigue.acquireUninterruptibly();
            }
        };
        tabla().getModel().addTableModelListener(espera);
        try {
            // The click returns at once, and the sending runs on another thread.
            SwingUtilities.invokeAndWait(boton("Enviar")::doClick);
            // The event thread waits for the hold too, so the publishes of both rows reach process in one batch.
            SwingUtilities.invokeLater(retenido::acquireUninterruptibly);
            // The test thread waits up to 60 s for row 1's write to be held.
            assertTrue(retenido.tryAcquire(60, TimeUnit.SECONDS));
            Window progreso = esperar(() -> dialogo("Progreso"));
            JProgressBar barra = (JProgressBar) buscar(progreso, JProgressBar.class);
            // With row 1 held, only row 0 has finished: 1 of 3 is 33%.
            esperar(() -> "1 de 3 Procesados. 33% Completado.".equals(barra.getString()) ? true : null);
            // The first button in the progress dialog is its Cancel.
            SwingUtilities.invokeAndWait(((JButton) buscar(progreso, JButton.class))::doClick);
            // Lets row 1's write finish; the bar then reaches 2 of 3, and row 2 is never started.
            sigue.release();
            esperar(() -> barra.getString().startsWith("2 de 3 Procesados.") ? true : null);
        } finally {
            // Released again so that, if an assertion failed first, the sending thread is not left
            // blocked; a surplus permit is harmless once the listener is removed.
            sigue.release();
            tabla().getModel().removeTableModelListener(espera);
        }
        // Rows 0 and 1 were sent, row 2 was stopped by Cancel and row 3 was unchecked.
        String[] estados = {"ENVIADO", "ENVIADO", "PENDIENTE", "PENDIENTE"};
        for (int r = 0; r < estados.length; r++) {
            assertEquals(estados[r], tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_ESTADO), (String) tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_OBSERVACION));
        }
    }

    /** Cargar as the user does it: the chooser gets the files and is approved. */
    static void cargar(String... archivos) throws Exception {
        JButton cargar = boton("Cargar");
        // invokeLater, because the click opens the chooser and this thread must stay free to find
        // and fill it.
        SwingUtilities.invokeLater(cargar::doClick);
        JFileChooser selector = esperar(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows count, since windows from earlier loads stay in
                // Window.getWindows().
                Component c = w.isShowing() ? buscar(w, JFileChooser.class) : null;
                if (c != null) return (JFileChooser) c;
            }
            return null;
        });
        File[] f = new File[archivos.length];
        for (int i = 0; i < f.length; i++) {
            // Path.resolve returns an absolute argument unchanged, so the absolute path of
            // LOTE.ZIP in the temporary folder passes through as it is.
            f[i] = Paths.get("src/test/resources/edocs").resolve(archivos[i]).toFile().getAbsoluteFile();
        }
        // The load shows its "Cargando" dialog before the chooser and hides it when it ends.
        Window cargando = esperar(() -> dialogo("Cargando"));
        // Selection and approval run on the event thread, where Swing components must be changed.
        SwingUtilities.invokeAndWait(() -> {
            selector.setSelectedFiles(f);
            selector.approveSelection();
        });
        // The load has ended once the Cargando dialog is hidden.
        esperar(() -> cargando.isShowing() ? null : true);
    }

    /** Enviar, until every row has left PENDIENTE and the button is back; a message dialog fails the test. */
    static void enviar() throws Exception {
        JButton enviar = boton("Enviar");
        // invokeAndWait returns once the click has been handled; the send itself runs on after
        // that, hence the polling.
        SwingUtilities.invokeAndWait(enviar::doClick);
        esperar(() -> {
            for (Window w : Window.getWindows()) {
                // A showing JOptionPane means the send reported an error; the window is disposed
                // so it cannot block later tests, and the AssertionError leaves esperar at once.
                Component d = w.isShowing() ? buscar(w, JOptionPane.class) : null;
                if (d != null) {
                    w.dispose();
                    throw new AssertionError(((JOptionPane) d).getMessage());
                }
            }
            for (int r = 0; r < tabla().getRowCount(); r++) {
                if ("PENDIENTE".equals(tabla().getValueAt(r, TablePanelBandejaDoc.COLUMNA_ESTADO))) return null;
            }
            // No row is PENDIENTE, but the send has ended only once the button is enabled again.
            return enviar.isEnabled() ? true : null;
        });
    }

    /** A row made by setGridXml from an e-Doc held in memory, as Cargar makes it from a file. */
    static void agregarFila(String soap) throws Exception {
        ((DefaultTableModel) tabla().getModel()).addRow(panel().setGridXml(
                new ByteArrayInputStream(soap.getBytes("UTF-8")), new JDialog()));
    }

    /**
     * The e-Doc decoded as UTF-8, so callers can edit it as text and encode it back with
     * agregarFila.
     */
    static String texto(String ejemplo) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/edocs", ejemplo)), "UTF-8");
    }

    static ByteArrayInputStream ejemplo(String ejemplo) throws Exception {
        // The raw bytes of the e-Doc, for calling setGridXml directly.
        return new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/test/resources/edocs", ejemplo)));
    }

    /** The dialog with that title on screen, or null. */
    static Window dialogo(String titulo) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && titulo.equals(((JDialog) w).getTitle())) return w;
        }
        return null;
    }

    /**
     * Index's static getter, so it always reaches the table of the newest window.
     */
    static JTable tabla() {
        return Index.getJtpTablePanelBandejaDoc().getJTable();
    }

    /** The panel of the last window: Index keeps adding its panels to one static tab panel. */
    static ProgressSendEdoc panel() {
        // The last match wins, so the newest window's panel is returned.
        ProgressSendEdoc p = null;
        for (Component c : Index.getJTab().getComponents()) {
            if (c instanceof ProgressSendEdoc) p = (ProgressSendEdoc) c;
        }
        return p;
    }

    static JButton boton(String texto) {
        // The panel's first child is the container that holds its buttons; a missing text fails
        // with that text as the message.
        for (Component c : ((Container) panel().getComponent(0)).getComponents()) {
            if (c instanceof JButton && texto.equals(((JButton) c).getText())) return (JButton) c;
        }
        throw new IllegalStateException(texto);
    }

    static Component buscar(Container c, Class<?> clase) {
        for (Component h : c.getComponents()) {
            // Depth-first, so the first match in component order is returned, nested matches
            // included.
            Component f = clase.isInstance(h) ? h : h instanceof Container ? buscar((Container) h, clase) : null;
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Tries 600 times, 100 ms apart (about 60 s); null means "not yet", and any exception from the
     * condition ends the wait at once.
     */
    static <T> T esperar(Callable<T> condicion) throws Exception {
        for (int i = 0; i < 600; i++) {
            T t = condicion.call();
            if (t != null) return t;
            Thread.sleep(100);
        }
        throw new AssertionError("tiempo agotado");
    }
}
