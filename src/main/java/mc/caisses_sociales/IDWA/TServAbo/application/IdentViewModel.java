/*
 * View model for an identification form with a bound Assure, birth date, password and matricule.
 * On each action it keeps password, password1 and code at the values they held before the
 * inherited call.
 */
package mc.caisses_sociales.IDWA.TServAbo.application;

import java.util.Date;
import java.util.List;
import java.util.Map;

import mc.caisses_sociales.framework.application.zk.Binding;
import mc.caisses_sociales.framework.application.zk.CsmViewModel;
import mc.caisses_sociales.metierIDBtsAss.Assure;

public class IdentViewModel extends CsmViewModel {
	@Binding
	public Assure assure;
	@Binding
	public Date dateNaissance;
	@Binding
	public String password;
	public String password1,code;
	@Binding
	public Long matricule;
	public List<Assure> resultA;
	@Override
	protected void doCall(String action, Map<String, Object> params,
			Map<String, Object> results, Map<String, String> messages)
			throws Exception {
		//conservation de password, code et password1 autour de l'appel parent
		String password=this.password,code= this.code,password1=this.password1;
		// If super.doCall throws, the restore below never runs, so the fields keep whatever the
		// parent left. Otherwise any change made during the call is discarded.
		super.doCall(action, params, results, messages);
		this.password=password;this.code=code;this.password1=password1;
	}
}
