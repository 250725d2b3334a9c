// Stand-in for Play Services Wearable's DataItem: a URI and its data map.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri + " " + dataMap;
    }
}
