// Stand-in for androidx.security.crypto.MasterKey: its key lives in the Android Keystore, which this host lacks.
package androidx.security.crypto;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public final class MasterKey {
    public enum KeyScheme { AES256_GCM }

    private MasterKey() {}

    public static final class Builder {
        public Builder(Context context) {}

        /**
         * Ignores the scheme, unlike the library, which builds the key with it.
         */
        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        /** Throws KeyStoreException where no "AndroidKeyStore" provider exists, as on this host. */
        public MasterKey build() throws GeneralSecurityException, IOException {
            KeyStore.getInstance("AndroidKeyStore").load(null);
            return new MasterKey();
        }
    }
}
