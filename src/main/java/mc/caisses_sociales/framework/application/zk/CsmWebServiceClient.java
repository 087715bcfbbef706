/*
 * Posts view-model commands to a server over HTTP and rebuilds the reply with XStream.
 * setPackageUrl registers one client per Java package in a static pool, and each call looks up its
 * client by the exact package of the caller's class. The client sends bindings and parameters as
 * encoded form fields, then applies the returned model, error and change list to the caller. Each
 * client keeps the session timeout and the start time of its last call, which isSessionEnded
 * compares with the clock. Cookies persist between calls through the process-wide CookieManager
 * installed on the first request.
 */
package mc.caisses_sociales.framework.application.zk;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.Base64Encoder;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Cette classe permet d'interroger un servlet ZK.
 *
 */
public class CsmWebServiceClient {

	private static final Map<String, Object> NULL_PARAM = new HashMap<>();
	/**
	 * Keyed by exact package name: a view model in a subpackage finds nothing unless that
	 * subpackage is registered too.
	 */
	private static final Map<String, CsmWebServiceClient> POOL = new HashMap<>();
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public static void resetCookieProperties() {
		CookieHandler handler = CookieHandler.getDefault();
		if (handler instanceof CookieManager) {
			((CookieManager) handler).getCookieStore().removeAll();
		}
	}

	/**
	 * A appeler avant le premier call.
	 */
	public static void setPackageUrl(String packageName, String url) {
		CsmWebServiceClient instance = new CsmWebServiceClient(url);
		instance.xstream.allowTypesByWildcard(new String[] { packageName + ".**" });
		POOL.put(packageName, instance);
	}

	public static void call(CsmViewModel caller, String command, Map<String, Object> bindings,
			Map<String, Object> commandParams, Map<String, String> requestParams) throws Exception {
		CsmWebServiceClient instance = getInstance(caller);
		if (instance == null) {
			return;
		}
		instance.execute(caller, command, bindings, commandParams, requestParams);
	}

	/**
	 * A null caller yields null, which the public methods turn into a no-op, a 0 timeout or an
	 * ended session; an unregistered package throws instead.
	 */
	private static CsmWebServiceClient getInstance(CsmViewModel caller) {
		if (caller == null) {
			return null;
		}
		String packageName = caller.getClass().getPackage().getName();
		CsmWebServiceClient instance = POOL.get(packageName);
		if (instance == null) {
			throw new RuntimeException("URL d'application web non spécifiée pour le package " + packageName);
		}
		return instance;
	}

	private String server;
	private XStream xstream;
	private long lastExecutionTimestamp;
	private int sessionTimeout;

