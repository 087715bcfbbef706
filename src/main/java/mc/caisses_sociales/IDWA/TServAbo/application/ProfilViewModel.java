/*
 * Holds profile data for display with no behaviour of its own: the Assure, familyC, a formatted
 * address, clefFse with its year, tauxSpme and beneficiairesFSE.
 */
package mc.caisses_sociales.IDWA.TServAbo.application;

import java.util.List;

import mc.caisses_sociales.framework.application.zk.CsmViewModel;
import mc.caisses_sociales.metierIDBtsAss.AdresseFormatee;
import mc.caisses_sociales.metierIDBtsAss.Assure;

public class ProfilViewModel extends CsmViewModel {
public Assure assure;
public String clefFse;
public String tauxSpme;
public List<Assure> familyC;
public int anneeClefFse;
public List<String> beneficiairesFSE;
public AdresseFormatee adresseC;
}
