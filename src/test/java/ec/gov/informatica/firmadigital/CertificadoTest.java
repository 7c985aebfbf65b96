/*
 * Exercises loading the signing certificate into the main window, both from a PKCS#12 file chosen
 * in a dialog and from a PKCS#11 software token, and checks a few parts of the token dialog. One
 * Index window, opened once after the local customs server on port 8090 is started, is shared by
 * every test and closed at the end together with the token session. Each test clicks buttons found
 * by action command, fills fields on the event thread, and answers JOptionPane dialogs found among
 * the open windows. It then polls a condition or the window list every 100 ms for up to 300
 * rounds. The token is rebuilt by a shell script before each test that needs it.
 */
package ec.gov.informatica.firmadigital;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gov.informatica.firmadigital.general.OsInfo;
import ec.gov.informatica.firmadigital.general.Utils;
import ec.gov.informatica.firmadigital.lang.Mensajes;
import ec.gov.informatica.firmadigital.p11.P11AccessManager;
import ec.gov.informatica.firmadigital.p11.P11Exception;
import ec.gov.informatica.firmadigital.p11.PKCS11SearchKey;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The signing certificate from a .p12 file and from a PKCS#11 token (SoftHSM2), as the window joins them. */
public class CertificadoTest {

    /**
     * CLAVE is the password of the test .p12 files, including the file written by guarda and the
     * ones the token script makes. PIN is the token's user PIN passed to that script.
     */
    private static final String CLAVE = "prueba123", PIN = "1234";
    /**
     * Created once and static, so rows and status left by one test are still there for the next.
     * Because test order is not fixed, no test can count on a fresh window.
     */
    private static Index index;

    @BeforeAll
    public static void abreLaVentana() throws Exception {
        // The server must be running before the window is built with the TEST argument.
        AduanaLocal.iniciar();
        index = new Index(new JFrame(), true, new String[] {"TEST"});
        index.setVisible(true);
    }

    @AfterAll
    public static void cierra() {
        Index.getP11AccessManager().close();
        index.dispose();
    }

