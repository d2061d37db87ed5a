import kd.bos.i18n.core.multilang.BinaryI18nManager;

/**
 * Prints the translation of one key from the folder that BinaryI18nBuilder wrote.
 * Arguments: folder app locale key.
 */
public class BinaryLookup {
    public static void main(String[] args) {
        BinaryI18nManager manager = new BinaryI18nManager(args[0]);
        System.out.println(manager.getTranslation(args[1], args[2], args[3]));
    }
}
