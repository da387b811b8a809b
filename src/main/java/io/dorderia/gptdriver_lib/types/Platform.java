package io.dorderia.gptdriver_lib.types;

// enum for iOS and Android
public enum Platform {
    /**
     * Renaming a constant can change the platform value sent when a session is created.
     */
    iOS,
    Android
}
