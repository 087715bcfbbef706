/*
 * Describes one dialog button: its label, the action to run, and its role on Android and on iOS;
 * UserInterface.dialog takes any number of them.
 */
package mc.caisses_sociales.framework.util;

public class DialogButton {
	public enum AndroidType {
		POSITIVE, NEUTRAL, NEGATIVE
	}

	public enum IosType {
		DESTRUCTIVE, DEFAULT, CANCEL
	}

	public AndroidType androidType;
	public IosType iosType;
	public String label;
	public Runnable action;

	public DialogButton(AndroidType androidType, IosType iosType, String label, Runnable action) {
		super();
		this.androidType = androidType;
		this.iosType = iosType;
		this.label = label;
		this.action = action;
	}

}
