/*
 * Screen actions for connecting with a code and password, with error and progress display.
 */
package mc.gouv.spme.gvwa;

import mc.caisses_sociales.framework.util.UserInterface;

public interface ConnectionScreen extends UserInterface<ConnectionScreen> {
    void showErrorMessage(String message);
    void showProgress();
    void hideProgress();
    void onConnectionAttempt(String code, String password);
}
