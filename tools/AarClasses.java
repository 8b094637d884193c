import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven puts no AAR on a class path, and plexus-archiver (maven-dependency-plugin's unpack) has no
 * unarchiver for ".aar". This copies the classes of every AAR in a folder (its classes.jar and any
 * libs/*.jar) into a class folder that javac and surefire already use.
 *
 * <p>Usage: {@code java tools/AarClasses.java AAR_DIR CLASS_DIR [AAR_DIR CLASS_DIR ...]}; a missing
 * AAR_DIR is skipped.
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        if (args.length == 0 || args.length % 2 != 0) {
            System.err.println("usage: AarClasses AAR_DIR CLASS_DIR [AAR_DIR CLASS_DIR ...]");
            System.exit(2);
        }
        for (int i = 0; i < args.length; i += 2) {
            Path aarDir = Paths.get(args[i]);
            Path classDir = Paths.get(args[i + 1]).toAbsolutePath().normalize();
            if (!Files.isDirectory(aarDir)) continue;
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) {
                ds.forEach(aars::add);
            }
            aars.sort(null);
            int classes = 0;
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) {
                                classes += copyClasses(in, classDir);
                            }
                        }
                    }
                }
            }
            System.out.println("[AarClasses] " + aars.size() + " AARs of " + aarDir + ": " + classes
                    + " classes into " + classDir);
        }
    }

    private static int copyClasses(InputStream jar, Path classDir) throws IOException {
        int n = 0;
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path target = classDir.resolve(e.getName()).normalize();
            if (!target.startsWith(classDir)) throw new IOException("bad entry " + e.getName());
            byte[] bytes = zin.readAllBytes();
            // leave an identical file alone, so that javac's stale checks see no change
            if (!Files.isRegularFile(target) || !Arrays.equals(bytes, Files.readAllBytes(target))) {
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            }
            if (e.getName().endsWith(".class")) n++;
        }
        return n;
    }
}
