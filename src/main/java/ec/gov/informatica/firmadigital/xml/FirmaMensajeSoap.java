package ec.gov.informatica.firmadigital.xml;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Firma el sobre de un mensaje SOAP (1.1 o 1.2) con el certificado y la llave privada del
 * usuario: una firma XML (ds:Signature) dentro de wsse:Security en la cabecera, que cubre el
 * Body por su wsu:Id y lleva el certificado del firmante. La firma se hace sobre una copia DOM
 * del sobre, que luego reemplaza el contenido del mensaje (sin saveChanges: el mensaje SOAP 1.2
 * de la VUE lleva el sobre del archivo, que puede ser SOAP 1.1). En la VUE el llamador quita arg1
 * despues de firmar (con su linea) y lo vuelve a agregar al final: esa firma deja fuera arg1 y
 * los textos de solo espacios. El KeyStore puede ser null.
 */
public class FirmaMensajeSoap {

	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	private X509Certificate certificado;
	private PrivateKey llavePrivada;

	public FirmaMensajeSoap(KeyStore keyStore, X509Certificate certificado, PrivateKey llavePrivada) {
		this.certificado = certificado;
		this.llavePrivada = llavePrivada;
	}

	/** Firma un mensaje SOAP 1.1. */
	public void firmarMensajeSoap(SOAPMessage soapMessage) throws Exception {
		firmar(soapMessage, null);
	}

	/** Firma el mensaje SOAP 1.2 de la VUE. */
	public void firmarMensajeSoapVUE(SOAPMessage soapMessage) throws Exception {
		firmar(soapMessage, "not(ancestor-or-self::arg1) and not(self::text()[normalize-space()=''])");
	}

	/** Copia del sobre del mensaje, con la firma, como documento DOM. */
	public Document toDocument(SOAPMessage soapMessage) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		TransformerFactory.newInstance().newTransformer().transform(soapMessage.getSOAPPart().getContent(), new DOMResult(doc));
		return doc;
	}

	private void firmar(SOAPMessage soapMessage, String xpathFuera) throws Exception {
		Document doc = toDocument(soapMessage);
		Element envelope = doc.getDocumentElement();
		Element header = hijo(envelope, "Header");
		Element body = hijo(envelope, "Body");
		if (header == null) {
			header = doc.createElementNS(envelope.getNamespaceURI(), envelope.getPrefix() + ":Header");
			envelope.insertBefore(header, body);
		}
		body.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSU);
		body.setAttributeNS(WSU, "wsu:Id", "Body");
		Element security = doc.createElementNS(WSSE, "wsse:Security");
		security.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", WSSE);
		header.appendChild(security);

		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		List<Transform> transforms = new ArrayList<Transform>();
		if (xpathFuera != null) {
			transforms.add(factory.newTransform(Transform.XPATH, new XPathFilterParameterSpec(xpathFuera)));
		}
		transforms.add(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		Reference ref = factory.newReference("#Body", factory.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("EC".equals(llavePrivada.getAlgorithm()) ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256, null),
				Collections.singletonList(ref));
		KeyInfoFactory kif = factory.getKeyInfoFactory();
		DOMSignContext domSignContext = new DOMSignContext(llavePrivada, security);
		domSignContext.setIdAttributeNS(body, WSU, "Id");
		domSignContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		factory.newXMLSignature(signedInfo, kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Collections.singletonList(certificado))))).sign(domSignContext);
		soapMessage.getSOAPPart().setContent(new DOMSource(doc));
	}

	private static Element hijo(Element padre, String nombreLocal) {
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && nombreLocal.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
