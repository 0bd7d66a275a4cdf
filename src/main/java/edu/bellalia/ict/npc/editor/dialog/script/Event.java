package edu.bellalia.ict.npc.editor.dialog.script;

import java.util.HashMap;
import java.util.Map;

/**
 * What triggers handle: key-value pairs, such as "event" "lock" "action" "acquired" "id" L. Two
 * events are equal when their pairs are.
 */
public class Event {

    private final Map<String, Object> mValues = new HashMap<String, Object>();

    public Event(Object... inKeyValuePairs) {
        for (int i = 0; i + 1 < inKeyValuePairs.length; i += 2) {
            mValues.put((String) inKeyValuePairs[i], inKeyValuePairs[i + 1]);
        }
    }

    public Object get(String inKey) {
        return mValues.get(inKey);
    }

    @Override
    public boolean equals(Object inObject) {
        return inObject instanceof Event && mValues.equals(((Event) inObject).mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
