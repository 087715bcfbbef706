/*
 * Holds one received notification: an id, a read flag, a reception time and a flat string map
 * whose keys encode field, language and button number. Most getters read that map through
 * getWithLocale, which tries the device language first and then a fallback language, so the map
 * must be filled (via setContent or getContent) before any getter is useful. A null map makes
 * those getters throw NullPointerException.
 */
package mc.caisses_sociales.metierInfoID;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Notification {
	public static final transient String KEY_SEP = "_";
	public static final transient String DEFAULT_LANG_KEY = "langDefault";
	public static final transient String DEFAULT_LANG = "en";
	
	private String id;
	private boolean markedAsRead;
	private Date tsReception;
	private Map<String, String> content = new LinkedHashMap<>();
	
	public static final transient String TITLE_KEY = "titre";
	public static final transient String MESSAGE_KEY = "message";
	public static final transient String BUTTON_KEY = "bouton";
	public static final transient String BUTTON_LABEL_SUBKEY = "name";
	public static final transient String BUTTON_URL_SUBKEY = "url";
	public static final transient String CHANNEL_KEY = "categorie";
	public static final transient String CHANNEL_LABEL_KEY = "categorie_label";
	
	public String getTitle() {
		return getWithLocale(TITLE_KEY);
	}
	
	public String getMessage() {
		return getWithLocale(MESSAGE_KEY);
	}
	
	/**
	 * Builds at most three buttons (idx 1 to 3) and stops at the first index with no label, so a
	 * missing bouton2 hides bouton3. Each button's label is its key in the result, so two buttons
	 * with the same label leave one entry holding the later button's map.
	 */
	public Map<String, Map<String, String>> getActions() {
		Map<String, Map<String, String>> ret = new LinkedHashMap<String, Map<String, String>>(); 
		for (int idx=1; idx<4; idx++) {
			String bKey = Notification.BUTTON_KEY + idx + Notification.KEY_SEP;
			String name = getWithLocale(bKey + Notification.BUTTON_LABEL_SUBKEY);
			if (name == null) {
				break;
			}
			Map<String, String> button = new LinkedHashMap<String, String>();
			String url = getWithLocale(bKey + Notification.BUTTON_URL_SUBKEY);
			if (url != null)
			{
				button.put(Notification.BUTTON_URL_SUBKEY, url);
			}
			
			// Keys under the prefix are copied with the prefix removed, e.g. "bouton1_icon"
			// becomes "icon"; keys whose remainder starts with "name_" or "url_" are skipped
			// because the localized variants were already resolved above.
			for (String key : this.content.keySet()) {
				if (key.startsWith(bKey)) {
					String buttKey = key.substring(bKey.length());
					if (!buttKey.startsWith(Notification.BUTTON_LABEL_SUBKEY + Notification.KEY_SEP) &&
					    !buttKey.startsWith(Notification.BUTTON_URL_SUBKEY    + Notification.KEY_SEP)) {
						button.put(buttKey, this.content.get(key));
					}
				}
			}
			ret.put(name, button);
		}
		return ret;
	}

	/**
	 * The index is zero-based: idx 0 reads the "bouton1_name" label, matching the first entry of
	 * getActions.
	 */
	public String getActionName(int idx) {
		return getWithLocale(BUTTON_KEY+(idx + 1)+Notification.KEY_SEP+Notification.BUTTON_LABEL_SUBKEY);
	}
	
	public String getChannelId() {
		// The channel id is read without a language suffix, unlike the channel label.
		return this.content.get(CHANNEL_KEY);
	}
	
	public String getChannelLabel() {
		return getWithLocale(CHANNEL_LABEL_KEY);
	}

	/**
	 * Example: with device language "fr" and key "titre", it reads "titre_fr", then "titre_" plus
	 * the map's "langDefault" value, or "titre_en" when that entry is absent.
	 */
	private String getWithLocale(String key) {
		String val = this.content.get(key + KEY_SEP + Locale.getDefault().getLanguage());
		if (val == null) {
			val = this.content.get(key + KEY_SEP + getDefaultLocale());
		}
		return val;
	}

	private String getDefaultLocale() {
		String defaultLang = this.content.get(DEFAULT_LANG_KEY);
		return (defaultLang == null) ? Notification.DEFAULT_LANG : defaultLang;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getTsReception() {
		return tsReception;
	}

	public void setTsReception(Date tsReception) {
		this.tsReception = tsReception;
	}

	public boolean isMarkedAsRead() {
		return markedAsRead;
	}

	public void setMarkedAsRead(boolean markedAsRead) {
		this.markedAsRead = markedAsRead;
	}

	public Map<String, String> getContent() {
		return content;
	}

	public void setContent(Map<String, String> content) {
		this.content = content;
	}
	
}
