/*
 * Encrypts a whole XML document for the holder of one certificate, in the XML Encryption layout.
 * An AES key encrypts the document element, and that key is itself encrypted with the
 * certificate's RSA public key. encript runs encryptAndCypherDocument, which gets the key from
 * getSymmetricKey, RSA-encrypts it through getCipherInstanceLocal, initCipherWithCertLocal and
 * encryptSymmetricKey, and assembles a fresh document from the create helpers. Santuario's
 * XMLCipher produces the encrypted content, and only its CipherValue text is copied into the new
 * document. The AES key is kept in a field and reused on later calls on the same instance.
 */
package ec.gov.informatica.firmadigital.xml;

import ec.gov.informatica.firmadigital.Index;
import ec.gov.informatica.firmadigital.general.Base64Coder;
import ec.gov.informatica.firmadigital.general.OsInfo;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.rs.security.xml.EncryptionUtils;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.util.Base64;
import org.apache.ws.security.util.WSSecurityUtil;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Encriptador {
	/**
	 * Created by the first getSymmetricKey call; XMLCipher gets this SecretKey while RSA encrypts
	 * its encoded bytes, so both refer to the same key.
	 */
	private SecretKey symmetricKey;

	static {
		// Santuario must be initialized before XMLCipher or JCEMapper are used; the static block
		// does this once, when the class loads.
		org.apache.xml.security.Init.init();
	}

	/**
	 * Generates the key on first use and afterwards returns the encoded bytes of that same key,
	 * ignoring the algorithm argument.
	 */
	private byte[] getSymmetricKey(String algorithm) throws Exception {
		System.out.println("ini Encriptador.getSymmetricKey");
		synchronized (Encriptador.class) {
			if (symmetricKey == null) {
				System.out
						.println(" Encriptador.getSymmetricKey->getMaxAllowedKeyLength");
				// The policy limit is only printed; nothing compares it with the key size set
				// below.
				int maxAllowedKeyLength = Cipher
						.getMaxAllowedKeyLength("AES");
				System.out
						.println(" Encriptador.getSymmetricKey->getMaxAllowedKeyLength: "
								+ maxAllowedKeyLength);

				System.out
						.println(" Encriptador.getSymmetricKey->KeyGenerator.getInstance ");
				KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
				System.out
						.println(" Encriptador.getSymmetricKey->OsInfo.getJavaVersion():"
								+ OsInfo.getJavaVersion());

				// 256 bits, as the declared aes256-cbc asks: a 32-byte encoded key.
				keyGen.init(256);

				symmetricKey = keyGen.generateKey();
			}
		}
		System.out.println("fin Encriptador.getSymmetricKey");
		return symmetricKey.getEncoded();
	}

	public X509Certificate get() throws Exception {
		return Index.PUBLIC_KEY_CER;
	}

	private X509Certificate createCertificateFromPublicKeyText()
			throws Exception {
		X509Certificate certData = get();
		return certData;
	}

	/**
	 * Any exception inside the privileged block comes out wrapped in a RuntimeException; a failure
	 * to read the certificate escapes directly, since that happens before the block.
	 */
	public Document encript(final Document envelopingSigned) throws Exception {
		final X509Certificate senaeCert = createCertificateFromPublicKeyText();

		Object o = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					return Encriptador.this.encryptAndCypherDocument(
							envelopingSigned, senaeCert);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		});
		return (Document) o;
	}

	private Document encryptAndCypherDocument(Document documentToEncypher,
			X509Certificate certificate) throws Exception {
		System.out.println("encryptAndCypherDocument->00->ini");
		// With rsa-1_5, the AES key is RSA-encrypted with PKCS#1 v1.5 padding and no OAEP
		// parameters are built.
		String transportKeyAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
		String algorithm = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

		byte[] symmetricKey = getSymmetricKey("AES");

		byte[] encryptedKeyData = encryptSymmetricKey(symmetricKey,
				certificate, transportKeyAlgorithm, null);

		Document encryptedDocument = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();

		// EncryptedData becomes the root of the empty new document; DOM would refuse a second root
		// element.
		Element encryptedDataElement = createEncryptedDataElement(
				encryptedDocument, algorithm);

		encryptedDocument = encryptedDataElement.getOwnerDocument();

		Element encryptedKeyElement = createEncryptedKeyElement(
				encryptedDocument, transportKeyAlgorithm);

		// The certificate's subject name labels the key, e.g. "CN=Receiver, O=Example".
		encryptedKeyElement.setAttributeNS(null, "Id", certificate
				.getSubjectDN().getName());

		// EncryptedKey's children go in schema order: EncryptionMethod, this certificate KeyInfo,
		// then the CipherData added below.
		encryptedKeyElement.appendChild(createKeyInfoElement(
				encryptedDocument, certificate));

		StringBuffer selectedNamespace = new StringBuffer();

		selectedNamespace.append(Base64Coder.encode(encryptedKeyData, 0,
				encryptedKeyData.length));

		String encodedEncryptedKey = selectedNamespace.toString();

		Element cipherValueElementForEncryptedKey = createCipherValue(
				encryptedDocument, encryptedKeyElement);

		Text encryptedKeyText = encryptedDocument
				.createTextNode(encodedEncryptedKey);

		cipherValueElementForEncryptedKey.appendChild(encryptedKeyText);

		String securityNs = "http://www.w3.org/2000/09/xmldsig#";

		// This outer KeyInfo holds EncryptedKey and sits after EncryptionMethod and before the
		// CipherData that is added last.
		Element keyInfoElement = encryptedDocument.createElementNS(
				securityNs, "ds:KeyInfo");

		keyInfoElement.appendChild(encryptedKeyElement);

		encryptedDataElement.appendChild(keyInfoElement);

		// Mode 1 is encrypt mode; XMLCipher encrypts the whole document element (content flag
		// false) and puts its EncryptedData in place of that element, so the passed document is
		// changed too.
		XMLCipher xmlCipher = EncryptionUtils.initXMLCipher(algorithm, 1,
				this.symmetricKey);
		Document encryptedData = xmlCipher.doFinal(documentToEncypher,
				documentToEncypher.getDocumentElement(), false);
		NodeList cipherDataElemens = encryptedData.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#", "CipherValue");
		// Exactly one CipherValue is expected in the output, the one whose text is copied below.
		if (cipherDataElemens.getLength() != 1) {
			throw new WSSecurityException(
					"Arg0EnvelopingSigned CipherData is missing", null);
		}
		Element cipherElement = (Element) cipherDataElemens.item(0);
		String valueCipher = cipherElement.getTextContent();
		valueCipher = valueCipher.trim();

		// Appended last, so CipherData follows KeyInfo.
		Element cipherElementFinalDoc = createCipherValue(encryptedDocument,
				encryptedDocument.getDocumentElement());

		Text cipherText = encryptedDocument.createTextNode(valueCipher);

		cipherElementFinalDoc.appendChild(cipherText);
		return encryptedDocument;
	}

	private Element createEncryptedDataElement(Document document,
			String algorithmURI) {
		String xencNs = "http://www.w3.org/2001/04/xmlenc#";

		Element encryptedDataElement = document.createElementNS(
				xencNs, "xenc:EncryptedData");

		WSSecurityUtil.setNamespace(encryptedDataElement, xencNs, "xenc");

		encryptedDataElement.setAttributeNS(null, "Type",
				"http://www.w3.org/2001/04/xmlenc#Element");

		Element encryptionMethodElement = document.createElementNS(
				xencNs, "xenc:EncryptionMethod");

		encryptionMethodElement
				.setAttributeNS(null, "Algorithm", algorithmURI);

		encryptedDataElement.appendChild(encryptionMethodElement);

		document.appendChild(encryptedDataElement);

		return encryptedDataElement;
	}

	/**
	 * Returns the empty CipherValue so the caller can fill in base64 text; CipherData is already
	 * attached under the parent.
	 */
	private Element createCipherValue(Document document, Element parentElement) {
		String xencNs = "http://www.w3.org/2001/04/xmlenc#";

		Element cipherDataElement = document.createElementNS(xencNs,
				"xenc:CipherData");
		Element cipherValueElement = document.createElementNS(xencNs,
				"xenc:CipherValue");

		cipherDataElement.appendChild(cipherValueElement);

		parentElement.appendChild(cipherDataElement);
		return cipherValueElement;
	}

	private byte[] encryptSymmetricKey(byte[] encodedKey,
			X509Certificate destinationCertificate, String transportAlgorithm,
			String digestAlgorithm) throws WSSecurityException {
		Cipher cipher = initCipherWithCertLocal(transportAlgorithm,
				digestAlgorithm, 1, destinationCertificate);

		int blockSize = cipher.getBlockSize();
		// Skipped when the provider reports no block size; otherwise, key bytes longer than one
		// block are refused.
		if (blockSize > 0 && blockSize < encodedKey.length) {
			throw new WSSecurityException(
					0,
					"unsupportedKeyTransp",
					new Object[] { "Public key algorithm too weak to encrypt symmetric key" });
		}

		byte[] encryptedKey = null;
		try {
			encryptedKey = cipher.doFinal(encodedKey);
		} catch (IllegalStateException ex) {
			throw new WSSecurityException(9, null, null, ex);
		} catch (IllegalBlockSizeException ex) {
			throw new WSSecurityException(9, null, null, ex);
		} catch (BadPaddingException ex) {
			throw new WSSecurityException(9, null, null, ex);
		}
		return encryptedKey;
	}

	/**
	 * Without OAEP parameters the cipher is initialized from the certificate itself; with them,
	 * from its public key plus the parameters.
	 */
	private Cipher initCipherWithCertLocal(String transportAlgorithm,
			String digestAlgorithm, int mode, X509Certificate cert)
			throws WSSecurityException {
		Cipher cipher = getCipherInstanceLocal(transportAlgorithm);
		try {
			OAEPParameterSpec oaepParameters = constructOAEPParameters(
					transportAlgorithm, digestAlgorithm, null, null);

			if (oaepParameters == null)
				cipher.init(mode, cert);
			else {
				cipher.init(mode, cert.getPublicKey(), oaepParameters);
			}

			return cipher;
		} catch (InvalidKeyException ex) {
			throw new WSSecurityException(9, null, null, ex);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new WSSecurityException(9, null, null, ex);
		}
	}

	/**
	 * Only rsa-1_5 and rsa-oaep-mgf1p map to a JCE transformation; any other URI, or an algorithm
	 * or padding the provider lacks, raises WSSecurityException.
	 */
	private Cipher getCipherInstanceLocal(String transportAlgorithm)
			throws WSSecurityException {
		Object cipher = null;
		try {
			if (transportAlgorithm
					.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-1_5"))
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			else if (transportAlgorithm
					.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))
				cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
			else {
				throw new WSSecurityException(
						2,
						"unsupportedKeyTransp",
						new Object[] { transportAlgorithm });
			}
		} catch (NoSuchPaddingException ex) {
			throw new WSSecurityException(
					2,
					"unsupportedKeyTransp",
					new Object[] { "No such padding: " + transportAlgorithm }, 
					ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new WSSecurityException(
					2,
					"unsupportedKeyTransp",
					new Object[] { "No such algorithm: " + transportAlgorithm },
					ex);
		}
		return (Cipher) cipher;
	}

	/**
	 * Returns null for anything but the two RSA-OAEP URIs, which is the case for the rsa-1_5 used
	 * here. For rsa-oaep-mgf1p with a null digest and null parameters, the result is OAEP with
	 * SHA-1, MGF1 with SHA-1 and an empty label.
	 */
	private static OAEPParameterSpec constructOAEPParameters(
			String xmlencAlgorithm, String jceDigestAlgorithm,
			String mgfAlgorithm, byte[] oaepParams) {
		if ("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"
				.equals(xmlencAlgorithm)
				|| "http://www.w3.org/2009/xmlenc11#rsa-oaep"
						.equals(xmlencAlgorithm)) {
			String jceAlgorithm = "SHA-1";
			if (jceDigestAlgorithm != null) {
				jceAlgorithm = JCEMapper
						.translateURItoJCEID(jceDigestAlgorithm);
			}

			PSource.PSpecified pSource = PSource.PSpecified.DEFAULT;
			if (oaepParams != null) {
				pSource = new PSource.PSpecified(oaepParams);
			}

			MGF1ParameterSpec mgfParameterSpec = new MGF1ParameterSpec(
					"SHA-1");
			// Only the xmlenc11 rsa-oaep URI can choose a stronger MGF1 digest; other URIs keep
			// SHA-1.
			if ("http://www.w3.org/2009/xmlenc11#rsa-oaep"
					.equals(xmlencAlgorithm))
				if ("http://www.w3.org/2009/xmlenc11#mgf1sha256"
						.equals(mgfAlgorithm))
					mgfParameterSpec = new MGF1ParameterSpec("SHA-256");
				else if ("http://www.w3.org/2009/xmlenc11#mgf1sha384"
						.equals(mgfAlgorithm))
					mgfParameterSpec = new MGF1ParameterSpec("SHA-384");
				else if ("http://www.w3.org/2009/xmlenc11#mgf1sha512"
						.equals(mgfAlgorithm))
					mgfParameterSpec = new MGF1ParameterSpec("SHA-512");

			return new OAEPParameterSpec(jceAlgorithm, "MGF1",
					mgfParameterSpec, pSource);
		}

		return null;
	}

	/**
	 * Returned unattached; the caller adds KeyInfo and CipherData, then places it.
	 */
	private Element createEncryptedKeyElement(Document document,
			String algorithmURI) {
		String xencNs = "http://www.w3.org/2001/04/xmlenc#";

		Element encryptedKeyElement = document.createElementNS(
				xencNs, "xenc:EncryptedKey");

		Element encryptionMethodElement = document.createElementNS(
				xencNs, "xenc:EncryptionMethod");

		encryptionMethodElement
				.setAttributeNS(null, "Algorithm", algorithmURI);

		encryptedKeyElement.appendChild(encryptionMethodElement);

		return encryptedKeyElement;
	}

	/**
	 * Puts the base64 of the certificate's encoded form in
	 * ds:KeyInfo/ds:X509Data/ds:X509Certificate, naming the key that decrypts the AES key.
	 */
	private Element createKeyInfoElement(Document document,
			X509Certificate destinationCertificate) throws Exception {
		String securityNs = "http://www.w3.org/2000/09/xmldsig#";

		Element keyInfoElement = document.createElementNS(
				securityNs, "ds:KeyInfo");

		byte[] encodedDestinationCertificate = null;
		try {
			encodedDestinationCertificate = destinationCertificate
					.getEncoded();
		} catch (CertificateEncodingException ce) {
			throw new Exception(ce);
		}
		Text base64Text = document.createTextNode(Base64
				.encode(encodedDestinationCertificate));

		Element x509CertificateElement = document.createElementNS(
				securityNs, "ds:X509Certificate");

		x509CertificateElement.appendChild(base64Text);

		Element x509DataElement = document.createElementNS(
				securityNs, "ds:X509Data");

		x509DataElement.appendChild(x509CertificateElement);

		keyInfoElement.appendChild(x509DataElement);

		return keyInfoElement;
	}
}
