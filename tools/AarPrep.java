/*
 * Turns Android library archives into inputs a JDK-only build can use, and `main` runs the whole
 * pipeline in one pass. It first compares a fingerprint of every input against a stamp file and
 * stops early on a match; otherwise it wipes the generated folders and rebuilds them. `extract`
 * gives each library a folder holding `res-raw`, its manifest and `R.txt`. `loadFrameworkAttrs`
 * and `collectMacros` fill the shared static `frameworkAttrs` and `macros`, which `normalizeRes`
 * needs before it turns `res-raw` into `res`. One aapt run then takes every `res` folder, and
 * `writeLibraryRs` gives each library its ids from the full symbol file that run writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes AAR dependencies usable in a plain Maven build with no Android SDK (run by exec-maven-plugin
 * in generate-sources, with the JDK's single-file source launcher: java tools/AarPrep.java ...).
 *
 * <ol>
 *   <li>Unzips classes.jar (and libs/*.jar) of every target/aar/main/*.aar into target/classes and of
 *       every target/aar/test/*.aar into target/test-classes, so javac, kotlinc and surefire see them.
 *   <li>Copies each AAR's res/ to target/aar-libs/NAME/res, rewritten so Debian's aapt (v1) accepts
 *       what AGP's aapt2 accepts: &lt;id&gt; tags, &lt;macro&gt;s, inline &lt;aapt:attr&gt; resources,
 *       formats on android: attrs in styleables, framework attrs newer than the -I framework, and
 *       resource folders for API levels above it (-v30 and up for API 29's framework-res.apk).
 *   <li>Runs aapt once over the app's res and every library's res: the app's R.java and the
 *       compiled resource table target/resources.ap_; then, like AGP, an R.java for every library
 *       package holding just the symbols of that AAR's R.txt, with the merged table's ids
 *       (all in target/generated-sources/r).
 *   <li>Writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
 * </ol>
 *
 * Arguments: basedir buildDir frameworkResApk [aapt] [maxApi]
 */
public class AarPrep {
  /**
   * `normalizeRes` first looks for this URI as plain text, to decide whether to parse the file at
   * all; `extractFrom` then compares each element's namespace with it.
   */
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  static final String ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction";

  /**
   * Set at the start of `main`. `fingerprint` resolves the tool's own source against `base`, so
   * these must be set before it runs.
   */
  static Path base, build;
  /**
   * Filled once by `loadFrameworkAttrs`. Every rewrite that keeps or drops an `android:` name
   * looks here, so it must be loaded before `normalizeRes` runs and before the manifest copy is
   * made.
   */
  static Set<String> frameworkAttrs = new HashSet<>();
  /**
   * Holds macros from all libraries, so one library's file may use another's macro; on a duplicate
   * name the later definition wins.
   */
  static Map<String, String> macros = new LinkedHashMap<>();
  /**
   * Folders qualified `-vN` with N above this value are left out. The default is 29.
   */
  static int maxApi;

  public static void main(String[] args) throws Exception {
    base = Paths.get(args[0]).toAbsolutePath().normalize();
    build = Paths.get(args[1]).toAbsolutePath().normalize();
    Path framework = Paths.get(args[2]).toAbsolutePath();
    String aapt = args.length > 3 ? args[3] : "aapt";
    maxApi = Integer.parseInt(args.length > 4 ? args[4] : "29");
    if (!Files.isRegularFile(framework)) {
      die(framework + " is missing: apt-get install -y aapt android-framework-res");
    }
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path appAssets = base.resolve("src/main/assets");
    List<Path> mainAars = list(build.resolve("aar/main"), ".aar");
    List<Path> testAars = list(build.resolve("aar/test"), ".aar");

    Path gen = build.resolve("generated-sources/r");
    Path apk = build.resolve("resources.ap_");
    Path stamp = build.resolve("aar-prep.stamp");
    // The fingerprint records path, size and modification time, not file content, so changing any
    // AAR, app resource, asset, argument or this source forces a full rerun.
    String fingerprint = fingerprint(args, manifest, appRes, appAssets, mainAars, testAars);
    if (Files.isRegularFile(stamp) && Files.isRegularFile(apk) && Files.isDirectory(gen)
        && Files.readString(stamp).equals(fingerprint)) {
      System.out.println("[aar-prep] up to date");
      return;
    }
    long t0 = System.currentTimeMillis();
    Path libsDir = build.resolve("aar-libs");
    Path assets = build.resolve("merged-assets");
    // Old outputs go first, so files from a removed AAR or an earlier rewrite cannot linger;
    // target/classes and test-classes are not cleared.
    deleteTree(libsDir);
    deleteTree(assets);
    deleteTree(gen);
    Files.createDirectories(assets);
    Files.createDirectories(gen);
    // The app's assets are copied before any AAR's assets; that order is what lets the exists
    // check in `extract` give the app priority.
    if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);

