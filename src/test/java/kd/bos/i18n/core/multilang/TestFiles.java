package kd.bos.i18n.core.multilang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Input files for the tests, written into Surefire's working folder under the names that the
 * tools' path constants give on Linux.
 */
public final class TestFiles {
    public static final String LANG = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang";

    public interface Run {
        void run() throws Exception;
    }

    private TestFiles() {
    }

    /** Deletes the folder if it is there and creates it empty. */
    public static Path fresh(String name) throws IOException {
        Path dir = Paths.get(name);
        if (Files.exists(dir)) {
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return Files.createDirectories(dir);
    }

    /** Writes a JAR whose arguments alternate entry name and UTF-8 text. */
    public static Path jar(Path file, String... nameAndText) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new JarEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** App fi in zh_CN: a meta file with form-prefixed keys and the form file bd_supplier. */
    public static Path fiJar(Path dir, String materialName) throws IOException {
        return jar(dir.resolve("fi-meta-resource-zh_CN.jar"),
                "resources/fi_zh_CN.properties",
                "bd_material.name=" + materialName + "\nbd_material.code=编码\nbd_customer.name=客户\n",
                "resources/bd_supplier.properties", "name=供应商\ntitle=Supplier\n");
    }

    /** App crm in zh_CN: the form file crm_lead. */
    public static Path crmJar(Path dir) throws IOException {
        return jar(dir.resolve("crm-meta-resource-zh_CN.jar"),
                "resources/crm_lead.properties", "name=线索\ntitle=Supplier\n");
    }

    /** Runs the code and returns what it printed to System.out, or to System.err when err is set. */
    public static String capture(boolean err, Run code) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(buf, true, StandardCharsets.UTF_8);
        if (err) {
            System.setErr(stream);
        } else {
            System.setOut(stream);
        }
        try {
            code.run();
        } finally {
            if (err) {
                System.setErr(old);
            } else {
                System.setOut(old);
            }
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
