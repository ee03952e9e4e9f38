/*
 * Keeps one lazily created SecureRandom shared by the whole process, and an SPI that either reads
 * the kernel device directly or delegates to that shared instance. Every entry point goes through
 * prepare, so the shared instance exists before any use.
 */
package at.privatra.sdk.token;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Random bytes for salts and keys: from /dev/urandom in URANDOM mode, otherwise from the
 * platform's SecureRandom.
 */
final class BCTokenSecurePRNG {
    private static final File URANDOM_FILE = new File("/dev/urandom");
    /**
     * Guards both the one-time set-up and each device read, so reads are serialized across
     * threads.
     */
    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static SecureRandom secureRandom;

    private BCTokenSecurePRNG() {
    }

    /**
     * Sets up the random sources once; later calls do nothing.
     */
    static void prepare() {
        synchronized (LOCK) {
            if (!initialized) {
                secureRandom = new SecureRandom();
                initialized = true;
            }
        }
    }

    /**
     * Both this and apply only call prepare.
     */
    static void ensureInitialized() {
        prepare();
    }

    static void apply() {
        prepare();
    }

    static final class LinuxPRNGSecureRandom extends SecureRandomSpi {
        private final BCRandomMode mode;

        LinuxPRNGSecureRandom(BCRandomMode mode) {
            this.mode = mode;
        }

        @Override
        public void engineSetSeed(byte[] seed) {
            // The seed goes to the shared SecureRandom, which URANDOM-mode reads do not use.
            prepare();
            secureRandom.setSeed(seed);
        }

        @Override
        public void engineNextBytes(byte[] bytes) {
            if (mode == BCRandomMode.URANDOM) {
                synchronized (LOCK) {
                    // Opens the device anew on each call; readFully fails with an IOException if
                    // fewer bytes arrive, and that is rethrown as SecurityException.
                    try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM_FILE))) {
                        in.readFully(bytes);
                        return;
                    } catch (IOException e) {
                        throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
                    }
                }
            }
            prepare();
            secureRandom.nextBytes(bytes);
        }

        @Override
        public byte[] engineGenerateSeed(int size) {
            // A zero size gives an empty array.
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
