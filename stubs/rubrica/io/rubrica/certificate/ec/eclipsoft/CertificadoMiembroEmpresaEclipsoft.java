// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.eclipsoft;

import java.security.cert.X509Certificate;

public class CertificadoMiembroEmpresaEclipsoft extends CertificadoEclipsoft {
    CertificadoMiembroEmpresaEclipsoft(X509Certificate c) { super(c); }
}
