/*
 * View model for the main screen. It holds the application tree with the selected entry and menu,
 * a notification badge, and the current Assure and Abonnement. It also holds a bound role chosen
 * from listRolesC, whose entries label themselves through the labels bundle.
 */
package mc.caisses_sociales.IDWA.TServAbo.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import mc.caisses_sociales.framework.application.zk.Binding;
import mc.caisses_sociales.framework.application.zk.CsmViewModel;
import mc.caisses_sociales.metierIDBtsAss.Assure;
import mc.caisses_sociales.metierInfoBenef.Abonnement;

public class MainViewModel extends CsmViewModel {
	private static ResourceBundle labels=ResourceBundle.getBundle("labels");
	public List<Application> applications;
	public Application selectedApplication,selectedMenu;
	public int notificationBadge;
	public Map<String,List<Long>> mobileApplicationsForAllRoles;
	public Assure assureC;
	public Abonnement abonnementC;
	@Binding
	public RolePersonneC roleSelectedC;
	public static class RolePersonneC extends Assure{
		String getLibelleRole(){
			// Builds the key from positionSociale plus "A" when dateRetraite is null, else "R".
			// For example, a value P with a retirement date gives libelleRolePersonne.P.R, and the
			// matricule fills that pattern's placeholder.
			return String.format(labels.getString("libelleRolePersonne."+this.positionSociale+"."+(this.dateRetraite==null?"A":"R")),Long.toString(this.matricule));
		}@Override
		public String toString() {
			return getLibelleRole();
		}
	}
	public List<RolePersonneC> listRolesC=new ArrayList<RolePersonneC>();
}
