/*
 * Build step, run by Maven before the tests from the project's root:
 *   java tools/PackageResources.java ANDROID_ALL_JAR MONITOR_AAR
 * Packages src/main/res with Debian's aapt into target/resources.ap_ under exactly R.java's ids,
 * and takes androidx.test:monitor's classes.jar out of its AAR for the tests' class path.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PackageResources {

    /**
     * R.java is read as text and never compiled here, so its id values are the single source every
     * later step is checked against.
     */
    static final Path R_JAVA = Path.of("src/main/java/com/mintegral/msdk/R.java");
    /**
     * An extra resource directory, generated on each run, that holds only values/public.xml.
     */
    static final Path PINS = Path.of("target/pins");
    static final Path APK = Path.of("target/resources.ap_");

    /**
     * The steps must run in this order. The pins must exist before aapt reads them, and the
     * attr/anim swap must happen before verify dumps the package. args[0] is the platform jar
     * given to aapt with -I, and args[1] is the AAR.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> fields = readFields();
        writePins(fields);
        // Giving the pins directory as a second -S makes its public.xml set every resource's id,
        // and -f overwrites any earlier package.
        run("aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-S", PINS.toString(), "-I", args[0], "-F", APK.toString());
        swapAttrAndAnim();
        verify(fields);
        try (ZipFile aar = new ZipFile(args[1])) {
            Files.copy(aar.getInputStream(aar.getEntry("classes.jar")), Path.of("target/monitor-classes.jar"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** R.java's fields, as "type/name" to id in hex. */
    static Map<String, String> readFields() throws Exception {
        // A TreeMap keeps keys sorted, so the pins come out in the same order on every run and
        // equals in verify compares maps of the same kind.
        Map<String, String> fields = new TreeMap<>();
        String type = null;
        // A class line sets the current type, and each int line after it is keyed under that type.
        // For example, a field "x = 0x7f010000" inside class anim becomes "anim/x" mapped to
        // "7f010000". A field seen before any class line would be keyed under "null/".
        Pattern inner = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = 0x(\\w+);");
        for (String line : Files.readAllLines(R_JAVA)) {
            Matcher m = inner.matcher(line);
            if (m.find()) {
                type = m.group(1);
            }
            m = field.matcher(line);
            if (m.find()) {
                fields.put(type + "/" + m.group(1), m.group(2));
            }
        }
        return fields;
    }

    /**
     * values/public.xml pinning every field's id, with an id item for each R.id field. aapt always
     * puts attr at type 1, so anim (type 1 in R.java) is pinned at type 2 and swapped afterwards.
     */
    static void writePins(Map<String, String> fields) throws Exception {
        StringBuilder xml = new StringBuilder("<resources>\n");
        fields.forEach((key, hex) -> {
            String type = key.substring(0, key.indexOf('/')), name = key.substring(key.indexOf('/') + 1);
            // Each R.id name is declared as an item here, so it exists to be pinned whether or not
            // a layout creates it.
            if (type.equals("id")) {
                xml.append("    <item type=\"id\" name=\"").append(name).append("\" />\n");
            }
            // parseUnsignedInt accepts any 8-digit hex. Adding 0x10000 raises the type byte by
            // one, so 0x7f010000 is pinned as 0x7f020000 and then moved back by swapAttrAndAnim.
            int id = Integer.parseUnsignedInt(hex, 16), pinned = type.equals("anim") ? id + 0x10000 : id;
            xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, name, pinned));
        });
        Files.createDirectories(PINS.resolve("values"));
        Files.writeString(PINS.resolve("values/public.xml"), xml.append("</resources>\n"));
    }

    /** Swaps type ids 1 (attr) and 2 (anim), and their names, in the package's resources.arsc. */
    static void swapAttrAndAnim() throws Exception {
        // The whole archive is read into memory first, because opening an output stream on the
        // same path truncates it.
        Map<ZipEntry, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(APK))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e, in.readAllBytes());
            }
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(APK))) {
            for (Map.Entry<ZipEntry, byte[]> e : entries.entrySet()) {
                byte[] data = e.getValue();
                if (e.getKey().getName().equals("resources.arsc")) {
                    // swapTypes writes into data's own backing array, so the bytes written below
                    // already carry the swap.
                    swapTypes(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                ZipEntry entry = new ZipEntry(e.getKey().getName());
                entry.setMethod(e.getKey().getMethod());
                // A STORED entry needs its CRC and sizes before putNextEntry, and they are
                // recomputed because the arsc bytes may have changed; DEFLATED entries get theirs
                // filled in by the stream.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setCrc(crc.getValue());
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                }
                out.putNextEntry(entry);
                out.write(data);
            }
        }
    }

    static void swapTypes(ByteBuffer arsc) {
        // The walk starts past the table header, whose size is the short at offset 2, and steps
        // chunk by chunk using the size at offset 4. Chunks whose type short is not 0x0200 are
        // skipped.
        for (int pkg = arsc.getShort(2); pkg < arsc.limit(); pkg += arsc.getInt(pkg + 4)) {
            if (arsc.getShort(pkg) != 0x0200) {
                continue;
            }
            // The int at offset 268 of this chunk is used as the offset of its type-name string
            // pool.
            int typeNames = pkg + arsc.getInt(pkg + 268);
            String first = string(arsc, typeNames, 0), second = string(arsc, typeNames, 1);
            // Aborts rather than swapping if aapt's type order differs from what the pins assume.
            if (!first.equals("attr") || !second.equals("anim")) {
                throw new IllegalStateException("types 1 and 2 are " + first + " and " + second + ", not attr and anim");
            }
            // The string offsets array follows the pool header, whose size is the short at offset
            // 2. Exchanging its first two entries exchanges the names "attr" and "anim".
            int offsets = typeNames + arsc.getShort(typeNames + 2);
            int offset = arsc.getInt(offsets);
            arsc.putInt(offsets, arsc.getInt(offsets + 4)).putInt(offsets + 4, offset);
            // Walks the chunks inside this package only, from the end of its header to the
            // package's own size. The byte at offset 8 is the type id, and 3 - type maps 1 to 2
            // and 2 to 1.
            for (int chunk = pkg + arsc.getShort(pkg + 2); chunk < pkg + arsc.getInt(pkg + 4); chunk += arsc.getInt(chunk + 4)) {
                int type = arsc.get(chunk + 8);
                if ((arsc.getShort(chunk) == 0x0201 || arsc.getShort(chunk) == 0x0202) && (type == 1 || type == 2)) {
                    arsc.put(chunk + 8, (byte) (3 - type));
                }
            }
        }
    }

    /** String i of the string pool at pool (short strings: type names are). */
    static String string(ByteBuffer arsc, int pool, int i) {
        // The string's position is the pool start, plus the strings-start offset at 20, plus entry
        // i of the offsets array that follows the header.
        int at = pool + arsc.getInt(pool + 20) + arsc.getInt(pool + arsc.getShort(pool + 2) + 4 * i);
        // Flag 0x100 selects UTF-8. The second length byte gives the byte count, and the +2 skips
        // both one-byte lengths, which holds only for strings under 128 bytes. Otherwise the short
        // at the start counts UTF-16 units, which is doubled to get the byte count.
        if ((arsc.getInt(pool + 16) & 0x100) != 0) {
            return new String(arsc.array(), at + 2, arsc.get(at + 1), StandardCharsets.UTF_8);
        }
        return new String(arsc.array(), at + 2, 2 * arsc.getShort(at), StandardCharsets.UTF_16LE);
    }

    /** Fails when the packaged resources are not exactly R.java's fields under R.java's ids. */
    static void verify(Map<String, String> fields) throws Exception {
        Map<String, String> packaged = new TreeMap<>();
        // A dump line such as "spec resource 0x7f010000 com.mintegral.msdk:anim/x:" yields
        // "anim/x" mapped to "7f010000", the same shape readFields builds, so the two maps compare
        // as strings.
        Matcher m = Pattern.compile("spec resource 0x(\\w+) [\\w.]+:(\\w+/\\w+):").matcher(run("aapt", "dump", "resources", APK.toString()));
        while (m.find()) {
            packaged.put(m.group(2), m.group(1));
        }
        if (!packaged.equals(fields)) {
            Map<String, String> missing = new TreeMap<>(fields), extra = new TreeMap<>(packaged);
            // Removing whole entries keeps a resource whose id moved in both maps, so it shows up
            // as missing and as packaged.
            missing.entrySet().removeAll(packaged.entrySet());
            extra.entrySet().removeAll(fields.entrySet());
            throw new IllegalStateException("ids differ from R.java: missing or moved " + missing + ", packaged " + extra);
        }
        System.out.println(APK + ": " + packaged.size() + " resources, each under R.java's id");
    }

    static String run(String... command) throws Exception {
        // stderr passes straight through, and stdout is read to the end before waitFor, so a full
        // pipe cannot stall the child process.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        if (p.waitFor() != 0) {
            // The captured output is printed only on failure; on success it is returned to the
            // caller, as verify uses it.
            System.out.print(out);
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
