/*
 * Builds a text listing of ten PKCS#11 token drivers for the running operating system, then turns
 * it into rows of four strings for a table. getDrivers writes INI-style text: a header section,
 * then one [Vid_070a&Pid_i] section per entry of titulos. Each section has Info, Name,
 * DriverEsperado and Programs lines, whose paths depend on the OS and on which driver files exist.
 * getDatosTabla drops the header with separaEnter, records where each '[' starts through the
 * recursive llenarListas, cuts the text at those offsets and parses each piece with
 * llenarDatosTabla. The offsets and pieces live in instance fields and lists that every
 * getDatosTabla call reuses and clears at its end.
 */
package ec.gov.informatica.firmadigital;

import ec.gov.informatica.firmadigital.general.OsInfo;
import ec.gov.informatica.firmadigital.general.PropertyAccessManager;
import ec.gov.informatica.firmadigital.lang.Mensajes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class HsmList {

    /**
     * Absolute start offset of each '[' that llenarListas finds in the text getDatosTabla passes
     * it, stored as boxed Integers, one per section.
     */
    private ArrayList posicionDriver = new ArrayList();

    /**
     * Trimmed section texts cut between consecutive posicionDriver offsets; entry i becomes row i
     * of the table.
     */
    private ArrayList controladores = new ArrayList();

    /**
     * Property keys read from each section, in table column order, so Name lands in column 1 and
     * Programs in column 2.
     */
    private final String[] columnas = { "Info", "Name", "Programs", "DriverEsperado" };

    /**
     * Absolute offset of the last '[' found; llenarListas adds the relative index of the next one
     * to it.
     */
    private int posicionAnterior = 0;

    private String corchete = "[";

    /**
     * Index of '[' relative to the text given to the current llenarListas call, or -1 once none is
     * left.
     */
    private int posicionCorchete = -1;

    /**
     * getDatosTabla sets cantidadCorchetes back to 0 before each llenarListas, so the offsets are
     * absolute in the text of every call.
     */
    private int cantidadCorchetes = 0;

    /**
     * Folder checked for drivers on Windows, built once when the class loads from the SystemRoot
     * variable.
     */
    private final static String rutaWinSO32 = PropertyAccessManager.getInstance().getSystemEnv("SystemRoot")
                                                      + OsInfo.fileSepar + "System32" + OsInfo.fileSepar;

    /**
     * Folder checked only when Windows is 64-bit and the JVM is not.
     */
    private final static String rutaWinSO64 = PropertyAccessManager.getInstance().getSystemEnv("SystemRoot")
                                                      + OsInfo.fileSepar + "SysWOW64" + OsInfo.fileSepar;

    /**
     * Display text per driver. Index i here matches index i in each of the six archivos and
     * programs arrays, and this array's length sets how many sections getDrivers writes, so all
     * seven must keep the same length and order.
     */
    private final static String titulos[] = {
            Mensajes.getById("dialog.hsm.titulo.dkck201"),
            Mensajes.getById("dialog.hsm.titulo.eTPKCS11"),
            Mensajes.getById("dialog.hsm.titulo.SecurityDataCsp11_3003"),
            Mensajes.getById("dialog.hsm.titulo.SecurityDataCsp11_1000auto"),
            Mensajes.getById("dialog.hsm.titulo.SecurityDataCsp11_2003auto"),
            Mensajes.getById("dialog.hsm.titulo.SecurityDataCsp11_AudioPass"),
            Mensajes.getById("dialog.hsm.titulo.Consejo_Judicatura_DS2048"),
            Mensajes.getById("dialog.hsm.titulo.ANF"),
            Mensajes.getById("dialog.hsm.titulo.Uanataca"),
            Mensajes.getById("dialog.hsm.titulo.Eclipsoft")
    };

    private final static String[] archivosWindows = {
            Mensajes.getById("dialog.hsm.archivo.dll.dkck201"),
            Mensajes.getById("dialog.hsm.archivo.dll.eTPKCS11"),
            Mensajes.getById("dialog.hsm.archivo.dll.SecurityDataCsp11_3003"),
            Mensajes.getById("dialog.hsm.archivo.dll.SecurityDataCsp11_1000auto"),
            Mensajes.getById("dialog.hsm.archivo.dll.SecurityDataCsp11_2003auto"),
            Mensajes.getById("dialog.hsm.archivo.dll.SecurityDataCsp11_AudioPass"),
            Mensajes.getById("dialog.hsm.archivo.dll.Consejo_Judicatura_DS2048"),
            Mensajes.getById("dialog.hsm.archivo.dll.ANF"),
            Mensajes.getById("dialog.hsm.archivo.dll.Uanataca"),
            Mensajes.getById("dialog.hsm.archivo.dll.Eclipsoft")
    };

    /**
     * Linux file names are appended to the user home folder, and getDrivers replaces {0} in them
     * with OsInfo.getOsArch.
     */
    private final static String[] archivosLinux = {
            Mensajes.getById("dialog.hsm.archivo.lnx.dkck201"),
            Mensajes.getById("dialog.hsm.archivo.lnx.eTPKCS11"),
            Mensajes.getById("dialog.hsm.archivo.lnx.SecurityDataCsp11_3003"),
            Mensajes.getById("dialog.hsm.archivo.lnx.SecurityDataCsp11_1000auto"),
            Mensajes.getById("dialog.hsm.archivo.lnx.SecurityDataCsp11_2003auto"),
            Mensajes.getById("dialog.hsm.archivo.lnx.SecurityDataCsp11_AudioPass"),
            Mensajes.getById("dialog.hsm.archivo.lnx.Consejo_Judicatura_DS2048"),
            Mensajes.getById("dialog.hsm.archivo.lnx.ANF"),
            Mensajes.getById("dialog.hsm.archivo.lnx.Uanataca"),
            Mensajes.getById("dialog.hsm.archivo.lnx.Eclipsoft")
    };

    /**
     * Mac paths are checked and shown exactly as given, with no prefix.
     */
    private final static String[] archivosMac = {
            Mensajes.getById("dialog.hsm.archivo.mac.dkck201"),
            Mensajes.getById("dialog.hsm.archivo.mac.eTPKCS11"),
            Mensajes.getById("dialog.hsm.archivo.mac.SecurityDataCsp11_3003"),
            Mensajes.getById("dialog.hsm.archivo.mac.SecurityDataCsp11_1000auto"),
            Mensajes.getById("dialog.hsm.archivo.mac.SecurityDataCsp11_2003auto"),
            Mensajes.getById("dialog.hsm.archivo.mac.SecurityDataCsp11_AudioPass"),
            Mensajes.getById("dialog.hsm.archivo.mac.Consejo_Judicatura_DS2048"),
            Mensajes.getById("dialog.hsm.archivo.mac.ANF"),
            Mensajes.getById("dialog.hsm.archivo.mac.Uanataca"),
            Mensajes.getById("dialog.hsm.archivo.mac.Eclipsoft")
    };

    /**
     * Programs values end up in the table column that HsmView hides.
     */
    private final static String[] programsWindows = {
            Mensajes.getById("dialog.hsm.url.win.dkck201"),
            Mensajes.getById("dialog.hsm.url.win.eTPKCS11"),
            Mensajes.getById("dialog.hsm.url.win.SecurityDataCsp11_3003"),
            Mensajes.getById("dialog.hsm.url.win.SecurityDataCsp11_1000auto"),
            Mensajes.getById("dialog.hsm.url.win.SecurityDataCsp11_2003auto"),
            Mensajes.getById("dialog.hsm.url.win.SecurityDataCsp11_AudioPass"),
            Mensajes.getById("dialog.hsm.url.win.Consejo_Judicatura_DS2048"),
            Mensajes.getById("dialog.hsm.url.win.ANF"),
            Mensajes.getById("dialog.hsm.url.win.Uanataca"),
            Mensajes.getById("dialog.hsm.url.win.Eclipsoft")
    };

    private final static String[] programsLinux = {
            Mensajes.getById("dialog.hsm.url.lnx.dkck201"),
            Mensajes.getById("dialog.hsm.url.lnx.eTPKCS11"),
            Mensajes.getById("dialog.hsm.url.lnx.SecurityDataCsp11_3003"),
            Mensajes.getById("dialog.hsm.url.lnx.SecurityDataCsp11_1000auto"),
            Mensajes.getById("dialog.hsm.url.lnx.SecurityDataCsp11_2003auto"),
            Mensajes.getById("dialog.hsm.url.lnx.SecurityDataCsp11_AudioPass"),
            Mensajes.getById("dialog.hsm.url.lnx.Consejo_Judicatura_DS2048"),
            Mensajes.getById("dialog.hsm.url.lnx.ANF"),
            Mensajes.getById("dialog.hsm.url.lnx.Uanataca"),
            Mensajes.getById("dialog.hsm.url.lnx.Eclipsoft")
    };

    private final static String[] programsMac = {
            Mensajes.getById("dialog.hsm.url.mac.dkck201"),
            Mensajes.getById("dialog.hsm.url.mac.eTPKCS11"),
            Mensajes.getById("dialog.hsm.url.mac.SecurityDataCsp11_3003"),
            Mensajes.getById("dialog.hsm.url.mac.SecurityDataCsp11_1000auto"),
            Mensajes.getById("dialog.hsm.url.mac.SecurityDataCsp11_2003auto"),
            Mensajes.getById("dialog.hsm.url.mac.SecurityDataCsp11_AudioPass"),
            Mensajes.getById("dialog.hsm.url.mac.Consejo_Judicatura_DS2048"),
            Mensajes.getById("dialog.hsm.url.mac.ANF"),
            Mensajes.getById("dialog.hsm.url.mac.Uanataca"),
            Mensajes.getById("dialog.hsm.url.mac.Eclipsoft")
    };

    /**
     * Metodo que elimina las dos primeras lineas del texto.
     *
     * Parametros:
     *
     * @param s
     *            el string
     */
    public String separaEnter(String s) {
        String charActual = "\n";
        // Each step cuts up to and including the next '\n', so a \r\n ending leaves no '\r' at the
        // cut; with no '\n', indexOf gives -1 and the +1 keeps the whole text. On getDrivers text
        // this removes the [PKCS#11.Driver] line and the Driver= line.
        String resultaux = s.substring(s.indexOf(charActual) + 1, s.length());
        return resultaux.substring(resultaux.indexOf(charActual) + 1, resultaux.length());
    }

    /**
     * Metodo que permite crear los datos para la tabla.
     */
    public String[][] getDatosTabla() {
        // The text is rebuilt on each call, so rows reflect the driver files present at that
        // moment.
        String drivers = getDrivers();
        if (drivers == null) {
            return null;
        }
        // Trimming makes the header line come first, so separaEnter removes exactly the header and
        // Driver= lines; the blank line left after them does no harm because llenarListas jumps to
        // the first '['.
        drivers = drivers.trim();
        drivers = separaEnter(drivers);
        cantidadCorchetes = 0;
        llenarListas(drivers);
        String[][] retorno = null;
        String[] retornoAux = null;

        // Each section runs from its '[' to the next offset, the last one to the end of the text;
        // for example, offsets 2 and 120 give the pieces 2..120 and 120..end.
        for (int i = 0; i < posicionDriver.size(); i++) {
            System.out.println("posicionDriver: " + ((Integer) posicionDriver.get(i)).intValue());
            String aux = "";
            if (i == posicionDriver.size() - 1) {
                aux = drivers.substring(((Integer) posicionDriver.get(i)).intValue(), drivers.length());
            } else {
                aux = drivers.substring(((Integer) posicionDriver.get(i)).intValue(),
                        ((Integer) posicionDriver.get(i + 1)).intValue());
            }
            // Trimming drops the trailing \r\n and blank line before the next section.
            controladores.add(aux.trim());
        }

        // One row per section; text with no '[' gives an empty array, not null.
        retorno = new String[controladores.size()][];
        for (int i = 0; i < controladores.size(); i++) {
            // Each row always has four cells, in columnas order.
            retornoAux = llenarDatosTabla(columnas, (String) controladores.get(i));
            retorno[i] = retornoAux;

            System.out.println("controladores: " + (String) controladores.get(i));
        }

        // Clearing lets a later call start with empty lists.
        posicionDriver.clear();
        controladores.clear();

        return retorno;
    }

    /**
     * Metodo que permite llenar la lista.
     */
    public void llenarListas(String s) {
        String aux = s;
        String charActual = this.corchete;
        // Looks for '[' in the remaining text and recurses on what follows it, one level per
        // bracket, until none is left. Any '[' inside a title, path or program value would
        // therefore start a new section too.
        posicionCorchete = aux.indexOf(charActual);
        if (posicionCorchete > -1) {
            aux = aux.substring(posicionCorchete + this.corchete.length(), aux.length());
            // On the first match the relative index is already absolute. Later matches add the
            // previous absolute offset plus the bracket length, because aux begins just past the
            // previous '['. Example: the first '[' at 2 makes aux start at 3, and a '[' at 37 in
            // aux gives 37 + 2 + 1 = 40.
            if (this.cantidadCorchetes == 0) {
                posicionDriver.add(posicionCorchete);
                posicionAnterior = posicionCorchete;
            } else {
                posicionAnterior = posicionCorchete + posicionAnterior + this.corchete.length();
                posicionDriver.add(posicionAnterior);
            }
            this.cantidadCorchetes++;
            llenarListas(aux);
        }
    }

    /**
     * Metodo que permite llenar los datos de la tabla.
     *
     * Parametros:
     *
     * @param columnas
     *            las columnas.
     * @param controladores
     *         los controladores.
     */
    private String[] llenarDatosTabla(String[] columnas, String controladores) {

        // Four cells, one per columnas key in order; a key missing from the section gives an empty
        // string, and if loading fails the cells not yet filled stay null.
        String[] output = new String[4];

        Properties p = new Properties();
        ByteArrayInputStream inStream = null;
        try {
            // UTF-8 bytes, which the ISO-8859-1 to UTF-8 round trip below turns back into the text.
            byte[] array = controladores.getBytes("UTF-8");

            // Properties.load treats a backslash as an escape and drops it, so Windows paths would
            // lose their separators; turning each into '/' keeps the path readable. Working on
            // bytes is sound because in UTF-8 the byte for a backslash never occurs inside a
            // multi-byte character.
            for (int i = 0; i < array.length; i++) {
                if (array[i] == '\\') {
                    array[i] = '/';
                }
            }

            inStream = new ByteArrayInputStream(array);
            // The [Vid_070a&Pid_i] header line has no separator, so it loads as a key with an
            // empty value that is never read.
            p.load(inStream);
            String val = null;
            for (int i = 0; i < columnas.length; i++) {
                val = (String) p.get(columnas[i]);

                if (val == null) {
                    output[i] = "";
                } else {
                    // Properties lee en ISO-8859-1; se reinterpreta el texto como UTF-8
                    val = new String(val.getBytes("ISO-8859-1"), "UTF-8");
                    output[i] = val;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The close runs even when load throws, and catching Exception here also covers
                // inStream still being null if getBytes failed first.
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Genera el texto con la configuracion de los drivers PKCS#11.
     */
    public String getDrivers() {
        final OsInfo osInfo = new OsInfo();
        String textToshow = null;
        StringBuilder sb = new StringBuilder();

        // The header and the Driver= list take exactly two lines, which is what separaEnter
        // removes in getDatosTabla.
        sb.append("[PKCS#11.Driver]\r\n");
        sb.append("Driver=");
        // Writes Vid_070a&Pid_0 to Vid_070a&Pid_9 for ten titles, separated by spaces, with the
        // line end after the last.
        for (int i = 0; i < titulos.length; i++) {
            if (i == titulos.length - 1) {
                sb.append("Vid_070a&Pid_" + i + "\r\n");
            } else {
                sb.append("Vid_070a&Pid_" + i + " ");
            }
        }
        sb.append("\r\n");
        for (int i = 0; i < titulos.length; i++) {
            System.out.println("osInfo.userhome=" + OsInfo.userhome);
            System.out.println("es mac dir lib=" + archivosMac[i]);
            System.out.println("es mac SystemRoot="
                    + PropertyAccessManager.getInstance().getSystemEnv("SystemRoot"));

            // The section name line starts with the '[' that llenarListas splits on.
            sb.append("[Vid_070a&Pid_" + i + "]\r\n");
            sb.append("Info=" + titulos[i] + "\r\n");
            // Name holds either the path found or a not-installed message, and HsmView passes that
            // cell to OsInfo.exists; DriverEsperado always holds the expected full path.
            if (OsInfo.isWindows) {
                // A 32-bit JVM on 64-bit Windows first tries the bare file name, then the SysWOW64
                // path. Both cases still report the SysWOW64 path as expected.
                if (osInfo.isWin64 && !osInfo.isX64Java) {
                    if (osInfo.exists(archivosWindows[i])) {
                        sb.append("Name=" + archivosWindows[i] + "\r\n");
                        sb.append("DriverEsperado=" + rutaWinSO64 + archivosWindows[i] + "\r\n");
                    } else {
                        if (!osInfo.exists(rutaWinSO64 + archivosWindows[i])) {
                            sb.append("Name=Driver no esta instalado!!\r\n");
                            sb.append("DriverEsperado=" + rutaWinSO64 + archivosWindows[i] + "\r\n");
                        } else {
                            sb.append("Name=" + rutaWinSO64 + archivosWindows[i] + "\r\n");
                            sb.append("DriverEsperado=" + rutaWinSO64 + archivosWindows[i] + "\r\n");
                        }
                    }
                } else {
                    // A 32-bit Windows or a 64-bit JVM checks only the System32 path.
                    if (!osInfo.exists(rutaWinSO32 + archivosWindows[i])) {
                        sb.append("Name=Driver no esta instalado.!!\r\n");
                        sb.append("DriverEsperado=" + rutaWinSO32 + archivosWindows[i] + "\r\n");
                    } else {
                        sb.append("Name=" + rutaWinSO32 + archivosWindows[i] + "\r\n");
                        sb.append("DriverEsperado=" + rutaWinSO32 + archivosWindows[i] + "\r\n");
                    }
                }
                // Programs gets no line end here; the line end after the OS branches closes it in
                // every case.
                sb.append("Programs=" + programsWindows[i]);

            } else if (OsInfo.isUnixLinux) {
                // The path is home folder, separator, then the file name with {0} replaced by the
                // architecture, and that same path is shown whether or not it exists.
                if (!osInfo.exists(OsInfo.userhome + OsInfo.fileSepar + archivosLinux[i].replace("{0}",
                        OsInfo.getOsArch))) {
                    sb.append("Name=Driver no esta instalado!!\r\n");
                } else {
                    sb.append("Name=" + OsInfo.userhome + OsInfo.fileSepar
                            + archivosLinux[i].replace("{0}", OsInfo.getOsArch) + "\r\n");
                }
                sb.append("DriverEsperado=" + OsInfo.userhome + OsInfo.fileSepar
                        + archivosLinux[i].replace("{0}", OsInfo.getOsArch) + "\r\n");
                sb.append("Programs=" + programsLinux[i]);
            } else if (OsInfo.isMac) {
                if (!osInfo.exists(archivosMac[i])) {
                    sb.append("Name=Driver no esta instalado!!\r\n");
                } else {
                    sb.append("Name=" + archivosMac[i] + "\r\n");
                }
                sb.append("DriverEsperado=" + archivosMac[i] + "\r\n");
                sb.append("Programs=" + programsMac[i]);
            } else {
                // An unrecognised OS gets NA values, so the section still parses into four cells.
                sb.append("Name= NA \r\n");
                sb.append("DriverEsperado= NA \r\n");
                sb.append("Programs= NA ");
            }
            sb.append("\r\n");
        }
        textToshow = sb.toString();
        sb.setLength(0);
        sb = null;
        return textToshow;
    }

    /**
     * Metodo principal.
     */
    public static void main(String[] args) {
        // Prints each section offset and text to standard output; the returned rows are discarded.
        HsmList h = new HsmList();
        h.getDatosTabla();
    }

}
