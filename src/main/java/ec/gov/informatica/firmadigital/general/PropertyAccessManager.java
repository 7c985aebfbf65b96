package ec.gov.informatica.firmadigital.general;

/**
 * Acceso a las variables de entorno del sistema.
 */
public class PropertyAccessManager {

    private static final PropertyAccessManager instance = new PropertyAccessManager();

    public static PropertyAccessManager getInstance() {
        return instance;
    }

    /**
     * Devuelve el valor de la variable de entorno, o null si no existe.
     */
    public String getSystemEnv(String name) {
        return System.getenv(name);
    }
}
