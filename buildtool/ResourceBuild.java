/*
 * Prepares Android resources and R classes before compilation. main first has unpack handle the
 * main and test AAR folders. unpack fills the shared resDirs and packages collections, so it must
 * run before the aapt command is built. aapt then links the app's res together with every
 * collected library res folder. Last, the generated app R is rewritten to be non-final, so the
 * library R classes written afterwards can extend its nested classes. extractJar and fixForAapt
 * are unpack's helpers, one for code and one for resource XML.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
 * target/aars (classes into target/classes or target/test-classes, res into target/aar), links all
 * resources with Debian's aapt into target/resources.ap_ and writes the app's R plus an R for every
 * library package whose nested classes extend the app's.
 * Arguments: project folder, framework-res.apk.
 */
public class ResourceBuild {
    /**
     * Used both to locate the R.java that aapt writes and as the superclass prefix for library R
     * classes; if aapt writes the app's R elsewhere, reading it fails.
     */
    static final String APP_PACKAGE = "freshbytes.baodimsum";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        List<Path> resDirs = new ArrayList<>();
        // Sorted and deduplicated, so two AARs declaring the same package yield one R file,
        // written in a stable order.
        Set<String> packages = new TreeSet<>();
        unpack(target.resolve("aars/main"), target.resolve("classes"), target.resolve("aar"), resDirs, packages);
        // Null collections make unpack skip res and package collection, so test AARs only add
        // classes. Both calls share target/aar, so an AAR file name present in both folders is
        // extracted only by the first call, and its jars land only in target/classes.
        unpack(target.resolve("aars/test"), target.resolve("test-classes"), target.resolve("aar"), null, null);

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // The app's own res is the first -S folder, ahead of the library folders appended below;
        // -m makes aapt create package folders under the -J output.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any R file is read or rewritten.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Static nested classes can be subclassed once final is dropped, and their static fields
        // stay reachable through the subclass, e.g. a library's R.layout.x resolves to the app's
        // R.layout.x.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        // Runs on the rewritten text, so every nested class matches; each becomes an empty
        // subclass such as 'public static class layout extends <app package>.R.layout {}'.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        StringBuilder nested = new StringBuilder();
        while (m.find()) {
            nested.append("    public static class ").append(m.group(1)).append(" extends ")
                    .append(APP_PACKAGE).append(".R.").append(m.group(1)).append(" {}\n");
        }
        for (String pkg : packages) {
            // The app package already has aapt's real R, which this would overwrite.
            if (pkg.equals(APP_PACKAGE)) continue;
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, "package " + pkg + ";\n\npublic final class R {\n" + nested + "}\n");
        }
    }

    /** Unpacks each AAR once; its jars go into classes, its res (fixed for aapt) is listed in resDirs. */
    static void unpack(Path aars, Path classes, Path aarRoot, List<Path> resDirs, Set<String> packages)
            throws IOException {
        if (!Files.isDirectory(aars)) return;
        Files.createDirectories(classes);
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
            ds.forEach(files::add);
        }
        // Fixed order for resDirs and for jar extraction; a later jar replaces files at the same
        // path left by an earlier one.
        Collections.sort(files);
        for (Path aar : files) {
            // The unpack folder is named after the file, e.g. lib-1.0.aar goes to aarRoot/lib-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarRoot.resolve(name);
            // An existing folder means the AAR was unpacked before, so nothing is extracted, but
            // its res and manifest are still reported below.
            if (!Files.isDirectory(dir)) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            extractJar(zip.getInputStream(e), classes);
                        } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                            Path out = dir.resolve(n);
                            Files.createDirectories(out.getParent());
                            Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                            // Only XML under res/ is patched; the manifest and non-XML resources
                            // are copied unchanged.
                            if (n.startsWith("res/") && n.endsWith(".xml")) fixForAapt(out);
                        }
                    }
                }
                // Created even for an AAR with no res or manifest, so the marker exists and the
                // next run skips the zip.
                Files.createDirectories(dir);
            }
            if (resDirs == null) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Takes the first package attribute in the manifest text; a manifest without one
                // adds no package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
    }

    /**
     * Reads the nested jar as a stream straight from the AAR entry. META-INF entries are skipped,
     * since several jars would otherwise overwrite each other's files there.
     */
    static void extractJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads only up to the end of the current entry, so the loop moves on one
            // entry at a time.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What aapt rejects in these libraries: id tags, format on android: attrs, forward @id references. */
    static void fixForAapt(Path file) throws IOException {
        String s = Files.readString(file);
        // For example, '<id name="x"' becomes '<item type="id" name="x"'. '<attr
        // name="android:text" format="string"' loses its format. '<attr format="string"
        // name="android:text"' becomes '<attr name="android:text"'.
        String t = s.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
        // This also covers qualified folders such as layout-land; turning @id into @+id creates an
        // id that is referenced before it is declared.
        if (file.getParent().getFileName().toString().startsWith("layout")) t = t.replace("\"@id/", "\"@+id/");
        // Unchanged files are not rewritten.
        if (!t.equals(s)) Files.writeString(file, t);
    }
}
