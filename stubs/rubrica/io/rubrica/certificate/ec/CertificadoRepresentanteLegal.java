// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec;

public interface CertificadoRepresentanteLegal {
    String getCedulaPasaporte();
    String getNombres();
    String getPrimerApellido();
    String getSegundoApellido();
    String getCargo();
}
