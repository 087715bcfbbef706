/*
 * Declares an empty class with no fields, methods or state.
 */
package mc.caisses_sociales.metierInfoBenef;

public class Abonnement {
}
