/*
 * Builds a resource APK whose ids match the checked-in R.java files, and sets up the class path
 * and test configuration around it. main runs a fixed sequence. It unpacks each AAR and its
 * classes, rewrites each library's res tree into a form the old aapt accepts, and writes
 * public.xml and ids.xml. Then it runs aapt, patches the binary output, checks the built ids and
 * compiles the library R classes. The given ids reach aapt with type bytes 1 and 2 exchanged by
 * swap, and later steps undo that exchange in the APK chunks and while reading R.txt. All later
 * stages therefore see R.java's numbering.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The build's Android step, run by Maven before the Kotlin compile (see pom.xml):
 * unpacks the AARs that target/aars holds onto the class path, compiles the app's and the
 * libraries' resources with Debian's aapt (v1) into target/android/resources.ap_, keeping
 * the ids of the given R.java and coil/base/R.java, writes the libraries' R classes, and
 * tells Robolectric where the app's manifest and resources are.
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I so that references to framework resources and android: attrs resolve
     * against it.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "top.tormelor.kuaidui";
    /**
     * Classes from these AARs land in test-classes instead of classes. Only AARs targeting classes
     * are added to libs, so their resources are never compiled and they get no R class.
     */
    static final Set<String> TEST_AARS = Set.of("monitor", "espresso-idling-resource");
    /** Libraries whose resources win over the others' (dependents before their dependencies). */
    static final List<String> FIRST = List.of("material", "appcompat", "appcompat-resources");

    /**
     * Set once at the start of main. writeLibraryRClasses reads out and classes from here, so it
     * relies on main having run first.
     */
    static Path base, out, classes, testClasses;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        out = base.resolve("target/android");
        classes = base.resolve("target/classes");
        testClasses = base.resolve("target/test-classes");
        // Clears everything an earlier run generated under target/android, so rewritten resources,
        // R.txt and generated R sources never mix with stale ones. target/classes is not cleared;
        // unpacked class files simply overwrite what is there.
        deleteTree(out);
        Files.createDirectories(out);
        List<Path> aars;
        try (Stream<Path> s = Files.list(base.resolve("target/aars"))) {
            // Ranks each AAR by its position in FIRST and gives every other AAR FIRST.size(), then
            // sorts by name. E.g. material ranks 0, appcompat 1 and core 3, giving material,
            // appcompat, core. The same order sets the -S order of the library folders. It also
            // decides which AAR's class file survives when two hold the same path: the later one.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted(Comparator.comparing(
                    (Path p) -> { int i = FIRST.indexOf(name(p)); return i < 0 ? FIRST.size() : i; })
                    .thenComparing(AndroidResources::name)).collect(Collectors.toList());
        }
        // One macro table for all libraries, filled per AAR in sorted order, so a name defined
        // twice keeps the last definition. rewriteRes only runs after every table has been read.
        Map<String, String> macros = new HashMap<>();
        List<Path> libs = new ArrayList<>();
        for (Path aar : aars) {
            Path dir = out.resolve("aar/" + name(aar));
            unzip(aar, dir);
            // Test-only AARs go to test-classes; everything else joins the main class path.
            Path target = TEST_AARS.contains(name(aar)) ? testClasses : classes;
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) unpackClasses(jar, target);
            Path libsDir = dir.resolve("libs");
            if (Files.isDirectory(libsDir)) try (Stream<Path> s = Files.list(libsDir)) {
                // Jars bundled under libs/ inside the AAR are unpacked to the same place as
                // classes.jar.
                for (Path j : s.collect(Collectors.toList())) unpackClasses(j, target);
            }
            // Only main-classpath AARs that have a res folder take part in resource compilation
            // and R class generation.
            if (Files.isDirectory(dir.resolve("res")) && target == classes) { libs.add(dir); collectMacros(dir.resolve("res"), macros); }
        }
        Path res = out.resolve("res");
        // Each rewritten tree goes to out/res/<aar name>. The unpacked AAR stays as it was, so
        // readRTxtRaw and the manifest lookup still see the library's own files.
        for (Path lib : libs) rewriteRes(lib.resolve("res"), res.resolve(lib.getFileName()), macros);
        // rewriteRes only creates folders when it writes a file. A library whose files all sat in
        // -v30 or higher folders therefore has no output folder, and it is dropped here together
        // with its R class.
        libs.removeIf(lib -> !Files.isDirectory(res.resolve(lib.getFileName())));

        // Maps resource type to (name to id), in the type order of the R.java files and with names
        // sorted. A type and name given in both files keeps the second file's id.
        Map<String, Map<String, Integer>> given = new LinkedHashMap<>();
        readRJava(base.resolve("src/main/java/top/tormelor/kuaidui/R.java"), given);
        readRJava(base.resolve("src/main/java/coil/base/R.java"), given);
        // Written before aapt runs, so the generated folder, listed first with -S, carries the
        // pinned ids and the id declarations.
        writeGeneratedValues(res.resolve("generated"), given, res, base.resolve("src/main/res"));

        Path apk = out.resolve("resources.ap_");
        // --output-text-symbols writes out/R.txt, which readRTxt parses. The -S order is generated
        // values, then the app's res, then each library in sorted AAR order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-F", apk.toString(), "-J", out.resolve("rjava").toString(), "--output-text-symbols", out.toString(),
                "-S", res.resolve("generated").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path lib : libs) { cmd.add("-S"); cmd.add(res.resolve(lib.getFileName()).toString()); }
        Files.createDirectories(out.resolve("rjava"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log. Any nonzero exit stops the build
        // before the APK is patched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Because public.xml was swapped, aapt placed attr at type 0x01 and anim at 0x02. This
        // rewrites resources.ap_ so that anim is back at 0x01 and attr at 0x02.
        swapAnimAndAttrTypes(apk);
        Map<String, Map<String, Long>> ids = new HashMap<>();
        Map<String, long[]> styleables = new HashMap<>();
        // R.txt still lists ids as aapt built them, so readRTxt applies swap itself. ids and
        // styleables then follow the patched APK's numbering.
        readRTxt(out.resolve("R.txt"), ids, styleables);
        // Any given id that aapt did not reproduce aborts the build here, before the library R
        // classes are compiled.
        checkGivenIds(given, ids);
        writeLibraryRClasses(libs, ids, styleables);

        // Written into test-classes so the test runtime finds the manifest, the patched resource
        // APK, the assets folder and the package name on the class path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Path assets = base.resolve("src/main/assets");
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Strips only a trailing .aar: target/aars/appcompat.aar gives appcompat. The result names
     * both the unpack folder and the rewritten res folder.
     */
    static String name(Path aar) { return aar.getFileName().toString().replaceFirst("\\.aar$", ""); }

    // ---- AARs ----

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // An entry whose normalized path falls outside dir, such as a name containing ../,
                // is skipped instead of written.
                Path f = dir.resolve(e.getName()).normalize();
                if (!f.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                // Parent folders are created per file, because a zip need not list its directories
                // as entries.
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unpackClasses(Path jar, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Keeps class files outside META-INF and every .kotlin_module file, including
                // those under META-INF. All other entries are skipped.
                boolean keep = n.endsWith(".kotlin_module") || (n.endsWith(".class") && !n.startsWith("META-INF/"));
                if (e.isDirectory() || !keep) continue;
                Path f = target.resolve(n);
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- resource rewrites for aapt v1 ----

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Matches a -vNN qualifier that ends at a dash or at the folder end. values-v31 and
     * values-night-v30 match with 31 and 30; values-vi does not match.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(?=-|$)");

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : files(res)) {
            // Only values folders can define macros. Files are read in sorted path order, so a
            // macro repeated across qualifier folders keeps the value from the last file.
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static List<Path> files(Path dir) throws IOException {
        // Sorted so that the walk order, and with it which macro definition wins, is the same on
        // every run.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static void rewriteRes(Path from, Path to, Map<String, String> macros) throws Exception {
        for (Path f : files(from)) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = VERSION.matcher(folder);
            // Folders qualified -v30 or higher are skipped entirely: values-v31 and layout-v30 are
            // dropped while drawable-v24 is kept. Only the first -vNN in the folder name is
            // checked.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            Path dest = to.resolve(folder).resolve(f.getFileName());
            Files.createDirectories(dest.getParent());
            // Non-XML files are copied byte for byte.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
            String xml = Files.readString(f);
            // Strips android:lStar attributes, together with the whitespace before them, from
            // every XML file.
            xml = xml.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
            // Up to three passes resolve macros that expand to other macros. A name missing from
            // the table is put back unchanged, so an unknown macro keeps @macro/ in the text and
            // the loop just ends after the third pass.
            for (int i = 0; i < 3 && xml.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                xml = sb.toString();
            }
            // In values files, macro definitions are removed and <id> elements become <item
            // type="id">. A <dimen> whose text ends with % becomes a fraction item: <dimen
            // name="x">50%</dimen> turns into <item type="dimen" format="fraction"
            // name="x">50%</item>.
            if (folder.startsWith("values")) {
                xml = MACRO.matcher(xml).replaceAll("");
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>");
                xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                xml = dropFrameworkAttrFormats(xml);
            } else if (xml.contains("http://schemas.android.com/aapt")) {
                // A non-values file that mentions the aapt namespace is parsed and rewritten by
                // extractInlineAttrs, which writes dest itself; hence the continue.
                extractInlineAttrs(xml, dest, to, folder);
                continue;
            }
            Files.writeString(dest, xml);
        }
    }

    /** Inside declare-styleable, a framework attr may only be referenced: drop its format. */
    static String dropFrameworkAttrFormats(String xml) {
        // Matches every <attr opening tag in the file, self-closing or not, and wherever it sits.
        // Only tags naming an android: attr lose their format attribute.
        Matcher m = Pattern.compile("<attr\\b[^>]*>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String tag = m.group();
            if (tag.contains("name=\"android:")) tag = tag.replaceAll("\\s+format=\"[^\"]*\"", "");
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** Moves each inline {@code <aapt:attr>} into a file of its own and points its parent at it. */
    static void extractInlineAttrs(String xml, Path dest, Path to, String folder) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The folder's qualifiers carry over to the extracted files. From drawable-night-v24 the
        // suffix is -night-v24, so an inline drawable lands in drawable-night-v24 of the same
        // library output.
        String qualifier = folder.contains("-") ? folder.substring(folder.indexOf('-')) : "";
        String baseName = dest.getFileName().toString().replaceFirst("\\.xml$", "");
        int n = 0;
        NodeList list;
        // The list comes in document order and is fetched again after each removal. Taking the
        // last element handles nested inline attrs from the inside out, so an outer one is copied
        // only after its inner ones already point at their own files.
        while ((list = doc.getElementsByTagNameNS(AAPT_NS, "attr")).getLength() > 0) {
            Element attr = (Element) list.item(list.getLength() - 1);
            Element parent = (Element) attr.getParentNode();
            String attrName = attr.getAttribute("name");
            Element child = null;
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element) { child = (Element) c; break; }
            String local = attrName.substring(attrName.indexOf(':') + 1);
            // The type follows the attr's local name: animation gives an animator file,
            // interpolator an interpolator file, anything else a drawable. E.g. the first
            // extracted android:drawable of ripple.xml becomes drawable/_ripple__0.
            String type = local.equals("animation") ? "animator" : local.equals("interpolator") ? "interpolator" : "drawable";
            String fileName = "_" + baseName + "__" + (n++);
            Document own = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) own.importNode(child, true);
            own.appendChild(copy);
            // The source root's namespace declarations, except the aapt one, are copied onto the
            // new root so that prefixes such as android: still resolve in the extracted file.
            NamedNodeMap rootAttrs = doc.getDocumentElement().getAttributes();
            for (int i = 0; i < rootAttrs.getLength(); i++) {
                Attr a = (Attr) rootAttrs.item(i);
                if (a.getName().startsWith("xmlns:") && !a.getValue().equals(AAPT_NS))
                    copy.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
            }
            Path ownFile = to.resolve(type + qualifier).resolve(fileName + ".xml");
            Files.createDirectories(ownFile.getParent());
            writeXml(own, ownFile);
            parent.removeChild(attr);
            // The inline element is replaced by a plain attribute that references the new file.
            // android: names are set in the android namespace so the written prefix stays bound.
            if (attrName.startsWith("android:")) parent.setAttributeNS(ANDROID_NS, attrName, "@" + type + "/" + fileName);
            else parent.setAttribute(attrName, "@" + type + "/" + fileName);
        }
        Element root = doc.getDocumentElement();
        // Once no inline attr is left, the aapt namespace declaration is dropped from the root
        // before the file is written.
        if (root.hasAttribute("xmlns:aapt")) root.removeAttribute("xmlns:aapt");
        writeXml(doc, dest);
    }

    static void writeXml(Document doc, Path file) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        // An identity transformer writes the DOM as it is, encoded as UTF-8.
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream o = Files.newOutputStream(file)) { t.transform(new DOMSource(doc), new StreamResult(o)); }
    }

    // ---- the given ids ----

    static final Pattern R_CLASS = Pattern.compile("static final class (\\w+) \\{(.*?)(?=static final class|\\z)", Pattern.DOTALL);
    /**
     * Reads only fields written as static int name = value; with a hex or decimal value. R_CLASS
     * takes each nested class's body up to the next nested class or the end of the file.
     */
    static final Pattern R_FIELD = Pattern.compile("static int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");

    static void readRJava(Path file, Map<String, Map<String, Integer>> given) throws IOException {
        Matcher c = R_CLASS.matcher(Files.readString(file));
        while (c.find()) {
            Matcher f = R_FIELD.matcher(c.group(2));
            while (f.find()) {
                String v = f.group(2);
                // Hex goes through Long so that values with the top bit set still parse; the cast
                // to int then keeps the same 32 bits.
                int id = v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
                String type = c.group(1);
                // Style fields in R.java carry underscores where the style names have dots, so
                // they are turned back into dots for public.xml. checkGivenIds reverses this when
                // it looks up R.txt.
                String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                given.computeIfAbsent(type, k -> new TreeMap<>()).put(name, id);
            }
        }
    }

    /**
     * public.xml pins the given ids. aapt v1 wants attr at type 0x01, where R.java has anim:
     * anim is built at 0x02 and the two types are swapped afterwards (swapAnimAndAttrTypes).
     * ids.xml declares every id that a layout or menu names, so that each is known before use.
     */
    static void writeGeneratedValues(Path dir, Map<String, Map<String, Integer>> given, Path libRes, Path appRes) throws IOException {
        Files.createDirectories(dir.resolve("values"));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each pinned id goes through swap. An anim id 0x7f010005 from R.java is pinned as
        // 0x7f020005, and an attr id 0x7f020003 as 0x7f010003.
        for (var t : given.entrySet())
            for (var e : t.getValue().entrySet())
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), e.getKey(), swap(e.getValue())));
        Files.writeString(dir.resolve("values/public.xml"), pub.append("</resources>\n").toString());
        // Starts from every id that R.java gives. It adds each @id/ or @+id/ name used by a
        // non-values XML file of any rewritten library or of the app; the TreeSet drops duplicates
        // and sorts.
        Set<String> idNames = new TreeSet<>(given.getOrDefault("id", Map.of()).keySet());
        Pattern ref = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        for (Path root : List.of(libRes, appRes)) {
            if (!Files.isDirectory(root)) continue;
            for (Path f : files(root)) {
                if (!f.toString().endsWith(".xml") || f.getParent().getFileName().toString().startsWith("values")) continue;
                Matcher m = ref.matcher(Files.readString(f));
                while (m.find()) idNames.add(m.group(1));
            }
        }
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String n : idNames) ids.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
        Files.writeString(dir.resolve("values/ids.xml"), ids.append("</resources>\n").toString());
    }

    static void checkGivenIds(Map<String, Map<String, Integer>> given, Map<String, Map<String, Long>> ids) {
        for (var t : given.entrySet())
            for (var e : t.getValue().entrySet()) {
                // Each given resource must come out of aapt with exactly its R.java id. Style
                // names are looked up with dots turned back into underscores, and a missing entry
                // shows up as null in the message.
                Long got = ids.getOrDefault(t.getKey(), Map.of()).get(e.getKey().replace('.', '_'));
                // intValue recovers the 32 bits from the unsigned long stored by readRTxt, so the
                // comparison with the int from R.java is exact.
                if (got == null || got.intValue() != e.getValue())
                    throw new IllegalStateException("R." + t.getKey() + "." + e.getKey() + " built as " + got + ", R.java says " + e.getValue());
            }
    }

    // ---- anim <-> attr type swap in the compiled resources ----

    static int swap(int id) {
        // Only ids in package 0x7f are touched; any other package byte returns the id unchanged.
        if ((id >>> 24) != 0x7f) return id;
        int type = (id >> 16) & 0xff;
        // Exchanges type bytes 1 and 2 and leaves the others alone, so swap is its own inverse.
        // 0x7f010005 becomes 0x7f020005, 0x7f020003 becomes 0x7f010003, and 0x7f030001 stays.
        return type == 1 ? (id & 0xff00ffff) | 0x20000 : type == 2 ? (id & 0xff00ffff) | 0x10000 : id;
    }

    static void swapAnimAndAttrTypes(Path apk) throws IOException {
        // Writes the patched copy next to the APK and moves it over the original only after the
        // whole zip has been written and closed.
        Path tmp = apk.resolveSibling("resources.tmp");
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Each entry is read whole, patched in place in its byte array without changing
                // its length, and written again under the same name.
                byte[] data = zip.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // resources.arsc gets the table patch. XML entries whose first little-endian short
                // is 0x0003 get the XML patch, and every other entry is copied unchanged.
                if (e.getName().equals("resources.arsc")) patchTable(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) patchXml(b);
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC of a stored entry before writing it, so
                // both are computed from the patched bytes. Other entries use the stream's default
                // method.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zo.putNextEntry(n);
                zo.write(data);
                zo.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static void patchValue(ByteBuffer b, int at) {
        int dataType = b.get(at + 3) & 0xff;
        // A typed value has its data type byte at offset 3 and its 32-bit data at offset 4. Only
        // data types 1, 2, 7 and 8 have their data passed through swap; every other type keeps its
        // data.
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) b.putInt(at + 4, swap(b.getInt(at + 4)));
    }

    static void patchTable(ByteBuffer b) {
        // The table's header size sits at offset 2, and chunks follow it, each giving its own size
        // at offset 4. Only chunks of type 0x0200 are patched.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) patchPackage(b, pos);
            pos += size;
        }
    }

    static void patchPackage(ByteBuffer b, int pkg) {
        int headerSize = b.getShort(pkg + 2) & 0xffff, pkgSize = b.getInt(pkg + 4);
        // The int after the package header's 4-byte id and 256-byte name field is the offset of
        // the type-name string pool, relative to the package chunk.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        // Skipping the pool's header reaches its string offset array. Exchanging the first two
        // offsets exchanges the names of type ids 1 and 2, since type id t is named by string t-1.
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4));
        b.putInt(offsets + 4, first);
        for (int pos = pkg + headerSize; pos < pkg + pkgSize; ) {
            int type = b.getShort(pos) & 0xffff, hs = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // In chunks of type 0x0201 and 0x0202 the byte at offset 8 is the type id. 3 - id
            // exchanges 1 and 2; e.g. 1 becomes 2.
            if (type == 0x0201 || type == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                if (id == 1 || id == 2) b.put(pos + 8, (byte) (3 - id));
            }
            if (type == 0x0201) {
                // A 0x0201 chunk holds its entry count at offset 12 and the start of its entry
                // data at offset 16. One int offset per entry follows the header, and an offset of
                // -1 means that index has no entry.
                int count = b.getInt(pos + 12), entries = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(pos + hs + 4 * i);
                    if (off == -1) continue;
                    int entry = entries + off;
                    int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
                    // An entry with flag bit 1 set is a map. Its parent reference at +8 and the
                    // name id of each 12-byte item are swapped, and each item's value, 4 bytes
                    // into the item, goes through patchValue. Any other entry has a single value
                    // right after the entry header.
                    if ((flags & 1) != 0) {
                        b.putInt(entry + 8, swap(b.getInt(entry + 8)));
                        int n = b.getInt(entry + 12);
                        for (int j = 0, map = entry + entrySize; j < n; j++, map += 12) {
                            b.putInt(map, swap(b.getInt(map)));
                            patchValue(b, map + 4);
                        }
                    } else {
                        patchValue(b, entry + entrySize);
                    }
                }
            }
            pos += size;
        }
    }

    static void patchXml(ByteBuffer b) {
        // Walks the compiled XML's chunks after its file header; each chunk gives its header size
        // at +2 and its total size at +4.
        for (int pos = b.getShort(2) & 0xffff; pos < b.limit(); ) {
            int type = b.getShort(pos) & 0xffff, hs = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                // A 0x0180 chunk is a plain array of ids after its header, and each id is swapped.
                for (int at = pos + hs; at < pos + size; at += 4) b.putInt(at, swap(b.getInt(at)));
            } else if (type == 0x0102) {
                int ext = pos + hs;
                // In a 0x0102 chunk the header is followed by a block holding the attribute start
                // offset, attribute size and attribute count at +8, +10 and +12. Each attribute's
                // typed value lies 12 bytes into the attribute.
                int start = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) patchValue(b, ext + start + i * attrSize + 12);
            } else if (type == 0x0104) {
                // A 0x0104 chunk carries one typed value 4 bytes past its header.
                patchValue(b, pos + hs + 4);
            }
            pos += size;
        }
    }

    // ---- library R classes ----

    static final Pattern TXT_INT = Pattern.compile("int (\\w+) (\\w+) (0x[0-9a-fA-F]+|\\d+)");
    /**
     * Matches array lines such as int[] styleable Name { 0x7f010001, 0x7f010002 }; TXT_INT matches
     * lines such as int attr name 0x7f010001.
     */
    static final Pattern TXT_ARRAY = Pattern.compile("int\\[\\] styleable (\\w+) \\{([^}]*)\\}");

    /**
     * Hex goes through Long, so ids with the top bit set parse as positive numbers.
     */
    static long parse(String v) { return v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v); }

    static void readRTxt(Path file, Map<String, Map<String, Long>> ids, Map<String, long[]> styleables) throws IOException {
        // Array lines are tried first and then skip the int pattern. An empty brace body gives an
        // empty array.
        for (String line : Files.readAllLines(file)) {
            Matcher a = TXT_ARRAY.matcher(line);
            if (a.find()) {
                String body = a.group(2).trim();
                // Array members are ids, so each is swapped and masked to an unsigned long.
                styleables.put(a.group(1), body.isEmpty() ? new long[0]
                        : Arrays.stream(body.split(",")).mapToLong(s -> swap((int) parse(s.trim())) & 0xffffffffL).toArray());
                continue;
            }
            Matcher m = TXT_INT.matcher(line);
            if (m.find()) {
                long v = parse(m.group(3));
                // Styleable ints are indices into their array rather than ids, so only the other
                // types are swapped.
                if (!m.group(1).equals("styleable")) v = swap((int) v) & 0xffffffffL;
                ids.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2), v);
            }
        }
    }

    /**
     * Each library's R class, from the library's own R.txt with the built ids. A styleable's
     * members come from the library (android:lStar is unknown to this aapt, so it is put back
     * with its framework id), sorted by id as the framework expects.
     */
    static void writeLibraryRClasses(List<Path> libs, Map<String, Map<String, Long>> ids, Map<String, long[]> styleables) throws Exception {
        // Generated R sources go to out/rsrc and are compiled straight into target/classes.
        Path src = out.resolve("rsrc");
        List<File> sources = new ArrayList<>();
        // The app's and coil.base's R classes come from the checked-in R.java files, so those
        // packages are never generated. add returning false also skips a later library that shares
        // a package with an earlier one.
        Set<String> done = new HashSet<>(Set.of(APP_PACKAGE, "coil.base"));
        for (Path lib : libs) {
            Path txt = lib.resolve("R.txt");
            String manifest = Files.readString(lib.resolve("AndroidManifest.xml"));
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // A library with no R.txt, or with no package attribute in its manifest, gets no R
            // class.
            if (!Files.exists(txt) || !pm.find() || !done.add(pm.group(1))) continue;
            String pkg = pm.group(1);
            Map<String, StringBuilder> classesByType = new TreeMap<>();
            Map<String, long[]> libArrays = new HashMap<>();
            Map<String, Map<String, Long>> libInts = new HashMap<>();
            // The library's own R.txt only decides which names belong to it. For non-styleable
            // types its numbers are ignored in favour of the built ids.
            readRTxtRaw(txt, libInts, libArrays);
            for (var t : libInts.entrySet()) {
                if (t.getKey().equals("styleable")) continue;
                StringBuilder sb = classesByType.computeIfAbsent(t.getKey(), k -> new StringBuilder());
                // Names are written sorted, each with its built id; a name that aapt did not
                // produce is written as 0.
                for (String n : new TreeSet<>(t.getValue().keySet()))
                    sb.append(String.format("    public static int %s = 0x%08x;%n", n, ids.getOrDefault(t.getKey(), Map.of()).getOrDefault(n, 0L)));
            }
            StringBuilder st = new StringBuilder();
            Map<String, Long> members = libInts.getOrDefault("styleable", Map.of());
            for (String s : new TreeSet<>(libArrays.keySet())) {
                long[] lib0 = libArrays.get(s);
                List<Map.Entry<String, Long>> attrs = new ArrayList<>();
                for (var m : members.entrySet()) {
                    // A member belongs to styleable s only if s is its longest styleable prefix.
                    // With both A and A_b present, A_b_c goes to A_b and not to A as attr b_c.
                    if (!m.getKey().startsWith(s + "_") || styleableOwner(m.getKey(), libArrays) != s.length()) continue;
                    String attr = m.getKey().substring(s.length() + 1);
                    // android_ members keep the framework id found at the member's index in the
                    // library's own unswapped array. All other attrs take the built attr id, or 0
                    // if it is missing.
                    long id = attr.startsWith("android_") ? lib0[m.getValue().intValue()]
                            : ids.getOrDefault("attr", Map.of()).getOrDefault(attr, 0L);
                    attrs.add(Map.entry(attr, id));
                }
                // Sorting by id and then renumbering makes the array and its index fields agree.
                // With foo at 0x7f010003 and bar at 0x7f010001, the array is {0x7f010001,
                // 0x7f010003}, bar gets 0 and foo 1. Equal ids fall back to name order.
                attrs.sort(Comparator.comparingLong((Map.Entry<String, Long> e) -> e.getValue()).thenComparing(Map.Entry::getKey));
                st.append("    public static int[] ").append(s).append(" = {")
                        .append(attrs.stream().map(e -> String.format("0x%08x", e.getValue())).collect(Collectors.joining(", "))).append("};\n");
                for (int i = 0; i < attrs.size(); i++)
                    st.append("    public static int ").append(s).append('_').append(attrs.get(i).getKey()).append(" = ").append(i).append(";\n");
            }
            // A library without styleable arrays gets no styleable class.
            if (st.length() > 0) classesByType.put("styleable", st);
            StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (var t : classesByType.entrySet())
                java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            java.append("}\n");
            Path f = src.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, java.toString());
            sources.add(f.toFile());
        }
        var javac = ToolProvider.getSystemJavaCompiler();
        try (var fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // Compiled with the running JDK's compiler, targeting release 17, directly into
            // target/classes.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "17", "-nowarn"), null,
                    fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes failed to compile");
        }
    }

    /** The length of the longest styleable name that prefixes this member (A_b_c belongs to A_b if both exist). */
    static int styleableOwner(String member, Map<String, long[]> arrays) {
        int best = -1;
        // Stays -1 when no styleable name followed by an underscore prefixes the member.
        for (String s : arrays.keySet()) if (member.startsWith(s + "_") && s.length() > best) best = s.length();
        return best;
    }

    /**
     * Parses like readRTxt, but keeps every value exactly as the library's R.txt has it, with no
     * swap.
     */
    static void readRTxtRaw(Path file, Map<String, Map<String, Long>> ints, Map<String, long[]> arrays) throws IOException {
        for (String line : Files.readAllLines(file)) {
            Matcher a = TXT_ARRAY.matcher(line);
            if (a.find()) {
                String body = a.group(2).trim();
                arrays.put(a.group(1), body.isEmpty() ? new long[0] : Arrays.stream(body.split(",")).mapToLong(s -> parse(s.trim())).toArray());
                continue;
            }
            Matcher m = TXT_INT.matcher(line);
            if (m.find()) ints.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2), parse(m.group(3)));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes each file and subfolder before the folder that holds it.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
