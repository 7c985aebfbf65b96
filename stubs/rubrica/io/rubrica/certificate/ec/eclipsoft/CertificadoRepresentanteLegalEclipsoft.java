// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.eclipsoft;

import java.security.cert.X509Certificate;

public class CertificadoRepresentanteLegalEclipsoft extends CertificadoEclipsoft {
    CertificadoRepresentanteLegalEclipsoft(X509Certificate c) { super(c); }
}
