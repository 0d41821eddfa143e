/*
 * Prepares a Robolectric test build of the app without the Android Gradle plugin. main reads
 * Maven's lists of main and test AARs, explodes each AAR once into a hashed folder, and copies its
 * jar classes into the matching class folder. It also gathers each main AAR's res folder and, if
 * the AAR has a non-empty R.txt, its package. aapt then compiles all resources into
 * target/resources.ap_ and R sources in a scratch folder. Only changed R files are copied into
 * generated-sources/r, and the properties file that points Robolectric at the manifest, APK,
 * assets and package is written last. Marker files let reruns skip AARs already unpacked.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (maven-antrun) with the JDK's source launcher:
 * unpacks the support-library AARs that Maven resolved (their classes into target/classes;
 * test-only AARs into target/android/test-classes, which surefire adds to the test class path),
 * runs Debian's aapt over the app's and the libraries' resources to make R and
 * target/resources.ap_, and writes Robolectric's test_config.properties.
 *
 * Usage: java tools/PrepareAndroid.java TARGET_DIR FRAMEWORK_RES_APK
 */
public class PrepareAndroid {
    /**
     * The app's own package. It is dropped from the extra packages because aapt already makes R
     * for the manifest's package.
     */
    private static final String PACKAGE = "com.ralsator.sourateyasinraadalkurdi";

    public static void main(String[] args) throws Exception {
        // args[0] is the target folder, and its parent is taken as the project root for src/main.
        // Fewer than two arguments throws ArrayIndexOutOfBoundsException.
        Path target = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        Path base = target.getParent();
        Path work = target.resolve("android");
        List<Path> mainAars = readList(work.resolve("main-aars.txt"));
        List<Path> testAars = readList(work.resolve("test-aars.txt"));
        // An AAR in both lists is unpacked only into main classes.
        testAars.removeAll(mainAars);

        List<String> resDirs = new ArrayList<>();
        // Keeps first-seen order and drops repeats, as when two AARs share a package.
        Set<String> packages = new LinkedHashSet<>();
        for (Path aar : mainAars) {
            Path dir = explode(aar, work.resolve("aar"));
            unpackJars(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only an AAR with a non-empty R.txt needs an R class in its own package.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (Path aar : testAars) {
            unpackJars(explode(aar, work.resolve("aar")), work.resolve("test-classes"));
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path assets = base.resolve("src/main/assets");
        Path scratch = work.resolve("r-scratch");
        // Cleared first, so the scratch folder holds only this run's R files when they are copied.
        deleteTree(scratch);
        Files.createDirectories(scratch);
        Path apk = target.resolve("resources.ap_");
        // -f overwrites outputs, and -m writes R into package folders under -J. --auto-add-overlay
        // lets later -S folders add resources, not only override them. aapt gives the first -S
        // folder precedence, so the app's res wins over every library's.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        packages.remove(PACKAGE);
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt also writes an R class into each listed package. For example, "a.b:c.d" gives
            // a.b.R and c.d.R.
            cmd.add(String.join(":", packages));
        }
        // -I supplies the framework APK for android: references, -J names the R source folder and
        // -F the resource APK.
        cmd.addAll(Arrays.asList("-I", framework, "-J", scratch.toString(), "-F", apk.toString()));
        // inheritIO shows aapt's messages in the Maven log. A non-zero exit stops the build.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        copyChanged(scratch, target.resolve("generated-sources/r"));

        // Robolectric looks for this file at com/android/tools/test_config.properties on the test
        // class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        String properties = "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + (Files.isDirectory(assets) ? "android_merged_assets=" + assets + "\n" : "")
                + "android_custom_package=" + PACKAGE + "\n";
        Files.write(config, properties.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Path> readList(Path file) throws IOException {
        List<Path> paths = new ArrayList<>();
        // trim removes the trailing newline. An empty file gives an empty list, and empty entries
        // between separators are skipped.
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        for (String entry : text.split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) {
                paths.add(Paths.get(entry));
            }
        }
        return paths;
    }

    /** Unzips an AAR once into a folder named by its path's hash (two AARs may share a file name). */
    private static Path explode(Path aar, Path into) throws IOException {
        // The folder is named by the hex of the full path's String.hashCode. .done is created only
        // after the unzip completes, so an interrupted unzip is wiped by deleteTree and redone.
        Path dir = into.resolve(Integer.toHexString(aar.toString().hashCode()));
        if (!Files.exists(dir.resolve(".done"))) {
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir, false);
            Files.createFile(dir.resolve(".done"));
        }
        return dir;
    }

    private static void unpackJars(Path aarDir, Path classes) throws IOException {
        // There is one marker per destination, named by the hash of the class folder's path, so
        // unpacking into classes and into test-classes is tracked apart. Work is skipped only if
        // the destination still exists, so a cleaned target is filled again.
        Path marker = aarDir.resolve(".unpacked-" + Integer.toHexString(classes.toString().hashCode()));
        if (Files.exists(marker) && Files.isDirectory(classes)) {
            return;
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) {
            jars.add(aarDir.resolve("classes.jar"));
        }
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> list = Files.list(libs)) {
                list.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // classesOnly drops META-INF entries, so manifests and signature files from many jars
            // are not copied into one class folder.
            unzip(Files.newInputStream(jar), classes, true);
        }
        Files.deleteIfExists(marker);
        // createFile throws if the file exists, hence the delete just before it.
        Files.createFile(marker);
    }

    private static void unzip(InputStream in, Path into, boolean classesOnly) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || (classesOnly && entry.getName().startsWith("META-INF/"))) {
                    continue;
                }
                // An entry whose normalized path falls outside the destination, for example
                // through "..", is skipped.
                Path out = into.resolve(entry.getName()).normalize();
                if (!out.startsWith(into)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, since the zip stream ends at each entry's
                // boundary.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        String xml = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        // Takes the first package="…" attribute in the raw text rather than parsing the XML.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    /** Copies only the files whose content changed, so javac does not recompile everything. */
    private static void copyChanged(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // The cast turns the stream's iterator into an Iterable, so a plain loop can call
            // methods that throw IOException.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path out = to.resolve(from.relativize(file));
                byte[] data = Files.readAllBytes(file);
                // Compares whole contents byte by byte, so an unchanged file keeps its timestamp.
                if (!Files.exists(out) || !Arrays.equals(data, Files.readAllBytes(out))) {
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their parents, for example a/b before a. Each
            // folder is then empty when it is deleted.
            for (Path p : (Iterable<Path>) files.sorted((a, b) -> b.compareTo(a))::iterator) {
                Files.delete(p);
            }
        }
    }
}
