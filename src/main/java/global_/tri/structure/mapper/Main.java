package global_.tri.structure.mapper;

/**
 * Entry point with an empty body, so running this class does nothing.
 */
public class Main {

    //~ Methods ------------------------------------------------------------------------------------

    public static void main(String[] args) {
    }
}
