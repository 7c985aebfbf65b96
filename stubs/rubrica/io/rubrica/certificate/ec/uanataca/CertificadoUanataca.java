// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.uanataca;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

public class CertificadoUanataca extends Certificado {
    CertificadoUanataca(X509Certificate c) { super(c, null); }
}
