package mc.gouv.spme.gvwa;

/**
 * Gestion d'une carte.
 */
public class Card
{
  /**
   * Les données persistées de la carte.
   */
  private SecureStorage persistance;

  /**
   * Message accompagnant une structure Card donnée.
   */
  private String message;

  /**
   * Indique si la structure Card est sélectionnée ou non.
   */
  private boolean checked;

  /**
   * Indique si la structure Card est en cours de rafraichissement ou non.
   */
  private boolean refreshing;

  /**
   * Constructeur avec argument.
   *
   * @param persistance Les données persistées de la carte
   */
  public Card(SecureStorage persistance)
  {
    // The persisted data is fixed for the life of the card, because there is no setter. equals
    // relies on it.
    this.persistance=persistance;
  }

  /**
   * Retourne les données persistées de la carte.
   *
   * @return les données persistées de la carte
   */
  public SecureStorage getPersistance()
  {
    return persistance;
  }

  /**
   * Retourne le message accompagnant la carte.
   *
   * @return le message accompagnant la carte
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * Définir un message accompagnant la carte.
   *
   * @param message message accompagnant la carte
   */
  public void setMessage(String message)
  {
    this.message=message;
  }

  /**
   * Indique si la carte est sélectionnée ou non.
   *
   * @return <code>true</code> si la carte est sélectionnée,
   *         <code>false</code> dans le cas contraire
   */
  boolean isChecked()
  {
    return checked;
  }

  /**
   * Définir si la carte est sélectionnée dans le gestionnaire de
   * cartes ou non.
   *
   * @param checked <code>true</code> si la carte est sélectionnée,
   *                <code>false</code> dans le cas contraire
   */
  void setChecked(boolean checked)
  {
    this.checked=checked;
  }

  /**
   * Indique si la carte est en cours de rafraichissement ou non.
   *
   * @return <code>true</code> si la carte est en cours de rafraichissement,
   *         <code>false</code> dans le cas contraire
   */
  boolean isRefreshing()
  {
    return refreshing;
  }

  /**
   * Permet de définir si la carte est en cours de rafraichissement ou non.
   *
   * @param refreshing <code>true</code> si la carte est en cours de rafraichissement
   *                   ou <code>false</code> dans le cas contraire
   */
  void setRefreshing(boolean refreshing)
  {
    this.refreshing=refreshing;
  }

  /**
   * Teste si un objet donné est égal à la carte.
   *
   * @param object objet à tester
   *
   * @return <code>true</code> si l'objet donné est égal à la carte,<br><code>false</code>
   * dans le cas contraire
   */
  @Override
  public boolean equals(Object object)
  {
    // Two cards are equal when their persisted data are equal. Message, selection and refresh
    // state are ignored.
    if(!(object instanceof Card))return false;
    // The persisted data must not be null, or this comparison throws.
    return persistance.equals(((Card)object).persistance);
  }

  /**
   * Retourne le code de hachage de la carte, égal pour deux cartes égales.
   *
   * @return le code de hachage tiré de la position sociale, du matricule et du lien familial
   */
  @Override
  public int hashCode()
  {
    return (persistance.getPositionSociale()+"|"+persistance.getMatricule()+"|"+persistance.getLienFam()).hashCode();
  }
}
