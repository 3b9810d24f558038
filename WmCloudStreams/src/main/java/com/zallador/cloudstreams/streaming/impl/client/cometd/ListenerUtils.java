/*
 * Static checks that classify CometD error messages by their leading status code and message text.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.google.common.base.Strings;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;

import java.util.Objects;

public class ListenerUtils {


    private static final String ERROR_CODE_403 = "403";
    private static final String ERROR_CODE_400 = "400";
    private static final String UNKNOWN_CLIENT_MESSAGE = "unknown client";
    private static final String INVALID_REPLAY_ID_MESSAGE = "Please provide a valid ID";

    /**
     * True only when the message starts with "403" and, ignoring case, contains "unknown client";
     * a null exception or null message gives false.
     */
    public static boolean is403UnknownClientError(Exception exception) {
        if (Objects.nonNull(exception) && Objects.nonNull(exception.getLocalizedMessage()) && exception.getLocalizedMessage().startsWith(ERROR_CODE_403)) {
            return exception.getLocalizedMessage().toLowerCase().contains(UNKNOWN_CLIENT_MESSAGE);
        }

        return false;
    }

    /**
     * Returns true if error is 400 Invalid replayId error, else false.
     *
     * @param exception the exception
     */
    public static boolean shouldRecoverInvalidReplayIDError(Exception exception, ClientOptions clientOptions) {

        // The exception must be non-null. All three conditions must hold: the message starts with
        // 400 and contains the invalid-ID text, isConfiguredWithLastReceived returns true, and
        // getUserGivenReplayID is null or empty.
        return is400InvalidReplayIDError(exception.getLocalizedMessage()) &&
                CometdExtensionManager.isConfiguredWithLastReceived(clientOptions) &&
                // custom replay id not set by user
                Strings.isNullOrEmpty(CometdExtensionManager.getUserGivenReplayID(clientOptions));
    }

    private static boolean is400InvalidReplayIDError(String error) {
        if (!Strings.isNullOrEmpty(error) && error.startsWith(ERROR_CODE_400)) {
            return error.contains(INVALID_REPLAY_ID_MESSAGE);
        }

        return false;
    }
}
