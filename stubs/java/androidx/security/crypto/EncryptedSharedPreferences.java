// Stand-in for androidx.security.crypto.EncryptedSharedPreferences: it holds no cipher, so callers keep their own fallback.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

public final class EncryptedSharedPreferences {
    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private EncryptedSharedPreferences() {}

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme) throws GeneralSecurityException {
        // Always throws, unlike the library, which returns encrypted preferences.
        throw new GeneralSecurityException("No encryption is available in this stand-in");
    }
}
