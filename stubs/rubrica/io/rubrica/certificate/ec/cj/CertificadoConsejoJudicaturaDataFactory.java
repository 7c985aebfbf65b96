// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.cj;

import io.rubrica.certificate.ec.Certificado;
import java.security.cert.X509Certificate;

/** Policies 1.3.6.1.4.1.43745.1.2.{1.1 natural, 1.2 juridica privada, 1.3 juridica publica, 1.4 miembro, 2.1 empresa, 2.2 departamento}. */
public class CertificadoConsejoJudicaturaDataFactory {
    public static boolean esCertificadoDelConsejoJudicatura(X509Certificate c) { return Certificado.politica(c, "1.3.6.1.4.1.43745") != null; }

    public static CertificadoConsejoJudicatura construir(X509Certificate c) {
        String t = String.valueOf(Certificado.politica(c, "1.3.6.1.4.1.43745.1.2"));
        return t.startsWith("1.1.") ? new CertificadoPersonaNaturalConsejoJudicatura(c)
                : t.startsWith("1.2.") ? new CertificadoPersonaJuridicaPrivadaConsejoJudicatura(c)
                : t.startsWith("1.3.") ? new CertificadoPersonaJuridicaPublicaConsejoJudicatura(c)
                : t.startsWith("1.4.") ? new CertificadoMiembroEmpresaConsejoJudicatura(c)
                : t.startsWith("2.1.") ? new CertificadoEmpresaConsejoJudicatura(c)
                : t.startsWith("2.2.") ? new CertificadoDepartamentoEmpresaConsejoJudicatura(c) : new CertificadoConsejoJudicatura(c);
    }
}
