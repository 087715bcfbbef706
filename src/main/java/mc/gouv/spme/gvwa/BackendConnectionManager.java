package mc.gouv.spme.gvwa;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.caisses_sociales.IDWA.TServAbo.application.Application;
import mc.caisses_sociales.IDWA.TServAbo.application.IdentViewModel;
import mc.caisses_sociales.IDWA.TServAbo.application.MainViewModel;
import mc.caisses_sociales.IDWA.TServAbo.application.NotificationViewModel;
import mc.caisses_sociales.IDWA.TServAbo.application.ProfilViewModel;
import mc.caisses_sociales.framework.application.zk.CsmWebServiceClient;
import mc.caisses_sociales.framework.application.zk.MultiLineMessage;
import mc.caisses_sociales.framework.util.Logger;
import mc.caisses_sociales.metierIDBtsAss.Assure;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Gestionnaire de connexion au backend.
 */
class BackendConnectionManager
{
  /**
   * Resolved once when the class loads. Every URL built here (login, redirect check, portal,
   * images) starts with this value.
   */
  private static final String SERVER_URL=MainApplication.getLabel("secureSite");
  private static final String PORTAL_CONTEXT="/IDWATServAboZk";
  private static final String[] ERROR_CLASSES={"msg-content","msg-content-field"};
  private static final String LOGIN_SITE_ELEMENT_ID="site_container";
  private static final String DEST_URI="/consultation-remboursements-spme/";
  private static final String LOGIN_QUERY="?dest="+DEST_URI;
  private static final String LOGIN_PATH="/login/public/login.xhtml";
  private static final String VIEWSTATE_PARAMETER="javax.faces.ViewState";
  private static final String LOGIN_PARAMETER="loginForm:login";
  private static final String PASSWORD_PARAMETER="loginForm:motDePasse";
  private static final String OTHER_PARAMETERS="loginForm:loginButton=loginForm:loginButton&loginForm=loginForm&dest="+DEST_URI;
  // Valeur par défaut de la durée de validité d'une session CSM
  static long csmServerSessionTimeout=3_600_000*3; // 3 heures
  private static Logger log;
  private static IdentViewModel idvm=new IdentViewModel();
  private static MainViewModel mvm=new MainViewModel();
  private static ProfilViewModel pvm=new ProfilViewModel();
  private static NotificationViewModel nvm=new NotificationViewModel();
  private static MultiLineMessage messages=new MultiLineMessage();
  private static boolean connected=false;
  // L'utilisateur doit-il s'identifier ?
  static boolean mustIdentify=false;

  /**
   * Initialisation du "layer".
   *
   * @param log mécanisme pour envoyer des messages à la console
   */
  static void init(Logger log)
  {
    // Until this is called, log stays null and every log call below is skipped.
    BackendConnectionManager.log=log;
  }

  /**
   * Réinitialisation de la session.
   */
  static void resetWebServicesSession()
  {
    // The flag drops first, so nothing reads a connected state while the view models are being
    // replaced.
    connected=false;
    mustIdentify=false;
    CsmWebServiceClient.resetCookieProperties();
    idvm=new IdentViewModel();
    mvm=new MainViewModel();
    pvm=new ProfilViewModel();
    nvm=new NotificationViewModel();
    messages.clear();
    // The view model calls are pointed at the portal again after the cookie reset. The new view
    // models talk to SERVER_URL+PORTAL_CONTEXT.
    CsmWebServiceClient.setPackageUrl("mc.caisses_sociales.IDWA.TServAbo.application",SERVER_URL+PORTAL_CONTEXT);
  }

  /**
   * Indique si l'utilisateur est connecté ou non.
   *
   * @return <code>true</code> si l'utilisateur est connecté,<br><code>false</code> dans
   * le cas contraire
   */
  static boolean isConnected()
  {
    return connected;
  }

  /**
   * Se reconnecter au serveur.
   *
   * @return <code>true</code> si la connexion a réussi,<br><code>false</code> dans le
   * cas contraire
   */
  static boolean reconnect()
  {
    return reconnect(null);
  }

