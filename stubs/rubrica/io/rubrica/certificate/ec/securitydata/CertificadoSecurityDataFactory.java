// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec.securitydata;

import io.rubrica.certificate.ec.*;
import java.security.cert.X509Certificate;

/** Policies 1.3.6.1.4.1.37746.2.{7 natural, 8 juridica, 9 representante legal, 10 miembro de empresa, 11 funcionario publico}. */
public class CertificadoSecurityDataFactory {
    public static boolean esCertificadoDeSecurityData(X509Certificate c) { return Certificado.politica(c, "1.3.6.1.4.1.37746") != null; }

    public static CertificadoSecurityData construir(X509Certificate c) {
        String t = String.valueOf(Certificado.politica(c, "1.3.6.1.4.1.37746.2"));
        return t.startsWith("7.") ? new Natural(c) : t.startsWith("8.") ? new Juridica(c) : t.startsWith("9.") ? new Representante(c)
                : t.startsWith("10.") ? new Miembro(c) : t.startsWith("11.") ? new Funcionario(c) : new CertificadoSecurityData(c);
    }

    static class Natural extends CertificadoSecurityData implements CertificadoPersonaNatural { Natural(X509Certificate c) { super(c); } }
    static class Juridica extends CertificadoSecurityData implements CertificadoPersonaJuridica { Juridica(X509Certificate c) { super(c); } }
    static class Representante extends CertificadoSecurityData implements CertificadoRepresentanteLegal { Representante(X509Certificate c) { super(c); } }
    static class Miembro extends CertificadoSecurityData implements CertificadoMiembroEmpresa { Miembro(X509Certificate c) { super(c); } }
    static class Funcionario extends CertificadoSecurityData implements CertificadoFuncionarioPublico { Funcionario(X509Certificate c) { super(c); } }
}
