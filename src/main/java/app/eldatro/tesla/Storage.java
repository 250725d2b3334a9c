/*
 * Persists app settings in a key-value preferences file, preferring an encrypted store and falling
 * back to a plain private file if the encrypted one cannot be built. A single shared instance,
 * created by getInstance from the first context passed, backs every helper here. Account keeps the
 * OAuth tokens, their expiry and the API base URL, and JSONCache keeps JSON objects with optional
 * time-to-live entries. Every write is committed synchronously. Static decrypt opens AES-CBC
 * strings with a built-in key and IV, and Account.getRegion uses it to pull the domain out of an
 * encrypted token's payload.
 */
package app.eldatro.tesla;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Storage {
    /**
     * Both constants are built by decode at class load, so a malformed string here would make
     * class initialisation fail.
     */
    private static final byte[] key = decode("ZDI0NDgxMTVhMzlhZTkyNjlhZGJlZTJkZTFlNTI3ZjBlOWY3MmI4OTU1ZjQzY2NiMmNiM2ZmNzdmOThlMjgwYQ==");
    private static final byte[] iv = decode("YmI2MzM2MTQ4ZTlhNzRiMWE3YWRjYTliNWM5ZDc1YTI=");
    private SharedPreferences sharedPreferences;
    private static Storage instance;

    public Storage(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Any failure while creating the master key or the encrypted file lands in the catch,
            // which opens a plain private file with the same package-name file name instead.
            sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName(),
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context from the
     * first call is the one kept, and later contexts are ignored.
     */
    public static synchronized Storage getInstance(Context context) {
        if (instance == null) {
           instance = new Storage(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // commit writes synchronously and blocks the calling thread, and its success flag is
        // discarded. The same applies to putLong, remove and clear.
        sharedPreferences.edit().putString(key, value).commit();
    }
    public void putLong(String key, Long value) {
        sharedPreferences.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        String value = sharedPreferences.getString(key, null);
        // A stored literal "null" string is treated like a missing entry, so both cases return
        // defaultValue.
        if(value == null || value.equals("null")) {
            return defaultValue;
        }
        return value;
    }
    public Long getLong(String key, Long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void remove(String key) {
        sharedPreferences.edit().remove(key).commit();
    }

    public void clear() {
        sharedPreferences.edit().clear().commit();
    }

    private static byte[] decode(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        String hexString = new String(data, StandardCharsets.UTF_8);
        // The decoded text is read as a hexadecimal number. For "ff01" the value 65281 comes back
        // from toByteArray as 00 ff 01, because the high bit needs a sign byte, and the next line
        // strips that zero to give ff 01. For "7f01" the result is 7f 01 unchanged.
        byte[] bytes = new java.math.BigInteger(hexString, 16).toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /**
     * Returns the decrypted text, or null after printing the stack trace if the input is not
     * Base64, the padding check fails or the cipher cannot be set up. The plaintext bytes are
     * turned into text with the platform default charset.
     */
    public static String decrypt(String encryptedString) {
        try {
            SecretKeySpec secretKey = new javax.crypto.spec.SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] decripted = cipher.doFinal(Base64.getDecoder().decode(encryptedString));
            return new String(decripted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class Account {
        public static final String DEFAULT_REGION = "https://fleet-api.prd.eu.vn.cloud.tesla.com";
        private static final String ACCESS_TOKEN = "access_token";
        private static final String REFRESH_TOKEN = "refresh_token";
        private static final String ACCESS_TOKEN_EXPIRY = "access_token_expiry";
        private static final String REGION = "region";

        public static void setAccessToken(Context context, String accessToken) {
            Storage.getInstance(context).putString(ACCESS_TOKEN, accessToken);
        }

        public static String getAccessToken(Context context) {
            if(Utils.isDemoMode(context))
                return "DEMO";
            else
                return Storage.getInstance(context).getString(ACCESS_TOKEN, null);
        }

        public static void setRefreshToken(Context context, String refreshToken) {
            Storage.getInstance(context).putString(REFRESH_TOKEN, refreshToken);
        }

        public static String getRefreshToken(Context context) {
            return Storage.getInstance(context).getString(REFRESH_TOKEN, null);
        }

        public static long getAccessTokenExpiry(Context context) {
            // When no expiry was saved, the current time is returned, so a missing expiry reads as
            // expiring right now.
            return Storage.getInstance(context).getLong(ACCESS_TOKEN_EXPIRY, System.currentTimeMillis());
        }

        public static void setAccessTokenExpiry(Context context, long accessTokenExpiry) {
            Storage.getInstance(context).putLong(ACCESS_TOKEN_EXPIRY, accessTokenExpiry);
        }

        public static void setRegion(Context context, String region) {
            // Null or empty regions are ignored, which leaves any previously saved region in
            // place.
            if(region != null && !region.isEmpty()) {
                System.out.println("Setting user's region to: " + region);
                Storage.getInstance(context).putString(REGION, region);
            }
        }

        public static String getRegion(Context context) {
            return Storage.getInstance(context).getString(REGION, DEFAULT_REGION);
        }

        /**
         * Only the presence of non-empty access and refresh tokens decides the result. The expiry
         * is read just to be logged, so an expired token still counts as logged in.
         */
        public static boolean isUserLoggedIn(Context context) {
            if(Utils.isDemoMode(context)) {
                // Demo mode is always logged in
                return true;
            }

            final String accessToken = Account.getAccessToken(context);
            final String refreshToken = Account.getRefreshToken(context);
            Long expiry = Account.getAccessTokenExpiry(context);
            String expiryDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expiry));
            System.out.println("Access token expiry: " + expiryDateString);

            return accessToken != null && refreshToken != null && !accessToken.isEmpty() && !refreshToken.isEmpty();
        }

        /**
         * Removes only these four account keys, and cached JSON entries stay.
         */
        public static void clear(Context context) {
            Storage.getInstance(context).remove(ACCESS_TOKEN);
            Storage.getInstance(context).remove(REFRESH_TOKEN);
            Storage.getInstance(context).remove(ACCESS_TOKEN_EXPIRY);
            Storage.getInstance(context).remove(REGION);
        }

        private static String getDomain(String accessToken) {
            // Expects three dot-separated parts like a JWT, and any other count returns null
            // before decoding. The middle part is treated as the payload.
            final List<String> chunks = Arrays.asList(accessToken.split("\\."));
            if (chunks.size() != 3)
                return null;

            String payloadString = chunks.get(1);
            payloadString = payloadString.trim();
            payloadString = padBase64EncodedString(payloadString);

            byte[] decodedBytes;
            try {
                decodedBytes = Base64.getUrlDecoder().decode(payloadString);
            } catch (Exception e) {
                return null;
            }
            String decodedString = new String(decodedBytes);
            try {
                final OAuthPayload payload = OAuthPayload.fromJson(decodedString);
                return payload.getDomain();
            } catch (Exception ignored) {
            }
            return null;
        }
        private static String padBase64EncodedString(String inputStr) {
            // Restores the padding that URL-safe Base64 drops. A length of 10 gives 10 % 4 = 2, so
            // two "=" are appended. A length of 8 gives 4, so nothing is added.
            int paddingCount = 4 - (inputStr.length() % 4);
            if (paddingCount < 4) {
                for (int i = 0; i < paddingCount; i++) {
                    inputStr = inputStr + "=";
                }
            }
            return inputStr;
        }

        /**
         * Chains decrypt, getDomain and an https prefix. A null at any step gives null rather than
         * an exception.
         */
        public static String getRegion(String encryptedAccessToken) {
            if (encryptedAccessToken != null) {
                final String token = Storage.decrypt(encryptedAccessToken);
                if (token != null) {
                    final String domain = getDomain(token);
                    if (domain != null) {
                        return "https://" + domain;
                    }
                }
            }
            return null;
        }
    }

    public static class JSONCache {
        private static final String CACHE_KEY = "JSONCache";
        /**
         * Holds the same text as CACHE_KEY, so expiry entries are stored as prefix + key +
         * "_expiry" and also match the prefix that clear scans for.
         */
        private static final String CACHE_EXPIRY_KEY = "JSONCache";

        public static JSONObject set(Context context, String key, JSONObject value) {
            // value must be non-null because toString is called on it. The same object is returned
            // so callers can store and use it in one expression.
            Storage.getInstance(context).putString(CACHE_KEY + key, value.toString());
            return value;
        }

        public static JSONObject set(Context context, String key, JSONObject value, long expiry) {
            // expiry is a duration in milliseconds that is turned into an absolute time. With
            // expiry 60000 at time T, the stored value is T + 60000. The expiry is committed
            // before the value, in a separate write.
            Storage.getInstance(context).putLong(CACHE_EXPIRY_KEY + key + "_expiry", System.currentTimeMillis() + expiry);
            return set(context, key, value);
        }

        public static JSONObject get(Context context, String key) {
            // Check cache expiry
            long cacheExpiry = Storage.getInstance(context).getLong(CACHE_EXPIRY_KEY + key + "_expiry", 0L);
            // A stored expiry of zero means none was recorded, so entries written by the
            // three-argument set never expire here. An expired entry is deleted, value and expiry
            // together, on read.
            if(cacheExpiry > 0 && System.currentTimeMillis() > cacheExpiry) {
                remove(context, key);
                return null;
            }

            // Check cache
            String value = Storage.getInstance(context).getString(CACHE_KEY + key, null);
            try {
                // Any parse failure returns null instead of throwing.
                return new JSONObject(value);
            } catch (Exception ignored) {
                return null;
            }
        }
        
        public static void remove(Context context, String key) {
            Storage.getInstance(context).remove(CACHE_KEY + key);
            Storage.getInstance(context).remove(CACHE_EXPIRY_KEY + key + "_expiry");
        }

        public static void clear(Context context) {
            // Removes every preference whose key starts with the cache prefix, which covers both
            // the values and their _expiry entries. Account keys don't match, so they survive.
            for (String key : Storage.getInstance(context).sharedPreferences.getAll().keySet()) {
                if (key.startsWith(CACHE_KEY)) {
                    Storage.getInstance(context).remove(key);
                }
            }
        }
    }
}
