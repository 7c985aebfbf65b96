/*
 * Stand-in for the customs web services (cdes_svr / vdes_svr), which cannot be had here. A small
 * HTTP server on localhost that the bundle's TEST and PROD URLs point at. It answers the version
 * check and serves its own certificate (key usage keyEncipherment) as PEM; the key stays in
 * aduana.p12 beside this file.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs/aduana/ServidorAduana.java [--puerto=8090] [--version=V]
 */
package aduana;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ResourceBundle;

public class ServidorAduana {

    public static final String KEYSTORE = "stubs/aduana/aduana.p12";
    public static final String CLAVE = "aduana123";

    private final HttpServer server;
    public final X509Certificate certificado;
    private final PrivateKey llavePrivada;
    private final String version;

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
        server.start();
        log("escuchando en http://localhost:" + puerto + "/ version " + version);
    }

    public void detener() {
        server.stop(0);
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
        for (String arg : args) {
            if (arg.startsWith("--puerto=")) puerto = Integer.parseInt(arg.substring(9));
            if (arg.startsWith("--version=")) version = arg.substring(10);
        }
        if (version == null) {
            version = ResourceBundle.getBundle("ec.gov.informatica.firmadigital.lang.config-FirmaDigitalEDoc")
                    .getString("initdialog.versionFirmaDigitalEDoc");
        }
        new ServidorAduana(puerto, version);
    }
}
