package org.webharvest.definition;

/** Stand-in for the Web-Harvest engine that loads the plugins: a parsed config element. */
public interface IElementDef {
    IElementDef[] getOperationDefs();

    String getShortElementName();
}
