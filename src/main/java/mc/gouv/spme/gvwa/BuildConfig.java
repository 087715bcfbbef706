package mc.gouv.spme.gvwa;

/**
 * Les constantes utiles.<br>
 * Entre autres, la version de l'application.
 */
final public class BuildConfig
{
  public static final boolean DEBUG=false;
  public static final long TIMESTAMP=1622134231775L;
  public static final String APPLICATION_ID="mc.gouv.spme.gvwa";
  public static final String BUILD_TYPE="release";
  public static final String VERSION_NAME="1.0.5";
  public static final int VERSION_CODE=105;
}
