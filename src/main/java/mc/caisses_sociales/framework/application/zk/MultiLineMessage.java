/*
 * Accumulates distinct, non-empty error texts in insertion order and joins them into one
 * newline-separated message; the map overload flattens every list of a key-to-messages map shaped
 * like CsmViewModel.commandMessages.
 */
package mc.caisses_sociales.framework.application.zk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiLineMessage {

    private List<String> messages = new ArrayList<String>();

    public MultiLineMessage() {

    }

    public void addError(String errorMessage) {
        if (errorMessage != null && !errorMessage.isEmpty()) {
            // Duplicates are dropped, so adding "a", "b", "a" keeps two entries.
            if (!messages.contains(errorMessage)) {
                messages.add(errorMessage);
            }
        }
    }

    public void addError(Map<String, List<String>> errorMap) {
        if (errorMap != null && !errorMap.isEmpty()) {
            for (String key : errorMap.keySet()) {
                // Keys follow the map's own iteration order, and a null list is skipped.
                List<String> m = errorMap.get(key);
                if (m != null) {
                    for (String s : m) {
                        addError(s);
                    }
                }
            }
        }
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    /**
     * For entries "a" and "b" the result is "a", a newline, then "b", with no trailing newline;
     * with no entries it is empty.
     */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();

        for (String string : messages) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(string);

        }

        return sb.toString();
    }

    public void clear() {
        messages.clear();
    }

}
