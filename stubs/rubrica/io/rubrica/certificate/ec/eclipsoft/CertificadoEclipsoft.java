// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.eclipsoft;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

public class CertificadoEclipsoft extends Certificado {
    CertificadoEclipsoft(X509Certificate c) { super(c, null); }
}
