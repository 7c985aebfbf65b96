/*
 * Builds DatosUsuario records from signing certificates held in a PKCS#11 token or in a PKCS#12
 * file. Both loaders open a KeyStore and walk its aliases for key entries. For each one they take
 * the first certificate of the chain and pass it, with the store, alias and password, to
 * crearDatosUsuario. That method fills validity dates, subject and issuer CNs, serial, private key
 * and the policy OID from getPolicityId. It then copies identity fields using whichever provider
 * factory recognises the certificate. Each loader also stores its latest result in the shared
 * datosUsuarioActual field, which the getter exposes.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.Utils;
import ec.gov.informatica.firmadigital.general.X500PrincipalHelper;
import ec.gov.informatica.firmadigital.p11.P11AccessManager;

import io.rubrica.certificate.ec.CertificadoFuncionarioPublico;
import io.rubrica.certificate.ec.CertificadoMiembroEmpresa;
import io.rubrica.certificate.ec.CertificadoPersonaJuridica;
import io.rubrica.certificate.ec.CertificadoPersonaNatural;
import io.rubrica.certificate.ec.CertificadoRepresentanteLegal;
import io.rubrica.certificate.ec.anfac.CertificadoAnfAc;
import io.rubrica.certificate.ec.anfac.CertificadoAnfAcFactory;
import io.rubrica.certificate.ec.bce.CertificadoBancoCentral;
import io.rubrica.certificate.ec.bce.CertificadoBancoCentralFactory;
import io.rubrica.certificate.ec.cj.CertificadoConsejoJudicatura;
import io.rubrica.certificate.ec.cj.CertificadoConsejoJudicaturaDataFactory;
import io.rubrica.certificate.ec.cj.CertificadoDepartamentoEmpresaConsejoJudicatura;
import io.rubrica.certificate.ec.cj.CertificadoEmpresaConsejoJudicatura;
import io.rubrica.certificate.ec.cj.CertificadoMiembroEmpresaConsejoJudicatura;
import io.rubrica.certificate.ec.cj.CertificadoPersonaJuridicaPrivadaConsejoJudicatura;
import io.rubrica.certificate.ec.cj.CertificadoPersonaJuridicaPublicaConsejoJudicatura;
import io.rubrica.certificate.ec.cj.CertificadoPersonaNaturalConsejoJudicatura;
import io.rubrica.certificate.ec.eclipsoft.CertificadoEclipsoft;
import io.rubrica.certificate.ec.eclipsoft.CertificadoEclipsoftDataFactory;
import io.rubrica.certificate.ec.eclipsoft.CertificadoMiembroEmpresaEclipsoft;
import io.rubrica.certificate.ec.eclipsoft.CertificadoPersonaJuridicaPrivadaEclipsoft;
import io.rubrica.certificate.ec.eclipsoft.CertificadoPersonalNaturalEclipsoft;
import io.rubrica.certificate.ec.eclipsoft.CertificadoRepresentanteLegalEclipsoft;
import io.rubrica.certificate.ec.securitydata.CertificadoSecurityData;
import io.rubrica.certificate.ec.securitydata.CertificadoSecurityDataFactory;
import io.rubrica.certificate.ec.uanataca.CertificadoMiembroEmpresaUanataca;
import io.rubrica.certificate.ec.uanataca.CertificadoPersonaJuridicaPrivadaUanataca;
import io.rubrica.certificate.ec.uanataca.CertificadoPersonaNaturalUanataca;
import io.rubrica.certificate.ec.uanataca.CertificadoRepresentanteLegalUanataca;
import io.rubrica.certificate.ec.uanataca.CertificadoUanataca;
import io.rubrica.certificate.ec.uanataca.CertificadoUanatacaDataFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import sun.security.x509.CertificatePoliciesExtension;
import sun.security.x509.PolicyInformation;
import sun.security.x509.X509CertImpl;

public class FirmaDigital {

    private static final Logger logger = Logger.getLogger(FirmaDigital.class.getName());

    
    /**
     * Shared state of the instance: both obtieneDatosCertP11 and obtieneDatosCertArchivo overwrite
     * it with each record they build, so after a call it holds the latest one.
     */
    private DatosUsuario datosUsuarioActual =null;

    /**
     * Starts with an empty DatosUsuario, so the getter returns a non-null object until a loader or
     * setDatosUsuarioActual replaces it.
     */
    public FirmaDigital() {
        datosUsuarioActual = new DatosUsuario();
    }

    
    /**
     * Returns the record most recently stored by a loader or by the setter, not a copy.
     */
    public DatosUsuario getDatosUsuarioActual() {
        return datosUsuarioActual;
    }

    public void setDatosUsuarioActual(DatosUsuario datosUsuarioActual) {
        this.datosUsuarioActual = datosUsuarioActual;
    }
    

    
      /**
     * Crea un DatosUsuario usando los metodos existentes en FirmaDigital
     * @param cert
     * @param keyStore
     * @param alias
     * @param password
     * @return DatosUsuario
     * @throws Exception 
     */
    
    
    public DatosUsuario crearDatosUsuario(X509Certificate cert, KeyStore keyStore, String alias, String password) throws Exception{
        // The result is a fresh DatosUsuario; this method does not touch datosUsuarioActual, so
        // callers that want it shared assign it themselves, as both loaders do.
        System.out.println(cert.getNotAfter());
        System.out.println(cert.getNotBefore());
        // SimpleDateFormat uses the JVM default time zone, so the stored day depends on it: an
        // instant at 02:00 UTC formats as the previous day when the default zone is UTC-5.
        DateFormat df= new SimpleDateFormat("yyyy-MM-dd") ;
        String fechaNotBefore=df.format(cert.getNotBefore());
        String fechaNotAfter=df.format(cert.getNotAfter());
        System.out.println("fechaNotBefore: " + fechaNotBefore);
        System.out.println("fechaNotAfter: " + fechaNotAfter);
        System.out.println("getSerialNumber: " + cert.getSerialNumber().toString());
        // The helper parses the subject and issuer distinguished names so their CN attributes can
        // be stored as user and issuer.
        X500PrincipalHelper x500PrincipalHelpSjDN = new X500PrincipalHelper(cert.getSubjectX500Principal());
        X500PrincipalHelper x500PrincipalHelpIsDN = new X500PrincipalHelper(cert.getIssuerX500Principal());
        System.out.println("x500PrincipalHelpSjDN.CN: " + x500PrincipalHelpSjDN.getCN());
        System.out.println("x500PrincipalHelpIsDN.CN: " + x500PrincipalHelpIsDN.getCN());
        DatosUsuario vdatosUsuarioActual=new DatosUsuario();
        vdatosUsuarioActual.setUsuario(x500PrincipalHelpSjDN.getCN());
        vdatosUsuarioActual.setEmisor(x500PrincipalHelpIsDN.getCN());
        vdatosUsuarioActual.setNotBefore(fechaNotBefore);
        vdatosUsuarioActual.setNotAfter(fechaNotAfter);
        // Clasificacion receives the policy OID chosen by getPolicityId, or "N/D" when the
        // certificate carries no usable policy extension.
        vdatosUsuarioActual.setClasificacion(getPolicityId(cert));
        vdatosUsuarioActual.setKeyStore(keyStore);
        // The private key is read from the same store with the same password as the certificate; a
        // null password fails here with a NullPointerException from toCharArray.
        vdatosUsuarioActual.setPrivateKey((PrivateKey) keyStore.getKey(alias, password.toCharArray()));
        vdatosUsuarioActual.setX509Certificate(cert);
        vdatosUsuarioActual.setContrasenia(password);
        // BigInteger.toString gives the serial in decimal, so a serial of hexadecimal 1F is stored
        // as "31"; the provider blocks below set the same value again.
        vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
        
        // The provider checks form an else-if chain, so only the first factory that recognises the
        // certificate is used, in the order BCE, CJ, SecurityData, AnfAc, Uanataca, Eclipsoft.
        if (CertificadoBancoCentralFactory.esCertificadoDelBancoCentral(cert)) {
            CertificadoBancoCentral certificadoBCE = CertificadoBancoCentralFactory.construir(cert);

            // Within this provider the type checks are independent ifs, not else-if. If the built
            // object matched several types, later blocks would overwrite cedula, nombre and
            // apellido, while fields set only by earlier blocks, such as institucion, would
            // remain.
            if (certificadoBCE instanceof CertificadoFuncionarioPublico) {
                CertificadoFuncionarioPublico certificado = (CertificadoFuncionarioPublico) certificadoBCE;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                // The surname is the two parts joined by one space; Java string concatenation
                // turns a null part into the text "null", so first "A" and second null give "A
                // null".
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                // Institucion is copied only for the public-official type, here and in the
                // SecurityData and AnfAc branches; the other types leave it unset.
                vdatosUsuarioActual.setInstitucion(certificado.getInstitucion());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoBCE instanceof CertificadoMiembroEmpresa) {
                CertificadoMiembroEmpresa certificado = (CertificadoMiembroEmpresa) certificadoBCE;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoBCE instanceof CertificadoPersonaJuridica) {
                CertificadoPersonaJuridica certificado = (CertificadoPersonaJuridica) certificadoBCE;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoBCE instanceof CertificadoPersonaNatural) {
                CertificadoPersonaNatural certificado = (CertificadoPersonaNatural) certificadoBCE;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoBCE instanceof CertificadoRepresentanteLegal) {
                CertificadoRepresentanteLegal certificado = (CertificadoRepresentanteLegal) certificadoBCE;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

        } else if (CertificadoConsejoJudicaturaDataFactory.esCertificadoDelConsejoJudicatura(cert)) {
            // The CJ factory builds the typed certificate, and each matching type below copies
            // cedula, names and surnames; every type except the natural-person one also sets
            // cargo.
            CertificadoConsejoJudicatura certificadoCJ = CertificadoConsejoJudicaturaDataFactory.construir(cert);

            if (certificadoCJ instanceof CertificadoDepartamentoEmpresaConsejoJudicatura) {
                CertificadoDepartamentoEmpresaConsejoJudicatura certificado = (CertificadoDepartamentoEmpresaConsejoJudicatura) certificadoCJ;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoCJ instanceof CertificadoEmpresaConsejoJudicatura) {
                CertificadoEmpresaConsejoJudicatura certificado = (CertificadoEmpresaConsejoJudicatura) certificadoCJ;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoCJ instanceof CertificadoMiembroEmpresaConsejoJudicatura) {
                CertificadoMiembroEmpresaConsejoJudicatura certificado = (CertificadoMiembroEmpresaConsejoJudicatura) certificadoCJ;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoCJ instanceof CertificadoPersonaJuridicaPrivadaConsejoJudicatura) {
                CertificadoPersonaJuridicaPrivadaConsejoJudicatura certificado = (CertificadoPersonaJuridicaPrivadaConsejoJudicatura) certificadoCJ;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(vdatosUsuarioActual.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoCJ instanceof CertificadoPersonaJuridicaPublicaConsejoJudicatura) {
                CertificadoPersonaJuridicaPublicaConsejoJudicatura certificado = (CertificadoPersonaJuridicaPublicaConsejoJudicatura) certificadoCJ;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoCJ instanceof CertificadoPersonaNaturalConsejoJudicatura) {
                CertificadoPersonaNaturalConsejoJudicatura certificado = (CertificadoPersonaNaturalConsejoJudicatura) certificadoCJ;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }


        } else if (CertificadoSecurityDataFactory.esCertificadoDeSecurityData(cert)) {
            // SecurityData is recognised here only if BCE and CJ did not match first; three
            // independent type checks follow, the same pattern as the BCE branch.
            System.out.println("Certificados es SecurityData");
            CertificadoSecurityData certificadoSD = CertificadoSecurityDataFactory.construir(cert);

            if (certificadoSD instanceof CertificadoFuncionarioPublico) {
                CertificadoFuncionarioPublico certificado = (CertificadoFuncionarioPublico) certificadoSD;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setInstitucion(certificado.getInstitucion());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }


            if (certificadoSD instanceof CertificadoPersonaJuridica) {
                CertificadoPersonaJuridica certificado = (CertificadoPersonaJuridica) certificadoSD;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoSD instanceof CertificadoPersonaNatural) {
                CertificadoPersonaNatural certificado = (CertificadoPersonaNatural) certificadoSD;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }


        } else if (CertificadoAnfAcFactory.esCertificadoDeAnfAc(cert)) {
            // AnfAc is handled like SecurityData: public official with cargo and institucion,
            // legal entity with cargo, natural person with only identity fields.
            CertificadoAnfAc certificadoAnfAc = CertificadoAnfAcFactory.construir(cert);

            if (certificadoAnfAc instanceof CertificadoFuncionarioPublico) {
                CertificadoFuncionarioPublico certificado = (CertificadoFuncionarioPublico) certificadoAnfAc;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setInstitucion(certificado.getInstitucion());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoAnfAc instanceof CertificadoPersonaJuridica) {
                CertificadoPersonaJuridica certificado = (CertificadoPersonaJuridica) certificadoAnfAc;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }

            if (certificadoAnfAc instanceof CertificadoPersonaNatural) {
                CertificadoPersonaNatural certificado = (CertificadoPersonaNatural) certificadoAnfAc;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }


        } else if (CertificadoUanatacaDataFactory.esCertificadoUanataca(cert)) {
            // Unlike the earlier providers, the Uanataca and Eclipsoft branches use else-if, so
            // the first matching type wins and the order of the checks decides which fields are
            // copied.
            CertificadoUanataca certificadoUanataca = CertificadoUanatacaDataFactory.construir(cert);

            if (certificadoUanataca instanceof CertificadoMiembroEmpresaUanataca) {
                CertificadoMiembroEmpresaUanataca certificado = (CertificadoMiembroEmpresaUanataca) certificadoUanataca;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            } else if (certificadoUanataca instanceof CertificadoPersonaJuridicaPrivadaUanataca) {
                CertificadoPersonaJuridicaPrivadaUanataca certificado = (CertificadoPersonaJuridicaPrivadaUanataca) certificadoUanataca;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(vdatosUsuarioActual.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            } else if (certificadoUanataca instanceof CertificadoPersonaNaturalUanataca) {
                CertificadoPersonaNaturalUanataca certificado = (CertificadoPersonaNaturalUanataca) certificadoUanataca;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            } else if (certificadoUanataca instanceof CertificadoRepresentanteLegalUanataca) {
                CertificadoRepresentanteLegalUanataca certificado = (CertificadoRepresentanteLegalUanataca) certificadoUanataca;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }


        } else if (CertificadoEclipsoftDataFactory.esCertificadoEclipsoft(cert)) {
            // Eclipsoft checks the natural-person type first, then company member, legal
            // representative and private legal entity; only one of them is applied.
            CertificadoEclipsoft certificadoEclipsoft = CertificadoEclipsoftDataFactory.construir(cert);

            if (certificadoEclipsoft instanceof CertificadoPersonalNaturalEclipsoft) {
                CertificadoPersonalNaturalEclipsoft certificado = (CertificadoPersonalNaturalEclipsoft)certificadoEclipsoft;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            } else if (certificadoEclipsoft instanceof CertificadoMiembroEmpresaEclipsoft) {
                CertificadoMiembroEmpresaEclipsoft certificado = (CertificadoMiembroEmpresaEclipsoft)certificadoEclipsoft;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            } else if (certificadoEclipsoft instanceof CertificadoRepresentanteLegalEclipsoft) {
                CertificadoRepresentanteLegalEclipsoft certificado = (CertificadoRepresentanteLegalEclipsoft)certificadoEclipsoft;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(certificado.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            } else if (certificadoEclipsoft instanceof CertificadoPersonaJuridicaPrivadaEclipsoft) {
                CertificadoPersonaJuridicaPrivadaEclipsoft certificado = (CertificadoPersonaJuridicaPrivadaEclipsoft)certificadoEclipsoft;
                vdatosUsuarioActual.setCedula(certificado.getCedulaPasaporte());
                vdatosUsuarioActual.setNombre(certificado.getNombres());
                vdatosUsuarioActual.setApellido(certificado.getPrimerApellido() + " " + certificado.getSegundoApellido());
                vdatosUsuarioActual.setCargo(vdatosUsuarioActual.getCargo());
                vdatosUsuarioActual.setSerial(cert.getSerialNumber().toString());
            }


        }

        // If no factory recognises the certificate, the record holds only the generic fields set
        // before the provider checks.
        return vdatosUsuarioActual;
    }
    
    
    
   /**
     * obtiene la politica
     * @param x509SGCertificate
     * @return
     */
    public String getPolicityId(final X509Certificate x509SGCertificate){
        // The lookup runs inside AccessController.doPrivileged, and whatever run() returns
        // replaces this initial empty string.
        String policityOidPRV = "";
        policityOidPRV =      (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // "N/D" is returned when the extension is absent, when its policy list is empty,
                // or when an IOException occurs before any OID is read.
                String policityOidPRV = "N/D";
                try {                    
                        // Obtienen la extension de politicas de certificados
                        CertificatePoliciesExtension cpe = ((X509CertImpl)x509SGCertificate).getCertificatePoliciesExtension();                        
                        if (cpe != null) {
                            // Recorre las policy informations, incluyendo su OID
                            Iterator iterator = cpe.get("policies").iterator();
                            while (iterator.hasNext()) {
                                PolicyInformation pi = (PolicyInformation) iterator.next();
                                // Each OID overwrites the previous one, and the loop stops at the
                                // first OID that Utils.getPoliticaMapping knows. With policies [A,
                                // B]: A mapped returns A; only B mapped returns B; neither mapped
                                // still returns B, the last one seen.
                                policityOidPRV = pi.getPolicyIdentifier().getIdentifier().toString();                                
                                System.out.println("policity IOD: " + policityOidPRV);
                                if(Utils.getPoliticaMapping(policityOidPRV)!=null){
                                    System.out.println("Utils.getPoliticaMapping(policityOidPRV): " + Utils.getPoliticaMapping(policityOidPRV));
                                    break;
                                }
                            }
                        }                    
                } catch (IOException fex) {
                    // The stack trace is printed and the value read so far is returned, which may
                    // already be an OID rather than "N/D".
                    fex.printStackTrace();
                }  
                
                return policityOidPRV;
            }
        });
        return policityOidPRV;
    }

   
    
    /**
     * Classifies the PKCS#11 module path by case-sensitive substring matching on library file
     * names; a path in a different letter case matches none of them.
     */
    public String verificaRevocados(String numSerie, String p11path){
        System.out.println("- Verificando revocados para: " + numSerie);
        // TipoToken stays null when no known library name appears in the path; when several checks
        // match, the last one sets the value.
        String tipoToken = null;
        String response = "";
            // P11path must not be null, since indexOf is called on it directly.
            if(p11path.indexOf("dkck201.dll") != -1){
                tipoToken = "1";
            }
            if(p11path.indexOf("eTPKCS11.dll") != -1){
                tipoToken = "1";
            }
            if(p11path.indexOf("SecurityDataCsp11_3003.dll") != -1){
                tipoToken = "2";
            }            
            if(p11path.indexOf("SecurityDataCsp11_2003auto.dll") != -1){
                tipoToken = "2";
            }
            if(p11path.indexOf("SecurityDataCsp11_2003auto.dll") != -1){
                tipoToken = "2";
            } 
            if(p11path.indexOf("SecurityDataCsp11_AudioPass.dll") != -1){
                tipoToken = "2";
            }            
            
        return response;
    }   
    
    
    /**
     * Reads every usable signing identity from a PKCS#11 token through the access manager and
     * returns one DatosUsuario per accepted certificate, or an empty list when none qualify.
     */
    public List<DatosUsuario> obtieneDatosCertP11(final String clave, P11AccessManager accessManager,final String p11path) throws Exception {
        
        KeyStore keyStore = null;
        // Cont starts at -1 so the first pre-increment yields slot 0. For aliases [a, b, c] where
        // only b and c are key entries, b's certificate goes to slot 0 and c's to slot 1, and the
        // last slot stays null.
        int cont = -1;
        
        List<DatosUsuario>  lstDatosUsuario = new ArrayList<DatosUsuario>();
        System.out.println("- Firmando con certificado token." + p11path);
        
            // The key store is loaded on the manager before it is fetched, and the fetched store
            // is then used for every alias.
            accessManager.loadKeyStore();
            keyStore = accessManager.getKeyStore();
            Enumeration e = keyStore.aliases();
            // The aliases are copied into a String array. KeyStore.aliases enumerates strings, so
            // the typed toArray produces a String[] that the cast accepts.
            Vector<Object> v = new Vector<Object>();
            while (e.hasMoreElements()) {
                Object p = e.nextElement();
                v.add(p);
            }
            final String[] aliases = (String[]) v.toArray(new String[0]);
            // Sized for the worst case where every alias is a key entry; cont, not i, indexes it,
            // so accepted certificates are packed from slot 0.
            X509Certificate[] certificate = new X509Certificate[aliases.length]; 
            for (int i = 0; i < aliases.length; i++) {   
                // Entries without a private key, such as trusted CA certificates, are skipped
                // because they cannot sign.
                if (!keyStore.isKeyEntry(aliases[i])) {
                    continue;
                } else {
                    ++cont;
                    // By the KeyStore contract the first element of the chain is the entity's own
                    // certificate, not a CA.
                    certificate[cont] = (X509Certificate) keyStore.getCertificateChain(aliases[i])[0];
                   String politicaDesconocida = "N/D"; 
                    // Certificates whose policy lookup yields "N/D" are left out of the list; one
                    // with policies but no mapped OID still passes, since getPolicityId then
                    // returns its last OID.
                    if(!politicaDesconocida.equals(this.getPolicityId(certificate[cont]))){
                        // The shared field is overwritten for each accepted certificate. After the
                        // loop it holds the last one added, or keeps its earlier value if none was
                        // accepted.
                        datosUsuarioActual=this.crearDatosUsuario(certificate[cont], keyStore, aliases[i], clave);
                        lstDatosUsuario.add(datosUsuarioActual);
                    }
                }
            }
            
        
        return lstDatosUsuario;
    }
    
   

    
    /**
     * Loads a PKCS#12 file from the given path with the given password and builds a DatosUsuario
     * from the first alias that holds a private key; the result is also stored in
     * datosUsuarioActual.
     */
    public DatosUsuario obtieneDatosCertArchivo(final String clave,final String urlCertificado) throws Exception {
        Certificate[] cadenaCerts = null;
        
        System.out.println("- Firmando con certificado en archivo.");
        
        // The store is opened inside a privileged block. Any failure, such as a missing file or a
        // wrong password, is printed and rethrown as a RuntimeException wrapping the cause.
        final KeyStore ks = (KeyStore) AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
             try {
                KeyStore instance = KeyStore.getInstance("PKCS12");
                // Try-with-resources closes the file stream whether or not load succeeds.
                try (FileInputStream in = new FileInputStream(urlCertificado)) {
                    instance.load(in, clave.toCharArray());
                }
                return instance;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            }
        });
        Enumeration e = ks.aliases();
        Vector<Object> v = new Vector<Object>();
        while (e.hasMoreElements()) {
            Object p = e.nextElement();
            v.add(p);
        }
        final String[] aliases = (String[]) v.toArray(new String[0]);
        // Only the first key entry is used; if no alias holds a key, alias stays null and is
        // passed on as is to the calls below.
        String alias = null;
            for (int i = 0; i < aliases.length; i++) {
                if (!ks.isKeyEntry(aliases[i])) {
                    continue;
                } else {
                    alias = aliases[i];
                    break;
                }
            }
        final String aliasSeleccionado = alias;
        // The key is read again in a privileged block with the file password; a failure is printed
        // and rethrown unchecked, stopping the method before any user data is built.
        final PrivateKey pk = (PrivateKey) AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                try {
                    return (PrivateKey) ks.getKey(aliasSeleccionado, clave.toCharArray());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
            }
        });
        cadenaCerts = ks.getCertificateChain(alias);
        
        String motivoRevocado = "";
        
        
        if (motivoRevocado.isEmpty()) {
            
            // The first certificate of the chain is the one whose data is extracted, together with
            // the store, the chosen alias and the password.
            datosUsuarioActual=this.crearDatosUsuario((X509Certificate) cadenaCerts[0], ks, alias, clave);

        } else {
            System.out.println(" CERTIFICADO REVOCADO " + motivoRevocado);
        }
    
        // The shared field is returned, so the caller and later getDatosUsuarioActual calls see
        // the same object.
        return datosUsuarioActual;
    }
}
