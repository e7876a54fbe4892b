/*
 * Entry point that passes its command-line arguments unchanged to App.main.
 */
package br.com.garmero.update;

public class Main {
    public static void main(String[] args) {
        App.main(args);
    }
}
