/*
 * Stand-in for the in-app update library that LoginActivity calls (package b.a.a), written from its
 * callers: the languages of its texts.
 */
package b.a.a;

public enum i {
    DA("Ny version", "Version %s er klar. Vil du opdatere nu?", "Opdater", "Senere");

    final String title;
    final String message;
    final String update;
    final String later;

    i(String title, String message, String update, String later) {
        this.title = title;
        this.message = message;
        this.update = update;
        this.later = later;
    }
}
