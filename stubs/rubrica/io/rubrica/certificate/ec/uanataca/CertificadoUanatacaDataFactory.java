// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.uanataca;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

/** Policies 1.3.6.1.4.1.47286.102.2.{1 natural, 2 miembro de empresa, 3 representante legal, 4 juridica}. */
public class CertificadoUanatacaDataFactory {
    public static boolean esCertificadoUanataca(X509Certificate c) { return Certificado.politica(c, "1.3.6.1.4.1.47286") != null; }

    public static CertificadoUanataca construir(X509Certificate c) {
        String t = String.valueOf(Certificado.politica(c, "1.3.6.1.4.1.47286.102.2"));
        return t.startsWith("1.") ? new CertificadoPersonaNaturalUanataca(c) : t.startsWith("2.") ? new CertificadoMiembroEmpresaUanataca(c)
                : t.startsWith("3.") ? new CertificadoRepresentanteLegalUanataca(c)
                : t.startsWith("4.") ? new CertificadoPersonaJuridicaPrivadaUanataca(c) : new CertificadoUanataca(c);
    }
}
