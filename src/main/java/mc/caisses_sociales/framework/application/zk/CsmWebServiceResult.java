/*
 * Holds what the server returns for one command, rebuilt from XML by XStream: the updated view
 * model, an error text, property names to notify and the session timeout in seconds.
 */
package mc.caisses_sociales.framework.application.zk;

import java.util.List;

/**
 * Classe de résultat d'appel d'un servlet ZK
 *
 */
public class CsmWebServiceResult {

	private CsmViewModel viewModel;
	private String error;
	private List<String> notifyChange;
	private int sessionTimeout;

	public CsmViewModel getViewModel() {
		return viewModel;
	}

	public String getError() {
		return error;
	}

	public List<String> getNotifyChange() {
		return notifyChange;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

}
