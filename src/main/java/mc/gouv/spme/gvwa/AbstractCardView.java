/*
 * Draws a social-security card onto a canvas of generic type T, using a template method: draw lays
 * out every field and calls the abstract primitives (background, blur, text, measuring, size) that
 * each platform view implements. Positions are fractions of the view's width and height, with rows
 * spaced one fourteenth of the height apart. The card type from the card's storage (IMA, ABE or
 * FSE) decides the background image and which rows are drawn. Cards for which CardManager.isValid
 * returns false are drawn blurred, with a sharp watermark on top.
 */
package mc.gouv.spme.gvwa;

public interface AbstractCardView<T> {
	/**
	 * Layout fractions: draw multiplies LEFT_ values by getFloatWidth() and TOP_MARGIN by
	 * getFloatHeight(); e.g. on a 1000-wide view, LEFT_DATA puts data at x ≈ 760.
	 */
	float TOP_SELECT = 0.155f;
	float SELECT_SIZE = 32.0f;
	float LEFT_SELECT = 0.03f;
	float TOP_MARGIN = 0.23f;
	float LEFT_MARGIN = 0.05f;
	float LEFT_NAME = 0.24f;
	float LEFT_LABELS = 0.53f;
	float LEFT_SEMICOLON = 0.72999996f;
	float LEFT_DATA = 0.75999993f;
	float LEFT_REFRESH = 0.5f;
	/**
	 * Shared empty array used when there are no beneficiaries, so the beneficiary loop simply runs
	 * zero times.
	 */
	String[] EMPTY_BENEFS = new String[0];

	public enum TextStyle {
		BLACK_NORMAL,
		BLACK_BOLD,
		RED_BOLD,
		WATERMARK_BIG,
		WATERMARK_SMALL,
		BLACK_SMALL;

		public boolean isWatermark() {
			return (this == WATERMARK_BIG) || (this == WATERMARK_SMALL);
		}

		/**
		 * Color arguments are alpha, red, green, blue; every style here is fully opaque.
		 */
		public Color getColor() {
			if (isWatermark()) {
				return new Color(255, 255, 255, 255);
			} else if (this== RED_BOLD) {
				return new Color(255, 218, 38, 41);
			} else {
				return new Color(255, 0, 0, 0);
			}
		}

		public Color getShadowColor () {
			if (isWatermark()) {
				return new Color(255, 218, 38, 41);
			} else {
				return new Color(255, 255, 255, 255);
			}
		}

		/**
		 * Size is the height divided by a per-style factor; e.g. height 540 gives 30 for normal
		 * and bold text, 22.5 for BLACK_SMALL and 67.5 for WATERMARK_BIG.
		 */
		public float getTextSize(float height) {
			float factor = 18;

			if (this== WATERMARK_BIG) {
				factor = 8;
			} else if (this== WATERMARK_SMALL) {
				factor = 15;
			} else if (this == BLACK_SMALL) {
				factor = 24;
			}
			return height / factor;
		}

		public boolean isBold() {
			return (this == BLACK_BOLD) ||
					this == RED_BOLD;
		}
	};

	class Color {

		private int alpha;
		private int red;
		private int green;
		private int blue;

		Color(int alpha, int red, int green, int blue) {
			this.alpha = alpha;
			this.red   = red;
			this.green = green;
			this.blue  = blue;
		}

		/**
		 * Packs the channels into one int; with alpha 255 the top bit is set, so the result is
		 * negative. Components outside 0–255 would spill into the neighbouring channel.
		 */
		int getArgb() {
			return (this.alpha << 24) +
					(this.red   << 16) +
					(this.green <<  8) +
					(this.blue);
		}

		/**
		 * Channel values as fractions from 0 to 1.
		 */
		double getAlpha() {
			return this.alpha / 255.0;
		}
		double getRed() {
			return this.red / 255.0;
		}
		double getGreen() {
			return this.green / 255.0;
		}
		double getBlue() {
			return this.blue / 255.0;
		}
	}

	public abstract void setBlurMode(T canvas, boolean blur);
	public abstract void drawText (T canvas, String txt, float leftChars, float top, TextStyle style);
	public abstract void drawText (T canvas, String txt, float leftChars, float top, TextStyle style, float textSize);
	public abstract void drawBackgroundImage (T canvas, String imgPath);
	public abstract float measureText(String txt, TextStyle style);
	public abstract float getFloatWidth();
	public abstract float getFloatHeight();
	public abstract boolean isInEditMode();

	/**
	 * A null storage falls back to the same image as IMA; FSE and any unknown type get the FSE
	 * image.
	 */
	public default String getCardImageName(SecureStorage storage) {
		if (storage != null) {
			if ("IMA".equals(storage.getType())) {
				return "carte_immat_spme";
			} else if ("ABE".equals(storage.getType())) {
				return "acces_beneficiaire_spme";
			} else {
				return "carte_fse_spme";
			}
		} else {
			return "carte_immat_spme";
		}
	}

