/*
 * Runs the developer drivers in the test package against a local ServidorAduana:
 * FirmaConArchivoCertDigital signs and posts a stored e-Doc, and the unsigned drivers
 * CopyOftestSinFirma and ObtienAutoLiquidacion are checked on how they read an answer and on a
 * failed connection.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import ec.gov.informatica.firmadigital.AduanaLocal;

import org.junit.jupiter.api.Test;

/** The developer driver signs, encrypts, signs the envelope and posts a stored e-Doc. */
public class FirmaConArchivoCertDigitalTest {

    @Test
    public void realizarFirmaEnviaElEdocAlServicio() throws Exception {
        // Starts the server that answers the post.
        AduanaLocal.iniciar();
        // The arguments are the .p12 file, its password, the e-Doc to send and the environment
        // name.
        String respuesta = new FirmaConArchivoCertDigital().realizarFirma(
                "src/test/resources/certificados/persona-natural-sd.p12", "prueba123",
                "src/test/resources/edocs/ecuapass.xml", "TEST");
        assertTrue(respuesta.contains("<NameCode>001</NameCode>"), respuesta);
    }

    /** The unsigned drivers read the answer whole (short, longer than the buffer, accented); with no answer, the error is theirs. */
    @Test
    public void losEnviosSinFirmaLeenLaRespuestaEntera() throws Exception {
        // A short answer and one of about 92 KB with two-byte accented characters.
        for (String respuesta : new String[] {"<r>ok</r>", "<r>" + "Declaraci\u00f3n aceptada. ".repeat(4000) + "</r>"}) {
            assertEquals(respuesta, CopyOftestSinFirma.readServerResponseMessage(new ByteArrayInputStream(respuesta.getBytes(StandardCharsets.UTF_8))));
            assertEquals(respuesta, ObtienAutoLiquidacion.readServerResponseMessage(new ByteArrayInputStream(respuesta.getBytes(StandardCharsets.UTF_8))));
        }
        int puerto;
        // Port 0 asks for any free port; the socket closes at the end of the try, so nothing
        // listens there afterwards.
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        SOAPMessage soap = MessageFactory.newInstance().createMessage();
        // The connection is refused, and the ConnectException reaches the caller rather than being
        // caught by the driver.
        assertThrows(ConnectException.class, () -> CopyOftestSinFirma.sendSoapMessage(soap, "http://localhost:" + puerto + "/", null));
        assertThrows(ConnectException.class, () -> ObtienAutoLiquidacion.sendSoapMessage(soap, "http://localhost:" + puerto + "/", null));
    }
}
