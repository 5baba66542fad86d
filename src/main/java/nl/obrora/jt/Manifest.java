package nl.obrora.jt;

/**
 * Class Manifest
 *
 * Representation of the resources described in a
 * project's AndroidManifest.xml
 *
 */
public final class Manifest
{
    /** Class permission
     *
     * Representations of <permission... elements of the manifest.
     * Each contains a String value which is the name of the permission.
     **/
    public static final class permission
    {
            /**
             * Permission name scoped to this package; must match the name declared in the
             * manifest.
             */
            public static final String C2D_MESSAGE="nl.obrora.jt.permission.C2D_MESSAGE";
    }
}
