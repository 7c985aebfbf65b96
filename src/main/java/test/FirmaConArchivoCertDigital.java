/*
 * Signs the XML held as text in the arg0 element of a SOAP file with a certificate and key read
 * from a password-protected file, encrypts it unless the service method is the large import one,
 * puts it back into the envelope, signs the whole envelope and posts it to a server. realizarFirma
 * runs these steps in a fixed order, reusing one in-memory copy of the file for each parse. Along
 * the way it sets static fields on Index, shared with the rest of the program. main calls it with
 * the fixed path, certificate and password fields and the TEST environment.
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
import ec.gov.informatica.firmadigital.xml.Encriptador;
import ec.gov.informatica.firmadigital.xml.FirmaMensajeSoap;
import ec.gov.informatica.firmadigital.xml.FirmadorXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.dom.DOMSource;

import org.apache.ws.security.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FirmaConArchivoCertDigital {

    private static String rutaArchivo = "C:\\Users\\usuario\\Desktop\\SOAPS_pruebas\\001_DAI\\CLIENTE\\EMPRESA_01900009201600011126P.xml"; //archivo con los datos
    private static String rutaCertDigital = "C:\\certDigital\\EcuapassVuePrueba.pfx"; //certificado digital
    private static String claveCertDigital = "CLAVE_CERTIFICADO";//clave del certificado digital

    public static void main(String[] args) {
        try {
            FirmaConArchivoCertDigital fac = new FirmaConArchivoCertDigital();
            fac.realizarFirma(rutaCertDigital, claveCertDigital, rutaArchivo, "TEST");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the server's reply. Any exception is printed and rethrown as a new Exception
     * carrying only its message, so the original type and stack trace do not reach the caller. The
     * finally block closes the P11AccessManager instance whenever one exists, on success or
     * failure.
     */
    public String realizarFirma(String rutaCertDigital, String claveCertDigital, String rutaArchivo, String ambiente) throws Exception {

        KeyStore keyStore = null;
        FirmaDigital firmaDigital = null;
        try {
            // Llaves y KeyStore a usar
            PrivateKey llavePrivada = null;

            // Obteniendo datos del usuario logeado
            DatosUsuario datosUsuario = new DatosUsuario();
            firmaDigital = new FirmaDigital();
            datosUsuario = firmaDigital.obtieneDatosCertArchivo(claveCertDigital, rutaCertDigital);

            // Obteniendo certificado y llave privada del usuario logeado

            TokenUtils tokenUtils = new TokenUtils();
            tokenUtils.selectCorrectCertificate(datosUsuario.getKeyStore(), claveCertDigital);

            // getUsedCert and getPrivateKey are read only after selectCorrectCertificate has run
            // on the keystore from the certificate file.
            X509Certificate certificado = tokenUtils.getUsedCert();
            certificado.getPublicKey();
            llavePrivada = tokenUtils.getPrivateKey();

            SOAPMessage soapMessage = null;
            String argumento = null;

            ByteArrayInputStream bais = new ByteArrayInputStream(Utils.getBytesFromFile(new File(rutaArchivo)));
            argumento = Utils.getTagXMLofSOAP(bais, "arg0");
            // Each consumer reads the same in-memory stream, so reset rewinds it before the next
            // one starts.
            bais.reset();

            SoapHeaderVO soapHeaderVO = Utils.setSoapHeaderVO(bais);
            bais.reset();

            // OBTIENE SERVICIO 
            String modulo = Mensajes.getId("modulo.edoc." + soapHeaderVO.getRcsd_edoc_afr_cd());
            System.out.println("large: " + soapHeaderVO.getMetodoServicio());
            // OBTIENE CDES_SVR
            Index.CDES_SVR = Mensajes.getById("cdes_svr." + ambiente);
            // OBTIENE VDES_SVR
            Index.VDES_SVR = Mensajes.getById("vdes_svr." + ambiente);

            //Definir si va a VDES o CDES
            String cdes_vdes_svr = "";
            // A template containing vdes_svr, in any letter case, gets the VDES base in place of
            // {0}; any other, such as "{0}/x", becomes the CDES base followed by "/x".
            if (modulo.toLowerCase().indexOf("vdes_svr") != -1) {
                cdes_vdes_svr = modulo.replace("{0}", Index.VDES_SVR);
            } else {
                cdes_vdes_svr = modulo.replace("{0}", Index.CDES_SVR);
            }

            // A value of NOEXISTE ends the run with the no.existe.arg0 message before anything is
            // signed.
            if ("NOEXISTE".equals(argumento)) {
                throw new Exception(Mensajes.getById("no.existe.arg0"));
            }

            // The three entities are turned back into markup so the text parses as XML, and the
            // xmldsig namespace declaration is removed before signing.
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

            Document documentoCifrado = null;

            // A null method name takes the encrypting branch.
            if (soapHeaderVO.getMetodoServicio() != null && soapHeaderVO.getMetodoServicio().indexOf("sendImportDespachoIMLarge") != -1) {
                documentoCifrado = xmlFirmado;
                System.out.println("2.1. no cifra");
            } else {

                System.out.println("3. INI ENCRIPTADO");
                
                // OBTIENE URL publickey.cer
                Index.PUBLICKEY_CER_URL = Mensajes.getById("publickey.cer.url." + ambiente);

                // OBTIENE CERTIFICADO PUBLICO
                String pkFinal = Utils.leerPublicKeyCerUrlToString();

                // The PEM markers are stripped and the Base64 body decoded for the X.509 factory;
                // the certificate is stored in Index.PUBLIC_KEY_CER before the Encriptador is
                // created.
                String certPedazos = pkFinal.replaceAll("-----BEGIN CERTIFICATE-----", "");
                certPedazos = certPedazos.replaceAll("-----END CERTIFICATE-----", "");

                byte[] dataDecode = Base64.decode(certPedazos);

                Index.PUBLIC_KEY_CER = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(dataDecode));

                Encriptador encriptador = new Encriptador();
                documentoCifrado = encriptador.encript(xmlFirmado);
                documentoCifrado.normalizeDocument();
                System.out.println("3. FIN ENCRIPTADO");
            }

            System.out.println("4. INI convierte bais to SOAP");
            // Parsed again from the untouched file bytes, so arg0 still holds its original text
            // until it is replaced below.
            soapMessage = MessageFactory.newInstance().createMessage(new MimeHeaders(), bais);
            bais.reset();

            SOAPPart soapPart = soapMessage.getSOAPPart();
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            soapEnvelope.getHeader();
            SOAPBody soapBody = soapEnvelope.getBody();
            System.out.println("4. FIN convierte bais to SOAP");

            System.out.println("5. INI agrega ARG0 al SOAP");
            // Only the first arg0 in the body is replaced; setTextContent stores the document as
            // text, so its markup is escaped when the envelope is written.
            Node nodo = soapBody.getElementsByTagName("arg0").item(0);
            String textoDocumentoCifrado = Utils.documentToString(documentoCifrado);
            nodo.setTextContent(textoDocumentoCifrado);

            soapMessage.saveChanges();
            System.out.println("5. FIN agrega ARG0 al SOAP");

            System.out.println("6. INI firma SOAP");
            // saveChanges ran first so the envelope signature covers the new arg0; the signed DOM
            // then replaces the SOAP part so the sent message carries it.
            FirmaMensajeSoap sfx = new FirmaMensajeSoap(keyStore, certificado, llavePrivada);
            sfx.firmarMensajeSoap(soapMessage);
            Document document = sfx.toDocument(soapMessage);

            DOMSource domSource = new DOMSource(document);
            soapMessage.getSOAPPart().setContent(domSource);

            soapMessage.saveChanges();
            System.out.println("6. FIN firma SOAP");

            System.out.println("7. INI envia a URL " + cdes_vdes_svr);
            //enviar  al SERVIDOR
            String respuesta = Utils.sendSoapMessage(soapMessage, cdes_vdes_svr, null);
            System.out.println("5. SE ENVIA MENSAJE");
            return respuesta;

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