    List<Path> libDirs = new ArrayList<>();
    for (Path aar : mainAars) libDirs.add(extract(aar, libsDir, build.resolve("classes"), assets));
    for (Path aar : testAars) libDirs.add(extract(aar, libsDir, build.resolve("test-classes"), assets));

    // The order matters: `normalizeRes` inlines macros from any library and filters `android:`
    // names, so both tables must be complete first.
    loadFrameworkAttrs(aapt, framework);
    for (Path lib : libDirs) collectMacros(lib.resolve("res-raw"));
    for (Path lib : libDirs) normalizeRes(lib.resolve("res-raw"), lib.resolve("res"));

    String appPackage = packageOf(manifest);
    Path symbols = build.resolve("aar-prep-symbols");
    Files.createDirectories(symbols);
    // The app's manifest may name attributes newer than the -I framework: aapt gets a copy without them
    Path aaptManifest = build.resolve("aar-prep-manifest/AndroidManifest.xml");
    // For example, ` android:foo="x"` is removed, leading space included, when `foo` is not a
    // framework attr; `quoteReplacement` keeps any `$` or `\` in a kept attribute literal.
    write(aaptManifest, ANDROID_XML_ATTR.matcher(Files.readString(manifest)).replaceAll(m ->
        frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "")
        .getBytes(StandardCharsets.UTF_8));
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", aaptManifest.toString(), "-I", framework.toString(), "-J", gen.toString(),
        "-F", apk.toString(), "-A", assets.toString(), "--output-text-symbols", symbols.toString()));
    if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
    // package -> the R.txt lines (symbols) that library code expects in that package's R class
    Map<String, Set<String>> libSymbols = new LinkedHashMap<>();
    for (Path lib : libDirs) {
      Path res = lib.resolve("res");
      // A `res` folder left empty, for example because all of its files sat in `-v30`+ folders, is
      // not passed to aapt.
      if (Files.isDirectory(res) && !walk(res).isEmpty()) cmd.addAll(List.of("-S", res.toString()));
      Path rtxt = lib.resolve("R.txt");
      String pkg = packageOf(lib.resolve("AndroidManifest.xml"));
      // A library whose package equals the app's gets no separate R, since the app's R.java
      // already holds its ids.
      if (Files.isRegularFile(rtxt) && pkg != null && !pkg.equals(appPackage)) {
        for (String line : Files.readAllLines(rtxt)) {
          // For example, `int id foo 0x7f0a0001` gives the key "id foo". The limit of 4 keeps an
          // `int[]` brace list in one field.
          String[] f = line.trim().split("\\s+", 4);
          if (f.length >= 3) libSymbols.computeIfAbsent(pkg, k -> new LinkedHashSet<>()).add(f[1] + " " + f[2]);
        }
      }
    }
    // The merged output is read to the end before `waitFor`, so a full pipe cannot block aapt.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(out);
      die("aapt failed (exit " + rc + "): " + String.join(" ", cmd));
    }
    int missing = writeLibraryRs(symbols.resolve("R.txt"), libSymbols, gen);

    // Robolectric is pointed at the app's own res folder, the merged assets, and the compiled
    // table that holds the library resources.
    Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
        + "android_merged_resources=" + appRes + "\n"
        + "android_merged_assets=" + assets + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_custom_package=" + appPackage + "\n");
    // The stamp is written last; `die` exits before this line, so a failed run leaves no matching
    // stamp and the next run redoes everything.
    Files.writeString(stamp, fingerprint);
    System.out.printf("[aar-prep] %d main + %d test AARs, R for %d library packages (%d R.txt symbols"
        + " not in the merged table: stale, or only in -v%d+ folders), %s in %d ms%n", mainAars.size(),
        testAars.size(), libSymbols.size(), missing, maxApi + 1, apk.getFileName(),
        System.currentTimeMillis() - t0);
  }

  /** Unzips one AAR: classes into classesDir, res/manifest/R.txt into libsDir/NAME, assets merged. */
  static Path extract(Path aar, Path libsDir, Path classesDir, Path assets) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path lib = libsDir.resolve(name);
    Files.createDirectories(lib);
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        // A nested jar is buffered whole, because `unzipClasses` needs its own stream. A class
        // name found in a later jar overwrites the earlier one.
        if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
          unzipClasses(new ByteArrayInputStream(zin.readAllBytes()), classesDir);
        } else if (n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
          Files.write(lib.resolve(n), zin.readAllBytes());
        } else if (n.startsWith("res/")) {
          // The prefix is stripped: `res/values/values.xml` becomes `res-raw/values/values.xml`.
          write(lib.resolve("res-raw").resolve(n.substring(4)), zin.readAllBytes());
        } else if (n.startsWith("assets/")) {
          Path t = assets.resolve(n.substring(7));
          // Among AARs the first one, main before test and in name order, also wins.
          if (!Files.exists(t)) write(t, zin.readAllBytes()); // the app's own assets win
        }
      }
    }
    return lib;
  }

  /**
   * Module, multi-release, manifest and signature entries stay out of the shared folder; every
   * other entry, resources included, is written under `dir`.
   */
  static void unzipClasses(InputStream jar, Path dir) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(jar)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory() || n.equals("module-info.class") || n.startsWith("META-INF/versions/")
            || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
          continue;
        }
        write(dir.resolve(n), zin.readAllBytes());
      }
    }
  }

  /** Public attr names of the framework that aapt is given with -I. */
  static void loadFrameworkAttrs(String aapt, Path framework) throws Exception {
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Takes NAME from each dump line of the form "spec resource 0x… android:attr/NAME".
    Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)")
        .matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) frameworkAttrs.add(m.group(1));
    p.waitFor();
    // A dump with fewer than 1000 names is taken as a failed read, for example a wrong path or an
    // unexpected output format.
    if (frameworkAttrs.size() < 1000) die("could not read attrs of " + framework);
  }

  /**
   * DOTALL lets a macro body span lines; the non-greedy body keeps two macros in one file apart.
   */
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

  static void collectMacros(Path res) throws IOException {
    for (Path f : walk(res)) {
      // Only `.xml` files in folders named `values` or `values-*` are scanned.
      if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
      Matcher m = MACRO.matcher(Files.readString(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
  }

  /**
   * Matches `-vN` followed by a dash or the end of the name: `drawable-v21` gives 21, and
   * `values-v30-night` gives 30.
   */
  static final Pattern API = Pattern.compile("-v(\\d+)(-|$)");
  /**
   * Group 1 is null for a bare `<id>`; group 2 keeps the self-closing slash.
   */
  static final Pattern ID_TAG = Pattern.compile("<id(\\s[^>]*?)?(/?)>");
  static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  static final Pattern ID_END = Pattern.compile("</id>");
  /**
   * Groups: the attributes before `name`, the attr name, the attributes after it, and the optional
   * slash.
   */
  static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr(\\s[^>]*?)name=\"android:([A-Za-z0-9_]+)\"([^>]*?)(/?)>");
  static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
  static final Pattern ANDROID_ITEM = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
  /**
   * The leading whitespace is part of the match, so removing an attribute leaves no stray space.
   */
  static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  /** Copies res-raw to res, rewriting what only aapt2 understands into what aapt (v1) does. */
  static void normalizeRes(Path raw, Path res) throws Exception {
    for (Path f : walk(raw)) {
      Path rel = raw.relativize(f);
      // This is the resource folder name, such as `layout-v21`, and qualifiers are read from it.
      String dir = rel.getName(0).toString();
      Matcher api = API.matcher(dir);
      if (api.find() && Integer.parseInt(api.group(1)) > maxApi) continue; // needs a newer framework
      Path out = res.resolve(rel);
      if (!f.toString().endsWith(".xml")) {
        write(out, Files.readAllBytes(f));
        continue;
      }
      // Macro references are inlined in every XML file, layouts included, not only in values
      // files.
      String s = inlineMacros(Files.readString(f));
      if (dir.startsWith("values")) {
        s = MACRO.matcher(s).replaceAll("");
        s = ID_TAG.matcher(s).replaceAll(m -> "<item type=\"id\"" + Matcher.quoteReplacement(
            m.group(1) == null ? "" : m.group(1)) + m.group(2) + ">");
        s = ID_END.matcher(s).replaceAll("</item>");
        // aapt2 takes <dimen>30%</dimen>; aapt needs the fraction format spelled out
        s = FRACTION_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // For example, `<attr name="android:textColor" format="color"/>` becomes `<attr
        // name="android:textColor"/>`.
        s = ANDROID_ATTR_DECL.matcher(s).replaceAll(m -> {
          String attrs = m.group(1) + m.group(3);
          if (frameworkAttrs.contains(m.group(2))) { // a reference to a framework attr: no format
            return Matcher.quoteReplacement("<attr" + FORMAT.matcher(attrs).replaceAll("")
                + "name=\"android:" + m.group(2) + "\"" + m.group(4) + ">");
          }
          // A framework attr that the -I framework lacks (android:lStar, API 31): a local attr
          // named android_X keeps the R.styleable.*_android_X field that library code reads.
          return Matcher.quoteReplacement("<attr" + FORMAT.matcher(attrs).replaceAll("")
              + "name=\"android_" + m.group(2) + "\" format=\"" + ANY_FORMAT + "\"" + m.group(4) + ">");
        });
        // A style item that sets an unknown framework attr is dropped whole, body included.
        s = ANDROID_ITEM.matcher(s).replaceAll(m ->
            frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
      } else {
        // Only files that mention the aapt namespace take the DOM round trip, which reformats
        // them.
        if (s.contains(AAPT_NS)) s = extractInlineResources(s, out);
        s = s.replace("=\"@id/", "=\"@+id/"); // aapt2 resolves forward @id references, aapt needs @+id
        s = ANDROID_XML_ATTR.matcher(s).replaceAll(m ->
            frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
      }
      write(out, s.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Like AGP: each library package gets an R class holding just the symbols of its own R.txt, with
   * the ids of the app's merged table (aapt's --output-text-symbols). Returns how many were absent.
   */
  static int writeLibraryRs(Path fullRtxt, Map<String, Set<String>> libSymbols, Path gen) throws IOException {
    // The table maps "type name" to {javaType, value}, using the ids from the merged table.
    Map<String, String[]> table = new LinkedHashMap<>(); // "type name" -> {javaType, value}
    for (String line : Files.readAllLines(fullRtxt)) {
      String[] f = line.trim().split("\\s+", 4);
      if (f.length == 4) table.put(f[1] + " " + f[2], new String[] {f[0], f[3]});
    }
    int missing = 0;
    for (Map.Entry<String, Set<String>> e : libSymbols.entrySet()) {
      // A TreeMap writes the inner classes, such as `attr`, `id` and `styleable`, in alphabetical
      // order.
      Map<String, StringBuilder> types = new java.util.TreeMap<>();
      for (String sym : e.getValue()) {
        String[] v = table.get(sym);
        // Symbols absent from the merged table are counted and skipped, for example those defined
        // only in dropped `-v30`+ folders.
        if (v == null) { missing++; continue; }
        String[] tn = sym.split(" ");
        // An `int[]` value is R.txt's brace list, so it can be pasted in directly as an array
        // initializer.
        String decl = v[0].equals("int[]")
            ? "    public static final int[] " + tn[1] + " = " + v[1] + ";\n"
            : "    public static final int " + tn[1] + " = " + v[1] + ";\n";
        types.computeIfAbsent(tn[0], k -> new StringBuilder()).append(decl);
      }
      StringBuilder src = new StringBuilder("/* generated by tools/AarPrep.java */\npackage ")
          .append(e.getKey()).append(";\n\npublic final class R {\n");
      for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
        src.append("  public static final class ").append(t.getKey()).append(" {\n")
            .append(t.getValue()).append("  }\n");
      }
      src.append("}\n");
      // `com.example.lib` goes to gen/com/example/lib/R.java. Libraries that share a package were
      // already merged into one symbol set.
      write(gen.resolve(e.getKey().replace('.', '/')).resolve("R.java"),
          src.toString().getBytes(StandardCharsets.UTF_8));
    }
    return missing;
  }

  static String inlineMacros(String s) {
    // Repeated passes resolve macros that refer to other macros, up to 10 levels deep. An unknown
    // name throws and ends the run.
    for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
      s = MACRO_REF.matcher(s).replaceAll(m -> {
        String v = macros.get(m.group(1));
        if (v == null) throw new IllegalStateException("unknown macro " + m.group());
        return Matcher.quoteReplacement(v);
      });
    }
    return s;
  }

  /**
   * aapt2's inline resources: each &lt;aapt:attr name="X"&gt;CHILD&lt;/aapt:attr&gt; becomes a file
   * NAME__aapt_N.xml next to this one holding CHILD, and X="@TYPE/NAME__aapt_N" on the parent.
   */
  static String extractInlineResources(String xml, Path out) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    // The type comes from the folder name, so `drawable-v24` gives "drawable".
    String type = out.getParent().getFileName().toString().split("-")[0];
    String name = out.getFileName().toString().replaceAll("\\.xml$", "");
    // An array, so that recursive calls share one running number and names stay unique within the
    // file.
    int[] counter = {0};
    extractFrom(doc.getDocumentElement(), out.getParent(), type, name, counter);
    return serialize(doc);
  }

  static void extractFrom(Element e, Path dir, String type, String name, int[] counter) throws Exception {
    List<Element> children = new ArrayList<>();
    NodeList nl = e.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) instanceof Element) children.add((Element) nl.item(i));
    }
    for (Element c : children) {
      if (AAPT_NS.equals(c.getNamespaceURI()) && "attr".equals(c.getLocalName())) {
        Element inner = null;
        NodeList cl = c.getChildNodes();
        for (int i = 0; i < cl.getLength(); i++) {
          // If there are several element children, the last one wins.
          if (cl.item(i) instanceof Element) inner = (Element) cl.item(i);
        }
        // The number is taken even when there is no child element; the parent attribute is still
        // set to the name.
        String resName = name + "__aapt_" + (counter[0]++);
        if (inner != null) {
          Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
          d.appendChild(d.importNode(inner, true));
          // Nested blocks are extracted before the file is written, so the written file holds
          // references, not inline blocks.
          extractFrom(d.getDocumentElement(), dir, type, name, counter); // nested inline resources
          write(dir.resolve(resName + ".xml"), serialize(d).getBytes(StandardCharsets.UTF_8));
        }
        String attr = c.getAttribute("name");
        String prefix = attr.contains(":") ? attr.substring(0, attr.indexOf(':')) : null;
        // The prefix is looked up on the parent; an attribute name without a prefix gets a null
        // namespace.
        String ns = prefix == null ? null : e.lookupNamespaceURI(prefix);
        e.setAttributeNS(ns, attr, "@" + type + "/" + resName);
        // This is safe during the loop, because the loop walks the copied `children` list, not the
        // live NodeList.
        e.removeChild(c);
      } else {
        extractFrom(c, dir, type, name, counter);
      }
    }
  }

  static String serialize(Document d) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(d), new StreamResult(w));
    return w.toString();
  }

  static String packageOf(Path manifest) throws IOException {
    if (!Files.isRegularFile(manifest)) return null;
    // The first `package="…"` in the file wins; with no match, the result is null.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static String fingerprint(String[] args, Path manifest, Path res, Path assets, List<Path> a, List<Path> b)
      throws IOException {
    StringBuilder sb = new StringBuilder(String.join(" ", args)).append('\n');
    // The tool's own source is included, so editing it forces a rerun.
    for (Path p : concat(List.of(manifest, base.resolve("tools/AarPrep.java")), walk(res), walk(assets), a, b)) {
      if (Files.isRegularFile(p)) {
        sb.append(p).append(' ').append(Files.size(p)).append(' ')
            .append(Files.getLastModifiedTime(p).toMillis()).append('\n');
      }
    }
    return sb.toString();
  }

  @SafeVarargs
  static List<Path> concat(List<Path>... lists) {
    return Stream.of(lists).flatMap(List::stream).collect(Collectors.toList());
  }

  static List<Path> list(Path dir, String suffix) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      // Sorted, so the AAR order, and so the asset and macro precedence, does not depend on
      // directory listing order.
      return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
    }
  }

  static List<Path> walk(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
  }

  static void write(Path p, byte[] data) throws IOException {
    Files.createDirectories(p.getParent());
    Files.write(p, data);
  }

  static void copyTree(Path from, Path to) throws IOException {
    for (Path f : walk(from)) write(to.resolve(from.relativize(f)), Files.readAllBytes(f));
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      // Reverse order deletes each file before its parent folder.
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }

  static void die(String msg) {
    System.err.println("[aar-prep] ERROR: " + msg);
    // Exits the JVM; callers rely on this and do not go on after `die`.
    System.exit(1);
  }
}
