import java.io.*;
import java.nio.file.*;
import java.util.Collections;
import java.util.zip.*;

/**
 * Maven puts no AAR on a class path: copies the classes.jar entries of each AAR in args[0] (a class
 * path) into the folder args[1], and each AAR's res/ into args[2]/NAME/res.
 */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    for (String aar : args[0].split(File.pathSeparator)) {
      if (aar.isEmpty()) continue;
      String name = Paths.get(aar).getFileName().toString().replaceFirst("\\.aar$", "");
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry entry : Collections.list(zip.entries())) {
          if (entry.getName().equals("classes.jar")) {
            try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
              for (ZipEntry inner; (inner = jar.getNextEntry()) != null; ) {
                if (!inner.isDirectory() && !inner.getName().equals("META-INF/MANIFEST.MF")) {
                  copy(jar, Paths.get(args[1], inner.getName()));
                }
              }
            }
          } else if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
            try (InputStream input = zip.getInputStream(entry)) {
              copy(input, Paths.get(args[2], name, entry.getName()));
            }
          }
        }
      }
    }
  }

  private static void copy(InputStream input, Path target) throws IOException {
    Files.createDirectories(target.getParent());
    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
  }
}
