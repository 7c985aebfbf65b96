// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.uanataca;

import java.security.cert.X509Certificate;

public class CertificadoMiembroEmpresaUanataca extends CertificadoUanataca {
    CertificadoMiembroEmpresaUanataca(X509Certificate c) { super(c); }
}
