/*
 * A player known to the relay; null fields become empty strings.
 */
package dev.sybemex.sync;

public record RelayParticipant(String installId, String playerName) {
    public RelayParticipant {
        installId = installId == null ? "" : installId;
        playerName = playerName == null ? "" : playerName;
    }
}
