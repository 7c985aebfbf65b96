// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.uanataca;

import java.security.cert.X509Certificate;

public class CertificadoRepresentanteLegalUanataca extends CertificadoUanataca {
    CertificadoRepresentanteLegalUanataca(X509Certificate c) { super(c); }
}
