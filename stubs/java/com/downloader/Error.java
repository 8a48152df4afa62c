// Stand-in for PRDownloader (com.downloader), which no registry serves here: a connection failure or a non-2xx reply.
package com.downloader;

/**
 * Lacks PRDownloader's isServerError() and isConnectionError(); a null connectionException is the
 * only sign of a server error.
 */
public class Error {
    private final Exception connectionException;
    private final String serverErrorMessage;
    private final int responseCode;

    Error(Exception connectionException, String serverErrorMessage, int responseCode) {
        this.connectionException = connectionException;
        this.serverErrorMessage = serverErrorMessage;
        this.responseCode = responseCode;
    }

    public Exception getConnectionException() {
        return connectionException;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return connectionException != null
                ? "Error{connection: " + connectionException + "}"
                : "Error{server: " + responseCode + " " + serverErrorMessage + "}";
    }
}
