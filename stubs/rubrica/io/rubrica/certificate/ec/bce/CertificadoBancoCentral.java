// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.bce;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

public class CertificadoBancoCentral extends Certificado {
    CertificadoBancoCentral(X509Certificate c) { super(c, "1.3.6.1.4.1.37947.3"); }
}
