package mc.caisses_sociales.metierIDBtsAss;

import java.util.Date;
import java.util.List;

public class Assure {
	public long idActeurSocial = 0;
	// Nom et prenoms
	public String nomPrenoms;
	public int situationFamiliale;
	// Date de naissance
	public Date dateNaissance;
	// Date de depart à la retraite
	public Date dateRetraite;
	public boolean beneficiaireFSEMedecin;
	public String qualiteCourte;
	public String lienFam = null;
	public List<Assure> rolesSupplementaires;
	public long matricule = 0;
	public String positionSociale = null;

	/**
	 * Returns nomPrenoms as is, so the text is null while the name is unset.
	 */
	@Override
	public String toString() {
		return nomPrenoms;
	}
}
