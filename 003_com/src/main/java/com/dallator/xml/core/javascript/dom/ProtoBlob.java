/*
 * Declares Blob-named signatures tagged with IdlParams count metadata; slice returns a ProtoBlob,
 * so its result offers the same four calls.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

@ProtoInterface("Blob")
public interface ProtoBlob {

	@IdlParams(validCounts = 0)
	Value text();

	@IdlParams(validCounts = 0)
	Value arrayBuffer();

	/**
	 * nonOptionalCount 0 leaves all three parameters optional, and boxed Integer lets start and
	 * end hold null.
	 */
	@IdlParams(validCounts = {0, 1, 2,3}, nonOptionalCount = 0)
	ProtoBlob slice(Integer start, Integer end, String contentType);

	@IdlParams(validCounts = 0)
	Object stream();

}
