package com.mapsaurus.paneslayout;

public interface FragmentLauncher {
}
