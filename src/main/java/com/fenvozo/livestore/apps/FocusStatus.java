package com.fenvozo.livestore.apps;

/** Which part of the live screen holds the focus: first, second or third level. */
public enum FocusStatus {
    first, second, third
}
