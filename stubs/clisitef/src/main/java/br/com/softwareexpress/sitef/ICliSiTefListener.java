/*
 * STAND-IN for the SiTef client library (Software Express, proprietary, not served by any registry).
 * Only the callback that Garmero PDV implements (AutoTEF/sitef/ActivateSitef).
 */
package br.com.softwareexpress.sitef;

public interface ICliSiTefListener {

    /**
     * Called by CliSiTef during a transaction: show a message, ask for a value, return a field.
     * The answer is appended to output; return 0 to go on, -2 to abort.
     */
    int clisitefEvent(int command, int fieldId, int minLength, int maxLength, byte[] input, StringBuffer output);
}
