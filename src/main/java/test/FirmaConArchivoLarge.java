/*
 * Reads a saved SOAP request from disk, signs the XML held as escaped text in its arg0 element
 * with a private key and certificate from a token, encrypts the signed document, and writes the
 * result back into arg0. It then signs the whole SOAP message and posts it to a service URL built
 * from message properties. The file's bytes sit in one in-memory stream that several readers
 * share, so the stream is rewound with reset after each read. Static fields of Index are filled
 * along the way with server names and the receiver's certificate. The token session taken from the
 * shared P11AccessManager instance is closed in the finally block, whether the run succeeds or
 * fails.
 */
package test;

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
import javax.xml.transform.dom.DOMSource;

import org.apache.ws.security.util.Base64;
import org.w3c.dom.Document;

public class FirmaConArchivoLarge {
	
	/**
	 * Saved SOAP request; its arg0 element and header values drive everything realizarFirma does.
	 */
	private static String rutaArchivo = "C:\\Users\\usuario\\Desktop\\SOAPS_pruebas\\001_DAI\\CLIENTE1\\CLIENTE1_01907157201600000002P.xml";
	/**
	 * Token library path, passed to P11AccessManager.init together with claveToken.
	 */
	private String rutaDll = "C:/Windows/SysWOW64/SecurityDataCsp11_2003auto.dll";
	private String claveToken = "1234";
	private KeyStore keyStore;
	private String urlWs = "http://pruebas.servicio.example/cdes_svr/ImportCargaService";
	/**
	 * Suffix appended to message keys such as "cdes_svr." or "publickey.cer.url." to pick the
	 * values for one environment, e.g. "cdes_svr.TEST".
	 */
	static private String INSTANCIA = "TEST";

