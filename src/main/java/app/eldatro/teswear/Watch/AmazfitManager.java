/*
 * Serves the Amazfit companion over a WebSocket server on the phone's loopback address and pushes
 * account and settings data to it as JSON. bindWatch starts the server on a single background
 * thread. The server's onStart callback then sets isBound, and only after that does sendData
 * broadcast anything. Connection callbacks rewrite the shared WatchManager.watches list and
 * broadcast a state update through Settings.wcm, while text messages toggle the alive flag.
 * unbindWatch stops the server, so a later bindWatch builds a new one.
 */
package app.eldatro.teswear.Watch;

import android.content.Context;
import android.util.Log;

import app.eldatro.tesla.Storage;
import app.eldatro.tesla.Utils;
import app.eldatro.teswear.Settings;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class AmazfitManager implements WatchManager
{
    /**
     * A single thread, so queued server starts run one at a time and the null check in each sees
     * the previous run's result.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Set by the server's onStart on the server's own thread and cleared by unbindWatch; volatile
     * so callers on other threads see the change.
     */
    private volatile boolean isBound = false;

    /**
     * Non-null from creation until unbind or a failed start, even before the server is listening;
     * isBound needs both this and the flag.
     */
    private volatile WebSocketServerImpl server = null;

    @Override
    public boolean isInstalled(Context context)
    {
        return Settings.isAppInstalled(context, Settings.AMAZFIT_APP_PACKAGE);
    }

    @Override
    public void openAppStore(Context context)
    {
    }

    @Override
    public WatchType getWatchType()
    {
        return WatchType.Amazfit;
    }

    /***
     * Checks if a watch is bound.
     *
     * @return true if a watch is bound, false otherwise.
     */
    boolean isBound()
    {
        return server != null && isBound;
    }

    /***
     * Binds a watch.
     *
     * @param context The application context.
     */
    void bindWatch(final Context context, boolean activityResultNeeded)
    {
        // While the server exists but onStart has not yet run, isBound is false. A second call
        // therefore gets past here, clears the list again and queues a run that finds server
        // non-null and does nothing.
        if(!isInstalled(context) || isBound())
            return;

        // Empties the shared list and announces it before any client can connect; onOpen fills it
        // again.
        WatchManager.watches.clear();
        Settings.wcm.onStateUpdated(context);

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(server == null)
                    {
                        InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", 8886);
                        server = new WebSocketServerImpl(context, socketAddress);
                        server.setReuseAddr(true);
                        // start returns at once. The server listens on its own thread and calls
                        // onStart when ready, which is when isBound becomes true.
                        server.start();
                    }
                }
                catch(Exception ex)
                {
                    // Dropping the reference lets the next bindWatch try again.
                    server = null;
                }
            }
        });
    }

    /***
     * Unbinds the watch.
     *
     * @param context The application context.
     */
    void unbindWatch(Context context)
    {
        try
        {
            if(server != null)
            {
                server.stop();
                server = null;
            }
            isBound = false;
        }
        catch(Exception ex)
        {
            server = null;
        }
    }

    void sendData(byte[] data)
    {
        // Drops the data when not bound. Once bound, broadcast reaches every open client, and
        // nothing is sent when none is connected.
        if(isBound())
            server.send(data);
    }

    /***
     * Sends data to the watch: the fields WearOsManager.sendToWatch sends, as one JSON object in
     * UTF-8 bytes.
     *
     * @param context The application context.
     * @param reloadVehicles True if the watch should reload the vehicle list.
     */
    void sendToWatch(Context context, boolean reloadVehicles)
    {
        try
        {
            JSONObject json = new JSONObject();
            // A missing token is sent as the string "null", the same marker WearOsManager's
            // parseDataItem turns back into null.
            String accessToken = Storage.Account.getAccessToken(context) == null ? "null" : Storage.Account.getAccessToken(context);
            String refreshToken = Storage.Account.getRefreshToken(context) == null ? "null" : Storage.Account.getRefreshToken(context);
            json.put("tokens", new JSONArray(Arrays.asList(accessToken, refreshToken)));
            json.put("expiryTime", Storage.Account.getAccessTokenExpiry(context));
            json.put("region", Storage.Account.getRegion(context));
            json.put("isPremium", Settings.isPremium(context));
            json.put("refreshOnLaunch", Settings.getRefreshOnLaunch(context));
            json.put("commandConfirmation", Settings.getCommandConfirmation(context));
            json.put("demoMode", Utils.isDemoMode(context));
            json.put("reloadVehicles", reloadVehicles);

            sendData(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex)
        {
            // Any failure while reading settings or building the JSON is logged, and nothing is
            // sent.
            Log.e("eldatro", "Failed to send data to watch: " + ex.getMessage());
        }
    }

    /***
     * Syncs the watch data with the tesla api.
     *
     * @param context The application context.
     * @param reloadVehicles True if the watch should reload the vehicle list.
     */
    void sync(Context context, boolean reloadVehicles)
    {
        // Data sent while the server is still starting is dropped by sendData.
        if (!isInstalled(context)) return;

        if (!isBound()) bindWatch(context, true);
        sendToWatch(context, reloadVehicles);
    }

    public class WebSocketServerImpl extends WebSocketServer
    {
        private final Context mContext;

        public WebSocketServerImpl(Context context, InetSocketAddress address)
        {
            super(address);
            mContext = context;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake)
        {
            // Any client opening replaces the whole list with one entry named Amazfit, so several
            // clients still show as one watch.
            WatchManager.watches.clear();

            WatchManager.Watch watch = new WatchManager.Watch();
            watch.watchAppIsAlive = true;
            watch.name = "Amazfit";
            WatchManager.watches.add(watch);

            Settings.wcm.onStateUpdated(mContext);
            Settings.addUsage(mContext);
            System.out.println(conn + " connected");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote)
        {
            // Clears the list on every close, whichever client closed.
            WatchManager.watches.clear();
            Settings.wcm.onStateUpdated(mContext);
            System.out.println(conn + " disconnected");
        }

        @Override
        public void onMessage(WebSocket conn, String message)
        {
            // Text "alive" or "dead" sets the flag on every listed watch; any other text, or an
            // empty list, changes nothing. No state update is broadcast here.
            for(WatchManager.Watch watch : WatchManager.watches)
            {
                if(message.equals("alive"))
                    watch.watchAppIsAlive = true;
                else if(message.equals("dead"))
                    watch.watchAppIsAlive = false;
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message)
        {
            System.out.println(conn + " : " + message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex)
        {
            ex.printStackTrace();
            // With no connection the server itself failed (e.g. the port is taken) and has stopped,
            // so the next bindWatch starts a new one.
            if(conn == null && server == this)
                server = null;
        }

        @Override
        public void onStart()
        {
            Log.i("eldatro", "Server started at: " + getAddress().getHostString() + ":" + getPort());
            isBound = true;
            // setConnectionLostTimeout takes seconds and 0 turns the check off; the final call
            // leaves a 100-second lost-connection check in place.
            setConnectionLostTimeout(0);
            setConnectionLostTimeout(100);
        }

        public void send(byte[] data)
        {
            broadcast(data);
        }
    }
}
