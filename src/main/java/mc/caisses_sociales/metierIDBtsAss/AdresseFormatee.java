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

	public void setAdresse2(String adresse2) {
		this.adresse2 = adresse2;
	}

	public String getAdresse3() {
		return adresse3;
	}

	public void setAdresse3(String adresse3) {
		this.adresse3 = adresse3;
	}

	public String getAdresse4() {
		return adresse4;
	}

	public void setAdresse4(String adresse4) {
		this.adresse4 = adresse4;
	}

	public String getAdresse5() {
		return adresse5;
	}

	public void setAdresse5(String adresse5) {
		this.adresse5 = adresse5;
	}

	public String getAdresse6() {
		return adresse6;
	}

	public void setAdresse6(String adresse6) {
		this.adresse6 = adresse6;
	}

	public String getAdresse7() {
		return adresse7;
	}

	public void setAdresse7(String adresse7) {
		this.adresse7 = adresse7;
	}
}
