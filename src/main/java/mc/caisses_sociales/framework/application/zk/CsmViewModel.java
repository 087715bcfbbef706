/*
 * Client-side base for view models whose commands run on a remote server. call snapshots the
 * public @Binding fields and, like init and dispose, passes through doCall to CsmWebServiceClient.
 * The client posts them, copies the returned model's public data fields back through
 * setProperties, then fires notifyChanged for each property it lists. A lock on the instance keeps
 * the snapshot and the copy-back from interleaving.
 */
package mc.caisses_sociales.framework.application.zk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CsmViewModel {

    /**
     * Cette variable transient rend cet attribut non synchronisé.
     */
    private transient boolean disposable = false;

    public HashMap<String, List<String>> commandMessages;

    public void init() throws Exception {
        doCall("@init", null, null, null);
    }

    public void init(final Map<String, Object> commandParams, final Map<String, String> requestParams) throws Exception {
        doCall("@init", null, commandParams, requestParams);
    }

    public void dispose() throws Exception {
        if (!disposable) {
            return;
        }
        doCall("@dispose", null, null, null);
    }

    public void call(String command) throws Exception {
        call(command, null, null);
    }

    public void call(String command, Map<String, Object> commandParams) throws Exception {
        call(command, commandParams, null);
    }

    public void call(String command, Map<String, Object> commandParams, Map<String, String> requestParams)
            throws Exception {

        // Copie le contenu des champs "Binding" pour pouvoir les transmettre au
        // serveur
        Map<String, Object> bindings = new HashMap<>();
        // Same lock as setProperties, so a response being copied in never yields a half-updated
        // snapshot; getFields also returns inherited public fields.
        synchronized (this) {
            for (Field field : this.getClass().getFields()) {
                if (field.isAnnotationPresent(Binding.class)) {
                    bindings.put(field.getName(), field.get(this));
                }
            }
        }

        doCall(command, bindings, commandParams, requestParams);
    }

    protected void doCall(String command, Map<String, Object> bindings, Map<String, Object> commandParams,
            Map<String, String> requestParams) throws Exception {

        CsmWebServiceClient.call(this, command, bindings, commandParams, requestParams);

        // Indique si l'objet est disposable
        disposable = !"@dispose".equals(command);
    }

    void setProperties(CsmViewModel model) {
        if (model == null) {
            return;
        }
        synchronized (this) {
            for (Field field : this.getClass().getFields()) {
                try {
                    if (isDataField(field)) {
                        field.set(this, field.get(model));
                    }
                } catch (Exception e) {
                    // Bien que cela soit inatendu, ne doit pas être bloquant
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isDataField(Field field) {
        return !Modifier.isTransient(field.getModifiers()) && !"serialVersionUID".equals(field.getName());
    }

    /**
     * Retourne true si la session sur le serveur est terminée
     */
    public boolean isSessionEnded() {
        return CsmWebServiceClient.isSessionEnded(this);
    }

    /**
     * Empty hook, called by the client once per property name the server lists, after the new
     * values have been copied in.
     */
    protected void notifyChanged(String property) {
    }

}
