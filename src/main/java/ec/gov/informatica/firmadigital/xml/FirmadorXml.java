/*
 * Signs XML documents with an RSA private key and its X.509 certificate, and returns the signed
 * DOM Document. Two signing APIs are used: the javax.xml.crypto.dsig factory, run inside
 * AccessController.doPrivileged with any failure rethrown as RuntimeException, and the Apache XML
 * Security XMLSignature class, called directly. Each signing method parses the input stream into a
 * namespace-aware DOM with external entities and external DTD loading turned off. It then builds
 * the references, transforms and key info, and signs last, once the tree holds everything the
 * digests cover. XMLSecurityCOD picks a variant by the running Java version, and Init.init and
 * ElementProxy's default "ds" prefix are process-wide library state that these calls set.
 */
package ec.gov.informatica.firmadigital.xml;

import ec.gov.informatica.firmadigital.general.OsInfo;
import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509Certificate;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.keys.content.x509.XMLX509SubjectName;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields, so an instance can be shared across calls; the only state involved is the static
 * library settings touched by each method.
 */
public class FirmadorXml 
{
	/**
	 * Builds an enveloping signature: the parsed root element is moved into a ds:Object with Id
	 * "wodocu", and the single Reference points at that Id.
	 */
	public Document getXmlFirmado(final ByteArrayInputStream xmlGenerado, final PrivateKey privateKey, final X509Certificate cert) throws Exception 
	{
		// The privileged action returns Object, so the result is cast back to Document; checked
		// exceptions cannot leave run() and reach the caller wrapped in RuntimeException.
		return (Document) AccessController.doPrivileged(new PrivilegedAction() 
		{
			public Object run() 
			{
				try
				{
					// Initialises the Apache XML Security library; it must run before ElementProxy
					// and the transform algorithms are used.
					Init.init();
					XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
				   
					ElementProxy.setDefaultPrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
							
					// Creamos los componentes necesarios para la firma
				    List transfs = new ArrayList();
				    // The referenced Object is digested after inclusive canonicalization without
				    // comments, so comments inside the signed content do not affect the digest.
				    transfs.add(factory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (TransformParameterSpec)null));
				    
				    SignatureMethod signatureMethod = factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null);
				    
				    // The "#wodocu" URI must match the Id given to the XMLObject below; changing
				    // one without the other leaves the reference unresolvable at signing time.
				    Reference ref = factory.newReference("#wodocu", factory.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), transfs, null, null);
				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				    // Namespace awareness is required for the DOM signing API to find and emit the
				    // xmldsig elements under the right namespace.
				    dbf.setNamespaceAware(true);

					// These three features keep the parser from fetching external general
					// entities, external parameter entities or an external DTD while reading the
					// input.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder docBuilder = dbf.newDocumentBuilder();
					Document doc = docBuilder.parse(xmlGenerado);
					Element elementXml = doc.getDocumentElement();

					// The DOMStructure wraps the existing root element of the parsed document, so
					// signing places that element inside the Object rather than a copy.
					XMLObject object = factory.newXMLObject(Collections .singletonList(new DOMStructure(elementXml)), "wodocu", null, null);

				    // SignedInfo itself is canonicalized with comments kept, unlike the referenced
				    // content, and is signed with RSA over SHA-256.
				    SignedInfo signedInfo = factory.newSignedInfo(
				    		factory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",(C14NMethodParameterSpec) null),signatureMethod, Collections.singletonList(ref));
				    
				    KeyInfoFactory kif = factory.getKeyInfoFactory();

				    // x509Content ends up with three entries (issuer and serial, subject name
				    // string, the certificate) inside one X509Data, followed by the KeyValue
				    // holding the public key.
				    List x509ContentList = new ArrayList();
				    List x509Content = new ArrayList();

				    PublicKey publicKey = cert.getPublicKey();
				    KeyValue kv = kif.newKeyValue(publicKey);
				    x509Content.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().toString(),cert.getSerialNumber()));
				    x509Content.add(cert.getSubjectX500Principal().toString());
				    x509Content.add(cert);
				    
				    x509ContentList.add(kif.newX509Data(x509Content));
				    x509ContentList.add(kv);
				    KeyInfo keyInfo = kif.newKeyInfo(x509ContentList);

				    // Realizamos la firma del XML
				    XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object), null, null);

				    // The sign context's parent is the Document node itself, so the marshalled
				    // Signature is attached directly under the document.
				    DOMSignContext domSignContext = new DOMSignContext(privateKey, doc);
				    domSignContext.putNamespacePrefix( XMLSignature.XMLNS, "ds");
				    
				    signature.sign(domSignContext);

				    // Retornamos el XML firmado
				    return doc;
				}
				catch (Exception e) 
				{
					// The stack trace is printed and the cause is wrapped, so parse, key and
					// signing failures all surface as RuntimeException from doPrivileged.
					e.printStackTrace(); throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Builds an enveloping signature with the Apache API: the root element moves into an Object
	 * with Id "wcodocu", and the Signature becomes the new document root.
	 */
	public Document vueSignData(ByteArrayInputStream xmlGenerado, PrivateKey privateKey, X509Certificate cert) throws Exception 
	{
		System.out.println("getXmlFirmadoVUE");
		
		Init.init();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(xmlGenerado);
		// The second argument is taken as the base URI; the signature uses RSA with SHA-256, and
		// SignedInfo is canonicalized with comments.
		org.apache.xml.security.signature.XMLSignature signature = new org.apache.xml.security.signature.XMLSignature(doc, "http://www.w3.org/2000/xmlns/", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", Transforms.TRANSFORM_C14N_WITH_COMMENTS);
				
		// The xsi namespace is declared on the Signature element first, so the schemaLocation
		// attribute added next has its prefix bound.
		signature.getElement().setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
		signature.getElement().setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation","http://www.w3.org/2000/09/xmldsig# http://www.w3.org/TR/REC-xmldsig-core/xmldsig-core-schema.xsd");
			    
	    Element elementXml = doc.getDocumentElement();
	    ObjectContainer oc = new ObjectContainer(doc);
	    // DOM appendChild moves the root element out of the document into the Object container,
	    // leaving the document without a root for the moment.
	    oc.appendChild(elementXml);
	    oc.setId("wcodocu");
	    
	    // Because the old root was just moved, the Signature element can be appended as the
	    // document's single root element.
	    doc.appendChild(signature.getElement());

	    signature.appendObject(oc);

	    Transforms transforms = new Transforms(doc);
	    transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
	    // The reference targets the Object by its Id, so "#wcodocu" must stay equal to the setId
	    // value; its content is canonicalized without comments and hashed with SHA-256.
	    signature.addDocument("#wcodocu",transforms,"http://www.w3.org/2001/04/xmlenc#sha256");
	    
	    signature.addKeyInfo(cert);
	    // Signing must come last, after the Object, reference and key info are in place, because
	    // the digests and signature value are computed from the tree at this moment.
	    signature.sign(privateKey);
		
	    return doc;
    }
	
	/**
	 * Chooses the signing variant from the Java major version. For 7 or 8 it calls
	 * XMLSecurityCODJre8; for any other value, for example 11, it throws an Exception whose
	 * message comes from "version.jre.msg" with "{0}" replaced by the version string.
	 */
	public Document XMLSecurityCOD(ByteArrayInputStream xmlGenerado, PrivateKey privateKey, X509Certificate cert) throws Exception 
	{
		if(OsInfo.getJavaVersion()==7)
			return XMLSecurityCODJre8(xmlGenerado, privateKey, cert);
		
		else if(OsInfo.getJavaVersion()==8)
			return XMLSecurityCODJre8(xmlGenerado, privateKey, cert);
		
		else
			throw new Exception(Mensajes.getById("version.jre.msg").replace("{0}", OsInfo.getJavaVer()));
	}

	/**
	 * Signs with RSA over SHA-1 and a SHA-1 digest, placing the Signature under CODEH/CODExporter
	 * in a transformed copy of the parsed document and returning that copy, not the parsed one.
	 */
	public Document XMLSecurityCODJre8(final ByteArrayInputStream xmlGenerado, final PrivateKey privateKey, final X509Certificate cert) throws Exception 
	{
		System.out.println("XMLSecurityCODJre8");
		return (Document) AccessController.doPrivileged(new PrivilegedAction() 
		{
			public Object run() 
			{
				try
				{
					// The same "COD" value is used as the XMLObject Id, the reference fragment,
					// the attribute value searched by XPath and the element tag name looked up
					// below.
					String id = "COD";
				    Transformer transformer=null;
					XPath xPath = XPathFactory.newInstance().newXPath();
					XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
				   
					ElementProxy.setDefaultPrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
							
					// Creamos los componentes necesarios para la firma
				    List transfs = new ArrayList();
				    
				    org.apache.xml.security.Init.init();
				    // The reference applies the enveloped-signature transform and then inclusive
				    // canonicalization.
				    transfs.add(factory.newTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE, (TransformParameterSpec)null));
				    transfs.add(factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec)null));
					
				    SignatureMethod signatureMethod = factory.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null);
				    
				    Reference ref = factory.newReference("#" + id, factory.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null), transfs, null, null);
				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				    dbf.setNamespaceAware(true);

					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder docBuilder = dbf.newDocumentBuilder();
					Document doc = docBuilder.parse(xmlGenerado);
					
					// Two lookups must both succeed: an element carrying an id attribute equal to
					// "COD", and an element whose tag name is "COD"; if either is missing, an
					// Exception is thrown and wrapped as RuntimeException.
					String referenceString = String.format("//*[@id='%s']", id);// revisando si es verdadero
					XPathExpression referenceExpr = xPath.compile(referenceString);// el nodo con id en el documento
					NodeList referenceNodes = (NodeList) referenceExpr.evaluate(doc, XPathConstants.NODESET);
					if (referenceNodes.getLength() == 0)
					{
						System.out.println("No puede encontrar el nodo: " + id);
						throw new Exception("No puede encontrar el nodo: " + id);
					}
					// Only the first element named "COD" in document order is wrapped in the
					// Object.
					Node node = doc.getElementsByTagName(id).item(0);
					if (node == null)
						throw new Exception("No puede encontrar el nodo: " + id);
							
					XMLObject object = factory.newXMLObject(Collections.singletonList(new DOMStructure(node)), id, null, null);

				    SignedInfo signedInfo = factory.newSignedInfo(
				    		factory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",(C14NMethodParameterSpec) null),signatureMethod, Collections.singletonList(ref));
				    
				    KeyInfoFactory kif = factory.getKeyInfoFactory();

				    List x509ContentList = new ArrayList();
				    List x509Content = new ArrayList();

				    PublicKey publicKey = cert.getPublicKey();
				    KeyValue kv = kif.newKeyValue(publicKey);
				    x509Content.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().toString(),cert.getSerialNumber()));
				    x509Content.add(cert.getSubjectX500Principal().toString());
				    x509Content.add(cert);
				    
				    x509ContentList.add(kif.newX509Data(x509Content));
				    x509ContentList.add(kv);
				    KeyInfo keyInfo = kif.newKeyInfo(x509ContentList);

				    // Realizamos la firma del XML
				    XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object), null, null);
				    
				    // The identity transform copies the parsed document into a fresh DOM; docAux
				    // is that copy, and it receives the signature and is returned.
				    DOMResult result = new DOMResult();
					transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					transformer.setOutputProperty (OutputKeys.ENCODING,"UTF-8");
					DOMSource theDomSourceWorkingCopy = null;
				    theDomSourceWorkingCopy = new DOMSource(doc);
				    transformer.transform(theDomSourceWorkingCopy, result);
				    Document docAux = (Document)result.getNode();
				    // Returns null when no CODExporter child of a CODEH element exists, and
				    // DOMSignContext rejects a null parent with a NullPointerException; the first
				    // match in document order is used.
				    Node signature_element = (Node)XPathFactory.newInstance().newXPath().evaluate("//CODEH/CODExporter", docAux, XPathConstants.NODE);
				    
				    DOMSignContext domSignContext = new DOMSignContext(privateKey, signature_element);
				    domSignContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig# http://www.w3.org/TR/REC-xmldsig-core/xmldsig-core-schema.xsd", "xsi:schemaLocation");
				    signature.sign(domSignContext);

				    // Retornamos el XML firmado
				    return docAux;
				}
				catch (Exception e) 
				{
					e.printStackTrace(); throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Follows the same steps as XMLSecurityCODJre8, with two differences: it uses RSA over SHA-256
	 * with a SHA-256 digest, and the signature elements get the "ds" prefix.
	 */
	public Document XMLSecurityCODVue(ByteArrayInputStream xmlGenerado, PrivateKey privateKey, X509Certificate cert) throws Exception 
	{
		System.out.println("XMLSecurityCODVue");
		return (Document) AccessController.doPrivileged(new PrivilegedAction() 
		{
			public Object run() 
			{
				try
				{
					String id = "COD";
				    Transformer transformer=null;
					XPath xPath = XPathFactory.newInstance().newXPath();
					XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
				   
					ElementProxy.setDefaultPrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
							
					// Creamos los componentes necesarios para la firma
				    List transfs = new ArrayList();
				    
				    org.apache.xml.security.Init.init();
				    transfs.add(factory.newTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE, (TransformParameterSpec)null));
				    transfs.add(factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec)null));
					
				    SignatureMethod signatureMethod = factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null);
				    
				    Reference ref = factory.newReference("#" + id, factory.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), transfs, null, null);
				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				    dbf.setNamespaceAware(true);

					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder docBuilder = dbf.newDocumentBuilder();
					Document doc = docBuilder.parse(xmlGenerado);
					
					String referenceString = String.format("//*[@id='%s']", id);// revisando si es verdadero
					XPathExpression referenceExpr = xPath.compile(referenceString);// el nodo con id en el documento
					NodeList referenceNodes = (NodeList) referenceExpr.evaluate(doc, XPathConstants.NODESET);
					if (referenceNodes.getLength() == 0)
					{
						System.out.println("No puede encontrar el nodo: " + id);
						throw new Exception("No puede encontrar el nodo: " + id);
					}
					// As in the SHA-1 variant, the document must contain both an element with
					// id="COD" and an element named COD, or signing stops with an exception.
					Node node = doc.getElementsByTagName(id).item(0);
					if (node == null)
						throw new Exception("No puede encontrar el nodo: " + id);
							
					XMLObject object = factory.newXMLObject(Collections.singletonList(new DOMStructure(node)), id, null, null);

				    SignedInfo signedInfo = factory.newSignedInfo(
				    		factory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",(C14NMethodParameterSpec) null),signatureMethod, Collections.singletonList(ref));
				    
				    KeyInfoFactory kif = factory.getKeyInfoFactory();

				    List x509ContentList = new ArrayList();
				    List x509Content = new ArrayList();

				    PublicKey publicKey = cert.getPublicKey();
				    KeyValue kv = kif.newKeyValue(publicKey);
				    x509Content.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().toString(),cert.getSerialNumber()));
				    x509Content.add(cert.getSubjectX500Principal().toString());
				    x509Content.add(cert);
				    
				    x509ContentList.add(kif.newX509Data(x509Content));
				    x509ContentList.add(kv);
				    KeyInfo keyInfo = kif.newKeyInfo(x509ContentList);

				    // Realizamos la firma del XML
				    XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object), null, null);
				    
				    DOMResult result = new DOMResult();
					transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					transformer.setOutputProperty (OutputKeys.ENCODING,"UTF-8");
					DOMSource theDomSourceWorkingCopy = null;
				    theDomSourceWorkingCopy = new DOMSource(doc);
				    transformer.transform(theDomSourceWorkingCopy, result);
				    Document docAux = (Document)result.getNode();
				    // The Signature is appended inside the first CODEH/CODExporter element of the
				    // copied document; if that path is absent, the null parent makes
				    // DOMSignContext throw.
				    Node signature_element = (Node)XPathFactory.newInstance().newXPath().evaluate("//CODEH/CODExporter", docAux, XPathConstants.NODE);
				    
				    DOMSignContext domSignContext = new DOMSignContext(privateKey, signature_element);
				    domSignContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
				    signature.sign(domSignContext);

				    // Retornamos el XML firmado
				    return docAux;
				}
				catch (Exception e) 
				{
					e.printStackTrace(); throw new RuntimeException(e);
				}
			}
		});
	}
	
	/**
	 * Adds a signature with Id "CODEH1" inside the first CODExporter element and signs the whole
	 * document while leaving out ds:Signature elements.
	 */
	public Document vueMultiSign(ByteArrayInputStream xmlGenerado, PrivateKey privateKey, X509Certificate cert) throws Exception {
	    System.out.println("getXmlFirmadoVUERes");
	    
	    Init.init();
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setNamespaceAware(true);
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	    DocumentBuilder dbs = dbf.newDocumentBuilder();
	    Document doc = dbs.parse(xmlGenerado);
	    org.apache.xml.security.signature.XMLSignature signature = new org.apache.xml.security.signature.XMLSignature(doc, "http://www.w3.org/2000/xmlns/", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", Transforms.TRANSFORM_C14N_WITH_COMMENTS);
	    
	    signature.setId("CODEH1");
	    signature.getElement().setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
	    signature.getElement().setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation","http://www.w3.org/2000/09/xmldsig# http://www.w3.org/TR/REC-xmldsig-core/xmldsig-core-schema.xsd");

	    // getElementsByTagName matches on the tag name; if no CODExporter element exists, item(0)
	    // is null and appendChild throws NullPointerException.
	    Element signingElement = (Element)doc.getElementsByTagName("CODExporter").item(0);
	    signingElement.appendChild(signature.getElement());

	    Transforms transforms = new Transforms(doc);
	    transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
	    XPathContainer xpathContainer = new XPathContainer(doc);
	    // The XPath filter keeps every node that is not a ds:Signature element or inside one; this
	    // keeps the Signature that sits inside the signed document out of its own digest.
	    xpathContainer.setXPath("not(ancestor-or-self::ds:Signature)");
	    transforms.addTransform(Transforms.TRANSFORM_XPATH, xpathContainer.getElementPlusReturns());

	    // An empty URI refers to the whole containing document; the transforms above canonicalize
	    // it without comments and then apply the XPath filter before SHA-256 hashing.
	    signature.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");

	    X509Data x509data = new X509Data(doc);
	    x509data.add(new XMLX509IssuerSerial(doc, cert));
	    x509data.add(new XMLX509SubjectName(doc, cert));
	    x509data.add(new XMLX509Certificate(doc, cert));
	    signature.addKeyInfo(cert);
	    // Signing is the last step, so every element and transform set up above is already in
	    // place when the digest is computed.
	    signature.sign(privateKey);

	    return doc;
	}
}
