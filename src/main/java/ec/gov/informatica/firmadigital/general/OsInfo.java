package ec.gov.informatica.firmadigital.general;

import java.io.File;
import java.util.Locale;

/**
 * Datos del sistema operativo y de la maquina virtual Java en la que corre la aplicacion.
 */
public class OsInfo {

    public static final Locale locale = Locale.getDefault();
    public static final String name = System.getProperty("os.name");
    public static final String getOsVersion = System.getProperty("os.version");
    public static final String getOsArch = System.getProperty("os.arch");
    public static final String fileSepar = File.separator;
    public static final String userhome = System.getProperty("user.home");
    public static final boolean isWindows = name.toLowerCase().startsWith("windows");
    public static final boolean isMac = name.toLowerCase().startsWith("mac");
    public static final boolean isUnixLinux = !isWindows && !isMac;
    /** Windows de 64 bits, aunque la JVM sea de 32. */
    public static final boolean isWin64 = isWindows && System.getenv("ProgramFiles(x86)") != null;
    public static final boolean isX64Java = "64".equals(System.getProperty("sun.arch.data.model"))
            || getOsArch.contains("64");

    /** Version completa de Java, por ejemplo "17.0.15" o "1.8.0_351". */
    public static String getJavaVer() {
        return System.getProperty("java.version");
    }

    /** Numero de version principal de Java: 8 para "1.8.0_351", 17 para "17.0.15". */
    public static int getJavaVersion() {
        String[] partes = getJavaVer().split("[._-]");
        int version = Integer.parseInt(partes[0]);
        return version == 1 ? Integer.parseInt(partes[1]) : version;
    }

    /** Bits de la maquina virtual: "64" o "32". */
    public static String isX64bitJava() {
        return isX64Java ? "64" : "32";
    }

    /** Indica si existe el archivo de la ruta dada. */
    public boolean exists(String ruta) {
        return ruta != null && new File(ruta).exists();
    }
}
