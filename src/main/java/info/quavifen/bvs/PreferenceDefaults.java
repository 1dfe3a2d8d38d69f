/*
 * Holds one shared constant, a boxed Boolean default of true.
 */
package info.quavifen.bvs;

public final class PreferenceDefaults {

    public static final Boolean enabledByDefault = true;
}
