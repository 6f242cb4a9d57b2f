package dev.sybemex.sync;

import dev.sybemex.screen.CropMode;
import dev.sybemex.screen.ScreenRegion;

import java.util.List;

/**
 * A screen as the relay describes it to this install. The flags and the activation code depend on
 * who asked: the code is blank for everybody but the owner.
 */
public record RelayScreenDescriptor(
    String screenId,
    String displayName,
    String dimensionId,
    ScreenRegion region,
    CropMode cropMode,
    int displayRotationDegrees,
    double volume,
    boolean spatialAudioEnabled,
    String ownerInstallId,
    String ownerPlayerName,
    boolean globalScreen,
    boolean canView,
    boolean canControl,
    boolean canManage,
    String activationCode,
    List<RelayScreenGrant> grants
) {
    public RelayScreenDescriptor {
        screenId = screenId == null ? "" : screenId;
        displayName = displayName == null ? "" : displayName;
        dimensionId = dimensionId == null ? "" : dimensionId;
        cropMode = cropMode == null ? CropMode.FIT : cropMode;
        ownerInstallId = ownerInstallId == null ? "" : ownerInstallId;
        ownerPlayerName = ownerPlayerName == null ? "" : ownerPlayerName;
        activationCode = activationCode == null ? "" : activationCode;
        grants = grants == null ? List.of() : List.copyOf(grants);
    }

    public boolean ownedBy(String installId) {
        return !ownerInstallId.isEmpty() && ownerInstallId.equals(installId);
    }
}
