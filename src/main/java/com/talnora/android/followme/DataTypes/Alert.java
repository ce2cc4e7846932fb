package com.talnora.android.followme.DataTypes;

public class Alert extends FMUserData {
}
