/*
 * Holds one permission name string as a constant.
 */
package py.com.mambo.encuestaroemmers;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.example.permission.MAPS_RECEIVE";
    }
}
