/*
 * Holds the data of one chosen signing certificate as plain get/set fields: display strings for
 * holder, issuer, validity bounds, classification and serial, personal and job fields, the
 * password with two flags for its field, and the key store, private key and certificate objects
 * themselves. No method checks, converts or derives anything. Each setter stores its argument as
 * given, null included, and each getter returns the field, so whoever fills the object decides
 * which fields are set and in what form.
 */
package ec.gov.informatica.firmadigital;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Datos del certificado seleccionado: titular, emisor, vigencia, politica, llaves y contrasenia.
 */
public class DatosUsuario {

    private String usuario;
    private String emisor;
    /**
     * The validity bounds are kept as text, not dates. Nothing here parses or compares them, so
     * their format is whatever the caller that fills them chose.
     */
    private String notBefore;
    private String notAfter;
    private String clasificacion;
    private String serial;
    private String cedula;
    private String nombre;
    private String apellido;
    private String institucion;
    private String cargo;
    private String contrasenia;
    /**
     * There are two independent flags for the password field, one for editing and one for
     * enabling. Both are false until set, so a freshly built object has the field neither editable
     * nor enabled.
     */
    private boolean contraseniaEditable;
    private boolean contraseniaEnable;
    /**
     * The key store, key and certificate are held by reference. The getters return the same
     * objects, so any change made through one caller is seen by every other holder of this
     * instance.
     */
    private KeyStore keyStore;
    private PrivateKey privateKey;
    private X509Certificate x509Certificate;

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getEmisor() {
        return emisor;
    }

    public void setEmisor(String emisor) {
        this.emisor = emisor;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public String getClasificacion() {
        return clasificacion;
    }

    public void setClasificacion(String clasificacion) {
        this.clasificacion = clasificacion;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public void setInstitucion(String institucion) {
        this.institucion = institucion;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public String getContrasenia() {
        return contrasenia;
    }

    /**
     * The value is stored unchanged, including null or an empty string.
     */
    public void setContrasenia(String contrasenia) {
        this.contrasenia = contrasenia;
    }

    public boolean isContraseniaEditable() {
        return contraseniaEditable;
    }

    public void setContraseniaEditable(boolean contraseniaEditable) {
        this.contraseniaEditable = contraseniaEditable;
    }

    public boolean isContraseniaEnable() {
        return contraseniaEnable;
    }

    public void setContraseniaEnable(boolean contraseniaEnable) {
        this.contraseniaEnable = contraseniaEnable;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }
}
