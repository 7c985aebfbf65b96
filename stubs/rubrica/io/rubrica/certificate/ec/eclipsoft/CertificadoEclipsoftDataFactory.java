// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.eclipsoft;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

/** Policies 1.3.6.1.4.1.57153.1.1.{1 natural, 2 miembro de empresa, 3 representante legal, 4 juridica}. */
public class CertificadoEclipsoftDataFactory {
    public static boolean esCertificadoEclipsoft(X509Certificate c) { return Certificado.politica(c, "1.3.6.1.4.1.57153") != null; }

    public static CertificadoEclipsoft construir(X509Certificate c) {
        String t = String.valueOf(Certificado.politica(c, "1.3.6.1.4.1.57153.1.1"));
        return t.startsWith("1.") ? new CertificadoPersonalNaturalEclipsoft(c) : t.startsWith("2.") ? new CertificadoMiembroEmpresaEclipsoft(c)
                : t.startsWith("3.") ? new CertificadoRepresentanteLegalEclipsoft(c)
                : t.startsWith("4.") ? new CertificadoPersonaJuridicaPrivadaEclipsoft(c) : new CertificadoEclipsoft(c);
    }
}
