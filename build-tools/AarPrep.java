// Single-file Java program (run as `java AarPrep.java ...`, JDK 11+; no dependencies).
// Called by exec-maven-plugin in generate-sources. It
//  1. unpacks every .aar that maven-dependency-plugin copied to --aar-dir,
//  2. extracts each AAR's classes.jar and libs/*.jar into --classes (target/classes, which is on
//     the compile, test and exec class paths),
//  3. copies each AAR's res/ into --work/res/<aar>, rewriting what aapt v1 (API 29) cannot read
//     (<id> tags, <macro>, inline <aapt:attr>, duplicate styleable attrs, android: resources
//     newer than the framework-res.apk given to aapt),
//  4. runs aapt v1 once over the app's res/ plus every AAR's res/ (--auto-add-overlay; app first,
//     so it overrides) -> resource apk + R.txt with the final ids; then writes one compact R.java
//     per package: the app's with every symbol, each AAR's with the symbols of its own R.txt
//     (aapt's --extra-packages would write the full 2.6 MB R into every one of ~25 packages),
//  5. writes com/android/tools/test_config.properties for Robolectric (binary resources).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class AarPrep {
  /**
   * Options keyed without the leading "--". Filled once in main, then read through p(),
   * loadFramework and the aapt command builder.
   */
  static Map<String, String> opt = new HashMap<>();
  static Set<String> fw = new HashSet<>();           // "type/name" present in framework-res.apk
  /**
   * Maps each macro name to its trimmed body, gathered from every AAR's values files. All AARs are
   * scanned before any file is sanitized, because inlineMacros throws on an unknown name and a
   * macro can be used in an AAR other than the one declaring it.
   */
  static Map<String, String> macros = new HashMap<>();
  /**
   * A sorted set, so the generated compat file declares each renamed attr once and in a stable
   * order.
   */
  static Set<String> renamedFwAttrs = new TreeSet<>(); // android:X declared locally as android_X
  /**
   * Messages from sanitizing and R writing. They are written to sanitize-notes.txt, cleared, then
   * refilled and written to r-notes.txt.
   */
  static List<String> notes = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    // Arguments are read in pairs "--key value". A trailing key without a value is ignored, and a
    // repeated key keeps its last value.
    for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    long t0 = System.currentTimeMillis();
    Path aarDir = p("aar-dir"), work = p("work"), classes = p("classes");
    Files.createDirectories(work); Files.createDirectories(classes);
    List<Path> aars;
    // Sorted, so every pass visits the AARs in the same order; that order also fixes the order of
    // the AAR -S directories given to aapt.
    try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(x -> x.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }

    // 1+2: unpack, classes
    boolean anyChanged = false;
    // Holds one "name=size:mtime" line per AAR. It is compared with res.fingerprint so that
    // removing an AAR also triggers re-sanitizing; a removal changes no stamp, so anyChanged alone
    // would miss it.
    StringBuilder fingerprint = new StringBuilder();
    for (Path aar : aars) {
      String name = base(aar);
      Path dir = work.resolve("aars").resolve(name), stamp = dir.resolve(".stamp");
      // A cheap change marker, not a content hash: file size and modification time in milliseconds
      // joined by a colon.
      String fp = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
      fingerprint.append(name).append('=').append(fp).append('\n');
      // Skips only when both the unpack stamp and the marker in the classes directory match. The
      // second check re-extracts the jars if the classes directory was cleaned while the work
      // directory survived.
      if (Files.exists(stamp) && Files.readString(stamp).equals(fp) && Files.exists(classes.resolve(".aar-" + name))) continue;
      anyChanged = true;
      // The old unpacked tree is removed first, so entries dropped from a newer AAR do not linger.
      deleteTree(dir);
      unzip(aar, dir, null);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
      // Every jar lands in the one shared classes directory, overwriting same-named entries. Jar
      // manifests, signature files and module-info.class are left out of that merge.
      for (Path j : jars) unzip(j, classes, n -> !(n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.endsWith("module-info.class")));
      // The marker and then the stamp are written only after extraction finishes. If unpacking
      // throws partway, the next run redoes this AAR.
      Files.writeString(classes.resolve(".aar-" + name), fp);
      Files.writeString(stamp, fp);
    }

    // 3: sanitized res copies (redone when any AAR changed)
    Path resRoot = work.resolve("res");
    Path fpFile = work.resolve("res.fingerprint");
    // Sanitized copies are rebuilt on the first run, after any AAR change, or when the set of AARs
    // differs from the last sanitize.
    boolean redoRes = anyChanged || !Files.exists(fpFile) || !Files.readString(fpFile).equals(fingerprint.toString());
    // Loaded on every run, even when nothing is re-sanitized. The cache file avoids re-dumping the
    // framework apk.
    loadFramework(work);
    List<Path> resDirs = new ArrayList<>();
    if (redoRes) {
      deleteTree(resRoot);
      // Every AAR's macros are collected before the sanitize loop below, so a use in one AAR can
      // resolve to a definition in another.
      for (Path aar : aars) collectMacros(work.resolve("aars").resolve(base(aar)).resolve("res"));
    }
    // The -S list is rebuilt on every run, since aapt runs every time, even when the sanitized
    // copies are reused unchanged.
    for (Path aar : aars) {
      Path dir = work.resolve("aars").resolve(base(aar));
      Path src = dir.resolve("res");
      if (!Files.isDirectory(src)) continue;
      Path dst = resRoot.resolve(base(aar));
      if (redoRes) sanitizeTree(src, dst);
      if (Files.isDirectory(dst)) resDirs.add(dst);  // AARs with an empty res/ add nothing
    }
    // Holds the local declarations for framework attrs that styleables had to rename.
    Path compat = resRoot.resolve("_compat/values");
    if (redoRes) {
      Files.createDirectories(compat);
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      // Each android:X recorded by fixValues gets a local attr android_X, so the rewritten
      // styleable entries resolve when aapt links.
      for (String a : renamedFwAttrs) sb.append("  <attr name=\"android_").append(a).append("\" format=\"string|reference\"/>\n");
      sb.append("</resources>\n");
      Files.writeString(compat.resolve("aarprep_compat.xml"), sb.toString());
      // The fingerprint is written only after every tree has been sanitized, so a run that throws
      // earlier is redone in full next time.
      Files.writeString(fpFile, fingerprint.toString());
      Files.writeString(work.resolve("sanitize-notes.txt"), String.join("\n", notes) + "\n");
      // Cleared so that r-notes.txt holds only the R-writing notes that follow.
      notes.clear();
    }

    // 4: aapt (R.txt with the final ids; R.java written below, compact, one per package)
    Path gen = p("gen"), apk = p("apk"), manifest = p("manifest");
    // gen is wiped, so an R.java for a package that is no longer present does not survive.
    deleteTree(gen); Files.createDirectories(gen); Files.createDirectories(apk.getParent());
    Path aaptGen = work.resolve("aapt-gen");
    // aapt's own R.java output (-J) goes to aapt-gen, apart from gen. Only the R.txt it writes
    // into the work directory is used below.
    deleteTree(aaptGen); Files.createDirectories(aaptGen);
    String appPkg = manifestPackage(manifest);
    List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", opt.get("framework"), "-J", aaptGen.toString(), "-F", apk.toString(),
        "--output-text-symbols", work.toString()));
    // The app's res/ is passed first, so with --auto-add-overlay its values win over same-named
    // AAR resources.
    if (opt.containsKey("res") && Files.isDirectory(p("res"))) { cmd.add("-S"); cmd.add(p("res").toString()); }
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    // The compat directory comes last and only adds the android_X attrs.
    cmd.add("-S"); cmd.add(resRoot.resolve("_compat").toString());
    if (opt.containsKey("assets") && Files.isDirectory(p("assets"))) { cmd.add("-A"); cmd.add(p("assets").toString()); }
    // The full command is saved, so a failing aapt run can be repeated by hand.
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor, so aapt cannot stall on a full pipe while this process
    // waits.
    String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = pr.waitFor();
    if (rc != 0) { System.err.println(out); throw new RuntimeException("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt")); }
    Map<String, String[]> table = readRTxt(work.resolve("R.txt"));  // "type name" -> {javaType, value}
    // The app package gets every linked symbol.
    writeR(gen, appPkg, table, table.keySet(), null);
    // the code also reads ids through the application id's R
    writeR(gen, "net.garnetix.promnem", table, table.keySet(), null);
    int missing = 0, libs = 0;
    // Seeded with the app package, so an AAR declaring that package cannot replace the full R with
    // a partial one. When two AARs share a package, the first in sorted order wins.
    Set<String> done = new HashSet<>(List.of(appPkg));
    for (Path aar : aars) {
      Path dir = work.resolve("aars").resolve(base(aar));
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      Path rtxt = dir.resolve("R.txt");
      // Skipped: AARs with no manifest package, with an absent or empty R.txt, or whose package
      // already has an R.
      if (pkg == null || !Files.exists(rtxt) || Files.size(rtxt) == 0 || !done.add(pkg)) continue;
      List<String> miss = new ArrayList<>();
      // The library's R lists only the symbols of its own R.txt, with values from the merged
      // table. Symbols that aapt did not link are collected in miss and written as 0 or an empty
      // array.
      writeR(gen, pkg, table, readRTxt(rtxt).keySet(), miss);
      libs++;
      missing += miss.size();
      if (!miss.isEmpty()) notes.add(pkg + ": R symbols missing from the linked table (set to 0): " + miss);
    }
    Files.writeString(work.resolve("r-notes.txt"), String.join("\n", notes) + "\n");
    // 5: Robolectric test config
    if (opt.containsKey("test-config")) {
      Path tc = p("test-config");
      Files.createDirectories(tc.getParent());
      // The properties point the Robolectric run at the manifest, resource apk, package and
      // optional assets used by this build.
      Properties props = new Properties();
      props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
      props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
      props.setProperty("android_custom_package", appPkg);
      if (opt.containsKey("assets")) props.setProperty("android_merged_assets", p("assets").toAbsolutePath().toString());
      try (Writer w = Files.newBufferedWriter(tc)) { props.store(w, "written by AarPrep"); }
    }
    System.out.println("[AarPrep] " + aars.size() + " AARs, " + libs + " library R classes (" + missing + " symbols missing, see r-notes.txt), "
        + (redoRes ? "AAR res sanitized (see sanitize-notes.txt)" : "AAR res unchanged") + ", " + (System.currentTimeMillis() - t0) + " ms");
  }

  /**
   * Resolves an option to an absolute path, failing with the option's name when it is absent.
   */
  static Path p(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing --" + k);
    return Paths.get(v).toAbsolutePath();
  }

  /**
   * Parses lines such as "int drawable icon 0x7f020001" into key "drawable icon" -> {"int",
   * "0x7f020001"}. The limit of 4 keeps a styleable array like "{ 0x7f010001, 0x7f010002 }" whole
   * in the value. Shorter lines are skipped, and a repeated key keeps its last value.
   */
  static Map<String, String[]> readRTxt(Path f) throws IOException {
    Map<String, String[]> m = new LinkedHashMap<>();
    for (String l : Files.readAllLines(f)) {
      String[] t = l.trim().split(" ", 4);
      if (t.length < 4) continue;
      m.put(t[1] + " " + t[2], new String[] {t[0], t[3]});
    }
    return m;
  }

  /**
   * Groups fields by resource type in a TreeMap, so nested classes come out sorted by type while
   * fields keep the order of keys. A null missing list means the caller does not track misses.
   */
  static void writeR(Path gen, String pkg, Map<String, String[]> table, Collection<String> keys, List<String> missing) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (String k : keys) {
      String type = k.substring(0, k.indexOf(' ')), name = k.substring(k.indexOf(' ') + 1);
      String[] v = table.get(k);
      if (v == null) {
        if (missing != null) missing.add(k);
        // A missing symbol's Java type is guessed from its name. "styleable Foo" is a
        // declare-styleable array, written as `int[] Foo = { }`. "styleable Foo_bar" is an index,
        // written as `int 0`. Every other type gets `int 0`.
        boolean arr = type.equals("styleable") && !name.contains("_");
        v = new String[] {arr ? "int[]" : "int", arr ? "{ }" : "0"};
      }
      // A Java type of "int" gives `final int`; anything else gives `final int[]`. The value text
      // is copied verbatim from R.txt.
      byType.computeIfAbsent(type, x -> new StringBuilder())
          .append("    public static ").append(v[0].equals("int") ? "final int " : "final int[] ")
          .append(name).append(" = ").append(v[1]).append(";\n");
    }
    StringBuilder sb = new StringBuilder("/* generated by AarPrep from aapt's R.txt */\npackage ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet())
      sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n").append(e.getValue()).append("  }\n");
    sb.append("}\n");
    // The output path mirrors the package, so a.b.c goes to gen/a/b/c/R.java.
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.toString());
  }

  /**
   * Strips the last four characters, the ".aar" suffix; callers pass only files filtered on that
   * suffix.
   */
  static String base(Path aar) { String n = aar.getFileName().toString(); return n.substring(0, n.length() - 4); }

  /**
   * Returns the first package="..." found anywhere in the file text, or null when the file is
   * absent or has no match.
   */
  static String manifestPackage(Path m) throws IOException {
    if (!Files.exists(m)) return null;
    Matcher x = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
    return x.find() ? x.group(1) : null;
  }

  interface NameFilter { boolean ok(String n); }

  static void unzip(Path zip, Path dest, NameFilter f) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // Any entry whose name contains ".." is skipped entirely.
        if (n.contains("..")) continue;
        Path t = dest.resolve(n);
        // Directory entries are created before the filter is consulted, so rejected names never
        // block their directories.
        if (e.isDirectory()) { Files.createDirectories(t); continue; }
        if (f != null && !f.ok(n)) continue;
        Files.createDirectories(t.getParent());
        // REPLACE_EXISTING lets a later jar's entry overwrite an earlier one's with the same name.
        Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    // Reverse path order visits children before their parents, so each directory is empty by the
    // time it is deleted.
    try (Stream<Path> s = Files.walk(d)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }

  // ---- framework symbols (aapt dump of the -I apk), cached
  static void loadFramework(Path work) throws Exception {
    Path cache = work.resolve("framework-symbols.txt");
    String fwApk = opt.get("framework");
    // Re-dumps only when the cache is absent or older than the framework apk.
    if (!Files.exists(cache) || Files.getLastModifiedTime(cache).compareTo(Files.getLastModifiedTime(Paths.get(fwApk))) < 0) {
      Process pr = new ProcessBuilder(opt.getOrDefault("aapt", "aapt"), "dump", "resources", fwApk).redirectErrorStream(true).start();
      Set<String> s = new TreeSet<>();
      // Turns "spec resource 0x... android:type/name" lines into "type/name" entries.
      Pattern sp = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)");
      try (BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream(), StandardCharsets.UTF_8))) {
        for (String l; (l = r.readLine()) != null; ) { Matcher m = sp.matcher(l); if (m.find()) s.add(m.group(1)); }
      }
      pr.waitFor();
      // aapt's exit code is not checked; an empty symbol set is what signals failure.
      if (s.isEmpty()) throw new RuntimeException("could not read symbols of " + fwApk);
      Files.write(cache, s);
    }
    fw.addAll(Files.readAllLines(cache));
  }

  static boolean fwHas(String type, String name) { return fw.contains(type + "/" + name); }

  // ---- macros (aapt2 only): collected from every AAR, inlined everywhere
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

  static void collectMacros(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.walk(res)) {
      // Only XML files directly under values* directories are scanned. A later definition with the
      // same name overwrites an earlier one.
      for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        Matcher m = MACRO.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  static String inlineMacros(String s) {
    // Expands repeatedly so that a macro whose body uses another macro resolves. For example,
    // @macro/a -> @macro/b -> #fff takes two passes. Stops after 10 passes, leaving any deeper
    // references in place.
    for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
      Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
      StringBuffer b = new StringBuffer();
      while (m.find()) {
        String v = macros.get(m.group(1));
        // A reference with no collected definition aborts the whole run.
        if (v == null) throw new RuntimeException("unknown macro " + m.group(1));
        m.appendReplacement(b, Matcher.quoteReplacement(v));
      }
      m.appendTail(b);
      s = b.toString();
    }
    return s;
  }

  // ---- sanitizing
  static void sanitizeTree(Path src, Path dst) throws Exception {
    List<Path> files;
    // Sorted so file order, and with it the order of notes, is the same on every run.
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    for (Path f : files) {
      Path t = dst.resolve(src.relativize(f).toString());
      Files.createDirectories(t.getParent());
      String dirName = f.getParent().getFileName().toString();
      // Non-XML files such as images are copied as they are.
      if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
      String x = Files.readString(f);
      // values* files go to fixValues. Other XML goes to fixXml, which may write the target itself
      // and return null.
      String y = dirName.startsWith("values") ? fixValues(x, f) : fixXml(x, f, t);
      if (y != null) Files.writeString(t, y);
    }
  }

  static final Pattern ANDROID_REF = Pattern.compile("([@?])android:([a-z]+)/([A-Za-z0-9_.]+)");
  /**
   * Matches the typeless ?android:name form. The lookahead rejects a name followed by "/" or ":",
   * which ANDROID_REF has already handled.
   */
  static final Pattern ANDROID_ATTR_SHORT = Pattern.compile("\\?android:([A-Za-z0-9_]+)(?![A-Za-z0-9_/:])");

  // replaces @android:color/X missing from the framework apk by a grey; sets drop[0] for any other
  // missing android reference (the caller drops the item/attribute)
  static String fixRefs(String s, Path f, boolean[] drop) {
    Matcher m = ANDROID_REF.matcher(s);
    StringBuffer b = new StringBuffer();
    while (m.find()) {
      String type = m.group(2), name = m.group(3);
      // For a "?" reference the lookup type is attr, so ?android:attr/foo and ?android:color/foo
      // both check "attr/foo".
      String rtype = m.group(1).equals("?") ? "attr" : type;
      if (fwHas(rtype, name)) { m.appendReplacement(b, Matcher.quoteReplacement(m.group())); continue; }
      if (type.equals("color")) { m.appendReplacement(b, "#ff808080"); notes.add(f + ": @android:color/" + name + " -> #ff808080"); continue; }
      drop[0] = true; m.appendReplacement(b, Matcher.quoteReplacement(m.group()));
    }
    m.appendTail(b);
    s = b.toString();
    // A second scan over the rewritten text handles typeless ?android:name references, which can
    // only set the drop flag.
    Matcher a = ANDROID_ATTR_SHORT.matcher(s);
    while (a.find()) if (!fwHas("attr", a.group(1))) drop[0] = true;
    return s;
  }

  static String fixValues(String x, Path f) {
    // Macro definitions are stripped from the copy; their uses are then inlined from the map built
    // over all AARs.
    x = MACRO.matcher(x).replaceAll("");
    x = inlineMacros(x);
    // <id name="x"/> (aapt2) -> <item type="id" name="x"/>
    x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
    x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>");
    // aapt2 accepts fractions in <dimen>; aapt v1 wants an explicit format
    x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    // declare-styleable: drop duplicate attrs, rename framework attrs unknown to the -I apk
    Matcher ds = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL).matcher(x);
    StringBuffer b = new StringBuffer();
    while (ds.find()) {
      String body = ds.group(2);
      // The seen set is per styleable, so an attr listed in two styleables is kept in each and
      // only a repeat inside one styleable is removed.
      Set<String> seen = new HashSet<>();
      // Matches both self-closing attrs and attrs with a body, such as enum or flag children; lazy
      // matching stops at the first </attr>.
      Matcher at = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
      StringBuffer bb = new StringBuffer();
      while (at.find()) {
        String n = at.group(1), rep = at.group();
        if (!seen.add(n)) rep = "";
        else if (n.startsWith("android:") && fwHas("attr", n.substring(8))) rep = "<attr name=\"" + n + "\"/>"; // no re-definition of framework attrs
        else if (n.startsWith("android:") && !fwHas("attr", n.substring(8))) {
          // Recorded so main can declare android_X in the compat file.
          renamedFwAttrs.add(n.substring(8));
          rep = "<attr name=\"android_" + n.substring(8) + "\"/>";
          notes.add(f + ": styleable attr " + n + " -> android_" + n.substring(8));
        }
        at.appendReplacement(bb, Matcher.quoteReplacement(rep));
      }
      at.appendTail(bb);
      ds.appendReplacement(b, Matcher.quoteReplacement(ds.group(1) + bb + ds.group(3)));
    }
    ds.appendTail(b);
    x = b.toString();
    // style items for framework attrs unknown to the -I apk, or whose value references unknown android resources
    Matcher it = Pattern.compile("<item\\s+name=\"([^\"]+)\"\\s*>(.*?)</item>", Pattern.DOTALL).matcher(x);
    // Only items whose opening tag is exactly <item name="...">, as in styles, are matched; <item
    // type=...> forms fall through to the final fixRefs pass.
    b = new StringBuffer();
    while (it.find()) {
      String n = it.group(1), rep = it.group();
      boolean[] drop = {false};
      // The value is rewritten first, so unknown framework colors become grey even in items that
      // are kept.
      String v = fixRefs(it.group(2), f, drop);
      // An item is removed when it sets a framework attr unknown to the -I apk, or when its value
      // holds an unknown non-color android reference.
      if ((n.startsWith("android:") && !fwHas("attr", n.substring(8))) || drop[0]) { rep = ""; notes.add(f + ": dropped style item " + n); }
      else rep = "<item name=\"" + n + "\">" + v + "</item>";
      it.appendReplacement(b, Matcher.quoteReplacement(rep));
    }
    it.appendTail(b);
    x = b.toString();
    // remaining simple values (<color>, <dimen>, <item type=...>) with unknown android refs
    boolean[] drop = {false};
    // Catches remaining references outside style items. Unknown colors turn grey, and any other
    // unknown reference aborts the run.
    x = fixRefs(x, f, drop);
    if (drop[0]) throw new RuntimeException(f + ": references an android resource missing from the framework apk; extend AarPrep");
    return x;
  }

  /**
   * The leading whitespace is part of the match, so removing an attribute leaves no double space
   * behind.
   */
  static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z_]+)\\s*=\\s*\"([^\"]*)\"");

  static String fixXml(String x, Path f, Path target) throws Exception {
    x = inlineMacros(x);
    x = x.replace("\"@id/", "\"@+id/"); // aapt v1 needs ids declared before use (forward references)
    Matcher m = ANDROID_XML_ATTR.matcher(x);
    StringBuffer b = new StringBuffer();
    while (m.find()) {
      boolean[] drop = {false};
      String v = fixRefs(m.group(2), f, drop);
      // Only the quoted value inside the matched attribute is replaced; the name and spacing are
      // kept.
      String rep = m.group(0).replace("\"" + m.group(2) + "\"", "\"" + v + "\"");
      // The attribute is removed when the framework does not define android:name, or when its
      // value holds an unknown non-color reference.
      if (!fwHas("attr", m.group(1)) || drop[0]) { rep = ""; notes.add(f + ": dropped attribute android:" + m.group(1) + "=\"" + m.group(2) + "\""); }
      m.appendReplacement(b, Matcher.quoteReplacement(rep));
    }
    m.appendTail(b);
    x = b.toString();
    // Files using the aapt namespace are re-parsed and written by extractInline; returning null
    // tells sanitizeTree not to write the string.
    if (x.contains("http://schemas.android.com/aapt")) { extractInline(x, target); return null; }
    return x;
  }

  // aapt2's inline resources: <aapt:attr name="android:X"><child/></aapt:attr> becomes a sibling file
  // <name>__aapt<N>.xml of the same resource type, referenced as android:X="@type/<name>__aapt<N>".
  static void extractInline(String xml, Path target) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    String fileBase = target.getFileName().toString().replaceFirst("\\.xml$", "");
    // The resource type is the directory name before any qualifier, so drawable-v21 gives
    // drawable.
    String type = target.getParent().getFileName().toString().split("-")[0];
    Element root = doc.getDocumentElement();
    // One counter is shared through the recursion, so nested extractions from one file get
    // distinct names: foo__aapt0, foo__aapt1, and so on.
    int[] counter = {0};
    extractFrom(doc, root, root, target, fileBase, type, counter);
    // The aapt namespace declaration is removed only after every aapt:attr child is gone.
    root.removeAttribute("xmlns:aapt");
    write(doc, target);
  }

  static void extractFrom(Document doc, Element root, Element el, Path target, String fileBase, String type, int[] counter) throws Exception {
    NodeList kids = el.getChildNodes();
    List<Element> list = new ArrayList<>();
    // Element children are copied to a list first, because removeChild below changes the live
    // NodeList.
    for (int i = 0; i < kids.getLength(); i++) if (kids.item(i) instanceof Element) list.add((Element) kids.item(i));
    for (Element k : list) {
      if ("http://schemas.android.com/aapt".equals(k.getNamespaceURI()) && "attr".equals(k.getLocalName())) {
        Element inner = null;
        NodeList ik = k.getChildNodes();
        // The last element child of aapt:attr becomes the extracted resource.
        for (int i = 0; i < ik.getLength(); i++) if (ik.item(i) instanceof Element) inner = (Element) ik.item(i);
        String resName = fileBase + "__aapt" + (counter[0]++);
        Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element copy = (Element) nd.importNode(inner, true);
        nd.appendChild(copy);
        NamedNodeMap ra = root.getAttributes();
        // The root's namespace declarations, except aapt, are copied onto the new root so prefixes
        // such as android: still resolve in the separate file.
        for (int i = 0; i < ra.getLength(); i++) {
          Attr a = (Attr) ra.item(i);
          if (a.getName().startsWith("xmlns:") && !a.getName().equals("xmlns:aapt")) copy.setAttribute(a.getName(), a.getValue());
        }
        Path nt = target.resolveSibling(resName + ".xml");
        // Recurses into the extracted element, so aapt:attr nested inside it is split into further
        // files first.
        extractFrom(nd, copy, copy, nt, resName, type, counter);
        write(nd, nt);
        String an = k.getAttribute("name");
        // An android:X name is set in the Android namespace, any other name without one. The value
        // is, for example, "@drawable/foo__aapt0".
        el.setAttributeNS(an.startsWith("android:") ? "http://schemas.android.com/apk/res/android" : null, an, "@" + type + "/" + resName);
        el.removeChild(k);
      } else extractFrom(doc, root, k, target, fileBase, type, counter);
    }
  }

  static void write(Document d, Path t) throws Exception {
    // Uses the identity transformer: the DOM is serialized as it is.
    Transformer tr = TransformerFactory.newInstance().newTransformer();
    tr.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    try (OutputStream o = Files.newOutputStream(t)) { tr.transform(new DOMSource(d), new StreamResult(o)); }
  }
}
