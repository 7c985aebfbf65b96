package test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ec.gov.informatica.firmadigital.AduanaLocal;

import org.junit.jupiter.api.Test;

/** J8: the developer driver signs, encrypts, signs the envelope and posts a stored e-Doc. */
public class FirmaConArchivoCertDigitalTest {

    @Test
    public void realizarFirmaEnviaElEdocAlServicio() throws Exception {
        AduanaLocal.iniciar();
        String respuesta = new FirmaConArchivoCertDigital().realizarFirma(
                "src/test/resources/certificados/persona-natural-sd.p12", "prueba123",
                "src/test/resources/edocs/5a-ecuapass.xml", "TEST");
        assertTrue(respuesta.contains("<NameCode>001</NameCode>"), respuesta);
    }
}
