// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.eclipsoft;

import java.security.cert.X509Certificate;

public class CertificadoPersonaJuridicaPrivadaEclipsoft extends CertificadoEclipsoft {
    CertificadoPersonaJuridicaPrivadaEclipsoft(X509Certificate c) { super(c); }
}