    @Test
    public void certificadoEnArchivo() throws Exception {
        File bce = new File("src/test/resources/certificados/persona-juridica-bce.p12").getAbsoluteFile();
        CertificadoEnArchivo dialogo = abreArchivo();
        // Each step lists a path, a password and the expected message-key suffix: empty path,
        // empty password, missing file, wrong password. The dialog must stay open after every one
        // of them.
        String[][] pasos = {{"", "", "archivovacio"}, {bce.getPath(), "", "clavevacia"},
            {bce.getPath() + ".no", CLAVE, "archivonoencontrado"}, {bce.getPath(), "otra", "claveincorrecta"}};
        for (String[] paso : pasos) {
            acepta(dialogo, paso[0], paso[1]);
            assertEquals(Mensajes.getById("dialog.certificadoenarchivo.error." + paso[2]), mensaje());
            assertTrue(dialogo.isShowing(), paso[2]);
        }
        // invokeLater lets this thread go on and look for the chooser dialog while the click's
        // handler is still running.
        SwingUtilities.invokeLater(() -> boton(dialogo, Mensajes.getById("dialog.certificadoenarchivo.examinar")).doClick());
        JFileChooser selector = busca(espera(JDialog.class, d -> !busca(d, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(() -> { selector.setSelectedFile(bce); selector.approveSelection(); });
        // Waits until approving the chooser has written the path into the dialog's field.
        hasta(() -> bce.getPath().equals(dialogo.getTxtRutaArchivoCertificado().getText()));
        acepta(dialogo, bce.getPath(), CLAVE);

        // The file's single key must produce one row. Column 1 holds the policy mapped from the
        // given OID, and model column 9 holds the certificate's serial number in decimal.
        JTable tabla = Index.getTablePanel().getJTable();
        StatusPanel estado = Index.getStatusPanel();
        hasta(() -> estado.getJlUsuarioCertificacion().getText().endsWith("MARIA JOSE ANDRADE VERA"));
        assertEquals(1, tabla.getRowCount());
        assertEquals(Utils.getPoliticaMapping("1.3.6.1.4.1.37947.2.2.1"), tabla.getValueAt(0, 1));
        X509Certificate cert = (X509Certificate) carga(bce).getCertificate("firma");
        assertEquals(cert.getSerialNumber().toString(), tabla.getModel().getValueAt(0, 9));
        // The column 0 renderer must show an icon whose description ends in cert_valid.png.
        SwingUtilities.invokeAndWait(() -> assertTrue(((JLabel) tabla.prepareRenderer(tabla.getCellRenderer(0, 0), 0, 0))
                .getIcon().toString().endsWith("cert_valid.png")));
        assertTrue(estado.getJlOrganizacion().getText().endsWith("AC BANCO CENTRAL PRUEBA"));
        assertTrue(estado.getJlVigenciaValido().getText().contains(" ~ "));
        // The password typed in the dialog is copied to the status panel, where the field is left
        // neither editable nor enabled.
        assertEquals(CLAVE, new String(estado.getJpContrasenia().getPassword()));
        assertFalse(estado.getJpContrasenia().isEditable() || estado.getJpContrasenia().isEnabled());
    }

    /** A .p12 that opens with its password but holds no key: the listener shows its own message. */
    @Test
    public void archivoSinClaveMuestraSuMensaje(@TempDir File dir) throws Exception {
        // Builds a .p12 holding only a certificate entry and no key, so it opens with CLAVE but
        // offers nothing to sign with.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", carga(new File("src/test/resources/certificados/persona-natural-sd.p12")).getCertificate("firma"));
        File p12 = guarda(ks, new File(dir, "solo-certificado.p12"));
        acepta(abreArchivo(), p12.getPath(), CLAVE);
        assertEquals(Mensajes.getById("dialog.certificadoenarchivo.error.leerArchivo"), mensaje());
        assertEquals(0, Index.getTablePanel().getJTable().getRowCount());
    }

    /**
     * On a SoftHSM2 token holding three keys, one of whose certificates carries no policy ("N/D"): the
     * driver table, a wrong PIN (the token's message, then the prompt again), the right PIN, two rows.
     */
    @Test
    public void certificadoEnToken() throws Exception {
        String lib = token();
        SwingUtilities.invokeLater(() -> radio("location_hsm").doClick());
        HsmView vista = espera(HsmView.class, v -> true);
        JTable drivers = vista.jTableHsmView();
        int fila = -1;
        // fila ends as the last row whose column 1 equals the linked library path, or -1 if no row
        // matches.
        for (int i = 0; i < drivers.getRowCount(); i++) {
            fila = lib.equals(drivers.getValueAt(i, 1)) ? i : fila;
        }
        // Selects first a row other than the token's (row 1 if the token is row 0, otherwise row
        // 0) and then the token's row. OK must be enabled only on the token's row, and Install
        // only on the other.
        for (int i : new int[] {fila == 0 ? 1 : 0, fila}) {
            SwingUtilities.invokeAndWait(() -> drivers.setRowSelectionInterval(i, i));
            assertEquals(i == fila, vista.jbHsmOk().isEnabled());
            assertEquals(i != fila, vista.jbHsmInstall().isEnabled());
        }
        // OK is clicked later so this thread can answer the PIN prompt that follows.
        SwingUtilities.invokeLater(() -> vista.jbHsmOk().doClick());
        // A wrong PIN must bring up the token's CKR_PIN_INCORRECT text as a message, followed by
        // the prompt again, which then gets the right PIN.
        pin("0000");
        assertEquals("CKR_PIN_INCORRECT", mensaje());
        pin(PIN);

        JTable tabla = Index.getTablePanel().getJTable();
        hasta(() -> !vista.isShowing() && tabla.getRowCount() > 0);
        // Holder names are gathered as a set. It must equal the holders of the two .p12
        // certificates, so the key whose certificate has no policy must not appear.
        Set<Object> titulares = new HashSet<Object>();
        for (int i = 0; i < tabla.getRowCount(); i++) {
            titulares.add(tabla.getValueAt(i, 0));
        }
        assertEquals(Set.of("JUAN CARLOS PEREZ LOPEZ", "MARIA JOSE ANDRADE VERA"), titulares);
        // The status panel must show the holder of the first row and keep the typed PIN as its
        // password.
        hasta(() -> Index.getStatusPanel().getJlUsuarioCertificacion().getText().endsWith((String) tabla.getValueAt(0, 0)));
        assertEquals(PIN, new String(Index.getStatusPanel().getJpContrasenia().getPassword()));
    }

    /** The token dialog's parts: the driver table read twice, its window closed, the loading indicator's size. */
    @Test
    public void partesDelDialogoDelToken() throws Exception {
        HsmList lista = new HsmList();
        String[][] drivers = lista.getDatosTabla();
        // The driver table has ten rows, and a second read must return equal contents.
        assertEquals(10, drivers.length);
        assertArrayEquals(drivers, lista.getDatosTabla());
        HsmViewActionListener oyente = new HsmViewActionListener(new JDialog(), false, null);
        // Closing the window through the listener without pressing OK must leave its OK flag
        // false.
        oyente.windowClosing(new WindowEvent(oyente, WindowEvent.WINDOW_CLOSING));
        assertFalse(oyente.getHsmViewActionListenerHsmOk());
        IndicatorDialog indicador = new IndicatorDialog(new JDialog(), Mensajes.getById("common.media.loading"));
        // The content pane must be at least as tall as its preferred height, so the indicator's
        // content is not cut off.
        assertTrue(indicador.getContentPane().getHeight() >= indicador.getContentPane().getPreferredSize().height);
        indicador.dispose();
    }

    @Test
    public void tituloDeLaUbicacionDelCertificado() {
        StatusPanel estado = new StatusPanel();
        // Each location command maps to the key tab1.location followed by the part after
        // location_, so location_hsm gives tab1.location.hsm.
        for (String ubicacion : new String[] {"hsm", "certificadoenarchivo"}) {
            estado.setJlTituloUbicacionCert("location_" + ubicacion);
            assertEquals(Mensajes.getById("tab1.location." + ubicacion), estado.getJlTituloUbicacionCert().getText());
        }
    }

    /** Searches on the token's session: a failed one reaches the caller and ends, so the next one runs. */
    @Test
    public void busquedaFallidaEnElTokenNoBloqueaLaSiguiente() throws Exception {
        P11AccessManager p11 = Index.getP11AccessManager();
        // The shared manager is closed and reopened on a freshly built token, so this test does
        // not depend on the session left by the token test.
        p11.close();
        p11.init(token(), PIN);
        try {
            // A DATA search for a one-byte identifier must throw, and the CERT search right after
            // it must still succeed on the same session.
            assertThrows(P11Exception.class, () -> p11.get(PKCS11SearchKey.DATA, new byte[] {1}));
            // The certificate of each of the three keys and that of its issuer.
            assertEquals(6, p11.gets(PKCS11SearchKey.CERT).length);
        } finally {
            p11.close();
        }
        // Once closed, a search must fail with P11Exception.
        assertThrows(P11Exception.class, () -> p11.gets(PKCS11SearchKey.CERT));
    }

    /**
     * Makes the token of the README in the folder that the pom's SOFTHSM2_CONF names, and links the
     * SoftHSM library where the bundle's driver row looks for it; returns that path.
     */
    private static String token() throws Exception {
        // The library path is the home folder plus the driver path from the messages, with {0}
        // replaced by os.arch, for example amd64.
        String lib = OsInfo.userhome + "/" + Mensajes.getById("dialog.hsm.archivo.lnx.Eclipsoft").replace("{0}", OsInfo.getOsArch);
        // The token folder is the parent of the file named by SOFTHSM2_CONF. If that variable is
        // unset, new File(null) throws a NullPointerException.
        String dir = new File(System.getenv("SOFTHSM2_CONF")).getParent(), c = "src/test/resources/certificados/";
        // The script clears the folder, makes a third .p12 without a policy, loads all three .p12
        // files onto a fresh token using the PIN and password, and links the system library at the
        // driver path. Its arguments $1 to $4 are dir, PIN, CLAVE and lib, with "-" filling $0.
        String guion = "rm -rf \"$1\" && stubs/certificados/crear-certificado.sh \"$1/sin-politica.p12\" $3 'ROSA ELENA VEGA PAZ' ''"
                + " && stubs/token/crear-token-softhsm.sh \"$1\" $2 $3 " + c + "persona-natural-sd.p12 " + c
                + "persona-juridica-bce.p12 \"$1/sin-politica.p12\" && mkdir -p \"$(dirname \"$4\")\""
                + " && ln -sfn /usr/lib/softhsm/libsofthsm2.so \"$4\"";
        // inheritIO sends the script's output to the test log. A non-zero exit code fails the test
        // at this point.
        assertEquals(0, new ProcessBuilder("bash", "-c", guion, "-", dir, PIN, CLAVE, lib).inheritIO().start().waitFor());
        return lib;
    }

    private static CertificadoEnArchivo abreArchivo() throws Exception {
        SwingUtilities.invokeLater(() -> radio("location_certificadoenarchivo").doClick());
        return espera(CertificadoEnArchivo.class, d -> true);
    }

    private static void acepta(CertificadoEnArchivo dialogo, String ruta, String clave) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            dialogo.getTxtRutaArchivoCertificado().setText(ruta);
            dialogo.getTxtPassword().setText(clave);
        });
        // OK is pressed later because a failing step shows a message dialog that waits until
        // mensaje closes it from this thread.
        SwingUtilities.invokeLater(() -> boton(dialogo, "certificadoenarchivo_ok").doClick());
    }

