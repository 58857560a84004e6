/*
 * Returns null from create, so no embedded engine is available.
 */
package app.cyvano;

/** Selects the embedded web engine for this build; this one provides none. */
final class Engine {

    static Sites create(MainActivity activity) {
        return null;
    }

}
