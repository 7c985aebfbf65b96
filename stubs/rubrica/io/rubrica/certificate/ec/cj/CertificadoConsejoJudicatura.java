// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.cj;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

public class CertificadoConsejoJudicatura extends Certificado {
    CertificadoConsejoJudicatura(X509Certificate c) { super(c, null); }
}
