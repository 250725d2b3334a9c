// Stand-in for Play Services Wearable's DataEventBuffer.
package com.google.android.gms.wearable;

import java.util.ArrayList;

public class DataEventBuffer extends ArrayList<DataEvent> {
}
