package com.mediatek.wifip2pwizardy;

parcelable WifiP2PDevice;
