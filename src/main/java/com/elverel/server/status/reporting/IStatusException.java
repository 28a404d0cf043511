package com.elverel.server.status.reporting;

/**
 * Implemented by the library's callers on their own exceptions to expose the status they carry.
 */
public interface IStatusException {
    /**
     * The error source of this status is what ignoredTableauExceptionSources is matched against.
     */
    ServerStatusInfo getServerStatusInfo();
}
