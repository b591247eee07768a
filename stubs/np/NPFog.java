// Stands in for the NP-Manager obfuscation helper. The code only needs ints from it and nothing
// depends on their values, so d() hands its argument back unchanged.
package np;

public class NPFog {
    public static int d(int value) {
        return value;
    }
}
