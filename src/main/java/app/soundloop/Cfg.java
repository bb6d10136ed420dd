/*
 * Holds the two payee strings as static, writable fields that tests set and reset; the raw getters
 * return them unchanged.
 */
package app.soundloop;

/**
 * What this build is set up with: the payee numbers for the About screen's Swish and Vipps
 * buttons, as typed (e.g. "070-123 45 67"). Empty leaves the button out.
 */
final class Cfg {
    private Cfg() {
    }

    static String swish = "";
    static String vipps = "";

    static String swishRaw() { return swish; }
    static String vippsRaw() { return vipps; }
}
