/*
 * Static zip helper whose zipFiles takes a list of files and returns nothing.
 */
package ca.evvavia.android.cilibs.util.zip;

import java.io.File;
import java.util.List;

public class ZipUtils {
    public static void zipFiles(List<File> filesToZip) {
    }
}
