/*
 * Entry point that passes the command-line arguments on to App.main.
 */
package br.com.garmero.pdv;

/**
 * JavaFX App
 */
public class Main {

    public static void main(String[] args) {
        App.main(args);
    }
}
