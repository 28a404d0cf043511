package com.elverel.server.status.reporting;

/**
 * Status carried by an {@link IStatusException}: the source of the error.
 */
public class ServerStatusInfo {
    private final Object m_tableauErrorSource;

    /**
     * Stored as given, with no check; a null source stays null.
     */
    public ServerStatusInfo(final Object tableauErrorSource) {
        m_tableauErrorSource = tableauErrorSource;
    }

    public Object getTableauErrorSource() {
        return m_tableauErrorSource;
    }
}
