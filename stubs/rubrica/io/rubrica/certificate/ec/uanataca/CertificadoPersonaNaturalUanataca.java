// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.uanataca;

import java.security.cert.X509Certificate;

public class CertificadoPersonaNaturalUanataca extends CertificadoUanataca {
    CertificadoPersonaNaturalUanataca(X509Certificate c) { super(c); }
}
