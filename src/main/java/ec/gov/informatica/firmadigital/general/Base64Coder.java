package ec.gov.informatica.firmadigital.general;

import java.util.Arrays;
import java.util.Base64;

/**
 * Codificacion Base64 (RFC 4648) de una porcion de un arreglo de bytes.
 */
public class Base64Coder {

    /**
     * Codifica los len bytes de in desde la posicion off, sin saltos de linea.
     */
    public static char[] encode(byte[] in, int off, int len) {
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(in, off, off + len)).toCharArray();
    }
}
