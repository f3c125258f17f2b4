/*
 * Provides a per-installation identifier. On first use it writes a random UUID to installation.id
 * inside a daltalix folder under the app's files directory, then reads the file back and caches
 * the text in a static field. Later calls return the cached value without touching disk. If
 * reading or writing fails, the error is logged, null is returned, and the next call tries again.
 */
package daltalix.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Creates and caches an unique installation id, which is stored in a file.
 */
public class InstallationId {
    public static String installationId;

    public static String getInstallationId(Context context) {
        if (installationId == null) {
            File installDir = new File(context.getFilesDir(), "daltalix");
            if (!installDir.exists()) {
                installDir.mkdirs();
            }
            File installFile = new File(installDir, "installation.id");
            try {
                // The file is written only when it is missing, so the same UUID survives restarts;
                // an existing file is read as-is, whatever it contains.
                if (!installFile.exists())
                    writeInstallationFile(installFile);
                installationId = readInstallationFile(installFile);
            } catch (Exception e) {
                Log.d(e + " when reding/writing installationId: " + e.getMessage());
            }
        }
        return installationId;
    }

    public static String readInstallationFile(File installationFile) throws IOException {
        byte[] bytes;
        try (RandomAccessFile f = new RandomAccessFile(installationFile, "r")) {
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        }
        // Decodes with the platform default charset; a file written below holds the 36-character
        // UUID text.
        return new String(bytes);
    }

    public static void writeInstallationFile(File installationFile) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installationFile)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        }
    }
}
