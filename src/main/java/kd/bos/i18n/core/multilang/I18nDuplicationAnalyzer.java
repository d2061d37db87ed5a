/*
 * Counts how often property keys and values recur across every .properties file inside JARs found
 * anywhere under a fixed directory. main walks the tree and scanJar loads each properties entry.
 * scanJar feeds trimmed keys and values into two Multiset counters, and printStats derives a
 * duplication percentage from total versus distinct counts. A missing directory ends the run with
 * no output.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class I18nDuplicationAnalyzer {

    private static final Pattern RESOURCE_PATTERN = Pattern.compile(".*[\\\\/](messages|i18n|lang)_[^\\\\/]*\\.properties$");

    public static void main(String[] args) throws IOException {
        Path jarDir = Paths.get("C:\\Users\\devuser\\Pictures\\lang (2)\\lang");

        if (!Files.isDirectory(jarDir)) {
            return;
        }

        Multiset<String> allKeys = new Multiset<>();
        Multiset<String> allValues = new Multiset<>();

        // Files.walk recurses into subdirectories; try-with-resources closes the stream so
        // directory handles are released.
        try (Stream<Path> paths = Files.walk(jarDir)) {
            List<Path> jarFiles = paths
                    .filter(p -> p.toString().endsWith(".jar"))
                    .collect(Collectors.toList());

            for (Path jarPath : jarFiles) {
                scanJar(jarPath, allKeys, allValues);
            }
        }

        printStats("Keys", allKeys);
        printStats("Values", allValues);
    }

    private static void scanJar(Path jarPath, Multiset<String> allKeys, Multiset<String> allValues) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();

                if (!entry.isDirectory() && name.endsWith(".properties")) {
                    Properties props = new Properties();
                    // Read as UTF-8 through a Reader. An entry that fails to load is skipped,
                    // while a JAR that cannot be opened ends its scan silently.
                    try (InputStream is = jar.getInputStream(entry)) {
                        props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        continue;
                    }
                    for (String key : props.stringPropertyNames()) {
                        String value = props.getProperty(key);
                        if (key != null) {
                            // Trimming makes keys or values that differ only by surrounding
                            // whitespace count as the same element.
                            allKeys.add(key.trim());
                        }
                        if (value != null) {
                            allValues.add(value.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    private static void printStats(String label, Multiset<String> multiset) {
        long totalCount = multiset.totalCount();
        long uniqueCount = multiset.elementSet().size();
        // Given as a percentage: 50 occurrences of 40 distinct strings give (1 - 40/50)*100 =
        // 20.0.
        double duplicationRate = totalCount > 0 ? (1.0 - (double) uniqueCount / totalCount) * 100.0 : 0.0;
        System.out.println(label + ": total " + totalCount + ", distinct " + uniqueCount
                + String.format(", duplication rate %.2f%%", duplicationRate));
        multiset.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10)
                .forEach(e -> System.out.println("  " + truncate(e.getKey(), 60) + " x" + e.getValue()));
    }

    /**
     * A null input returns the text "null". Otherwise the result includes the suffix: "abcdefgh"
     * with maxLength 5 gives "ab...".
     */
    private static String truncate(String s, int maxLength) {
        if (s == null) return "null";
        return s.length() <= maxLength ? s : s.substring(0, maxLength - 3) + "...";
    }

    /**
     * Minimal counting bag over a HashMap: each element maps to its occurrence count, so
     * elementSet is the distinct set and totalCount sums the counts. Not synchronized; here it is
     * only used from the main thread.
     */
    private static class Multiset<T> {
        private final Map<T, Integer> map = new HashMap<>();

        public void add(T element) {
            map.merge(element, 1, Integer::sum);
        }

        public Set<T> elementSet() {
            return map.keySet();
        }

        public long totalCount() {
            return map.values().stream().mapToInt(Integer::intValue).sum();
        }

        public Set<Map.Entry<T, Integer>> entrySet() {
            return map.entrySet();
        }
    }
}
