package mc.caisses_sociales.metierIDBtsAss;

/**
 * Formatted postal address, one text per line. Line 1 holds the name and is not kept here; lines
 * 2 to 7 hold the address, and a line may be null or blank.
 */
public class AdresseFormatee {
	private String adresse2;
	private String adresse3;
	private String adresse4;
	private String adresse5;
	private String adresse6;
	private String adresse7;

	public String getAdresse2() {
		return adresse2;
	}

	public String getAdresse3() {
		return adresse3;
	}

	public String getAdresse4() {
		return adresse4;
	}

	public String getAdresse5() {
		return adresse5;
	}

	public String getAdresse6() {
		return adresse6;
	}

	public String getAdresse7() {
		return adresse7;
	}
}
