/*
 * Describes one navigation entry: display and visibility flags, a target url, and child entries of
 * the same type in menu.
 */
package mc.caisses_sociales.IDWA.TServAbo.application;

import java.util.ArrayList;
import java.util.List;

public class Application {
	@Override
	public String toString() {
		// Joins the name and mobile fields with spaces; a null field prints as "null".
		return name+" "+mobileVisible+" "+mobileTitre;
	}
	public String icon, name,mobileTitre;
	public boolean visible,mobileVisible;
	public String url;
	public List<Application> menu=new ArrayList<Application>();
	public Application(){
	}
	public Application(String name) {
		this.name=name;
	}
}
