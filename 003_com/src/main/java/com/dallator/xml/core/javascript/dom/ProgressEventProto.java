/*
 * Extends the Event prototype with two nonIdl progress methods: a computable-length flag and an
 * initializer.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.objects.FileReader;

@ProtoInterface("ProgressEvent")
public interface ProgressEventProto extends EventProto {

	@IdlParams(nonIdl = true)
	public boolean isLengthComputable();
	
	/**
	 * Unlike the other init methods here, this one takes a FileReader as the event target and uses
	 * long values for the loaded and total sizes.
	 */
	@IdlParams(nonIdl = true)
	public void initProgressEvent(String typeArg, FileReader target, boolean isLengthComputable, long loadedSize, long totalSize);
	
}
