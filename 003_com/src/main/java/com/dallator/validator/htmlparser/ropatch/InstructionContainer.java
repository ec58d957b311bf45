package com.dallator.validator.htmlparser.ropatch;

import org.w3c.dom.Node;

/**
 * A processing instruction met by the HTML parser (which keeps it as a comment), with the node it
 * stands in: the document for top-level instructions, else the parent element.
 */
public final class InstructionContainer {

    private final Node node;

    private final String instruction;

    public InstructionContainer(Node node, String instruction) {
        this.node = node;
        this.instruction = instruction;
    }

    public Node getNode() {
        return node;
    }

    /**
     * @return the instruction's markup, such as {@code <?xml-stylesheet href="a.xsl"?>}
     */
    public String getInstruction() {
        return instruction;
    }
}
