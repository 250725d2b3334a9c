/*
 * Declares what the watch backends have in common, plus the one Watch list they all rewrite and
 * read directly.
 */
package app.eldatro.teswear.Watch;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public interface WatchManager
{
    /**
     * Interface fields are implicitly public static final, so one list is shared by every manager
     * and by the connection manager.
     */
    List<Watch> watches = new ArrayList<>();

    boolean isInstalled(Context context);

    void openAppStore(Context context);

    WatchType getWatchType();

    enum WatchType { Amazfit, WearOS }

    class Watch
    {
        public String name;
        public boolean appFound = false;
        public boolean watchAppIsAlive = false;
        public boolean watchAppDeadByBack = false;

        boolean isEqualTo(Watch other)
        {
            // Compares all four fields; name must be non-null here.
            return name.equals(other.name) &&
                   appFound == other.appFound &&
                   watchAppIsAlive == other.watchAppIsAlive &&
                   watchAppDeadByBack == other.watchAppDeadByBack;
        }
    }
}
