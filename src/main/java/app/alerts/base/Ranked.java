/*
 * Declares one getter through which implementing types report an integer rank.
 */
package app.alerts.base;

public interface Ranked {
    int getRank();
}
