package ec.gov.informatica.firmadigital;

import aduana.ServidorAduana;

/**
 * The customs stand-in on the port the bundle names, started once for all the tests.
 */
public class AduanaLocal {

    private static ServidorAduana servidor;

    public static synchronized ServidorAduana iniciar() throws Exception {
        if (servidor == null) {
            servidor = new ServidorAduana(8090, "2.0.0");
        }
        return servidor;
    }
}
