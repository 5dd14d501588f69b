/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci;

import java.util.HashMap;

/**
 * A chemical element, shared: there is one instance per symbol, so elements compare with ==.
 */
public class Element {

    //~ Static fields/initializers -----------------------------------------------------------------

    private static final HashMap<String, Element> ELEMENTS = new HashMap<>();

    //~ Instance fields ----------------------------------------------------------------------------

    private String m_Symbol;

    //~ Constructors -------------------------------------------------------------------------------

    private Element(String symbol) {
        m_Symbol = symbol;
    }

    //~ Methods ------------------------------------------------------------------------------------

    static synchronized Element get(String symbol) {
        return ELEMENTS.computeIfAbsent(symbol, Element::new);
    }

    public String getSymbol() {
        return m_Symbol;
    }
}
