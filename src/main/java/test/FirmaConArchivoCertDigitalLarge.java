/*
 * Signs the XML held as text in the arg0 element of a SOAP file with a certificate and key read
 * from a password-protected file, puts the signed XML back without encrypting it, signs the whole
 * envelope and posts it to the CDES or VDES server chosen from the message's header data. The
 * certificate path and password are instance fields, and INSTANCIA fixes which environment's
 * property keys are read. realizarFirma sets the server bases on the shared Index fields before
 * building the URL from them, and it does not keep the server's reply.
 */
package test;

import ec.gov.informatica.firmadigital.DatosUsuario;
import ec.gov.informatica.firmadigital.FirmaDigital;
import ec.gov.informatica.firmadigital.Index;
import ec.gov.informatica.firmadigital.general.SoapHeaderVO;
import ec.gov.informatica.firmadigital.general.TokenUtils;
import ec.gov.informatica.firmadigital.general.Utils;
import ec.gov.informatica.firmadigital.lang.Mensajes;
import ec.gov.informatica.firmadigital.p11.P11AccessManager;
import ec.gov.informatica.firmadigital.xml.FirmaMensajeSoap;
import ec.gov.informatica.firmadigital.xml.FirmadorXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FirmaConArchivoCertDigitalLarge {

    private static String rutaArchivo = "C:\\Users\\usuario\\Desktop\\SOAPS_pruebas\\001_DAI\\CLIENTE\\EMPRESA_01900009201600011126P.xml";
    private String rutaCertDigital = "C:\\certDigital\\EcuapassVuePrueba.pfx"; //ruta del certificado digital
    private String claveCertDigital = "CLAVE_CERTIFICADO"; //clave del certicados digital
    private KeyStore keyStore;
    private static String INSTANCIA = "TEST";

    public static void main(String[] args) {
        try {
            FirmaConArchivoCertDigitalLarge fac = new FirmaConArchivoCertDigitalLarge();
            fac.realizarFirma();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception is printed and rethrown with only its message; the finally block closes the
     * P11AccessManager instance whenever one exists, on success or failure.
     */
    public void realizarFirma() throws Exception {
        try {
            FirmaDigital firmaDigital = new FirmaDigital();

            DatosUsuario datosUsuario = new DatosUsuario();
            datosUsuario = firmaDigital.obtieneDatosCertArchivo(claveCertDigital, rutaCertDigital);

            TokenUtils tokenUtils = new TokenUtils();
            tokenUtils.selectCorrectCertificate(datosUsuario.getKeyStore(), claveCertDigital);

            // getUsedCert and getPrivateKey are read only after selectCorrectCertificate has run
            // on the keystore from the certificate file.
            X509Certificate certificado = tokenUtils.getUsedCert();
            certificado.getPublicKey();
            PrivateKey llavePrivada = tokenUtils.getPrivateKey();

            SOAPMessage soapMessage = null;
            String argumento = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(Utils.getBytesFromFile(new File(rutaArchivo)));
            argumento = Utils.getTagXMLofSOAP(bais, "arg0");
            // Both parsers read the same in-memory stream, so reset rewinds it before each next
            // read.
            bais.reset();

            SoapHeaderVO soapHeaderVO = Utils.setSoapHeaderVO(bais);
            bais.reset();

            // OBTIENE SERVICIO
            String modulo = Mensajes.getId("modulo.edoc." + soapHeaderVO.getRcsd_edoc_afr_cd());
            System.out.println("large: " + soapHeaderVO.getMetodoServicio());

            Index.CDES_SVR = Mensajes.getById("cdes_svr." + INSTANCIA);
            Index.VDES_SVR = Mensajes.getById("vdes_svr." + INSTANCIA);

            String cdes_vdes_svr = "";
            // A template containing vdes_svr, in any letter case, gets Index.VDES_SVR in place of
            // {0}; any other, such as "{0}/x", becomes the CDES base followed by "/x".
            if (modulo.toLowerCase().indexOf("vdes_svr") != -1) {
                cdes_vdes_svr = modulo.replace("{0}", Index.VDES_SVR);
            } else {
                cdes_vdes_svr = modulo.replace("{0}", Index.CDES_SVR);
            }

            // A value of NOEXISTE ends the run with the no.existe.arg0 message before any signing.
            if ("NOEXISTE".equals(argumento)) {
                throw new Exception(Mensajes.getById("no.existe.arg0"));
            }

            // The three entities are turned back into markup so the text parses as XML, and the
            // xmldsig namespace declaration is removed first.
            argumento = argumento.replaceAll("&lt;", "<");
            argumento = argumento.replaceAll("&gt;", ">");
            argumento = argumento.replaceAll("&quot;", "\"");
            argumento = argumento.replaceAll("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"", "");

            System.out.println("1. OBTIENEN XML");
            ByteArrayInputStream stream = new ByteArrayInputStream(argumento.getBytes(StandardCharsets.UTF_8));

            Document xmlFirmado = null;
            System.out.println("2. INI XML FIRMADO");
            xmlFirmado = new FirmadorXml().getXmlFirmado(stream, llavePrivada, certificado); 
            System.out.println("2. FIN XML FIRMADO");

  
            //CERTIFICADO PUBLICO  
            Index.PUBLICKEY_CER_URL = Mensajes.getById("publickey.cer.url." + INSTANCIA);
     
            System.out.println("4. INI convierte bais to SOAP");
            // Parsed from the untouched file bytes, so arg0 keeps its original text until replaced
            // below.
            soapMessage = MessageFactory.newInstance().createMessage(new MimeHeaders(), bais);
            bais.reset();

            SOAPPart soapPart = soapMessage.getSOAPPart();
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            soapEnvelope.getHeader();
            SOAPBody soapBody = soapEnvelope.getBody();
            System.out.println("4. FIN convierte bais to SOAP");

            System.out.println("5. INI agrega ARG0 al SOAP");
            // Only the first arg0 in the body receives the signed XML; setTextContent stores it as
            // text, so its markup is escaped when the envelope is written.
            Node nodo = soapBody.getElementsByTagName("arg0").item(0);
            String textoDocumentoCifrado = Utils.documentToString(xmlFirmado);
            nodo.setTextContent(textoDocumentoCifrado);

            soapMessage.saveChanges();
            System.out.println("5. FIN agrega ARG0 al SOAP");
            System.out.println("6. INI firma SOAP");
            // saveChanges ran first so the envelope signature covers the new arg0; the signed DOM
            // then replaces the SOAP part content.
            FirmaMensajeSoap sfx = new FirmaMensajeSoap(keyStore, certificado, llavePrivada);
            sfx.firmarMensajeSoap(soapMessage);
            Document document = sfx.toDocument(soapMessage);

            DOMSource domSource = new DOMSource(document);
            soapMessage.getSOAPPart().setContent(domSource);

            soapMessage.saveChanges();
            System.out.println("6. FIN firma SOAP");

            System.out.println("7. INI envia a URL " + cdes_vdes_svr);
            //enviar  al SERVIDOR
            Utils.sendSoapMessage(soapMessage, cdes_vdes_svr, null);
            System.out.println("5. SE ENVIA MENSAJE");

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            if (P11AccessManager.getInstance() != null) {
                P11AccessManager.getInstance().close();
                System.out.println("si entra por hsm closing.....!!");
            }

        }
    }

}
