/*
 * Holds one constant only, so every PlayerType value is STREAM.
 */
package net.mivorio.dev594165.app805135;

/** How the player gets its audio: this app only streams (or plays assets and cached files). */
public enum PlayerType {
    STREAM
}
