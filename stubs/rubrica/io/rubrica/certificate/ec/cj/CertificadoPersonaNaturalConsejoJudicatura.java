// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.cj;

import java.security.cert.X509Certificate;

public class CertificadoPersonaNaturalConsejoJudicatura extends CertificadoConsejoJudicatura {
    CertificadoPersonaNaturalConsejoJudicatura(X509Certificate c) { super(c); }
}
