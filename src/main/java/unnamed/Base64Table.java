package unnamed;

public abstract class Base64Table {
   public static final byte[] encodeTable;

   static {
      // Encode table built from the standard alphabet ending in '+' and '/'.
      encodeTable = Encodings.fromAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").table;
      Encodings.fromAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
   }
}
