// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.anfac;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

public class CertificadoAnfAc extends Certificado {
    CertificadoAnfAc(X509Certificate c) { super(c, null); }
}
