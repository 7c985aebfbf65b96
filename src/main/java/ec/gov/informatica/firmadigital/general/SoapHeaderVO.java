/*
 * Carries the values of a SOAP e-Doc header between the code that reads them and the code that
 * uses them: user, two document codes, submission number, prior signature, service method and
 * target service. Every field is a String that is set and read back unchanged, with no checks. A
 * field that is never set stays null.
 */
package ec.gov.informatica.firmadigital.general;

/**
 * Datos de la cabecera de un e-Doc SOAP: usuario, codigos del documento, numero de envio,
 * firma previa, metodo del servicio y servicio destino.
 */
public class SoapHeaderVO {

    /**
     * The accessor names are built from these underscore field names, for example getSmt_no, so
     * renaming a field also renames its accessors.
     */
    private String user_id;
    private String rcsd_edoc_afr_cd;
    private String rcsd_edoc_type_cd;
    private String smt_no;
    /**
     * Only text is held here; nothing in this class computes or verifies a signature.
     */
    private String signedInfo;
    private String metodoServicio;
    private String targetWs;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getRcsd_edoc_afr_cd() {
        return rcsd_edoc_afr_cd;
    }

    public void setRcsd_edoc_afr_cd(String rcsd_edoc_afr_cd) {
        this.rcsd_edoc_afr_cd = rcsd_edoc_afr_cd;
    }

    public String getRcsd_edoc_type_cd() {
        return rcsd_edoc_type_cd;
    }

    public void setRcsd_edoc_type_cd(String rcsd_edoc_type_cd) {
        this.rcsd_edoc_type_cd = rcsd_edoc_type_cd;
    }

    public String getSmt_no() {
        return smt_no;
    }

    public void setSmt_no(String smt_no) {
        this.smt_no = smt_no;
    }

    public String getSignedInfo() {
        return signedInfo;
    }

    public void setSignedInfo(String signedInfo) {
        this.signedInfo = signedInfo;
    }

    public String getMetodoServicio() {
        return metodoServicio;
    }

    public void setMetodoServicio(String metodoServicio) {
        this.metodoServicio = metodoServicio;
    }

    public String getTargetWs() {
        return targetWs;
    }

    public void setTargetWs(String targetWs) {
        this.targetWs = targetWs;
    }
}
