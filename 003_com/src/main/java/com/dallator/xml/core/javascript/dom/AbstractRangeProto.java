package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface AbstractRangeProto.
 */
@ProtoInterface(value = "AbstractRange")
public interface AbstractRangeProto  {
	

}
