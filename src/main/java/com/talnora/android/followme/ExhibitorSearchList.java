package com.talnora.android.followme;

public class ExhibitorSearchList extends android.app.Activity {
}
