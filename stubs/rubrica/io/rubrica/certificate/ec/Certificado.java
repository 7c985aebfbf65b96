// Stand-in for the io.rubrica library, written from the program's calls.
package io.rubrica.certificate.ec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.naming.directory.Attribute;
import javax.naming.ldap.*;
import javax.security.auth.x500.X500Principal;

/** Base of the issuers' certificate types: reads the holder's data from the certificate. */
public class Certificado {
    private static final Map<String, String> CLAVES = Map.of("2.5.4.5", "SERIALNUMBER", "2.5.4.4", "SURNAME",
            "2.5.4.42", "GIVENNAME", "2.5.4.12", "TITLE");
    private final X509Certificate cert;
    private final String ext; // arc of the issuer's own data extensions (.1 cedula ... .6 institucion), or null

    protected Certificado(X509Certificate cert, String ext) { this.cert = cert; this.ext = ext; }

    public String getCedulaPasaporte() {
        String v = dato(1, "SERIALNUMBER"); // ETSI semantic prefix such as IDCEC- or PASEC- dropped
        return v == null ? null : v.replaceFirst("^(IDC|PAS|PNO|TIN|VAT|NTR)[A-Z]{2}-", "");
    }
    public String getNombres() { return dato(2, null); }
    public String getPrimerApellido() { return dato(3, null); }
    public String getSegundoApellido() { return dato(4, null); }
    public String getCargo() { return dato(5, "TITLE"); }
    public String getInstitucion() { return dato(6, "O"); }

    /** Field i from the issuer's extension if present, else from the subject (names: i 2..4). */
    private String dato(int i, String clave) {
        String v = ext == null ? null : extension(cert, ext + "." + i);
        if (v != null && !v.isBlank()) return v.trim();
        return clave != null ? dn(clave) : nombre(i - 2);
    }

    /** p 0 nombres, 1 primer apellido, 2 segundo apellido: from GIVENNAME/SURNAME, else split from CN. */
    private String nombre(int p) {
        String s = dn("SURNAME");
        if (s != null) {
            String[] a = s.split("\\s+", 2);
            return p == 0 ? dn("GIVENNAME") : p <= a.length ? a[p - 1] : null;
        }
        String cn = dn("CN");
        if (cn == null || cn.isBlank()) return null;
        String[] t = cn.trim().split("\\s+"); // NOMBRES... APELLIDO1 APELLIDO2
        int n = t.length, k = Math.min(2, n - 1);
        return p == 0 ? String.join(" ", Arrays.copyOf(t, n - k)) : p <= k ? t[n - k + p - 1] : null;
    }

    private String dn(String clave) {
        try {
            for (Rdn r : new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253, CLAVES)).getRdns()) {
                Attribute a = r.toAttributes().get(clave);
                if (a != null) return a.get().toString().trim();
            }
        } catch (Exception e) { }
        return null;
    }

    /** Text of an extension: a DER string inside the OCTET STRING, or its raw bytes. */
    static String extension(X509Certificate c, String oid) {
        byte[] b = c.getExtensionValue(oid);
        if (b == null) return null;
        int[] o = tlv(b, 0);
        int f = o[1];
        Charset cs = StandardCharsets.UTF_8;
        try {
            int[] s = tlv(b, f);
            if (s[2] == o[2] && "\f\u0013\u0014\u0016\u001e".indexOf(s[0]) >= 0) {
                f = s[1];
                if (s[0] == 0x1e) cs = StandardCharsets.UTF_16BE;
            }
        } catch (RuntimeException e) { }
        return new String(b, f, o[2] - f, cs);
    }

    /** After arco + ".", the rest (with a trailing dot) of the first certificate policy OID under it, or null. */
    public static String politica(X509Certificate c, String arco) {
        for (String p : politicas(c)) if (p.startsWith(arco + ".")) return p.substring(arco.length() + 1) + ".";
        return null;
    }

    /** Policy OIDs of the certificate-policies extension (2.5.29.32). */
    static List<String> politicas(X509Certificate c) {
        List<String> r = new ArrayList<>();
        byte[] b = c.getExtensionValue("2.5.29.32");
        try {
            int[] s = tlv(b, tlv(b, 0)[1]); // OCTET STRING { SEQUENCE OF PolicyInformation }
            for (int i = s[1]; i < s[2]; ) {
                int[] pi = tlv(b, i), id = tlv(b, pi[1]);
                StringBuilder sb = new StringBuilder();
                long v = 0;
                for (int j = id[1]; j < id[2]; j++) {
                    v = v << 7 | b[j] & 0x7f;
                    if (b[j] >= 0) {
                        if (sb.length() == 0) { long a = Math.min(v / 40, 2); sb.append(a).append('.').append(v - 40 * a); }
                        else sb.append('.').append(v);
                        v = 0;
                    }
                }
                r.add(sb.toString());
                i = pi[2];
            }
        } catch (RuntimeException e) { } // none or malformed
        return r;
    }

    /** DER element at i: {tag, content start, content end}. */
    private static int[] tlv(byte[] b, int i) {
        int t = b[i++] & 0xff, n = b[i++] & 0xff, l = n;
        if (n > 0x80) for (l = 0, n &= 0x7f; n-- > 0; ) l = l << 8 | b[i++] & 0xff;
        if (i + l > b.length) throw new IndexOutOfBoundsException();
        return new int[] { t, i, i + l };
    }
}
