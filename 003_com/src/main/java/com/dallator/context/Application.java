/*
 * Lists the applications this code can run in, each with a short id, a display name, a legal name
 * and a family name. Shorter constructors chain into the four-argument one, so any name a constant
 * leaves out falls back to its long name. AppContexts compares these constants by identity against
 * those listed in an ApplicationContext annotation.
 */
package com.dallator.context;

public enum Application {

    PDFREACTOR("PR", "PDFreactor", "PDFreactor(R)"),
    NIMBUDOCS_EDITOR("NDE", "Nimbudocs Editor", "Nimbudocs(R) Editor"),
    EDIT_ON_PRO("EOP", "edit-on Pro"),
    EDIT_ON_NG("EONG", "edit-on NG"),
    EDIT_ON_JAVABEAN("EOJB", "edit-on JavaBean"),
    EDITOR_FRAMEWORK("EDF", "EditorFramework"),
    CLM_NG("CLMNG", "CLM NG"),

    /**
     * These variants pass PDFREACTOR's long name as their family name, so all four report the same
     * family.
     */
    PDFREACTOR_LIB("PRL", "PDFreactor Library", "PDFreactor(R) Library", "PDFreactor"),
    PDFREACTOR_WS("PRWS", "PDFreactor Web Service", "PDFreactor(R) Web Service", "PDFreactor"),
    PDFREACTOR_PREVIEW("PRP", "PDFreactor Preview", "PDFreactor(R) Preview", "PDFreactor"),
    PDFREACTOR_CLI("PRC", "PDFreactor Command Line", "PDFreactor(R) Command Line", "PDFreactor"),

    ;

    private final String shortName;

    private final String longName;

    private final String legalName;

    private final String familyName;

    /**
     * Legal and family name both repeat the long name, so EDIT_ON_PRO returns the same text from
     * three getters.
     */
    private Application(String shortName, String longName) {
        this(shortName, longName, longName, longName);
    }

    /**
     * Only the family name defaults to the long name here.
     */
    private Application(String shortName, String longName, String legalName) {
        this(shortName, longName, legalName, longName);
    }

    private Application(String shortName, String longName, String legalName, String familyName) {
        this.shortName = shortName;
        this.longName = longName;
        this.legalName = legalName;
        this.familyName = familyName;
    }

    public String getId() {
        return shortName;
    }

    public String getProductName() {
        return longName;
    }

    public String getProductLegalName() {
        return legalName;
    }

    public String getFamilyName() {
        return familyName;
    }

}