  /**
   * Se reconnecter au serveur.
   *
   * @param parameters éventuels paramètres nécessaires à la création du ViewModel
   *
   * @return <code>true</code> si la connexion a réussi,<br><code>false</code> dans le
   * cas contraire
   */
  static boolean reconnect(Map<String,String> parameters)
  {
    // Fails with no network call when there is no connected card or it is not valid.
    Card card=CardManager.getCardConnect();
    if(card==null)return false;
    if(!CardManager.isValid(card))return false;
    // Retry is allowed, so a missing subscription gets one fresh login before giving up.
    if(connect(card.getPersistance(),parameters,true))
    {
      // The badge comes from mvm, which connect has just initialised.
      NotificationsManager.setNotificationBadge(mvm.notificationBadge);
      return true;
    }
    return false;
  }

  /**
   * Se connecter au service web en récupérant les données nécessaires.
   *
   * @param role données persistées de la carte
   *
   * @return <code>true</code> si la connexion a réussi,<br><code>false</code> dans le
   * cas contraire
   */
  static boolean connect(SecureStorage role)
  {
    return connect(role,null,true);
  }

  /**
   * Se connecter au service web en récupérant les données nécessaires.
   *
   * @param role données persistées de la carte
   * @param parameters éventuels paramètres nécessaires à la création du ViewModel
   * @param retry <code>true</code> s'il est possible de retenter la connexion,<br><code>false</code>
   * dans le cas contraire
   *
   * @return <code>true</code> si la connexion a réussi,<br><code>false</code> dans le
   * cas contraire
   */
  private static boolean connect(SecureStorage role,Map<String,String> parameters,boolean retry)
  {
    // Récupérer les informations à partir des préférences utilisateur
    try
    {
      // If the stored data cannot be read, this returns false and the card is not marked invalid.
      role.read();
    }
    catch(Exception e)
    {
      return false;
    }
    // Mettre à jour la date et l'heure du dernier essai de mise à jour
    role.setLastUpdateAttempt(MainApplication.formatDate(new Date()));
    // Si la connexion au site sécurisé aboutit, appel de la méthode init du ViewModel
    if(connect(role.getCode(),role.getPassword(),role.getIdAS()))
    {
      // Appel du service
      try
      {
        // This runs even when connect reused the current session without a login, so mvm is
        // reloaded with the caller's parameters.
        mvm.init(null,parameters);
        // Si pas d'abonnement réessayer la connexion
        if(mvm.abonnementC==null)
          if(retry)
          {
            // The reset replaces idvm, whose assure is then null, so the nested call always does a
            // full login. Retry is false there, so this recursion happens at most once.
            resetWebServicesSession();
            return connect(role,parameters,false);
          }
          else return false;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }
    else
    {
      // Mise à jour de l'invalidation du code
      role.setInvalidate("true");
      // The code is marked invalid even if saving fails. A save failure is only printed and still
      // gives false.
      try
      {
        role.save();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      return false;
    }
    return true;
  }

  /**
   * Indique si une nouvelle connexion est nécessaire pour un acteur social spécifique.
   *
   * @param idAS identifiant de l'acteur social avec lequel la nouvelle connexion est
   * demandée
   *
   * @return <code>true</code> si aucune connexion n'a été effectuée avec cet acteur social
   * ou si sa session est terminée,<br><code>false</code> dans le cas contraire
   */
  private static boolean isNotAlreadyConnectedWith(String idAS)
  {
    // A null idAS, or no insured from an earlier login, always forces a new login. Otherwise a new
    // login is needed only for a different social actor or an ended session.
    return idAS==null||idvm==null||idvm.assure==null
      // Cet utilisateur n'a pas été déjà connecté
      ?
      true
      :
      (
        // Cet acteur social n'a pas été déjà utilisé pour une connexion
        !idAS.equals(Long.toString(idvm.assure.idActeurSocial))
        ||
        // La session de cet acteur social est terminée
        idvm.isSessionEnded()
      )
    ;
  }

  /**
   * Se connecter au service web.
   *
   * @param code Code utilisateur
   * @param password Mot de passe
   * @param idAS Identifiant de l'acteur social
   *
   * @return <code>true</code> si la connexion a réussi,<br><code>false</code> dans le
   * cas contraire
   */
  static boolean connect(String code,String password,String idAS)
  {
    // With the same social actor and a live session, this skips the network and returns the
    // current flag.
    if(isNotAlreadyConnectedWith(idAS))
    {
      if(log!=null)
        log.v("Nouvelle connexion au backend "+SERVER_URL);
      resetWebServicesSession();
      messages.clear();
      try
      {
        // Cookies from the login page GET must be sent back with the POST. An existing
        // CookieManager is kept, so cookies held so far are not dropped.
        if(CookieHandler.getDefault()==null||!(CookieHandler.getDefault() instanceof CookieManager))
          CookieHandler.setDefault(new CookieManager());

        HttpURLConnection connection=(HttpURLConnection)new URL(SERVER_URL+LOGIN_PATH+LOGIN_QUERY).openConnection();
        connection.setRequestMethod("GET");
        // Redirects are read by hand. The connection id comes from the Location header of the POST
        // response.
        connection.setInstanceFollowRedirects(false); // Ne pas suivre les redirections
        InputStream is=connection.getInputStream();
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        CsmWebServiceClient.streamCopy(is,os);
        is.close();
        connection.disconnect();

        // The body is decoded with the platform default charset.
        Document doc=Jsoup.parse(os.toString());
        Elements e=doc.getElementsByAttributeValue("name",VIEWSTATE_PARAMETER);
        String viewState=null;
        if(e!=null)
          // Forcément, un seul élément (contrôle JSF)
          viewState=e.first().attr("value");
        // Without a view state no POST is made. connected is already false from the reset, and no
        // message is added.
        if(viewState==null)return false;


        connection=(HttpURLConnection)new URL(SERVER_URL+LOGIN_PATH).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-type","application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false); // Ne pas suivre les redirections
        OutputStream out=connection.getOutputStream();
        // Code, password and view state are URL-encoded as UTF-8. The fixed parameters are already
        // safe for a form body, so the whole body is ASCII and getBytes() with the default charset
        // is enough.
        out.write((
          LOGIN_PARAMETER+"="+URLEncoder.encode(code,"UTF-8")+"&"
          +PASSWORD_PARAMETER+"="+URLEncoder.encode(password,"UTF-8")+"&"
          +VIEWSTATE_PARAMETER+"="+URLEncoder.encode(viewState,"UTF-8")+"&"
          +OTHER_PARAMETERS
        ).getBytes());

        is=connection.getInputStream();
        os=new ByteArrayOutputStream();
        CsmWebServiceClient.streamCopy(is,os);
        is.close();

        // The id is read from the redirect before disconnect(). A missing or foreign redirect
        // gives null.
        String id=getLoginConnectionId(connection);

        connection.disconnect();

        // No id means the login was refused. Error texts are gathered only when the login page
        // came back, which is recognised by its container element.
        if(id==null)
        {
          doc=Jsoup.parse(os.toString());
          if(doc.getElementById(LOGIN_SITE_ELEMENT_ID)!=null)
          {
            for(String css:ERROR_CLASSES)
              for(Element ee:doc.getElementsByClass(css))
                addError(ee.wholeText());
          }
          connected=false;
        }
        else
        {
          // The connection id from the redirect is passed to the view model along with the device
          // language.
          Map<String,String> parameters=new HashMap<>();
          parameters.put("lang",Locale.getDefault().getLanguage());
          parameters.put("id",id);

          idvm.code=code;
          idvm.password1=password;
          mvm.init(null,parameters);

          // The server value is in seconds. For example, 1800 becomes 1_800_000 ms, replacing the
          // 3 h default of 10_800_000.
          csmServerSessionTimeout=CsmWebServiceClient.getSessionTimeout(mvm)*1000;

          // A login without an insured needs the identify() step. It is flagged and stays
          // disconnected.
          if(mvm.assureC==null)
          {
            mustIdentify=true;
            connected=false;
          }
          else
          {
            idvm.assure=mvm.assureC;
            // Being connected also needs a subscription. An insured without one stays
            // disconnected.
            connected=mvm.abonnementC!=null;
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        connected=false;
      }
    }
    return connected;
  }

  /**
   * Extraction de l'identifiant de connexion de la redirection renvoyée par le serveur.
   *
   * @param connection connexion au serveur
   *
   * @return l'identifiant de connexion, ou <code>null</code> s'il est absent
   *
   * @throws Exception lorsqu'une erreur se produit
   */
  private static String getLoginConnectionId(HttpURLConnection connection) throws Exception
  {
    // Only 301, 302 and 303 are treated as a successful login. Any other status, including 200,
    // gives null.
    if(
      connection.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP
      ||
      connection.getResponseCode()==HttpURLConnection.HTTP_MOVED_PERM
      ||
      connection.getResponseCode()==HttpURLConnection.HTTP_SEE_OTHER
    )
    {
      String newUrl=connection.getHeaderField("Location");
      // A relative Location, or one outside the destination URI, is ignored.
      if(newUrl!=null&&newUrl.startsWith(SERVER_URL+DEST_URI))
      {
        String query=new URL(newUrl).getQuery();
        if(query!=null)
        {
          // For example, "SERVER_URL/consultation-remboursements-spme/?x=1&id=ab=c" gives "ab=c".
          // The limit of 2 keeps '=' inside the value, the first "id" wins, and the value is not
          // URL-decoded.
          for(String p:query.split("&"))
          {
            String[] keyValue=p.split("=",2);
            if(keyValue.length>1)
              if("id".equals(keyValue[0]))
                return keyValue[1];
          }
        }
      }
    }
    return null;
  }

  /**
   * Envoi des informations de connexion au serveur.
   *
   * @param matricule Matricule (1 à 6 chiffres)
   * @param dateNaissance Date de naissance
   * @param password Mot de passe
   *
   * @return <code>true</code> si l'identification a réussi,<br><code>false</code> dans le
   * cas contraire
   */
  static boolean identify(String matricule,String dateNaissance,String password)
  {
    // All input errors are gathered before returning, so the user sees every bad field at once.
    messages.clear();

    idvm.matricule=null;
    // Only 1 to 6 digits are accepted, so the value fits a Long (at most 999999). "000000" passes
    // the pattern but is rejected below as zero.
    if(matricule==null||!matricule.matches("\\d{1,6}"))
      addError(MainApplication.getLabel("erreurMatriculeIncorrect"));
    else
    {
      idvm.matricule=Long.valueOf(matricule);
      if(idvm.matricule==0)
        addError(MainApplication.getLabel("erreurMatriculeIncorrect"));
    }

    idvm.dateNaissance=null;
    try
    {
      idvm.dateNaissance=MainApplication.parseDate(dateNaissance);
    }
    catch(Exception e)
    {
      addError(MainApplication.getLabel("erreurDateNaissanceIncorrecte"));
    }

    idvm.password=null;
    if(password==null||password.isEmpty())
      addError(MainApplication.getLabel("erreurMotDePasseObligatoire"));
    else
      idvm.password=password;

    // The login call is made only when all three fields are valid.
    if(idvm.matricule!=null&&idvm.matricule!=0&&idvm.dateNaissance!=null&&idvm.password!=null)
    {
      try
      {
        // Le login a lieu ici !
        idvm.call("login",null,Collections.singletonMap("lang",Locale.getDefault().getLanguage()));
        messages.addError(idvm.commandMessages);
      }
      catch(Exception e)
      {
        addError(MainApplication.getLabel("erreurTechnique"));
        e.printStackTrace();
      }
    }

    // This is computed even when no call was made. The result then depends on the assure and
    // messages already held by idvm.
    connected=idvm.assure!=null&&idvm.commandMessages.isEmpty();
    return connected;
  }

  /**
   * Identification d'un rattachement familial spécifique via son index.
   *
   * @param index index du rattachement familial
   */
  static void ident(int index)
  {
    messages.clear();
    // The index must be within getLFList(). An out-of-range index is not caught here.
    ident(idvm.resultA.get(index));
    connected=idvm.assure!=null&&idvm.commandMessages.isEmpty();
  }

  /**
   * Identification d'un assuré.
   *
   * @param assure assuré
   */
  private static void ident(Assure assure)
  {
    // Re-identification is skipped when the current insured already has the same family link. In
    // that case messages are not cleared either.
    if(idvm==null||idvm.assure==null||assure==null||!idvm.assure.lienFam.equals(assure.lienFam))
    {
      messages.clear();
      try
      {
        // "ident" must come before "login". Messages from both calls are kept.
        idvm.call("ident",Collections.singletonMap("assure",assure));
        messages.addError(idvm.commandMessages);

        idvm.call("login");
        messages.addError(idvm.commandMessages);
      }
      catch(Exception e)
      {
        addError(MainApplication.getLabel("erreurTechnique"));
        e.printStackTrace();
      }
    }
  }

  /**
   * Indique s'il existe plusieurs rattachements familiaux.
   *
   * @return <code>true</code> s'il y a plusieurs rattachements familiaux,<br><code>false</code>
   * dans le cas contraire
   */
  static boolean isMultiLF()
  {
    return idvm.resultA!=null&&idvm.resultA.size()>1;
  }

  /**
   * Retourne l'ensemble des rattachements familiaux.
   *
   * @return l'ensemble des rattachements familiaux
   */
  static List<Assure> getLFList()
  {
    return idvm.resultA;
  }

  /**
   * Récupérer les données utilisateurs pour utilisation des services web.
   *
   * @param s données persistées de la carte
   *
   * @return <code>true</code> si l'utilisateur a un abonnement,<br><code>false</code>
   * dans le cas contraire
   */
  static boolean loadDataAbonne(SecureStorage s)
  {
    messages.clear();
    try
    {
      // Lorsqu'un rôle est déjà mémorisé dans les données persistées, le resélectionner
      if(s.isDataPresent())
        if(isMultiRole())
          if(!isSameRole(mvm.roleSelectedC,s))
            for(MainViewModel.RolePersonneC role:getRoleList())
              if(isSameRole(role,s))
                setSelectedRole(role);

      if(mvm.abonnementC!=null)
      {
        // The previous profile is disposed before being initialised again.
        if(pvm==null)pvm=new ProfilViewModel();else pvm.dispose();
        pvm.init();
        messages.addError(pvm.commandMessages);
        // The storage is filled only when a subscription exists.
        updateStorage(s);
        return true;
      }
      else
      {
        if(log!=null)
          log.i("Pas d'abonnement !");
        return false;
      }
    }
    catch(Exception e)
    {
      // This also catches a stored matricule that is not numeric, thrown by isSameRole.
      addError(MainApplication.getLabel("erreurTechnique"));
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Indique s'il existe plusieurs rôles personne.
   *
   * @return <code>true</code> s'il y a plusieurs rôles personne,<br><code>false</code>
   * dans le cas contraire
   */
  static boolean isMultiRole()
  {
    // When disconnected, this always reports a single role.
    return connected&&mvm.listRolesC!=null&&mvm.listRolesC.size()>1;
  }

  /**
   * Retourne l'ensemble des rôles personne.
   *
   * @return l'ensemble des rôles personne
   */
  static List<MainViewModel.RolePersonneC> getRoleList()
  {
    return mvm.listRolesC;
  }

  /**
   * Retourne le rôle personne sélectionné.
   *
   * @return le rôle personne sélectionné
   */
  static MainViewModel.RolePersonneC getSelectedRole()
  {
    return mvm.roleSelectedC;
  }

  /**
   * Choisir un rôle pour les services web.
   *
   * @param index index du rôle dans la liste des rôles
   * @param s persistance du rôle
   */
  static void setSelectedRole(int index,SecureStorage s)
  {
    messages.clear();
    // The index must be within getRoleList(). On success pvm is a new, uninitialised profile, so
    // it is initialised just below.
    setSelectedRole(mvm.listRolesC.get(index));
    try
    {
      // Après le choix du rôle, réinitialiser les données du profil
      pvm.init();
      messages.addError(pvm.commandMessages);

      // Après le choix du rôle, mettre à jour les données système !
      updateStorage(s);
    }
    catch(Exception e)
    {
      addError(MainApplication.getLabel("erreurTechnique"));
      e.printStackTrace();
    }
  }

  /**
   * Choisir un rôle pour les services web.
   *
   * @param newRole rôle sélectionné
   *
   * @return le rôle personne sélectionné a été activé ou non
   */
  static boolean setSelectedRole(MainViewModel.RolePersonneC newRole)
  {
    if(newRole==null)return false;
    // Reselecting the same social actor does nothing and returns false.
    if(getSelectedRole()!=null&&getSelectedRole().idActeurSocial==newRole.idActeurSocial)return false;
    try
    {
      // The role is set before "choixRoleC" so the call carries it. It stays set even if the call
      // throws.
      mvm.roleSelectedC=newRole;
      mvm.call("choixRoleC");
      messages.addError(mvm.commandMessages);

      // Après le choix du rôle, rafraîchir les données puis réinitialiser le profil
      mvm.call("refresh");
      messages.addError(mvm.commandMessages);

      // The old profile belongs to the previous role. The caller must init() the new one before
      // reading it.
      pvm.dispose();
      pvm=new ProfilViewModel();

      return true;
    }
    catch(Exception e)
    {
      addError(MainApplication.getLabel("erreurTechnique"));
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Indique si le rôle personne et les données persistées sont les mêmes.
   *
   * @param role rôle personne courant
   * @param s données persistées
   *
   * @return <code>true</code> si le rôle personne et les données persistées sont les mêmes,<br><code>false</code> s'ils
   * sont différents
   */
  private static boolean isSameRole(MainViewModel.RolePersonneC role,SecureStorage s)
  {
    return
      role.positionSociale.equals(s.getPositionSociale())
      &&
      role.matricule==Long.parseLong(s.getMatricule())
      &&
      role.lienFam.equals(s.getLienFam())
    ;
  }

  /**
   * Mise à jour d'un utilisateur dans le gestionnaire de cartes.
   *
   * @param secureStorage utilisateur à mettre à jour
   */
  static void updateStorage(SecureStorage secureStorage)
  {
    // Mettre à jour les informations générales du secureStorage
    secureStorage.setCode(idvm.code);
    secureStorage.setPassword(idvm.password1);

    // assureC must not be null here, or the lines below throw NullPointerException.
    Assure assure=mvm.assureC; // Obligatoire qu'il existe...
    secureStorage.setPositionSociale(assure.positionSociale);
    secureStorage.setMatricule(Long.toString(assure.matricule));
    secureStorage.setLienFam(assure.lienFam);
    secureStorage.setIdAS(Long.toString(assure.idActeurSocial));

    // Role ids are joined with '|', for example 12|34|56.
    StringBuilder sb=new StringBuilder();
    for(MainViewModel.RolePersonneC role:mvm.listRolesC)
    {
      if(sb.length()>0)sb.append('|');
      sb.append(role.idActeurSocial);
    }
    secureStorage.setRoles(sb.toString());

    // Mettre à jour la catégorie de services web associée au secureStorage
    if(!"FSE".equals(secureStorage.getType()))
      if(
        (isAssureOD()&&pvm.clefFse!=null&&!pvm.clefFse.isEmpty()&&pvm.anneeClefFse>0)
        &&
        pvm.assure.beneficiaireFSEMedecin
      )
        secureStorage.setType("IMA"); // Uniquement si OD !
      else
        secureStorage.setType("ABE");
    // Puis suivant la catégorie de services web choisie...
    if("IMA".equals(secureStorage.getType())||"ABE".equals(secureStorage.getType()))
    {
      // Mettre à jour les informations de l'utilisateur
      secureStorage.setNom(assure.qualiteCourte+" "+assure.nomPrenoms);
      StringBuilder adresse=new StringBuilder();
      if(pvm.adresseC!=null)
      {
        if(pvm.adresseC.getAdresse2()!=null)
          adresse.append(pvm.adresseC.getAdresse2());
        if(pvm.adresseC.getAdresse3()!=null&&!pvm.adresseC.getAdresse3().trim().isEmpty())
        {
          if(adresse.length()!=0)adresse.append('\n');
          adresse.append(pvm.adresseC.getAdresse3());
        }
        if(pvm.adresseC.getAdresse4()!=null&&!pvm.adresseC.getAdresse4().trim().isEmpty())
        {
          if(adresse.length()!=0)adresse.append('\n');
          adresse.append(pvm.adresseC.getAdresse4());
        }
        if(pvm.adresseC.getAdresse5()!=null&&!pvm.adresseC.getAdresse5().trim().isEmpty())
        {
          if(adresse.length()!=0)adresse.append('\n');
          adresse.append(pvm.adresseC.getAdresse5());
        }
        if(pvm.adresseC.getAdresse6()!=null&&!pvm.adresseC.getAdresse6().trim().isEmpty())
        {
          if(adresse.length()!=0)adresse.append('\n');
          adresse.append(pvm.adresseC.getAdresse6());
        }
        if(pvm.adresseC.getAdresse7()!=null&&!pvm.adresseC.getAdresse7().trim().isEmpty())
        {
          if(adresse.length()!=0)adresse.append('\n');
          adresse.append(pvm.adresseC.getAdresse7());
        }
      }
      if(adresse.length()==0)adresse.append(' ');
      secureStorage.setAdresse(adresse.toString());
      secureStorage.setDateNaissance(MainApplication.formatDate(assure.dateNaissance));
      secureStorage.setBenefsFSE(" ");
    }
    else if("FSE".equals(secureStorage.getType()))
    {
      // Mettre à jour les informations de l'utilisateur
      secureStorage.setNom(assure.nomPrenoms);
      // Mettre à jour les données bénéficiaires
      StringBuilder sb1=new StringBuilder();
      if(pvm.beneficiairesFSE!=null)
      {
        // One "name|date" line per beneficiary. An unknown family link gives an empty entry.
        for(String bef:pvm.beneficiairesFSE)
          sb1.append(sb1.length()==0?getBenefFSE(bef):("\n"+getBenefFSE(bef)));
      }
      secureStorage.setBenefsFSE(sb1.length()==0?" ":sb1.toString());
      secureStorage.setAdresse(" ");
      secureStorage.setDateNaissance(" ");
    }

    // Mettre à jour les données système
    secureStorage.setTaux(pvm.tauxSpme==null?" ":pvm.tauxSpme);
    // The FSE key and year are stored for every type, and the key is then blanked for "ABE".
    secureStorage.setAnnee(Integer.toString(pvm.anneeClefFse));
    secureStorage.setCodeFSE(pvm.clefFse);
    if("ABE".equals(secureStorage.getType()))
      secureStorage.setCodeFSE(" ");
    secureStorage.setLastUpdateAttempt(MainApplication.formatDate(new Date())); // Mettre à jour la date de la dernière tentative de mise à jour
    secureStorage.setLastUpdate(MainApplication.formatDate(new Date()));
    // This clears the invalid mark set when a login fails.
    secureStorage.setInvalidate("false");
  }

  /**
   * Retourne le lien familial de l'assuré principal du rôle personne sélectionné.
   *
   * @return le lien familial de l'assuré principal du rôle personne sélectionné
   */
  private static String getLienFamAssure()
  {
    return pvm!=null&&pvm.assure!=null?pvm.assure.lienFam:null;
  }

  /**
   * Indique si le rôle personne sélectionné est une veuve FSE.
   *
   * @return <code>true</code> si le rôle personne sélectionné est une veuve FSE,<br><code>false</code>
   * sinon
   */
  private static boolean isVeuveFSE()
  {
    // Widow status (3), the doctor flag and a family link of "00" must all hold.
    return
      pvm!=null
      &&pvm.assure!=null
      &&pvm.assure.situationFamiliale==3 // Veuve
      &&pvm.assure.beneficiaireFSEMedecin // Medecin
      &&"00".equals(pvm.assure.lienFam) // Elle-même
    ;
  }

  /**
   * Indique si le rôle personne sélectionné est OD ou non.
   *
   * @return <code>true</code> si le rôle personne sélectionné est OD,<br><code>false</code>
   * sinon
   */
  private static boolean isAssureOD()
  {
    // OD means a family link of exactly two spaces, or the FSE widow case.
    return "  ".equals(getLienFamAssure())||isVeuveFSE();
  }

  /**
   * Retourne les informations d'un bénéficiaire du rôle personne sélectionné.
   *
   * @param lf lien familial du bénéficiaire
   *
   * @return le nom et la date de naissance du bénéficiaire, ou une chaîne vide s'il est introuvable
   */
  private static String getBenefFSE(String lf)
  {
    // The first member with the matching family link wins, with the name trimmed.
    if(pvm.familyC!=null&&lf!=null)
      for(Assure fse:pvm.familyC)
        if(fse!=null&&lf.equals(fse.lienFam))
          return fse.nomPrenoms.trim()+'|'+MainApplication.formatDate(fse.dateNaissance);
    return "";
  }

  /**
   * Indique si l'assuré a des bénéficiaires.
   *
   * @return <code>true</code> si l'assuré a des bénéficiaires,<br>
   * <code>false</code> sinon
   */
  static boolean hasBenefFSE()
  {
    // True only if some beneficiary has a family link other than the insured's own.
    if(pvm.beneficiairesFSE==null)return false;
    for(String lf:pvm.beneficiairesFSE)
      if(!lf.equals(getLienFamAssure()))
        return true;
    return false;
  }

  /**
   * Recharger les données utilisateurs pour utilisation des services web.
   *
   * @return <code>true</code> si l'utilisateur a un abonnement,<br><code>false</code>
   * dans le cas contraire
   */
  static boolean reload() throws Exception
  {
    // The old model is disposed before init(). A freshly created model needs no disposal.
    if(mvm==null)
      mvm=new MainViewModel();
    else
      mvm.dispose();
    mvm.init();
    return mvm.abonnementC!=null;
  }

  /**
   * Recharger les données utilisateurs pour utilisation des services web.
   *
   * @param parameters paramètres de création du ViewModel
   */
  static void reload(Map<String,String> parameters) throws Exception
  {
    // Unlike reload(), the model is neither disposed nor recreated.
    mvm.init(null,parameters);
  }

  /**
   * Lancement d'une commande pour le profil utilisateur.
   *
   * @param name nom de la commande
   * @param parameters paramètres de la commande
   */
  static void profileCommand(String name,Map<String,Object> parameters) throws Exception
  {
    pvm.call(name,parameters);
  }

  /**
   * Récupération des applications mobiles de tous les rôles personnes.
   *
   * @return les applications mobiles de tous les rôles personnes
   *
   * @throws Exception lorsqu'une erreur se produit
   */
  static Map<String,List<Long>> getMobileApplicationsForAllRoles() throws Exception
  {
    // The map is filled by the server command, so it must run first.
    mvm.call("computeMobileApplicationsForAllRoles");
    return mvm.mobileApplicationsForAllRoles;
  }

  /**
   * Retourne la liste des applications.
   *
   * @return la liste des applications
   */
  static List<Application> getApplications()
  {
    return mvm.applications;
  }

  /**
   * Retourne l'application du menu choisi.
   *
   * @return l'application du menu choisi
   */
  static Application getSelectedApplication()
  {
    // The selected menu takes precedence over the selected application. Either may be null.
    return
      mvm!=null&&mvm.selectedMenu!=null
      ?
      mvm.selectedMenu
      :
      (mvm!=null&&mvm.selectedApplication!=null?mvm.selectedApplication:null)
    ;
  }

  /**
   * Retourne l'url d'une image.
   *
   * @return l'url d'une image
   */
  static String getTeleserviceAppImageURL(String imageName,boolean isApplePlatform)
  {
    // For example, "logo" gives ".../images/logoIOS.png" on Apple platforms and
    // ".../images/logo.png" otherwise.
    return SERVER_URL+PORTAL_CONTEXT+"/images/"+imageName+(isApplePlatform?"IOS.png":".png");
  }

  /**
   * Retourne l'url du portail.
   *
   * @return l'url du portail
   */
  static String getPortalUrl()
  {
    return SERVER_URL+PORTAL_CONTEXT;
  }

  /**
   * Retourne l'url du site.
   *
   * @return l'url du site
   */
  static String getServerUrl()
  {
    return SERVER_URL;
  }

  /**
   * Envoi d'une commande au gestionnaire de notifications.
   *
   * @param commandName nom de la commande
   * @param parameters eventuels paramètres supplémentaires
   */
  static void notificationCommand(String commandName,Map<String,Object> parameters)
  {
    // The command runs only after a successful reconnect, which may log in again. Failures are
    // only printed, and the notification data is then left unchanged.
    if(reconnect())
      try
      {
        nvm.token=NotificationsManager.getNotificationDeviceToken();
        nvm.selectedNotifications=NotificationsManager.getSelectedNotifications();
        nvm.call(commandName,parameters);
        NotificationsManager.setNotificationBadge(nvm.notificationBadge);
        NotificationsManager.setNotifications(nvm.notifications);
        NotificationsManager.setMoreNotificationsToSee(nvm.moreNotificationsToSee);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
  }

  /**
   * Retourne le dernier message.
   *
   * @return le dernier message
   */
  static String getMessage()
  {
    return messages.getMessage();
  }

  /**
   * Ajout d'un message d'erreur.
   *
   * @param message message d'erreur
   */
  static void addError(String message)
  {
    messages.addError(message);
  }
}
