/*
 * Unpacks the library archives found under target/aar/compile and target/aar/test and copies their
 * class jars into target/classes or target/test-classes. It compiles the compile-scope resource
 * folders and the app's own resources with aapt2, then links them into target/resources.ap_ using
 * stable ids taken from the committed R.java. It then compiles the R classes generated for the
 * libraries and writes the test configuration file. Unpack folders and library resource zips are
 * cached and reused when already present, while the app's resources, the stable ids, the generated
 * sources and the link output are rebuilt on every run. Each step reads files written by the one
 * before it, so main must keep this order.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Build step run by Maven (process-resources): unpacks the AARs that maven-dependency-plugin copied
 * to target/aar, puts their classes on the class path (target/classes, or target/test-classes for
 * test-scope AARs), compiles and links the resources with Debian's aapt2 so that every resource of
 * the committed R.java keeps its id, compiles the libraries' generated R classes and writes
 * Robolectric's test_config.properties.
 *
 * Usage: java build/LinkResources.java PROJECT_DIR FRAMEWORK_RES_APK
 */
public class LinkResources {
    /**
     * The stable ids are written under this package. It is removed from --extra-packages, and its
     * generated R.java is left out of the extra javac run.
     */
    static final String APP_PACKAGE = "com.zenvefen.cobradorapp";

    public static void main(String[] args) throws Exception {
        // Made absolute so that the paths given to aapt2 and written into the properties file do
        // not depend on the working directory.
        Path base = Path.of(args[0]).toAbsolutePath();
        // Passed to aapt2 link through -I as the framework resource table.
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar-unpacked");
        Path compiled = target.resolve("res-compiled");
        Files.createDirectories(compiled);

        // Compiled resource zips of the compile-scope libraries other than support-compat, in
        // sorted file-name order.
        List<Path> libraryZips = new ArrayList<>();
        // Kept apart so that its zip is passed to the link before every other library. It stays
        // null when no support-compat AAR has resources.
        Path supportCompat = null;
        // Manifest packages of the libraries that have resources, kept in insertion order without
        // duplicates, for --extra-packages.
        Set<String> packages = new LinkedHashSet<>();
        // Both scopes unpack classes, but only the compile scope adds resources to the link, as
        // checked further down.
        for (String scope : new String[]{"compile", "test"}) {
            Path dir = target.resolve("aar").resolve(scope);
            // A scope with no AAR folder is skipped, for example when no test AARs were copied.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            Path classes = target.resolve(scope.equals("test") ? "test-classes" : "classes");
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorted so that the library order, and with it the order of the -R options, is
                // the same on every run.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
            }
            for (Path aar : aars) {
                // The file name without ".aar", for example "lib-1.0.aar" becomes "lib-1.0". It
                // names both the unpack folder and the compiled zip.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = unpacked.resolve(name);
                // An existing unpack folder is reused without checking its contents. Deleting
                // target/aar-unpacked forces a fresh unpack.
                if (!Files.isDirectory(out)) {
                    unzip(aar, out);
                }
                Path jar = out.resolve("classes.jar");
                if (Files.exists(jar)) {
                    // Entries of classes.jar go straight into the scope's class folder and
                    // overwrite files with the same name.
                    unzip(jar, classes);
                }
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        for (Path lib : s.filter(p -> p.toString().endsWith(".jar")).toList()) {
                            unzip(lib, classes);
                        }
                    }
                }
                Path res = out.resolve("res");
                // Resources are compiled only for the compile scope, and only when res holds at
                // least one regular file.
                if (scope.equals("compile") && Files.isDirectory(res) && hasFiles(res)) {
                    Path zip = compiled.resolve(name + ".zip");
                    // The compiled zip is cached, so a stale one stays in use until it is deleted.
                    if (!Files.exists(zip)) {
                        run(List.of("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString()));
                    }
                    if (name.startsWith("support-compat")) {
                        supportCompat = zip;
                    } else {
                        libraryZips.add(zip);
                    }
                    // manifestPackage throws when the library manifest has no package attribute,
                    // which stops the build.
                    packages.add(manifestPackage(out.resolve("AndroidManifest.xml")));
                }
            }
        }

        Path appRes = base.resolve("src/main/res");
        Path appZip = compiled.resolve("app.zip");
        // Unlike the library zips, the app's zip is removed and compiled again on every run, so
        // changes under src/main/res always reach the link.
        Files.deleteIfExists(appZip);
        run(List.of("aapt2", "compile", "--dir", appRes.toString(), "-o", appZip.toString()));

        Path stableIds = target.resolve("stable-ids.txt");
        Files.writeString(stableIds, stableIds(base, appRes));

