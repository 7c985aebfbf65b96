/*
 * Checks Utils.getMsgRespuestaEcuapass, which turns a service answer into a [state code, message]
 * pair, and Utils.readServerResponseMessage, which reads the answer from a stream. leer wraps a
 * body fragment in a SOAP envelope and strips its namespaces before reading it with the given AFR
 * and type codes, as Enviar does.
 */
package ec.gov.informatica.firmadigital.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** How Enviar reads the answer shapes that no EnvioTest send drives (Utils.getMsgRespuestaEcuapass) into the row's state code and message. */
public class RespuestaServicioTest {

    /**
     * removeNamespaces runs first, so the reader sees unprefixed tags such as Body.
     */
    static String[] leer(String cuerpo, String afr, String tipo) {
        return Utils.getMsgRespuestaEcuapass(Utils.removeNamespaces("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>"), afr, tipo);
    }

    @Test
    public void cadaFormaDeRespuesta() {
        String vue = " El proceso ha sido realizado correctamente. Continue el flujo en VUE.";
        // CodigoMsg 00 together with a LiquidacionNo gives 001, and the message carries the
        // number, here 123.
        assertArrayEquals(new String[] {"001", "La liquidaci\u00f3n es: 123"}, leer("<r><CodigoMsg>00</CodigoMsg><LiquidacionNo>123</LiquidacionNo></r>", "110", "101"));
        // For this AFR and type pair, an empty response element is enough to give 001 and the VUE
        // message.
        assertArrayEquals(new String[] {"001", vue}, leer("<ns2:sendRevcReqResponse xmlns:ns2=\"urn:v\"/>", "640", "149-010-RES"));
        // A NameCode of 076 followed by a comma and an identifier gives 001, and a message that
        // ends with that identifier in quotes.
        String[] homologacion = leer("<r><NameCode>076,0991234567001</NameCode></r>", "110", "101");
        assertEquals("001", homologacion[0]);
        assertTrue(homologacion[1].endsWith("empresa \"0991234567001\" se ha realizado con \u00e9xito."), homologacion[1]);
        // Any other NameCode, here 002, keeps its code, and the message is "Error " followed by
        // ErrorDescription.
        assertArrayEquals(new String[] {"002", "Error Documento rechazado"}, leer("<r><NameCode>002</NameCode><ErrorDescription>Documento rechazado</ErrorDescription></r>", "110", "101"));
    }

    /** The service's UTF-8 answer is read whole, longer than the read buffer, accents kept. */
    @Test
    public void laRespuestaSeLeeEntera() {
        // 4000 copies of a 23-byte UTF-8 phrase, so the two-byte accented character may fall
        // across any read boundary.
        String respuesta = "<r>" + "Declaraci\u00f3n aceptada. ".repeat(4000) + "</r>";
        assertEquals(respuesta, Utils.readServerResponseMessage(new ByteArrayInputStream(respuesta.getBytes(StandardCharsets.UTF_8))));
    }
}
