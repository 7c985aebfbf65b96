/*
 * Stand-in for the customs web services (cdes_svr / vdes_svr), which cannot be had here. A small
 * HTTP server on localhost that the bundle's TEST and PROD URLs point at. It answers the version
 * check and serves its own certificate (key usage keyEncipherment) as PEM; the key stays in
 * aduana.p12 beside this file. It answers the VUE look-ups vdes_svr/isSign and
 * vdes_svr/isSignFormsId from the lists given at start, and receives the e-Docs posted to any other
 * cdes_svr/... or vdes_svr/... path: it checks the envelope signature, decrypts arg0 with its own
 * key and checks the signature inside (or the PKCS#7 in cttf_orgt), logs each check and answers
 * NameCode 001 (cdes_svr) or FunctionCode 6 (vdes_svr), or a SOAP fault saying which check failed.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs/aduana/ServidorAduana.java [--puerto=8090] [--version=V]
 *        [--vue-no-firma=AFR,...] [--vue-no-firma-forms=FORMSID,...]
 */
package aduana;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServidorAduana {

    public static final String KEYSTORE = "stubs/aduana/aduana.p12";
    public static final String CLAVE = "aduana123";
    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    private final HttpServer server;
    public final X509Certificate certificado;
    private final PrivateKey llavePrivada;
    private final String version;
    /** afr codes and formsIds whose VUE documents go unsigned (answers of isSign / isSignFormsId). */
    public final Set<String> vueNoFirma = new LinkedHashSet<String>(), vueNoFirmaForms = new LinkedHashSet<String>();

    public ServidorAduana(int puerto, String version) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, CLAVE.toCharArray());
        }
        certificado = (X509Certificate) ks.getCertificate("aduana");
        llavePrivada = (PrivateKey) ks.getKey("aduana", CLAVE.toCharArray());
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        server.createContext("/cdes_svr/firmaEDocAduanaVersion", ex -> responder(ex, 200, "text/xml",
                "<checkFirmaEDocAduanaVersion>" + this.version + "</checkFirmaEDocAduanaVersion>"));
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificado.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        server.createContext("/cdes_svr/publickey.cer", ex -> responder(ex, 200, "text/plain", pem));
        server.createContext("/vdes_svr/isSign", ex -> responder(ex, 200, "text/xml", "<estados><isSign>"
                + !vueNoFirma.isEmpty() + "</isSign>" + lista("rcsdEdocAfrCd", vueNoFirma) + "</estados>"));
        server.createContext("/vdes_svr/isSignFormsId", ex -> responder(ex, 200, "text/xml",
                "<formularios>" + lista("formsId", vueNoFirmaForms) + "</formularios>"));
        server.createContext("/cdes_svr/", this::recibir);
        server.createContext("/vdes_svr/", this::recibir);
        server.start();
        log("escuchando en http://localhost:" + puerto + "/ version " + version);
    }

    /** A posted e-Doc: every check must pass, in order; the first that fails is the fault's text. */
    private void recibir(HttpExchange ex) throws IOException {
        byte[] peticion = ex.getRequestBody().readAllBytes();
        boolean vue = ex.getRequestURI().getPath().startsWith("/vdes_svr/");
        List<String> hechos = new ArrayList<String>();
        try {
            Document sobre = parsear(peticion);
            Element body = hijo(sobre.getDocumentElement(), "Body"), op = hijo(body, null);
            hechos.add(chequeo("firma del sobre", () -> verificarSobre(sobre, body)));
            Element cttf = hijo(op, "cttf_orgt"), arg0 = hijo(op, "arg0");
            if (cttf != null) {
                hechos.add(chequeo("PKCS#7 de cttf_orgt", () -> verificarPkcs7(cttf.getTextContent())));
            } else if (arg0 == null) {
                throw new Exception("el cuerpo no tiene arg0");
            } else {
                boolean sinFirma = vue && (vueNoFirma.contains(texto(sobre, "rcsdEdocAfrCd"))
                        || vueNoFirmaForms.contains(texto(sobre, "rcsdEdocTypeCd")));
                boolean sinCifrar = sinFirma || "sendImportDespachoIMLarge".equals(op.getLocalName());
                Document[] doc = {parsear(arg0.getTextContent().getBytes(StandardCharsets.UTF_8))};
                boolean cifrado = "EncryptedData".equals(doc[0].getDocumentElement().getLocalName());
                if (cifrado == sinCifrar) {
                    throw new Exception(cifrado ? "arg0 viene cifrado y no debia" : "arg0 no viene cifrado");
                }
                if (cifrado) {
                    hechos.add(chequeo("descifrado de arg0", () -> {
                        String metodo = ((Element) doc[0].getElementsByTagNameNS(XENC, "EncryptionMethod").item(0)).getAttribute("Algorithm");
                        doc[0] = parsear(descifrar(doc[0].getDocumentElement(), metodo));
                        return "con la llave de " + nombre(certificado) + ", " + metodo.substring(metodo.indexOf('#') + 1);
                    }));
                }
                if (sinFirma) {
                    hechos.add("arg0 sin firma, segun isSign/isSignFormsId");
                } else {
                    hechos.add(chequeo("firma de arg0", () -> verificarFirmasXml(doc[0])));
                }
            }
            if (hijo(op, "arg1") != null) {
                hechos.add("arg1 de " + hijo(op, "arg1").getTextContent().length() + " caracteres");
            }
            String detalle = String.join("; ", hechos);
            responder(ex, 200, "text/xml", vue
                    ? sobre("<ns2:" + op.getLocalName() + "Response xmlns:ns2=\"urn:aduana:vue\"><ns2:DocumentMetadata><ns2:Response>"
                            + "<ns2:FunctionCode>6</ns2:FunctionCode><ns2:FunctionalReferenceID>" + texto(sobre, "smtNo")
                            + "</ns2:FunctionalReferenceID><ns2:Detalle>" + detalle + "</ns2:Detalle></ns2:Response>"
                            + "</ns2:DocumentMetadata></ns2:" + op.getLocalName() + "Response>")
                    : sobre("<ns2:" + op.getLocalName() + "Response xmlns:ns2=\"urn:aduana:cdes\"><return><NameCode>001</NameCode>"
                            + "<ErrorDescription>Recibido: " + detalle + "</ErrorDescription></return></ns2:"
                            + op.getLocalName() + "Response>"));
        } catch (Exception e) {
            String motivo = e.getMessage() == null ? e.toString() : e.getMessage();
            responder(ex, 500, "text/xml", sobre("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + motivo.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>"));
        }
    }

    interface Verificacion {
        String hacer() throws Exception;
    }

    /** Runs one check and logs it passed or failed; a failure is rethrown with the check's name. */
    static String chequeo(String nombre, Verificacion v) throws Exception {
        try {
            String hecho = nombre + ": OK (" + v.hacer() + ")";
            log(hecho);
            return hecho;
        } catch (Exception e) {
            log(nombre + ": FALLA (" + e.getMessage() + ")");
            throw new Exception(nombre + ": " + e.getMessage(), e);
        }
    }

    /** The envelope's ds:Signature must cover the Body (by its wsu:Id) and validate with its certificate. */
    static String verificarSobre(Document sobre, Element body) throws Exception {
        NodeList firmas = sobre.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (firmas.getLength() == 0) {
            throw new Exception("el sobre SOAP no esta firmado");
        }
        String id = body.getAttributeNS(WSU, "Id");
        DOMValidateContext ctx = new DOMValidateContext(new SelectorX509(), firmas.item(0));
        if (!id.isEmpty()) {
            ctx.setIdAttributeNS(body, WSU, "Id");
        }
        XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        if (id.isEmpty() || firma.getSignedInfo().getReferences().stream().noneMatch(r -> ("#" + id).equals(r.getURI()))) {
            throw new Exception("la firma no cubre el Body");
        }
        return validar(firma, ctx);
    }

    /** Every ds:Signature inside the document (one enveloping, or one per signer inside CODExporter). */
    static String verificarFirmasXml(Document doc) throws Exception {
        NodeList firmas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (firmas.getLength() == 0) {
            throw new Exception("el documento no esta firmado");
        }
        List<String> firmantes = new ArrayList<String>();
        for (int i = 0; i < firmas.getLength(); i++) {
            DOMValidateContext ctx = new DOMValidateContext(new SelectorX509(), firmas.item(i));
            firmantes.add(validar(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx), ctx));
        }
        return firmas.getLength() + " firma(s) de " + String.join(", ", firmantes);
    }

    static String validar(XMLSignature firma, DOMValidateContext ctx) throws Exception {
        if (!firma.validate(ctx)) {
            boolean valorOk = firma.getSignatureValue().validate(ctx);
            throw new Exception(valorOk ? "el resumen de una referencia no coincide" : "el valor de la firma no es valido");
        }
        return nombre(((SelectorX509.Resultado) firma.getKeySelectorResult()).certificado);
    }

    /** Takes the key from the X509Certificate carried in the signature's KeyInfo. */
    static class SelectorX509 extends KeySelector {
        static class Resultado implements KeySelectorResult {
            final X509Certificate certificado;
            Resultado(X509Certificate c) { certificado = c; }
            public Key getKey() { return certificado.getPublicKey(); }
        }
        public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws javax.xml.crypto.KeySelectorException {
            for (Object o : ki == null ? List.of() : ki.getContent()) {
                if (o instanceof X509Data) {
                    for (Object x : ((X509Data) o).getContent()) {
                        if (x instanceof X509Certificate) return new Resultado((X509Certificate) x);
                    }
                }
            }
            throw new javax.xml.crypto.KeySelectorException("la firma no trae el certificado del firmante");
        }
    }

    /**
     * xenc:EncryptedData: the AES key is in EncryptedKey (RSA to our certificate), the data after it. The key
     * must have the length that the data's EncryptionMethod declares (aes128-cbc, aes192-cbc or aes256-cbc).
     */
    byte[] descifrar(Element encryptedData, String metodo) throws Exception {
        NodeList valores = encryptedData.getElementsByTagNameNS(XENC, "CipherValue");
        if (valores.getLength() != 2) {
            throw new Exception("EncryptedData sin EncryptedKey");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, llavePrivada);
        byte[] clave = rsa.doFinal(Base64.getMimeDecoder().decode(valores.item(0).getTextContent()));
        if (!(XENC + "aes" + clave.length * 8 + "-cbc").equals(metodo)) {
            throw new Exception("llave AES de " + clave.length * 8 + " bits y se declara " + metodo);
        }
        byte[] datos = Base64.getMimeDecoder().decode(valores.item(1).getTextContent());
        Cipher aes = Cipher.getInstance("AES/CBC/ISO10126Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clave, "AES"), new IvParameterSpec(datos, 0, 16));
        return aes.doFinal(datos, 16, datos.length - 16);
    }

    /** PKCS#7 SignedData (PEM): content digest equals the messageDigest attribute, and the signature over the attributes validates with the certificate inside. */
    static String verificarPkcs7(String pem) throws Exception {
        if (!pem.contains("-----BEGIN PKCS7-----")) {
            throw new Exception("cttf_orgt no trae un PKCS#7");
        }
        byte[] d = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z0-9 #]+-----", ""));
        List<int[]> signedData = hijos(d, hijos(d, hijos(d, tlv(d, 0)).get(1)).get(0));
        byte[] contenido = valor(d, hijos(d, hijos(d, signedData.get(2)).get(1)).get(0));
        int[] cert = hijos(d, signedData.get(3)).get(0);
        X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(d, cert[3], cert[1] + cert[2] - cert[3]));
        List<int[]> signerInfo = hijos(d, hijos(d, signedData.get(signedData.size() - 1)).get(0));
        int[] atributos = signerInfo.get(3);
        byte[] resumen = null;
        for (int[] atributo : hijos(d, atributos)) {
            List<int[]> partes = hijos(d, atributo);
            if (Arrays.equals(valor(d, partes.get(0)), new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 9, 4})) {
                resumen = valor(d, hijos(d, partes.get(1)).get(0));
            }
        }
        if (!Arrays.equals(resumen, MessageDigest.getInstance("SHA-256").digest(contenido))) {
            throw new Exception("el resumen del contenido no coincide con messageDigest");
        }
        byte[] firmados = Arrays.copyOfRange(d, atributos[3], atributos[1] + atributos[2]);
        firmados[0] = 0x31;
        Signature s = Signature.getInstance("SHA256with" + ("EC".equals(certificado.getPublicKey().getAlgorithm()) ? "ECDSA" : "RSA"));
        s.initVerify(certificado.getPublicKey());
        s.update(firmados);
        if (!s.verify(valor(d, signerInfo.get(5)))) {
            throw new Exception("la firma PKCS#7 no es valida");
        }
        return "contenido de " + contenido.length + " bytes firmado por " + nombre(certificado);
    }

    /** DER: {tag, start of value, length, start of the whole TLV}. */
    static int[] tlv(byte[] d, int p) {
        int largo = d[p + 1] & 0xff, cabecera = 2;
        if (largo > 0x80) {
            int n = largo & 0x7f;
            largo = 0;
            for (int i = 0; i < n; i++) largo = (largo << 8) | (d[p + 2 + i] & 0xff);
            cabecera += n;
        }
        return new int[] {d[p] & 0xff, p + cabecera, largo, p};
    }

    static List<int[]> hijos(byte[] d, int[] padre) {
        List<int[]> lista = new ArrayList<int[]>();
        for (int p = padre[1]; p < padre[1] + padre[2]; ) {
            int[] h = tlv(d, p);
            lista.add(h);
            p = h[1] + h[2];
        }
        return lista;
    }

    static byte[] valor(byte[] d, int[] t) {
        return Arrays.copyOfRange(d, t[1], t[1] + t[2]);
    }

    static Document parsear(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** First child element with that local name (any, for null). */
    static Element hijo(Element padre, String nombreLocal) {
        for (org.w3c.dom.Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (nombreLocal == null || nombreLocal.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    static String texto(Document doc, String nombreLocal) {
        NodeList l = doc.getElementsByTagNameNS("*", nombreLocal);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    static String lista(String etiqueta, Set<String> valores) {
        StringBuilder sb = new StringBuilder();
        for (String v : valores) sb.append('<').append(etiqueta).append('>').append(v).append("</").append(etiqueta).append('>');
        return sb.toString();
    }

    static String nombre(X509Certificate c) {
        return c.getSubjectX500Principal().getName().replaceAll("^.*?CN=([^,]*).*$", "$1");
    }

    static String sobre(String cuerpo) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + cuerpo
                + "</soap:Body></soap:Envelope>";
    }

    static void responder(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
        byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo + ";charset=UTF-8");
        ex.sendResponseHeaders(estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + estado);
    }

    static void log(String texto) {
        System.out.println("[aduana] " + texto);
    }

    public static void main(String[] args) throws Exception {
        int puerto = 8090;
        String version = null;
        List<String> noFirma = new ArrayList<String>(), noFirmaForms = new ArrayList<String>();
        for (String arg : args) {
            if (arg.startsWith("--puerto=")) puerto = Integer.parseInt(arg.substring(9));
            if (arg.startsWith("--version=")) version = arg.substring(10);
            if (arg.startsWith("--vue-no-firma=")) noFirma = Arrays.asList(arg.substring(15).split(","));
            if (arg.startsWith("--vue-no-firma-forms=")) noFirmaForms = Arrays.asList(arg.substring(21).split(","));
        }
        if (version == null) {
            version = ResourceBundle.getBundle("ec.gov.informatica.firmadigital.lang.config-FirmaDigitalEDoc")
                    .getString("initdialog.versionFirmaDigitalEDoc");
        }
        ServidorAduana servidor = new ServidorAduana(puerto, version);
        servidor.vueNoFirma.addAll(noFirma);
        servidor.vueNoFirmaForms.addAll(noFirmaForms);
        log("VUE sin firma: afr " + servidor.vueNoFirma + ", formsId " + servidor.vueNoFirmaForms);
    }
}