    /** Types the PIN into the prompt of ShowDialog.showPasswdInput and answers OK. */
    private static void pin(String pin) throws Exception {
        // The PIN prompt is the option pane whose message is a panel, as showPasswdInput builds
        // it.
        JOptionPane panel = opcion(p -> p.getMessage() instanceof JPanel);
        SwingUtilities.invokeAndWait(() -> {
            busca(panel, JPasswordField.class).get(0).setText(pin);
            // Setting the value to OK_OPTION closes the pane as though OK had been pressed, and
            // showPasswdInput then reads the field.
            panel.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** The text of the message dialog on screen, which is then closed. */
    private static String mensaje() throws Exception {
        JOptionPane panel = opcion(p -> p.getMessage() instanceof String);
        SwingUtilities.invokeAndWait(() -> panel.setValue(JOptionPane.OK_OPTION));
        // The text is read after closing; the pane still holds its message.
        return (String) panel.getMessage();
    }

    private static JOptionPane opcion(Predicate<JOptionPane> condicion) throws Exception {
        Predicate<JDialog> conPanel = d -> busca(d, JOptionPane.class).stream().anyMatch(condicion);
        return busca(espera(JDialog.class, conPanel), JOptionPane.class).get(0);
    }

    /** The last radio button with that command: Index keeps its tab panel in a static field. */
    private static AbstractButton radio(String comando) {
        List<AbstractButton> radios = new ArrayList<AbstractButton>();
        for (AbstractButton b : busca(index, AbstractButton.class)) {
            if (comando.equals(b.getActionCommand())) {
                radios.add(b);
            }
        }
        // If no button has the command, get throws IndexOutOfBoundsException.
        return radios.get(radios.size() - 1);
    }

    private static AbstractButton boton(Container c, String comando) {
        // Throws NoSuchElementException if no button inside c has the command.
        return busca(c, AbstractButton.class).stream().filter(b -> comando.equals(b.getActionCommand())).findFirst().get();
    }

    private static <T extends Window> T espera(Class<T> tipo, Predicate<T> condicion) throws Exception {
        // Up to 300 rounds of 100 ms, about thirty seconds, before failing with the type's name.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (tipo.isInstance(w) && w.isShowing() && condicion.test(tipo.cast(w))) {
                    return tipo.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No se muestra " + tipo.getSimpleName());
    }

    private static void hasta(BooleanSupplier condicion) throws Exception {
        for (int i = 0; i < 300 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condicion.getAsBoolean());
    }

    /**
     * Collects matches depth-first, each component before its own children.
     */
    private static <T> List<T> busca(Container c, Class<T> tipo) {
        List<T> lista = new ArrayList<T>();
        for (Component hijo : c.getComponents()) {
            if (tipo.isInstance(hijo)) {
                lista.add(tipo.cast(hijo));
            }
            if (hijo instanceof Container) {
                lista.addAll(busca((Container) hijo, tipo));
            }
        }
        return lista;
    }

    private static KeyStore carga(File p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, CLAVE.toCharArray());
        }
        return ks;
    }

    /**
     * Writes ks protected by CLAVE, so carga can open it again, and returns the same file.
     */
    private static File guarda(KeyStore ks, File p12) throws Exception {
        try (OutputStream out = new FileOutputStream(p12)) {
            ks.store(out, CLAVE.toCharArray());
        }
        return p12;
    }
}
