/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci;

import java.util.HashMap;

/**
 * An element in an oxidation state, shared: there is one instance per pair, so species compare
 * with ==.
 */
public class Species {

    //~ Static fields/initializers -----------------------------------------------------------------

    private static final HashMap<String, Species> SPECIES = new HashMap<>();

    //~ Instance fields ----------------------------------------------------------------------------

    private Element m_Element;
    private double m_OxidationState;

    //~ Constructors -------------------------------------------------------------------------------

    private Species(Element element, double oxidationState) {
        m_Element = element;
        m_OxidationState = oxidationState;
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Returns the shared species of the given element symbol and oxidation state.
     */
    public static synchronized Species get(String symbol, double oxidationState) {
        return SPECIES.computeIfAbsent(symbol + " " + oxidationState,
                key -> new Species(Element.get(symbol), oxidationState));
    }

    public Element getElement() {
        return m_Element;
    }

    public double getOxidationState() {
        return m_OxidationState;
    }

    public String getSymbol() {
        return m_Element.getSymbol();
    }
}
