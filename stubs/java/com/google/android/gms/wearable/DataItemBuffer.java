// Stand-in for Play Services Wearable's DataItemBuffer.
package com.google.android.gms.wearable;

import java.util.ArrayList;

public class DataItemBuffer extends ArrayList<DataItem> {
    public void release() {
        clear();
    }
}