        Path generated = target.resolve("generated-r");
        // Emptied first so that R files left by an earlier link with other libraries are not
        // compiled below.
        deleteTree(generated);
        Files.createDirectories(generated);
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", frameworkRes,
                "--manifest", manifest.toString(), "--auto-add-overlay", "--no-version-vectors",
                // Debian's aapt2 predates the manifest's <queries> (API 30) and would refuse it
                "--warn-manifest-validation"));
        // The -R order is support-compat, then the other libraries, then the app last. With
        // overlay semantics a later definition of the same resource overrides an earlier one.
        if (supportCompat != null) {
            link.addAll(List.of("-R", supportCompat.toString()));
        }
        for (Path zip : libraryZips) {
            link.addAll(List.of("-R", zip.toString()));
        }
        link.addAll(List.of("-R", appZip.toString(), "--stable-ids", stableIds.toString(),
                "--java", generated.toString()));
        // The app package is the main package of the link, so it must not also appear as an extra
        // package.
        packages.remove(APP_PACKAGE);
        // When no library packages remain, the flag is left out rather than given an empty list.
        if (!packages.isEmpty()) {
            link.addAll(List.of("--extra-packages", String.join(":", packages)));
        }
        link.addAll(List.of("-o", apk.toString()));
        // run throws with aapt2's output when the link fails, so nothing below runs after a failed
        // link.
        run(link);

        List<File> libraryR = new ArrayList<>();
        try (Stream<Path> s = Files.walk(generated)) {
            // Takes every R.java that aapt2 wrote except the app's own, which is matched by its
            // path relative to generated. The app's R comes from the committed source.
            s.filter(p -> p.toString().endsWith("R.java"))
                    .filter(p -> !generated.relativize(p).toString().equals(APP_PACKAGE.replace('.', '/') + "/R.java"))
                    .forEach(p -> libraryR.add(p.toFile()));
        }
        if (!libraryR.isEmpty()) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            List<String> options = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
            for (File f : libraryR) {
                options.add(f.toString());
            }
            // A nonzero result from javac ends the build. The library R classes always go into
            // target/classes.
            if (javac.run(null, null, null, options.toArray(new String[0])) != 0) {
                throw new IllegalStateException("javac failed on the libraries' R classes");
            }
        }

        // Written under test-classes so that it is found on the test class path at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest entry points at the app's own source manifest, and the resource entry at
        // the APK linked above.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Every int field of R.java but styleable, under the resource's real name (styles keep their dots). */
    static String stableIds(Path base, Path appRes) throws IOException {
        // Maps the R field key to the real style name, for example "style/AppTheme_Dark" to
        // "AppTheme.Dark". R.java replaces dots with underscores, but the stable ids file needs
        // the real names.
        Map<String, String> realNames = new HashMap<>();
        // Finds only style tags whose first attribute is name. Any other style keeps its R field
        // name.
        Pattern style = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
        try (Stream<Path> s = Files.walk(appRes)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                Matcher m = style.matcher(Files.readString(p));
                while (m.find()) {
                    realNames.put("style/" + m.group(1).replace('.', '_'), m.group(1));
                }
            }
        }
        String r = Files.readString(base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"));
        // Captures each nested class body up to that class's private constructor. The
        // back-reference requires the constructor name to equal the class name, and DOTALL lets
        // the body span lines.
        Pattern type = Pattern.compile("public static final class (\\w+) \\{(.*?)private \\1\\(\\) \\{\\}", Pattern.DOTALL);
        Pattern field = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        StringBuilder ids = new StringBuilder();
        Matcher t = type.matcher(r);
        while (t.find()) {
            // styleable is skipped because its int fields are attribute indexes, not resource ids.
            if (t.group(1).equals("styleable")) {
                continue;
            }
            Matcher f = field.matcher(t.group(2));
            while (f.find()) {
                String key = t.group(1) + "/" + f.group(1);
                // Long.decode reads both "0x7f0e001b" and decimal text, and a long avoids overflow
                // for hex values above Integer.MAX_VALUE.
                long id = Long.decode(f.group(2));
                // Writes one line per field, such as "<APP_PACKAGE>:string/app_name = 0x7f0e001b".
                // toHexString drops leading zeros.
                ids.append(APP_PACKAGE).append(':').append(t.group(1)).append('/')
                        .append(realNames.getOrDefault(key, f.group(1)))
                        .append(" = 0x").append(Long.toHexString(id)).append('\n');
            }
        }
        return ids.toString();
    }

    static String manifestPackage(Path manifest) throws IOException {
        // This is a text search, not an XML parse, and the first match in the file wins.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Returns true only when a regular file exists somewhere below dir. A tree that holds
            // only folders gives false.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void run(List<String> command) throws IOException, InterruptedException {
        // stderr is merged into stdout and read in full before waitFor. This keeps the child from
        // blocking on a full pipe and puts its errors into the exception.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            // The message names only the first two words of the command, for example "aapt2 link
            // failed:".
            throw new IllegalStateException(String.join(" ", command.subList(0, 2)) + " failed:\n" + output);
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Skips entries whose normalized path falls outside dir, such as "../x". Directory
                // entries are skipped too, because the folders are created below as they are
                // needed.
                if (!out.startsWith(dir) || e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // An existing file with the same path is overwritten.
                try (FileOutputStream os = new FileOutputStream(out.toFile())) {
                    // Copies only the current entry, because the zip stream ends at the entry's
                    // boundary.
                    in.transferTo(os);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // In reverse order a path sorts before its own parent, so every folder is already
            // empty when it is deleted.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.delete(p);
            }
        }
    }
}
