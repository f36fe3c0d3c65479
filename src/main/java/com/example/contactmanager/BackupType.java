/*
 * Lists the three backup kinds and maps each to a display label; passing null to getLabel throws
 * NullPointerException from the switch.
 */
package com.example.contactmanager;

import java.io.Serializable;

public enum BackupType implements Serializable {
    CONTACT,
    SMS,
    APP;

    public static String getLabel(BackupType type) {
        String label;
        switch (type) {
            case CONTACT:
                label = "Contact Backup";
                break;
            case SMS:
                label = "SMS Backup";
                break;
            case APP:
                label = "App";
                break;
            default:
                label = "/";
        }
        return label;
    }
}
