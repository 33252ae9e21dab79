/*
 * Manages the app's download folder inside the public Downloads directory on external storage. A
 * lazily built singleton stores the first caller's Context and, when storage is mounted, readable
 * and writable, creates the folder as it is constructed. Every path here is built from the same
 * downloads root, so files created or listed by these methods live in that one folder.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageHelper {

    private static StorageHelper instance = null;
    private static Context context;

    private StorageHelper() {
        if (isStorageAvailable()) {
            createDirectory("Anime VietSub");
        }
    }

    /**
     * Double-checked locking builds a single instance; con is stored only on the first call and
     * ignored on later ones.
     */
    public static StorageHelper getInstance(Context con) {
        if (instance == null) {
            synchronized (StorageHelper.class) {
                if (instance == null) {
                    context = con;
                    instance = new StorageHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Yields the external storage root followed by /Download/, the base that createDirectory,
     * getAppFolderPath and listAppFiles all build on.
     */
    private static String getDownloadsRoot() {
        return  Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return file.delete();
    }

    public boolean isStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && Environment.getExternalStorageDirectory().canWrite()
                && Environment.getExternalStorageDirectory().canRead();
    }

    public File createDirectory(String directoryName) {
        File file = new File(getDownloadsRoot() + directoryName);
        file.mkdirs();
        return file;
    }

    public File createUniqueFile(String title, String extension) throws IOException {
        // Example: " One Piece: Ep 1.5 " is trimmed, its spaces become underscores, and the
        // characters - + . ^ : , are removed, giving One_Piece_Ep_15.
        title = title.trim().replaceAll(" ", "_");
        title = title.replaceAll("[-+.^:,]","");
        File file = new File(getAppFolderPath() + "/" + title + extension);
        // If that name already exists, a millisecond timestamp is appended before the extension to
        // give a different path.
        if(file.exists()){
            return new File(getAppFolderPath() + "/" + title + "_" + System.currentTimeMillis() +extension);
        }else {
            file.createNewFile();
            return file;
        }
    }

    public String getAppFolderPath() {
        return getDownloadsRoot() + "Anime VietSub/";
    }

    /**
     * File.listFiles returns null when the folder does not exist, so callers must handle null as
     * well as an empty array.
     */
    public File[] listAppFiles() {
        return new File(getDownloadsRoot() + "Anime VietSub").listFiles();
    }

}
