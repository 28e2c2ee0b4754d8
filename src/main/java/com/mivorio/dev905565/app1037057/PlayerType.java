package com.mivorio.dev905565.app1037057;

/** How the screens have their tracks played: streamed by AudioService. */
public enum PlayerType {
    /**
     * Sent by ordinal in AudioService's state broadcast, so the order of the constants must stay.
     */
    STREAM
}
