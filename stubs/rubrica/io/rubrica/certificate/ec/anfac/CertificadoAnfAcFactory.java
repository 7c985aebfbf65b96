// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.anfac;

import io.rubrica.certificate.ec.*;
import java.security.cert.X509Certificate;

/** Policies 1.3.6.1.4.1.37442.{3.4.1 persona fisica, 2.5.1 representante legal de persona juridica, 4.1 empleado publico}; seals and servers: base type. */
public class CertificadoAnfAcFactory {
    public static boolean esCertificadoDeAnfAc(X509Certificate c) { return Certificado.politica(c, "1.3.6.1.4.1.37442") != null; }

    public static CertificadoAnfAc construir(X509Certificate c) {
        String t = String.valueOf(Certificado.politica(c, "1.3.6.1.4.1.37442"));
        return t.startsWith("3.4.1.") ? new Natural(c) : t.startsWith("2.5.1.") ? new Representante(c)
                : t.startsWith("4.1.") ? new Funcionario(c) : new CertificadoAnfAc(c);
    }

    static class Natural extends CertificadoAnfAc implements CertificadoPersonaNatural { Natural(X509Certificate c) { super(c); } }
    static class Representante extends CertificadoAnfAc implements CertificadoRepresentanteLegal, CertificadoPersonaJuridica { Representante(X509Certificate c) { super(c); } }
    static class Funcionario extends CertificadoAnfAc implements CertificadoFuncionarioPublico { Funcionario(X509Certificate c) { super(c); } }
}
