// Build helper, run by exec-maven-plugin through the JDK's single-file launcher (see pom.xml).
// It does what Maven plugins cannot: unpacks the AndroidX/Material AARs, rewrites their resources into
// aapt 1 syntax, compiles the app's resources once with Debian's aapt (one id space), writes R for the
// app's and every library's package, and tells Robolectric where the manifest and resources are.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Holds the build arguments. main fills it from its key=value arguments, splitting each at its
 * first '='. An argument without '=' makes substring throw StringIndexOutOfBoundsException. Every
 * other method reads its paths from here.
 */
public class AndroidResources {
    static Map<String, String> arg = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) { int i = a.indexOf('='); arg.put(a.substring(0, i), a.substring(i + 1)); }
        // Runs before any aapt call, because both aapt invocations below use the aapt and
        // frameworkRes paths it checks.
        installAapt();
        List<Path> mainAars = readList(arg.get("mainAars")), testAars = readList(arg.get("testAars"));
        Path aarDir = Paths.get(arg.get("aarDir")), rDir = Paths.get(arg.get("rDir")), resApk = Paths.get(arg.get("resApk"));
        Path classes = Paths.get(arg.get("classes")), testClasses = Paths.get(arg.get("testClasses"));
        Path res = Paths.get(arg.get("res")), manifest = Paths.get(arg.get("manifest")), assets = Paths.get(arg.get("assets"));
        Path ext = Paths.get(arg.get("frameworkExt"));

        // The AAR part of the key hashes only the listed AAR paths, not their contents, plus the
        // file tree of the directory that holds the framework extension. A different AAR list or a
        // touched extension file therefore counts as an AAR change.
        String aarKey = digest(Stream.concat(mainAars.stream(), testAars.stream()).map(Path::toString).collect(Collectors.joining("\n"))
                + fileTreeKey(ext.toAbsolutePath().getParent()));
        // Chains aarKey with the app's res, manifest and assets trees, so any change to the AARs
        // also invalidates the full build.
        String allKey = digest(aarKey + fileTreeKey(res) + fileTreeKey(manifest) + fileTreeKey(assets));
        Files.createDirectories(aarDir);
        Path aarStamp = aarDir.resolve("aar.stamp"), allStamp = aarDir.resolve("all.stamp");
        // The early exit needs the compiled apk, the R directory and the Robolectric config all
        // present and all.stamp equal to allKey. If any one is missing, everything is redone even
        // when the stamps match.
        boolean outputsThere = Files.exists(resApk) && Files.exists(rDir) && Files.exists(testClasses.resolve("com/android/tools/test_config.properties"));
        if (outputsThere && allKey.equals(read(allStamp))) { System.out.println("[android] resources up to date"); return; }

        List<String> packages = new ArrayList<>();
        List<Path> aarRes = new ArrayList<>();
        // A missing androidx directory under classes also forces a fresh unpack, so a cleaned
        // classes directory gets the library classes back.
        boolean aarsChanged = !aarKey.equals(read(aarStamp)) || !Files.exists(classes.resolve("androidx"));
        Path extracted = aarDir.resolve("extracted-classes.txt");
        // Deletes every class file the previous unpack wrote, as listed in extracted-classes.txt.
        // Classes from an AAR that is no longer listed then do not survive into the new build.
        if (aarsChanged && Files.exists(extracted)) {
            for (String f : Files.readAllLines(extracted)) Files.deleteIfExists(Paths.get(f));
        }
        List<String> extractedNow = new ArrayList<>();
        // Main AARs are processed before test AARs. Test AAR classes go to testClasses and their
        // res is never compiled, but their package still receives an R.
        for (Path aar : Stream.concat(mainAars.stream(), testAars.stream()).collect(Collectors.toList())) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarDir.resolve(name);
            Path into = testAars.contains(aar) ? testClasses : classes;
            // When the AARs are unchanged, the directories unpacked and rewritten by an earlier
            // run are reused as they are.
            if (aarsChanged) unpack(aar, out, into, extractedNow);
            String pkg = packageOf(out.resolve("AndroidManifest.xml"));
            // Keeps the first occurrence of each package, so two AARs that share a package produce
            // one R file.
            if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            if (Files.isDirectory(out.resolve("res")) && !testAars.contains(aar)) aarRes.add(out.resolve("res"));
            if (Files.isDirectory(out.resolve("assets"))) System.out.println("[android] warning: assets of " + name + " are not merged");
        }
        // The rewrite runs only right after a fresh unpack. It edits files in place, and on later
        // runs the unpacked files are already in aapt 1 form.
        if (aarsChanged) {
            Files.write(extracted, extractedNow);
            for (Path r : aarRes) rewrite(r);
        }

        // Framework extension: the public ids of API 30-35 that framework-res (API 29) lacks.
        Path extApk = aarDir.resolve("framework-ext.apk");
        // The extension apk is rebuilt on every run that gets this far; it is not covered by a
        // stamp.
        run(arg.get("aapt"), "package", "-f", "-x", "-M", ext.resolve("AndroidManifest.xml").toString(),
                "-S", ext.resolve("res").toString(), "-I", arg.get("frameworkRes"), "-F", extApk.toString());

        // Clearing rDir first removes R files of packages that are no longer present.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // With -m, aapt writes R.java under package directories inside the -J directory. With
        // several -S directories, the first match from the left wins, so the app's res, listed
        // first, overrides library resources of the same name. --auto-add-overlay lets the library
        // directories add resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of(arg.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", res.toString()));
        for (Path r : aarRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // The extension apk is listed as an include alongside framework-res so that app and
        // library resources can refer to ids only it defines.
        cmd.addAll(List.of("-I", extApk.toString(), "-I", arg.get("frameworkRes"), "-J", rDir.toString(), "-F", resApk.toString()));
        run(cmd.toArray(new String[0]));

        String appPkg = packageOf(manifest);
        // The app manifest must carry a package attribute. Otherwise packageOf returns null and
        // replace throws NullPointerException.
        Path appR = rDir.resolve(appPkg.replace('.', '/')).resolve("R.java");
        String r = new String(Files.readAllBytes(appR), StandardCharsets.UTF_8)
                .replaceAll("(?s)/\\*\\*.*?\\*/\\s*", "").replaceAll("(?m)^\\s*@deprecated.*$", "");
        Files.write(appR, r.getBytes(StandardCharsets.UTF_8));
        List<String> others = new ArrayList<>(packages);
        others.remove(appPkg);
        // Each library package gets a copy of the app's R with only its package line changed. All
        // packages therefore share one set of ids. For example, material's R.id.x equals the app's
        // R.id.x.
        for (String p : others) {
            Path f = rDir.resolve(p.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.write(f, r.replaceFirst("(?m)^package [\\w.]+;", "package " + p + ";").getBytes(StandardCharsets.UTF_8));
        }

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Writes absolute paths, so the properties resolve no matter what working directory the
        // tests run in.
        Files.write(config, List.of("android_merged_manifest=" + manifest.toAbsolutePath(),
                "android_resource_apk=" + resApk.toAbsolutePath(), "android_custom_package=" + appPkg));
        // The stamps are written last. A failure anywhere above leaves the old stamps, so the next
        // run repeats the work.
        Files.writeString(aarStamp, aarKey);
        Files.writeString(allStamp, allKey);
        // The count includes the app's own package, hence the + 1.
        System.out.println("[android] R for " + (others.size() + 1) + " packages");
    }

    static void installAapt() throws Exception {
        // Installs nothing when both the aapt binary and framework-res are already at their
        // configured paths.
        if (Files.exists(Paths.get(arg.get("aapt"))) && Files.exists(Paths.get(arg.get("frameworkRes")))) return;
        // Only a user named root runs apt-get directly; anyone else goes through sudo. A failed
        // install makes run throw, which stops the build.
        boolean root = "root".equals(System.getProperty("user.name"));
        String pre = root ? "" : "sudo ";
        run("sh", "-c", pre + "apt-get update && " + pre + "apt-get install -y --no-install-recommends aapt android-framework-res");
    }

    static List<Path> readList(String file) throws IOException {
        Path p = Paths.get(file);
        // A missing list file means no AARs of that kind, not an error.
        if (!Files.exists(p)) return new ArrayList<>();
        String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim();
        List<Path> out = new ArrayList<>();
        // Splits on the platform path separator and keeps only .aar entries. For example,
        // "a.jar:b.aar" on Unix gives [b.aar].
        for (String e : s.split(File.pathSeparator)) if (e.endsWith(".aar")) out.add(Paths.get(e));
        return out;
    }

    static void unpack(Path aar, Path out, Path classesDir, List<String> extracted) throws IOException {
        // Wipes the AAR's output directory first, so files from an older version of the same AAR
        // do not linger.
        deleteTree(out);
        Files.createDirectories(out);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Classes from classes.jar and from any jar under libs/ all go into the one shared
                // classes directory.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Skips META-INF and module-info entries, since neither is a class the
                            // app or the tests load.
                            if (c.isDirectory() || cn.startsWith("META-INF/") || cn.endsWith("module-info.class")) continue;
                            Path t = classesDir.resolve(cn);
                            Files.createDirectories(t.getParent());
                            // Copies only the current jar entry, because ZipInputStream reports
                            // end of stream at the entry's end. REPLACE_EXISTING lets a later AAR
                            // overwrite a class of the same name from an earlier one.
                            Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
                            // Records each written class so that the next AAR change can delete
                            // it.
                            extracted.add(t.toString());
                        }
                    }
                } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml")) {
                    Path t = out.resolve(n);
                    Files.createDirectories(t.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
    }

    /** Rewrites aapt2-only syntax of library resources into what aapt 1 reads. */
    static void rewrite(Path res) throws IOException {
        List<Path> files;
        // Walks the whole res tree, so XML in every resource directory is checked.
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8), o = s;
            // Directories whose names start with "values" (values, values-v21, values-night and so
            // on) hold resource definitions; every other directory holds layouts, drawables and
            // the like.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // For example, <id name="x"/> becomes <item type="id" name="x"/>. The next line
                // does the same for the form with an explicit closing tag.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Drops the format attribute from attrs that name an android: attribute, whether
                // format comes after name or before it.
                s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                // For example, <dimen name="w">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="w">50%</item>. Dimens without a trailing % are left
                // alone.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Outside values directories, every "@id/ reference becomes "@+id/, so an id that
                // is used but not declared gets created on use.
                s = s.replace("\"@id/", "\"@+id/");
            }
            // Files are rewritten only when something changed, which leaves untouched files as
            // they were.
            if (!s.equals(o)) Files.write(f, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String packageOf(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." anywhere in the file by regex, without parsing the XML. It
        // returns null when there is none or the file is missing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void run(String... cmd) throws Exception {
        // Merging stderr into stdout and reading it all before waitFor keeps the child from
        // blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                // Two known aapt messages are dropped. Of the rest, only lines containing "error"
                // or "ERROR" are kept; all other output is discarded.
                if (l.contains("entry count inconsistent") || l.contains("is beyond type entryCount")) continue;
                if (l.contains("error") || l.contains("ERROR")) out.append(l).append('\n');
            }
        }
        // A non-zero exit throws with the full command and the kept lines. On success, any kept
        // lines are only printed.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd) + "\n" + out);
        if (out.length() > 0) System.out.print(out);
    }

    static String fileTreeKey(Path p) throws IOException {
        // A missing path contributes nothing, so creating it later changes the key.
        if (!Files.exists(p)) return "";
        StringBuilder b = new StringBuilder();
        try (Stream<Path> s = Files.walk(p)) {
            // The walk is sorted for a stable order. Each regular file contributes its path, size
            // and modification time, so touching a file changes the key even when its content is
            // the same.
            for (Path f : s.sorted().collect(Collectors.toList()))
                if (Files.isRegularFile(f)) b.append(f).append(Files.size(f)).append(Files.getLastModifiedTime(f)).append('\n');
        }
        return b.toString();
    }

    static String digest(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        // %02x on a byte formats its unsigned value. For example, -1 gives "ff", so the SHA-1
        // always yields 40 hex digits.
        for (byte x : d) b.append(String.format("%02x", x));
        return b.toString();
    }

    /**
     * Returns "" for a missing stamp. A digest is never empty, so a first run never matches a
     * stamp.
     */
    static String read(Path p) throws IOException { return Files.exists(p) ? Files.readString(p) : ""; }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order visits children before their parents, so each directory is already empty
        // when it is deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
    }
}
