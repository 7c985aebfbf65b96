package ec.gov.informatica.firmadigital.p11;

/**
 * Representacion hexadecimal de arreglos de bytes.
 */
public class Hex {

    /**
     * Devuelve los bytes en hexadecimal, dos digitos en minuscula por byte.
     */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
