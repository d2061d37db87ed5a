package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.i18n.core.multilang.binarysearch.BinarySearchBinaryFormatUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18nResourceLoader {
    private static final Logger log = LoggerFactory.getLogger(I18nResourceLoader.class);

    /**
     * Load fallback properties from a JAR package (key format: formId.key)
     * @param jarPath JAR file path
     * @param formId Form ID
     * @param appName Application name
     * @param locale Locale (e.g., zh_CN)
     * @return key={formId}.{key}, value=fallback text; empty map if the JAR cannot be read
     */
    public static Map<String, String> loadFallbackProperties(String jarPath, String formId, String appName, String locale) {
        Map<String, String> result = new HashMap<>();
        
        try (JarFile jar = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                
                if (name.startsWith("resources/") && name.endsWith(".properties")) {
                    String fileName = name.substring("resources/".length());
                    String baseName = fileName.substring(0, fileName.length() - ".properties".length());
                    
                    Properties props = new Properties();
                    // Reading through a UTF-8 Reader avoids the ISO-8859-1 default of the
                    // InputStream overload. A failure here reaches the outer catch and discards
                    // everything loaded so far.
                    try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                        props.load(reader);
                    }
                    
                    // With appName "app1" and locale "zh_CN", only resources/app1_zh_CN.properties
                    // counts as the metadata file.
                    boolean isMetaFile = baseName.equals(appName + "_" + locale);
                    if (isMetaFile) {

                        // Metadata file keys already carry the formId prefix
                        for (String key : props.stringPropertyNames()) {
                            // The extracted ID only validates the key: an empty result means the
                            // key has no form prefix, so it is logged and skipped; otherwise the
                            // key is stored unchanged.
                            String extractedFormId = BinarySearchBinaryFormatUtils.extractFormIdFromKey(key);
                            if (extractedFormId.isEmpty()) {
                                log.warn("Invalid key (missing formId) found in metadata file {}: {}", fileName, key);
                                continue;
                            }
                            String value = props.getProperty(key);
                            // Null values become empty strings. A later file producing the same
                            // full key overwrites the earlier value, so the result depends on JAR
                            // entry order.
                            result.put(key, value != null ? value : "");
                        }
                    } else {
                        String extractedFormId = BinarySearchBinaryFormatUtils.extractFormIdFromFileName(baseName);
                        if (extractedFormId.isEmpty()) {
                            log.warn("Could not extract formId from file name {}, skipping", fileName);
                            continue;
                        }
                        
                        // Form ID "f1" and key "name" give the full key "f1.name".
                        String prefix = extractedFormId + ".";
                        for (String key : props.stringPropertyNames()) {
                            String fullKey = prefix + key;
                            String value = props.getProperty(key);
                            result.put(fullKey, value != null ? value : "");
                        }
                    }
                }
            }
            return result;
        } catch (IOException e) {
            log.error("Failed to load fallback properties: jarPath={}, appName={}, locale={}", jarPath, appName, locale, e);
            // Collections.emptyMap is immutable, unlike the HashMap returned on success, so
            // callers cannot add to the failure result.
            return Collections.emptyMap();
        }
    }
}