	/**
	 * In edit mode only the background is drawn, and a null card draws nothing; otherwise the
	 * card's storage must be non-null, since its type and fields are read directly.
	 */
	public default void draw (T canvas, Card card) {
		
		if (isInEditMode()) {
			drawBackgroundImage(canvas, getCardImageName(null));
			return;
		}
		
		if (card == null) {
			return;
		}
		boolean valid = CardManager.isValid(card);
		SecureStorage store = card.getPersistance();

		drawBackgroundImage(canvas, getCardImageName(store));
		// Blur is turned on for invalid cards before the fields are drawn, and turned off before
		// the watermark so the watermark stays sharp.
		setBlurMode(canvas, !valid);


		// Row pitch: e.g. height 700 gives delta 50, so the matricule row sits at 700 × 0.23 + 50
		// = 211.
		float delta = getFloatHeight() / 14;

		boolean isIMA = "IMA".equals(store.getType());
		boolean isABE = "ABE".equals(store.getType());
		boolean isFSE = "FSE".equals(store.getType());

		String matricule = store.getMatricule();
		// Numbers strictly between 400000 and 500000 lose that offset, e.g. 412345 is shown as
		// 12345. Digit strings beyond the int range make parseInt throw.
		if (matricule.matches("\\d+")) {
			int mat = Integer.parseInt(matricule);
			if (mat > 400000 && mat < 500000) {
				matricule = Integer.toString(mat - 400000);
			}
		}

		// Matricule
		drawText(canvas, "MATRICULE", getFloatWidth() * LEFT_LABELS, getFloatHeight() * TOP_MARGIN + delta, TextStyle.BLACK_BOLD);
		drawText(canvas, " : ", getFloatWidth() * LEFT_SEMICOLON, getFloatHeight() * TOP_MARGIN + delta, TextStyle.BLACK_BOLD);
		drawText(canvas, matricule, getFloatWidth() * LEFT_DATA, getFloatHeight() * TOP_MARGIN + delta, TextStyle.BLACK_BOLD);

		// ABE cards show the red notice on row 3 instead of the FSE code on row 2.
		if (isABE) {
			drawText(canvas,"Pas d'accès FSE", getFloatWidth() * LEFT_LABELS, getFloatHeight() * TOP_MARGIN + (3 * delta), TextStyle.RED_BOLD);
		} else {

			drawText(canvas, "Code FSE", getFloatWidth() * LEFT_LABELS, getFloatHeight() * TOP_MARGIN + (2 * delta), TextStyle.BLACK_NORMAL);
			drawText(canvas, " : ", getFloatWidth() * LEFT_SEMICOLON, getFloatHeight() * TOP_MARGIN + (2 * delta), TextStyle.BLACK_NORMAL);
			drawText(canvas, store.getCodeFSE(), getFloatWidth() * LEFT_DATA, getFloatHeight() * TOP_MARGIN + (2 * delta), TextStyle.BLACK_NORMAL);
		}

		// Date de naissance
		if (!isFSE) {
			// Row 2 is free on ABE cards, which have no FSE code, while IMA cards already use it
			// for the code, so their birth date moves to row 3.
			int line = 2;
			if (isIMA) {
				line = 3;
			}
			drawText(canvas, "Né(e) le", getFloatWidth() * LEFT_LABELS, getFloatHeight() * TOP_MARGIN + (line * delta), TextStyle.BLACK_NORMAL);
			drawText(canvas, " : ", getFloatWidth() * LEFT_SEMICOLON, getFloatHeight() * TOP_MARGIN + (line * delta), TextStyle.BLACK_NORMAL);
			drawText(canvas, store.getDateNaissance(), getFloatWidth() * LEFT_DATA, getFloatHeight() * TOP_MARGIN + (line * delta), TextStyle.BLACK_NORMAL);
		}

		// Année
		if (!isABE) {
			// A year of "0" is drawn as blank.
			drawText(canvas, "0".equals(store.getAnnee())?"":store.getAnnee(), getFloatWidth() * LEFT_MARGIN, getFloatHeight() * TOP_MARGIN + (2 * delta), TextStyle.BLACK_BOLD);
		}

		// Each newline-separated entry is a beneficiary as "name|birth date".
		String[] benefs = (store.getBenefsFSE() != null) ? store.getBenefsFSE().split("\\n") : EMPTY_BENEFS;

		// Si une attestation a plus de 5 benef, on réduit les interlignes dans la car FSE
		float width = (benefs.length > 5) ? 4 : 5;
		float quality = (benefs.length > 5) ? 3 : 3.5f;
		if (!isFSE) {

			// Nom
			float lastLineLength = measureText(store.getNom(), TextStyle.BLACK_BOLD);
			String lastLine = store.getNom();
			// Each pass drops two characters and adds an ellipsis, so after the first pass the
			// name loses one real character per pass, e.g. "abcdef" becomes "abcd…" then "abc…";
			// starting at LEFT_NAME (0.24), a width under 0.74 keeps it inside the card.
			while (lastLineLength >= getFloatWidth() * 0.740000005364418) {
				lastLine = lastLine.substring(0, lastLine.length() -2) + "…";
				lastLineLength = measureText(lastLine, TextStyle.BLACK_BOLD);
			}

			drawText(canvas, lastLine, getFloatWidth() * LEFT_NAME, getFloatHeight() * TOP_MARGIN + 4.5f * delta, TextStyle.BLACK_BOLD);
		}
		else {
			drawText(canvas, "Bénéficiaire FSE", getFloatWidth() * LEFT_NAME, getFloatHeight() * TOP_MARGIN + quality * delta, TextStyle.BLACK_BOLD);
			drawText(canvas, "Né(e) le", getFloatWidth() * LEFT_DATA, getFloatHeight() * TOP_MARGIN + quality * delta, TextStyle.BLACK_BOLD);
		}

		if (isIMA) {
			// Taux de prise en charge
			drawText(canvas, "Taux", getFloatWidth() * LEFT_MARGIN, getFloatHeight() * TOP_MARGIN + (4.5f * delta), TextStyle.BLACK_NORMAL);
			drawText(canvas, store.getTaux(), getFloatWidth() * LEFT_MARGIN, getFloatHeight() * TOP_MARGIN + (5.5f * delta), TextStyle.BLACK_BOLD);
		}

		if (isFSE) {

			// Au-delà de 6 bénéficiaires, les lignes sont resserrées
			float lineHeight = delta;
			if (benefs.length > 6) {
				// Example: 8 beneficiaries with delta 50 gives rows 37.5 apart; lineHeight is also
				// passed as the text size, so the font shrinks with the spacing.
				lineHeight = (6 * delta) / benefs.length;
			}

			float top = getFloatHeight() * TOP_MARGIN + (width * delta);
			for (String benef : benefs) {
				String[] values = benef.split("\\|");
				float stringLength = measureText(values[0], TextStyle.BLACK_NORMAL);
				// Starting at LEFT_NAME (0.24), a name narrower than half the width ends before
				// 0.74, short of the birth-date column at LEFT_DATA (about 0.76).
				while (stringLength >= getFloatWidth() * 0.4999999213218689) {
					values[0] = values[0].substring(0, values[0].length() -2) + "…";
					stringLength = measureText(values[0], TextStyle.BLACK_NORMAL);
				}

				drawText(canvas, values[0], getFloatWidth() * LEFT_NAME, top, TextStyle.BLACK_NORMAL, lineHeight);
				// The birth date is drawn only when the entry contains a "|".
				if (values.length > 1) {
					drawText(canvas, values[1], getFloatWidth() * LEFT_DATA, top, TextStyle.BLACK_NORMAL, lineHeight);
				}

				top += lineHeight;
			}
		} else {
			// Adresse
			float topAdr = getFloatHeight() * TOP_MARGIN + 6 * delta;
			if (store.getAdresse()!= null) {
				String[] adr = store.getAdresse().split("\\n");
				for (String a : adr) {
					drawText(canvas, a, getFloatWidth() * LEFT_NAME, topAdr, TextStyle.BLACK_NORMAL);
					topAdr += delta;
				}
			}
		}

		setBlurMode(canvas, false);
		if (!valid) {

			drawText(canvas, MainApplication.getLabel("invalidCard"), getFloatWidth() / 2,
					getFloatHeight() /  2, TextStyle.WATERMARK_BIG);

			// Each line of the invalid-card text gets its own row below the main watermark, which
			// is drawn at the middle of the card.
			String[] texts = MainApplication.getLabel("invalidCardInfo").split("\n");

			float yText = getFloatHeight() / 2 + delta;
			for (String text : texts) {
				drawText(canvas, text, getFloatWidth() / 2, yText, TextStyle.WATERMARK_SMALL);
				yText += delta;
			}
		}

		if (store.getLastUpdate() != null) {
			// The last-update line sits 0.7 row above the bottom edge, starting at half the width.
			drawText(canvas, MainApplication.getLabel("lastUpdate") + " " + store.getLastUpdate(), getFloatWidth() * LEFT_REFRESH,
					getFloatHeight() - 0.7f * delta, TextStyle.BLACK_SMALL);
		}
	}

}
