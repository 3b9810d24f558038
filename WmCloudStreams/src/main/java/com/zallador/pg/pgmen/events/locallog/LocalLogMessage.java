/*
 * Carries one local-log entry as a message key and level name that are fixed at construction, plus
 * substitution parameters that can be replaced; toString joins all three into one line for
 * display.
 */
package com.zallador.pg.pgmen.events.locallog;

import java.io.Serializable;

/**
 * A message for the local log: its message key, level and substitution parameters.
 */
public class LocalLogMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final String _messageKey;
    protected final String _level;
    protected String[] _params = new String[0];

    public LocalLogMessage(String inKey, String inLevel) {
        _messageKey = inKey;
        _level = inLevel;
    }

    public String getMessageKey() { return _messageKey; }
    public String getLevel() { return _level; }
    public String[] getSubstitutionParameters() { return _params; }
    /**
     * A null argument becomes an empty array, so the getter then returns an empty array rather
     * than null; a non-null array is kept as given.
     */
    public void setSubstitutionParameters(String[] inParams) { _params = (inParams == null) ? new String[0] : inParams; }

    @Override
    public String toString() { return _level + " " + _messageKey + " " + java.util.Arrays.toString(_params); }
}