	private CsmWebServiceClient(String server) {
		this.server = server;
		xstream = new XStream() {
			@SuppressWarnings("rawtypes")
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				// Reply elements resolved against Object that match no class are skipped rather
				// than failing the whole parse.
				return new MapperWrapper(next) {
					@Override
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
						try {
							if (definedIn == Object.class && realClass(fieldName) == null) {
								return false;
							} else {
								return true;
							}
						} catch (final CannotResolveClassException ex) {
							return false; // No matching field, skip the element.
						}
					}

					/**
					 * Retire le suffixe "$$EnhancerByCGLIB$$" pour retrouver la classe d'origine
					 */
					@Override
					public Class realClass(String elementName) {
						// For "a.B$$EnhancerByCGLIB$$1f" the lookup uses "a.B"; if that lookup
						// fails, the full name is tried below.
						int enhanced = elementName.indexOf("$$EnhancerByCGLIB$$");
						if (enhanced > 0) {
							try {
								return super.realClass(elementName.substring(0, enhanced));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						return super.realClass(elementName);
					}
				};
			}
		};

		// Limite les types reconstitués aux types standards et à ceux de l'application
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "mc.caisses_sociales.**" });

		// Permet de sérialiser correctement les LinkedHashMap
		xstream.alias("linked-hash-map", LinkedHashMap.class);
	}

	private void execute(CsmViewModel caller, String command, Map<String, Object> bindings,
			Map<String, Object> commandParams, Map<String, String> requestParams) throws Exception {

		long t0 = System.currentTimeMillis();

		// Installs a cookie store once so that cookies set by the server are sent back on later
		// requests; resetCookieProperties empties this same store.
		if (CookieHandler.getDefault() == null || !(CookieHandler.getDefault() instanceof CookieManager)) {
			CookieHandler.setDefault(new CookieManager());
		}

		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> {
			// Accepte les hôtes du domaine interne
			if (hostname.endsWith(".intranet.example")) {
				return true;
			} else {
				return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
			}
		});

		// Ouvre une connexion
		HttpURLConnection connexion = (HttpURLConnection) new URL(server + "/ws/" + caller.getClass().getName() + "-"
				+ caller.hashCode() + "/" + command).openConnection();

		// The path built above is server, "/ws/", class name, "-", hashCode, "/", command, for
		// example .../ws/a.b.C-42/save, so instances of one class get distinct paths.
		connexion.setRequestMethod("POST");
		connexion.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
		connexion.setDoOutput(true);

		// Envoie la requête
		OutputStream out = connexion.getOutputStream();
		StringBuilder data = new StringBuilder();
		// bindings is always sent, as an empty map when null; the other two fields are left out
		// when null.
		data.append("bindings=").append(encode(bindings == null ? NULL_PARAM : bindings));
		if (commandParams != null) {
			data.append("&commandParams=").append(encode(commandParams));
		}
		if (requestParams != null) {
			data.append("&requestParams=").append(encode(requestParams));
		}
		out.write(data.toString().getBytes());

		// Ouvre un flux de réception
		InputStream in = connexion.getInputStream();

		// Traitement de la réponse reçue
		ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
		streamCopy(in, responseStream);
		in.close();
		connexion.disconnect();
		// The whole reply is buffered and decoded as UTF-8 before parsing, so it can still be
		// printed if parsing fails.
		String result = responseStream.toString("UTF-8");

		// Reconstitue le view-model
		CsmWebServiceResult serviceResult;
		try {
			serviceResult = (CsmWebServiceResult) xstream.fromXML(result);
		} catch (Exception e) {
			System.err.println("La réponse reçue a généré une exception ! Contenu de la réponse :\n" + result);
			throw e;
		}
		// Timeout and timestamp are stored before the error check, so a reply carrying an error
		// still counts as session activity; t0 is taken before the request was sent.
		sessionTimeout = serviceResult.getSessionTimeout();
		lastExecutionTimestamp = t0;

		if (serviceResult.getError() != null) {
			throw new Exception(serviceResult.getError());
		}

		// The model is updated before the notifications so that notifyChanged handlers read the
		// new values.
		caller.setProperties(serviceResult.getViewModel());

		if (serviceResult.getNotifyChange() != null) {
			for (String property : serviceResult.getNotifyChange()) {
				caller.notifyChanged(property);
			}
		}
	}

	/**
	 * Every parameter map follows the same steps: XStream XML bytes, then Base64 text, then form
	 * URL encoding in UTF-8.
	 */
	private String encode(Map<?, ?> source) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		xstream.toXML(source, baos);
		return URLEncoder.encode(new Base64Encoder().encode(baos.toByteArray()), "UTF-8");
	}

	public static int getSessionTimeout(CsmViewModel caller) {
		CsmWebServiceClient instance = getInstance(caller);
		if (instance == null) {
			return 0;
		}
		return instance.sessionTimeout;
	}

	/**
	 * Retourne true si le temps écoulé depuis la dernière transaction de la session
	 * est supérieur au délai de timeout. Le délai de l'appel au service du
	 * serveur n'est pas significatif dans ce cadre.
	 */
	public static boolean isSessionEnded(CsmViewModel caller) {
		// Before any call, timestamp and timeout are both 0, so the session reads as ended; with a
		// 1800 s timeout, 1,800,001 ms since the last call's start gives true.
		CsmWebServiceClient instance = getInstance(caller);
		if (instance == null) {
			return true;
		}
		long elapsedTime = System.currentTimeMillis() - instance.lastExecutionTimestamp;
		return elapsedTime > instance.sessionTimeout * 1000;
	}

	/**
	 * Copies in 4096-byte chunks until end of stream; neither stream is closed here.
	 */
	public static void streamCopy(InputStream in, OutputStream out) throws Exception {
		int len;
		byte[] buffer = new byte[4096];
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

}
