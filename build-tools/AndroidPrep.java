/*
 * The Android part of the Maven build, run as a single-file program: java AndroidPrep.java <mode> key=value...
 *
 *   libs  aars=DIR classes=DIR
 *         Unpacks each AAR in DIR: its classes.jar and libs/*.jar go into the classes folder, and its res/
 *         is compiled with Debian's aapt2 into res.flat.zip beside it. Debian's framework-res.apk is API 29,
 *         so res/*-vNN folders with NN > 29 (but layout ones, whose ids Glance's R needs) and android:lStar
 *         attributes are left out first.
 *   app   manifest=FILE res=DIR aars=DIR framework=APK out=DIR gen=DIR testResources=DIR appR=FILE minSdk=N targetSdk=N
 *         Merges the app manifest with the AARs' manifests, links every library's resources and the app's with
 *         aapt2 into out/resources.ap_, checks every id of the committed R.java against the linked ids (the
 *         build fails on a drift), writes each library package's R class into gen, and writes the
 *         test_config.properties that Robolectric reads.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Both modes work on the same unpacked folders that sit beside the AARs, so libs has to run before
 * app. app reads each folder's res.flat.zip, AndroidManifest.xml and R.txt but never unpacks
 * anything itself, and the static methods share no state except those files.
 */
public class AndroidPrep {
    /**
     * These namespace URIs are matched with getAttributeNS, which only works because parse builds
     * namespace-aware documents.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * mergeManifests removes these application attributes from the merged manifest just before
     * writing it.
     */
    static final List<String> NEWER_ATTRIBUTES = List.of("dataExtractionRules");
    /**
     * Matches resource folder names that carry a version qualifier, with or without more
     * qualifiers after it. "values-v31" gives 31 and "drawable-night-v33" gives 33, while
     * "values-night" does not match.
     */
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)(-.*)?");

    public static void main(String[] args) throws Exception {
        // Argument 0 is the mode. Every later argument is split at its first '=', so a value may
        // itself contain '=' ("x=a=b" gives key x and value a=b), and a repeated key keeps its
        // last value.
        Map<String, String> a = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            a.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        switch (args[0]) {
            case "libs" -> libs(Path.of(a.get("aars")), Path.of(a.get("classes")));
            case "app" -> app(a);
            default -> throw new IllegalArgumentException("mode libs or app");
        }
    }

    // ---------------------------------------------------------------- libs

    static void libs(Path aars, Path classes) throws Exception {
        Files.createDirectories(classes);
        // Holds entry names from every jar of every AAR in this run and is used only for the
        // duplicate warning. A later jar's copy still overwrites the earlier one.
        Set<String> seen = new HashSet<>();
        // AARs arrive in sorted file-name order, so when two jars hold the same entry, the one
        // from the later-sorted AAR is the copy that stays.
        for (Path aar : list(aars, ".aar")) {
            Path dir = unpackedDir(aar);
            Path done = dir.resolve(".done");
            // The .done marker is written only after unpacking and compiling succeed. A run that
            // fails halfway leaves no marker, so the next run deletes the partial folder and
            // starts again. A finished AAR is never unpacked or compiled twice.
            if (!Files.exists(done)) {
                deleteTree(dir);
                unzip(aar, dir);
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    // Pruning runs before compiling so the removed folders and attributes never
                    // reach res.flat.zip, which is the file app links.
                    patchRes(res);
                    // Pruning can leave res with no files, and then no res.flat.zip is written;
                    // app skips any folder that lacks one.
                    if (hasFiles(res)) run(List.of("aapt2", "compile", "--dir", res.toString(), "-o", dir.resolve("res.flat.zip").toString()));
                }
                Files.writeString(done, "");
            }
            // Classes are copied on every call, whether or not the marker existed. libs/ inside an
            // AAR is optional, because list returns nothing for a missing folder.
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            jars.addAll(list(dir.resolve("libs"), ".jar"));
            for (Path jar : jars) unzipClasses(jar, classes, seen);
        }
    }

    /**
     * Strips the four characters of ".aar", so "core-1.2.aar" maps to the sibling folder
     * "core-1.2". Callers only pass names that came from list(aars, ".aar").
     */
    static Path unpackedDir(Path aar) {
        String n = aar.getFileName().toString();
        return aar.resolveSibling(n.substring(0, n.length() - 4));
    }

    /**
     * Only the top-level folders of res are checked against VERSIONED. For example, values-v31 and
     * drawable-v30 are deleted, while values-v29 and layout-v31 stay.
     */
    static void patchRes(Path res) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path d : dirs.collect(Collectors.toList())) {
                Matcher m = VERSIONED.matcher(d.getFileName().toString());
                if (m.matches() && Integer.parseInt(m.group(1)) > 29 && !d.getFileName().toString().startsWith("layout")) deleteTree(d);
            }
        }
        try (Stream<Path> files = Files.walk(res)) {
            // Files.walk reaches every depth, but a file is read only if its parent folder name
            // starts with "values" and it ends in .xml. That covers values, values-night,
            // values-v21 and so on.
            for (Path f : files.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String s = Files.readString(f);
                // Removes only the self-closing declaration of android:lStar, allowing whitespace
                // before the name and before "/>". Any other mention of the attribute is left in
                // place.
                String t = s.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
                // The file is written back only when something was removed.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    // ---------------------------------------------------------------- app

    static void app(Map<String, String> a) throws Exception {
        Path out = Path.of(a.get("out")), gen = Path.of(a.get("gen")), aars = Path.of(a.get("aars"));
        Files.createDirectories(out);
        // gen is emptied on every run so that an R class for a library no longer among the AARs
        // does not linger. out is kept between runs.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<Path> libDirs = new ArrayList<>();
        // Only the folder paths are derived here; their contents come from an earlier libs run.
        for (Path aar : list(aars, ".aar")) libDirs.add(unpackedDir(aar));

        Path merged = out.resolve("AndroidManifest.xml");
        // The merge has to come first, because aapt2 link takes the merged manifest as its input.
        mergeManifests(Path.of(a.get("manifest")), libDirs, merged);

        Path appZip = out.resolve("app.flat.zip");
        Files.deleteIfExists(appZip);
        // The app's resources are compiled on every run, unlike the libraries' resources, which
        // libs caches behind its marker.
        run(List.of("aapt2", "compile", "--dir", a.get("res"), "-o", appZip.toString()));
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", a.get("framework"), "--manifest", merged.toString(),
                "--auto-add-overlay", "--min-sdk-version", a.get("minSdk"), "--target-sdk-version", a.get("targetSdk"),
                "--output-text-symbols", out.resolve("R.txt").toString(), "-o", out.resolve("resources.ap_").toString()));
        // Each library's compiled resources are added with -R in sorted AAR order, and the app's
        // go last. Under -R, a later resource overrides an earlier one of the same name, so the
        // app's win; --auto-add-overlay lets an overlay add resources that no earlier unit
        // defines.
        for (Path d : libDirs) {
            Path z = d.resolve("res.flat.zip");
            if (Files.exists(z)) { link.add("-R"); link.add(z.toString()); }
        }
        link.add("-R");
        link.add(appZip.toString());
        run(link);

        // R.txt holds the final id of every linked resource, from the app and the libraries alike.
        // Both the check and the library R classes read from this one map.
        Map<String, String> ids = readSymbols(out.resolve("R.txt"));
        // The check runs before any R class is written, so a drift stops the build while gen is
        // still empty.
        checkAppR(Path.of(a.get("appR")), ids);
        writeLibraryR(libDirs, ids, gen);

        // The paths in the file are made absolute so they do not depend on the working directory
        // of whatever reads them.
        Path cfg = Path.of(a.get("testResources"), "com", "android", "tools", "test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=net.ixleria.app\n");
    }

    /** "type name" -> value line of an aapt2 R.txt ("int id foo 0x7f..." or "int[] styleable Bar { ... }"). */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        // For example, "int id foo 0x7f080001" becomes key "id foo" with value "int 0x7f080001".
        // "int[] styleable Bar { 0x1, 0x2 }" becomes key "styleable Bar" with value "int[] { 0x1,
        // 0x2 }", because the split limit of 4 keeps the array's spaces in the value. Lines with
        // fewer parts are skipped, and a repeated key keeps the last line.
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) m.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return m;
    }

    static void checkAppR(Path rJava, Map<String, String> ids) throws IOException {
        // A line declaring a class sets the current type. Only int fields with a plain decimal
        // value match, so int[] fields and hex literals are not compared.
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (\\d+);");
        String type = null;
        int checked = 0;
        List<String> bad = new ArrayList<>();
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            // A class line is never also read as a field. Fields before the first class line are
            // ignored because type is still null.
            if (c.find()) type = c.group(1);
            else if (f.find() && type != null) {
                String linked = ids.get(type + " " + f.group(1));
                int want = Integer.parseInt(f.group(2));
                // Example: R.java has string.app_name = 2130771968 and R.txt has "int string
                // app_name 0x7f010000". Integer.decode reads the hex as 2130771968, so the field
                // passes. A name missing from R.txt, or one linked as int[], is reported instead.
                if (linked == null || !linked.startsWith("int ") || Integer.decode(linked.substring(4)) != want)
                    bad.add(type + "." + f.group(1) + " is " + want + " in R.java but " + linked + " when linked");
                checked++;
            }
        }
        // All mismatches are gathered before the throw, so a single failure lists every drifted
        // id.
        if (!bad.isEmpty()) throw new IllegalStateException("R.java ids drifted:\n" + String.join("\n", bad));
        System.out.println("AndroidPrep: all " + checked + " ids of R.java match the linked resources");
    }

    static void writeLibraryR(List<Path> libDirs, Map<String, String> ids, Path gen) throws Exception {
        // Keys are grouped in a TreeMap of TreeSets, so files and fields come out sorted and
        // identical on every run. Libraries that share a package merge into one R class.
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Path d : libDirs) {
            Path rTxt = d.resolve("R.txt"), mf = d.resolve("AndroidManifest.xml");
            // A library with no R.txt, an empty one, or no manifest gets no R class.
            if (!Files.exists(rTxt) || Files.size(rTxt) == 0 || !Files.exists(mf)) continue;
            String pkg = parse(mf).getDocumentElement().getAttribute("package");
            Set<String> keys = byPackage.computeIfAbsent(pkg, k -> new TreeSet<>());
            // Only the names are taken from the library's own R.txt; the values come from the
            // linked ids.
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) keys.add(p[1] + " " + p[2]);
            }
        }
        for (var e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : e.getValue()) {
                String v = ids.get(key);
                // A name the library declares but the link did not produce is left out of the
                // class.
                if (v == null) continue;
                String[] k = key.split(" ");
                // Example: key "id foo" with value "int 0x7f080001" gives "public static final int
                // foo = 0x7f080001;" in class id. An int[] value such as "int[] { 0x1, 0x2 }"
                // keeps its braces, which serve as the array initializer.
                String decl = v.startsWith("int[] ")
                        ? "public static final int[] " + k[1] + " = " + v.substring(6) + ";"
                        : "public static final int " + k[1] + " = " + v.substring(4) + ";";
                types.computeIfAbsent(k[0], t -> new StringBuilder()).append("    ").append(decl).append('\n');
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : types.entrySet()) src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            // Package "a.b.c" is written to gen/a/b/c/R.java.
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src);
        }
    }

    // ---------------------------------------------------------------- manifest merge

    /** A minimal merger: the app's manifest plus each library's permissions and application components,
     *  with ${applicationId} replaced and class names made absolute. Components of the same name are merged
     *  by their meta-data; tools:node="remove" in the app's manifest drops one. */
    static void mergeManifests(Path appManifest, List<Path> libDirs, Path out) throws Exception {
        Document app = parse(appManifest);
        Element root = app.getDocumentElement();
        String appId = root.getAttribute("package");
        Element application = first(root, "application");
        // components maps "tag absoluteName" to the element now in the merged document. A library
        // component with the same tag and name is then merged into that element instead of being
        // added again.
        Map<String, Element> components = new HashMap<>();
        Set<String> removed = new HashSet<>(), permissions = new HashSet<>();
        // children returns a copied list, so removing elements inside this loop skips none.
        // removed keeps each name as the app wrote it, while library names are compared after fix
        // makes them absolute, so a removal matches only when the app writes the full class name.
        for (Element c : children(application)) {
            String name = c.getAttributeNS(ANDROID_NS, "name");
            if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) { removed.add(name); application.removeChild(c); }
            else if (!name.isEmpty()) components.put(c.getTagName() + " " + absolute(name, appId), c);
        }
        // startsWith also catches uses-permission-sdk-23, so both tags share one set of names.
        for (Element c : children(root)) if (c.getTagName().startsWith("uses-permission")) permissions.add(c.getAttributeNS(ANDROID_NS, "name"));
        for (Path d : libDirs) {
            Path mf = d.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            Element lib = parse(mf).getDocumentElement();
            String pkg = lib.getAttribute("package");
            for (Element c : children(lib)) {
                if (c.getTagName().startsWith("uses-permission")) {
                    // A library permission use is added only if its name, with ${applicationId}
                    // replaced, is not already in the set; Set.add returns false for a duplicate.
                    String n = c.getAttributeNS(ANDROID_NS, "name").replace("${applicationId}", appId);
                    // Imported nodes are inserted before <application>, which keeps the
                    // permissions ahead of it in the output.
                    if (permissions.add(n)) { Element imp = (Element) app.importNode(c, true); fix(imp, appId, pkg); root.insertBefore(imp, application); }
                } else if (c.getTagName().equals("permission")) {
                    // <permission> declarations are copied from every library with no duplicate
                    // check.
                    Element imp = (Element) app.importNode(c, true); fix(imp, appId, pkg); root.insertBefore(imp, application);
                }
            }
            Element libApp = first(lib, "application");
            if (libApp == null) continue;
            for (Element c : children(libApp)) {
                // importNode copies the whole subtree into the app document. fix runs before the
                // name is read, so the lookup below uses the absolute name.
                Element imp = (Element) app.importNode(c, true);
                fix(imp, appId, pkg);
                String name = imp.getAttributeNS(ANDROID_NS, "name");
                // A component the app dropped, or one the library itself marks for removal, is
                // skipped.
                if (removed.contains(name) || "remove".equals(imp.getAttributeNS(TOOLS_NS, "node"))) continue;
                Element have = components.get(imp.getTagName() + " " + name);
                // A new component is added and recorded, so a later library that names the same
                // component merges into it.
                if (have == null) { application.appendChild(imp); components.put(imp.getTagName() + " " + name, imp); continue; }
                // When the component already exists, only the library's meta-data children with a
                // new android:name are appended. The existing element's attributes and other
                // children stay as they are.
                Set<String> metas = new HashSet<>();
                for (Element m : children(have)) metas.add(m.getAttributeNS(ANDROID_NS, "name"));
                for (Element m : children(imp)) if (m.getTagName().equals("meta-data") && metas.add(m.getAttributeNS(ANDROID_NS, "name"))) have.appendChild(m.cloneNode(true));
            }
        }
        // Debian's framework-res.apk is API 29: attributes added later do not link, so they are left out.
        for (String attr : NEWER_ATTRIBUTES) application.removeAttributeNS(ANDROID_NS, attr);
        var t = TransformerFactory.newInstance().newTransformer();
        // The transformer writes the whole document to out, indented.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(out.toFile()));
    }

    /** Replaces ${applicationId}, drops tools: attributes, and makes android:name absolute on components. */
    static void fix(Element e, String appId, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        // Attributes are walked from the end because removing one shifts the later indices of the
        // live NamedNodeMap. Walking forward would skip the attribute that follows each removal.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr at = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(at.getNamespaceURI())) { e.removeAttributeNode(at); continue; }
            // Every remaining attribute value gets ${applicationId} replaced, not only names.
            at.setValue(at.getValue().replace("${applicationId}", appId));
        }
        if (Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(e.getTagName())) {
            String n = e.getAttributeNS(ANDROID_NS, "name");
            // setAttributeNS with the same namespace and local name replaces the existing
            // android:name rather than adding a second one.
            if (!n.isEmpty()) e.setAttributeNS(ANDROID_NS, "android:name", absolute(n, pkg));
        }
        // Recursion reaches intent-filters and meta-data, so nested values are substituted and
        // their tools: attributes removed as well.
        for (Element c : children(e)) fix(c, appId, pkg);
    }

    static String absolute(String name, String pkg) {
        // With pkg "a.b": ".Foo" becomes "a.b.Foo", "x.Foo" stays as it is, and "Foo" becomes
        // "a.b.Foo".
        return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
    }

    // ---------------------------------------------------------------- helpers

    static Document parse(Path f) throws Exception {
        var f0 = DocumentBuilderFactory.newInstance();
        // Every getAttributeNS and getNamespaceURI call here depends on this namespace awareness
        // to see the android: and tools: attributes.
        f0.setNamespaceAware(true);
        return f0.newDocumentBuilder().parse(f.toFile());
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // A null element gives an empty list, so callers can pass the result of first straight in.
        // Only element nodes are kept, which skips text and comments.
        if (e == null) return out;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element el) out.add(el);
        return out;
    }

    static Element first(Element e, String tag) {
        // Returns the first direct child with the given tag, or null if there is none.
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        // A missing folder gives an empty list, for example an AAR without libs/. Results are
        // sorted so every run sees the same order.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        // True if a regular file exists at any depth below dir.
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry path is normalised and must stay inside dir; an entry whose name
                // climbs out with .. is skipped.
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                // Parents are created for each file because an archive need not list its folders
                // as entries.
                Files.createDirectories(p.getParent());
                // Copies only the current entry, since ZipInputStream reads to the end of it, and
                // overwrites any existing file.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path classes, Set<String> seen) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Folder entries and the jar manifest are not copied, so jars do not overwrite
                // each other's MANIFEST.MF.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                // Every entry goes through the seen check, but only .class duplicates are
                // reported. The duplicate is still copied over the first one.
                if (!seen.add(e.getName()) && e.getName().endsWith(".class")) System.out.println("AndroidPrep: warning: duplicate " + e.getName() + " in " + jar);
                Path p = classes.resolve(e.getName()).normalize();
                // The same containment rule as in unzip keeps every copy inside classes.
                if (!p.startsWith(classes)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each path before its parent, so every folder is already empty
            // when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stdout and stderr are merged and read to the end before waitFor, so the process cannot
        // stall on a full pipe. The output is only used in the error message.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the first two words go into the message, for example "aapt2 link failed:" followed
        // by the tool's output.
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + output);
    }
}
