/*
 * Holds only the account name, which DriveFactory passes on to build the drive client.
 */
package org.velnerix.drive;

/**
 * The signed-in account whose drive is used.
 */
public class DriveAccount {
    public final String name;

    public DriveAccount(String name) {
        this.name = name;
    }
}
