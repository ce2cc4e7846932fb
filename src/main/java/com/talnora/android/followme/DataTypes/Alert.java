package com.talnora.android.followme.DataTypes;

/**
 * An alert shown to the user (a notification of the show); IBeaconAlert is the kind a beacon
 * sets off.
 */
public abstract class Alert extends FMUserData {
}
