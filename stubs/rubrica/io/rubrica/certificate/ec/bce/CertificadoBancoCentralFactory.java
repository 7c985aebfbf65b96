// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.bce;

import io.rubrica.certificate.ec.*;
import java.security.cert.X509Certificate;

/** Policies 1.3.6.1.4.1.37947.2.{1 persona natural, 2 persona juridica, 3 funcionario publico}. */
public class CertificadoBancoCentralFactory {
    public static boolean esCertificadoDelBancoCentral(X509Certificate c) { return Certificado.politica(c, "1.3.6.1.4.1.37947") != null; }

    public static CertificadoBancoCentral construir(X509Certificate c) {
        String t = String.valueOf(Certificado.politica(c, "1.3.6.1.4.1.37947.2"));
        return t.startsWith("1.") ? new Natural(c) : t.startsWith("2.") ? new Juridica(c)
                : t.startsWith("3.") ? new Funcionario(c) : new CertificadoBancoCentral(c);
    }

    static class Natural extends CertificadoBancoCentral implements CertificadoPersonaNatural { Natural(X509Certificate c) { super(c); } }
    static class Juridica extends CertificadoBancoCentral implements CertificadoPersonaJuridica { Juridica(X509Certificate c) { super(c); } }
    static class Funcionario extends CertificadoBancoCentral implements CertificadoFuncionarioPublico { Funcionario(X509Certificate c) { super(c); } }
}