	/**
	 * Runs one pass; any failure is only printed, so the process still ends normally.
	 */
	public static void main(String[] args) {
		
		try {
			FirmaConArchivoLarge d = new FirmaConArchivoLarge();
			d.realizarFirma();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Any exception is printed and rethrown as a plain Exception that carries only the message, so
	 * callers see neither the original type nor its cause.
	 */
	public void realizarFirma() throws Exception{
		try {
			
			P11AccessManager p11AccesM = P11AccessManager.getInstance();
			// The token is opened with the library path and PIN before its key store is loaded;
			// selectCorrectCertificate then reads that key store with the same PIN.
			p11AccesM.init(rutaDll,claveToken);
			p11AccesM.loadKeyStore();
			TokenUtils tokenUtils =  new TokenUtils();
			tokenUtils.selectCorrectCertificate(p11AccesM.getKeyStore(), claveToken);
			// Certificate and private key are both taken from the TokenUtils instance after
			// selectCorrectCertificate has run on it.
			X509Certificate certificado =tokenUtils.getUsedCert();

			certificado.getPublicKey();
			
			 
			PrivateKey privateKey = tokenUtils.getPrivateKey();
			
			
			byte[] mensaje= Utils.getBytesFromFile(new File(rutaArchivo));
			// A ByteArrayInputStream marks offset 0 by default, so each reset() below returns it
			// to the start for the next reader.
			ByteArrayInputStream  bais=new ByteArrayInputStream(mensaje);
			
			String arg0 = Utils.getTagXMLofSOAP(bais, "arg0");
			bais.reset();
			

			// The header code read here picks the "modulo.edoc." message, which is the URL
			// template used below.
			SoapHeaderVO soapHeaderVO=Utils.setSoapHeaderVO(bais);
			bais.reset();

			String modEdoc= Mensajes.getId("modulo.edoc." + soapHeaderVO.getRcsd_edoc_afr_cd() );
			System.out.println("large: "+soapHeaderVO.getMetodoServicio());
			Index.CDES_SVR=Mensajes.getById("cdes_svr." + INSTANCIA );
			Index.VDES_SVR=Mensajes.getById("vdes_svr." + INSTANCIA );

			String urlConexion ="";
			// If the template contains "vdes_svr" in any letter case, its "{0}" is replaced by
			// Index.VDES_SVR; otherwise it is replaced by Index.CDES_SVR.
			if(modEdoc.toLowerCase().indexOf("vdes_svr")!=-1){
				urlConexion=modEdoc.replace("{0}",	Index.VDES_SVR);		
			}else{
				urlConexion=modEdoc.replace("{0}",	Index.CDES_SVR);
			}
			
			// "NOEXISTE" is the value that marks a missing arg0; the check runs only after the URL
			// lookups, so those lookups happen even for a request that then fails.
			if("NOEXISTE".equals(arg0))
				throw new Exception(Mensajes.getById("no.existe.arg0"));
			

			// arg0 holds the inner XML as escaped text, and only these three entities are turned
			// back, so "&lt;a&gt;" becomes "<a>".
			arg0=arg0.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;",  "\"");
						 
			// OBTIENE EL ELEMENTO ARG0 (XML)
			arg0 = arg0.replaceAll("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"", "");
			System.out.println("1. OBTIENEN XML");
			ByteArrayInputStream baisXml=new ByteArrayInputStream(arg0.getBytes(StandardCharsets.UTF_8));
			
			//*************** INICIA XML FIRMADO ***************
			System.out.println("2. INI XML FIRMADO");
			FirmadorXml firmador=new FirmadorXml();
			// The unescaped arg0 XML, read as UTF-8 bytes, is signed with the token's key and
			// certificate.
			Document doc= firmador.getXmlFirmado(baisXml, privateKey, certificado);
			System.out.println("2. FIN XML FIRMADO");
			
			
			System.out.println("3. INI ENCRIPTADO");
			Index.PUBLICKEY_CER_URL = Mensajes.getById("publickey.cer.url." + INSTANCIA );
			// The PEM marker lines are stripped from the fetched certificate text, and the Base64
			// body is decoded to bytes that CertificateFactory parses as X.509;
			// Index.PUBLIC_KEY_CER is set before encript runs.
			String certPedazos = Utils.leerPublicKeyCerUrlToString().replaceAll("-----BEGIN CERTIFICATE-----", "").replaceAll("-----END CERTIFICATE-----", "");
			Index.PUBLIC_KEY_CER = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(certPedazos)));
			Encriptador xmlEncriptador = new Encriptador();
			Document docEncriptado = xmlEncriptador.encript(doc);
			// Puts the encrypted DOM into normal form, for example by merging adjacent text nodes,
			// before it is serialized.
			docEncriptado.normalizeDocument();
			
			System.out.println("3. FIN ENCRIPTADO");
			
			System.out.println("4. INI convierte bais to SOAP");
			// bais was reset after setSoapHeaderVO, so the whole original envelope is parsed here.
			SOAPMessage soapMessage =  MessageFactory.newInstance().createMessage(new MimeHeaders(), bais);

			bais.reset();
			SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
			envelope.getHeader();
			SOAPBody body = envelope.getBody();
			System.out.println("4. FIN convierte bais to SOAP");
			
			System.out.println("5. INI agrega ARG0 al SOAP");
			// Only the first arg0 in the body is replaced; setTextContent stores the serialized
			// encrypted XML as text, so it is escaped again when written. Without an arg0 element,
			// item(0) is null and the resulting exception reaches the catch block.
			body.getElementsByTagName("arg0").item(0).setTextContent(Utils.documentToString(docEncriptado));
			
			
			// Commits the body edit before the envelope is signed.
			soapMessage.saveChanges();
			
			System.out.println("5. FIN agrega ARG0 al SOAP");
			
			System.out.println("6. INI firma SOAP");
			FirmaMensajeSoap firmaMensajeSoap = new FirmaMensajeSoap(keyStore,certificado,privateKey);
			
			
			
			firmaMensajeSoap.firmarMensajeSoap(soapMessage);
			// The signed message is turned into a DOM, set back as the SOAP part, and saved again,
			// so the bytes sent come from that signed document.
			Document wsDoc = firmaMensajeSoap.toDocument(soapMessage);
	        DOMSource source = new DOMSource(wsDoc);
	        soapMessage.getSOAPPart().setContent(source);
	        soapMessage.saveChanges();
			
	        
	        
			System.out.println("6. FIN firma SOAP");
			
			System.out.println("7. INI envia a URL " + urlConexion);
			Utils.sendSoapMessage(soapMessage,urlConexion,null);
			System.out.println("5. SE ENVIA MENSAJE");
			}catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			}finally{
				
				// Runs on success and on failure, so the token session is closed even when signing
				// or sending throws.
				if(P11AccessManager.getInstance()!=null){
					P11AccessManager.getInstance().close();
					System.out.println("si entra por hsm closing.....!!");
				}
			}
			
	}
	
	/**
	 * Throws when no file exists at rutaDll.
	 */
	private void validaRutaDll() throws Exception {
		File archivo=new File(rutaDll);
		if(!archivo.exists()){
			throw new Exception("No se encuentra libreria para enlace con TOKEN");
		}
	}
}
